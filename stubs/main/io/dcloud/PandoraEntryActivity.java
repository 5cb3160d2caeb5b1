package io.dcloud;

import android.app.Activity;
import android.content.Context;

/**
 * Stand-in for the hybrid runtime's entry screen (a host program that no registry serves): a
 * plain Activity on which the runtime would show the page.
 */
public class PandoraEntryActivity extends Activity {
    public Context getContext() {
        return this;
    }
}
