/*
 * Holds a post author's id, names, pictures and flags, with getters and setters and value-based
 * equality over all twelve fields. Every flag and number is boxed, so each can be null when the
 * backend omits it, and equals treats null on both sides as a match. equals and hashCode cover the
 * same set of fields, which keeps equal authors on equal hashes.
 */
package mobi.calrono.app.feedsV2.models;

import java.util.Objects;

/**
 * The author of a post, kept in the user_ columns of the post tables.
 */
public class FeedsUser {

    private String _id;

    private String cover_pic;

    private String designations;

    /**
     * Null when not sent, so a condition should use Boolean.TRUE.equals rather than unboxing,
     * which throws NullPointerException on null.
     */
    private Boolean following;

    private String gender;

    private String name;

    private String pic_color;

    private String profile_pic_original;

    private String profile_pic_thumbnail;

    private Boolean admin;

    /**
     * Null when absent; unboxing it into an int without a check throws NullPointerException.
     */
    private Integer template;

    /**
     * Has three states like following. In equals, null is distinct from false, so an author with
     * deletedUser null never equals one with false.
     */
    private Boolean deletedUser;

    public String get_id() {
        return _id;
    }

    public void set_id(String _id) {
        this._id = _id;
    }

    public String getCover_pic() {
        return cover_pic;
    }

    public void setCover_pic(String cover_pic) {
        this.cover_pic = cover_pic;
    }

    public String getDesignations() {
        return designations;
    }

    public void setDesignations(String designations) {
        this.designations = designations;
    }

    public Boolean getFollowing() {
        return following;
    }

    public void setFollowing(Boolean following) {
        this.following = following;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPic_color() {
        return pic_color;
    }

    public void setPic_color(String pic_color) {
        this.pic_color = pic_color;
    }

    public String getProfile_pic_original() {
        return profile_pic_original;
    }

    public void setProfile_pic_original(String profile_pic_original) {
        this.profile_pic_original = profile_pic_original;
    }

    public String getProfile_pic_thumbnail() {
        return profile_pic_thumbnail;
    }

    public void setProfile_pic_thumbnail(String profile_pic_thumbnail) {
        this.profile_pic_thumbnail = profile_pic_thumbnail;
    }

    public Boolean getAdmin() {
        return admin;
    }

    public void setAdmin(Boolean admin) {
        this.admin = admin;
    }

    public Integer getTemplate() {
        return template;
    }

    public void setTemplate(Integer template) {
        this.template = template;
    }

    public Boolean getDeletedUser() {
        return deletedUser;
    }

    public void setDeletedUser(Boolean deletedUser) {
        this.deletedUser = deletedUser;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Because of getClass(), an instance of a subclass of FeedsUser is never equal to a plain
        // FeedsUser.
        if (o == null || getClass() != o.getClass()) return false;
        FeedsUser that = (FeedsUser) o;
        return Objects.equals(_id, that._id)
                && Objects.equals(cover_pic, that.cover_pic)
                && Objects.equals(designations, that.designations)
                && Objects.equals(following, that.following)
                && Objects.equals(gender, that.gender)
                && Objects.equals(name, that.name)
                && Objects.equals(pic_color, that.pic_color)
                && Objects.equals(profile_pic_original, that.profile_pic_original)
                && Objects.equals(profile_pic_thumbnail, that.profile_pic_thumbnail)
                && Objects.equals(admin, that.admin)
                && Objects.equals(template, that.template)
                && Objects.equals(deletedUser, that.deletedUser);
    }

    @Override
    public int hashCode() {
        // Any setter call changes this hash, so an author held in a HashSet or used as a HashMap
        // key must not be changed in place.
        return Objects.hash(_id, cover_pic, designations, following, gender, name, pic_color, profile_pic_original, profile_pic_thumbnail, admin, template, deletedUser);
    }
}
