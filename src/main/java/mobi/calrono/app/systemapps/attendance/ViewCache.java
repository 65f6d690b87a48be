package mobi.calrono.app.systemapps.attendance;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Texts a state view holds back while its action is being stored. flush writes them to their
 * views, clear drops them, and notifyDone tells the screen the action went through, so it
 * switches to the next state view.
 */
public class ViewCache {

    private final Map<TextView, CharSequence> pending = new LinkedHashMap<>();

    public void put(TextView view, CharSequence text) {
        pending.put(view, text);
    }

    public void flush() {
        for (Map.Entry<TextView, CharSequence> entry : pending.entrySet()) {
            entry.getKey().setText(entry.getValue());
        }
    }

    public void clear() {
        pending.clear();
    }

    /**
     * Sends the action to the screen's action receiver ("reverAttendanceActionBroadcastReceiver").
     */
    public void notifyDone(Context context, String accountId, String action) {
        Intent intent = new Intent("reverAttendanceActionBroadcastReceiver");
        intent.setPackage(context.getPackageName());
        intent.putExtra("action", action);
        intent.putExtra("accountId", accountId);
        context.sendBroadcast(intent);
    }
}
