/*
 * Gson data holder for an update-service JSON response with six string fields. @Expose matters
 * only when Gson excludes fields without it, and the JSON names match the field names.
 */
package taldabex;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class UpdateServiceResult {
    @SerializedName("tag")
    @Expose
    public String tag;
    @SerializedName("lastDescription")
    @Expose
    public String lastDescription;
    @SerializedName("lastVersion")
    @Expose
    public String lastVersion;
    @SerializedName("currentDescription")
    @Expose
    public String currentDescription;
    @SerializedName("currentVersion")
    @Expose
    public String currentVersion;
    @SerializedName("attribute")
    @Expose
    public String attribute;
}
