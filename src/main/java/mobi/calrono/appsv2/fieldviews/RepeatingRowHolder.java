/*
 * Base holder for rows of a repeating field, with an abstract bindData per row type and a shared
 * factory for the row click listener. After a 300 ms delay, the listener copies the field and
 * stores that copy in PendingObjectStore under a fresh UUID, which it sends in the bundle. It then
 * sets the row's own child object as the activity's current entry and asks the activity to open
 * the linked page for editing. Children come from the field's dataFetchData for fetched fields,
 * and otherwise from the activity's field values under the field's _id.
 */
package mobi.calrono.appsv2.fieldviews;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.UUID;

import mobi.calrono.app.helpers.ApiConfig;
import mobi.calrono.app.helpers.JsonUtils;
import mobi.calrono.app.util.PendingObjectStore;
import mobi.calrono.appsv2.RecordFormFragment;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class RepeatingRowHolder extends RecyclerView.ViewHolder
{
    public JSONObject data;

    public abstract void bindData(JSONObject data);

    public RepeatingRowHolder(View itemView)
    {
        super(itemView);
    }

    View.OnClickListener createClickListener(final JSONObject data, final RecordFormFragment host)
    {
        return new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                v.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // During the delay the row may have been removed; with no adapter position
                        // there is no child to open, so the tap is dropped.
                        if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                        JsonUtils.onFieldOpened(data, v.getContext());
                        boolean dataFetchSub = data.optBoolean("dataFetchSub");
                        JSONArray children;
                        JSONObject workingCopy = JsonUtils.parseObject(data.toString());
                        JsonUtils.put(workingCopy, "selectedItemId", data.optString("_id"));
                        // selectedItemMeta holds the original data object, while the rest of
                        // workingCopy is a parsed copy.
                        JsonUtils.put(workingCopy, "selectedItemMeta", data);
                        if (data.optBoolean("dataFetchSub"))
                        {
                            children = data.optJSONArray("dataFetchData");
                        }
                        else
                        {
                            children = host.activity.getFieldValues().optJSONArray(data.optString("_id"));
                        }
                        Bundle bundle = new Bundle();
                        UUID uuid = null;


                        bundle.putString("mode", "edit");;
                        bundle.putBoolean("repeatingField", true);
                        bundle.putInt("repeatingFieldPosition", getAdapterPosition());
                        bundle.putString("fieldId", data.optString("linked_page"));
                        uuid = UUID.randomUUID();
                        // The working copy travels through PendingObjectStore rather than the
                        // bundle; only its UUID key goes into the extras.
                        bundle.putString("repMetaUUID", uuid.toString());
                        PendingObjectStore.put(uuid, workingCopy);

                        // Fetched sub-data, or a host that is still loading, opens the page
                        // read-only.
                        bundle.putBoolean("pageReadMode", (host.isLoading || dataFetchSub));
                        bundle.putString("appId", workingCopy.optString(ApiConfig.APP_ID));
                        bundle.putBoolean("disabled", data.optBoolean("disabled", false));

                        JSONObject formJson = host.buildFormJson();
                        if(formJson != null)
                        {
                            bundle.putString("monitorValues", formJson.toString());
                        }

                        JSONObject objectNode = null;
                        // The child at this row's position is copied, so the page works on a copy
                        // rather than on the stored array element; a missing array or index gives
                        // an empty entry.
                        if (children != null && children.length() > 0 && children.optJSONObject(getAdapterPosition()) != null)
                        {
                            objectNode = JsonUtils.parseObject(children.optJSONObject(getAdapterPosition()).toString());
                        }
                        else
                        {
                            objectNode = new JSONObject();
                        }

                        // Set before openRepeatingPage is called, so the entry is already in place
                        // when the page opens.
                        host.activity.setCurrentEntry(objectNode);

                        host.activity.openRepeatingPage(bundle, host);
                    }
                }, 300);
            }
        };
    }

}
