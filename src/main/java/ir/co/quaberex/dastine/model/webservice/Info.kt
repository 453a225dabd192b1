/*
 * Carries one person's identity record from the web service; each Gson @SerializedName maps a
 * capitalised JSON key, such as "McCode", onto a camel-case Kotlin property.
 */
package ir.co.quaberex.dastine.model.webservice

import com.google.gson.annotations.SerializedName

data class Info(


    @SerializedName("McCode")
    val mcCode: String,


    @SerializedName("NationalCode")
    val nationalCode: String,


    @SerializedName("Name")
    val name: String,


    @SerializedName("EnName")
    val enName: String,


    @SerializedName("Family")
    val family: String,


    @SerializedName("EnFamily")
    val enFamily: String,


    @SerializedName("BirthDate")
    val birthDate: String,


)
