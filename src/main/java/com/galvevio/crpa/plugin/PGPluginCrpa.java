/*
 * Exposes methods that the DCloud runtime calls from JS. Some return a wrapped value at once, and
 * others answer later through a callback id taken from the arguments. NFC methods forward to the
 * shared CrpaNfc instance, so tag state set by one call is seen by the next. The other methods
 * check permissions, change the navigation bar or grayscale of the window, open a WeChat mini
 * program, and show a top notice. They also run SQLite work through CrpaSQLiteDBHelper, opened by
 * the dbName in a JSON parameter string, and start a payment through CrpaFuiouPay.
 */
package com.galvevio.crpa.plugin;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.os.Build;
import android.util.Log;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.galvevio.crpa.MainActivity;
import com.galvevio.crpa.sqlite.CrpaSQLiteDBHelper;
import com.galvevio.crpa.topPopupWindow.CTopToastManager;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import io.dcloud.common.DHInterface.AbsMgr;
import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.StandardFeature;
import io.dcloud.common.util.JSUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PGPluginCrpa extends StandardFeature {
	private final String TAG = "PGPluginCrpa";

	// 插件功能初始化
	@Override
	public void init(AbsMgr pAbsMgr, String pFeatureName) {
		super.init(pAbsMgr, pFeatureName);
		// Creates the shared CrpaNfc instance when the plugin starts, before any NFC call arrives.
		CrpaNfc.getInstance().init(getDPluginContext());
	}

	/**
	 * 获取平台类型
	 * 
	 * @param pWebview
	 * @param array
	 * @return
	 */
	public String getPlatformType(IWebview pWebview, JSONArray array) {
		// A fixed identifier that the JS side can read to tell which native shell it runs in.
		return JSUtil.wrapJsVar("crpa");
	}

	/**
	 * 打开系统权限设置
	 * 
	 * @param pWebview
	 * @param array
	 * @throws JSONException
	 */
	public void openSystemPermissionSet(IWebview pWebview, JSONArray array)
			throws JSONException {
		String path = array.optString(0);
		// Expects a path string at index 0 and, at index 1, a permission array whose first entry
		// is passed on.
		JSONArray permissionList = array.optJSONArray(1);

		MainActivity pMainActivity = (MainActivity) pWebview.getActivity();
		// On versions below API 26 the call does nothing.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			pMainActivity.startInstallPermissionSettingActivity(
					permissionList.getString(0), path);
		}
	}

	/**
	 * 检查权限
	 * 
	 * @param pWebview
	 * @param array
	 * @return
	 * @throws JSONException
	 */
	public String checkPermission(IWebview pWebview, JSONArray array)
			throws JSONException {
		// -1 means at least one permission is missing; the value becomes 0 only after every listed
		// permission has been granted.
		int allSuccess = -1;
		String resultStr = "";

		JSONArray permissionList = array.optJSONArray(0);
		// If index 0 holds no array, permissionList is null here; an empty array skips the loop
		// and leaves -1, so getString(0) below throws JSONException.
		for (int i = 0; i < permissionList.length(); i++) {
			if (ContextCompat.checkSelfPermission(pWebview.getContext(),
					permissionList.getString(i)) == PackageManager.PERMISSION_GRANTED) {
				allSuccess = 0;
			} else {
				allSuccess = -1;
				break;
			}
		}

		if (allSuccess == -1) {
			// Only the first permission in the list is checked here, whichever one was missing.
			boolean result1 = ActivityCompat.shouldShowRequestPermissionRationale(
					pWebview.getActivity(), permissionList.getString(0));
			if (result1) {
				Log.i(TAG, "用户拒绝了权限");
				resultStr = "denied";
			} else {
				MainActivity pMainActivity = (MainActivity) pWebview.getActivity();
				// When no rationale is shown, MainActivity decides whether this is a permanent
				// denial or a permission that was never asked.
				boolean result = pMainActivity.isAgainRequest(permissionList.getString(0));
				if (result) {
					Log.i(TAG, "用户永久拒绝了权限求");
					resultStr = "permanentdenied";
				} else {
					resultStr = "undetermined";
				}
			}
		} else {
			resultStr = "authorized";
		}

		// The result is one of "authorized", "denied", "permanentdenied" or "undetermined".
		return  JSUtil.wrapJsVar(resultStr);
	}

	/**
	 * 判断有无通知权限
	 * 
	 * @param pWebview
	 * @param array
	 * @return
	 */
	public boolean checkNoticePermission(IWebview pWebview, JSONArray array) {
		boolean isOpened = false;
		final NotificationManager manager = (NotificationManager) pWebview
				.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

			isOpened = manager.areNotificationsEnabled();// 26及以上系统直接使用NotificationManager
		} else {
			isOpened = NotificationManagerCompat.from(pWebview.getContext()).areNotificationsEnabled();// 低于26的用NotificationManagerCompat
		}
		// Returned as a raw boolean, not through JSUtil.wrapJsVar like the string results.
		return isOpened;
	}

	/**
	 * 判断有无定位权限
	 * 
	 * @param pWebview
	 * @param array
	 * @return
	 */
	public boolean getLocationPermission(IWebview pWebview, JSONArray array) {
		String permission = Manifest.permission.ACCESS_FINE_LOCATION;
		int state = ContextCompat.checkSelfPermission(pWebview.getContext(),
				permission);
		// Only fine location is checked, so a grant of coarse location alone gives false.
		return state == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * 设备支持NFC
	 * 
	 * @param pWebview
	 * @param array
	 * @return
	 */
	public String isSupportNfc(IWebview pWebview, JSONArray array) {
		return CrpaNfc.getInstance().isSupportNfc(pWebview, array);
	}

	/**
	 * NFC是否开启
	 * 
	 * @param pWebview
	 * @param array
	 * @return
	 */
	public String isNfcEnabled(IWebview pWebview, JSONArray array) {
		return CrpaNfc.getInstance().isNfcEnabled(pWebview, array);
	}

	/**
	 * 获取卡片UID
	 * 
	 * @param pWebview
	 * @param array
	 */
	public void getCardTagUID(IWebview pWebview, JSONArray array) {
		CrpaNfc.getInstance().getCardTagUID(pWebview, array);
	}

	/**
	 * 获取卡片认证数据
	 * 
	 * @param pWebview
	 * @param array
	 */
	public void getCardAuthData(IWebview pWebview, JSONArray array) {
		CrpaNfc.getInstance().getCardAuthData(pWebview, array);
	}

	/**
	 * 往NFC写入数据
	 * 
	 * @param pWebview
	 * @param array
	 */
	public void writeDataToNfc(IWebview pWebview, JSONArray array) {
		CrpaNfc.getInstance().writeDataToNfc(pWebview, array);
	}

	/**
	 * 读取卡数据
	 * 
	 * @param pWebview
	 * @param array
	 */
	public void readCardNfcData(IWebview pWebview, JSONArray array) {
		CrpaNfc.getInstance().readCardNfcData(pWebview, array);
	}

	/**
	 * 关闭nfc
	 * 
	 * @param pWebview
	 * @param array
	 */
	public void closeNfcAdapter(IWebview pWebview, JSONArray array) {
		CrpaNfc.getInstance().closeNfcAdapter(pWebview, array);
	}

	/**
	 * 打开微信小程序
	 * 
	 * @param pWebview
	 * @param array
	 */
	public void openWXApplet(IWebview pWebview, JSONArray array) {
		String appID = array.optString(0);
		String userName = array.optString(1);
		String path = array.optString(2);
		// The arguments by index are appID, the mini program's original id, the page path and the
		// version type; missing strings become "" and a missing type becomes 0, which the comment
		// below gives as the release build.
		int miniprogramType = array.optInt(3);

		// 小程序实例
		WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
		// 小程序原始id
		req.userName = userName;
		// 小程序页面路径:
		req.path = path;
		// 小程序版本类型，0：正式版本 1：开发版本 2：体验版本
		req.miniprogramType = miniprogramType;
		// 实例化申请发送的api
		IWXAPI api = WXAPIFactory.createWXAPI(pWebview.getContext(), appID); 
		// 发送给微信
		api.sendReq(req);
	}

	/**
	 * 设置底部导航条颜色
	 * 
	 * @param pWebview
	 * @param array
	 */
	public void setNavigationBarColor(IWebview pWebview, JSONArray array) {
		String color = array.optString(0);
		// Color.parseColor accepts forms such as "#RRGGBB" and "#AARRGGBB" and throws
		// IllegalArgumentException for text it cannot parse.
		pWebview.getActivity().getWindow()
				.setNavigationBarColor(Color.parseColor(color));
	}

	/**
	 * 设置app 置灰- 灰色模式
	 * 
	 * @param pWebview
	 * @param array
	 */
	public void setAppGrayscale(IWebview pWebview, JSONArray array) {
		Paint mPaint = new Paint();
		ColorMatrix mColorMatrix = new ColorMatrix();
		// Saturation 0 turns every pixel into a shade of gray.
		mColorMatrix.setSaturation(0);
		mPaint.setColorFilter(new ColorMatrixColorFilter(mColorMatrix));
		// Drawing the whole decor view into a hardware layer with this paint applies the filter to
		// all window content, the webview included.
		pWebview.getActivity().getWindow().getDecorView()
				.setLayerType(View.LAYER_TYPE_HARDWARE, mPaint);
	}

	/**
	 * 显示启动页广告（空实现）
	 * 
	 * @param pWebview
	 * @param array
	 */
	public void showSplashAD(IWebview pWebview, JSONArray array) {

	}

	/**
	 * 创建顶部通知栏
	 * @param pWebview
	 * @param array
	 */
	public void displayNotification(IWebview pWebview, JSONArray array){
		// The raw argument array goes unchanged to CTopToastManager, which reads its own fields
		// from it.
		CTopToastManager.instance().createTopToast(pWebview,array);
	}


	/**
	 * 新建数据库表
	 * @param pWebview
	 * @param array
	 * @return
	 * @throws JSONException
	 */
	public String  createDatabaseTable(IWebview pWebview, JSONArray array) throws JSONException {
		// Index 0 is a JSON object encoded as a string, and malformed text throws JSONException to
		// the caller.
		String params = array.optString(0);
		JSONObject jsParams = new JSONObject(params);
		// isNull is true for a missing key or a JSON null, so either one returns an error object
		// with code 1 and no database is opened.
		if (jsParams.isNull("dbName")) {
			JSONObject errorJson = new JSONObject();
			errorJson.put("message", "数据库名称不存在");
			errorJson.put("code", 1);
			// The error object is returned as a string, in the same place a successful result
			// string would be.
			return  JSUtil.wrapJsVar(errorJson.toString());
		}
		String dbName = jsParams.getString("dbName");
		// The helper is fetched on each call by dbName, and the whole parameter object is passed
		// on so the helper reads its other fields.
		CrpaSQLiteDBHelper sqlDBUtil = CrpaSQLiteDBHelper.getInstance(pWebview, dbName);

		String resultRet = sqlDBUtil.createDatabaseTable(jsParams);
		return JSUtil.wrapJsVar(resultRet);
	}


	/**
	 * 执行指定sql
	 * @param pWebview
	 * @param array
	 * @return
	 * @throws JSONException
	 */
	public String execSQL(IWebview pWebview, JSONArray array) throws JSONException {
		String params = array.optString(0);
		JSONObject jsParams = new JSONObject(params);
		if (jsParams.isNull("dbName")) {
			JSONObject errorJson = new JSONObject();
			errorJson.put("message", "数据库名称不存在");
			errorJson.put("code", 1);
			return  JSUtil.wrapJsVar(errorJson.toString());
		}
		String dbName = jsParams.getString("dbName");
		CrpaSQLiteDBHelper sqlDBUtil = CrpaSQLiteDBHelper.getInstance(pWebview, dbName);

		String resultRet = sqlDBUtil.execSQL(jsParams);
		// Same order as createDatabaseTable: parse, check dbName, fetch the helper, then return
		// its result string wrapped.
		return JSUtil.wrapJsVar(resultRet);
	}

	/**
	 * 执行查询sql
	 * @param pWebview
	 * @param array
	 * @throws JSONException
	 */
	public void selectSQL(IWebview pWebview, JSONArray array) throws JSONException {
		String params = array.optString(0);
		JSONObject jsParams = new JSONObject(params);
		if (jsParams.isNull("dbName")) {
			JSONObject errorJson = new JSONObject();
			errorJson.put("message", "数据库名称不存在");
			errorJson.put("code", 1);
			// Unlike the other two database calls, this error goes to the callback named by the
			// "callback" key with OK status; if that key is missing, JSONException is thrown.
			JSUtil.execCallback(pWebview, jsParams.getString("callback"), errorJson, JSUtil.OK, false);
			return;
		}
		String dbName = jsParams.getString("dbName");
		CrpaSQLiteDBHelper sqlDBUtil = CrpaSQLiteDBHelper.getInstance(pWebview, dbName);

		JSONObject resultRet = sqlDBUtil.selectSQL(jsParams);
		// The query result is a JSONObject sent through the callback, not returned to the caller.
		JSUtil.execCallback(pWebview, jsParams.getString("callback"), resultRet, JSUtil.OK, false);
	}

	/**
	 * 福卡支付
	 * @param pWebview
	 * @param array
	 * @throws JSONException
	 */
	public void openFUPay(IWebview pWebview,JSONArray array) throws JSONException{
		String params = array.optString(0);
		if(params == null) return;

		JSONObject jsParams = new JSONObject(params);

		CrpaFuiouPay fupay = CrpaFuiouPay.getInstance();
		// The parsed object goes, together with the webview, to the CrpaFuiouPay singleton.
		fupay.openFuiouPay(pWebview,jsParams);
	}





	/**
	 * 获取状态栏高度
	 * 
	 * @param activity
	 * @return
	 */
	private int getStatusBarHeight(Activity activity) {
		int statusBarHeight = 0;
		int resourceId = activity.getResources().getIdentifier(
				"status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			statusBarHeight = activity.getResources().getDimensionPixelSize(
					resourceId);
		}
		return statusBarHeight;
	}
}
