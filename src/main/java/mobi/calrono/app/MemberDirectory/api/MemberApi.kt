package mobi.calrono.app.MemberDirectory.api

import com.google.gson.JsonElement

import retrofit2.Call
import retrofit2.http.GET

/**
 * The member directory: its sections (new users, member groups) in one reply.
 */
interface MemberApi {
    @GET("feeds/member-directory/")
    fun getMembers(): Call<JsonElement>
}
