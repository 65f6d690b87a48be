package mobi.calrono.app.myday.data.models;

import com.google.gson.annotations.SerializedName;

/**
 * One team member on leave, as listed under "leaves" by the team updates request.
 */
public class TeamUpdateUserModel {
    @SerializedName("_id")
    public String id;
    @SerializedName("name")
    public String name;
    @SerializedName("profile_pic")
    public String profilePic;
    @SerializedName("designations")
    public String designations;
    @SerializedName("from_date")
    public String fromDate;
    @SerializedName("to_date")
    public String toDate;
    @SerializedName("session")
    public String session;
}
