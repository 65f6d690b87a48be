/*
 * Applies a date picked through DateClickListener to NewEventActivity's draft and to its from/to
 * labels, and ignores any pick that breaks the ordering. A start change can move the end along
 * with it, so the end stays after the start.
 */
package mobi.calrono.app.feedsV2;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import mobi.calrono.app.feeds.DialogUtils;
import mobi.calrono.app.util.DateFormatter;
import mobi.calrono.app.util.OnDateSelectedListener;

class DateSelectedListener implements OnDateSelectedListener {
    final DateClickListener clickListener;

            DateSelectedListener(DateClickListener clickListener) {
                this.clickListener = clickListener;
            }

            @Override
            public void onDateSelected(Date date) {
                if (clickListener.isStart) {
                    // A new start is accepted only if it lies after the current moment. Note that
                    // isEndAfterStart also answers true when either string fails to parse.
                    if (clickListener.activity.isEndAfterStart(DateFormatter.formatDate(new Date()), DateFormatter.formatDate(date))) {
                        clickListener.activity.fromDateView.setText(new SimpleDateFormat("dd MMM", Locale.US).format(date));
                        clickListener.activity.fromTimeView.setText(new SimpleDateFormat("hh:mm a", Locale.US).format(date));
                        clickListener.activity.eventDraft.setStart_date(DateFormatter.formatDate(date));

                        // If the existing end no longer follows the new start, the end moves to
                        // start plus 30 minutes. For example, picking a 10:00 start against a
                        // 09:45 end yields a 10:30 end, shown in the labels and stored through
                        // toStoredDate.
                        if (!clickListener.activity.isEndAfterStart(DateFormatter.formatDate(date),DialogUtils.toParseableDate(clickListener.activity.eventDraft.getEnd_date()))) {
                            Date newToDate = new Date(date.getTime() + TimeUnit.MINUTES.toMillis(30));

                            clickListener.activity.toDateView.setText(new SimpleDateFormat("dd MMM", Locale.US).format(newToDate));
                            clickListener.activity.toTimeView.setText(new SimpleDateFormat("hh:mm a", Locale.US).format(newToDate));
                        clickListener.activity.eventDraft.setEnd_date(DialogUtils.toStoredDate(DateFormatter.formatDate(newToDate)));
                        }
                    }

                } else {
                    // An end is kept only when it is strictly after the stored start. An equal or
                    // earlier pick leaves both the labels and the draft unchanged, with no
                    // message.
                    if (clickListener.activity.isEndAfterStart(clickListener.activity.eventDraft.getStart_date(), DateFormatter.formatDate(date))) {
                        clickListener.activity.toDateView.setText(new SimpleDateFormat("dd MMM", Locale.US).format(date));
                        clickListener.activity.toTimeView.setText(new SimpleDateFormat("hh:mm a", Locale.US).format(date));
                        clickListener.activity.eventDraft.setEnd_date(DialogUtils.toStoredDate(DateFormatter.formatDate(date)));
                    }
                }
            }
        }
