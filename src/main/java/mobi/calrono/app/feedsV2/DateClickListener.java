/*
 * Opens a date-time picker for the event's start or end in NewEventActivity, seeded from the draft
 * and given a lower bound. The chosen value goes to DateSelectedListener, which reads isStart and
 * the activity back from this listener.
 */
package mobi.calrono.app.feedsV2;

import android.view.View;

import java.util.Calendar;
import java.util.Date;

import mobi.calrono.app.feeds.DialogUtils;
import mobi.calrono.app.util.DateFormatter;
import mobi.calrono.app.util.DatePickerHelper;

class DateClickListener implements View.OnClickListener {
        final NewEventActivity activity;
        final boolean isStart;

        DateClickListener(NewEventActivity activity, boolean isStart) {
            this.activity = activity;
            this.isStart = isStart;

        }

        @Override
        public void onClick(View view) {
            DatePickerHelper helper = new DatePickerHelper();
            Calendar cal = Calendar.getInstance();

            // A start pick may not come before now, and an end pick may not come before the stored
            // start. With no stored date, the picker opens at now with no lower bound.
            if (isStart) {
                if (activity.eventDraft.getStart_date() != null) {
                    cal.setTime(DateFormatter.parseDate(activity.eventDraft.getStart_date(),"dd-MM-yyyy HH:mm:ss"));
                    helper.setMinDate(new Date().getTime());
                }
            } else {
                if (activity.eventDraft.getEnd_date() != null) {
                    // A stored end date must pass through toParseableDate before parsing, while a
                    // start date is already stored in the parse pattern.
                    cal.setTime(DateFormatter.parseDate(DialogUtils.toParseableDate(activity.eventDraft.getEnd_date()),"dd-MM-yyyy HH:mm:ss"));
                    if (activity.eventDraft.getStart_date() != null)
                        helper.setMinDate(DialogUtils.toStoredDate(activity.eventDraft.getStart_date()));
                }
            }
            helper.show(activity, cal, new DateSelectedListener(this));
        }
    }
