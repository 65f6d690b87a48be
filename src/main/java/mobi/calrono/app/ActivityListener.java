package mobi.calrono.app;

import android.view.View;

/**
 * What a screen that attaches files is told by the background task fetching one: the row of a
 * file that could not be fetched, to be taken off the screen.
 */
public interface ActivityListener {

    void DriveFileAddingError(View viewToRemove);
}
