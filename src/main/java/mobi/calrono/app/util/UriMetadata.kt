/*
 * Looks up a content URI's display name and size in bytes through the context's content resolver.
 * It returns null when the query gives no cursor or no rows.
 */
package mobi.calrono.app.util

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns

class UriMetadataReader {

    companion object {

        /**
         * Returns Pair<displayName, sizeBytes> for the given URI or null if not found.
         */
        @JvmStatic
        fun getNameAndSize(context: Context, uri: Uri): Pair<String, Long>? {
            val resolver = context.contentResolver
            // A null projection asks for all columns, and the two openable columns are then picked
            // by name.
            val cursor = resolver.query(
                uri,
                null,
                null,
                null,
                null
            )
            // use closes the cursor on every exit, including the early return.
            cursor?.use {
                if (it.moveToFirst()) {
                    val nameIndex = it.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    val sizeIndex = it.getColumnIndex(OpenableColumns.SIZE)
                    val name = it.getString(nameIndex)
                    val size = it.getLong(sizeIndex)
                    return Pair(name, size)
                }
            }
            return null
        }
    }
}
