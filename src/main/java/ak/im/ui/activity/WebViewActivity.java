/*
 * Hosts a WebView in the titled screen and picks what to show from the intent's purpose extra. The
 * link purpose loads a non-empty address. Each of the two agreement purposes retitles the screen
 * and puts the app's own text into the body, without loading a page. Any other value is only
 * logged. The back key steps through the page history before leaving, and the WebView is destroyed
 * with the activity.
 */
package ak.im.ui.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import ak.im.R;
import ak.im.utils.Log;

/**
 * In-app browser. Extra "purpose" = "ak-url" opens the address in extra "ak-url-k"; the login
 * form's two purposes show the user agreement and the privacy policy the app holds; any other
 * purpose names a page the app has no address for, which is logged and left blank.
 */
public class WebViewActivity extends TitledScreenActivity {
    private static final String TAG = "WebViewActivity";
    private static final String PURPOSE_USER_AGREEMENT = "62c151646774c20e";
    private static final String PURPOSE_PRIVACY_POLICY = "234fr56gce5gc5t5";
    private WebView webView;

    @Override
    protected int titleRes() {
        return R.string.ui_title_web;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        webView.setId(R.id.web_view);
        // A plain WebViewClient keeps clicked links inside this WebView instead of handing them to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        getContentLayout().addView(webView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        String purpose = getIntent().getStringExtra("purpose");
        String url = getIntent().getStringExtra("ak-url-k");
        // Purpose "ak-url" with a missing or empty address matches neither branch and ends in the
        // log line below.
        if ("ak-url".equals(purpose) && !TextUtils.isEmpty(url)) {
            webView.loadUrl(url);
        } else if (PURPOSE_USER_AGREEMENT.equals(purpose) || PURPOSE_PRIVACY_POLICY.equals(purpose)) {
            boolean agreement = PURPOSE_USER_AGREEMENT.equals(purpose);
            ((TextView) findViewById(R.id.screen_title)).setText(agreement ? R.string.terms_of_service : R.string.privacy_policy);
            setBody(getString(agreement ? R.string.ui_body_user_agreement : R.string.ui_body_privacy_policy,
                    getString(R.string.app_name)));
        } else {
            Log.w(TAG, "no address for purpose " + purpose);
        }
    }

    @Override
    public void onBackPressed() {
        // Each back press goes one page back while there is history. Only after that does the
        // screen close.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // This releases the WebView before the activity goes away.
        if (webView != null) webView.destroy();
        super.onDestroy();
    }
}
