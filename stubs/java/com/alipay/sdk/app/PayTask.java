// Stand-in for Alipay's PayTask (com.alipay.sdk.app): the billing service's client, not rebuilt here.
// It always answers unpaid; only a test's own call to setAnswer may give another answer.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    private static String resultStatus = "4000";
    private static String memo = "未支付";

    public PayTask(Activity activity) {
    }

    /** For tests only. */
    public static void setAnswer(String status, String message) {
        resultStatus = status;
        memo = message;
    }

    public Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", resultStatus);
        result.put("memo", memo);
        result.put("result", "");
        return result;
    }
}
