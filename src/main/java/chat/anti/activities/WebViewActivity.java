/*
 * Opens a link in an in-app WebView with JavaScript enabled, started through start or open with
 * the URL as an extra. The WebView's own history comes before leaving the screen when Back is
 * pressed.
 */
package chat.anti.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import chat.anti.R;

/**
 * In-app browser for the link in extra "link"; pages opened from it stay inside.
 */
public class WebViewActivity extends BaseDesignActivity {

    public static void start(Activity activity, String link) {
        Intent intent = new Intent(activity, WebViewActivity.class);
        intent.putExtra("link", link);
        activity.startActivity(intent);
    }

    /**
     * Passes straight through to start.
     */
    public static void open(Activity activity, String link) {
        start(activity, link);
    }

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        webView = findViewById(R.id.web_view);
        // Setting a plain WebViewClient loads followed links in this view instead of handing them
        // to another app.
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);

        String link = getIntent().getStringExtra("link");
        // webView is already assigned at this point, so onBackPressed still works if the screen
        // finishes here.
        if (link == null) {
            finish();
            return;
        }
        webView.loadUrl(link);
    }

    @Override
    public void onBackPressed() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
