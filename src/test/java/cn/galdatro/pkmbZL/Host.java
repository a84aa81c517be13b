package cn.galdatro.pkmbZL;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

import admin.AdminServer;
import cn.galdatro.pkmbZL.activity.MainActivity;
import cn.galdatro.pkmbZL.contants.Contants;

/** Plays the host's part for the tests and the start: the admin server stand-in, the launcher, the main looper. */
public final class Host {

    private static HttpServer admin;

    /** Starts the admin stand-in on loopback, serving dataFile, and points the app's http requests at it. */
    public static void serveAdmin(Path dataFile) throws IOException {
        stopAdmin();
        admin = AdminServer.start(0, dataFile);
        proxyTo(admin.getAddress().getPort());
    }

    /** No admin server: the app's http requests go to a loopback port where nothing listens. */
    public static void stopAdmin() throws IOException {
        if (admin != null) {
            admin.stop(0);
            admin = null;
        }
        try (ServerSocket closed = new ServerSocket(0)) {
            proxyTo(closed.getLocalPort());
        }
    }

    public static void proxyTo(int port) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    /** Starts MainActivity as Android's launcher does. */
    public static ActivityController<MainActivity> launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /** Starts the app with the stand-in's data file and waits for its home page. */
    public static MainActivity startHome() throws Exception {
        Contants.WEB_URL = "";
        serveAdmin(Paths.get("stubs/admin/getSysParamList.json"));
        MainActivity activity = launch().get();
        settle(() -> web(activity).getLastLoadedUrl() != null);
        return activity;
    }

    public static ShadowWebView web(Activity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.webview));
    }

    /** Makes the page's call PKAndroid.name(arg), or name() where arg is null, as the page's JavaScript does. */
    public static void callPage(MainActivity activity, String name, String arg) throws Exception {
        Object bridge = web(activity).getJavascriptInterface("PKAndroid");
        for (Method method : bridge.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name) && method.isAnnotationPresent(JavascriptInterface.class)) {
                method.setAccessible(true);
                method.invoke(bridge, method.getParameterCount() == 0 ? new Object[0] : new Object[]{arg});
                return;
            }
        }
        throw new IllegalArgumentException("PKAndroid has no " + name);
    }

    /** Answers the app's last permission request as the user would: all granted, or all denied. */
    public static void answerPermissions(Activity activity, boolean grant) {
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[asked.requestedPermissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        }
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
    }

    /** Runs the main looper, with its clock, until done holds or 5 s have passed; returns done. */
    public static boolean settle(BooleanSupplier done) throws InterruptedException {
        return settle(done, 5000);
    }

    public static boolean settle(BooleanSupplier done, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        return done.getAsBoolean();
    }
}
