/*
 * Stores post rows in the other_post SQLite table through Room and reads them back as Feeds
 * objects. Writes go either through one insertion adapter, which flattens a post and its nested
 * owner, link preview, channel, group, event, event type and location into 136 positional columns,
 * or through single-purpose UPDATE and DELETE statements kept as reusable SharedSQLiteStatement
 * fields. Each write method opens its own database transaction, and each reusable statement is
 * handed back in a finally block. Reads bind their filters once and rerun whenever other_post
 * changes, either as LiveData of a single row or as a paged LimitOffsetDataSource. Both read paths
 * build each Feeds through one private cursor converter, which creates a nested object only when
 * at least one of its columns is non-null.
 */
package mobi.calrono.app.room.mail;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.paging.DataSource;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.paging.LimitOffsetDataSource;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import mobi.calrono.app.feedsV2.StringListConverter;
import mobi.calrono.app.feedsV2.models.AttendanceOwnersConverter;
import mobi.calrono.app.feedsV2.models.AttendanceStatusesConverter;
import mobi.calrono.app.feedsV2.models.ChannelModel;
import mobi.calrono.app.feedsV2.models.ChannelUserConverter;
import mobi.calrono.app.feedsV2.models.DocumentModelsConverter;
import mobi.calrono.app.feedsV2.models.EventModel;
import mobi.calrono.app.feedsV2.models.EventTypeModel;
import mobi.calrono.app.feedsV2.models.Feeds;
import mobi.calrono.app.feedsV2.models.FeedsUser;
import mobi.calrono.app.feedsV2.models.GroupModel;
import mobi.calrono.app.feedsV2.models.LocationModel;
import mobi.calrono.app.feedsV2.models.OptionsConverter;
import mobi.calrono.app.feedsV2.models.OtherPosts;
import mobi.calrono.app.feedsV2.models.PostTextUrlMetaModel;
import mobi.calrono.app.feedsV2.models.TagModelsConverter;
import mobi.calrono.app.feedsV2.models.VideoModelsConverter;

/**
 * Maps OtherPosts rows to the other_post table, keyed by sourceType and id. Reads come back as
 * Feeds, whose columns other_post shares apart from temp.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class OtherPostsDaoImpl implements OtherPostsDao {
  // Room database that every statement here is compiled against. Its transaction calls wrap each
  // write, and its invalidation tracker reruns the LiveData and paging queries after any write to
  // other_post.
  private final RoomDatabase database;

  // The converters below turn list and object fields into single text columns and back. The same
  // instance handles both directions, so a format produced by one method, for example
  // attendanceOwnersConverter.fromArray on insert, has to be what its partner,
  // toAttendanceOwnersList, accepts on read.
  private final AttendanceOwnersConverter attendanceOwnersConverter = new AttendanceOwnersConverter();

  private final AttendanceStatusesConverter attendanceStatusesConverter = new AttendanceStatusesConverter();

  private final ChannelUserConverter channelUserConverter = new ChannelUserConverter();

  private final DocumentModelsConverter documentModelsConverter = new DocumentModelsConverter();

  // Used for the options column on insert and read. updatePollVotes writes caller-supplied text
  // into that column without going through this converter, so that text has to be in the form
  // fromOptionList parses or the poll options will not read back.
  private final OptionsConverter optionsConverter = new OptionsConverter();

  // Serves five columns: images, pins, channel_pins, group_pins and event_images. Each goes
  // through listToString on write and stringToList on read.
  private final StringListConverter stringListConverter = new StringListConverter();

  private final TagModelsConverter tagModelsConverter = new TagModelsConverter();

  private final VideoModelsConverter videoModelsConverter = new VideoModelsConverter();

  // Owns the compiled INSERT OR REPLACE and binds one post into it per row. Both insert (one post)
  // and insertPosts (a whole list) go through it.
  private final EntityInsertionAdapter<OtherPosts> otherPostsInsertionAdapter;

  // Each SharedSQLiteStatement below creates its SQL through createQuery and lends out one cached
  // compiled statement. Every acquire in the methods below is paired with a release in finally, so
  // an exception during execution still returns the statement for the next call.
  private final SharedSQLiteStatement updateCountsStatement;

  private final SharedSQLiteStatement updateLikeStatement;

  private final SharedSQLiteStatement updateCommentCountStatement;

  private final SharedSQLiteStatement updatePollVotesStatement;

  private final SharedSQLiteStatement setDisabledStatement;

  // Holds the UPDATE that rewrites the copied channel name and pictures. It matches on the
  // embedded channel_id column, not on the post-level channelId column.
  private final SharedSQLiteStatement updateUnsyncedProfileStatement;

  // Holds the UPDATE that rewrites the copied group name and pictures. It matches on the embedded
  // group_id column, not on the post-level groupId column.
  private final SharedSQLiteStatement updateGroupInfoStatement;

  private final SharedSQLiteStatement updateNameStatement;

  private final SharedSQLiteStatement updateEventStateStatement;

  // Holds the delete keyed on id alone, so it removes the post from every sourceType and account
  // at once.
  private final SharedSQLiteStatement deleteByIdStatement;

  private final SharedSQLiteStatement deleteByChannelIdStatement;

  private final SharedSQLiteStatement deletePostsByGroupStatement;

  // Holds the only delete here that filters by both sourceType and account_id. It clears one
  // stored list for one account and leaves the other lists alone.
  private final SharedSQLiteStatement deleteByTypeStatement;

  // Wires the adapter and every statement to the given database. No SQL is compiled here, because
  // each statement's createQuery runs only when the statement is first acquired.
  public OtherPostsDaoImpl(RoomDatabase database) {
    this.database = database;
    this.otherPostsInsertionAdapter = new EntityInsertionAdapter<OtherPosts>(database) {
      @Override
      public String createQuery() {
        // The column order here fixes bind positions 1 to 136 in bind below, so adding, removing
        // or moving a column means renumbering every later bind call. Under OR REPLACE, a new row
        // that collides with a stored one on a primary or unique key deletes the stored row first.
        // Re-inserting the same post therefore overwrites all of its columns, including values
        // written by the update methods.
        return "INSERT OR REPLACE INTO `other_post` (`sourceType`,`id`,`temp_id`,`seq_id`,`type`,`createdAt`,`text`,`postedIn`,`account_id`,`liked_count`,`comment_count`,`share_link`,`liked`,`disabled`,`deleted`,`hideOnHome`,`images`,`tags`,`docs`,`pins`,`videos`,`description`,`end_date`,`going_count`,`not_going_count`,`invited`,`canceled`,`checkin_enabled`,`invited_count`,`is_expired`,`channelId`,`groupId`,`seat_limit_enabled`,`seat_limit`,`waiting_list_count`,`checkin_open`,`checkin_close`,`maybe_count`,`name`,`privacy`,`start_date`,`website`,`status`,`user_checkin_status`,`attendance_open`,`attendance_close`,`attendance_enabled`,`attendance_owners`,`attendance_statuses`,`can_vote`,`expire_schedule_id`,`options`,`question`,`reminder_schedule_id`,`time_left`,`total_votes`,`voted`,`animated`,`source`,`allow_multiple_options`,`multiple_option_selected`,`user__id`,`user_cover_pic`,`user_designations`,`user_following`,`user_gender`,`user_name`,`user_pic_color`,`user_profile_pic_original`,`user_profile_pic_thumbnail`,`user_admin`,`user_template`,`user_deletedUser`,`post_link_url`,`post_link_root_url`,`post_link_title`,`post_link_description`,`post_link_image`,`channel_id`,`channel_admin`,`channel_admin_count`,`channel_category`,`channel_cover_pic_id`,`channel_followers`,`channel_following`,`channel_hashtag`,`channel_name`,`channel_share_link`,`channel_pic_color`,`channel_privacy`,`channel_type`,`channel_user_id`,`channel_cover_pic`,`channel_seq_id`,`channel_description`,`channel_profile_pic_original`,`channel_profile_pic_thumbnail`,`channel_pins`,`channel_follower_data`,`channel_sourceType`,`channel_account_id`,`group_id`,`group_admin`,`group_admin_count`,`group_category`,`group_cover_pic_id`,`group_member_count`,`group_following`,`group_hashtag`,`group_name`,`group_pic_color`,`group_privacy`,`group_type`,`group_seq_id`,`group_profile_pic_original`,`group_profile_pic_thumbnail`,`group_user_id`,`group_account_id`,`group_join_type`,`group_feed_create_scope`,`group_join_status`,`group_description`,`group_pins`,`group_group_type`,`group_share_link`,`event_id`,`event_name`,`event_images`,`event_type_name`,`event_type_type`,`event_type__id`,`event_location_address`,`event_location_name`,`event_location_latitude`,`event_location_longitude`,`event_location_timezone`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, OtherPosts value) {
        // Position 1 takes the post's sourceType as it stands. insertPosts overwrites it before
        // binding, while insert and insertPost store whatever the post already holds, including
        // null.
        if (value.getSourceType() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, value.getSourceType());
        }
        if (value.getId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, value.getId());
        }
        if (value.getTemp_id() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, value.getTemp_id());
        }
        if (value.getSeq_id() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, value.getSeq_id());
        }
        if (value.getType() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, value.getType());
        }
        if (value.getCreatedAt() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, value.getCreatedAt());
        }
        if (value.getText() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, value.getText());
        }
        if (value.getPostedIn() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, value.getPostedIn());
        }
        if (value.getAccount_id() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, value.getAccount_id());
        }
        // These counts are bound on every insert with no null branch, so a fresh row never has
        // NULL here, and the reader fetches them without a null check.
        statement.bindLong(10, value.getLiked_count());
        statement.bindLong(11, value.getComment_count());
        if (value.getShare_link() == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, value.getShare_link());
        }
        // Booleans are stored as 1 or 0, and the reader maps any non-zero value back to true. For
        // example, liked true is stored as 1 and read back as true; a value of 2 written by an
        // UPDATE would also read back as true.
        final int _tmp = value.getLiked() ? 1 : 0;
        statement.bindLong(13, _tmp);
        final int _tmp_1 = value.getDisabled() ? 1 : 0;
        statement.bindLong(14, _tmp_1);
        final int _tmp_2 = value.getDeleted() ? 1 : 0;
        statement.bindLong(15, _tmp_2);
        final int _tmp_3 = value.getHideOnHome() ? 1 : 0;
        statement.bindLong(16, _tmp_3);
        // A list field is stored as the text its converter produces. If the converter returns
        // null, NULL is bound, and on read that null is passed back into the matching from- or
        // toList method.
        final String _tmp_4 = stringListConverter.listToString(value.getImages());
        if (_tmp_4 == null) {
          statement.bindNull(17);
        } else {
          statement.bindString(17, _tmp_4);
        }
        final String _tmp_5 = tagModelsConverter.toTagList(value.getTags());
        if (_tmp_5 == null) {
          statement.bindNull(18);
        } else {
          statement.bindString(18, _tmp_5);
        }
        final String _tmp_6 = documentModelsConverter.toDocList(value.getDocs());
        if (_tmp_6 == null) {
          statement.bindNull(19);
        } else {
          statement.bindString(19, _tmp_6);
        }
        final String _tmp_7 = stringListConverter.listToString(value.getPins());
        if (_tmp_7 == null) {
          statement.bindNull(20);
        } else {
          statement.bindString(20, _tmp_7);
        }
        final String _tmp_8 = videoModelsConverter.toVideoList(value.getVideos());
        if (_tmp_8 == null) {
          statement.bindNull(21);
        } else {
          statement.bindString(21, _tmp_8);
        }
        if (value.getDescription() == null) {
          statement.bindNull(22);
        } else {
          statement.bindString(22, value.getDescription());
        }
        // end_date is a nullable number. NULL and 0 stay distinct here, unlike going_count and the
        // other primitive counts below, which always receive a value.
        if (value.getEnd_date() == null) {
          statement.bindNull(23);
        } else {
          statement.bindLong(23, value.getEnd_date());
        }
        statement.bindLong(24, value.getGoing_count());
        statement.bindLong(25, value.getNot_going_count());
        final int _tmp_9 = value.getInvited() ? 1 : 0;
        statement.bindLong(26, _tmp_9);
        final int _tmp_10 = value.getCanceled() ? 1 : 0;
        statement.bindLong(27, _tmp_10);
        final int _tmp_11 = value.getCheckin_enabled() ? 1 : 0;
        statement.bindLong(28, _tmp_11);
        statement.bindLong(29, value.getInvited_count());
        final int _tmp_12 = value.getIs_expired() ? 1 : 0;
        statement.bindLong(30, _tmp_12);
        // Post-level channelId, position 31, is a separate column from the embedded channel_id at
        // position 79. The update and delete statements keyed on channels use channel_id only.
        if (value.getChannelId() == null) {
          statement.bindNull(31);
        } else {
          statement.bindString(31, value.getChannelId());
        }
        if (value.getGroupId() == null) {
          statement.bindNull(32);
        } else {
          statement.bindString(32, value.getGroupId());
        }
        final int _tmp_13 = value.getSeat_limit_enabled() ? 1 : 0;
        statement.bindLong(33, _tmp_13);
        // seat_limit is read back with getLong, while checkin_open and checkin_close are read back
        // with getInt.
        statement.bindLong(34, value.getSeat_limit());
        statement.bindLong(35, value.getWaiting_list_count());
        statement.bindLong(36, value.getCheckin_open());
        statement.bindLong(37, value.getCheckin_close());
        statement.bindLong(38, value.getMaybe_count());
        if (value.getName() == null) {
          statement.bindNull(39);
        } else {
          statement.bindString(39, value.getName());
        }
        if (value.getPrivacy() == null) {
          statement.bindNull(40);
        } else {
          statement.bindString(40, value.getPrivacy());
        }
        // start_date is bound as text, unlike end_date, attendance_open and attendance_close,
        // which are bound as integers.
        if (value.getStart_date() == null) {
          statement.bindNull(41);
        } else {
          statement.bindString(41, value.getStart_date());
        }
        if (value.getWebsite() == null) {
          statement.bindNull(42);
        } else {
          statement.bindString(42, value.getWebsite());
        }
        if (value.getStatus() == null) {
          statement.bindNull(43);
        } else {
          statement.bindString(43, value.getStatus());
        }
        if (value.getUser_checkin_status() == null) {
          statement.bindNull(44);
        } else {
          statement.bindString(44, value.getUser_checkin_status());
        }
        if (value.getAttendance_open() == null) {
          statement.bindNull(45);
        } else {
          statement.bindLong(45, value.getAttendance_open());
        }
        if (value.getAttendance_close() == null) {
          statement.bindNull(46);
        } else {
          statement.bindLong(46, value.getAttendance_close());
        }
        final int _tmp_14 = value.getAttendance_enabled() ? 1 : 0;
        statement.bindLong(47, _tmp_14);
        // Attendance owners and statuses are each stored as one text column, and the read side
        // pairs these converters with toAttendanceOwnersList and toStatusList.
        final String _tmp_15 = attendanceOwnersConverter.fromArray(value.getAttendance_owners());
        if (_tmp_15 == null) {
          statement.bindNull(48);
        } else {
          statement.bindString(48, _tmp_15);
        }
        final String _tmp_16 = attendanceStatusesConverter.fromArray(value.getAttendance_statuses());
        if (_tmp_16 == null) {
          statement.bindNull(49);
        } else {
          statement.bindString(49, _tmp_16);
        }
        final int _tmp_17 = value.getCan_vote() ? 1 : 0;
        statement.bindLong(50, _tmp_17);
        if (value.getExpire_schedule_id() == null) {
          statement.bindNull(51);
        } else {
          statement.bindString(51, value.getExpire_schedule_id());
        }
        final String _tmp_18 = optionsConverter.toOptionList(value.getOptions());
        if (_tmp_18 == null) {
          statement.bindNull(52);
        } else {
          statement.bindString(52, _tmp_18);
        }
        if (value.getQuestion() == null) {
          statement.bindNull(53);
        } else {
          statement.bindString(53, value.getQuestion());
        }
        if (value.getReminder_schedule_id() == null) {
          statement.bindNull(54);
        } else {
          statement.bindString(54, value.getReminder_schedule_id());
        }
        if (value.getTime_left() == null) {
          statement.bindNull(55);
        } else {
          statement.bindString(55, value.getTime_left());
        }
        // total_votes keeps null apart from zero: a null count stores NULL and reads back as null,
        // not 0.
        if (value.getTotal_votes() == null) {
          statement.bindNull(56);
        } else {
          statement.bindLong(56, value.getTotal_votes());
        }
        final int _tmp_19 = value.getVoted() ? 1 : 0;
        statement.bindLong(57, _tmp_19);
        final int _tmp_20 = value.getAnimated() ? 1 : 0;
        statement.bindLong(58, _tmp_20);
        if (value.getSource() == null) {
          statement.bindNull(59);
        } else {
          statement.bindString(59, value.getSource());
        }
        final int _tmp_21 = value.getAllow_multiple_options() ? 1 : 0;
        statement.bindLong(60, _tmp_21);
        final int _tmp_22 = value.getMultiple_option_selected() ? 1 : 0;
        statement.bindLong(61, _tmp_22);
        // Owner fields occupy positions 62 to 73 under the user_ prefix. The compiled statement is
        // reused across posts, and a bound value stays in place until it is rebound, so the null
        // branch has to bind NULL into all twelve positions or values from the previous post would
        // be written.
        final FeedsUser _tmpOwner23 = value.getOwner();
        if (_tmpOwner23 != null) {
          if (_tmpOwner23.get_id() == null) {
            statement.bindNull(62);
          } else {
            statement.bindString(62, _tmpOwner23.get_id());
          }
          if (_tmpOwner23.getCover_pic() == null) {
            statement.bindNull(63);
          } else {
            statement.bindString(63, _tmpOwner23.getCover_pic());
          }
          if (_tmpOwner23.getDesignations() == null) {
            statement.bindNull(64);
          } else {
            statement.bindString(64, _tmpOwner23.getDesignations());
          }
          // following is a nullable Boolean with three stored states: NULL, 1 or 0. The reader
          // restores all three, so unknown stays apart from false.
          final Integer _tmp_24 = _tmpOwner23.getFollowing() == null ? null : (_tmpOwner23.getFollowing() ? 1 : 0);
          if (_tmp_24 == null) {
            statement.bindNull(65);
          } else {
            statement.bindLong(65, _tmp_24);
          }
          if (_tmpOwner23.getGender() == null) {
            statement.bindNull(66);
          } else {
            statement.bindString(66, _tmpOwner23.getGender());
          }
          if (_tmpOwner23.getName() == null) {
            statement.bindNull(67);
          } else {
            statement.bindString(67, _tmpOwner23.getName());
          }
          if (_tmpOwner23.getPic_color() == null) {
            statement.bindNull(68);
          } else {
            statement.bindString(68, _tmpOwner23.getPic_color());
          }
          if (_tmpOwner23.getProfile_pic_original() == null) {
            statement.bindNull(69);
          } else {
            statement.bindString(69, _tmpOwner23.getProfile_pic_original());
          }
          if (_tmpOwner23.getProfile_pic_thumbnail() == null) {
            statement.bindNull(70);
          } else {
            statement.bindString(70, _tmpOwner23.getProfile_pic_thumbnail());
          }
          final Integer _tmp_25 = _tmpOwner23.getAdmin() == null ? null : (_tmpOwner23.getAdmin() ? 1 : 0);
          if (_tmp_25 == null) {
            statement.bindNull(71);
          } else {
            statement.bindLong(71, _tmp_25);
          }
          if (_tmpOwner23.getTemplate() == null) {
            statement.bindNull(72);
          } else {
            statement.bindLong(72, _tmpOwner23.getTemplate());
          }
          final Integer _tmp_26 = _tmpOwner23.getDeletedUser() == null ? null : (_tmpOwner23.getDeletedUser() ? 1 : 0);
          if (_tmp_26 == null) {
            statement.bindNull(73);
          } else {
            statement.bindLong(73, _tmp_26);
          }
        } else {
          statement.bindNull(62);
          statement.bindNull(63);
          statement.bindNull(64);
          statement.bindNull(65);
          statement.bindNull(66);
          statement.bindNull(67);
          statement.bindNull(68);
          statement.bindNull(69);
          statement.bindNull(70);
          statement.bindNull(71);
          statement.bindNull(72);
          statement.bindNull(73);
        }
        // Link preview fields take positions 74 to 78 under the post_link_ prefix. They are
        // cleared as a block when the post has no preview.
        final PostTextUrlMetaModel _tmpUrlmetadata27 = value.getUrl_metadata();
        if (_tmpUrlmetadata27 != null) {
          if (_tmpUrlmetadata27.getUrl() == null) {
            statement.bindNull(74);
          } else {
            statement.bindString(74, _tmpUrlmetadata27.getUrl());
          }
          if (_tmpUrlmetadata27.getRoot_url() == null) {
            statement.bindNull(75);
          } else {
            statement.bindString(75, _tmpUrlmetadata27.getRoot_url());
          }
          if (_tmpUrlmetadata27.getTitle() == null) {
            statement.bindNull(76);
          } else {
            statement.bindString(76, _tmpUrlmetadata27.getTitle());
          }
          if (_tmpUrlmetadata27.getDescription() == null) {
            statement.bindNull(77);
          } else {
            statement.bindString(77, _tmpUrlmetadata27.getDescription());
          }
          if (_tmpUrlmetadata27.getImage() == null) {
            statement.bindNull(78);
          } else {
            statement.bindString(78, _tmpUrlmetadata27.getImage());
          }
        } else {
          statement.bindNull(74);
          statement.bindNull(75);
          statement.bindNull(76);
          statement.bindNull(77);
          statement.bindNull(78);
        }
        // Channel fields take positions 79 to 101. admin is a primitive flag, so any non-null
        // channel writes a non-null channel_admin. That is enough for the reader to rebuild a
        // channel object even when every other channel field is null.
        final ChannelModel _tmpChannel28 = value.getChannel();
        if (_tmpChannel28 != null) {
          if (_tmpChannel28.getId() == null) {
            statement.bindNull(79);
          } else {
            statement.bindString(79, _tmpChannel28.getId());
          }
          final int _tmp_29 = _tmpChannel28.getAdmin() ? 1 : 0;
          statement.bindLong(80, _tmp_29);
          if (_tmpChannel28.getAdmin_count() == null) {
            statement.bindNull(81);
          } else {
            statement.bindLong(81, _tmpChannel28.getAdmin_count());
          }
          if (_tmpChannel28.getCategory() == null) {
            statement.bindNull(82);
          } else {
            statement.bindString(82, _tmpChannel28.getCategory());
          }
          if (_tmpChannel28.getCover_pic_id() == null) {
            statement.bindNull(83);
          } else {
            statement.bindLong(83, _tmpChannel28.getCover_pic_id());
          }
          if (_tmpChannel28.getFollowers() == null) {
            statement.bindNull(84);
          } else {
            statement.bindLong(84, _tmpChannel28.getFollowers());
          }
          final Integer _tmp_30 = _tmpChannel28.getFollowing() == null ? null : (_tmpChannel28.getFollowing() ? 1 : 0);
          if (_tmp_30 == null) {
            statement.bindNull(85);
          } else {
            statement.bindLong(85, _tmp_30);
          }
          if (_tmpChannel28.getHashtag() == null) {
            statement.bindNull(86);
          } else {
            statement.bindString(86, _tmpChannel28.getHashtag());
          }
          if (_tmpChannel28.getName() == null) {
            statement.bindNull(87);
          } else {
            statement.bindString(87, _tmpChannel28.getName());
          }
          if (_tmpChannel28.getShare_link() == null) {
            statement.bindNull(88);
          } else {
            statement.bindString(88, _tmpChannel28.getShare_link());
          }
          if (_tmpChannel28.getPic_color() == null) {
            statement.bindNull(89);
          } else {
            statement.bindString(89, _tmpChannel28.getPic_color());
          }
          if (_tmpChannel28.getPrivacy() == null) {
            statement.bindNull(90);
          } else {
            statement.bindString(90, _tmpChannel28.getPrivacy());
          }
          if (_tmpChannel28.getType() == null) {
            statement.bindNull(91);
          } else {
            statement.bindString(91, _tmpChannel28.getType());
          }
          if (_tmpChannel28.getUser_id() == null) {
            statement.bindNull(92);
          } else {
            statement.bindString(92, _tmpChannel28.getUser_id());
          }
          if (_tmpChannel28.getCover_pic() == null) {
            statement.bindNull(93);
          } else {
            statement.bindString(93, _tmpChannel28.getCover_pic());
          }
          if (_tmpChannel28.getSeq_id() == null) {
            statement.bindNull(94);
          } else {
            statement.bindString(94, _tmpChannel28.getSeq_id());
          }
          if (_tmpChannel28.getDescription() == null) {
            statement.bindNull(95);
          } else {
            statement.bindString(95, _tmpChannel28.getDescription());
          }
          if (_tmpChannel28.getProfile_pic_original() == null) {
            statement.bindNull(96);
          } else {
            statement.bindString(96, _tmpChannel28.getProfile_pic_original());
          }
          if (_tmpChannel28.getProfile_pic_thumbnail() == null) {
            statement.bindNull(97);
          } else {
            statement.bindString(97, _tmpChannel28.getProfile_pic_thumbnail());
          }
          final String _tmp_31 = stringListConverter.listToString(_tmpChannel28.getPins());
          if (_tmp_31 == null) {
            statement.bindNull(98);
          } else {
            statement.bindString(98, _tmp_31);
          }
          // Follower data is serialised with toOwnerList, and the reader restores it with
          // fromOwnerList.
          final String _tmp_32 = channelUserConverter.toOwnerList(_tmpChannel28.getFollower_data());
          if (_tmp_32 == null) {
            statement.bindNull(99);
          } else {
            statement.bindString(99, _tmp_32);
          }
          // channel_sourceType and channel_account_id belong to the embedded channel. No query in
          // this class filters on them; the filters use the post's own sourceType and account_id.
          if (_tmpChannel28.getSourceType() == null) {
            statement.bindNull(100);
          } else {
            statement.bindString(100, _tmpChannel28.getSourceType());
          }
          if (_tmpChannel28.getAccount_id() == null) {
            statement.bindNull(101);
          } else {
            statement.bindString(101, _tmpChannel28.getAccount_id());
          }
        } else {
          // Clears all 23 channel positions because the statement keeps earlier bindings. Missing
          // one would carry the previous post's channel value into this row.
          statement.bindNull(79);
          statement.bindNull(80);
          statement.bindNull(81);
          statement.bindNull(82);
          statement.bindNull(83);
          statement.bindNull(84);
          statement.bindNull(85);
          statement.bindNull(86);
          statement.bindNull(87);
          statement.bindNull(88);
          statement.bindNull(89);
          statement.bindNull(90);
          statement.bindNull(91);
          statement.bindNull(92);
          statement.bindNull(93);
          statement.bindNull(94);
          statement.bindNull(95);
          statement.bindNull(96);
          statement.bindNull(97);
          statement.bindNull(98);
          statement.bindNull(99);
          statement.bindNull(100);
          statement.bindNull(101);
        }
        // Group fields take positions 102 to 125. As with channels, the primitive admin flag makes
        // a non-null group always leave group_admin non-null, so the group comes back on read.
        final GroupModel _tmpGroup33 = value.getGroup();
        if (_tmpGroup33 != null) {
          if (_tmpGroup33.getId() == null) {
            statement.bindNull(102);
          } else {
            statement.bindString(102, _tmpGroup33.getId());
          }
          final int _tmp_34 = _tmpGroup33.getAdmin() ? 1 : 0;
          statement.bindLong(103, _tmp_34);
          if (_tmpGroup33.getAdmin_count() == null) {
            statement.bindNull(104);
          } else {
            statement.bindLong(104, _tmpGroup33.getAdmin_count());
          }
          if (_tmpGroup33.getCategory() == null) {
            statement.bindNull(105);
          } else {
            statement.bindString(105, _tmpGroup33.getCategory());
          }
          if (_tmpGroup33.getCover_pic_id() == null) {
            statement.bindNull(106);
          } else {
            statement.bindLong(106, _tmpGroup33.getCover_pic_id());
          }
          if (_tmpGroup33.getMember_count() == null) {
            statement.bindNull(107);
          } else {
            statement.bindLong(107, _tmpGroup33.getMember_count());
          }
          final Integer _tmp_35 = _tmpGroup33.getFollowing() == null ? null : (_tmpGroup33.getFollowing() ? 1 : 0);
          if (_tmp_35 == null) {
            statement.bindNull(108);
          } else {
            statement.bindLong(108, _tmp_35);
          }
          if (_tmpGroup33.getHashtag() == null) {
            statement.bindNull(109);
          } else {
            statement.bindString(109, _tmpGroup33.getHashtag());
          }
          if (_tmpGroup33.getName() == null) {
            statement.bindNull(110);
          } else {
            statement.bindString(110, _tmpGroup33.getName());
          }
          if (_tmpGroup33.getPic_color() == null) {
            statement.bindNull(111);
          } else {
            statement.bindString(111, _tmpGroup33.getPic_color());
          }
          if (_tmpGroup33.getPrivacy() == null) {
            statement.bindNull(112);
          } else {
            statement.bindString(112, _tmpGroup33.getPrivacy());
          }
          if (_tmpGroup33.getType() == null) {
            statement.bindNull(113);
          } else {
            statement.bindString(113, _tmpGroup33.getType());
          }
          if (_tmpGroup33.getSeq_id() == null) {
            statement.bindNull(114);
          } else {
            statement.bindString(114, _tmpGroup33.getSeq_id());
          }
          if (_tmpGroup33.getProfile_pic_original() == null) {
            statement.bindNull(115);
          } else {
            statement.bindString(115, _tmpGroup33.getProfile_pic_original());
          }
          if (_tmpGroup33.getProfile_pic_thumbnail() == null) {
            statement.bindNull(116);
          } else {
            statement.bindString(116, _tmpGroup33.getProfile_pic_thumbnail());
          }
          if (_tmpGroup33.getUser_id() == null) {
            statement.bindNull(117);
          } else {
            statement.bindString(117, _tmpGroup33.getUser_id());
          }
          if (_tmpGroup33.getAccount_id() == null) {
            statement.bindNull(118);
          } else {
            statement.bindString(118, _tmpGroup33.getAccount_id());
          }
          if (_tmpGroup33.getJoin_type() == null) {
            statement.bindNull(119);
          } else {
            statement.bindString(119, _tmpGroup33.getJoin_type());
          }
          if (_tmpGroup33.getFeed_create_scope() == null) {
            statement.bindNull(120);
          } else {
            statement.bindString(120, _tmpGroup33.getFeed_create_scope());
          }
          if (_tmpGroup33.getJoin_status() == null) {
            statement.bindNull(121);
          } else {
            statement.bindString(121, _tmpGroup33.getJoin_status());
          }
          if (_tmpGroup33.getDescription() == null) {
            statement.bindNull(122);
          } else {
            statement.bindString(122, _tmpGroup33.getDescription());
          }
          final String _tmp_36 = stringListConverter.listToString(_tmpGroup33.getPins());
          if (_tmp_36 == null) {
            statement.bindNull(123);
          } else {
            statement.bindString(123, _tmp_36);
          }
          if (_tmpGroup33.getGroup_type() == null) {
            statement.bindNull(124);
          } else {
            statement.bindString(124, _tmpGroup33.getGroup_type());
          }
          if (_tmpGroup33.getShare_link() == null) {
            statement.bindNull(125);
          } else {
            statement.bindString(125, _tmpGroup33.getShare_link());
          }
        } else {
          // Clears all 24 group positions for the same reason, since leftover bindings from the
          // previous post would otherwise be stored.
          statement.bindNull(102);
          statement.bindNull(103);
          statement.bindNull(104);
          statement.bindNull(105);
          statement.bindNull(106);
          statement.bindNull(107);
          statement.bindNull(108);
          statement.bindNull(109);
          statement.bindNull(110);
          statement.bindNull(111);
          statement.bindNull(112);
          statement.bindNull(113);
          statement.bindNull(114);
          statement.bindNull(115);
          statement.bindNull(116);
          statement.bindNull(117);
          statement.bindNull(118);
          statement.bindNull(119);
          statement.bindNull(120);
          statement.bindNull(121);
          statement.bindNull(122);
          statement.bindNull(123);
          statement.bindNull(124);
          statement.bindNull(125);
        }
        // Event identity and images take positions 126 to 128. Each of event, event_type and
        // location is cleared as its own block, so a post can have a location without an event.
        final EventModel _tmpEvent37 = value.getEvent();
        if (_tmpEvent37 != null) {
          if (_tmpEvent37.getId() == null) {
            statement.bindNull(126);
          } else {
            statement.bindString(126, _tmpEvent37.getId());
          }
          if (_tmpEvent37.getName() == null) {
            statement.bindNull(127);
          } else {
            statement.bindString(127, _tmpEvent37.getName());
          }
          final String _tmp_38 = stringListConverter.listToString(_tmpEvent37.getImages());
          if (_tmp_38 == null) {
            statement.bindNull(128);
          } else {
            statement.bindString(128, _tmp_38);
          }
        } else {
          statement.bindNull(126);
          statement.bindNull(127);
          statement.bindNull(128);
        }
        // Event type fields take positions 129 to 131; note that _id is last here but is read
        // under the event_type__id column.
        final EventTypeModel _tmpEventtype39 = value.getEvent_type();
        if (_tmpEventtype39 != null) {
          if (_tmpEventtype39.getName() == null) {
            statement.bindNull(129);
          } else {
            statement.bindString(129, _tmpEventtype39.getName());
          }
          if (_tmpEventtype39.getType() == null) {
            statement.bindNull(130);
          } else {
            statement.bindString(130, _tmpEventtype39.getType());
          }
          if (_tmpEventtype39.get_id() == null) {
            statement.bindNull(131);
          } else {
            statement.bindString(131, _tmpEventtype39.get_id());
          }
        } else {
          statement.bindNull(129);
          statement.bindNull(130);
          statement.bindNull(131);
        }
        // Location takes positions 132 to 136. Latitude and longitude are bound as doubles, and a
        // null coordinate stays NULL rather than becoming 0.0.
        final LocationModel _tmpLocation40 = value.getLocation();
        if (_tmpLocation40 != null) {
          if (_tmpLocation40.getAddress() == null) {
            statement.bindNull(132);
          } else {
            statement.bindString(132, _tmpLocation40.getAddress());
          }
          if (_tmpLocation40.getName() == null) {
            statement.bindNull(133);
          } else {
            statement.bindString(133, _tmpLocation40.getName());
          }
          if (_tmpLocation40.getLatitude() == null) {
            statement.bindNull(134);
          } else {
            statement.bindDouble(134, _tmpLocation40.getLatitude());
          }
          if (_tmpLocation40.getLongitude() == null) {
            statement.bindNull(135);
          } else {
            statement.bindDouble(135, _tmpLocation40.getLongitude());
          }
          if (_tmpLocation40.getTimezone() == null) {
            statement.bindNull(136);
          } else {
            statement.bindString(136, _tmpLocation40.getTimezone());
          }
        } else {
          statement.bindNull(132);
          statement.bindNull(133);
          statement.bindNull(134);
          statement.bindNull(135);
          statement.bindNull(136);
        }
      }
    };
    // Matches on id alone, so every row with that id is changed, whatever its sourceType or
    // account_id.
    this.updateCountsStatement = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        return "UPDATE other_post SET liked = ?, liked_count = ?, comment_count = ? WHERE id = ?";
      }
    };
    // Like the statement above but leaves comment_count alone, so a like toggle cannot overwrite a
    // comment count.
    this.updateLikeStatement = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        return "UPDATE other_post SET liked = ?, liked_count = ? WHERE id = ?";
      }
    };
    this.updateCommentCountStatement = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        return "UPDATE other_post SET comment_count = ? WHERE id = ?";
      }
    };
    // Replaces four poll columns together. options receives raw text here, not a value passed
    // through optionsConverter.
    this.updatePollVotesStatement = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        return "UPDATE other_post SET total_votes = ?, voted = ?, multiple_option_selected = ?, options = ? WHERE id = ?";
      }
    };
    // Rewrites only the disabled flag. The deleted and hideOnHome flags are changed by no
    // statement in this class; only a full re-insert changes them.
    this.setDisabledStatement = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        return "UPDATE other_post SET disabled = ? WHERE id = ?";
      }
    };
    // Keyed on the embedded channel_id. Rows whose channel object was null at insert have
    // channel_id NULL and are never matched.
    this.updateUnsyncedProfileStatement = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        return "UPDATE other_post SET channel_name = ?, channel_profile_pic_thumbnail = ?, channel_profile_pic_original = ? WHERE channel_id = ?";
      }
    };
    this.updateGroupInfoStatement = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        return "UPDATE other_post SET group_name = ?, group_profile_pic_thumbnail = ?, group_profile_pic_original = ? WHERE group_id = ?";
      }
    };
    // Sets the post-level name column, position 39. user_name, channel_name and group_name are
    // left as they were.
    this.updateNameStatement = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        return "UPDATE other_post SET name = ? WHERE id = ?";
      }
    };
    // Rewrites the event counters and the two status texts. The invited flag, seat_limit and the
    // check-in and attendance columns keep their stored values.
    this.updateEventStateStatement = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        return "UPDATE other_post SET canceled = ?, going_count = ?, maybe_count = ?, not_going_count = ?, waiting_list_count = ?, invited_count = ?, user_checkin_status = ?, status = ? WHERE id = ?";
      }
    };
    this.deleteByIdStatement = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        return "DELETE FROM other_post WHERE id = ?";
      }
    };
    // Removes rows by the embedded channel_id. A row that carries the id only in its post-level
    // channelId column is not removed.
    this.deleteByChannelIdStatement = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        return "DELETE FROM other_post WHERE channel_id = ?";
      }
    };
    // Removes rows by the embedded group_id. A row that carries the id only in its post-level
    // groupId column is not removed.
    this.deletePostsByGroupStatement = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        return "DELETE FROM other_post WHERE group_id = ?";
      }
    };
    // Both conditions must hold, so a null sourceType or accountId binds NULL and deletes nothing,
    // because NULL equals nothing in SQL.
    this.deleteByTypeStatement = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        return "DELETE FROM other_post WHERE sourceType = ? AND account_id = ?";
      }
    };
  }

  // Writes one post in its own transaction. If a transaction is already open on this thread, this
  // one nests inside it, and the row becomes permanent only when the outer transaction succeeds.
  @Override
  public void insert(final OtherPosts post) {
    // Room throws here if the thread is inside a coroutine-based transaction, where this blocking
    // call could deadlock with it.
    database.assertNotSuspendingTransaction();
    database.beginTransaction();
    try {
      otherPostsInsertionAdapter.insert(post);
      // Reached only if the insert did not throw. If it did throw, endTransaction in finally finds
      // the transaction not marked successful and rolls it back.
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public void insertPost(final OtherPosts post) {
    // Same path as insert: the post's own sourceType is kept as it is.
    insert(post);
  }

  @Override
  public void insertPosts(final List<OtherPosts> posts, final String sourceType) {
    // Every post is stored under the list it was loaded for.
    for (OtherPosts post : posts) {
      post.setSourceType(sourceType);
    }
    database.assertNotSuspendingTransaction();
    database.beginTransaction();
    try {
      // The whole list goes in under one transaction, so either every post is stored or, if any
      // row throws, none of them is.
      otherPostsInsertionAdapter.insert(posts);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public void updateCounts(final String id, final int liked, final int likedCount, final int commentCount) {
    // The same post may be stored under several sourceTypes; all its copies are updated.
    database.assertNotSuspendingTransaction();
    // Takes the shared compiled statement before binding. The release in finally returns it even
    // when executeUpdateDelete throws, so the next call can reuse it.
    final SupportSQLiteStatement _stmt = updateCountsStatement.acquire();
    _stmt.bindLong(1, liked);
    _stmt.bindLong(2, likedCount);
    _stmt.bindLong(3, commentCount);
    if (id == null) {
      _stmt.bindNull(4);
    } else {
      _stmt.bindString(4, id);
    }
    // The transaction opens only after binding, so a failure while binding leaves nothing to roll
    // back. The finally below still releases the statement.
    database.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
      updateCountsStatement.release(_stmt);
    }
  }

  @Override
  public void updateLike(final String id, final int liked, final int likedCount) {
    database.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = updateLikeStatement.acquire();
    _stmt.bindLong(1, liked);
    _stmt.bindLong(2, likedCount);
    if (id == null) {
      _stmt.bindNull(3);
    } else {
      _stmt.bindString(3, id);
    }
    database.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
      updateLikeStatement.release(_stmt);
    }
  }

  @Override
  public void updateLikes(final String id, final int liked, final int likedCount) {
    // Same statement and arguments as updateLike, so the two are interchangeable.
    updateLike(id, liked, likedCount);
  }

  @Override
  public void updateCommentCount(final String id, final int commentCount) {
    database.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = updateCommentCountStatement.acquire();
    _stmt.bindLong(1, commentCount);
    if (id == null) {
      _stmt.bindNull(2);
    } else {
      _stmt.bindString(2, id);
    }
    database.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
      updateCommentCountStatement.release(_stmt);
    }
  }

  @Override
  public void updatePollVotes(final String id, final Integer totalVotes, final int voted, final int multipleOptionSelected, final String options) {
    // options is the JSON text of the option list, the form the options column is stored in.
    database.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = updatePollVotesStatement.acquire();
    if (totalVotes == null) {
      _stmt.bindNull(1);
    } else {
      _stmt.bindLong(1, totalVotes);
    }
    _stmt.bindLong(2, voted);
    _stmt.bindLong(3, multipleOptionSelected);
    if (options == null) {
      _stmt.bindNull(4);
    } else {
      _stmt.bindString(4, options);
    }
    if (id == null) {
      _stmt.bindNull(5);
    } else {
      _stmt.bindString(5, id);
    }
    database.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
      updatePollVotesStatement.release(_stmt);
    }
  }

  @Override
  public void updateVote(final String id, final Integer totalVotes, final int voted, final int multipleOptionSelected, final String options) {
    // Delegates with the same arguments, so it behaves exactly like updatePollVotes.
    updatePollVotes(id, totalVotes, voted, multipleOptionSelected, options);
  }

  @Override
  public void setDisabled(final String id, final int disabled) {
    database.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = setDisabledStatement.acquire();
    _stmt.bindLong(1, disabled);
    if (id == null) {
      _stmt.bindNull(2);
    } else {
      _stmt.bindString(2, id);
    }
    database.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
      setDisabledStatement.release(_stmt);
    }
  }

  @Override
  public void updateUnsyncedProfile(final String name, final String profilePicThumbnail, final String profilePicOriginal, final String channelId) {
    database.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = updateUnsyncedProfileStatement.acquire();
    if (name == null) {
      _stmt.bindNull(1);
    } else {
      _stmt.bindString(1, name);
    }
    if (profilePicThumbnail == null) {
      _stmt.bindNull(2);
    } else {
      _stmt.bindString(2, profilePicThumbnail);
    }
    if (profilePicOriginal == null) {
      _stmt.bindNull(3);
    } else {
      _stmt.bindString(3, profilePicOriginal);
    }
    if (channelId == null) {
      _stmt.bindNull(4);
    } else {
      _stmt.bindString(4, channelId);
    }
    database.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
      updateUnsyncedProfileStatement.release(_stmt);
    }
  }

  @Override
  public void updateGroupInfo(final String name, final String profilePicThumbnail, final String profilePicOriginal, final String groupId) {
    database.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = updateGroupInfoStatement.acquire();
    if (name == null) {
      _stmt.bindNull(1);
    } else {
      _stmt.bindString(1, name);
    }
    if (profilePicThumbnail == null) {
      _stmt.bindNull(2);
    } else {
      _stmt.bindString(2, profilePicThumbnail);
    }
    if (profilePicOriginal == null) {
      _stmt.bindNull(3);
    } else {
      _stmt.bindString(3, profilePicOriginal);
    }
    if (groupId == null) {
      _stmt.bindNull(4);
    } else {
      _stmt.bindString(4, groupId);
    }
    database.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
      updateGroupInfoStatement.release(_stmt);
    }
  }

  @Override
  public void updateName(final String id, final String name) {
    database.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = updateNameStatement.acquire();
    if (name == null) {
      _stmt.bindNull(1);
    } else {
      _stmt.bindString(1, name);
    }
    if (id == null) {
      _stmt.bindNull(2);
    } else {
      _stmt.bindString(2, id);
    }
    database.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
      updateNameStatement.release(_stmt);
    }
  }

  @Override
  public void updateEventState(final String id, final int canceled, final int goingCount, final int maybeCount, final int notGoingCount, final int waitingListCount, final int invitedCount, final String userCheckinStatus, final String status) {
    database.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = updateEventStateStatement.acquire();
    _stmt.bindLong(1, canceled);
    _stmt.bindLong(2, goingCount);
    _stmt.bindLong(3, maybeCount);
    _stmt.bindLong(4, notGoingCount);
    _stmt.bindLong(5, waitingListCount);
    _stmt.bindLong(6, invitedCount);
    if (userCheckinStatus == null) {
      _stmt.bindNull(7);
    } else {
      _stmt.bindString(7, userCheckinStatus);
    }
    if (status == null) {
      _stmt.bindNull(8);
    } else {
      _stmt.bindString(8, status);
    }
    if (id == null) {
      _stmt.bindNull(9);
    } else {
      _stmt.bindString(9, id);
    }
    database.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
      updateEventStateStatement.release(_stmt);
    }
  }

  @Override
  public void deleteById(final String id) {
    database.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = deleteByIdStatement.acquire();
    if (id == null) {
      _stmt.bindNull(1);
    } else {
      _stmt.bindString(1, id);
    }
    database.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
      deleteByIdStatement.release(_stmt);
    }
  }

  @Override
  public void deleteByChannelId(final String channelId) {
    database.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = deleteByChannelIdStatement.acquire();
    if (channelId == null) {
      _stmt.bindNull(1);
    } else {
      _stmt.bindString(1, channelId);
    }
    database.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
      deleteByChannelIdStatement.release(_stmt);
    }
  }

  @Override
  public void deletePostsByGroup(final String groupId) {
    database.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = deletePostsByGroupStatement.acquire();
    if (groupId == null) {
      _stmt.bindNull(1);
    } else {
      _stmt.bindString(1, groupId);
    }
    database.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
      deletePostsByGroupStatement.release(_stmt);
    }
  }

  @Override
  public void deleteByType(final String sourceType, final String accountId) {
    database.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = deleteByTypeStatement.acquire();
    if (sourceType == null) {
      _stmt.bindNull(1);
    } else {
      _stmt.bindString(1, sourceType);
    }
    if (accountId == null) {
      _stmt.bindNull(2);
    } else {
      _stmt.bindString(2, accountId);
    }
    database.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
      deleteByTypeStatement.release(_stmt);
    }
  }

  @Override
  public LiveData<Feeds> observeFeed(final String id, final String accountId, final String sourceType) {
    final String _sql = "SELECT * FROM other_post WHERE id = ? AND account_id = ? AND sourceType = ?";
    // Acquires a pooled query with three bind slots. It is bound once here and reused by every
    // rerun of the callable below.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    if (id == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, id);
    }
    if (accountId == null) {
      _statement.bindNull(2);
    } else {
      _statement.bindString(2, accountId);
    }
    if (sourceType == null) {
      _statement.bindNull(3);
    } else {
      _statement.bindString(3, sourceType);
    }
    // Watches only the other_post table. Any write to it, even to unrelated rows, reruns the query
    // and posts a fresh Feeds. Passing false means the query does not run inside a transaction.
    return database.getInvalidationTracker().createLiveData(new String[]{"other_post"}, false, new Callable<Feeds>() {
      @Override
      public Feeds call() throws Exception {
        // Copying the cursor is turned off, so rows are converted directly from the live cursor,
        // which the finally block closes.
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
          final Feeds _result;
          // Only the first matching row is converted. If several rows share all three keys, which
          // one comes first is left to SQLite, since the query has no ORDER BY.
          if (_cursor.moveToFirst()) {
            _result = __entityCursorConverter_mobiCalronoAppFeedsV2ModelsFeeds(_cursor);
          } else {
            // With no match, the LiveData posts null, so observers have to handle a missing post,
            // for example after deleteById.
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // Hands the pooled query back only when this callable is garbage collected. It cannot be
      // released earlier, because every rerun binds nothing new and reuses it.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public LiveData<Feeds> getPost(final String id, final String accountId, final String sourceType) {
    return observeFeed(id, accountId, sourceType);
  }

  @Override
  public DataSource.Factory<Integer, Feeds> getFeedsFactory(final String accountId, final String sourceType) {
    // seq_id holds the row's place in the stored list, so rows come back in that order.
    final String _sql = "SELECT * FROM other_post WHERE account_id = ? AND sourceType = ? ORDER BY CAST(seq_id AS INTEGER)";
    // Acquires a pooled query with two bind slots; the accountId and sourceType bound here are
    // shared by every data source the factory creates.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    if (accountId == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, accountId);
    }
    if (sourceType == null) {
      _statement.bindNull(2);
    } else {
      _statement.bindString(2, sourceType);
    }
    // The paging library calls create again whenever a data source is invalidated. Each new
    // LimitOffsetDataSource reruns the same bound query from scratch.
    return new DataSource.Factory<Integer, Feeds>() {
      @Override
      public LimitOffsetDataSource<Feeds> create() {
        // Pages by wrapping the query with LIMIT and OFFSET plus a count query. Naming other_post
        // makes any write to that table invalidate the source, so positions can shift between
        // pages while inserts happen.
        return new LimitOffsetDataSource<Feeds>(database, _statement, false, "other_post") {
          @Override
          protected List<Feeds> convertRows(Cursor cursor) {
            // Sizes the list to the rows in this page, then converts each row in cursor order,
            // which keeps the seq_id ordering of the query.
            final List<Feeds> _res = new ArrayList<Feeds>(cursor.getCount());
            while (cursor.moveToNext()) {
              _res.add(__entityCursorConverter_mobiCalronoAppFeedsV2ModelsFeeds(cursor));
            }
            return _res;
          }
        };
      }
    };
  }

  // Returns an empty list because every converter this class needs is created in its own fields,
  // so the database does not have to supply any.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  // Builds one Feeds from the cursor's current row. Every column is looked up by name, so the
  // method works for any SELECT over other_post. A column missing from the result gets index -1
  // and leaves its field at the Feeds default.
  private Feeds __entityCursorConverter_mobiCalronoAppFeedsV2ModelsFeeds(Cursor cursor) {
    // temp does not appear in the insert's column list. If the result has no such column, the
    // index is -1 and Feeds keeps its own temp value.
    final int _cursorIndexOfTemp = cursor.getColumnIndex("temp");
    final int _cursorIndexOfId = cursor.getColumnIndex("id");
    final int _cursorIndexOfTempId = cursor.getColumnIndex("temp_id");
    final int _cursorIndexOfSeqId = cursor.getColumnIndex("seq_id");
    final int _cursorIndexOfType = cursor.getColumnIndex("type");
    final int _cursorIndexOfCreatedAt = cursor.getColumnIndex("createdAt");
    final int _cursorIndexOfText = cursor.getColumnIndex("text");
    final int _cursorIndexOfPostedIn = cursor.getColumnIndex("postedIn");
    final int _cursorIndexOfAccountId = cursor.getColumnIndex("account_id");
    final int _cursorIndexOfLikedCount = cursor.getColumnIndex("liked_count");
    final int _cursorIndexOfCommentCount = cursor.getColumnIndex("comment_count");
    final int _cursorIndexOfShareLink = cursor.getColumnIndex("share_link");
    final int _cursorIndexOfLiked = cursor.getColumnIndex("liked");
    final int _cursorIndexOfDisabled = cursor.getColumnIndex("disabled");
    final int _cursorIndexOfDeleted = cursor.getColumnIndex("deleted");
    final int _cursorIndexOfHideOnHome = cursor.getColumnIndex("hideOnHome");
    final int _cursorIndexOfImages = cursor.getColumnIndex("images");
    final int _cursorIndexOfTags = cursor.getColumnIndex("tags");
    final int _cursorIndexOfDocs = cursor.getColumnIndex("docs");
    final int _cursorIndexOfPins = cursor.getColumnIndex("pins");
    final int _cursorIndexOfVideos = cursor.getColumnIndex("videos");
    final int _cursorIndexOfDescription = cursor.getColumnIndex("description");
    final int _cursorIndexOfEndDate = cursor.getColumnIndex("end_date");
    final int _cursorIndexOfGoingCount = cursor.getColumnIndex("going_count");
    final int _cursorIndexOfNotGoingCount = cursor.getColumnIndex("not_going_count");
    final int _cursorIndexOfInvited = cursor.getColumnIndex("invited");
    final int _cursorIndexOfCanceled = cursor.getColumnIndex("canceled");
    final int _cursorIndexOfCheckinEnabled = cursor.getColumnIndex("checkin_enabled");
    final int _cursorIndexOfInvitedCount = cursor.getColumnIndex("invited_count");
    final int _cursorIndexOfIsExpired = cursor.getColumnIndex("is_expired");
    // The _1 suffix separates the post-level channelId and groupId columns from the embedded
    // channel_id and group_id looked up further down.
    final int _cursorIndexOfChannelId_1 = cursor.getColumnIndex("channelId");
    final int _cursorIndexOfGroupId_1 = cursor.getColumnIndex("groupId");
    final int _cursorIndexOfSeatLimitEnabled = cursor.getColumnIndex("seat_limit_enabled");
    final int _cursorIndexOfSeatLimit = cursor.getColumnIndex("seat_limit");
    final int _cursorIndexOfWaitingListCount = cursor.getColumnIndex("waiting_list_count");
    final int _cursorIndexOfCheckinOpen = cursor.getColumnIndex("checkin_open");
    final int _cursorIndexOfCheckinClose = cursor.getColumnIndex("checkin_close");
    final int _cursorIndexOfMaybeCount = cursor.getColumnIndex("maybe_count");
    final int _cursorIndexOfName = cursor.getColumnIndex("name");
    final int _cursorIndexOfPrivacy = cursor.getColumnIndex("privacy");
    final int _cursorIndexOfStartDate = cursor.getColumnIndex("start_date");
    final int _cursorIndexOfWebsite = cursor.getColumnIndex("website");
    final int _cursorIndexOfStatus = cursor.getColumnIndex("status");
    final int _cursorIndexOfUserCheckinStatus = cursor.getColumnIndex("user_checkin_status");
    final int _cursorIndexOfAttendanceOpen = cursor.getColumnIndex("attendance_open");
    final int _cursorIndexOfAttendanceClose = cursor.getColumnIndex("attendance_close");
    final int _cursorIndexOfAttendanceEnabled = cursor.getColumnIndex("attendance_enabled");
    final int _cursorIndexOfAttendanceOwners = cursor.getColumnIndex("attendance_owners");
    final int _cursorIndexOfAttendanceStatuses = cursor.getColumnIndex("attendance_statuses");
    final int _cursorIndexOfCanVote = cursor.getColumnIndex("can_vote");
    final int _cursorIndexOfExpireScheduleId = cursor.getColumnIndex("expire_schedule_id");
    final int _cursorIndexOfOptions = cursor.getColumnIndex("options");
    final int _cursorIndexOfQuestion = cursor.getColumnIndex("question");
    final int _cursorIndexOfReminderScheduleId = cursor.getColumnIndex("reminder_schedule_id");
    final int _cursorIndexOfTimeLeft = cursor.getColumnIndex("time_left");
    final int _cursorIndexOfTotalVotes = cursor.getColumnIndex("total_votes");
    final int _cursorIndexOfVoted = cursor.getColumnIndex("voted");
    final int _cursorIndexOfAnimated = cursor.getColumnIndex("animated");
    final int _cursorIndexOfSource = cursor.getColumnIndex("source");
    final int _cursorIndexOfAllowMultipleOptions = cursor.getColumnIndex("allow_multiple_options");
    final int _cursorIndexOfMultipleOptionSelected = cursor.getColumnIndex("multiple_option_selected");
    final int _cursorIndexOfUserId = cursor.getColumnIndex("user__id");
    final int _cursorIndexOfUserCoverPic = cursor.getColumnIndex("user_cover_pic");
    final int _cursorIndexOfUserDesignations = cursor.getColumnIndex("user_designations");
    final int _cursorIndexOfUserFollowing = cursor.getColumnIndex("user_following");
    final int _cursorIndexOfUserGender = cursor.getColumnIndex("user_gender");
    final int _cursorIndexOfUserName = cursor.getColumnIndex("user_name");
    final int _cursorIndexOfUserPicColor = cursor.getColumnIndex("user_pic_color");
    final int _cursorIndexOfUserProfilePicOriginal = cursor.getColumnIndex("user_profile_pic_original");
    final int _cursorIndexOfUserProfilePicThumbnail = cursor.getColumnIndex("user_profile_pic_thumbnail");
    final int _cursorIndexOfUserAdmin = cursor.getColumnIndex("user_admin");
    final int _cursorIndexOfUserTemplate = cursor.getColumnIndex("user_template");
    final int _cursorIndexOfUserDeletedUser = cursor.getColumnIndex("user_deletedUser");
    final int _cursorIndexOfPostLinkUrl = cursor.getColumnIndex("post_link_url");
    final int _cursorIndexOfPostLinkRootUrl = cursor.getColumnIndex("post_link_root_url");
    final int _cursorIndexOfPostLinkTitle = cursor.getColumnIndex("post_link_title");
    final int _cursorIndexOfPostLinkDescription = cursor.getColumnIndex("post_link_description");
    final int _cursorIndexOfPostLinkImage = cursor.getColumnIndex("post_link_image");
    final int _cursorIndexOfChannelId = cursor.getColumnIndex("channel_id");
    final int _cursorIndexOfChannelAdmin = cursor.getColumnIndex("channel_admin");
    final int _cursorIndexOfChannelAdminCount = cursor.getColumnIndex("channel_admin_count");
    final int _cursorIndexOfChannelCategory = cursor.getColumnIndex("channel_category");
    final int _cursorIndexOfChannelCoverPicId = cursor.getColumnIndex("channel_cover_pic_id");
    final int _cursorIndexOfChannelFollowers = cursor.getColumnIndex("channel_followers");
    final int _cursorIndexOfChannelFollowing = cursor.getColumnIndex("channel_following");
    final int _cursorIndexOfChannelHashtag = cursor.getColumnIndex("channel_hashtag");
    final int _cursorIndexOfChannelName = cursor.getColumnIndex("channel_name");
    final int _cursorIndexOfChannelShareLink = cursor.getColumnIndex("channel_share_link");
    final int _cursorIndexOfChannelPicColor = cursor.getColumnIndex("channel_pic_color");
    final int _cursorIndexOfChannelPrivacy = cursor.getColumnIndex("channel_privacy");
    final int _cursorIndexOfChannelType = cursor.getColumnIndex("channel_type");
    final int _cursorIndexOfChannelUserId = cursor.getColumnIndex("channel_user_id");
    final int _cursorIndexOfChannelCoverPic = cursor.getColumnIndex("channel_cover_pic");
    final int _cursorIndexOfChannelSeqId = cursor.getColumnIndex("channel_seq_id");
    final int _cursorIndexOfChannelDescription = cursor.getColumnIndex("channel_description");
    final int _cursorIndexOfChannelProfilePicOriginal = cursor.getColumnIndex("channel_profile_pic_original");
    final int _cursorIndexOfChannelProfilePicThumbnail = cursor.getColumnIndex("channel_profile_pic_thumbnail");
    final int _cursorIndexOfChannelPins = cursor.getColumnIndex("channel_pins");
    final int _cursorIndexOfChannelFollowerData = cursor.getColumnIndex("channel_follower_data");
    final int _cursorIndexOfChannelSourceType = cursor.getColumnIndex("channel_sourceType");
    final int _cursorIndexOfChannelAccountId = cursor.getColumnIndex("channel_account_id");
    final int _cursorIndexOfGroupId = cursor.getColumnIndex("group_id");
    final int _cursorIndexOfGroupAdmin = cursor.getColumnIndex("group_admin");
    final int _cursorIndexOfGroupAdminCount = cursor.getColumnIndex("group_admin_count");
    final int _cursorIndexOfGroupCategory = cursor.getColumnIndex("group_category");
    final int _cursorIndexOfGroupCoverPicId = cursor.getColumnIndex("group_cover_pic_id");
    final int _cursorIndexOfGroupMemberCount = cursor.getColumnIndex("group_member_count");
    final int _cursorIndexOfGroupFollowing = cursor.getColumnIndex("group_following");
    final int _cursorIndexOfGroupHashtag = cursor.getColumnIndex("group_hashtag");
    final int _cursorIndexOfGroupName = cursor.getColumnIndex("group_name");
    final int _cursorIndexOfGroupPicColor = cursor.getColumnIndex("group_pic_color");
    final int _cursorIndexOfGroupPrivacy = cursor.getColumnIndex("group_privacy");
    final int _cursorIndexOfGroupType = cursor.getColumnIndex("group_type");
    final int _cursorIndexOfGroupSeqId = cursor.getColumnIndex("group_seq_id");
    final int _cursorIndexOfGroupProfilePicOriginal = cursor.getColumnIndex("group_profile_pic_original");
    final int _cursorIndexOfGroupProfilePicThumbnail = cursor.getColumnIndex("group_profile_pic_thumbnail");
    final int _cursorIndexOfGroupUserId = cursor.getColumnIndex("group_user_id");
    final int _cursorIndexOfGroupAccountId = cursor.getColumnIndex("group_account_id");
    final int _cursorIndexOfGroupJoinType = cursor.getColumnIndex("group_join_type");
    final int _cursorIndexOfGroupFeedCreateScope = cursor.getColumnIndex("group_feed_create_scope");
    final int _cursorIndexOfGroupJoinStatus = cursor.getColumnIndex("group_join_status");
    final int _cursorIndexOfGroupDescription = cursor.getColumnIndex("group_description");
    final int _cursorIndexOfGroupPins = cursor.getColumnIndex("group_pins");
    final int _cursorIndexOfGroupGroupType = cursor.getColumnIndex("group_group_type");
    final int _cursorIndexOfGroupShareLink = cursor.getColumnIndex("group_share_link");
    final int _cursorIndexOfEventId = cursor.getColumnIndex("event_id");
    final int _cursorIndexOfEventName = cursor.getColumnIndex("event_name");
    final int _cursorIndexOfEventImages = cursor.getColumnIndex("event_images");
    final int _cursorIndexOfEventTypeName = cursor.getColumnIndex("event_type_name");
    final int _cursorIndexOfEventTypeType = cursor.getColumnIndex("event_type_type");
    final int _cursorIndexOfEventTypeId = cursor.getColumnIndex("event_type__id");
    final int _cursorIndexOfEventLocationAddress = cursor.getColumnIndex("event_location_address");
    final int _cursorIndexOfEventLocationName = cursor.getColumnIndex("event_location_name");
    final int _cursorIndexOfEventLocationLatitude = cursor.getColumnIndex("event_location_latitude");
    final int _cursorIndexOfEventLocationLongitude = cursor.getColumnIndex("event_location_longitude");
    final int _cursorIndexOfEventLocationTimezone = cursor.getColumnIndex("event_location_timezone");
    // Starts from a freshly constructed Feeds, so any field whose column is absent keeps the value
    // the Feeds constructor gives it.
    final Feeds _entity = new Feeds();
    // Each field is written only when its column exists. A NULL value is passed to the setter as
    // null, so after this step null means stored as NULL, not missing.
    if (_cursorIndexOfTemp != -1) {
      if (cursor.isNull(_cursorIndexOfTemp)) {
        _entity.setTemp(null);
      } else {
        _entity.setTemp(cursor.getString(_cursorIndexOfTemp));
      }
    }
    if (_cursorIndexOfId != -1) {
      if (cursor.isNull(_cursorIndexOfId)) {
        _entity.setId(null);
      } else {
        _entity.setId(cursor.getString(_cursorIndexOfId));
      }
    }
    if (_cursorIndexOfTempId != -1) {
      if (cursor.isNull(_cursorIndexOfTempId)) {
        _entity.setTemp_id(null);
      } else {
        _entity.setTemp_id(cursor.getString(_cursorIndexOfTempId));
      }
    }
    if (_cursorIndexOfSeqId != -1) {
      if (cursor.isNull(_cursorIndexOfSeqId)) {
        _entity.setSeq_id(null);
      } else {
        _entity.setSeq_id(cursor.getString(_cursorIndexOfSeqId));
      }
    }
    if (_cursorIndexOfType != -1) {
      if (cursor.isNull(_cursorIndexOfType)) {
        _entity.setType(null);
      } else {
        _entity.setType(cursor.getString(_cursorIndexOfType));
      }
    }
    if (_cursorIndexOfCreatedAt != -1) {
      if (cursor.isNull(_cursorIndexOfCreatedAt)) {
        _entity.setCreatedAt(null);
      } else {
        _entity.setCreatedAt(cursor.getString(_cursorIndexOfCreatedAt));
      }
    }
    if (_cursorIndexOfText != -1) {
      if (cursor.isNull(_cursorIndexOfText)) {
        _entity.setText(null);
      } else {
        _entity.setText(cursor.getString(_cursorIndexOfText));
      }
    }
    if (_cursorIndexOfPostedIn != -1) {
      if (cursor.isNull(_cursorIndexOfPostedIn)) {
        _entity.setPostedIn(null);
      } else {
        _entity.setPostedIn(cursor.getString(_cursorIndexOfPostedIn));
      }
    }
    if (_cursorIndexOfAccountId != -1) {
      if (cursor.isNull(_cursorIndexOfAccountId)) {
        _entity.setAccount_id(null);
      } else {
        _entity.setAccount_id(cursor.getString(_cursorIndexOfAccountId));
      }
    }
    // Counts are read without a null check. Every insert binds them, and the UPDATE statements
    // here take primitive ints for them.
    if (_cursorIndexOfLikedCount != -1) {
      _entity.setLiked_count(cursor.getInt(_cursorIndexOfLikedCount));
    }
    if (_cursorIndexOfCommentCount != -1) {
      _entity.setComment_count(cursor.getInt(_cursorIndexOfCommentCount));
    }
    if (_cursorIndexOfShareLink != -1) {
      if (cursor.isNull(_cursorIndexOfShareLink)) {
        _entity.setShare_link(null);
      } else {
        _entity.setShare_link(cursor.getString(_cursorIndexOfShareLink));
      }
    }
    // Flags come back as true for any non-zero value. For example, liked stored as 1 reads true
    // and 0 reads false.
    if (_cursorIndexOfLiked != -1) {
      _entity.setLiked(cursor.getInt(_cursorIndexOfLiked) != 0);
    }
    if (_cursorIndexOfDisabled != -1) {
      _entity.setDisabled(cursor.getInt(_cursorIndexOfDisabled) != 0);
    }
    if (_cursorIndexOfDeleted != -1) {
      _entity.setDeleted(cursor.getInt(_cursorIndexOfDeleted) != 0);
    }
    if (_cursorIndexOfHideOnHome != -1) {
      _entity.setHideOnHome(cursor.getInt(_cursorIndexOfHideOnHome) != 0);
    }
    // A NULL images column hands null to stringToList, and the list that results is whatever that
    // converter returns for null.
    if (_cursorIndexOfImages != -1) {
      final String _tmp;
      if (cursor.isNull(_cursorIndexOfImages)) {
        _tmp = null;
      } else {
        _tmp = cursor.getString(_cursorIndexOfImages);
      }
      _entity.setImages(stringListConverter.stringToList(_tmp));
    }
    if (_cursorIndexOfTags != -1) {
      final String _tmp_1;
      if (cursor.isNull(_cursorIndexOfTags)) {
        _tmp_1 = null;
      } else {
        _tmp_1 = cursor.getString(_cursorIndexOfTags);
      }
      _entity.setTags(tagModelsConverter.fromTagList(_tmp_1));
    }
    if (_cursorIndexOfDocs != -1) {
      final String _tmp_2;
      if (cursor.isNull(_cursorIndexOfDocs)) {
        _tmp_2 = null;
      } else {
        _tmp_2 = cursor.getString(_cursorIndexOfDocs);
      }
      _entity.setDocs(documentModelsConverter.fromDocList(_tmp_2));
    }
    if (_cursorIndexOfPins != -1) {
      final String _tmp_3;
      if (cursor.isNull(_cursorIndexOfPins)) {
        _tmp_3 = null;
      } else {
        _tmp_3 = cursor.getString(_cursorIndexOfPins);
      }
      _entity.setPins(stringListConverter.stringToList(_tmp_3));
    }
    if (_cursorIndexOfVideos != -1) {
      final String _tmp_4;
      if (cursor.isNull(_cursorIndexOfVideos)) {
        _tmp_4 = null;
      } else {
        _tmp_4 = cursor.getString(_cursorIndexOfVideos);
      }
      _entity.setVideos(videoModelsConverter.fromVideoList(_tmp_4));
    }
    if (_cursorIndexOfDescription != -1) {
      if (cursor.isNull(_cursorIndexOfDescription)) {
        _entity.setDescription(null);
      } else {
        _entity.setDescription(cursor.getString(_cursorIndexOfDescription));
      }
    }
    // end_date is read as a nullable Long, so NULL becomes null, not 0. This matches the null
    // branch used when binding it.
    if (_cursorIndexOfEndDate != -1) {
      if (cursor.isNull(_cursorIndexOfEndDate)) {
        _entity.setEnd_date(null);
      } else {
        _entity.setEnd_date(cursor.getLong(_cursorIndexOfEndDate));
      }
    }
    if (_cursorIndexOfGoingCount != -1) {
      _entity.setGoing_count(cursor.getInt(_cursorIndexOfGoingCount));
    }
    if (_cursorIndexOfNotGoingCount != -1) {
      _entity.setNot_going_count(cursor.getInt(_cursorIndexOfNotGoingCount));
    }
    if (_cursorIndexOfInvited != -1) {
      _entity.setInvited(cursor.getInt(_cursorIndexOfInvited) != 0);
    }
    if (_cursorIndexOfCanceled != -1) {
      _entity.setCanceled(cursor.getInt(_cursorIndexOfCanceled) != 0);
    }
    if (_cursorIndexOfCheckinEnabled != -1) {
      _entity.setCheckin_enabled(cursor.getInt(_cursorIndexOfCheckinEnabled) != 0);
    }
    if (_cursorIndexOfInvitedCount != -1) {
      _entity.setInvited_count(cursor.getInt(_cursorIndexOfInvitedCount));
    }
    if (_cursorIndexOfIsExpired != -1) {
      _entity.setIs_expired(cursor.getInt(_cursorIndexOfIsExpired) != 0);
    }
    if (_cursorIndexOfChannelId_1 != -1) {
      if (cursor.isNull(_cursorIndexOfChannelId_1)) {
        _entity.setChannelId(null);
      } else {
        _entity.setChannelId(cursor.getString(_cursorIndexOfChannelId_1));
      }
    }
    if (_cursorIndexOfGroupId_1 != -1) {
      if (cursor.isNull(_cursorIndexOfGroupId_1)) {
        _entity.setGroupId(null);
      } else {
        _entity.setGroupId(cursor.getString(_cursorIndexOfGroupId_1));
      }
    }
    if (_cursorIndexOfSeatLimitEnabled != -1) {
      _entity.setSeat_limit_enabled(cursor.getInt(_cursorIndexOfSeatLimitEnabled) != 0);
    }
    if (_cursorIndexOfSeatLimit != -1) {
      // seat_limit is read with getLong, matching the bindLong used on insert.
      _entity.setSeat_limit(cursor.getLong(_cursorIndexOfSeatLimit));
    }
    if (_cursorIndexOfWaitingListCount != -1) {
      _entity.setWaiting_list_count(cursor.getInt(_cursorIndexOfWaitingListCount));
    }
    if (_cursorIndexOfCheckinOpen != -1) {
      _entity.setCheckin_open(cursor.getInt(_cursorIndexOfCheckinOpen));
    }
    if (_cursorIndexOfCheckinClose != -1) {
      _entity.setCheckin_close(cursor.getInt(_cursorIndexOfCheckinClose));
    }
    if (_cursorIndexOfMaybeCount != -1) {
      _entity.setMaybe_count(cursor.getInt(_cursorIndexOfMaybeCount));
    }
    if (_cursorIndexOfName != -1) {
      if (cursor.isNull(_cursorIndexOfName)) {
        _entity.setName(null);
      } else {
        _entity.setName(cursor.getString(_cursorIndexOfName));
      }
    }
    if (_cursorIndexOfPrivacy != -1) {
      if (cursor.isNull(_cursorIndexOfPrivacy)) {
        _entity.setPrivacy(null);
      } else {
        _entity.setPrivacy(cursor.getString(_cursorIndexOfPrivacy));
      }
    }
    if (_cursorIndexOfStartDate != -1) {
      if (cursor.isNull(_cursorIndexOfStartDate)) {
        _entity.setStart_date(null);
      } else {
        _entity.setStart_date(cursor.getString(_cursorIndexOfStartDate));
      }
    }
    if (_cursorIndexOfWebsite != -1) {
      if (cursor.isNull(_cursorIndexOfWebsite)) {
        _entity.setWebsite(null);
      } else {
        _entity.setWebsite(cursor.getString(_cursorIndexOfWebsite));
      }
    }
    if (_cursorIndexOfStatus != -1) {
      if (cursor.isNull(_cursorIndexOfStatus)) {
        _entity.setStatus(null);
      } else {
        _entity.setStatus(cursor.getString(_cursorIndexOfStatus));
      }
    }
    if (_cursorIndexOfUserCheckinStatus != -1) {
      if (cursor.isNull(_cursorIndexOfUserCheckinStatus)) {
        _entity.setUser_checkin_status(null);
      } else {
        _entity.setUser_checkin_status(cursor.getString(_cursorIndexOfUserCheckinStatus));
      }
    }
    // The attendance window bounds are nullable numbers. NULL reads back as null, so an unset
    // bound is not taken as time zero.
    if (_cursorIndexOfAttendanceOpen != -1) {
      if (cursor.isNull(_cursorIndexOfAttendanceOpen)) {
        _entity.setAttendance_open(null);
      } else {
        _entity.setAttendance_open(cursor.getLong(_cursorIndexOfAttendanceOpen));
      }
    }
    if (_cursorIndexOfAttendanceClose != -1) {
      if (cursor.isNull(_cursorIndexOfAttendanceClose)) {
        _entity.setAttendance_close(null);
      } else {
        _entity.setAttendance_close(cursor.getLong(_cursorIndexOfAttendanceClose));
      }
    }
    if (_cursorIndexOfAttendanceEnabled != -1) {
      _entity.setAttendance_enabled(cursor.getInt(_cursorIndexOfAttendanceEnabled) != 0);
    }
    if (_cursorIndexOfAttendanceOwners != -1) {
      final String _tmp_5;
      if (cursor.isNull(_cursorIndexOfAttendanceOwners)) {
        _tmp_5 = null;
      } else {
        _tmp_5 = cursor.getString(_cursorIndexOfAttendanceOwners);
      }
      _entity.setAttendance_owners(attendanceOwnersConverter.toAttendanceOwnersList(_tmp_5));
    }
    if (_cursorIndexOfAttendanceStatuses != -1) {
      final String _tmp_6;
      if (cursor.isNull(_cursorIndexOfAttendanceStatuses)) {
        _tmp_6 = null;
      } else {
        _tmp_6 = cursor.getString(_cursorIndexOfAttendanceStatuses);
      }
      _entity.setAttendance_statuses(attendanceStatusesConverter.toStatusList(_tmp_6));
    }
    if (_cursorIndexOfCanVote != -1) {
      _entity.setCan_vote(cursor.getInt(_cursorIndexOfCanVote) != 0);
    }
    if (_cursorIndexOfExpireScheduleId != -1) {
      if (cursor.isNull(_cursorIndexOfExpireScheduleId)) {
        _entity.setExpire_schedule_id(null);
      } else {
        _entity.setExpire_schedule_id(cursor.getString(_cursorIndexOfExpireScheduleId));
      }
    }
    if (_cursorIndexOfOptions != -1) {
      final String _tmp_7;
      if (cursor.isNull(_cursorIndexOfOptions)) {
        _tmp_7 = null;
      } else {
        _tmp_7 = cursor.getString(_cursorIndexOfOptions);
      }
      _entity.setOptions(optionsConverter.fromOptionList(_tmp_7));
    }
    if (_cursorIndexOfQuestion != -1) {
      if (cursor.isNull(_cursorIndexOfQuestion)) {
        _entity.setQuestion(null);
      } else {
        _entity.setQuestion(cursor.getString(_cursorIndexOfQuestion));
      }
    }
    if (_cursorIndexOfReminderScheduleId != -1) {
      if (cursor.isNull(_cursorIndexOfReminderScheduleId)) {
        _entity.setReminder_schedule_id(null);
      } else {
        _entity.setReminder_schedule_id(cursor.getString(_cursorIndexOfReminderScheduleId));
      }
    }
    if (_cursorIndexOfTimeLeft != -1) {
      if (cursor.isNull(_cursorIndexOfTimeLeft)) {
        _entity.setTime_left(null);
      } else {
        _entity.setTime_left(cursor.getString(_cursorIndexOfTimeLeft));
      }
    }
    // total_votes reads NULL back as null, which keeps an unknown count apart from a count of 0,
    // both on insert and in updatePollVotes.
    if (_cursorIndexOfTotalVotes != -1) {
      if (cursor.isNull(_cursorIndexOfTotalVotes)) {
        _entity.setTotal_votes(null);
      } else {
        _entity.setTotal_votes(cursor.getInt(_cursorIndexOfTotalVotes));
      }
    }
    if (_cursorIndexOfVoted != -1) {
      _entity.setVoted(cursor.getInt(_cursorIndexOfVoted) != 0);
    }
    if (_cursorIndexOfAnimated != -1) {
      _entity.setAnimated(cursor.getInt(_cursorIndexOfAnimated) != 0);
    }
    if (_cursorIndexOfSource != -1) {
      if (cursor.isNull(_cursorIndexOfSource)) {
        _entity.setSource(null);
      } else {
        _entity.setSource(cursor.getString(_cursorIndexOfSource));
      }
    }
    if (_cursorIndexOfAllowMultipleOptions != -1) {
      _entity.setAllow_multiple_options(cursor.getInt(_cursorIndexOfAllowMultipleOptions) != 0);
    }
    if (_cursorIndexOfMultipleOptionSelected != -1) {
      _entity.setMultiple_option_selected(cursor.getInt(_cursorIndexOfMultipleOptionSelected) != 0);
    }
    // An owner object is created only when at least one of its twelve columns exists and is
    // non-null. A post inserted with no owner, or with an owner whose every field was null,
    // therefore comes back with owner unset, never with an empty owner.
    if (!((_cursorIndexOfUserId == -1 || cursor.isNull(_cursorIndexOfUserId)) && (_cursorIndexOfUserCoverPic == -1 || cursor.isNull(_cursorIndexOfUserCoverPic)) && (_cursorIndexOfUserDesignations == -1 || cursor.isNull(_cursorIndexOfUserDesignations)) && (_cursorIndexOfUserFollowing == -1 || cursor.isNull(_cursorIndexOfUserFollowing)) && (_cursorIndexOfUserGender == -1 || cursor.isNull(_cursorIndexOfUserGender)) && (_cursorIndexOfUserName == -1 || cursor.isNull(_cursorIndexOfUserName)) && (_cursorIndexOfUserPicColor == -1 || cursor.isNull(_cursorIndexOfUserPicColor)) && (_cursorIndexOfUserProfilePicOriginal == -1 || cursor.isNull(_cursorIndexOfUserProfilePicOriginal)) && (_cursorIndexOfUserProfilePicThumbnail == -1 || cursor.isNull(_cursorIndexOfUserProfilePicThumbnail)) && (_cursorIndexOfUserAdmin == -1 || cursor.isNull(_cursorIndexOfUserAdmin)) && (_cursorIndexOfUserTemplate == -1 || cursor.isNull(_cursorIndexOfUserTemplate)) && (_cursorIndexOfUserDeletedUser == -1 || cursor.isNull(_cursorIndexOfUserDeletedUser)))) {
      final FeedsUser _tmpOwner8 = new FeedsUser();
      if (_cursorIndexOfUserId != -1) {
        if (cursor.isNull(_cursorIndexOfUserId)) {
          _tmpOwner8.set_id(null);
        } else {
          _tmpOwner8.set_id(cursor.getString(_cursorIndexOfUserId));
        }
      }
      if (_cursorIndexOfUserCoverPic != -1) {
        if (cursor.isNull(_cursorIndexOfUserCoverPic)) {
          _tmpOwner8.setCover_pic(null);
        } else {
          _tmpOwner8.setCover_pic(cursor.getString(_cursorIndexOfUserCoverPic));
        }
      }
      if (_cursorIndexOfUserDesignations != -1) {
        if (cursor.isNull(_cursorIndexOfUserDesignations)) {
          _tmpOwner8.setDesignations(null);
        } else {
          _tmpOwner8.setDesignations(cursor.getString(_cursorIndexOfUserDesignations));
        }
      }
      // following, admin and deletedUser keep three states on read: NULL becomes null, 0 becomes
      // false, and any other value becomes true.
      if (_cursorIndexOfUserFollowing != -1) {
        if (cursor.isNull(_cursorIndexOfUserFollowing)) {
          _tmpOwner8.setFollowing(null);
        } else {
          _tmpOwner8.setFollowing(cursor.getInt(_cursorIndexOfUserFollowing) != 0);
        }
      }
      if (_cursorIndexOfUserGender != -1) {
        if (cursor.isNull(_cursorIndexOfUserGender)) {
          _tmpOwner8.setGender(null);
        } else {
          _tmpOwner8.setGender(cursor.getString(_cursorIndexOfUserGender));
        }
      }
      if (_cursorIndexOfUserName != -1) {
        if (cursor.isNull(_cursorIndexOfUserName)) {
          _tmpOwner8.setName(null);
        } else {
          _tmpOwner8.setName(cursor.getString(_cursorIndexOfUserName));
        }
      }
      if (_cursorIndexOfUserPicColor != -1) {
        if (cursor.isNull(_cursorIndexOfUserPicColor)) {
          _tmpOwner8.setPic_color(null);
        } else {
          _tmpOwner8.setPic_color(cursor.getString(_cursorIndexOfUserPicColor));
        }
      }
      if (_cursorIndexOfUserProfilePicOriginal != -1) {
        if (cursor.isNull(_cursorIndexOfUserProfilePicOriginal)) {
          _tmpOwner8.setProfile_pic_original(null);
        } else {
          _tmpOwner8.setProfile_pic_original(cursor.getString(_cursorIndexOfUserProfilePicOriginal));
        }
      }
      if (_cursorIndexOfUserProfilePicThumbnail != -1) {
        if (cursor.isNull(_cursorIndexOfUserProfilePicThumbnail)) {
          _tmpOwner8.setProfile_pic_thumbnail(null);
        } else {
          _tmpOwner8.setProfile_pic_thumbnail(cursor.getString(_cursorIndexOfUserProfilePicThumbnail));
        }
      }
      if (_cursorIndexOfUserAdmin != -1) {
        if (cursor.isNull(_cursorIndexOfUserAdmin)) {
          _tmpOwner8.setAdmin(null);
        } else {
          _tmpOwner8.setAdmin(cursor.getInt(_cursorIndexOfUserAdmin) != 0);
        }
      }
      if (_cursorIndexOfUserTemplate != -1) {
        if (cursor.isNull(_cursorIndexOfUserTemplate)) {
          _tmpOwner8.setTemplate(null);
        } else {
          _tmpOwner8.setTemplate(cursor.getInt(_cursorIndexOfUserTemplate));
        }
      }
      if (_cursorIndexOfUserDeletedUser != -1) {
        if (cursor.isNull(_cursorIndexOfUserDeletedUser)) {
          _tmpOwner8.setDeletedUser(null);
        } else {
          _tmpOwner8.setDeletedUser(cursor.getInt(_cursorIndexOfUserDeletedUser) != 0);
        }
      }
      // Attached only inside the presence test, so when all owner columns are NULL, setOwner is
      // never called.
      _entity.setOwner(_tmpOwner8);
    }
    // The same rule applies to the five post_link_ columns: the link preview is rebuilt only if at
    // least one of them holds a value.
    if (!((_cursorIndexOfPostLinkUrl == -1 || cursor.isNull(_cursorIndexOfPostLinkUrl)) && (_cursorIndexOfPostLinkRootUrl == -1 || cursor.isNull(_cursorIndexOfPostLinkRootUrl)) && (_cursorIndexOfPostLinkTitle == -1 || cursor.isNull(_cursorIndexOfPostLinkTitle)) && (_cursorIndexOfPostLinkDescription == -1 || cursor.isNull(_cursorIndexOfPostLinkDescription)) && (_cursorIndexOfPostLinkImage == -1 || cursor.isNull(_cursorIndexOfPostLinkImage)))) {
      final PostTextUrlMetaModel _tmpUrlmetadata9 = new PostTextUrlMetaModel();
      if (_cursorIndexOfPostLinkUrl != -1) {
        if (cursor.isNull(_cursorIndexOfPostLinkUrl)) {
          _tmpUrlmetadata9.setUrl(null);
        } else {
          _tmpUrlmetadata9.setUrl(cursor.getString(_cursorIndexOfPostLinkUrl));
        }
      }
      if (_cursorIndexOfPostLinkRootUrl != -1) {
        if (cursor.isNull(_cursorIndexOfPostLinkRootUrl)) {
          _tmpUrlmetadata9.setRoot_url(null);
        } else {
          _tmpUrlmetadata9.setRoot_url(cursor.getString(_cursorIndexOfPostLinkRootUrl));
        }
      }
      if (_cursorIndexOfPostLinkTitle != -1) {
        if (cursor.isNull(_cursorIndexOfPostLinkTitle)) {
          _tmpUrlmetadata9.setTitle(null);
        } else {
          _tmpUrlmetadata9.setTitle(cursor.getString(_cursorIndexOfPostLinkTitle));
        }
      }
      if (_cursorIndexOfPostLinkDescription != -1) {
        if (cursor.isNull(_cursorIndexOfPostLinkDescription)) {
          _tmpUrlmetadata9.setDescription(null);
        } else {
          _tmpUrlmetadata9.setDescription(cursor.getString(_cursorIndexOfPostLinkDescription));
        }
      }
      if (_cursorIndexOfPostLinkImage != -1) {
        if (cursor.isNull(_cursorIndexOfPostLinkImage)) {
          _tmpUrlmetadata9.setImage(null);
        } else {
          _tmpUrlmetadata9.setImage(cursor.getString(_cursorIndexOfPostLinkImage));
        }
      }
      _entity.setUrl_metadata(_tmpUrlmetadata9);
    }
    // The channel is rebuilt when any of its 23 columns is non-null. A non-null channel always
    // stored 0 or 1 in channel_admin, so it comes back even when every other channel field was
    // null. A null channel stored NULL everywhere and stays unset.
    if (!((_cursorIndexOfChannelId == -1 || cursor.isNull(_cursorIndexOfChannelId)) && (_cursorIndexOfChannelAdmin == -1 || cursor.isNull(_cursorIndexOfChannelAdmin)) && (_cursorIndexOfChannelAdminCount == -1 || cursor.isNull(_cursorIndexOfChannelAdminCount)) && (_cursorIndexOfChannelCategory == -1 || cursor.isNull(_cursorIndexOfChannelCategory)) && (_cursorIndexOfChannelCoverPicId == -1 || cursor.isNull(_cursorIndexOfChannelCoverPicId)) && (_cursorIndexOfChannelFollowers == -1 || cursor.isNull(_cursorIndexOfChannelFollowers)) && (_cursorIndexOfChannelFollowing == -1 || cursor.isNull(_cursorIndexOfChannelFollowing)) && (_cursorIndexOfChannelHashtag == -1 || cursor.isNull(_cursorIndexOfChannelHashtag)) && (_cursorIndexOfChannelName == -1 || cursor.isNull(_cursorIndexOfChannelName)) && (_cursorIndexOfChannelShareLink == -1 || cursor.isNull(_cursorIndexOfChannelShareLink)) && (_cursorIndexOfChannelPicColor == -1 || cursor.isNull(_cursorIndexOfChannelPicColor)) && (_cursorIndexOfChannelPrivacy == -1 || cursor.isNull(_cursorIndexOfChannelPrivacy)) && (_cursorIndexOfChannelType == -1 || cursor.isNull(_cursorIndexOfChannelType)) && (_cursorIndexOfChannelUserId == -1 || cursor.isNull(_cursorIndexOfChannelUserId)) && (_cursorIndexOfChannelCoverPic == -1 || cursor.isNull(_cursorIndexOfChannelCoverPic)) && (_cursorIndexOfChannelSeqId == -1 || cursor.isNull(_cursorIndexOfChannelSeqId)) && (_cursorIndexOfChannelDescription == -1 || cursor.isNull(_cursorIndexOfChannelDescription)) && (_cursorIndexOfChannelProfilePicOriginal == -1 || cursor.isNull(_cursorIndexOfChannelProfilePicOriginal)) && (_cursorIndexOfChannelProfilePicThumbnail == -1 || cursor.isNull(_cursorIndexOfChannelProfilePicThumbnail)) && (_cursorIndexOfChannelPins == -1 || cursor.isNull(_cursorIndexOfChannelPins)) && (_cursorIndexOfChannelFollowerData == -1 || cursor.isNull(_cursorIndexOfChannelFollowerData)) && (_cursorIndexOfChannelSourceType == -1 || cursor.isNull(_cursorIndexOfChannelSourceType)) && (_cursorIndexOfChannelAccountId == -1 || cursor.isNull(_cursorIndexOfChannelAccountId)))) {
      final ChannelModel _tmpChannel10 = new ChannelModel();
      if (_cursorIndexOfChannelId != -1) {
        if (cursor.isNull(_cursorIndexOfChannelId)) {
          _tmpChannel10.setId(null);
        } else {
          _tmpChannel10.setId(cursor.getString(_cursorIndexOfChannelId));
        }
      }
      // admin is read without a null check because this block runs only when some channel column
      // holds a value. On rows where it is NULL, the value comes from whatever getInt returns for
      // NULL.
      if (_cursorIndexOfChannelAdmin != -1) {
        _tmpChannel10.setAdmin(cursor.getInt(_cursorIndexOfChannelAdmin) != 0);
      }
      if (_cursorIndexOfChannelAdminCount != -1) {
        if (cursor.isNull(_cursorIndexOfChannelAdminCount)) {
          _tmpChannel10.setAdmin_count(null);
        } else {
          _tmpChannel10.setAdmin_count(cursor.getInt(_cursorIndexOfChannelAdminCount));
        }
      }
      if (_cursorIndexOfChannelCategory != -1) {
        if (cursor.isNull(_cursorIndexOfChannelCategory)) {
          _tmpChannel10.setCategory(null);
        } else {
          _tmpChannel10.setCategory(cursor.getString(_cursorIndexOfChannelCategory));
        }
      }
      if (_cursorIndexOfChannelCoverPicId != -1) {
        if (cursor.isNull(_cursorIndexOfChannelCoverPicId)) {
          _tmpChannel10.setCover_pic_id(null);
        } else {
          _tmpChannel10.setCover_pic_id(cursor.getInt(_cursorIndexOfChannelCoverPicId));
        }
      }
      if (_cursorIndexOfChannelFollowers != -1) {
        if (cursor.isNull(_cursorIndexOfChannelFollowers)) {
          _tmpChannel10.setFollowers(null);
        } else {
          _tmpChannel10.setFollowers(cursor.getInt(_cursorIndexOfChannelFollowers));
        }
      }
      if (_cursorIndexOfChannelFollowing != -1) {
        if (cursor.isNull(_cursorIndexOfChannelFollowing)) {
          _tmpChannel10.setFollowing(null);
        } else {
          _tmpChannel10.setFollowing(cursor.getInt(_cursorIndexOfChannelFollowing) != 0);
        }
      }
      if (_cursorIndexOfChannelHashtag != -1) {
        if (cursor.isNull(_cursorIndexOfChannelHashtag)) {
          _tmpChannel10.setHashtag(null);
        } else {
          _tmpChannel10.setHashtag(cursor.getString(_cursorIndexOfChannelHashtag));
        }
      }
      if (_cursorIndexOfChannelName != -1) {
        if (cursor.isNull(_cursorIndexOfChannelName)) {
          _tmpChannel10.setName(null);
        } else {
          _tmpChannel10.setName(cursor.getString(_cursorIndexOfChannelName));
        }
      }
      if (_cursorIndexOfChannelShareLink != -1) {
        if (cursor.isNull(_cursorIndexOfChannelShareLink)) {
          _tmpChannel10.setShare_link(null);
        } else {
          _tmpChannel10.setShare_link(cursor.getString(_cursorIndexOfChannelShareLink));
        }
      }
      if (_cursorIndexOfChannelPicColor != -1) {
        if (cursor.isNull(_cursorIndexOfChannelPicColor)) {
          _tmpChannel10.setPic_color(null);
        } else {
          _tmpChannel10.setPic_color(cursor.getString(_cursorIndexOfChannelPicColor));
        }
      }
      if (_cursorIndexOfChannelPrivacy != -1) {
        if (cursor.isNull(_cursorIndexOfChannelPrivacy)) {
          _tmpChannel10.setPrivacy(null);
        } else {
          _tmpChannel10.setPrivacy(cursor.getString(_cursorIndexOfChannelPrivacy));
        }
      }
      if (_cursorIndexOfChannelType != -1) {
        if (cursor.isNull(_cursorIndexOfChannelType)) {
          _tmpChannel10.setType(null);
        } else {
          _tmpChannel10.setType(cursor.getString(_cursorIndexOfChannelType));
        }
      }
      if (_cursorIndexOfChannelUserId != -1) {
        if (cursor.isNull(_cursorIndexOfChannelUserId)) {
          _tmpChannel10.setUser_id(null);
        } else {
          _tmpChannel10.setUser_id(cursor.getString(_cursorIndexOfChannelUserId));
        }
      }
      if (_cursorIndexOfChannelCoverPic != -1) {
        if (cursor.isNull(_cursorIndexOfChannelCoverPic)) {
          _tmpChannel10.setCover_pic(null);
        } else {
          _tmpChannel10.setCover_pic(cursor.getString(_cursorIndexOfChannelCoverPic));
        }
      }
      if (_cursorIndexOfChannelSeqId != -1) {
        if (cursor.isNull(_cursorIndexOfChannelSeqId)) {
          _tmpChannel10.setSeq_id(null);
        } else {
          _tmpChannel10.setSeq_id(cursor.getString(_cursorIndexOfChannelSeqId));
        }
      }
      if (_cursorIndexOfChannelDescription != -1) {
        if (cursor.isNull(_cursorIndexOfChannelDescription)) {
          _tmpChannel10.setDescription(null);
        } else {
          _tmpChannel10.setDescription(cursor.getString(_cursorIndexOfChannelDescription));
        }
      }
      if (_cursorIndexOfChannelProfilePicOriginal != -1) {
        if (cursor.isNull(_cursorIndexOfChannelProfilePicOriginal)) {
          _tmpChannel10.setProfile_pic_original(null);
        } else {
          _tmpChannel10.setProfile_pic_original(cursor.getString(_cursorIndexOfChannelProfilePicOriginal));
        }
      }
      if (_cursorIndexOfChannelProfilePicThumbnail != -1) {
        if (cursor.isNull(_cursorIndexOfChannelProfilePicThumbnail)) {
          _tmpChannel10.setProfile_pic_thumbnail(null);
        } else {
          _tmpChannel10.setProfile_pic_thumbnail(cursor.getString(_cursorIndexOfChannelProfilePicThumbnail));
        }
      }
      // Channel pins go through the same stringListConverter as the post's own pins, so both use
      // one stored format.
      if (_cursorIndexOfChannelPins != -1) {
        final String _tmp_11;
        if (cursor.isNull(_cursorIndexOfChannelPins)) {
          _tmp_11 = null;
        } else {
          _tmp_11 = cursor.getString(_cursorIndexOfChannelPins);
        }
        _tmpChannel10.setPins(stringListConverter.stringToList(_tmp_11));
      }
      // fromOwnerList is the partner of toOwnerList used in bind, and it restores the follower
      // list.
      if (_cursorIndexOfChannelFollowerData != -1) {
        final String _tmp_12;
        if (cursor.isNull(_cursorIndexOfChannelFollowerData)) {
          _tmp_12 = null;
        } else {
          _tmp_12 = cursor.getString(_cursorIndexOfChannelFollowerData);
        }
        _tmpChannel10.setFollower_data(channelUserConverter.fromOwnerList(_tmp_12));
      }
      if (_cursorIndexOfChannelSourceType != -1) {
        if (cursor.isNull(_cursorIndexOfChannelSourceType)) {
          _tmpChannel10.setSourceType(null);
        } else {
          _tmpChannel10.setSourceType(cursor.getString(_cursorIndexOfChannelSourceType));
        }
      }
      if (_cursorIndexOfChannelAccountId != -1) {
        if (cursor.isNull(_cursorIndexOfChannelAccountId)) {
          _tmpChannel10.setAccount_id(null);
        } else {
          _tmpChannel10.setAccount_id(cursor.getString(_cursorIndexOfChannelAccountId));
        }
      }
      // Attached only when the presence test passed, so a post stored without a channel keeps
      // channel unset.
      _entity.setChannel(_tmpChannel10);
    }
    // The group follows the channel rule across its 24 columns, and its primitive admin flag
    // likewise makes any stored non-null group reappear.
    if (!((_cursorIndexOfGroupId == -1 || cursor.isNull(_cursorIndexOfGroupId)) && (_cursorIndexOfGroupAdmin == -1 || cursor.isNull(_cursorIndexOfGroupAdmin)) && (_cursorIndexOfGroupAdminCount == -1 || cursor.isNull(_cursorIndexOfGroupAdminCount)) && (_cursorIndexOfGroupCategory == -1 || cursor.isNull(_cursorIndexOfGroupCategory)) && (_cursorIndexOfGroupCoverPicId == -1 || cursor.isNull(_cursorIndexOfGroupCoverPicId)) && (_cursorIndexOfGroupMemberCount == -1 || cursor.isNull(_cursorIndexOfGroupMemberCount)) && (_cursorIndexOfGroupFollowing == -1 || cursor.isNull(_cursorIndexOfGroupFollowing)) && (_cursorIndexOfGroupHashtag == -1 || cursor.isNull(_cursorIndexOfGroupHashtag)) && (_cursorIndexOfGroupName == -1 || cursor.isNull(_cursorIndexOfGroupName)) && (_cursorIndexOfGroupPicColor == -1 || cursor.isNull(_cursorIndexOfGroupPicColor)) && (_cursorIndexOfGroupPrivacy == -1 || cursor.isNull(_cursorIndexOfGroupPrivacy)) && (_cursorIndexOfGroupType == -1 || cursor.isNull(_cursorIndexOfGroupType)) && (_cursorIndexOfGroupSeqId == -1 || cursor.isNull(_cursorIndexOfGroupSeqId)) && (_cursorIndexOfGroupProfilePicOriginal == -1 || cursor.isNull(_cursorIndexOfGroupProfilePicOriginal)) && (_cursorIndexOfGroupProfilePicThumbnail == -1 || cursor.isNull(_cursorIndexOfGroupProfilePicThumbnail)) && (_cursorIndexOfGroupUserId == -1 || cursor.isNull(_cursorIndexOfGroupUserId)) && (_cursorIndexOfGroupAccountId == -1 || cursor.isNull(_cursorIndexOfGroupAccountId)) && (_cursorIndexOfGroupJoinType == -1 || cursor.isNull(_cursorIndexOfGroupJoinType)) && (_cursorIndexOfGroupFeedCreateScope == -1 || cursor.isNull(_cursorIndexOfGroupFeedCreateScope)) && (_cursorIndexOfGroupJoinStatus == -1 || cursor.isNull(_cursorIndexOfGroupJoinStatus)) && (_cursorIndexOfGroupDescription == -1 || cursor.isNull(_cursorIndexOfGroupDescription)) && (_cursorIndexOfGroupPins == -1 || cursor.isNull(_cursorIndexOfGroupPins)) && (_cursorIndexOfGroupGroupType == -1 || cursor.isNull(_cursorIndexOfGroupGroupType)) && (_cursorIndexOfGroupShareLink == -1 || cursor.isNull(_cursorIndexOfGroupShareLink)))) {
      final GroupModel _tmpGroup13 = new GroupModel();
      if (_cursorIndexOfGroupId != -1) {
        if (cursor.isNull(_cursorIndexOfGroupId)) {
          _tmpGroup13.setId(null);
        } else {
          _tmpGroup13.setId(cursor.getString(_cursorIndexOfGroupId));
        }
      }
      if (_cursorIndexOfGroupAdmin != -1) {
        _tmpGroup13.setAdmin(cursor.getInt(_cursorIndexOfGroupAdmin) != 0);
      }
      if (_cursorIndexOfGroupAdminCount != -1) {
        if (cursor.isNull(_cursorIndexOfGroupAdminCount)) {
          _tmpGroup13.setAdmin_count(null);
        } else {
          _tmpGroup13.setAdmin_count(cursor.getInt(_cursorIndexOfGroupAdminCount));
        }
      }
      if (_cursorIndexOfGroupCategory != -1) {
        if (cursor.isNull(_cursorIndexOfGroupCategory)) {
          _tmpGroup13.setCategory(null);
        } else {
          _tmpGroup13.setCategory(cursor.getString(_cursorIndexOfGroupCategory));
        }
      }
      if (_cursorIndexOfGroupCoverPicId != -1) {
        if (cursor.isNull(_cursorIndexOfGroupCoverPicId)) {
          _tmpGroup13.setCover_pic_id(null);
        } else {
          _tmpGroup13.setCover_pic_id(cursor.getInt(_cursorIndexOfGroupCoverPicId));
        }
      }
      if (_cursorIndexOfGroupMemberCount != -1) {
        if (cursor.isNull(_cursorIndexOfGroupMemberCount)) {
          _tmpGroup13.setMember_count(null);
        } else {
          _tmpGroup13.setMember_count(cursor.getInt(_cursorIndexOfGroupMemberCount));
        }
      }
      if (_cursorIndexOfGroupFollowing != -1) {
        if (cursor.isNull(_cursorIndexOfGroupFollowing)) {
          _tmpGroup13.setFollowing(null);
        } else {
          _tmpGroup13.setFollowing(cursor.getInt(_cursorIndexOfGroupFollowing) != 0);
        }
      }
      if (_cursorIndexOfGroupHashtag != -1) {
        if (cursor.isNull(_cursorIndexOfGroupHashtag)) {
          _tmpGroup13.setHashtag(null);
        } else {
          _tmpGroup13.setHashtag(cursor.getString(_cursorIndexOfGroupHashtag));
        }
      }
      if (_cursorIndexOfGroupName != -1) {
        if (cursor.isNull(_cursorIndexOfGroupName)) {
          _tmpGroup13.setName(null);
        } else {
          _tmpGroup13.setName(cursor.getString(_cursorIndexOfGroupName));
        }
      }
      if (_cursorIndexOfGroupPicColor != -1) {
        if (cursor.isNull(_cursorIndexOfGroupPicColor)) {
          _tmpGroup13.setPic_color(null);
        } else {
          _tmpGroup13.setPic_color(cursor.getString(_cursorIndexOfGroupPicColor));
        }
      }
      if (_cursorIndexOfGroupPrivacy != -1) {
        if (cursor.isNull(_cursorIndexOfGroupPrivacy)) {
          _tmpGroup13.setPrivacy(null);
        } else {
          _tmpGroup13.setPrivacy(cursor.getString(_cursorIndexOfGroupPrivacy));
        }
      }
      if (_cursorIndexOfGroupType != -1) {
        if (cursor.isNull(_cursorIndexOfGroupType)) {
          _tmpGroup13.setType(null);
        } else {
          _tmpGroup13.setType(cursor.getString(_cursorIndexOfGroupType));
        }
      }
      if (_cursorIndexOfGroupSeqId != -1) {
        if (cursor.isNull(_cursorIndexOfGroupSeqId)) {
          _tmpGroup13.setSeq_id(null);
        } else {
          _tmpGroup13.setSeq_id(cursor.getString(_cursorIndexOfGroupSeqId));
        }
      }
      if (_cursorIndexOfGroupProfilePicOriginal != -1) {
        if (cursor.isNull(_cursorIndexOfGroupProfilePicOriginal)) {
          _tmpGroup13.setProfile_pic_original(null);
        } else {
          _tmpGroup13.setProfile_pic_original(cursor.getString(_cursorIndexOfGroupProfilePicOriginal));
        }
      }
      if (_cursorIndexOfGroupProfilePicThumbnail != -1) {
        if (cursor.isNull(_cursorIndexOfGroupProfilePicThumbnail)) {
          _tmpGroup13.setProfile_pic_thumbnail(null);
        } else {
          _tmpGroup13.setProfile_pic_thumbnail(cursor.getString(_cursorIndexOfGroupProfilePicThumbnail));
        }
      }
      if (_cursorIndexOfGroupUserId != -1) {
        if (cursor.isNull(_cursorIndexOfGroupUserId)) {
          _tmpGroup13.setUser_id(null);
        } else {
          _tmpGroup13.setUser_id(cursor.getString(_cursorIndexOfGroupUserId));
        }
      }
      if (_cursorIndexOfGroupAccountId != -1) {
        if (cursor.isNull(_cursorIndexOfGroupAccountId)) {
          _tmpGroup13.setAccount_id(null);
        } else {
          _tmpGroup13.setAccount_id(cursor.getString(_cursorIndexOfGroupAccountId));
        }
      }
      if (_cursorIndexOfGroupJoinType != -1) {
        if (cursor.isNull(_cursorIndexOfGroupJoinType)) {
          _tmpGroup13.setJoin_type(null);
        } else {
          _tmpGroup13.setJoin_type(cursor.getString(_cursorIndexOfGroupJoinType));
        }
      }
      if (_cursorIndexOfGroupFeedCreateScope != -1) {
        if (cursor.isNull(_cursorIndexOfGroupFeedCreateScope)) {
          _tmpGroup13.setFeed_create_scope(null);
        } else {
          _tmpGroup13.setFeed_create_scope(cursor.getString(_cursorIndexOfGroupFeedCreateScope));
        }
      }
      if (_cursorIndexOfGroupJoinStatus != -1) {
        if (cursor.isNull(_cursorIndexOfGroupJoinStatus)) {
          _tmpGroup13.setJoin_status(null);
        } else {
          _tmpGroup13.setJoin_status(cursor.getString(_cursorIndexOfGroupJoinStatus));
        }
      }
      if (_cursorIndexOfGroupDescription != -1) {
        if (cursor.isNull(_cursorIndexOfGroupDescription)) {
          _tmpGroup13.setDescription(null);
        } else {
          _tmpGroup13.setDescription(cursor.getString(_cursorIndexOfGroupDescription));
        }
      }
      if (_cursorIndexOfGroupPins != -1) {
        final String _tmp_14;
        if (cursor.isNull(_cursorIndexOfGroupPins)) {
          _tmp_14 = null;
        } else {
          _tmp_14 = cursor.getString(_cursorIndexOfGroupPins);
        }
        _tmpGroup13.setPins(stringListConverter.stringToList(_tmp_14));
      }
      if (_cursorIndexOfGroupGroupType != -1) {
        if (cursor.isNull(_cursorIndexOfGroupGroupType)) {
          _tmpGroup13.setGroup_type(null);
        } else {
          _tmpGroup13.setGroup_type(cursor.getString(_cursorIndexOfGroupGroupType));
        }
      }
      if (_cursorIndexOfGroupShareLink != -1) {
        if (cursor.isNull(_cursorIndexOfGroupShareLink)) {
          _tmpGroup13.setShare_link(null);
        } else {
          _tmpGroup13.setShare_link(cursor.getString(_cursorIndexOfGroupShareLink));
        }
      }
      _entity.setGroup(_tmpGroup13);
    }
    // The event is rebuilt if any of event_id, event_name or event_images holds a value,
    // independently of event type and location.
    if (!((_cursorIndexOfEventId == -1 || cursor.isNull(_cursorIndexOfEventId)) && (_cursorIndexOfEventName == -1 || cursor.isNull(_cursorIndexOfEventName)) && (_cursorIndexOfEventImages == -1 || cursor.isNull(_cursorIndexOfEventImages)))) {
      final EventModel _tmpEvent15 = new EventModel();
      if (_cursorIndexOfEventId != -1) {
        if (cursor.isNull(_cursorIndexOfEventId)) {
          _tmpEvent15.setId(null);
        } else {
          _tmpEvent15.setId(cursor.getString(_cursorIndexOfEventId));
        }
      }
      if (_cursorIndexOfEventName != -1) {
        if (cursor.isNull(_cursorIndexOfEventName)) {
          _tmpEvent15.setName(null);
        } else {
          _tmpEvent15.setName(cursor.getString(_cursorIndexOfEventName));
        }
      }
      if (_cursorIndexOfEventImages != -1) {
        final String _tmp_16;
        if (cursor.isNull(_cursorIndexOfEventImages)) {
          _tmp_16 = null;
        } else {
          _tmp_16 = cursor.getString(_cursorIndexOfEventImages);
        }
        _tmpEvent15.setImages(stringListConverter.stringToList(_tmp_16));
      }
      _entity.setEvent(_tmpEvent15);
    }
    // The event type is rebuilt on its own three columns, so a post can have a type with no event,
    // or an event with no type.
    if (!((_cursorIndexOfEventTypeName == -1 || cursor.isNull(_cursorIndexOfEventTypeName)) && (_cursorIndexOfEventTypeType == -1 || cursor.isNull(_cursorIndexOfEventTypeType)) && (_cursorIndexOfEventTypeId == -1 || cursor.isNull(_cursorIndexOfEventTypeId)))) {
      final EventTypeModel _tmpEventtype17 = new EventTypeModel();
      if (_cursorIndexOfEventTypeName != -1) {
        if (cursor.isNull(_cursorIndexOfEventTypeName)) {
          _tmpEventtype17.setName(null);
        } else {
          _tmpEventtype17.setName(cursor.getString(_cursorIndexOfEventTypeName));
        }
      }
      if (_cursorIndexOfEventTypeType != -1) {
        if (cursor.isNull(_cursorIndexOfEventTypeType)) {
          _tmpEventtype17.setType(null);
        } else {
          _tmpEventtype17.setType(cursor.getString(_cursorIndexOfEventTypeType));
        }
      }
      if (_cursorIndexOfEventTypeId != -1) {
        if (cursor.isNull(_cursorIndexOfEventTypeId)) {
          _tmpEventtype17.set_id(null);
        } else {
          _tmpEventtype17.set_id(cursor.getString(_cursorIndexOfEventTypeId));
        }
      }
      _entity.setEvent_type(_tmpEventtype17);
    }
    // The location is rebuilt when any of its five columns holds a value. A location with only
    // coordinates still comes back as a LocationModel.
    if (!((_cursorIndexOfEventLocationAddress == -1 || cursor.isNull(_cursorIndexOfEventLocationAddress)) && (_cursorIndexOfEventLocationName == -1 || cursor.isNull(_cursorIndexOfEventLocationName)) && (_cursorIndexOfEventLocationLatitude == -1 || cursor.isNull(_cursorIndexOfEventLocationLatitude)) && (_cursorIndexOfEventLocationLongitude == -1 || cursor.isNull(_cursorIndexOfEventLocationLongitude)) && (_cursorIndexOfEventLocationTimezone == -1 || cursor.isNull(_cursorIndexOfEventLocationTimezone)))) {
      final LocationModel _tmpLocation18 = new LocationModel();
      if (_cursorIndexOfEventLocationAddress != -1) {
        if (cursor.isNull(_cursorIndexOfEventLocationAddress)) {
          _tmpLocation18.setAddress(null);
        } else {
          _tmpLocation18.setAddress(cursor.getString(_cursorIndexOfEventLocationAddress));
        }
      }
      if (_cursorIndexOfEventLocationName != -1) {
        if (cursor.isNull(_cursorIndexOfEventLocationName)) {
          _tmpLocation18.setName(null);
        } else {
          _tmpLocation18.setName(cursor.getString(_cursorIndexOfEventLocationName));
        }
      }
      // Coordinates come back as nullable Doubles, so a missing latitude stays null rather than
      // 0.0, matching the NULL bound on insert.
      if (_cursorIndexOfEventLocationLatitude != -1) {
        if (cursor.isNull(_cursorIndexOfEventLocationLatitude)) {
          _tmpLocation18.setLatitude(null);
        } else {
          _tmpLocation18.setLatitude(cursor.getDouble(_cursorIndexOfEventLocationLatitude));
        }
      }
      if (_cursorIndexOfEventLocationLongitude != -1) {
        if (cursor.isNull(_cursorIndexOfEventLocationLongitude)) {
          _tmpLocation18.setLongitude(null);
        } else {
          _tmpLocation18.setLongitude(cursor.getDouble(_cursorIndexOfEventLocationLongitude));
        }
      }
      if (_cursorIndexOfEventLocationTimezone != -1) {
        if (cursor.isNull(_cursorIndexOfEventLocationTimezone)) {
          _tmpLocation18.setTimezone(null);
        } else {
          _tmpLocation18.setTimezone(cursor.getString(_cursorIndexOfEventLocationTimezone));
        }
      }
      _entity.setLocation(_tmpLocation18);
    }
    // Fields with no matching column, and nested objects whose columns were all NULL, are left as
    // the Feeds constructor set them.
    return _entity;
  }
}
