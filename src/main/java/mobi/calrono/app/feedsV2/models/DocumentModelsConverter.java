/*
 * Converts a list of DocumentModel to Gson JSON text and back; a null input gives null in both
 * directions.
 */
package mobi.calrono.app.feedsV2.models;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

public class DocumentModelsConverter {
    public List<DocumentModel> fromDocList(String docList) {
        if (docList == null) {
            return (null);
        }
        Gson gson = new Gson();
        // The TypeToken gives Gson the element type DocumentModel, which a plain List class would
        // lose to erasure.
        Type type = new TypeToken<List<DocumentModel>>() {
        }.getType();
        List<DocumentModel> docLists = gson.fromJson(docList, type);
        return docLists;
    }

    public String toDocList(List<DocumentModel> docList) {
        if (docList == null) {
            return (null);
        }
        Gson gson = new Gson();
        Type type = new TypeToken<List<DocumentModel>>() {
        }.getType();

        String json = gson.toJson(docList, type);
        return json;
    }
}
