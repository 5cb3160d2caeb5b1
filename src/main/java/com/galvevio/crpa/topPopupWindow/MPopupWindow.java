/*
 * Shows a top-of-screen notification whose title, content and time come from the first object of a
 * page's JSON argument array, and closes it on a tap or after SHOW_DURATION milliseconds. Callers
 * chain create, the setters and build, then call show; show and the timer both use the PopupWindow
 * that build creates, so build must come first. A tap first hands the whole parameter object to
 * the page's callback, if it names one, and then dismisses the window. Every dismissal, whether by
 * tap, timer or touch outside, goes through one listener that cancels the pending timer and then
 * notifies the caller's listener.
 */
package com.galvevio.crpa.topPopupWindow;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.galvevio.crpa.R;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.util.JSUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 顶部通知弹窗：显示页面传入的 title、content、time，点击或数秒后自动关闭；
 * 点击时若参数带有 callback，则回调页面。
 */
public class MPopupWindow {
    // 自动关闭前的显示时长
    private static final long SHOW_DURATION = 3000;

    private final Context mContext;
    /**
     * Bound to the main looper, so the timed dismissal runs on the UI thread that owns the window.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private IWebview mWebview;
    /**
     * Starts empty rather than null, so the has() checks in build and setText simply find nothing
     * when no parameters are given.
     */
    private JSONObject mParamData = new JSONObject();
    private int mLayoutId;
    private int mWidth;
    private int mHeight;
    private View mTarget;
    private boolean mOutsideTouchable;
    /**
     * Combined with Gravity.TOP in show, so only the horizontal bits of this value change where
     * the window sits.
     */
    private int mGravity;
    private PopupWindow.OnDismissListener mOnDismissListener;
    private PopupWindow mPopupWindow;

    /**
     * Reads mPopupWindow when it runs, so it must not be posted before build has set that field.
     */
    private final Runnable mDismissRunnable = new Runnable() {
        @Override
        public void run() {
            mPopupWindow.dismiss();
        }
    };

    private MPopupWindow(Context context) {
        mContext = context;
    }

    public static MPopupWindow create(Context context) {
        return new MPopupWindow(context);
    }

    public MPopupWindow setIWebview(IWebview pWebview) {
        mWebview = pWebview;
        return this;
    }

    // 参数：[{title, content, time, callback}]
    public MPopupWindow setParamData(JSONArray pParams) {
        // Only the first element is read. If it is missing or is not an object, the earlier
        // parameters, empty by default, stay in place.
        JSONObject lParam = pParams.optJSONObject(0);
        if (lParam != null) {
            mParamData = lParam;
        }
        return this;
    }

    public MPopupWindow setLayoutId(int layoutId) {
        mLayoutId = layoutId;
        return this;
    }

    public MPopupWindow setWidth(int width) {
        mWidth = width;
        return this;
    }

    public MPopupWindow setHeight(int height) {
        mHeight = height;
        return this;
    }

    public MPopupWindow setTarget(View target) {
        mTarget = target;
        return this;
    }

    public MPopupWindow setOutsideTouchable(boolean outsideTouchable) {
        mOutsideTouchable = outsideTouchable;
        return this;
    }

    public MPopupWindow setGravity(int gravity) {
        mGravity = gravity;
        return this;
    }

    public MPopupWindow setOnDismissListener(PopupWindow.OnDismissListener listener) {
        mOnDismissListener = listener;
        return this;
    }

    public MPopupWindow build() {
        // Inflated with no parent, so the window is sized by mWidth and mHeight rather than by the
        // layout's root parameters.
        View contentView = LayoutInflater.from(mContext).inflate(mLayoutId, null);
        setText(contentView, R.id.popup_title, "title");
        setText(contentView, R.id.popup_content, "content");
        setText(contentView, R.id.popup_time, "time");
        contentView.findViewById(R.id.ll_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The callback is sent only when the parameters name one. It receives the whole
                // parameter object with an OK status and is not kept for later calls.
                if (mParamData.has("callback")) {
                    JSUtil.execCallback(mWebview, mParamData.optString("callback"), mParamData, JSUtil.OK, false);
                }
                mPopupWindow.dismiss();
            }
        });

        // Width and height stay 0 unless their setters were called before build.
        mPopupWindow = new PopupWindow(contentView, mWidth, mHeight);
        mPopupWindow.setOutsideTouchable(mOutsideTouchable);
        mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Drops the pending timed dismissal, so a window that closed early leaves no timer
                // behind.
                mHandler.removeCallbacks(mDismissRunnable);
                if (mOnDismissListener != null) {
                    mOnDismissListener.onDismiss();
                }
            }
        });
        return this;
    }

    public void show() {
        mPopupWindow.showAtLocation(mTarget, Gravity.TOP | mGravity, 0, 0);
        mHandler.postDelayed(mDismissRunnable, SHOW_DURATION);
    }

    /**
     * When the key is absent, the view keeps the text from the layout. optString turns non-string
     * values into their string form.
     */
    private void setText(View contentView, int viewId, String key) {
        if (mParamData.has(key)) {
            ((TextView) contentView.findViewById(viewId)).setText(mParamData.optString(key));
        }
    }
}
