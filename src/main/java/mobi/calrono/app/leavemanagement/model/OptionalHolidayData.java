/*
 * Gson-mapped model of a holiday profile. It holds a list of holidays, each with a name, from and
 * to dates kept as raw strings, and a list of types that can mark the holiday as optional.
 */
package mobi.calrono.app.leavemanagement.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * A holiday profile as cached under "holidayProfiles_": its holidays with their types.
 */
public class OptionalHolidayData {

  @SerializedName("holidays")
  public List<Holiday> holidays = new ArrayList<>();

  public static class Holiday {
    @SerializedName("name")
    private String name;
    @SerializedName("from_date")
    private String fromDate;
    @SerializedName("to_date")
    private String toDate;
    @SerializedName("type")
    private List<Type> type = new ArrayList<>();

    public String getName() {
      return name;
    }

    public String getFromDate() {
      return fromDate;
    }

    public String getToDate() {
      return toDate;
    }

    /**
     * A "type" of null in the JSON leaves the field null, so the getter then returns a new empty
     * list. Adding to that list does not change the holiday.
     */
    public List<Type> getType() {
      return type != null ? type : new ArrayList<>();
    }
  }

  public static class Type {
    @SerializedName("_id")
    private String id;
    @SerializedName("name")
    private String name;
    @SerializedName("is_optional_holiday")
    private boolean optionalHoliday;

    public String getId() {
      return id;
    }

    public String getName() {
      return name;
    }

    public boolean isOptionalHoliday() {
      return optionalHoliday;
    }
  }
}
