/*
 * On the boot-completed broadcast, starts VncServerService with the ACTION_RUN action through the
 * compat foreground-start helper. If the setting disables start on boot, it only logs a warning.
 * Other broadcast actions are ignored.
 */
package com.renvetro.mmlink.headless;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.renvetro.mmlink.service.VncServerService;

import unnamed.AppSettings;
import unnamed.NotificationHelper;

public class StartOnBootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            // The setting is checked before the intent is built, so a disabled configuration
            // returns without starting anything.
            if (!AppSettings.isStartOnBootEnabled()) {
                Log.w("StartOnBootReceiver", "Startup on boot complete is disabled in this configuration");
                return;
            }

            Log.i("StartOnBootReceiver", "Boot completed, starting VNC Automotive Server Service...");

            Intent serviceIntent = new Intent(context, VncServerService.class);
            serviceIntent.setAction("com.renvetro.mmlink.ACTION_RUN");
            NotificationHelper.ForegroundServiceHelper.startServiceCompat(context, serviceIntent);
        }
    }

}
