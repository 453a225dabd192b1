/*
 * Exposes app settings as properties delegated to PrefsBase helpers, each with the default shown:
 * login flags false, language "fa", and the other text values.
 */
package ir.co.quaberex.dastine.util

import androidx.annotation.Keep

@Keep
object KtPrefs : PrefsBase() {


     var userLogin: Boolean by booleanPref(false)
     var userIsGuest: Boolean by booleanPref(false)
     var appLangCode: String by stringPref("fa")
     var userJWT: String by stringPref("")
     var userMobile: String by stringPref("")
     var aboutUsText: String by stringPref("")
     var audioPlayerLink: String by stringPref("https://vendor.example/")
}
