package com.fuiou.pay.sdk;

/**
 * Stand-in for the payment SDK's result callback (see FUPaySDK).
 */
public interface FUPayCallBack {
    void payResultCallBack(boolean isSuccess, String resultMessage, String resultCode);
}
