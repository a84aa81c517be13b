/*
 * Receives the WeChat SDK's payment result: onCreate hands the launching intent to the SDK, which
 * calls back onResp, and onResp forwards the result to the static weixinHandler and closes.
 */
package cn.galdatro.pkmbZL.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * 微信支付结果回调页：把结果交给weixinHandler（MainActivity）后关闭
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    /**
     * Static and assigned from outside; while it is null, results are dropped but the activity
     * still finishes.
     */
    public static IWXAPIEventHandler weixinHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IWXAPI api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
        api.handleIntent(getIntent(), this);
    }

    @Override
    public void onReq(BaseReq baseReq) {
    }

    @Override
    public void onResp(BaseResp baseResp) {
        if (weixinHandler != null) {
            weixinHandler.onResp(baseResp);
        }
        finish();
    }
}
