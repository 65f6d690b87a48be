/*
 * Supplies the inline rows under a repeating text or location field, one per entry in that field's
 * "summary_values". The row type and holder come from the field's "type": text rows inflate the
 * repeat text layout with TextFieldViewHolder, and every other type inflates the address layout
 * with AddressEntryHolder. Each holder is bound with its own entry while also receiving the whole
 * field as currentItem.
 */
package mobi.calrono.appsv2.fieldviews;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.appsv2.RecordFormFragment;

import org.json.JSONArray;
import org.json.JSONObject;

public class FieldSummaryAdapter extends RecyclerView.Adapter<ItemViewHolder> {
    JSONArray summaryValues;
    JSONObject summaryData;
    RecordFormFragment fragment;
    int[] layoutIds = new int[]  {R.layout.field_inline_text_repeat,  R.layout.field_address};


   FieldSummaryAdapter(RecordFormFragment host, JSONObject fieldData){
        this.fragment = host;
        this.summaryData = fieldData;
        // Captures the array held by fieldData at construction; CompositeFieldHolder creates a new
        // adapter on each bind so later additions are picked up.
        this.summaryValues = fieldData.optJSONArray("summary_values");
    }

    private ItemViewHolder createHolder(View itemView){

        // Must agree with getItemViewType: text maps to the text holder and layout 0, anything
        // else to the address holder and layout 1.
        if (summaryData.optString("type").equals("text")){
          return new TextFieldViewHolder(itemView, this.fragment);

        }else{
            return new AddressEntryHolder(itemView, this.fragment);
        }

        }
    @Override
    public void onBindViewHolder(@NonNull ItemViewHolder holder, int position) {



        JSONObject item = summaryValues.optJSONObject(position);
        // currentItem receives the owning field definition, while bind receives the entry at this
        // position.
        holder.currentItem = summaryData;
        holder.bind(item);

    }

    @Override
    public int getItemCount() {
        // A field with no "summary_values" yet shows an empty list.
        if (summaryValues == null){
            return 0;
        }

        return summaryValues.length();

    }


    // Index into layoutIds: 0 for text rows, 1 for everything else.
    @Override
    public int getItemViewType(int position) {
       if (summaryData.optString("type").equals("text")){
           return 0;
       }
       if (summaryData.optString("type").equals("location")){
           return 1;
       }
       return  1;
    }

    @NonNull
    @Override
    public  ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        return createHolder(inflater.inflate(layoutIds[viewType], parent, false));
    }




}
