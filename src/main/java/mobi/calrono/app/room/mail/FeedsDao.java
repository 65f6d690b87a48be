/*
 * Declares the blocking writes, one-shot reads, LiveData observers and paged sources that keep the
 * home feed, channels, groups and user profiles in Room tables. Many methods are aliases: in
 * FeedsDaoImpl, insertFeed and upsert run insert, savePost, savePoll and saveEvent run update, and
 * the observe, find and load feed getters all return getFeed. The joined, explore and search group
 * lists share one table and are told apart by join_status, so a list is read and cleared with the
 * matching pair of methods.
 */
package mobi.calrono.app.room.mail;

import androidx.lifecycle.LiveData;
import androidx.paging.DataSource;

import java.util.List;

import mobi.calrono.app.feedsV2.models.ChannelModel;
import mobi.calrono.app.feedsV2.models.Feeds;
import mobi.calrono.app.feedsV2.models.GroupModel;
import mobi.calrono.app.feedsV2.models.UserProfileModel;

/**
 * Reads and writes the home feed (feeds_wall), the cached channels and groups, and the user
 * profiles (userProfile).
 */
public interface FeedsDao {

    // ---- feeds_wall

    void insert(Feeds feed);

    void insertFeed(Feeds feed);

    void insertFeeds(List<Feeds> feeds);

    void update(Feeds feed);

    void updateFeed(Feeds feed);

    /**
     * Runs the same INSERT OR REPLACE as insert, so a stored row that clashes on a unique key is
     * replaced whole rather than merged field by field.
     */
    void upsert(Feeds feed);

    /**
     * Replaces the account's stored feed with the given list.
     */
    void refreshFeeds(List<Feeds> feeds, String accountId);

    void updateCounts(String id, int liked, int likedCount, int commentCount);

    /**
     * Adds addedCount to the stored comment_count of the row matching both id and type; a negative
     * value lowers it, and a row of another type is left alone.
     */
    void updateCommentCount(String id, String type, int addedCount);

    void updateName(String id, String name);

    LiveData<Feeds> getFeed(String id);

    LiveData<Feeds> observeById(String id);

    LiveData<Feeds> observeFeed(String id);

    LiveData<Feeds> findFeedById(String id);

    List<Feeds> getFeeds(String accountId);

    DataSource.Factory<Integer, Feeds> getFeedsByAccount(String accountId);

    void savePost(Feeds feed);

    void savePoll(Feeds feed);

    void saveEvent(Feeds feed);

    LiveData<Feeds> loadPost(String id);

    LiveData<Feeds> loadPoll(String id);

    LiveData<Feeds> loadEvent(String id);

    void updateEventState(String id, int canceled, int goingCount, int maybeCount, int notGoingCount, int waitingListCount, int invitedCount, String userCheckinStatus, String status);

    void deleteFeed(Feeds feed);

    void deleteById(String id);

    // ---- channels

    void insertChannel(ChannelModel channel);

    void updateChannel(ChannelModel channel);

    /**
     * Changes only the channel_ copies held in feeds_wall; the channels row itself is written
     * through updateChannel.
     */
    void updateChannelProfile(String name, String profilePicThumbnail, String profilePicOriginal, String channelId);

    void updateFollowing(String channelId);

    void deleteChannel(String channelId);

    void deleteChannelPosts(String channelId);

    ChannelModel getChannel(String channelId);

    ChannelModel findChannelById(String channelId);

    // ---- groups

    void insert(GroupModel group);

    void insertGroup(GroupModel group);

    /**
     * Stamps accountId on every passed group object before storing it, so the caller's objects
     * change as well.
     */
    void insertGroups(List<GroupModel> groups, String accountId);

    void saveGroup(GroupModel group);

    void updateGroup(GroupModel group);

    void updateGroupDetails(String name, String profilePicThumbnail, String profilePicOriginal, String groupId);

    void updateGroupInfo(String name, String profilePicThumbnail, String profilePicOriginal, String groupId);

    void updateProfilePics(String profilePicThumbnail, String profilePicOriginal, String groupId);

    void updateMemberCount(int memberCount, String groupId);

    void deleteGroup(String groupId);

    void deleteGroupMembers(String groupId);

    /**
     * Clears the account's joined groups; clearSearchGroups clears all of its groups and
     * clearExploreGroups the ones not joined.
     */
    void clearGroups(String accountId);

    void clearSearchGroups(String accountId);

    void clearExploreGroups(String accountId);

    GroupModel findGroupById(String groupId);

    LiveData<GroupModel> getGroup(String groupId);

    LiveData<GroupModel> getGroupLiveData(String groupId);

    LiveData<GroupModel> findLiveById(String groupId);

    /**
     * type is matched against the user_id column, not against a group type.
     */
    DataSource.Factory<Integer, GroupModel> getGroups(String type);

    DataSource.Factory<Integer, GroupModel> getGroupsByPhrase(String phrase, String type);

    DataSource.Factory<Integer, GroupModel> getSearchGroups(String type);

    DataSource.Factory<Integer, GroupModel> getExploreGroups(String type);

    DataSource.Factory<Integer, GroupModel> getExploreGroupsByPhrase(String phrase, String type);

    // ---- userProfile

    void insert(UserProfileModel profile);

    void insertUserProfile(UserProfileModel profile);

    void updateBio(String userId, String bio);

    UserProfileModel getByUserId(String userId);

    LiveData<UserProfileModel> observeUserProfile(String userId);
}
