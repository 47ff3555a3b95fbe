package com.dropbox.mfsdk.net;

import com.dropbox.mfsdk.utils.Logger;

/** Receives the payment server's answer on the main thread. */
public abstract class PaymentCallback {
    private static final String TAG = "PaymentCallback";

    public abstract void onSuccess(String json);

    public void onFaild(int code, String errormsg) {
        Logger.warn(TAG, "Request failed, code: " + code + " message: " + errormsg);
    }
}
