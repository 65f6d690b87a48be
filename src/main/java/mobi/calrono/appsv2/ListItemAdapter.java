package mobi.calrono.appsv2;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.feeds.FullScreenImageDisply;
import mobi.calrono.app.util.ImageLoader;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A horizontal row of media items (images and documents) from a JSON array. An image shows its
 * thumbnail and opens full screen; any other item shows its file name and opens the stored copy
 * when it is "local", or its filepath otherwise. A null items array shows nothing.
 */
public class ListItemAdapter extends RecyclerView.Adapter<ListItemAdapter.ItemHolder> {
    private final Activity activity;
    public JSONArray items;

    public ListItemAdapter(Activity activity, JSONArray items) {
        this.activity = activity;
        this.items = items;
    }

    static class ItemHolder extends RecyclerView.ViewHolder {
        ImageView imageView;
        TextView nameView;

        ItemHolder(@NonNull View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.image);
            nameView = itemView.findViewById(R.id.name);
        }
    }

    @NonNull
    @Override
    public ItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = activity.getLayoutInflater().inflate(R.layout.media_list_item, parent, false);
        return new ItemHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ItemHolder holder, int position) {
        final JSONObject item = items.optJSONObject(position);
        if (item == null) return;
        if (isImage(item)) {
            holder.nameView.setVisibility(View.GONE);
            ImageLoader.loadThumbnail(item.optString("filepath"), holder.imageView);
        } else {
            holder.nameView.setVisibility(View.VISIBLE);
            holder.nameView.setText(fileName(item));
            holder.imageView.setImageResource(R.drawable.document_attach_vector_active);
        }
        holder.itemView.setOnClickListener(v -> open(item, holder.getAdapterPosition()));
    }

    private static boolean isImage(JSONObject item) {
        return item.optString("type").equals("image") || item.optString("type").equals("images");
    }

    private static String fileName(JSONObject item) {
        if (!item.optString("filename").equals("")) return item.optString("filename");
        String path = item.optString("filepath");
        return path.substring(path.lastIndexOf('/') + 1);
    }

    private void open(JSONObject item, int position) {
        if (isImage(item)) {
            JSONArray images = new JSONArray();
            int imagePosition = 0;
            for (int i = 0; i < items.length(); i++) {
                JSONObject o = items.optJSONObject(i);
                if (o != null && isImage(o)) {
                    if (i == position) imagePosition = images.length();
                    images.put(o);
                }
            }
            Intent intent = new Intent(activity, FullScreenImageDisply.class);
            intent.putExtra("images", images.toString());
            intent.putExtra("position", imagePosition);
            activity.startActivity(intent);
        } else if (item.optBoolean("local")) {
            AppReportActivity.openDownloadedFile(activity, fileName(item));
        } else {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(item.optString("filepath"))));
            } catch (ActivityNotFoundException e) {
                Toast.makeText(activity, R.string.noCompatibleApp, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public int getItemCount() {
        return items != null ? items.length() : 0;
    }
}
