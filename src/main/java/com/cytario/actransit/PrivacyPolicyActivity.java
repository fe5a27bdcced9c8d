/*
 * Shows the privacy policy in the schedule-notice layout: it colours the status bar, takes the
 * title from the More list, hides the tab row, shows a back button that finishes the screen, and
 * fills a scrolling text view.
 */
package com.cytario.actransit;

import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

/**
 * The app's privacy policy (R.string.privacy_policy) as scrollable text, titled with the More
 * list's label for it.
 */
public class PrivacyPolicyActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_schedule_notice);

        Window window = getWindow();
        // The translucent flag is cleared and the bar-background flag added, so that
        // setStatusBarColor takes effect.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));

        // row 7 of the More list opens this screen
        ((TextView) findViewById(R.id.title_txt)).setText(getResources().getStringArray(R.array.more_list)[7]);
        // The shared layout's tab row does not apply here.
        findViewById(R.id.ac_tab_container).setVisibility(View.GONE);
        View backBtn = findViewById(R.id.back_btn);
        backBtn.setVisibility(View.VISIBLE);
        backBtn.setOnClickListener(v -> finish());
        setSupportActionBar(findViewById(R.id.toolbar));
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The toolbar's own title is turned off; the visible title is title_txt.
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
        }

        TextView text = findViewById(R.id.html_txt);
        text.setText(R.string.privacy_policy);
        // ScrollingMovementMethod lets the TextView scroll by itself, without a ScrollView.
        text.setMovementMethod(new ScrollingMovementMethod());
    }
}
