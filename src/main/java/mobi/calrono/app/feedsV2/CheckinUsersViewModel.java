package mobi.calrono.app.feedsV2;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.a0;
import androidx.lifecycle.r;

import c.r.e_2;
import c.r.f_2;
import c.r.h_2;

import mobi.calrono.app.feedsV2.models.CheckinEventUserModel;

public class CheckinUsersViewModel extends a0 {

    //observable field
    LiveData<e_2<String, CheckinEventUserModel>> networkState = new r<>();

    //other properties
    r<String> searchQuery = new r<>();

    public LiveData<h_2<CheckinEventUserModel>> pagedCheckins;


    /**
     * The account id is used as the first search query.
     */
    CheckinUsersViewModel(String accountId) {

        search(accountId);

    }

    /**
     * Every search replaces networkState and pagedCheckins with new objects. Observers of the old
     * ones see no further updates.
     */
    public void search(String query) {
        CheckinUsersDataSource dataSource = new CheckinUsersDataSource(searchQuery, query);
        networkState = dataSource.getDataSourceLiveData();
        h_2.f_2 config =
                (new h_2.f_2.a())
                        .b(false)
                        .d(20)
                        .a();
        pagedCheckins = new f_2<>(dataSource, config).a();
    }


}
