package mobi.calrono.app.util;

import java.util.Date;

/**
 * Receives the date and time picked in a picker dialog.
 */
public interface OnDateSelectedListener {

    void onDateSelected(Date date);
}
