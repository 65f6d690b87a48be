package mobi.calrono.app.helpcenter;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.helpers.ApiConfig;

/**
 * The help center pages of the server in a web view. Started with a "signup" extra it shows the
 * self-service signup instead; when a page of the server reports a finished signup, its login
 * parameters go back to the caller as "SelfServiceLoginParams". A page of another site, reached by
 * a link, can't finish one.
 */
public class HelpCenterActivity extends AppCompatActivity {

    WebView webView;
    ProgressBar progressBar;
    boolean signup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help_center);
        signup = getIntent().hasExtra("signup");
        Toolbar toolbar = findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        toolbar.setTitle(signup ? R.string.sign_up : R.string.help_center);
        toolbar.setNavigationIcon(R.drawable.back_icon);
        toolbar.setNavigationOnClickListener(v -> finish());
        progressBar = findViewById(R.id.progress_bar);
        webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new SignupBridge(), "CalronoApp");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
            }
        });
        webView.loadUrl(ApiConfig.baseUrl + (signup ? "signup/" : "help/"));
    }

    @Override
    public void onBackPressed() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    class SignupBridge {
        @JavascriptInterface
        public void onSignupComplete(String loginParams) {
            runOnUiThread(() -> {
                if (webView.getUrl() == null || !webView.getUrl().startsWith(ApiConfig.baseUrl)) {
                    return;
                }
                Intent data = new Intent();
                data.putExtra("SelfServiceLoginParams", loginParams);
                setResult(RESULT_OK, data);
                finish();
            });
        }
    }
}
