/*
 * Holds token-order details: caller code, order id, status, callback URL and type, and request and
 * expiration timestamps, all mapped to JSON by Gson. Instances are built empty by Gson or filled
 * in full through the positional constructor, and the accessors read and replace single fields
 * without checks.
 */
package net.obrevan.ekyc.ResponseUtils;

import com.google.gson.annotations.SerializedName;

public class ResultOfSetToken {
    @SerializedName(alternate = "CallerCode",value="callerCode")
     String CallerCode;
    @SerializedName(alternate = "OrderID",value="orderID")
     String OrderID;
    /**
     * Status and CallbackType are primitive ints, so an absent key or JSON null reads as 0, the
     * same as a sent 0.
     */
    @SerializedName(alternate = "Status",value="status")
     int Status;
    @SerializedName(alternate = "CallbackURL",value="callbackURL")
     String CallbackURL;
    @SerializedName(alternate = "CallbackType",value="callbackType")
     int CallbackType;
    /**
     * Both timestamps stay as the raw strings from the JSON, and nothing here parses them.
     * Comparing them or checking expiry needs the caller to parse them in whatever format the
     * sender uses.
     */
    @SerializedName(alternate = "RequestDateTime",value="requestDateTime")
     String RequestDateTime;
    @SerializedName(alternate = "ExpirationDateTime",value="expirationDateTime")
     String ExpirationDateTime;

    /**
     * Arguments follow field order. Swapping callerCode with orderID, or requestDateTime with
     * expirationDateTime, still compiles but stores the values in the wrong fields.
     */
    public ResultOfSetToken(String callerCode, String orderID, int status, String callbackURL, int callbackType, String requestDateTime, String expirationDateTime) {
        CallerCode = callerCode;
        OrderID = orderID;
        Status = status;
        CallbackURL = callbackURL;
        CallbackType = callbackType;
        RequestDateTime = requestDateTime;
        ExpirationDateTime = expirationDateTime;
    }

    public ResultOfSetToken() {
    }

    public int getCallbackType() {
        return CallbackType;
    }

    public String getCallbackURL() {
        return CallbackURL;
    }

    public String getCallerCode() {
        return CallerCode;
    }

    public String getExpirationDateTime() {
        return ExpirationDateTime;
    }

    public String getOrderID() {
        return OrderID;
    }

    public String getRequestDateTime() {
        return RequestDateTime;
    }

    public int getStatus() {
        return Status;
    }

    public void setCallbackType(int callbackType) {
        CallbackType = callbackType;
    }

    public void setCallbackURL(String callbackURL) {
        CallbackURL = callbackURL;
    }

    public void setCallerCode(String callerCode) {
        CallerCode = callerCode;
    }

    public void setExpirationDateTime(String expirationDateTime) {
        ExpirationDateTime = expirationDateTime;
    }

    public void setOrderID(String orderID) {
        OrderID = orderID;
    }

    public void setRequestDateTime(String requestDateTime) {
        RequestDateTime = requestDateTime;
    }

    public void setStatus(int status) {
        Status = status;
    }
}
