package mobi.calrono.app.feeds;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import mobi.calrono.app.feedsV2.models.ChannelModel;
import mobi.calrono.app.room.CalronoDBTools;

/**
 * The channels kept on the device, one JSON object per channel id. A screen opened for a channel
 * reads it from here before the server's copy arrives; the channels cached from the server also
 * go to the channels table, which the channel editor reads.
 */
public class ChannelStore {

    private final SharedPreferences store;

    private final Context context;

    public ChannelStore(Context context) {
        this.context = context.getApplicationContext();
        store = context.getSharedPreferences("feed_channels", Context.MODE_PRIVATE);
    }

    /**
     * Null when no channel with this id is stored.
     */
    public Channel loadChannel(String channelId) {
        String data = store.getString(String.valueOf(channelId), null);
        if (data == null) {
            return null;
        }
        try {
            return new Channel(new JSONObject(data));
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public Channel getChannel(String channelId) {
        return loadChannel(channelId);
    }

    public void saveChannel(Channel channel) {
        store.edit().putString(channel.getId(), channel.toJson().toString()).apply();
    }

    public void save(Channel channel) {
        saveChannel(channel);
    }

    /**
     * Stores each channel object of the array, replacing the one kept under its id.
     */
    public void cacheChannels(JSONArray channels) {
        SharedPreferences.Editor editor = store.edit();
        for (int i = 0; i < channels.length(); i++) {
            JSONObject channel = channels.optJSONObject(i);
            if (channel != null) {
                editor.putString(channel.optString("_id"), channel.toString());
                // The channel editor reads the channel from the channels table.
                CalronoDBTools.getInstance(context).feedsDao().insertChannel(new Gson().fromJson(channel.toString(), ChannelModel.class));
            }
        }
        editor.apply();
    }
}
