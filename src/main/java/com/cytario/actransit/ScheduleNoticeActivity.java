/*
 * Shows one service notice, passed in the launching intent under "notice", as scrollable HTML
 * text. onCreate builds the body from the notice's name and detail. When the notice's service list
 * is non-empty it adds a heading naming those services. It wraps the result in a minimal HTML
 * document, renders it with Html.fromHtml and then turns web URLs into links. The screen hides the
 * tab strip, shows a back button that closes it, and publishes itself through the static
 * getInstance.
 */
package com.cytario.actransit;

import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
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

import com.cytario.actransit.model.Notice;
import com.cytario.actransit.model.Service;

import java.util.List;

public class ScheduleNoticeActivity extends AppCompatActivity {

    private static final String TAG = "ScheduleNoticeActivity";
    /**
     * Assigned in onCreate, so getInstance returns null until a notice screen has been created,
     * and afterwards the most recently created one.
     */
    private static ScheduleNoticeActivity instance;

    private Notice notice;
    private TextView actionTitle;
    private ImageView back_btn;
    private LinearLayout ac_tab_container;
    private TextView html_txt;


    /**
     * Stays empty when the notice's service list is null or empty, and that empty value selects
     * the body without the heading below.
     */
    private String servicesText = "";
    private String content;
    private Toolbar toolbar;

    public static ScheduleNoticeActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.notice = (Notice) getIntent().getSerializableExtra("notice");

        setContentView(R.layout.activity_schedule_notice);

        List<Service> arrServices = this.notice.getServices();
        if (arrServices != null) {
            if (this.notice.getServices().size() > 0) {
                // Joins each Service's toString with a comma and space; for example, two services
                // print as "A, B".
                this.servicesText = TextUtils.join(", ", arrServices);
                Log.e("rts%", "\t" + this.servicesText);
            } else {
                this.servicesText = "";
            }
        }

        if (this.servicesText.equals("")) {
            this.content = "\n\n" + this.notice.getNm() + "\n\n" + this.notice.getDtl() + "\n\n";
        } else {
            // The heading is the applies_to_line string immediately followed by the joined names,
            // so any separator between them has to be part of that string resource.
            this.content = "\n\n" + this.notice.getNm() + "\n\n" + this.notice.getDtl() + "\n\n<h1>" + getResources().getString(R.string.applies_to_line) + this.servicesText + "</h1>";
        }
        String htmlData = String.format("<!DOCTYPE html><html><body>%s</body></html>", content);
        Log.e(TAG, "onCreate: " + htmlData);


        instance = this;

        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));

        this.toolbar = findViewById(R.id.toolbar);
        this.actionTitle = findViewById(R.id.title_txt);
        ac_tab_container = findViewById(R.id.ac_tab_container);
        ac_tab_container.setVisibility(View.GONE);
        this.back_btn = findViewById(R.id.back_btn);
        this.back_btn.setVisibility(View.VISIBLE);
        this.html_txt = findViewById(R.id.html_txt);

        this.back_btn.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                ScheduleNoticeActivity.this.finish();
            }
        });
        this.actionTitle.setText(getResources().getString(R.string.title_schedule_notice));

        setSupportActionBar(this.toolbar);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayShowTitleEnabled(false);
            ab.setDisplayShowHomeEnabled(false);
        }


        // Lets the TextView scroll long notices by itself, without an enclosing ScrollView.
        this.html_txt.setMovementMethod(new ScrollingMovementMethod());

        // FROM_HTML_MODE_LEGACY exists only from API 24; older devices use the single-argument
        // fromHtml instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

            this.html_txt.setText(Html.fromHtml(htmlData, Html.FROM_HTML_MODE_LEGACY));

        } else {

            this.html_txt.setText(Html.fromHtml(htmlData));

        }
        // Comes after setText because it scans the text the view already holds and adds URL spans
        // to it.
        Linkify.addLinks(this.html_txt, Linkify.WEB_URLS);

    }
}
