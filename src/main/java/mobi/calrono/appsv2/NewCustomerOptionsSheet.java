/*
 * Bottom sheet offering three choices: add through the API, add manually, or cancel. The first tap
 * sets actionPending, so later taps on any button do nothing. After 400 ms the API and manual
 * choices call onAddClicked with true or false on the target fragment, which must be a
 * CustomerContactListFragment. Every choice then dismisses the sheet.
 */
package mobi.calrono.appsv2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import mobi.calrono.app.fair_exports.R;

public class NewCustomerOptionsSheet extends BottomSheetDialogFragment {
    private TextView apiButton;
    private TextView manualButton;
    private TextView cancelButton;
    /**
     * Set by the first tap and never cleared, so the sheet acts on exactly one choice.
     */
    private boolean actionPending;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v =
                inflater.inflate(R.layout.fragment_new_customer_options, container, false);

        apiButton = v.findViewById(R.id.api);
        manualButton = v.findViewById(R.id.manual);
        cancelButton = v.findViewById(R.id.cancel);

        apiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (actionPending) return;
                actionPending = true;
                // Acts after a 400 ms delay instead of at once.
                apiButton.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ((CustomerContactListFragment) getTargetFragment()).onAddClicked(true);
                        dismiss();
                    }
                }, 400);
            }
        });

        manualButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (actionPending) return;
                actionPending = true;
                manualButton.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ((CustomerContactListFragment) getTargetFragment()).onAddClicked(false);
                        dismiss();
                    }
                }, 400);
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel uses the same single-action guard, so a tap during a pending choice is
                // ignored.
                if (actionPending) return;
                actionPending = true;
                cancelButton.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dismiss();
                    }
                }, 400);
            }
        });

        return v;
    }
}
