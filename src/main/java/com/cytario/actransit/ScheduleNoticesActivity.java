/*
 * Lists schedule notices. It reads the Notice extra, sets up the header with a back button, shows
 * the "no data" text when the list is empty, and gives the list to a ScheduleNoticeAdapter in a
 * vertical RecyclerView.
 */
package com.cytario.actransit;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cytario.actransit.adapter.ScheduleNoticeAdapter;
import com.cytario.actransit.model.Notice;

/**
 * Lists the notices of the "notice" extra, a carrier Notice whose getNoticeList() holds them; a
 * tapped notice opens in ScheduleNoticeActivity.
 */
public class ScheduleNoticesActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notice_notification);
        // The extra is required: without it notice is null and getNoticeList below throws.
        Notice notice = (Notice) getIntent().getSerializableExtra("notice");

        Window window = getWindow();
        // The translucent flag is cleared and the bar-background flag added, so that the status
        // bar colour applies.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));

        ((TextView) findViewById(R.id.title_txt)).setText(getResources().getString(R.string.title_schedule_notice));
        findViewById(R.id.ac_tab_container).setVisibility(View.GONE);
        View backBtn = findViewById(R.id.back_btn);
        backBtn.setVisibility(View.VISIBLE);
        backBtn.setOnClickListener(v -> finish());
        setSupportActionBar(findViewById(R.id.toolbar));
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
        }

        // An empty list shows the "no data" text, but the adapter below is still set, with no
        // rows.
        findViewById(R.id.no_data_txt).setVisibility(notice.getNoticeList().isEmpty() ? View.VISIBLE : View.GONE);
        RecyclerView recyclerView = findViewById(R.id.recycler);
        // LinearLayoutManager scrolls vertically by default.
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(new ScheduleNoticeAdapter(this, notice.getNoticeList()));
    }
}
