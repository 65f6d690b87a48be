/*
 * Holds one user profile as decoded from JSON and as kept locally, with a getter and setter per
 * field and value-based equality over all twenty-five fields, nested lists and profile_data
 * included. The four list fields hold the same element types that SuggestionsConverter,
 * TabsConverter, PostFieldsConverter and QuickActionsConverter turn into JSON strings and back.
 * Gson reads _id into id through @SerializedName and, under its default naming, other keys by
 * field name. ChannelModel's follower_data holds these objects, so a change here also changes when
 * two channels compare equal.
 */
package mobi.calrono.app.feedsV2.models;

import com.google.gson.annotations.SerializedName;
import java.util.List;
import java.util.Objects;

/**
 * A user profile as the backend sends it; a row of userProfile, with profile_data in the
 * profile_data_ columns.
 */
public class UserProfileModel {

    /**
     * Starts non-null. Gson builds the object through the implicit no-argument constructor, so
     * this value stays when the JSON has no _id.
     */
    @SerializedName("_id")
    private String id = "";

    /**
     * Boxed, so null means the key was not sent; in equals, null is not the same as false.
     */
    private Boolean active;

    private String cover_pic;

    private String designations;

    private String email;

    private String bio;

    /**
     * followers and following_count are boxed Integers that are null when absent; unboxing either
     * without a check throws NullPointerException.
     */
    private Integer followers;

    private Boolean following;

    private Integer following_count;

    private String gender;

    private String location;

    private String mobile;

    private String name;

    private String pic_color;

    private String profile_pic_original;

    private String profile_pic_thumbnail;

    private String message_type;

    private String share_link;

    private List<Suggestion> suggestions;

    /**
     * Order matters for equality: the same tabs in a different order make two profiles unequal.
     */
    private List<Tab> tabs;

    private String type;

    /**
     * Nothing here checks the range; any Integer, or null, is stored as given.
     */
    private Integer completion_percentage;

    /**
     * Compared element by element and in order in equals, through PostFieldsModel's own equals.
     */
    private List<PostFieldsModel> profile_edit_fields;

    private List<QuickActionsFieldsModel> quick_actions;

    /**
     * Compared and hashed through ProfileData's own equals and hashCode, so those methods decide
     * whether two profiles match.
     */
    private ProfileData profile_data;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Boolean getActive() {
        return active;
    }

    public void setActive(Boolean active) {
        this.active = active;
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

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getBio() {
        return bio;
    }

    public void setBio(String bio) {
        this.bio = bio;
    }

    public Integer getFollowers() {
        return followers;
    }

    public void setFollowers(Integer followers) {
        this.followers = followers;
    }

    public Boolean getFollowing() {
        return following;
    }

    public void setFollowing(Boolean following) {
        this.following = following;
    }

    public Integer getFollowing_count() {
        return following_count;
    }

    public void setFollowing_count(Integer following_count) {
        this.following_count = following_count;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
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

    public String getMessage_type() {
        return message_type;
    }

    public void setMessage_type(String message_type) {
        this.message_type = message_type;
    }

    public String getShare_link() {
        return share_link;
    }

    public void setShare_link(String share_link) {
        this.share_link = share_link;
    }

    /**
     * Returns the stored list, not a copy, so changing it changes this profile's equals and
     * hashCode.
     */
    public List<Suggestion> getSuggestions() {
        return suggestions;
    }

    public void setSuggestions(List<Suggestion> suggestions) {
        this.suggestions = suggestions;
    }

    public List<Tab> getTabs() {
        return tabs;
    }

    public void setTabs(List<Tab> tabs) {
        this.tabs = tabs;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Integer getCompletion_percentage() {
        return completion_percentage;
    }

    public void setCompletion_percentage(Integer completion_percentage) {
        this.completion_percentage = completion_percentage;
    }

    public List<PostFieldsModel> getProfile_edit_fields() {
        return profile_edit_fields;
    }

    public void setProfile_edit_fields(List<PostFieldsModel> profile_edit_fields) {
        this.profile_edit_fields = profile_edit_fields;
    }

    public List<QuickActionsFieldsModel> getQuick_actions() {
        return quick_actions;
    }

    public void setQuick_actions(List<QuickActionsFieldsModel> quick_actions) {
        this.quick_actions = quick_actions;
    }

    public ProfileData getProfile_data() {
        return profile_data;
    }

    public void setProfile_data(ProfileData profile_data) {
        this.profile_data = profile_data;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses getClass() rather than instanceof, so a subclass instance never equals a plain
        // UserProfileModel.
        if (o == null || getClass() != o.getClass()) return false;
        UserProfileModel that = (UserProfileModel) o;
        // Objects.equals counts null on both sides as equal. Lists compare by size, by order and
        // by each element's equals.
        return Objects.equals(id, that.id)
                && Objects.equals(active, that.active)
                && Objects.equals(cover_pic, that.cover_pic)
                && Objects.equals(designations, that.designations)
                && Objects.equals(email, that.email)
                && Objects.equals(bio, that.bio)
                && Objects.equals(followers, that.followers)
                && Objects.equals(following, that.following)
                && Objects.equals(following_count, that.following_count)
                && Objects.equals(gender, that.gender)
                && Objects.equals(location, that.location)
                && Objects.equals(mobile, that.mobile)
                && Objects.equals(name, that.name)
                && Objects.equals(pic_color, that.pic_color)
                && Objects.equals(profile_pic_original, that.profile_pic_original)
                && Objects.equals(profile_pic_thumbnail, that.profile_pic_thumbnail)
                && Objects.equals(message_type, that.message_type)
                && Objects.equals(share_link, that.share_link)
                && Objects.equals(suggestions, that.suggestions)
                && Objects.equals(tabs, that.tabs)
                && Objects.equals(type, that.type)
                && Objects.equals(completion_percentage, that.completion_percentage)
                && Objects.equals(profile_edit_fields, that.profile_edit_fields)
                && Objects.equals(quick_actions, that.quick_actions)
                && Objects.equals(profile_data, that.profile_data);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares. Every setter changes the result, so a
        // profile must not change while it is a HashMap key or in a HashSet.
        return Objects.hash(id, active, cover_pic, designations, email, bio, followers, following, following_count, gender, location, mobile, name, pic_color, profile_pic_original, profile_pic_thumbnail, message_type, share_link, suggestions, tabs, type, completion_percentage, profile_edit_fields, quick_actions, profile_data);
    }
}
