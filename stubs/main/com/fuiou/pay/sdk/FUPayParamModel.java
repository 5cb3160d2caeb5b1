package com.fuiou.pay.sdk;

/**
 * Stand-in for the payment SDK's order (see FUPaySDK).
 */
public class FUPayParamModel {
    public String mchntCd;
    public String orderDate;
    public long orderAmt;
    public String orderId;
    public String pageNotifyUrl;
    public String backNotifyUrl;
    public String goodsName;
    public String goodsDetail;
    public String orderTmStart;
    public String orderTmEnd;
    public String appScheme;
    public String order_token;
    public String rem1;
    public String rem2;
    public String rem3;
}
