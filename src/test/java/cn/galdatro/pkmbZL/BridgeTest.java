/*
 * Robolectric tests that drive MainActivity's PKAndroid JavaScript bridge through Host.callPage
 * and check the app's reply: finishing, answering the page, copying to the clipboard, loading a
 * new address and handling the Back key. Each test starts from the home page that Host.startHome
 * waits for, and idles the main looper after a call before checking.
 */
package cn.galdatro.pkmbZL;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.view.KeyEvent;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import cn.galdatro.pkmbZL.activity.MainActivity;

/** The page's bridge calls and the Back key. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {

    private MainActivity activity;
    private ShadowWebView web;

    @Before
    public void startHome() throws Exception {
        activity = Host.startHome();
        web = Host.web(activity);
    }

    @Test
    public void backFinishesActivity() throws Exception {
        Host.callPage(activity, "back", null);
        shadowOf(getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void getInitDataAnswersPageAfter100ms() throws Exception {
        Host.callPage(activity, "getInitData", null);
        // Idling 99 ms and then 1 ms more pins the reply to exactly 100 ms after the call: nothing
        // is evaluated at 99, the reply appears at 100.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(99));
        assertNull(web.getLastEvaluatedJavascript());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1));
        // The reply hands acceptInitData a JSON string; the status bar height is 0 as this test
        // environment reports it.
        assertEquals("javascript:acceptInitData('{\"DeviceType\":\"Android\",\"statusBarHeight\":\"0\"}')",
                web.getLastEvaluatedJavascript());
    }

    @Test
    public void pkClipboardCopiesTextOrToastsFailure() throws Exception {
        Host.callPage(activity, "pkClipboard", "订单123");
        shadowOf(getMainLooper()).idle();
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        assertEquals("订单123", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("复制成功!", ShadowToast.getTextOfLatestToast());

        // With no text the copy is reported as failed.
        Host.callPage(activity, "pkClipboard", null);
        shadowOf(getMainLooper()).idle();
        assertEquals("复制失败!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void notifySwitchApiLoadsUrl() throws Exception {
        Host.callPage(activity, "notifySwitchApi", "{\"api\":\"https://api.example/v2/#/\"}");
        shadowOf(getMainLooper()).idle();
        assertEquals("https://api.example/v2/#/", web.getLastLoadedUrl());
    }

    @Test
    public void backKeyOnHomeToastsElsewhereGoesBack() {
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        activity.dispatchKeyEvent(back);
        assertEquals("再按一次退出APP", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        // Moving off the home page and allowing history makes Back go back in the web view instead
        // of prompting.
        activity.<android.webkit.WebView>findViewById(R.id.webview).loadUrl("https://www.example/pkzl/#/order");
        web.setCanGoBack(true);
        activity.dispatchKeyEvent(back);
        assertEquals(1, web.getGoBackInvocations());
        // Still one toast: the second Back went to the web view, not to the exit prompt.
        assertEquals(1, ShadowToast.shownToastCount());
    }
}
