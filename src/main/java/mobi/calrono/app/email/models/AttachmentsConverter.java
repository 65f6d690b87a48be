/*
 * Converts in both directions between a JSON array string and an ArrayList of Attachments using
 * Gson. A null input in either direction returns null and never reaches Gson.
 */
package mobi.calrono.app.email.models;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class AttachmentsConverter {
    public ArrayList<Attachments> jsonToAttachments(String attachments) {
        if (attachments == null) {
            return (null);
        }


        Gson gson = new Gson();
        // The anonymous TypeToken subclass keeps the element type at runtime, so Gson builds
        // Attachments objects rather than generic maps.
        Type listType = new TypeToken<ArrayList<Attachments>>() {}.getType();

        return gson.fromJson(attachments, listType);
    }

    public String attachmentsToJson(ArrayList<Attachments> attachments) {
        if (attachments == null) {
            return (null);
        }

        Gson gson = new Gson();
        Type listType = new TypeToken<ArrayList<Attachments>>() {
        }.getType();
        return gson.toJson(attachments, listType);
    }
}
