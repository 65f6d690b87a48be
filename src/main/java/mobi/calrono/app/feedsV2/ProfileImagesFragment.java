/*
 * Shows a profile's images in a two-column grid, paged through ProfileImagesViewModel. newInstance
 * puts the item id and type into the arguments; onCreateView reads them, gets the view model
 * through FeedsViewModelFactory with a FeedsRequest built from them, and feeds its paged list to a
 * ProfileImageAdapter. An adapter observer shows the empty view whenever the list has no items
 * after an insert or removal. rootView is cached, so later onCreateView calls return the same tree
 * without inflating or observing again.
 */
package mobi.calrono.app.feedsV2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import mobi.calrono.app.fair_exports.R;

public class ProfileImagesFragment extends Fragment {
    View rootView;
    RecyclerView imageList;
    String itemId,itemType;
    View emptyView;

    private void readArguments(){
        Bundle args=getArguments();
        if (args!=null){
            // Without arguments the id and type stay null and the FeedsRequest is built with
            // nulls.
            itemId=args.getString("_id");
            itemType=args.getString("type");

        }
    }

    public static ProfileImagesFragment newInstance(String itemId,String itemType){
        Bundle args=new Bundle();
        args.putString("_id",itemId);
        args.putString("type",itemType);
        ProfileImagesFragment fragment=new ProfileImagesFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView==null){
            // A null parent means the root's layout params from the XML are not applied.
            rootView= inflater.inflate(R.layout.profile_images_fragment,null,false);
            emptyView=rootView.findViewById(R.id.empty);
            readArguments();
            // The factory is used only when this fragment has no view model yet, so the one built
            // from the first arguments is kept.
            ProfileImagesViewModel imagesViewModel =ViewModelProviders.of(this, new FeedsViewModelFactory(new FeedsRequest(itemId,itemType)))
                    .get(ProfileImagesViewModel.class);

            imageList=rootView.findViewById(R.id.imageList);
            imageList.setLayoutManager(new GridLayoutManager(getContext(),2));
            imageList.setHasFixedSize(true);
            imageList.setItemViewCacheSize(20);
            imageList.setDrawingCacheEnabled(true);
            ProfileImageAdapter adapter =new ProfileImageAdapter();
            adapter.setUserId(itemId);
            imageList.setAdapter(adapter);
            // Each new PagedList replaces the adapter's list for as long as the fragment is
            // started.
            imagesViewModel.pagedImages.observe(this,adapter::submitList);
            adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                @Override
                public void onItemRangeInserted(int positionStart, int itemCount) {
                    super.onItemRangeInserted(positionStart, itemCount);
                    // Until the first insert or removal, the empty view keeps the visibility set
                    // in the layout.
                    if (adapter.getItemCount()==0)
                        emptyView.setVisibility(View.VISIBLE);
                    else emptyView.setVisibility(View.GONE);
                }

                @Override
                public void onItemRangeRemoved(int positionStart, int itemCount) {
                    super.onItemRangeRemoved(positionStart, itemCount);
                    if (adapter.getItemCount()==0)
                        emptyView.setVisibility(View.VISIBLE);
                    else emptyView.setVisibility(View.GONE);
                }
            });

        }
        return rootView;
    }
}
