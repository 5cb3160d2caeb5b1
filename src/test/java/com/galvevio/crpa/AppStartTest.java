/*
 * Starts the app under Robolectric and checks two things. MainActivity is the launcher, loads the
 * registered plug-in and sets up its window. The WeChat callback activity is exported and stays
 * open once it has started.
 */
package com.galvevio.crpa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.graphics.Color;

import androidx.core.app.ActivityCompat;

import com.galvevio.crpa.CrpaHostExample.Page;
import com.galvevio.crpa.wxapi.WXEntryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void launcherStartsMainActivityAndLoadsThePlugin() throws Exception {
        // Looks up the launch intent from the package manager, so the test checks the manifest's
        // launcher entry and not just a class that happens to exist.
        assertEquals(MainActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(BuildConfig.APPLICATION_ID).getComponent().getClassName());
        // Started without NFC, because this test only needs the plug-in to load.
        Page page = CrpaHostExample.start(false);
        assertEquals(Color.parseColor("#1184FF"), page.activity.getWindow().getNavigationBarColor());
        // MainActivity registers itself as ActivityCompat's permission delegate, which is how
        // permission requests reach its own handling.
        assertSame(page.activity, ActivityCompat.getPermissionCompatDelegate());
        // The plug-in returns a JSON-encoded string, hence the embedded quotes.
        assertEquals("\"crpa\"", page.call("getPlatformType", "[]"));
    }

    @Test
    public void weChatCallbackScreenIsDeclaredAndStarts() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(
                new ComponentName(BuildConfig.APPLICATION_ID, WXEntryActivity.class.getName()), 0).exported);
        assertFalse(Robolectric.buildActivity(WXEntryActivity.class).setup().get().isFinishing());
    }
}
