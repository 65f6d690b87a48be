/*
 * Models a response as Gson reads it: a top-level wrapper holds a success flag and a list of
 * resources, and each resource carries its time slots and the raw JSON it came from. Gson fills
 * the wrapper and Slot fields by reflection, using their SerializedName keys. Each ResourceResult
 * is instead built by ResourceResultGsonAdapter, which is chosen through its JsonAdapter
 * annotation. Every class defines equals, hashCode and toString over its fields, so instances
 * compare by content; the slot list adapter relies on Slot equality to find selected slots.
 */
package mobi.calrono.app.resourcemanagement.ui.model

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import org.json.JSONObject

class ResourceItemResponse {

    @SerializedName("accountId")
    private var accountId: String? = null

    /**
     * Only resourceResult and success can be read from outside; the private setters and private
     * fields leave writing to Gson's reflection.
     */
    @SerializedName("result")
    var resourceResult: List<ResourceResult>? = null
        private set

    @SerializedName("success")
    var success = false
        private set

    @SerializedName("total")
    private var total = 0

    @SerializedName("userId")
    private var userId: String? = null
    /**
     * Two responses are equal only when all five fields match; the list comparison delegates to
     * ResourceResult.equals element by element.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ResourceItemResponse) return false

        if (accountId != other.accountId) return false
        if (resourceResult != other.resourceResult) return false
        if (success != other.success) return false
        if (total != other.total) return false
        if (userId != other.userId) return false

        return true
    }

    /**
     * Uses the usual fold with a multiplier of 31, so equal responses hash alike; a null field
     * contributes 0, and success contributes 1 or 0.
     */
    override fun hashCode(): Int {
        var result = accountId?.hashCode() ?: 0
        result = 31 * result + (resourceResult?.hashCode() ?: 0)
        result = 31 * result + (if (success) 1 else 0)
        result = 31 * result + total
        result = 31 * result + (userId?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "ResourceItemResponse(accountId=$accountId, resourceResult=$resourceResult, success=$success, total=$total, userId=$userId)"
    }

    /**
     * Gson deserializes this class through ResourceResultGsonAdapter, which reads the same key
     * names literally rather than relying on these annotations. jsonObjectValue has no key because
     * it keeps the whole source object.
     */
    @JsonAdapter(ResourceResultGsonAdapter::class)
    class ResourceResult(
        @SerializedName("cover_pic")
        private val coverPic: String?,
        @SerializedName("deactivate")
        private val deactivate: Boolean?,
        @SerializedName("employee_id")
        private val employeeId: String?,
        @SerializedName("_id")
        val id: String,
        @SerializedName("pic_color")
        private val picColor: String?,
        @SerializedName("name")
        private val name: String?,
        @SerializedName("sequence")
        private val sequence: String?,
        @SerializedName("slots")
        val slots: List<Slot>,
        @SerializedName("template")
        private val template: Int?,
        @SerializedName("type")
        private val type: String?,
        val jsonObjectValue: JSONObject
    ) {
        /**
         * Compares every constructor field, including jsonObjectValue, so two results with the
         * same id but different content are not equal.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is ResourceResult) return false

            if (coverPic != other.coverPic) return false
            if (deactivate != other.deactivate) return false
            if (employeeId != other.employeeId) return false
            if (id != other.id) return false
            if (picColor != other.picColor) return false
            if (name != other.name) return false
            if (sequence != other.sequence) return false
            if (slots != other.slots) return false
            if (template != other.template) return false
            if (type != other.type) return false
            if (jsonObjectValue != other.jsonObjectValue) return false

            return true
        }

        /**
         * Folds the same eleven fields as equals, in the same order, so that equal results hash
         * alike.
         */
        override fun hashCode(): Int {
            var result = coverPic?.hashCode() ?: 0
            result = 31 * result + (deactivate?.hashCode() ?: 0)
            result = 31 * result + (employeeId?.hashCode() ?: 0)
            result = 31 * result + id.hashCode()
            result = 31 * result + (picColor?.hashCode() ?: 0)
            result = 31 * result + (name?.hashCode() ?: 0)
            result = 31 * result + (sequence?.hashCode() ?: 0)
            result = 31 * result + slots.hashCode()
            result = 31 * result + (template?.hashCode() ?: 0)
            result = 31 * result + (type?.hashCode() ?: 0)
            result = 31 * result + jsonObjectValue.hashCode()
            return result
        }

        override fun toString(): String {
            return "ResourceResult(coverPic=$coverPic, deactivate=$deactivate, employeeId=$employeeId, id=$id, picColor=$picColor, name=$name, sequence=$sequence, slots=$slots, template=$template, type=$type, jsonObjectValue=$jsonObjectValue)"
        }

        /**
         * A time range given as from and to strings. It has a no-argument constructor and private
         * setters, so it is filled by Gson's fromJson in ResourceResultGsonAdapter.parseSlots.
         */
        class Slot {
            @SerializedName("from")
            var from: String? = null
                private set

            @SerializedName("to")
            var to: String? = null
                private set

            /**
             * Equality rests only on from and to, which lets contains and indexOf in the slot
             * adapter match slots that were parsed at different times.
             */
            override fun equals(other: Any?): Boolean {
                if (this === other) return true
                if (other !is Slot) return false

                if (from != other.from) return false
                if (to != other.to) return false

                return true
            }

            /**
             * For example, a slot with both fields null hashes to 31 * 0 + 0 = 0.
             */
            override fun hashCode(): Int {
                var result = from?.hashCode() ?: 0
                result = 31 * result + (to?.hashCode() ?: 0)
                return result
            }

            override fun toString(): String {
                return "Slot(from=$from, to=$to)"
            }
        }
    }

}
