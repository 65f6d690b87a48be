/*
 * Shows a paged list of owners with checkboxes and tracks which of them the user selects. Selected
 * ids live in selectedIds, which is the list passed to the constructor and is changed in place on
 * every tap. For the "attndOwners" list type the Owner objects are also kept by id in
 * selectedOwners. A selection cap applies when unlimited is false and selectionLimit is positive,
 * and toJsonArray exports the selected ids.
 */
package mobi.calrono.app.feedsV2;

import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.paging.PagedListAdapter;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Callback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.feeds.DialogUtils;
import mobi.calrono.app.feedsV2.models.Owner;
import mobi.calrono.app.util.CircularImageView;
import mobi.calrono.app.util.ImageLoader;

import org.json.JSONArray;

public class OwnerInviteAdapter extends PagedListAdapter<Owner, OwnerInviteAdapter.OwnerViewHolder> {
    /**
     * The constructor replaces this initial list with the caller's, so the caller sees every
     * change made here.
     */
    public List<String> selectedIds = new ArrayList<>();
    /**
     * Filled only for "attndOwners" and only by taps, so ids passed in preselected have no entry
     * here until they are toggled.
     */
    public HashMap<String, Owner> selectedOwners = new HashMap<>();
    boolean unlimited;
    String listType;
    int selectionLimit;

    OwnerInviteAdapter(boolean unlimited, String listType, int selectionLimit, List<String> selectedIds) {
        super(diffCallback);
        this.unlimited = unlimited;
        this.selectionLimit = selectionLimit;
        this.listType = listType;
        this.selectedIds = selectedIds
        ;
    }

    /**
     * Ids come out in the order they were selected.
     */
    public JSONArray toJsonArray() {
        return new JSONArray(selectedIds);
    }

    private static DiffUtil.ItemCallback<Owner> diffCallback = new DiffUtil.ItemCallback<Owner>() {
        @Override
        public boolean areItemsTheSame(Owner oldItem, Owner newItem) {
            return false;
        }

        @Override
        public boolean areContentsTheSame(Owner oldItem, Owner newItem) {
            return false;
        }
    };

    @Override
    public void onBindViewHolder(@NonNull OwnerViewHolder holder, int position) {
        Owner item = getItem(position);
        holder.bind(item);
    }

    @NonNull
    @Override
    public OwnerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.feed_invite_list, null, false);
        return new OwnerViewHolder(view);
    }

    public class OwnerViewHolder extends RecyclerView.ViewHolder {
        TextView nameText, designationText;
        CircularImageView profilePic;
        CheckBox checkBox;
        TextView defText;
        /**
         * Thumbnail URL of the owner most recently bound; the load callback compares against it to
         * detect rebinding.
         */
        String picUrl;

        OwnerViewHolder(@NonNull View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.tvName);
            designationText = itemView.findViewById(R.id.tvDesig);
            defText = itemView.findViewById(R.id.defText);
            profilePic = itemView.findViewById(R.id.profilePic);
            checkBox = itemView.findViewById(R.id.checkBox);
        }

        /**
         * Shows the placeholder circle tinted with the owner's colour plus initials, then loads
         * the thumbnail when it is non-empty. A null thumbnail makes the equals check throw after
         * the initials are set, and the outer catch keeps the placeholder.
         */
        public void bindPic(Owner item) {
            try {
                profilePic.setImageResource(R.drawable.circle_vector);
                // An unparsable colour leaves the circle untinted, and the initials and the photo
                // load still follow.
                try {
                    profilePic.setColorFilter(Color.parseColor(item.getPic_color()));
                } catch (Exception e) {
                    profilePic.clearColorFilter();
                }
                picUrl = item.getProfile_pic_thumbnail();
                if (defText != null) {
                    defText.setText(DialogUtils.formatName(item.getName()));
                }
                if (!item.getProfile_pic_thumbnail().equals("")) {
                    // The view's tag holds the original-size URL, not the thumbnail.
                    profilePic.setTag(item.getProfile_pic_original());
                    final String url = item.getProfile_pic_thumbnail();
                    Callback callback = new Callback() {
                        @Override
                        public void onSuccess() {
                            // The row was rebound to an owner without a photo; keep its placeholder.
                            if (!url.equals(picUrl)) {
                                profilePic.setImageResource(R.drawable.circle_vector);
                                return;
                            }
                            // A transparent colour filter leaves the loaded photo's pixels
                            // unchanged.
                            profilePic.setColorFilter(0);
                            if (defText != null) {
                                defText.setText("");
                            }
                        }

                        @Override
                        public void onError(Exception e) {
                            // A failed load only logs, so the tinted circle and initials stay.
                            Log.v("", String.valueOf(e.getMessage()));
                        }
                    };
                    ImageLoader.loadDefault(item.getProfile_pic_thumbnail(), profilePic, callback);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void bind(Owner item) {
            nameText.setText(item.getName());
            designationText.setText(item.getDesignations());
            bindPic(item);
            // The checkbox is set from selectedIds on every bind, because recycled rows keep the
            // previous state.
            if (selectedIds.contains(item.get_id())) {
                checkBox.setChecked(true);
            } else {
                checkBox.setChecked(false);
            }
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Refuse a new selection once the limit is reached
                    if (!unlimited && selectionLimit > 0) {
                        if (selectedIds.size() == selectionLimit && !checkBox.isChecked()) {
                            Toast.makeText(v.getContext(), v.getContext().getString(R.string.user_selection_validation, selectionLimit), 0).show();
                            return;
                        }
                    }
                    // The box is flipped first; the list update then goes by membership in
                    // selectedIds, not by the box state.
                    checkBox.setChecked(!checkBox.isChecked());
                    if (selectedIds.contains(item.get_id())) {
                        selectedIds.remove(item.get_id());
                        if (listType != null && listType.equals("attndOwners")) {
                            selectedOwners.remove(item.get_id());
                        }
                    } else {
                        selectedIds.add(item.get_id());
                        if (listType != null && listType.equals("attndOwners")) {
                            selectedOwners.put(item.get_id(), item);
                        }
                    }
                }
            });
        }
    }
}
