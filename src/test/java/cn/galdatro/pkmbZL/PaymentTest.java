/*
 * Robolectric tests of the two payment calls on the bridge; PayTask.answerPaid and
 * WXAPIFactory.answerPaid choose whether the payment succeeds. The app tells the page the result
 * by evaluating acceptPayInfo with a JSON object of status and msg, and payInfo reads that object
 * back. The Alipay result arrives later, so that test waits with settle; the WeChat result travels
 * through WXPayEntryActivity, which the test starts itself. A call without an argument must give a
 * parameter-error toast.
 */
package cn.galdatro.pkmbZL;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.alipay.sdk.app.PayTask;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import cn.galdatro.pkmbZL.activity.MainActivity;
import cn.galdatro.pkmbZL.utils.JsonUtil;
import cn.galdatro.pkmbZL.wxapi.WXPayEntryActivity;

/** Alipay and WeChat pay, answered by their stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class PaymentTest {

    private MainActivity activity;

    @Before
    public void startHome() throws Exception {
        activity = Host.startHome();
    }

    @After
    public void unpaid() {
        PayTask.answerPaid(false);
        WXAPIFactory.answerPaid(false);
    }

    private Object payInfo() {
        String js = Host.web(activity).getLastEvaluatedJavascript();
        assertTrue(js, js.startsWith("javascript:acceptPayInfo('") && js.endsWith("')"));
        // 26 is the length of javascript:acceptPayInfo(' and 2 that of the closing '), leaving
        // only the JSON.
        return JsonUtil.fromJson(js.substring(26, js.length() - 2), Map.class);
    }

    @Test
    public void alipayTellsPageUnpaidOrPaid() throws Exception {
        Host.callPage(activity, "alipay", "{\"payUrl\":\"app_id=1&biz_content=x\"}");
        // The answer comes later, so the test waits for the first evaluated script.
        assertTrue(Host.settle(() -> Host.web(activity).getLastEvaluatedJavascript() != null));
        assertEquals(Map.of("status", "0", "msg", "unpaid: Alipay stand-in"), payInfo());

        PayTask.answerPaid(true);
        Host.callPage(activity, "alipay", "{\"payUrl\":\"app_id=1&biz_content=x\"}");
        // The last script still holds the unpaid answer until the new one arrives, so the wait
        // compares its content, not its presence.
        assertTrue(Host.settle(() -> payInfo().equals(Map.of("status", "1", "msg", ""))));

        Host.callPage(activity, "alipay", null);
        shadowOf(getMainLooper()).idle();
        assertEquals("支付宝调起失败-参数错误!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void wxpayAnswerComesBackThroughEntryActivity() throws Exception {
        String order = "{\"appid\":\"wx1\",\"partnerid\":\"1\",\"prepayid\":\"wx2\",\"noncestr\":\"n\","
                + "\"timeStamp\":\"1\",\"packageStr\":\"Sign=WXPay\",\"sign\":\"s\"}";
        Host.callPage(activity, "wxpay", order);
        assertEquals(Map.of("status", "0", "msg", "unpaid: WeChat stand-in"), payInfoFromWeChat());

        WXAPIFactory.answerPaid(true);
        Host.callPage(activity, "wxpay", order);
        assertEquals(Map.of("status", "1", "msg", ""), payInfoFromWeChat());

        Host.callPage(activity, "wxpay", null);
        shadowOf(getMainLooper()).idle();
        assertEquals("微信调起失败-参数错误!", ShadowToast.getTextOfLatestToast());
    }

    /** Starts the activity that the WeChat stand-in asked for, as Android would, and reads the page's answer. */
    private Object payInfoFromWeChat() {
        // Idling first lets the WeChat call's queued work run and start its activity.
        shadowOf(getMainLooper()).idle();
        Intent answer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WXPayEntryActivity.class.getName(), answer.getComponent().getClassName());
        // Starting the entry activity with that intent delivers the result; it must finish right
        // after forwarding it.
        assertTrue(Robolectric.buildActivity(WXPayEntryActivity.class, answer).setup().get().isFinishing());
        return payInfo();
    }
}
