/*
 * Queues top popup windows so that only one is on screen at a time. createTopToast builds a
 * window, appends it to the shared list, and shows it at once only when it is alone in the list.
 * Each window's dismiss listener removes the head of the list and shows the new head. Example: A
 * is shown, then B and C are queued; dismissing A removes index 0 and shows B.
 */
package com.galvevio.crpa.topPopupWindow;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.galvevio.crpa.R;

import io.dcloud.common.DHInterface.IWebview;

import java.util.ArrayList;

import org.json.JSONArray;

public class CTopToastManager {

    public static CTopToastManager mToastManager = null;

    /**
     * Index 0 is always the window currently shown; the others wait in the order they were
     * created.
     */
    public ArrayList<MPopupWindow> mTopToastList = new ArrayList<>();

    public static CTopToastManager instance() {
        if (mToastManager == null) {
            mToastManager = new CTopToastManager();
        }
        return mToastManager;
    }

    CTopToastManager() {

    }

    public void createTopToast(IWebview pWebview, JSONArray pParams) {
        Context lContext = pWebview.getContext();
        View decorView = pWebview.getActivity().getWindow().getDecorView();
        View rootView = decorView.getRootView();
        // The gravity value 12 is passed through to MPopupWindow as given; the window fills the
        // width and is anchored to the activity's root view.
        MPopupWindow lMPopupWindow = MPopupWindow.create(lContext)
                .setIWebview(pWebview)
                .setParamData(pParams)
                .setLayoutId(R.layout.top_popup_window)
                .setWidth(WindowManager.LayoutParams.MATCH_PARENT)
                .setHeight(WindowManager.LayoutParams.WRAP_CONTENT)
                .setTarget(rootView)
                .setOutsideTouchable(false)
                .setGravity(12)
                .setOnDismissListener(new CrpaDismissInterface())
                .build();
        mTopToastList.add(lMPopupWindow);
        // 仅当队列中只有当前弹窗时立即显示，其余在前一个关闭后依次显示
        if (mTopToastList.size() == 1) {
            onShowTopToastWin();
        }
    }

    private class CrpaDismissInterface implements PopupWindow.OnDismissListener {
        @Override
        public void onDismiss() {
            // Index 0 is removed whatever window was dismissed, which matches only because the
            // head is the only window ever shown.
            onRemoveTopToastWin();
            onShowTopToastWin();
        }
    }

    // 显示顶部通知窗
    private void onShowTopToastWin() {
        // Guards the call made after the last window has been dismissed and the list is empty.
        if (mTopToastList.isEmpty()) {
            return;
        }
        mTopToastList.get(0).show();
    }

    // 移除上一步弹窗
    private void onRemoveTopToastWin() {
        if (mTopToastList.isEmpty()) {
            return;
        }
        mTopToastList.remove(0);
    }
}
