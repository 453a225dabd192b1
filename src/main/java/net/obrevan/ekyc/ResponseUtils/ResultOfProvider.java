/*
 * Response envelope fixed to one provider record. It has the same four keys as ResultClass, but
 * Result is parsed straight into InnerResultOfProvider, so no type token is needed.
 */
package net.obrevan.ekyc.ResponseUtils;

import com.google.gson.annotations.SerializedName;

public class ResultOfProvider {
    /**
     * Typed String, unlike ResultClass's Object field. A JSON object or array under the exception
     * key makes Gson fail the whole parse, while a string, number or boolean is read as text.
     */
    @SerializedName(alternate = "Exception",value = "exception")String Exception;
    @SerializedName(alternate = "RespnseCode",value = "respnseCode")int RespnseCode;
    @SerializedName(alternate = "RespnseMessage",value = "respnseMessage")String RespnseMessage;
    @SerializedName(alternate = "Result",value = "result")InnerResultOfProvider Result;

    public String getException() {
        return Exception;
    }

    public int getRespnseCode() {
        return RespnseCode;
    }

    public String getRespnseMessage() {
        return RespnseMessage;
    }

    public InnerResultOfProvider getResult() {
        return Result;
    }

    public void setException(String exception) {
        Exception = exception;
    }

    public void setRespnseCode(int respnseCode) {
        RespnseCode = respnseCode;
    }

    public void setRespnseMessage(String respnseMessage) {
        RespnseMessage = respnseMessage;
    }

    public void setResult(InnerResultOfProvider result) {
        Result = result;
    }
}
