package mobi.calrono.app.feeds;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A user as the user lists pass it between screens: id, name, designations, picture colour and
 * the thumbnail and original picture urls, read from the JSON keys _id, name, designations,
 * pic_color, profile_pic_thumbnail and profile_pic_original.
 */
public class UserItem implements Parcelable {

    private final JSONObject json;

    public UserItem(JSONObject json) {
        this.json = json == null ? new JSONObject() : json;
    }

    public JSONObject getJson() {
        return json;
    }

    public String getId() {
        return json.optString("_id");
    }

    public String getName() {
        return json.optString("name");
    }

    public String getPicColor() {
        return json.optString("pic_color");
    }

    public String getThumbnail() {
        return json.optString("profile_pic_thumbnail");
    }

    public String getOriginal() {
        return json.optString("profile_pic_original");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(json.toString());
    }

    public static final Creator<UserItem> CREATOR = new Creator<UserItem>() {
        @Override
        public UserItem createFromParcel(Parcel in) {
            try {
                return new UserItem(new JSONObject(in.readString()));
            } catch (JSONException e) {
                return new UserItem(new JSONObject());
            }
        }

        @Override
        public UserItem[] newArray(int size) {
            return new UserItem[size];
        }
    };
}
