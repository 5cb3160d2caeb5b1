package io.dcloud.common.util;

import io.dcloud.common.DHInterface.IWebview;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the hybrid runtime's bridge helpers: a plug-in's return values become JavaScript
 * literals, and its callbacks go to the page through the IWebview.
 */
public class JSUtil {
    public static final int OK = 1;
    public static final int ERROR = 2;

    public static String wrapJsVar(String value) {
        return JSONObject.quote(value);
    }

    public static String wrapJsVar(JSONArray value) {
        return value.toString();
    }

    public static void execCallback(IWebview pWebview, String pCallbackId, Object pMessage, int pStatus, boolean pKeepCallback) {
        pWebview.onCallback(pCallbackId, pStatus, pMessage, pKeepCallback);
    }
}
