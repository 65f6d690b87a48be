/*
 * Shows one booking field of a record form as a card and hands booking edits to
 * ResourceManagementActivity. setHost must run first: it finds every child view and wires the card
 * and clear-button clicks, and later calls read the fieldData that bindData stores. bindData takes
 * the booking ("cart") object from the field itself when its sub_type is dataFetchSub, and
 * otherwise from the activity's field values under the field's _id. It then fills in the
 * resources, first slot time, duration, booking id and status from that object. When form data is
 * assembled, the collect methods copy the field into the output list, resolving fetched sub-data
 * through the page first when the action is dataFetchSub.
 */
package mobi.calrono.appsv2.fieldviews;

import android.content.Intent;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.feeds.DateUtils;
import mobi.calrono.app.feeds.DialogUtils;
import mobi.calrono.app.helpers.JsonUtils;
import mobi.calrono.app.resourcemanagement.ResourceManagementActivity;
import mobi.calrono.app.resourcemanagement.ResourceManagementUtil;
import mobi.calrono.app.views.BoldAutoHideTextView;
import mobi.calrono.appsv2.AppFieldDisplyActivity;
import mobi.calrono.appsv2.FormDataBuilder;
import mobi.calrono.appsv2.RecordFormFragment;

import org.json.JSONArray;
import org.json.JSONObject;

public class BookingFieldViewHolder extends FieldViewHolder
{
    /**
     * holderView wraps the booking details; while no booking object exists it is hidden and
     * addButton is shown instead.
     */
    private View holderView, firstPictureSection, secondPictureSection;
    private BoldAutoHideTextView bookingIdView;
    private TextView nameView,statusView,resourceView, dateView, durationView, firstPictureText, secondPictureText;

    ImageView addButton;

    public BookingFieldViewHolder(View view)
    {
        super(view);
    }

    /**
     * Writes dataFetchSub and sub_type into data itself rather than a copy, then asks the page to
     * resolve the fetch. It appends a copy of data whose "data" key holds the result, and a null,
     * empty or whitespace-only result appends nothing. The copy is taken after the flags are
     * written, so it carries them too.
     */
    private void appendSubFetch(FormDataBuilder b, ArrayList<JSONObject> copy, JSONObject data, String action, JSONObject formData)
    {
        JsonUtils.put(data, "dataFetchSub", true);
        JsonUtils.put(data, "sub_type", action);
        Object result = b.getPage().resolveDataFetch(data, b, formData);
        if (result != null && !result.toString().trim().equals(""))
        {
            JSONObject newData = JsonUtils.parseObject(data.toString());
            JsonUtils.put(newData, "data", result);
            copy.add(newData);
        }
    }

    /**
     * Fields with sub_type dataFetchSub carry their booking under "data", as appendSubFetch stores
     * it; others look it up in the activity's field values by _id. Returns null when neither place
     * holds a JSON object, which bindData treats as no booking yet.
     */
    private JSONObject resolveCartData()
    {
        JSONObject cartData = null;
        if (fieldData.optString("sub_type").equals("dataFetchSub"))
        {
            cartData = fieldData.optJSONObject("data");
        }
        else
        {
            cartData = activity.getFieldValues().optJSONObject(fieldData.optString("_id"));
        }
        return cartData;
    }

    /**
     * A booking counts as changeable only while the field is enabled and its status is neither
     * booked nor cancelled, so an empty or pending status passes. cartData must be non-null.
     */
    private boolean canBook(JSONObject cartData)
    {
        return !fieldData.optBoolean("disabled") && !cartData.optString("booking_status").equals("booked") && !cartData.optString("booking_status").equals("cancelled");
    }

    private void showBookingId(JSONObject cartData) {
        // An empty booking_id clears the text rather than showing a bare "#".
        if(!cartData.optString("booking_id").equals(""))
            bookingIdView.setText(itemView.getContext().getString(R.string.booking_id) + " #" + cartData.optString("booking_id"));
        else
            bookingIdView.setText("");
    }

    private void updateClearVisibility(JSONObject cartData) {
        // Runs last in bindData, so its choice overrides the visibility set there: the clear
        // button shows only for a booking that canBook accepts on a field not flagged
        // dataFetchSub.
        if (cartData != null && canBook(cartData) && (!fieldData.optBoolean("dataFetchSub")))
        {
            iconView.setVisibility(View.VISIBLE);
        }
        else
        {
            iconView.setVisibility(View.GONE);
        }
    }

    private void showResources(JSONObject cartData) {
        showBookingId(cartData);
        JSONArray bookings = cartData.optJSONArray("bookings");
        JSONArray resources;

        // With two or more bookings, the first resource of each of the first two bookings is
        // shown, and the count passed on is the number of bookings. With one booking, its own
        // resource list decides between the single and two-resource layouts. If either of the
        // first two bookings has no resources, the resource views keep what they were last bound
        // with. Time and duration come from the first booking whenever any booking exists.
        if(bookings != null && bookings.length() > 0) {
            if(bookings.length() > 1) {
                JSONArray firstResources = bookings.optJSONObject(0).optJSONArray("resources");
                JSONArray secondResources = bookings.optJSONObject(1).optJSONArray("resources");
                if(firstResources != null && firstResources.length() > 0 && secondResources != null && secondResources.length() > 0) {
                    showTwoResources(bookings.length(), firstResources.optJSONObject(0), secondResources.optJSONObject(0));
                }
            } else {
                resources = bookings.optJSONObject(0).optJSONArray("resources");
                if(resources != null && resources.length() > 0) {
                    if(resources.length() == 1) {
                        showSingleResource(resources.optJSONObject(0));
                    } else {
                        JSONObject firstResource = resources.optJSONObject(0);
                        JSONObject secondResource = resources.optJSONObject(1);
                        showTwoResources(resources.length(), firstResource, secondResource);
                    }
                }
            }
            JSONObject firstSlot = bookings.optJSONObject(0);
            showSlotTime(firstSlot);
            durationView.setText(ResourceManagementUtil.buildDurationText(cartData));
        }
    }

    /**
     * "from" is normalized, then parsed as a UTC dd-MM-yyyy HH:mm:ss and shown in local time: on a
     * UTC device a time of 14:30:00 shows as "02:30 pm" after the formatted date. If parsing fails, the date text stays as it was.
     */
    private void showSlotTime(JSONObject selectedSlot) {
        try {
            SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            SimpleDateFormat viewingFormat = new SimpleDateFormat("hh:mm a", Locale.US);
            JSONArray slots = selectedSlot.optJSONArray("slots");
            if(slots != null && slots.length() > 0) {
                JSONObject firstSlot = slots.optJSONObject(0);
                if(firstSlot != null) {
                    dateView.setText(ResourceManagementUtil.formatDateString(firstSlot.optString("from")) + " " +
                            viewingFormat.format(format.parse(DateUtils.normalizeDateTime(firstSlot.optString("from")))).toLowerCase());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hides the single-name line and shows both pictures plus the composed names line;
     * showSingleResource reverses each of these visibility changes, so a recycled row can switch
     * between the two layouts.
     */
    private void showTwoResources(int length, JSONObject firstResource, JSONObject secondResource) {
        nameView.setVisibility(View.GONE);
        secondPictureSection.setVisibility(View.VISIBLE);
        DialogUtils.bindProfileSection(firstPictureSection,firstResource);
        DialogUtils.bindProfileSection(secondPictureSection,secondResource);
        resourceView.setVisibility(View.VISIBLE);

        formatResourceNames(length, firstResource, secondResource);
    }

    /**
     * Example: length 2 gives "A and B", and length 4 gives "A, B and 2 more", each followed by a
     * space and the resource_selected string. Both callers reach this with at least two items, so
     * length is 2 or more.
     */
    private void formatResourceNames(int length, JSONObject firstResource, JSONObject secondResource) {
        SpannableStringBuilder res = new SpannableStringBuilder();
        res.append(firstResource.optString("name"));
        if (length == 2) {
            res.append(" and ");
            res.append(secondResource.optString("name"));
        } else {
            res.append(", ").append(secondResource.optString("name")).append(" and ").append(String.valueOf(length - 2)).append(" more");
        }
        res.append(" ").append(resourceView.getContext().getString(R.string.resource_selected));
        resourceView.setText(res);
    }

    private void showSingleResource(JSONObject resources) {
        secondPictureSection.setVisibility(View.GONE);
        resourceView.setVisibility(View.GONE);
        nameView.setText(resources.optString("name"));
        DialogUtils.bindProfileSection(firstPictureSection, resources);
        nameView.setVisibility(View.VISIBLE);
    }

    private void updateBookingStatus(JSONObject cartData) {
        // Status is shown only when booking_status is non-empty; "booked" is displayed as
        // "confirmed" but still coloured as booked.
        if(cartData != null && !cartData.optString("booking_status").equals("")) {
            statusView.setVisibility(View.VISIBLE);
            if(cartData.optString("booking_status").equals("booked")) {
                statusView.setText(DialogUtils.formatStatusText("confirmed"));
            } else {
                statusView.setText(DialogUtils.formatStatusText(cartData.optString("booking_status")));
            }
            // Statuses other than booked, cancelled and pending get formatted text but keep
            // whatever text colour the view last had.
            switch (cartData.optString("booking_status")) {
                case "booked":
                    statusView.setTextColor(statusView.getContext().getResources().getColor(R.color.resource_status_booked));
                    break;
                case "cancelled":
                    statusView.setTextColor(statusView.getContext().getResources().getColor(R.color.resource_status_cancelled));
                    break;
                case "pending":
                    statusView.setTextColor(statusView.getContext().getResources().getColor(R.color.resource_status_pending));
                    break;
            }
        } else {
            statusView.setVisibility(View.GONE);
        }
    }

    @Override
    public void setHost(final RecordFormFragment _host)
    {
        // Finds all child views and installs both click listeners once; bindData relies on these
        // fields being set. Both picture sections share the defText id, so each one is looked up
        // inside its own section.
        host = _host;
        activity = (AppFieldDisplyActivity)host.getActivity();
        labelView = itemView.findViewById(R.id.lbl);
        firstPictureSection = itemView.findViewById(R.id.picSection);
        secondPictureSection = itemView.findViewById(R.id.picSection2);

        bookingIdView = itemView.findViewById(R.id.bookingId);
        nameView = itemView.findViewById(R.id.name);
        statusView = itemView.findViewById(R.id.bookingStatus);
        resourceView = itemView.findViewById(R.id.selectdResource);
        dateView = itemView.findViewById(R.id.date);
        durationView = itemView.findViewById(R.id.duration);
        holderView = itemView.findViewById(R.id.holder);
        errorView = itemView.findViewById(R.id.errorMsg);
        addButton = itemView.findViewById(R.id.addBtn);
        dividerView = itemView.findViewById(R.id.line);
        iconView = itemView.findViewById(R.id.clearButton);
        firstPictureText = firstPictureSection.findViewById(R.id.defText);
        secondPictureText = secondPictureSection.findViewById(R.id.defText);

        bookingIdView.setAutoHideView(itemView.findViewById(R.id.div));
        firstPictureText.setTextSize(12);
        secondPictureText.setTextSize(12);

        itemView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The booking editor receives the field, the activity's working copy, page stack
                // and converted node as JSON text, plus the current booking when one exists;
                // is_cart_screen tells it whether a booking was sent.
                Intent intent = new Intent(v.getContext(), ResourceManagementActivity.class);
                intent.putExtra("field", fieldData.toString());
                intent.putExtra("workingCopy", activity.getWorkingCopy().toString());
                intent.putExtra("node", new JSONArray(activity.pageStack).toString());
                intent.putExtra("convertedNode", activity.getConvertedNode().toString());
                if (fieldData.optString("sub_type").equals("dataFetchSub"))
                {
                    JSONObject cartData = resolveCartData();
                    if (cartData != null)
                        intent.putExtra("cart_data", cartData.toString());
                    intent.putExtra("is_cart_screen", cartData != null);

                }
                else if (activity.getFieldValues().opt(fieldData.optString("_id")) != null)
                {
                    // optString turns the stored booking object into its JSON text.
                    intent.putExtra("cart_data", activity.getFieldValues().optString(fieldData.optString("_id")));
                    intent.putExtra("is_cart_screen", true);
                }
                else
                {
                    intent.putExtra("is_cart_screen", false);
                }
                // Started from the host fragment, so the result arrives there under
                // BOOKING_FRAGMENT_RESULT.
                host.startActivityForResult(intent, FormPageFragment.BOOKING_FRAGMENT_RESULT);
            }
        });

        iconView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Removing the value and rebinding this row makes resolveCartData return null for
                // fields whose sub_type is not dataFetchSub, so the add button replaces the
                // details.
                activity.getFieldValues().remove(fieldData.optString("_id"));
                host.adapter.notifyItemChanged(getAdapterPosition());
            }
        });
        applyTheme();
    }

    @Override
    public void bindData(final JSONObject data, int position)
    {
        // fieldData must be stored before anything else, since resolveCartData, canBook and the
        // click listeners read it.
        this.fieldData = data;
        bindFieldData(data);

        JSONObject cartData = resolveCartData();
        if (cartData != null)
        {
            holderView.setVisibility(View.VISIBLE);
            addButton.setVisibility(View.GONE);
            showResources(cartData);
        }
        else
        {
            holderView.setVisibility(View.GONE);
            addButton.setVisibility(View.VISIBLE);
        }

        // data and fieldData are the same object at this point, so both checks read the bound
        // field.
        if (data.optBoolean("dataFetchSub") || fieldData.optBoolean("disabled"))
        {
            itemView.setBackgroundColor(activity.theme.readOnlyBackground);
            iconView.setVisibility(View.GONE);
        }
        else
        {

            itemView.setBackgroundColor(activity.theme.editableBackground);
            iconView.setVisibility(View.VISIBLE);
        }

        updateClearVisibility(cartData);
        updateBookingStatus(cartData);
    }

    @Override
    public void collectRepeating(FormDataBuilder b, ArrayList<JSONObject> copy, JSONObject data, String action, JSONObject formData)
    {

    }

    @Override
    public void collectEditable(FormDataBuilder b, ArrayList<JSONObject> copy, JSONObject data, String action, JSONObject formData)
    {
        // With dataFetchSub, the value is resolved and attached. Otherwise the field is emitted
        // only when formData holds a booking object under its _id, and it is flagged dataFetchSub,
        // the flag bindData and updateClearVisibility check to show it read-only without a clear
        // button. The flag is written into data itself before the copy is taken.
        if (action.equals("dataFetchSub"))
        {
            appendSubFetch(b, copy, data, action, formData);
        }
        else
        {
            if (formData.optJSONObject(data.optString("_id")) != null)
            {
                JsonUtils.put(data, "dataFetchSub", true);
                copy.add(JsonUtils.parseObject(data.toString()));
            }
        }
    }

    @Override
    public void collectDisplay(FormDataBuilder b, ArrayList<JSONObject> copy, JSONObject data, String action, JSONObject formData)
    {
        if (action.equals("dataFetchSub"))
        {
            appendSubFetch(b, copy, data, action, formData);
        }
        else
        {
            // Outside dataFetchSub, the field is always emitted as a copy, whether or not it has a
            // booking.
            copy.add(JsonUtils.parseObject(data.toString()));
        }

    }

    @Override
    public void onDone()
    {

    }
}
