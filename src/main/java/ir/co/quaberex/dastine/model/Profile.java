package ir.co.quaberex.dastine.model;

/** A certificate profile of a CA, as GetCAProfileInfo lists it (Gson, public fields). */
public class Profile {
    public String ProfileName;
    public String subjectDNConfig;
    public String price;
    public String faceAuth;
    public String approval;
    public String InputType;
    public String email;
    public Ppc ppc;

    /** The payment settings of the profile. */
    public static class Ppc {
        private String functioncode;

        public String getFunctioncode() {
            return functioncode;
        }
    }
}
