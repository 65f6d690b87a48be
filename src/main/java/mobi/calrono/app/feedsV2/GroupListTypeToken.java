/*
 * Captures the generic type List<GroupModel> for Gson; the stored parse task is not read here.
 */
package mobi.calrono.app.feedsV2;

import com.google.gson.reflect.TypeToken;

import java.util.List;

import mobi.calrono.app.feedsV2.models.GroupModel;

class GroupListTypeToken extends TypeToken<List<GroupModel>> {
    final BulkDataParseTask parseTask;
    GroupListTypeToken(BulkDataParseTask parseTask) {
        this.parseTask = parseTask;
    }
}
