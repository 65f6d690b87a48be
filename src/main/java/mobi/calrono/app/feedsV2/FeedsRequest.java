/*
 * Mutable set of parameters for one feed query: the constructor sets id and type, and the rest is
 * filled through setters. EventFeedsViewModel reads type, accountId and pins, FeedsLoader reads
 * type, filterKey, id, label and url, and ProfileImagesFragment builds one from an item id and
 * type.
 */
package mobi.calrono.app.feedsV2;

import org.json.JSONArray;
import org.json.JSONObject;

public class FeedsRequest {
    /**
     * type selects the DAO query, endpoint and body; the shown code checks upcoming, past, tags,
     * global_search, all and poll.
     */
    String id, filterKey, label, type, sortOrder, extraKey, url, accountId, searchTag;
    JSONObject extras;
    /**
     * Sent to the server as "pins" only when non-null.
     */
    JSONArray pins;
    /**
     * False until setActive is called.
     */
    boolean active = false;


    public FeedsRequest(String id,  String type) {
        this.id = id;
        this.type = type;
    }


    public String getAccountId() {
        return accountId;
    }

    public String getId() {
        return id;
    }

    public String getSearchTag() {
        return searchTag;
    }

    public JSONArray getPins() {
        return pins;
    }

    public JSONObject getExtras() {
        return extras;
    }

    public String getLabel() {
        return label;
    }

    public String getFilterKey() {
        return filterKey;
    }

    public String getSortOrder() {
        return sortOrder;
    }

    public String getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    public boolean isActive() {
        return active;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setExtraKey(String extraKey) {
        this.extraKey = extraKey;
    }

    public void setSearchTag(String searchTag) {
        this.searchTag = searchTag;
    }

    public void setPins(JSONArray pins) {
        this.pins = pins;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setFilterKey(String filterKey) {
        this.filterKey = filterKey;
    }

    public void setSortOrder(String sortOrder) {
        this.sortOrder = sortOrder;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
