// Stand-in for MobSDK (com.mob, not served by any registry here): it takes the user's answer to the
// SMS service's privacy policy.
package com.mob;

public final class MobSDK {
    private MobSDK() { }

    public static void submitPolicyGrantResult(boolean granted, Object callback) {
    }
}
