/*
 * Fills the attendance card from MyDayAttendenceModel. A tap opens AttendanceMainActivity, passing
 * along the account JSON given at construction.
 */
package mobi.calrono.app.myday.adapter;

import android.content.Intent;
import android.text.format.DateFormat;
import android.view.View;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.myday.CalronoMyDayFragment;
import mobi.calrono.app.myday.data.models.MyDayAttendenceModel;
import mobi.calrono.app.myday.data.models.MyDayBaseModel;
import mobi.calrono.app.systemapps.attendance.AttendanceMainActivity;

/**
 * The attendance card: today's leave text and when the work session stops. Tapping the card opens
 * attendance.
 */
public class AttendanceViewHolder extends MyDayViewHolder {
    /**
     * May be null; it is only forwarded to the attendance screen.
     */
    private final JSONObject userInfo;

    public AttendanceViewHolder(View itemView, JSONObject userInfo, CalronoMyDayFragment fragment) {
        super(itemView);
        this.userInfo = userInfo;
    }

    @Override
    public void bind(MyDayBaseModel model) {
        MyDayAttendenceModel card = (MyDayAttendenceModel) model;
        setTitle(card.name);
        List<String> lines = new ArrayList<>();
        // Each line appears only when its value is present, so a card with neither shows just the
        // title.
        if (card.leaveText != null) {
            lines.add(card.leaveText);
        }
        if (card.attendanceStopTime != null) {
            // "hh:mm a" is a 12-hour clock with an AM/PM marker, e.g. 18:05 shows as 06:05 PM.
            lines.add(itemView.getContext().getString(R.string.myday_session_stops,
                    DateFormat.format("hh:mm a", card.attendanceStopTime).toString()));
        }
        setRows(lines);
        // The listener is set again on every bind, replacing the one from the card this holder
        // showed before.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), AttendanceMainActivity.class);
                if (userInfo != null) {
                    // Sent as text. Without userInfo, the screen opens with no account extra.
                    intent.putExtra("accountDetailsDto", userInfo.toString());
                }
                v.getContext().startActivity(intent);
            }
        });
    }
}
