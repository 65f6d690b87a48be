/*
 * Pages through ImageModel items, one image per item. DiffUtil treats two items as the same, and
 * as unchanged, when their image values are equal. Each bind clears the image view before loading
 * the item's high-resolution image into it.
 */
package mobi.calrono.appsv2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.paging.PagedListAdapter;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.feedsV2.models.ImageModel;
import mobi.calrono.app.util.ImageLoader;

/**
 * One full-size image per page of the image viewer.
 */
public class PagedImageAdapter extends PagedListAdapter<ImageModel, PagedImageAdapter.PageHolder> {
    Context context;

    private static DiffUtil.ItemCallback<ImageModel> diffCallback = new DiffUtil.ItemCallback<ImageModel>() {
        @Override
        public boolean areItemsTheSame(ImageModel oldItem, ImageModel newItem) {
            // An old item with a null image never matches, so it is treated as removed and the new
            // one as inserted. Both callbacks use the same test, so a matching item is never
            // rebound as changed.
            return oldItem.image != null && oldItem.image.equals(newItem.image);
        }

        @Override
        public boolean areContentsTheSame(ImageModel oldItem, ImageModel newItem) {
            return oldItem.image != null && oldItem.image.equals(newItem.image);
        }
    };

    public PagedImageAdapter(Context context) {
        super(diffCallback);
        this.context = context;
    }

    @NonNull
    @Override
    public PageHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.paged_image_item, parent, false);
        return new PageHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull PageHolder holder, int position) {
        // getItem can return null for a position whose page has not loaded yet.
        ImageModel item = getItem(position);
        // Clearing first means a reused row, or a row that has not loaded, never shows the
        // previous image while the new one loads.
        holder.imageView.setImageDrawable(null);
        if (item != null) {
            ImageLoader.loadHighRes(item.image, holder.imageView, null);
        }
    }

    class PageHolder extends RecyclerView.ViewHolder {
        ImageView imageView;

        PageHolder(View view) {
            super(view);
            imageView = view.findViewById(R.id.image);
        }
    }
}
