package com.fuiou.pay.sdk;

import android.app.Activity;

/**
 * Stand-in for the bank payment SDK (a payment service, not rebuilt here): it takes no payment
 * and answers every order unpaid through the callback it is given.
 */
public class FUPaySDK {
    public static void setPayEnvType(EnvType envType) {
    }

    public static void startPayType(Activity activity, FUPayType payType, FUPayParamModel payModel, FUPayCallBack callBack) {
        callBack.payResultCallBack(false, "订单" + payModel.orderId + "未支付（" + payType + "）", "-1");
    }
}
