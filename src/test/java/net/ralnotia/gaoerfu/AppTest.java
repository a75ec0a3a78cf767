/*
 * Robolectric tests that drive MainActivity and the launcher activity through their lifecycle and
 * check what the WebView, its clients and the JavaScript bridge do. Before each test, startMain
 * builds a fresh MainActivity and stores its WebView, the WebView's shadow, the start URL and the
 * bridge object in fields. Tests act through the shadow's client objects, the bridge methods and
 * onBackPressed. They then read the outcome from shadow counters, started intents, toasts, logs
 * and view visibility. Two tests wait on real time with Thread.sleep, so they are slow and depend
 * on timing.
 */
package net.ralnotia.gaoerfu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    private static final String LINK = "http://portal.example/a";
    private MainActivity activity;
    private WebView webView;
    private ShadowWebView web;
    private String url;
    /**
     * Bridge object the page reaches under the name "zhangxu";
     * loadsPortalWithSettingsBridgeAndCookie checks that it was registered.
     */
    private MainActivity.DemoJavaScriptInterface zhangxu;

    @Before
    public void startMain() {
        // setup() runs create, start, resume and makes the activity visible, so the URL load and
        // client wiring are done before any test body runs.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = (WebView) activity.findViewById(R.id.webView);
        web = shadowOf(webView);
        url = activity.getString(R.string.loadurl);
        // The interface is looked up by the name pages use, and the cast fails at once if an
        // object of another type is registered under it.
        zhangxu = (MainActivity.DemoJavaScriptInterface) web.getJavascriptInterface("zhangxu");
    }

    @Test
    public void androidCreatesTheApplication() {
        // Robolectric instantiates the manifest's application class, so the static instance must
        // be that same object.
        assertSame(RuntimeEnvironment.getApplication(), ZXApplication.getInstance());
    }

    /** The README's start command: the launcher's activity shows the splash, then opens the portal. */
    @Test
    public void launcherShowsSplashThenPortal() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Resolves the launcher activity from the manifest rather than naming a class, so the test
        // follows whatever the launcher entry points at.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity splash = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        ImageView iv = (ImageView) ((ViewGroup) splash.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(R.mipmap.splashicon, shadowOf(iv.getDrawable()).getCreatedFromResId());
        // Nothing may be started while the splash is still showing.
        assertNull(shadowOf(splash).getNextStartedActivity());

        // Waits 2.2 s of real time, then idle runs the main-thread work that has come due; the
        // switch to MainActivity must have been requested by then.
        Thread.sleep(2200);
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // Building MainActivity from the splash's intent must load the same start URL as a direct
        // launch.
        assertEquals(url, shadowOf((WebView) main.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void loadsPortalWithSettingsBridgeAndCookie() {
        assertEquals(url, web.getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        assertTrue(zhangxu != null);
        // The cookie for the start URL must already be set during activity creation.
        assertEquals("domain=http://portal.example", CookieManager.getInstance().getCookie(url));

        int sdk = Build.VERSION.SDK_INT;
        // Reports API level 18 only while a second activity is built, then restores the real level
        // before any assertion runs.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 18);
        WebView old = (WebView) Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.webView);
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        // At that level, automatic image loading starts off and is switched on once the page
        // finishes, which this direct onPageFinished call simulates.
        assertFalse(old.getSettings().getLoadsImagesAutomatically());
        shadowOf(old).getWebViewClient().onPageFinished(old, url);
        assertTrue(old.getSettings().getLoadsImagesAutomatically());
    }

    @Test
    public void linkLoadsInPlaceAndLetsBackStepThroughHistory() {
        // Here the bridge call comes before the link is followed, and the later back press still
        // calls goBack, unlike in bridgeTurnsOffWebBackOpensOtherAppAndLogs.
        zhangxu.canGoBack(0);
        web.pushEntryToHistory(url);
        // A true return means the client handled the link itself; the next check shows it loaded
        // the link into this same WebView.
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(webView, LINK));
        web.pushEntryToHistory(LINK);
        assertEquals(LINK, web.getLastLoadedUrl());
        activity.onBackPressed();
        assertEquals(1, web.getGoBackInvocations());
    }

    @Test
    public void loadErrorShowsPanelAndTapReloads() {
        View panel = activity.findViewById(R.id.layoutid);
        // Reports a failed load of the start URL, after which the error panel must replace the
        // WebView.
        web.getWebViewClient().onReceivedError(webView, -2, "offline", url);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(View.GONE, webView.getVisibility());
        // One tap must reload exactly once and swap the two views back.
        panel.performClick();
        assertEquals(1, web.getReloadInvocations());
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals(View.VISIBLE, webView.getVisibility());
    }

    @Test
    public void bridgeTurnsOffWebBackOpensOtherAppAndLogs() {
        web.pushEntryToHistory(url);
        web.pushEntryToHistory(LINK);
        // Even with two history entries present, passing 0 makes back skip goBack and show the
        // exit toast instead.
        zhangxu.canGoBack(0);
        activity.onBackPressed();
        assertEquals(0, web.getGoBackInvocations());
        assertEquals("再按一次返回退出", ShadowToast.getTextOfLatestToast());

        zhangxu.opennewapp(LINK);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(view.hasCategory(Intent.CATEGORY_BROWSABLE));
        // Comparing the whole flag set means NEW_TASK must be the only flag set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, view.getFlags());
        assertEquals(Uri.parse(LINK), view.getData());

        zhangxu.noCookie();
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("tag");
        // Only the newest entry under the tag "tag" is checked, so earlier log lines do not affect
        // the result.
        assertEquals("nocookie", logs.get(logs.size() - 1).msg);
    }

    @Test
    public void backWithoutHistoryClosesOnSecondPressWithinThreeSeconds() throws Exception {
        // The first press shows a toast. After 3.1 s the second press is treated as a first press
        // again, giving two toasts and no finish. The third press, right after, finishes the
        // activity.
        activity.onBackPressed();
        Thread.sleep(3100);
        activity.onBackPressed();
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void fileChooserHandsPickedImageOrNullToPage() throws Exception {
        List<Uri> page = new ArrayList<>();
        // Each value handed to the page is appended in order, so a null delivery is recorded too.
        ValueCallback<Uri> callback = page::add;
        WebChromeClient chrome = web.getWebChromeClient();
        Uri image = Uri.parse("content://media/external/images/1");

        // openFileChooser is not part of the public WebChromeClient API, so both overloads are
        // found by reflection on the client's runtime class. getMethod only finds public methods.
        chrome.getClass().getMethod("openFileChooser", ValueCallback.class, String.class, String.class)
                .invoke(chrome, callback, "image/*", "");
        IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1111, chooser.requestCode);
        // The chooser intent wraps the actual pick intent in EXTRA_INTENT.
        Intent pick = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertTrue(pick.hasCategory(Intent.CATEGORY_OPENABLE));
        assertEquals("image/*", pick.getType());
        // A successful pick must hand the image Uri to the page's callback.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(image));

        chrome.getClass().getMethod("openFileChooser", ValueCallback.class).invoke(chrome, callback);
        chooser = shadowOf(activity).getNextStartedActivityForResult();
        // The cancelled result still carries data, yet the page must receive null, so delivery
        // depends on the result code rather than the data.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_CANCELED, new Intent().setData(image));
        assertEquals(Arrays.asList(image, null), page);
    }
}
