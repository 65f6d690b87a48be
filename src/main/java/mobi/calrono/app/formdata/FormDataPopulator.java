/*
 * Walks a form's JSON values against a schema keyed by field name and adds multipart parts for
 * each leaf field through a PartWriter. Fields of type "repeating" or "travelReimbursement" hold
 * arrays of nested objects, and fields of type "composite" or "header" hold one nested object.
 * Both kinds are recursed with the same schema, builder and context. populate writes every leaf
 * that has a writer, while populateMedia writes only leaves whose type is "media".
 */
package mobi.calrono.app.formdata;

import android.content.Context;

import java.util.Iterator;

import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.json.JSONArray;
import org.json.JSONObject;

public class FormDataPopulator {

    /**
     * Adds parts for every leaf that has a writer. In PartWriterRegistry only the "media" type
     * maps to a non-null writer.
     */
    public static void populate(JSONObject formData, JSONObject appSchema, MultipartEntityBuilder builder,
                                Context context) {
        populateAll(formData, appSchema, builder, context);
    }

    /**
     * Runs the same traversal, but writes a leaf only when its schema type is "media".
     */
    public static void populateMedia(JSONObject formData, JSONObject appSchema, MultipartEntityBuilder builder,
                                     Context context) {
        populateMediaOnly(formData, appSchema, builder, context);
    }

    private static void populateAll(
            JSONObject formData,
            JSONObject appSchema,
            MultipartEntityBuilder builder,
            final Context context) {

        Iterator<String> keys = formData.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // The schema is looked up at its top level at every depth, so fields inside nested
            // objects need their own entries in the same flat schema object.
            JSONObject schemaValue = appSchema.optJSONObject(key);

		/* Skip if schema for value was not found */
            if (schemaValue == null) {
                continue;
            }

            Object value = formData.opt(key);

            // A schema entry without "type" gives "", which reaches the else branch; getWriter("")
            // returns null, so nothing is written for that field.
            String type = schemaValue.optString("type");

		/* Check if we have this type of object registered and populate */
            if ("repeating".equals(type) || "travelReimbursement".equals(type)) {

                // The cast requires a repeating field's value to be a JSONArray, or a
                // ClassCastException is thrown; each element is expected to be a JSONObject.
                JSONArray array = (JSONArray) value;

                int size = array.length();
                for (int i = 0; i < size; i++) {
                    JSONObject obj = array.optJSONObject(i);

                    populateAll(obj, appSchema, builder, context);
                }

            } else if ("composite".equals(type) || "header".equals(type)) {
                // Likewise, a composite or header value must be a single JSONObject.
                JSONObject obj = (JSONObject) value;
                populateAll(obj, appSchema, builder, context);

            } else {

                // Types without a registered writer are silently skipped.
                PartWriter writer = PartWriterRegistry.getWriter(type);

                if (writer != null) {
                    writer.writeParts(builder, value, context);
                }

            }

        }
    }

    private static void populateMediaOnly(
            JSONObject formData,
            JSONObject appSchema,
            MultipartEntityBuilder builder,
            final Context context) {

        Iterator<String> keys = formData.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            JSONObject schemaValue = appSchema.optJSONObject(key);

		/* Skip if schema for value was not found */
            if (schemaValue == null) {
                continue;
            }

            Object value = formData.opt(key);

            String type = schemaValue.optString("type");

		/* Check if we have this type of object registered and populate */
            if ("repeating".equals(type) || "travelReimbursement".equals(type)) {

                JSONArray array = (JSONArray) value;

                int size = array.length();
                for (int i = 0; i < size; i++) {
                    JSONObject obj = array.optJSONObject(i);

                    populateMediaOnly(obj, appSchema, builder, context);
                }

            } else if ("composite".equals(type) || "header".equals(type)) {
                JSONObject obj = (JSONObject) value;
                populateMediaOnly(obj, appSchema, builder, context);

            } else {
                // This check compares the same type read above; it keeps writers for other types
                // out of the media-only pass.
                if (schemaValue.optString("type").equals("media")) {
                    PartWriter writer = PartWriterRegistry.getWriter(type);

                    if (writer != null) {
                        writer.writeParts(builder, value, context);
                    }
                }

            }


        }
    }

}
