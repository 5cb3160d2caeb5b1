/*
 * Tests the permission flow that MainActivity and the plug-in share. A request shows a describing
 * banner, and a denial is recorded in shared preferences. The tests also cover the settings
 * dialog's denial tips and the states returned by checkPermission, checkNoticePermission and
 * getLocationPermission. Every request is answered with a denial through Page.answer, which hands
 * the result back the way Android does.
 */
package com.galvevio.crpa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.TextView;

import com.galvevio.crpa.CrpaHostExample.Page;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PermissionTest {
    private static final String CAMERA = Manifest.permission.CAMERA;
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private static final String LOCATION = Manifest.permission.ACCESS_COARSE_LOCATION;
    private static final String CONTACTS = Manifest.permission.READ_CONTACTS;
    /**
     * A fresh page per test. start also resets the app's singletons.
     */
    private Page page;

    @Before
    public void setUp() throws Exception {
        page = CrpaHostExample.start(false);
    }

    @After
    public void tearDown() {
        // SnackBarUtil is called statically, so its banner is hidden here to keep it out of the
        // next test.
        SnackBarUtil.hide();
    }

    private void request(String... permissions) {
        page.request(permissions);
    }

    /**
     * Always denies each listed permission.
     */
    private void answer(String... permissions) {
        page.answer(PackageManager.PERMISSION_DENIED, permissions);
    }

    private CharSequence banner(int id) {
        TextView view = page.activity.getWindow().getDecorView().findViewById(id);
        // Null once the banner has been removed from the decor view.
        return view == null ? null : view.getText();
    }

    @Test
    public void bannerShowsWhileTheRequestRunsAndTheAnswerIsRecorded() {
        request(CAMERA, STORAGE);
        assertEquals(CAMERA, shadowOf(page.activity).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(SnackBarUtil.isShown());
        assertEquals(page.activity.getString(R.string.PermissionCameraTitle), banner(R.id.bar_title));
        // With CAMERA listed first, the banner shows CAMERA's title and text.
        assertEquals(page.activity.getString(R.string.PermissionCameraText), banner(R.id.bar_tip));

        answer(CAMERA, STORAGE);
        assertFalse(SnackBarUtil.isShown());
        assertNull(banner(R.id.bar_title));
        // After the denial the banner is gone, CAMERA is stored as true in my_prefs, and
        // isAgainRequest reports both permissions as already asked.
        assertTrue(page.activity.getSharedPreferences("my_prefs", Context.MODE_PRIVATE).getBoolean(CAMERA, false));
        assertTrue(page.activity.isAgainRequest(CAMERA));
        assertTrue(page.activity.isAgainRequest(STORAGE));
    }

    @Test
    public void noBannerForAnUndescribedGrantedOrInFlightPermission() {
        // CONTACTS has no description, so no banner appears.
        request(CONTACTS);
        assertFalse(SnackBarUtil.isShown());
        answer(CONTACTS);
        shadowOf(page.activity).grantPermissions(CAMERA);
        // CAMERA is already granted, so no banner appears.
        request(CAMERA);
        assertFalse(SnackBarUtil.isShown());
        answer(CAMERA);

        request(LOCATION);
        assertTrue(SnackBarUtil.isShown());
        SnackBarUtil.hide();
        // LOCATION is still in flight, so a repeat request shows no banner. After the answer, a
        // new request shows it again.
        request(LOCATION);
        assertFalse(SnackBarUtil.isShown());
        answer(LOCATION);
        request(LOCATION);
        assertTrue(SnackBarUtil.isShown());
    }

    @Test
    public void settingsDialogShowsTheDenialTipsOfADescribedPermissionOnly() throws Exception {
        page.call("openSystemPermissionSet", "[\"\", [\"" + CONTACTS + "\"]]");
        // CONTACTS has no denial tips, so no settings screen starts.
        assertNull(shadowOf(page.activity).getNextStartedActivityForResult());

        page.call("openSystemPermissionSet", "[\"\", [\"" + CAMERA + "\"]]");
        Intent intent = shadowOf(page.activity).getNextStartedActivityForResult().intent;
        // For CAMERA, a settings screen starts. Its dialog uses the app name as the title and
        // CAMERA's denial tips as the message.
        Dialog dialog = CrpaHostExample.openSettingsDialog(intent);
        assertEquals(page.activity.getString(R.string.PermissionCameraDenialTips),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals(page.activity.getString(R.string.app_name),
                ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
    }

    @Test
    public void checkPermissionAnswersFromTheAppsState() throws Exception {
        String args = "[[\"" + CAMERA + "\"]]";
        // The state depends on history. It is undetermined before any request, and denied while a
        // rationale is due. After a denial with no rationale due, it is permanentdenied, and it
        // becomes authorized once granted.
        assertEquals("\"undetermined\"", page.call("checkPermission", args));
        shadowOf(page.activity.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, true);
        assertEquals("\"denied\"", page.call("checkPermission", args));
        shadowOf(page.activity.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, false);
        request(CAMERA);
        answer(CAMERA);
        assertEquals("\"permanentdenied\"", page.call("checkPermission", args));
        shadowOf(page.activity).grantPermissions(CAMERA);
        assertEquals("\"authorized\"", page.call("checkPermission", args));
    }

    @Test
    public void notificationAndLocationChecks() throws Exception {
        assertEquals(true, page.call("checkNoticePermission", "[]"));
        shadowOf(page.activity.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        // checkNoticePermission follows whether the NotificationManager has notifications enabled.
        assertEquals(false, page.call("checkNoticePermission", "[]"));

        assertEquals(false, page.call("getLocationPermission", "[]"));
        // getLocationPermission turns true once ACCESS_FINE_LOCATION is granted.
        shadowOf(page.activity).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertEquals(true, page.call("getLocationPermission", "[]"));
    }
}
