/*
 * Declares a one-method callback that is handed a Bundle.
 */
package mobi.calrono.app.feedsV2;

import android.os.Bundle;

public interface BundleCallback {
    void onBundle(Bundle bundle);
}
