/*
 * Gson adapter that holds a time as epoch milliseconds in Java and as "dd-MM-yyyy HH:mm:ss" text
 * in JSON. Both directions use the device's default time zone, so one string gives different
 * millisecond values on devices set to different zones.
 */
package mobi.calrono.app.feedsV2.models;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateConverter implements JsonDeserializer<Long>, JsonSerializer<Long> {


    @Override
    public Long deserialize(JsonElement json, Type typeOfT,
                             JsonDeserializationContext context) {
        String date = json.getAsString();
        if(date == null)
            return null;
        // Each call makes a new formatter because SimpleDateFormat keeps mutable state and must
        // not be shared across threads.
        SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US);
        try {
            Date dateTime = formatter.parse(date);
            if(dateTime!=null) {
                return dateTime.getTime();
            } return null;
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public JsonElement serialize(Long src, Type typeOfSrc,
                                  JsonSerializationContext context) {

        if(src == null)
            return null;

        SimpleDateFormat formater = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US);
        String stringDateFormat = formater.format(new Date(src));
        return new JsonPrimitive(stringDateFormat);
    }

}
