/*
 * Holds the code entry step. onCreateView stores the login activity, the code field and the error
 * text in fields and wires the submit button. loginWithOtp reads those fields and the fragment
 * arguments to build and send the request. The fields are set only in onCreateView, so
 * loginWithOtp relies on the view having been created.
 */
package mobi.calrono.app.login;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.net.HttpURLConnection;

import mobi.calrono.app.ApiRequestQueue;
import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.helpers.JsonUtils;
import mobi.calrono.app.httphelpers.LoginResponseHandler;
import mobi.calrono.app.landing.CalronoLoginActivity;
import mobi.calrono.app.landing.JsonRequestTask;
import mobi.calrono.app.landing.ResponseCallback;
import mobi.calrono.app.util.DeviceInfoHelper;
import mobi.calrono.app.util.UrlBuilder;

import org.json.JSONObject;

/**
 * The code step of the phone login. The code sent to the number goes to the login call with the
 * phone and country_code arguments of the number entry. A refused code shows the server's message
 * and the step stays; an accepted one goes to LoginResponseHandler like the other logins.
 */
public class OtpFragment extends Fragment {

  CalronoLoginActivity loginActivity;
  EditText otpInput;
  TextView errorText;

  private void loginWithOtp() {
    JSONObject data = new JSONObject();
    final JSONObject request = new JSONObject();
    // The fragment must be created with arguments holding "phone" and "country_code"; here they
    // become the "mobile" and "country_code" fields of the request.
    JsonUtils.put(data, "mobile", getArguments().getString("phone"));
    JsonUtils.put(data, "country_code", getArguments().getString("country_code"));
    // Spaces around the typed code are trimmed, and an empty code is still sent.
    JsonUtils.put(data, "otp", otpInput.getText().toString().trim());
    JsonUtils.put(data, "multiAccount", 1);
    JsonUtils.put(data, "deviceInfo", DeviceInfoHelper.getDeviceInfo(loginActivity.getApplicationContext()));
    JsonUtils.put(request, "url", UrlBuilder.build());
    JsonUtils.put(request, "data", data);
    new JsonRequestTask(loginActivity.getApplicationContext(), new ResponseCallback() {
      @Override
      public void onResponse(JSONObject result, int responseCode) {
        // Success needs both HTTP 200 and "success": true in the body. A 200 with success false
        // shows the error like any other status.
        if (responseCode == HttpURLConnection.HTTP_OK && result.optBoolean("success")) {
          ApiRequestQueue.enqueue(new LoginResponseHandler(loginActivity, result), new String[0], true);
        } else {
          errorText.setVisibility(View.VISIBLE);
          // With no "error" key in the result, the error line is shown empty.
          errorText.setText(result.optString("error"));
        }
      }
    }, 2, true).execute(request);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.otp_fragment, container, false);
    loginActivity = (CalronoLoginActivity) getActivity();
    otpInput = (EditText) rootView.findViewById(R.id.otp);
    errorText = (TextView) rootView.findViewById(R.id.errorMsg);
    rootView.findViewById(R.id.submitBtn).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Hiding the last error first means only the outcome of this attempt is shown.
        errorText.setVisibility(View.GONE);
        loginWithOtp();
      }
    });
    return rootView;
  }
}
