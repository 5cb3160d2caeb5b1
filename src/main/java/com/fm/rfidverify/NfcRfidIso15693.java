/*
 * Builds ISO 15693 command frames for an NfcV tag, sends them, and returns the result either as a
 * colon-joined string or through a VerifyCallback. Addressed frames start with flags 0x20 (the
 * address flag), a command byte and the UID from tag.getId(), followed by block numbers, keys or
 * challenges. Both sendInstruct overloads connect, transceive once and close. They then strip the
 * reply's first byte into a payload and report both the payload hex and the full reply hex. Error
 * codes match between the two: 102 null tag, 103 no NfcV, 104 IOException and 107 any other
 * exception.
 */
package com.fm.rfidverify;

import android.nfc.Tag;
import android.nfc.tech.NfcV;

import java.io.IOException;
import java.util.Arrays;

public class NfcRfidIso15693 {
    static String TAG ="NfcV";
    private static byte[] bytes;
    /**
     * 写入数据，不足4byte倍数时补0
     */
    public static String write(Tag tag,byte[] data,int blockIndex){
        try {
            if((data.length % 4) !=0){
                // Pads the data to the next multiple of 4, so 5 bytes become 8 with the last three
                // zero.
                byte[] temp = new byte[data.length + (4- (data.length % 4))];
                Arrays.fill(temp,(byte) 0x00);
                System.arraycopy(data,0,temp,0,data.length);
                data = temp;
            }

            byte[] bytes = new byte[data.length+3];
            // Flags 0x02 lack the address flag, so no UID is sent; the frame is flags, 0x21, block
            // index, then data.
            bytes[0] = 0x02;
            bytes[1] = 0x21;
            bytes[2] = (byte)blockIndex;
            System.arraycopy(data,0,bytes,3,data.length);
            return sendInstruct(tag, bytes);
        }catch (Exception e){
            e.printStackTrace();
        }
        return String.valueOf(107);
    }
    /**
     * 获取block状态
     */
    public static String GetSystemInformation(Tag tag) {
        try {
            byte[] buffer = tag.getId();
            // The frame is the two header bytes plus the UID, with no block number.
            byte[] bytes = new byte[buffer.length+2];
            bytes[0] = 0x20;
            bytes[1] = 0x2B;
            System.arraycopy(buffer,0,bytes,2,buffer.length);
            return sendInstruct(tag, bytes);
        }catch (Exception e){
            e.printStackTrace();
        }
        return String.valueOf(107);
    }

    /**
     * 锁block区域
     */
    public static String LockBlock(Tag tag,int blockAdd) {
        try {
            byte[] buffer = tag.getId();
            byte[] bytes = new byte[buffer.length+3];
            bytes[0] = 0x20;
            bytes[1] = 0x22;
            System.arraycopy(buffer,0,bytes,2,buffer.length);
            // The block number goes right after the UID.
            bytes[buffer.length+2] = (byte) blockAdd;
            return sendInstruct(tag,bytes);
        }catch (Exception e){
            e.printStackTrace();
        }
        return String.valueOf(107);
    }
    /**
     * 读block区域数据
     */
    public static String readSingle(Tag tag,int blockAdd) {
        try {
            byte[] buffer = tag.getId();
            byte[] bytes = new byte[buffer.length+3];
            bytes[0] = 0x20;
            bytes[1] = 0x20;
            System.arraycopy(buffer,0,bytes,2,buffer.length);
            bytes[buffer.length+2] = (byte) blockAdd;
            return sendInstruct(tag,bytes);
        }catch (Exception e){
            e.printStackTrace();
        }
        return String.valueOf(107);
    }

    /**
     * 块校验
     */
    public static void Auth(Tag tag,byte[] key,VerifyCallback verifyCallback){
        try {
            byte[] buffer = tag.getId();
            // The length is 3 header bytes, the UID and 8 key bytes. A key shorter than 8 bytes
            // makes arraycopy throw, which reports 107.
            byte[] bytes = new byte[buffer.length+11];

            bytes[0] = 0x20;
            bytes[1] = (byte) 0xB1;
            bytes[2] = 0x1D;
            System.arraycopy(buffer,0,bytes,3,buffer.length);
            System.arraycopy(key,0,bytes,buffer.length+3,8);
            sendInstruct(tag, bytes,verifyCallback);
        }catch (Exception e){
            e.printStackTrace();
            if(verifyCallback !=null)
                verifyCallback.onResultCode(107);
        }

    }

    /**
     * 请求校验
     */
    public static void ReqAuth(Tag tag,VerifyCallback verifyCallback){
        try {
            byte[] buffer = tag.getId();
            // Only the 3 header bytes and the UID are sent, with no key.
            byte[] bytes = new byte[buffer.length+3];

            bytes[0] = 0x20;
            bytes[1] = (byte) 0xB0;
            bytes[2] = 0x1D;

            System.arraycopy(buffer,0,bytes,3,buffer.length);

            sendInstruct(tag, bytes,verifyCallback);
        }catch (Exception e){
            e.printStackTrace();
            if(verifyCallback !=null)
                verifyCallback.onResultCode(107);
        }
    }
    /**
     * 激活校验
     */
    public static void ActAuth(Tag tag,byte[] key,VerifyCallback verifyCallback){
        try {
            byte[] buffer = tag.getId();
            // The frame holds 3 header bytes, the UID and the first 4 key bytes.
            byte[] bytes = new byte[buffer.length+7];

            bytes[0] = 0x20;
            bytes[1] = (byte) 0xB2;
            bytes[2] = 0x1D;

            System.arraycopy(buffer,0,bytes,3,buffer.length);

            System.arraycopy(key,0,bytes,buffer.length+3,4);

            sendInstruct(tag, bytes,verifyCallback);
        }catch (Exception e){
            e.printStackTrace();
            if(verifyCallback !=null)
                verifyCallback.onResultCode(107);
        }
    }

    /**
     * 读取指定block的helpData
     */
public static String getHelpData(Tag tag, byte blockNum, byte blockCount, byte[] challenge){
        try {
            byte[] buffer = tag.getId();
            // The 3 header bytes, UID, block number, block count and 4 challenge bytes make the
            // UID length plus 9.
            byte[] cmdBuffer = new byte[buffer.length+9];
            cmdBuffer[0] = 0x20;
            cmdBuffer[1] = (byte) 0xD6;
            cmdBuffer[2] = 0x1D;
            System.arraycopy(buffer,0,cmdBuffer,3,buffer.length);
            cmdBuffer[buffer.length+3] =blockNum;
            cmdBuffer[buffer.length+4] =blockCount;
            System.arraycopy(challenge,0,cmdBuffer,buffer.length+5,4);
            return sendInstruct(tag,cmdBuffer);
        }catch (Exception e){
            e.printStackTrace();
        }
        return String.valueOf(107);
}
    protected static final char[] hexArray = "0123456789ABCDEF".toCharArray();
    /**
     * 字节数组转hex String
     */
    public static String  getHexString (byte[] bytes) {

        char[] hex = new char[bytes.length * 2];

        for (int i = 0; i < bytes.length; i++) {

            // Masking to 0..255 lets v >>> 4 index the table directly.
            int v = bytes[i] & 0xFF;

            hex[i * 2] = hexArray[v >>> 4];

            hex[(i * 2) + 1] = hexArray[v & 0x0F];

        }

        return new String(hex);

    }


    private static void sendInstruct(Tag tag, byte[] bytes, VerifyCallback verifyCallback){
        if(tag ==null && verifyCallback !=null){
            verifyCallback.onResultCode(102);
            return;
        }
        NfcV nfcV = NfcV.get(tag);
        if(nfcV == null && verifyCallback !=null){
            verifyCallback.onResultCode(103);
            return;
        }
        try {
            if(!nfcV.isConnected()){
                nfcV.connect();
            }
            byte[] response = nfcV.transceive(bytes);
            nfcV.close();
            byte[] payload = null;
            // A reply of one byte or less is replaced by the payload {0x00,0x00}. For example, the
            // reply {0x00,0x12,0x34} gives payload "1234" and full hex "001234".
            if (response.length > 1) {
                payload = new byte[response.length-1];
                System.arraycopy(response, 1, payload, 0, payload.length);
            }else{
                payload = new byte[]{0x00,0x00};
            }

            if (verifyCallback != null) {
                // The first argument is the payload hex and the second is the full reply hex.
                verifyCallback.onSuccess(ArrayUtils.byte2hex(payload),ArrayUtils.byte2hex(response));
            }

        } catch (IOException ex) {
            ex.printStackTrace();
            if(verifyCallback !=null)
                verifyCallback.onResultCode(104);
        }catch (Exception e1){
            e1.printStackTrace();
            if(verifyCallback !=null)
                verifyCallback.onResultCode(107);
        }finally {
            // The finally block closes the connection on every path, including after transceive
            // throws.
            if(nfcV !=null)
                try {
                    nfcV.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }

    }
    private static String sendInstruct(Tag tag, byte[] bytes){
        if(tag ==null){
            return String.valueOf(102);
        }
        String text = "";
        NfcV nfcV = NfcV.get(tag);
        if(nfcV == null){
            return String.valueOf(103);
        }
        try {
            if(!nfcV.isConnected()){
                nfcV.connect();
            }
            byte[] response = nfcV.transceive(bytes);
            nfcV.close();
            byte[] payload = null;
            if (response.length > 1) {
                payload = new byte[response.length-1];
                System.arraycopy(response, 1, payload, 0, payload.length);
            }else{
                payload = new byte[]{0x00,0x00};
            }

            // Joined as code:payload:reply, for example "100:1234:001234", which
            // ArrayUtils.splitResult splits back into three fields.
            text =100+":"+ArrayUtils.byte2hex(payload)+":"+ArrayUtils.byte2hex(response);

        } catch (IOException ex) {
            ex.printStackTrace();
            // Error paths return a bare code with no colon, so splitResult yields a single
            // element.
            return String.valueOf(104);
        }catch (Exception e1){
            e1.printStackTrace();
            return String.valueOf(107);
        }finally {
            if(nfcV !=null)
                try {
                    nfcV.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }
        return text;
    }


}
