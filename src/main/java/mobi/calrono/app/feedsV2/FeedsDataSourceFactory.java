package mobi.calrono.app.feedsV2;

import androidx.lifecycle.p;
import androidx.lifecycle.r;

import c.r.d_2;
import c.r.e_2;

import mobi.calrono.app.feedsV2.models.Feeds;

public class FeedsDataSourceFactory extends d_2.a {
    r<String> query;

    private p<e_2<String, Feeds>> feedsLiveData =
            new p<>();

    /**
     * Each new data source is published through feedsLiveData before it is returned, so holders of
     * that live data can reach the current source.
     */
    @Override
    public e_2<String, Feeds> a() {
        FeedsDataSource feedsDataSource = new FeedsDataSource();
        feedsLiveData.m(feedsDataSource);
        feedsDataSource.setNetworkState(query);
        return feedsDataSource;
    }

    public p<e_2<String, Feeds>>  getFeedsLiveData() {
        return feedsLiveData;
    }
}
