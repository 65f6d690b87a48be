/*
 * Sets up and runs the app's Room-backed SQLite database at schema version 13, with ten data
 * tables: a feed wall, events, other posts, channels, groups, user profiles, mail threads with
 * their messages, dashboards, and one value per account. Room calls createOpenHelper, whose
 * delegate creates, drops and validates these tables. On each open the delegate stores the
 * connection, turns on foreign keys and initializes the invalidation tracker before notifying
 * registered callbacks. The DAO getters build one implementation per DAO on first use and cache it
 * in a volatile field under the database object's own lock. clearAllTables empties all ten tables
 * in one transaction and then compacts the file, and createInvalidationTracker names the same ten
 * tables so observers can be told of changes to them.
 */
package mobi.calrono.app.room;

import androidx.room.RoomDatabase;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.room.util.TableInfo.ForeignKey;
import androidx.room.util.TableInfo.Index;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mobi.calrono.app.misdashboard.DashboardDao;
import mobi.calrono.app.misdashboard.DashboardDaoImpl;
import mobi.calrono.app.myday.MyDayDao;
import mobi.calrono.app.myday.MyDayDaoImpl;
import mobi.calrono.app.room.mail.ChannelDao;
import mobi.calrono.app.room.mail.ChannelDaoImpl;
import mobi.calrono.app.room.mail.EmailDao;
import mobi.calrono.app.room.mail.FeedsDao;
import mobi.calrono.app.room.mail.FeedsDaoImpl;
import mobi.calrono.app.room.mail.OtherPostsDao;
import mobi.calrono.app.room.mail.OtherPostsDaoImpl;
import mobi.calrono.app.room.mail.MailDaoImpl;

/**
 * Concrete subclass of CalronoDBTools that supplies the open helper, table clearing, change
 * tracking and DAO instances. The annotation keeps unchecked and deprecation warnings from being
 * reported anywhere in the class, so such warnings raised by new code added here will also stay
 * silent.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class CalronoDBTools_Impl extends CalronoDBTools {
    // Cached feed DAO. It is null until feedsDao() first runs, then stays fixed for the life of
    // this database object. Because the field is volatile, the getter's unlocked fast path sees a
    // fully built instance even when another thread wrote it.
    private volatile FeedsDao _feedsDao;

    // Cached dashboard DAO handed out by misDashboardDao(). It follows the same lazy, write-once
    // pattern as the other DAO fields, and its getter is the only place that assigns it. Assigning
    // it anywhere else would break the single-instance rule the getter keeps.
    private volatile DashboardDao _dashboardDao;

    // Cached MyDayDao, written once by myDayDao() under the shared lock and read without locking
    // after that. Volatile makes that unlocked read safe across threads.
    private volatile MyDayDao _myDayDao;

    // Cached ChannelDao served by eventDao(). It holds a ChannelDaoImpl built with this database
    // once the getter first runs, and it is null before then.
    private volatile ChannelDao _channelDao;

    // Cached OtherPostsDao, filled lazily by otherPostsDao(). Like the other DAO fields it is
    // written at most once while the monitor on this object is held.
    private volatile OtherPostsDao _otherPostsDao;

    // Cached EmailDao. Its implementation class is MailDaoImpl, which emailDao() creates on first
    // use and returns on every later call.
    private volatile EmailDao _emailDao;

    // Room calls this while the database object is being initialized. It wraps a RoomOpenHelper
    // around the schema delegate below and asks the configured factory for the
    // SupportSQLiteOpenHelper that will own the file. The delegate's methods do not run here. They
    // run later, when a readable or writable database is first requested from the returned helper
    // and it creates, upgrades or opens the file.
    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
        // The delegate's version, 13, is the schema version this code expects on disk. A file at a
        // different version goes through Room's migration or destructive-fallback handling, as set
        // in the configuration. The two hex strings passed after the delegate are identity hashes
        // that RoomOpenHelper checks against room_master_table. The first of them must stay equal
        // to the literal that createAllTables writes into that table.
        final RoomOpenHelper _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(13) {
            // Runs when Room creates a fresh database file. Each statement uses IF NOT EXISTS, so
            // a table already present is left as it is and raises no error. The column lists here
            // must stay identical to the TableInfo maps in onValidateSchema, or the schema check
            // that follows creation reports a mismatch.
            @Override
            public void createAllTables(SupportSQLiteDatabase _db) {
                // feeds_wall stores one row per post, keyed by id alone, and starts with a
                // nullable temp column that events and other_post lack. Nested objects are
                // flattened into prefixed column groups (user_, post_link_, channel_, group_,
                // event_ and eventsdashboard_), giving 187 columns in all. The NOT NULL columns
                // are id, status, user_checkin_status and the top-level counters and flags; every
                // column in the embedded groups is nullable.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `feeds_wall` (`temp` TEXT, `id` TEXT NOT NULL, `temp_id` TEXT, `seq_id` TEXT, `type` TEXT, `createdAt` TEXT, `text` TEXT, `postedIn` TEXT, `account_id` TEXT, `liked_count` INTEGER NOT NULL, `comment_count` INTEGER NOT NULL, `share_link` TEXT, `liked` INTEGER NOT NULL, `disabled` INTEGER NOT NULL, `deleted` INTEGER NOT NULL, `hideOnHome` INTEGER NOT NULL, `images` TEXT, `tags` TEXT, `docs` TEXT, `pins` TEXT, `videos` TEXT, `description` TEXT, `end_date` INTEGER, `going_count` INTEGER NOT NULL, `not_going_count` INTEGER NOT NULL, `invited` INTEGER NOT NULL, `canceled` INTEGER NOT NULL, `checkin_enabled` INTEGER NOT NULL, `invited_count` INTEGER NOT NULL, `is_expired` INTEGER NOT NULL, `channelId` TEXT, `groupId` TEXT, `seat_limit_enabled` INTEGER NOT NULL, `seat_limit` INTEGER NOT NULL, `waiting_list_count` INTEGER NOT NULL, `checkin_open` INTEGER NOT NULL, `checkin_close` INTEGER NOT NULL, `maybe_count` INTEGER NOT NULL, `name` TEXT, `privacy` TEXT, `start_date` TEXT, `website` TEXT, `status` TEXT NOT NULL, `user_checkin_status` TEXT NOT NULL, `attendance_open` INTEGER, `attendance_close` INTEGER, `attendance_enabled` INTEGER NOT NULL, `attendance_owners` TEXT, `attendance_statuses` TEXT, `can_vote` INTEGER NOT NULL, `expire_schedule_id` TEXT, `options` TEXT, `question` TEXT, `reminder_schedule_id` TEXT, `time_left` TEXT, `total_votes` INTEGER, `voted` INTEGER NOT NULL, `animated` INTEGER NOT NULL, `source` TEXT, `allow_multiple_options` INTEGER NOT NULL, `multiple_option_selected` INTEGER NOT NULL, `user__id` TEXT, `user_cover_pic` TEXT, `user_designations` TEXT, `user_following` INTEGER, `user_gender` TEXT, `user_name` TEXT, `user_pic_color` TEXT, `user_profile_pic_original` TEXT, `user_profile_pic_thumbnail` TEXT, `user_admin` INTEGER, `user_template` INTEGER, `user_deletedUser` INTEGER, `post_link_url` TEXT, `post_link_root_url` TEXT, `post_link_title` TEXT, `post_link_description` TEXT, `post_link_image` TEXT, `channel_id` TEXT, `channel_admin` INTEGER, `channel_admin_count` INTEGER, `channel_category` TEXT, `channel_cover_pic_id` INTEGER, `channel_followers` INTEGER, `channel_following` INTEGER, `channel_hashtag` TEXT, `channel_name` TEXT, `channel_share_link` TEXT, `channel_pic_color` TEXT, `channel_privacy` TEXT, `channel_type` TEXT, `channel_user_id` TEXT, `channel_cover_pic` TEXT, `channel_seq_id` TEXT, `channel_description` TEXT, `channel_profile_pic_original` TEXT, `channel_profile_pic_thumbnail` TEXT, `channel_pins` TEXT, `channel_follower_data` TEXT, `channel_sourceType` TEXT, `channel_account_id` TEXT, `group_id` TEXT, `group_admin` INTEGER, `group_admin_count` INTEGER, `group_category` TEXT, `group_cover_pic_id` INTEGER, `group_member_count` INTEGER, `group_following` INTEGER, `group_hashtag` TEXT, `group_name` TEXT, `group_pic_color` TEXT, `group_privacy` TEXT, `group_type` TEXT, `group_seq_id` TEXT, `group_profile_pic_original` TEXT, `group_profile_pic_thumbnail` TEXT, `group_user_id` TEXT, `group_account_id` TEXT, `group_join_type` TEXT, `group_feed_create_scope` TEXT, `group_join_status` TEXT, `group_description` TEXT, `group_pins` TEXT, `group_group_type` TEXT, `group_share_link` TEXT, `event_id` TEXT, `event_temp_id` TEXT, `event_seq_id` TEXT, `event_type` TEXT, `event_createdAt` TEXT, `event_text` TEXT, `event_postedIn` TEXT, `event_account_id` TEXT, `event_user_checkin_status` TEXT, `event_checkin_enabled` INTEGER, `event_checkin_open` INTEGER, `event_checkin_close` INTEGER, `event_liked_count` INTEGER, `event_comment_count` INTEGER, `event_waiting_list_count` INTEGER, `event_liked` INTEGER, `event_disabled` INTEGER, `event_deleted` INTEGER, `event_tags` TEXT, `event_description` TEXT, `event_end_date` TEXT, `event_going_count` INTEGER, `event_invited` INTEGER, `event_invited_count` INTEGER, `event_is_expired` INTEGER, `event_maybe_count` INTEGER, `event_name` TEXT, `event_privacy` TEXT, `event_start_date` TEXT, `event_website` TEXT, `event_status` TEXT, `event_eventId` TEXT, `event_pins` TEXT, `event_images` TEXT, `event_user__id` TEXT, `event_user_cover_pic` TEXT, `event_user_designations` TEXT, `event_user_following` INTEGER, `event_user_gender` TEXT, `event_user_name` TEXT, `event_user_pic_color` TEXT, `event_user_profile_pic_original` TEXT, `event_user_profile_pic_thumbnail` TEXT, `event_user_admin` INTEGER, `event_user_template` INTEGER, `event_user_deletedUser` INTEGER, `event_event_location_address` TEXT, `event_event_location_name` TEXT, `event_event_location_latitude` REAL, `event_event_location_longitude` REAL, `event_event_location_timezone` TEXT, `event_type_name` TEXT, `event_type_type` TEXT, `event_type__id` TEXT, `event_location_address` TEXT, `event_location_name` TEXT, `event_location_latitude` REAL, `event_location_longitude` REAL, `event_location_timezone` TEXT, `eventsdashboard_fully_attended` INTEGER, `eventsdashboard_not_attended` INTEGER, `eventsdashboard_partially_attended` INTEGER, PRIMARY KEY(`id`))");
                // channels stores each channel as its own row, keyed by id, with the same fields
                // that appear as channel_ columns inside the post tables. Unlike that embedded
                // copy, admin and sourceType are NOT NULL here, so every insert must supply both.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `channels` (`id` TEXT NOT NULL, `admin` INTEGER NOT NULL, `admin_count` INTEGER, `category` TEXT, `cover_pic_id` INTEGER, `followers` INTEGER, `following` INTEGER, `hashtag` TEXT, `name` TEXT, `share_link` TEXT, `pic_color` TEXT, `privacy` TEXT, `type` TEXT, `user_id` TEXT, `cover_pic` TEXT, `seq_id` TEXT, `description` TEXT, `profile_pic_original` TEXT, `profile_pic_thumbnail` TEXT, `pins` TEXT, `follower_data` TEXT, `sourceType` TEXT NOT NULL, `account_id` TEXT, PRIMARY KEY(`id`))");
                // userProfile keeps one profile per id, and only id is NOT NULL, so every other
                // value can come back as null. The profile_data_ columns flatten a nested
                // profile-data object. Its list of fields is stored as four fixed slots, field__0
                // to field__3, and each slot has the same seven sub-columns, so at most four
                // entries fit in a row.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `userProfile` (`id` TEXT NOT NULL, `active` INTEGER, `cover_pic` TEXT, `designations` TEXT, `email` TEXT, `bio` TEXT, `followers` INTEGER, `following` INTEGER, `following_count` INTEGER, `gender` TEXT, `location` TEXT, `mobile` TEXT, `name` TEXT, `pic_color` TEXT, `profile_pic_original` TEXT, `profile_pic_thumbnail` TEXT, `message_type` TEXT, `share_link` TEXT, `suggestions` TEXT, `tabs` TEXT, `type` TEXT, `completion_percentage` INTEGER, `profile_edit_fields` TEXT, `quick_actions` TEXT, `profile_data__id` TEXT, `profile_data_name` TEXT, `profile_data_template` REAL, `profile_data_enable_bio` INTEGER, `profile_data_cover_pic_editable` INTEGER, `profile_data_field__0_id` TEXT, `profile_data_field__0dialing_code` TEXT, `profile_data_field__0lbl` TEXT, `profile_data_field__0mobile` TEXT, `profile_data_field__0email` TEXT, `profile_data_field__0type` TEXT, `profile_data_field__0value` TEXT, `profile_data_field__1_id` TEXT, `profile_data_field__1dialing_code` TEXT, `profile_data_field__1lbl` TEXT, `profile_data_field__1mobile` TEXT, `profile_data_field__1email` TEXT, `profile_data_field__1type` TEXT, `profile_data_field__1value` TEXT, `profile_data_field__2_id` TEXT, `profile_data_field__2dialing_code` TEXT, `profile_data_field__2lbl` TEXT, `profile_data_field__2mobile` TEXT, `profile_data_field__2email` TEXT, `profile_data_field__2type` TEXT, `profile_data_field__2value` TEXT, `profile_data_field__3_id` TEXT, `profile_data_field__3dialing_code` TEXT, `profile_data_field__3lbl` TEXT, `profile_data_field__3mobile` TEXT, `profile_data_field__3email` TEXT, `profile_data_field__3type` TEXT, `profile_data_field__3value` TEXT, PRIMARY KEY(`id`))");
                // mail_inbox holds one row per thread, keyed by the text column _id. List-like
                // values such as thread_emails and unread_message_ids are single TEXT columns.
                // Besides the key, has_attachment and receiver_open_mail_count are the only NOT
                // NULL columns. Rows in thread_message point at this key.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `mail_inbox` (`_id` TEXT NOT NULL, `Subject` TEXT, `thread_id` TEXT, `report_id` TEXT, `account_id` TEXT, `app_id` TEXT, `thread_emails` TEXT, `unread_message_ids` TEXT, `has_attachment` INTEGER NOT NULL, `receiver_open_mail_count` INTEGER NOT NULL, PRIMARY KEY(`_id`))");
                // groups stores each group as its own row, keyed by id, with the same fields that
                // appear as group_ columns inside the post tables. Besides id, admin is the only
                // NOT NULL column. Where channels has a followers column, groups has member_count.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `groups` (`id` TEXT NOT NULL, `admin` INTEGER NOT NULL, `admin_count` INTEGER, `category` TEXT, `cover_pic_id` INTEGER, `member_count` INTEGER, `following` INTEGER, `hashtag` TEXT, `name` TEXT, `pic_color` TEXT, `privacy` TEXT, `type` TEXT, `seq_id` TEXT, `profile_pic_original` TEXT, `profile_pic_thumbnail` TEXT, `user_id` TEXT, `account_id` TEXT, `join_type` TEXT, `feed_create_scope` TEXT, `join_status` TEXT, `description` TEXT, `pins` TEXT, `group_type` TEXT, `share_link` TEXT, PRIMARY KEY(`id`))");
                // Dashboards is keyed by the pair (accountId, dashboardId), so one dashboardId can
                // exist once for each account. For example, dashboardId d1 may be stored under
                // accounts a and b, but a second row with a and d1 conflicts with the first.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `Dashboards` (`accountId` TEXT NOT NULL, `dashboardId` TEXT NOT NULL, `version` TEXT, `name` TEXT, `data` TEXT, PRIMARY KEY(`accountId`, `dashboardId`))");
                // events has the same 187-column post layout as feeds_wall, except that a NOT NULL
                // sourceType takes the place of temp as the first column. The primary key is id
                // alone, so two events with the same id but different sourceType values cannot
                // both be stored. other_post, below, keys on both columns.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `events` (`sourceType` TEXT NOT NULL, `id` TEXT NOT NULL, `temp_id` TEXT, `seq_id` TEXT, `type` TEXT, `createdAt` TEXT, `text` TEXT, `postedIn` TEXT, `account_id` TEXT, `liked_count` INTEGER NOT NULL, `comment_count` INTEGER NOT NULL, `share_link` TEXT, `liked` INTEGER NOT NULL, `disabled` INTEGER NOT NULL, `deleted` INTEGER NOT NULL, `hideOnHome` INTEGER NOT NULL, `images` TEXT, `tags` TEXT, `docs` TEXT, `pins` TEXT, `videos` TEXT, `description` TEXT, `end_date` INTEGER, `going_count` INTEGER NOT NULL, `not_going_count` INTEGER NOT NULL, `invited` INTEGER NOT NULL, `canceled` INTEGER NOT NULL, `checkin_enabled` INTEGER NOT NULL, `invited_count` INTEGER NOT NULL, `is_expired` INTEGER NOT NULL, `channelId` TEXT, `groupId` TEXT, `seat_limit_enabled` INTEGER NOT NULL, `seat_limit` INTEGER NOT NULL, `waiting_list_count` INTEGER NOT NULL, `checkin_open` INTEGER NOT NULL, `checkin_close` INTEGER NOT NULL, `maybe_count` INTEGER NOT NULL, `name` TEXT, `privacy` TEXT, `start_date` TEXT, `website` TEXT, `status` TEXT NOT NULL, `user_checkin_status` TEXT NOT NULL, `attendance_open` INTEGER, `attendance_close` INTEGER, `attendance_enabled` INTEGER NOT NULL, `attendance_owners` TEXT, `attendance_statuses` TEXT, `can_vote` INTEGER NOT NULL, `expire_schedule_id` TEXT, `options` TEXT, `question` TEXT, `reminder_schedule_id` TEXT, `time_left` TEXT, `total_votes` INTEGER, `voted` INTEGER NOT NULL, `animated` INTEGER NOT NULL, `source` TEXT, `allow_multiple_options` INTEGER NOT NULL, `multiple_option_selected` INTEGER NOT NULL, `user__id` TEXT, `user_cover_pic` TEXT, `user_designations` TEXT, `user_following` INTEGER, `user_gender` TEXT, `user_name` TEXT, `user_pic_color` TEXT, `user_profile_pic_original` TEXT, `user_profile_pic_thumbnail` TEXT, `user_admin` INTEGER, `user_template` INTEGER, `user_deletedUser` INTEGER, `post_link_url` TEXT, `post_link_root_url` TEXT, `post_link_title` TEXT, `post_link_description` TEXT, `post_link_image` TEXT, `channel_id` TEXT, `channel_admin` INTEGER, `channel_admin_count` INTEGER, `channel_category` TEXT, `channel_cover_pic_id` INTEGER, `channel_followers` INTEGER, `channel_following` INTEGER, `channel_hashtag` TEXT, `channel_name` TEXT, `channel_share_link` TEXT, `channel_pic_color` TEXT, `channel_privacy` TEXT, `channel_type` TEXT, `channel_user_id` TEXT, `channel_cover_pic` TEXT, `channel_seq_id` TEXT, `channel_description` TEXT, `channel_profile_pic_original` TEXT, `channel_profile_pic_thumbnail` TEXT, `channel_pins` TEXT, `channel_follower_data` TEXT, `channel_sourceType` TEXT, `channel_account_id` TEXT, `group_id` TEXT, `group_admin` INTEGER, `group_admin_count` INTEGER, `group_category` TEXT, `group_cover_pic_id` INTEGER, `group_member_count` INTEGER, `group_following` INTEGER, `group_hashtag` TEXT, `group_name` TEXT, `group_pic_color` TEXT, `group_privacy` TEXT, `group_type` TEXT, `group_seq_id` TEXT, `group_profile_pic_original` TEXT, `group_profile_pic_thumbnail` TEXT, `group_user_id` TEXT, `group_account_id` TEXT, `group_join_type` TEXT, `group_feed_create_scope` TEXT, `group_join_status` TEXT, `group_description` TEXT, `group_pins` TEXT, `group_group_type` TEXT, `group_share_link` TEXT, `event_id` TEXT, `event_temp_id` TEXT, `event_seq_id` TEXT, `event_type` TEXT, `event_createdAt` TEXT, `event_text` TEXT, `event_postedIn` TEXT, `event_account_id` TEXT, `event_user_checkin_status` TEXT, `event_checkin_enabled` INTEGER, `event_checkin_open` INTEGER, `event_checkin_close` INTEGER, `event_liked_count` INTEGER, `event_comment_count` INTEGER, `event_waiting_list_count` INTEGER, `event_liked` INTEGER, `event_disabled` INTEGER, `event_deleted` INTEGER, `event_tags` TEXT, `event_description` TEXT, `event_end_date` TEXT, `event_going_count` INTEGER, `event_invited` INTEGER, `event_invited_count` INTEGER, `event_is_expired` INTEGER, `event_maybe_count` INTEGER, `event_name` TEXT, `event_privacy` TEXT, `event_start_date` TEXT, `event_website` TEXT, `event_status` TEXT, `event_eventId` TEXT, `event_pins` TEXT, `event_images` TEXT, `event_user__id` TEXT, `event_user_cover_pic` TEXT, `event_user_designations` TEXT, `event_user_following` INTEGER, `event_user_gender` TEXT, `event_user_name` TEXT, `event_user_pic_color` TEXT, `event_user_profile_pic_original` TEXT, `event_user_profile_pic_thumbnail` TEXT, `event_user_admin` INTEGER, `event_user_template` INTEGER, `event_user_deletedUser` INTEGER, `event_event_location_address` TEXT, `event_event_location_name` TEXT, `event_event_location_latitude` REAL, `event_event_location_longitude` REAL, `event_event_location_timezone` TEXT, `event_type_name` TEXT, `event_type_type` TEXT, `event_type__id` TEXT, `event_location_address` TEXT, `event_location_name` TEXT, `event_location_latitude` REAL, `event_location_longitude` REAL, `event_location_timezone` TEXT, `eventsdashboard_fully_attended` INTEGER, `eventsdashboard_not_attended` INTEGER, `eventsdashboard_partially_attended` INTEGER, PRIMARY KEY(`id`))");
                // thread_message stores individual messages. auto_id is declared INTEGER PRIMARY
                // KEY AUTOINCREMENT, so SQLite assigns increasing row ids and never reuses one.
                // message_id is NOT NULL but is not a key, so the same message_id can appear in
                // several rows. The foreign key ties thread_parent_id to mail_inbox._id. ON DELETE
                // CASCADE removes a thread's messages when its inbox row is deleted, but only
                // while foreign_keys is on, which onOpen sets.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `thread_message` (`auto_id` INTEGER PRIMARY KEY AUTOINCREMENT, `date` INTEGER, `from_mail` TEXT, `labelIds` TEXT, `message_id` TEXT NOT NULL, `thread_parent_id` TEXT, `snippet` TEXT, `html_body` TEXT, `text_body` TEXT, `to` TEXT, `cc` TEXT, `message_reply_id` TEXT, `attachments` TEXT, `unread_message` INTEGER NOT NULL, `actionable` INTEGER NOT NULL, `sender__id` TEXT, `sender_name` TEXT, `sender_profile_pic_original` TEXT, `sender_profile_pic_thumbnail` TEXT, FOREIGN KEY(`thread_parent_id`) REFERENCES `mail_inbox`(`_id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
                // other_post uses the same column layout as events but has the composite key
                // (sourceType, id). One id can therefore be stored once for each sourceType value.
                // For example, id 7 under sourceType A and id 7 under sourceType B give two
                // separate rows, while a second A with 7 conflicts.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `other_post` (`sourceType` TEXT NOT NULL, `id` TEXT NOT NULL, `temp_id` TEXT, `seq_id` TEXT, `type` TEXT, `createdAt` TEXT, `text` TEXT, `postedIn` TEXT, `account_id` TEXT, `liked_count` INTEGER NOT NULL, `comment_count` INTEGER NOT NULL, `share_link` TEXT, `liked` INTEGER NOT NULL, `disabled` INTEGER NOT NULL, `deleted` INTEGER NOT NULL, `hideOnHome` INTEGER NOT NULL, `images` TEXT, `tags` TEXT, `docs` TEXT, `pins` TEXT, `videos` TEXT, `description` TEXT, `end_date` INTEGER, `going_count` INTEGER NOT NULL, `not_going_count` INTEGER NOT NULL, `invited` INTEGER NOT NULL, `canceled` INTEGER NOT NULL, `checkin_enabled` INTEGER NOT NULL, `invited_count` INTEGER NOT NULL, `is_expired` INTEGER NOT NULL, `channelId` TEXT, `groupId` TEXT, `seat_limit_enabled` INTEGER NOT NULL, `seat_limit` INTEGER NOT NULL, `waiting_list_count` INTEGER NOT NULL, `checkin_open` INTEGER NOT NULL, `checkin_close` INTEGER NOT NULL, `maybe_count` INTEGER NOT NULL, `name` TEXT, `privacy` TEXT, `start_date` TEXT, `website` TEXT, `status` TEXT NOT NULL, `user_checkin_status` TEXT NOT NULL, `attendance_open` INTEGER, `attendance_close` INTEGER, `attendance_enabled` INTEGER NOT NULL, `attendance_owners` TEXT, `attendance_statuses` TEXT, `can_vote` INTEGER NOT NULL, `expire_schedule_id` TEXT, `options` TEXT, `question` TEXT, `reminder_schedule_id` TEXT, `time_left` TEXT, `total_votes` INTEGER, `voted` INTEGER NOT NULL, `animated` INTEGER NOT NULL, `source` TEXT, `allow_multiple_options` INTEGER NOT NULL, `multiple_option_selected` INTEGER NOT NULL, `user__id` TEXT, `user_cover_pic` TEXT, `user_designations` TEXT, `user_following` INTEGER, `user_gender` TEXT, `user_name` TEXT, `user_pic_color` TEXT, `user_profile_pic_original` TEXT, `user_profile_pic_thumbnail` TEXT, `user_admin` INTEGER, `user_template` INTEGER, `user_deletedUser` INTEGER, `post_link_url` TEXT, `post_link_root_url` TEXT, `post_link_title` TEXT, `post_link_description` TEXT, `post_link_image` TEXT, `channel_id` TEXT, `channel_admin` INTEGER, `channel_admin_count` INTEGER, `channel_category` TEXT, `channel_cover_pic_id` INTEGER, `channel_followers` INTEGER, `channel_following` INTEGER, `channel_hashtag` TEXT, `channel_name` TEXT, `channel_share_link` TEXT, `channel_pic_color` TEXT, `channel_privacy` TEXT, `channel_type` TEXT, `channel_user_id` TEXT, `channel_cover_pic` TEXT, `channel_seq_id` TEXT, `channel_description` TEXT, `channel_profile_pic_original` TEXT, `channel_profile_pic_thumbnail` TEXT, `channel_pins` TEXT, `channel_follower_data` TEXT, `channel_sourceType` TEXT, `channel_account_id` TEXT, `group_id` TEXT, `group_admin` INTEGER, `group_admin_count` INTEGER, `group_category` TEXT, `group_cover_pic_id` INTEGER, `group_member_count` INTEGER, `group_following` INTEGER, `group_hashtag` TEXT, `group_name` TEXT, `group_pic_color` TEXT, `group_privacy` TEXT, `group_type` TEXT, `group_seq_id` TEXT, `group_profile_pic_original` TEXT, `group_profile_pic_thumbnail` TEXT, `group_user_id` TEXT, `group_account_id` TEXT, `group_join_type` TEXT, `group_feed_create_scope` TEXT, `group_join_status` TEXT, `group_description` TEXT, `group_pins` TEXT, `group_group_type` TEXT, `group_share_link` TEXT, `event_id` TEXT, `event_temp_id` TEXT, `event_seq_id` TEXT, `event_type` TEXT, `event_createdAt` TEXT, `event_text` TEXT, `event_postedIn` TEXT, `event_account_id` TEXT, `event_user_checkin_status` TEXT, `event_checkin_enabled` INTEGER, `event_checkin_open` INTEGER, `event_checkin_close` INTEGER, `event_liked_count` INTEGER, `event_comment_count` INTEGER, `event_waiting_list_count` INTEGER, `event_liked` INTEGER, `event_disabled` INTEGER, `event_deleted` INTEGER, `event_tags` TEXT, `event_description` TEXT, `event_end_date` TEXT, `event_going_count` INTEGER, `event_invited` INTEGER, `event_invited_count` INTEGER, `event_is_expired` INTEGER, `event_maybe_count` INTEGER, `event_name` TEXT, `event_privacy` TEXT, `event_start_date` TEXT, `event_website` TEXT, `event_status` TEXT, `event_eventId` TEXT, `event_pins` TEXT, `event_images` TEXT, `event_user__id` TEXT, `event_user_cover_pic` TEXT, `event_user_designations` TEXT, `event_user_following` INTEGER, `event_user_gender` TEXT, `event_user_name` TEXT, `event_user_pic_color` TEXT, `event_user_profile_pic_original` TEXT, `event_user_profile_pic_thumbnail` TEXT, `event_user_admin` INTEGER, `event_user_template` INTEGER, `event_user_deletedUser` INTEGER, `event_event_location_address` TEXT, `event_event_location_name` TEXT, `event_event_location_latitude` REAL, `event_event_location_longitude` REAL, `event_event_location_timezone` TEXT, `event_type_name` TEXT, `event_type_type` TEXT, `event_type__id` TEXT, `event_location_address` TEXT, `event_location_name` TEXT, `event_location_latitude` REAL, `event_location_longitude` REAL, `event_location_timezone` TEXT, `eventsdashboard_fully_attended` INTEGER, `eventsdashboard_not_attended` INTEGER, `eventsdashboard_partially_attended` INTEGER, PRIMARY KEY(`sourceType`, `id`))");
                // myDayTable keeps one NOT NULL value per accountId. Writing a second value for
                // the same account conflicts on the key unless the insert replaces the existing
                // row.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `myDayTable` (`accountId` TEXT NOT NULL, `value` TEXT NOT NULL, PRIMARY KEY(`accountId`))");
                // room_master_table is Room's own bookkeeping table. dropAllTables, clearAllTables
                // and the invalidation tracker do not list it, so its row survives those
                // operations.
                _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // Writes the schema identity hash into the single row with id 42. INSERT OR
                // REPLACE overwrites that row if it already exists, so running createAllTables
                // again after a destructive drop still leaves exactly one row. The literal must
                // match the first hash passed to RoomOpenHelper below, because Room compares the
                // two to detect a schema mismatch.
                _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '2be80cf2722fade9282c732a9020d5ee')");
            }

            // Room calls this when it falls back to a destructive migration, and then rebuilds the
            // tables through createAllTables. Every data table is dropped with IF EXISTS, so a
            // table that is missing is skipped without error. All rows stored in these tables are
            // lost, while room_master_table is kept.
            @Override
            public void dropAllTables(SupportSQLiteDatabase _db) {
                _db.execSQL("DROP TABLE IF EXISTS `feeds_wall`");
                _db.execSQL("DROP TABLE IF EXISTS `channels`");
                _db.execSQL("DROP TABLE IF EXISTS `userProfile`");
                // mail_inbox is dropped before thread_message, the table holding the foreign key
                // to it. With foreign keys on, SQLite runs an implicit delete before dropping a
                // table, so the ON DELETE CASCADE removes the dependent messages first, and
                // thread_message is then dropped.
                _db.execSQL("DROP TABLE IF EXISTS `mail_inbox`");
                _db.execSQL("DROP TABLE IF EXISTS `groups`");
                _db.execSQL("DROP TABLE IF EXISTS `Dashboards`");
                _db.execSQL("DROP TABLE IF EXISTS `events`");
                _db.execSQL("DROP TABLE IF EXISTS `thread_message`");
                _db.execSQL("DROP TABLE IF EXISTS `other_post`");
                _db.execSQL("DROP TABLE IF EXISTS `myDayTable`");
                // Once the tables are gone, each registered callback receives
                // onDestructiveMigration with the same connection, in list order. The null check
                // skips the loop when no callback list was set.
                if (CalronoDBTools_Impl.this.mCallbacks != null) {
                    // The size is read once before the loop, so the loop visits exactly the
                    // callbacks that were in the list when it started.
                    for (int _i = 0, _size = CalronoDBTools_Impl.this.mCallbacks.size(); _i < _size; _i++) {
                        ((RoomDatabase.Callback) CalronoDBTools_Impl.this.mCallbacks.get(_i)).onDestructiveMigration(_db);
                    }
                }
            }

            // Room calls this after createAllTables has built a new database. It only forwards the
            // event to the registered callbacks, so any starting data they insert goes into tables
            // that already exist.
            @Override
            public void onCreate(SupportSQLiteDatabase _db) {
                // Callbacks are notified in list order, and the null check covers a database built
                // without any callback list.
                if (CalronoDBTools_Impl.this.mCallbacks != null) {
                    for (int _i = 0, _size = CalronoDBTools_Impl.this.mCallbacks.size(); _i < _size; _i++) {
                        ((RoomDatabase.Callback) CalronoDBTools_Impl.this.mCallbacks.get(_i)).onCreate(_db);
                    }
                }
            }

            // Runs each time the file is opened, after any creation or migration step. The steps
            // are ordered so that callbacks receive a connection that is already stored, has
            // foreign keys enabled and has the tracker set up.
            @Override
            public void onOpen(SupportSQLiteDatabase _db) {
                // Stores the live connection on the database object, so the inherited database
                // machinery and the DAOs run against this handle. This happens before the
                // callbacks below so that they can already use the database object.
                CalronoDBTools_Impl.this.mDatabase = _db;
                // SQLite starts every connection with foreign key enforcement off, so it is turned
                // on at each open. Without this, deleting a mail_inbox row would not cascade, and
                // its thread_message rows would stay behind pointing at a missing parent.
                _db.execSQL("PRAGMA foreign_keys = ON");
                // Prepares the tracker built by createInvalidationTracker on this connection, so
                // that later writes to the ten listed tables can be reported to observers.
                CalronoDBTools_Impl.this.internalInitInvalidationTracker(_db);
                // User callbacks are notified only after the connection is stored, foreign keys
                // are on and the tracker is prepared.
                if (CalronoDBTools_Impl.this.mCallbacks != null) {
                    for (int _i = 0, _size = CalronoDBTools_Impl.this.mCallbacks.size(); _i < _size; _i++) {
                        ((RoomDatabase.Callback) CalronoDBTools_Impl.this.mCallbacks.get(_i)).onOpen(_db);
                    }
                }
            }

            // Hook that Room runs before applying migration steps to an older file. Its
            // counterpart onPostMigrate, further down, does nothing.
            @Override
            public void onPreMigrate(SupportSQLiteDatabase _db) {
                // Removes Room's FTS content-sync triggers from the file before migration steps
                // change its tables.
                DBUtil.dropFtsSyncTriggers(_db);
            }

            // Compares every table on disk with the schema the entities expect.
            @Override
            public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
                // Builds the expected layout of each table as a TableInfo and compares it with
                // TableInfo.read on the live file, one table at a time in creation order. The
                // first mismatch returns a failed result, and the tables after it are not checked.
                // Success is returned only when all ten tables match. For feeds_wall the map
                // capacity, 187, equals the number of column entries added below.
                final HashMap<String, TableInfo.Column> _columnsFeedsWall = new HashMap<String, TableInfo.Column>(187);
                // Each Column takes the name, the declared SQL type, a not-null flag, the column's
                // position in the primary key (0 when it is not part of the key) and a default
                // value. The default is null because no column declares one. temp is nullable and
                // outside the key.
                _columnsFeedsWall.put("temp", new TableInfo.Column("temp", "TEXT", false, 0, null, 1));
                // id is the whole primary key of feeds_wall, so its position is 1 and its not-null
                // flag is set. This matches PRIMARY KEY(`id`) and the NOT NULL in the CREATE
                // statement.
                _columnsFeedsWall.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, 1));
                _columnsFeedsWall.put("temp_id", new TableInfo.Column("temp_id", "TEXT", false, 0, null, 1));
                _columnsFeedsWall.put("seq_id", new TableInfo.Column("seq_id", "TEXT", false, 0, null, 1));
                _columnsFeedsWall.put("type", new TableInfo.Column("type", "TEXT", false, 0, null, 1));
                _columnsFeedsWall.put("createdAt", new TableInfo.Column("createdAt", "TEXT", false, 0, null, 1));
                _columnsFeedsWall.put("text", new TableInfo.Column("text", "TEXT", false, 0, null, 1));
                _columnsFeedsWall.put("postedIn", new TableInfo.Column("postedIn", "TEXT", false, 0, null, 1));
                _columnsFeedsWall.put("account_id", new TableInfo.Column("account_id", "TEXT", false, 0, null, 1));
                // Counters such as liked_count are NOT NULL INTEGER columns, so every row must
                // carry a number. Inserting null for a missing count would violate the constraint,
                // so the inserting code has to write 0 instead.
                _columnsFeedsWall.put("liked_count", new TableInfo.Column("liked_count", "INTEGER", true, 0, null, 1));
                _columnsFeedsWall.put("comment_count", new TableInfo.Column("comment_count", "INTEGER", true, 0, null, 1));
                _columnsFeedsWall.put("share_link", new TableInfo.Column("share_link", "TEXT", false, 0, null, 1));
                _columnsFeedsWall.put("liked", new TableInfo.Column("liked", "INTEGER", true, 0, null, 1));
                _columnsFeedsWall.put("disabled", new TableInfo.Column("disabled", "INTEGER", true, 0, null, 1));
                _columnsFeedsWall.put("deleted", new TableInfo.Column("deleted", "INTEGER", true, 0, null, 1));
                _columnsFeedsWall.put("hideOnHome", new TableInfo.Column("hideOnHome", "INTEGER", true, 0, null, 1));
                _columnsFeedsWall.put("images", new TableInfo.Column("images", "TEXT", false, 0, null, 1));
                _columnsFeedsWall.put("tags", new TableInfo.Column("tags", "TEXT", false, 0, null, 1));
                _columnsFeedsWall.put("docs", new TableInfo.Column("docs", "TEXT", false, 0, null, 1));
                _columnsFeedsWall.put("pins", new TableInfo.Column("pins", "TEXT", false, 0, null, 1));
                _columnsFeedsWall.put("videos", new TableInfo.Column("videos", "TEXT", false, 0, null, 1));
                _columnsFeedsWall.put("description", new TableInfo.Column("description", "TEXT", false, 0, null, 1));
                // end_date is an INTEGER at the top level, while the embedded event_end_date
                // further down is TEXT. The two date columns hold values of different types and
                // cannot be compared directly in queries.
                _columnsFeedsWall.put("end_date", new TableInfo.Column("end_date", "INTEGER", false, 0, null, 1));
                _columnsFeedsWall.put("going_count", new TableInfo.Column("going_count", "INTEGER", true, 0, null, 1));
                _columnsFeedsWall.put("not_going_count", new TableInfo.Column("not_going_count", "INTEGER", true, 0, null, 1));
                _columnsFeedsWall.put("invited", new TableInfo.Column("invited", "INTEGER", true, 0, null, 1));
                _columnsFeedsWall.put("canceled", new TableInfo.Column("canceled", "INTEGER", true, 0, null, 1));
                _columnsFeedsWall.put("checkin_enabled", new TableInfo.Column("checkin_enabled", "INTEGER", true, 0, null, 1));
                _columnsFeedsWall.put("invited_count", new TableInfo.Column("invited_count", "INTEGER", true, 0, null, 1));
                _columnsFeedsWall.put("is_expired", new TableInfo.Column("is_expired", "INTEGER", true, 0, null, 1));
                // channelId and groupId are plain nullable id columns. They are separate from
                // channel_id and group_id, which sit inside the embedded channel_ and group_
                // groups further down.
                _columnsFeedsWall.put("channelId", new TableInfo.Column("channelId", "TEXT", false, 0, null, 1));
                _columnsFeedsWall.put("groupId", new TableInfo.Column("groupId", "TEXT", false, 0, null, 1));
                _columnsFeedsWall.put("seat_limit_enabled", new TableInfo.Column("seat_limit_enabled", "INTEGER", true, 0, null, 1));
                _columnsFeedsWall.put("seat_limit", new TableInfo.Column("seat_limit", "INTEGER", true, 0, null, 1));
                _columnsFeedsWall.put("waiting_list_count", new TableInfo.Column("waiting_list_count", "INTEGER", true, 0, null, 1));
                _columnsFeedsWall.put("checkin_open", new TableInfo.Column("checkin_open", "INTEGER", true, 0, null, 1));
                _columnsFeedsWall.put("checkin_close", new TableInfo.Column("checkin_close", "INTEGER", true, 0, null, 1));
                _columnsFeedsWall.put("maybe_count", new TableInfo.Column("maybe_count", "INTEGER", true, 0, null, 1));
                _columnsFeedsWall.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, 1));
                _columnsFeedsWall.put("privacy", new TableInfo.Column("privacy", "TEXT", false, 0, null, 1));
                _columnsFeedsWall.put("start_date", new TableInfo.Column("start_date", "TEXT", false, 0, null, 1));
                _columnsFeedsWall.put("website", new TableInfo.Column("website", "TEXT", false, 0, null, 1));
                // Besides id, status and user_checkin_status are the only NOT NULL TEXT columns in
                // this table, so every row needs a non-null string for both.
                _columnsFeedsWall.put("status", new TableInfo.Column("status", "TEXT", true, 0, null, 1));
                _columnsFeedsWall.put("user_checkin_status", new TableInfo.Column("user_checkin_status", "TEXT", true, 0, null, 1));
                _columnsFeedsWall.put("attendance_open", new TableInfo.Column("attendance_open", "INTEGER", false, 0, null, 1));
                _columnsFeedsWall.put("attendance_close", new TableInfo.Column("attendance_close", "INTEGER", false, 0, null, 1));
                _columnsFeedsWall.put("attendance_enabled", new TableInfo.Column("attendance_enabled", "INTEGER", true, 0, null, 1));
                _columnsFeedsWall.put("attendance_owners", new TableInfo.Column("attendance_owners", "TEXT", false, 0, null, 1));
                _columnsFeedsWall.put("attendance_statuses", new TableInfo.Column("attendance_statuses", "TEXT", false, 0, null, 1));
                _columnsFeedsWall.put("can_vote", new TableInfo.Column("can_vote", "INTEGER", true, 0, null, 1));
                _columnsFeedsWall.put("expire_schedule_id", new TableInfo.Column("expire_schedule_id", "TEXT", false, 0, null, 1));
                _columnsFeedsWall.put("options", new TableInfo.Column("options", "TEXT", false, 0, null, 1));
                _columnsFeedsWall.put("question", new TableInfo.Column("question", "TEXT", false, 0, null, 1));
                _columnsFeedsWall.put("reminder_schedule_id", new TableInfo.Column("reminder_schedule_id", "TEXT", false, 0, null, 1));
                _columnsFeedsWall.put("time_left", new TableInfo.Column("time_left", "TEXT", false, 0, null, 1));
                // total_votes, end_date and the two attendance times are nullable INTEGERs, unlike
                // the NOT NULL counters around them, so reads can return null for these columns.
                _columnsFeedsWall.put("total_votes", new TableInfo.Column("total_votes", "INTEGER", false, 0, null, 1));
                _columnsFeedsWall.put("voted", new TableInfo.Column("voted", "INTEGER", true, 0, null, 1));
                _columnsFeedsWall.put("animated", new TableInfo.Column("animated", "INTEGER", true, 0, null, 1));
                _columnsFeedsWall.put("source", new TableInfo.Column("source", "TEXT", false, 0, null, 1));
                _columnsFeedsWall.put("allow_multiple_options", new TableInfo.Column("allow_multiple_options", "INTEGER", true, 0, null, 1));
                _columnsFeedsWall.put("multiple_option_selected", new TableInfo.Column("multiple_option_selected", "INTEGER", true, 0, null, 1));
                // From here the user_ columns hold a flattened user object. All of them are
                // nullable, so a post with no user leaves every one of them null.
                _columnsFeedsWall.put("user__id", new TableInfo.Column("user__id", "TEXT", false, 0, null, 1));
                _columnsFeedsWall.put("user_cover_pic", new TableInfo.Column("user_cover_pic", "TEXT", false, 0, null, 1));
                _columnsFeedsWall.put("user_designations", new TableInfo.Column("user_designations", "TEXT", false, 0, null, 1));
                _columnsFeedsWall.put("user_following", new TableInfo.Column("user_following", "INTEGER", false, 0, null, 1));
                _columnsFeedsWall.put("user_gender", new TableInfo.Column("user_gender", "TEXT", false, 0, null, 1));
                _columnsFeedsWall.put("user_name", new TableInfo.Column("user_name", "TEXT", false, 0, null, 1));
                _columnsFeedsWall.put("user_pic_color", new TableInfo.Column("user_pic_color", "TEXT", false, 0, null, 1));
                _columnsFeedsWall.put("user_profile_pic_original", new TableInfo.Column("user_profile_pic_original", "TEXT", false, 0, null, 1));
                _columnsFeedsWall.put("user_profile_pic_thumbnail", new TableInfo.Column("user_profile_pic_thumbnail", "TEXT", false, 0, null, 1));
                _columnsFeedsWall.put("user_admin", new TableInfo.Column("user_admin", "INTEGER", false, 0, null, 1));
                _columnsFeedsWall.put("user_template", new TableInfo.Column("user_template", "INTEGER", false, 0, null, 1));
                _columnsFeedsWall.put("user_deletedUser", new TableInfo.Column("user_deletedUser", "INTEGER", false, 0, null, 1));
                _columnsFeedsWall.put("post_link_url", new TableInfo.Column("post_link_url", "TEXT", false, 0, null, 1));
                _columnsFeedsWall.put("post_link_root_url", new TableInfo.Column("post_link_root_url", "TEXT", false, 0, null, 1));
                _columnsFeedsWall.put("post_link_title", new TableInfo.Column("post_link_title", "TEXT", false, 0, null, 1));
                _columnsFeedsWall.put("post_link_description", new TableInfo.Column("post_link_description", "TEXT", false, 0, null, 1));
                _columnsFeedsWall.put("post_link_image", new TableInfo.Column("post_link_image", "TEXT", false, 0, null, 1));
                // The channel_ columns flatten a channel object. channel_admin is nullable here,
                // whereas admin in the channels table is NOT NULL, so a value copied from this
                // group into that table must not be null.
                _columnsFeedsWall.put("channel_id", new TableInfo.Column("channel_id", "TEXT", false, 0, null, 1));
                _columnsFeedsWall.put("channel_admin", new TableInfo.Column("channel_admin", "INTEGER", false, 0, null, 1));
                _columnsFeedsWall.put("channel_admin_count", new TableInfo.Column("channel_admin_count", "INTEGER", false, 0, null, 1));
                _columnsFeedsWall.put("channel_category", new TableInfo.Column("channel_category", "TEXT", false, 0, null, 1));
                _columnsFeedsWall.put("channel_cover_pic_id", new TableInfo.Column("channel_cover_pic_id", "INTEGER", false, 0, null, 1));
                _columnsFeedsWall.put("channel_followers", new TableInfo.Column("channel_followers", "INTEGER", false, 0, null, 1));
                _columnsFeedsWall.put("channel_following", new TableInfo.Column("channel_following", "INTEGER", false, 0, null, 1));
                _columnsFeedsWall.put("channel_hashtag", new TableInfo.Column("channel_hashtag", "TEXT", false, 0, null, 1));
                _columnsFeedsWall.put("channel_name", new TableInfo.Column("channel_name", "TEXT", false, 0, null, 1));
                _columnsFeedsWall.put("channel_share_link", new TableInfo.Column("channel_share_link", "TEXT", false, 0, null, 1));
                _columnsFeedsWall.put("channel_pic_color", new TableInfo.Column("channel_pic_color", "TEXT", false, 0, null, 1));
                _columnsFeedsWall.put("channel_privacy", new TableInfo.Column("channel_privacy", "TEXT", false, 0, null, 1));
                _columnsFeedsWall.put("channel_type", new TableInfo.Column("channel_type", "TEXT", false, 0, null, 1));
                _columnsFeedsWall.put("channel_user_id", new TableInfo.Column("channel_user_id", "TEXT", false, 0, null, 1));
                _columnsFeedsWall.put("channel_cover_pic", new TableInfo.Column("channel_cover_pic", "TEXT", false, 0, null, 1));
                _columnsFeedsWall.put("channel_seq_id", new TableInfo.Column("channel_seq_id", "TEXT", false, 0, null, 1));
                _columnsFeedsWall.put("channel_description", new TableInfo.Column("channel_description", "TEXT", false, 0, null, 1));
                _columnsFeedsWall.put("channel_profile_pic_original", new TableInfo.Column("channel_profile_pic_original", "TEXT", false, 0, null, 1));
                _columnsFeedsWall.put("channel_profile_pic_thumbnail", new TableInfo.Column("channel_profile_pic_thumbnail", "TEXT", false, 0, null, 1));
                _columnsFeedsWall.put("channel_pins", new TableInfo.Column("channel_pins", "TEXT", false, 0, null, 1));
                _columnsFeedsWall.put("channel_follower_data", new TableInfo.Column("channel_follower_data", "TEXT", false, 0, null, 1));
                _columnsFeedsWall.put("channel_sourceType", new TableInfo.Column("channel_sourceType", "TEXT", false, 0, null, 1));
                _columnsFeedsWall.put("channel_account_id", new TableInfo.Column("channel_account_id", "TEXT", false, 0, null, 1));
                // The group_ columns flatten a group object in the same way. group_member_count
                // corresponds to member_count in the groups table.
                _columnsFeedsWall.put("group_id", new TableInfo.Column("group_id", "TEXT", false, 0, null, 1));
                _columnsFeedsWall.put("group_admin", new TableInfo.Column("group_admin", "INTEGER", false, 0, null, 1));
                _columnsFeedsWall.put("group_admin_count", new TableInfo.Column("group_admin_count", "INTEGER", false, 0, null, 1));
                _columnsFeedsWall.put("group_category", new TableInfo.Column("group_category", "TEXT", false, 0, null, 1));
                _columnsFeedsWall.put("group_cover_pic_id", new TableInfo.Column("group_cover_pic_id", "INTEGER", false, 0, null, 1));
                _columnsFeedsWall.put("group_member_count", new TableInfo.Column("group_member_count", "INTEGER", false, 0, null, 1));
                _columnsFeedsWall.put("group_following", new TableInfo.Column("group_following", "INTEGER", false, 0, null, 1));
                _columnsFeedsWall.put("group_hashtag", new TableInfo.Column("group_hashtag", "TEXT", false, 0, null, 1));
                _columnsFeedsWall.put("group_name", new TableInfo.Column("group_name", "TEXT", false, 0, null, 1));
                _columnsFeedsWall.put("group_pic_color", new TableInfo.Column("group_pic_color", "TEXT", false, 0, null, 1));
                _columnsFeedsWall.put("group_privacy", new TableInfo.Column("group_privacy", "TEXT", false, 0, null, 1));
                _columnsFeedsWall.put("group_type", new TableInfo.Column("group_type", "TEXT", false, 0, null, 1));
                _columnsFeedsWall.put("group_seq_id", new TableInfo.Column("group_seq_id", "TEXT", false, 0, null, 1));
                _columnsFeedsWall.put("group_profile_pic_original", new TableInfo.Column("group_profile_pic_original", "TEXT", false, 0, null, 1));
                _columnsFeedsWall.put("group_profile_pic_thumbnail", new TableInfo.Column("group_profile_pic_thumbnail", "TEXT", false, 0, null, 1));
                _columnsFeedsWall.put("group_user_id", new TableInfo.Column("group_user_id", "TEXT", false, 0, null, 1));
                _columnsFeedsWall.put("group_account_id", new TableInfo.Column("group_account_id", "TEXT", false, 0, null, 1));
                _columnsFeedsWall.put("group_join_type", new TableInfo.Column("group_join_type", "TEXT", false, 0, null, 1));
                _columnsFeedsWall.put("group_feed_create_scope", new TableInfo.Column("group_feed_create_scope", "TEXT", false, 0, null, 1));
                _columnsFeedsWall.put("group_join_status", new TableInfo.Column("group_join_status", "TEXT", false, 0, null, 1));
                _columnsFeedsWall.put("group_description", new TableInfo.Column("group_description", "TEXT", false, 0, null, 1));
                _columnsFeedsWall.put("group_pins", new TableInfo.Column("group_pins", "TEXT", false, 0, null, 1));
                _columnsFeedsWall.put("group_group_type", new TableInfo.Column("group_group_type", "TEXT", false, 0, null, 1));
                _columnsFeedsWall.put("group_share_link", new TableInfo.Column("group_share_link", "TEXT", false, 0, null, 1));
                // The event_ columns hold a nested event. Even its counters, such as
                // event_liked_count, are nullable, unlike the top-level counters of the post
                // itself.
                _columnsFeedsWall.put("event_id", new TableInfo.Column("event_id", "TEXT", false, 0, null, 1));
                _columnsFeedsWall.put("event_temp_id", new TableInfo.Column("event_temp_id", "TEXT", false, 0, null, 1));
                _columnsFeedsWall.put("event_seq_id", new TableInfo.Column("event_seq_id", "TEXT", false, 0, null, 1));
                _columnsFeedsWall.put("event_type", new TableInfo.Column("event_type", "TEXT", false, 0, null, 1));
                _columnsFeedsWall.put("event_createdAt", new TableInfo.Column("event_createdAt", "TEXT", false, 0, null, 1));
                _columnsFeedsWall.put("event_text", new TableInfo.Column("event_text", "TEXT", false, 0, null, 1));
                _columnsFeedsWall.put("event_postedIn", new TableInfo.Column("event_postedIn", "TEXT", false, 0, null, 1));
                _columnsFeedsWall.put("event_account_id", new TableInfo.Column("event_account_id", "TEXT", false, 0, null, 1));
                _columnsFeedsWall.put("event_user_checkin_status", new TableInfo.Column("event_user_checkin_status", "TEXT", false, 0, null, 1));
                _columnsFeedsWall.put("event_checkin_enabled", new TableInfo.Column("event_checkin_enabled", "INTEGER", false, 0, null, 1));
                _columnsFeedsWall.put("event_checkin_open", new TableInfo.Column("event_checkin_open", "INTEGER", false, 0, null, 1));
                _columnsFeedsWall.put("event_checkin_close", new TableInfo.Column("event_checkin_close", "INTEGER", false, 0, null, 1));
                _columnsFeedsWall.put("event_liked_count", new TableInfo.Column("event_liked_count", "INTEGER", false, 0, null, 1));
                _columnsFeedsWall.put("event_comment_count", new TableInfo.Column("event_comment_count", "INTEGER", false, 0, null, 1));
                _columnsFeedsWall.put("event_waiting_list_count", new TableInfo.Column("event_waiting_list_count", "INTEGER", false, 0, null, 1));
                _columnsFeedsWall.put("event_liked", new TableInfo.Column("event_liked", "INTEGER", false, 0, null, 1));
                _columnsFeedsWall.put("event_disabled", new TableInfo.Column("event_disabled", "INTEGER", false, 0, null, 1));
                _columnsFeedsWall.put("event_deleted", new TableInfo.Column("event_deleted", "INTEGER", false, 0, null, 1));
                _columnsFeedsWall.put("event_tags", new TableInfo.Column("event_tags", "TEXT", false, 0, null, 1));
                _columnsFeedsWall.put("event_description", new TableInfo.Column("event_description", "TEXT", false, 0, null, 1));
                _columnsFeedsWall.put("event_end_date", new TableInfo.Column("event_end_date", "TEXT", false, 0, null, 1));
                _columnsFeedsWall.put("event_going_count", new TableInfo.Column("event_going_count", "INTEGER", false, 0, null, 1));
                _columnsFeedsWall.put("event_invited", new TableInfo.Column("event_invited", "INTEGER", false, 0, null, 1));
                _columnsFeedsWall.put("event_invited_count", new TableInfo.Column("event_invited_count", "INTEGER", false, 0, null, 1));
                _columnsFeedsWall.put("event_is_expired", new TableInfo.Column("event_is_expired", "INTEGER", false, 0, null, 1));
                _columnsFeedsWall.put("event_maybe_count", new TableInfo.Column("event_maybe_count", "INTEGER", false, 0, null, 1));
                _columnsFeedsWall.put("event_name", new TableInfo.Column("event_name", "TEXT", false, 0, null, 1));
                _columnsFeedsWall.put("event_privacy", new TableInfo.Column("event_privacy", "TEXT", false, 0, null, 1));
                _columnsFeedsWall.put("event_start_date", new TableInfo.Column("event_start_date", "TEXT", false, 0, null, 1));
                _columnsFeedsWall.put("event_website", new TableInfo.Column("event_website", "TEXT", false, 0, null, 1));
                _columnsFeedsWall.put("event_status", new TableInfo.Column("event_status", "TEXT", false, 0, null, 1));
                _columnsFeedsWall.put("event_eventId", new TableInfo.Column("event_eventId", "TEXT", false, 0, null, 1));
                _columnsFeedsWall.put("event_pins", new TableInfo.Column("event_pins", "TEXT", false, 0, null, 1));
                _columnsFeedsWall.put("event_images", new TableInfo.Column("event_images", "TEXT", false, 0, null, 1));
                _columnsFeedsWall.put("event_user__id", new TableInfo.Column("event_user__id", "TEXT", false, 0, null, 1));
                _columnsFeedsWall.put("event_user_cover_pic", new TableInfo.Column("event_user_cover_pic", "TEXT", false, 0, null, 1));
                _columnsFeedsWall.put("event_user_designations", new TableInfo.Column("event_user_designations", "TEXT", false, 0, null, 1));
                _columnsFeedsWall.put("event_user_following", new TableInfo.Column("event_user_following", "INTEGER", false, 0, null, 1));
                _columnsFeedsWall.put("event_user_gender", new TableInfo.Column("event_user_gender", "TEXT", false, 0, null, 1));
                _columnsFeedsWall.put("event_user_name", new TableInfo.Column("event_user_name", "TEXT", false, 0, null, 1));
                _columnsFeedsWall.put("event_user_pic_color", new TableInfo.Column("event_user_pic_color", "TEXT", false, 0, null, 1));
                _columnsFeedsWall.put("event_user_profile_pic_original", new TableInfo.Column("event_user_profile_pic_original", "TEXT", false, 0, null, 1));
                _columnsFeedsWall.put("event_user_profile_pic_thumbnail", new TableInfo.Column("event_user_profile_pic_thumbnail", "TEXT", false, 0, null, 1));
                _columnsFeedsWall.put("event_user_admin", new TableInfo.Column("event_user_admin", "INTEGER", false, 0, null, 1));
                _columnsFeedsWall.put("event_user_template", new TableInfo.Column("event_user_template", "INTEGER", false, 0, null, 1));
                _columnsFeedsWall.put("event_user_deletedUser", new TableInfo.Column("event_user_deletedUser", "INTEGER", false, 0, null, 1));
                _columnsFeedsWall.put("event_event_location_address", new TableInfo.Column("event_event_location_address", "TEXT", false, 0, null, 1));
                _columnsFeedsWall.put("event_event_location_name", new TableInfo.Column("event_event_location_name", "TEXT", false, 0, null, 1));
                // Latitude and longitude are the only REAL columns in this table. The location
                // appears twice, once under event_event_location_ and once under event_location_,
                // as two independent column groups.
                _columnsFeedsWall.put("event_event_location_latitude", new TableInfo.Column("event_event_location_latitude", "REAL", false, 0, null, 1));
                _columnsFeedsWall.put("event_event_location_longitude", new TableInfo.Column("event_event_location_longitude", "REAL", false, 0, null, 1));
                _columnsFeedsWall.put("event_event_location_timezone", new TableInfo.Column("event_event_location_timezone", "TEXT", false, 0, null, 1));
                _columnsFeedsWall.put("event_type_name", new TableInfo.Column("event_type_name", "TEXT", false, 0, null, 1));
                _columnsFeedsWall.put("event_type_type", new TableInfo.Column("event_type_type", "TEXT", false, 0, null, 1));
                _columnsFeedsWall.put("event_type__id", new TableInfo.Column("event_type__id", "TEXT", false, 0, null, 1));
                _columnsFeedsWall.put("event_location_address", new TableInfo.Column("event_location_address", "TEXT", false, 0, null, 1));
                _columnsFeedsWall.put("event_location_name", new TableInfo.Column("event_location_name", "TEXT", false, 0, null, 1));
                _columnsFeedsWall.put("event_location_latitude", new TableInfo.Column("event_location_latitude", "REAL", false, 0, null, 1));
                _columnsFeedsWall.put("event_location_longitude", new TableInfo.Column("event_location_longitude", "REAL", false, 0, null, 1));
                _columnsFeedsWall.put("event_location_timezone", new TableInfo.Column("event_location_timezone", "TEXT", false, 0, null, 1));
                // The three eventsdashboard_ counts are nullable INTEGERs and are the last of the
                // 187 entries the map was sized for.
                _columnsFeedsWall.put("eventsdashboard_fully_attended", new TableInfo.Column("eventsdashboard_fully_attended", "INTEGER", false, 0, null, 1));
                _columnsFeedsWall.put("eventsdashboard_not_attended", new TableInfo.Column("eventsdashboard_not_attended", "INTEGER", false, 0, null, 1));
                _columnsFeedsWall.put("eventsdashboard_partially_attended", new TableInfo.Column("eventsdashboard_partially_attended", "INTEGER", false, 0, null, 1));
                // feeds_wall declares no foreign keys, so the expected set is empty. A foreign key
                // found on disk would make the comparison fail.
                final HashSet<ForeignKey> _foreignKeysFeedsWall = new HashSet<ForeignKey>(0);
                // The expected index set is also empty, since the CREATE statement defines no
                // index apart from the primary key.
                final HashSet<Index> _indicesFeedsWall = new HashSet<Index>(0);
                // Combines the expected name, columns, foreign keys and indices into one
                // description for comparison.
                final TableInfo _infoFeedsWall = new TableInfo("feeds_wall", _columnsFeedsWall, _foreignKeysFeedsWall, _indicesFeedsWall);
                // Reads the current layout of feeds_wall from the open file. If the table is
                // missing, the description read back has no columns and cannot equal the expected
                // one.
                final TableInfo _existingFeedsWall = TableInfo.read(_db, "feeds_wall");
                // equals compares the table name, the description of each column and the foreign
                // keys. A single difference, such as one column's NOT NULL flag, is enough to
                // fail.
                if (!_infoFeedsWall.equals(_existingFeedsWall)) {
                    // The message names the table and its entity class and prints both
                    // descriptions, so the differing column can be found by comparing the Expected
                    // and Found parts.
                    return new RoomOpenHelper.ValidationResult(false, "feeds_wall(mobi.calrono.app.feedsV2.models.Feeds).\n"
                            + " Expected:\n" + _infoFeedsWall + "\n"
                            + " Found:\n" + _existingFeedsWall);
                }
                // channels is expected to have 23 columns, which is also the map capacity.
                final HashMap<String, TableInfo.Column> _columnsChannels = new HashMap<String, TableInfo.Column>(23);
                // id alone forms the primary key, at position 1.
                _columnsChannels.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, 1));
                _columnsChannels.put("admin", new TableInfo.Column("admin", "INTEGER", true, 0, null, 1));
                _columnsChannels.put("admin_count", new TableInfo.Column("admin_count", "INTEGER", false, 0, null, 1));
                _columnsChannels.put("category", new TableInfo.Column("category", "TEXT", false, 0, null, 1));
                _columnsChannels.put("cover_pic_id", new TableInfo.Column("cover_pic_id", "INTEGER", false, 0, null, 1));
                _columnsChannels.put("followers", new TableInfo.Column("followers", "INTEGER", false, 0, null, 1));
                _columnsChannels.put("following", new TableInfo.Column("following", "INTEGER", false, 0, null, 1));
                _columnsChannels.put("hashtag", new TableInfo.Column("hashtag", "TEXT", false, 0, null, 1));
                _columnsChannels.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, 1));
                _columnsChannels.put("share_link", new TableInfo.Column("share_link", "TEXT", false, 0, null, 1));
                _columnsChannels.put("pic_color", new TableInfo.Column("pic_color", "TEXT", false, 0, null, 1));
                _columnsChannels.put("privacy", new TableInfo.Column("privacy", "TEXT", false, 0, null, 1));
                _columnsChannels.put("type", new TableInfo.Column("type", "TEXT", false, 0, null, 1));
                _columnsChannels.put("user_id", new TableInfo.Column("user_id", "TEXT", false, 0, null, 1));
                _columnsChannels.put("cover_pic", new TableInfo.Column("cover_pic", "TEXT", false, 0, null, 1));
                _columnsChannels.put("seq_id", new TableInfo.Column("seq_id", "TEXT", false, 0, null, 1));
                _columnsChannels.put("description", new TableInfo.Column("description", "TEXT", false, 0, null, 1));
                _columnsChannels.put("profile_pic_original", new TableInfo.Column("profile_pic_original", "TEXT", false, 0, null, 1));
                _columnsChannels.put("profile_pic_thumbnail", new TableInfo.Column("profile_pic_thumbnail", "TEXT", false, 0, null, 1));
                _columnsChannels.put("pins", new TableInfo.Column("pins", "TEXT", false, 0, null, 1));
                _columnsChannels.put("follower_data", new TableInfo.Column("follower_data", "TEXT", false, 0, null, 1));
                // sourceType is NOT NULL but outside the key (position 0). Two channels with the
                // same id therefore conflict even when their sourceType values differ.
                _columnsChannels.put("sourceType", new TableInfo.Column("sourceType", "TEXT", true, 0, null, 1));
                _columnsChannels.put("account_id", new TableInfo.Column("account_id", "TEXT", false, 0, null, 1));
                final HashSet<ForeignKey> _foreignKeysChannels = new HashSet<ForeignKey>(0);
                final HashSet<Index> _indicesChannels = new HashSet<Index>(0);
                final TableInfo _infoChannels = new TableInfo("channels", _columnsChannels, _foreignKeysChannels, _indicesChannels);
                final TableInfo _existingChannels = TableInfo.read(_db, "channels");
                // A mismatch stops validation here, and the message names the channels entity.
                if (!_infoChannels.equals(_existingChannels)) {
                    return new RoomOpenHelper.ValidationResult(false, "channels(mobi.calrono.app.feedsV2.models.ChannelModel).\n"
                            + " Expected:\n" + _infoChannels + "\n"
                            + " Found:\n" + _existingChannels);
                }
                // userProfile is expected to have 57 columns, including the four numbered
                // profile_data_field__ slots.
                final HashMap<String, TableInfo.Column> _columnsUserProfile = new HashMap<String, TableInfo.Column>(57);
                // id is the key and the only column with its not-null flag set in this table.
                _columnsUserProfile.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, 1));
                _columnsUserProfile.put("active", new TableInfo.Column("active", "INTEGER", false, 0, null, 1));
                _columnsUserProfile.put("cover_pic", new TableInfo.Column("cover_pic", "TEXT", false, 0, null, 1));
                _columnsUserProfile.put("designations", new TableInfo.Column("designations", "TEXT", false, 0, null, 1));
                _columnsUserProfile.put("email", new TableInfo.Column("email", "TEXT", false, 0, null, 1));
                _columnsUserProfile.put("bio", new TableInfo.Column("bio", "TEXT", false, 0, null, 1));
                _columnsUserProfile.put("followers", new TableInfo.Column("followers", "INTEGER", false, 0, null, 1));
                _columnsUserProfile.put("following", new TableInfo.Column("following", "INTEGER", false, 0, null, 1));
                _columnsUserProfile.put("following_count", new TableInfo.Column("following_count", "INTEGER", false, 0, null, 1));
                _columnsUserProfile.put("gender", new TableInfo.Column("gender", "TEXT", false, 0, null, 1));
                _columnsUserProfile.put("location", new TableInfo.Column("location", "TEXT", false, 0, null, 1));
                _columnsUserProfile.put("mobile", new TableInfo.Column("mobile", "TEXT", false, 0, null, 1));
                _columnsUserProfile.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, 1));
                _columnsUserProfile.put("pic_color", new TableInfo.Column("pic_color", "TEXT", false, 0, null, 1));
                _columnsUserProfile.put("profile_pic_original", new TableInfo.Column("profile_pic_original", "TEXT", false, 0, null, 1));
                _columnsUserProfile.put("profile_pic_thumbnail", new TableInfo.Column("profile_pic_thumbnail", "TEXT", false, 0, null, 1));
                _columnsUserProfile.put("message_type", new TableInfo.Column("message_type", "TEXT", false, 0, null, 1));
                _columnsUserProfile.put("share_link", new TableInfo.Column("share_link", "TEXT", false, 0, null, 1));
                _columnsUserProfile.put("suggestions", new TableInfo.Column("suggestions", "TEXT", false, 0, null, 1));
                _columnsUserProfile.put("tabs", new TableInfo.Column("tabs", "TEXT", false, 0, null, 1));
                _columnsUserProfile.put("type", new TableInfo.Column("type", "TEXT", false, 0, null, 1));
                _columnsUserProfile.put("completion_percentage", new TableInfo.Column("completion_percentage", "INTEGER", false, 0, null, 1));
                _columnsUserProfile.put("profile_edit_fields", new TableInfo.Column("profile_edit_fields", "TEXT", false, 0, null, 1));
                _columnsUserProfile.put("quick_actions", new TableInfo.Column("quick_actions", "TEXT", false, 0, null, 1));
                _columnsUserProfile.put("profile_data__id", new TableInfo.Column("profile_data__id", "TEXT", false, 0, null, 1));
                _columnsUserProfile.put("profile_data_name", new TableInfo.Column("profile_data_name", "TEXT", false, 0, null, 1));
                // profile_data_template is declared REAL, not INTEGER. The expected type and the
                // CREATE statement must agree on it for validation to pass.
                _columnsUserProfile.put("profile_data_template", new TableInfo.Column("profile_data_template", "REAL", false, 0, null, 1));
                _columnsUserProfile.put("profile_data_enable_bio", new TableInfo.Column("profile_data_enable_bio", "INTEGER", false, 0, null, 1));
                _columnsUserProfile.put("profile_data_cover_pic_editable", new TableInfo.Column("profile_data_cover_pic_editable", "INTEGER", false, 0, null, 1));
                // Slot 0 of the flattened field list consists of _id, dialing_code, lbl, mobile,
                // email, type and value. Slots 1 to 3 repeat the same seven names with their own
                // index.
                _columnsUserProfile.put("profile_data_field__0_id", new TableInfo.Column("profile_data_field__0_id", "TEXT", false, 0, null, 1));
                _columnsUserProfile.put("profile_data_field__0dialing_code", new TableInfo.Column("profile_data_field__0dialing_code", "TEXT", false, 0, null, 1));
                _columnsUserProfile.put("profile_data_field__0lbl", new TableInfo.Column("profile_data_field__0lbl", "TEXT", false, 0, null, 1));
                _columnsUserProfile.put("profile_data_field__0mobile", new TableInfo.Column("profile_data_field__0mobile", "TEXT", false, 0, null, 1));
                _columnsUserProfile.put("profile_data_field__0email", new TableInfo.Column("profile_data_field__0email", "TEXT", false, 0, null, 1));
                _columnsUserProfile.put("profile_data_field__0type", new TableInfo.Column("profile_data_field__0type", "TEXT", false, 0, null, 1));
                _columnsUserProfile.put("profile_data_field__0value", new TableInfo.Column("profile_data_field__0value", "TEXT", false, 0, null, 1));
                _columnsUserProfile.put("profile_data_field__1_id", new TableInfo.Column("profile_data_field__1_id", "TEXT", false, 0, null, 1));
                _columnsUserProfile.put("profile_data_field__1dialing_code", new TableInfo.Column("profile_data_field__1dialing_code", "TEXT", false, 0, null, 1));
                _columnsUserProfile.put("profile_data_field__1lbl", new TableInfo.Column("profile_data_field__1lbl", "TEXT", false, 0, null, 1));
                _columnsUserProfile.put("profile_data_field__1mobile", new TableInfo.Column("profile_data_field__1mobile", "TEXT", false, 0, null, 1));
                _columnsUserProfile.put("profile_data_field__1email", new TableInfo.Column("profile_data_field__1email", "TEXT", false, 0, null, 1));
                _columnsUserProfile.put("profile_data_field__1type", new TableInfo.Column("profile_data_field__1type", "TEXT", false, 0, null, 1));
                _columnsUserProfile.put("profile_data_field__1value", new TableInfo.Column("profile_data_field__1value", "TEXT", false, 0, null, 1));
                _columnsUserProfile.put("profile_data_field__2_id", new TableInfo.Column("profile_data_field__2_id", "TEXT", false, 0, null, 1));
                _columnsUserProfile.put("profile_data_field__2dialing_code", new TableInfo.Column("profile_data_field__2dialing_code", "TEXT", false, 0, null, 1));
                _columnsUserProfile.put("profile_data_field__2lbl", new TableInfo.Column("profile_data_field__2lbl", "TEXT", false, 0, null, 1));
                _columnsUserProfile.put("profile_data_field__2mobile", new TableInfo.Column("profile_data_field__2mobile", "TEXT", false, 0, null, 1));
                _columnsUserProfile.put("profile_data_field__2email", new TableInfo.Column("profile_data_field__2email", "TEXT", false, 0, null, 1));
                _columnsUserProfile.put("profile_data_field__2type", new TableInfo.Column("profile_data_field__2type", "TEXT", false, 0, null, 1));
                _columnsUserProfile.put("profile_data_field__2value", new TableInfo.Column("profile_data_field__2value", "TEXT", false, 0, null, 1));
                _columnsUserProfile.put("profile_data_field__3_id", new TableInfo.Column("profile_data_field__3_id", "TEXT", false, 0, null, 1));
                _columnsUserProfile.put("profile_data_field__3dialing_code", new TableInfo.Column("profile_data_field__3dialing_code", "TEXT", false, 0, null, 1));
                _columnsUserProfile.put("profile_data_field__3lbl", new TableInfo.Column("profile_data_field__3lbl", "TEXT", false, 0, null, 1));
                _columnsUserProfile.put("profile_data_field__3mobile", new TableInfo.Column("profile_data_field__3mobile", "TEXT", false, 0, null, 1));
                _columnsUserProfile.put("profile_data_field__3email", new TableInfo.Column("profile_data_field__3email", "TEXT", false, 0, null, 1));
                _columnsUserProfile.put("profile_data_field__3type", new TableInfo.Column("profile_data_field__3type", "TEXT", false, 0, null, 1));
                _columnsUserProfile.put("profile_data_field__3value", new TableInfo.Column("profile_data_field__3value", "TEXT", false, 0, null, 1));
                final HashSet<ForeignKey> _foreignKeysUserProfile = new HashSet<ForeignKey>(0);
                final HashSet<Index> _indicesUserProfile = new HashSet<Index>(0);
                final TableInfo _infoUserProfile = new TableInfo("userProfile", _columnsUserProfile, _foreignKeysUserProfile, _indicesUserProfile);
                final TableInfo _existingUserProfile = TableInfo.read(_db, "userProfile");
                // Any difference among the 57 columns ends validation at this table.
                if (!_infoUserProfile.equals(_existingUserProfile)) {
                    return new RoomOpenHelper.ValidationResult(false, "userProfile(mobi.calrono.app.feedsV2.models.UserProfileModel).\n"
                            + " Expected:\n" + _infoUserProfile + "\n"
                            + " Found:\n" + _existingUserProfile);
                }
                // mail_inbox is expected to have 10 columns.
                final HashMap<String, TableInfo.Column> _columnsMailInbox = new HashMap<String, TableInfo.Column>(10);
                // The key column is named _id, not id, and the foreign key in thread_message
                // refers to it by that name.
                _columnsMailInbox.put("_id", new TableInfo.Column("_id", "TEXT", true, 1, null, 1));
                _columnsMailInbox.put("Subject", new TableInfo.Column("Subject", "TEXT", false, 0, null, 1));
                _columnsMailInbox.put("thread_id", new TableInfo.Column("thread_id", "TEXT", false, 0, null, 1));
                _columnsMailInbox.put("report_id", new TableInfo.Column("report_id", "TEXT", false, 0, null, 1));
                _columnsMailInbox.put("account_id", new TableInfo.Column("account_id", "TEXT", false, 0, null, 1));
                _columnsMailInbox.put("app_id", new TableInfo.Column("app_id", "TEXT", false, 0, null, 1));
                _columnsMailInbox.put("thread_emails", new TableInfo.Column("thread_emails", "TEXT", false, 0, null, 1));
                _columnsMailInbox.put("unread_message_ids", new TableInfo.Column("unread_message_ids", "TEXT", false, 0, null, 1));
                // has_attachment and receiver_open_mail_count are NOT NULL integers, so every
                // insert must supply both.
                _columnsMailInbox.put("has_attachment", new TableInfo.Column("has_attachment", "INTEGER", true, 0, null, 1));
                _columnsMailInbox.put("receiver_open_mail_count", new TableInfo.Column("receiver_open_mail_count", "INTEGER", true, 0, null, 1));
                final HashSet<ForeignKey> _foreignKeysMailInbox = new HashSet<ForeignKey>(0);
                final HashSet<Index> _indicesMailInbox = new HashSet<Index>(0);
                final TableInfo _infoMailInbox = new TableInfo("mail_inbox", _columnsMailInbox, _foreignKeysMailInbox, _indicesMailInbox);
                final TableInfo _existingMailInbox = TableInfo.read(_db, "mail_inbox");
                if (!_infoMailInbox.equals(_existingMailInbox)) {
                    return new RoomOpenHelper.ValidationResult(false, "mail_inbox(mobi.calrono.app.email.models.EmailModel).\n"
                            + " Expected:\n" + _infoMailInbox + "\n"
                            + " Found:\n" + _existingMailInbox);
                }
                // groups is expected to have 24 columns.
                final HashMap<String, TableInfo.Column> _columnsGroups = new HashMap<String, TableInfo.Column>(24);
                _columnsGroups.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, 1));
                // admin is NOT NULL here, even though group_admin in the post tables is nullable.
                _columnsGroups.put("admin", new TableInfo.Column("admin", "INTEGER", true, 0, null, 1));
                _columnsGroups.put("admin_count", new TableInfo.Column("admin_count", "INTEGER", false, 0, null, 1));
                _columnsGroups.put("category", new TableInfo.Column("category", "TEXT", false, 0, null, 1));
                _columnsGroups.put("cover_pic_id", new TableInfo.Column("cover_pic_id", "INTEGER", false, 0, null, 1));
                _columnsGroups.put("member_count", new TableInfo.Column("member_count", "INTEGER", false, 0, null, 1));
                _columnsGroups.put("following", new TableInfo.Column("following", "INTEGER", false, 0, null, 1));
                _columnsGroups.put("hashtag", new TableInfo.Column("hashtag", "TEXT", false, 0, null, 1));
                _columnsGroups.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, 1));
                _columnsGroups.put("pic_color", new TableInfo.Column("pic_color", "TEXT", false, 0, null, 1));
                _columnsGroups.put("privacy", new TableInfo.Column("privacy", "TEXT", false, 0, null, 1));
                _columnsGroups.put("type", new TableInfo.Column("type", "TEXT", false, 0, null, 1));
                _columnsGroups.put("seq_id", new TableInfo.Column("seq_id", "TEXT", false, 0, null, 1));
                _columnsGroups.put("profile_pic_original", new TableInfo.Column("profile_pic_original", "TEXT", false, 0, null, 1));
                _columnsGroups.put("profile_pic_thumbnail", new TableInfo.Column("profile_pic_thumbnail", "TEXT", false, 0, null, 1));
                _columnsGroups.put("user_id", new TableInfo.Column("user_id", "TEXT", false, 0, null, 1));
                _columnsGroups.put("account_id", new TableInfo.Column("account_id", "TEXT", false, 0, null, 1));
                _columnsGroups.put("join_type", new TableInfo.Column("join_type", "TEXT", false, 0, null, 1));
                _columnsGroups.put("feed_create_scope", new TableInfo.Column("feed_create_scope", "TEXT", false, 0, null, 1));
                _columnsGroups.put("join_status", new TableInfo.Column("join_status", "TEXT", false, 0, null, 1));
                _columnsGroups.put("description", new TableInfo.Column("description", "TEXT", false, 0, null, 1));
                _columnsGroups.put("pins", new TableInfo.Column("pins", "TEXT", false, 0, null, 1));
                _columnsGroups.put("group_type", new TableInfo.Column("group_type", "TEXT", false, 0, null, 1));
                _columnsGroups.put("share_link", new TableInfo.Column("share_link", "TEXT", false, 0, null, 1));
                final HashSet<ForeignKey> _foreignKeysGroups = new HashSet<ForeignKey>(0);
                final HashSet<Index> _indicesGroups = new HashSet<Index>(0);
                final TableInfo _infoGroups = new TableInfo("groups", _columnsGroups, _foreignKeysGroups, _indicesGroups);
                final TableInfo _existingGroups = TableInfo.read(_db, "groups");
                if (!_infoGroups.equals(_existingGroups)) {
                    return new RoomOpenHelper.ValidationResult(false, "groups(mobi.calrono.app.feedsV2.models.GroupModel).\n"
                            + " Expected:\n" + _infoGroups + "\n"
                            + " Found:\n" + _existingGroups);
                }
                // Dashboards is expected to have 5 columns, two of which form the key.
                final HashMap<String, TableInfo.Column> _columnsDashboards = new HashMap<String, TableInfo.Column>(5);
                // accountId is at key position 1 and dashboardId at position 2, recording their
                // order in PRIMARY KEY(`accountId`, `dashboardId`). Both columns have the not-null
                // flag set.
                _columnsDashboards.put("accountId", new TableInfo.Column("accountId", "TEXT", true, 1, null, 1));
                _columnsDashboards.put("dashboardId", new TableInfo.Column("dashboardId", "TEXT", true, 2, null, 1));
                _columnsDashboards.put("version", new TableInfo.Column("version", "TEXT", false, 0, null, 1));
                _columnsDashboards.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, 1));
                _columnsDashboards.put("data", new TableInfo.Column("data", "TEXT", false, 0, null, 1));
                final HashSet<ForeignKey> _foreignKeysDashboards = new HashSet<ForeignKey>(0);
                final HashSet<Index> _indicesDashboards = new HashSet<Index>(0);
                final TableInfo _infoDashboards = new TableInfo("Dashboards", _columnsDashboards, _foreignKeysDashboards, _indicesDashboards);
                final TableInfo _existingDashboards = TableInfo.read(_db, "Dashboards");
                if (!_infoDashboards.equals(_existingDashboards)) {
                    return new RoomOpenHelper.ValidationResult(false, "Dashboards(mobi.calrono.app.misdashboard.DashboardTable).\n"
                            + " Expected:\n" + _infoDashboards + "\n"
                            + " Found:\n" + _existingDashboards);
                }
                // events is expected to have the same 187 columns as feeds_wall, with sourceType
                // in place of temp.
                final HashMap<String, TableInfo.Column> _columnsEvents = new HashMap<String, TableInfo.Column>(187);
                // sourceType is NOT NULL but has key position 0, so it is not part of the events
                // key. In other_post the same column is at position 1.
                _columnsEvents.put("sourceType", new TableInfo.Column("sourceType", "TEXT", true, 0, null, 1));
                // id alone forms the key, at position 1.
                _columnsEvents.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, 1));
                _columnsEvents.put("temp_id", new TableInfo.Column("temp_id", "TEXT", false, 0, null, 1));
                _columnsEvents.put("seq_id", new TableInfo.Column("seq_id", "TEXT", false, 0, null, 1));
                _columnsEvents.put("type", new TableInfo.Column("type", "TEXT", false, 0, null, 1));
                _columnsEvents.put("createdAt", new TableInfo.Column("createdAt", "TEXT", false, 0, null, 1));
                _columnsEvents.put("text", new TableInfo.Column("text", "TEXT", false, 0, null, 1));
                _columnsEvents.put("postedIn", new TableInfo.Column("postedIn", "TEXT", false, 0, null, 1));
                _columnsEvents.put("account_id", new TableInfo.Column("account_id", "TEXT", false, 0, null, 1));
                _columnsEvents.put("liked_count", new TableInfo.Column("liked_count", "INTEGER", true, 0, null, 1));
                _columnsEvents.put("comment_count", new TableInfo.Column("comment_count", "INTEGER", true, 0, null, 1));
                _columnsEvents.put("share_link", new TableInfo.Column("share_link", "TEXT", false, 0, null, 1));
                _columnsEvents.put("liked", new TableInfo.Column("liked", "INTEGER", true, 0, null, 1));
                _columnsEvents.put("disabled", new TableInfo.Column("disabled", "INTEGER", true, 0, null, 1));
                _columnsEvents.put("deleted", new TableInfo.Column("deleted", "INTEGER", true, 0, null, 1));
                _columnsEvents.put("hideOnHome", new TableInfo.Column("hideOnHome", "INTEGER", true, 0, null, 1));
                _columnsEvents.put("images", new TableInfo.Column("images", "TEXT", false, 0, null, 1));
                _columnsEvents.put("tags", new TableInfo.Column("tags", "TEXT", false, 0, null, 1));
                _columnsEvents.put("docs", new TableInfo.Column("docs", "TEXT", false, 0, null, 1));
                _columnsEvents.put("pins", new TableInfo.Column("pins", "TEXT", false, 0, null, 1));
                _columnsEvents.put("videos", new TableInfo.Column("videos", "TEXT", false, 0, null, 1));
                _columnsEvents.put("description", new TableInfo.Column("description", "TEXT", false, 0, null, 1));
                // As in feeds_wall, end_date is INTEGER here while event_end_date is TEXT.
                _columnsEvents.put("end_date", new TableInfo.Column("end_date", "INTEGER", false, 0, null, 1));
                _columnsEvents.put("going_count", new TableInfo.Column("going_count", "INTEGER", true, 0, null, 1));
                _columnsEvents.put("not_going_count", new TableInfo.Column("not_going_count", "INTEGER", true, 0, null, 1));
                _columnsEvents.put("invited", new TableInfo.Column("invited", "INTEGER", true, 0, null, 1));
                _columnsEvents.put("canceled", new TableInfo.Column("canceled", "INTEGER", true, 0, null, 1));
                _columnsEvents.put("checkin_enabled", new TableInfo.Column("checkin_enabled", "INTEGER", true, 0, null, 1));
                _columnsEvents.put("invited_count", new TableInfo.Column("invited_count", "INTEGER", true, 0, null, 1));
                _columnsEvents.put("is_expired", new TableInfo.Column("is_expired", "INTEGER", true, 0, null, 1));
                _columnsEvents.put("channelId", new TableInfo.Column("channelId", "TEXT", false, 0, null, 1));
                _columnsEvents.put("groupId", new TableInfo.Column("groupId", "TEXT", false, 0, null, 1));
                _columnsEvents.put("seat_limit_enabled", new TableInfo.Column("seat_limit_enabled", "INTEGER", true, 0, null, 1));
                _columnsEvents.put("seat_limit", new TableInfo.Column("seat_limit", "INTEGER", true, 0, null, 1));
                _columnsEvents.put("waiting_list_count", new TableInfo.Column("waiting_list_count", "INTEGER", true, 0, null, 1));
                _columnsEvents.put("checkin_open", new TableInfo.Column("checkin_open", "INTEGER", true, 0, null, 1));
                _columnsEvents.put("checkin_close", new TableInfo.Column("checkin_close", "INTEGER", true, 0, null, 1));
                _columnsEvents.put("maybe_count", new TableInfo.Column("maybe_count", "INTEGER", true, 0, null, 1));
                _columnsEvents.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, 1));
                _columnsEvents.put("privacy", new TableInfo.Column("privacy", "TEXT", false, 0, null, 1));
                _columnsEvents.put("start_date", new TableInfo.Column("start_date", "TEXT", false, 0, null, 1));
                _columnsEvents.put("website", new TableInfo.Column("website", "TEXT", false, 0, null, 1));
                _columnsEvents.put("status", new TableInfo.Column("status", "TEXT", true, 0, null, 1));
                _columnsEvents.put("user_checkin_status", new TableInfo.Column("user_checkin_status", "TEXT", true, 0, null, 1));
                _columnsEvents.put("attendance_open", new TableInfo.Column("attendance_open", "INTEGER", false, 0, null, 1));
                _columnsEvents.put("attendance_close", new TableInfo.Column("attendance_close", "INTEGER", false, 0, null, 1));
                _columnsEvents.put("attendance_enabled", new TableInfo.Column("attendance_enabled", "INTEGER", true, 0, null, 1));
                _columnsEvents.put("attendance_owners", new TableInfo.Column("attendance_owners", "TEXT", false, 0, null, 1));
                _columnsEvents.put("attendance_statuses", new TableInfo.Column("attendance_statuses", "TEXT", false, 0, null, 1));
                _columnsEvents.put("can_vote", new TableInfo.Column("can_vote", "INTEGER", true, 0, null, 1));
                _columnsEvents.put("expire_schedule_id", new TableInfo.Column("expire_schedule_id", "TEXT", false, 0, null, 1));
                _columnsEvents.put("options", new TableInfo.Column("options", "TEXT", false, 0, null, 1));
                _columnsEvents.put("question", new TableInfo.Column("question", "TEXT", false, 0, null, 1));
                _columnsEvents.put("reminder_schedule_id", new TableInfo.Column("reminder_schedule_id", "TEXT", false, 0, null, 1));
                _columnsEvents.put("time_left", new TableInfo.Column("time_left", "TEXT", false, 0, null, 1));
                _columnsEvents.put("total_votes", new TableInfo.Column("total_votes", "INTEGER", false, 0, null, 1));
                _columnsEvents.put("voted", new TableInfo.Column("voted", "INTEGER", true, 0, null, 1));
                _columnsEvents.put("animated", new TableInfo.Column("animated", "INTEGER", true, 0, null, 1));
                _columnsEvents.put("source", new TableInfo.Column("source", "TEXT", false, 0, null, 1));
                _columnsEvents.put("allow_multiple_options", new TableInfo.Column("allow_multiple_options", "INTEGER", true, 0, null, 1));
                _columnsEvents.put("multiple_option_selected", new TableInfo.Column("multiple_option_selected", "INTEGER", true, 0, null, 1));
                _columnsEvents.put("user__id", new TableInfo.Column("user__id", "TEXT", false, 0, null, 1));
                _columnsEvents.put("user_cover_pic", new TableInfo.Column("user_cover_pic", "TEXT", false, 0, null, 1));
                _columnsEvents.put("user_designations", new TableInfo.Column("user_designations", "TEXT", false, 0, null, 1));
                _columnsEvents.put("user_following", new TableInfo.Column("user_following", "INTEGER", false, 0, null, 1));
                _columnsEvents.put("user_gender", new TableInfo.Column("user_gender", "TEXT", false, 0, null, 1));
                _columnsEvents.put("user_name", new TableInfo.Column("user_name", "TEXT", false, 0, null, 1));
                _columnsEvents.put("user_pic_color", new TableInfo.Column("user_pic_color", "TEXT", false, 0, null, 1));
                _columnsEvents.put("user_profile_pic_original", new TableInfo.Column("user_profile_pic_original", "TEXT", false, 0, null, 1));
                _columnsEvents.put("user_profile_pic_thumbnail", new TableInfo.Column("user_profile_pic_thumbnail", "TEXT", false, 0, null, 1));
                _columnsEvents.put("user_admin", new TableInfo.Column("user_admin", "INTEGER", false, 0, null, 1));
                _columnsEvents.put("user_template", new TableInfo.Column("user_template", "INTEGER", false, 0, null, 1));
                _columnsEvents.put("user_deletedUser", new TableInfo.Column("user_deletedUser", "INTEGER", false, 0, null, 1));
                _columnsEvents.put("post_link_url", new TableInfo.Column("post_link_url", "TEXT", false, 0, null, 1));
                _columnsEvents.put("post_link_root_url", new TableInfo.Column("post_link_root_url", "TEXT", false, 0, null, 1));
                _columnsEvents.put("post_link_title", new TableInfo.Column("post_link_title", "TEXT", false, 0, null, 1));
                _columnsEvents.put("post_link_description", new TableInfo.Column("post_link_description", "TEXT", false, 0, null, 1));
                _columnsEvents.put("post_link_image", new TableInfo.Column("post_link_image", "TEXT", false, 0, null, 1));
                // The channel_ group in events matches the one in feeds_wall column for column,
                // and all of its columns are nullable.
                _columnsEvents.put("channel_id", new TableInfo.Column("channel_id", "TEXT", false, 0, null, 1));
                _columnsEvents.put("channel_admin", new TableInfo.Column("channel_admin", "INTEGER", false, 0, null, 1));
                _columnsEvents.put("channel_admin_count", new TableInfo.Column("channel_admin_count", "INTEGER", false, 0, null, 1));
                _columnsEvents.put("channel_category", new TableInfo.Column("channel_category", "TEXT", false, 0, null, 1));
                _columnsEvents.put("channel_cover_pic_id", new TableInfo.Column("channel_cover_pic_id", "INTEGER", false, 0, null, 1));
                _columnsEvents.put("channel_followers", new TableInfo.Column("channel_followers", "INTEGER", false, 0, null, 1));
                _columnsEvents.put("channel_following", new TableInfo.Column("channel_following", "INTEGER", false, 0, null, 1));
                _columnsEvents.put("channel_hashtag", new TableInfo.Column("channel_hashtag", "TEXT", false, 0, null, 1));
                _columnsEvents.put("channel_name", new TableInfo.Column("channel_name", "TEXT", false, 0, null, 1));
                _columnsEvents.put("channel_share_link", new TableInfo.Column("channel_share_link", "TEXT", false, 0, null, 1));
                _columnsEvents.put("channel_pic_color", new TableInfo.Column("channel_pic_color", "TEXT", false, 0, null, 1));
                _columnsEvents.put("channel_privacy", new TableInfo.Column("channel_privacy", "TEXT", false, 0, null, 1));
                _columnsEvents.put("channel_type", new TableInfo.Column("channel_type", "TEXT", false, 0, null, 1));
                _columnsEvents.put("channel_user_id", new TableInfo.Column("channel_user_id", "TEXT", false, 0, null, 1));
                _columnsEvents.put("channel_cover_pic", new TableInfo.Column("channel_cover_pic", "TEXT", false, 0, null, 1));
                _columnsEvents.put("channel_seq_id", new TableInfo.Column("channel_seq_id", "TEXT", false, 0, null, 1));
                _columnsEvents.put("channel_description", new TableInfo.Column("channel_description", "TEXT", false, 0, null, 1));
                _columnsEvents.put("channel_profile_pic_original", new TableInfo.Column("channel_profile_pic_original", "TEXT", false, 0, null, 1));
                _columnsEvents.put("channel_profile_pic_thumbnail", new TableInfo.Column("channel_profile_pic_thumbnail", "TEXT", false, 0, null, 1));
                _columnsEvents.put("channel_pins", new TableInfo.Column("channel_pins", "TEXT", false, 0, null, 1));
                _columnsEvents.put("channel_follower_data", new TableInfo.Column("channel_follower_data", "TEXT", false, 0, null, 1));
                _columnsEvents.put("channel_sourceType", new TableInfo.Column("channel_sourceType", "TEXT", false, 0, null, 1));
                _columnsEvents.put("channel_account_id", new TableInfo.Column("channel_account_id", "TEXT", false, 0, null, 1));
                _columnsEvents.put("group_id", new TableInfo.Column("group_id", "TEXT", false, 0, null, 1));
                _columnsEvents.put("group_admin", new TableInfo.Column("group_admin", "INTEGER", false, 0, null, 1));
                _columnsEvents.put("group_admin_count", new TableInfo.Column("group_admin_count", "INTEGER", false, 0, null, 1));
                _columnsEvents.put("group_category", new TableInfo.Column("group_category", "TEXT", false, 0, null, 1));
                _columnsEvents.put("group_cover_pic_id", new TableInfo.Column("group_cover_pic_id", "INTEGER", false, 0, null, 1));
                _columnsEvents.put("group_member_count", new TableInfo.Column("group_member_count", "INTEGER", false, 0, null, 1));
                _columnsEvents.put("group_following", new TableInfo.Column("group_following", "INTEGER", false, 0, null, 1));
                _columnsEvents.put("group_hashtag", new TableInfo.Column("group_hashtag", "TEXT", false, 0, null, 1));
                _columnsEvents.put("group_name", new TableInfo.Column("group_name", "TEXT", false, 0, null, 1));
                _columnsEvents.put("group_pic_color", new TableInfo.Column("group_pic_color", "TEXT", false, 0, null, 1));
                _columnsEvents.put("group_privacy", new TableInfo.Column("group_privacy", "TEXT", false, 0, null, 1));
                _columnsEvents.put("group_type", new TableInfo.Column("group_type", "TEXT", false, 0, null, 1));
                _columnsEvents.put("group_seq_id", new TableInfo.Column("group_seq_id", "TEXT", false, 0, null, 1));
                _columnsEvents.put("group_profile_pic_original", new TableInfo.Column("group_profile_pic_original", "TEXT", false, 0, null, 1));
                _columnsEvents.put("group_profile_pic_thumbnail", new TableInfo.Column("group_profile_pic_thumbnail", "TEXT", false, 0, null, 1));
                _columnsEvents.put("group_user_id", new TableInfo.Column("group_user_id", "TEXT", false, 0, null, 1));
                _columnsEvents.put("group_account_id", new TableInfo.Column("group_account_id", "TEXT", false, 0, null, 1));
                _columnsEvents.put("group_join_type", new TableInfo.Column("group_join_type", "TEXT", false, 0, null, 1));
                _columnsEvents.put("group_feed_create_scope", new TableInfo.Column("group_feed_create_scope", "TEXT", false, 0, null, 1));
                _columnsEvents.put("group_join_status", new TableInfo.Column("group_join_status", "TEXT", false, 0, null, 1));
                _columnsEvents.put("group_description", new TableInfo.Column("group_description", "TEXT", false, 0, null, 1));
                _columnsEvents.put("group_pins", new TableInfo.Column("group_pins", "TEXT", false, 0, null, 1));
                _columnsEvents.put("group_group_type", new TableInfo.Column("group_group_type", "TEXT", false, 0, null, 1));
                _columnsEvents.put("group_share_link", new TableInfo.Column("group_share_link", "TEXT", false, 0, null, 1));
                // The nested event_ group starts here and keeps every column nullable, as in the
                // other two post tables.
                _columnsEvents.put("event_id", new TableInfo.Column("event_id", "TEXT", false, 0, null, 1));
                _columnsEvents.put("event_temp_id", new TableInfo.Column("event_temp_id", "TEXT", false, 0, null, 1));
                _columnsEvents.put("event_seq_id", new TableInfo.Column("event_seq_id", "TEXT", false, 0, null, 1));
                _columnsEvents.put("event_type", new TableInfo.Column("event_type", "TEXT", false, 0, null, 1));
                _columnsEvents.put("event_createdAt", new TableInfo.Column("event_createdAt", "TEXT", false, 0, null, 1));
                _columnsEvents.put("event_text", new TableInfo.Column("event_text", "TEXT", false, 0, null, 1));
                _columnsEvents.put("event_postedIn", new TableInfo.Column("event_postedIn", "TEXT", false, 0, null, 1));
                _columnsEvents.put("event_account_id", new TableInfo.Column("event_account_id", "TEXT", false, 0, null, 1));
                _columnsEvents.put("event_user_checkin_status", new TableInfo.Column("event_user_checkin_status", "TEXT", false, 0, null, 1));
                _columnsEvents.put("event_checkin_enabled", new TableInfo.Column("event_checkin_enabled", "INTEGER", false, 0, null, 1));
                _columnsEvents.put("event_checkin_open", new TableInfo.Column("event_checkin_open", "INTEGER", false, 0, null, 1));
                _columnsEvents.put("event_checkin_close", new TableInfo.Column("event_checkin_close", "INTEGER", false, 0, null, 1));
                _columnsEvents.put("event_liked_count", new TableInfo.Column("event_liked_count", "INTEGER", false, 0, null, 1));
                _columnsEvents.put("event_comment_count", new TableInfo.Column("event_comment_count", "INTEGER", false, 0, null, 1));
                _columnsEvents.put("event_waiting_list_count", new TableInfo.Column("event_waiting_list_count", "INTEGER", false, 0, null, 1));
                _columnsEvents.put("event_liked", new TableInfo.Column("event_liked", "INTEGER", false, 0, null, 1));
                _columnsEvents.put("event_disabled", new TableInfo.Column("event_disabled", "INTEGER", false, 0, null, 1));
                _columnsEvents.put("event_deleted", new TableInfo.Column("event_deleted", "INTEGER", false, 0, null, 1));
                _columnsEvents.put("event_tags", new TableInfo.Column("event_tags", "TEXT", false, 0, null, 1));
                _columnsEvents.put("event_description", new TableInfo.Column("event_description", "TEXT", false, 0, null, 1));
                _columnsEvents.put("event_end_date", new TableInfo.Column("event_end_date", "TEXT", false, 0, null, 1));
                _columnsEvents.put("event_going_count", new TableInfo.Column("event_going_count", "INTEGER", false, 0, null, 1));
                _columnsEvents.put("event_invited", new TableInfo.Column("event_invited", "INTEGER", false, 0, null, 1));
                _columnsEvents.put("event_invited_count", new TableInfo.Column("event_invited_count", "INTEGER", false, 0, null, 1));
                _columnsEvents.put("event_is_expired", new TableInfo.Column("event_is_expired", "INTEGER", false, 0, null, 1));
                _columnsEvents.put("event_maybe_count", new TableInfo.Column("event_maybe_count", "INTEGER", false, 0, null, 1));
                _columnsEvents.put("event_name", new TableInfo.Column("event_name", "TEXT", false, 0, null, 1));
                _columnsEvents.put("event_privacy", new TableInfo.Column("event_privacy", "TEXT", false, 0, null, 1));
                _columnsEvents.put("event_start_date", new TableInfo.Column("event_start_date", "TEXT", false, 0, null, 1));
                _columnsEvents.put("event_website", new TableInfo.Column("event_website", "TEXT", false, 0, null, 1));
                _columnsEvents.put("event_status", new TableInfo.Column("event_status", "TEXT", false, 0, null, 1));
                _columnsEvents.put("event_eventId", new TableInfo.Column("event_eventId", "TEXT", false, 0, null, 1));
                _columnsEvents.put("event_pins", new TableInfo.Column("event_pins", "TEXT", false, 0, null, 1));
                _columnsEvents.put("event_images", new TableInfo.Column("event_images", "TEXT", false, 0, null, 1));
                _columnsEvents.put("event_user__id", new TableInfo.Column("event_user__id", "TEXT", false, 0, null, 1));
                _columnsEvents.put("event_user_cover_pic", new TableInfo.Column("event_user_cover_pic", "TEXT", false, 0, null, 1));
                _columnsEvents.put("event_user_designations", new TableInfo.Column("event_user_designations", "TEXT", false, 0, null, 1));
                _columnsEvents.put("event_user_following", new TableInfo.Column("event_user_following", "INTEGER", false, 0, null, 1));
                _columnsEvents.put("event_user_gender", new TableInfo.Column("event_user_gender", "TEXT", false, 0, null, 1));
                _columnsEvents.put("event_user_name", new TableInfo.Column("event_user_name", "TEXT", false, 0, null, 1));
                _columnsEvents.put("event_user_pic_color", new TableInfo.Column("event_user_pic_color", "TEXT", false, 0, null, 1));
                _columnsEvents.put("event_user_profile_pic_original", new TableInfo.Column("event_user_profile_pic_original", "TEXT", false, 0, null, 1));
                _columnsEvents.put("event_user_profile_pic_thumbnail", new TableInfo.Column("event_user_profile_pic_thumbnail", "TEXT", false, 0, null, 1));
                _columnsEvents.put("event_user_admin", new TableInfo.Column("event_user_admin", "INTEGER", false, 0, null, 1));
                _columnsEvents.put("event_user_template", new TableInfo.Column("event_user_template", "INTEGER", false, 0, null, 1));
                _columnsEvents.put("event_user_deletedUser", new TableInfo.Column("event_user_deletedUser", "INTEGER", false, 0, null, 1));
                _columnsEvents.put("event_event_location_address", new TableInfo.Column("event_event_location_address", "TEXT", false, 0, null, 1));
                _columnsEvents.put("event_event_location_name", new TableInfo.Column("event_event_location_name", "TEXT", false, 0, null, 1));
                _columnsEvents.put("event_event_location_latitude", new TableInfo.Column("event_event_location_latitude", "REAL", false, 0, null, 1));
                _columnsEvents.put("event_event_location_longitude", new TableInfo.Column("event_event_location_longitude", "REAL", false, 0, null, 1));
                _columnsEvents.put("event_event_location_timezone", new TableInfo.Column("event_event_location_timezone", "TEXT", false, 0, null, 1));
                _columnsEvents.put("event_type_name", new TableInfo.Column("event_type_name", "TEXT", false, 0, null, 1));
                _columnsEvents.put("event_type_type", new TableInfo.Column("event_type_type", "TEXT", false, 0, null, 1));
                _columnsEvents.put("event_type__id", new TableInfo.Column("event_type__id", "TEXT", false, 0, null, 1));
                _columnsEvents.put("event_location_address", new TableInfo.Column("event_location_address", "TEXT", false, 0, null, 1));
                _columnsEvents.put("event_location_name", new TableInfo.Column("event_location_name", "TEXT", false, 0, null, 1));
                _columnsEvents.put("event_location_latitude", new TableInfo.Column("event_location_latitude", "REAL", false, 0, null, 1));
                _columnsEvents.put("event_location_longitude", new TableInfo.Column("event_location_longitude", "REAL", false, 0, null, 1));
                _columnsEvents.put("event_location_timezone", new TableInfo.Column("event_location_timezone", "TEXT", false, 0, null, 1));
                _columnsEvents.put("eventsdashboard_fully_attended", new TableInfo.Column("eventsdashboard_fully_attended", "INTEGER", false, 0, null, 1));
                _columnsEvents.put("eventsdashboard_not_attended", new TableInfo.Column("eventsdashboard_not_attended", "INTEGER", false, 0, null, 1));
                _columnsEvents.put("eventsdashboard_partially_attended", new TableInfo.Column("eventsdashboard_partially_attended", "INTEGER", false, 0, null, 1));
                final HashSet<ForeignKey> _foreignKeysEvents = new HashSet<ForeignKey>(0);
                final HashSet<Index> _indicesEvents = new HashSet<Index>(0);
                final TableInfo _infoEvents = new TableInfo("events", _columnsEvents, _foreignKeysEvents, _indicesEvents);
                final TableInfo _existingEvents = TableInfo.read(_db, "events");
                // A mismatch in events is reported with that entity's name before thread_message
                // is checked.
                if (!_infoEvents.equals(_existingEvents)) {
                    return new RoomOpenHelper.ValidationResult(false, "events(mobi.calrono.app.feedsV2.models.Events).\n"
                            + " Expected:\n" + _infoEvents + "\n"
                            + " Found:\n" + _existingEvents);
                }
                // thread_message is expected to have 19 columns and, unlike every other table
                // here, one foreign key.
                final HashMap<String, TableInfo.Column> _columnsThreadMessage = new HashMap<String, TableInfo.Column>(19);
                // auto_id has its not-null flag cleared even though it is the key. Its CREATE
                // clause, INTEGER PRIMARY KEY AUTOINCREMENT, carries no NOT NULL, and the
                // description read from the file reflects that declaration, so setting the flag
                // here would never match.
                _columnsThreadMessage.put("auto_id", new TableInfo.Column("auto_id", "INTEGER", false, 1, null, 1));
                _columnsThreadMessage.put("date", new TableInfo.Column("date", "INTEGER", false, 0, null, 1));
                _columnsThreadMessage.put("from_mail", new TableInfo.Column("from_mail", "TEXT", false, 0, null, 1));
                _columnsThreadMessage.put("labelIds", new TableInfo.Column("labelIds", "TEXT", false, 0, null, 1));
                // message_id must be non-null but need not be unique, since the table has no key
                // or index on it.
                _columnsThreadMessage.put("message_id", new TableInfo.Column("message_id", "TEXT", true, 0, null, 1));
                // thread_parent_id is nullable. SQLite does not check a null value against
                // mail_inbox, so a message with no parent is accepted and belongs to no thread.
                _columnsThreadMessage.put("thread_parent_id", new TableInfo.Column("thread_parent_id", "TEXT", false, 0, null, 1));
                _columnsThreadMessage.put("snippet", new TableInfo.Column("snippet", "TEXT", false, 0, null, 1));
                _columnsThreadMessage.put("html_body", new TableInfo.Column("html_body", "TEXT", false, 0, null, 1));
                _columnsThreadMessage.put("text_body", new TableInfo.Column("text_body", "TEXT", false, 0, null, 1));
                _columnsThreadMessage.put("to", new TableInfo.Column("to", "TEXT", false, 0, null, 1));
                _columnsThreadMessage.put("cc", new TableInfo.Column("cc", "TEXT", false, 0, null, 1));
                _columnsThreadMessage.put("message_reply_id", new TableInfo.Column("message_reply_id", "TEXT", false, 0, null, 1));
                _columnsThreadMessage.put("attachments", new TableInfo.Column("attachments", "TEXT", false, 0, null, 1));
                _columnsThreadMessage.put("unread_message", new TableInfo.Column("unread_message", "INTEGER", true, 0, null, 1));
                _columnsThreadMessage.put("actionable", new TableInfo.Column("actionable", "INTEGER", true, 0, null, 1));
                _columnsThreadMessage.put("sender__id", new TableInfo.Column("sender__id", "TEXT", false, 0, null, 1));
                _columnsThreadMessage.put("sender_name", new TableInfo.Column("sender_name", "TEXT", false, 0, null, 1));
                _columnsThreadMessage.put("sender_profile_pic_original", new TableInfo.Column("sender_profile_pic_original", "TEXT", false, 0, null, 1));
                _columnsThreadMessage.put("sender_profile_pic_thumbnail", new TableInfo.Column("sender_profile_pic_thumbnail", "TEXT", false, 0, null, 1));
                // The set is sized for its single foreign key.
                final HashSet<ForeignKey> _foreignKeysThreadMessage = new HashSet<ForeignKey>(1);
                // ForeignKey takes the parent table, the ON DELETE action, the ON UPDATE action,
                // the child columns and the parent columns. CASCADE and NO ACTION match the clause
                // in the CREATE statement, so changing either side alone makes validation fail.
                _foreignKeysThreadMessage.add(new ForeignKey("mail_inbox", "CASCADE", "NO ACTION", Arrays.asList("thread_parent_id"), Arrays.asList("_id")));
                final HashSet<Index> _indicesThreadMessage = new HashSet<Index>(0);
                final TableInfo _infoThreadMessage = new TableInfo("thread_message", _columnsThreadMessage, _foreignKeysThreadMessage, _indicesThreadMessage);
                final TableInfo _existingThreadMessage = TableInfo.read(_db, "thread_message");
                // A difference in the columns or in the foreign key fails validation at this
                // table.
                if (!_infoThreadMessage.equals(_existingThreadMessage)) {
                    return new RoomOpenHelper.ValidationResult(false, "thread_message(mobi.calrono.app.email.models.ThreadMessage).\n"
                            + " Expected:\n" + _infoThreadMessage + "\n"
                            + " Found:\n" + _existingThreadMessage);
                }
                // other_post is expected to have the 187-column post layout as well.
                final HashMap<String, TableInfo.Column> _columnsOtherPost = new HashMap<String, TableInfo.Column>(187);
                // sourceType is at key position 1 and id at position 2, matching PRIMARY
                // KEY(`sourceType`, `id`). This composite key is what sets other_post apart from
                // events in the comparison.
                _columnsOtherPost.put("sourceType", new TableInfo.Column("sourceType", "TEXT", true, 1, null, 1));
                // Both key columns have their not-null flag set, so neither part of the key can be
                // null.
                _columnsOtherPost.put("id", new TableInfo.Column("id", "TEXT", true, 2, null, 1));
                _columnsOtherPost.put("temp_id", new TableInfo.Column("temp_id", "TEXT", false, 0, null, 1));
                _columnsOtherPost.put("seq_id", new TableInfo.Column("seq_id", "TEXT", false, 0, null, 1));
                _columnsOtherPost.put("type", new TableInfo.Column("type", "TEXT", false, 0, null, 1));
                _columnsOtherPost.put("createdAt", new TableInfo.Column("createdAt", "TEXT", false, 0, null, 1));
                _columnsOtherPost.put("text", new TableInfo.Column("text", "TEXT", false, 0, null, 1));
                _columnsOtherPost.put("postedIn", new TableInfo.Column("postedIn", "TEXT", false, 0, null, 1));
                _columnsOtherPost.put("account_id", new TableInfo.Column("account_id", "TEXT", false, 0, null, 1));
                // The top-level counters are NOT NULL here, exactly as in the other two post
                // tables.
                _columnsOtherPost.put("liked_count", new TableInfo.Column("liked_count", "INTEGER", true, 0, null, 1));
                _columnsOtherPost.put("comment_count", new TableInfo.Column("comment_count", "INTEGER", true, 0, null, 1));
                _columnsOtherPost.put("share_link", new TableInfo.Column("share_link", "TEXT", false, 0, null, 1));
                _columnsOtherPost.put("liked", new TableInfo.Column("liked", "INTEGER", true, 0, null, 1));
                _columnsOtherPost.put("disabled", new TableInfo.Column("disabled", "INTEGER", true, 0, null, 1));
                _columnsOtherPost.put("deleted", new TableInfo.Column("deleted", "INTEGER", true, 0, null, 1));
                _columnsOtherPost.put("hideOnHome", new TableInfo.Column("hideOnHome", "INTEGER", true, 0, null, 1));
                _columnsOtherPost.put("images", new TableInfo.Column("images", "TEXT", false, 0, null, 1));
                _columnsOtherPost.put("tags", new TableInfo.Column("tags", "TEXT", false, 0, null, 1));
                _columnsOtherPost.put("docs", new TableInfo.Column("docs", "TEXT", false, 0, null, 1));
                _columnsOtherPost.put("pins", new TableInfo.Column("pins", "TEXT", false, 0, null, 1));
                _columnsOtherPost.put("videos", new TableInfo.Column("videos", "TEXT", false, 0, null, 1));
                _columnsOtherPost.put("description", new TableInfo.Column("description", "TEXT", false, 0, null, 1));
                _columnsOtherPost.put("end_date", new TableInfo.Column("end_date", "INTEGER", false, 0, null, 1));
                _columnsOtherPost.put("going_count", new TableInfo.Column("going_count", "INTEGER", true, 0, null, 1));
                _columnsOtherPost.put("not_going_count", new TableInfo.Column("not_going_count", "INTEGER", true, 0, null, 1));
                _columnsOtherPost.put("invited", new TableInfo.Column("invited", "INTEGER", true, 0, null, 1));
                _columnsOtherPost.put("canceled", new TableInfo.Column("canceled", "INTEGER", true, 0, null, 1));
                _columnsOtherPost.put("checkin_enabled", new TableInfo.Column("checkin_enabled", "INTEGER", true, 0, null, 1));
                _columnsOtherPost.put("invited_count", new TableInfo.Column("invited_count", "INTEGER", true, 0, null, 1));
                _columnsOtherPost.put("is_expired", new TableInfo.Column("is_expired", "INTEGER", true, 0, null, 1));
                _columnsOtherPost.put("channelId", new TableInfo.Column("channelId", "TEXT", false, 0, null, 1));
                _columnsOtherPost.put("groupId", new TableInfo.Column("groupId", "TEXT", false, 0, null, 1));
                _columnsOtherPost.put("seat_limit_enabled", new TableInfo.Column("seat_limit_enabled", "INTEGER", true, 0, null, 1));
                _columnsOtherPost.put("seat_limit", new TableInfo.Column("seat_limit", "INTEGER", true, 0, null, 1));
                _columnsOtherPost.put("waiting_list_count", new TableInfo.Column("waiting_list_count", "INTEGER", true, 0, null, 1));
                _columnsOtherPost.put("checkin_open", new TableInfo.Column("checkin_open", "INTEGER", true, 0, null, 1));
                _columnsOtherPost.put("checkin_close", new TableInfo.Column("checkin_close", "INTEGER", true, 0, null, 1));
                _columnsOtherPost.put("maybe_count", new TableInfo.Column("maybe_count", "INTEGER", true, 0, null, 1));
                _columnsOtherPost.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, 1));
                _columnsOtherPost.put("privacy", new TableInfo.Column("privacy", "TEXT", false, 0, null, 1));
                _columnsOtherPost.put("start_date", new TableInfo.Column("start_date", "TEXT", false, 0, null, 1));
                _columnsOtherPost.put("website", new TableInfo.Column("website", "TEXT", false, 0, null, 1));
                _columnsOtherPost.put("status", new TableInfo.Column("status", "TEXT", true, 0, null, 1));
                _columnsOtherPost.put("user_checkin_status", new TableInfo.Column("user_checkin_status", "TEXT", true, 0, null, 1));
                _columnsOtherPost.put("attendance_open", new TableInfo.Column("attendance_open", "INTEGER", false, 0, null, 1));
                _columnsOtherPost.put("attendance_close", new TableInfo.Column("attendance_close", "INTEGER", false, 0, null, 1));
                _columnsOtherPost.put("attendance_enabled", new TableInfo.Column("attendance_enabled", "INTEGER", true, 0, null, 1));
                _columnsOtherPost.put("attendance_owners", new TableInfo.Column("attendance_owners", "TEXT", false, 0, null, 1));
                _columnsOtherPost.put("attendance_statuses", new TableInfo.Column("attendance_statuses", "TEXT", false, 0, null, 1));
                _columnsOtherPost.put("can_vote", new TableInfo.Column("can_vote", "INTEGER", true, 0, null, 1));
                _columnsOtherPost.put("expire_schedule_id", new TableInfo.Column("expire_schedule_id", "TEXT", false, 0, null, 1));
                _columnsOtherPost.put("options", new TableInfo.Column("options", "TEXT", false, 0, null, 1));
                _columnsOtherPost.put("question", new TableInfo.Column("question", "TEXT", false, 0, null, 1));
                _columnsOtherPost.put("reminder_schedule_id", new TableInfo.Column("reminder_schedule_id", "TEXT", false, 0, null, 1));
                _columnsOtherPost.put("time_left", new TableInfo.Column("time_left", "TEXT", false, 0, null, 1));
                _columnsOtherPost.put("total_votes", new TableInfo.Column("total_votes", "INTEGER", false, 0, null, 1));
                _columnsOtherPost.put("voted", new TableInfo.Column("voted", "INTEGER", true, 0, null, 1));
                _columnsOtherPost.put("animated", new TableInfo.Column("animated", "INTEGER", true, 0, null, 1));
                _columnsOtherPost.put("source", new TableInfo.Column("source", "TEXT", false, 0, null, 1));
                _columnsOtherPost.put("allow_multiple_options", new TableInfo.Column("allow_multiple_options", "INTEGER", true, 0, null, 1));
                _columnsOtherPost.put("multiple_option_selected", new TableInfo.Column("multiple_option_selected", "INTEGER", true, 0, null, 1));
                _columnsOtherPost.put("user__id", new TableInfo.Column("user__id", "TEXT", false, 0, null, 1));
                _columnsOtherPost.put("user_cover_pic", new TableInfo.Column("user_cover_pic", "TEXT", false, 0, null, 1));
                _columnsOtherPost.put("user_designations", new TableInfo.Column("user_designations", "TEXT", false, 0, null, 1));
                _columnsOtherPost.put("user_following", new TableInfo.Column("user_following", "INTEGER", false, 0, null, 1));
                _columnsOtherPost.put("user_gender", new TableInfo.Column("user_gender", "TEXT", false, 0, null, 1));
                _columnsOtherPost.put("user_name", new TableInfo.Column("user_name", "TEXT", false, 0, null, 1));
                _columnsOtherPost.put("user_pic_color", new TableInfo.Column("user_pic_color", "TEXT", false, 0, null, 1));
                _columnsOtherPost.put("user_profile_pic_original", new TableInfo.Column("user_profile_pic_original", "TEXT", false, 0, null, 1));
                _columnsOtherPost.put("user_profile_pic_thumbnail", new TableInfo.Column("user_profile_pic_thumbnail", "TEXT", false, 0, null, 1));
                _columnsOtherPost.put("user_admin", new TableInfo.Column("user_admin", "INTEGER", false, 0, null, 1));
                _columnsOtherPost.put("user_template", new TableInfo.Column("user_template", "INTEGER", false, 0, null, 1));
                _columnsOtherPost.put("user_deletedUser", new TableInfo.Column("user_deletedUser", "INTEGER", false, 0, null, 1));
                _columnsOtherPost.put("post_link_url", new TableInfo.Column("post_link_url", "TEXT", false, 0, null, 1));
                _columnsOtherPost.put("post_link_root_url", new TableInfo.Column("post_link_root_url", "TEXT", false, 0, null, 1));
                _columnsOtherPost.put("post_link_title", new TableInfo.Column("post_link_title", "TEXT", false, 0, null, 1));
                _columnsOtherPost.put("post_link_description", new TableInfo.Column("post_link_description", "TEXT", false, 0, null, 1));
                _columnsOtherPost.put("post_link_image", new TableInfo.Column("post_link_image", "TEXT", false, 0, null, 1));
                _columnsOtherPost.put("channel_id", new TableInfo.Column("channel_id", "TEXT", false, 0, null, 1));
                _columnsOtherPost.put("channel_admin", new TableInfo.Column("channel_admin", "INTEGER", false, 0, null, 1));
                _columnsOtherPost.put("channel_admin_count", new TableInfo.Column("channel_admin_count", "INTEGER", false, 0, null, 1));
                _columnsOtherPost.put("channel_category", new TableInfo.Column("channel_category", "TEXT", false, 0, null, 1));
                _columnsOtherPost.put("channel_cover_pic_id", new TableInfo.Column("channel_cover_pic_id", "INTEGER", false, 0, null, 1));
                _columnsOtherPost.put("channel_followers", new TableInfo.Column("channel_followers", "INTEGER", false, 0, null, 1));
                _columnsOtherPost.put("channel_following", new TableInfo.Column("channel_following", "INTEGER", false, 0, null, 1));
                _columnsOtherPost.put("channel_hashtag", new TableInfo.Column("channel_hashtag", "TEXT", false, 0, null, 1));
                _columnsOtherPost.put("channel_name", new TableInfo.Column("channel_name", "TEXT", false, 0, null, 1));
                _columnsOtherPost.put("channel_share_link", new TableInfo.Column("channel_share_link", "TEXT", false, 0, null, 1));
                _columnsOtherPost.put("channel_pic_color", new TableInfo.Column("channel_pic_color", "TEXT", false, 0, null, 1));
                _columnsOtherPost.put("channel_privacy", new TableInfo.Column("channel_privacy", "TEXT", false, 0, null, 1));
                _columnsOtherPost.put("channel_type", new TableInfo.Column("channel_type", "TEXT", false, 0, null, 1));
                _columnsOtherPost.put("channel_user_id", new TableInfo.Column("channel_user_id", "TEXT", false, 0, null, 1));
                _columnsOtherPost.put("channel_cover_pic", new TableInfo.Column("channel_cover_pic", "TEXT", false, 0, null, 1));
                _columnsOtherPost.put("channel_seq_id", new TableInfo.Column("channel_seq_id", "TEXT", false, 0, null, 1));
                _columnsOtherPost.put("channel_description", new TableInfo.Column("channel_description", "TEXT", false, 0, null, 1));
                _columnsOtherPost.put("channel_profile_pic_original", new TableInfo.Column("channel_profile_pic_original", "TEXT", false, 0, null, 1));
                _columnsOtherPost.put("channel_profile_pic_thumbnail", new TableInfo.Column("channel_profile_pic_thumbnail", "TEXT", false, 0, null, 1));
                _columnsOtherPost.put("channel_pins", new TableInfo.Column("channel_pins", "TEXT", false, 0, null, 1));
                _columnsOtherPost.put("channel_follower_data", new TableInfo.Column("channel_follower_data", "TEXT", false, 0, null, 1));
                _columnsOtherPost.put("channel_sourceType", new TableInfo.Column("channel_sourceType", "TEXT", false, 0, null, 1));
                _columnsOtherPost.put("channel_account_id", new TableInfo.Column("channel_account_id", "TEXT", false, 0, null, 1));
                _columnsOtherPost.put("group_id", new TableInfo.Column("group_id", "TEXT", false, 0, null, 1));
                _columnsOtherPost.put("group_admin", new TableInfo.Column("group_admin", "INTEGER", false, 0, null, 1));
                _columnsOtherPost.put("group_admin_count", new TableInfo.Column("group_admin_count", "INTEGER", false, 0, null, 1));
                _columnsOtherPost.put("group_category", new TableInfo.Column("group_category", "TEXT", false, 0, null, 1));
                _columnsOtherPost.put("group_cover_pic_id", new TableInfo.Column("group_cover_pic_id", "INTEGER", false, 0, null, 1));
                _columnsOtherPost.put("group_member_count", new TableInfo.Column("group_member_count", "INTEGER", false, 0, null, 1));
                _columnsOtherPost.put("group_following", new TableInfo.Column("group_following", "INTEGER", false, 0, null, 1));
                _columnsOtherPost.put("group_hashtag", new TableInfo.Column("group_hashtag", "TEXT", false, 0, null, 1));
                _columnsOtherPost.put("group_name", new TableInfo.Column("group_name", "TEXT", false, 0, null, 1));
                _columnsOtherPost.put("group_pic_color", new TableInfo.Column("group_pic_color", "TEXT", false, 0, null, 1));
                _columnsOtherPost.put("group_privacy", new TableInfo.Column("group_privacy", "TEXT", false, 0, null, 1));
                _columnsOtherPost.put("group_type", new TableInfo.Column("group_type", "TEXT", false, 0, null, 1));
                _columnsOtherPost.put("group_seq_id", new TableInfo.Column("group_seq_id", "TEXT", false, 0, null, 1));
                _columnsOtherPost.put("group_profile_pic_original", new TableInfo.Column("group_profile_pic_original", "TEXT", false, 0, null, 1));
                _columnsOtherPost.put("group_profile_pic_thumbnail", new TableInfo.Column("group_profile_pic_thumbnail", "TEXT", false, 0, null, 1));
                _columnsOtherPost.put("group_user_id", new TableInfo.Column("group_user_id", "TEXT", false, 0, null, 1));
                _columnsOtherPost.put("group_account_id", new TableInfo.Column("group_account_id", "TEXT", false, 0, null, 1));
                _columnsOtherPost.put("group_join_type", new TableInfo.Column("group_join_type", "TEXT", false, 0, null, 1));
                _columnsOtherPost.put("group_feed_create_scope", new TableInfo.Column("group_feed_create_scope", "TEXT", false, 0, null, 1));
                _columnsOtherPost.put("group_join_status", new TableInfo.Column("group_join_status", "TEXT", false, 0, null, 1));
                _columnsOtherPost.put("group_description", new TableInfo.Column("group_description", "TEXT", false, 0, null, 1));
                _columnsOtherPost.put("group_pins", new TableInfo.Column("group_pins", "TEXT", false, 0, null, 1));
                _columnsOtherPost.put("group_group_type", new TableInfo.Column("group_group_type", "TEXT", false, 0, null, 1));
                _columnsOtherPost.put("group_share_link", new TableInfo.Column("group_share_link", "TEXT", false, 0, null, 1));
                _columnsOtherPost.put("event_id", new TableInfo.Column("event_id", "TEXT", false, 0, null, 1));
                _columnsOtherPost.put("event_temp_id", new TableInfo.Column("event_temp_id", "TEXT", false, 0, null, 1));
                _columnsOtherPost.put("event_seq_id", new TableInfo.Column("event_seq_id", "TEXT", false, 0, null, 1));
                _columnsOtherPost.put("event_type", new TableInfo.Column("event_type", "TEXT", false, 0, null, 1));
                _columnsOtherPost.put("event_createdAt", new TableInfo.Column("event_createdAt", "TEXT", false, 0, null, 1));
                _columnsOtherPost.put("event_text", new TableInfo.Column("event_text", "TEXT", false, 0, null, 1));
                _columnsOtherPost.put("event_postedIn", new TableInfo.Column("event_postedIn", "TEXT", false, 0, null, 1));
                _columnsOtherPost.put("event_account_id", new TableInfo.Column("event_account_id", "TEXT", false, 0, null, 1));
                _columnsOtherPost.put("event_user_checkin_status", new TableInfo.Column("event_user_checkin_status", "TEXT", false, 0, null, 1));
                _columnsOtherPost.put("event_checkin_enabled", new TableInfo.Column("event_checkin_enabled", "INTEGER", false, 0, null, 1));
                _columnsOtherPost.put("event_checkin_open", new TableInfo.Column("event_checkin_open", "INTEGER", false, 0, null, 1));
                _columnsOtherPost.put("event_checkin_close", new TableInfo.Column("event_checkin_close", "INTEGER", false, 0, null, 1));
                _columnsOtherPost.put("event_liked_count", new TableInfo.Column("event_liked_count", "INTEGER", false, 0, null, 1));
                _columnsOtherPost.put("event_comment_count", new TableInfo.Column("event_comment_count", "INTEGER", false, 0, null, 1));
                _columnsOtherPost.put("event_waiting_list_count", new TableInfo.Column("event_waiting_list_count", "INTEGER", false, 0, null, 1));
                _columnsOtherPost.put("event_liked", new TableInfo.Column("event_liked", "INTEGER", false, 0, null, 1));
                _columnsOtherPost.put("event_disabled", new TableInfo.Column("event_disabled", "INTEGER", false, 0, null, 1));
                _columnsOtherPost.put("event_deleted", new TableInfo.Column("event_deleted", "INTEGER", false, 0, null, 1));
                _columnsOtherPost.put("event_tags", new TableInfo.Column("event_tags", "TEXT", false, 0, null, 1));
                _columnsOtherPost.put("event_description", new TableInfo.Column("event_description", "TEXT", false, 0, null, 1));
                _columnsOtherPost.put("event_end_date", new TableInfo.Column("event_end_date", "TEXT", false, 0, null, 1));
                _columnsOtherPost.put("event_going_count", new TableInfo.Column("event_going_count", "INTEGER", false, 0, null, 1));
                _columnsOtherPost.put("event_invited", new TableInfo.Column("event_invited", "INTEGER", false, 0, null, 1));
                _columnsOtherPost.put("event_invited_count", new TableInfo.Column("event_invited_count", "INTEGER", false, 0, null, 1));
                _columnsOtherPost.put("event_is_expired", new TableInfo.Column("event_is_expired", "INTEGER", false, 0, null, 1));
                _columnsOtherPost.put("event_maybe_count", new TableInfo.Column("event_maybe_count", "INTEGER", false, 0, null, 1));
                _columnsOtherPost.put("event_name", new TableInfo.Column("event_name", "TEXT", false, 0, null, 1));
                _columnsOtherPost.put("event_privacy", new TableInfo.Column("event_privacy", "TEXT", false, 0, null, 1));
                _columnsOtherPost.put("event_start_date", new TableInfo.Column("event_start_date", "TEXT", false, 0, null, 1));
                _columnsOtherPost.put("event_website", new TableInfo.Column("event_website", "TEXT", false, 0, null, 1));
                _columnsOtherPost.put("event_status", new TableInfo.Column("event_status", "TEXT", false, 0, null, 1));
                _columnsOtherPost.put("event_eventId", new TableInfo.Column("event_eventId", "TEXT", false, 0, null, 1));
                _columnsOtherPost.put("event_pins", new TableInfo.Column("event_pins", "TEXT", false, 0, null, 1));
                _columnsOtherPost.put("event_images", new TableInfo.Column("event_images", "TEXT", false, 0, null, 1));
                _columnsOtherPost.put("event_user__id", new TableInfo.Column("event_user__id", "TEXT", false, 0, null, 1));
                _columnsOtherPost.put("event_user_cover_pic", new TableInfo.Column("event_user_cover_pic", "TEXT", false, 0, null, 1));
                _columnsOtherPost.put("event_user_designations", new TableInfo.Column("event_user_designations", "TEXT", false, 0, null, 1));
                _columnsOtherPost.put("event_user_following", new TableInfo.Column("event_user_following", "INTEGER", false, 0, null, 1));
                _columnsOtherPost.put("event_user_gender", new TableInfo.Column("event_user_gender", "TEXT", false, 0, null, 1));
                _columnsOtherPost.put("event_user_name", new TableInfo.Column("event_user_name", "TEXT", false, 0, null, 1));
                _columnsOtherPost.put("event_user_pic_color", new TableInfo.Column("event_user_pic_color", "TEXT", false, 0, null, 1));
                _columnsOtherPost.put("event_user_profile_pic_original", new TableInfo.Column("event_user_profile_pic_original", "TEXT", false, 0, null, 1));
                _columnsOtherPost.put("event_user_profile_pic_thumbnail", new TableInfo.Column("event_user_profile_pic_thumbnail", "TEXT", false, 0, null, 1));
                _columnsOtherPost.put("event_user_admin", new TableInfo.Column("event_user_admin", "INTEGER", false, 0, null, 1));
                _columnsOtherPost.put("event_user_template", new TableInfo.Column("event_user_template", "INTEGER", false, 0, null, 1));
                _columnsOtherPost.put("event_user_deletedUser", new TableInfo.Column("event_user_deletedUser", "INTEGER", false, 0, null, 1));
                _columnsOtherPost.put("event_event_location_address", new TableInfo.Column("event_event_location_address", "TEXT", false, 0, null, 1));
                _columnsOtherPost.put("event_event_location_name", new TableInfo.Column("event_event_location_name", "TEXT", false, 0, null, 1));
                _columnsOtherPost.put("event_event_location_latitude", new TableInfo.Column("event_event_location_latitude", "REAL", false, 0, null, 1));
                _columnsOtherPost.put("event_event_location_longitude", new TableInfo.Column("event_event_location_longitude", "REAL", false, 0, null, 1));
                _columnsOtherPost.put("event_event_location_timezone", new TableInfo.Column("event_event_location_timezone", "TEXT", false, 0, null, 1));
                _columnsOtherPost.put("event_type_name", new TableInfo.Column("event_type_name", "TEXT", false, 0, null, 1));
                _columnsOtherPost.put("event_type_type", new TableInfo.Column("event_type_type", "TEXT", false, 0, null, 1));
                _columnsOtherPost.put("event_type__id", new TableInfo.Column("event_type__id", "TEXT", false, 0, null, 1));
                _columnsOtherPost.put("event_location_address", new TableInfo.Column("event_location_address", "TEXT", false, 0, null, 1));
                _columnsOtherPost.put("event_location_name", new TableInfo.Column("event_location_name", "TEXT", false, 0, null, 1));
                _columnsOtherPost.put("event_location_latitude", new TableInfo.Column("event_location_latitude", "REAL", false, 0, null, 1));
                _columnsOtherPost.put("event_location_longitude", new TableInfo.Column("event_location_longitude", "REAL", false, 0, null, 1));
                _columnsOtherPost.put("event_location_timezone", new TableInfo.Column("event_location_timezone", "TEXT", false, 0, null, 1));
                _columnsOtherPost.put("eventsdashboard_fully_attended", new TableInfo.Column("eventsdashboard_fully_attended", "INTEGER", false, 0, null, 1));
                _columnsOtherPost.put("eventsdashboard_not_attended", new TableInfo.Column("eventsdashboard_not_attended", "INTEGER", false, 0, null, 1));
                _columnsOtherPost.put("eventsdashboard_partially_attended", new TableInfo.Column("eventsdashboard_partially_attended", "INTEGER", false, 0, null, 1));
                // other_post has no foreign keys, so an empty set is expected.
                final HashSet<ForeignKey> _foreignKeysOtherPost = new HashSet<ForeignKey>(0);
                final HashSet<Index> _indicesOtherPost = new HashSet<Index>(0);
                final TableInfo _infoOtherPost = new TableInfo("other_post", _columnsOtherPost, _foreignKeysOtherPost, _indicesOtherPost);
                final TableInfo _existingOtherPost = TableInfo.read(_db, "other_post");
                if (!_infoOtherPost.equals(_existingOtherPost)) {
                    return new RoomOpenHelper.ValidationResult(false, "other_post(mobi.calrono.app.feedsV2.models.OtherPosts).\n"
                            + " Expected:\n" + _infoOtherPost + "\n"
                            + " Found:\n" + _existingOtherPost);
                }
                // myDayTable is expected to have 2 columns.
                final HashMap<String, TableInfo.Column> _columnsMyDayTable = new HashMap<String, TableInfo.Column>(2);
                // accountId is the whole key, so each account has at most one row.
                _columnsMyDayTable.put("accountId", new TableInfo.Column("accountId", "TEXT", true, 1, null, 1));
                // value is NOT NULL TEXT, so an absent value cannot be stored as null.
                _columnsMyDayTable.put("value", new TableInfo.Column("value", "TEXT", true, 0, null, 1));
                final HashSet<ForeignKey> _foreignKeysMyDayTable = new HashSet<ForeignKey>(0);
                final HashSet<Index> _indicesMyDayTable = new HashSet<Index>(0);
                final TableInfo _infoMyDayTable = new TableInfo("myDayTable", _columnsMyDayTable, _foreignKeysMyDayTable, _indicesMyDayTable);
                final TableInfo _existingMyDayTable = TableInfo.read(_db, "myDayTable");
                if (!_infoMyDayTable.equals(_existingMyDayTable)) {
                    return new RoomOpenHelper.ValidationResult(false, "myDayTable(mobi.calrono.app.myday.MyDayItem).\n"
                            + " Expected:\n" + _infoMyDayTable + "\n"
                            + " Found:\n" + _existingMyDayTable);
                }
                // Reached only after all ten comparisons have matched. A valid result carries no
                // message.
                return new RoomOpenHelper.ValidationResult(true, null);
            }

            // No work is needed after migrations, so this hook is empty.
            @Override
            public void onPostMigrate(SupportSQLiteDatabase _db) {}
        }, "2be80cf2722fade9282c732a9020d5ee", "3bdab99ef0f95156aec41095bde659da");
        // Builds the open-helper configuration from the Room configuration, using the same context
        // and file name. The RoomOpenHelper is set as the callback, so its create, upgrade and
        // open handling runs when the file is opened. A null name gives an in-memory database.
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context)
                .name(config.name)
                .callback(_openCallback)
                .build();
        // The factory comes from the Room configuration, so the SQLite backend is chosen when the
        // database is built, not here. The helper it returns goes back to Room, which opens the
        // file through it.
        final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
        // The helper is returned as created, with the delegate above attached through
        // _openCallback.
        return _helper;
    }

    // Deletes every row from the ten data tables but keeps the tables themselves and
    // room_master_table. It then checkpoints the log and, when no outer transaction is open,
    // vacuums the file. The whole call does blocking disk work.
    @Override
    public void clearAllTables() {
        // Throws when called on the main thread unless main-thread queries were allowed when the
        // database was built.
        super.assertNotMainThread();
        // Getting the writable database also runs any pending create or migration through the
        // delegate before the deletes.
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        // API 21 (Lollipop) and later use deferred foreign keys. Older versions switch foreign key
        // enforcement off around the deletes instead.
        boolean _supportsDeferForeignKeys = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP;
        try {
            if (!_supportsDeferForeignKeys) {
                _db.execSQL("PRAGMA foreign_keys = FALSE");
            }
            // All deletes share one transaction, begun through the database object. If a statement
            // throws, none of the tables is left half-cleared.
            super.beginTransaction();
            // defer_foreign_keys postpones foreign key checks until commit and resets itself when
            // the transaction ends, so this branch needs no restore step.
            if (_supportsDeferForeignKeys) {
                _db.execSQL("PRAGMA defer_foreign_keys = TRUE");
            }
            // Each DELETE empties one table without dropping it. The ten statements cover the same
            // tables that createAllTables makes.
            _db.execSQL("DELETE FROM `feeds_wall`");
            _db.execSQL("DELETE FROM `channels`");
            _db.execSQL("DELETE FROM `userProfile`");
            // thread_message is emptied before mail_inbox, the table its foreign key points to. By
            // the time the parent rows are deleted, there are no child rows left for ON DELETE
            // CASCADE to remove.
            _db.execSQL("DELETE FROM `thread_message`");
            _db.execSQL("DELETE FROM `mail_inbox`");
            _db.execSQL("DELETE FROM `groups`");
            _db.execSQL("DELETE FROM `Dashboards`");
            _db.execSQL("DELETE FROM `events`");
            _db.execSQL("DELETE FROM `other_post`");
            _db.execSQL("DELETE FROM `myDayTable`");
            // Marks the transaction for commit. If any DELETE throws, this line is skipped and
            // endTransaction rolls back all the deletes.
            super.setTransactionSuccessful();
        } finally {
            // endTransaction sits in finally, so the transaction is always closed, committing or
            // rolling back, even after a failed delete.
            super.endTransaction();
            if (!_supportsDeferForeignKeys) {
                _db.execSQL("PRAGMA foreign_keys = TRUE");
            }
            // A FULL WAL checkpoint copies pending write-ahead log pages into the main file, and
            // does nothing in rollback-journal mode. The returned cursor is closed at once because
            // only the side effect is needed.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            // VACUUM cannot run inside a transaction. If the caller had already opened an outer
            // one, the endTransaction above did not finish it, so the vacuum is skipped.
            if (!_db.inTransaction()) {
                // Rebuilds the database file to give back the space freed by the deletes.
                _db.execSQL("VACUUM");
            }
        }
    }

    // Creates the tracker Room uses to tell observers which tables changed. Only the tables named
    // here are tracked, so a table added to createAllTables but left out of this list is never
    // reported to observers.
    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // No shadow-table mapping is supplied, so each tracked name stands for itself.
        final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        // No view-to-table entries are given, and createAllTables creates no views.
        HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        // The ten names match createAllTables exactly, including the mixed-case Dashboards,
        // userProfile and myDayTable.
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "feeds_wall","channels","userProfile","mail_inbox","groups","Dashboards","events","thread_message","other_post","myDayTable");
    }

    // Builds a new map on each call, from each of the six DAO interfaces to the list of classes
    // its implementation reports. Five entries come from getRequiredConverters() on the
    // implementation.
    protected Map<Class<?>, List<Class<?>>> p() {
        final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
        // Keys are the DAO interfaces, while the lists come from static methods on the matching
        // implementation classes.
        _typeConvertersMap.put(FeedsDao.class, FeedsDaoImpl.getRequiredConverters());
        // DashboardDao is the one entry whose list comes from DashboardDaoImpl.emptyClassList()
        // instead of getRequiredConverters().
        _typeConvertersMap.put(DashboardDao.class, DashboardDaoImpl.emptyClassList());
        _typeConvertersMap.put(MyDayDao.class, MyDayDaoImpl.getRequiredConverters());
        _typeConvertersMap.put(ChannelDao.class, ChannelDaoImpl.getRequiredConverters());
        _typeConvertersMap.put(OtherPostsDao.class, OtherPostsDaoImpl.getRequiredConverters());
        _typeConvertersMap.put(EmailDao.class, MailDaoImpl.getRequiredConverters());
        return _typeConvertersMap;
    }

    // Returns a new, empty set on each call, and nothing is added to it here.
    public Set<Class<?>> o() {
        final HashSet<Class<?>> _autoMigrationSpecsSet = new HashSet<Class<?>>();
        return _autoMigrationSpecsSet;
    }

    // Ignores the map it receives and returns an empty list of Migration objects, so this method
    // supplies no migration steps.
    public List<androidx.room.migration.Migration> j(
            Map<Class<?>, ?> autoMigrationSpecs) {
        // Arrays.asList() with no arguments gives a fixed-size empty list, so calling add on it
        // throws UnsupportedOperationException.
        return Arrays.asList();
    }

    // Lazily creates the FeedsDaoImpl bound to this database and returns that same instance on
    // every later call. The first, unlocked read of the volatile field avoids locking once the DAO
    // exists. Only the first callers pay for entering the synchronized block.
    @Override
    public FeedsDao feedsDao() {
        // A non-null field means construction has already finished and was published through the
        // volatile write, so it can be returned without locking.
        if (_feedsDao != null) {
            return _feedsDao;
        } else {
            // Locks on the database object itself. All six DAO getters use this monitor, so their
            // first creations also wait for each other.
            synchronized(this) {
                // Checked again under the lock, because another thread may have created the DAO
                // between the first check and getting the monitor. Without this, two instances
                // could be built and one replaced after a caller had received it.
                if(_feedsDao == null) {
                    // The implementation receives this database, through which it runs its
                    // statements.
                    _feedsDao = new FeedsDaoImpl(this);
                }
                // Returned inside the lock, so the caller gets either the instance just stored or
                // the one another thread stored earlier.
                return _feedsDao;
            }
        }
    }

    // Returns the single DashboardDaoImpl for this database, creating it on the first call with
    // the same double-checked pattern as feedsDao.
    @Override
    public DashboardDao misDashboardDao() {
        // Once the field is set, no lock is taken.
        if (_dashboardDao != null) {
            return _dashboardDao;
        } else {
            synchronized(this) {
                // Rechecked under the shared monitor before a DashboardDaoImpl is built, so
                // concurrent first calls still produce one instance.
                if(_dashboardDao == null) {
                    _dashboardDao = new DashboardDaoImpl(this);
                }
                return _dashboardDao;
            }
        }
    }

    // Returns the single MyDayDaoImpl, built on the first call and cached in the volatile field
    // after that.
    @Override
    public MyDayDao myDayDao() {
        // Fast path without locking for every call after the first creation.
        if (_myDayDao != null) {
            return _myDayDao;
        } else {
            synchronized(this) {
                // The second null check under the lock keeps creation to one MyDayDaoImpl when
                // several threads race on the first call.
                if(_myDayDao == null) {
                    _myDayDao = new MyDayDaoImpl(this);
                }
                return _myDayDao;
            }
        }
    }

    // Returns the ChannelDao for this database, a ChannelDaoImpl built on the first call and then
    // reused.
    @Override
    public ChannelDao eventDao() {
        // Unlocked read, which is valid because the field is volatile and assigned once.
        if (_channelDao != null) {
            return _channelDao;
        } else {
            synchronized(this) {
                // Only the thread that finds the field still null under the lock builds the
                // ChannelDaoImpl.
                if(_channelDao == null) {
                    _channelDao = new ChannelDaoImpl(this);
                }
                return _channelDao;
            }
        }
    }

    // Returns the single OtherPostsDaoImpl, created lazily under the database object's monitor.
    @Override
    public OtherPostsDao otherPostsDao() {
        if (_otherPostsDao != null) {
            return _otherPostsDao;
        } else {
            synchronized(this) {
                // Rechecked under the lock before construction, so a DAO created by another thread
                // is reused instead of replaced.
                if(_otherPostsDao == null) {
                    _otherPostsDao = new OtherPostsDaoImpl(this);
                }
                return _otherPostsDao;
            }
        }
    }

    // Returns the EmailDao, whose implementation class is MailDaoImpl, built once on the first
    // call and shared after that.
    @Override
    public EmailDao emailDao() {
        if (_emailDao != null) {
            return _emailDao;
        } else {
            synchronized(this) {
                // The lock-held recheck ensures a single MailDaoImpl even when threads race on the
                // first call.
                if(_emailDao == null) {
                    _emailDao = new MailDaoImpl(this);
                }
                return _emailDao;
            }
        }
    }
}
