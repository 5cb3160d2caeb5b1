/*
 * Tests three kinds of page action. openFUPay checks for an installed package before it reaches
 * its service. openWXApplet reaches the app through the SDK's content provider. Two actions change
 * the window: one sets the navigation bar colour, the other greys out the app. Packages are faked
 * with installPackage, and the provider with a cursor that records its query.
 */
package com.galvevio.crpa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;

import com.galvevio.crpa.CrpaHostExample.Page;

import io.dcloud.common.util.JSUtil;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PayWxWindowTest {
    /**
     * One order object whose callback id is pay1. Its fields go to openFUPay as the page would
     * send them.
     */
    private static final String ORDER = "[{\"channel\":\"14\",\"callback\":\"pay1\",\"mchntCd\":\"0001\",\"orderDate\":\"20261217\","
            + "\"orderAmt\":\"1250\",\"orderId\":\"A100\",\"pageNotifyUrl\":\"\",\"backNotifyUrl\":\"\",\"goodsName\":\"酒\","
            + "\"goodsDetail\":\"\",\"orderTmStart\":\"\",\"orderTmEnd\":\"\",\"order_token\":\"t\",\"rem1\":\"\",\"rem2\":\"\",\"rem3\":\"\"}]";

    /**
     * A signature of null leaves signatures unset, which is enough for a check that only looks at
     * whether the package exists.
     */
    private static void install(Page page, String packageName, Signature signature) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.signatures = signature == null ? null : new Signature[]{signature};
        shadowOf(page.activity.getPackageManager()).installPackage(info);
    }

    @Test
    public void payNeedsTheBankAppAndReportsTheServicesAnswer() throws Exception {
        Page page = CrpaHostExample.start(false);
        // com.icbc is not installed yet, so the error callback carries code -10000.
        page.call("openFUPay", ORDER);
        assertEquals("pay1", page.last()[0]);
        assertEquals(JSUtil.ERROR, page.last()[1]);
        assertEquals(-10000, ((JSONObject) page.last()[2]).getInt("code"));

        install(page, "com.icbc", null);
        // With the package installed, the call reaches its service. The answer comes back as an
        // error with isSuc false and code "-1".
        page.call("openFUPay", ORDER);
        assertEquals(JSUtil.ERROR, page.last()[1]);
        JSONObject result = (JSONObject) page.last()[2];
        assertFalse(result.getBoolean("isSuc"));
        assertEquals("-1", result.getString("code"));
    }

    @Test
    public void miniProgramLaunchReachesWeChat() throws Exception {
        Page page = CrpaHostExample.start(false);
        // The package is signed with the signature the SDK itself compares against, read by
        // reflection, so the SDK's app check passes.
        install(page, "com.tencent.mm", new Signature(
                (String) ReflectionHelpers.getStaticField(
                Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm"), "WX_APP_SIGNATURE")));
        String[][] asked = new String[1][];
        // Any query on this URI returns the cursor, and setQuery records the selection arguments
        // the SDK sends.
        shadowOf(page.activity.getContentResolver()).setCursor(
                Uri.parse("content://com.tencent.mm.sdk.comm.provider/launchWXMiniprogram"), new BaseCursor() {
                    @Override
                    public void setQuery(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
                        asked[0] = selectionArgs;
                    }

                    @Override
                    public void close() {
                    }
                });
        // The numeric fourth argument arrives in the query as the string "2".
        page.call("openWXApplet", "[\"wx123\",\"gh_abc\",\"pages/index\",2]");
        // Only the first four arguments are compared, so further ones the SDK adds do not matter.
        assertArrayEquals(new String[]{"wx123", "gh_abc", "pages/index", "2"}, Arrays.copyOf(asked[0], 4));
    }

    @Test
    public void windowHelpersColourAndGreyTheWindow() throws Exception {
        Page page = CrpaHostExample.start(false);
        page.call("setNavigationBarColor", "[\"#FF8A00\"]");
        assertEquals(Color.parseColor("#FF8A00"), page.activity.getWindow().getNavigationBarColor());
        page.call("setAppGrayscale", "[]");
        // Greying out the window is observed as the decor view switching to a hardware layer.
        assertEquals(View.LAYER_TYPE_HARDWARE, page.activity.getWindow().getDecorView().getLayerType());
    }
}
