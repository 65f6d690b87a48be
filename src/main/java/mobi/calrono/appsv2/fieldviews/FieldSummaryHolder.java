/*
 * Binds a summary card in a record form list: three label/value rows, the first image from an
 * optional image list shown in a carousel with a count of the rest, and a background chosen by the
 * record's disabled and sub-field flags. Tapping the card, or an image in the carousel, opens
 * AppFieldDisplyActivity in read mode. The payload for that screen comes from getDataValue, which
 * reads the activity's field values or the item's fetched data. It is parked in PendingObjectStore
 * under a fresh UUID, and only that UUID travels in the intent.
 */
package mobi.calrono.appsv2.fieldviews;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import java.util.UUID;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.helpers.ApiConfig;
import mobi.calrono.app.helpers.JsonUtils;
import mobi.calrono.app.util.PendingObjectStore;
import mobi.calrono.app.views.AutoHideTextView;
import mobi.calrono.app.views.CalronoTextView;
import mobi.calrono.appsv2.AppFieldDisplyActivity;
import mobi.calrono.appsv2.CarouselAdapter;
import mobi.calrono.appsv2.FieldValueResolver;
import mobi.calrono.appsv2.RecordFormFragment;
import mobi.calrono.appsv2.theme.fonts.FontProvider;

import org.json.JSONArray;
import org.json.JSONObject;

public class FieldSummaryHolder extends SummaryValueHolder implements CarouselAdapter.ItemClickListener {

    TextView topValue, middleValue, bottomValue;
    AutoHideTextView topLabel, middleLabel, bottomLabel;
    ImageView imageView;
    LinearLayout parentLayout;
    FieldValueResolver fieldStore;
    CalronoTextView positionText;
    private FrameLayout imageLayout;
    private ViewPager2 carouselPager;
    /**
     * Rebuilt on each bind that finds at least one image, and it is given a one-element array
     * holding only the first image.
     */
    CarouselAdapter imageAdapter;
    RecordFormFragment fragment;
    private LinearLayout emptyImageLayout;
    FontProvider typefaceProvider;
    LinearLayout section1,section2,section3;

    public FieldSummaryHolder(View itemView, RecordFormFragment fragment) {
        super(itemView);
        this.fragment = fragment;
        typefaceProvider = FontProvider.getInstance(itemView.getContext());
        fieldStore = new FieldValueResolver("summary_fields");
        // Order matters: bindViews reads typefaceProvider for all six text views, so the provider
        // is assigned first.
        bindViews();
    }

    /**
     * Resolves the detail payload string for the card or a carousel item. If the activity's field
     * values have an entry under the object's parentId, a dd object returns that entry whole.
     * Otherwise the entry is read as an array and the element at index is returned, e.g. parentId
     * "p1", index 1 and values {"p1":["a","b"]} give "b". An empty array or an out-of-range index
     * gives "". If there is no parentId entry, the object's own dataFetchData is returned.
     */
    private String getDataValue(JSONObject object){
        if(fragment.activity.getFieldValues().opt(object.optString("parentId")) != null){
            if(object.optBoolean("dd")){
                return fragment.activity.getFieldValues().optString(object.optString("parentId"));
            }else{
                JSONArray arr = fragment.activity.getFieldValues().optJSONArray(object.optString("parentId"));
                if(arr != null && arr.length() > 0){
                    return arr.optString(object.optInt("index"));
                }else{
                    return "";
                }
            }
        }else{
            return object.optString("dataFetchData");
        }
    }

    /**
     * Page-level extras (appId, the linked page for stageId, title and display_fields) come from
     * the inherited data field, and only the payload comes from the object argument, so card and
     * carousel taps share the same page settings. display_fields must be an array, because its
     * toString is called directly.
     */
    private void openDetails(JSONObject object) {
        Intent viewIntent = new Intent(fragment.activity, AppFieldDisplyActivity.class);
        viewIntent.putExtra("appId", data.optString(ApiConfig.APP_ID));
        viewIntent.putExtra("linked_page", fragment.activity.getStageLinkedPage(data.optString("stageId")));

        // A random UUID keys the parsed payload in PendingObjectStore, and the intent carries only
        // the UUID's string form instead of the JSON itself.
        UUID uuid = UUID.randomUUID();
        viewIntent.putExtra("workingCopyUUID", uuid.toString());
        PendingObjectStore.put(uuid, JsonUtils.parseObject(getDataValue(object)));
        viewIntent.putExtra("pageReadMode", true);
        viewIntent.putExtra("ddDetails", true);
        viewIntent.putExtra("toolBarTitle", data.optString("lbl"));
        viewIntent.putExtra("display_fields", data.optJSONArray("display_fields").toString());
        fragment.startActivity(viewIntent);
    }

    /**
     * Labels and values are filled from the JSON passed in, but the disabled, dataFetchSub and
     * source checks further down read the inherited data field, not this parameter.
     */
    @Override
    public void bind(final JSONObject data) {

        // Reset first because holders are reused; it is shown again below only when an image key
        // exists but yields no image.
        emptyImageLayout.setVisibility(View.GONE);
        topLabel.setText(data.optString("leftTopLbl"));
        // An empty value shows the empty_value placeholder instead of a blank line, and the same
        // rule applies to the middle and bottom rows.
        if(data.optString("leftTopVal").equals("")){
            topValue.setText(itemView.getContext().getString(R.string.empty_value));
        }else{
            topValue.setText(data.optString("leftTopVal"));
        }

        middleLabel.setText(data.optString("leftMiddleLbl"));
        if(data.optString("leftMiddleVal").equals("")){
            middleValue.setText(itemView.getContext().getString(R.string.empty_value));
        }else{
            middleValue.setText(data.optString("leftMiddleVal"));
        }

        bottomLabel.setText(data.optString("leftBottomLbl"));
        if(data.optString("leftBottomVal").equals("")){
            bottomValue.setText(itemView.getContext().getString(R.string.empty_value));
        }else{
            bottomValue.setText(data.optString("leftBottomVal"));
        }

        if(data.has("image")){
            // The image entry holds a JSON array encoded as a string; a null parse result or an
            // empty array falls through to the empty-image branch.
            JSONArray arr = JsonUtils.parseArray(data.optString("image"));
            if(arr != null && arr.length() > 0) {
                // Only the first image goes into the carousel; the others are counted but not
                // shown.
                JSONArray temp = new JSONArray();
                temp.put(arr.optJSONObject(0));

                imageLayout.setVisibility(View.VISIBLE);
                imageAdapter = new CarouselAdapter(itemView.getContext(), temp, data,this);
                carouselPager.setAdapter(imageAdapter);

                if(arr.length() > 1){
                    positionText.setVisibility(View.VISIBLE);
                    // Shows how many images are hidden, e.g. four images pass 3 to
                    // more_image_count.
                    positionText.setText(itemView.getContext().getString(R.string.more_image_count,arr.length()-1));
                }else{
                    positionText.setVisibility(View.GONE);
                }
            }else{
                imageLayout.setVisibility(View.GONE);
                emptyImageLayout.setVisibility(View.VISIBLE);
            }
        }else{
            // With no image key at all, both image areas end up hidden, since emptyImageLayout was
            // already set GONE at the top.
            imageLayout.setVisibility(View.GONE);
        }

        if(data.optBoolean("dd")){
            // dd cards stretch to the full parent width and wrap their content in height.
            parentLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        // disabled takes precedence over the flags below; otherwise dataFetchSub picks the theme's
        // subFieldColor and every other card gets fieldColor.
        if(this.data.optBoolean("disabled",false)){
            itemView.setBackgroundColor(itemView.getContext().getResources().getColor(R.color.wf_disabled_bg));
        }else{
            if(this.data.optBoolean("dataFetchSub")){
                itemView.setBackgroundColor(fragment.activity.theme.subFieldColor);
            }else {
                itemView.setBackgroundColor(fragment.activity.theme.fieldColor);

            }

        }

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cards whose source is "api" ignore taps. Any other card runs the shared
                // field-click handling and then opens details with this bind's data parameter,
                // which the anonymous class captures in place of the inherited field.
                if (!FieldSummaryHolder.this.data.optString("source").equals("api")) {
                    JsonUtils.handleFieldClick(FieldSummaryHolder.this.data, v.getContext());
                    openDetails(data);
                }
            }
        });
    }

    /**
     * Each child view is looked up once per holder, and these ids must exist in the card layout
     * because the calls below use the labels and values directly.
     */
    public void bindViews(){
        section1 = itemView.findViewById(R.id.section1);
        section2 = itemView.findViewById(R.id.section2);
        section3 = itemView.findViewById(R.id.section3);
        topValue = itemView.findViewById(R.id.value1);
        middleValue = itemView.findViewById(R.id.value2);
        bottomValue = itemView.findViewById(R.id.value3);
        topLabel = itemView.findViewById(R.id.lbl1);
        middleLabel = itemView.findViewById(R.id.lbl2);
        bottomLabel = itemView.findViewById(R.id.lbl3);
        imageView = itemView.findViewById(R.id.imageview);
        positionText = itemView.findViewById(R.id.tv_position);
        imageLayout = itemView.findViewById(R.id.image_layout);
        parentLayout = itemView.findViewById(R.id.parent);
        carouselPager = itemView.findViewById(R.id.carouselViewPager);
        emptyImageLayout = itemView.findViewById(R.id.empty_image_layout);

        // Each label is linked to the section container of its own row.
        topLabel.setAutoHideView(section1);
        middleLabel.setAutoHideView(section2);
        bottomLabel.setAutoHideView(section3);

        topValue.setTypeface(typefaceProvider.getTypeface());
        middleValue.setTypeface(typefaceProvider.getTypeface());
        bottomValue.setTypeface(typefaceProvider.getTypeface());
        topLabel.setTypeface(typefaceProvider.getTypeface());
        middleLabel.setTypeface(typefaceProvider.getTypeface());
        bottomLabel.setTypeface(typefaceProvider.getTypeface());

    }

    /**
     * Carousel taps pass the tapped image object, and getDataValue then reads parentId, dd, index
     * and dataFetchData from it.
     */
    @Override
    public void onItemClick(JSONObject content) {
        openDetails(content);
    }
}
