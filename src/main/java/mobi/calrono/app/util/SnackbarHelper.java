/*
 * Builds long-duration Material snackbars with a dismiss action. createSnackbar is static, works
 * on any view and also turns the message text white. showSnackbar finds its view by the stored id
 * in the stored activity, keeps the snackbar in a field and returns it unshown, so callers must
 * call show.
 */
package mobi.calrono.app.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;

import mobi.calrono.app.fair_exports.R;

public class SnackbarHelper {

    private Snackbar snackbar;

    private Activity activity;

    private int viewId;


    public SnackbarHelper(Activity activity, int viewId) {
        this.activity = activity;
        this.viewId = viewId;

    }

    public static Snackbar createSnackbar(Context context, View view, String message) {
        // Create snackbar.
        Snackbar snackbar = Snackbar.make(view, message, Snackbar.LENGTH_LONG);

        // Set an action on it, and a handler.
        snackbar.setAction(R.string.snackbar_dismiss_text, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses the local snackbar captured when the listener was created.
                snackbar.dismiss();
            }
        });

        // Set action button color.
        snackbar.setActionTextColor(ContextCompat.getColor(context, R.color.dismiss_color_snackbar));

        // Set message's text color.
        // Throws NullPointerException if the snackbar's view has no R.id.snackbar_text child.
        TextView snackbarText = snackbar.getView().findViewById(R.id.snackbar_text);
        snackbarText.setTextColor(Color.WHITE);

        // Return.
        return snackbar;
    }

    public Snackbar showSnackbar(String message, int color) {
        // activity.findViewById(viewId) must return a view, since Snackbar.make rejects null with
        // an exception.
        snackbar = Snackbar.make(activity.findViewById(viewId), message, Snackbar.LENGTH_LONG);

        snackbar.setAction("DISMISS", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads the field at click time, so it dismisses whichever snackbar this helper
                // built most recently.
                snackbar.dismiss();
            }
        });

        snackbar.setActionTextColor(ContextCompat.getColor(activity, R.color.dismiss_color_snackbar));

        return snackbar;
    }
}
