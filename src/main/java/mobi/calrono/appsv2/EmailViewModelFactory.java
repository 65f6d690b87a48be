package mobi.calrono.appsv2;

import androidx.annotation.NonNull;
import androidx.lifecycle.p;
import androidx.lifecycle.r;

import c.r.d_2;
import c.r.e_2;

import mobi.calrono.app.email.models.CustomerEmail;
import mobi.calrono.app.feedsV2.EmailSearchParams;

/**
 * Each call to a() builds a new CustomerEmailDataSource wired to the same search parameters and
 * the two holders passed to the constructor.
 */
public class EmailViewModelFactory extends d_2.a {
    private p<e_2<String, CustomerEmail>> resultHolder = new p<>();
    EmailSearchParams feedSource;
    r<String> titleSource;
    r<Boolean> loadingSource;

    public EmailViewModelFactory(EmailSearchParams feedSource,
                                 r<String> titleSource,
                                 r<Boolean> loadingSource) {
        this.titleSource = titleSource;
        this.feedSource = feedSource;
        this.loadingSource = loadingSource;
    }

    @NonNull
    @Override
    public e_2<String, CustomerEmail> a() {
        // The new source is handed to resultHolder before it is returned.
        CustomerEmailDataSource dataSource  = new CustomerEmailDataSource();
        dataSource.setEmailMethod(feedSource);
        dataSource.setLoadStateLiveData(titleSource);
        dataSource.setHasResultsLiveData(loadingSource);
        resultHolder.m(dataSource);
        return dataSource;
    }
}
