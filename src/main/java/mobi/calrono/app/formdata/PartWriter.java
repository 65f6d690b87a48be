package mobi.calrono.app.formdata;

import android.content.Context;

import org.apache.http.entity.mime.MultipartEntityBuilder;

/**
 * Turns one form value into multipart parts. PartWriterRegistry looks up an instance by schema
 * type.
 */
public abstract class PartWriter {
    /**
     * Adds the parts for a form value to the multipart builder.
     */
    abstract void writeParts(MultipartEntityBuilder builder, Object value,
                             Context context);
}
