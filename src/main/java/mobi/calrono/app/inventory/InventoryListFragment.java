/*
 * Shows the transaction list in InventoryActivity2's shared inventoryAdapter, optionally for one
 * order with a header row. onCreateView builds everything once and starts the first fetch; when
 * the view is created again it reuses rootView and only restores activity.currentAction.
 * fetchInventory posts a JSON payload to fetchTransactions. The response's "loadOnScroll" flag
 * decides whether the result is a page to append or a fresh list. Paging is started by the scroll
 * listener and by large first loads, guarded by loadingMore so requests do not overlap. It is
 * ended by stopLoadingMore on errors and by endLongList/endShortList on an empty page.
 */
package mobi.calrono.app.inventory;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.IOException;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.helpers.JsonUtils;
import mobi.calrono.app.network.ApiCallback;
import mobi.calrono.app.network.ApiClient;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

public class InventoryListFragment extends Fragment {

    View rootView;
    RecyclerView recyclerView;
    LinearLayoutManager layoutManager;
    InventoryActivity2 activity;
    SwipeRefreshLayout swipeRefresh;

    /**
     * True while a next-page request is outstanding; the scroll listener starts no new request
     * while it is set.
     */
    boolean loadingMore;
    /**
     * Taken from activity.order in readArguments; a header row is shown only when this is
     * non-null.
     */
    JSONObject order;
    /**
     * Restored into activity.currentAction when the fragment's view is created again.
     */
    String action;

    private void initViews(){
        setHasOptionsMenu(true);
        activity = (InventoryActivity2) getActivity();
        recyclerView = rootView.findViewById(R.id.recyclerView);
        swipeRefresh = rootView.findViewById(R.id.swipeRefresh);
    }

    /**
     * Each call creates a new InventoryAdapter and stores it on the activity, replacing any
     * previous one. The initial header uses the "invoice" label.
     */
    private void setupList(){
        RecyclerView.ItemAnimator animator = new DefaultItemAnimator();
        animator.setAddDuration(300);
        animator.setRemoveDuration(300);
        layoutManager = new LinearLayoutManager(activity.getApplicationContext());
        activity.inventoryAdapter = new InventoryAdapter(activity);
        recyclerView.setAdapter(activity.inventoryAdapter);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(animator);
        addHeader(getString(R.string.invoice));
    }

    /**
     * The order is copied through toString and parse, so adding "type" and "lbl" leaves
     * activity.order untouched. The adapter's items are replaced by a one-element array holding
     * just this header.
     */
    private void addHeader(String str){
        if(order != null){
            JSONObject header = JsonUtils.parse(order.toString());
            JsonUtils.put(header, "type", "orderHeader");
            JsonUtils.put(header, "lbl", str);
            JSONArray array = new JSONArray();
            array.put(header);
            activity.inventoryAdapter.setItems(array);
        }
    }

    private void setupListeners(){
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // A next page is requested when the last row is visible: with 20 rows and last
                // visible position 19, 20 <= 20 holds. An empty list gives a null last item, so
                // nothing is requested.
                int totalCount = layoutManager.getItemCount();
                int lastVisible = layoutManager.findLastVisibleItemPosition();
                JSONArray items = activity.inventoryAdapter.items;
                JSONObject lastItem = items.optJSONObject(items.length() - 1);
                // Stops when the last row is the "ended" marker or the order header alone, which
                // appears before any results exist.
                if (lastItem != null && !loadingMore && totalCount <= lastVisible + 1 && !lastItem.optString("action").equals("ended") && !lastItem.optString("type").equals("orderHeader")) {
                    loadingMore = true;
                    // The loader row is shown first; the request sent right after still builds its
                    // payload synchronously.
                    activity.inventoryAdapter.items.put(activity.createLoaderItem());
                    activity.inventoryAdapter.notifyDataSetChanged();
                    fetchInventory(true);
                }
            }

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }
        });

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh requests the first page again, with no sequence in the payload.
                fetchInventory(false);
            }
        });
    }

    private void readArguments(){
        Bundle args = getArguments();
        if(args != null){
            action = args.getString("action");
            // The order comes from the activity, not from the arguments; only "action" is read
            // from the bundle.
            order = activity.order;
        }
    }

    private void fetchInventory(boolean loadMore){

        JSONObject payload = new JSONObject();
        JsonUtils.put(payload, "accountId", activity.getAccountId());
        JsonUtils.put(payload, "userId", activity.getUserId());
        // Only page requests send a sequence, derived by the activity from the rows already
        // listed.
        if(loadMore) JsonUtils.put(payload, "sequence", activity.getSequence(activity.inventoryAdapter.items));

        if(activity.order != null) {
            JsonUtils.put(payload, "orderId", activity.order.optString("_id"));
            // The order type is sent only for the two fulfil actions; other actions send orderId
            // without a type.
            if (activity.currentAction.equals("inventoryPOFulfill")) {
                JsonUtils.put(payload, "type", "po");
            } else if (activity.currentAction.equals("inventoryOrderFormFulfill")) {
                JsonUtils.put(payload, "type", "orderForm");
            }
        }

        // The whole payload travels as JSON text in a single form field named "bulkData".
        RequestBody body = new MultipartBody.Builder()
                .setType(MultipartBody.FORM) // Set Type to FORM
                .addFormDataPart("bulkData", payload.toString())
                .build();

        ApiClient.getInstance(activity.getApplicationContext()).create(InventoryApi.class).fetchTransactions(body).enqueue(new ApiCallback<ResponseBody>(){
            @Override
            public void onNetworkError(IOException e) {
                // All three failure paths stop the spinner and undo any pending page load in the
                // same way.
                swipeRefresh.setRefreshing(false);
                stopLoadingMore(loadMore);
            }

            @Override
            public void onFailure(Throwable t) {
                swipeRefresh.setRefreshing(false);
                stopLoadingMore(loadMore);
            }

            @Override
            public void onError(String message) {
                swipeRefresh.setRefreshing(false);
                stopLoadingMore(loadMore);
            }

            @Override
            public void onSuccess(ResponseBody response) {
                swipeRefresh.setRefreshing(false);
                JSONObject body;
                try {
                    // An unreadable body becomes an empty object, so "success" reads false and the
                    // list is left alone.
                    body = JsonUtils.parse(response.string());
                } catch (Exception e){
                    body = new JSONObject();
                }

                // Responses that arrive after the fragment is detached are ignored.
                if(isAdded() && body.optBoolean("success")){
                    if(body.optBoolean("loadOnScroll")){
                        loadingMore = false;
                        activity.inventoryAdapter.items = activity.mergeItems(activity.inventoryAdapter.items, body.optJSONArray("result"));
                        // An empty page closes the list: more than 10 rows uses endLongList, so 15
                        // rows end long and 6 end short.
                        if(body.optJSONArray("result") != null && body.optJSONArray("result").length() == 0){
                            if(activity.inventoryAdapter.items.length() > 10){
                                activity.endLongList(activity.inventoryAdapter.items);
                            } else {
                                activity.endShortList(activity.inventoryAdapter.items);
                            }
                        }
                    } else {
                        if(activity.order != null){
                            if(body.optJSONArray("result").length() == 0){
                                // The header label reports whether the order has any results yet.
                                addHeader(getString(R.string.no_invoice_yet));
                            } else {
                                addHeader(getString(R.string.invoices));
                            }
                            // Results for an order are merged after the header row that addHeader
                            // just set.
                            activity.inventoryAdapter.items = activity.mergeItems(activity.inventoryAdapter.items, body.optJSONArray("result"));
                        } else {
                            // Without an order the result replaces every row.
                            activity.inventoryAdapter.setItems(body.optJSONArray("result"));
                        }
                        // A first load with more than 8 rows starts the next page at once; 9 rows
                        // trigger a second request. fetchInventory builds its payload before the
                        // loader row below is appended.
                        if(body.optJSONArray("result") != null && body.optJSONArray("result").length() > 8){
                            loadingMore = true;
                            fetchInventory(true);
                            activity.inventoryAdapter.items.put(activity.createLoaderItem());
                        }
                    }

                    // One refresh covers both the page and the fresh-load branches.
                    activity.inventoryAdapter.notifyDataSetChanged();
                }

            }
        });

    }

    /**
     * Acts only for page requests still flagged as loading. Merging with null rebuilds the list
     * with no new rows.
     */
    private void stopLoadingMore(boolean loadMore){
        if(loadMore && loadingMore){
            loadingMore = false;
            activity.inventoryAdapter.items = activity.mergeItems(activity.inventoryAdapter.items, null);
            activity.inventoryAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        activity.applyStatusBarColor(activity.colors.statusBarColor);
        activity.getToolbarHelper().setBackground(activity.colors.backgroundColor);
        activity.getToolbarHelper().tintMenu(menu, activity.colors.textColor);
        activity.applyStatusBarColor(activity.colors.statusBarColor);
        activity.getToolbar().setBackgroundColor(activity.colors.backgroundColor);
        // Orders of type "po" or "orderForm" get the order-detail title; everything else is titled
        // transactions.
        if(activity.order != null && (activity.order.optString("type").equals("po") || (activity.order.optString("type").equals("orderForm")))){
            activity.getToolbarHelper().setTitle(getContext().getString(R.string.order_detail));
        } else {
            activity.getToolbarHelper().setTitle(getContext().getString(R.string.transactions));
        }
        activity.getToolbarHelper().setNavigationIcon(ContextCompat.getDrawable(activity.getApplicationContext(), R.drawable.leftarrow));
        activity.getToolbar().setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.getSupportFragmentManager().popBackStack();
            }
        });

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is kept across view recreation, so the loaded rows and listeners survive
        // returning from the back stack without a new fetch.
        if(rootView == null) {
            rootView = inflater.inflate(R.layout.inventory_activity_fragment, null, false);
            initViews();
            readArguments();
            setupList();
            setupListeners();
            // The spinner is shown before the first fetch; every response path turns it off.
            swipeRefresh.setRefreshing(true);
            fetchInventory(false);
        } else {
            // Puts this list's action back into activity.currentAction, which fetchInventory reads
            // when choosing the order type.
            activity.currentAction = action;
        }
        return rootView;
    }
}
