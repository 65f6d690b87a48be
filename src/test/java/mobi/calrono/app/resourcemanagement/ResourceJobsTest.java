/*
 * A full path through resource booking from a form, with static helpers that ResourceRulesTest
 * imports. The test seeds two rooms of one type, one of them booked from 9:00 to 9:30 today, and
 * stores an app whose booking field lists that type. It opens a new record, takes the intent the
 * form's row launches, and runs ResourceManagementActivity from it. There it picks a slot and a
 * room, confirms the cart, and hands the result back to the form by hand. Finally it submits the
 * record and reads the stored report.
 */
package mobi.calrono.app.resourcemanagement;

import static mobi.calrono.app.TestCalronoApplication.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.helpers.PrefsHelper;
import mobi.calrono.backend.Backend;
import mobi.calrono.appsv2.AppFieldDisplyActivity;
import mobi.calrono.appsv2.FieldJobsTest;
import mobi.calrono.appsv2.FormJobsTest;
import mobi.calrono.appsv2.fieldviews.FormPageFragment;
import mobi.calrono.backend.FormsRoutes;
import mobi.calrono.backend.ResourceRoutes;

/**
 * Resource booking from a record form's booking field: pick a date and slot, see the resources free
 * then, pick one and confirm the booking cart, which comes back into the record.
 */
@RunWith(RobolectricTestRunner.class)
public class ResourceJobsTest {

    private Context context;
    private Backend backend;

    @Before
    public void signIn() throws Exception {
        // Form routes are registered as well, because the test ends by submitting the record to
        // the backend.
        backend = Backend.start(ResourceRoutes::register, FormsRoutes::register);
        context = RuntimeEnvironment.getApplication();
        // The same account is stored three ways: as the current id, as its details, and as the
        // only entry of accountDetails.
        JSONObject account = new JSONObject().put("_id", "u1").put("userId", "u1").put("accountId", "acc1").put("name", "Test User");
        PrefsHelper.putString(context, "currentAccountId", "acc1");
        PrefsHelper.putJson(context, "userDetails_acc1", account);
        PrefsHelper.putArrayPref(context, "accountDetails", new JSONArray().put(account));
    }

    /**
     * A RecyclerView creates no holders until it is measured and laid out, so
     * findViewHolderForAdapterPosition would return null without this. The 480 by 2000 pixel box
     * is fixed, and the view must be a RecyclerView or the cast fails.
     */
    static RecyclerView laidOut(View list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return (RecyclerView) list;
    }

    /** The server's form of a local time today: UTC, "dd-MM-yyyy HH:mm:ss". */
    static String utc(LocalTime time) {
        // For example, 09:00 on a machine at UTC+05:30 becomes 03:30 today, and the date can move
        // back a day near midnight. The tests compare strings built by this same method, so they
        // hold in any zone.
        return DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm:ss").format(LocalDateTime.of(LocalDate.now(), time)
                .atZone(ZoneId.systemDefault()).withZoneSameInstant(ZoneOffset.UTC).toLocalDateTime());
    }

    static JSONObject roomsField() throws Exception {
        // The field has id rm1, a static value "Rooms", static 30-minute slots and a custom open
        // window of 09:00 to 11:00. It has one mapping, m1, for type roomType under node id room,
        // with name as the top-left label. The tests read time position 0 as 9:00, 1 as 9:30 and 2
        // as 10:00.
        return new JSONObject().put("_id", "rm1").put("lbl", "Room").put("type", "booking")
                .put("field", new JSONObject().put("type", "static").put("value", "Rooms"))
                .put("slot", new JSONObject().put("type", "static").put("value", "30"))
                .put("slotConfig", new JSONObject().put("duration", 30).put("format", "minute"))
                .put("timeSlotAvailability", new JSONObject().put("type", "custom").put("from", "09:00").put("to", "11:00"))
                .put("mappings", new JSONArray().put(new JSONObject().put("_id", "m1").put("name", "Rooms")
                        .put("type", new JSONObject().put("node_id", "room").put("_id", "roomType"))
                        .put("summary_fields", new JSONObject().put("leftTopLbl", new JSONObject().put("_id", "name")))));
    }

    /**
     * Only the field varies here. The other extras are empty JSON, and ResourceRulesTest replaces
     * "node" when the form's values matter.
     */
    static Intent booking(Context context, JSONObject field) {
        return new Intent(context, ResourceManagementActivity.class).putExtra("field", field.toString())
                .putExtra("workingCopy", "{}").putExtra("node", "[]").putExtra("convertedNode", "{}");
    }

    @Test
    public void aBookingFieldBooksAResourceFreeInTheChosenSlotAndTheBookingComesBackIntoTheRecord() throws Exception {
        JsonObject busy = new JsonObject();
        busy.addProperty("typeId", "roomType");
        busy.addProperty("name", "Room A");
        busy.addProperty("pic_color", "#336699");
        String busyId = backend.insert("resources", busy).get("_id").getAsString();
        // Room B starts as a copy of Room A's fields, with only the name changed.
        JsonObject free = busy.deepCopy();
        free.addProperty("name", "Room B");
        backend.insert("resources", free);
        JsonObject booked = new JsonObject();
        booked.addProperty("resourceId", busyId);
        booked.addProperty("from", utc(LocalTime.of(9, 0)));
        booked.addProperty("to", utc(LocalTime.of(9, 30)));
        // This booking covers the first slot, so Room A is busy at 9:00.
        backend.insert("bookings", booked);

        FormJobsTest.storeApps(FieldJobsTest.appWith(roomsField()));
        AppFieldDisplyActivity app = FormJobsTest.openApp("app1");
        FormPageFragment form = FormJobsTest.openNewRecordForm(app);
        // tapRow returns the intent the form started for a result. The booking screen is built
        // from that intent, so it gets the form's extras.
        org.robolectric.shadows.ShadowActivity.IntentForResult toBooking = FieldJobsTest.tapRow(app, form, 0);
        ResourceManagementActivity activity = Robolectric.buildActivity(ResourceManagementActivity.class, toBooking.intent)
                .setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView times = laidOut(activity.findViewById(R.id.time_list));
        // Picks the first time, 9:00, before submitting.
        times.findViewHolderForAdapterPosition(0).itemView.performClick();
        activity.findViewById(R.id.submitButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        waitFor(() -> {
            RecyclerView list = activity.findViewById(R.id.list);
            return list != null && list.getAdapter() != null && list.getAdapter().getItemCount() > 0;
        });
        // The newest logged request is taken to be the listing, and its first booking date must
        // start at 9:00 in server form.
        Backend.Request listing = backend.log.get(backend.log.size() - 1);
        assertEquals(utc(LocalTime.of(9, 0)), listing.body.getAsJsonArray("booking_dates").get(0).getAsJsonObject().get("from").getAsString());
        RecyclerView resources = laidOut(activity.findViewById(R.id.list));
        // Only one of the two rooms is listed, because Room A is booked at 9:00.
        assertEquals(1, resources.getAdapter().getItemCount());
        View room = resources.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Room B", ((TextView) room.findViewById(R.id.leftTopLbl)).getText().toString());

        // Picks Room B's first slot, then confirms the step with done.
        RecyclerView slots = laidOut(room.findViewById(R.id.time_slot_list));
        slots.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.timeTextView).performClick();
        activity.findViewById(R.id.doneButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Toolbar cartBar = activity.findViewById(R.id.tool_bar);
        cartBar.getMenu().getItem(0).getActionView().findViewById(R.id.done_tv).performClick();
        // The two activities were built separately, so the booking screen's result is delivered to
        // the app by hand, under the intent that started it.
        shadowOf(app).receiveResult(toBooking.intent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        // Row 0 of the form now shows the booked room's name.
        assertEquals("Room B", FieldJobsTest.shown(form, 0, R.id.name));

        app.findViewById(R.id.menuItemText).performClick();
        // Waiting for the first report to arrive in the backend shows that the record was
        // submitted.
        waitFor(() -> !backend.collection("reports").isEmpty());
        JsonObject sent = backend.collection("reports").get(0).getAsJsonObject("rm1");
        // The report's rm1 value keeps the cart as pending, with one booking.
        assertEquals("pending", sent.get("booking_status").getAsString());
        assertEquals(1, sent.getAsJsonArray("bookings").size());
    }
}
