package net.obrevan.ekyc;

import net.obrevan.ekyc.ResponseUtils.ResultOfProvider;

/**
 * Values of the running e-KYC session, shared by the module's screens. firstStarterActivity fills
 * them from its intent: baseUrl with serverAddress, token with tokenValue.
 */
public class EKYC_Application {
    public static String baseUrl;
    public static String serverAddress;
    public static String token;
    public static String tokenValue;
    public static String tokenSignature;
    public static String bearerToken;
    public static ResultOfProvider providerResult;
    public static String authorizationToken;
    public static String authorization;
}
