/*
 * Turns one My Day card's JSON into a typed model. The "type" string picks a model class, and Gson
 * fills that class from the JSON text. For leave, reimbursement and team update cards, the
 * "results" array is then set as an org.json array. Each failure along the way (null JSON, an
 * unmapped type or a Gson error) yields null rather than an exception. cacheModels goes the other
 * way, writing models back out as JSON into a per-account preference.
 */
package mobi.calrono.app.myday;

import android.content.Context;

import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;

import mobi.calrono.app.helpers.JsonUtils;
import mobi.calrono.app.helpers.PrefsHelper;
import mobi.calrono.app.myday.data.models.MyDayAttendenceModel;
import mobi.calrono.app.myday.data.models.MyDayBaseModel;
import mobi.calrono.app.myday.data.models.MyDayBirthdayModel;
import mobi.calrono.app.myday.data.models.MyDayChannelModel;
import mobi.calrono.app.myday.data.models.MyDayDashBoardModel;
import mobi.calrono.app.myday.data.models.MyDayEditProfileModel;
import mobi.calrono.app.myday.data.models.MyDayEmailModel;
import mobi.calrono.app.myday.data.models.MyDayEventModel;
import mobi.calrono.app.myday.data.models.MyDayLeaveModel;
import mobi.calrono.app.myday.data.models.MyDayNewUserModel;
import mobi.calrono.app.myday.data.models.MyDayPendingActionsModel;
import mobi.calrono.app.myday.data.models.MyDayPollModel;
import mobi.calrono.app.myday.data.models.MyDayPostModel;
import mobi.calrono.app.myday.data.models.MyDayProjectModel;
import mobi.calrono.app.myday.data.models.MyDayQuoteModel;
import mobi.calrono.app.myday.data.models.MyDayReimbursementModel;
import mobi.calrono.app.myday.data.models.MyDayTasksModel;
import mobi.calrono.app.myday.data.models.MydayTeamUpdatesModel;
import mobi.calrono.app.myday.data.models.MydayWorkflowModel;
import mobi.calrono.app.myday.data.models.ShortcutModel;

/**
 * Builds the model of one My Day card from its JSON by "type". The lists kept as JSON (leaves,
 * reimbursements, team updates) are taken from "results". An unknown type gives null.
 */
public class MyDayModelFactory {

    /**
     * One Gson instance serves all calls; Gson keeps no per-call state.
     */
    private static final Gson gson = new Gson();

    public static MyDayBaseModel create(JSONObject json) {
        if (json == null) {
            return null;
        }
        // optString never returns null, so a missing type arrives as "" and ends in the switch's
        // default.
        Class<? extends MyDayBaseModel> modelClass = classForType(json.optString("type"));
        if (modelClass == null) {
            return null;
        }
        MyDayBaseModel model;
        try {
            model = gson.fromJson(json.toString(), modelClass);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        }
        // Set after Gson, so these fields hold the org.json array from "results" whatever Gson
        // made of them. A missing or non-array "results" leaves the field null.
        if (model instanceof MyDayLeaveModel) {
            ((MyDayLeaveModel) model).leaves = json.optJSONArray("results");
        } else if (model instanceof MyDayReimbursementModel) {
            ((MyDayReimbursementModel) model).reports = json.optJSONArray("results");
        } else if (model instanceof MydayTeamUpdatesModel) {
            ((MydayTeamUpdatesModel) model).teamUpdates = json.optJSONArray("results");
        }
        return model;
    }

    public static MyDayBaseModel fromJson(JSONObject json) {
        return create(json);
    }

    /**
     * Keeps the feed cards (posts, events, polls, channel suggestions) of the current account, so
     * they can be shown before the next load.
     */
    public static void cacheModels(Context context, List<MyDayBaseModel> models) {
        // Every model in the list is stored in order, as Gson writes it. The caller's list decides
        // which cards are cached.
        JSONArray cached = new JSONArray();
        for (MyDayBaseModel model : models) {
            cached.put(JsonUtils.parseObject(gson.toJson(model)));
        }
        // The key includes the stored currentAccountId, so each account's cards go under their own
        // key.
        PrefsHelper.putArrayPref(context, "myday_feed_cache_" + PrefsHelper.getString(context, "currentAccountId"), cached);
    }

    private static Class<? extends MyDayBaseModel> classForType(String type) {
        switch (type) {
            case "post":
                return MyDayPostModel.class;
            case "event":
                return MyDayEventModel.class;
            case "channel_suggestion":
                return MyDayChannelModel.class;
            case "poll":
                return MyDayPollModel.class;
            case "shortcut":
                return ShortcutModel.class;
            case "leave":
                return MyDayLeaveModel.class;
            case "reimbursement":
                return MyDayReimbursementModel.class;
            case "task":
                return MyDayTasksModel.class;
            case "new_member":
                return MyDayNewUserModel.class;
            case "birthday":
            // Birthdays and celebrations share one model class.
            case "celebration":
                return MyDayBirthdayModel.class;
            case "quote":
                return MyDayQuoteModel.class;
            case "dashboard":
                return MyDayDashBoardModel.class;
            case "project":
                return MyDayProjectModel.class;
            case "attendance_notification":
                return MyDayAttendenceModel.class;
            case "workflow":
                return MydayWorkflowModel.class;
            case "user_profile_completion":
                return MyDayEditProfileModel.class;
            case "team_update":
                return MydayTeamUpdatesModel.class;
            case "email_inbox":
                return MyDayEmailModel.class;
            case "pending_actions":
                return MyDayPendingActionsModel.class;
            // offline_sync builds a plain MyDayBaseModel, which carries only the base fields.
            case "offline_sync":
                return MyDayBaseModel.class;
            // Unlisted types give null, and create passes that null on.
            default:
                return null;
        }
    }
}
