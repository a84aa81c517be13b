/*
 * Stand-in for Alipay's SDK (a billing service, not rebuilt here): it answers unpaid, with a
 * resultStatus other than "9000" and a memo. Only a test's own call to answerPaid makes it pay.
 */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {

    private static boolean paid;

    public PayTask(Activity activity) {
    }

    /** For tests only: makes the following payments answer paid ("9000"), or unpaid again. */
    public static void answerPaid(boolean answerPaid) {
        paid = answerPaid;
    }

    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", paid ? "9000" : "6001");
        result.put("memo", paid ? "" : "unpaid: Alipay stand-in");
        result.put("result", "");
        return result;
    }
}
