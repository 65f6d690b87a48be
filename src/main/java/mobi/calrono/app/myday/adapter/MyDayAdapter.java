/*
 * Builds and maintains a RecyclerView feed of cards. parseModels turns a JSON array of features
 * into card models indexed in modelsById by _id, models holds the list actually drawn, and
 * getItemViewType maps each model's type string to a number that picks both a layout and a view
 * holder. Dashboard, email and workflow cards are filled later through postBulkData, task and
 * project cards by Firestore snapshot listeners, and the attendance card from the local database
 * and preferences. Workflow features merge into one pending_actions card, which is finalized once
 * parsing ends and no workflow request is outstanding. The Firestore listeners run until
 * removeListeners is called.
 */
package mobi.calrono.app.myday.adapter;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.Timestamp;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentChange;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import mobi.calrono.app.network.ApiCallback;
import mobi.calrono.app.network.ApiClient;
import mobi.calrono.app.network.ApiService;
import mobi.calrono.app.db.AppDatabase;
import mobi.calrono.app.email.EmailCacheSaver;
import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.feeds.DialogUtils;
import mobi.calrono.app.feedsV2.models.UserProfileModel;
import mobi.calrono.app.helpers.PrefsHelper;
import mobi.calrono.app.helpers.JsonUtils;
import mobi.calrono.app.landing.CalronoLandingFragmentActivity;
import mobi.calrono.app.myday.CalronoMyDayFragment;
import mobi.calrono.app.myday.MyDayModelFactory;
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
import mobi.calrono.app.myday.data.pojo.PendingActionModel;
import mobi.calrono.app.room.CalronoDBTools;
import mobi.calrono.app.systemapps.attendance.AttendanceCalculator;
import mobi.calrono.app.systemapps.projectsandtasks.ProjectsUtils;
import mobi.calrono.app.systemapps.projectsandtasks.models.Projects;
import mobi.calrono.app.systemapps.projectsandtasks.models.Tasks;
import mobi.calrono.app.util.AsyncCallback;
import mobi.calrono.app.util.CalronoAsyncCall;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Card models are MyDayBaseModel subclasses picked by type string. Besides rendering, the adapter
 * holds the Firestore registrations and the request bookkeeping that update those models. Most
 * asynchronous updates end in notifyDataSetChanged rather than a targeted item change.
 */
public class MyDayAdapter extends RecyclerView.Adapter<MyDayViewHolder> {
    CalronoMyDayFragment fragment;
    /**
     * Read for its accountId and userId keys, which build Firestore paths, preference keys and
     * database lookups; it is also handed to several view holders.
     */
    public JSONObject userInfo = null;
    /**
     * The list the RecyclerView draws, in order. It stays null until setModels is called, and
     * getItemCount reports zero until then. removeModel, applyModelUpdate and the task and project
     * listeners change this same list in place, so the caller's reference sees those changes.
     */
    public ArrayList<MyDayBaseModel> models;
    /**
     * Kept so removeListeners can detach them; each listen call overwrites its own field with the
     * newest registration.
     */
    ListenerRegistration myDayListener;
    ListenerRegistration projectsListener;
    ListenerRegistration tasksListener;
    CollectionReference collectionReference;
    /**
     * Index of cards by _id, shared with view holders through getModelMap. parseModels adds to it
     * without clearing it, so entries from an earlier parse stay, and task, project, email,
     * workflow and dashboard cards can pick up earlier state on a later parse. parseModels does
     * not index workflow models; it indexes only the pending_actions card.
     */
    public HashMap<String, MyDayBaseModel> modelsById = new HashMap<>();
    private Context context;
    /**
     * Ids of workflow cards whose POST has not ended yet. fetchWorkflowModel adds an id before
     * sending, each outcome removes one, and finalizePendingActions waits for the list to be
     * empty. parseModels replaces it with a new list at the start of each parse.
     */
    ArrayList<String> pendingSyncIds = new ArrayList<>();
    /**
     * Id of the workflow card requested most recently; set back to null when a workflow request
     * ends without success.
     */
    String currentSyncId = null;
    /**
     * Lowered by one each time a workflow request ends without success while its id was still
     * pending.
     */
    int pendingRequestCount = 0;
    /**
     * False while parseModels runs its loop. finalizePendingActions returns at once until this is
     * true, so workflow answers that arrive mid-parse leave their reports in tempReports for the
     * final pass.
     */
    boolean loaded = false;

    public MyDayAdapter(Context context, CalronoMyDayFragment fragment, JSONObject userInfo) {
        this.userInfo = userInfo;
        this.fragment = fragment;
        this.context = context;
    }

    /**
     * Tells whether the current time is more than one hour past today's end of the given session.
     * The session's to_time, in 12-hour form such as 06:00 PM, is appended to today's date and
     * parsed; one hour is added and the result is compared with now. With to_time 06:00 PM the
     * result is true only after 7:00 PM. A null session or a to_time that does not parse gives
     * false.
     */
    private boolean isPastToTime(JSONObject session) {
        try {
            if (session != null) {
                String dateString = new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(
                        Calendar.getInstance().getTime()) + " " + session.optString("to_time");
                SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy hh:mm a", Locale.US);
                Date fromTime = sdf.parse(dateString);

                Calendar toTimePlus1 = Calendar.getInstance();
                toTimePlus1.setTime(fromTime);
                toTimePlus1.add(Calendar.HOUR, 1);
                Calendar now = Calendar.getInstance();

                if (now.getTime().after(toTimePlus1.getTime())) {
                    return true;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Counterpart of isPastToTime for the start of the session: true only while now is more than
     * one hour before today's from_time. With from_time 09:00 AM it is true before 8:00 AM and
     * false from then on. A null session or a from_time that does not parse gives false.
     */
    private boolean isBeforeFromTime(JSONObject session) {
        try {
            if (session != null) {
                String dateString = new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(
                        Calendar.getInstance().getTime()) + " " + session.optString("from_time");
                SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy hh:mm a", Locale.US);
                Date fromTime = sdf.parse(dateString);

                Calendar fromTimeMinus1 = Calendar.getInstance();
                fromTimeMinus1.setTime(fromTime);
                fromTimeMinus1.add(Calendar.HOUR, -1);
                Calendar now = Calendar.getInstance();

                if (now.getTime().before(fromTimeMinus1.getTime())) {
                    return true;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Tells whether today falls on any holiday of the account's first holiday profile. The
     * profile's holidays field is a JSON string of entries with from_date and to_date in
     * dd-MM-yyyy. Each entry is expanded into its days, and each day is formatted and compared
     * with today's string. A date that does not parse throws ParseException to the caller;
     * loadAttendance catches every exception.
     */
    private boolean isOnHoliday() throws ParseException {
        // Only the first holiday profile stored in preferences is read; any other profiles are not
        // consulted.
        String holidayStr = PrefsHelper.getJsonArray(context, "holidayProfiles_" + userInfo.optString("accountId")).optJSONObject(0).optString("holidays");
        JSONArray holidays = JsonUtils.parseArray(holidayStr);
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
        String today = sdf.format(new Date());
        for (int i = 0; i < holidays.length(); ++i) {
            JSONObject holidayInfo = holidays.optJSONObject(i);
            Date startDate = sdf.parse(holidayInfo.optString("from_date"));
            Date endDate = sdf.parse(holidayInfo.optString("to_date"));
            // A one-day holiday has equal start and end, and getDatesBetween would return nothing
            // for it, so it is compared directly.
            if (startDate.getTime() == endDate.getTime()) {
                String dateString = sdf.format(startDate.getTime());
                if (dateString.equals(today)) {
                    return true;
                }
            } else {
                // Multi-day entries are matched against the days getDatesBetween returns, plus
                // the end date, which it leaves out.
                List<Date> dates = getDatesBetween(startDate, endDate);
                dates.add(endDate);
                // Example: a holiday from the 10th to the 12th checks the 10th and 11th from
                // getDatesBetween and the 12th added above.
                for (int j = 0; j < dates.size(); ++j) {
                    String dateString = sdf.format(dates.get(j));
                    if (dateString.equals(today)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * True only when the leave list holds exactly one entry, and that entry is a full-day leave
     * with status approved or approved-canceled. An empty list, two or more entries, or a half-day
     * leave all give false. loadAttendance uses it to hide the attendance card when the last
     * action was not today.
     */
    private boolean isFullDayLeave(JSONArray leaves) {
        if (leaves.length() == 1) {
            JSONObject leave = leaves.optJSONObject(0);
            if((leave.optString("session").equals("full") &&
                    (leave.optString("status").equals("approved") || leave.optString("status").equals("approved-canceled")))) {
                return true;
            }
        }

        return false;
    }

    /**
     * Turns one workflow card response into pending-action rows, one PendingActionModel per
     * element of results. Each row is tagged with the response's app_id and name, so rows from
     * different workflow apps can be merged and still traced to their app. A missing or empty
     * results array gives an empty list.
     */
    private ArrayList<PendingActionModel> parsePendingReports(JSONObject response) {
        ArrayList<PendingActionModel> reports = new ArrayList<>();
        JSONArray results = response.optJSONArray("results");
        if (results != null && results.length() > 0) {
            for (int i = 0; i < results.length(); ++i) {
                PendingActionModel model = new PendingActionModel();
                JSONObject report = results.optJSONObject(i);
                model.appId = response.optString("app_id");
                model.appName = response.optString("name");
                model.report = report;
                reports.add(model);
            }
        }
        return reports;
    }

    /**
     * Picks the leave to describe and builds the attendance card's leave line. A single entry is
     * used as is; with two, the first approved one is used. Any other count, or two entries with
     * neither approved, gives null. A pending leave gives an applied-for text that matches its
     * session. An approved leave gives the on-leave text, with a half-day suffix for the first or
     * second session and no suffix for a full day. Other statuses, and a pending leave with any
     * other session value, return null.
     */
    private String getLeaveText(JSONArray leaves) {
        JSONObject leave = null;
        if (leaves.length() == 1) {
            leave = leaves.optJSONObject(0);
        } else if (leaves.length() == 2) {
            if (leaves.optJSONObject(0).optString("status").equals("approved")) {
                leave = leaves.optJSONObject(0);
            } else if (leaves.optJSONObject(1).optString("status").equals("approved")) {
                leave = leaves.optJSONObject(1);
            }
        }
        if (leave != null) {
            String status = leave.optString("status");
            if (status.equals("pending")) {
                switch (leave.optString("session")) {
                    case "first":
                        return context.getString(R.string.applied_leave_first_half);
                    case "second":
                        return context.getString(R.string.applied_leave_second_half);
                    case "full":
                        return context.getString(R.string.applied_leave_session_text);
                }
            } else if (status.equals("approved")) {
                StringBuilder sb = new StringBuilder();
                sb.append(context.getString(R.string.on_leave_session_text));
                switch (leave.optString("session")){

                    case "first":
                        sb.append(" ");
                        sb.append(context.getString(R.string.first_half_session_key));
                        break;
                    case "second":
                        sb.append(" ");
                        sb.append(context.getString(R.string.second_half_session_key));
                        break;
                }

                return sb.toString();
            }
        }

        return null;
    }

    /**
     * Completes the pending_actions card once every workflow request has ended. It returns early
     * while parseModels is still looping and while any id remains in pendingSyncIds. Otherwise it
     * marks the card processed, sorts the collected tempReports newest first by their at
     * timestamp, keeps at most ten and copies them into reports. parseModels passes updateUI false
     * because its list has not been handed to the RecyclerView yet.
     */
    private void finalizePendingActions(boolean updateUI) {
        if(!loaded) {
            return;
        }
        if (pendingSyncIds == null || pendingSyncIds.size() == 0) {
            MyDayBaseModel model = modelsById.get("pending_actions");
            if (model != null) {
                MyDayPendingActionsModel pendingModel = (MyDayPendingActionsModel) model;
                pendingModel.allWfAppsProcessed = true;
                // Sorting below works on this list in place, so tempReports itself ends up
                // reordered.
                List<PendingActionModel> reports = pendingModel.tempReports;
                if (reports != null) {
                    if (reports.size() > 1) {
                        // newest first, keeping at most ten reports
                        Collections.sort(reports, new Comparator<PendingActionModel>() {
                            // One formatter serves every comparison in this sort. Timestamps use
                            // the 24-hour HH pattern; an at value that does not parse aborts the
                            // sort with IllegalArgumentException, which propagates out of this
                            // method.
                            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US);

                            @Override
                            public int compare(PendingActionModel pendingActionModel, PendingActionModel t1) {
                                try {
                                    // The arguments are swapped so later timestamps sort first: of
                                    // two reports at 09:00 and 11:00 on the same day, the 11:00
                                    // one comes first.
                                    return Objects.requireNonNull(sdf.parse(t1.report.optString("at"))).compareTo(sdf.parse(pendingActionModel.report.optString("at")));
                                } catch (Exception ex) {
                                    throw new IllegalArgumentException(ex);
                                }
                            }
                        });

                        if (reports.size() > 10) {
                            // subList is a view backed by tempReports; the copy made below holds
                            // its own elements. Example: 14 collected reports keep the newest 10.
                            reports = reports.subList(0, 10);
                        }
                    }

                    pendingModel.reports = new ArrayList<>(reports);
                } else {
                    // When no workflow answer brought reports, the card still gets an empty,
                    // non-null list.
                    pendingModel.reports = new ArrayList<>();
                }
                if (updateUI) {
                    notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Returns one Date per day from startDate up to but not including endDate, each keeping
     * startDate's time of day. Equal dates, or an endDate before startDate, give an empty list. A
     * start on the 10th and an end on the 12th give the 10th and the 11th.
     */
    public static List<Date> getDatesBetween(Date startDate, Date endDate) {

        List<Date> datesInRange = new ArrayList<>();
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(startDate);

        Calendar endCalendar = new GregorianCalendar();
        endCalendar.setTime(endDate);

        while (calendar.before(endCalendar)) {
            Date result = calendar.getTime();
            datesInRange.add(result);
            calendar.add(Calendar.DATE, 1);
        }
        return datesInRange;
    }

    /**
     * Builds the synthetic card that stands in for all workflow features. Its _id and type are
     * both pending_actions, the key that fetchWorkflowModel, applyModelUpdate and
     * finalizePendingActions use to find it. allWfAppsProcessed stays false until
     * finalizePendingActions runs.
     */
    private MyDayPendingActionsModel createPendingActionsModel() {
        MyDayPendingActionsModel pendingActionsModel = new MyDayPendingActionsModel();
        pendingActionsModel._id = "pending_actions";
        pendingActionsModel.type = "pending_actions";
        pendingActionsModel.name = context.getString(R.string.pending_actions);
        pendingActionsModel.allWfAppsProcessed = false;
        return pendingActionsModel;
    }

    /**
     * Today's date in the dd-MM-yyyy form used for the profile-updated preference, so the two can
     * be compared as plain strings.
     */
    private String todayString() {
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
        return sdf.format(new Date());
    }

    /**
     * viewType comes from getItemViewType; both the layout and the view holder are chosen from it,
     * so the two switches must agree on each number.
     */
    @Override
    public MyDayViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(getLayoutForType(viewType), parent, false);
        return createViewHolder(viewType, view);
    }

    /**
     * Numbers match getItemViewType. Task, project and profile holders receive the adapter itself.
     * -1, which covers disabled cards and unknown types, and any other unmatched number fall to
     * EmptyViewHolder.
     */
    private MyDayViewHolder createViewHolder(int ty, View view){
        switch (ty) {
            case 1:
                return new PostViewHolder(view, fragment, userInfo);
            case 2:
                return new EventViewHolder(view);
            case 3:
                return new ChannelViewHolder(view, userInfo, fragment);
            case 4:
                return new PollViewHolder(view, fragment, userInfo);
            case 5:
                return new ShortcutViewHolder(view);
            case 6:
                return new LeaveViewHolder(view, userInfo, fragment);
            case 7:
                return new ReimbursementViewHolder(view, userInfo, fragment);
            case 8:
                return new TaskViewHolder(view, this);
            case 9:
                return new NewMemberViewHolder(view, userInfo);
            case 10:
                return new BirthdayViewHolder(view, userInfo);
            case 11:
                return new QuoteViewHolder(view);
            case 12:
                return new DashboardViewHolder(view);
            case 13:
                return new ProjectViewHolder(view, userInfo, this);
            case 14:
                return new AttendanceViewHolder(view, userInfo, fragment);
            case 15:
                return new WorkflowViewHolder(view);
            case 16:
                return new ProfileViewHolder(view, userInfo, fragment, this);
            case 17:
                return new OfflineSyncViewHolder(view);
            case 18:
                return new TeamUpdateViewHolder(view);
            case 19:
                return new EmailViewHolder(view, fragment, userInfo);
            case 20:
                return new PendingActionsViewHolder(view, userInfo, fragment);
            default:
                return new EmptyViewHolder(view);
        }
    }

    /**
     * Requests fresh email card data. If a successful answer has a non-empty results array, it is
     * written to the email cache by a background call whose outcome is ignored, and the list is
     * then redrawn. On an unsuccessful answer or any failure, the list is redrawn only if the
     * email card has no results yet, so a card that already shows content is left alone. A body
     * that cannot be read or parsed becomes an empty object, which has no success flag.
     */
    private void loadEmailInbox(MyDayEmailModel model) {
        postBulkData(model._id, model.type, new ApiCallback<ResponseBody>() {
            @Override
            public void onResponse(ResponseBody body) {
                JSONObject jresult = null;
                try {
                    String response = body.string();
                    jresult = JsonUtils.parseObject(response);
                } catch (Exception ex) {
                    jresult = new JSONObject();
                }

                if (jresult.optBoolean("success")) {
                    if (jresult.optJSONObject("result") != null &&
                            jresult.optJSONObject("result").optJSONArray("results") != null &&
                            jresult.optJSONObject("result").optJSONArray("results").length() > 0) {
                        JSONObject resultJson = jresult;
                        // resultJson holds the same reference as jresult. jresult is assigned more
                        // than once above, so it is not effectively final and cannot be captured
                        // by the anonymous class.
                        new CalronoAsyncCall().executeInBackground(new AsyncCallback<Boolean, Void>() {
                            @Override
                            public Boolean doInBackground(Void... voids) {
                                new EmailCacheSaver(context).save(resultJson.optJSONObject("result").optJSONArray("results"));
                                return true;
                            }

                            @Override
                            public void onSuccess(Boolean aBoolean) {

                            }

                            @Override
                            public void onError(Throwable error) {

                            }
                        });
                    } else {
                        if (models != null && modelsById != null) {
                            MyDayBaseModel updateModel = modelsById.get("email_inbox");
                            if (updateModel != null) {
                                MyDayEmailModel emailModel = (MyDayEmailModel) updateModel;
                            }
                        }
                    }
                    notifyDataSetChanged();
                } else {
                    if (models != null && modelsById != null) {
                        MyDayBaseModel updateModel = modelsById.get("email_inbox");
                        if (updateModel != null) {
                            MyDayEmailModel emailModel = (MyDayEmailModel) updateModel;
                            if (emailModel.results == null || emailModel.results.size() == 0) {
                                notifyDataSetChanged();
                            }
                        }
                    }
                }
            }

            @Override
            public void onFailure(String errorMessage) {
                if (models != null && modelsById != null) {
                    MyDayBaseModel updateModel = modelsById.get("email_inbox");
                    if (updateModel != null) {
                        MyDayEmailModel emailModel = (MyDayEmailModel) updateModel;
                        if (emailModel.results == null || emailModel.results.size() == 0) {
                            notifyDataSetChanged();
                        }
                    }
                }
            }

            @Override
            public void onError(Throwable th) {
                if (models != null && modelsById != null) {
                    MyDayBaseModel updateModel = modelsById.get("email_inbox");
                    if (updateModel != null) {
                        MyDayEmailModel emailModel = (MyDayEmailModel) updateModel;
                        if (emailModel.results == null || emailModel.results.size() == 0) {
                            notifyDataSetChanged();
                        }
                    }
                }
            }

            @Override
            public void onNetworkError(IOException ioException) {
                if (models != null && modelsById != null) {
                    MyDayBaseModel updateModel = modelsById.get("email_inbox");
                    if (updateModel != null) {
                        MyDayEmailModel emailModel = (MyDayEmailModel) updateModel;
                        if (emailModel.results == null || emailModel.results.size() == 0) {
                            notifyDataSetChanged();
                        }
                    }
                }
            }
        });
    }

    /**
     * Merges a server update into the card it belongs to. The existing card is looked up with the
     * update's type as the key, so it is found only when that card's _id equals its type; workflow
     * updates go to the pending_actions card. For the listed types the new content replaces the
     * old, and the card is removed when that content is empty; other types change nothing on the
     * existing card. With no existing card, the new model is appended unless its _id is already
     * indexed. A null model from MyDayModelFactory, or a null models list, skips both the update
     * and the redraw.
     */
    private void applyModelUpdate(JSONObject json) {
        MyDayBaseModel orig;
        if(json.optString("type").equals("workflow")) {
            orig = modelsById.get("pending_actions");
        }
        else {
            orig = modelsById.get(json.optString("type"));
        }
        MyDayBaseModel updateModel = MyDayModelFactory.create(json);
        if (updateModel != null && models != null) {
            if (orig != null) {
                switch (json.optString("type")) {
                    case "dashboard":
                        ((MyDayDashBoardModel) orig).results = ((MyDayDashBoardModel) updateModel).results;
                        if (((MyDayDashBoardModel) orig).results == null || ((MyDayDashBoardModel) orig).results.size() == 0) {
                            removeModel(orig);
                        }
                        break;
                    case "leave":
                        ((MyDayLeaveModel) orig).leaves = ((MyDayLeaveModel) updateModel).leaves;
                        if (((MyDayLeaveModel) orig).leaves == null || ((MyDayLeaveModel) orig).leaves.length() == 0) {
                            removeModel(orig);
                        }
                        break;
                    case "reimbursement":
                        ((MyDayReimbursementModel) orig).reports = ((MyDayReimbursementModel) updateModel).reports;
                        if (((MyDayReimbursementModel) orig).reports == null || ((MyDayReimbursementModel) orig).reports.length() == 0) {
                            removeModel(orig);
                        }
                        break;
                    case "quote":
                        ((MyDayQuoteModel) orig).results = ((MyDayQuoteModel) updateModel).results;
                        if (((MyDayQuoteModel) orig).results == null || ((MyDayQuoteModel) orig).results.size() == 0) {
                            removeModel(orig);
                        }
                        break;
                    // Example: a post update whose results list is empty removes the post card
                    // from both models and modelsById through removeModel.
                    case "post":
                        ((MyDayPostModel) orig).results = ((MyDayPostModel) updateModel).results;
                        if (((MyDayPostModel) orig).results == null || ((MyDayPostModel) orig).results.size() == 0) {
                            removeModel(orig);
                        }
                        break;
                    case "poll":
                        ((MyDayPollModel) orig).results = ((MyDayPollModel) updateModel).results;
                        if (((MyDayPollModel) orig).results == null || ((MyDayPollModel) orig).results.size() == 0) {
                            removeModel(orig);
                        }
                        break;
                    case "event":
                        ((MyDayEventModel) orig).results = ((MyDayEventModel) updateModel).results;
                        if (((MyDayEventModel) orig).results == null || ((MyDayEventModel) orig).results.size() == 0) {
                            removeModel(orig);
                        }
                        break;
                    case "channel_suggestion":
                        ((MyDayChannelModel) orig).results = ((MyDayChannelModel) updateModel).results;
                        if (((MyDayChannelModel) orig).results == null || ((MyDayChannelModel) orig).results.size() == 0) {
                            removeModel(orig);
                        }
                        break;

                    // The shortcut card ignores the update's payload and reloads the app list from
                    // shared preferences for the current account.
                    case "shortcut":
                        ((ShortcutModel) orig).apps = CalronoLandingFragmentActivity.loadAppList(JsonUtils.getSharedPreferences(context, DialogUtils.getPrefsName(context)),
                                context, DialogUtils.getAccountId(context));
                        if (((ShortcutModel) orig).apps == null || ((ShortcutModel) orig).apps.size() == 0) {
                            removeModel(orig);
                        }
                        break;


                    case "new_member":
                        ((MyDayNewUserModel) orig).results = ((MyDayNewUserModel) updateModel).results;
                        if (((MyDayNewUserModel) orig).results == null || ((MyDayNewUserModel) orig).results.size() == 0) {
                            removeModel(orig);
                        }
                        break;
                    case "birthday":
                        ((MyDayBirthdayModel) orig).results = ((MyDayBirthdayModel) updateModel).results;
                        if (((MyDayBirthdayModel) orig).results == null || ((MyDayBirthdayModel) orig).results.size() == 0) {
                            removeModel(orig);
                        }
                        break;
                    // Email content is not copied onto the card. Non-empty results are written to
                    // the email cache on the thread pool, and the card is left as it is.
                    case "email_inbox":
                        if (json.optJSONArray("results") != null &&
                                json.optJSONArray("results").length() > 0) {
                            new AsyncTask<Void, Void, Void>() {
                                @Override
                                protected Void doInBackground(Void... voids) {
                                    new EmailCacheSaver(context).save(json.optJSONArray("results"));
                                    return null;
                                }
                            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                        break;
                }
            } else {
                // This check prevents a second card with the same _id, for instance when the card
                // exists under an _id that differs from its type and so was not found above.
                if (!modelsById.containsKey(updateModel._id)) {
                    models.add(updateModel);
                    modelsById.put(updateModel._id, updateModel);
                }
            }
            // Runs for every non-null update, including types that changed nothing on the existing
            // card.
            notifyDataSetChanged();
        }
    }

    /**
     * Sends the request for one workflow card and folds its answer into the pending_actions card.
     * The id is registered in pendingSyncIds first, so finalizePendingActions cannot complete
     * while this request is out. A successful answer removes the _id named in the response,
     * refreshes the matching indexed workflow model, appends the reports to tempReports and adds
     * total_count to reportCount. Any other outcome removes this card's own id. Every path then
     * calls finalizePendingActions(true). With apps A and B pending, a success from A leaves only
     * B, and nothing is finalized until B's answer arrives.
     */
    private void fetchWorkflowModel(MyDayBaseModel model) {

        pendingSyncIds.add(model._id);
        currentSyncId = model._id;

        postBulkData(model._id, model.type, new ApiCallback<ResponseBody>() {
            @Override
            public void onResponse(ResponseBody body) {
                JSONObject jresult = null;
                try {
                    String response = body.string();
                    jresult = JsonUtils.parseObject(response);
                } catch (Exception e) {
                    jresult = new JSONObject();
                }

                if (jresult.optBoolean("success")) {
                    JSONObject result = jresult.optJSONObject("result");
                    // parseModels does not index workflow models, so this lookup finds one only
                    // when an entry with that _id was indexed elsewhere.
                    MyDayBaseModel orig = modelsById.get(result.optString("_id"));
                    if (orig != null) {
                        MydayWorkflowModel wfModel = (MydayWorkflowModel) orig;
                        wfModel.result = result.optJSONArray("results");
                        wfModel.pendingCount = result.optInt("total_count");
                        notifyDataSetChanged();
                    }

                    // The id removed here is read from the response; the pending list empties only
                    // if it matches the id registered before the request.
                    pendingSyncIds.remove(result.optString("_id"));
                    MyDayBaseModel pending = modelsById.get("pending_actions");
                    if (pending != null) {
                        ArrayList<PendingActionModel> reports = parsePendingReports(result);
                        MyDayPendingActionsModel pendingModel = (MyDayPendingActionsModel) pending;
                        // Reports accumulate across all workflow answers of one parse; sorting and
                        // trimming wait for finalizePendingActions.
                        if (pendingModel.tempReports != null) {
                            pendingModel.tempReports.addAll(reports);
                        } else {
                            pendingModel.tempReports = reports;
                        }
                        // reportCount sums each answer's total_count, whatever number of reports
                        // remains after the trim to ten.
                        pendingModel.reportCount = pendingModel.reportCount + result.optInt("total_count");
                    }
                } else {
                    // A call that returns without success clears the id this call was started
                    // for, rather than an id read from the response.
                    if (pendingSyncIds.remove(model._id)) {
                        pendingRequestCount--;
                        currentSyncId = null;
                    }
                }
                // Called after every outcome, so the card completes when the last outstanding
                // request ends, whatever its result.
                finalizePendingActions(true);
            }


            @Override
            public void onNetworkError(IOException e) {
                if (pendingSyncIds.remove(model._id)) {
                    pendingRequestCount--;
                    currentSyncId = null;
                }
                finalizePendingActions(true);
            }

            @Override
            public void onError(Throwable t) {
                if (pendingSyncIds.remove(model._id)) {
                    pendingRequestCount--;
                    currentSyncId = null;
                }
                finalizePendingActions(true);
            }

            @Override
            public void onFailure(String message) {
                if (pendingSyncIds.remove(model._id)) {
                    pendingRequestCount--;
                    currentSyncId = null;
                }
                finalizePendingActions(true);
            }
        });
    }

    /**
     * The holder receives the model at this position and draws it; a holder built for -1 receives
     * its model too.
     */
    @Override
    public void onBindViewHolder(MyDayViewHolder holder, int position) {
        holder.bind(models.get(position));
    }

    /**
     * startSync runs each time an offline sync card is attached, so it runs again whenever the
     * card scrolls back into view.
     */
    @Override
    public void onViewAttachedToWindow(MyDayViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        if (holder instanceof OfflineSyncViewHolder) {
            ((OfflineSyncViewHolder) holder).startSync();
        }
    }

    /**
     * Removes a card from both the list and the index, then redraws. The object removed from the
     * list is the one stored in modelsById under the argument's _id, which may be a different
     * instance from the argument.
     */
    public void removeModel(MyDayBaseModel model) {
        if (models != null && modelsById != null) {
            MyDayBaseModel orig = modelsById.get(model._id);
            models.remove(orig);
            modelsById.remove(model._id);
            notifyDataSetChanged();
        }
    }

    /**
     * Stores the reference itself, so later in-place changes made by this adapter are visible to
     * the caller, and the caller's changes are visible here. Nothing is redrawn at this point.
     */
    public void setModels(ArrayList<MyDayBaseModel> models) {
        this.models = models;
    }

    /**
     * Watches up to 200 undeleted entries in the user's myDay collection. Each changed entry whose
     * synced field is false is fetched again through postBulkData. When the answer succeeds and
     * the fragment is still added, applyModelUpdate merges it and the entry is written back with
     * synced set to true. That write produces another snapshot in which the entry reads as synced,
     * so it is not fetched a second time. Entries without a synced field, listener errors and
     * failed requests are all ignored.
     */
    public void listenToMyDay() {
        // The path is the account path from ProjectsUtils followed by users, the userId from
        // userInfo, and myDay.
        collectionReference = FirebaseFirestore.getInstance().collection(ProjectsUtils.getAccountPath(userInfo.optString("accountId")) + "users/" + userInfo.optString("userId") + "/myDay");
        myDayListener = collectionReference.whereEqualTo("deleted", false).limit(200).addSnapshotListener(new EventListener<QuerySnapshot>() {
            @Override
            public void onEvent(QuerySnapshot snapshots,
                                FirebaseFirestoreException e) {
                // An error ends this event without any change; the registration is kept and only
                // removeListeners detaches it.
                if (e != null) {
                    return;
                }

                if (snapshots != null) {

                    // The first snapshot reports every matching entry as added, so unsynced
                    // entries that exist when listening starts are fetched as well. Removed
                    // changes are not filtered out.
                    for (DocumentChange dc : snapshots.getDocumentChanges()) {

                        // only entries flagged as not yet synced are fetched again
                        if (dc.getDocument().contains("synced") && !dc.getDocument().getBoolean("synced")) {
                            // type and _id are read from the entry's data. An entry without a type
                            // is skipped, while a missing _id is passed on as null.
                            String type = (String) dc.getDocument().getData().get("type");
                            String _id = (String) dc.getDocument().getData().get("_id");
                            if (type == null) {
                                continue;
                            }

                            postBulkData(_id, type, new ApiCallback<ResponseBody>() {

                                @Override
                                public void onResponse(ResponseBody body) {
                                    JSONObject jresult = null;
                                    try {
                                        String response = body.string();
                                        jresult = JsonUtils.parseObject(response);
                                    } catch (Exception ex) {
                                        jresult = new JSONObject();
                                    }
                                    // Only a successful answer that carries a result object is
                                    // applied; anything else leaves the entry unsynced.
                                    if (jresult.optBoolean("success") && jresult.optJSONObject("result") != null) {
                                        // The merge and the synced write both happen only while
                                        // the fragment is added. Otherwise the entry stays
                                        // unsynced and is fetched again when a later snapshot
                                        // reports it.
                                        if (fragment.isAdded()) {
                                            applyModelUpdate(jresult.optJSONObject("result"));
                                            // The whole data map from this snapshot, with synced
                                            // flipped, is written back, so every other field is
                                            // rewritten with the values read here.
                                            Map<String, Object> map = dc.getDocument().getData();
                                            map.put("synced", true);
                                            dc.getDocument().getReference().update(map);
                                        }

                                    }
                                }

                                @Override
                                public void onFailure(String s) {

                                }

                                @Override
                                public void onError(Throwable throwable) {

                                }

                                @Override
                                public void onNetworkError(IOException e) {

                                }
                            });
                        }
                    }
                }
            }
        });
    }

    /**
     * Stays zero until setModels has been given a list.
     */
    @Override
    public int getItemCount() {
        if (models == null) {
            return 0;
        }
        return models.size();
    }

    /**
     * Maps a card's type string to the number that createViewHolder and getLayoutForType share. A
     * disabled card, such as a task or project card still waiting for its first snapshot, and any
     * unknown type both give -1. That draws an empty layout while the card keeps its position in
     * the list.
     */
    @Override
    public int getItemViewType(int position) {
        MyDayBaseModel model = models.get(position);
        if(model.disabled) {
            return -1;
        }
        switch (model.type) {

            case "post":
                return 1;
            case "event":
                return 2;
            case "channel_suggestion":
                return 3;
            case "poll":
                return 4;
            case "shortcut":
                return 5;
            case "leave":
                return 6;
            case "reimbursement":
                return 7;
            case "task":
                return 8;
            case "new_member":
                return 9;
            case "birthday":
            // Birthday and celebration cards share one view type, and so one holder and one
            // layout.
            case "celebration":
                return 10;
            case "quote":
                return 11;
            case "dashboard":
                return 12;
            case "project":
                return 13;
            case "attendance_notification":
                return 14;
            case "workflow":
                return 15;
            case "user_profile_completion":
                return 16;
            case "offline_sync":
                return 17;
            case "team_update":
                return 18;
            case "email_inbox":
                return 19;
            case "pending_actions":
                return 20;

        }
        return -1;
    }

    /**
     * Detaches the task, project and myDay listeners and skips any that were never started. Each
     * field holds only the latest registration of its kind.
     */
    public void removeListeners() {
        if (tasksListener != null) {
            tasksListener.remove();
        }

        if (projectsListener != null) {
            projectsListener.remove();
        }
        if (myDayListener != null) {
            myDayListener.remove();
        }
    }

    /**
     * Hides or shows the email card through its disabled flag, which getItemViewType turns into
     * -1. A position of -1 means the caller does not know the card's row, so the whole list is
     * redrawn. Any exception also falls back to a full redraw. Nothing happens when no card is
     * indexed under email_inbox.
     */
    public void setEmailInboxDisabled(boolean disabled, int position) {
        try {
            MyDayBaseModel model = modelsById.get("email_inbox");
            if (model != null) {
                model.disabled = disabled;
                if (position != -1) {
                    notifyItemChanged(position);
                } else {
                    notifyDataSetChanged();
                }
            }
        } catch (Exception ex) {
            notifyDataSetChanged();
            ex.printStackTrace();
        }
    }

    /**
     * Returns null when no userInfo was given. parseModels appends the result to the
     * profile-updated preference key.
     */
    public String getAccountId() {
        if (userInfo != null) {
            return userInfo.optString("accountId");
        }
        return null;
    }

    /**
     * Builds the card list for one feature array, fetched fresh or read from cache as fromCache
     * says. Each feature becomes a model through MyDayModelFactory, is adjusted by its type, and
     * is added in feature order unless marked deleted. Several types start asynchronous work that
     * changes their models later, and several reuse an already indexed card so that listener data
     * and earlier results survive. The returned list is not installed here: modelsById is filled,
     * while models changes only through setModels. synchronized prevents two calls on the same
     * adapter from running at once.
     */
    public synchronized ArrayList<MyDayBaseModel> parseModels(JSONArray features, Context context, boolean fromCache) {
        ArrayList<MyDayBaseModel> tempList = new ArrayList<>();
        HashMap<String, MydayWorkflowModel> wfModelMap = new HashMap<>();

        // A new list drops ids left by an earlier parse, so unanswered requests from that parse
        // cannot hold back this parse's pending card.
        pendingSyncIds = new ArrayList<>();
        // Held false until the loop ends, so workflow answers arriving meanwhile do not finalize a
        // card that may still gain requests.
        loaded = false;


        if (features != null && features.length() > 0) {
            boolean pendingCreated = false;
            for (int i = 0; i < features.length(); ++i) {
                MyDayBaseModel model = MyDayModelFactory.create(features.optJSONObject(i));
                if (model == null) {
                    continue;
                }

                // These numbers are local to this method and unrelated to the view types in
                // getItemViewType. Types without a case, such as post or event, keep -1 and are
                // added just as the factory built them.
                int id = -1;
                switch (features.optJSONObject(i).optString("type")) {

                    case "user_profile_completion":
                        id = 0;
                        break;
                    case "attendance_notification":
                        id = 1;
                        break;
                    case "shortcut":
                        id = 2;
                        break;
                    case "leave":
                        id = 3;
                        break;
                    case "reimbursement":
                        id = 4;
                        break;
                    case "task":
                        id = 5;
                        break;
                    case "new_member":
                        id = 6;
                        break;
                    case "email_inbox":
                        id = 7;
                        break;
                    case "birthday":
                        id = 8;
                        break;
                    case "team_update":
                        id = 9;
                        break;
                    case "quote":
                        id = 10;
                        break;
                    case "workflow":
                        id = 11;
                        break;
                    case "dashboard":
                        id = 12;
                        break;
                    case "project":
                        id = 13;
                        break;
                }

                switch (id) {
                    case 0:
                        MyDayEditProfileModel editProfileModel = (MyDayEditProfileModel) model;
                        // The stored value is compared with todayString, so once today's date has
                        // been saved under this key the profile card stays hidden for the rest of
                        // the day.
                        String profileUpdateDate = PrefsHelper.getString(context, "myday_profile_updated_date_" + getAccountId());
                        if (editProfileModel.results != null && editProfileModel.results.size() > 0) {
                            // A fresh fetch stores the first profile in the database. A cached
                            // parse instead swaps in the database row for this user, when one
                            // exists, so the card shows the locally saved profile.
                            if (!fromCache) {
                                CalronoDBTools.getInstance(context).feedsDao().insert(editProfileModel.results.get(0));
                            } else {
                                UserProfileModel userProfileModel = CalronoDBTools.getInstance(context).feedsDao().getByUserId(userInfo.optString("userId"));
                                if (userProfileModel != null) {
                                    List<UserProfileModel> userProfileModelList = new ArrayList<>();
                                    userProfileModelList.add(userProfileModel);
                                    editProfileModel.results = userProfileModelList;
                                }
                            }
                            // The card is hidden when today is stored as the profile update date
                            // or the profile is fully complete. With no results, it is kept.
                            if (profileUpdateDate != null && profileUpdateDate.equals(todayString())) {
                                model.deleted = true;
                            }
                            if (editProfileModel.results.get(0).getCompletion_percentage() == 100) {
                                model.deleted = true;
                            }
                        }
                        break;
                    case 5:
                        // A task card already indexed by an earlier parse is reused, together with
                        // the tasks its listener has filled. A new one starts disabled, drawn as
                        // empty, until listenToTasks finds at least one task.
                        MyDayBaseModel existingModel = modelsById.get(model._id);
                        if (existingModel != null) {
                            model = existingModel;
                        } else {
                            model.disabled = true;
                            listenToTasks((MyDayTasksModel) model);
                        }
                        break;
                    // Project cards follow the same rule: an indexed card is reused, and a new one
                    // starts disabled until listenToProjects finds a project.
                    case 13:
                        existingModel = modelsById.get(model._id);
                        if (existingModel != null) {
                            model = existingModel;
                        } else {
                            model.disabled = true;
                            listenToProjects((MyDayProjectModel) model);
                        }
                        break;
                    case 1:
                        // loadAttendance may set deleted, and the check after this switch then
                        // leaves the card out.
                        loadAttendance((MyDayAttendenceModel) model);
                        break;
                    case 2:
                        ((ShortcutModel) model).apps = CalronoLandingFragmentActivity.loadAppList(JsonUtils.getSharedPreferences(context, DialogUtils.getPrefsName(context)),
                                context, DialogUtils.getAccountId(context));
                        break;
                    // Leave, reimbursement and team update cards keep the feature's raw results
                    // array as their content.
                    case 3:
                        ((MyDayLeaveModel) model).leaves = features.optJSONObject(i).optJSONArray("results");
                        break;
                    case 4:
                        ((MyDayReimbursementModel) model).reports = features.optJSONObject(i).optJSONArray("results");
                        break;
                    case 7:
                        // The email card is reused if indexed, and its inbox is requested again on
                        // every parse.
                        existingModel = modelsById.get(model._id);
                        if (existingModel != null) {
                            model = existingModel;
                        }
                        loadEmailInbox((MyDayEmailModel) model);
                        break;
                    case 9:
                        ((MydayTeamUpdatesModel) model).teamUpdates = features.optJSONObject(i).optJSONArray("results");
                        break;
                    case 11:
                        // An indexed workflow model is reused, and a request is sent for every
                        // workflow feature; the model itself only feeds the pending_actions card.
                        existingModel = modelsById.get(model._id);
                        if (existingModel != null) {
                            model = existingModel;
                        }
                        fetchWorkflowModel(model);
                        break;
                    case 12:
                        MyDayDashBoardModel mymodel = (MyDayDashBoardModel) model;
                        // Results from the previous parse's dashboard card are carried over, so
                        // the card keeps its content while the api request is out.
                        existingModel = modelsById.get(model._id);
                        if (existingModel != null) {
                            mymodel.results = ((MyDayDashBoardModel) existingModel).results;
                        }
                        // Only a result_type of api sends a request; any other dashboard card
                        // shows the results the feature held or carried over.
                        if (mymodel.result_type.equals("api")) {
                            postBulkData(mymodel._id, mymodel.type, new ApiCallback<ResponseBody>() {

                                @Override
                                public void onResponse(ResponseBody body) {
                                    JSONObject jresult = null;
                                    try {
                                        String response = body.string();
                                        jresult = JsonUtils.parseObject(response);
                                    } catch (Exception ex) {
                                        jresult = new JSONObject();
                                    }
                                    if (jresult.optBoolean("success")) {
                                        // The result object is read again with Gson into a
                                        // dashboard model only to take its results; its other
                                        // fields are not used.
                                        MyDayDashBoardModel m = new Gson().fromJson(jresult.optJSONObject("result").toString(), new TypeToken<MyDayDashBoardModel>() {
                                        }.getType());
                                        mymodel.results = m.results;
                                        if (mymodel.results == null || mymodel.results.size() == 0) {
                                            if (models != null && modelsById != null) {
                                                // Empty results remove the entry stored under the
                                                // key dashboard from both the list and the index
                                                // before the redraw.
                                                models.remove(modelsById.get("dashboard"));
                                                modelsById.remove("dashboard");
                                            }
                                        }
                                        notifyDataSetChanged();

                                    }
                                }

                                @Override
                                public void onFailure(String s) {

                                }

                                @Override
                                public void onError(Throwable throwable) {

                                }

                                @Override
                                public void onNetworkError(IOException e) {

                                }
                            });
                        }
                        break;
                }


                // Deleted models are neither indexed nor listed here, though an entry from an
                // earlier parse under the same _id stays in modelsById.
                if (model.deleted) {
                    continue;
                }

                // all workflow entries are shown together under a single pending actions card
                if (model instanceof MydayWorkflowModel) {
                    // Example: features post, workflow A, quote, workflow B yield post,
                    // pending_actions, quote; the pending card takes the place of the first
                    // workflow feature. wfModelMap lives only for this call.
                    MydayWorkflowModel wfModel = (MydayWorkflowModel) model;
                    wfModelMap.put(model._id, wfModel);

                    if (!pendingCreated) {
                        MyDayBaseModel pendingActionsModel = createPendingActionsModel();
                        // A new pending card is made on every parse and replaces any earlier one
                        // in the index, so reports gathered by an earlier parse are not carried
                        // over.
                        modelsById.put(pendingActionsModel._id, pendingActionsModel);
                        tempList.add(pendingActionsModel);
                        pendingCreated = true;
                    }
                } else {
                    modelsById.put(model._id, model);
                    tempList.add(model);
                }
            }
        }

        // From here on, any answer that empties pendingSyncIds finalizes the card itself.
        loaded = true;
        // Covers the case where every workflow answer arrived during the loop. Without an indexed
        // pending_actions card it does nothing. There is no redraw, since the returned list is not
        // shown yet.
        finalizePendingActions(false);
        return tempList;
    }



    /**
     * Returns the adapter's own map, so callers see its changes and can change it.
     */
    public HashMap<String, MyDayBaseModel> getModelMap() {
        return modelsById;
    }
    /**
     * Keeps the project card in step with up to 100 open, undeleted projects that list this user,
     * newest created first. The list is cleared first because the first snapshot reports every
     * match as added, with indexes from zero, and each change is applied by position. After each
     * snapshot the card is enabled when projects remain; when none remain it is removed from the
     * list and the index and disabled. The list is redrawn either way.
     */
    public void listenToProjects(MyDayProjectModel projectModel) {
        if (projectModel != null && projectModel.projects != null) {
            // The list is cleared rather than replaced, so the same list object stays on the model
            // and the listener fills it.
            projectModel.projects.clear();
        }
        projectsListener = FirebaseFirestore.getInstance().collection(ProjectsUtils.getAccountPath(userInfo.optString("accountId")) + "projects/")
                .whereEqualTo("deleted", false).whereEqualTo("status", "opened").orderBy("createdDate", Query.Direction.DESCENDING).whereArrayContains("users", userInfo.optString("userId")).limit(100).addSnapshotListener(new EventListener<QuerySnapshot>() {
                    @Override
                    public void onEvent(QuerySnapshot snapshots,
                                        FirebaseFirestoreException e) {
                        if (e != null) {
                            return;
                        }

                        if (snapshots != null) {

                            // When the model has no list yet, a fresh one is filled here and
                            // stored on the model only if it ends up non-empty.
                            ArrayList<Projects> projects = projectModel != null && projectModel.projects != null ? projectModel.projects : new ArrayList<>();
                            for (DocumentChange dc : snapshots.getDocumentChanges()) {
                                Log.i("IDP", dc.getDocument().getId() + " " + dc.getDocument().getData().toString());
                                try {
                                    Projects p = dc.getDocument().toObject(Projects.class);
                                    if (p == null) {
                                        continue;
                                    }
                                    switch (dc.getType()) {
                                        case ADDED:
                                            // Firestore indexes refer to the query's order, which
                                            // this list follows only as long as every change is
                                            // applied in sequence.
                                            projects.add(dc.getNewIndex(), p);
                                            break;
                                        case MODIFIED:
                                            // A modified project replaces the entry at its old
                                            // position; the new index is not read here.
                                            projects.set(dc.getOldIndex(), p);
                                            break;
                                        case REMOVED:
                                            projects.remove(dc.getOldIndex());
                                            break;
                                    }
                                } catch (Exception ex) {
                                    Log.d("HUDDLESPARSING", ex.getMessage() + " " + ex.getLocalizedMessage() + " " + dc.getDocument().getId());
                                    // Only the failing change is skipped, as in the task
                                    // listener, so later changes in the snapshot still apply.
                                    continue;
                                }
                            }

                            if (projectModel != null) {
                                if (projects.size() > 0) {
                                    projectModel.projects = projects;
                                    projectModel.disabled = false;
                                } else {

                                    // Removal does not stop the listener; later snapshots still
                                    // update this model even though it is no longer in the list.
                                    if (models != null) {
                                        String _id = projectModel._id;
                                        models.remove(modelsById.get(_id));
                                        modelsById.remove(_id);
                                    }
                                    projectModel.disabled = true;
                                }
                                notifyDataSetChanged();
                            }


                        }
                    }
                });


    }

    /**
     * Keeps the task card in step with up to five open, undeleted tasks assigned to this user,
     * earliest end date first, counting only end dates from five years ago onward. Changes are
     * applied by position as for projects, except that a modified task whose position changed is
     * moved. The card is enabled while tasks remain. When none remain and models is set, it is
     * removed from the list and the index and disabled. The list is redrawn after each snapshot.
     */
    public void listenToTasks(MyDayTasksModel tasksModel) {

        // The lower bound is five years before now; tasks that ended earlier fall outside the
        // query.
        DateTime calendarMin = new DateTime().minusYears(5);

        Timestamp timestamp = new Timestamp(calendarMin.toDate());
        if (tasksModel != null && tasksModel.tasks != null) {
            tasksModel.tasks.clear();
        }
        // Firestore requires the first orderBy to be on the field that has the range filter, so
        // endDate is both filtered and ordered; with limit 5 the card holds the five
        // earliest-ending matches.
        tasksListener = FirebaseFirestore.getInstance().collection(ProjectsUtils.getAccountPath(userInfo.optString("accountId")) + "tasks/")
                .whereGreaterThanOrEqualTo("endDate", timestamp)
                .orderBy("endDate", Query.Direction.ASCENDING)
                .whereEqualTo("deleted", false).whereEqualTo("closed", false).whereArrayContains("assignees", userInfo.optString("userId")).limit(5).addSnapshotListener(new EventListener<QuerySnapshot>() {
                    @Override
                    public void onEvent(QuerySnapshot snapshots,
                                        FirebaseFirestoreException e) {
                        if (e != null) {
                            return;
                        }

                        if (snapshots != null) {
                            ArrayList<Tasks> tasks = tasksModel != null && tasksModel.tasks != null ? tasksModel.tasks : new ArrayList<>();

                            for (DocumentChange dc : snapshots.getDocumentChanges()) {
                                try {
                                    Tasks p = dc.getDocument().toObject(Tasks.class);
                                    switch (dc.getType()) {
                                        case ADDED:
                                            tasks.add(dc.getNewIndex(), p);
                                            break;
                                        case MODIFIED:
                                            // Example: a task whose new end date moves it from
                                            // index 0 to 3 is removed at 0 and inserted at 3; a
                                            // task that keeps its position is replaced in place.
                                            if (dc.getOldIndex() == dc.getNewIndex()) {
                                                tasks.set(dc.getOldIndex(), p);
                                            } else {
                                                tasks.remove(dc.getOldIndex());
                                                tasks.add(dc.getNewIndex(), p);
                                            }
                                            break;
                                        case REMOVED:
                                            tasks.remove(dc.getOldIndex());
                                            break;
                                    }
                                } catch (Exception ex) {
                                    // A change that fails to convert is skipped, and the remaining
                                    // changes in the snapshot still apply.
                                    Log.d("HUDDLESPARSING", ex.getMessage() + " " + ex.getLocalizedMessage());
                                }
                            }


                            if (tasksModel != null) {
                                if (tasks.size() > 0) {
                                    tasksModel.tasks = tasks;
                                    tasksModel.disabled = false;
                                } else {
                                    if (models != null) {
                                        String _id = tasksModel._id;
                                        models.remove(modelsById.get(_id));
                                        modelsById.remove(_id);
                                        tasksModel.disabled = true;
                                    }
                                }
                                notifyDataSetChanged();
                            }


                        }
                    }
                });


    }

    /**
     * Asks the server for one card's data. The body is a multipart form with a single bulkData
     * part that holds a JSON object with _id and type. The call is enqueued, so this method
     * returns at once and the callback runs when the request ends.
     */
    public void postBulkData(String _id, String type, ApiCallback<ResponseBody> callback) {

        JSONObject data = new JSONObject();
        JsonUtils.putString(data, "_id", _id);
        JsonUtils.putString(data, "type", type);
        MultipartBody body = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("bulkData", data.toString())
                .build();
        ApiClient.getClient(context).create(ApiService.class).fetchMyDayCard(body).enqueue(callback);

    }

    /**
     * Decides whether the attendance card shows, and fills its stop time and leave text, from the
     * last entry of the locally stored session breakup. A last action of login keeps the card and
     * sets the stop time from that weekday's session. Otherwise the card is hidden on a holiday,
     * or on a single approved full-day leave when the last action was on another day. If neither
     * applies, the leave text is set and the workday profile decides. An empty breakup changes
     * only lastSessionBreakup. Any exception is printed, and fields keep what was set before it.
     */
    public void loadAttendance(MyDayAttendenceModel attendenceModel) {
        try {
            // The breakup is stored on the card before the length check, so an empty or null
            // breakup is still recorded.
            JSONArray previousSessionBreakup = AppDatabase.getDatabase(context).getLastSessionBreakup(userInfo.optString("accountId"));
            attendenceModel.lastSessionBreakup = previousSessionBreakup;
            if (previousSessionBreakup != null && previousSessionBreakup.length() > 0) {
                JSONObject action = attendenceModel.lastSessionBreakup.optJSONObject(attendenceModel.lastSessionBreakup.length() - 1);
                // action_time uses a day-first date with 24-hour time and milliseconds; a value
                // that does not parse throws and ends the method through the catch.
                Date date = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss.SSS", Locale.US).parse(action.optString("action_time"));
                if (action.optString("action").equals("login")) {
                    attendenceModel.deleted = false;
                    JSONArray profilesArray = PrefsHelper.getJsonArray(context, "workdayProfiles_" + userInfo.optString("accountId"));
                    if (profilesArray != null && profilesArray.length() > 0) {
                        // The session comes from the first workday profile, for the English
                        // weekday name of the login day, since the formatter uses Locale.US.
                        JSONObject session = AttendanceCalculator.getSessionForDay(profilesArray.optJSONObject(0), new SimpleDateFormat("EEEE", Locale.US).format(date));
                        if (session != null) {
                            Date attendanceStopTime = AttendanceCalculator.getAttendanceStopTime(date, session, AttendanceCalculator.getStopOffset(session));
                            attendenceModel.attendanceStopTime = attendanceStopTime;
                        }
                    }
                } else {
                    // Used to compare calendar days only, by formatting both sides and ignoring
                    // time of day.
                    SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
                    JSONArray leaveRequests = AppDatabase.getDatabase(context).getLeaveRequests(userInfo.optString("accountId"));
                    // A holiday check that throws, for instance on a malformed date, skips the
                    // rest of the method through the outer catch.
                    if (isOnHoliday()) {
                        attendenceModel.deleted = true;
                    } else if (isFullDayLeave(leaveRequests) && !sdf.format(date).equals(sdf.format(Calendar.getInstance().getTime()))) {
                        attendenceModel.deleted = true;
                    } else {
                        attendenceModel.leaveText = getLeaveText(leaveRequests);
                        JSONArray profilesArray = PrefsHelper.getJsonArray(context, "workdayProfiles_" + userInfo.optString("accountId"));
                        if (profilesArray != null && profilesArray.length() > 0) {
                            // Today's weekday selects the session that decides visibility; the
                            // weekday of the last action selects the session that sets the stop
                            // time.
                            String selectedDayOfTheWeek = new SimpleDateFormat("EEEE", Locale.US).format(Calendar.getInstance().getTime());
                            String previousDayOfTheWeek = new SimpleDateFormat("EEEE", Locale.US).format(date);
                            JSONObject profile = profilesArray.optJSONObject(0);
                            JSONObject toDaySession = AttendanceCalculator.getSessionForDay(profile, selectedDayOfTheWeek);
                            JSONObject previousDaySession = AttendanceCalculator.getSessionForDay(profile, previousDayOfTheWeek);
                            // Without a session today, the card stays only when the last action
                            // was today; otherwise it is hidden below.
                            if (toDaySession != null || sdf.format(date).equals(sdf.format(Calendar.getInstance().getTime()))) {
                                Date attendanceStopTime = AttendanceCalculator.getAttendanceStopTime(date, previousDaySession, AttendanceCalculator.getStopOffset(previousDaySession));
                                attendenceModel.attendanceStopTime = attendanceStopTime;

                                // Example: with the last action today and to_time 06:00 PM, the
                                // card hides after 7:00 PM. With the last action on an earlier day
                                // and from_time 09:00 AM, it is hidden before 8:00 AM and shown
                                // from then on.
                                if (new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(date).equals(new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(Calendar.getInstance().getTime()))) {
                                    // When today has no session, isPastToTime receives null and
                                    // returns false, so the card stays.
                                    attendenceModel.deleted = isPastToTime(toDaySession);
                                } else {
                                    attendenceModel.deleted = isBeforeFromTime(toDaySession);
                                }
                            } else {
                                attendenceModel.deleted = true;
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Several view types share generic_recyclerview_row. Any number without a case, including -1
     * for disabled or unknown cards and 15 for workflow, inflates empty_layout.
     */
    public int getLayoutForType(int viewType) {
        switch (viewType) {
            case 1:
                return R.layout.generic_recyclerview_row;
            case 2:
                return R.layout.generic_recyclerview_row;
            case 3:
                return R.layout.generic_recyclerview_row;
            case 4:
                return R.layout.generic_recyclerview_row;
            case 5:
                return R.layout.generic_recyclerview_row_shortcuts;
            case 6:
                return R.layout.myday_leave;
            case 7:
                return R.layout.myday_reimbursement;
            case 8:
                return R.layout.myday_tasks;
            case 9:
                return R.layout.generic_recyclerview_row;
            case 10:
                return R.layout.generic_recyclerview_row;
            case 11:
                return R.layout.quote_layout;
            case 12:
                return R.layout.generic_recyclerview_row;
            case 13:
                return R.layout.generic_recyclerview_row;
            case 14:
                return R.layout.myday_attendence;
            case 16:
                return R.layout.myday_edit_profile;
            case 17:
                return R.layout.myday_offline_sync;
            case 18:
                return R.layout.generic_recyclerview_row;
            case 19:
                return R.layout.generic_recyclerview_row;
            case 20:
                return R.layout.myday_pending_actions;
        }

        return R.layout.empty_layout;
    }
}
