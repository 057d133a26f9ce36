/*
 * Opens the login URL of the first web application from WebApplication in a full-screen WebView,
 * or shows an error toast and finishes when no URL is available. The page runs with JavaScript and
 * DOM storage enabled. Its tel: links go to the system dialer, and it gets a "Vera" object whose
 * loadedByVera() returns true. Pressing back clears and destroys the WebView before the default
 * back handling runs.
 */
package com.galvevik.vera.ui.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.galvevik.vera.R;
import com.galvevik.vera.core.models.WebApplication;
import com.galvevik.vera.utils.ErrorManager;
import com.galvevik.vera.utils.Logger;

public class IstraWebViewActivity extends BaseActivity {

    private WebView webview = null;
    private FrameLayout mContainer = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String authURL = null;
        WebApplication webApplication = WebApplication.getInstance();
        // A null instance or an empty webApps array leaves authURL null, and so does a first entry
        // without urlLogin; all three end in the toast and finish.
        if (webApplication != null && webApplication.webApps.length > 0) {
            authURL = webApplication.webApps[0].urlLogin;
        }
        if (authURL == null) {
            ErrorManager.showToast(this, R.string.error_dialog_500, false);
            finish();
        } else {
            Logger.d("loaded web view with url WebApplication.urlLogin = " + authURL);
            setContentView(R.layout.activity_webview);

            mContainer = findViewById(R.id.activity_webview);
            webview = findViewById(R.id.webview);

            webview.setWebViewClient(new WebViewClient() {
                // Both overloads apply the same rule: the older one receives a URL string and the
                // newer one a request object. Returning false lets the WebView load every non-tel:
                // URL itself.
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    if (url.startsWith("tel:")) {
                        openIntentDialer(url);
                        return true;
                    }
                    return false;
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    String url = request.getUrl().toString();
                    if (url.startsWith("tel:")) {
                        openIntentDialer(url);
                        return true;
                    }
                    return false;
                }
            });

            webview.setHorizontalScrollBarEnabled(false);
            webview.setVerticalScrollBarEnabled(false);

            WebSettings webSettings = webview.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setAppCacheEnabled(true);
            webSettings.setDomStorageEnabled(true);

            webview.setWebChromeClient(new WebChromeClient());

            // The object appears to page scripts as window.Vera.
            webview.addJavascriptInterface(new WebAppInterface(), "Vera");

            webview.loadUrl(authURL);
        }
    }

    /**
     * The argument is the whole "tel:" URI, not a bare number. ACTION_DIAL opens the dialer
     * pre-filled and does not place the call.
     */
    private void openIntentDialer(String phoneNumber) {
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse(phoneNumber));
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        Logger.d("Back pressed!");
        // If onCreate finished early without a layout, mContainer is null; the exception is caught
        // and logged, and super.onBackPressed still runs afterwards.
        try {
            mContainer.removeAllViews();
            if (webview != null) {
                webview.clearHistory();
                // passing true also clears the disk cache
                webview.clearCache(true);
                webview.clearView();
                webview.destroy();
                // Nulling the field makes a second back press skip the teardown.
                webview = null;
                Logger.in("WebView destroyed!");
            }
        } catch (Throwable ex) {
            Logger.w("Unexpected error destoying webview " + ex.getMessage());
        }
        super.onBackPressed();
    }

    /**
     * Interface that lets the web app detect that it is loaded inside this application.
     */
    private class WebAppInterface {
        /**
         * Without this annotation, the method cannot be called from JavaScript on current Android
         * versions.
         */
        @JavascriptInterface
        public boolean loadedByVera() {
            return true;
        }
    }

}
