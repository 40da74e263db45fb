package com.ralvaza.networkmonitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Opens the main screen after boot with the onBootStartup extra; the screen then starts the
 * monitor service or closes, as the start-on-boot setting says.
 */
public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            Intent start = new Intent(context, NetworkMonitor.class);
            start.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            start.putExtra("onBootStartup", "true");
            context.startActivity(start);
        }
    }
}
