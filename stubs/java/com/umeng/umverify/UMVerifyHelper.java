// Stand-in for the one-key login service (com.umeng.umverify), a sign-in service not rebuilt here:
// one-key login is never available, so every token request fails.
package com.umeng.umverify;

import android.content.Context;

public class UMVerifyHelper {
    private final UMTokenResultListener listener;

    private UMVerifyHelper(UMTokenResultListener listener) {
        this.listener = listener;
    }

    public static UMVerifyHelper getInstance(Context context, UMTokenResultListener listener) {
        return new UMVerifyHelper(listener);
    }

    public void getLoginToken(Context context, int timeout) {
        listener.onTokenFailed("one-key login is unavailable");
    }
}
