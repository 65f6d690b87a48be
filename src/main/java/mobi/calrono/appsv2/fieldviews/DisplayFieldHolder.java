/*
 * Renders a read-only label and value row for a form field and, while the form is being built,
 * expands a data-fetch field into display rows for the nodes it finds. setHost must run first,
 * because it looks up the views and colours that bindData and setupActions use. bindData formats
 * the "text" value, hides the row when that value is blank, and then picks action icons from the
 * field's type and flags. collectDisplay, which collectEditable also reaches, fills the page's
 * shared nodeMap and asks the FormDataBuilder to build each node's display_fields in read-only
 * mode. When there are several nodes, it adds a user-list entry before them and a summary row
 * after them.
 */
package mobi.calrono.appsv2.fieldviews;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.text.util.Linkify;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.model.LatLng;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.helpers.JsonUtils;
import mobi.calrono.appsv2.AppFieldDisplyActivity;
import mobi.calrono.appsv2.CalendarReminder;
import mobi.calrono.appsv2.FormDataBuilder;
import mobi.calrono.appsv2.RecordFormFragment;

import org.json.JSONArray;
import org.json.JSONObject;

public class DisplayFieldHolder extends FieldViewHolder {
    ImageView messageIcon;
    ImageView actionIcon;
    View tempView;
    RelativeLayout holderLayout;
    int titleColor;
    int defaultTextColor;
    /**
     * Holds the _id of the field whose collectDisplay found the builder writable. The builder is
     * set back to writable only when this value matches the current field's _id.
     */
    String lastParentId="";

    public DisplayFieldHolder(View v) {
        super(v);
        this.rootView = v;
    }

    //region Setup UI
    private void openMap(View view, final LatLng location) {
        // The LatLng is captured when setupActions runs, so the map opens at the coordinates of
        // the field bound at that time.
        view.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Create URI
                Double lat = location.latitude;
                Double lon = location.longitude;
                // Double's toString supplies the coordinates, so lat 12.5 and lon 77.25 give
                // "q=12.5,77.25(Location)".
                String uri = "http://maps.google.com/maps?q=" + lat + "," + lon + "(" + "Location" + ")&iwloc=A&hl=es";
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
                activity.startActivity(intent);
            }
        });
    }

    /**
     * Reads fieldData when the user clicks, not when the listener is created. It parses "text"
     * with the type's storage pattern (for example "dd-MM-yyyy" for "date") and passes the
     * resulting calendar to CalendarReminder.addEvent.
     */
    private View.OnClickListener createDueDateClick(final JSONObject fieldData) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If "text" does not parse in the storage format of the field's type, the reminder
                // uses the current time, since d starts as now.
                Calendar cal = Calendar.getInstance();
                Date d = cal.getTime();
                try {
                    // Locale.US makes the parse independent of the device locale's digits and
                    // symbols.
                    SimpleDateFormat sdf = new SimpleDateFormat(getDateStorageFormat(fieldData.optString("type")), Locale.US);
                    d = sdf.parse(fieldData.optString("text"));
                } catch (ParseException ex) {
                    ex.printStackTrace();
                }
                cal.setTime(d);
                CalendarReminder.addEvent(activity, cal);
            }
        };
    }

    /**
     * The number to dial is the view tag that setupActions set from the displayed text. The dial
     * intent starts only when CALL_PHONE is already granted; otherwise the click asks for the
     * permission through the host fragment.
     */
    private View.OnClickListener createCallClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:" + v.getTag().toString()));
                if (ContextCompat.checkSelfPermission(activity,
                        Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED)
                    host.requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, 178);
                else
                    activity.startActivity(intent);
            }
        };
    }

    /**
     * The address comes from the view tag and is sent as a one-element EXTRA_EMAIL array inside a
     * chooser. When no app can handle the intent, ActivityNotFoundException is caught and a toast
     * is shown.
     */
    private View.OnClickListener createEmailClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_EMAIL, new String[]{v.getTag().toString()});
                i.putExtra(Intent.EXTRA_SUBJECT, "");
                i.putExtra(Intent.EXTRA_TEXT, "");
                try {
                    activity.startActivity(Intent.createChooser(i, "Send mail..."));
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(activity, R.string.email_app_not_installed, Toast.LENGTH_SHORT).show();
                }
            }
        };
    }

    /**
     * Returns the nodes left in the page's shared nodeMap after collectLocalNodes fills it for the
     * field's source_id. In the reportView branch, nodeMap is not cleared here, so the caller must
     * clear it first, as collectDisplay does.
     */
    private JSONArray collectNodes(FormDataBuilder dataBuilder, JSONObject field, JSONObject nodeCtx) {
        JSONArray nodes = new JSONArray();
        if (field.optBoolean("reportView")) {
            dataBuilder.getPage().collectLocalNodes(nodeCtx, field.optString("source_id"));

            for (Map.Entry<String, JSONObject> entry : dataBuilder.getPage().nodeMap.entrySet()) {
                JSONObject value = entry.getValue();
                nodes.put(value);
            }
        } else{
            // Without reportView, the search starts from each local user node in turn, and every
            // pass adds what it collected to the result.
            JSONArray userNodes = dataBuilder.getPage().getLocalUserNodes();
            for(int i=0; i<userNodes.length(); i++) {
                JSONObject currNode = userNodes.optJSONObject(i);
                // nodeMap is replaced before each pass, so each pass appends only its own findings
                // and not those of earlier users.
                dataBuilder.getPage().nodeMap = new LinkedHashMap<>();
                dataBuilder.getPage().collectLocalNodes(currNode, field.optString("source_id"));
                for (Map.Entry<String, JSONObject> entry : dataBuilder.getPage().nodeMap.entrySet()) {
                    JSONObject value = entry.getValue();
                    nodes.put(value);
                }
            }
        }
        return nodes;
    }

    /**
     * Scans from the end of the list down to index start and returns true when every one of those
     * entries is hidden. With size 5 and start 3 it checks indices 4 and 3. When start equals the
     * size, the loop does not run and the result is true.
     */
    private boolean allHidden(int start, ArrayList<JSONObject> fieldList) {
        for (int i = fieldList.size() - 1; i >= start; i--) {
            if(!fieldList.get(i).optBoolean("hidden"))
                return false;
        }
        return true;
    }

    /**
     * Checks run in order: date types first, then phone, email and lat. A field flagged both phone
     * and email therefore gets the phone actions. The phone and email branches read subLabelView's
     * text, so this must run after bindData has set that text.
     */
    private void setupActions(JSONObject fieldData) {
        if(fieldData.optString("type").equals("date") || fieldData.optString("type").equals("dateTime")) {
            messageIcon.setVisibility(View.GONE);
            actionIcon.setVisibility(View.VISIBLE);
            subLabelView.setTextColor(titleColor);
            actionIcon.setImageResource(R.drawable.due_date_added_vector);
            actionIcon.setOnClickListener(createDueDateClick(fieldData));
        }
        else if(fieldData.optBoolean("phone")) {
            messageIcon.setVisibility(View.VISIBLE);
            actionIcon.setVisibility(View.VISIBLE);
            messageIcon.setImageResource(R.drawable.message_blue_vector);
            actionIcon.setImageResource(R.drawable.call_vector);
            subLabelView.setTextColor(titleColor);
            // Both icons carry the displayed text as their tag; the SMS and call listeners read it
            // back as the number.
            messageIcon.setTag(subLabelView.getText().toString());
            actionIcon.setTag(subLabelView.getText().toString());
            messageIcon.setOnClickListener(createSmsClick());
            actionIcon.setOnClickListener(createCallClick());
        }
        else if(fieldData.optBoolean("email")) {
            messageIcon.setVisibility(View.GONE);
            actionIcon.setVisibility(View.VISIBLE);
            actionIcon.setImageResource(R.drawable.email_vector);
            subLabelView.setTextColor(defaultTextColor);
            String emailId = subLabelView.getText().toString();
            actionIcon.setTag(emailId);
            actionIcon.setTag(subLabelView.getText().toString());
            actionIcon.setOnClickListener(createEmailClick());
        }
        else if(fieldData.has("lat")) {
            // getLatLng reads "lat" and "lon" with optDouble, which gives NaN for a missing or
            // non-numeric key.
            LatLng location = getLatLng();
            subLabelView.setTextColor(defaultTextColor);
            if(location != null) {
                openMap(actionIcon, location);
                messageIcon.setVisibility(View.GONE);
                actionIcon.setVisibility(View.VISIBLE);
                actionIcon.setImageResource(R.drawable.location_vector);
            }
            else {
                messageIcon.setVisibility(View.GONE);
                actionIcon.setVisibility(View.GONE);
                subLabelView.setTextColor(Color.parseColor("#323232"));
            }
        }
        else {
            messageIcon.setVisibility(View.GONE);
            actionIcon.setVisibility(View.GONE);
            subLabelView.setTextColor(Color.parseColor("#323232"));
        }
    }
    //endregion

    @Override
    public void setHost(RecordFormFragment fragment) {
        // Must be called before bindData, which relies on the views, the title colour and the
        // theme set up here. applyTheme runs last so that every view has been looked up first.
        host = fragment;
        activity = (AppFieldDisplyActivity) host.getActivity();
        titleColor = activity.getResources().getColor(R.color.calrono_title);
        defaultTextColor = Color.parseColor("#323232");
        labelView = rootView.findViewById(R.id.field1);
        subLabelView = rootView.findViewById(R.id.field2);
        holderLayout = rootView.findViewById(R.id.holder);
        messageIcon = rootView.findViewById(R.id.icon1);
        actionIcon = rootView.findViewById(R.id.icon2);
        tempView = rootView.findViewById(R.id.temp);
        dividerView = rootView.findViewById(R.id.line);
        applyTheme();
    }

    /**
     * Only fields with a sub_type get formatting. Date and time types are parsed with the storage
     * pattern and printed with the display pattern; for type "time", "14:30" becomes "02:30 PM".
     */
    @Override
    public void bindData(JSONObject fieldData, int position) {
        this.fieldData = fieldData;
        labelView.setText(fieldData.optString("lbl"));
        String valueText = fieldData.optString("text");
        if(fieldData.has("sub_type")) {
            String inDateFormat = getDateStorageFormat(fieldData.optString("type"));
            String outDateFormat = getDateDisplayFormat(fieldData.optString("type"));

            // An empty storage pattern means the type is not date, time or dateTime; the unit is
            // then applied if the field has one.
            if(!inDateFormat.equals("")) {
                SimpleDateFormat inputDateFormat = new SimpleDateFormat(inDateFormat, Locale.US);
                SimpleDateFormat outputDateFormat = new SimpleDateFormat(outDateFormat, Locale.US);
                try {
                    Date date = inputDateFormat.parse(valueText);
                    subLabelView.setText(outputDateFormat.format(date));
                } catch (ParseException e) {
                    e.printStackTrace();
                    // When parsing fails, the unformatted stored text is shown instead.
                    subLabelView.setText(valueText);
                }
            }
            else if (fieldData.optJSONObject("unit") != null) {
                valueText = JsonUtils.applyUnit(valueText, fieldData.optJSONObject("unit"));
                subLabelView.setText(valueText);
            } else {
                subLabelView.setText(valueText);
            }
        }
        else
            subLabelView.setText(valueText);

        // Only "text" fields turn URLs, emails, phone numbers and addresses in the value into
        // links.
        if(fieldData.optString("type").equals("text"))
            Linkify.addLinks(subLabelView, Linkify.ALL);

        // The blank check uses valueText, which for unit fields is the text after applyUnit and
        // for date fields is the raw stored text.
        if(valueText.trim().equals(""))
            holderLayout.setVisibility(View.GONE);
        else
            holderLayout.setVisibility(View.VISIBLE);

        setupActions(fieldData);

        // Rows flagged dataFetchSub get the theme's sub-fetch background; all other rows get the
        // normal background.
        if(fieldData.optBoolean("dataFetchSub"))
            rootView.setBackgroundColor(activity.theme.subFetchBackgroundColor);
        else
            rootView.setBackgroundColor(activity.theme.backgroundColor);
    }

    public LatLng getLatLng() {
        return new LatLng(fieldData.optDouble("lat"), fieldData.optDouble("lon"));
    }

    /**
     * Returns the pattern the stored text is parsed with. The empty result for other types is how
     * bindData knows it is not a date.
     */
    public String getDateStorageFormat(String type) {
        String format;
        switch (type) {
            case "dateTime":
                format = "dd-MM-yyyy HH:mm:ss";
                break;
            case "date":
                format = "dd-MM-yyyy";
                break;
            case "time":
                format = "HH:mm";
                break;
            default:
                format = "";
        }

        return format;
    }

    /**
     * Display patterns use a 12-hour clock with an AM/PM marker; the seconds kept by the dateTime
     * storage pattern are dropped.
     */
    public String getDateDisplayFormat(String type) {
        String format;
        switch (type) {
            case "dateTime":
                format = "dd-MM-yyyy hh:mm a";
                break;
            case "date":
                format = "dd-MM-yyyy";
                break;
            case "time":
                format = "hh:mm a";
                break;
            default:
                format = "";
        }

        return format;
    }

    /**
     * Opens an sms: URI built from the view tag, which setupActions sets to the displayed phone
     * text.
     */
    public View.OnClickListener createSmsClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent sendIntent = new Intent(Intent.ACTION_VIEW);
                sendIntent.setData(Uri.parse("sms:" + v.getTag().toString()));
                activity.startActivity(sendIntent);
            }
        };
    }

    /**
     * Editable forms expand this field exactly as display forms do.
     */
    @Override
    public void collectEditable(FormDataBuilder dataBuilder, ArrayList<JSONObject> fieldList, JSONObject fieldData, String s, JSONObject node) {
        collectDisplay(dataBuilder, fieldList, fieldData, s, node);
    }

    /**
     * Clears the shared nodeMap, resolves the parent context of node and collects the nodes. With
     * more than one node, a user list built from all of them is appended first. Each node's
     * display_fields are then built with the builder read-only. The loop moves to the next node
     * only while the last entry in fieldList has type "user"; otherwise it stops after the current
     * node.
     */
    @Override
    public void collectDisplay(FormDataBuilder dataBuilder, ArrayList<JSONObject> fieldList, JSONObject fieldData, String sourceType, JSONObject node) {
        dataBuilder.getPage().nodeMap = new LinkedHashMap<>();
        JSONObject context = dataBuilder.resolveParent(node);
        JSONArray nodeList = collectNodes(dataBuilder, fieldData, context);

        // The size before anything is added lets allHidden check only the entries this call
        // appends.
        int len = fieldList.size();

        JSONArray displayFields = fieldData.optJSONArray("display_fields");
        if (nodeList.length() > 0) {
            if (nodeList.length() > 1) {
                JSONObject userList = dataBuilder.createUserList(nodeList);
                fieldList.add(userList);
            }

            if(!dataBuilder.isReadOnly())
                lastParentId = fieldData.optString("_id");

            // Read-only stays on while the fetched fields are built. The field that switched it on
            // is the one that switches it off, through lastParentId.
            dataBuilder.setReadOnly(true);
            for (int i = 0; i < nodeList.length(); i++) {
                dataBuilder.buildFields(JsonUtils.toJsonArray(displayFields.toString()), JsonUtils.toJsonObject(nodeList.optJSONObject(i).toString()), "dataFetchSub", "");
                if(fieldList.size() > 0) {
                    JSONObject field = fieldList.get(fieldList.size() - 1);
                    if(field != null && !field.optString("type").equals("user"))
                        break;
                }
            }
            if(lastParentId.equals(fieldData.optString("_id")))
                dataBuilder.setReadOnly(false);
        }
        // With several nodes, a summary entry is added unless every entry appended here is hidden.
        // Its text counts the nodes beyond the first, so 4 nodes give "+ 3 more".
        if (nodeList.length() > 1) {
            if (allHidden(len, fieldList))
                return;

            // The entry is parsed from fieldData's string form and then retyped "dataFetchDetail",
            // with the full node list and display_fields attached.
            JSONObject dataFetchDetail = JsonUtils.toJsonObject(fieldData.toString());
            JsonUtils.put(dataFetchDetail, "type", "dataFetchDetail");
            JsonUtils.put(dataFetchDetail, "nodes", nodeList);
            JsonUtils.put(dataFetchDetail, "display_fields", displayFields);
            JsonUtils.put(dataFetchDetail, "text", "+ " + (nodeList.length() - 1) + " more");
            fieldList.add(dataFetchDetail);
        }
    }

    @Override
    public void collectRepeating(FormDataBuilder dataBuilder, ArrayList<JSONObject> fieldList, JSONObject fieldData, String fmt, JSONObject node) {

    }

    @Override
    public void onDone() {
    }
}
