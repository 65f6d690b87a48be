/*
 * Shows a paged list of profile images. Tapping an image opens ImageViewerDialogFragment at that
 * position with the adapter's current list. setUserId must be called before taps, since the user
 * id is passed to the dialog.
 */
package mobi.calrono.app.feedsV2;

import android.graphics.Color;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.paging.PagedListAdapter;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import androidx.transition.Fade;

import com.squareup.picasso.Picasso;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.feedsV2.models.ImageModel;
import mobi.calrono.app.util.ImageLoader;
import mobi.calrono.appsv2.ImageViewerDialogFragment;
import mobi.calrono.appsv2.transitions.SharedElementTransition;

import org.json.JSONArray;

public class ProfileImageAdapter extends PagedListAdapter<ImageModel, ProfileImageAdapter.ImageViewHolder> {
    String userId;

    public ProfileImageAdapter() {
        super(diffCallback);
    }

    private static DiffUtil.ItemCallback<ImageModel> diffCallback = new DiffUtil.ItemCallback<ImageModel>() {
        @Override
        public boolean areItemsTheSame(ImageModel oldItem, ImageModel newItem) {
            return false;
        }

        @Override
        public boolean areContentsTheSame(ImageModel oldItem, ImageModel newItem) {
            return false;
        }
    };

    @Override
    public void onBindViewHolder(@NonNull ImageViewHolder holder, int position) {
        ImageModel item = getItem(position);
        holder.bind(item);
    }

    @NonNull
    @Override
    public ImageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_profile_image, null, false);
        return new ImageViewHolder(view);
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public class ImageViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;

        public ImageViewHolder(@NonNull View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.image);
        }

        public void bindImage(ImageModel item) {
            try {
                // Null or empty image: the placeholder and a clear background are shown, and a
                // pending load is cancelled.
                if (item.image != null && !item.image.equals("")) {
                    ImageLoader.loadThumbnail(item.image, imageView);
                    // A null or invalid colour makes parseColor throw after the thumbnail load has
                    // started. The catch then leaves the background set by the previous bind.
                    imageView.setBackgroundColor(Color.parseColor(item.pic_color));
                } else {
                    imageView.setImageResource(R.drawable.feeds_icon_placeholder);
                    imageView.setBackgroundColor(Color.TRANSPARENT);
                    Picasso.get().cancelRequest(imageView);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void bind(ImageModel item) {
            bindImage(item);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    JSONArray array = new JSONArray();
                    array.put(item.image);
                    // The row's context must be an AppCompatActivity for the cast to succeed.
                    FragmentManager manager = ((AppCompatActivity) v.getContext()).getSupportFragmentManager();
                    // getAdapterPosition is read at tap time, so it reflects the row's current
                    // position.
                    ImageViewerDialogFragment fragment = ImageViewerDialogFragment.newInstance(userId, "user", getAdapterPosition());
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        fragment.setSharedElementEnterTransition(new SharedElementTransition());
                        fragment.setEnterTransition(new Fade());
                        fragment.setExitTransition(new Fade());
                        fragment.setSharedElementReturnTransition(new SharedElementTransition());
                    }
                    fragment.show(manager, "fragment_edit_name");
                    // show() only schedules the fragment transaction, so the list set right after
                    // it still reaches the dialog before the dialog creates its view.
                    fragment.setPagedList(getCurrentList());
                }
            });
        }
    }
}
