/*
 * Holds a token value and its signature as two Gson-mapped strings. With no declared constructor,
 * the implicit one leaves both null until JSON or a setter fills them.
 */
package net.obrevan.ekyc.ResponseUtils;

import com.google.gson.annotations.SerializedName;

public class ResultOfTempToken {
    @SerializedName(alternate = "TokenSignature",value = "tokenSignature") String TokenSignature;
    @SerializedName(alternate = "TokenValue",value = "tokenValue")    String TokenValue;

    public String getTokenSignature() {
        return TokenSignature;
    }

    public String getTokenValue() {
        return TokenValue;
    }

    public void setTokenSignature(String tokenSignature) {
        TokenSignature = tokenSignature;
    }

    public void setTokenValue(String tokenValue) {
        TokenValue = tokenValue;
    }
}
