/*
 * Logs the user in once the login screen has been verified, while a waiting animation plays. When
 * the view is created, the fragment arguments choose between a self-service login and a token
 * (SSO) login. Each builds a JSON payload with device info and posts it through JsonRequestTask. A
 * successful reply is passed to LoginResponseHandler through ApiRequestQueue; any other reply
 * shows a relogin toast and sends the host back to the login screen. One second after the view is
 * created, four images start out-of-phase pulses and the icon section starts a slow endless
 * rotation.
 */
package mobi.calrono.app.login;

import android.os.Build;
import android.os.Bundle;
import android.transition.ChangeBounds;
import android.transition.ChangeTransform;
import android.transition.TransitionInflater;
import android.transition.TransitionSet;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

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

public class LoginVerifiedFragment extends Fragment {

  /**
   * Host activity, set in onCreateView and read by both login requests and their reply callbacks
   * for its context, logo view and returnToLogin.
   */
  CalronoLoginActivity loginActivity;
  /**
   * Pulsed by startImageAnimations; they are looked up before the delayed runnable that animates
   * them can run.
   */
  ImageView image1;
  ImageView image2;
  ImageView image3;
  ImageView image4;
  /**
   * Target of the endless rotation started from onCreateView.
   */
  RelativeLayout iconLayout;
  RelativeLayout circleLayout;

  /**
   * Sets isSelfServiceLogin to true and copies mobile, country_code and signup_id from the
   * arguments; a missing key becomes an empty string through optString. Both login paths post to
   * the same UrlBuilder URL, so this flag and the fields sent are what tell them apart.
   */
  private void loginWithSelfService(JSONObject params) {
    final JSONObject data = new JSONObject();
    final JSONObject request = new JSONObject();
    JsonUtils.put(data, "isSelfServiceLogin", Boolean.TRUE);
    JsonUtils.put(data, "mobile", params.optString("mobile"));
    JsonUtils.put(data, "country_code", params.optString("country_code"));
    JsonUtils.put(data, "signup_id", params.optString("signup_id"));
    JsonUtils.put(data, "multiAccount", 1);
    JsonUtils.put(data, "deviceInfo", DeviceInfoHelper.getDeviceInfo(loginActivity.getApplicationContext()));
    JsonUtils.put(request, "url", UrlBuilder.build());
    JsonUtils.put(request, "data", data);
    new JsonRequestTask(loginActivity.getApplicationContext(), new ResponseCallback() {
      @Override
      public void onResponse(JSONObject result, int responseCode) {
        // A reply can arrive after the fragment has been detached; returning here keeps the toast
        // and returnToLogin from acting on a host that is gone.
        if (getActivity() == null || !isAdded()) {
          return;
        }
        // Both checks must pass: an HTTP 200 whose body has success false, and any non-200 code,
        // both take the failure branch.
        if (responseCode == HttpURLConnection.HTTP_OK && result.optBoolean("success")) {
          // The handler receives the host activity and the whole reply body, so it, not this
          // fragment, acts on the login result.
          ApiRequestQueue.enqueue(new LoginResponseHandler(loginActivity, result), new String[0], true);
        } else {
          Toast.makeText(loginActivity.getApplicationContext(),
                R.string.setup_failed_relogin, Toast.LENGTH_LONG).show();
            // After the relogin message, control goes back to the host's login screen.
            loginActivity.returnToLogin();
        }
      }
    }, 2, true).execute(request);
  }

  /**
   * Same request and reply handling as the self-service path, but the payload carries the token
   * and login type read from the "token" and "type" arguments, and has no isSelfServiceLogin flag.
   */
  private void loginWithToken(String token, String loginType) {
    JSONObject data = new JSONObject();
    final JSONObject request = new JSONObject();
    JsonUtils.put(data, "token", token);
    JsonUtils.put(data, "login_type", loginType);
    JsonUtils.put(data, "multiAccount", 1);
    JsonUtils.put(data, "deviceInfo", DeviceInfoHelper.getDeviceInfo(loginActivity.getApplicationContext()));
    JsonUtils.put(request, "url", UrlBuilder.build());
    JsonUtils.put(request, "data", data);
    new JsonRequestTask(loginActivity.getApplicationContext(), new ResponseCallback() {
      @Override
      public void onResponse(JSONObject result, int responseCode) {
        if (getActivity() == null || !isAdded()) {
          return;
        }
        if (responseCode == HttpURLConnection.HTTP_OK && result.optBoolean("success")) {
          ApiRequestQueue.enqueue(new LoginResponseHandler(loginActivity, result), new String[0], true);
        } else {
            Toast.makeText(loginActivity.getApplicationContext(),
                R.string.setup_failed_relogin, Toast.LENGTH_LONG).show();
            loginActivity.returnToLogin();
        }
      }
    }, 2, true).execute(request);
  }
  /**
   * Posts are staggered by 0, 200, 400 and 600 ms, so the four pulses stay out of phase. Each
   * pulse scales from 1.0 to 0.5 over 800 ms and reverses, so one full cycle takes 1600 ms. Since
   * this runs 1000 ms after view creation, image4 first moves at about 1600 ms.
   */
  private void startImageAnimations() {
      image1.postDelayed(new Runnable() { @Override public void run() {
          Animation scale = createScaleAnimation(1.0f, 0.5f, 10.0f, 800 /*duration*/, 250 /*offset*/);
          // Replaces the accelerate-decelerate interpolator set in createScaleAnimation, so the
          // shrink runs at a constant rate.
          scale.setInterpolator(new LinearInterpolator());
          image1.startAnimation(scale);
      }}, 0);
      image2.postDelayed(new Runnable() { @Override public void run() {
          Animation scale = createScaleAnimation(1.0f, 0.5f, 10.0f, 800, 250);
          scale.setInterpolator(new LinearInterpolator());
          image2.startAnimation(scale);
      }}, 200);
      image3.postDelayed(new Runnable() { @Override public void run() {
          Animation scale = createScaleAnimation(1.0f, 0.5f, 10.0f, 800, 500);
          scale.setInterpolator(new LinearInterpolator());
          image3.startAnimation(scale);
      }}, 400);
      image4.postDelayed(new Runnable() { @Override public void run() {
          Animation scale = createScaleAnimation(1.0f, 0.5f, 10.0f, 800, 1000);
          scale.setInterpolator(new LinearInterpolator());
          image4.startAnimation(scale);
      }}, 600);
  }

  /**
   * Self-service params take precedence over SSO. With neither present, no request is sent. This
   * runs from onCreateView, so every view recreation sends another request; a reply that reaches
   * a fragment no longer added (its activity was recreated) is dropped for the new one's.
   */
  private void loadLoginArguments() {
    if(getArguments() != null && getArguments().containsKey("SelfServiceLoginParams")) {
      loginWithSelfService(JsonUtils.parse(getArguments().getString("SelfServiceLoginParams")));
    } else if(getArguments() != null && getArguments().getBoolean("isSSO") == true) {
      loginWithToken(getArguments().getString("token"), getArguments().getString("type"));
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // From API 21 on, shared elements enter by animating bounds and transforms together over 1000
    // ms; on older devices no enter transition is set.
    if (Build.VERSION.SDK_INT >= 21) {
      TransitionInflater transitionInflater = TransitionInflater.from(getContext());
      android.transition.Transition moveTrns = transitionInflater.inflateTransition(android.R.transition.move);
      moveTrns.setDuration(400);

      TransitionSet transitionSet = new TransitionSet();
      transitionSet.setDuration(1000);
      transitionSet.addTransition(new ChangeBounds());
      transitionSet.addTransition(new ChangeTransform());

      setSharedElementEnterTransition(transitionSet);
    }
  }

  /**
   * Called only because onCreateView calls setHasOptionsMenu(true); it hides the host's logo while
   * this screen shows.
   */
  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
    loginActivity.logoView.setVisibility(View.GONE);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
    // attachToRoot is false because the fragment manager attaches the returned view to the
    // container.
    View rootView = inflater.inflate(R.layout.login_verified_fragment, container, false);
    setHasOptionsMenu(true);

    // Must be assigned before loadLoginArguments, because the login methods read its application
    // context. The cast requires the host to be CalronoLoginActivity.
    loginActivity = (CalronoLoginActivity) getActivity();
    loadLoginArguments();
    circleLayout = (RelativeLayout) rootView.findViewById(R.id.circleLayout);
    iconLayout = (RelativeLayout) rootView.findViewById(R.id.iconSection);
    image1 = (ImageView) rootView.findViewById(R.id.image1);
    image2 = (ImageView) rootView.findViewById(R.id.image2);
    image3 = (ImageView) rootView.findViewById(R.id.image3);
    image4 = (ImageView) rootView.findViewById(R.id.image4);
    // Both the pulses and the rotation wait 1000 ms after view creation, which lets the
    // shared-element transition play first.
    rootView.postDelayed(new Runnable() { @Override public void run() {
        startImageAnimations();

        RotateAnimation rotateAnimation;
        // Pivots at the layout's center (0.5 of its own width and height). With a linear
        // interpolator and a 14000 ms period, it turns at a steady rate of about 25.7 degrees per
        // second, with no end.
        rotateAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(14000);
        rotateAnimation.setFillAfter(true);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        iconLayout.startAnimation(rotateAnimation);
      }
    }, 1000);


      return rootView;
  }

    /**
     * Scales both axes by the same factors about the view's center. INFINITE with REVERSE makes it
     * run from, to, from and so on without end. Callers that want another easing must set their
     * own interpolator afterwards.
     */
    public Animation createScaleAnimation(float fromScale, float toScale, float rotateDegrees, int duration, int offset) {
      ScaleAnimation scale = new ScaleAnimation(fromScale, toScale, fromScale, toScale, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scale.setDuration(duration);
        scale.setInterpolator(new AccelerateDecelerateInterpolator());
        scale.setRepeatCount(Animation.INFINITE);
        scale.setRepeatMode(Animation.REVERSE);
        return scale;
    }
}
