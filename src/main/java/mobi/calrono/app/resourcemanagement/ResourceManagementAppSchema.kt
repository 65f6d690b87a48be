package mobi.calrono.app.resourcemanagement

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.Gson
import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import mobi.calrono.app.resourcemanagement.ui.model.AnyToStringGsonAdapter

/**
 * The booking settings of a resource management field, read with Gson from its schema JSON. A
 * value source of type "field" holds a field definition as JSON in value until it is resolved.
 */
class ResourceManagementAppSchema(
    var defaultViewType: String? = null,
    var field: ValueSource? = null,
    var slot: ValueSource? = null,
    var dateMode: ValueSource = ValueSource(),
    var slotConfig: SlotConfig? = null,
    var timeSlotAvailability: TimeSlotAvailability? = null,
    var hasDateValidation: Boolean = false,
    var dateValidation: Map<String, Any?>? = null,
    @SerializedName("showTimeSlot") var showTimeSlots: Boolean? = null
) : Parcelable {

    class ValueSource(
        var type: String? = null,
        @JsonAdapter(AnyToStringGsonAdapter::class) var value: String? = null
    )

    class SlotConfig(
        var duration: Int? = null,
        var format: String? = null
    )

    class TimeSlotAvailability(
        var type: String? = null,
        var from: String? = null,
        var to: String? = null
    )

    // The schema travels in a Parcel as its JSON text.
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(Gson().toJson(this))
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<ResourceManagementAppSchema> {
        override fun createFromParcel(parcel: Parcel): ResourceManagementAppSchema =
            Gson().fromJson(parcel.readString(), ResourceManagementAppSchema::class.java)

        override fun newArray(size: Int): Array<ResourceManagementAppSchema?> = arrayOfNulls(size)
    }
}
