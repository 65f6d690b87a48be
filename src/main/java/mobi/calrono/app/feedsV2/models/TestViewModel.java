package mobi.calrono.app.feedsV2.models;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.a0;
import androidx.lifecycle.r;

import c.r.e_2;
import c.r.f_2;
import c.r.h_2;

import mobi.calrono.app.feedsV2.FeedsDataSourceFactory;

public class TestViewModel extends a0 {
    LiveData<e_2<String, Feeds>> liveDataSource = new r<>();
    public LiveData<h_2<Feeds>> feeds;

    TestViewModel(){
        FeedsDataSourceFactory itemDataSourceFactory = new FeedsDataSourceFactory();
        liveDataSource = itemDataSourceFactory.getFeedsLiveData();

        h_2.f_2 feedspagedListConfig = new h_2.f_2.a().b(false).d(20).a();
        feeds = new f_2(itemDataSourceFactory, feedspagedListConfig).a();
    }

}
