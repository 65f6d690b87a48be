package mobi.calrono.app.MemberDirectory

import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName

/**
 * Gson models of the member directory responses and the request parameters of a member list.
 */
class MemberModels {

    /**
     * One section of the directory; its id picks the row layout.
     */
    open class BaseMember(
        val name: String? = null,
        val id: String? = null
    )

    data class MemberCard(
        val name: String? = null,
        val value: Int = 0,
        val type: String? = null,
        @SerializedName(value = "_id", alternate = ["id"]) val id: String? = null,
        val background_color: String? = null
    )

    class MemberCards(
        name: String?,
        id: String?,
        val memberCards: List<MemberCard>
    ) : BaseMember(name, id)

    class NewUsers(
        name: String?,
        id: String?,
        val newUsers: ArrayList<MemberProfileObj>
    ) : BaseMember(name, id)

    /**
     * Which list to load and the search text typed over it.
     */
    class MemberDirMethodObj(
        var id: String? = null,
        var type: String? = null,
        var searchKey: String? = null
    )

    data class MemberListObj(
        @SerializedName("_id") val id: String? = null,
        val name: String? = null,
        val designations: String? = null,
        val pic_color: String? = null,
        val profile_pic_original: String? = null,
        val profile_pic_thumbnail: String? = null,
        val sequence: String = ""
    )

    data class MemberProfileObj(
        @SerializedName("_id") val id: String? = null,
        val name: String? = null,
        val designations: String? = null,
        val doj: String = "",
        val gender: String? = null,
        val pic_color: String? = null,
        val profile_pic_original: String? = null,
        val profile_pic_thumbnail: String? = null
    )

    /**
     * A section of the directory response; results holds its raw entries.
     */
    data class ResponseResultObj(
        @SerializedName(value = "_id", alternate = ["id"]) val id: String? = null,
        val name: String? = null,
        val results: JsonElement? = null
    )
}
