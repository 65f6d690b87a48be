/*
 * Gson deserializer that turns a date-time string in the pattern day-month-year
 * hours:minutes:seconds into epoch milliseconds. The string is read in the device's default time
 * zone. A missing or JSON-null element, or text that fails to parse, yields null instead of
 * throwing.
 */
package mobi.calrono.app.email.models;

import android.util.Log;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class ThreadMessageGsonAdapter implements JsonDeserializer<Long> {

    @Override
    public Long deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {

        if (json == null || json.isJsonNull())
            return null;
        else {
            // A new formatter is built on each call because SimpleDateFormat is not thread-safe to
            // share; Locale.US keeps parsing independent of the device language.
            final SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US);
            try {
                Date d = sdf.parse(json.getAsString());

                Log.v("--logdate--", d.getTime() + "   " + sdf.format(sdf.parse(json.getAsString())));

                return d.getTime();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        return null;
    }
}
