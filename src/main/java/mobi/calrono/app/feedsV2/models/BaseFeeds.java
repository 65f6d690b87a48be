/*
 * Gathers every field any kind of feed item can carry in one flat class, so one type holds
 * whatever fields the JSON carries and leaves the rest at their defaults. Gson fills the fields by
 * their own names, except id and owner, which come from the JSON keys "_id" and "user", and
 * end_date, which goes through DateConverter. Every accessor is a plain getter or setter with no
 * checks and no copying. equals and hashCode cover all fields, nested models and lists included,
 * so two copies match only when every value matches, and a feed must not change while it sits in a
 * hash-based set or map.
 */
package mobi.calrono.app.feedsV2.models;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;
import java.util.List;
import java.util.Objects;

/**
 * A post, event or poll as the backend sends it and the post tables keep it. The user, url
 * metadata, channel, group, event, event type and location objects are stored in columns with
 * the prefixes user_, post_link_, channel_, group_, event_, event_type_ and event_location_.
 */
public class BaseFeeds {

    /**
     * Starts as an empty string, so getId gives "" rather than null when the JSON has no "_id"
     * key, since Gson leaves a field's initial value in place for a missing key; an explicit JSON
     * null still sets it to null.
     */
    @SerializedName("_id")
    private String id = "";

    /**
     * Has no default, so it stays null when the JSON omits it, unlike id; equals and hashCode
     * still include it, so two copies that differ only here are unequal.
     */
    private String temp_id;

    private String seq_id;

    /**
     * A free string with no fixed set of values in this class; nothing here checks it, and every
     * kind-specific field below is kept whatever its value is.
     */
    private String type;

    private String createdAt;

    private String text;

    private String postedIn;

    private String account_id;

    private int liked_count;

    private int comment_count;

    private String share_link;

    /**
     * Primitive booleans like this one stay false when the JSON omits them; their getters use the
     * get prefix, which does not matter to Gson since it reads fields directly.
     */
    private boolean liked;

    private boolean disabled;

    private boolean deleted;

    private boolean hideOnHome;

    /**
     * Lists are null, not empty, when the JSON omits them, so a caller must check for null before
     * iterating; Gson builds the elements from the declared element type.
     */
    private List<String> images;

    private List<UserTagModel> tags;

    private List<DocumentModel> docs;

    private List<String> pins;

    private List<VideoObj> videos;

    private String description;

    /**
     * Gson reads and writes this field through DateConverter instead of its default Long handling;
     * as a boxed Long it can be null, unlike the primitive counters.
     */
    @JsonAdapter(DateConverter.class)
    private Long end_date;

    private int going_count;

    private int not_going_count;

    private boolean invited;

    private boolean canceled;

    private boolean checkin_enabled;

    private int invited_count;

    private boolean is_expired;

    /**
     * A plain id string kept apart from the channel object below; the class does not keep the two
     * in step, so setChannel leaves channelId unchanged.
     */
    private String channelId;

    private String groupId;

    private boolean seat_limit_enabled;

    /**
     * A primitive long, so a missing key and an explicit 0 both leave 0 and cannot be told apart
     * from this field alone.
     */
    private long seat_limit;

    private int waiting_list_count;

    /**
     * Plain ints that default to 0, while attendance_open and attendance_close below are nullable
     * Long values; this class converts between neither pair.
     */
    private int checkin_open;

    private int checkin_close;

    private int maybe_count;

    private String name;

    private String privacy;

    private String start_date;

    private String website;

    /**
     * Starts as "" like user_checkin_status, so a missing key gives "" rather than null; an
     * explicit JSON null still overwrites it with null.
     */
    private String status = "";

    private String user_checkin_status = "";

    /**
     * A boxed Long with no adapter, so Gson reads it as a plain JSON number, unlike end_date, and
     * leaves it null when the key is missing.
     */
    private Long attendance_open;

    private Long attendance_close;

    private boolean attendance_enabled;

    /**
     * Elements are AttendanceOwners here and AttendanceStatuses in the next list, both filled by
     * Gson from the declared element types; either list may be null.
     */
    private List<AttendanceOwners> attendance_owners;

    private List<AttendanceStatuses> attendance_statuses;

    private boolean can_vote;

    private String expire_schedule_id;

    private List<Option> options;

    private String question;

    private String reminder_schedule_id;

    private String time_left;

    /**
     * An Integer rather than int, so it stays null when the JSON gives no count; code that unboxes
     * it to an int must check for null first or it throws NullPointerException.
     */
    private Integer total_votes;

    private boolean voted;

    private boolean animated;

    private String source;

    private boolean allow_multiple_options;

    private boolean multiple_option_selected;

    /**
     * Gson fills this from the JSON key "user"; in Java it is reached through getOwner and
     * setOwner.
     */
    @SerializedName("user")
    private FeedsUser owner;

    /**
     * Nested objects like this one and the five below are null when absent; equals and hashCode
     * reach into them through their own equals and hashCode.
     */
    private PostTextUrlMetaModel url_metadata;

    private ChannelModel channel;

    private GroupModel group;

    private EventModel event;

    private EventTypeModel event_type;

    private LocationModel location;

    /**
     * Returns "" for a feed whose JSON lacked "_id", or null if null was set explicitly.
     */
    public String getId() {
        return id;
    }

    /**
     * Takes any value, null included, with no check; because id is part of equals and hashCode,
     * changing it on a feed already in a hash-based collection loses it there.
     */
    public void setId(String id) {
        this.id = id;
    }

    public String getTemp_id() {
        return temp_id;
    }

    public void setTemp_id(String temp_id) {
        this.temp_id = temp_id;
    }

    public String getSeq_id() {
        return seq_id;
    }

    public void setSeq_id(String seq_id) {
        this.seq_id = seq_id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getPostedIn() {
        return postedIn;
    }

    public void setPostedIn(String postedIn) {
        this.postedIn = postedIn;
    }

    public String getAccount_id() {
        return account_id;
    }

    public void setAccount_id(String account_id) {
        this.account_id = account_id;
    }

    public int getLiked_count() {
        return liked_count;
    }

    /**
     * Stores the count as given with no lower bound, so a negative value is kept as is.
     */
    public void setLiked_count(int liked_count) {
        this.liked_count = liked_count;
    }

    public int getComment_count() {
        return comment_count;
    }

    public void setComment_count(int comment_count) {
        this.comment_count = comment_count;
    }

    public String getShare_link() {
        return share_link;
    }

    public void setShare_link(String share_link) {
        this.share_link = share_link;
    }

    public boolean getLiked() {
        return liked;
    }

    public void setLiked(boolean liked) {
        this.liked = liked;
    }

    public boolean getDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    public boolean getDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public boolean getHideOnHome() {
        return hideOnHome;
    }

    public void setHideOnHome(boolean hideOnHome) {
        this.hideOnHome = hideOnHome;
    }

    public List<String> getImages() {
        return images;
    }

    /**
     * Stores the given list itself rather than a copy, so later changes to that list show up in
     * this feed and in its equals and hashCode.
     */
    public void setImages(List<String> images) {
        this.images = images;
    }

    /**
     * Returns the stored list, not a copy, so a caller that adds or removes tags changes this feed
     * directly.
     */
    public List<UserTagModel> getTags() {
        return tags;
    }

    public void setTags(List<UserTagModel> tags) {
        this.tags = tags;
    }

    public List<DocumentModel> getDocs() {
        return docs;
    }

    public void setDocs(List<DocumentModel> docs) {
        this.docs = docs;
    }

    public List<String> getPins() {
        return pins;
    }

    public void setPins(List<String> pins) {
        this.pins = pins;
    }

    public List<VideoObj> getVideos() {
        return videos;
    }

    public void setVideos(List<VideoObj> videos) {
        this.videos = videos;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * May return null when the JSON had no end_date.
     */
    public Long getEnd_date() {
        return end_date;
    }

    public void setEnd_date(Long end_date) {
        this.end_date = end_date;
    }

    public int getGoing_count() {
        return going_count;
    }

    public void setGoing_count(int going_count) {
        this.going_count = going_count;
    }

    public int getNot_going_count() {
        return not_going_count;
    }

    public void setNot_going_count(int not_going_count) {
        this.not_going_count = not_going_count;
    }

    public boolean getInvited() {
        return invited;
    }

    public void setInvited(boolean invited) {
        this.invited = invited;
    }

    public boolean getCanceled() {
        return canceled;
    }

    public void setCanceled(boolean canceled) {
        this.canceled = canceled;
    }

    public boolean getCheckin_enabled() {
        return checkin_enabled;
    }

    public void setCheckin_enabled(boolean checkin_enabled) {
        this.checkin_enabled = checkin_enabled;
    }

    public int getInvited_count() {
        return invited_count;
    }

    public void setInvited_count(int invited_count) {
        this.invited_count = invited_count;
    }

    public boolean getIs_expired() {
        return is_expired;
    }

    public void setIs_expired(boolean is_expired) {
        this.is_expired = is_expired;
    }

    public String getChannelId() {
        return channelId;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public boolean getSeat_limit_enabled() {
        return seat_limit_enabled;
    }

    public void setSeat_limit_enabled(boolean seat_limit_enabled) {
        this.seat_limit_enabled = seat_limit_enabled;
    }

    public long getSeat_limit() {
        return seat_limit;
    }

    public void setSeat_limit(long seat_limit) {
        this.seat_limit = seat_limit;
    }

    public int getWaiting_list_count() {
        return waiting_list_count;
    }

    public void setWaiting_list_count(int waiting_list_count) {
        this.waiting_list_count = waiting_list_count;
    }

    public int getCheckin_open() {
        return checkin_open;
    }

    public void setCheckin_open(int checkin_open) {
        this.checkin_open = checkin_open;
    }

    public int getCheckin_close() {
        return checkin_close;
    }

    public void setCheckin_close(int checkin_close) {
        this.checkin_close = checkin_close;
    }

    public int getMaybe_count() {
        return maybe_count;
    }

    public void setMaybe_count(int maybe_count) {
        this.maybe_count = maybe_count;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPrivacy() {
        return privacy;
    }

    public void setPrivacy(String privacy) {
        this.privacy = privacy;
    }

    public String getStart_date() {
        return start_date;
    }

    public void setStart_date(String start_date) {
        this.start_date = start_date;
    }

    public String getWebsite() {
        return website;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getUser_checkin_status() {
        return user_checkin_status;
    }

    public void setUser_checkin_status(String user_checkin_status) {
        this.user_checkin_status = user_checkin_status;
    }

    /**
     * May return null, unlike getCheckin_open, which returns 0 when the value was missing.
     */
    public Long getAttendance_open() {
        return attendance_open;
    }

    public void setAttendance_open(Long attendance_open) {
        this.attendance_open = attendance_open;
    }

    public Long getAttendance_close() {
        return attendance_close;
    }

    public void setAttendance_close(Long attendance_close) {
        this.attendance_close = attendance_close;
    }

    public boolean getAttendance_enabled() {
        return attendance_enabled;
    }

    public void setAttendance_enabled(boolean attendance_enabled) {
        this.attendance_enabled = attendance_enabled;
    }

    public List<AttendanceOwners> getAttendance_owners() {
        return attendance_owners;
    }

    public void setAttendance_owners(List<AttendanceOwners> attendance_owners) {
        this.attendance_owners = attendance_owners;
    }

    public List<AttendanceStatuses> getAttendance_statuses() {
        return attendance_statuses;
    }

    public void setAttendance_statuses(List<AttendanceStatuses> attendance_statuses) {
        this.attendance_statuses = attendance_statuses;
    }

    public boolean getCan_vote() {
        return can_vote;
    }

    public void setCan_vote(boolean can_vote) {
        this.can_vote = can_vote;
    }

    public String getExpire_schedule_id() {
        return expire_schedule_id;
    }

    public void setExpire_schedule_id(String expire_schedule_id) {
        this.expire_schedule_id = expire_schedule_id;
    }

    public List<Option> getOptions() {
        return options;
    }

    /**
     * Stores the given list of Option objects as is; nothing here ties its size to total_votes or
     * allow_multiple_options.
     */
    public void setOptions(List<Option> options) {
        this.options = options;
    }

    public String getQuestion() {
        return question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public String getReminder_schedule_id() {
        return reminder_schedule_id;
    }

    public void setReminder_schedule_id(String reminder_schedule_id) {
        this.reminder_schedule_id = reminder_schedule_id;
    }

    public String getTime_left() {
        return time_left;
    }

    public void setTime_left(String time_left) {
        this.time_left = time_left;
    }

    /**
     * May return null, so callers unboxing the result must check it first.
     */
    public Integer getTotal_votes() {
        return total_votes;
    }

    public void setTotal_votes(Integer total_votes) {
        this.total_votes = total_votes;
    }

    public boolean getVoted() {
        return voted;
    }

    public void setVoted(boolean voted) {
        this.voted = voted;
    }

    public boolean getAnimated() {
        return animated;
    }

    public void setAnimated(boolean animated) {
        this.animated = animated;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public boolean getAllow_multiple_options() {
        return allow_multiple_options;
    }

    public void setAllow_multiple_options(boolean allow_multiple_options) {
        this.allow_multiple_options = allow_multiple_options;
    }

    public boolean getMultiple_option_selected() {
        return multiple_option_selected;
    }

    public void setMultiple_option_selected(boolean multiple_option_selected) {
        this.multiple_option_selected = multiple_option_selected;
    }

    /**
     * Returns the object read from the JSON "user" key, or null when the feed had none.
     */
    public FeedsUser getOwner() {
        return owner;
    }

    public void setOwner(FeedsUser owner) {
        this.owner = owner;
    }

    public PostTextUrlMetaModel getUrl_metadata() {
        return url_metadata;
    }

    public void setUrl_metadata(PostTextUrlMetaModel url_metadata) {
        this.url_metadata = url_metadata;
    }

    public ChannelModel getChannel() {
        return channel;
    }

    public void setChannel(ChannelModel channel) {
        this.channel = channel;
    }

    public GroupModel getGroup() {
        return group;
    }

    public void setGroup(GroupModel group) {
        this.group = group;
    }

    public EventModel getEvent() {
        return event;
    }

    public void setEvent(EventModel event) {
        this.event = event;
    }

    public EventTypeModel getEvent_type() {
        return event_type;
    }

    public void setEvent_type(EventTypeModel event_type) {
        this.event_type = event_type;
    }

    public LocationModel getLocation() {
        return location;
    }

    public void setLocation(LocationModel location) {
        this.location = location;
    }

    /**
     * Uses getClass rather than instanceof, so an instance of a subclass never equals a plain
     * BaseFeeds even when every field matches.
     */
    @Override
    public boolean equals(Object o) {
        // The same instance is equal to itself without comparing any field.
        if (this == o) return true;
        // Null and objects of any other class, subclasses included, are never equal to this one.
        if (o == null || getClass() != o.getClass()) return false;
        BaseFeeds that = (BaseFeeds) o;
        // Compares every field, nested models and lists included; Objects.equals treats two nulls
        // as equal and boxes primitives, giving the same result as ==. Lists compare element by
        // element in order, so images [a, b] and [b, a] make two feeds unequal, as do liked_count
        // 3 and 4 on otherwise equal copies.
        return Objects.equals(id, that.id)
                && Objects.equals(temp_id, that.temp_id)
                && Objects.equals(seq_id, that.seq_id)
                && Objects.equals(type, that.type)
                && Objects.equals(createdAt, that.createdAt)
                && Objects.equals(text, that.text)
                && Objects.equals(postedIn, that.postedIn)
                && Objects.equals(account_id, that.account_id)
                && Objects.equals(liked_count, that.liked_count)
                && Objects.equals(comment_count, that.comment_count)
                && Objects.equals(share_link, that.share_link)
                && Objects.equals(liked, that.liked)
                && Objects.equals(disabled, that.disabled)
                && Objects.equals(deleted, that.deleted)
                && Objects.equals(hideOnHome, that.hideOnHome)
                && Objects.equals(images, that.images)
                && Objects.equals(tags, that.tags)
                && Objects.equals(docs, that.docs)
                && Objects.equals(pins, that.pins)
                && Objects.equals(videos, that.videos)
                && Objects.equals(description, that.description)
                && Objects.equals(end_date, that.end_date)
                && Objects.equals(going_count, that.going_count)
                && Objects.equals(not_going_count, that.not_going_count)
                && Objects.equals(invited, that.invited)
                && Objects.equals(canceled, that.canceled)
                && Objects.equals(checkin_enabled, that.checkin_enabled)
                && Objects.equals(invited_count, that.invited_count)
                && Objects.equals(is_expired, that.is_expired)
                && Objects.equals(channelId, that.channelId)
                && Objects.equals(groupId, that.groupId)
                && Objects.equals(seat_limit_enabled, that.seat_limit_enabled)
                && Objects.equals(seat_limit, that.seat_limit)
                && Objects.equals(waiting_list_count, that.waiting_list_count)
                && Objects.equals(checkin_open, that.checkin_open)
                && Objects.equals(checkin_close, that.checkin_close)
                && Objects.equals(maybe_count, that.maybe_count)
                && Objects.equals(name, that.name)
                && Objects.equals(privacy, that.privacy)
                && Objects.equals(start_date, that.start_date)
                && Objects.equals(website, that.website)
                && Objects.equals(status, that.status)
                && Objects.equals(user_checkin_status, that.user_checkin_status)
                && Objects.equals(attendance_open, that.attendance_open)
                && Objects.equals(attendance_close, that.attendance_close)
                && Objects.equals(attendance_enabled, that.attendance_enabled)
                && Objects.equals(attendance_owners, that.attendance_owners)
                && Objects.equals(attendance_statuses, that.attendance_statuses)
                && Objects.equals(can_vote, that.can_vote)
                && Objects.equals(expire_schedule_id, that.expire_schedule_id)
                && Objects.equals(options, that.options)
                && Objects.equals(question, that.question)
                && Objects.equals(reminder_schedule_id, that.reminder_schedule_id)
                && Objects.equals(time_left, that.time_left)
                && Objects.equals(total_votes, that.total_votes)
                && Objects.equals(voted, that.voted)
                && Objects.equals(animated, that.animated)
                && Objects.equals(source, that.source)
                && Objects.equals(allow_multiple_options, that.allow_multiple_options)
                && Objects.equals(multiple_option_selected, that.multiple_option_selected)
                && Objects.equals(owner, that.owner)
                && Objects.equals(url_metadata, that.url_metadata)
                && Objects.equals(channel, that.channel)
                && Objects.equals(group, that.group)
                && Objects.equals(event, that.event)
                && Objects.equals(event_type, that.event_type)
                && Objects.equals(location, that.location);
    }

    /**
     * Hashes exactly the fields equals compares, so equal feeds give equal hashes; a feed whose
     * liked_count changes from 3 to 4 after being put in a HashSet usually sits under its old hash
     * and is no longer found by contains.
     */
    @Override
    public int hashCode() {
        // Objects.hash builds a new array of all field values, boxing each primitive, on every
        // call, and hashes nested lists and models through their own hashCode, so the cost grows
        // with the sizes of those lists.
        return Objects.hash(id, temp_id, seq_id, type, createdAt, text, postedIn, account_id, liked_count, comment_count, share_link, liked, disabled, deleted, hideOnHome, images, tags, docs, pins, videos, description, end_date, going_count, not_going_count, invited, canceled, checkin_enabled, invited_count, is_expired, channelId, groupId, seat_limit_enabled, seat_limit, waiting_list_count, checkin_open, checkin_close, maybe_count, name, privacy, start_date, website, status, user_checkin_status, attendance_open, attendance_close, attendance_enabled, attendance_owners, attendance_statuses, can_vote, expire_schedule_id, options, question, reminder_schedule_id, time_left, total_votes, voted, animated, source, allow_multiple_options, multiple_option_selected, owner, url_metadata, channel, group, event, event_type, location);
    }
}
