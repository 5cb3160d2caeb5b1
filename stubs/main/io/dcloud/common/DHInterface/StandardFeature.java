package io.dcloud.common.DHInterface;

import android.content.Context;

/**
 * Stand-in for the hybrid runtime's plug-in base class: the runtime calls init with its feature
 * manager and the name the page calls the plug-in by.
 */
public class StandardFeature {
    private AbsMgr mFeatureMgr;

    public void init(AbsMgr pFeatureMgr, String pFeatureName) {
        mFeatureMgr = pFeatureMgr;
    }

    public Context getDPluginContext() {
        return mFeatureMgr.getContext();
    }
}
