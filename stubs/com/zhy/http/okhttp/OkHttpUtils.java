/*
 * Stand-in for the outside okhttputils library (not served by any registry): a small
 * replacement that hands each request on to OkHttp, with the members the app calls.
 */
package com.zhy.http.okhttp;

import android.os.Handler;
import android.os.Looper;

import com.zhy.http.okhttp.callback.NetCallback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class OkHttpUtils {

    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    private static OkHttpUtils instance;

    private final OkHttpClient client = new OkHttpClient();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    // calls not answered yet; used on the main thread only
    private final List<Call> calls = new ArrayList<>();

    public static synchronized OkHttpUtils getInstance() {
        if (instance == null) {
            instance = new OkHttpUtils();
        }
        return instance;
    }

    /** Posts json (null as an empty object) to url, tagged with tag; callback answers on the main thread. */
    public void postJson(String json, final String url, Object tag, final NetCallback callback) {
        Request request = new Request.Builder()
                .url(url)
                .tag(tag)
                .post(RequestBody.create(json == null ? "{}" : json, JSON))
                .build();
        Call call = client.newCall(request);
        calls.add(call);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                answer(call, () -> callback.onFailure(url, e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                int code = response.code();
                String body = response.body().string();
                if (response.isSuccessful()) {
                    answer(call, () -> callback.onResponseSuccessful(body));
                } else if (code == 401) {
                    answer(call, callback::onReLogin);
                } else {
                    answer(call, () -> callback.onFailure(url, "HTTP " + code));
                }
            }
        });
    }

    private void answer(Call call, Runnable answer) {
        mainHandler.post(() -> {
            if (calls.remove(call)) {
                answer.run();
            }
        });
    }

    /** Cancels the calls tagged with tag: they answer nothing. */
    public void cannelRequestTag(Object tag) {
        for (Iterator<Call> it = calls.iterator(); it.hasNext(); ) {
            Call call = it.next();
            if (call.request().tag() == tag) {
                call.cancel();
                it.remove();
            }
        }
    }
}
