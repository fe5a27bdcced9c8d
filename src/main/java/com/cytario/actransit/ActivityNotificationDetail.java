/*
 * Shows one notice in full, using the NoticeNotification passed in the "notification" intent
 * extra. onCreate reads the extra, styles the status bar and toolbar, and fills the title and
 * message views. The static instance field holds the most recently created activity, and
 * getInstance returns it.
 */
package com.cytario.actransit;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.cytario.actransit.model.NoticeNotification;

public class ActivityNotificationDetail extends AppCompatActivity {

    /**
     * The default object is replaced in onCreate by the intent extra.
     */
    private NoticeNotification noticeNotification = new NoticeNotification();
    private TextView actionTitle;
    private LinearLayout ac_tab_container;
    private TextView titleTxt,messageTxt ;
    private Toolbar toolbar;
    private ImageView back_btn;

    /**
     * Returns the activity most recently set in onCreate, or null if none has been created yet.
     */
    public static ActivityNotificationDetail getInstance() {
        return instance;
    }

    private static ActivityNotificationDetail instance;

    private static final String TAG = "ScheduleNoticeActivity";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_detail);
        // If the extra is missing, this becomes null and the getTitle call further down throws.
        noticeNotification = (NoticeNotification) getIntent().getSerializableExtra("notification");
        instance= this;
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ContextCompat.getColor(ActivityNotificationDetail.this, R.color.colorPrimaryDark));
        toolbar = findViewById(R.id.toolbar);
        actionTitle = findViewById(R.id.title_txt);
        ac_tab_container = findViewById(R.id.ac_tab_container);
        // The shared toolbar layout includes a tab container; this screen has no tabs, so it is
        // hidden.
        ac_tab_container.setVisibility(View.GONE);
        back_btn = findViewById(R.id.back_btn);
        back_btn.setVisibility(View.VISIBLE);
        titleTxt=findViewById(R.id.notification_title_txt);
        messageTxt=findViewById(R.id.notification_message_txt);
        back_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing returns the user to whichever screen started this one.
                finish();
            }
        });
        actionTitle.setText(getResources().getString(R.string.title_notification_detail));
        // The toolbar serves as the action bar, but its built-in title and home icon are turned
        // off so that only the custom title text view shows.
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
        }

        titleTxt.setText(noticeNotification.getTitle());
        messageTxt.setText(noticeNotification.getMessage());
    }
}
