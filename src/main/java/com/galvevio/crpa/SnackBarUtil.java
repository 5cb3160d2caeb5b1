/*
 * Shows a custom banner at the top of the screen, below the status bar, built from a Material
 * Snackbar whose own look is stripped and replaced with an inflated layout. The last banner
 * created is kept in a static field, so isShown and hide act on it without the caller holding a
 * reference.
 */
package com.galvevio.crpa;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;

public class SnackBarUtil {
    /**
     * Shared by all callers; only the most recent show call's Snackbar is tracked.
     */
    private static Snackbar mSnackbar;

    public static Snackbar show(Activity activity, View viewGroup, String title, String tip, int duration) {
        Snackbar snackbar = null;
        try {
            // The text is left empty because the title and tip come from the inflated layout.
            snackbar = Snackbar.make(viewGroup, "", duration);
            View snackbarView = snackbar.getView();
            // Elevation, padding and background are removed so only the custom layout is visible.
            snackbarView.setElevation(0);
            snackbarView.setPadding(0, 0, 0, 0);
            snackbarView.setBackgroundColor(Color.TRANSPARENT);
            snackbarView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hide();
                }
            });
            Snackbar.SnackbarLayout snackbarLayout = (Snackbar.SnackbarLayout) snackbar.getView();
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            // Top gravity plus a top margin equal to the status bar height places the banner just
            // below the status bar.
            params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            params.topMargin = getStatusBarHeight(activity.getBaseContext());
            snackbarView.setLayoutParams(params);

            View customView = LayoutInflater.from(activity).inflate(R.layout.snack_bar_layout, null);
            TextView textTitle = customView.findViewById(R.id.bar_title);
            textTitle.setText(title);
            TextView textTip = customView.findViewById(R.id.bar_tip);
            textTip.setText(tip);

            snackbarLayout.addView(customView);
            snackbar.show();
        } catch (Exception ex) {
            ex.fillInStackTrace();
        }
        // Stored even when the try block failed, so the field may hold an unshown Snackbar or
        // null, and isShown then returns false.
        mSnackbar = snackbar;
        return snackbar;
    }

    public static boolean isShown() {
        if (mSnackbar != null) {
            return mSnackbar.isShown();
        }
        return false;
    }

    public static void hide() {
        // When the banner is not visible, the reference is left as it is.
        if (mSnackbar != null && mSnackbar.isShown()) {
            mSnackbar.dismiss();
            mSnackbar = null;
        }
    }

    private static int getStatusBarHeight(Context context) {
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // Returns 0 when the platform dimension is not found, which puts the banner at the very
        // top edge.
        if (resourceId > 0) {
            return context.getResources().getDimensionPixelSize(resourceId);
        }
        return 0;
    }
}
