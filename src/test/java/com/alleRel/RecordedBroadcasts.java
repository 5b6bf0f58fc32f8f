/*
 * Records, in arrival order, each local broadcast whose action is among those given. It does this
 * by registering a receiver with the application's LocalBroadcastManager when it is built. The
 * receiver stays registered, and intents are added only once the main looper delivers them. last
 * scans from the newest end.
 */
package com.alleRel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/** The local broadcasts of the given actions a screen would receive, in order (idle the main looper first). */
class RecordedBroadcasts extends ArrayList<Intent> {
    RecordedBroadcasts(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                add(intent);
            }
        }, filter);
    }

    Intent last(String action) {
        for (int i = size() - 1; i >= 0; i--) {
            if (get(i).getAction().equals(action)) {
                return get(i);
            }
        }
        // Returns null when no broadcast with that action has been recorded.
        return null;
    }
}
