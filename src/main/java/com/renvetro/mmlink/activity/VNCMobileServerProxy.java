package com.renvetro.mmlink.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Entry the launcher opens once the terms are settled: it forwards to the main screen.
 */
public class VNCMobileServerProxy extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = new Intent(this, VNCMobileServer.class);
        intent.setAction("com.renvetro.mmlink.ACTION_LAUNCHER");
        startActivity(intent);
        finish();
    }
}
