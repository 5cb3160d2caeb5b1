package io.dcloud.common.DHInterface;

import android.content.Context;

/**
 * Stand-in for the hybrid runtime's feature manager: it holds the context that the runtime hands
 * to the plug-ins it loads.
 */
public class AbsMgr {
    private final Context mContext;

    public AbsMgr(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }
}
