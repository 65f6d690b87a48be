package mobi.calrono.app.room.mail;

import androidx.lifecycle.LiveData;
import androidx.paging.DataSource;

import java.util.List;

import mobi.calrono.app.feedsV2.models.ChannelModel;
import mobi.calrono.app.feedsV2.models.Events;

/**
 * Reads and writes the cached event lists (events) and channel lists (channels). Each row carries
 * the list it was loaded for in sourceType ("event", "tags", "channel", "admin"), implemented by
 * ChannelDaoImpl.
 */
public interface ChannelDao {

    // ---- events

    void insert(Events event);

    void upsert(Events event);

    void update(Events event);

    /**
     * Stores the events under the given sourceType.
     */
    void insertEvents(List<Events> events, String sourceType);

    void deleteEvents(String accountId, String sourceType);

    /**
     * Drops the account's cached rows of the module's list, so that it is loaded again from the
     * server.
     */
    void update(String accountId, String sourceType);

    void deleteById(String id);

    void updateEventState(String id, int canceled, int goingCount, int maybeCount, int notGoingCount, int waitingListCount, int invitedCount, String userCheckinStatus, String status);

    LiveData<Events> getEvent(String id, String sourceType);

    LiveData<Events> findByIdAndSource(String id, String sourceType);

    DataSource.Factory<Integer, Events> upcomingEvents(String accountId, String sourceType, Long baseTimestamp);

    DataSource.Factory<Integer, Events> pastEvents(String accountId, String sourceType, Long baseTimestamp);

    DataSource.Factory<Integer, Events> tagEvents(String accountId, String sourceType);

    DataSource.Factory<Integer, Events> searchEvents(String accountId, String sourceType);

    // ---- channels

    /**
     * Stores the channels under the given sourceType.
     */
    void insertChannels(List<ChannelModel> channels, String sourceType);

    /**
     * Replaces the account's channels of the sourceType with the given list.
     */
    void replaceChannels(String accountId, String sourceType, List<ChannelModel> channels);

    /**
     * Replaces the account's followed (following 1) or suggested (following 0) channels of the
     * sourceType with the given list.
     */
    void replaceChannelsWithFollowState(String accountId, int following, String sourceType, List<ChannelModel> channels);

    DataSource.Factory<Integer, ChannelModel> getFollowingChannels(int following, String accountId, String sourceType);

    DataSource.Factory<Integer, ChannelModel> searchFollowingChannels(int following, String query, String accountId, String sourceType);

    DataSource.Factory<Integer, ChannelModel> getSuggestedChannels(int following, String accountId, String sourceType);

    DataSource.Factory<Integer, ChannelModel> searchSuggestedChannels(int following, String query, String accountId, String sourceType);

    DataSource.Factory<Integer, ChannelModel> getTagChannels(String accountId, String sourceType);

    DataSource.Factory<Integer, ChannelModel> getSearchChannels(String accountId, String sourceType);

    DataSource.Factory<Integer, ChannelModel> getAdminChannels(String accountId, String sourceType);

    DataSource.Factory<Integer, ChannelModel> searchAdminChannels(String accountId, String sourceType, String query);
}
