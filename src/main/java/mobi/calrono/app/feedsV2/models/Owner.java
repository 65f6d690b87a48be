/*
 * Plain data holder for a user as found in feed JSON. Gson fills and writes it through its fields,
 * and each of the 13 fields has a final getter and setter.
 */
package mobi.calrono.app.feedsV2.models;

import com.google.gson.annotations.SerializedName;

public class Owner {

    /**
     * Primitive, so JSON without this key leaves it false; the same holds for deletedUser.
     */
    private boolean admin;

    private String cover_pic;

    private boolean deletedUser;

    private String designations;

    /**
     * Boxed, so a missing value stays null and can be told apart from an explicit false; template
     * is likewise null when absent.
     */
    private Boolean following;

    private String gender;

    /**
     * Starts as a non-null default when Owner is made through its constructor, and get_id returns
     * that default until set_id or deserialised data replaces it.
     */
    private String _id = "";

    private String name;

    private String pic_color;

    private String profile_pic_original;

    private String profile_pic_thumbnail;

    private Integer template;

    /**
     * The JSON key is "type", while Java code reads this value as user_type.
     */
    @SerializedName("type")
    private String user_type;

    /**
     * The getters and setters are final, so a subclass cannot change how these fields are read or
     * written.
     */
    public final boolean getAdmin() {
        return admin;
    }

    public final String getCover_pic() {
        return cover_pic;
    }

    public final boolean getDeletedUser() {
        return deletedUser;
    }

    public final String getDesignations() {
        return designations;
    }

    public final Boolean getFollowing() {
        return following;
    }

    public final String getGender() {
        return gender;
    }

    public final String getName() {
        return name;
    }

    public final String getPic_color() {
        return pic_color;
    }

    public final String getProfile_pic_original() {
        return profile_pic_original;
    }

    public final String getProfile_pic_thumbnail() {
        return profile_pic_thumbnail;
    }

    public final Integer getTemplate() {
        return template;
    }

    public final String getUser_type() {
        return user_type;
    }

    public final String get_id() {
        return _id;
    }

    public final void setAdmin(boolean admin) {
        this.admin = admin;
    }

    public final void setCover_pic(String cover_pic) {
        this.cover_pic = cover_pic;
    }

    public final void setDeletedUser(boolean deletedUser) {
        this.deletedUser = deletedUser;
    }

    public final void setDesignations(String designations) {
        this.designations = designations;
    }

    public final void setFollowing(Boolean following) {
        this.following = following;
    }

    public final void setGender(String gender) {
        this.gender = gender;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final void setPic_color(String pic_color) {
        this.pic_color = pic_color;
    }

    public final void setProfile_pic_original(String profile_pic_original) {
        this.profile_pic_original = profile_pic_original;
    }

    public final void setProfile_pic_thumbnail(String profile_pic_thumbnail) {
        this.profile_pic_thumbnail = profile_pic_thumbnail;
    }

    public final void setTemplate(Integer template) {
        this.template = template;
    }

    public final void setUser_type(String user_type) {
        this.user_type = user_type;
    }

    public final void set_id(String _id) {
        this._id = _id;
    }


}
