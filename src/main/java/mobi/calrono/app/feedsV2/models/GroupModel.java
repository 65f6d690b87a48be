/*
 * Holds one group as decoded from JSON and as kept locally, with a getter and setter per field and
 * value-based equality over all twenty-four fields. Gson binds _id to id through @SerializedName
 * and, under its default naming, every other field to a key of the same name, so a renamed field
 * silently stops being filled. Unlike ChannelModel it has no sourceType, so one group compares
 * equal however many lists it was loaded for. Join and posting settings arrive as plain strings,
 * and nothing here checks them.
 */
package mobi.calrono.app.feedsV2.models;

import com.google.gson.annotations.SerializedName;
import java.util.List;
import java.util.Objects;

/**
 * A group as the backend sends it; a row of groups.
 */
public class GroupModel {

    /**
     * Starts non-null. Gson runs the implicit no-argument constructor, so a group whose JSON lacks
     * _id keeps this value instead of null.
     */
    @SerializedName("_id")
    private String id = "";

    /**
     * Primitive boolean, so an absent or null admin key leaves false, and a missing value cannot
     * be told apart from false.
     */
    private boolean admin;

    private Integer admin_count;

    private String category;

    private Integer cover_pic_id;

    /**
     * Null when the backend leaves it out; unboxing it into an int without a null check throws
     * NullPointerException.
     */
    private Integer member_count;

    /**
     * Three-state Boolean: true, false or null. In equals, null does not equal false.
     */
    private Boolean following;

    private String hashtag;

    private String name;

    private String pic_color;

    private String privacy;

    private String type;

    /**
     * Kept as a String, so ordering by it compares text, not numbers: "10" sorts before "9".
     */
    private String seq_id;

    private String profile_pic_original;

    private String profile_pic_thumbnail;

    private String user_id;

    private String account_id;

    /**
     * join_type, feed_create_scope and join_status are raw strings, and nothing here limits them
     * to known values.
     */
    private String join_type;

    private String feed_create_scope;

    private String join_status;

    private String description;

    /**
     * getPins returns this same list, not a copy, so editing the returned list changes the group's
     * equality and hash.
     */
    private List<String> pins;

    private String group_type;

    private String share_link;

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

    public Integer getMember_count() {
        return member_count;
    }

    public void setMember_count(Integer member_count) {
        this.member_count = member_count;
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

    public String getSeq_id() {
        return seq_id;
    }

    public void setSeq_id(String seq_id) {
        this.seq_id = seq_id;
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

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public String getAccount_id() {
        return account_id;
    }

    public void setAccount_id(String account_id) {
        this.account_id = account_id;
    }

    public String getJoin_type() {
        return join_type;
    }

    public void setJoin_type(String join_type) {
        this.join_type = join_type;
    }

    public String getFeed_create_scope() {
        return feed_create_scope;
    }

    public void setFeed_create_scope(String feed_create_scope) {
        this.feed_create_scope = feed_create_scope;
    }

    public String getJoin_status() {
        return join_status;
    }

    public void setJoin_status(String join_status) {
        this.join_status = join_status;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public List<String> getPins() {
        return pins;
    }

    public void setPins(List<String> pins) {
        this.pins = pins;
    }

    public String getGroup_type() {
        return group_type;
    }

    public void setGroup_type(String group_type) {
        this.group_type = group_type;
    }

    public String getShare_link() {
        return share_link;
    }

    public void setShare_link(String share_link) {
        this.share_link = share_link;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses getClass() rather than instanceof, so no subclass instance equals a plain
        // GroupModel.
        if (o == null || getClass() != o.getClass()) return false;
        GroupModel that = (GroupModel) o;
        // Objects.equals treats null on both sides as equal and compares pins element by element,
        // in order.
        return Objects.equals(id, that.id)
                && Objects.equals(admin, that.admin)
                && Objects.equals(admin_count, that.admin_count)
                && Objects.equals(category, that.category)
                && Objects.equals(cover_pic_id, that.cover_pic_id)
                && Objects.equals(member_count, that.member_count)
                && Objects.equals(following, that.following)
                && Objects.equals(hashtag, that.hashtag)
                && Objects.equals(name, that.name)
                && Objects.equals(pic_color, that.pic_color)
                && Objects.equals(privacy, that.privacy)
                && Objects.equals(type, that.type)
                && Objects.equals(seq_id, that.seq_id)
                && Objects.equals(profile_pic_original, that.profile_pic_original)
                && Objects.equals(profile_pic_thumbnail, that.profile_pic_thumbnail)
                && Objects.equals(user_id, that.user_id)
                && Objects.equals(account_id, that.account_id)
                && Objects.equals(join_type, that.join_type)
                && Objects.equals(feed_create_scope, that.feed_create_scope)
                && Objects.equals(join_status, that.join_status)
                && Objects.equals(description, that.description)
                && Objects.equals(pins, that.pins)
                && Objects.equals(group_type, that.group_type)
                && Objects.equals(share_link, that.share_link);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields equals compares. Every setter changes this value, so a group
        // must not be changed while it sits in a HashSet or serves as a HashMap key, or lookups
        // will miss it.
        return Objects.hash(id, admin, admin_count, category, cover_pic_id, member_count, following, hashtag, name, pic_color, privacy, type, seq_id, profile_pic_original, profile_pic_thumbnail, user_id, account_id, join_type, feed_create_scope, join_status, description, pins, group_type, share_link);
    }
}
