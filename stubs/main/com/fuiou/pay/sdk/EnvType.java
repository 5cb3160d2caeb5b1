package com.fuiou.pay.sdk;

/**
 * Stand-in for the payment SDK's environments (see FUPaySDK).
 */
public enum EnvType {
    PRO
}
