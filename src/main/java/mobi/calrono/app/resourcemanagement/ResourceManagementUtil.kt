/*
 * Builds the JSON payloads for resource bookings and converts between UTC strings in the
 * "dd-MM-yyyy HH:mm:ss" pattern and device-local dates and times. buildBookingDatesPayload turns a
 * chosen date and start times into UTC booking_dates plus a single-key service_duration object.
 * buildBookingRequest later reads that object back and lays out bookings through
 * buildSingleBookings or buildMultiBookings. Both of those call mergeResourceMapping, which edits
 * the caller's JSONObjects in place. The parse and format helpers do the reverse conversion from
 * UTC to the system zone for display.
 */
package mobi.calrono.app.resourcemanagement

import com.google.gson.Gson
import mobi.calrono.app.resourcemanagement.ui.model.ResourceItemResponse
import org.json.JSONArray
import org.json.JSONObject
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

class ResourceManagementUtil {
    companion object {
        /**
         * Produces one booking entry whose resources array takes the first item of each non-null
         * group, merged with the resource at the same index. Null groups are skipped, but indices
         * still line up with resources. Each non-null group must be non-empty. The slots come only
         * from the first non-null group, so every resource shares them.
         */
        private fun buildMultiBookings(bookings: List<List<JSONObject>?>, resources: List<JSONObject>): JSONArray {
            val bookingsArray = JSONArray()
            // Stays an empty array when every group is null.
            var commonSlots = JSONArray()
            var slotsExtracted = false
            val bookingConfig = JSONObject()
            val resourceArray = JSONArray()

            bookings.forEachIndexed { index, selected ->
                selected?.let {
                    if (!slotsExtracted) {
                        // This must run before mergeResourceMapping below, because that call
                        // removes "slots" from this same object.
                        commonSlots = selected[0].optJSONArray("slots")
                        slotsExtracted = true
                    }

                    val updatedResource = mergeResourceMapping(selected[0], resources[index])
                    resourceArray.put(updatedResource)
                }
            }

            bookingConfig.put("resources", resourceArray)
            bookingConfig.put("slots", commonSlots)
            bookingsArray.put(bookingConfig)

            return bookingsArray
        }
        /**
         * Only the first group and the first resource are used. The result has one entry per
         * selected item, each with its own slots and a one-element resources array. A null first
         * group gives an empty array.
         */
        private fun buildSingleBookings(bookings: List<List<JSONObject>?>, resources: List<JSONObject>): JSONArray {
            val bookingsArray = JSONArray()

            val selectedResources = bookings[0]
            val resource = resources[0]

            selectedResources?.forEach { selected ->
                val bookingEntry = JSONObject()

                // Read before the merge, which strips "slots" from selected. The array object
                // itself stays in bookingEntry after that removal.
                bookingEntry.put("slots", selected.optJSONArray("slots"))

                val resourceArray = JSONArray()
                val updatedResource = mergeResourceMapping(selected, resource)
                resourceArray.put(updatedResource)

                bookingEntry.put("resources", resourceArray)

                bookingsArray.put(bookingEntry)
            }

            return bookingsArray
        }

        /**
         * The date and time are taken as system-zone local and shifted to UTC, and "to" is "from"
         * plus the duration. For example, in UTC+2, 10:00 with 30 and "minute" gives from 08:00:00
         * and to 08:30:00.
         */
        private fun buildSlotRange(date: LocalDate, time: LocalTime, duration: Long, unit: String): JSONObject {
            val startDateTime = LocalDateTime.of(date, time)
                .atZone(ZoneId.systemDefault())
                .withZoneSameInstant(ZoneOffset.UTC)
                .toLocalDateTime()

            val formatter = DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm:ss")
            val fromStr = formatter.format(startDateTime)
            val toStr = formatter.format(addDuration(startDateTime, duration, unit))

            return JSONObject().apply {
                put("from", fromStr)
                put("to", toStr)
            }
        }

        /**
         * Both ends use the same date, so a closeTime earlier than openTime yields a "to" before
         * "from".
         */
        private fun buildAllDayRange(date: LocalDate, startTime: LocalTime, endTime: LocalTime): JSONObject {
            val formatter = DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm:ss")
            return JSONObject().apply {
                put(
                    "from", formatter.format(
                        LocalDateTime.of(date, startTime)
                            .atZone(ZoneId.systemDefault())
                            .withZoneSameInstant(ZoneOffset.UTC)
                            .toLocalDateTime()
                    )
                )
                put(
                    "to", formatter.format(
                        LocalDateTime.of(date, endTime)
                            .atZone(ZoneId.systemDefault())
                            .withZoneSameInstant(ZoneOffset.UTC)
                            .toLocalDateTime()
                    )
                )
            }
        }

        /**
         * Any unit other than "hour" or "minute", including an empty string, is counted in
         * seconds.
         */
        private fun addDuration(time: LocalDateTime, duration: Long, unit: String): LocalDateTime {
            return when (unit) {
                "hour" -> time.plusHours(duration)
                "minute" -> time.plusMinutes(duration)
                else -> time.plusSeconds(duration)
            }
        }
        /**
         * Mutates and returns the same resource object. The mapping must contain a "type" object,
         * otherwise the chained optString calls throw.
         */
        private fun mergeResourceMapping(resource: JSONObject, mapping: JSONObject): JSONObject {
            resource.remove("slots")
            resource.put("mapping_id", mapping.optString("_id"))
            resource.put("nodeId", mapping.optJSONObject("type")
                .optString("node_id"))
            resource.put("title", mapping.optString("lbl"))
            resource.put("type_id", mapping.optJSONObject("type")
                .optString("_id"))
            return resource
        }
        /**
         * Works on a copy, so the input list is unchanged. It drops every resource whose id equals
         * an "_id" in any of the first selectedCount groups. selectedCount must not exceed
         * selected.size.
         */
        fun removeSelectedResources(resources: List<ResourceItemResponse.ResourceResult>, selected: List<List<JSONObject>?>, selectedCount: Int):  List<ResourceItemResponse.ResourceResult> {
            val updatedResources = ArrayList(resources)

            if (selectedCount != 0) {
                val iterator = updatedResources.iterator()

                while (iterator.hasNext()) {
                    val original = iterator.next()

                    for (i in 0 until selectedCount) {
                        val shouldRemove = selected[i]
                            ?.any { item -> item.optString("_id") == original.id }
                            ?: false

                        if (shouldRemove) {
                            iterator.remove()
                        }
                    }
                }
            }

            return updatedResources
        }
        /**
         * Writes report, an optional reportId and conditions into bookingConfig. The returned
         * report is the same instance stored there, so later edits to it show up in bookingConfig.
         */
        fun buildBookingCondition(bookingConfig: JSONObject,
                        resource: JSONObject,
                        filledFields: List<JSONObject>,
                        reportResult: JSONObject,
                        dateMappingId: String
        ): JSONObject {
            val report = JSONObject()
            val nodes = JSONArray()
            if (filledFields.isNotEmpty()){
                // Only the most recently filled field goes into nodes.
                nodes.put(filledFields[filledFields.size - 1])
            }
            report.put("nodes", nodes)
            bookingConfig.put("report", report)

            // optString returns an empty string when "_id" is missing, so reportId is then left
            // unset.
            if (reportResult.optString("_id").isNotEmpty()){
                bookingConfig.put("reportId", reportResult.optString("_id"))
            }

            val conditions = JSONObject()
            conditions.put("mapping_id", resource.optString("_id"))
            conditions.put("field_id", dateMappingId)
            bookingConfig.put("conditions", conditions)
            return report
        }

        /**
         * For type {node_id: "abc", _id: "x1"} this returns ("abc._id", "x1"). The mapping must
         * have a "type" object.
         */
        fun getMappingPair(mapping: JSONObject): Pair<String, String> {
            val nodeType = mapping.optJSONObject("type").optString("node_id")
            val idField = "$nodeType._id"
            val mappingId = mapping.optJSONObject("type").optString("_id")

            return Pair(idField, mappingId)
        }

        @JvmStatic
        fun formatDateString(value: String?): String {
            return formatDateLabel(parseDate(value))
        }

        /**
         * Today, tomorrow and yesterday are judged against the system clock and zone. A null date
         * gives an empty string.
         */
        fun  formatDateLabel(date: LocalDate?): String {
            val formatter = DateTimeFormatter.ofPattern("dd MMM yyyy")
            return date?.let {
                when {
                    it.isEqual(LocalDate.now()) -> "Today"
                    it.isEqual(LocalDate.now().plusDays(1)) -> "Tomorrow"
                    it.isEqual(LocalDate.now().minusDays(1)) -> "Yesterday"
                    else -> formatter.format(date)
                }
            } ?: ""
        }

        /**
         * For today with times 09:00 and 14:30 this builds "Today - 09:00 am, 02:30 pm". With null
         * or empty times it returns only the date label.
         */
        fun formatDateWithTimes(date: LocalDate?, times: ArrayList<LocalTime>?): String {
            val builder = StringBuilder()
            val formatter = DateTimeFormatter.ofPattern("hh:mm a")

            builder.append(formatDateLabel(date))

            if (!times.isNullOrEmpty()) {
                builder.append(" -")
                times.forEachIndexed { index, time ->
                    val label = formatter.format(time).lowercase()
                    builder.append(" $label")
                    if (index != times.size - 1) {
                        builder.append(",")
                    }
                }
            }

            return builder.toString()
        }

        /**
         * The string is read as UTC and converted to the system zone, so the date can shift. In
         * UTC+2, 23:30 UTC becomes 01:30 local on the next day. A null value or a different
         * pattern throws.
         */
        fun parseDate(value: String?): LocalDate {
            val formatter = DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm:ss")
            return LocalDateTime.parse(value, formatter)
                .atZone(ZoneOffset.UTC)
                .withZoneSameInstant(ZoneId.systemDefault())
                .toLocalDate()
        }

        /**
         * Same conversion as parseDate, keeping only the local time of day.
         */
        fun parseTime(value: String?): LocalTime {
            val formatter = DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm:ss")
            return LocalDateTime.parse(value, formatter)
                .atZone(ZoneOffset.UTC)
                .withZoneSameInstant(ZoneId.systemDefault())
                .toLocalTime()
        }

        /**
         * Overwrites is_slots_given and booking_dates in the given JSON. Slot strings are copied
         * as they are, with no zone conversion. Null slots give an empty booking_dates array.
         */
        fun buildBulkBookingData(bulkData: String, slots:  List<ResourceItemResponse.ResourceResult.Slot>?): JSONObject {
            val bulkJson = JSONObject(bulkData)
            bulkJson.put("is_slots_given", true)
            val bookingDates = JSONArray()
            slots?.forEach { slot ->
                val slotObj = JSONObject()
                slotObj.put("from", slot.from)
                slotObj.put("to", slot.to)
                bookingDates.put(slotObj)
            }
            bulkJson.put("booking_dates", bookingDates)
            return bulkJson
        }

        /**
         * Marks the request pending and copies the duration settings. It uses single layout only
         * when exactly one group is selected. The selected JSONObjects are mutated by the merge.
         */
        fun buildBookingRequest(
            bulkData: String,
            resources: List<JSONObject>,
            selectedList: List<List<JSONObject>?>,
            isBulkBooking: Boolean
        ): JSONObject {
            val result = JSONObject()
            result.put("booking_status", "pending")

            val durationObj = JSONObject(bulkData).getJSONObject("service_duration")
            // Takes the first key of service_duration as the unit. buildBookingDatesPayload writes
            // exactly one key there. An empty object throws NoSuchElementException.
            val format = durationObj.keys().next() as String
            val duration = durationObj.getLong(format)

            val timeSlotSettings = JSONObject()
            timeSlotSettings.put("duration", duration)
            timeSlotSettings.put("format", format)

            result.put("timeSlotSettings", timeSlotSettings)
            result.put("bookings", if (selectedList.size == 1) buildSingleBookings(selectedList, resources) else buildMultiBookings(selectedList, resources))

            return result
        }

        /**
         * With no selected times the whole open-to-close span becomes one range and is_slots_given
         * is false. Otherwise there is one UTC range per start time.
         */
        fun buildBookingDatesPayload(
            selectedTimeSlots: List<LocalTime>,
            selectedDate: LocalDate,
            duration: Long,
            format: String,
            openTime: LocalTime,
            closeTime: LocalTime
        ): JSONObject {
            val bookingDates = JSONArray()
            val payload = JSONObject()

            if (selectedTimeSlots.isEmpty()) {
                // Case: No specific slots → All day
                bookingDates.put(buildAllDayRange(selectedDate, openTime, closeTime))
                payload.put("is_slots_given", false)
            } else {
                // Case: Specific time slots
                selectedTimeSlots.forEach { time ->
                    bookingDates.put(buildSlotRange(selectedDate, time, duration, format))
                }
                payload.put("is_slots_given", true)
            }

            payload.put("booking_dates", bookingDates)
            payload.put("source", "users")

            val serviceDuration = JSONObject()
            // The unit string is used as the key, e.g. {"minute": 30}, which buildBookingRequest
            // later reads back.
            serviceDuration.put(format, duration)
            payload.put("service_duration", serviceDuration)

            return payload
        }

        /**
         * Joins the local start times with commas and no spaces, e.g. "09:00 am,09:30 am". Null
         * slots give an empty string.
         */
        fun formatSlotsText(slots: List<ResourceItemResponse.ResourceResult.Slot>?): String {
            val sb = StringBuilder()
            slots?.forEachIndexed { i, slot ->
                if (i == slots.size - 1){
                    sb.append(formatTimeOfDay(slot.from))
                }else{
                    sb.append("${formatTimeOfDay(slot.from)},")
                }
            }
            return sb.toString().lowercase()
        }

        /**
         * openTime is always included, even when it is not before closeTime. Each later start is
         * added only while it stays strictly before close. For 09:00 to 10:00 with 30 minutes this
         * gives 09:00 and 09:30, and with 40 minutes it gives 09:00 and 09:40. Both ends use
         * today's date, and duration must be positive for the loop to end.
         */
        fun generateTimeSlots(openTime: LocalTime, closeTime: LocalTime, duration: Long, format: String): List<LocalTime> {
            var start = LocalDate.now().let {
                LocalDateTime.of(it, openTime)
            }

            val end = LocalDate.now().let {
                LocalDateTime.of(it, closeTime)
            }

            val timeSlots = mutableListOf<LocalTime>()
            timeSlots.add(openTime)
            while (addDuration(start, duration, format) < end) {
                start = addDuration(start, duration, format)
                timeSlots.add(start.toLocalTime())
            }

            return timeSlots
        }
        /**
         * Parses a UTC string and renders its system-zone time in lowercase 12-hour form.
         */
        fun formatTimeOfDay(from: String?):String{
            val formatter = DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm:ss")
            val displayFormat = DateTimeFormatter.ofPattern("hh:mm a")

            val localUTCDateTime = LocalDateTime.parse(from, formatter)

            return displayFormat.format(
                localUTCDateTime.atZone(ZoneOffset.UTC)
                    .withZoneSameInstant(ZoneId.systemDefault())
                    .toLocalTime()
            ).lowercase()
        }
        /**
         * The total is the slot count of the first booking times the duration. For example, 3
         * slots of 30 "minute" gives "90 mins". Any other format leaves the unit blank, e.g. "90
         * ", and missing data yields "0 ".
         */
        @JvmStatic
        fun buildDurationText(returnResponse: JSONObject): String{
            val bookingsArray = returnResponse.optJSONArray("bookings")
            val firstBooking = bookingsArray?.optJSONObject(0)
            val slots = parseTimeSlots(firstBooking?.optJSONArray("slots"))

            val timeSlotSettings = returnResponse.optJSONObject("timeSlotSettings") ?: JSONObject()
            val duration = timeSlotSettings.optInt("duration")
            val format = timeSlotSettings.optString("format")

            val value = slots.count() * duration
            val unit = when (format) {
                "minute" -> if (value == 1) "min" else "mins"
                "hour" -> if (value == 1) "hr" else "hrs"
                else -> ""
            }
            return "$value $unit"
        }
        /**
         * Each array element is re-serialised and mapped to a Slot with Gson. A null array gives
         * an empty list.
         */
        fun parseTimeSlots(array: JSONArray?): List<ResourceItemResponse.ResourceResult.Slot> {
            if (array == null) return emptyList()

            val slots = mutableListOf<ResourceItemResponse.ResourceResult.Slot>()
            val gson = Gson()
            for (i in 0 until array.length()) {
                val slot = gson.fromJson(array.optJSONObject(i).toString(), ResourceItemResponse.ResourceResult.Slot::class.java)
                slots.add(slot)
            }

            return slots
        }
    }
}
