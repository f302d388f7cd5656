/*
 * Copies the memo, result and resultStatus entries of a string map into fields. Other keys are
 * ignored, and a missing key leaves its field null.
 */
package com.lanletec.watermark.bean;

import java.util.Map;

public final class AlipayReq {
    private String memo;
    private String result;
    private String resultStatus;

    public AlipayReq(Map<String, String> mapResult) {
        // Each key's hashCode picks a branch and equals then confirms the exact key, so a
        // different key with a colliding hash sets nothing. An empty map leaves all three fields
        // null.
        for (Map.Entry<String, String> entry : mapResult.entrySet()) {
            String key = entry.getKey();
            int hashCode = key.hashCode();
            if (hashCode != -934426595) {
                if (hashCode != 3347770) {
                    if (hashCode == 186595951 && key.equals("resultStatus")) {
                        this.resultStatus = entry.getValue();
                    }
                } else if (key.equals("memo")) {
                    this.memo = entry.getValue();
                }
            } else if (key.equals("result")) {
                this.result = entry.getValue();
            }
        }
    }

    public final String getMemo() {
        return this.memo;
    }

    public final String getResult() {
        return this.result;
    }

    public final String getResultStatus() {
        return this.resultStatus;
    }

    public final void setMemo(String memo) {
        this.memo = memo;
    }

    public final void setResult(String result) {
        this.result = result;
    }

    public final void setResultStatus(String resultStatus) {
        this.resultStatus = resultStatus;
    }
}
