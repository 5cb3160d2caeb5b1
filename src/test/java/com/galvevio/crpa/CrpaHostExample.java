package com.galvevio.crpa;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Looper;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.galvevio.crpa.plugin.CrpaNfc;
import com.galvevio.crpa.sqlite.CrpaSQLiteDBHelper;
import com.galvevio.crpa.topPopupWindow.CTopToastManager;

import io.dcloud.common.DHInterface.AbsMgr;
import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.StandardFeature;
import io.dcloud.common.util.JSUtil;

import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import standin.nfc.ShadowNfcV;

/**
 * The start, doing the hybrid runtime's part and no more: Robolectric launches MainActivity on a
 * device with NFC switched on, the plug-in registered as PGPluginCrpa in assets/data/dcloud_properties.xml
 * is loaded and initialised, then each line of the file given with -Dcalls=FILE is run: an action
 * and a JSON array of arguments, called as the runtime calls it, or "tap UIDHEX", a stand-in tag
 * brought to the reader, or "request PERMISSION…", the page asking for permissions that the user
 * then denies. It prints each answer, each callback, the permission banner, the settings dialog
 * and each top notification shown.
 * Run: mvn test -Dtest=CrpaHostExample -Dcalls=calls.txt
 */
@RunWith(RobolectricTestRunner.class)
public class CrpaHostExample {
    public static final String PLUGIN = "PGPluginCrpa";

    /** The page on MainActivity: it records each callback the plug-in sends it. */
    public static class Page implements IWebview {
        public final MainActivity activity;
        public final StandardFeature plugin;
        public final List<Object[]> callbacks = new ArrayList<>();
        private boolean print;

        Page(MainActivity activity, StandardFeature plugin) {
            this.activity = activity;
            this.plugin = plugin;
        }

        @Override
        public Context getContext() {
            return activity;
        }

        @Override
        public Activity getActivity() {
            return activity;
        }

        @Override
        public void onCallback(String callbackId, int status, Object message, boolean keepCallback) {
            callbacks.add(new Object[]{callbackId, status, message});
            if (print) {
                System.out.println("callback " + callbackId + (status == JSUtil.OK ? " OK " : " ERROR ") + message);
            }
        }

        /** The last callback's id, status and message. */
        public Object[] last() {
            return callbacks.get(callbacks.size() - 1);
        }

        /** Calls the plug-in's action with a JSON array of arguments, as the runtime does. */
        public Object call(String action, String args) throws Exception {
            Object answer;
            try {
                answer = plugin.getClass().getMethod(action, IWebview.class, JSONArray.class)
                        .invoke(plugin, this, new JSONArray(args));
            } catch (InvocationTargetException e) {
                throw (Exception) e.getCause();
            }
            shadowOf(Looper.getMainLooper()).idle();
            return answer;
        }

        /** The page asks for permissions, as its code does through ActivityCompat. */
        public void request(String... permissions) {
            ActivityCompat.requestPermissions(activity, permissions, 1);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }

        /** The system's answer, the same for each permission of the request in flight, as Android hands it in. */
        public void answer(int result, String... permissions) {
            int[] results = new int[permissions.length];
            Arrays.fill(results, result);
            // The system takes the request screen that Activity.requestPermissions started.
            shadowOf(activity).getNextStartedActivityForResult();
            Intent data = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
            shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:",
                    shadowOf(activity).getLastRequestedPermission().requestCode, Activity.RESULT_OK, data);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }

        /** Brings a new stand-in tag with this UID to the reader. */
        public Tag tap(String uidHex) {
            Tag tag = ShadowNfcV.present(uidHex);
            shadowOf(NfcAdapter.getDefaultAdapter(activity)).dispatchTagDiscovered(tag);
            return tag;
        }
    }

    /** Launches MainActivity (on a device with NFC on, if nfc) and loads the plug-in by its registered name. */
    public static Page start(boolean nfc) throws Exception {
        // The app's singletons start anew, as in a new process.
        ReflectionHelpers.setStaticField(CrpaNfc.class, "mCrpaNfc", null);
        ReflectionHelpers.setStaticField(CTopToastManager.class, "mToastManager", null);
        ReflectionHelpers.setStaticField(CrpaSQLiteDBHelper.class, "mHelper", null);
        SnackBarUtil.hide();
        Context app = RuntimeEnvironment.getApplication();
        if (nfc) {
            shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
            shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        NodeList features = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(activity.getAssets().open("data/dcloud_properties.xml")).getElementsByTagName("feature");
        for (int i = 0; i < features.getLength(); i++) {
            Element feature = (Element) features.item(i);
            if (PLUGIN.equals(feature.getAttribute("name"))) {
                StandardFeature plugin = (StandardFeature) Class.forName(feature.getAttribute("value"))
                        .getDeclaredConstructor().newInstance();
                plugin.init(new AbsMgr(activity), PLUGIN);
                return new Page(activity, plugin);
            }
        }
        throw new IllegalStateException(PLUGIN + " is not registered");
    }

    /** The top notification on show, or null. */
    public static PopupWindow shownNotification() {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return popup != null && popup.isShowing() ? popup : null;
    }

    /** Starts the screen that EasyPermissions' settings intent names, and returns the dialog it shows. */
    @SuppressWarnings("unchecked")
    public static Dialog openSettingsDialog(Intent intent) throws ClassNotFoundException {
        Robolectric.buildActivity((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup();
        return ShadowDialog.getLatestDialog();
    }

    private PopupWindow printed;

    private void printNotification() {
        PopupWindow popup = shownNotification();
        if (popup != null && popup != printed) {
            printed = popup;
            System.out.println("notification " + text(popup, R.id.popup_title) + ": " + text(popup, R.id.popup_content));
        }
    }

    private static CharSequence text(PopupWindow popup, int id) {
        return text(popup.getContentView().findViewById(id));
    }

    private static CharSequence text(View view) {
        return view == null ? null : ((TextView) view).getText();
    }

    /** "request PERMISSION…": the page asks for permissions, the banner shows, and the user denies them. */
    private static void request(Page page, String... permissions) {
        page.request(permissions);
        View decor = page.activity.getWindow().getDecorView();
        System.out.println("banner " + text(decor.findViewById(R.id.bar_title)) + ": " + text(decor.findViewById(R.id.bar_tip)));
        page.answer(PackageManager.PERMISSION_DENIED, permissions);
        System.out.println("answered: denied, banner " + (decor.findViewById(R.id.bar_title) == null ? "gone" : "still shown"));
    }

    @Test
    public void run() throws Exception {
        Page page = start(true);
        page.print = true;
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            String[] parts = line.trim().split("\\s+", 2);
            if (parts[0].isEmpty() || parts[0].startsWith("#")) {
                continue;
            }
            System.out.println("> " + line.trim());
            try {
                if (parts[0].equals("tap")) {
                    page.tap(parts[1]);
                    shadowOf(Looper.getMainLooper()).idle();
                } else if (parts[0].equals("request")) {
                    request(page, parts[1].split("\\s+"));
                } else {
                    System.out.println("returns " + page.call(parts[0], parts.length > 1 ? parts[1] : "[]"));
                    ShadowActivity.IntentForResult started = shadowOf(page.activity).getNextStartedActivityForResult();
                    if (started != null) {
                        Dialog dialog = openSettingsDialog(started.intent);
                        System.out.println("dialog " + text(dialog.findViewById(androidx.appcompat.R.id.alertTitle))
                                + ": " + text(dialog.findViewById(android.R.id.message)));
                    }
                }
            } catch (Exception e) {
                System.out.println("error " + e);
            }
            printNotification();
        }
        // Shown notifications close by themselves, and the queued ones show in turn.
        while (shownNotification() != null) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            printNotification();
        }
    }
}
