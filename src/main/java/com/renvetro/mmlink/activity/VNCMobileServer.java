package com.renvetro.mmlink.activity;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.lantarex.vncserver.android.implementation.ContextInformationAccessibilityService;
import com.renvetro.mmlink.R;
import com.renvetro.mmlink.activity.fragments.HomeFragment;
import com.renvetro.mmlink.service.VncServerService;

import unnamed.AccessibilityDialog;
import unnamed.ConnectDialogFragment;
import unnamed.NotificationHelper;
import unnamed.TetheringDialogFragment;
import unnamed.TetheringUtils;

/**
 * The main screen: starts the server service, shows the state it reports and hosts the dialogs
 * whose answers go back to the server.
 */
public class VNCMobileServer extends AppCompatActivity implements ServiceConnection {

    public VncServerService service;

    /**
     * Offers the USB choice once USB tethering is up, unless it was offered already (a recreated
     * screen finds the retained dialog).
     */
    public final BroadcastReceiver tetherReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            if (!usbChoiceOffered
                    && TetheringUtils.isUsbTethered(TetheringUtils.getTetheredInterfaces(connectivityManager), context)) {
                usbChoiceOffered = true;
                showQuestion(TetheringDialogFragment.class, Bundle.EMPTY);
            }
        }
    };
    public boolean usbChoiceOffered;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.vnc_mobile_server_activity);
        Toolbar toolbar = findViewById(R.id.subsection_toolbar);
        setSupportActionBar(toolbar);

        // The launcher disabled the accessory entry while the terms were pending.
        getPackageManager().setComponentEnabledSetting(new ComponentName(this, UsbAccessoryProxy.class),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.main_container, new HomeFragment()).commit();

            if (!ContextInformationAccessibilityService.enabled) {
                showDialog(new AccessibilityDialog(), new Bundle());
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Intent intent = new Intent(this, VncServerService.class);
        intent.setAction(VncServerService.ACTION_RUN);
        NotificationHelper.ForegroundServiceHelper.startServiceCompat(this, intent);
        bindService(intent, this, BIND_AUTO_CREATE);
        registerReceiver(tetherReceiver, new IntentFilter("android.net.conn.TETHER_STATE_CHANGED"));
    }

    @Override
    public void onStop() {
        unregisterReceiver(tetherReceiver);
        if (service != null) {
            service.detach(this);
            service = null;
        }
        unbindService(this);
        super.onStop();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        service = ((VncServerService.LocalBinder) binder).getService();
        service.attach(this);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        service = null;
    }

    public void showState(String text) {
        TextView stateView = findViewById(R.id.server_state);
        if (stateView != null) {
            stateView.setText(text);
        }
    }

    public void showDialog(DialogFragment dialog, Bundle args) {
        dialog.setArguments(args);
        dialog.show(getSupportFragmentManager(), dialog.getClass().getName());
    }

    /**
     * Shows the server's question unless it is showing already.
     */
    public void showQuestion(Class<? extends DialogFragment> dialog, Bundle args) {
        if (getSupportFragmentManager().findFragmentByTag(dialog.getName()) == null) {
            try {
                showDialog(dialog.newInstance(), new Bundle(args));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public void showConnectDialog(View view) {
        Bundle args = new Bundle();
        args.putString(getString(R.string.dialog_address_key),
                getPreferences(MODE_PRIVATE).getString(getString(R.string.dialog_address_key), ""));
        showDialog(new ConnectDialogFragment(), args);
    }

    public void showTutorials(View view) {
        startActivity(new Intent(this, TutorialLandingActivity.class));
    }

    public void showLicenses(View view) {
        startActivity(new Intent(this, OpenSourceLicenseActivity.class));
    }

    public void showTerms(View view) {
        startActivity(new Intent(this, TermsOfServiceActivity.class));
    }

    public void connectToAddress(String address) {
        getPreferences(MODE_PRIVATE).edit().putString(getString(R.string.dialog_address_key), address).apply();
        if (service != null) {
            service.connectToAddress(address);
        }
    }

    public void onAuthenticationResult(boolean accepted) {
        if (service != null) {
            service.onAuthenticationResult(accepted);
        }
    }

    public void onViewerTrustDecided(boolean trusted) {
        if (service != null) {
            service.onViewerTrustDecided(trusted);
        }
    }

    public void onUsbChoiceResult(boolean accepted) {
        if (accepted && service != null) {
            service.listenOnUsb();
        }
    }
}
