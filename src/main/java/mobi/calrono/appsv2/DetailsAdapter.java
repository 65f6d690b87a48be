/*
 * Shows a form page's field items as RecyclerView rows. getItemViewType turns each item's "type"
 * (and flags such as "repeating", "source", "displayType") into an int constant. That constant is
 * both the RecyclerView view type and an index into LAYOUTS, and it selects the holder class in
 * createHolder, so the three must stay in step. onCreateViewHolder inflates the layout, builds the
 * holder and gives it the host. onBindViewHolder lets the holder bind the item and then applies
 * the item's "hidden" flag. The items list is public and shared with the FieldList view.
 * insertField, removeField and updateFormulaAt change it in place, and only removeField notifies
 * the adapter.
 */
package mobi.calrono.appsv2;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.appsv2.dropdown.DropdownFieldMatcher;
import mobi.calrono.appsv2.fieldviews.AddressFieldHolder;
import mobi.calrono.appsv2.fieldviews.AppFieldHolder;
import mobi.calrono.appsv2.fieldviews.AppFieldViewHolder;
import mobi.calrono.appsv2.fieldviews.AttachmentFieldHolder;
import mobi.calrono.appsv2.fieldviews.BookingFieldViewHolder;
import mobi.calrono.appsv2.fieldviews.CheckboxFieldHolder;
import mobi.calrono.appsv2.fieldviews.CommentViewHolder;
import mobi.calrono.appsv2.fieldviews.CompositeFieldHolder;
import mobi.calrono.appsv2.fieldviews.DataFetchFieldHolder;
import mobi.calrono.appsv2.fieldviews.DateTimeFieldHolder;
import mobi.calrono.appsv2.fieldviews.DisplayFieldHolder;
import mobi.calrono.appsv2.fieldviews.DropdownFieldHolder;
import mobi.calrono.appsv2.fieldviews.DropdownFieldViewHolder;
import mobi.calrono.appsv2.fieldviews.EmptyFieldHolder;
import mobi.calrono.appsv2.fieldviews.ExpenseFieldHolder;
import mobi.calrono.appsv2.fieldviews.FieldTextHolder;
import mobi.calrono.appsv2.fieldviews.FieldViewHolder;
import mobi.calrono.appsv2.fieldviews.HeaderFieldHolder;
import mobi.calrono.appsv2.fieldviews.InventoryFieldViewHolder;
import mobi.calrono.appsv2.fieldviews.LabelFieldHolder;
import mobi.calrono.appsv2.fieldviews.LocationFieldViewHolder;
import mobi.calrono.appsv2.fieldviews.LocationEntryHolder;
import mobi.calrono.appsv2.fieldviews.MediaFieldViewHolder;
import mobi.calrono.appsv2.fieldviews.NumericFormulaHolder;
import mobi.calrono.appsv2.fieldviews.QrScanFieldHolder;
import mobi.calrono.appsv2.fieldviews.RadioFieldHolder;
import mobi.calrono.appsv2.fieldviews.RatingFieldHolder;
import mobi.calrono.appsv2.fieldviews.SectionBreakHolder;
import mobi.calrono.appsv2.fieldviews.SummaryFieldHolder;
import mobi.calrono.appsv2.fieldviews.CompositeEntryHolder;
import mobi.calrono.appsv2.fieldviews.SummaryLinkHolder;
import mobi.calrono.appsv2.fieldviews.TextFieldHolder;
import mobi.calrono.appsv2.fieldviews.TextFormulaHolder;
import mobi.calrono.appsv2.fieldviews.UserAvatarHolder;

import org.json.JSONObject;

/**
 * The rows of a form page: one FieldViewHolder per field item, picked by the item's "type" the
 * way FormDataBuilder picks its collecting holders, with read-only rows (dataFetchSub items and
 * report views) shown as label and value. A data fetch's users row shows who submitted, and its
 * "+ N more" row opens every fetched node's details. Every holder gets the host form before it binds.
 */
public class DetailsAdapter extends RecyclerView.Adapter<FieldViewHolder> {

    /**
     * The field items in row order, with lookups by field id. One list, under the names the form
     * code uses for it.
     */
    public class FieldList {
        /**
         * The three getters return the same live list, not copies, so edits through any of them
         * change the adapter's rows.
         */
        public ArrayList<JSONObject> getItems() {
            return items;
        }

        public ArrayList<JSONObject> getFields() {
            return items;
        }

        public ArrayList<JSONObject> getValues() {
            return items;
        }

        /**
         * Row of the first item with this _id, or -1.
         */
        public int positionOf(String id) {
            // A linear scan over the current rows. Items with no "_id" read as "", so asking for
            // "" matches the first of them.
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).optString("_id").equals(id)) return i;
            }
            return -1;
        }

        /**
         * Same result as positionOf, under another name the form code calls.
         */
        public int indexOf(String id) {
            return positionOf(id);
        }

        public int indexOfField(String id) {
            return positionOf(id);
        }
    }

    /**
     * Indexed by the view-type constants below, so entry i is the layout for constant i. For
     * example, DATE (16), TIME (17) and DATE_TIME (18) all inflate form_date_time_field_holder.
     * Adding a type needs both a constant and an entry at that index.
     */
    private static final int[] LAYOUTS = {
            R.layout.form_empty_field_holder, R.layout.form_composite_field_holder, R.layout.form_rating_field_holder,
            R.layout.form_numeric_formula_holder, R.layout.form_summary_field_holder, R.layout.form_display_field_holder,
            R.layout.form_data_fetch_field_holder, R.layout.form_address_field_holder, R.layout.form_location_field_view_holder,
            R.layout.form_booking_field_view_holder, R.layout.form_media_field_view_holder, R.layout.form_inventory_field_view_holder,
            R.layout.form_dropdown_field_view_holder, R.layout.form_app_field_view_holder, R.layout.form_radio_field_holder,
            R.layout.form_dropdown_field_holder, R.layout.form_date_time_field_holder, R.layout.form_date_time_field_holder,
            R.layout.form_date_time_field_holder, R.layout.form_checkbox_field_holder, R.layout.form_app_field_holder,
            R.layout.form_expense_action_listener, R.layout.form_section_break_holder, R.layout.form_text_field_holder,
            R.layout.form_text_formula_holder, R.layout.form_qr_scan_field_holder, R.layout.form_comment_view_holder,
            R.layout.form_attachment_field_holder, R.layout.form_field_text_holder, R.layout.form_location_field_view_holder2,
            R.layout.form_label_field_holder, R.layout.form_header_field_holder, R.layout.form_summary_field_holder2,
            R.layout.form_summary_link_holder, R.layout.form_user_avatar_holder};

    /**
     * The values run from 0 to 34 with no gaps, matching the 35 LAYOUTS entries. RecyclerView
     * recycles holders only among rows with the same value.
     */
    private static final int EMPTY = 0, COMPOSITE = 1, RATING = 2, FORMULA = 3, REPEATING = 4, DISPLAY = 5,
            AUTO_INCREMENT = 6, ADDRESS = 7, LOCATION = 8, BOOKING = 9, MEDIA = 10, INVENTORY = 11,
            DROPDOWN_PICKER = 12, API_DROPDOWN = 13, RADIO = 14, DROPDOWN = 15, DATE = 16, TIME = 17,
            DATE_TIME = 18, CHECKBOX = 19, MULTI_SELECT = 20, EXPENSE = 21, SECTION_BREAK = 22, TEXT = 23,
            TEXT_FORMULA = 24, CODE_SCANNER = 25, COMMENT = 26, ATTACHMENT = 27, FIELD_TEXT = 28,
            LOCATION_ENTRY = 29, LABEL = 30, HEADER = 31, COMPOSITE_ENTRY = 32, SUMMARY_LINK = 33, USER = 34;

    /**
     * Handed to every holder in onCreateViewHolder, before its first bind.
     */
    private final RecordFormFragment host;
    /**
     * FieldList reads this field on each call, so if the list is replaced here FieldList sees the
     * new one.
     */
    public ArrayList<JSONObject> items;
    private final FieldList fieldList = new FieldList();

    public DetailsAdapter(RecordFormFragment host, ArrayList<JSONObject> items) {
        this.host = host;
        // A null list becomes an empty one, so the other methods need no null checks.
        this.items = items != null ? items : new ArrayList<>();
    }

    /**
     * All six getters hand back the same FieldList, which reads this adapter's current items.
     */
    public FieldList getFieldList() {
        return fieldList;
    }

    public FieldList getDataSource() {
        return fieldList;
    }

    public FieldList getFieldStore() {
        return fieldList;
    }

    public FieldList getValueStore() {
        return fieldList;
    }

    public FieldList getDataBuilder() {
        return fieldList;
    }

    public FieldList getPositionMap() {
        return fieldList;
    }

    /**
     * Indexes the list directly, so an out-of-range position throws IndexOutOfBoundsException.
     */
    public JSONObject getField(int position) {
        return items.get(position);
    }

    public int getFieldCount() {
        return items.size();
    }

    /**
     * Adds the row at the parent row's place, so it follows the rows already listed above the
     * parent (its entries come before it, as the holders collect them). The caller notifies.
     */
    public void insertField(JSONObject field, int parentPosition) {
        // ArrayList.add shifts the parent and the rows after it down one. A parent at 4 moves to 5
        // and the new row takes 4. The index must lie between 0 and the list size.
        items.add(parentPosition, field);
    }

    public void removeField(int position) {
        items.remove(position);
        // Notifying after the removal lets RecyclerView shift the later rows up by one.
        notifyItemRemoved(position);
    }

    /**
     * Drops the cached result of the formula row at position, so its next bind evaluates again.
     */
    public void updateFormulaAt(int position) {
        // Out-of-range positions are ignored. No change is notified here, so the row keeps its
        // shown value until it is bound again.
        if (position >= 0 && position < items.size()) {
            items.get(position).remove("formulaDisplayValue");
        }
    }

    @Override
    public int getItemViewType(int position) {
        JSONObject field = items.get(position);
        String type = field.optString("type");
        // These types are checked before the read-only flags, so a header or comment marked
        // "reportView" keeps its own row type.
        switch (type) {
            case "sectionBreak":
                return SECTION_BREAK;
            case "comment":
            case "workflowComment":
                return COMMENT;
            case "header":
                return HEADER;
            case "label":
                return LABEL;
            case "fieldEmpty":
                return EMPTY;
            case "dataFetchDetail":
                return SUMMARY_LINK;
            case "user":
                return USER;
        }
        // A read-only row is shown as label and value whatever its type, except media, which keeps
        // a file row. For example, a "dd" with "reportView" true gets DISPLAY, not a dropdown.
        if (field.optString("sub_type").equals("dataFetchSub") || field.optBoolean("dataFetchSub") || field.optBoolean("reportView")) {
            return type.equals("media") ? ATTACHMENT : DISPLAY;
        }
        switch (type) {
            case "composite":
                // A table's entry rows (buildCompositeRow) and a single-entry composite open the linked page.
                return field.optBoolean("repeating") ? COMPOSITE : COMPOSITE_ENTRY;
            case "rating":
                return RATING;
            case "formula":
                return FORMULA;
            case "repeating":
                return REPEATING;
            case "dataFetch":
                return DISPLAY;
            case "autoIncrement":
                return FIELD_TEXT;
            case "location":
                // The order matters. A location with a "parentId" is an entry row even if it is
                // also "repeating"; otherwise "repeating" wins over "locationType".
                if (!field.optString("parentId").equals("")) return LOCATION_ENTRY;
                if (field.optBoolean("repeating")) return COMPOSITE;
                return field.optString("locationType").equals("manualEntry") ? ADDRESS : LOCATION;
            case "booking":
                return BOOKING;
            case "media":
                return MEDIA;
            case "supplyChain":
                return INVENTORY;
            case "dd":
                // A system dropdown or an app source takes the picker before "source" "api" is
                // checked; only the rest choose between radio and spinner by "displayType".
                if (DropdownFieldMatcher.Companion.isDropdownSystem(field) || field.optString("source").equals("app")) {
                    return DROPDOWN_PICKER;
                }
                if (field.optString("source").equals("api")) return API_DROPDOWN;
                return field.optString("displayType").equals("vertical") ? RADIO : DROPDOWN;
            case "date":
                return DATE;
            case "time":
                return TIME;
            case "dateTime":
                return DATE_TIME;
            case "multiSelect":
                // Unlike "dd", an api source also goes to the picker here.
                if (DropdownFieldMatcher.Companion.isMultiSelectSystem(field) || field.optString("source").equals("app")
                        || field.optString("source").equals("api")) {
                    return DROPDOWN_PICKER;
                }
                return field.optString("displayType").equals("vertical") ? CHECKBOX : MULTI_SELECT;
            case "travelReimbursement":
                return EXPENSE;
            case "text":
                // A repeating text field (phone numbers, say) lists its entries under one row.
                return field.optBoolean("repeating") ? COMPOSITE : TEXT;
            case "formulaOnFly":
                return TEXT_FORMULA;
            case "codeScanner":
                return CODE_SCANNER;
            case "attachment":
                return ATTACHMENT;
            // Unknown types, and items with no "type" (read as ""), get the empty row.
            default:
                return EMPTY;
        }
    }

    @NonNull
    @Override
    public FieldViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated from the parent's context, so the RecyclerView's theme applies.
        View view = LayoutInflater.from(parent.getContext()).inflate(LAYOUTS[viewType], parent, false);
        FieldViewHolder holder = createHolder(viewType, view);
        holder.setHost(host);
        return holder;
    }

    /**
     * Types with no case, EMPTY among them, fall to EmptyFieldHolder.
     */
    private static FieldViewHolder createHolder(int viewType, View view) {
        switch (viewType) {
            case COMPOSITE: return new CompositeFieldHolder(view);
            case RATING: return new RatingFieldHolder(view);
            case FORMULA: return new NumericFormulaHolder(view);
            case REPEATING: return new SummaryFieldHolder(view);
            case DISPLAY: return new DisplayFieldHolder(view);
            case AUTO_INCREMENT: return new DataFetchFieldHolder(view);
            case ADDRESS: return new AddressFieldHolder(view);
            case LOCATION: return new LocationFieldViewHolder(view);
            case BOOKING: return new BookingFieldViewHolder(view);
            case MEDIA: return new MediaFieldViewHolder(view);
            case INVENTORY: return new InventoryFieldViewHolder(view);
            case DROPDOWN_PICKER: return new DropdownFieldViewHolder(view);
            case API_DROPDOWN: return new AppFieldViewHolder(view);
            case RADIO: return new RadioFieldHolder(view);
            case DROPDOWN: return new DropdownFieldHolder(view);
            // One holder class serves all three date rows, told which by the mode string.
            case DATE: return new DateTimeFieldHolder(view, "date");
            case TIME: return new DateTimeFieldHolder(view, "time");
            case DATE_TIME: return new DateTimeFieldHolder(view, "date_time");
            case CHECKBOX: return new CheckboxFieldHolder(view);
            case MULTI_SELECT: return new DropdownFieldHolder(view);
            case EXPENSE: return new ExpenseFieldHolder(view);
            case SECTION_BREAK: return new SectionBreakHolder(view);
            case TEXT: return new TextFieldHolder(view);
            case TEXT_FORMULA: return new TextFormulaHolder(view);
            case CODE_SCANNER: return new QrScanFieldHolder(view);
            case COMMENT: return new CommentViewHolder(view);
            case ATTACHMENT: return new AttachmentFieldHolder(view);
            case FIELD_TEXT: return new FieldTextHolder(view);
            case LOCATION_ENTRY: return new LocationEntryHolder(view);
            case LABEL: return new LabelFieldHolder(view);
            case HEADER: return new HeaderFieldHolder(view);
            case COMPOSITE_ENTRY: return new CompositeEntryHolder(view);
            case SUMMARY_LINK: return new SummaryLinkHolder(view);
            case USER: return new UserAvatarHolder(view);
            default: return new EmptyFieldHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull FieldViewHolder holder, int position) {
        // The holder binds first, so the visibility applied next overrides anything bindData set
        // on itemView.
        holder.bindData(items.get(position), position);
        // A field a visibility rule hides keeps its row, out of sight and taking no space.
        boolean hidden = items.get(position).optBoolean("hidden");
        holder.itemView.setVisibility(hidden ? View.GONE : View.VISIBLE);
        // Inflating with the parent gives the row layout params, which are changed in place here.
        // Shown rows return to WRAP_CONTENT, so a recycled hidden row regains its height.
        holder.itemView.getLayoutParams().height = hidden ? 0 : ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
