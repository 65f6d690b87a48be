/*
 * Each row is a bare ImageView built in code, with no layout file, and onBindViewHolder fills it
 * by loading that row's string with Picasso. The click listener is set at bind time and hands the
 * whole list and the tapped index to FullScreenImageDisply. The adapter keeps the caller's list
 * itself, so rows read whatever that list holds when they are bound.
 */
package mobi.calrono.app.feeds;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import org.json.JSONArray;

import java.util.List;

/**
 * The images of a post on its detail screen, one full-width image per row. Tapping one opens all
 * of them full screen at that image.
 */
public class PostImagesAdapter extends RecyclerView.Adapter<PostImagesAdapter.ImageHolder> {

    private final Activity activity;
    /**
     * With a null list there are no rows, since getItemCount then counts 0 and onBindViewHolder is
     * not reached.
     */
    private final List<String> images;

    public PostImagesAdapter(Activity activity, List<String> images) {
        this.activity = activity;
        this.images = images;
    }

    static class ImageHolder extends RecyclerView.ViewHolder {
        final ImageView imageView;

        ImageHolder(ImageView imageView) {
            super(imageView);
            this.imageView = imageView;
        }
    }

    @NonNull
    @Override
    public ImageHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        ImageView imageView = new ImageView(parent.getContext());
        // adjustViewBounds lets the wrap_content height follow the picture's aspect ratio, so a
        // full-width image keeps its shape.
        imageView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        imageView.setAdjustViewBounds(true);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        return new ImageHolder(imageView);
    }

    @Override
    public void onBindViewHolder(@NonNull ImageHolder holder, final int position) {
        // Rows are recycled, so a load into the same ImageView takes the place of any load still
        // pending for an earlier position.
        Picasso.get().load(images.get(position)).into(holder.imageView);
        holder.imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, FullScreenImageDisply.class);
                // The list goes as a JSON array string under "images", and "position" is the index
                // captured when this row was bound.
                intent.putExtra("images", new JSONArray(images).toString());
                intent.putExtra("position", position);
                activity.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return images == null ? 0 : images.size();
    }
}
