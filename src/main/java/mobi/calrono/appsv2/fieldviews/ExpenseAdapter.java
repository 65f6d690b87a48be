/*
 * Shows one card for each expense item of a reimbursement, and picks each card's content from the
 * item's type definition. setItems must supply the items and the reimbursement before cards bind.
 * It also sets view mode, which hides the delete menu and opens forms read-only. Automatic trip
 * items use a fixed layout built from their own totals, while other items fill their labels from
 * the type's "summary_fields_objs" through the resolver. Deleting a card updates the
 * reimbursement's "selectedIds", the activity's "card_errors" and its page data, and then asks the
 * field holder to refresh. Tapping a card opens either the trip expense form or a composite page.
 */
package mobi.calrono.appsv2.fieldviews;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.feeds.DialogUtils;
import mobi.calrono.app.helpers.JsonUtils;
import mobi.calrono.app.systemapps.InputTextView;
import mobi.calrono.app.systemapps.travelreimbursement.TravelHelper;
import mobi.calrono.app.util.FormatUtils;
import mobi.calrono.appsv2.AppReportActivity;
import mobi.calrono.appsv2.FieldValueResolver;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists the expense cards of one reimbursement. Each card is a JSONObject in items, and its layout
 * comes from the type definition in activity.linkedPages.
 */
public class ExpenseAdapter extends RecyclerView.Adapter<ExpenseAdapter.ExpenseViewHolder> {

    /**
     * Starts as an empty array, so the list shows no cards until setItems replaces it.
     */
    private JSONArray items = new JSONArray();
    private Context context;
    private JSONObject reimbursement;
    ExpenseFieldHolder fieldHolder;
    private AppReportActivity activity;
    /**
     * Stays false until setItems reads the reimbursement's "viewMode" flag.
     */
    private boolean viewMode = false;
    Fragment fragment;

    /**
     * Each resolve call gets one label definition and the item, and the card shows the toString of
     * its result.
     */
    FieldValueResolver summaryHelper = new FieldValueResolver("summary_fields");

    @Override
    public int getItemCount() {
        return items != null ? items.length() : 0;
    }

    /**
     * Binding first finds the type definition, then fills the texts for one of two layouts, then
     * attaches the delete and open handlers. Every text is set again on each bind, because the
     * views are recycled.
     */
    @Override
    public void onBindViewHolder(ExpenseViewHolder holder, final int position) {
        String typeId;
        JSONObject item = items.optJSONObject(position);

        // A stored "type_id" is used directly as the key into linkedPages; an unknown id gives
        // null, and the card is then cleared below.
        typeId = item.optString("type_id");
        JSONObject o = null;
        if (typeId != null && !typeId.equals("")) {
            o = activity.linkedPages.get(typeId);
        } else if (activity.linkedPages != null && activity.linkedPages.size() > 0) {
            // No type id stored yet: look up the type linked to this item's page and remember its id
            ArrayList<JSONObject> arrayList = new ArrayList<>(activity.linkedPages.values());
            if (arrayList.size() > 0) {
                for (int i = 0; i < arrayList.size(); i++) {
                    // The item's "page_id" is compared with each type's "linked_page", ignoring
                    // case, and the first match wins. Writing its "_id" into the item means later
                    // binds take the direct lookup above.
                    if (arrayList.get(i).optString("linked_page").equalsIgnoreCase(item.optString("page_id"))) {
                        JsonUtils.putValue(item, "type_id", arrayList.get(i).optString("_id"));
                        o = arrayList.get(i);
                        break;
                    }
                }
            }
        }

        // Without a type definition the card has nothing to show, so the recycled card is cleared
        // and binding stops here with no click handlers attached.
        if (o == null) {
            holder.itemView.setOnClickListener(null);
            holder.overflowMenu.setOnClickListener(null);
            holder.typeText.setText("");
            holder.fromToText.setText("");
            holder.amountText.setText("");
            holder.distanceText.setText("");
            holder.dateText.setText("");
            holder.filesAttachedText.setText("");
            holder.errorText.setVisibility(View.GONE);
            holder.attachmentIcon.setVisibility(View.GONE);
            return;
        }

        // optString returns "" rather than null for a missing key, so the icon call runs for every
        // card, with "" when there is no travel type.
        String travelType = item.optString("travel_type");
        if (travelType != null) {
            holder.typeImage.setImageDrawable(TravelHelper.getTravelIcon(travelType, context));
        }

        final JSONObject fieldObj = o;

        String typeName = fieldObj.optString("lbl");
        final JSONObject summaryObj = fieldObj.optJSONObject("summary_fields_objs");

        holder.typeText.setText(typeName);
        // The error line is hidden first so that a recycled card does not keep another card's
        // error; only the trip branch can show it again.
        holder.errorText.setVisibility(View.GONE);

        // Automatic trip cards take their texts from the item's own totals instead of the type's
        // summary labels.
        if (item.optString("travel_type").equals("trip") && item.optString("sub_type").equals("automatic")) {
            holder.attachmentIcon.setVisibility(View.GONE);
            holder.fromToText.setText(R.string.from_trip_meter);
            holder.distanceText.setText(TravelHelper.formatDistance(item.optLong("total_distance")));
            holder.dateText.setText(item.optString("name"));

            StringBuilder sb = new StringBuilder();
            sb.append(activity.getString(R.string.rupee_symbol));
            // Two decimals in the default locale come after the rupee symbol. For example, a
            // total_amount of 1234.5 shows as the symbol followed by "1234.50" where the locale
            // uses a dot.
            sb.append(String.format(Locale.getDefault(), "%.2f",
                    item.optDouble("total_amount")));
            String amount = sb.toString();
            holder.amountText.setText(amount);

            sb = new StringBuilder();
            sb.append(activity.getString(R.string.trip_colon));
            sb.append(item.optString("trip_count"));
            holder.filesAttachedText.setText(sb.toString());

            // The tag is cleared before the error check, so the click handler does not pick up
            // invalid trips from a card that was bound here earlier.
            holder.itemView.setTag(null);
            if (activity.getPageData().has("card_errors")) {
                // Errors are keyed by the item's "temp_id". When "card_errors" is absent, the
                // error line stays hidden from the earlier reset.
                JSONObject jsonObject = activity.getPageData().optJSONObject("card_errors").optJSONObject(item.optString("temp_id"));
                if (jsonObject != null) {
                    holder.errorText.setVisibility(View.VISIBLE);
                    holder.errorText.setText("Invalid trips");
                    holder.itemView.setTag(jsonObject.optJSONArray("invalid_trips"));
                } else {
                    holder.errorText.setVisibility(View.GONE);
                }
            }


        } else if (summaryObj != null) {
            // Summary cards build their first line from up to three label definitions through
            // buildCardLabel.
            holder.fromToText.setText(buildCardLabel(summaryObj, item));

            if (summaryObj.optJSONObject("right_label_center") != null) {
                // Each label resolves its value from the item and formats it with its definition
                // and the activity's amount format. A unit is added only when the formatted text
                // is not empty and the definition has a "unit" object. A missing definition
                // empties the view.
                String rlc = FormatUtils.format(summaryObj.optJSONObject("right_label_center"), summaryHelper.resolve(summaryObj.optJSONObject("right_label_center"), item), activity.amountFormat).toString();
                if (!rlc.equals("") && summaryObj.optJSONObject("right_label_center").optJSONObject("unit") != null) {
                    rlc = JsonUtils.applyUnit(rlc, summaryObj.optJSONObject("right_label_center").optJSONObject("unit"));
                }
                holder.amountText.setText(rlc);
            } else {
                holder.amountText.setText("");
            }

            if (summaryObj.optJSONObject("right_label_bottom") != null) {
                String rlb = FormatUtils.format(summaryObj.optJSONObject("right_label_bottom"), summaryHelper.resolve(summaryObj.optJSONObject("right_label_bottom"), item), activity.amountFormat).toString();
                if (!rlb.equals("") && summaryObj.optJSONObject("right_label_bottom").optJSONObject("unit") != null) {
                    rlb = JsonUtils.applyUnit(rlb, summaryObj.optJSONObject("right_label_bottom").optJSONObject("unit"));
                }
                holder.distanceText.setText(rlb);
            } else {
                holder.distanceText.setText("");
            }

            if (summaryObj.optJSONObject("second_label_left") != null) {
                String sll = FormatUtils.format(summaryObj.optJSONObject("second_label_left"), summaryHelper.resolve(summaryObj.optJSONObject("second_label_left"), item), activity.amountFormat).toString();
                holder.dateText.setText(sll);
            } else {
                holder.dateText.setText("");
            }

            if (summaryObj.optJSONObject("third_label") != null) {
                String tl = FormatUtils.format(summaryObj.optJSONObject("third_label"), summaryHelper.resolve(summaryObj.optJSONObject("third_label"), item), activity.amountFormat).toString();
                // An empty third label hides the attachment row; otherwise its text gets "
                // attached" added, so "2" shows as "2 attached".
                if (tl.equals("")) {
                    holder.attachmentIcon.setVisibility(View.GONE);
                    holder.filesAttachedText.setText("");
                } else {
                    holder.attachmentIcon.setVisibility(View.VISIBLE);
                    holder.filesAttachedText.setText(tl + " attached");
                }

            } else {
                holder.attachmentIcon.setVisibility(View.GONE);
                holder.filesAttachedText.setText("");
            }


        }

        // In view mode the delete menu is hidden. Otherwise the position is stored in the menu's
        // tag so that the click can read it back.
        if (viewMode) {
            holder.overflowMenu.setVisibility(View.GONE);
        } else {
            holder.overflowMenu.setVisibility(View.VISIBLE);
            holder.overflowMenu.setTag(Integer.valueOf(position));

            holder.overflowMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position comes from the tag set at the last bind, not from the adapter's
                    // current state.
                    final int expensePosition = (Integer) view.getTag();
                    DialogUtils.showConfirmDialog(activity, activity.getString(R.string.sure_to_delete_expense_card), R.drawable.icon_discard_header,
                            ContextCompat.getColor(context, R.color.logout_header), new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // The ids in "selectedIds" are copied. For an automatic trip,
                                    // each of its trips' "_id" values is removed, and only the
                                    // first matching copy of each goes. For example, [a, b, c]
                                    // with trips [b] becomes [a, c], which is written back to the
                                    // reimbursement.
                                    ArrayList<String> journeys = new ArrayList<>();

                                    JSONArray journeysArray = reimbursement.optJSONArray("selectedIds");
                                    if (journeysArray != null) {
                                        for (int i = 0; i < journeysArray.length(); i++) {
                                            journeys.add(journeysArray.optString(i));
                                        }
                                    }

                                    JSONObject expenseItem = items.optJSONObject(expensePosition);
                                    if (expenseItem.optString("travel_type").equals("trip") && expenseItem.optString("sub_type", "").equals("automatic")) {
                                        JSONArray tripsArray = expenseItem.optJSONArray("trips");
                                        for (int i = 0; i < tripsArray.length(); i++) {
                                            final JSONObject trip = tripsArray.optJSONObject(i);
                                            journeys.remove(trip.optString("_id"));
                                        }
                                    }

                                    JsonUtils.putValue(reimbursement, "selectedIds", new JSONArray(journeys));

                                    // The card's error entry is removed by its "temp_id". When no
                                    // errors remain, "card_errors" is dropped, so later binds find
                                    // no key and show no error line.
                                    String expenseItemId = expenseItem.optString("temp_id");
                                    JSONObject errorsObject = activity.getPageData().optJSONObject("card_errors");
                                    if (errorsObject != null && errorsObject.has(expenseItemId)) {
                                        errorsObject.remove(expenseItemId);
                                    }
                                    if (errorsObject != null && errorsObject.length() == 0) {
                                        activity.getPageData().remove("card_errors");
                                    }

                                    // The reimbursement's page data is the array stored under its
                                    // "_id". The card's position is removed from it and the result
                                    // is stored under the same key, so that array's order has to
                                    // match the adapter's positions.
                                    JSONArray pageData = activity.getPageData().optJSONArray(reimbursement.optString("_id"));
                                    ArrayList<Integer> idsToDelete = new ArrayList<>();
                                    idsToDelete.add(expensePosition);
                                    JSONArray newPageData = JsonUtils.removeIndices(idsToDelete, pageData);
                                    JsonUtils.putValue(activity.getPageData(), reimbursement.optString("_id"), newPageData);

                                    // The field holder is told only after selectedIds, errors and page
                                    // data are all updated.
                                    fieldHolder.refreshView();
                                    DialogUtils.dialog.dismiss();

                                }
                            }, activity.getString(R.string.cancel), activity.getString(R.string.yes));

                }
            });
        }

        // The type definition is captured so that the composite page can take its title from
        // "lbl".
        final JSONObject labelObject = fieldObj;
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The handler reads the item object captured at bind time, so later writes such as
                // "temp_id" go into the same object held in items.
                String travelType = item.optString("travel_type", null);
                String fieldId = item.optString("type_id");
                String pageId = item.optString("page_id");

                // Automatic trips open the expense form with the whole item, a read or update
                // status that depends on view mode, and the invalid trips stored in the card's
                // tag, which is "[]" when there are none.
                if ("trip".equals(travelType) && item.optString("sub_type", "").equals("automatic")) {
                    Bundle bundle = new Bundle();
                    bundle.putString("expense_item_data", item.toString());
                    if (viewMode) {
                        bundle.putSerializable("expense_status", TravelHelper.Expense.READ_EXPENSE);
                    } else {
                        bundle.putSerializable("expense_status", TravelHelper.Expense.UPDATE_EXPENSE);
                    }

                    bundle.putString("travel_type", travelType);
                    bundle.putString("source_field_id", fieldId);
                    bundle.putString("page_id", pageId);
                    bundle.putString("travelReimbursement", reimbursement.toString());

                    JSONArray invalidTrips = new JSONArray();
                    if (view.getTag() != null) {
                        invalidTrips = (JSONArray) view.getTag();
                    }
                    bundle.putString("invalid_trips", invalidTrips.toString());

                    activity.openExpenseForm(bundle, fragment);


                } else {
                    // A new "temp_id" is created only when the item has none and the fragment is
                    // not loading. The cast needs the fragment to be a FormPageFragment. A copy of
                    // the item goes into editedItems, and the reimbursement copy is marked
                    // "is_edit".
                    if (!item.has("temp_id") && !((FormPageFragment) fragment).isLoading) {
                        JsonUtils.putValue(item, "temp_id", UUID.randomUUID().toString());
                    }
                    activity.editedItems.add(JsonUtils.toJsonObject(item.toString()));
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("composite", true);
                    bundle.putString("fieldId", item.optString("page_id"));
                    bundle.putString("title", labelObject.optString("lbl"));

                    JSONObject reimbursementItem = JsonUtils.toJsonObject(reimbursement.toString());
                    JsonUtils.putValue(reimbursementItem, "is_edit", true);
                    bundle.putString("travelReimbursement", reimbursementItem.toString());
                    bundle.putBoolean("pageReadMode", viewMode);
                    activity.openCompositePage(bundle);
                }
            }
        });


    }

    /**
     * Joins the resolved left value, a static centre "lbl" and the resolved right value, with a
     * single space before each of the last two. For example, "Mumbai", "to" and "Pune" give
     * "Mumbai to Pune". The centre appears only when its type is "static", and a missing left
     * value leaves a leading space.
     */
    private String buildCardLabel(JSONObject jb, JSONObject jsonObject) {
        StringBuilder sb = new StringBuilder();
        if (jb.optJSONObject("first_label_left") != null) {
            sb.append(summaryHelper.resolve(jb.optJSONObject("first_label_left"), jsonObject).toString());
        }

        if (jb.optJSONObject("first_label_center") != null && jb.optJSONObject("first_label_center").optString("type").equals("static")) {
            String s = jb.optJSONObject("first_label_center").optString("lbl");
            sb.append(" ");
            sb.append(s);
        }

        if (jb.optJSONObject("first_label_right") != null) {
            sb.append(" ");
            sb.append(summaryHelper.resolve(jb.optJSONObject("first_label_right"), jsonObject).toString());
        }

        return sb.toString();
    }

    /**
     * Keeps the application context for icons and colours. The items and the reimbursement they
     * belong to arrive later through setItems.
     */
    public ExpenseAdapter(AppReportActivity activity, ExpenseFieldHolder fieldHolder, Fragment fragment) {

        this.activity = activity;
        this.context = activity.getApplicationContext();
        this.reimbursement = reimbursement;
        this.fieldHolder = fieldHolder;
        this.fragment = fragment;

    }

    @Override
    public ExpenseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Inflates with the parent so that layout parameters apply, but leaves attaching to the
        // RecyclerView.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.rmb_manage_expense_item, parent, false);

        return new ExpenseViewHolder(view);
    }


    /**
     * Looks up each card view once when a layout is inflated, so that rebinding only sets texts,
     * visibility and listeners.
     */
    class ExpenseViewHolder extends RecyclerView.ViewHolder {

        ImageView typeImage;
        InputTextView typeText, amountText, dateText, distanceText, filesAttachedText, errorText;
        TextView fromToText;
        ImageView overflowMenu;
        RelativeLayout expenseButton;
        LinearLayout travelTypeWrapper, attachmentsWrapper;
        ImageView attachmentIcon;
        View bottomLine;

        public ExpenseViewHolder(View itemView) {
            super(itemView);

            typeImage = itemView.findViewById(R.id.travel_type_img);
            typeText = itemView.findViewById(R.id.travel_type_text);
            overflowMenu = itemView.findViewById(R.id.overflow_menu);

            amountText = itemView.findViewById(R.id.amount);
            distanceText = itemView.findViewById(R.id.distance);
            fromToText = itemView.findViewById(R.id.from_to_places);
            dateText = itemView.findViewById(R.id.date);
            attachmentIcon = itemView.findViewById(R.id.attachmentIcon);
            filesAttachedText = itemView.findViewById(R.id.files_attached);
            errorText = itemView.findViewById(R.id.tv_error_msg);

            expenseButton = itemView.findViewById(R.id.expense_btn);

            travelTypeWrapper = itemView.findViewById(R.id.travel_type_wrapper);
            attachmentsWrapper = itemView.findViewById(R.id.attachments_wrapper);
            bottomLine = itemView.findViewById(R.id.bottomLine);

        }
    }


    /**
     * viewMode is read from the new reimbursement before the redraw. The items array is kept by
     * reference, so "type_id" and "temp_id" written while binding end up in the caller's array.
     * notifyDataSetChanged rebinds every card.
     */
    void setItems(JSONArray items, JSONObject reimbursement) {
        this.viewMode = reimbursement.optBoolean("viewMode");
        this.items = items;
        this.reimbursement = reimbursement;

        notifyDataSetChanged();
    }
}
