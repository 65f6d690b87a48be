/*
 * Shows a bottom-sheet dialog where the user edits a bio, pre-filled from the arguments passed to
 * newInstance. A text watcher keeps a character count in step with the field as the user types.
 * Save first checks connectivity, then posts the trimmed text as JSON through ApiRequestTask2 and
 * closes the sheet at once without waiting for the reply. When the reply later reports success,
 * the callback writes the same bio to the local feeds table for the stored userId.
 */
package mobi.calrono.appsv2;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.feeds.ApiRequestTask2;
import mobi.calrono.app.feeds.ResponseCallback;
import mobi.calrono.app.helpers.ApiConfig;
import mobi.calrono.app.helpers.JsonUtils;
import mobi.calrono.app.helpers.NetworkUtils;
import mobi.calrono.app.room.CalronoDBTools;
import mobi.calrono.app.room.mail.FeedsDao;

import org.json.JSONObject;

public class EditBioBottomSheet extends BottomSheetDialogFragment {
    EditText bioEditText;
    TextView countTextView;
    Button cancelButton;
    Button saveButton;
    InputMethodManager inputMethodManager;
    /**
     * Both start as the constructor arguments; saveBio overwrites bio with the trimmed text, and
     * the response callback writes that value.
     */
    String userId;
    String bio;

    /**
     * Values go into the fragment's arguments bundle so they survive fragment recreation; onCreate
     * reads them back under the same "userId" and "bio" keys.
     */
    static EditBioBottomSheet newInstance(String userId, String bio) {
        Bundle args = new Bundle();
        args.putString("userId", userId);
        args.putString("bio", bio);
        EditBioBottomSheet sheet = new EditBioBottomSheet();
        sheet.setArguments(args);
        return sheet;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        userId = requireArguments().getString("userId");
        bio = requireArguments().getString("bio");
        // Set in onCreate because setStyle must run before the fragment builds its dialog.
        int style = BottomSheetDialogFragment.STYLE_NORMAL, theme = R.style.RoundedCornerBottomSheetDialogTheme;
        setStyle(style, theme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.user_profile_bio_bottomsheet, container, false);
        inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Adjust-resize makes the window shrink above the soft keyboard, so the field and buttons
        // stay visible instead of being covered.
        if (requireDialog().getWindow() != null) {
            requireDialog().getWindow()
                    .setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }

        bioEditText = contentView.findViewById(R.id.et_bio);
        countTextView = contentView.findViewById(R.id.tv_count);
        // The watcher is attached before setText, so the counter shows the initial length straight
        // away, for example "12" for a 12-character bio.
        bioEditText.addTextChangedListener(textWatcher);
        bioEditText.setText(bio);
        bioEditText.setSelection(bioEditText.getText().length());
        inputMethodManager.showSoftInput(bioEditText, InputMethodManager.SHOW_IMPLICIT);
        bioEditText.requestFocus();
        saveButton = contentView.findViewById(R.id.btn_save);
        cancelButton = contentView.findViewById(R.id.btn_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The keyboard is hidden with the clicked view's window token before dismissing,
                // so it does not stay open over the screen below.
                inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                dismiss();
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When offline, only a toast is shown and the sheet stays open with the edited
                // text intact.
                if (NetworkUtils.isConnected(getActivity())) {
                    saveBio(view);
                } else {
                    Toast.makeText(getActivity(), R.string.no_connectivity, Toast.LENGTH_SHORT).show();
                }
            }
        });
        return contentView;
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        // Registered here because the dialog exists by this point, and the sheet's view only has a
        // real height once it is shown.
        requireDialog().setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // use the sheet's full height once it is shown
                FrameLayout layout = (FrameLayout) ((BottomSheetDialog) dialog).findViewById(R.id.design_bottom_sheet);
                CoordinatorLayout coordinatorLayout = (CoordinatorLayout) layout.getParent();
                BottomSheetBehavior behavior = BottomSheetBehavior.from(layout);
                // Setting the peek height to the sheet's full laid-out height makes it open fully
                // expanded rather than partly collapsed.
                behavior.setPeekHeight(layout.getHeight());
                coordinatorLayout.getParent().requestLayout();
            }
        });
    }

    private final TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // This counts the raw text, whitespace included, so it can be larger than the trimmed
            // value that saveBio sends.
            countTextView.setText(String.valueOf(s.length()));
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    private void saveBio(View view) {
        // Stored in the field so the callback later writes exactly the text that was sent.
        bio = bioEditText.getText().toString().trim();
        String feedUrl = ApiConfig.baseUrl + "feeds/my-profile/";
        // The request body has the shape {"url": feedUrl, "data": {"bio": bio}}.
        JSONObject postdat = new JSONObject(), dataJson = new JSONObject();
        JsonUtils.putJson(dataJson, "bio", bio);
        JsonUtils.putJson(postdat, "url", feedUrl);
        JsonUtils.putJson(postdat, "data", dataJson);
        ResponseCallback resultListener = new ResponseCallback() {
            @Override
            public void onResponse(String responseBody, int statusCode) {
                // The local row changes only when all three hold: status 200, a non-null body and
                // a true "success" flag. Any other outcome leaves the database alone and shows the
                // user no message.
                if (statusCode == 200 && responseBody != null) {
                    JSONObject data = JsonUtils.parseJson(responseBody);
                    if (data.optBoolean("success")) {
                        // Update the database
                        FeedsDao feedsDao = CalronoDBTools.getInstance(getContext()).feedsDao();
                        feedsDao.updateBio(userId, bio);
                    }
                }
            }
        };
        // The request runs on the shared thread-pool executor, so the callback can arrive after
        // the sheet below has already been dismissed.
        new ApiRequestTask2(getContext(), resultListener, 2).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, postdat);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        dismiss();
    }
}
