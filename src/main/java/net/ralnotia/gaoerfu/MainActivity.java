/*
 * Hosts the web app in a WebView that loads the address from the loadurl string resource, and
 * bridges the page to Android. The page calls back through a JavaScript interface to decide
 * whether Back walks the WebView history, and to open links in other apps. File inputs go through
 * an image chooser whose result comes back via onActivityResult. A load error swaps the WebView
 * for a tap-to-retry layout, and Back outside the history needs two presses within three seconds
 * to exit.
 */
package net.ralnotia.gaoerfu;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.Toast;

public class MainActivity extends AppCompatActivity {

    private WebView webView;
    private String loadurl;
    /**
     * A value of 1 lets Back step through WebView history. The page can set another value through
     * canGoBack, and any link navigation resets it to 1.
     */
    private int tagCanGoBack = 1;
    /**
     * Window in milliseconds in which a second Back press closes the activity.
     */
    private static int TIME_LONG = 3000;
    private static final int FILECHOOSER_RESULTCODE = 1111;
    /**
     * Pending upload callback from the page, kept until the chooser result arrives and then
     * cleared.
     */
    private ValueCallback<Uri> mUploadMessage;
    private RelativeLayout layout;
    private long lastTime;//Back 计时开始时间
    private long preTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        loadurl = getString(R.string.loadurl);
        layout = (RelativeLayout) findViewById(R.id.layoutid);
        // Tapping the error layout retries: it reloads and shows the WebView again, the reverse of
        // onReceivedError.
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.reload();
                layout.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
            }
        });

        webView = (WebView) findViewById(R.id.webView);
        initWebView(webView, loadurl);
    }

    private void initWebView(WebView mWebView, String url) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        WebSettings websettings = mWebView.getSettings();
        websettings.setDefaultTextEncodingName("utf-8");
        // Before KitKat, images wait until onPageFinished turns loading on, so text shows first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            websettings.setLoadsImagesAutomatically(true);
        } else {
            websettings.setLoadsImagesAutomatically(false);
        }

        websettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        websettings.setDatabaseEnabled(true);
        websettings.setGeolocationEnabled(true);

        String dir = this.getApplicationContext()
                .getDir("database", Context.MODE_PRIVATE).getPath();
        websettings.setGeolocationDatabasePath(dir);
        websettings.setAllowFileAccess(true);
        websettings.setUseWideViewPort(true);

        websettings.setLoadWithOverviewMode(true);
        websettings.setSaveFormData(true);
        websettings.setJavaScriptEnabled(true);

        websettings.setDomStorageEnabled(true);
        websettings.setAppCacheMaxSize(1024 * 1024 * 8);
        String appCacheDir = this.getCacheDir().getAbsolutePath();
        websettings.setAppCachePath(appCacheDir);

		/* 设置js接口 */
        mWebView.addJavascriptInterface(new DemoJavaScriptInterface(), "zhangxu");
        // The openFileChooser overloads are not overrides. Each signature the WebView may call
        // forwards to openChooser, with empty strings for missing arguments.
        mWebView.setWebChromeClient(new TestWebChromeClient(new WebChromeClient()) {

            public void openFileChooser(ValueCallback<Uri> uploadMsg) {
                openChooser(uploadMsg, "", "");
            }

            public void openFileChooser(ValueCallback uploadMsg, String acceptType) {
                openChooser(uploadMsg, acceptType, "");
            }

            public void openFileChooser(ValueCallback<Uri> uploadMsg,
                                        String acceptType, String capture) {
                openChooser(uploadMsg, acceptType, capture);
            }

        });

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                tagCanGoBack = 1;
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                view.getSettings().setLoadsImagesAutomatically(true);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                layout.setVisibility(View.VISIBLE);
                webView.setVisibility(View.GONE);
            }

        });

        mWebView.loadUrl(url);
        syncCookie(this, url);
    }

    final class DemoJavaScriptInterface {
        @JavascriptInterface
        public void canGoBack(int canGoBack) {
            tagCanGoBack = canGoBack;
        }

        /**
         * Hands the URL to any app that handles it as a browsable view; NEW_TASK lets that app
         * start in its own task.
         */
        @JavascriptInterface
        public void opennewapp(String url) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Uri uri = Uri.parse(url);
            intent.setData(uri);
            startActivity(intent);
        }

        @JavascriptInterface
        public void noCookie() {
            Log.i("tag", "nocookie");
        }

        @JavascriptInterface
        public void startAssistantLocation() {
        }

        @JavascriptInterface
        public void stopAssistantLocation() {
        }
    }

    @SuppressWarnings("deprecation")
    private void syncCookie(Context context, String url) {
        try {
            CookieSyncManager.createInstance(context);
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);

            String oldCookie = cookieManager.getCookie(url);
            if (oldCookie != null) {
                Log.i("tag", "cookie present");
            }

            String cookieValue = String.format("domain=%s", "http://portal.example");
            cookieManager.setCookie(url, cookieValue);
            CookieSyncManager.getInstance().sync();
        } catch (Exception e) {
            Log.e("tag", "syncCookie", e);
        }
    }

    private void openChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
        mUploadMessage = uploadMsg;

        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("image/*");
        startActivityForResult(
                Intent.createChooser(i, "File Chooser"),
                FILECHOOSER_RESULTCODE);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the chooser request is handled here. A cancelled pick or missing data still reports
        // null, so the page gets an answer, and clearing the field keeps a later result from
        // reaching the same callback.
        if (requestCode == FILECHOOSER_RESULTCODE && mUploadMessage != null) {
            mUploadMessage.onReceiveValue(resultCode == RESULT_OK && data != null ? data.getData() : null);
            mUploadMessage = null;
        }
    }

    @Override
    public void onBackPressed() {
        // History back is used only while the page allows it (tagCanGoBack is 1) and there is a
        // page to return to.
        if ((1 == tagCanGoBack) && webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            // Example with TIME_LONG 3000: a press at t=10000 with lastTime 0 gives 10000 ≥ 3000,
            // so the toast shows and lastTime becomes 10000. A press at 11500 then gives 1500 <
            // 3000 and finishes, while a press at 14000 gives 4000 and shows the toast again.
            long t = System.currentTimeMillis();
            if (t - lastTime >= TIME_LONG) {
                Toast.makeText(this, "再按一次返回退出", Toast.LENGTH_LONG).show();
                lastTime = t;
            } else {
                finish();
            }
        }

    }
}
