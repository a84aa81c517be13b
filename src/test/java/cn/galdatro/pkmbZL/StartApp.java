/*
 * Runnable walk-through rather than an assertion test: start launches the app, waits until the
 * loading view goes away, prints what loaded, then makes each call from the calls property and
 * reports what changed. report gathers one call's effects: it starts any activity the app asked
 * for, answers a new permission request, and prints the evaluated script, the page shown, the
 * clipboard and the latest toast only when they differ from the last report. The fields js, url,
 * loaded, clip, asked and toast hold those last values, which keeps the output a list of changes.
 */
package cn.galdatro.pkmbZL;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import cn.galdatro.pkmbZL.activity.MainActivity;

/**
 * The app's start, as Android's launcher starts it, with the admin server stand-in serving
 * stubs/admin/getSysParamList.json (-Dadmin=down: no server). -Dcalls='name=arg|name|...' then makes
 * the page's PKAndroid calls (backKey presses the Back key) and prints what the app did in reply;
 * the permissions that it asks for are granted (-Dpermissions=deny: denied).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    private MainActivity activity;
    private ShadowWebView web;
    private String js, url, loaded, clip;
    private ShadowActivity.PermissionsRequest asked;
    private Toast toast;

    @Test
    public void start() throws Exception {
        if ("down".equals(System.getProperty("admin"))) {
            Host.stopAdmin();
        } else {
            Host.serveAdmin(Paths.get("stubs/admin/getSysParamList.json"));
        }
        activity = Host.launch().get();
        web = Host.web(activity);
        View loading = activity.findViewById(R.id.ll_loading_two);
        // The settle result is ignored: if the loading view never hides, the run goes on after 5 s
        // and prints the state as it is.
        Host.settle(() -> loading.getVisibility() != View.VISIBLE);
        System.out.println("url loaded: " + web.getLastLoadedUrl() + "; loading view " + shown(R.id.ll_loading_two)
                + "; load failed view " + shown(R.id.ll_load_failed));
        url = loaded = web.getLastLoadedUrl();
        // Pushed into the shadow's history so that getUrl reports it as the page shown.
        web.pushEntryToHistory(url);
        // Calls are separated by |, so no argument can contain one; empty entries, such as the
        // single one from an unset property, are skipped.
        for (String call : System.getProperty("calls", "").split("\\|")) {
            if (call.isEmpty()) {
                continue;
            }
            // Split on the first = only, so an argument may contain =, e.g.
            // notifySwitchApi={"api":"x=1"} gives the name and the whole JSON.
            String[] nameArg = call.split("=", 2);
            System.out.println("> " + call);
            if (nameArg[0].equals("backKey")) {
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            } else {
                Host.callPage(activity, nameArg[0], nameArg.length > 1 ? nameArg[1] : null);
            }
            // A condition that never holds makes settle run the looper for the full second, giving
            // delayed replies time to arrive.
            Host.settle(() -> false, 1000);
            report();
        }
    }

    private void report() throws Exception {
        Intent started;
        // Each activity with a component is also created, so a page such as the payment result
        // page runs as Android would run it; intents without one are only printed.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            System.out.println("  activity started: " + started);
            if (started.getComponent() != null) {
                Class<?> type = Class.forName(started.getComponent().getClassName());
                Robolectric.buildActivity(type.asSubclass(Activity.class), started).setup();
            }
        }
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Comparing with the last request answered keeps one request from being answered again in
        // a later report.
        if (request != null && request != asked) {
            asked = request;
            boolean grant = !"deny".equals(System.getProperty("permissions"));
            System.out.println("  permissions asked: " + Arrays.toString(request.requestedPermissions) + (grant ? ", granted" : ", denied"));
            Host.answerPermissions(activity, grant);
        }
        Host.settle(() -> false, 1000);
        js = print("javascript evaluated", js, web.getLastEvaluatedJavascript());
        // A load counts only when its URL differs from the last one pushed, so repeated reports do
        // not grow the history.
        if (web.getLastLoadedUrl() != null && !web.getLastLoadedUrl().equals(loaded)) {
            web.pushEntryToHistory(loaded = web.getLastLoadedUrl()); // the page loads
        }
        url = print("page shown", url, ((WebView) activity.findViewById(R.id.webview)).getUrl());
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        clip = print("clipboard", clip, clipboard.hasPrimaryClip() ? clipboard.getPrimaryClip().getItemAt(0).getText().toString() : null);
        // Toasts are compared by identity, so the same text shown again is still reported.
        if (ShadowToast.getLatestToast() != toast) {
            toast = ShadowToast.getLatestToast();
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        }
        if (activity.isFinishing()) {
            System.out.println("  activity finishing");
        }
    }

    /**
     * Prints only a non-null change and returns now, which the caller stores as the new last
     * value; a value turning null is not printed but still resets it.
     */
    private static String print(String what, String before, String now) {
        if (now != null && !now.equals(before)) {
            System.out.println("  " + what + ": " + now);
        }
        return now;
    }

    private String shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE ? "shown" : "hidden";
    }
}
