/*
 * Hosts one generic report screen. It reads the MoreModel extra, sets the title from it, hides the
 * tab controls, and shows the refresh button only when the click type is MY_INCIDENTS. It then
 * puts a FragmentGenericReport built from the model into frame_layout. A refresh tap reaches the
 * fragment side only through the listener given to setRefreshListener.
 */
package com.cytario.actransit.more;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.cytario.actransit.BaseActivityForFormsAndReports;
import com.cytario.actransit.R;

/**
 * Hosts the FragmentGenericReport of the "type_model" extra (a MoreModel), titled with its text.
 * For my incidents the header's refresh button asks the fragment to reload its reports.
 */
public class GenericReportActivity extends BaseActivityForFormsAndReports {
    private MoreModel model;
    /**
     * Null until setRefreshListener is called; refresh taps before that are ignored.
     */
    private ReportRefreshListener refreshListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_forms);
        // The extra is required: without it model is null and the title line throws.
        model = (MoreModel) getIntent().getSerializableExtra("type_model");

        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));

        ((TextView) findViewById(R.id.title_txt)).setText(model.getItemText());
        findViewById(R.id.list_map_tab_btn).setVisibility(View.GONE);
        findViewById(R.id.ac_tab_container).setVisibility(View.GONE);
        View backBtn = findViewById(R.id.back_btn);
        backBtn.setVisibility(View.VISIBLE);
        backBtn.setOnClickListener(v -> finish());
        View refresh = findViewById(R.id.refresh_container);
        // The constant comes first, so a null click type simply hides the button.
        refresh.setVisibility(MoreModel.MY_INCIDENTS.equals(model.getClickType()) ? View.VISIBLE : View.GONE);
        // The click handler is attached either way; while the view is hidden it cannot be tapped.
        refresh.setOnClickListener(v -> {
            if (refreshListener != null) refreshListener.onRefreshReports(model);
        });
        setSupportActionBar(findViewById(R.id.toolbar));
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
        }

        // A fresh fragment is created and replaced into the frame on every onCreate, recreation
        // included.
        loadFragment(FragmentGenericReport.newInstance(model));
    }

    public void setRefreshListener(ReportRefreshListener refreshListener) {
        this.refreshListener = refreshListener;
    }

    public void loadFragment(Fragment fragment) {
        // commitAllowingStateLoss does not throw after the state is saved, but such a change can
        // be lost if the activity is later restored.
        getSupportFragmentManager().beginTransaction().replace(R.id.frame_layout, fragment).commitAllowingStateLoss();
    }
}
