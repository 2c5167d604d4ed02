package com.renvetro.mmlink.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.renvetro.mmlink.R;

/**
 * Entry screen for the two tutorials. Each tutorial activity chooses its own slide prefix and
 * title.
 */
public class TutorialLandingActivity extends AppCompatActivity {

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.tutorial_landing_activity);

        Toolbar toolbar = findViewById(R.id.subsection_toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setTitle(R.string.title_tutorial_landing_activity);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        Button btn = findViewById(R.id.previous_settings_btn);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both buttons start their tutorial in a new task with the ACTION_LAUNCHER action,
                // the same action the terms screen uses.
                Intent intent = new Intent(TutorialLandingActivity.this, TutorialPresettingsActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setAction("com.renvetro.mmlink.ACTION_LAUNCHER");
                startActivity(intent);
            }
        });

        btn = findViewById(R.id.screen_sharing_btn);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(TutorialLandingActivity.this, TutorialScreenSharingActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setAction("com.renvetro.mmlink.ACTION_LAUNCHER");
                startActivity(intent);
            }
        });
    }
}
