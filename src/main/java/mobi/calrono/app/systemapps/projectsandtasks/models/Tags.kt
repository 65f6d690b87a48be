package mobi.calrono.app.systemapps.projectsandtasks.models

import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties

/**
 * A tag document of the account's tags/ collection. The document id is the tag id.
 */
@IgnoreExtraProperties
class Tags {
    @DocumentId
    private var documentId: String? = null
    private var name: String? = null

    fun getDocumentId(): String? = documentId

    fun getName(): String? = name
}
