package io.dcloud.common.DHInterface;

import android.app.Activity;
import android.content.Context;

/**
 * Stand-in for the hybrid runtime's page: the screen it runs on, and the way back to the page's
 * JavaScript callbacks.
 */
public interface IWebview {
    Context getContext();

    Activity getActivity();

    /**
     * The page receives a callback: its id, its status (JSUtil.OK or JSUtil.ERROR), its message
     * (a String, JSONObject or JSONArray) and whether the callback stays registered.
     */
    void onCallback(String callbackId, int status, Object message, boolean keepCallback);
}
