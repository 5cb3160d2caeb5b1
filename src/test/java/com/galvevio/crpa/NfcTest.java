package com.galvevio.crpa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.nfc.NfcAdapter;
import android.nfc.Tag;

import com.fm.rfidverify.VerifyCallback;
import com.galvevio.crpa.CrpaHostExample.Page;
import com.galvevio.crpa.plugin.CrpaNfc;

import io.dcloud.common.util.JSUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNfcAdapter;

import standin.nfc.ShadowNfcV;

@RunWith(RobolectricTestRunner.class)
public class NfcTest {
    private static final String UID = "E0040150A1B2C3D4";
    /**
     * The message the plug-in reports when it has no connected tag.
     */
    private static final String NO_TAG = "标签tag连接失败,请将标签重新靠近设备重试";
    /**
     * Kept so that a test can inspect the memory of the tag that pageWithTag tapped.
     */
    private Tag tag;

    /** A page on a device with NFC switched on, and a tag tapped after getCardTagUID. */
    private Page pageWithTag() throws Exception {
        Page page = CrpaHostExample.start(true);
        // The tap must come after this call: getCardTagUID puts the adapter in reader mode, and
        // the discovered tag is answered on callback cb1.
        page.call("getCardTagUID", "[\"cb1\"]");
        tag = page.tap(UID);
        return page;
    }

    @Test
    public void supportAndSwitchFollowTheDevice() throws Exception {
        Page page = CrpaHostExample.start(true);
        // isSupportNfc answers with a two-element array: "1" or "0", then a message.
        assertEquals("[\"1\",\"此机型和系统支持NFC功能!\"]", page.call("isSupportNfc", "[]"));
        assertEquals("\"1\"", page.call("isNfcEnabled", "[]"));
        // isNfcEnabled follows the adapter's live state, so switching it off here changes the next
        // answer.
        shadowOf(NfcAdapter.getDefaultAdapter(page.activity)).setEnabled(false);
        assertEquals("\"0\"", page.call("isNfcEnabled", "[]"));
    }

    @Test
    public void noNfcOnTheDevice() throws Exception {
        // Without the NFC feature, both queries answer "0".
        Page page = CrpaHostExample.start(false);
        assertEquals("[\"0\",\"当前该机型不支持NFC功能!\"]", page.call("isSupportNfc", "[]"));
        assertEquals("\"0\"", page.call("isNfcEnabled", "[]"));
    }

    @Test
    public void readerModeCallsBackTheTappedUidUntilClosed() throws Exception {
        Page page = pageWithTag();
        ShadowNfcAdapter adapter = shadowOf(NfcAdapter.getDefaultAdapter(page.activity));
        assertArrayEquals(new Object[]{"cb1", JSUtil.OK, UID}, page.last());
        assertTrue(adapter.isInReaderMode());
        // Reader mode stays on after the UID callback until closeNfcAdapter turns it off.
        page.call("closeNfcAdapter", "[]");
        assertFalse(adapter.isInReaderMode());
    }

    @Test
    public void writtenTextReadsBack() throws Exception {
        Page page = pageWithTag();
        page.call("writeDataToNfc", "[\"cb2\",\"hello world\"]");
        assertArrayEquals(new Object[]{"cb2", JSUtil.OK, "NFC数据写入成功：hello world"}, page.last());
        page.call("readCardNfcData", "[\"cb3\"]");
        assertArrayEquals(new Object[]{"cb3", JSUtil.OK, "hello world"}, page.last());

        // Non-ASCII text has to round-trip too, so the encoding must survive a read-back.
        page.call("writeDataToNfc", "[\"cb2\",\"二号瓶 No.2\"]");
        assertArrayEquals(new Object[]{"cb2", JSUtil.OK, "NFC数据写入成功：二号瓶 No.2"}, page.last());
        page.call("readCardNfcData", "[\"cb3\"]");
        assertArrayEquals(new Object[]{"cb3", JSUtil.OK, "二号瓶 No.2"}, page.last());
    }

    @Test
    public void authDataWithAndWithoutTheCustomerCheck() throws Exception {
        Page page = pageWithTag();
        page.call("writeDataToNfc", "[\"cb2\",\"hi\"]");

        // The arguments are the callback id, a hex key of four bytes and a flag. With flag "1",
        // the second element of the answer is null.
        page.call("getCardAuthData", "[\"cb4\",\"01020304\",\"1\"]");
        assertEquals(JSUtil.OK, page.last()[1]);
        JSONArray checked = (JSONArray) page.last()[2];
        assertEquals(16, checked.getString(0).length());
        assertTrue(checked.isNull(1));
        assertEquals("hi", checked.getString(2));

        page.call("getCardAuthData", "[\"cb5\",\"01020304\",\"0\"]");
        assertEquals(JSUtil.OK, page.last()[1]);
        JSONArray puf = (JSONArray) page.last()[2];
        assertEquals(checked.getString(0), puf.getString(0));
        // With flag "0", the second element is hex for HELP_BLOCKS blocks of BLOCK_SIZE bytes
        // each, with two characters per byte. The first and third elements match the "1" case.
        assertEquals(ShadowNfcV.HELP_BLOCKS * ShadowNfcV.BLOCK_SIZE * 2, puf.getString(1).length());
        assertEquals("hi", puf.getString(2));

        // A two-byte key is rejected with error 107.
        page.call("getCardAuthData", "[\"cb6\",\"0102\",\"1\"]");
        assertArrayEquals(new Object[]{"cb6", JSUtil.ERROR, "107： 未知错误"}, page.last());
    }

    @Test
    public void errorsReachThePage() throws Exception {
        Page page = CrpaHostExample.start(true);
        // Nothing has been tapped yet, so the write fails with the no-tag message.
        page.call("writeDataToNfc", "[\"cb2\",\"hi\"]");
        assertArrayEquals(new Object[]{"cb2", JSUtil.ERROR, NO_TAG}, page.last());

        page.call("getCardTagUID", "[\"cb1\"]");
        // The tag is removed right after it is found. The write then fails with code 104, and the
        // auth call puts 104 in front of the no-tag message.
        ShadowNfcV.remove(page.tap(UID));
        page.call("writeDataToNfc", "[\"cb2\",\"hi\"]");
        assertArrayEquals(new Object[]{"cb2", JSUtil.ERROR, "数据写入失败：104"}, page.last());
        page.call("getCardAuthData", "[\"cb4\",\"01020304\",\"0\"]");
        assertArrayEquals(new Object[]{"cb4", JSUtil.ERROR, "104： " + NO_TAG}, page.last());
    }

    @Test
    public void openBottleCheckMarksAndLocksBlock27() throws Exception {
        Page page = pageWithTag();
        List<Integer> codes = new ArrayList<>();
        VerifyCallback callback = new VerifyCallback() {
            @Override
            public void onSuccess(String verify1, String verify2) {
            }

            @Override
            public void onResultCode(int resultCode) {
                codes.add(resultCode);
            }
        };
        // Called directly on the plug-in's singleton. Result codes arrive through onResultCode and
        // are collected in order.
        CrpaNfc.getInstance().checkCardStatus(callback);
        // The first check writes AAAAAAAA into block 27 and locks that block.
        assertEquals("AAAAAAAA", HexFormat.of().withUpperCase().formatHex(ShadowNfcV.memory(tag).blocks[27]));
        assertTrue(ShadowNfcV.memory(tag).locked[27]);
        // A second check on the already-marked tag reports 105 again.
        CrpaNfc.getInstance().checkCardStatus(callback);

        // A fresh tag with that bit set in icReference makes the check report 106, which gives
        // 105, 105, 106 overall.
        ShadowNfcV.memory(page.tap("E004015000000001")).icReference |= 0x20;
        CrpaNfc.getInstance().checkCardStatus(callback);
        assertEquals(Arrays.asList(105, 105, 106), codes);
    }
}
