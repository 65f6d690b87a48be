/*
 * Presents a quote section as a ResponseModel of type "quote", using Gson to read the quote from
 * the first element of the given JSON array.
 */
package mobi.calrono.app.myday.data.pojo

import com.google.gson.Gson
import com.google.gson.JsonArray

class QuoteModel(jsonArray: JsonArray, private val name: String) :
    ResponseModel() {
    var quote: Quote? = null
        private set

    override fun getName(): String {
        return name
    }

    /**
     * The count is fixed at one, even when the array was empty and quote stayed null.
     */
    override fun getCount(): Int {
        return 1
    }

    override fun getType(): String {
        return "quote"
    }

    inner class Quote {
        var by: String? = null
            private set
        var text: String? = null
            private set
    }

    init {
        // With an empty array, quote stays null, and only the first element is ever read.
        if (jsonArray.size() != 0) {
            quote = Gson()
                .fromJson(
                    jsonArray.get(0),
                    Quote::class.java
                )
        }
    }
}
