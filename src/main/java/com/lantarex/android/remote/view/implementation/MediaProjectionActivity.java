package com.lantarex.android.remote.view.implementation;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;

import java.util.logging.Logger;

import unnamed.ProjectionRemoteControl;

/**
 * Activity to request MediaProjection.
 *
 * This Activity enables the server to gain runtime permission to capture
 * the device screen using MediaProjection, and passes the result on to
 * ProjectionRemoteControl.
 */
public class MediaProjectionActivity extends Activity {

    public static final Logger logger = Logger.getLogger("com.lantarex.vrcs");

    /**
     * Prevents multiple requests to capture permission while one is pending.
     */
    public static boolean captureRequested = false;

    public final void requestCapture() {
        try {
            MediaProjectionManager mgr = (MediaProjectionManager) getSystemService(
                    MEDIA_PROJECTION_SERVICE);
            logger.info("Starting screen capture request activity");

            // Request code 1 must match the check in onActivityResult.
            startActivityForResult(mgr.createScreenCaptureIntent(), 1);
            // Set only after the request activity was found. On ActivityNotFoundException it stays
            // false, so a later launch can try again.
            captureRequested = true;
        } catch (ActivityNotFoundException e) {
            logger.severe("Unable to find screen capture request activity");
            finish();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            captureRequested = false;

            // The activity finishes before the result is handed on. A refused or cancelled request
            // is passed on as null.
            if (resultCode != RESULT_OK) {
                logger.info("MediaProjection request result is failure");
                finish();
                ProjectionRemoteControl.handleProjectionResult(null);
            } else {
                logger.info("MediaProjection request result is OK");
                finish();
                ProjectionRemoteControl.handleProjectionResult(data);
            }
        } else {
            logger.severe("Unknown request code: " + requestCode);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so that only the system permission dialog is
        // visible, not an empty window.
        setTheme(android.R.style.Theme_Translucent_NoTitleBar);
        super.onCreate(savedInstanceState);

        // A second launch while a request is pending does not open another dialog, and closes.
        if (captureRequested) {
            logger.info("Not requesting MediaProjection - already active");
            finish();
        } else {
            requestCapture();
        }
    }
}
