/*
 * Stand-in for the outside okhttputils library (not served by any registry): the callback
 * of OkHttpUtils.postJson, answered on the main thread.
 */
package com.zhy.http.okhttp.callback;

public interface NetCallback {

    void onFailure(String fun, String msg);

    void onResponseSuccessful(String data);

    void onReLogin();
}
