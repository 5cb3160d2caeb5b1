/*
 * Bridges calls from a DCloud webview's JS to an ISO 15693 NFC tag through the CFmRfidVerify base
 * class. One shared instance keeps the last tag, the webview and one pending callback id per
 * operation. getCardTagUID must run first, because its tag listener stores the Tag that the write,
 * read and verification paths all use. Block 0 of the tag holds the number of 4-byte data blocks
 * as decimal text, and blocks 1..n hold UTF-8 bytes; writeDataToNfc lays this out and readTagData
 * reverses it. Each entry point clears the other callback ids so that only the caller's callback
 * fires.
 */
package com.galvevio.crpa.plugin;

import android.app.Activity;
import android.content.Context;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.nfc.Tag;

import com.fm.rfidverify.ArrayUtils;
import com.fm.rfidverify.CFmRfidVerify;
import com.fm.rfidverify.NfcRfidIso15693;
import com.fm.rfidverify.VerifyCallback;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.util.JSUtil;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.regex.Pattern;

import org.json.JSONArray;

public class CrpaNfc extends CFmRfidVerify
{
    // 单例实例
    private  static CrpaNfc mCrpaNfc = null;

	private  IWebview mWebview = null ;		  ///<网络视图指针
	private String mUIDCallbackId  = null;    ///< 获取uid回调
	private String mAuthCallbackId  = null;   ///< 卡片认证回调
	private String mWriteCallbackId  = null;  ///< 写入数据回调
	/**
	 * Set only by CrpaTagInterface.success and null until a tag is reported; while it is null,
	 * writeDataToNfc sends a connection error instead of writing.
	 */
	private Tag mNfcTag = null;
	
	/**
	 * Limits data to 32 blocks of 4 bytes, so 128 bytes, when writing and when reading back.
	 */
	private int nMaxBlockNumber = 32;

	/**
	 * 获取单例
	 * @return
	 */
	public static CrpaNfc getInstance() {
		// The instance is created on the first call and reused by every plugin method, so the
		// stored tag and callback ids carry over between JS calls.
		if (mCrpaNfc == null) {
			mCrpaNfc = new CrpaNfc();
		}
		return mCrpaNfc;
	}

	private class CrpaTagInterface implements TagInterface
	{
		@Override
		public void success(Tag tag) {
			// The tag is stored before the id check, so later writes and reads work even when no
			// UID callback is pending.
			mNfcTag = tag;
			if (mUIDCallbackId != null) {
				String stringUid = getStringUid();
				JSUtil.execCallback(mWebview, mUIDCallbackId, stringUid, JSUtil.OK, false);
			}

		}
	}
	
	private class CrpaVerifyCallback implements VerifyCallback
	{
		@Override
		public void onSuccess(String verify1, String verify2) {
			// The array sent to JS is [verify1, verify2, tag data], where the tag data comes from
			// readTagData on the stored tag.
			JSONArray dataList = new JSONArray();
			dataList.put(verify1);
			dataList.put(verify2);
			
			String dsData = readTagData();
			dataList.put(dsData);

			if (mAuthCallbackId != null) {
				JSUtil.execCallback(mWebview, mAuthCallbackId, dataList, JSUtil.OK, false);
			}
		}
		@Override
		public void onResultCode(int resultCode) {
			// The message starts with the decimal code, so 0x67 gives "103：" plus its text; codes
			// not listed send only the number.
			String resultTxt = "" + resultCode ;
			switch (resultCode) {
				case 0x65: resultTxt += "：nfc未开启,或手机不支持nfc功能"; break;
				case 0x66: resultTxt += "：nfc未初始化"; break;
				case 0x67: resultTxt += "：标签格式不是15693"; break;
				case 0x68: resultTxt += "： 标签tag连接失败,请将标签重新靠近设备重试"; break;
				case 0x69: resultTxt += "： 开瓶检测功能已开启"; break;
				case 0x6A: resultTxt += "： 开瓶检测功能未开启"; break;
				case 0x6B: resultTxt += "： 未知错误"; break;
				default:break;
			}
			if (mAuthCallbackId != null) {
				JSUtil.execCallback(mWebview, mAuthCallbackId, resultTxt, JSUtil.ERROR, false);
			}
		}
	}

	/**
	 * 判断设备支持NFC
	 */
	public String  isSupportNfc(IWebview pWebview, JSONArray array) {

		/*** 获取nfc 适配器 如果为空，表示没有nfc功能模块 ***/
		NfcManager pNfcManager = (NfcManager) pWebview.getContext().getSystemService(Context.NFC_SERVICE);
		NfcAdapter mNfcAdapter = pNfcManager.getDefaultAdapter();
		// The result is the flag "1" or "0" paired with a readable message in one JSON array.
		String isSupport = (mNfcAdapter != null)?"1":"0" ;

		JSONArray dataList = new JSONArray();
		dataList.put(isSupport);
		dataList.put((isSupport=="1")? "此机型和系统支持NFC功能!":"当前该机型不支持NFC功能!");
		return JSUtil.wrapJsVar(dataList);
	}

	/**
	 * 判断NFC是否开启
	 * @param pWebview
	 * @param array
	 * @return
	 */
	public String isNfcEnabled(IWebview pWebview, JSONArray array) {

		/*** 获取nfc 适配器 如果为空，表示没有nfc功能模块 ***/
		NfcManager pNfcManager = (NfcManager) pWebview.getContext().getSystemService(Context.NFC_SERVICE);
		NfcAdapter mNfcAdapter = pNfcManager.getDefaultAdapter();

		String isEnable = ((mNfcAdapter!=null) && mNfcAdapter.isEnabled())?"1":"0" ;
		return  JSUtil.wrapJsVar(isEnable);
	}

	/**
	 * 关闭nfc适配器
	 */
	public void closeNfcAdapter(IWebview pWebview, JSONArray array){
		NfcAdapter mNfcAdapter = getmNfcAdapter();
		if(mNfcAdapter == null) return;

		// The webview context must be an Activity, because it is cast directly.
		mNfcAdapter.disableReaderMode((Activity)pWebview.getContext());
	}

	/**
	 * 获取卡片uid
	 * @param pWebview
	 * @param array
	 */
	public void getCardTagUID(IWebview pWebview, JSONArray array) {
		mAuthCallbackId = null;
		mWriteCallbackId = null ;

		mWebview = pWebview;
		// The first JS argument is the callback id that receives the UID each time a tag is
		// reported.
		mUIDCallbackId = array.optString(0) ;

	    try {
			initNFC(pWebview.getContext());
		} catch (UnsupportedOperationException e) {
	        e.printStackTrace();
	        // The error is reported, yet the tag listener below is still registered.
	        JSUtil.execCallback(mWebview, mUIDCallbackId, "nfc未开启,或手机不支持nfc功能", JSUtil.ERROR, false);
	    }

	    setTagInterface(new CrpaTagInterface());
	}

	/**
	 * 获取卡片认证数据
	 * @param pWebview
	 * @param array
	 */
	public void getCardAuthData(IWebview pWebview, JSONArray array) {
		mUIDCallbackId = null;
		mWriteCallbackId = null ;

		mWebview = pWebview;
		mAuthCallbackId = array.optString(0);
		String challenge = array.optString(1);
		String checkCustomer = array.optString(2);

		// A third argument of "1" selects verifySm7; any other value, including a missing one
		// (optString gives ""), selects verifySm7Puf, and both report to mAuthCallbackId.
		if ("1".equals(checkCustomer)) {
			verifySm7(challenge, new CrpaVerifyCallback());
		}else{
			verifySm7Puf(challenge, new CrpaVerifyCallback());
		}
	}

	/**
	 * 写nfc数据到nfc卡
	 * @param pWebview
	 * @param array
	 */
	public void writeDataToNfc(IWebview pWebview, JSONArray array) {
		mUIDCallbackId = null;
		mAuthCallbackId = null ;

		mWebview = pWebview;
		mWriteCallbackId = array.optString(0);
		String writeData = array.optString(1);

		if(mNfcTag == null){
			JSUtil.execCallback(mWebview, mWriteCallbackId,"标签tag连接失败,请将标签重新靠近设备重试", JSUtil.ERROR, false);
			return;
		}

		byte[] writeBytes = writeData.getBytes(StandardCharsets.UTF_8);
		// The byte count is rounded up to whole 4-byte blocks: 6 bytes gives 6/4 = 1 plus 1 for
		// the remainder, so 2 blocks, while 129 bytes gives 33 and is rejected.
		int dataNum = writeBytes.length / 4;   // 数据占用Block数量
		if (writeBytes.length % 4 > 0) dataNum ++;
		if (dataNum > nMaxBlockNumber) {
			JSUtil.execCallback(mWebview, mWriteCallbackId,"数据写入失败：数据超过" + nMaxBlockNumber * 4 + "字节", JSUtil.ERROR, false);
			return;
		}

		// 写入第0个Block：数据占用的Block数量
		String blockCountString = dataNum + "" ;
		// The header is the count as decimal text, so for 2 blocks the single byte of "2" goes to
		// block 0; readTagData decodes it and parses the number.
		String result = NfcRfidIso15693.write(mNfcTag,blockCountString.getBytes(),0);
		String[] retWord0 = ArrayUtils.splitResult(result);
		// A result whose first field is not "100" ends the write with that field in the message;
		// if a data block fails later, block 0 already holds the new count.
		if (!String.valueOf(100).equals(retWord0[0])) {
			JSUtil.execCallback(mWebview, mWriteCallbackId,"数据写入失败：" + retWord0[0], JSUtil.ERROR, false);
			return;
		}

		for (int i = 0; i < dataNum; i++) {
			// Block i+1 takes bytes 4i to 4i+3, and the last block can be shorter, as with bytes
			// 4–5 of a 6-byte payload.
			byte[] blockBytes = Arrays.copyOfRange(writeBytes, i*4, Math.min(i * 4 + 4, writeBytes.length));
			result = NfcRfidIso15693.write(mNfcTag,blockBytes,i+1);
			retWord0 = ArrayUtils.splitResult(result);
			if (!String.valueOf(100).equals(retWord0[0])) {
				JSUtil.execCallback(mWebview,
						mWriteCallbackId,
						"数据写入失败：" + retWord0[0],
						JSUtil.ERROR,
						false);
				return;
			}
		}

		// 数据写入成功，读回写入数据
		String dsData = readTagData();
		// The text sent back is what readTagData reads from the tag after the write, not the input
		// string.
		JSUtil.execCallback(mWebview,
				mWriteCallbackId,
				"NFC数据写入成功：" + dsData,
				JSUtil.OK,
				false);
	}


	/**
	 * 读NFC数据
	 * @param pWebview
	 * @param array
	 */
	public void readCardNfcData(IWebview pWebview, JSONArray array){
		mUIDCallbackId = null;
		mAuthCallbackId = null;
		mWriteCallbackId = null;

		mWebview = pWebview;

		// The callback id stays local, so this read leaves no pending id behind.
		String readCallbackId = array.optString(0);

		String dsData = readTagData();
		JSUtil.execCallback(mWebview, readCallbackId, dsData, JSUtil.OK, false);
	}

	// 读标签数据：第0个Block为数据占用的Block数量，之后为数据
	private String readTagData() {
		String dsData = "";
		int blockNum = 0;

		// The block count stays 0 when block 0 cannot be read.
		String[] retWord0 = ArrayUtils.splitResult(NfcRfidIso15693.readSingle(mNfcTag,blockNum));
		if (String.valueOf(100).equals(retWord0[0])) {
			String status = hexStringToString(retWord0[1]);
			// Only a positive decimal with no leading zero is accepted; "0", other text or a null
			// decode all give 0 blocks.
			if(Pattern.matches("^[1-9]\\d*$", status)){
				blockNum = Integer.parseInt(status);
			}else {
				blockNum = 0;
			}
		}
		// The loop stops at the 32-block cap or at the first failed read and keeps the hex
		// gathered so far; if no block is read the hex is "" and the decode returns null.
		for (int i=0; (i<blockNum) && (i<nMaxBlockNumber); i++) {
			retWord0 = ArrayUtils.splitResult(NfcRfidIso15693.readSingle(mNfcTag,i+1));
			if (String.valueOf(100).equals(retWord0[0])) {
				dsData += retWord0[1];
			}else{
				break;
			}
		}
		dsData = hexStringToString(dsData);
		return dsData;
	}

	/**
	 *  hex 转 字符串，遇到0字节截断。
	 */
	private String hexStringToString(String hexStr) {
		// Null or empty input gives null.
		if (hexStr == null || hexStr.equals(""))return null;
		hexStr = hexStr.replace(" ", "");
		// With odd-length input the last hex digit is dropped, since only whole pairs are decoded.
		byte[] baKeyword = new byte[hexStr.length() / 2];
		int nStrLen = 0;
		for (int i = 0; i < baKeyword.length; i++) {
			try {
				baKeyword[i] = (byte) (0xff & Integer.parseInt(
						hexStr.substring(i * 2, i * 2 + 2), 16));
	            // Decoding stops at the first zero byte, so padding after the text is dropped:
	            // "68690000" gives "hi".
	            if (baKeyword[i] == 0)break;
				nStrLen++;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		try {
            byte[] baTruncate =new byte[nStrLen];
		    System.arraycopy(baKeyword, 0, baTruncate, 0,  nStrLen);
			hexStr = new String(baTruncate, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return hexStr;
	}

	public void init(Context context) {
		
	}

}
