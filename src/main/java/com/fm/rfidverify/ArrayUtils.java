/*
 * Converts between byte arrays, hex text and strings, and applies small byte-array transforms:
 * bitwise complement, order reversal, XOR and four random bytes. It also splits the colon-joined
 * result strings that NfcRfidIso15693 builds. Every method is static, and the only shared state is
 * the fixed HEX digit table.
 */
package com.fm.rfidverify;

import java.util.Random;

public class ArrayUtils {
    /**
     * byte数组转16进制字符串
     */
    public static String byte2hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        // A null array ends the loop at once, so the result is an empty string.
        for (int i = 0; b!=null && i < b.length; i++) {

            // Masking with 0xff makes negative bytes positive: (byte)-1 gives "ff", and 5 gives
            // "5", which the next check pads to "05".
            String plainText = Integer.toHexString(0xff & b[i]);

            if (plainText.length() == 1)
                sb.append('0');
            sb.append(plainText );
        }
        return sb.toString().toUpperCase();
    }
    /**
     * 格式化byte[]
     */
    public static String byteTohexString(byte[] g){
        String h = "";
        for(int i=0;i<g.length;i++){
            // Formatter prints a negative Byte as its unsigned value, so {0x1A, -1} gives "1A FF "
            // with a trailing space.
            h = h + String.format("%02X ",g[i]);
        }

        return h;


    }
    public static String stringToASCIIHexString( String str){
        if(str == null) return null;
        char[] chars = str.toCharArray();
        String h = "";
        for(int i=0;i<chars.length;i++){
            int gg = chars[i] ;
            // Each char is printed as its code point, so "AB" gives "4142", and a char above 0xFF
            // gives more than two digits.
            h = h + String.format("%02X",gg);
        }

        return h;

    }
    /**
     * 传入16进制字符串
     */
    public static byte[] HexString2Bytes(String hexString){
        // An odd length drops the last character. For "1A", parse('1')<<4 is 16 and parse('A') is
        // 10, so the OR gives 26, which is 0x1A.
        byte[] bytes = new byte[hexString.length() / 2];
        int i = 0;
        for (int j = 0; j < bytes.length; j++) {
            char c0 = hexString.charAt(i++);
            char c1 = hexString.charAt(i++);
            int h0 = parse(c0) << 4;
            int h1 = parse(c1);
            bytes[j] = (byte) (h0 | h1);
        }
        return bytes;
    }
    private static final char[] HEX = {
            '0', '1', '2', '3', '4', '5', '6', '7',
            '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
    public static String toHexString(byte[] buf, int offset, int len) {
        char[] chars = new char[len * 2];
        int end = offset + len;
        int idx = 0;
        for (int i = offset; i < end; i++) {
            // The shift sign-extends negative bytes, but the 0xF mask keeps only the high nibble,
            // so 0xAB gives 'A' then 'B'.
            chars[idx++] = HEX[(buf[i] >> 4) & 0xF];
            chars[idx++] = HEX[buf[i] & 0xF];
        }
        return new String(chars);
    }
    /**
     * 字节数组取反
     */
    public static byte[] ByteReverseArray(byte[] src) {
        byte[] ret = null;
        if(src == null){
            return null;
        }
        ret = new byte[src.length];
        for (int i = 0; i < src.length; i++) {
            // Each byte is bit-inverted in place of order, so 0x0F becomes 0xF0.
            ret[i] = (byte) (~src[i]);
        }
        return ret;
    }

    /**
     * 反转byte[]
     */
    public static byte[] invertedByteArray(byte[] src){
        byte[] temps = null;
        if(src == null){
            return null;
        }
        temps = new byte[src.length];

        // j walks back from the last index, so {1,2,3} becomes {3,2,1}.
        for (int i = 0, j = (temps.length -1); i < temps.length; i++, j--) {
            temps[i] = src[j];
        }
        return temps;
    }

    public static byte[] Xor(byte[] src1, byte[] src2){
        // The result takes src1's length, and any extra bytes of src2 are ignored.
        if(src1.length>src2.length){
            return null;
        }
        byte[] ret = new byte[src1.length];
        for(int i=0;i<src1.length;i++){
            ret[i] = (byte) (src1[i] ^ src2[i]);
        }
        return ret;
    }


    /**
     * 生成4byte随机数
     */
    public static byte[] getRandomNum() {
        Random rand = new Random();
        byte[] bytes = new byte[4];
        rand.nextBytes(bytes);
        return bytes;
    }


    /**
     * 返回指令按":"分割
     */
    public static String[] splitResult(String result){
        String[] str = null;
        if(result.contains(":")){
            // For example, "100:AB:00AB" gives {"100","AB","00AB"}, while a bare code such as
            // "107" takes the else branch as one element.
            str = result.split(":");
        }else{
            str = new String[]{result};
        }
        return str;
    }

    // 16进制字符转数值
    private static int parse(char c) {
        int r;
        if (c >= 'a') r = (c - 'a' + 10);
        else if (c >= 'A') r = (c - 'A' + 10);
        else r = (c - '0');
        // The 0xf mask keeps the result in 0..15 for any input char.
        return r & 0xf;
    }
}
