package com.tencent.android.tpush;

/**
 * Stand-in for the Tencent (XG) push SDK's registration result: the device token.
 */
public class XGPushRegisterResult {
    private String token;

    public XGPushRegisterResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
