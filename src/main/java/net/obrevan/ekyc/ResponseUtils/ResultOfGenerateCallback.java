/*
 * Carries a token value, its signature, a validity flag, and a result code and message as Gson
 * reads or writes them as JSON. It has a no-argument constructor for Gson and a full constructor
 * for building instances directly.
 */
package net.obrevan.ekyc.ResponseUtils;

import com.google.gson.annotations.SerializedName;

public class ResultOfGenerateCallback {
    @SerializedName(alternate = "TokenValue",value ="tokenValue") String TokenValue;
    @SerializedName(alternate = "TokenSignature",value ="tokenSignature") String TokenSignature;
    /**
     * IsValid is a boxed Boolean, so a missing key or JSON null leaves it null rather than false.
     * ResultCode, a primitive, falls back to 0 instead.
     */
    @SerializedName(alternate = "IsValid",value ="isValid") Boolean IsValid;
    @SerializedName(alternate = "ResultCode",value ="resultCode") int ResultCode;
    @SerializedName(alternate = "ResultMessage",value ="resultMessage") String ResultMessage;

    public ResultOfGenerateCallback(String tokenValue, String tokenSignature, Boolean isValid, int resultCode, String resultMessage) {
        TokenValue = tokenValue;
        TokenSignature = tokenSignature;
        IsValid = isValid;
        ResultCode = resultCode;
        ResultMessage = resultMessage;
    }

    public ResultOfGenerateCallback() {

    }

    public int getResultCode() {
        return ResultCode;
    }

    public String getResultMessage() {
        return ResultMessage;
    }

    public String getTokenSignature() {
        return TokenSignature;
    }

    public String getTokenValue() {
        return TokenValue;
    }

    /**
     * Returns the boxed value, so using it directly in a condition throws NullPointerException
     * when the JSON had no isValid or IsValid key. Boolean.TRUE.equals(getValid()) treats absence
     * as false.
     */
    public Boolean getValid() {
        return IsValid;
    }

    public void setResultCode(int resultCode) {
        ResultCode = resultCode;
    }

    public void setResultMessage(String resultMessage) {
        ResultMessage = resultMessage;
    }

    public void setTokenSignature(String tokenSignature) {
        TokenSignature = tokenSignature;
    }

    public void setTokenValue(String tokenValue) {
        TokenValue = tokenValue;
    }

    public void setValid(Boolean valid) {
        IsValid = valid;
    }
}
