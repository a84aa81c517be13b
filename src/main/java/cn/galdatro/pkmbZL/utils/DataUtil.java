/*
 * Static helpers for pages. One posts a load-failure code to a handler. The other downloads an
 * image on a new thread into the public Pictures folder, asks the media scanner to index it, then
 * toasts the outcome on the main thread. Each download gets its own thread and its own file name.
 */
package cn.galdatro.pkmbZL.utils;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DataUtil {

    private static final String TAG = "DataUtil";
    /**
     * The what value that handlers receive from sendLoadFailed and compare against.
     */
    public static final int LOAD_FAILED_MSG = 1106;

    /*通知页面加载失败*/
    public static void sendLoadFailed(Handler handler) {
        if (handler != null) {
            handler.sendEmptyMessage(LOAD_FAILED_MSG);
        }
    }

    /*下载图片保存到相册，完成后在主线程提示*/
    public static void donwloadImg(final Context context, final String url) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean saved = saveImg(context, url);
                // Toasts need a looper thread, so the result is posted to the main looper rather
                // than shown from the worker.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtil.show(context, saved ? "图片已保存到相册" : "图片保存失败");
                    }
                });
            }
        }).start();
    }

    private static boolean saveImg(Context context, String url) {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        String name = Uri.parse(url).getLastPathSegment();
        // The millisecond prefix keeps repeated saves of one URL apart, e.g. a URL ending in
        // /poster.png gives <millis>_poster.png; a URL with no path segment gives
        // <millis>_image.jpg.
        File file = new File(dir, System.currentTimeMillis() + "_" + (name == null ? "image.jpg" : name));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Any non-2xx status fails before a file is created, e.g. 404 / 100 is 4 while 204 /
            // 100 is 2; the Pictures folder is created on demand.
            if (connection.getResponseCode() / 100 != 2 || (!dir.isDirectory() && !dir.mkdirs())) {
                return false;
            }
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            }
            //通知相册扫描新图片
            MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, null);
            return true;
        } catch (Exception e) {
            LogUtil.e(TAG, "donwloadImg: " + e);
            // Removes a partly written file; if the failure came before the file existed, delete
            // just returns false.
            file.delete();
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
