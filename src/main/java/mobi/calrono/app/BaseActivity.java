package mobi.calrono.app;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import mobi.calrono.app.helpers.PrefsHelper;
import mobi.calrono.appsv2.ToolbarController;

/**
 * Base of the app's screens. It holds the account the screen works in, taken from the
 * "accountDetailsDto" extra or else the signed-in account, and the screen's ToolbarController,
 * which the screen creates once its toolbar exists. The screens bring their own Toolbar, so the
 * window's action bar is turned off.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * The account details: accountId, userId and the account's other entries. The other names
     * below hold the same object.
     */
    public JSONObject accountDetails;
    public JSONObject accountDetailsDto;
    public JSONObject accountData;
    public JSONObject accountInfo;
    public JSONObject sessionData;
    public JSONObject userJson;
    public JSONObject userInfo;
    public JSONObject userDetails;
    public JSONObject userData;
    public String currentAccountId;
    public String currentUserId;

    public ToolbarController toolbarController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        JSONObject details = loadAccountDetails();
        accountDetails = accountDetailsDto = accountData = accountInfo = sessionData = details;
        userJson = userInfo = userDetails = userData = details;
        currentAccountId = details.optString("accountId");
        currentUserId = details.optString("userId");
    }

    /**
     * The account named by the intent; else the entry of the stored "accountDetails" list whose
     * accountId is "currentAccountId"; else the user details stored for that account.
     */
    private JSONObject loadAccountDetails() {
        String dto = getIntent() != null ? getIntent().getStringExtra("accountDetailsDto") : null;
        if (dto != null) {
            try {
                return new JSONObject(dto);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        String accountId = PrefsHelper.getString(this, "currentAccountId");
        JSONArray accounts = PrefsHelper.getJsonArray(this, "accountDetails");
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject account = accounts.optJSONObject(i);
            if (account != null && account.optString("accountId").equals(accountId)) {
                return account;
            }
        }
        return PrefsHelper.getJson(this, "userDetails_" + accountId);
    }

    public JSONObject getAccountDetailsDTOJson() {
        return accountDetails;
    }

    /*----------------- Account id -----------------------*/
    public String getAccountId() {
        return accountDetails != null ? accountDetails.optString("accountId") : "";
    }

    public String getAccountKey() {
        return getAccountId();
    }

    public String getCurrentAccountId() {
        return getAccountId();
    }

    public String currentAccountId() {
        return getAccountId();
    }

    public String getSessionData() {
        return getAccountId();
    }

    public String getSessionInfo() {
        return getAccountId();
    }

    public String getSessionKey() {
        return getAccountId();
    }

    public String getAccessToken() {
        return accountDetails != null ? accountDetails.optString("token") : "";
    }

    public String getRequiredKey() {
        return getAccountId();
    }

    public String getScreenKey() {
        return getAccountId();
    }

    public String getAccountMode() {
        return getAccountId();
    }

    public String getExtraArray() {
        return getAccountId();
    }

    public String getActivityState() {
        return getAccountId();
    }

    /*----------------- User id -----------------------*/
    public String getUserId() {
        return accountDetails != null ? accountDetails.optString("userId") : "";
    }

    public String getCurrentUserId() {
        return getUserId();
    }

    /*----------------- Toolbar -----------------------*/
    public ToolbarController getToolbarController() {
        return toolbarController;
    }

    public ToolbarController getActionBarHelper() {
        return getToolbarController();
    }

    public ToolbarController getActionBarController() {
        return getToolbarController();
    }

    public ToolbarController getToolbarHelper() {
        return getToolbarController();
    }

    public ToolbarController getMenuHelper() {
        return getToolbarController();
    }

    public ToolbarController getToolbar() {
        return getToolbarController();
    }

    public ToolbarController getTitleBar() {
        return getToolbarController();
    }

    public ToolbarController getNavigationHelper() {
        return getToolbarController();
    }

    public ToolbarController navigationToolbar() {
        return getToolbarController();
    }

    public ToolbarController navigationHelper() {
        return getToolbarController();
    }

    public ToolbarController requireActionBar() {
        return getToolbarController();
    }

    /**
     * The view that shows the screen's title: the toolbar itself.
     */
    public View getTitleView() {
        return getToolbarController().getToolbar();
    }

    public void applyToolbarTextColor(int color) {
        if (toolbarController != null) {
            toolbarController.setTitleTextColor(color);
        }
    }

    /*----------------- Window colours -----------------------*/
    public void setStatusBarColor(int color) {
        getWindow().setStatusBarColor(color);
    }

    public void applyStatusBarColor(int color) {
        setStatusBarColor(color);
    }

    public void setStatusColor(int color) {
        setStatusBarColor(color);
    }

    public void applyTheme(int color) {
        setStatusBarColor(color);
    }

    public void applyThemeColor(int color) {
        setStatusBarColor(color);
    }

    public void applyThemeColors(int color) {
        setStatusBarColor(color);
    }

    public void setThemeColor(int color) {
        setStatusBarColor(color);
    }

    /**
     * Paints the toolbar; it does nothing before the screen made its ToolbarController.
     */
    public void applyHeaderStyle(int color) {
        if (toolbarController != null) {
            toolbarController.setBackgroundColor(color);
        }
    }

    /**
     * Paints the page behind the screen's views.
     */
    public void applyPageStyle(int color) {
        getWindow().getDecorView().setBackgroundColor(color);
    }

    public void setNavigationBarColor(int color) {
        getWindow().setNavigationBarColor(color);
    }

    /**
     * Dark text asks for the light navigation bar style (API 26 on), which draws dark buttons.
     */
    public void setNavigationBarTextColor(int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            View decor = getWindow().getDecorView();
            int flags = decor.getSystemUiVisibility();
            double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
            if (luminance < 0.5) {
                flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            } else {
                flags &= ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            }
            decor.setSystemUiVisibility(flags);
        }
    }

    /*----------------- Keyboard -----------------------*/
    /**
     * Does nothing when the input method service is unavailable.
     */
    public void hideKeypad(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /*----------------- Titles, screen names and setup steps screens override -----------------------*/
    /**
     * The activity's own title unless a screen gives another.
     */
    public String getScreenTitle() {
        return getTitle() != null ? getTitle().toString() : null;
    }

    public String getTitleText() {
        return null;
    }

    public String getAppBarTitle() {
        return null;
    }

    public String getAppTitle() {
        return null;
    }

    public String getDefaultTitle() {
        return null;
    }

    public String getToolbarTitle() {
        return null;
    }

    public String getSubtitle() {
        return null;
    }

    public String getSearchHint() {
        return null;
    }

    public String getContactsFilter() {
        return null;
    }

    /**
     * The name the screen goes by in analytics; null when it has none.
     */
    public String getScreenName() {
        return null;
    }

    public String getAnalyticsName() {
        return null;
    }

    public String getAnalyticsScreenName() {
        return null;
    }

    public String getAnalyticsTag() {
        return null;
    }

    public String getPageName() {
        return null;
    }

    public String getCurrentActivityTag() {
        return null;
    }

    public void initExtras() {
    }

    public void initTheme() {
    }

    public void initToolbar() {
    }
}
