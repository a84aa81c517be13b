/*
 * Robolectric tests of how MainActivity starts: it fetches its parameter list from the admin
 * server, loads the home page built from the zl_home entry, and shows a failure view when the
 * request fails or the list has no home entry. Each test writes the served parameter file into a
 * temporary folder, and a missing file gives the server-error case. The last test uses a bare
 * socket that never answers, checking that destroying the activity closes the request still in
 * flight.
 */
package cn.galdatro.pkmbZL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import cn.galdatro.pkmbZL.activity.MainActivity;
import cn.galdatro.pkmbZL.contants.Contants;

/** The start with its home page, load failed and retry, closing. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * One parameter; the expected page address ends in its value app/#/, so the app prefixes the
     * home parameter with its own base.
     */
    static final String HOME = "[{\"paramCode\":\"zl_home\",\"paramName\":\"home\",\"paramValue\":\"app/#/\",\"version\":\"1\"}]";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Path params;

    @Before
    public void serveAdmin() throws IOException {
        // WEB_URL is static and outlives each test, so it is reset so that no value from an
        // earlier test is in place at launch.
        Contants.WEB_URL = "";
        // The file is not written yet: each test writes it, or leaves it missing.
        params = folder.getRoot().toPath().resolve("params.json");
        Host.serveAdmin(params);
    }

    @Test
    public void startLoadsHomePageFromServer() throws Exception {
        Files.writeString(params, HOME);
        MainActivity activity = Host.launch().get();
        WebView webView = activity.findViewById(R.id.webview);
        ShadowWebView web = shadowOf(webView);
        View loading = activity.findViewById(R.id.ll_loading_two);
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        // Mixed content must be refused, so an https page cannot pull in http resources.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.getSettings().getMixedContentMode());
        assertNotNull(web.getJavascriptInterface("PKAndroid"));

        assertTrue(Host.settle(() -> "https://www.example/app/#/".equals(web.getLastLoadedUrl())));
        assertEquals(View.GONE, loading.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.ll_load_failed).getVisibility());

        ProgressBar progressBar = activity.findViewById(R.id.progressBar);
        // 100 hides the bar with INVISIBLE; any lower value shows it at that progress, e.g. 40.
        web.getWebChromeClient().onProgressChanged(webView, 100);
        assertEquals(View.INVISIBLE, progressBar.getVisibility());
        web.getWebChromeClient().onProgressChanged(webView, 40);
        assertEquals(View.VISIBLE, progressBar.getVisibility());
        assertEquals(40, progressBar.getProgress());

        SslErrorHandler sslErrorHandler = Shadow.newInstanceOf(SslErrorHandler.class);
        // The SSL error is cancelled, not proceeded, so a bad certificate stops the load.
        web.getWebViewClient().onReceivedSslError(webView, sslErrorHandler, null);
        assertTrue(shadowOf(sslErrorHandler).wasCancelCalled());
    }

    @Test
    public void serverErrorShowsLoadFailedAndTapAsksAgain() throws Exception {
        // no data file: the server answers 500
        MainActivity activity = Host.launch().get();
        View failed = activity.findViewById(R.id.ll_load_failed);
        assertTrue(Host.settle(() -> failed.getVisibility() == View.VISIBLE));
        assertEquals(View.GONE, activity.findViewById(R.id.ll_loading_two).getVisibility());
        // Back on the failure view gives the exit prompt rather than closing.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("再按一次退出APP", ShadowToast.getTextOfLatestToast());

        Files.writeString(params, HOME);
        // Tapping the failure view retries at once: the failure view hides, the loading view
        // returns, and the file now written gives the home page.
        failed.performClick();
        assertEquals(View.GONE, failed.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_loading_two).getVisibility());
        ShadowWebView web = Host.web(activity);
        assertTrue(Host.settle(() -> "https://www.example/app/#/".equals(web.getLastLoadedUrl())));
    }

    @Test
    public void listWithoutHomeShowsLoadFailed() throws Exception {
        Files.writeString(params, "[{\"paramCode\":\"zl_version\",\"paramValue\":\"1.0\"}]");
        MainActivity activity = Host.launch().get();
        View failed = activity.findViewById(R.id.ll_load_failed);
        assertTrue(Host.settle(() -> failed.getVisibility() == View.VISIBLE));
        // Without zl_home nothing is loaded into the web view.
        assertEquals(null, Host.web(activity).getLastLoadedUrl());
    }

    @Test
    public void closingClearsWebViewAndCancelsPendingRequest() throws Exception {
        // Backlog 1 and a single accept: the server takes the app's connection but never replies,
        // so the request stays pending.
        try (ServerSocket silentServer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // An accept that waits over 5 s also ends in the timeout branch below.
            silentServer.setSoTimeout(5000);
            Host.proxyTo(silentServer.getLocalPort());
            ActivityController<MainActivity> controller = Host.launch();
            WebView webView = controller.get().findViewById(R.id.webview);
            try (Socket request = silentServer.accept()) {
                // Closes the activity while the request is pending; the web view must be destroyed
                // and the connection closed.
                controller.pause().stop().destroy();
                assertTrue(shadowOf(webView).wasDestroyCalled());
                request.setSoTimeout(5000);
                InputStream in = request.getInputStream();
                // End of stream or an IOException both mean the app closed its side; only 5 s of
                // silence means the request was left open.
                while (in.read() != -1) {
                    // the request, until the app closes it
                }
            } catch (SocketTimeoutException e) {
                fail("the pending request was not cancelled");
            } catch (IOException closed) {
                // closed by the app: cancelled
            }
        }
    }
}
