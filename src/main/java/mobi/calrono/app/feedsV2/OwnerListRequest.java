package mobi.calrono.app.feedsV2;

/**
 * Describes one owner list to page: the item it belongs to, its type and sub type, and the list
 * kind (methodName), which picks the endpoint. searchText is changed in place as the user types.
 */
public class OwnerListRequest {

    String id, type, subType, methodName, profileId;
    public String searchText;
    /**
     * The sub type sent for attendance owner lists; the list's own sub type unless set.
     */
    public String attndSubType;
    boolean nameSearch = false;

    public OwnerListRequest(String id, String type, String subType, String methodName) {
        this.id = id;
        this.type = type;
        this.subType = subType;
        this.methodName = methodName;
        this.attndSubType = subType;
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getSubType() {
        return subType;
    }

    public String getMethodName() {
        return methodName;
    }

    public String getSearchKey() {
        return searchText;
    }

    public String getProfileId() {
        return profileId;
    }

    public void setProfileId(String profileId) {
        this.profileId = profileId;
    }

    public boolean isNameSearch() {
        return nameSearch;
    }

    public void setNameSearch(boolean nameSearch) {
        this.nameSearch = nameSearch;
    }
}
