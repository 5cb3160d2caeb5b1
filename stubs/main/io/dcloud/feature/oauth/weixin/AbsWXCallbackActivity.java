package io.dcloud.feature.oauth.weixin;

import android.app.Activity;

/**
 * Stand-in for the hybrid runtime's WeChat callback screen: a plain Activity that WeChat starts.
 */
public class AbsWXCallbackActivity extends Activity {
}
