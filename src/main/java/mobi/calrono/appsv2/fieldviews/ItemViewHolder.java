/*
 * Base for RecyclerView holders that render one entry inside a row. currentItem holds the row's
 * JSONObject and must be set before bind, which subclasses implement. The shared helper removes
 * entries from a JSON array and renumbers what remains.
 */
package mobi.calrono.appsv2.fieldviews;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import mobi.calrono.app.helpers.JsonUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class ItemViewHolder extends RecyclerView.ViewHolder {

    public JSONObject currentItem;

    public ItemViewHolder(View itemView) {
        super(itemView);
    }


    // Drops the given indices and renumbers the remaining items' "pos".
    public JSONArray removeIndicesAndReindex(List<Integer> indicesToRemove, JSONArray jArray){

        // A null or empty index list returns the same array instance, not a copy.
        if (indicesToRemove == null || indicesToRemove.size() == 0) {
            return jArray;
        }
        ArrayList<Object> tLst = new ArrayList<Object>();
        int valLis = jArray.length();
        int pos = 0;
        for (int i = 0; i < valLis; i++) {
            // Each kept object gets a "pos" equal to its new index. For example, removing [1] from
            // three items keeps items 0 and 2 with pos 0 and 1.
            if (!indicesToRemove.contains(i)) {
                JSONObject current = jArray.optJSONObject(i);
                JsonUtils.putValue(current,"pos", pos);
                tLst.add( current);
                pos++;
            }
        }
        return new JSONArray(tLst);
    }

    public abstract void bind(JSONObject field);
}
