package com.renvetro.mmlink.activity;

import android.app.Activity;
import android.content.Intent;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Bundle;

import com.renvetro.mmlink.service.VncServerService;

import unnamed.NotificationHelper;

/**
 * Started by the system for an attached USB accessory: hands the accessory to the server service,
 * which connects over it.
 */
public class UsbAccessoryProxy extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = new Intent(this, VncServerService.class);
        intent.setAction(VncServerService.ACTION_ACCESSORY);
        intent.putExtra(UsbManager.EXTRA_ACCESSORY, (UsbAccessory) getIntent().getParcelableExtra(UsbManager.EXTRA_ACCESSORY));
        NotificationHelper.ForegroundServiceHelper.startServiceCompat(this, intent);
        finish();
    }
}
