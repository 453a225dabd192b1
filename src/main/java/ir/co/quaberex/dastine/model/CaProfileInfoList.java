package ir.co.quaberex.dastine.model;

import java.util.List;

/** The GetCAProfileInfo reply: the CA's profiles and their type. */
public class CaProfileInfoList {
    public List<Profile> profile;
    public String profileType;
}
