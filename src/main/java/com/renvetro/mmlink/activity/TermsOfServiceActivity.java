package com.renvetro.mmlink.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;

import com.renvetro.mmlink.R;

public class TermsOfServiceActivity extends AppCompatActivity {

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.terms_of_service_activity);

        WebView webview = findViewById(R.id.tos_webview);

        // The terms text resource holds only the HTML body and is wrapped in html tags here.
        String htmlContent = "<html>" + getString(R.string.tos_text) + "</html>";
        webview.loadData(htmlContent, "text/html; charset=utf-8", "UTF-8");

        webview.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
        webview.setLongClickable(false);
        webview.setBackgroundColor(Color.TRANSPARENT);

        Toolbar toolbar = findViewById(R.id.subsection_toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setTitle(R.string.title_tos_activity);

        // The file name and key are String.valueOf of resource ids, not the resource texts.
        // LauncherActivity reads the same flag in the same form.
        SharedPreferences sharedPreferences = getSharedPreferences(String.valueOf(R.string.preferences), MODE_PRIVATE);

        final Button agree = findViewById(R.id.tos_agree_btn);
        final NestedScrollView scrollView = findViewById(R.id.tos_scroll);
        // The agree button stays disabled until the user has reached the bottom of the terms.
        agree.setEnabled(false);

        // If user cannot even scroll after initial layout, enable the button
        scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Only do this once
                if (scrollView.getChildAt(0).getHeight() != 0) {
                    // If the terms fit without scrolling, there is no bottom to reach, so the
                    // button is enabled at once.
                    agree.setEnabled(!scrollView.canScrollVertically(1));
                    scrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });

        scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                // canScrollVertically(1) is false only at the bottom. Once enabled, the button is
                // never disabled again here.
                if (!scrollView.canScrollVertically(1)) {
                    agree.setEnabled(true);
                }
            }
        });

        agree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // apply() writes asynchronously. LauncherActivity reads this flag on the next
                // start to skip this screen.
                sharedPreferences.edit().putBoolean(String.valueOf(R.string.tos_accepted), true).apply();
                Intent serverIntent = new Intent(TermsOfServiceActivity.this, VNCMobileServer.class);
                serverIntent.setAction("com.renvetro.mmlink.ACTION_LAUNCHER");
                startActivity(serverIntent);
                finish();
            }
        });

        // Show the back button option once the terms have been accepted
        if (sharedPreferences.getBoolean(String.valueOf(R.string.tos_accepted), false)) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);

            // When the terms were already accepted, the screen is read-only and the agree button
            // is removed.
            agree.setVisibility(View.GONE);
        }
    }
}
