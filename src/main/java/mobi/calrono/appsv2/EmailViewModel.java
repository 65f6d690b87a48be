/*
 * Supplies a paged list of CustomerEmail for an email screen and keeps the local cache filled from
 * the server. pagedEmails is a switchMap over searchQuery. A search term builds a server-backed
 * list from CustomerEmailDataSourceFactory; no term builds a Room-backed list whose boundary
 * callback calls fetchEmails. fetchEmails posts the filter as a multipart form, writes successful
 * results into the cache in the background and remembers next_offset for the following page. Every
 * outcome handled here ends by posting "loaded" to networkState. setSearch changes the query and
 * restarts paging from the first page.
 */
package mobi.calrono.appsv2;

import android.widget.Toast;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;
import androidx.lifecycle.ViewModel;
import androidx.paging.LivePagedListBuilder;
import androidx.paging.PagedList;

import androidx.paging.ItemKeyedDataSource;

import java.io.IOException;

import mobi.calrono.app.CalronoApplication;
import mobi.calrono.app.email.EmailCacheSaver;
import mobi.calrono.app.email.models.CustomerEmail;
import mobi.calrono.app.feedsV2.EmailSearchParams;
import mobi.calrono.app.feedsV2.models.GroupModel;
import mobi.calrono.app.helpers.JsonUtils;
import mobi.calrono.app.room.CalronoDBTools;
import mobi.calrono.app.util.AsyncCallback;
import mobi.calrono.app.util.CalronoAsyncCall;
import mobi.calrono.app.network.ApiCallback;
import mobi.calrono.app.network.ApiClient;
import mobi.calrono.app.network.ApiService;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

public class EmailViewModel extends ViewModel {
    public LiveData<PagedList<CustomerEmail>> pagedEmails;
    MutableLiveData<String> networkState = new MutableLiveData<>();
    MutableLiveData<Boolean> hasResults = new MutableLiveData<>();
    boolean searching = false;
    /**
     * -1 means no offset is known, so the request asks for the first page. Otherwise this holds
     * the server's last next_offset.
     */
    private int nextOffset = -1;
    EmailSearchParams filter;
    LiveData<ItemKeyedDataSource<String, GroupModel>> groupSource = new MutableLiveData<>();

    public MutableLiveData<String> searchQuery = new MutableLiveData<>();

    public EmailViewModel(EmailSearchParams filter) {
        this.filter = filter;

        // bindSearch runs here so that pagedEmails exists before any observer reads it. It emits
        // nothing until searchQuery gets its first value.
        this.bindSearch();
    }

    /**
     * Pages hold 10 items and the first load asks for 20. Placeholders are off, so the list grows
     * only as rows actually load.
     */
    private PagedList.Config buildPagingConfig() {
        return new PagedList.Config.Builder()
                .setPageSize(10)
                .setInitialLoadSizeHint(20)
                .setEnablePlaceholders(false)
                .build();
    }

    private JSONObject buildRequestBody() {
        JSONObject body = new JSONObject();

        if (this.filter.getSearchKey() != null)
            JsonUtils.put(body, "search_key", this.filter.getSearchKey());

        // Multi-app filters send the whole app_ids array. A single-app filter sends app_code and
        // report_id instead, plus the first entry of app_ids as app_id when the array has one.
        if (this.filter.isMultiApp()) {
            JsonUtils.put(body, "app_ids", this.filter.getAppIds());
        } else {
            JsonUtils.put(body, "app_code", this.filter.getAppCode());
            JsonUtils.put(body, "report_id", this.filter.getReportId());

            JSONArray ids = this.filter.getAppIds();
            if (ids != null && ids.length() > 0) {
                JsonUtils.put(body, "app_id", ids.optString(0));
            }
        }

        return body;
    }

    private LiveData createDataSource(String search) {
        // Null, empty and "%%" all mean no search and fall through to the cached list. Any other
        // term pages directly from the server.
        if (search != null && !search.equals("") && !search.equals("%%")) {
            this.searching = true;

            return new LivePagedListBuilder<>(
                    new CustomerEmailDataSourceFactory(this.filter, this.networkState, this.hasResults),
                    buildPagingConfig()
            ).build();
        }

        this.searching = false;

        return createSource();
    }

    private void bindSearch() {
        // switchMap drops the previous list whenever searchQuery changes, so only the newest
        // query's list is observed.
        this.pagedEmails = Transformations.switchMap(this.searchQuery, this::createDataSource);
    }

    void fetchEmails(boolean loadCache) {
        JSONObject body = buildRequestBody();

        // A cache-loading fetch starts again from the first page, so any saved offset is
        // discarded.
        if (loadCache) {
            this.nextOffset = -1;
        }

        // Example: after a response with next_offset 40, the next fetch sends offset 40. optInt
        // returns 0 when next_offset is missing, so the request after that sends offset 0.
        if (this.nextOffset != -1) JsonUtils.put(body, "offset", this.nextOffset);

        MultipartBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("bulkData", body.toString())
                .build();

        ApiClient.getInstance(CalronoApplication.getInstance().getApplicationContext())
                .create(ApiService.class)
                .getEmails(requestBody)
                .enqueue(new ApiCallback<ResponseBody>() {
                    @Override
                    public void onNetworkError(IOException e) {
                        getNetworkState().postValue("loaded");
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        getNetworkState().postValue("loaded");
                    }

                    @Override
                    public void onError(String message) {
                        getNetworkState().postValue("loaded");

                        Toast.makeText(CalronoApplication.getInstance().getApplicationContext(), message, Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onSuccess(ResponseBody body) {
                        JSONObject response;

                        try {
                            // A body that cannot be read or parsed becomes an empty object. That
                            // object fails the success check below, so the toast shows an empty
                            // error string.
                            response = JsonUtils.parse(body.string());
                        } catch (Exception e) {
                            response = new JSONObject();
                        }

                        if (response.optBoolean("success")) {
                            EmailCacheSaver cacheSaver = new EmailCacheSaver(CalronoApplication.getInstance().getApplicationContext());
                            nextOffset = response.optInt("next_offset");

                            // First-page loads for a single app store the whole response under the
                            // account and report ids. Other successful loads store only the result
                            // array, and only when it has entries.
                            if (loadCache && !filter.isMultiApp()) {
                                // response is assigned in both the try and the catch, so the inner
                                // class cannot capture it. This single-assignment copy can be
                                // captured.
                                JSONObject responseCopy = response;

                                // "loaded" is posted from the callbacks only after the cache write
                                // returns, so observers see it after the rows are written.
                                new CalronoAsyncCall().executeInBackground(new AsyncCallback<Boolean, Void>() {
                                    @Override
                                    public Boolean doInBackground(Void... params) {
                                        cacheSaver.cacheResponse(filter.getAccountId(), filter.getReportId(), responseCopy);
                                        return true;
                                    }

                                    @Override
                                    public void onError(Throwable mException) {
                                        getNetworkState().postValue("loaded");
                                    }

                                    @Override
                                    public void onResult(Boolean aBoolean) {
                                        getNetworkState().postValue("loaded");
                                    }
                                }, new Void[0]);
                            } else if (response.optJSONArray("result") != null && response.optJSONArray("result").length() > 0) {
                                JSONObject responseCopy = response;

                                new CalronoAsyncCall().executeInBackground(new AsyncCallback<Boolean, Void>() {
                                    @Override
                                    public Boolean doInBackground(Void... params) {
                                        cacheSaver.cacheResults(responseCopy.optJSONArray("result"));
                                        return true;
                                    }

                                    @Override
                                    public void onError(Throwable mException) {
                                        getNetworkState().postValue("loaded");
                                    }

                                    @Override
                                    public void onResult(Boolean aBoolean) {
                                        getNetworkState().postValue("loaded");
                                    }
                                }, new Void[0]);
                            } else {
                                // A successful response with no results still ends the loading
                                // state.
                                getNetworkState().postValue("loaded");
                            }
                        } else {
                            Toast.makeText(CalronoApplication.getInstance().getApplicationContext(), response.optString("error"), Toast.LENGTH_LONG).show();

                            getNetworkState().postValue("loaded");
                        }
                    }
                });
    }

    public LiveData<PagedList<CustomerEmail>> getPagedEmails() {
        return pagedEmails;
    }

    public MutableLiveData<String> getNetworkState() {
        return networkState;
    }

    public void setSearch(String search) {
        // The filter key is set before searchQuery changes, so a list built for the new query
        // reads the new key. setValue must be called on the main thread. Resetting nextOffset
        // makes the next fetch start at the first page.
        this.filter.setSearchKey(search);
        this.searchQuery.setValue(search);
        this.nextOffset = -1;
    }

    public LiveData<PagedList<CustomerEmail>> createSource() {
        // Both branches page from Room. Multi-app reads by account and app id list; single-app
        // reads by account and report id.
        if (this.filter.isMultiApp()) {
            return new LivePagedListBuilder<>(
                    CalronoDBTools
                            .getInstance(CalronoApplication.getInstance().getApplicationContext())
                            .emailDao()
                            .getInboxPageByApps(this.filter.getAccountId(), JsonUtils.toStringList(this.filter.getAppIds())),
                    buildPagingConfig()
            ).setBoundaryCallback(new PagedList.BoundaryCallback() {
                @Override
                public void onItemAtEndLoaded(Object itemAtEnd) {
                    super.onItemAtEndLoaded(itemAtEnd);

                    // Reaching the end of the cached rows asks the server for the next page, using
                    // the saved offset.
                    fetchEmails(false);
                }

                @Override
                public void onItemAtFrontLoaded(Object itemAtFront) {
                    super.onItemAtFrontLoaded(itemAtFront);
                }

                @Override
                public void onZeroItemsLoaded() {
                    super.onZeroItemsLoaded();

                    // An empty cache triggers a fetch from the first page.
                    fetchEmails(true);
                }
            }).build();
        } else {
            return new LivePagedListBuilder<>(
                    CalronoDBTools
                            .getInstance(CalronoApplication.getInstance().getApplicationContext())
                            .emailDao()
                            .getInboxPage(this.filter.getAccountId(), this.filter.getReportId()),
                    buildPagingConfig()
            ).setBoundaryCallback(new PagedList.BoundaryCallback() {
                @Override
                public void onItemAtEndLoaded(Object itemAtEnd) {
                    super.onItemAtEndLoaded(itemAtEnd);

                    fetchEmails(false);
                }

                @Override
                public void onItemAtFrontLoaded(Object itemAtFront) {
                    super.onItemAtFrontLoaded(itemAtFront);
                }

                @Override
                public void onZeroItemsLoaded() {
                    // Unlike the multi-app branch, an empty table here does not start a fetch.
                    super.onZeroItemsLoaded();
                }
            }).build();
        }
    }
}
