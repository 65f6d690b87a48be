package mobi.calrono.app.room.mail;

import androidx.lifecycle.LiveData;
import androidx.paging.DataSource;

import java.util.List;

import mobi.calrono.app.feedsV2.models.Feeds;
import mobi.calrono.app.feedsV2.models.OtherPosts;

/**
 * Reads and writes the posts cached outside the home feed (other_post): posts opened from
 * notifications, profiles, channels and groups, and the global search results. Rows are keyed by
 * their sourceType together with the post id, implemented by OtherPostsDaoImpl.
 */
public interface OtherPostsDao {

    void insert(OtherPosts post);

    void insertPost(OtherPosts post);

    /**
     * Stores the posts under the given sourceType.
     */
    void insertPosts(List<OtherPosts> posts, String sourceType);

    void updateCounts(String id, int liked, int likedCount, int commentCount);

    void updateLike(String id, int liked, int likedCount);

    void updateLikes(String id, int liked, int likedCount);

    void updateCommentCount(String id, int commentCount);

    void updatePollVotes(String id, Integer totalVotes, int voted, int multipleOptionSelected, String options);

    void updateVote(String id, Integer totalVotes, int voted, int multipleOptionSelected, String options);

    void setDisabled(String id, int disabled);

    void updateUnsyncedProfile(String name, String profilePicThumbnail, String profilePicOriginal, String channelId);

    void updateGroupInfo(String name, String profilePicThumbnail, String profilePicOriginal, String groupId);

    void updateName(String id, String name);

    void updateEventState(String id, int canceled, int goingCount, int maybeCount, int notGoingCount, int waitingListCount, int invitedCount, String userCheckinStatus, String status);

    void deleteById(String id);

    void deleteByChannelId(String channelId);

    void deletePostsByGroup(String groupId);

    void deleteByType(String sourceType, String accountId);

    LiveData<Feeds> observeFeed(String id, String accountId, String sourceType);

    LiveData<Feeds> getPost(String id, String accountId, String sourceType);

    DataSource.Factory<Integer, Feeds> getFeedsFactory(String accountId, String sourceType);
}
