/*
 * Drives the login screen, which offers phone-number login with an SMS one-time code or email
 * single sign-on, chosen with a switch. onCreateView fetches the signup mission, binds views,
 * plays the entrance animation and reads the SIM country once phone-state permission is held. It
 * then wires listeners and connects a GoogleApiClient, whose onConnected callback opens the
 * phone-number hint picker. The shared countryCode and countryDialCode fields are set from the SIM
 * or the country picker and are read when the OTP request and the bundle for the OTP screen are
 * built. Activity results are routed by request code: 101 for the country picker, 18 for the hint
 * picker and 10 for the help center signup flow.
 */
package mobi.calrono.app.landing;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.HintRequest;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonObject;

import java.util.Map;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.feeds.ApiRequestTask2;
import mobi.calrono.app.feeds.ResponseCallback;
import mobi.calrono.app.helpcenter.HelpCenterActivity;
import mobi.calrono.app.helpers.JsonUtils;
import mobi.calrono.app.helpers.NetworkUtils;
import mobi.calrono.app.login.CountryCodesListActivity;
import mobi.calrono.app.login.LoginVerifiedFragment;
import mobi.calrono.app.sso.SsoLoginHelper;
import mobi.calrono.app.util.DeviceInfoHelper;
import mobi.calrono.app.util.UrlBuilder;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Response;

public class PhoneLoginFragment extends Fragment
        implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    /**
     * Host activity, assigned in bindViews; it must be a CalronoLoginActivity or the cast there
     * throws ClassCastException.
     */
    CalronoLoginActivity activity;
    EditText mobileInput;
    EditText emailInput;
    ImageView submitButton;
    TextView errorText;
    TextView countryCodeText;
    TextView signupView;
    ProgressBar progressBar;
    ProgressBar normalProgressBar;
    View logoSection;
    View loginSection;
    View rootView;
    /**
     * Sent as country_code in the OTP request; an empty value makes validatePhoneNumber reject the
     * submit.
     */
    String countryCode = "";
    /**
     * Dial prefix shown in countryCodeText and stripped from hinted numbers by stripCountryCode.
     */
    String countryDialCode = "";
    Handler handler;
    View footerView;
    /**
     * Simulates a tap on the submit button; onPause removes any pending post of it from handler.
     */
    Runnable submitClickRunnable =
            new Runnable() {
                public void run() {
                    submitButton.performClick();
                }
            };
    Switch loginSwitch;
    private GoogleApiClient apiClient;

    /**
     * Registered as a field initializer so that registration happens before the fragment reaches
     * the started state, as the Activity Result API requires.
     */
    private ActivityResultLauncher<String[]> permissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(),
            new ActivityResultCallback<Map<String, Boolean>>() {
                @Override
                public void onActivityResult(Map<String, Boolean> isGranted) {

                    Log.e("activityResultLauncher", isGranted.toString() + "");
                    // The SIM country is loaded only when every requested permission is granted;
                    // an empty result map leaves this true and also counts as granted.
                    boolean areAllGranted = true;

                    for (Boolean b : isGranted.values()) {
                        areAllGranted = areAllGranted && b;
                    }

                    if (areAllGranted) {
                        loadSimCountry();
                    }
                }
            });

    private void startEntranceAnimation() {
        // The logo fades in while sliding up 100 pixels over 800 ms. Only when that ends does the
        // login section become visible and fade in over another 800 ms, so the two run one after
        // the other.
        AnimationSet animation = new AnimationSet(false);
        TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, 100, 0);
        translateAnimation.setDuration(800);
        AlphaAnimation alpha = new AlphaAnimation(0, 1);
        alpha.setDuration(800);
        animation.addAnimation(alpha);
        animation.addAnimation(translateAnimation);

        logoSection.startAnimation(animation);

        animation.setAnimationListener(
                new Animation.AnimationListener() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        loginSection.setVisibility(View.VISIBLE);
                        AlphaAnimation alpha = new AlphaAnimation(0, 1);
                        alpha.setDuration(800);
                        loginSection.startAnimation(alpha);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {}

                    @Override
                    public void onAnimationStart(Animation animation) {}
                });
    }

    private void requestPhoneStatePermission() {
        String[] permissions =
                new String[]{
                        Manifest.permission.READ_PHONE_STATE,
                };

        // If the permission is already held, the country loads at once; otherwise it loads from
        // the launcher callback once the user grants it.
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED
        ) {
            permissionLauncher.launch(permissions);
        } else {
            loadSimCountry();
        }
    }

    /**
     * Fills the field only when more than three characters remain after the dial code is stripped.
     * The text put in is the number with the dial code removed, e.g. "+919876543210" becomes
     * "9876543210".
     */
    private void fillPhoneNumber(String phoneNumber, String strippedNumber) {
        if (strippedNumber != null && strippedNumber.length() > 3) {

            mobileInput.setText("");
            mobileInput.append(strippedNumber);
        }
    }

    private void loadSimCountry() {
        String country =
                DeviceInfoHelper.getSimCountryCode(activity.getApplicationContext());

        // Without a SIM country, countryCode is cleared, but countryDialCode and its label keep
        // any earlier values.
        if (country != null && !country.equals("")) {
            countryCode = country;
            countryDialCode = DeviceInfoHelper.getDialCode(country);
            countryCodeText.setText(countryDialCode);
        } else {
            countryCode = "";
        }
    }

    /**
     * Builds the OTP request body. The mobile number is sent as typed, without the trim that
     * validation applies, and digits is fixed at 6.
     */
    private JSONObject buildLoginParams() {
        JSONObject params = new JSONObject();
        JsonUtils.put(params, "mobile", mobileInput.getText().toString());
        JsonUtils.put(params, "country_code", countryCode);
        JsonUtils.put(params, "mobile_os", "android");
        JsonUtils.put(params, "digits", 6);
        JsonUtils.put(
                params, "imsi", DeviceInfoHelper.getImsi(activity.getApplicationContext()));

        return params;
    }

    /**
     * The help center result carries a self-service login params string, which is forwarded
     * unchanged to LoginVerifiedFragment; null data does nothing.
     */
    private void openSelfServiceLogin(Intent data) {
        if (data != null) {
            Fragment feed = new LoginVerifiedFragment();
            Bundle bundle = new Bundle();
            bundle.putString("SelfServiceLoginParams", data.getStringExtra("SelfServiceLoginParams"));
            feed.setArguments(bundle);
            activity.replaceFragment(feed);
        }
    }

    /**
     * The signup link is shown only when the mission exists and explicitly enables signup; a
     * missing flag means hidden.
     */
    private void updateSignupVisibility(JSONObject mission) {
        if (mission != null && mission.optBoolean("is_signup_enabled", false)) {
            signupView.setVisibility(View.VISIBLE);
        } else {
            signupView.setVisibility(View.GONE);
        }
    }

    /**
     * The network check runs only after the number passes validation, so an invalid number shows
     * its inline error even when offline.
     */
    private void validateAndRequestOtp() {
        if (validatePhoneNumber()) {
            if (NetworkUtils.isNetworkAvailable(activity.getApplicationContext())) {
                requestOtp();
            } else {
                Toast.makeText(
                        getContext(),
                        getContext().getString(R.string.network_not_available),
                        Toast.LENGTH_LONG)
                        .show();
            }
        }
    }

    private void startSmsRetriever() {
        // Starts listening for the incoming verification SMS
        Task<Void> task = SmsRetriever.getClient(getContext()).startSmsRetriever();

        // A failure to start the retriever is only logged; requestOtp sends the request either
        // way.
        task.addOnSuccessListener(
                new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        Log.d("acmeapp", "SMS Retriever TASK SUCCESS");
                    }
                });

        task.addOnFailureListener(exception -> Log.d("acmeapp", "SMS Retriever TASK FAILED"));
    }

    /**
     * Must run before setListeners and any other method that reads these fields. The signup link
     * starts hidden until fetchSignupMission reports it enabled.
     */
    private void bindViews() {
        signupView = rootView.findViewById(R.id.signup);
        activity = (CalronoLoginActivity) getActivity();
        submitButton = rootView.findViewById(R.id.submitBtn);
        mobileInput = rootView.findViewById(R.id.mobileNo);
        emailInput = rootView.findViewById(R.id.email);
        errorText = rootView.findViewById(R.id.errorMsg);
        countryCodeText = rootView.findViewById(R.id.countryCode);
        logoSection = rootView.findViewById(R.id.logoSection);
        loginSection = rootView.findViewById(R.id.loginSection);
        progressBar = rootView.findViewById(R.id.circle_progress_bar);
        normalProgressBar = rootView.findViewById(R.id.circle_progress_bar_normal);
        loginSwitch = rootView.findViewById(R.id.switchBtn);
        footerView = rootView.findViewById(R.id.ftView);
        signupView.setVisibility(View.GONE);
    }

    /**
     * Only the first mission whose type is signup decides visibility; if none matches or the
     * request is not a 200 success, the link stays hidden.
     */
    private void fetchSignupMission() {
        if (NetworkUtils.isNetworkAvailable(getContext())) {
            JSONObject params = new JSONObject();
            JsonUtils.put(params, "url", UrlBuilder.getMissionsUrl());
            new ApiRequestTask2(
                    getContext(),
                    new ResponseCallback() {
                        @Override
                        public void onResponse(String response, int status) {
                            if (status == 200) {
                                JSONObject responseJson = JsonUtils.parseObject(response);
                                if (responseJson.optBoolean("success")) {
                                    JSONArray data = responseJson.optJSONArray("result");

                                    if (data != null && data.length() > 0) {
                                        for (int i = 0; i < data.length(); i++) {

                                            if (data.optJSONObject(i).optString("type").equals("signup")) {
                                                updateSignupVisibility(data.optJSONObject(i).optJSONObject("mission"));
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    },
                    1,
                    true)
                    .execute(params);
        }
    }

    /**
     * The chosen country comes back in onActivityResult under request code 101 as a JSON string
     * extra.
     */
    private void openCountryPicker() {
        startActivityForResult(
                new Intent(activity, CountryCodesListActivity.class), 101);
    }

    /**
     * Asks Google's credentials API for a phone-number hint picker; the picked credential returns
     * under request code 18. isAdded keeps it from launching on a detached fragment, and any
     * failure is only printed.
     */
    private void requestPhoneHint() {
        HintRequest hintRequest = new HintRequest.Builder().setPhoneNumberIdentifierSupported(true).build();

        PendingIntent intent =
                Auth.CredentialsApi.getHintPickerIntent(apiClient, hintRequest);

        try {
            if (isAdded()) {
                startIntentSenderForResult(intent.getIntentSender(), 18, null, 0, 0, 0, null);
            }
        } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setListeners() {
        submitButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // With the switch on, the button submits an email for single sign-on
                        // instead of a phone number.
                        if (loginSwitch.isChecked()) {

                            if (Patterns.EMAIL_ADDRESS.matcher(emailInput.getText().toString())
                                    .matches()) {
                                errorText.setVisibility(View.GONE);
                                normalProgressBar.setVisibility(View.GONE);
                                progressBar.setVisibility(View.VISIBLE);
                                activity.hideKeypad(mobileInput);
                                loginSwitch.setEnabled(false);
                                // A new helper and observer are created on each tap, bound to the
                                // view lifecycle so the observer stops when the view is destroyed.
                                SsoLoginHelper ssoHelper = new SsoLoginHelper(getContext());
                                ssoHelper.submitEmail(emailInput.getText().toString());
                                ssoHelper
                                        .getResponse()
                                        .observe(
                                                getViewLifecycleOwner(),
                                                new Observer<Response<JsonObject>>() {
                                                    @Override
                                                    public void onChanged(Response<JsonObject> response) {

                                                        loginSwitch.setEnabled(true);
                                                        normalProgressBar.setVisibility(View.VISIBLE);
                                                        progressBar.setVisibility(View.GONE);
                                                        // These null checks guard the chained body lookups
                                                        // below; a failed response re-enables the controls
                                                        // but shows no message.
                                                        if (response != null
                                                                && response.code() == 200
                                                                && response.body() != null
                                                                && response.body().getAsJsonObject() != null) {
                                                            // On success the result's redirect URL is opened
                                                            // with ACTION_VIEW in a new task.
                                                            if (response.body().getAsJsonObject().get("success").getAsBoolean()
                                                                    && response.body().getAsJsonObject("result") != null) {
                                                                String url =
                                                                        response.body().getAsJsonObject("result").get("redirect").getAsString();

                                                                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                                                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                                activity.startActivity(i);

                                                            } else {
                                                                // An error is shown only when the body carries an
                                                                // error field; otherwise the failure is silent.
                                                                if (response.body().getAsJsonObject().has("error")) {
                                                                    errorText.setVisibility(View.VISIBLE);
                                                                    errorText.setText(
                                                                            response.body().getAsJsonObject().get("error").getAsString());
                                                                }
                                                            }
                                                        }
                                                    }
                                                });

                            } else {
                                Toast.makeText(
                                        getContext(), getString(R.string.invalid_sso_email), Toast.LENGTH_LONG)
                                        .show();
                            }
                        } else {
                            validateAndRequestOtp();
                        }
                    }
                });

        signupView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Request code 10 routes the help center's result to openSelfServiceLogin.
                        startActivityForResult(
                                new Intent(getActivity(), HelpCenterActivity.class).putExtra("signup", ""),
                                10);
                    }
                });
        countryCodeText.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openCountryPicker();
                    }
                });

        loginSwitch.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                        // Switching mode clears any earlier error and swaps the email field with
                        // the footer.
                        errorText.setVisibility(View.GONE);
                        if (isChecked) {
                            emailInput.setVisibility(View.VISIBLE);
                            footerView.setVisibility(View.GONE);
                        } else {
                            emailInput.setVisibility(View.GONE);
                            footerView.setVisibility(View.VISIBLE);
                        }
                    }
                });
    }

    /**
     * Shown for the NOTREGISTERED error code; its single OK button only dismisses it.
     */
    private void showUnregisteredNumberDialog() {
        View contentView =
                activity
                        .getLayoutInflater()
                        .inflate(R.layout.error_msg_invalid_number, null /* root */, false);
        new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.error_msg_ungistered_numbe_title))
                .setView(contentView)
                .setPositiveButton(
                        R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                .setCancelable(true)
                .create()
                .show();
    }

    /**
     * Removes the dial code only as a leading prefix. For example, with dial code "+44",
     * "+447700900123" becomes "7700900123", while "07700900123" is returned unchanged. A null or
     * empty dial code leaves any number as it is.
     */
    private String stripCountryCode(String phoneNumber) {
        if (countryDialCode != null
                && countryDialCode.length() > 0
                && phoneNumber.startsWith(countryDialCode)) {
            phoneNumber = phoneNumber.substring(countryDialCode.length());
        }
        return phoneNumber;
    }

    private boolean validatePhoneNumber() {
        // Checks the trimmed text against the platform PHONE pattern first, then requires a known
        // country code. Each failure writes its own message to errorText and returns false.
        if (Patterns.PHONE.matcher(
                mobileInput.getText().toString().trim())
                .matches()) {
            if (countryCode == null || countryCode.trim().equals("")) {
                errorText.setVisibility(View.VISIBLE);
                errorText.setText(activity.getString(R.string.invalid_country_code));
                return false;
            }
            return true;

        } else {
            errorText.setVisibility(View.VISIBLE);
            errorText.setText(activity.getString(R.string.invalid_number));
        }

        return false;
    }

    /**
     * The spinner, hidden keyboard and disabled switch set here are reset in the callback, but
     * only while the fragment is still added.
     */
    public void requestOtp() {
        JSONObject params = new JSONObject();
        JsonUtils.put(params, "url", UrlBuilder.getOtpUrl());
        JsonUtils.put(params, "data", buildLoginParams());
        errorText.setVisibility(View.GONE);
        normalProgressBar.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        activity.hideKeypad(mobileInput);
        loginSwitch.setEnabled(false);
        // Started before the request is sent, so listening is already active when the code message
        // is triggered.
        startSmsRetriever();

        new ApiRequestTask2(
                activity.getApplicationContext(),
                new ResponseCallback() {
                    @Override
                    public void onResponse(String response, int status) {
                        // The response can arrive after the fragment has been detached; isAdded
                        // keeps the callback from touching views or resources then.
                        if (isAdded()) {
                            normalProgressBar.setVisibility(View.VISIBLE);
                            progressBar.setVisibility(View.GONE);
                            loginSwitch.setEnabled(true);

                            if (status == 200) {
                                JSONObject responseJson = JsonUtils.parseObject(response);
                                if (responseJson.optBoolean("success")) {
                                    Bundle bundle = new Bundle();
                                    // The trimmed number and both country fields go to the OTP
                                    // screen, which takes over the flow.
                                    bundle.putString("phone", mobileInput.getText().toString().trim());
                                    bundle.putString("country_code", countryCode);
                                    bundle.putString("country_code_no", countryDialCode);

                                    activity.showOtpFragment(bundle, rootView.findViewById(R.id.ftView));
                                } else {
                                    // Errors are matched in order: INVALID-IMSI, then
                                    // NOTREGISTERED, then an info message, then an error message.
                                    // A reply with none of these shows nothing.
                                    if (responseJson.optString("error-code").equals("INVALID-IMSI")) {
                                        try {
                                            FirebaseCrashlytics.getInstance()
                                                    .log("Invalid IMSI Detected with");
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        errorText.setVisibility(View.VISIBLE);
                                        errorText.setText(getString(R.string.invalid_imsi));
                                    } else if (responseJson.optString("error-code").equals("NOTREGISTERED")) {
                                        showUnregisteredNumberDialog();
                                    } else if (responseJson.has("info")) {
                                        errorText.setVisibility(View.VISIBLE);
                                        errorText.setText(responseJson.optString("info"));
                                    } else if (responseJson.has("error")) {
                                        errorText.setVisibility(View.VISIBLE);
                                        errorText.setText(responseJson.optString("error"));
                                    }
                                }
                            } else {
                                Toast.makeText(getContext(), getString(R.string.network_err), Toast.LENGTH_LONG)
                                        .show();
                            }
                        }
                    }
                },
                2,
                true)
                .execute(params);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A picked country is applied only when its country_code is non-empty; the dial code is
        // then taken from dialling_code without a check.
        if (requestCode == 101 && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                JSONObject json = JsonUtils.parseObject(data.getStringExtra("countryJson"));
                if (json != null && !json.optString("country_code").equals("")) {
                    countryCode = json.optString("country_code");
                    countryDialCode = json.optString("dialling_code");
                    countryCodeText.setText(json.optString("dialling_code"));
                }
            }
        } else if (requestCode == 18 && resultCode == Activity.RESULT_OK) {
            // For a phone hint, the credential's id holds the chosen phone number.
            Credential credential = data.getParcelableExtra("com.google.android.gms.credentials.Credential");
            String phoneNumber = credential.getId();
            Log.d("acmeapp", phoneNumber);

            fillPhoneNumber(phoneNumber, stripCountryCode(phoneNumber));
        }

        // Checked apart from the chain above, but the request codes differ, so at most one branch
        // runs for a given result.
        if (requestCode == 10 && resultCode == Activity.RESULT_OK) {
            openSelfServiceLogin(data);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clears the navigation icon and title each time the menu is created, which
        // setHasOptionsMenu in onCreateView enables.
        activity.actionBar.setNavigationIcon(null);
        activity.actionBar.setTitle("");
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_calrono_login, container, false);
        setHasOptionsMenu(true);

        fetchSignupMission();
        // The animation, permission and listener steps below read the fields that bindViews sets,
        // so it must stay ahead of them.
        bindViews();
        startEntranceAnimation();
        requestPhoneStatePermission();
        setListeners();

        try {
            // Built only once per fragment instance, so a recreated view reuses the existing
            // client; once connected, onConnected opens the hint picker.
            if (apiClient == null) {
                apiClient =
                        new GoogleApiClient.Builder(getActivity())
                                .addApi(Auth.CREDENTIALS_API)
                                .addConnectionCallbacks(this)
                                .addOnConnectionFailedListener(this)
                                .build();
                apiClient.connect();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Cancels any pending delayed submit so it cannot fire after the fragment is paused.
        if (handler != null) {
            handler.removeCallbacks(submitClickRunnable);
        }
    }

    @Override
    public void onDestroy() {
        // Pairs with the connect in onCreateView so the client does not outlive the fragment.
        if (apiClient != null) {
            apiClient.disconnect();
        }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first grant result is checked. Code 101 retries the OTP request and code 103
        // loads the SIM country, while a refusal for 103 falls back to the manual country picker.
        if ((grantResults.length > 0) && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (requestCode == 101) {
                validateAndRequestOtp();
            } else if (requestCode == 103) {
                loadSimCountry();
            }
        } else {
            if (requestCode == 103) {
                openCountryPicker();
            }
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        // Suspension and failure are only logged; without a connection the hint picker never
        // opens, and the user types the number by hand.
        Log.w("acmeapp", "suspended");
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.w("acmeapp", "failed");
    }

    @Override
    public void onConnected(Bundle bundle) {
        requestPhoneHint();
    }
}
