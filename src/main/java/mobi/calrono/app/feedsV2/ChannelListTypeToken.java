/*
 * Subclassing Gson's TypeToken captures List<ChannelModel> so that ChannelFetchTask can
 * deserialize the "result" array.
 */
package mobi.calrono.app.feedsV2;

import com.google.gson.reflect.TypeToken;

import java.util.List;

import mobi.calrono.app.feedsV2.models.ChannelModel;

class ChannelListTypeToken extends TypeToken<List<ChannelModel>> {
    final ChannelFetchTask fetchTask;

    ChannelListTypeToken(ChannelFetchTask fetchTask) {
        this.fetchTask = fetchTask;
    }
}
