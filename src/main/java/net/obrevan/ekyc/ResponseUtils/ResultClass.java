/*
 * Generic response envelope that Gson fills with an exception value, a response code, a message
 * and a typed result. Because T is erased at runtime, Gson gives Result type T only when passed
 * the full parameterized type, for example through a TypeToken. Parsing with ResultClass.class
 * alone leaves a generic map in its place.
 */
package net.obrevan.ekyc.ResponseUtils;

import com.google.gson.annotations.SerializedName;

public class ResultClass<T> {
    /**
     * Typed Object, so whatever JSON sits under the exception key, whether an object or a string,
     * is accepted as Gson's generic value.
     */
    @SerializedName(alternate = "Exception",value="exception")Object Exception;
    @SerializedName(alternate = "RespnseCode",value = "respnseCode")int RespnseCode;
    @SerializedName(alternate = "RespnseMessage",value ="respnseMessage")String RespnseMessage;
    @SerializedName(alternate = "Result",value = "result")T Result;

    public Object getException() {
        return Exception;
    }

    public int getRespnseCode() {
        return RespnseCode;
    }

    public String getRespnseMessage() {
        return RespnseMessage;
    }

    public T getResult() {
        return Result;
    }

    public void setException(Object exception) {
        Exception = exception;
    }

    public void setRespnseCode(int respnseCode) {
        RespnseCode = respnseCode;
    }

    public void setRespnseMessage(String respnseMessage) {
        RespnseMessage = respnseMessage;
    }

    public void setResult(T result) {
        Result = result;
    }
}
