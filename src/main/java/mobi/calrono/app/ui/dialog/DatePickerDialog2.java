package mobi.calrono.app.ui.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.DatePicker;

import java.util.Calendar;
import java.util.Date;

/**
 * A date picker in a dialog with a Done button. It opens on the given calendar's date; Done
 * calls the listener set with setOnDateSelectedListener, which reads getSelectedDate and
 * dismisses the dialog. With allowPast false no date before today can be picked.
 */
public class DatePickerDialog2 {
    Context context;
    Calendar calendar;
    boolean allowPast;
    DatePicker picker;
    AlertDialog dialog;
    View.OnClickListener listener;

    public DatePickerDialog2(Context context, Calendar calendar, boolean allowPast) {
        this.context = context;
        this.calendar = calendar != null ? calendar : Calendar.getInstance();
        this.allowPast = allowPast;
    }

    public void setOnDateSelectedListener(View.OnClickListener listener) {
        this.listener = listener;
    }

    public void showPicker() {
        picker = new DatePicker(context);
        if (!allowPast) {
            picker.setMinDate(Calendar.getInstance().getTimeInMillis() - 1000);
        }
        picker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        dialog = new AlertDialog.Builder(context)
                .setView(picker)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            calendar.set(picker.getYear(), picker.getMonth(), picker.getDayOfMonth());
            if (listener != null) {
                listener.onClick(v);
            } else {
                dismiss();
            }
        }));
        dialog.show();
    }

    public Date getSelectedDate() {
        return calendar.getTime();
    }

    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
