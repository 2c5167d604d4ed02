package com.renvetro.mmlink.activity;

import android.os.Bundle;

import com.renvetro.mmlink.R;

public class TutorialPresettingsActivity extends TutorialBaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // A fresh start passes null. This Bundle carries the prefix and title that
        // TutorialBaseActivity requires.
        if (savedInstanceState == null) {
            savedInstanceState = new Bundle();
        }
        // Slides are tutorial_bluetooth_1, tutorial_bluetooth_2, and so on.
        savedInstanceState.putString(getString(R.string.tutorial_res_prefix), "tutorial_bluetooth_");

        savedInstanceState.putString(getString(R.string.activity_title),
                getString(R.string.title_tutorial_presettings));

        super.onCreate(savedInstanceState);
    }
}
