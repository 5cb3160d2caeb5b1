package com.fuiou.pay.sdk;

/**
 * Stand-in for the payment SDK's bank channels (see FUPaySDK).
 */
public enum FUPayType {
    ICBC, CMB, ABC, CCB, BOC
}
