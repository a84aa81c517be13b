/*
 * Robolectric tests for device features the page reaches through the bridge or the web view:
 * saving an image, speaking text or playing a sound first, picking a file for the page's file
 * input, and building a FileProvider Uri. In the permission tests the request is first denied and
 * then granted through Host.answerPermissions, so both paths run. A loopback HttpServer serves the
 * image, and Robolectric shadows fake speech, media playback and activity results.
 */
package cn.galdatro.pkmbZL;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.speech.tts.TextToSpeech;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import cn.galdatro.pkmbZL.activity.MainActivity;

/** Image download, voice, the page's file input, the FileProvider Uri. */
@RunWith(RobolectricTestRunner.class)
public class DeviceTest {

    private MainActivity activity;

    @Before
    public void startHome() throws Exception {
        activity = Host.startHome();
    }

    @Test
    public void notifyDownloadAsksStorageThenSavesImage() throws Exception {
        // Arbitrary bytes; the test only checks that they arrive unchanged.
        byte[] image = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        // Port 0 lets the system pick a free port, which is read back into the request URL.
        HttpServer images = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        images.createContext("/poster.png", exchange -> {
            exchange.sendResponseHeaders(200, image.length);
            exchange.getResponseBody().write(image);
            exchange.close();
        });
        images.start();
        try {
            Host.callPage(activity, "notifyDownload", "http://127.0.0.1:" + images.getAddress().getPort() + "/poster.png");
            shadowOf(getMainLooper()).idle();
            // Denying the storage request must give the toast below.
            Host.answerPermissions(activity, false);
            assertEquals("您的获取存储权限未允许，请打开设置开启权限，然后再回来保存海报", ShadowToast.getTextOfLatestToast());

            // Granting answers the latest request again, so the download starts; settle waits
            // because it runs on another thread and its toast is posted back.
            Host.answerPermissions(activity, true);
            assertTrue(Host.settle(() -> "图片已保存到相册".equals(ShadowToast.getTextOfLatestToast())));
            File[] saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
            // The first listed file is taken as the saved one, as nothing else writes to Pictures
            // in this test.
            assertArrayEquals(image, Files.readAllBytes(saved[0].toPath()));
        } finally {
            // Stops the server even when an assertion fails.
            images.stop(0);
        }
    }

    @Test
    public void notifyPlayVoiceSpeaksTextOrPlaysVoiceFirst() throws Exception {
        TextToSpeech speech = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // A successful init before any Chinese locale is available gives the unsupported toast;
        // after adding Locale.CHINA the same init sets it as the language.
        shadowOf(speech).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("数据丢失或不支持", ShadowToast.getTextOfLatestToast());
        ShadowTextToSpeech.addLanguageAvailability(Locale.CHINA);
        shadowOf(speech).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(Locale.CHINA, shadowOf(speech).getCurrentLanguage());

        // Status 0 speaks the text at once.
        Host.callPage(activity, "notifyPlayVoice", "{\"status\":\"0\",\"text\":\"您有新订单\"}");
        shadowOf(getMainLooper()).idle();
        assertEquals("您有新订单", shadowOf(speech).getLastSpokenText());

        Uri voice = Uri.parse("android.resource://cn.galdatro.pkmbZL/" + R.raw.voice);
        // Registering the raw resource lets the shadow player prepare it; 300 is its duration in
        // ms, 0 its preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, voice), new ShadowMediaPlayer.MediaInfo(300, 0));
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // Status 1 plays the sound first and speaks only when it completes.
        Host.callPage(activity, "notifyPlayVoice", "{\"status\":\"1\",\"text\":\"请取餐\"}");
        shadowOf(getMainLooper()).idle();
        shadowOf(players.get(0)).invokePreparedListener();
        assertTrue(players.get(0).isPlaying());
        // While the sound plays, the last spoken text is still the earlier one.
        assertEquals("您有新订单", shadowOf(speech).getLastSpokenText());
        shadowOf(players.get(0)).invokeCompletionListener();
        assertEquals("请取餐", shadowOf(speech).getLastSpokenText());
    }

    @Test
    public void fileInputAsksPermissionsThenHandsPickedUriToPage() throws Exception {
        WebView webView = activity.findViewById(R.id.webview);
        WebChromeClient chrome = Host.web(activity).getWebChromeClient();
        List<Object> answers = new ArrayList<>();
        // answers records each value the page's callback receives, in order.
        chrome.onShowFileChooser(webView, answers::add, null);
        Host.answerPermissions(activity, false);
        assertEquals("您的相机或者读写权限未授权，请允许权限后在进行修改头像操作", ShadowToast.getTextOfLatestToast());
        // A denial still answers the callback, with null, so the page is not left waiting.
        assertNull(answers.get(0));
        chrome.onShowFileChooser(webView, answers::add, null);
        Host.answerPermissions(activity, true);
        // Once granted, the app starts a GET_CONTENT picker for a result.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));
        // The picked Uri comes back inside an array, the form the newer callback takes.
        assertArrayEquals(new Uri[]{picked}, (Uri[]) answers.get(1));

        // the older file input, cancelled; the permissions are granted by now
        Method openFileChooser = chrome.getClass().getMethod("openFileChooser", ValueCallback.class);
        openFileChooser.setAccessible(true);
        openFileChooser.invoke(chrome, (ValueCallback<Uri>) answers::add);
        picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
        // A cancelled pick still answers, with null, as the third recorded value.
        assertEquals(3, answers.size());
        assertNull(answers.get(2));
    }

    @Test
    public void outputMediaFileUriComesFromFileProvider() {
        File photo = new File(activity.getFilesDir(), "photo.jpg");
        // The Uri is built from the provider authority and a mapped path rather than the file's
        // path on disk, so other apps can be granted access to it.
        assertEquals("content://cn.galdatro.pkmbZL.provider/files/photo.jpg",
                MainActivity.getOutputMediaFileUri(activity, photo.getPath()).toString());
    }
}
