/*
 * Full-screen dialog that pages horizontally through images one at a time. The caller builds it
 * with newInstance, hands it an already loaded PagedList through setPagedList, and shows it.
 * onCreateView then submits that list to the adapter and scrolls to the requested starting index.
 */
package mobi.calrono.appsv2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.PagerSnapHelper;

import androidx.paging.PagedList;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.feedsV2.models.ImageModel;

public class ImageViewerDialogFragment extends DialogFragment {
    RecyclerView recyclerView;
    String recordId;
    String recordType;
    PagedImageAdapter adapter;
    private int startPosition;
    private PagedList<ImageModel> pagedList;

    /**
     * Missing arguments leave the id and type null and the start position at 0.
     */
    private void readArguments() {
        Bundle data = getArguments();
        if (data != null) {
            recordId = data.getString("_id");
            recordType = data.getString("type");
            startPosition = data.getInt("pos", 0);
        }
    }

    private void onCloseClicked(View view) {
        dismiss();
    }

    public static ImageViewerDialogFragment newInstance(String imageId, String type, int pos) {
        Bundle args = new Bundle();
        ImageViewerDialogFragment fragment = new ImageViewerDialogFragment();
        args.putString("_id", imageId);
        args.putString("type", type);
        args.putInt("pos", pos);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The list lives only in this field, not in the arguments, so it must be set on each instance
     * before its view is created; otherwise the adapter is given a null list.
     */
    public void setPagedList(PagedList<ImageModel> pagedList) {

        this.pagedList = pagedList;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.FullScreenDialogStyle);
        adapter = new PagedImageAdapter(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragView = inflater.inflate(R.layout.activity_paged_image_viewer, container);
        recyclerView = fragView.findViewById(R.id.recycler);
        readArguments();
        recyclerView.setLayoutManager(new LinearLayoutManager(this.getActivity(), LinearLayoutManager.HORIZONTAL, false));
        // Keeps up to 100 off-screen pages as views, so swiping back to them does not rebind.
        recyclerView.setItemViewCacheSize(100);
        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.setAdapter(adapter);
        // snap paging between images
        new PagerSnapHelper().attachToRecyclerView(recyclerView);
        adapter.submitList(pagedList);
        // Opens at the position passed to newInstance, or at 0 when none was given.
        recyclerView.scrollToPosition(startPosition);
        ImageView closeButton = fragView.findViewById(R.id.close);
        closeButton.setOnClickListener(v -> onCloseClicked(v));
        return fragView;
    }
}
