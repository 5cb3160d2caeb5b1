/*
 * Uses Android NFC reader mode to capture an ISO 15693 (NfcV) tag, then runs read, write, lock and
 * authentication sequences on it through NfcRfidIso15693. initNFC must run first, because its
 * reader callback stores the discovered tag in mTag and notifies the TagInterface listener. Every
 * later call (UID, help data, authentication, card status) then acts on that stored tag. Results
 * come back through VerifyCallback as hex strings or numeric codes. In those codes, 100 is
 * success, 102 a null tag, 103 a tag without NfcV, 104 an I/O failure and 107 any other exception.
 */
package com.fm.rfidverify;

import android.app.Activity;
import android.content.Context;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.nfc.Tag;

public class CFmRfidVerify {
    private NfcAdapter mNfcAdapter;
    private Context mContext;
    private Tag mTag;
    private TagInterface tagInterface;

    /**
     * Returns null until initNFC has called hasNfc.
     */
    public NfcAdapter getmNfcAdapter() {
        return mNfcAdapter;
    }

    /**
     * 监听
     */
    public void setTagInterface(TagInterface tagInterface) {
        this.tagInterface = tagInterface;
    }

    public interface TagInterface{
        void success(Tag tag);
    }

    public String getVersionCode(){
        return "4.0.0";
    }

    public void initNFC(Context mContext) {
        this.mContext = mContext;
        if (hasNfc(mContext)) {
            // The Context is cast to Activity, so any other Context throws ClassCastException.
            // Reader mode is limited to NFC-V tags and skips the NDEF check.
            mNfcAdapter.enableReaderMode((Activity) mContext, new NfcAdapter.ReaderCallback() {
                @Override
                public void onTagDiscovered(Tag tag) {
                    // Each discovery replaces the tag that every later call uses.
                    mTag = tag;

                    if (tagInterface != null)
                        tagInterface.success(tag);
                }
            }, NfcAdapter.FLAG_READER_NFC_V | NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK, null);
        }
    }
    /**
     * 判断手机是否有NFC功能且已开启
     */
    private boolean hasNfc(Context context) {
        if (context != null) {
            NfcManager nfcmanager = (NfcManager) context.getSystemService(Context.NFC_SERVICE);
            // The adapter is stored as a side effect even when NFC is switched off.
            mNfcAdapter = nfcmanager.getDefaultAdapter();
            if (mNfcAdapter != null && mNfcAdapter.isEnabled()) {
                return true;
            }
        }
        return false;
    }

    /**
     * 获取 ISO15693 UID字符串
     */
    public String getStringUid() {

        if (mTag != null) {
            byte[] uid = mTag.getId();
            return ArrayUtils.byte2hex(uid);
        }
        // An empty string is returned when no tag has been discovered yet.
        return "";
    }
    private String[] getHelpData(byte[] challenge){
        StringBuffer buffer = new StringBuffer();
        // The byte counter steps through 0, 2, ..., 12, so seven one-block reads are made, each
        // with the same challenge.
        for (byte i = 0; i< 14; i=(byte)(i+2)){
            String[] respond = ArrayUtils.splitResult(NfcRfidIso15693.getHelpData(mTag,i,(byte) 0x01,challenge));
            if(String.valueOf(100).equals(respond[0])){
                // respond[1] is the payload hex, that is the reply minus its first byte, taken
                // from the "100:payload:reply" string.
                buffer.append(respond[1]);
            }else{
                // The first non-100 reply stops the loop and is returned as is, so respond[0]
                // holds its code.
                return respond;
            }
        }
        return new String[]{String.valueOf(100),buffer.toString()};
    }


    /**
     * 读取helpData后激活校验
     */
    public void verifySm7Puf(String key, final VerifyCallback verifyCallback) {
        try {
            // A null key throws here and reports 107. A key shorter than eight hex digits makes
            // each help-data read return 107 instead.
            byte[] challenge = ArrayUtils.HexString2Bytes(key);
            String[] respond = getHelpData(challenge);
            if(String.valueOf(100).equals(respond[0])){
                NfcRfidIso15693.ActAuth(mTag, challenge, new VerifyCallback() {
                    @Override
                    public void onSuccess(String s, String data) {
                        // The concatenated help data is passed in place of the ActAuth reply hex.
                        verifyCallback.onSuccess(s,respond[1]);
                    }

                    @Override
                    public void onResultCode(int resultCode) {
                        if (verifyCallback != null)
                            verifyCallback.onResultCode(resultCode);
                    }
                });
            }else{
                verifyCallback.onResultCode(Integer.parseInt(respond[0]));
            }

        } catch (Exception e) {
            e.printStackTrace();
            if(verifyCallback !=null)
                verifyCallback.onResultCode(107);
        }
    }
    /**
     * 激活校验
     */
    public void verifySm7(String key, final VerifyCallback verifyCallback) {
        try {
            byte[] challenge = ArrayUtils.HexString2Bytes(key);
            NfcRfidIso15693.ActAuth(mTag, challenge, new VerifyCallback() {
                @Override
                public void onSuccess(String s, String respond) {
                    // Only the payload hex is forwarded, and the second argument is always null.
                    verifyCallback.onSuccess(s,null);
                }

                @Override
                public void onResultCode(int resultCode) {
                    if (verifyCallback != null)
                        verifyCallback.onResultCode(resultCode);
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
            if(verifyCallback !=null)
                verifyCallback.onResultCode(107);
        }
    }
    public void checkCardStatus(VerifyCallback verifyCallback){
        try {
            // The content of block 27 decides the path. "00000000" leads to a status check, then a
            // write of AAAAAAAA and a lock, ending in 105. "AAAAAAAA" gives 105 at once, and any
            // other content returns with no callback.
            String[] respond = ArrayUtils.splitResult(NfcRfidIso15693.readSingle(mTag,27));
            if(!String.valueOf(100).equals(respond[0])){
                verifyCallback.onResultCode(Integer.parseInt(respond[0]));
                return;
            }
            if("00000000".equals(respond[1])){
                respond = ArrayUtils.splitResult(NfcRfidIso15693.GetSystemInformation(mTag));
                if(String.valueOf(100).equals(respond[0])){
                    // respond[2] is the full reply hex including its first byte, so index 14
                    // counts from the start of the raw reply.
                    byte[] status = ArrayUtils.HexString2Bytes(respond[2]);
                    if((status[14] & 0x20) == 0){
                        // The write and lock run only while bit 0x20 of that byte is clear;
                        // otherwise the result is 106.
                        respond = ArrayUtils.splitResult( NfcRfidIso15693.write(mTag,new byte[]{(byte) 0xAA,(byte) 0xAA,(byte) 0xAA,(byte) 0xAA},27));
                        if(String.valueOf(100).equals(respond[0])){
                            respond = ArrayUtils.splitResult(NfcRfidIso15693.LockBlock(mTag,27));
                            if(String.valueOf(100).equals(respond[0])){
                                verifyCallback.onResultCode(105);
                                return;
                            }else{
                                verifyCallback.onResultCode(Integer.parseInt(respond[0]));
                                return;
                            }
                        }else{
                            verifyCallback.onResultCode(Integer.parseInt(respond[0]));
                            return;
                        }
                    }else{
                        verifyCallback.onResultCode(106);
                        return;
                    }
                }else{
                    verifyCallback.onResultCode(Integer.parseInt(respond[0]));
                }
            }else if("AAAAAAAA".equals(respond[1])){
                verifyCallback.onResultCode(105);
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            if(verifyCallback !=null)
                verifyCallback.onResultCode(107);
        }
    }
}
