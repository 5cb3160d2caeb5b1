/*
 * Checks the top notification shown by displayNotification. Its text and top gravity come from the
 * parameters, and a tap closes it and calls back. A second notification waits until the first has
 * closed on its own timer. It reads the shown PopupWindow through
 * CrpaHostExample.shownNotification.
 */
package com.galvevio.crpa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.galvevio.crpa.CrpaHostExample.Page;

import io.dcloud.common.util.JSUtil;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    /**
     * FIRST sets every text field and a callback id. SECOND has no time and no callback, so it can
     * never call back.
     */
    private static final String FIRST = "[{\"title\":\"订单\",\"content\":\"已发货\",\"time\":\"10:00\",\"callback\":\"cb1\"}]";
    private static final String SECOND = "[{\"title\":\"消息\",\"content\":\"新消息\"}]";

    private static CharSequence text(PopupWindow popup, int id) {
        return ((TextView) popup.getContentView().findViewById(id)).getText();
    }

    @Test
    public void notificationShowsAtTheTopAndATapClosesItAndCallsBack() throws Exception {
        Page page = CrpaHostExample.start(false);
        page.call("displayNotification", FIRST);
        PopupWindow popup = CrpaHostExample.shownNotification();
        assertEquals("订单", text(popup, R.id.popup_title));
        assertEquals("已发货", text(popup, R.id.popup_content));
        assertEquals("10:00", text(popup, R.id.popup_time));
        // Masking with VERTICAL_GRAVITY_MASK isolates the TOP bit from whatever horizontal gravity
        // was also set.
        assertEquals(Gravity.TOP, ((WindowManager.LayoutParams) popup.getContentView().getRootView().getLayoutParams()).gravity
                & Gravity.VERTICAL_GRAVITY_MASK);

        // The click closes the window and sends cb1 an OK status with the whole parameter object.
        popup.getContentView().findViewById(R.id.ll_container).performClick();
        assertNull(CrpaHostExample.shownNotification());
        assertEquals("cb1", page.last()[0]);
        assertEquals(JSUtil.OK, page.last()[1]);
        assertEquals("已发货", ((JSONObject) page.last()[2]).getString("content"));
    }

    @Test
    public void aSecondNotificationWaitsForTheFirstToClose() throws Exception {
        Page page = CrpaHostExample.start(false);
        page.call("displayNotification", FIRST);
        PopupWindow first = CrpaHostExample.shownNotification();
        page.call("displayNotification", SECOND);
        // While FIRST is showing, the second call leaves it in place rather than replacing it.
        assertSame(first, CrpaHostExample.shownNotification());

        // Three seconds is MPopupWindow's display time, so FIRST closes and SECOND takes its
        // place.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        PopupWindow second = CrpaHostExample.shownNotification();
        assertNotSame(first, second);
        assertEquals("消息", text(second, R.id.popup_title));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(CrpaHostExample.shownNotification());
        // No callbacks are expected: nothing was tapped, and SECOND names no callback.
        assertEquals(0, page.callbacks.size());
    }
}
