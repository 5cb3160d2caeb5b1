package com.fm.rfidverify;

/**
 * 标签指令结果回调：成功时给出应答数据，失败时给出结果码。
 */
public interface VerifyCallback {
    /**
     * @param verify 应答去掉首字节后的hex
     * @param data   完整应答或附加数据的hex
     */
    void onSuccess(String verify, String data);

    void onResultCode(int resultCode);
}
