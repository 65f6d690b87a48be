/*
 * Pages profile images for a paging list. Each load posts a multipart form whose single "bulkData"
 * field is a JSON object built from seqId and the request's id and type, and sends it to the feeds
 * API's profile-image call. On success it flattens each returned post into one entry per image,
 * parses those into ImageModel objects and hands them to the paging callback. seqId is shared
 * between loads: it starts from setSeqId and is moved after each non-empty page, so the next
 * loadAfter continues from there. Only forward paging happens; loadBefore never delivers anything.
 */
package mobi.calrono.app.feedsV2

import androidx.paging.ItemKeyedDataSource

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken

import java.io.IOException

import mobi.calrono.app.CalronoApplication
import mobi.calrono.app.feedsV2.models.ImageModel
import mobi.calrono.app.network.ApiClient
import mobi.calrono.app.network.ApiCallback

import okhttp3.MultipartBody

class ImageDataSource : ItemKeyedDataSource<String, ImageModel>() {
    /**
     * Cursor sent as "seq_id"; fetchPage overwrites it after every non-empty page.
     */
    private var seqId: String = ""
    /**
     * If never set, "_id" and "type" are added as JSON null, because Gson's addProperty stores a
     * null string as JsonNull.
     */
    private var method: FeedsRequest? = null

    fun setSeqId(seqId: String) {
        this.seqId = seqId
    }

    fun setMethod(method: FeedsRequest) {
        this.method = method
    }

    override fun loadInitial(params: ItemKeyedDataSource.LoadInitialParams<String>, callback: ItemKeyedDataSource.LoadInitialCallback<ImageModel>) {
        // params (requested key and size) are ignored; page size is whatever the server returns.
        fetchPage(initial = true,callback, null)
    }

    override fun loadAfter(params: ItemKeyedDataSource.LoadParams<String>, callback: ItemKeyedDataSource.LoadCallback<ImageModel>) {
        fetchPage(initial = false, null, callback)
    }

    private fun fetchPage(
        initial:Boolean,
        initialCallback: ItemKeyedDataSource.LoadInitialCallback<ImageModel>?,
        callback:ItemKeyedDataSource.LoadCallback<ImageModel>?) {
        val bulkData = JsonObject()
        bulkData.addProperty("seq_id", seqId)
        bulkData.addProperty("_id", method?.getId())
        bulkData.addProperty("type", method?.getType())

        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("bulkData", bulkData.toString()).build()
        ApiClient.getInstance(CalronoApplication.getInstance().applicationContext).create(FeedsApi::class.java)
            .fetchProfileImages(body)
            .enqueue(object : ApiCallback<JsonElement> {
                override fun onIOException(e: IOException) {
                }

                override fun onThrowable(t: Throwable) {
                }
                override fun onErrorMessage(errorMessage: String) {
                }

                override fun onSuccess(response: JsonElement) {
                    if (response.asJsonObject != null) {
                        // A missing "success" field throws here rather than being read as false.
                        if (response.asJsonObject.get("success").asBoolean) {
                            val images= response.asJsonObject.getAsJsonArray("result")

                            val newImages =
                                extractImages(images)

                            val results : MutableList<ImageModel>? =
                                Gson().fromJson(
                                    newImages,
                                    object : TypeToken<List<ImageModel?>?>() {}.type
                                )
                            // An empty or unparsable page calls neither callback and leaves seqId
                            // unchanged.
                            if (results?.isNotEmpty() == true) {
                                // extractImages copies the post's _id into every image's seq_id,
                                // so if the last entry came from post "p9" the next request sends
                                // seq_id "p9".
                                seqId = results[results.size-1].seq_id

                                if(!initial)
                                    callback?.onResult(results)
                                else{
                                    initialCallback?.onResult(results)
                                }
                            }
                        }
                    }
                }
            })
    }


    // Flattens each post into one entry per image, carrying the post's pic_color and its _id as seq_id.
    fun extractImages(resp: JsonArray): JsonArray {
        val newImages = JsonArray()
        // A post missing "images", "pic_color" or "_id" throws and ends the whole loop, so earlier
        // entries are kept and later posts are dropped; e.g. posts A (2 images), B (no pic_color),
        // C give A's two entries only.
        try {
            for (images in resp) {
                for (i in 0 until images.asJsonObject.getAsJsonArray("images").size()) {
                    val jsonObject = JsonObject()
                        jsonObject.addProperty("image", images.asJsonObject.getAsJsonArray("images").get(i).asString)
                    jsonObject.addProperty("pic_color", images.asJsonObject.get("pic_color").asString)
                    jsonObject.addProperty("seq_id", images.asJsonObject.get("_id").asString)
                    newImages.add(jsonObject)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return newImages
    }

    override fun loadBefore(params: ItemKeyedDataSource.LoadParams<String>, callback: ItemKeyedDataSource.LoadCallback<ImageModel>) {
    }

    /**
     * Every image of one post shares that post's id as its key.
     */
    override fun getKey(item: ImageModel): String {
        return item.seq_id ?: ""
    }
}
