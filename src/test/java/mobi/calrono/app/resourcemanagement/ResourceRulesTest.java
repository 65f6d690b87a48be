/*
 * Rules tests for the booking screen, reusing ResourceJobsTest's field, intent, layout and time
 * helpers. resource and book seed the backend; pickSlot opens the screen and submits a time; step
 * finds a booking step's view by its position argument; loadedList waits until that step lists
 * something. The tests cover a second mapping step, paging of resources, a submit with no slot,
 * refusal of bad setups, pending versus booked carts, optional and required steps, values read
 * from the form, and multiselect. Most checks read the newest request in the backend's log as the
 * listing the screen just asked for.
 */
package mobi.calrono.app.resourcemanagement;

import static mobi.calrono.app.TestCalronoApplication.waitFor;
import static mobi.calrono.app.resourcemanagement.ResourceJobsTest.booking;
import static mobi.calrono.app.resourcemanagement.ResourceJobsTest.laidOut;
import static mobi.calrono.app.resourcemanagement.ResourceJobsTest.roomsField;
import static mobi.calrono.app.resourcemanagement.ResourceJobsTest.utc;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalTime;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.helpers.PrefsHelper;
import mobi.calrono.app.resourcemanagement.ui.ResourceFragment;
import mobi.calrono.backend.Backend;
import mobi.calrono.backend.ResourceRoutes;

/** Resource booking rules: steps after the first, paging, the whole-day choice, and the screen's refusals. */
@RunWith(RobolectricTestRunner.class)
public class ResourceRulesTest {

    private Context context;
    private Backend backend;

    @Before
    public void signIn() throws Exception {
        // Only resource routes are registered here, since none of these tests submits a record.
        backend = Backend.start(ResourceRoutes::register);
        context = RuntimeEnvironment.getApplication();
        JSONObject account = new JSONObject().put("_id", "u1").put("userId", "u1").put("accountId", "acc1").put("name", "Test User");
        PrefsHelper.putString(context, "currentAccountId", "acc1");
        PrefsHelper.putJson(context, "userDetails_acc1", account);
        PrefsHelper.putArrayPref(context, "accountDetails", new JSONArray().put(account));
    }

    /**
     * Returns the _id the backend assigned, so that bookings and assertions can refer to the
     * resource.
     */
    String resource(String type, String name) {
        JsonObject resource = new JsonObject();
        resource.addProperty("typeId", type);
        resource.addProperty("name", name);
        resource.addProperty("pic_color", "#336699");
        return backend.insert("resources", resource).get("_id").getAsString();
    }

    /**
     * Both ends go through utc, so the stored booking is in the same form the screen sends.
     */
    void book(String resourceId, LocalTime from, LocalTime to) {
        JsonObject booked = new JsonObject();
        booked.addProperty("resourceId", resourceId);
        booked.addProperty("from", utc(from));
        booked.addProperty("to", utc(to));
        backend.insert("bookings", booked);
    }

    /** Opens the booking screen, picks the slot at the position (none for -1) and submits it. */
    static ResourceManagementActivity pickSlot(Context context, JSONObject field, int slot) {
        // A slot of -1 skips the time click, so submit goes out with no slot chosen. The looper is
        // idled after opening and again after submitting, so the submitted step has started.
        ResourceManagementActivity activity = Robolectric.buildActivity(ResourceManagementActivity.class, booking(context, field))
                .setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        if (slot >= 0) laidOut(activity.findViewById(R.id.time_list)).findViewHolderForAdapterPosition(slot).itemView.performClick();
        activity.findViewById(R.id.submitButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The view of the booking step at the position, once it is shown. */
    static View step(ResourceManagementActivity activity, int position) {
        // requireArguments throws if a ResourceFragment has no arguments.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ResourceFragment && fragment.requireArguments().getInt("frag_position") == position) return fragment.getView();
        }
        // Null means no step at that position has been added yet, which lets callers poll for it.
        return null;
    }

    static RecyclerView loadedList(ResourceManagementActivity activity, int position) throws InterruptedException {
        waitFor(() -> {
            View step = step(activity, position);
            RecyclerView list = step == null ? null : step.findViewById(R.id.list);
            return list != null && list.getAdapter() != null && list.getAdapter().getItemCount() > 0;
        });
        // The step is looked up again after the wait and laid out, so its holders exist.
        return laidOut(step(activity, position).findViewById(R.id.list));
    }

    @Test
    public void aSecondStepListsItsTypeFreeInTheSlotsChosenFirstAndTheCartBooksBothTogether() throws Exception {
        String roomA = resource("roomType", "Room A");
        resource("projType", "Beamer 1");
        String beamer2 = resource("projType", "Beamer 2");
        // Beamer 2 is booked 9:00 to 9:30, so it is busy in the slot picked below.
        book(beamer2, LocalTime.of(9, 0), LocalTime.of(9, 30));
        JSONObject field = roomsField();
        // Adds a second mapping, m2, for projType under node id projector, which becomes the step
        // at position 1.
        field.getJSONArray("mappings").put(new JSONObject().put("_id", "m2").put("lbl", "Projector")
                .put("type", new JSONObject().put("node_id", "projector").put("_id", "projType"))
                .put("summary_fields", new JSONObject().put("leftTopLbl", new JSONObject().put("_id", "name"))));
        ResourceManagementActivity activity = pickSlot(context, field, 0);

        // Room A is the only roomType resource, so it sits at position 0 of the first step.
        View room = loadedList(activity, 0).findViewHolderForAdapterPosition(0).itemView;
        // Picking the room's first slot is what moves the screen on to step 1.
        laidOut(room.findViewById(R.id.time_slot_list)).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.timeTextView).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView projectors = loadedList(activity, 1);
        JsonObject listing = backend.log.get(backend.log.size() - 1).body;
        // The projector listing asks for projType through custom_nodes and for the 9:00 slot
        // chosen first.
        assertEquals("projType", listing.getAsJsonObject("custom_nodes").get("projector._id").getAsString());
        assertEquals(utc(LocalTime.of(9, 0)), listing.getAsJsonArray("booking_dates").get(0).getAsJsonObject().get("from").getAsString());
        assertEquals(1, projectors.getAdapter().getItemCount());
        View beamer = projectors.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Beamer 1", ((TextView) beamer.findViewById(R.id.leftTopLbl)).getText().toString());
        // Here the row itself is clicked, not a slot inside it as in step 0.
        beamer.performClick();
        step(activity, 1).findViewById(R.id.doneButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Toolbar cartBar = activity.findViewById(R.id.tool_bar);
        cartBar.getMenu().getItem(0).getActionView().findViewById(R.id.done_tv).performClick();
        JSONObject data = new JSONObject(shadowOf(activity).getResultIntent().getStringExtra("booking_field_data"));
        assertEquals(1, data.getJSONArray("bookings").length());
        JSONObject booked = data.getJSONArray("bookings").getJSONObject(0);
        // One booking holds both steps: the 9:00 slot, Room A first, and then the projector under
        // mapping m2.
        assertEquals(utc(LocalTime.of(9, 0)), booked.getJSONArray("slots").getJSONObject(0).getString("from"));
        assertEquals(roomA, booked.getJSONArray("resources").getJSONObject(0).getString("_id"));
        assertEquals("m2", booked.getJSONArray("resources").getJSONObject(1).getString("mapping_id"));
    }

    @Test
    public void aFullFirstPageOfResourcesLoadsTheNextPageWhenItsEndIsReached() throws Exception {
        // Ten rooms, with the 9:30 slot picked.
        for (int i = 1; i <= 10; i++) resource("roomType", "Room " + i);
        ResourceManagementActivity activity = pickSlot(context, roomsField(), 1);

        RecyclerView rooms = loadedList(activity, 0);
        waitFor(() -> rooms.getAdapter().getItemCount() == 10);
        assertEquals(10, rooms.getAdapter().getItemCount());
        JsonObject nextPage = backend.log.get(backend.log.size() - 1).body;
        // The next-page request asks for skip 8 and limit 8. The first page held eight of the ten
        // rooms, and the wait above saw all ten.
        assertEquals(8, nextPage.get("skip").getAsInt());
        assertEquals(8, nextPage.get("limit").getAsInt());
    }

    @Test
    public void noSlotChosenAsksForTheWholeOpenDayAndShowsNoResourceWhenNoneIsFreeAllOfIt() throws Exception {
        // Room A is busy only from 10:00 to 10:30, inside the 9:00 to 11:00 window.
        book(resource("roomType", "Room A"), LocalTime.of(10, 0), LocalTime.of(10, 30));
        ResourceManagementActivity activity = pickSlot(context, roomsField(), -1);

        waitFor(() -> step(activity, 0) != null && step(activity, 0).findViewById(R.id.no_resource_layout).getVisibility() == View.VISIBLE);
        JsonObject listing = backend.log.get(backend.log.size() - 1).body;
        // With no slot picked, the request says no slots were given and asks for the whole open
        // window. Room A is not free for all of it, so nothing is listed.
        assertFalse(listing.get("is_slots_given").getAsBoolean());
        JsonObject day = listing.getAsJsonArray("booking_dates").get(0).getAsJsonObject();
        assertEquals(utc(LocalTime.of(9, 0)), day.get("from").getAsString());
        assertEquals(utc(LocalTime.of(11, 0)), day.get("to").getAsString());
        assertEquals(View.VISIBLE, step(activity, 0).findViewById(R.id.no_resource_layout).getVisibility());
        assertEquals(View.GONE, step(activity, 0).findViewById(R.id.list).getVisibility());
    }

    @Test
    public void theScreenClosesWhenNoMappingIsVisibleOrTheSlotLastsZero() throws Exception {
        JSONObject hidden = roomsField();
        // A deleted flag on the only mapping leaves no visible mapping, so the screen finishes
        // during setup with that toast.
        hidden.getJSONArray("mappings").getJSONObject(0).put("deleted", true);
        ResourceManagementActivity noMapping = Robolectric.buildActivity(ResourceManagementActivity.class, booking(context, hidden)).setup().get();
        assertTrue(noMapping.isFinishing());
        assertTrue(ShadowToast.showedToast(context.getString(R.string.no_visible_mapping)));

        // A static slot of "0" makes the screen finish with duration_invalid formatted with 0.
        JSONObject zero = roomsField().put("slot", new JSONObject().put("type", "static").put("value", "0"));
        ResourceManagementActivity zeroSlot = Robolectric.buildActivity(ResourceManagementActivity.class, booking(context, zero)).setup().get();
        assertTrue(zeroSlot.isFinishing());
        assertTrue(ShadowToast.showedToast(context.getString(R.string.duration_invalid, 0)));
    }

    /**
     * A stored cart with one booking: Room B under mapping m1, from 9:30 to 10:00, with 30-minute
     * slot settings and the given status.
     */
    static JSONObject cart(String status) throws Exception {
        JSONObject room = new JSONObject().put("_id", "r2").put("name", "Room B").put("mapping_id", "m1").put("title", "Room");
        return new JSONObject().put("booking_status", status)
                .put("timeSlotSettings", new JSONObject().put("duration", 30).put("format", "minute"))
                .put("bookings", new JSONArray().put(new JSONObject().put("resources", new JSONArray().put(room))
                        .put("slots", new JSONArray().put(new JSONObject().put("from", utc(LocalTime.of(9, 30))).put("to", utc(LocalTime.of(10, 0)))))));
    }

    /**
     * The is_cart_screen and cart_data extras open the screen on an existing cart instead of a
     * time picker.
     */
    static ResourceManagementActivity openCart(Context context, JSONObject cart) throws Exception {
        ResourceManagementActivity activity = Robolectric.buildActivity(ResourceManagementActivity.class, booking(context, roomsField())
                .putExtra("is_cart_screen", true).putExtra("cart_data", cart.toString())).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void aPendingCartReopensItsSlotForEditingWhileABookedCartIsReadOnly() throws Exception {
        ResourceManagementActivity pending = openCart(context, cart("pending"));
        LinearLayout rows = pending.findViewById(R.id.parent_linear_layout);
        // Row 2 shows the slot's start together with its length, "09:30 am (30 mins)".
        assertEquals("09:30 am (30 mins)", ((TextView) rows.getChildAt(2).findViewById(R.id.value)).getText().toString());
        rows.getChildAt(0).findViewById(R.id.editTv).performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The log size is recorded before submitting, so the wait below sees a request sent only
        // after the submit.
        int served = backend.log.size();
        pending.findViewById(R.id.submitButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(() -> backend.log.size() > served);
        JsonObject listing = backend.log.get(backend.log.size() - 1).body;
        // The reopened slot is sent again from 9:30, the cart's own time.
        assertEquals(utc(LocalTime.of(9, 30)), listing.getAsJsonArray("booking_dates").get(0).getAsJsonObject().get("from").getAsString());

        ResourceManagementActivity booked = openCart(context, cart("booked"));
        Toolbar cartBar = booked.findViewById(R.id.tool_bar);
        // A booked cart hides the first menu item and the edit link on row 0.
        assertFalse(cartBar.getMenu().getItem(0).isVisible());
        LinearLayout bookedRows = booked.findViewById(R.id.parent_linear_layout);
        assertEquals(View.GONE, bookedRows.getChildAt(0).findViewById(R.id.editTv).getVisibility());
    }

    @Test
    public void anOptionalStepCanBeSkippedWhileARequiredOneHoldsDoneUntilAResourceIsPicked() throws Exception {
        resource("roomType", "Room A");
        resource("projType", "Beamer 1");
        JSONObject field = roomsField();
        // The rooms mapping is made optional, and the added projector mapping is the second step.
        field.getJSONArray("mappings").getJSONObject(0).put("required", false);
        field.getJSONArray("mappings").put(new JSONObject().put("_id", "m2").put("lbl", "Projector")
                .put("type", new JSONObject().put("node_id", "projector").put("_id", "projType"))
                .put("summary_fields", new JSONObject().put("leftTopLbl", new JSONObject().put("_id", "name"))));
        // Position 2 is the 10:00 slot, as the listing check below shows.
        ResourceManagementActivity activity = pickSlot(context, field, 2);

        loadedList(activity, 0);
        // Waiting for step 0 to load first makes sure next is pressed on a shown step. next skips
        // that step without a room.
        step(activity, 0).findViewById(R.id.nextButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView projectors = loadedList(activity, 1);
        JsonObject listing = backend.log.get(backend.log.size() - 1).body;
        assertEquals("projType", listing.getAsJsonObject("custom_nodes").get("projector._id").getAsString());
        assertEquals(utc(LocalTime.of(10, 0)), listing.getAsJsonArray("booking_dates").get(0).getAsJsonObject().get("from").getAsString());
        View done = step(activity, 1).findViewById(R.id.doneButton);
        // Done stays disabled on the projector step until a resource's slot is picked.
        assertFalse(done.isEnabled());

        View beamer = projectors.findViewHolderForAdapterPosition(0).itemView;
        laidOut(beamer.findViewById(R.id.time_slot_list)).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.timeTextView).performClick();
        assertTrue(done.isEnabled());
        done.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Toolbar cartBar = activity.findViewById(R.id.tool_bar);
        cartBar.getMenu().getItem(0).getActionView().findViewById(R.id.done_tv).performClick();
        JSONObject booked = new JSONObject(shadowOf(activity).getResultIntent().getStringExtra("booking_field_data")).getJSONArray("bookings").getJSONObject(0);
        // Only the projector is booked, because the rooms step was skipped.
        assertEquals(1, booked.getJSONArray("resources").length());
        assertEquals("m2", booked.getJSONArray("resources").getJSONObject(0).getString("mapping_id"));
    }

    @Test
    public void aValueOrSlotTakenFromTheFormIsReadFromWhatIsFilledAndRefusedWhenMissingOrZero() throws Exception {
        // The field value and the slot length both come from form fields, kind and dur, and are
        // read from the node array's first object.
        JSONObject field = roomsField().put("field", new JSONObject().put("type", "field").put("value", new JSONObject().put("_id", "kind").put("lbl", "Kind")))
                .put("slot", new JSONObject().put("type", "field").put("value", new JSONObject().put("_id", "dur").put("lbl", "Duration")));
        JSONArray filled = new JSONArray().put(new JSONObject().put("kind", "Rooms").put("dur", "30"));
        ResourceManagementActivity opened = Robolectric.buildActivity(ResourceManagementActivity.class,
                booking(context, field).putExtra("node", filled.toString())).setup().get();
        // With kind "Rooms" and dur "30" filled in, the screen stays open.
        assertFalse(opened.isFinishing());

        JSONArray zero = new JSONArray().put(new JSONObject().put("kind", "Rooms").put("dur", "0"));
        ResourceManagementActivity zeroSlot = Robolectric.buildActivity(ResourceManagementActivity.class,
                booking(context, field).putExtra("node", zero.toString())).setup().get();
        assertTrue(zeroSlot.isFinishing());
        // dur "0" is refused in the same way as a static zero slot.
        assertTrue(ShadowToast.showedToast(context.getString(R.string.duration_invalid, 0)));

        JSONArray noKind = new JSONArray().put(new JSONObject().put("dur", "30"));
        ResourceManagementActivity missing = Robolectric.buildActivity(ResourceManagementActivity.class,
                booking(context, field).putExtra("node", noKind.toString())).setup().get();
        assertTrue(missing.isFinishing());
        // A missing kind closes the screen, with a toast naming the field's label, "Kind".
        assertTrue(ShadowToast.showedToast(context.getString(R.string.dependent_fields_fill, "Kind")));
    }

    @Test
    public void aMultiselectStepKeepsEachResourcesSlotAndTheCartListsOneBookingPerResource() throws Exception {
        resource("roomType", "Room A");
        resource("roomType", "Room B");
        JSONObject field = roomsField();
        // multiselect on m1 lets both rooms be booked in one step, each in its own slot.
        field.getJSONArray("mappings").getJSONObject(0).put("multiselect", true);
        ResourceManagementActivity activity = Robolectric.buildActivity(ResourceManagementActivity.class, booking(context, field))
                .setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView times = laidOut(activity.findViewById(R.id.time_list));
        // Picks both 9:00 and 9:30 before submitting.
        times.findViewHolderForAdapterPosition(0).itemView.performClick();
        times.findViewHolderForAdapterPosition(1).itemView.performClick();
        activity.findViewById(R.id.submitButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView rooms = loadedList(activity, 0);
        // The resource at position 0 takes its first slot, 9:00, and the one at position 1 takes
        // its second, 9:30.
        laidOut(rooms.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.time_slot_list))
                .findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.timeTextView).performClick();
        laidOut(rooms.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.time_slot_list))
                .findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.timeTextView).performClick();
        step(activity, 0).findViewById(R.id.doneButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        LinearLayout rows = activity.findViewById(R.id.parent_linear_layout);
        assertEquals(5, rows.getChildCount());
        // The first cart row ends with both chosen times, separated by a comma.
        assertTrue(((TextView) rows.getChildAt(0).findViewById(R.id.value)).getText().toString().endsWith(" - 09:00 am,09:30 am"));
        Toolbar cartBar = activity.findViewById(R.id.tool_bar);
        cartBar.getMenu().getItem(0).getActionView().findViewById(R.id.done_tv).performClick();
        JSONArray bookings = new JSONObject(shadowOf(activity).getResultIntent().getStringExtra("booking_field_data")).getJSONArray("bookings");
        // Two bookings, one per resource, with the second one starting at 9:30.
        assertEquals(2, bookings.length());
        assertEquals(utc(LocalTime.of(9, 30)), bookings.getJSONObject(1).getJSONArray("slots").getJSONObject(0).getString("from"));
    }
}
