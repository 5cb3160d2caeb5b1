/*
 * Carries a payment request from a web page to the payment SDK and reports the result back to the
 * page's named JavaScript callback. openFuiouPay maps the channel code to an SDK pay type and a
 * bank app package, checks that the app is installed, copies the page's fields into the shared
 * parameter model and starts the SDK. The inner callback class then reports the SDK result. The
 * webview and callback name live in fields of the singleton, so a second call made before the
 * result arrives redirects that result to the newer callback. Errors use code -10000 when the bank
 * app is missing and -10001 when the parameters cannot be read.
 */
package com.galvevio.crpa.plugin;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.fuiou.pay.sdk.EnvType;
import com.fuiou.pay.sdk.FUPayCallBack;
import com.fuiou.pay.sdk.FUPayParamModel;
import com.fuiou.pay.sdk.FUPaySDK;
import com.fuiou.pay.sdk.FUPayType;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.util.JSUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class CrpaFuiouPay {
    private IWebview mWebview;
    private static CrpaFuiouPay mCrpaFuiouPay;
    private FUPayParamModel mPayModel;
    private String mPayCompleteCallback;

    /**
     * @Description:创建富友的对象
     */
    public static CrpaFuiouPay getInstance() {
        // Created on the first getInstance call; the public constructor can still make more
        // instances.
        if (mCrpaFuiouPay == null) {
            mCrpaFuiouPay = new CrpaFuiouPay();
        }
        return mCrpaFuiouPay;
    }

    public CrpaFuiouPay() {
        // 设置环境type
        FUPaySDK.setPayEnvType(EnvType.PRO);
        mPayModel = new FUPayParamModel();//富友网银支付的参数类
    }

    /**
     * 打开富友支付
     */
    public void openFuiouPay(IWebview pWebview, JSONObject pPayParams) {
        // Stored before the try block so the catch block and the result callback can reach the
        // page.
        mWebview = pWebview;
        // Every key read below must be present. org.json getString throws JSONException on a
        // missing key, and the catch calls the page back with the error.
        try {
            //获取支付渠道对象
            FUPayType payType = null;
            // 填入app包名,用于检查app是否安装
            String checkAppPackageName = "";
            String checkAppName = "";
            // Channel codes "14" to "18" each set a pay type, a package to check and a bank name
            // used in the error message; for example, "16" selects FUPayType.ABC and checks
            // com.android.bankabc.
            String channelName = pPayParams.getString("channel");
            switch (channelName) {
                case "14"://工商银行
                    payType = FUPayType.ICBC;
                    checkAppPackageName = "com.icbc";
                    checkAppName = "工商银行";
                    break;
                case "15"://招商银行
                    payType = FUPayType.CMB;
                    checkAppPackageName = "cmb.pb";
                    checkAppName = "招商银行";
                    break;
                case "16"://农业银行
                    payType = FUPayType.ABC;
                    checkAppPackageName = "com.android.bankabc";
                    checkAppName = "农业银行";
                    break;
                case "17"://建设银行
                    payType = FUPayType.CCB;
                    checkAppPackageName = "com.chinamworld.main";
                    checkAppName = "建设银行";
                    break;
                case "18"://中国银行
                    payType = FUPayType.BOC;
                    checkAppPackageName = "com.chinamworld.bocmbci";
                    checkAppName = "中国银行";
                    break;
            }
            // Read before the app check so the missing-app error can still reach the page.
            mPayCompleteCallback = pPayParams.getString("callback");
            //校验APP
            if (!onCheckApp(checkAppPackageName)) {
                // The error reports the bank name with code -10000 and returns before any model
                // field is filled.
                JSONObject result = new JSONObject();
                result.put("isSuc", false);
                result.put("message", "您未安装" + checkAppName + "APP");
                result.put("code", -10000);
                JSUtil.execCallback(mWebview, mPayCompleteCallback, result, JSUtil.ERROR, false);
                return;
            }
            mPayModel.mchntCd = pPayParams.getString("mchntCd");
            mPayModel.orderDate = pPayParams.getString("orderDate");
            // An empty orderAmt is read as "0"; a value such as "1200" becomes 1200L.
            mPayModel.orderAmt = Long.parseLong(TextUtils.isEmpty(pPayParams.getString("orderAmt"))
                    ? "0" : pPayParams.getString("orderAmt"));
            mPayModel.orderId = pPayParams.getString("orderId");
            mPayModel.pageNotifyUrl = pPayParams.getString("pageNotifyUrl");
            mPayModel.backNotifyUrl = pPayParams.getString("backNotifyUrl");
            mPayModel.goodsName = pPayParams.getString("goodsName");
            mPayModel.goodsDetail = pPayParams.getString("goodsDetail");
            mPayModel.orderTmStart = pPayParams.getString("orderTmStart");
            mPayModel.orderTmEnd = pPayParams.getString("orderTmEnd");
            // This scheme is fixed in code rather than taken from the page parameters.
            mPayModel.appScheme = "fuioupay://YOUR_MCHNT_CD/01";//用于富友银行回退APP
            mPayModel.order_token = pPayParams.getString("order_token");
            mPayModel.rem1 = pPayParams.getString("rem1");
            mPayModel.rem2 = pPayParams.getString("rem2");
            mPayModel.rem3 = pPayParams.getString("rem3");

            // The result arrives asynchronously in CrpaFUPayCallBack, which reports it to the
            // callback name stored above.
            FUPaySDK.startPayType(mWebview.getActivity(), payType, mPayModel, new CrpaFUPayCallBack());

        } catch (JSONException e) {
            e.printStackTrace();
            JSONObject result = new JSONObject();
            try {
                result.put("isSuc", false);
                result.put("message", e.getMessage());
                result.put("code", -10001);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
            // optString is used because the callback name may not have been read yet when the
            // exception was thrown.
            JSUtil.execCallback(mWebview, pPayParams.optString("callback"), result, JSUtil.ERROR, false);
        }
    }

    /**
     * @Description:校验包名是否存在
     */
    private boolean onCheckApp(String pPackageName) {
        PackageInfo pckInfo = null;
        try {
            // getPackageInfo throws NameNotFoundException when the package is absent; the empty
            // catch leaves pckInfo null, so the method returns false.
            pckInfo = mWebview.getContext().getPackageManager().getPackageInfo(pPackageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
        }
        return pckInfo != null;
    }

    /**
     * @ClassName: CrpaFUPayCallBack
     * @Description: 富友支付的结果返回
     */
    private class CrpaFUPayCallBack implements FUPayCallBack {

        @Override
        public void payResultCallBack(boolean pIsSuccess, String pResultMessage, String pResultCode) {
            Log.e("富友支付失败：resultMsg", "isSuc=" + pIsSuccess + "\ncode=" + pResultCode + "\nmsg=" + pResultMessage);
            try {
                JSONObject result = new JSONObject();
                result.put("isSuc", pIsSuccess);
                result.put("message", pResultMessage);
                // Here the code is the SDK's result string, while the other error paths put an
                // integer code.
                result.put("code", pResultCode);
                // Success is reported with JSUtil.OK status and failure with JSUtil.ERROR; both
                // use the same result fields.
                if (pIsSuccess) {
                    //成功
                    JSUtil.execCallback(mWebview, mPayCompleteCallback, result, JSUtil.OK, false);
                } else {
                    //失败
                    JSUtil.execCallback(mWebview, mPayCompleteCallback, result, JSUtil.ERROR, false);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // The fallback result has no isSuc key, only a fixed message and code -10001.
                JSONObject result = new JSONObject();
                try {
                    result.put("message", "支付异常，请重新启动APP后尝试");
                    result.put("code", -10001);
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
                JSUtil.execCallback(mWebview, mPayCompleteCallback, result, JSUtil.ERROR, false);
            }
        }
    }
}
