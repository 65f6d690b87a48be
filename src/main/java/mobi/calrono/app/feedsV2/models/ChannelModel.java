/*
 * Holds one channel as decoded from JSON and as kept locally, with a getter and setter per field
 * and value-based equality. Gson fills the fields by reflection: it reads _id into id through
 * @SerializedName and, under its default naming, every other key into the field of the same name,
 * so renaming a field changes the JSON key it binds to. equals and hashCode both run over the same
 * twenty-three fields, including sourceType and the nested follower profiles. Two copies of a
 * channel therefore match only when every field is the same, list order included.
 */
package mobi.calrono.app.feedsV2.models;

import com.google.gson.annotations.SerializedName;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A channel as the backend sends it; a row of channels, keyed by id, for the list named by
 * sourceType.
 */
public class ChannelModel {

    /**
     * Starts non-null. Gson builds the object through the implicit no-argument constructor before
     * filling fields, so a channel whose JSON lacks _id keeps this initial value instead of null.
     */
    @SerializedName("_id")
    private String id = "";

    /**
     * Primitive, so a missing or null admin key leaves false and cannot be told apart from a real
     * false. The boxed Integer and Boolean fields below stay null when absent and throw if unboxed
     * without a check.
     */
    private boolean admin;

    private Integer admin_count;

    private String category;

    private Integer cover_pic_id;

    private Integer followers;

    /**
     * Boxed, so it has three states: true, false, and null when the key was not sent. Code that
     * tests it as a condition must handle null first.
     */
    private Boolean following;

    private String hashtag;

    private String name;

    private String share_link;

    private String pic_color;

    private String privacy;

    private String type;

    private String user_id;

    private String cover_pic;

    private String seq_id;

    private String description;

    private String profile_pic_original;

    private String profile_pic_thumbnail;

    /**
     * Compared with List.equals in equals, so the same pins in a different order make two channels
     * unequal.
     */
    private List<String> pins;

    /**
     * Declared as ArrayList rather than List, so the setter must be given an ArrayList. Each
     * element is compared through UserProfileModel's own equals.
     */
    private ArrayList<UserProfileModel> follower_data;

    /**
     * Defaults to channel and takes part in equals and hashCode, so the same channel loaded for
     * two lists gives two unequal objects. A sourceType key in the JSON overwrites the default.
     */
    private String sourceType = "channel";

    private String account_id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean getAdmin() {
        return admin;
    }

    public void setAdmin(boolean admin) {
        this.admin = admin;
    }

    public Integer getAdmin_count() {
        return admin_count;
    }

    public void setAdmin_count(Integer admin_count) {
        this.admin_count = admin_count;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public Integer getCover_pic_id() {
        return cover_pic_id;
    }

    public void setCover_pic_id(Integer cover_pic_id) {
        this.cover_pic_id = cover_pic_id;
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

    public String getHashtag() {
        return hashtag;
    }

    public void setHashtag(String hashtag) {
        this.hashtag = hashtag;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getShare_link() {
        return share_link;
    }

    public void setShare_link(String share_link) {
        this.share_link = share_link;
    }

    public String getPic_color() {
        return pic_color;
    }

    public void setPic_color(String pic_color) {
        this.pic_color = pic_color;
    }

    public String getPrivacy() {
        return privacy;
    }

    public void setPrivacy(String privacy) {
        this.privacy = privacy;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public String getCover_pic() {
        return cover_pic;
    }

    public void setCover_pic(String cover_pic) {
        this.cover_pic = cover_pic;
    }

    public String getSeq_id() {
        return seq_id;
    }

    public void setSeq_id(String seq_id) {
        this.seq_id = seq_id;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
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

    /**
     * Returns the stored list itself, not a copy, so a caller that edits it changes this channel's
     * equals and hashCode results.
     */
    public List<String> getPins() {
        return pins;
    }

    public void setPins(List<String> pins) {
        this.pins = pins;
    }

    public ArrayList<UserProfileModel> getFollower_data() {
        return follower_data;
    }

    public void setFollower_data(ArrayList<UserProfileModel> follower_data) {
        this.follower_data = follower_data;
    }

    public String getSourceType() {
        return sourceType;
    }

    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
    }

    public String getAccount_id() {
        return account_id;
    }

    public void setAccount_id(String account_id) {
        this.account_id = account_id;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses getClass() rather than instanceof, so an instance of any subclass never equals a
        // plain ChannelModel, and a plain ChannelModel never equals a subclass instance.
        if (o == null || getClass() != o.getClass()) return false;
        ChannelModel that = (ChannelModel) o;
        // Objects.equals treats two nulls as equal, so fields left out on both sides do not break
        // the match.
        return Objects.equals(id, that.id)
                && Objects.equals(admin, that.admin)
                && Objects.equals(admin_count, that.admin_count)
                && Objects.equals(category, that.category)
                && Objects.equals(cover_pic_id, that.cover_pic_id)
                && Objects.equals(followers, that.followers)
                && Objects.equals(following, that.following)
                && Objects.equals(hashtag, that.hashtag)
                && Objects.equals(name, that.name)
                && Objects.equals(share_link, that.share_link)
                && Objects.equals(pic_color, that.pic_color)
                && Objects.equals(privacy, that.privacy)
                && Objects.equals(type, that.type)
                && Objects.equals(user_id, that.user_id)
                && Objects.equals(cover_pic, that.cover_pic)
                && Objects.equals(seq_id, that.seq_id)
                && Objects.equals(description, that.description)
                && Objects.equals(profile_pic_original, that.profile_pic_original)
                && Objects.equals(profile_pic_thumbnail, that.profile_pic_thumbnail)
                && Objects.equals(pins, that.pins)
                && Objects.equals(follower_data, that.follower_data)
                && Objects.equals(sourceType, that.sourceType)
                && Objects.equals(account_id, that.account_id);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields that equals compares, which keeps equal objects on equal
        // hashes. Every setter changes the result, so an instance must not be changed while it is
        // a HashMap key or in a HashSet.
        return Objects.hash(id, admin, admin_count, category, cover_pic_id, followers, following, hashtag, name, share_link, pic_color, privacy, type, user_id, cover_pic, seq_id, description, profile_pic_original, profile_pic_thumbnail, pins, follower_data, sourceType, account_id);
    }
}
