/*
 * Stores an ArrayList of UserProfileModel as Gson JSON text and rebuilds it from that text; null
 * maps to null in both directions.
 */
package mobi.calrono.app.feedsV2.models;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class ChannelUserConverter {
    public ArrayList<UserProfileModel> fromOwnerList(String ownerList) {
        if (ownerList == null) {
            return (null);
        }
        Gson gson = new Gson();
        // The TypeToken names ArrayList, so Gson returns an ArrayList of UserProfileModel that
        // matches the declared return type.
        Type type = new TypeToken<ArrayList<UserProfileModel>>() {
        }.getType();
        return gson.fromJson(ownerList, type);
    }

    public String toOwnerList(ArrayList<UserProfileModel> ownerList) {
        if (ownerList == null) {
            return (null);
        }
        Gson gson = new Gson();
        Type type = new TypeToken<ArrayList<UserProfileModel>>() {
        }.getType();

        String json = gson.toJson(ownerList, type);
        return json;
    }
}
