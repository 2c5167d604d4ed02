package com.renvetro.mmlink.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.renvetro.mmlink.R;

import unnamed.DeviceConfig;

/**
 * Activity launched by default. It will either display VNCMobileServerProxy
 * or route to {@link TermsOfServiceActivity}, depending on whether the terms
 * of service still have to be accepted.
 */
public class LauncherActivity extends AppCompatActivity {

    /**
     * Disables the UsbAccessoryProxy component. The setting persists across app restarts until
     * something re-enables it. DONT_KILL_APP keeps this process running while the change is
     * applied.
     */
    public final void disableUsbAccessoryProxy() {
        ComponentName componentName = new ComponentName(this, UsbAccessoryProxy.class);
        getPackageManager().setComponentEnabledSetting(componentName,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);

        boolean tosAccepted = getSharedPreferences(String.valueOf(R.string.preferences), MODE_PRIVATE)
                .getBoolean(String.valueOf(R.string.tos_accepted), false);

        // The instance is not kept. It is created before the static isTermsOfServiceRequired query
        // below.
        new DeviceConfig(getApplicationContext());
        Intent intent;
        // The terms screen is skipped if the terms were accepted earlier or if this device does
        // not require them.
        if(tosAccepted || !DeviceConfig.isTermsOfServiceRequired()){
            intent = new Intent(this, VNCMobileServerProxy.class);
        } else {
            intent = new Intent(this, TermsOfServiceActivity.class);
            // The accessory proxy stays disabled while the terms are still pending.
            disableUsbAccessoryProxy();
        }

        // The target becomes the root of a fresh task, so Back never returns to this routing
        // activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK| Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
