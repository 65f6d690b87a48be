/*
 * RecyclerView adapter that turns each JSON field descriptor into one of six view types, numbered
 * 0 to 5. getItemViewType picks the type from "type", "repeating", "sub_type" and, in completion
 * mode, "completion_field". onCreateViewHolder uses that number both as an index into layoutIds
 * and to choose the holder class. Type 5 is an empty hidden row.
 */
package mobi.calrono.appsv2;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.appsv2.profile.AddressFieldHolder;
import mobi.calrono.appsv2.profile.DateFieldHolder;
import mobi.calrono.appsv2.profile.HeaderHolder;
import mobi.calrono.appsv2.profile.ProfileFieldHolder;
import mobi.calrono.appsv2.profile.RepeatingFieldHolder;
import mobi.calrono.appsv2.profile.TextFieldHolder;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProfileFieldsAdapter extends RecyclerView.Adapter<ProfileFieldHolder> {
    Activity activity;
    public JSONArray items;
    /**
     * When true, any non-header field without "completion_field" set becomes a hidden row.
     */
    boolean completionMode;

    /**
     * The index is the view type: 0 header, 1 text, 2 date, 3 address, 4 repeating text, 5 hidden.
     */
    int[] layoutIds = {R.layout.update_profile_static_content, R.layout.update_profile_field_text, R.layout.update_profile_field_date, R.layout.update_profile_field_address, R.layout.update_profile_repeating_field, R.layout.field_hidden};

    public ProfileFieldsAdapter(Activity activity, JSONArray items, boolean completionMode) {
        this.activity = activity;
        this.items = items;
        this.completionMode = completionMode;

    }

    @Override
    public void onBindViewHolder(ProfileFieldHolder holder, int position) {
        JSONObject item = items.optJSONObject(position);
        holder.bind(item);
    }


    @Override
    public ProfileFieldHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Any type number outside 0–5 would fail here, before the switch is reached.
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutIds[viewType], parent, false);
        switch (viewType) {
            case 0:
                return new HeaderHolder(view, activity);

            case 1:
                return new TextFieldHolder(view, activity);
            case 2:
                return new DateFieldHolder(view, activity);
            case 3:
                return new AddressFieldHolder(view, activity);
            case 4:
                return new RepeatingFieldHolder(view, activity);
            // Covers type 5 and the field_hidden layout.
            default:
                return new HiddenFieldHolder(view);
        }
    }

    @Override
    public int getItemCount() {
        // A null items array gives an empty list.
        if (items != null) {

            return items.length();
        }
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Headers are checked first, so they stay visible in completion mode.
        if (items.optJSONObject(position).optString("type").equals("header")) {
            return 0;
        }
        // In completion mode this hides every non-header field without "completion_field",
        // whatever its type.
        if (completionMode && !items.optJSONObject(position).optBoolean("completion_field")) {
            return 5;

        }
        String type = items.optJSONObject(position).optString("type");


        switch (type) {

            case "header":
                return 0;
            // e.g. {"type":"text","repeating":true} gives 4, and plain text gives 1.
            case "text":
                if (items.optJSONObject(position).optBoolean("repeating"))
                    return 4;
                return 1;
            case "date":
                return 2;
            // Only an "address" sub_type gives 3. Any other location falls through to default and
            // becomes hidden, as do unknown types.
            case "location":
                if (items.optJSONObject(position).optString("sub_type").equals("address")) {
                    return 3;
                }
            default:
                return 5;

        }
    }


    /**
     * Holder for rows that show nothing: bind ignores its value, and the layout is field_hidden.
     */
    public class HiddenFieldHolder extends ProfileFieldHolder {

        public HiddenFieldHolder(View view) {
            super(view);

        }

        @Override
        public void bind(JSONObject value) {

        }

    }
}
