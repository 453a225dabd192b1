/*
 * Models one provider's settings record as Gson reads it from JSON and writes it back: permission
 * flags, integer codes, thresholds, counts and strings, reached through ResultOfProvider's result
 * field. Each annotated field is written under its camel-case key and read from that key or from
 * the capitalized alternate, while the unannotated fields are keyed by their own field names. An
 * instance is built either by Gson through the no-argument constructor or by the positional
 * constructor. After that, the getters and setters read and replace fields one at a time, with no
 * checks or conversions.
 */
package net.obrevan.ekyc.ResponseUtils;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * Fields are package-private, so other classes in this package can read or change them directly
 * without the accessors. Gson also works on the fields, not on the getters or setters, so renaming
 * a method never changes the JSON.
 */
public class InnerResultOfProvider {
    /**
     * Gson writes this as "id" and on reading accepts "id" or "Id"; if one object carries both
     * keys, the one read last wins. As a primitive, a missing key or JSON null leaves 0, so a
     * caller cannot tell an absent id from an id of 0.
     */
    @SerializedName(alternate = "Id",value="id")
    int Id;
    @SerializedName(alternate = "ProviderName",value="providerName")
    String ProviderName;
    @SerializedName(alternate = "CallerCode",value="callerCode")
    String CallerCode;
    @SerializedName(alternate = "ProviderAddress",value ="providerAddress")
    String ProviderAddress;
    @SerializedName(alternate = "ProviderWebsite",value="providerWebsite")
    String ProviderWebsite;
    /**
     * The key is matched exactly as spelled in the annotation. Changing the spelling of the value
     * or the alternate changes which JSON key fills this field, and payloads that use the current
     * spelling would stop filling it.
     */
    @SerializedName(alternate = "TokenAuthorizationAddrerss",value ="tokenAuthorizationAddrerss")
    String TokenAuthorizationAddrerss;
    /**
     * An integer code kept as received; nothing here maps it to named cases or checks its range. A
     * JSON number with a fraction such as 2.5 fails the whole parse, while 2.0 reads as 2.
     */
    @SerializedName(alternate = "InquiryCustomerType",value="inquiryCustomerType")
    int InquiryCustomerType;
    @SerializedName(alternate = "PhoneNumber",value="phoneNumber")
    String PhoneNumber;
    @SerializedName(alternate = "OperationType",value="operationType")
    int OperationType;
    /**
     * A primitive boolean: a missing key or JSON null reads as false, the same as an explicit
     * false. The same holds for the other primitive flags below.
     */
    @SerializedName(alternate = "PaymentPermission",value="paymentPermission")
    boolean PaymentPermission;
    @SerializedName(alternate = "GalleryInquiryPermission",value="galleryInquiryPermission")
    boolean GalleryInquiryPermission;
    @SerializedName(alternate = "SelfiePermission",value="selfiePermission")
    boolean SelfiePermission;
    @SerializedName(alternate = "SignaturePermission",value="signaturePermission")
    boolean SignaturePermission;
    /**
     * Unlike the neighbouring permission flags this is a String, kept exactly as received with no
     * splitting or parsing here.
     */
    @SerializedName(alternate = "PersonDocumentTypePermission",value ="personDocumentTypePermission")
    String PersonDocumentTypePermission;
    @SerializedName(alternate = "VideoPermission",value="videoPermission")
    boolean VideoPermission;
    @SerializedName(alternate = "SpeechPermission",value="speechPermission")
    boolean SpeechPermission;
    @SerializedName(alternate = "SelfieLivenessPermission",value="selfieLivenessPermission")
    boolean SelfieLivenessPermission;
    @SerializedName(alternate = "VideoLivenessPermission",value="videoLivenessPermission")
    boolean VideoLivenessPermission;
    @SerializedName(alternate = "GesturePermission",value="gesturePermission")
    boolean GesturePermission;
    /**
     * The accessors for this flag are isBlock and setBlock rather than names built from the field.
     * Gson uses only the annotation keys, so those method names have no effect on the JSON.
     */
    @SerializedName(alternate = "IsBlock",value="isBlock")
    boolean IsBlock;
    /**
     * Declared as Object, so Gson fills it with its generic value for whatever the JSON holds: by
     * default a String for a JSON string and a Double for a number, never a Date. Callers of
     * getExpireDate must check the runtime type.
     */
    @SerializedName(alternate = "ExpireDate",value="expireDate")
    Object ExpireDate;
    @SerializedName(alternate = "MaxTransactionCount",value ="maxTransactionCount")
    int MaxTransactionCount;
    boolean OTPServerPermission;
    boolean eSignatureNeeded;
    boolean eEncryptionNeeded;
    @SerializedName(alternate = "EncryptCallbackInfo",value ="encryptCallbackInfo")
    boolean EncryptCallbackInfo;
    /**
     * Also unannotated, so keyed by its field name; an integer code with no mapping or range check
     * here.
     */
    int eSignatureAlg;
    /**
     * Stored as a 32-bit float, so a JSON 0.1 becomes the nearest float, about 0.100000001, rather
     * than exactly 0.1.
     */
    @SerializedName(alternate = "PayPerTransaction",value="payPerTransaction")
    float PayPerTransaction;
    @SerializedName(alternate = "JwtAlgorithm",value="jwtAlgorithm")
    int JwtAlgorithm;
    @SerializedName(alternate = "JwtSignatureProperties",value="jwtSignatureProperties")
    String JwtSignatureProperties;
    /**
     * Unannotated and typed Object. The positional constructor stores a String here, while Gson
     * and seteSignatureProperties can leave any generic value, so readers must check its type.
     */
    Object eSignatureProperties;
    /**
     * Kept as a plain String; no decoding or other processing happens in this class.
     */
    @SerializedName(alternate = "PrivateKeyPass",value="privateKeyPass")
    String PrivateKeyPass;
    @SerializedName(alternate = "AdmittancePermission",value="admittancePermission")
    boolean AdmittancePermission;
    @SerializedName(alternate = "PhoneOwnershipInquiryType",value="phoneOwnershipInquiryType")
    int PhoneOwnershipInquiryType;
    @SerializedName(alternate = "FaceRecognitionAlgorithm",value="faceRecognitionAlgorithm")
    int FaceRecognitionAlgorithm;
    @SerializedName(alternate = "FaceRecognitionAlgorithmVersion",value ="faceRecognitionAlgorithmVersion")
    String FaceRecognitionAlgorithmVersion;
    @SerializedName(alternate = "CheckVideoFrames",value="checkVideoFrames")
    int CheckVideoFrames;
    /**
     * Stored without a range check; any float that the JSON or setFaceVerificationThreshold
     * supplies, including a negative one, is kept as given.
     */
    @SerializedName(alternate = "FaceVerificationThreshold",value ="faceVerificationThreshold")
    float FaceVerificationThreshold;
    @SerializedName(alternate = "AuthSendMesageTimeout",value ="authSendMesageTimeout")
    int AuthSendMesageTimeout;
    @SerializedName(alternate = "VoiceVerificationThreshold",value ="voiceVerificationThreshold")
    float VoiceVerificationThreshold;
    @SerializedName(alternate = "FinalAcceptanceSendMessageTimeout",value ="finalAcceptanceSendMessageTimeout")
    int FinalAcceptanceSendMessageTimeout;
    /**
     * A missing or null key reads as 0, which cannot be told apart from a configured 0.
     */
    @SerializedName(alternate = "DefaultExpirationMinutes",value ="defaultExpirationMinutes")
    int DefaultExpirationMinutes;
    @SerializedName(alternate = "UseCacheOnPictureInquiry",value ="useCacheOnPictureInquiry")
    boolean UseCacheOnPictureInquiry;
    @SerializedName(alternate = "UseCacheOnCellphoneInquiry",value ="useCacheOnCellphoneInquiry")
    boolean UseCacheOnCellphoneInquiry;
    /**
     * This count and SelfieTryCount default to 0 when absent, and neither has a lower or upper
     * bound enforced here.
     */
    @SerializedName(alternate = "VideoTryCount",value ="videoTryCount")
    int VideoTryCount;
    @SerializedName(alternate = "SelfieTryCount",value ="selfieTryCount")
    int SelfieTryCount;
    @SerializedName(alternate = "AuthorizationType",value ="authorizationType")
    int AuthorizationType;
    @SerializedName(alternate = "AuthorizationProperties",value ="authorizationProperties")
    String AuthorizationProperties;
    /**
     * Unannotated like OTPServerPermission, so this field and the next two are matched on their
     * own names. Under the default naming policy a camel-case key such as "introSecretKey" does
     * not fill IntroSecretKey, because Gson compares keys case-sensitively.
     */
    String IntroSecretKey;
    int TokenExpirationSecounds;
    int ProviderLanguage;

    /**
     * Gson uses this constructor when deserializing, so any field whose key is missing keeps its
     * Java default: 0, 0.0f, false or null.
     */
    public InnerResultOfProvider() {
    }

    /**
     * Takes every field in declaration order as 51 positional arguments, stored without checks,
     * with null accepted for any String. Many neighbours share a type, such as the run of boolean
     * flags, so swapping two of them still compiles and silently stores values in the wrong
     * fields.
     */
    public InnerResultOfProvider(int id, String providerName, String callerCode, String providerAddress, String providerWebsite, String tokenAuthorizationAddrerss,
                                 int inquiryCustomerType, String phoneNumber, int operationType, boolean paymentPermission, boolean galleryInquiryPermission,
                                 boolean selfiePermission, boolean signaturePermission, String personDocumentTypePermission, boolean videoPermission,
                                 boolean speechPermission, boolean selfieLivenessPermission, boolean videoLivenessPermission, boolean gesturePermission,
                                 boolean isBlock, Object expireDate, int maxTransactionCount, boolean otpServerPermission, boolean eSignatureNeeded,
                                 boolean eEncryptionNeeded, boolean encryptCallbackInfo, int eSignatureAlg, float payPerTransaction, int jwtAlgorithm,
                                 String jwtSignatureProperties, String eSignatureProperties, String privateKeyPass, boolean admittancePermission,
                                 int phoneOwnershipInquiryType, int faceRecognitionAlgorithm, String faceRecognitionAlgorithmVersion, int checkVideoFrames,
                                 float faceVerificationThreshold, int authSendMesageTimeout, float voiceVerificationThreshold,
                                 int finalAcceptanceSendMessageTimeout, int defaultExpirationMinutes, boolean useCacheOnPictureInquiry,
                                 boolean useCacheOnCellphoneInquiry, int videoTryCount, int selfieTryCount, int authorizationType,
                                 String authorizationProperties, String introSecretKey, int tokenExpirationSecounds, int providerLanguage) {
        Id = id;
        ProviderName = providerName;
        CallerCode = callerCode;
        ProviderAddress = providerAddress;
        ProviderWebsite = providerWebsite;
        TokenAuthorizationAddrerss = tokenAuthorizationAddrerss;
        InquiryCustomerType = inquiryCustomerType;
        PhoneNumber = phoneNumber;
        OperationType = operationType;
        PaymentPermission = paymentPermission;
        GalleryInquiryPermission = galleryInquiryPermission;
        SelfiePermission = selfiePermission;
        SignaturePermission = signaturePermission;
        PersonDocumentTypePermission = personDocumentTypePermission;
        VideoPermission = videoPermission;
        SpeechPermission = speechPermission;
        SelfieLivenessPermission = selfieLivenessPermission;
        VideoLivenessPermission = videoLivenessPermission;
        GesturePermission = gesturePermission;
        IsBlock = isBlock;
        ExpireDate = expireDate;
        MaxTransactionCount = maxTransactionCount;
        // The parameter is spelled otpServerPermission while the field is OTPServerPermission, so
        // no this. is needed. The e-prefixed fields below share their parameter's exact name and
        // need this. to avoid assigning a parameter to itself.
        OTPServerPermission = otpServerPermission;
        this.eSignatureNeeded = eSignatureNeeded;
        this.eEncryptionNeeded = eEncryptionNeeded;
        EncryptCallbackInfo = encryptCallbackInfo;
        this.eSignatureAlg = eSignatureAlg;
        PayPerTransaction = payPerTransaction;
        JwtAlgorithm = jwtAlgorithm;
        JwtSignatureProperties = jwtSignatureProperties;
        // A String argument goes into an Object field. After this constructor
        // geteSignatureProperties returns a String, whereas after Gson reading the field may hold
        // a map, list, number or boolean.
        this.eSignatureProperties = eSignatureProperties;
        PrivateKeyPass = privateKeyPass;
        AdmittancePermission = admittancePermission;
        PhoneOwnershipInquiryType = phoneOwnershipInquiryType;
        FaceRecognitionAlgorithm = faceRecognitionAlgorithm;
        FaceRecognitionAlgorithmVersion = faceRecognitionAlgorithmVersion;
        CheckVideoFrames = checkVideoFrames;
        FaceVerificationThreshold = faceVerificationThreshold;
        AuthSendMesageTimeout = authSendMesageTimeout;
        VoiceVerificationThreshold = voiceVerificationThreshold;
        FinalAcceptanceSendMessageTimeout = finalAcceptanceSendMessageTimeout;
        DefaultExpirationMinutes = defaultExpirationMinutes;
        UseCacheOnPictureInquiry = useCacheOnPictureInquiry;
        UseCacheOnCellphoneInquiry = useCacheOnCellphoneInquiry;
        VideoTryCount = videoTryCount;
        SelfieTryCount = selfieTryCount;
        AuthorizationType = authorizationType;
        AuthorizationProperties = authorizationProperties;
        IntroSecretKey = introSecretKey;
        TokenExpirationSecounds = tokenExpirationSecounds;
        ProviderLanguage = providerLanguage;
    }

    public int getAuthSendMesageTimeout() {
        return AuthSendMesageTimeout;
    }

    public String getAuthorizationProperties() {
        return AuthorizationProperties;
    }

    public int getAuthorizationType() {
        return AuthorizationType;
    }

    public String getCallerCode() {
        return CallerCode;
    }

    public int getCheckVideoFrames() {
        return CheckVideoFrames;
    }

    public int getDefaultExpirationMinutes() {
        return DefaultExpirationMinutes;
    }

    /**
     * Returns whatever was stored last: a Date if setExpireDate ran last, otherwise the
     * constructor argument or Gson's generic value. Cast only after an instanceof check.
     */
    public Object getExpireDate() {
        return ExpireDate;
    }

    public int getFaceRecognitionAlgorithm() {
        return FaceRecognitionAlgorithm;
    }

    public String getFaceRecognitionAlgorithmVersion() {
        return FaceRecognitionAlgorithmVersion;
    }

    public float getFaceVerificationThreshold() {
        return FaceVerificationThreshold;
    }

    public int getFinalAcceptanceSendMessageTimeout() {
        return FinalAcceptanceSendMessageTimeout;
    }

    public int getId() {
        return Id;
    }

    public int getInquiryCustomerType() {
        return InquiryCustomerType;
    }

    public String getIntroSecretKey() {
        return IntroSecretKey;
    }

    public int getJwtAlgorithm() {
        return JwtAlgorithm;
    }

    public String getJwtSignatureProperties() {
        return JwtSignatureProperties;
    }

    public int getMaxTransactionCount() {
        return MaxTransactionCount;
    }

    public int getOperationType() {
        return OperationType;
    }

    public float getPayPerTransaction() {
        return PayPerTransaction;
    }

    public String getPersonDocumentTypePermission() {
        return PersonDocumentTypePermission;
    }

    public String getPhoneNumber() {
        return PhoneNumber;
    }

    public int getPhoneOwnershipInquiryType() {
        return PhoneOwnershipInquiryType;
    }

    public String getPrivateKeyPass() {
        return PrivateKeyPass;
    }

    public String getProviderAddress() {
        return ProviderAddress;
    }

    public int getProviderLanguage() {
        return ProviderLanguage;
    }

    public String getProviderName() {
        return ProviderName;
    }

    public String getProviderWebsite() {
        return ProviderWebsite;
    }

    public int getSelfieTryCount() {
        return SelfieTryCount;
    }

    public String getTokenAuthorizationAddrerss() {
        return TokenAuthorizationAddrerss;
    }

    public int getTokenExpirationSecounds() {
        return TokenExpirationSecounds;
    }

    public int getVideoTryCount() {
        return VideoTryCount;
    }

    public float getVoiceVerificationThreshold() {
        return VoiceVerificationThreshold;
    }

    /**
     * Keeps the field's lowercase e after the get prefix, as do iseSignatureNeeded and the
     * matching setters. This way bean-style introspection derives the property name eSignatureAlg,
     * matching the field.
     */
    public int geteSignatureAlg() {
        return eSignatureAlg;
    }

    /**
     * The returned value may be a String, Gson's generic map, list or number, or any Object set
     * through seteSignatureProperties, depending on which wrote the field last.
     */
    public Object geteSignatureProperties() {
        return eSignatureProperties;
    }

    public boolean isAdmittancePermission() {
        return AdmittancePermission;
    }

    /**
     * Reads IsBlock. Gson ignores this method, so renaming it does not change the "isBlock" JSON
     * key.
     */
    public boolean isBlock() {
        return IsBlock;
    }

    public boolean isEncryptCallbackInfo() {
        return EncryptCallbackInfo;
    }

    public boolean isGalleryInquiryPermission() {
        return GalleryInquiryPermission;
    }

    public boolean isGesturePermission() {
        return GesturePermission;
    }

    /**
     * OTPServerPermission is unannotated, so its JSON key is the field's own name, not one derived
     * from this getter.
     */
    public boolean isOTPServerPermission() {
        return OTPServerPermission;
    }

    public boolean isPaymentPermission() {
        return PaymentPermission;
    }

    public boolean isSelfieLivenessPermission() {
        return SelfieLivenessPermission;
    }

    public boolean isSelfiePermission() {
        return SelfiePermission;
    }

    public boolean isSignaturePermission() {
        return SignaturePermission;
    }

    public boolean isSpeechPermission() {
        return SpeechPermission;
    }

    public boolean isUseCacheOnCellphoneInquiry() {
        return UseCacheOnCellphoneInquiry;
    }

    public boolean isUseCacheOnPictureInquiry() {
        return UseCacheOnPictureInquiry;
    }

    public boolean isVideoLivenessPermission() {
        return VideoLivenessPermission;
    }

    public boolean isVideoPermission() {
        return VideoPermission;
    }

    public boolean iseEncryptionNeeded() {
        return eEncryptionNeeded;
    }

    public boolean iseSignatureNeeded() {
        return eSignatureNeeded;
    }

    public void setAdmittancePermission(boolean admittancePermission) {
        AdmittancePermission = admittancePermission;
    }

    public void setAuthSendMesageTimeout(int authSendMesageTimeout) {
        AuthSendMesageTimeout = authSendMesageTimeout;
    }

    public void setAuthorizationProperties(String authorizationProperties) {
        AuthorizationProperties = authorizationProperties;
    }

    public void setAuthorizationType(int authorizationType) {
        AuthorizationType = authorizationType;
    }

    /**
     * Writes IsBlock. The parameter name differs from the field, so no this. is needed.
     */
    public void setBlock(boolean block) {
        IsBlock = block;
    }

    public void setCallerCode(String callerCode) {
        CallerCode = callerCode;
    }

    public void setCheckVideoFrames(int checkVideoFrames) {
        CheckVideoFrames = checkVideoFrames;
    }

    public void setDefaultExpirationMinutes(int defaultExpirationMinutes) {
        DefaultExpirationMinutes = defaultExpirationMinutes;
    }

    public void setEncryptCallbackInfo(boolean encryptCallbackInfo) {
        EncryptCallbackInfo = encryptCallbackInfo;
    }

    /**
     * Accepts only a Date, although the field and the constructor take any Object. After this call
     * getExpireDate returns that Date until something else replaces it.
     */
    public void setExpireDate(Date expireDate) {
        ExpireDate = expireDate;
    }

    public void setFaceRecognitionAlgorithm(int faceRecognitionAlgorithm) {
        FaceRecognitionAlgorithm = faceRecognitionAlgorithm;
    }

    public void setFaceRecognitionAlgorithmVersion(String faceRecognitionAlgorithmVersion) {
        FaceRecognitionAlgorithmVersion = faceRecognitionAlgorithmVersion;
    }

    /**
     * No range check is done, so any float, including values outside the range its consumer
     * expects, is stored as given.
     */
    public void setFaceVerificationThreshold(float faceVerificationThreshold) {
        FaceVerificationThreshold = faceVerificationThreshold;
    }

    public void setFinalAcceptanceSendMessageTimeout(int finalAcceptanceSendMessageTimeout) {
        FinalAcceptanceSendMessageTimeout = finalAcceptanceSendMessageTimeout;
    }

    public void setGalleryInquiryPermission(boolean galleryInquiryPermission) {
        GalleryInquiryPermission = galleryInquiryPermission;
    }

    public void setGesturePermission(boolean gesturePermission) {
        GesturePermission = gesturePermission;
    }

    public void setId(int id) {
        Id = id;
    }

    public void setInquiryCustomerType(int inquiryCustomerType) {
        InquiryCustomerType = inquiryCustomerType;
    }

    public void setIntroSecretKey(String introSecretKey) {
        IntroSecretKey = introSecretKey;
    }

    public void setJwtAlgorithm(int jwtAlgorithm) {
        JwtAlgorithm = jwtAlgorithm;
    }

    public void setJwtSignatureProperties(String jwtSignatureProperties) {
        JwtSignatureProperties = jwtSignatureProperties;
    }

    public void setMaxTransactionCount(int maxTransactionCount) {
        MaxTransactionCount = maxTransactionCount;
    }

    /**
     * The parameter has exactly the field's name and shadows it, so this. is what makes the
     * assignment reach the field.
     */
    public void setOTPServerPermission(boolean OTPServerPermission) {
        this.OTPServerPermission = OTPServerPermission;
    }

    public void setOperationType(int operationType) {
        OperationType = operationType;
    }

    public void setPayPerTransaction(float payPerTransaction) {
        PayPerTransaction = payPerTransaction;
    }

    public void setPaymentPermission(boolean paymentPermission) {
        PaymentPermission = paymentPermission;
    }

    public void setPersonDocumentTypePermission(String personDocumentTypePermission) {
        PersonDocumentTypePermission = personDocumentTypePermission;
    }

    public void setPhoneNumber(String phoneNumber) {
        PhoneNumber = phoneNumber;
    }

    public void setPhoneOwnershipInquiryType(int phoneOwnershipInquiryType) {
        PhoneOwnershipInquiryType = phoneOwnershipInquiryType;
    }

    public void setPrivateKeyPass(String privateKeyPass) {
        PrivateKeyPass = privateKeyPass;
    }

    public void setProviderAddress(String providerAddress) {
        ProviderAddress = providerAddress;
    }

    public void setProviderLanguage(int providerLanguage) {
        ProviderLanguage = providerLanguage;
    }

    public void setProviderName(String providerName) {
        ProviderName = providerName;
    }

    public void setProviderWebsite(String providerWebsite) {
        ProviderWebsite = providerWebsite;
    }

    public void setSelfieLivenessPermission(boolean selfieLivenessPermission) {
        SelfieLivenessPermission = selfieLivenessPermission;
    }

    public void setSelfiePermission(boolean selfiePermission) {
        SelfiePermission = selfiePermission;
    }

    public void setSelfieTryCount(int selfieTryCount) {
        SelfieTryCount = selfieTryCount;
    }

    public void setSignaturePermission(boolean signaturePermission) {
        SignaturePermission = signaturePermission;
    }

    public void setSpeechPermission(boolean speechPermission) {
        SpeechPermission = speechPermission;
    }

    public void setTokenAuthorizationAddrerss(String tokenAuthorizationAddrerss) {
        TokenAuthorizationAddrerss = tokenAuthorizationAddrerss;
    }

    public void setTokenExpirationSecounds(int tokenExpirationSecounds) {
        TokenExpirationSecounds = tokenExpirationSecounds;
    }

    public void setUseCacheOnCellphoneInquiry(boolean useCacheOnCellphoneInquiry) {
        UseCacheOnCellphoneInquiry = useCacheOnCellphoneInquiry;
    }

    public void setUseCacheOnPictureInquiry(boolean useCacheOnPictureInquiry) {
        UseCacheOnPictureInquiry = useCacheOnPictureInquiry;
    }

    public void setVideoLivenessPermission(boolean videoLivenessPermission) {
        VideoLivenessPermission = videoLivenessPermission;
    }

    public void setVideoPermission(boolean videoPermission) {
        VideoPermission = videoPermission;
    }

    public void setVideoTryCount(int videoTryCount) {
        VideoTryCount = videoTryCount;
    }

    public void setVoiceVerificationThreshold(float voiceVerificationThreshold) {
        VoiceVerificationThreshold = voiceVerificationThreshold;
    }

    public void seteEncryptionNeeded(boolean eEncryptionNeeded) {
        this.eEncryptionNeeded = eEncryptionNeeded;
    }

    public void seteSignatureAlg(int eSignatureAlg) {
        this.eSignatureAlg = eSignatureAlg;
    }

    public void seteSignatureNeeded(boolean eSignatureNeeded) {
        this.eSignatureNeeded = eSignatureNeeded;
    }

    /**
     * Accepts any Object, while the positional constructor supplies only a String. The field's
     * runtime type therefore depends on whether the constructor, this setter or Gson wrote it
     * last.
     */
    public void seteSignatureProperties(Object eSignatureProperties) {
        this.eSignatureProperties = eSignatureProperties;
    }
}
