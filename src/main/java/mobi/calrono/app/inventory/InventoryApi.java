/*
 * Declares the Retrofit endpoints for inventory screens. Each one POSTs a caller-built RequestBody
 * and returns the raw ResponseBody in an ApiCall, so callers parse the JSON themselves.
 * InventoryListFragment, for example, gets this interface from ApiClient and calls
 * fetchTransactions with a multipart form whose "bulkData" part carries a JSON payload.
 */
package mobi.calrono.app.inventory;

import mobi.calrono.app.network.ApiCall;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.http.Body;
import retrofit2.http.POST;

public interface InventoryApi {

    @POST("inventory/transactions/")
    ApiCall<ResponseBody> fetchTransactions(@Body RequestBody body);

    @POST("inventory/filters-meta/")
    ApiCall<ResponseBody> fetchFiltersMeta(@Body RequestBody body);

    @POST("inventory/consume/")
    ApiCall<ResponseBody> consumeItems(@Body RequestBody body);

    @POST("inventory/add/")
    ApiCall<ResponseBody> addItems(@Body RequestBody body);

    @POST("inventory/dashboard/")
    ApiCall<ResponseBody> fetchDashboard(@Body RequestBody body);

    @POST("inventory/po/")
    ApiCall<ResponseBody> fetchPurchaseOrders(@Body RequestBody body);

    @POST("inventory/order-form/")
    ApiCall<ResponseBody> fetchOrderForms(@Body RequestBody body);

    @POST("inventory/mobile/products/")
    ApiCall<ResponseBody> fetchProducts(@Body RequestBody body);

    @POST("inventory/mobile/offline-products/")
    ApiCall<ResponseBody> fetchOfflineProducts(@Body RequestBody body);
}
