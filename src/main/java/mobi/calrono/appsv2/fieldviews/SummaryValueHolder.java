/*
 * Base recycler row for summary values; subclasses fill the item view from a JSON object in bind.
 */
package mobi.calrono.appsv2.fieldviews;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;

public abstract class SummaryValueHolder extends RecyclerView.ViewHolder{

    public JSONObject data;
    public SummaryValueHolder(View itemView) {
        super(itemView);

    }
    public abstract void bind(JSONObject data);
}
