/*
 * Works out a due date from the DUE_DATE section of a config object, whose source is either
 * "hardCoded" or "field". A hard-coded source adds a default number of hours to the current time.
 * A field source resolves a field's value against the given nodes and parses it as a date. Any
 * other source gives null.
 */
package mobi.calrono.appsv2;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import mobi.calrono.app.helpers.ApiConfig;

import org.json.JSONObject;

public class DueDateResolver {
    JSONObject config;
    DueDateResolver(JSONObject config){
        this.config = config;
    }
    private Date computeFieldDate(List<Object> fieldStack, JSONObject nodes){
        Date final_date = null;
       JSONObject dueDateFieldMonitor =  this.config.optJSONObject(ApiConfig.DUE_DATE);
        FieldValueResolver f = new FieldValueResolver("field_copy", fieldStack);

        // A null or blank resolved value yields null without any parse attempt.
        Object val = f.resolve(dueDateFieldMonitor.optJSONObject("value"), nodes);
        if(val!=null && !val.toString().trim().equals("")){
           String type = dueDateFieldMonitor.optJSONObject("value").optString("type");
            final_date = parseDate(type, val.toString());

        } else return null;

        return final_date;
    }
    private Date parseDate(String type, String val){
        String formatString = "dd-MM-yyyy";

        // Date-only values are moved to the last minute of their day: parsing gives 00:00, and
        // adding 1439 minutes (23 h 59 min) gives 23:59 of the same day. "dateTime" values keep
        // the parsed time.
        boolean isEndOfDate = true;
        if(type.equals("dateTime")) {
            formatString = "dd-MM-yyyy HH:mm:ss";
            isEndOfDate = false;
        }
        SimpleDateFormat dateFormat = new SimpleDateFormat(formatString, Locale.US);
        Date parsedDate = null;
        try {
            parsedDate = dateFormat.parse(val);
            if(isEndOfDate){
             Calendar c = Calendar.getInstance();
                c.setTime(parsedDate);
                c.add(Calendar.MINUTE, 1439);
                parsedDate = c.getTime();
            }

        } catch (ParseException e) {
            // An unparseable value is only logged, and null is returned.
            e.printStackTrace();
        }
        return parsedDate;
    }
    public Date resolveDueDate(List<Object> fieldStack, JSONObject nodes){
        if(isHardCodedSource()) return  defaultDate();
        if(isFieldSource()) return computeFieldDate(fieldStack, nodes);
        return null;
    }
    public String getRequiredMessage(){
        return this.config.optJSONObject(ApiConfig.DUE_DATE).optJSONObject("value").optString("lbl") + " is required for due date";
    }
    public Date defaultDate(){
        JSONObject dueDate = this.config.optJSONObject(ApiConfig.DUE_DATE);
        // -1 doubles as the missing marker, so a stored -1 is treated like no default. The value
        // is in hours: 1.5 becomes 90 minutes after now, and fractions of a minute are cut off by
        // the int cast.
        if(dueDate.optDouble("defaultValue", -1) != -1){
            Calendar c = Calendar.getInstance();
            c.add(Calendar.MINUTE, (int)(dueDate.optDouble("defaultValue", -1)*60));
            return c.getTime();
        }
        return null;
    }
    public boolean isFieldSource(){

        if(this.config.optJSONObject(ApiConfig.DUE_DATE).optString(ApiConfig.DUE_DATE_SOURCE).equals("field")) return true;
        return false;
    }
    public boolean isHardCodedSource(){

        if(this.config.optJSONObject(ApiConfig.DUE_DATE).optString(ApiConfig.DUE_DATE_SOURCE).equals("hardCoded")) return true;
        return false;
    }


}
