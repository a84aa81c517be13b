/*
 * Hosts one WebView that loads a home page whose path comes from a server parameter list, and
 * links the page's JavaScript to native features. querySysUrl fetches the list, stores the
 * "zl_home" value in Contants.WEB_URL, and posts either SEND_QUERY_DATA_MSG or a load-failed
 * message to MainActivityHandler, which then loads the page or shows the retry view. The page
 * calls methods on the "PKAndroid" object, and MyJavascriptInterface turns each call into a
 * Message coded 7000 to 7007, so the work is done by MainActivityHandler rather than on the
 * bridge's thread. Alipay results (message 1002) and WeChat results (onResp) both go back to the
 * page through acceptPayInfo, and file-chooser requests pass a permission check before
 * ACTION_GET_CONTENT is launched.
 */
package cn.galdatro.pkmbZL.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import butterknife.BindView;
import butterknife.OnClick;

import cn.galdatro.pkmbZL.R;
import cn.galdatro.pkmbZL.bean.WXPrepayOrderBean;
import cn.galdatro.pkmbZL.contants.Contants;
import cn.galdatro.pkmbZL.handler.BaseActivityHandler;
import cn.galdatro.pkmbZL.utils.DataUtil;
import cn.galdatro.pkmbZL.utils.JsonUtil;
import cn.galdatro.pkmbZL.utils.LogUtil;
import cn.galdatro.pkmbZL.utils.ToastUtil;
import cn.galdatro.pkmbZL.wxapi.WXPayEntryActivity;

import com.alipay.sdk.app.PayTask;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.NetCallback;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements IWXAPIEventHandler so that WXPayEntryActivity can forward WeChat payment responses
 * through the static weixinHandler set in init. Implements OnInitListener so the TextToSpeech
 * engine reports back to onInit.
 */
public class MainActivity extends BaseActivity implements IWXAPIEventHandler, TextToSpeech.OnInitListener {

    private static final String TAG = "MainActivity";
    /**
     * SEND_ACCEEPT_DATA_MSG is posted 100 ms after the page asks for its initial data.
     * SEND_QUERY_DATA_MSG is posted once a non-empty home path is known.
     */
    private static final int SEND_ACCEEPT_DATA_MSG = 0x01;
    private static final int SEND_QUERY_DATA_MSG = 4542;
    //Butterknife绑定webview控件

    @BindView(R.id.webview)
    WebView mWebview;
    @BindView(R.id.ll_loading_two)
    View mLoadingView;
    @BindView(R.id.ll_load_failed)
    View mLoadFailedView;
    /**
     * Used in onActivityResult as the fallback result when the chooser's returned Intent carries
     * no data Uri.
     */
    private Uri uri;
    private IWXAPI iwxapi;
    private TextToSpeech textToSpeech;//语音播报
    /**
     * Pending callbacks for the WebView file chooser. uploadMessage holds the single-Uri callback
     * from the openFileChooser overloads, and uploadMessageAboveL holds the Uri-array callback
     * from onShowFileChooser. Each is cleared once a value has been delivered to it.
     */
    private ValueCallback<Uri> uploadMessage;
    private ValueCallback<Uri[]> uploadMessageAboveL;
    /**
     * Request code for the chooser Intent. The camera-permission denial path also passes it to
     * onActivityResult to report a cancel.
     */
    private static final int FILE_CAMERA_RESULT_CODE = 129;
    private String cameraFielPath;
    /**
     * Set by the storage-permission result. It is true if any requested permission was denied, and
     * in that case saveImage is skipped.
     */
    boolean hasePermissionDismiss = false;//有权限没有通过
    /**
     * Holds the last image URL from notifyDownload, so saveImage can still reach it after the
     * asynchronous permission grant.
     */
    String picUrl = null;
    /**
     * Request code for the storage permission used when saving images. The chooser's camera
     * request uses the literal 1234 instead.
     */
    private static final int REQUEST_CODE_CONTACT = 1239; //权限请求码
    /**
     * Parsed payload of the last notifyPlayVoice call. It is a field because playVoice's
     * completion listener reads its "text" entry later.
     */
    Map<String, String> voiceMap;
    /**
     * Created when the activity instance is built and set to null in onDestroy. The alipay thread
     * and querySysUrl's success path check for null before posting to it.
     */
    private MainActivityHandler mHandler = new MainActivityHandler(this);


    /**
     * 初始化控件
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void initView() {

        // Enables scripts, content and file access, DOM storage and the database, so the loaded
        // page can run its app logic and keep local data.
        WebSettings mWebSettings = mWebview.getSettings();
        //支持js脚本
        mWebSettings.setJavaScriptEnabled(true);
        //允许访问文件数据
        mWebSettings.setAllowContentAccess(true);
        mWebSettings.setAllowFileAccess(true);
        mWebSettings.setDatabaseEnabled(true);
        mWebSettings.setDomStorageEnabled(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On API 21 and above, an HTTPS page may not load HTTP subresources.
            mWebSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        //注册JS接口，JS通过PKAndroid调用Android端的方法
        mWebview.addJavascriptInterface(new MyJavascriptInterface(mHandler), "PKAndroid");

        //设置在WebView内部加载页面
        mWebview.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // The super implementation returns false, so the WebView itself loads every
                // navigation instead of handing it to another app.
                return super.shouldOverrideUrlLoading(view, request);
            }

            // 页面开始加载
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

            }

            // 页面结束加载
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Any SSL error cancels the request rather than letting the load go on.
                handler.cancel();
            }


        });
        // Passing mWebview as the root attaches the loading layout inside the WebView and returns
        // the WebView itself. findViewById below therefore searches within it.
        View title =LayoutInflater.from(this).inflate(R.layout.webview_loading_layout, mWebview);
        //首页进度百分比界面初始化
        ProgressBar progressBar = title.findViewById(R.id.progressBar);
        mWebview.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                //newProgress 为webView加载的进度百分比
                if (newProgress == 100) {
                    progressBar.setVisibility(View.INVISIBLE);
                } else {
                    if (progressBar.getVisibility() == View.INVISIBLE)
                        progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(newProgress);
                }
            }
            //file上传文件相关

            public void openFileChooser(ValueCallback<Uri> valueCallback) {
                uploadMessage = valueCallback;
                openImageChooserActivity();
            }

            public void openFileChooser(ValueCallback valueCallback, String acceptType) {
                uploadMessage = valueCallback;
                openImageChooserActivity();
            }

            public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType, String capture) {
                uploadMessage = valueCallback;
                openImageChooserActivity();
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // Returning true tells the WebView that this callback will be invoked later.
                // onActivityResult, or the permission-denial path, must eventually call it.
                uploadMessageAboveL = filePathCallback;
                openImageChooserActivity();
                return true;
            }


        });

    }

    /**
     * 初始化参数
     */
    @Override
    protected void init() {

        // Static registration so WXPayEntryActivity can call onResp on this activity. onDestroy
        // removes it only if it still points here.
        WXPayEntryActivity.weixinHandler = this;
        if(iwxapi == null){
            // Created once and kept for the activity's lifetime. wxpay depends on it being
            // non-null.
            iwxapi = WXAPIFactory.createWXAPI(getApplicationContext(), "YOUR_WECHAT_APP_ID", true);
        }

        //语音初始化
        textToSpeech = new TextToSpeech(this,this);

        //查询地址
        querySysUrl();

    }

    /*查询存储在服务器的地址*/
    private void querySysUrl(){
        // Shows the loading view. It is hidden again by either SEND_QUERY_DATA_MSG or the
        // load-failed message.
        mLoadingView.setVisibility(View.VISIBLE);
        // The request is tagged with this activity, so onDestroy can cancel it through
        // cannelRequestTag.
        OkHttpUtils.getInstance().postJson(null, "http://admin.example/pkzl/common/getSysParamList", this, new NetCallback() {
            @Override
            public void onFailure(String fun, String msg) {
                LogUtil.i(TAG, "querySysUrl  onFailure: " + msg);
                // Shows the load-failed view through the handler. Tapping that view retries the
                // query.
                DataUtil.sendLoadFailed(mHandler);
            }


            @Override
            public void onResponseSuccessful(String data) {
                LogUtil.i(TAG, "querySysUrl  onResponseSuccessful: " + data);
                if (data != null) {
                    try {
                        JSONArray jsonArray = new JSONArray(data);
                        // Scans every parameter object but uses only paramCode "zl_home". For
                        // example, with
                        // [{"paramCode":"zl_home","paramValue":"app/index"},{"paramCode":"other"}],
                        // WEB_URL becomes "app/index". If the code appears more than once, the
                        // last value wins.
                        for(int i = 0;i < jsonArray.length(); i++){
                            JSONObject dataObj = jsonArray.optJSONObject(i);
                            String paramCode = dataObj.optString("paramCode");
                            String paramName = dataObj.optString("paramName");
                            String paramValue = dataObj.optString("paramValue");
                            String version = dataObj.optString("version");

                            if (paramCode.equals("zl_home")) {
                                //首页地址
                                Contants.WEB_URL = paramValue;
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } finally {
                        // The finally block also runs after a JSONException, so a value stored
                        // before the parse error still counts. Because WEB_URL is static, a value
                        // from an earlier successful query also satisfies this check.
                        if (!Contants.WEB_URL.equals("")) {
                            if (mHandler != null){
                                mHandler.sendEmptyMessage(SEND_QUERY_DATA_MSG);
                            }
                        }else {
                            DataUtil.sendLoadFailed(mHandler);
                        }
                    }
                } else {
                    DataUtil.sendLoadFailed(mHandler);
                }
            }

            @Override
            public void onReLogin() {
            }
        });
    }

    /**
     * Dispatches every UI-side action by msg.what. Callers include the query callback, the Alipay
     * thread and the JavaScript bridge.
     */
    static class MainActivityHandler extends BaseActivityHandler {

        private MainActivityHandler(final Activity mActivity) {
            super(mActivity);
        }

        @Override
        protected void handleMsg(Message msg, Activity mActivity) {

            MainActivity mainActivity = (MainActivity) mActivity;
            LogUtil.e(TAG + "  what---------------", msg.what + "");
            LogUtil.e(TAG + "  obj---------------", msg.obj + "");

            switch (msg.what) {
                case SEND_ACCEEPT_DATA_MSG:
                    mainActivity.acceptInitData();
                    break;
                // msg.obj is the map returned by payV2. Only resultStatus "9000" is reported as
                // status "1" with an empty msg; any other status gives "0" with the memo text.
                case 1002://支付宝
                    Map<String, String> data = new HashMap<>();
                    @SuppressWarnings("unchecked")
                    Map<String, String> payResult = (Map<String, String>) msg.obj;
                    if (TextUtils.equals(payResult.get("resultStatus"), "9000")) {
                        data.put("status", "1");
                        data.put("msg", "");
                    } else {
                        data.put("status", "0");
                        data.put("msg", payResult.get("memo"));
                    }
                    String json = JsonUtil.toJson(data);
                    // The JSON is placed inside a single-quoted JavaScript string literal, so
                    // acceptPayInfo receives it as text that the page must parse itself.
                    mainActivity.mWebview.evaluateJavascript("javascript:acceptPayInfo('" + json + "')", new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {
                        }
                    });
                    break;
                case SEND_QUERY_DATA_MSG:
                    if (mainActivity.mLoadingView != null) {
                        mainActivity.mLoadingView.setVisibility(View.GONE);
                    }
                    if (mainActivity.mWebview != null) {
                        // WEB_URL is appended to a fixed base address, so the server value is a
                        // path relative to that base, not a full URL.
                        mainActivity.mWebview.loadUrl("https://www.example/" + Contants.WEB_URL);
                    }
                    break;
                case DataUtil.LOAD_FAILED_MSG://加载失败
                    if (mainActivity.mLoadingView != null) {
                        mainActivity.mLoadingView.setVisibility(View.GONE);
                    }
                    if (mainActivity.mLoadFailedView != null) {
                        mainActivity.mLoadFailedView.setVisibility(View.VISIBLE);
                    }
                    break;
                case 7000://关闭
                    mainActivity.finish();
                    break;
                case 7001://获取初始数据
                    // Waits 100 ms before pushing the initial data to the page through
                    // acceptInitData.
                    mainActivity.mHandler.sendEmptyMessageDelayed(SEND_ACCEEPT_DATA_MSG,100);
                    break;
                case 7002://复制
                    // A null payload shows the failure toast instead of touching the clipboard.
                    if (msg.obj != null) {
                        String clipStr = (String) msg.obj;
                        ClipboardManager clipboard = (ClipboardManager) mainActivity.getSystemService(CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText("Label", clipStr);
                        clipboard.setPrimaryClip(clip);
                        ToastUtil.show(mActivity, "复制成功!");
                    }else{
                        ToastUtil.show(mActivity, "复制失败!");
                    }
                    break;
                case 7003://支付宝支付
                    if (msg.obj != null) {
                        mainActivity.alipay((String) msg.obj);
                    } else {
                        ToastUtil.show(mActivity, "支付宝调起失败-参数错误!");
                    }
                    break;
                case 7004://微信支付
                    if (msg.obj != null) {
                        mainActivity.wxpay((String) msg.obj);
                    } else {
                        ToastUtil.show(mActivity, "微信调起失败-参数错误!");
                    }
                    break;
                case 7005://切换接口
                    if (msg.obj != null) {
                        // The payload is JSON with an "api" key whose value is loaded as a
                        // complete URL, without the base prefix used for the home page.
                        Map<String, String> map = JsonUtil.fromJson((String) msg.obj, Map.class);
                        mainActivity.mWebview.loadUrl(map.get("api"));
                    }
                    break;
                case 7006://下载图片
                    if (msg.obj != null) {
                        // The URL is stored first, because the save may happen later in
                        // onRequestPermissionsResult instead of inside checkPermission.
                        mainActivity.picUrl = (String) msg.obj;
                        mainActivity.checkPermission();
                    }
                    break;
                case 7007://播放语音
                    if(msg.obj != null){
                        mainActivity.voiceMap = JsonUtil.fromJson((String) msg.obj, Map.class);
                        // Status "0" speaks the "text" entry at rate 0.8 and pitch 1.0, and
                        // QUEUE_FLUSH cuts off any speech in progress. Status "1" plays the
                        // bundled sound first and speaks the text when it ends. Any other status
                        // does nothing.
                        if(!TextUtils.isEmpty(mainActivity.voiceMap.get("status"))){//0:wap直接传输语音文本 1:pc传输声音标识
                            if(mainActivity.voiceMap.get("status").equals("0")){//0 语音文本
                                if(!TextUtils.isEmpty(mainActivity.voiceMap.get("text"))){
                                    mainActivity.textToSpeech.setSpeechRate(0.80f);//设置语速
                                    mainActivity.textToSpeech.setPitch(1.00f);//设置音调
                                    mainActivity.textToSpeech.speak(mainActivity.voiceMap.get("text"), TextToSpeech.QUEUE_FLUSH, null,
                                            "10001");
                                }
                            }else if(mainActivity.voiceMap.get("status").equals("1")){//pc传输声音标识
                                //播放本地音源
                                mainActivity.playVoice();
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mWebview != null) {
            // Loads empty content and clears history before destroy, then sets the field to null
            // so later code can check for it.
            mWebview.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
            mWebview.clearHistory();
            mWebview.destroy();
            mWebview = null;
        }
        if (mHandler != null) {
            // Drops pending messages, such as a delayed SEND_ACCEEPT_DATA_MSG, so they cannot
            // touch the destroyed views. Setting the field to null also makes the Alipay thread
            // skip posting its result.
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
        OkHttpUtils.getInstance().cannelRequestTag(this);
        if (textToSpeech != null) {
            textToSpeech.shutdown();
        }
        // Clears the static reference only if it still points to this instance, so a newer
        // activity's registration is kept.
        if (WXPayEntryActivity.weixinHandler == this) {
            WXPayEntryActivity.weixinHandler = null;
        }
    }

    //退出APP
    private long mWaitTime = 2000;
    private long mTochTime = 0;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //双击返回键退出APP
        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (KeyEvent.KEYCODE_BACK == keyCode)) {
            // A null URL (nothing loaded yet) and URLs ending in "/#/", "/#/home" or "/#/login"
            // count as home pages.
            String data = mWebview.getUrl();
            LogUtil.e(TAG + "  data->", data);
            //如果在首页（或还没有加载页面）
            if (data == null || data.endsWith("/#/") || data.endsWith("/#/home") || data.endsWith("/#/login")) {
                // 退出程序
                long mNowTime = System.currentTimeMillis();//获取第一次按键时间
                // Example: with mTochTime 0, a press at time 10000 is at least 2000 ms later, so a
                // toast is shown and 10000 is recorded. A press at 11500 is only 1500 ms later, so
                // the app finishes and exits. A press at 12500 would show the toast again.
                if ((mNowTime - mTochTime) >= mWaitTime) {
                    ToastUtil.show(this, "再按一次退出APP");
                    mTochTime = mNowTime;

                } else {
                    //退出JAVA虚拟机
                    finish();
                    System.exit(0);
                }
            } else if (mWebview.canGoBack()) {
                mWebview.goBack();// 返回前一个页面
            }
            // Consuming the back key here stops the default behaviour from finishing the activity.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results that arrive while no chooser callback is pending are ignored.
        if (uploadMessage == null && uploadMessageAboveL == null) {
            return;
        }

        // A cancel or failure delivers null, which lets the WebView open the chooser again. Both
        // callbacks are cleared.
        if (resultCode != RESULT_OK) {
            if (uploadMessageAboveL != null) {
                uploadMessageAboveL.onReceiveValue(null);
                uploadMessageAboveL = null;
            }
            if (uploadMessage != null) {
                uploadMessage.onReceiveValue(null);
                uploadMessage = null;
            }
            return;
        }

        // Only the chooser's request code delivers a file. The returned Intent's Uri is preferred,
        // with the uri field as the fallback.
        if (requestCode == FILE_CAMERA_RESULT_CODE) {
            Uri result = data == null ? null : data
                    .getData();
            if (result == null) {
                result = uri;

            }
            // The array callback from onShowFileChooser takes precedence. Only one callback is
            // answered and then cleared.
            if (uploadMessageAboveL != null) {
                uploadMessageAboveL.onReceiveValue(new Uri[]{result});
                uploadMessageAboveL = null;
            } else if (uploadMessage != null) {
                uploadMessage.onReceiveValue(result);
                uploadMessage = null;
            }
        }
    }
    private void openImageChooserActivity() {
        // Every chooser request goes through the camera and storage permission check before
        // chooseImgs runs.
        checkCameraPermission();
    }

    private void chooseImgs(){
        // Asks for any openable content of any MIME type. The result returns to onActivityResult
        // with FILE_CAMERA_RESULT_CODE.
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");
        startActivityForResult(i, FILE_CAMERA_RESULT_CODE);
    }


    /**
     * On API 24 and above, builds a content Uri through FileProvider, whose authority is the
     * package name plus ".provider" and must match a provider declared for the app. Older versions
     * get a plain file Uri.
     */
    public static Uri getOutputMediaFileUri(Context context, String cameraFile) {
        Uri fileUri = null;
        File file = new File(cameraFile);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            String authorities = context.getApplicationContext().getPackageName() + ".provider";
            fileUri = FileProvider.getUriForFile(context, authorities, file);
        } else {
            fileUri = Uri.fromFile(file);
        }
        return fileUri;
    }

    /**
     * 页面加载完成 通知显示数据
     */
    private void acceptInitData() {

        // Sends {"DeviceType":"Android","statusBarHeight":"0"}, with the height as a string.
        // HashMap does not fix the key order.
        Map<String,Object> map = new HashMap<>();
        map.put("DeviceType","Android");
        map.put("statusBarHeight","0");

        String json = JsonUtil.toJson(map);

        mWebview.evaluateJavascript("javascript:acceptInitData('" + json + "')", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
            }
        });
    }

    /*支付宝支付*/
    private void alipay(String data){
        // Only payUrl is read from the parsed bean, and it is passed to payV2 as the order string.
        // payV2 blocks until payment ends, so it runs on a new thread, and its result map is
        // posted back as message 1002.
        WXPrepayOrderBean wxPrepayOrderBean = JsonUtil.fromJson(data, WXPrepayOrderBean.class);
        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                // If the activity has already been destroyed, the payment is not started at all.
                if (mHandler != null) {
                    PayTask alipay = new PayTask(MainActivity.this);
                    Map<String,String> result = alipay.payV2(wxPrepayOrderBean.getPayUrl(),true);

                    Message msg = new Message();
                    msg.what = 1002;
                    msg.obj = result;
                    mHandler.sendMessage(msg);
                }
            }
        };

        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    /*微信支付*/
    private void wxpay(String data){
        // Copies the prepay fields from the JSON payload into a PayReq. sendReq opens WeChat, and
        // the outcome arrives later in onResp via WXPayEntryActivity.
        WXPrepayOrderBean wxPrepayOrderBean = JsonUtil.fromJson(data, WXPrepayOrderBean.class);
        PayReq wxrequest = new PayReq();
        wxrequest.appId = wxPrepayOrderBean.getAppid();
        wxrequest.partnerId = wxPrepayOrderBean.getPartnerid();
        wxrequest.prepayId = wxPrepayOrderBean.getPrepayid();
        wxrequest.nonceStr = wxPrepayOrderBean.getNoncestr();
        wxrequest.timeStamp = wxPrepayOrderBean.getTimeStamp();
        wxrequest.packageValue = wxPrepayOrderBean.getPackageStr();
        wxrequest.sign = wxPrepayOrderBean.getSign();

        iwxapi.sendReq(wxrequest);
    }

    /**
     * Storage permissions for saving an image. On API 23 and above, if any is missing, the whole
     * array is requested under REQUEST_CODE_CONTACT and saving waits for the result. Older
     * versions save immediately.
     */
    private void checkPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] permissions = {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
            };

            List<String> mPermissionList = new ArrayList<>();
            //逐个判断你要的权限是否已经通过
            for (int i = 0; i < permissions.length; i++) {
                if (ContextCompat.checkSelfPermission(this, permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                    mPermissionList.add(permissions[i]);//添加还未授予的权限
                }
            }

            //申请权限
            if (mPermissionList.size() > 0) {//有权限没有通过，需要申请
                requestPermissions(permissions, REQUEST_CODE_CONTACT);
            } else {
                //说明权限都已经通过，可以做你想做的事情去
                saveImage();
            }
        } else {
            saveImage();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        //申请权限的回调这里面

        if (requestCode == REQUEST_CODE_CONTACT && grantResults.length > 0) {
            // The flag is reset on each result, and a single denied permission blocks the save.
            hasePermissionDismiss = false;
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    hasePermissionDismiss = true;
                }
            }
            //如果有权限没有被允许
            if (hasePermissionDismiss) {
                ToastUtil.show(getApplicationContext(), "您的获取存储权限未允许，请打开设置开启权限，然后再回来保存海报");
            } else {
                //全部权限通过，可以进行下一步操作。。。
                saveImage();
            }
        } else if (requestCode == 1234 && grantResults.length > 0) {//相机权限请求码
            boolean cameraPermissionDismiss = false;
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    cameraPermissionDismiss = true;
                }
            }
            //如果有权限没有被允许
            if (cameraPermissionDismiss) {
                ToastUtil.show(getApplicationContext(), "您的相机或者读写权限未授权，请允许权限后在进行修改头像操作");
                //同取消选择：告诉页面没有选中文件
                onActivityResult(FILE_CAMERA_RESULT_CODE, RESULT_CANCELED, null);
            } else {
                //全部权限通过，可以进行下一步操作。。。
                chooseImgs();
            }
        }

    }

    private void saveImage(){
        // Without a URL from notifyDownload, there is nothing to save.
        if(picUrl == null){
            return;
        }

        // Hands the activity and URL to DataUtil.donwloadImg, which does the download and save.
        DataUtil.donwloadImg(this,picUrl);
    }

    @Override
    public void onInit(int status) {
        // Sets the language to Locale.CHINA once the engine is ready. Missing or unsupported
        // language data only produces a toast, and a failed init status is ignored.
        if (status == TextToSpeech.SUCCESS) {
            int result = textToSpeech.setLanguage(Locale.CHINA);
            if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                ToastUtil.show(this,"数据丢失或不支持");
            }
        }
    }

    /**
     * Plays the raw voice resource, which it addresses by package name and resource id. When
     * playback completes, it speaks voiceMap's "text" entry, then releases the player.
     */
    private void playVoice(){

        MediaPlayer mediaPlayer = new MediaPlayer();

        //本地文件
        Uri uri = Uri.parse("android.resource://cn.galdatro.pkmbZL/"+R.raw.voice);

        try {
            mediaPlayer.setDataSource(this,uri);
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            mediaPlayer.prepare();
        } catch (IOException e) {
            e.printStackTrace();
        }
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mediaPlayer.start();
            }
        });

        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // voiceMap is read when playback ends, so a notifyPlayVoice call that arrives
                // during playback changes which text is spoken.
                if(!TextUtils.isEmpty(voiceMap.get("text"))){
                    textToSpeech.setSpeechRate(0.80f);//设置语速
                    textToSpeech.setPitch(1.00f);//设置音调
                    textToSpeech.speak(voiceMap.get("text"), TextToSpeech.QUEUE_FLUSH, null,
                            "10001");
                }
                mp.release();
            }
        });
    }

    @Override
    public void onReq(BaseReq baseReq) {

    }

    @Override
    public void onResp(BaseResp baseResp) {
        LogUtil.i("iwxapi", "微信支付回调");

        Map<String, String> data = new HashMap<>();
        if (baseResp.errCode != 0) {
            data.put("status", "0");
            data.put("msg", baseResp.errStr);
        } else {
            data.put("status", "1");
            data.put("msg", "");
        }
        String json = JsonUtil.toJson(data);
        mWebview.evaluateJavascript("javascript:acceptPayInfo('" + json + "')", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
            }
        });
    }

    /**
     * Storage and camera permissions for the file chooser. If any is missing on API 23 and above,
     * all three are requested under code 1234. Otherwise chooseImgs opens directly.
     */
    private void checkCameraPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final String[] permissions = {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.CAMERA};

            List<String> mPermissionList = new ArrayList<>();
            //逐个判断你要的权限是否已经通过
            for (int i = 0; i < permissions.length; i++) {
                if (ContextCompat.checkSelfPermission(this.getApplicationContext(), permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                    mPermissionList.add(permissions[i]);//添加还未授予的权限
                }
            }

            //申请权限
            if (mPermissionList.size() > 0) {//有权限没有通过，需要申请
                requestPermissions(permissions, 1234);
            } else {
                //说明权限都已经通过，可以做你想做的事情去
                chooseImgs();
            }
        } else {
            chooseImgs();
        }
    }

    /**
     * Retry: hides the failure view and reruns querySysUrl, which shows the loading view again.
     */
    @OnClick({R.id.ll_load_failed})
    void onClick(View view) {
        switch (view.getId()) {
            case R.id.ll_load_failed:
                mLoadFailedView.setVisibility(View.GONE);
                querySysUrl();
                break;
            default:
                break;
        }
    }

    @Override
    protected int getContentResourceId() {
        return R.layout.activity_main;
    }

    /**
     * The methods run on the WebView's bridge thread. Each one first removes any still-pending
     * message with its own code, so rapid repeated calls collapse to the latest, and then posts a
     * new message. Only the Handler is held here.
     */
    static class MyJavascriptInterface {
        private Handler handler;

        private MyJavascriptInterface(Handler handler) {
            this.handler = handler;
        }

        @JavascriptInterface
        public void back() {
            if (handler != null) {
                handler.removeMessages(7000);
            }

            handler.sendEmptyMessage(7000);
        }


        @JavascriptInterface
        public void getInitData() {
            if (handler != null) {
                handler.removeMessages(7001);
            }
            handler.sendEmptyMessage(7001);
        }


        @JavascriptInterface
        public void pkClipboard(String data) {
            if (handler != null) {
                handler.removeMessages(7002);
            }

            Message msg = new Message();
            msg.what = 7002;
            msg.obj = data;
            handler.sendMessage(msg);
        }

        @JavascriptInterface
        public void alipay(String data) {
            if (handler != null) {
                handler.removeMessages(7003);
            }

            Message msg = new Message();
            msg.what = 7003;
            msg.obj = data;
            handler.sendMessage(msg);
        }

        @JavascriptInterface
        public void wxpay(String data) {
            if (handler != null) {
                handler.removeMessages(7004);
            }

            Message msg = new Message();
            msg.what = 7004;
            msg.obj = data;
            handler.sendMessage(msg);
        }

        /*切换接口方法*/
        @JavascriptInterface
        public void notifySwitchApi(String data) {
            if (handler != null) {
                handler.removeMessages(7005);
            }

            Message msg = new Message();
            msg.what = 7005;
            msg.obj = data;
            handler.sendMessage(msg);
        }

        /*下载图片*/
        @JavascriptInterface
        public void notifyDownload(String data) {
            if (handler != null) {
                handler.removeMessages(7006);
            }

            Message msg = new Message();
            msg.what = 7006;
            msg.obj = data;
            handler.sendMessage(msg);
        }

        /*播放语音*/
        @JavascriptInterface
        public void notifyPlayVoice(String data) {
            if (handler != null) {
                handler.removeMessages(7007);
            }

            Message msg = new Message();
            msg.what = 7007;
            msg.obj = data;
            handler.sendMessage(msg);
        }

    }

}
