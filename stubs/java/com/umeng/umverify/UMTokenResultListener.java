// Stand-in for the one-key login service's token listener (com.umeng.umverify), a sign-in service not
// rebuilt here.
package com.umeng.umverify;

public interface UMTokenResultListener {
    void onTokenSuccess(String token);

    void onTokenFailed(String reason);
}
