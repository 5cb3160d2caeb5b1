/*
 * Hosts the app's entry activity and shows a top banner explaining a permission whenever a runtime
 * permission request passes through ActivityCompat. onCreate registers the activity as the compat
 * delegate and fills mPermissionsListData with a title, text and denial tip for each described
 * permission. requestPermissions reads that map, shows the banner for the first described
 * permission and records it in mCurRequestCode and mCurPermissionName. Every path returns false,
 * so the system dialog still appears. When the result arrives, onRequestPermissionsResult hides
 * the banner, stores a "requested" flag per described permission in the "my_prefs" preferences,
 * and clears the pending state; isAgainRequest reads those flags back.
 */
package com.galvevio.crpa;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.alibaba.fastjson.JSONObject;
import com.google.android.material.snackbar.Snackbar;

import io.dcloud.PandoraEntryActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

public class MainActivity extends PandoraEntryActivity implements ActivityCompat.OnRequestPermissionsResultCallback,
        ActivityCompat.PermissionCompatDelegate, EasyPermissions.PermissionCallbacks, EasyPermissions.RationaleCallbacks {

    private final String TAG = "MainActivity";
    /**
     * Zero means no request is pending, so a request made with code 0 is never treated as pending
     * by requestPermissions.
     */
    private int mCurRequestCode = 0;
    private String mCurPermissionName = "";
    /**
     * Keyed by manifest permission name; each value holds the keys descTitle, descText and
     * denialTips. It is filled once in onCreate and only read afterwards.
     */
    private final Map<String, JSONObject> mPermissionsListData = new HashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //系统底部导航条颜色
        Window window = getWindow();
        window.setNavigationBarColor(Color.parseColor("#1184FF"));

        //注册版本兼容类点击事件
        ActivityCompat.setPermissionCompatDelegate(this);

        // Must run in onCreate, before any request reaches the delegate, or requestPermissions
        // finds no entry and shows no banner.
        onInitPermissions();
    }

    /**
     * 初始化权限请求描述列表
     */
    private void onInitPermissions() {
        //照相
        JSONObject cameraPermissionsJson = new JSONObject();
        cameraPermissionsJson.put("descTitle", getString(R.string.PermissionCameraTitle));
        cameraPermissionsJson.put("descText", getString(R.string.PermissionCameraText));
        cameraPermissionsJson.put("denialTips", getString(R.string.PermissionCameraDenialTips));
        mPermissionsListData.put(Manifest.permission.CAMERA, cameraPermissionsJson);
        //存储卡
        JSONObject externalFilePermissionsJson = new JSONObject();
        externalFilePermissionsJson.put("descTitle", getString(R.string.PermissionExternalTitle));
        externalFilePermissionsJson.put("descText", getString(R.string.PermissionExternalText));
        externalFilePermissionsJson.put("denialTips", getString(R.string.PermissionExternalDenialTips));
        // Storage is described only under WRITE_EXTERNAL_STORAGE, so a request that names only the
        // read permission gets no banner.
        mPermissionsListData.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, externalFilePermissionsJson);
        //获取位置
        JSONObject locationPermissionsJson = new JSONObject();
        locationPermissionsJson.put("descTitle", getString(R.string.PermissionLocationTitle));
        locationPermissionsJson.put("descText", getString(R.string.PermissionLocationText));
        locationPermissionsJson.put("denialTips", getString(R.string.PermissionLocationDenialTips));
        // Location is described only under coarse location; a request listing fine location first
        // still gets this banner if coarse location comes later in the same array.
        mPermissionsListData.put(Manifest.permission.ACCESS_COARSE_LOCATION, locationPermissionsJson);
        //拨打电话
        JSONObject telPermissionsJson = new JSONObject();
        telPermissionsJson.put("descTitle", getString(R.string.PermissionPhoneTitle));
        telPermissionsJson.put("descText", getString(R.string.PermissionPhoneText));
        telPermissionsJson.put("denialTips", getString(R.string.PermissionPhoneDenialTips));
        mPermissionsListData.put(Manifest.permission.CALL_PHONE, telPermissionsJson);
    }

    /**
     * 请求权限结果回调
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes the result to EasyPermissions, which in turn calls onPermissionsGranted or
        // onPermissionsDenied on this activity.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
        //关闭权限请求提示说明弹出层
        hideSnackbar();
        //记录请求过是否
        for (String permissionsName : permissions) {
            // Only permissions that have a description entry are flagged, and each is stored as
            // true whether it was granted or denied.
            JSONObject permissionsJson = mPermissionsListData.get(permissionsName);
            if (permissionsJson != null) {
                //存储请求过权限
                SharedPreferences sharedPreferences = getSharedPreferences("my_prefs", MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean(permissionsName, true);
                editor.apply();
            }
        }
        // Clearing the pending state lets the next request for the same permission show its banner
        // again.
        mCurRequestCode = 0;
        mCurPermissionName = "";
    }

    @Override
    public void onRationaleAccepted(int requestCode) {

    }

    @Override
    public void onRationaleDenied(int requestCode) {

    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {

    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        // Only logs how many permissions were denied; nothing else reacts to a denial here.
        Log.d(TAG, "onPermissionsDenied:" + requestCode + ":" + perms.size());
    }

    /**
     * 设置页面返回用户操作回调
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Returning from the settings screen opened by AppSettingsDialog only logs; resultCode and
        // data are not read.
        if (requestCode == AppSettingsDialog.DEFAULT_SETTINGS_REQ_CODE) {
            //从设置页面中返回
            Log.d(TAG, "onActivityResult:" + requestCode);
        }
    }

    /**
     * 版本兼容处理请求权限
     */
    @Override
    public boolean requestPermissions(Activity activity, @NonNull String[] permissions, int requestCode) {
        // A request whose first permission matches the one already pending shows no second banner.
        if (mCurRequestCode > 0 && Objects.equals(permissions[0], mCurPermissionName)) {
            //点击权限描述对话还弹出系统权限请求框
            return false;
        } else if (EasyPermissions.hasPermissions(getContext(), permissions)) {
            //点击权限描述对话还弹出系统权限请求框
            return false;
        }
        // Only the first permission in the array that has a description entry gets a banner; if
        // none has one, nothing is recorded.
        for (String permissionsName : permissions) {
            JSONObject permissionsJson = mPermissionsListData.get(permissionsName);
            if (permissionsJson == null) {
                continue;
            }
            mCurRequestCode = requestCode;
            mCurPermissionName = permissionsName;
            //先显示权限描述对话框，再点击权限描述对话框显示系统权限请求窗口
            if (!SnackBarUtil.isShown()) {
                // The banner stays until hideSnackbar runs when the result arrives.
                showSnackbar(permissionsJson.getString("descTitle"), permissionsJson.getString("descText"), Snackbar.LENGTH_INDEFINITE);
            }
            // Returning false here, as on every other path, lets ActivityCompat go on and show the
            // system permission dialog beneath the banner.
            return false;
        }
        return false;
    }

    /**
     * 打开应用设置页面
     */
    public void startInstallPermissionSettingActivity(String permissionName, String permissionDesc) {
        // For a permission with no description entry, no dialog is shown. Otherwise the dialog is
        // titled with the app name and shows the denial tip.
        JSONObject permissionsJson = mPermissionsListData.get(permissionName);
        if (permissionsJson != null) {
            new AppSettingsDialog.Builder(this)
                    .setTitle(getString(R.string.app_name))
                    .setRationale(permissionsJson.getString("denialTips"))
                    .build()
                    .show();
        }
    }

    /**
     * 查询指定权限是否请求过
     */
    public final boolean isAgainRequest(String permissionName) {
        // Reads the same file and key that onRequestPermissionsResult writes, so the result is
        // false for any permission never flagged there.
        SharedPreferences sharedPreferences = getSharedPreferences("my_prefs", MODE_PRIVATE);
        return sharedPreferences.getBoolean(permissionName, false);
    }

    /**
     * 显示权限请求提示说明弹出层
     */
    public final void showSnackbar(String title, String tip, int duration) {
        // The decor view's root is used as the anchor view for the banner.
        View rootView = getWindow().getDecorView().getRootView();
        SnackBarUtil.show(this, rootView, title, tip, duration);
    }

    /**
     * 关闭权限请求提示说明弹出层
     */
    public final void hideSnackbar() {
        SnackBarUtil.hide();
    }

    /**
     * This is the PermissionCompatDelegate overload; returning false leaves the activity result to
     * the normal delivery path.
     */
    @Override
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        return false;
    }
}
