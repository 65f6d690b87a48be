/*
 * Builds and hands out one shared Room database named "data", together with the twelve schema
 * migrations that carry an on-disk copy from version 1 up to 13. The first call to getInstance
 * builds the database with every migration registered; each later call returns that same object.
 * When an older file is opened, Room runs the matching migrations in order, one version step at a
 * time. Most steps only add columns or create tables. The 7→8 step drops six post tables and
 * replaces them with three wide flattened ones. The 4→5 step also copies dashboard rows out of the
 * separate AppDatabase store.
 */
package mobi.calrono.app.room;

import android.content.ContentValues;
import android.content.Context;

import androidx.room.RoomDatabase;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.Room;
import androidx.room.migration.Migration;

import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import mobi.calrono.app.CalronoApplication;
import mobi.calrono.app.db.AppDatabase;
import mobi.calrono.app.misdashboard.DashboardDao;
import mobi.calrono.app.myday.MyDayDao;
import mobi.calrono.app.room.mail.ChannelDao;
import mobi.calrono.app.room.mail.EmailDao;
import mobi.calrono.app.room.mail.FeedsDao;
import mobi.calrono.app.room.mail.OtherPostsDao;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Room's builder creates a generated subclass of this abstract class, which supplies the bodies of
 * the abstract DAO accessors and of the two overrides at the bottom. The static migration fields
 * are set during class initialization, so they already exist before getInstance can run and pass
 * them to the builder.
 */
public abstract class CalronoDBTools extends RoomDatabase {

    /**
     * Each abstract accessor is implemented by the generated subclass; callers reach them through
     * the instance returned by getInstance, never by constructing this class.
     */
    public abstract EmailDao emailDao();

    public abstract OtherPostsDao otherPostsDao();

    /**
     * Despite its name, this accessor returns the ChannelDao type, and channelDao below simply
     * forwards to it.
     */
    public abstract ChannelDao eventDao();

    /**
     * Forwards to eventDao, so both methods give callers the same ChannelDao; changing one changes
     * what the other returns.
     */
    public ChannelDao channelDao() {
        return eventDao();
    }

    public abstract FeedsDao feedsDao();

    /**
     * The accessors from here down return DAOs declared in other packages, yet they are served by
     * this same database file and instance.
     */
    public abstract DashboardDao misDashboardDao();
    public abstract MyDayDao myDayDao();

    /**
     * Holds the single built database for the process. It is only read and written inside the
     * synchronized getInstance, which keeps two threads from each building their own copy.
     */
    private static CalronoDBTools instance;

    /**
     * Lazily creates the singleton on the first call. The method is synchronized on the class, so
     * concurrent first calls build the database only once. The Context argument matters only on
     * that first call; later calls ignore it and return the existing instance.
     */
    public static synchronized CalronoDBTools getInstance(Context context) {
        if (instance == null) {
            // The application context is taken so the long-lived singleton does not keep a
            // reference to the caller's Activity or Service. allowMainThreadQueries switches off
            // Room's check that throws when a query runs on the main thread. No destructive
            // fallback is set, so if no chain of migrations links the stored version to the
            // target, Room throws rather than wiping the file.
            instance = Room.databaseBuilder(context.getApplicationContext(), CalronoDBTools.class, "data")
                    .allowMainThreadQueries()
                    .addMigrations(MIGRATION_1_2,MIGRATION_2_3,MIGRATION_3_4,MIGRATION_4_5,MIGRATION_5_6,MIGRATION_6_7,MIGRATION_7_8,MIGRATION_8_9,MIGRATION_9_10,MIGRATION_10_11,MIGRATION_11_12,MIGRATION_12_13)
                    .build();
        }
        return instance;
    }

    /**
     * Version 1→2 adds only nullable columns, so rows that already exist read NULL in each new
     * column and no data needs copying. SQLite allows one ADD COLUMN per ALTER TABLE, which is why
     * every column has its own statement.
     */
    static final Migration MIGRATION_1_2 = new Migration(1, 2) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            // Column names must match exactly what Room derives from the entity fields and their
            // embedded prefixes. Room checks the migrated schema against the entities after
            // migrating and throws on any mismatch, so a single misspelling here breaks the
            // upgrade.
            database.execSQL("ALTER TABLE userProfile  ADD COLUMN profile_data__id TEXT");
            database.execSQL("ALTER TABLE userProfile  ADD COLUMN profile_data_name TEXT");
            database.execSQL("ALTER TABLE userProfile  ADD COLUMN profile_data_template REAL");

            // The same seven columns are repeated for the field groups __0 through __3. Together
            // with the three above and bio, that is 3 + 4×7 + 1 = 32 new userProfile columns in
            // this step.
            database.execSQL("ALTER TABLE userProfile  ADD COLUMN profile_data_field__0_id TEXT");
            database.execSQL("ALTER TABLE userProfile  ADD COLUMN profile_data_field__0dialing_code TEXT");
            database.execSQL("ALTER TABLE userProfile  ADD COLUMN profile_data_field__0lbl TEXT");
            database.execSQL("ALTER TABLE userProfile  ADD COLUMN profile_data_field__0mobile TEXT");
            database.execSQL("ALTER TABLE userProfile  ADD COLUMN profile_data_field__0email  TEXT");
            database.execSQL("ALTER TABLE userProfile  ADD COLUMN profile_data_field__0type  TEXT");
            database.execSQL("ALTER TABLE userProfile  ADD COLUMN profile_data_field__0value TEXT");


            database.execSQL("ALTER TABLE userProfile  ADD COLUMN profile_data_field__1_id TEXT");
            database.execSQL("ALTER TABLE userProfile  ADD COLUMN profile_data_field__1dialing_code TEXT");
            database.execSQL("ALTER TABLE userProfile  ADD COLUMN profile_data_field__1lbl TEXT");
            database.execSQL("ALTER TABLE userProfile  ADD COLUMN profile_data_field__1mobile TEXT");
            database.execSQL("ALTER TABLE userProfile  ADD COLUMN profile_data_field__1email  TEXT");
            database.execSQL("ALTER TABLE userProfile  ADD COLUMN profile_data_field__1type  TEXT");
            database.execSQL("ALTER TABLE userProfile  ADD COLUMN profile_data_field__1value TEXT");

            database.execSQL("ALTER TABLE userProfile  ADD COLUMN profile_data_field__2_id TEXT");
            database.execSQL("ALTER TABLE userProfile  ADD COLUMN profile_data_field__2dialing_code TEXT");
            database.execSQL("ALTER TABLE userProfile  ADD COLUMN profile_data_field__2lbl TEXT");
            database.execSQL("ALTER TABLE userProfile  ADD COLUMN profile_data_field__2mobile TEXT");
            database.execSQL("ALTER TABLE userProfile  ADD COLUMN profile_data_field__2email  TEXT");
            database.execSQL("ALTER TABLE userProfile  ADD COLUMN profile_data_field__2type  TEXT");
            database.execSQL("ALTER TABLE userProfile  ADD COLUMN profile_data_field__2value TEXT");

            database.execSQL("ALTER TABLE userProfile  ADD COLUMN profile_data_field__3_id TEXT");
            database.execSQL("ALTER TABLE userProfile  ADD COLUMN profile_data_field__3dialing_code TEXT");
            database.execSQL("ALTER TABLE userProfile  ADD COLUMN profile_data_field__3lbl TEXT");
            database.execSQL("ALTER TABLE userProfile  ADD COLUMN profile_data_field__3mobile TEXT");
            database.execSQL("ALTER TABLE userProfile  ADD COLUMN profile_data_field__3email  TEXT");
            database.execSQL("ALTER TABLE userProfile  ADD COLUMN profile_data_field__3type  TEXT");
            database.execSQL("ALTER TABLE userProfile  ADD COLUMN profile_data_field__3value TEXT");
            // The trailing space inside the SQL string is harmless to SQLite.
            database.execSQL("ALTER TABLE userProfile  ADD COLUMN bio TEXT ");

            // events_wall gets two location-name columns, while the other three post tables get
            // only the event_event_location_name column.
            database.execSQL("ALTER TABLE events_wall  ADD COLUMN event_event_location_name TEXT ");
            database.execSQL("ALTER TABLE events_wall  ADD COLUMN event_location_name TEXT ");
            database.execSQL("ALTER TABLE feeds  ADD COLUMN event_event_location_name TEXT ");
            database.execSQL("ALTER TABLE text_post_wall  ADD COLUMN event_event_location_name TEXT ");
            database.execSQL("ALTER TABLE polls_wall  ADD COLUMN event_event_location_name TEXT ");
        }
    };

    /**
     * Adds a single nullable column, so existing userProfile rows read NULL in it.
     */
    static final Migration MIGRATION_2_3 = new Migration(2, 3) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            database.execSQL("ALTER TABLE userProfile  ADD COLUMN message_type TEXT");

        }
    };
    /**
     * The same three nullable columns go onto each of the four wall tables. The column sets of
     * those tables must stay in step with one another for the 3→4 schema to validate.
     */
    static final Migration MIGRATION_3_4 = new Migration(3, 4) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            database.execSQL("ALTER TABLE text_post_wall  ADD COLUMN videos TEXT");
            database.execSQL("ALTER TABLE text_post_wall  ADD COLUMN share_link TEXT");
            database.execSQL("ALTER TABLE text_post_wall  ADD COLUMN channel_share_link TEXT");


            database.execSQL("ALTER TABLE feeds  ADD COLUMN videos TEXT");
            database.execSQL("ALTER TABLE feeds  ADD COLUMN share_link TEXT");
            database.execSQL("ALTER TABLE feeds  ADD COLUMN channel_share_link TEXT");


            database.execSQL("ALTER TABLE events_wall  ADD COLUMN videos TEXT");
            database.execSQL("ALTER TABLE events_wall  ADD COLUMN share_link TEXT");
            database.execSQL("ALTER TABLE events_wall  ADD COLUMN channel_share_link TEXT");


            database.execSQL("ALTER TABLE polls_wall  ADD COLUMN videos TEXT");
            database.execSQL("ALTER TABLE polls_wall  ADD COLUMN share_link TEXT");
            database.execSQL("ALTER TABLE polls_wall  ADD COLUMN channel_share_link TEXT");


            // channels and userProfile each gain only share_link, not the two video-related
            // columns added to the wall tables.
            database.execSQL("ALTER TABLE channels  ADD COLUMN share_link TEXT");
            database.execSQL("ALTER TABLE userProfile  ADD COLUMN share_link TEXT");
            // unsynced_post is keyed by its text id. CREATE TABLE IF NOT EXISTS leaves an existing
            // table untouched instead of failing, although video_post is later dropped in 7→8
            // without that guard.
            database.execSQL("CREATE TABLE IF NOT EXISTS `unsynced_post` (`id` TEXT NOT NULL, `url` TEXT, `source_id` TEXT, `source` TEXT, `data` TEXT, `videoModels` TEXT, PRIMARY KEY(`id`))");
            // Every column in video_post is NOT NULL except lastPlayPos. Inserts therefore need
            // all the file and thumbnail values, while the play position may stay null.
            database.execSQL("CREATE TABLE IF NOT EXISTS `video_post` (`actualFilename` TEXT NOT NULL, `fileUuid` TEXT NOT NULL, `id` TEXT NOT NULL, `filename` TEXT NOT NULL, `filepath` TEXT NOT NULL, `thumbnail` TEXT NOT NULL, `lastPlayPos` INTEGER, PRIMARY KEY(`id`))");
        }
    };
    /**
     * Version 4→5 creates the dashboard table and fills it from the dashboards held by
     * AppDatabase. The rows are written through the migration's own database handle, so they land
     * in the same upgrade as the CREATE.
     */
    static final Migration MIGRATION_4_5 = new Migration(4, 5) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            // The composite primary key lets one account hold many dashboards and lets different
            // accounts reuse the same dashboardId. Only the two key columns are NOT NULL.
            database.execSQL("CREATE TABLE IF NOT EXISTS `Dashboards` (`accountId` TEXT NOT NULL, `dashboardId` TEXT NOT NULL, `version` TEXT , `name` TEXT, `data` TEXT , PRIMARY KEY(`accountId`,`dashboardId`))");

            // copy the dashboards kept in the legacy database into the new table
            AppDatabase appDatabase = AppDatabase.getInstance(CalronoApplication.getInstance().getApplicationContext());
            // Reaches the other store through the application singleton rather than through the
            // Context passed to getInstance, so the application object must already exist when
            // this migration runs. An empty array means no rows are copied, and the completion
            // callback below is still called.
            JSONArray jsonArray = appDatabase.getDashboards();

            // Each element is handled inside its own try, so one bad element is skipped without
            // stopping the rest. For example, with three elements where the second has no
            // "version" key, the first and third are inserted and the second is only logged.
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    // getString throws JSONException when a key is absent, which routes that
                    // element to the catch before any insert is attempted. The legacy "_id" value
                    // becomes the dashboardId key column.
                    String accountId = jsonObject.getString("accountId");
                    String name = jsonObject.getString("name");
                    String _id = jsonObject.getString("_id");
                    String version = jsonObject.getString("version");

                    // The data column is never set here, so every copied dashboard row starts with
                    // data NULL. Only the key, version and name come across.
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("accountId", accountId);
                    contentValues.put("dashboardId", _id);
                    contentValues.put("version", version);
                    contentValues.put("name", name);

                    // The value 4 is SQLiteDatabase.CONFLICT_IGNORE: a second element with the
                    // same accountId and dashboardId is silently skipped rather than failing the
                    // migration. For example, two elements both holding accountId "a1" and _id
                    // "d7" leave one row, taken from whichever came first.
                    database.insert("dashboards", 4, contentValues);
                } catch (JSONException e) {
                    // Elements that fail parsing are only logged; they are not retried and are not
                    // reported to the caller.
                    e.printStackTrace();
                }
            }
            // Runs once after the loop, whether every element was copied or some were skipped.
            appDatabase.onDashboardsMigrated();
        }
    };

    /**
     * SQLite refuses to ADD a NOT NULL column without a non-null default. DEFAULT 0 satisfies that
     * rule and gives every existing poll 0 in both new columns.
     */
    static final Migration MIGRATION_5_6 = new Migration(5, 6) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            database.execSQL("ALTER TABLE polls_wall  ADD COLUMN allow_multiple_options INT NOT NULL DEFAULT 0");
            database.execSQL("ALTER TABLE polls_wall  ADD COLUMN multiple_option_selected INT NOT NULL DEFAULT 0");
        }
    };

    /**
     * Only completion_percentage and the two profile_data flags carry defaults. Because a default
     * is given, existing rows read 0 in those three columns, while the two TEXT columns read NULL.
     */
    static final Migration MIGRATION_6_7 = new Migration(6, 7) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            database.execSQL("ALTER TABLE userProfile ADD COLUMN profile_edit_fields TEXT");
            database.execSQL("ALTER TABLE userProfile ADD COLUMN completion_percentage INTEGER DEFAULT 0");
            database.execSQL("ALTER TABLE userProfile ADD COLUMN quick_actions TEXT");
            database.execSQL("ALTER TABLE userProfile ADD COLUMN profile_data_enable_bio INTEGER DEFAULT 0");
            database.execSQL("ALTER TABLE userProfile ADD COLUMN profile_data_cover_pic_editable INTEGER DEFAULT 0");
        }
    };

    /**
     * Version 7→8 throws away the stored posts instead of converting them. The six dropped tables
     * and all their rows are gone, and the three new tables start empty until data is stored
     * again.
     */
    static final Migration MIGRATION_7_8 = new Migration(7, 8) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            // DROP TABLE without IF EXISTS throws when the table is absent, which would abort the
            // whole upgrade. Each of these six tables must therefore exist at version 7.
            database.execSQL("DROP TABLE video_post");
            database.execSQL("DROP TABLE text_post_wall");
            database.execSQL("DROP TABLE polls_wall");
            database.execSQL("DROP TABLE events_wall");
            database.execSQL("DROP TABLE feeds");
            database.execSQL("DROP TABLE unsynced_post");

            // Created fresh and empty, so NOT NULL columns need no defaults here, unlike in the
            // ALTER statements. Nested objects are flattened into prefixed columns such as user_,
            // channel_, group_, post_link_, event_, event_user_, event_location_ and
            // event_event_location_, and these must mirror the entity's embedded prefixes. The
            // extra temp column comes first, and the key is id alone.
            database.execSQL("CREATE TABLE IF NOT EXISTS `feeds_wall` (`temp` TEXT, `id` TEXT NOT NULL, `temp_id` TEXT, `seq_id` TEXT, `type` TEXT, `createdAt` TEXT, `text` TEXT, `postedIn` TEXT, `account_id` TEXT, `liked_count` INTEGER NOT NULL, `comment_count` INTEGER NOT NULL, `share_link` TEXT, `liked` INTEGER NOT NULL, `disabled` INTEGER NOT NULL, `deleted` INTEGER NOT NULL, `hideOnHome` INTEGER NOT NULL, `images` TEXT, `tags` TEXT, `docs` TEXT, `pins` TEXT, `videos` TEXT, `description` TEXT, `end_date` INTEGER, `going_count` INTEGER NOT NULL, `not_going_count` INTEGER NOT NULL, `invited` INTEGER NOT NULL, `canceled` INTEGER NOT NULL, `checkin_enabled` INTEGER NOT NULL, `invited_count` INTEGER NOT NULL, `is_expired` INTEGER NOT NULL, `channelId` TEXT, `groupId` TEXT, `seat_limit_enabled` INTEGER NOT NULL, `seat_limit` INTEGER NOT NULL, `waiting_list_count` INTEGER NOT NULL, `checkin_open` INTEGER NOT NULL, `checkin_close` INTEGER NOT NULL, `maybe_count` INTEGER NOT NULL, `name` TEXT, `privacy` TEXT, `start_date` TEXT, `website` TEXT, `status` TEXT NOT NULL, `user_checkin_status` TEXT NOT NULL, `can_vote` INTEGER NOT NULL, `expire_schedule_id` TEXT, `options` TEXT, `question` TEXT, `reminder_schedule_id` TEXT, `time_left` TEXT, `total_votes` INTEGER, `voted` INTEGER NOT NULL, `animated` INTEGER NOT NULL, `source` TEXT, `allow_multiple_options` INTEGER NOT NULL, `multiple_option_selected` INTEGER NOT NULL, `user__id` TEXT, `user_cover_pic` TEXT, `user_designations` TEXT, `user_following` INTEGER, `user_gender` TEXT, `user_name` TEXT, `user_pic_color` TEXT, `user_profile_pic_original` TEXT, `user_profile_pic_thumbnail` TEXT, `user_admin` INTEGER, `user_template` INTEGER, `user_deletedUser` INTEGER, `post_link_url` TEXT, `post_link_root_url` TEXT, `post_link_title` TEXT, `post_link_description` TEXT, `post_link_image` TEXT, `channel_id` TEXT, `channel_admin` INTEGER, `channel_admin_count` INTEGER, `channel_category` TEXT, `channel_cover_pic_id` INTEGER, `channel_followers` INTEGER, `channel_following` INTEGER, `channel_hashtag` TEXT, `channel_name` TEXT, `channel_share_link` TEXT, `channel_pic_color` TEXT, `channel_privacy` TEXT, `channel_type` TEXT, `channel_user_id` TEXT, `channel_cover_pic` TEXT, `channel_seq_id` TEXT, `channel_description` TEXT, `channel_profile_pic_original` TEXT, `channel_profile_pic_thumbnail` TEXT, `channel_pins` TEXT, `channel_follower_data` TEXT, `channel_sourceType` TEXT, `channel_account_id` TEXT, `group_id` TEXT, `group_admin` INTEGER, `group_admin_count` INTEGER, `group_category` TEXT, `group_cover_pic_id` INTEGER, `group_member_count` INTEGER, `group_following` INTEGER, `group_hashtag` TEXT, `group_name` TEXT, `group_pic_color` TEXT, `group_privacy` TEXT, `group_type` TEXT, `group_seq_id` TEXT, `group_profile_pic_original` TEXT, `group_profile_pic_thumbnail` TEXT, `group_user_id` TEXT, `group_account_id` TEXT, `event_id` TEXT, `event_temp_id` TEXT, `event_seq_id` TEXT, `event_type` TEXT, `event_createdAt` TEXT, `event_text` TEXT, `event_postedIn` TEXT, `event_account_id` TEXT, `event_user_checkin_status` TEXT, `event_checkin_enabled` INTEGER, `event_checkin_open` INTEGER, `event_checkin_close` INTEGER, `event_liked_count` INTEGER, `event_comment_count` INTEGER, `event_waiting_list_count` INTEGER, `event_liked` INTEGER, `event_disabled` INTEGER, `event_deleted` INTEGER, `event_tags` TEXT, `event_description` TEXT, `event_end_date` TEXT, `event_going_count` INTEGER, `event_invited` INTEGER, `event_invited_count` INTEGER, `event_is_expired` INTEGER, `event_maybe_count` INTEGER, `event_name` TEXT, `event_privacy` TEXT, `event_start_date` TEXT, `event_website` TEXT, `event_status` TEXT, `event_eventId` TEXT, `event_pins` TEXT, `event_images` TEXT, `event_user__id` TEXT, `event_user_cover_pic` TEXT, `event_user_designations` TEXT, `event_user_following` INTEGER, `event_user_gender` TEXT, `event_user_name` TEXT, `event_user_pic_color` TEXT, `event_user_profile_pic_original` TEXT, `event_user_profile_pic_thumbnail` TEXT, `event_user_admin` INTEGER, `event_user_template` INTEGER, `event_user_deletedUser` INTEGER, `event_event_location_address` TEXT, `event_event_location_name` TEXT, `event_event_location_latitude` REAL, `event_event_location_longitude` REAL, `event_event_location_timezone` TEXT, `event_type_name` TEXT, `event_type_type` TEXT, `event_type__id` TEXT, `event_location_address` TEXT, `event_location_name` TEXT, `event_location_latitude` REAL, `event_location_longitude` REAL, `event_location_timezone` TEXT, PRIMARY KEY(`id`))");
            // Same column layout as feeds_wall except that sourceType replaces temp and forms part
            // of the key. The pair (sourceType, id) lets one post id be stored once per
            // sourceType.
            database.execSQL("CREATE TABLE IF NOT EXISTS `other_post` (`sourceType` TEXT NOT NULL, `id` TEXT NOT NULL, `temp_id` TEXT, `seq_id` TEXT, `type` TEXT, `createdAt` TEXT, `text` TEXT, `postedIn` TEXT, `account_id` TEXT, `liked_count` INTEGER NOT NULL, `comment_count` INTEGER NOT NULL, `share_link` TEXT, `liked` INTEGER NOT NULL, `disabled` INTEGER NOT NULL, `deleted` INTEGER NOT NULL, `hideOnHome` INTEGER NOT NULL, `images` TEXT, `tags` TEXT, `docs` TEXT, `pins` TEXT, `videos` TEXT, `description` TEXT, `end_date` INTEGER, `going_count` INTEGER NOT NULL, `not_going_count` INTEGER NOT NULL, `invited` INTEGER NOT NULL, `canceled` INTEGER NOT NULL, `checkin_enabled` INTEGER NOT NULL, `invited_count` INTEGER NOT NULL, `is_expired` INTEGER NOT NULL, `channelId` TEXT, `groupId` TEXT, `seat_limit_enabled` INTEGER NOT NULL, `seat_limit` INTEGER NOT NULL, `waiting_list_count` INTEGER NOT NULL, `checkin_open` INTEGER NOT NULL, `checkin_close` INTEGER NOT NULL, `maybe_count` INTEGER NOT NULL, `name` TEXT, `privacy` TEXT, `start_date` TEXT, `website` TEXT, `status` TEXT NOT NULL, `user_checkin_status` TEXT NOT NULL, `can_vote` INTEGER NOT NULL, `expire_schedule_id` TEXT, `options` TEXT, `question` TEXT, `reminder_schedule_id` TEXT, `time_left` TEXT, `total_votes` INTEGER, `voted` INTEGER NOT NULL, `animated` INTEGER NOT NULL, `source` TEXT, `allow_multiple_options` INTEGER NOT NULL, `multiple_option_selected` INTEGER NOT NULL, `user__id` TEXT, `user_cover_pic` TEXT, `user_designations` TEXT, `user_following` INTEGER, `user_gender` TEXT, `user_name` TEXT, `user_pic_color` TEXT, `user_profile_pic_original` TEXT, `user_profile_pic_thumbnail` TEXT, `user_admin` INTEGER, `user_template` INTEGER, `user_deletedUser` INTEGER, `post_link_url` TEXT, `post_link_root_url` TEXT, `post_link_title` TEXT, `post_link_description` TEXT, `post_link_image` TEXT, `channel_id` TEXT, `channel_admin` INTEGER, `channel_admin_count` INTEGER, `channel_category` TEXT, `channel_cover_pic_id` INTEGER, `channel_followers` INTEGER, `channel_following` INTEGER, `channel_hashtag` TEXT, `channel_name` TEXT, `channel_share_link` TEXT, `channel_pic_color` TEXT, `channel_privacy` TEXT, `channel_type` TEXT, `channel_user_id` TEXT, `channel_cover_pic` TEXT, `channel_seq_id` TEXT, `channel_description` TEXT, `channel_profile_pic_original` TEXT, `channel_profile_pic_thumbnail` TEXT, `channel_pins` TEXT, `channel_follower_data` TEXT, `channel_sourceType` TEXT, `channel_account_id` TEXT, `group_id` TEXT, `group_admin` INTEGER, `group_admin_count` INTEGER, `group_category` TEXT, `group_cover_pic_id` INTEGER, `group_member_count` INTEGER, `group_following` INTEGER, `group_hashtag` TEXT, `group_name` TEXT, `group_pic_color` TEXT, `group_privacy` TEXT, `group_type` TEXT, `group_seq_id` TEXT, `group_profile_pic_original` TEXT, `group_profile_pic_thumbnail` TEXT, `group_user_id` TEXT, `group_account_id` TEXT, `event_id` TEXT, `event_temp_id` TEXT, `event_seq_id` TEXT, `event_type` TEXT, `event_createdAt` TEXT, `event_text` TEXT, `event_postedIn` TEXT, `event_account_id` TEXT, `event_user_checkin_status` TEXT, `event_checkin_enabled` INTEGER, `event_checkin_open` INTEGER, `event_checkin_close` INTEGER, `event_liked_count` INTEGER, `event_comment_count` INTEGER, `event_waiting_list_count` INTEGER, `event_liked` INTEGER, `event_disabled` INTEGER, `event_deleted` INTEGER, `event_tags` TEXT, `event_description` TEXT, `event_end_date` TEXT, `event_going_count` INTEGER, `event_invited` INTEGER, `event_invited_count` INTEGER, `event_is_expired` INTEGER, `event_maybe_count` INTEGER, `event_name` TEXT, `event_privacy` TEXT, `event_start_date` TEXT, `event_website` TEXT, `event_status` TEXT, `event_eventId` TEXT, `event_pins` TEXT, `event_images` TEXT, `event_user__id` TEXT, `event_user_cover_pic` TEXT, `event_user_designations` TEXT, `event_user_following` INTEGER, `event_user_gender` TEXT, `event_user_name` TEXT, `event_user_pic_color` TEXT, `event_user_profile_pic_original` TEXT, `event_user_profile_pic_thumbnail` TEXT, `event_user_admin` INTEGER, `event_user_template` INTEGER, `event_user_deletedUser` INTEGER, `event_event_location_address` TEXT, `event_event_location_name` TEXT, `event_event_location_latitude` REAL, `event_event_location_longitude` REAL, `event_event_location_timezone` TEXT, `event_type_name` TEXT, `event_type_type` TEXT, `event_type__id` TEXT, `event_location_address` TEXT, `event_location_name` TEXT, `event_location_latitude` REAL, `event_location_longitude` REAL, `event_location_timezone` TEXT, PRIMARY KEY(`sourceType`, `id`))");
            // Also carries sourceType, but its key is id alone. An id can therefore appear only
            // once in this table, whatever its sourceType.
            database.execSQL("CREATE TABLE IF NOT EXISTS `events` (`sourceType` TEXT NOT NULL, `id` TEXT NOT NULL, `temp_id` TEXT, `seq_id` TEXT, `type` TEXT, `createdAt` TEXT, `text` TEXT, `postedIn` TEXT, `account_id` TEXT, `liked_count` INTEGER NOT NULL, `comment_count` INTEGER NOT NULL, `share_link` TEXT, `liked` INTEGER NOT NULL, `disabled` INTEGER NOT NULL, `deleted` INTEGER NOT NULL, `hideOnHome` INTEGER NOT NULL, `images` TEXT, `tags` TEXT, `docs` TEXT, `pins` TEXT, `videos` TEXT, `description` TEXT, `end_date` INTEGER, `going_count` INTEGER NOT NULL, `not_going_count` INTEGER NOT NULL, `invited` INTEGER NOT NULL, `canceled` INTEGER NOT NULL, `checkin_enabled` INTEGER NOT NULL, `invited_count` INTEGER NOT NULL, `is_expired` INTEGER NOT NULL, `channelId` TEXT, `groupId` TEXT, `seat_limit_enabled` INTEGER NOT NULL, `seat_limit` INTEGER NOT NULL, `waiting_list_count` INTEGER NOT NULL, `checkin_open` INTEGER NOT NULL, `checkin_close` INTEGER NOT NULL, `maybe_count` INTEGER NOT NULL, `name` TEXT, `privacy` TEXT, `start_date` TEXT, `website` TEXT, `status` TEXT NOT NULL, `user_checkin_status` TEXT NOT NULL, `can_vote` INTEGER NOT NULL, `expire_schedule_id` TEXT, `options` TEXT, `question` TEXT, `reminder_schedule_id` TEXT, `time_left` TEXT, `total_votes` INTEGER, `voted` INTEGER NOT NULL, `animated` INTEGER NOT NULL, `source` TEXT, `allow_multiple_options` INTEGER NOT NULL, `multiple_option_selected` INTEGER NOT NULL, `user__id` TEXT, `user_cover_pic` TEXT, `user_designations` TEXT, `user_following` INTEGER, `user_gender` TEXT, `user_name` TEXT, `user_pic_color` TEXT, `user_profile_pic_original` TEXT, `user_profile_pic_thumbnail` TEXT, `user_admin` INTEGER, `user_template` INTEGER, `user_deletedUser` INTEGER, `post_link_url` TEXT, `post_link_root_url` TEXT, `post_link_title` TEXT, `post_link_description` TEXT, `post_link_image` TEXT, `channel_id` TEXT, `channel_admin` INTEGER, `channel_admin_count` INTEGER, `channel_category` TEXT, `channel_cover_pic_id` INTEGER, `channel_followers` INTEGER, `channel_following` INTEGER, `channel_hashtag` TEXT, `channel_name` TEXT, `channel_share_link` TEXT, `channel_pic_color` TEXT, `channel_privacy` TEXT, `channel_type` TEXT, `channel_user_id` TEXT, `channel_cover_pic` TEXT, `channel_seq_id` TEXT, `channel_description` TEXT, `channel_profile_pic_original` TEXT, `channel_profile_pic_thumbnail` TEXT, `channel_pins` TEXT, `channel_follower_data` TEXT, `channel_sourceType` TEXT, `channel_account_id` TEXT, `group_id` TEXT, `group_admin` INTEGER, `group_admin_count` INTEGER, `group_category` TEXT, `group_cover_pic_id` INTEGER, `group_member_count` INTEGER, `group_following` INTEGER, `group_hashtag` TEXT, `group_name` TEXT, `group_pic_color` TEXT, `group_privacy` TEXT, `group_type` TEXT, `group_seq_id` TEXT, `group_profile_pic_original` TEXT, `group_profile_pic_thumbnail` TEXT, `group_user_id` TEXT, `group_account_id` TEXT, `event_id` TEXT, `event_temp_id` TEXT, `event_seq_id` TEXT, `event_type` TEXT, `event_createdAt` TEXT, `event_text` TEXT, `event_postedIn` TEXT, `event_account_id` TEXT, `event_user_checkin_status` TEXT, `event_checkin_enabled` INTEGER, `event_checkin_open` INTEGER, `event_checkin_close` INTEGER, `event_liked_count` INTEGER, `event_comment_count` INTEGER, `event_waiting_list_count` INTEGER, `event_liked` INTEGER, `event_disabled` INTEGER, `event_deleted` INTEGER, `event_tags` TEXT, `event_description` TEXT, `event_end_date` TEXT, `event_going_count` INTEGER, `event_invited` INTEGER, `event_invited_count` INTEGER, `event_is_expired` INTEGER, `event_maybe_count` INTEGER, `event_name` TEXT, `event_privacy` TEXT, `event_start_date` TEXT, `event_website` TEXT, `event_status` TEXT, `event_eventId` TEXT, `event_pins` TEXT, `event_images` TEXT, `event_user__id` TEXT, `event_user_cover_pic` TEXT, `event_user_designations` TEXT, `event_user_following` INTEGER, `event_user_gender` TEXT, `event_user_name` TEXT, `event_user_pic_color` TEXT, `event_user_profile_pic_original` TEXT, `event_user_profile_pic_thumbnail` TEXT, `event_user_admin` INTEGER, `event_user_template` INTEGER, `event_user_deletedUser` INTEGER, `event_event_location_address` TEXT, `event_event_location_name` TEXT, `event_event_location_latitude` REAL, `event_event_location_longitude` REAL, `event_event_location_timezone` TEXT, `event_type_name` TEXT, `event_type_type` TEXT, `event_type__id` TEXT, `event_location_address` TEXT, `event_location_name` TEXT, `event_location_latitude` REAL, `event_location_longitude` REAL, `event_location_timezone` TEXT, PRIMARY KEY(`id`))");

            // The new channels and groups columns are added after the post tables are built. Their
            // order among themselves is free, because none of them depends on another.
            database.execSQL("ALTER TABLE channels ADD COLUMN follower_data TEXT");
            // NOT NULL needs a default on ADD COLUMN, so every channel row that already exists is
            // labelled 'channel'.
            database.execSQL("ALTER TABLE channels ADD COLUMN sourceType TEXT NOT NULL DEFAULT 'channel'");
            database.execSQL("ALTER TABLE channels ADD COLUMN account_id TEXT");
            database.execSQL("ALTER TABLE groups ADD COLUMN account_id TEXT");
        }
    };
    /**
     * Version 8→9 only creates the two mail tables; no existing rows are touched.
     */
    static final Migration MIGRATION_8_9 = new Migration(8, 9) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            // mail_inbox keeps one row per _id. The two counters are NOT NULL with no default, so
            // every insert must supply them.
            database.execSQL("CREATE TABLE IF NOT EXISTS `mail_inbox` (`_id` TEXT NOT NULL, `Subject` TEXT, `thread_id` TEXT, `report_id` TEXT, `account_id` TEXT, `app_id` TEXT, `thread_emails` TEXT, `unread_message_ids` TEXT, `has_attachment` INTEGER NOT NULL, `receiver_open_mail_count` INTEGER NOT NULL, PRIMARY KEY(`_id`))");
            // auto_id is assigned by SQLite on insert. The foreign key with ON DELETE CASCADE
            // removes a thread's messages when their mail_inbox row is deleted, but only while
            // SQLite foreign-key enforcement is on for the connection. The backticks let the
            // keyword "to" serve as a column name.
            database.execSQL("CREATE TABLE IF NOT EXISTS `thread_message` (`auto_id` INTEGER PRIMARY KEY AUTOINCREMENT, `date` INTEGER, `from_mail` TEXT, `labelIds` TEXT, `message_id` TEXT NOT NULL, `thread_parent_id` TEXT, `snippet` TEXT, `html_body` TEXT, `text_body` TEXT, `to` TEXT, `cc` TEXT, `message_reply_id` TEXT, `attachments` TEXT, `unread_message` INTEGER NOT NULL, `actionable` INTEGER NOT NULL, `sender__id` TEXT, `sender_name` TEXT, `sender_profile_pic_original` TEXT, `sender_profile_pic_thumbnail` TEXT, FOREIGN KEY(`thread_parent_id`) REFERENCES `mail_inbox`(`_id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        }
    };

    /**
     * Creates a table keyed by accountId, so each account holds at most one value row. A second
     * insert for the same accountId conflicts with that key.
     */
    static final Migration MIGRATION_9_10 = new Migration(9, 10) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            database.execSQL("CREATE TABLE IF NOT EXISTS `myDayTable` (`accountId` TEXT PRIMARY KEY NOT NULL , `value` TEXT NOT NULL)");
        }
    };
    /**
     * Version 10→11 first gives groups seven new nullable columns. It then adds the same seven,
     * under the group_ prefix, to each of the three post tables made in 7→8.
     */
    static final Migration MIGRATION_10_11 = new Migration(10, 11) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            database.execSQL("ALTER TABLE groups ADD COLUMN join_type TEXT");
            database.execSQL("ALTER TABLE groups ADD COLUMN feed_create_scope TEXT");
            database.execSQL("ALTER TABLE groups ADD COLUMN join_status TEXT");
            database.execSQL("ALTER TABLE groups ADD COLUMN description TEXT");
            database.execSQL("ALTER TABLE groups ADD COLUMN pins TEXT");
            database.execSQL("ALTER TABLE groups ADD COLUMN group_type TEXT");
            database.execSQL("ALTER TABLE groups ADD COLUMN share_link TEXT");

            // These names are the groups columns with the group_ prefix of the flattened group
            // object. That is how group_type becomes group_group_type, and it must match the
            // embedded naming.
            database.execSQL("ALTER TABLE feeds_wall ADD COLUMN group_join_type TEXT");
            database.execSQL("ALTER TABLE feeds_wall ADD COLUMN group_feed_create_scope TEXT");
            database.execSQL("ALTER TABLE feeds_wall ADD COLUMN group_join_status TEXT");
            database.execSQL("ALTER TABLE feeds_wall ADD COLUMN group_description TEXT");
            database.execSQL("ALTER TABLE feeds_wall ADD COLUMN group_pins TEXT");
            database.execSQL("ALTER TABLE feeds_wall ADD COLUMN group_group_type TEXT");
            database.execSQL("ALTER TABLE feeds_wall ADD COLUMN group_share_link TEXT");

            database.execSQL("ALTER TABLE other_post ADD COLUMN group_join_type TEXT");
            database.execSQL("ALTER TABLE other_post ADD COLUMN group_feed_create_scope TEXT");
            database.execSQL("ALTER TABLE other_post ADD COLUMN group_join_status TEXT");
            database.execSQL("ALTER TABLE other_post ADD COLUMN group_description TEXT");
            database.execSQL("ALTER TABLE other_post ADD COLUMN group_pins TEXT");
            database.execSQL("ALTER TABLE other_post ADD COLUMN group_group_type TEXT");
            database.execSQL("ALTER TABLE other_post ADD COLUMN group_share_link TEXT");

            database.execSQL("ALTER TABLE events ADD COLUMN group_join_type TEXT");
            database.execSQL("ALTER TABLE events ADD COLUMN group_feed_create_scope TEXT");
            database.execSQL("ALTER TABLE events ADD COLUMN group_join_status TEXT");
            database.execSQL("ALTER TABLE events ADD COLUMN group_description TEXT");
            database.execSQL("ALTER TABLE events ADD COLUMN group_pins TEXT");
            database.execSQL("ALTER TABLE events ADD COLUMN group_group_type TEXT");
            database.execSQL("ALTER TABLE events ADD COLUMN group_share_link TEXT");
        }
    };
    /**
     * Version 11→12 adds the same seven attendance columns to all three post tables, so their
     * schemas stay identical to one another.
     */
    static final Migration MIGRATION_11_12 = new Migration(11, 12) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            // Only attendance_enabled is NOT NULL, which under SQLite's ADD COLUMN rule requires
            // the DEFAULT 0. The other INTEGER columns stay nullable but still read 0 in existing
            // rows because of their default.
            database.execSQL("ALTER TABLE feeds_wall ADD COLUMN attendance_enabled INTEGER NOT NULL DEFAULT 0");
            database.execSQL("ALTER TABLE feeds_wall ADD COLUMN attendance_open INTEGER DEFAULT 0");
            database.execSQL("ALTER TABLE feeds_wall ADD COLUMN attendance_close INTEGER DEFAULT 0");
            // attendance_owners has no default, so existing rows read NULL in it.
            database.execSQL("ALTER TABLE feeds_wall ADD COLUMN attendance_owners TEXT");
            database.execSQL("ALTER TABLE feeds_wall ADD COLUMN eventsdashboard_fully_attended INTEGER DEFAULT 0");
            database.execSQL("ALTER TABLE feeds_wall ADD COLUMN eventsdashboard_not_attended INTEGER DEFAULT 0");
            database.execSQL("ALTER TABLE feeds_wall ADD COLUMN eventsdashboard_partially_attended INTEGER DEFAULT 0");

            database.execSQL("ALTER TABLE other_post ADD COLUMN attendance_enabled INTEGER NOT NULL DEFAULT 0");
            database.execSQL("ALTER TABLE other_post ADD COLUMN attendance_open INTEGER DEFAULT 0");
            database.execSQL("ALTER TABLE other_post ADD COLUMN attendance_close INTEGER DEFAULT 0");
            database.execSQL("ALTER TABLE other_post ADD COLUMN attendance_owners TEXT");
            database.execSQL("ALTER TABLE other_post ADD COLUMN eventsdashboard_fully_attended INTEGER DEFAULT 0");
            database.execSQL("ALTER TABLE other_post ADD COLUMN eventsdashboard_not_attended INTEGER DEFAULT 0");
            database.execSQL("ALTER TABLE other_post ADD COLUMN eventsdashboard_partially_attended INTEGER DEFAULT 0");

            database.execSQL("ALTER TABLE events ADD COLUMN attendance_enabled INTEGER NOT NULL DEFAULT 0");
            database.execSQL("ALTER TABLE events ADD COLUMN attendance_open INTEGER DEFAULT 0");
            database.execSQL("ALTER TABLE events ADD COLUMN attendance_close INTEGER DEFAULT 0");
            database.execSQL("ALTER TABLE events ADD COLUMN attendance_owners TEXT");
            database.execSQL("ALTER TABLE events ADD COLUMN eventsdashboard_fully_attended INTEGER DEFAULT 0");
            database.execSQL("ALTER TABLE events ADD COLUMN eventsdashboard_not_attended INTEGER DEFAULT 0");
            database.execSQL("ALTER TABLE events ADD COLUMN eventsdashboard_partially_attended INTEGER DEFAULT 0");
        }
    };
    /**
     * Version 12→13 is the last step registered in getInstance. A further schema version needs its
     * own Migration object added to the addMigrations list, or Room will throw when opening an
     * older file.
     */
    static final Migration MIGRATION_12_13 = new Migration(12, 13) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            // The same nullable TEXT column goes onto all three post tables, and existing rows
            // read NULL in it.
            database.execSQL("ALTER TABLE feeds_wall ADD COLUMN attendance_statuses TEXT");
            database.execSQL("ALTER TABLE other_post ADD COLUMN attendance_statuses TEXT");
            database.execSQL("ALTER TABLE events ADD COLUMN attendance_statuses TEXT");

        }
    };

    // left empty here; the generated database class provides the real implementations
    @Override
    protected InvalidationTracker createInvalidationTracker() {
        return null;
    }

    /**
     * As with the tracker above, the builder works through the generated subclass. The
     * DatabaseConfiguration passed there carries the name "data" and the migrations registered in
     * getInstance.
     */
    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        return null;
    }
}
