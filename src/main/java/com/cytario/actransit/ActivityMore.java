/*
 * Builds the menu screen of extra options: a RecyclerView filled from a string array, a version
 * label and the same bottom-bar navigation as the other tab screens. afterInit finds the views,
 * hides the tab controls, fills the version text from the package manager and hands the menu list
 * to MoreAdapter. It also passes a listener that maps each row position to a fixed action. Rows 0
 * to 2 open the report/forms screen with the row's own title, row 3 goes through DeepLinkMananager
 * or its dialog, and later rows open web pages or other screens. Bottom-bar clicks start the
 * target screen and finish this one.
 */
package com.cytario.actransit;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cytario.actransit.model.Prediction;
import com.cytario.actransit.utils.DeepLinkMananager;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Collections;

public class ActivityMore extends BaseActivity implements View.OnClickListener {

    private Toolbar toolbar;
    private TabLayout listMapTabLayout;
    private LinearLayout ac_tab_container;
    private RelativeLayout item_bus, item_buy;
    /**
     * Kept as a field so the adapter listener can look titles up by position long after afterInit
     * has returned.
     */
    String[] moreArray;
    private TextView versionName;
    private DeepLinkMananager mananager;
    private String tokenTransitPackageName = "com.tokentransit.tokentransit";

    private TextView actionTitle;
    private ImageView backButton;

    @Override
    protected int getLayout() {
        return R.layout.activity_more;
    }

    /**
     * beforeInit and onListFragmentInteraction only forward to the BaseActivity versions.
     */
    @Override
    protected void beforeInit(Bundle savedInstanceState) {
        super.beforeInit(savedInstanceState);
    }


    @Override
    public void onListFragmentInteraction(String item) {
        super.onListFragmentInteraction(item);
    }


    @Override
    protected void afterInit(Bundle savedInstanceState) {
        super.afterInit(savedInstanceState);

        actionTitle = findViewById(R.id.title_txt);
        actionTitle.setText(getResources().getString(R.string.more));
        versionName = findViewById(R.id.version_name);
        toolbar = findViewById(R.id.toolbar);
        backButton = findViewById(R.id.back_btn);
        // The back button is routed to the back_btn case of onClick, which finishes the screen.
        backButton.setOnClickListener(this);

        findViewById(R.id.logo_img).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        listMapTabLayout = findViewById(R.id.list_map_tab_btn);
        ac_tab_container = findViewById(R.id.ac_tab_container);

        item_bus = findViewById(R.id.item_bus);
        item_bus.setOnClickListener(this);
        item_buy = findViewById(R.id.item_buy);
        item_buy.setOnClickListener(this);

        findViewById(R.id.logo_img).setVisibility(View.VISIBLE);
        listMapTabLayout.setVisibility(View.GONE);
        ac_tab_container.setVisibility(View.GONE);

        setToolBar(toolbar);
        findViewById(R.id.item_fav).setOnClickListener(this);
        // The manager is built before getPackageInfo, so if NameNotFoundException is thrown,
        // mananager is already set and only the version label keeps its layout text.
        try {
            mananager = new DeepLinkMananager(this, tokenTransitPackageName);
            // The version string resource is used as a format pattern with versionName as its
            // single argument.
            versionName.setText(String.format(getString(R.string.version), getPackageManager().getPackageInfo(getPackageName(), 0).versionName));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        final RecyclerView recyclerView = findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getInstance()));
        ArrayList<String> moreArrayList = new ArrayList<>();
        // The order of R.array.more_list must match the position switch below; reordering the
        // array changes which action a row runs.
        moreArray = getResources().getStringArray(R.array.more_list);
        Collections.addAll(moreArrayList, moreArray);
        recyclerView.setAdapter(new MoreAdapter(moreArrayList, getInstance(), new MoreAdapter.moreItemListener() {
            @Override
            public void onMoreItemClick(int position, String urlString) {
                String item = "";
                // For rows 0 to 2 the row's own title is sent on; for example, tapping row 1
                // passes moreArray[1] to gotoForms as the "type" extra.
                switch(position){
                    case 0:
                        item = moreArray[0];
                        gotoForms(item);
                        break;
                    case 1:
                        item = moreArray[1];
                        gotoForms(item);
                        break;
                    case 2:
                        item = moreArray[2];
                        gotoForms(item);
                        break;
                    case 3:
                        // Opens the app if the manager reports it present; otherwise the dialog is
                        // shown, and its positive button opens the app.
                        if(mananager.hasApplication()){
                            mananager.openApplication();
                        }else{
                            AppConstant.tokenTransitDialoge(ActivityMore.this, dialogClickListener);
                        }
                        break;
                    case 4:
                        // Rows 4 and 5 hand fixed web addresses to Constants.openURL rather than
                        // starting an activity of this app.
                        Constants.openURL(ActivityMore.this,"http://www.bus-agency.example/");
                        break;
                    case 5:
                        Constants.openURL(ActivityMore.this, "https://tp.bus-agency.example/?standalone#/");
                        break;
                    case 6:
                        // The tutorial screen is started with the int extra "flag" set to 1, and
                        // this screen stays open beneath it.
                        Intent TutorialsIntent = new Intent(ActivityMore.this, TutorialActivity.class);
                        TutorialsIntent.putExtra("flag",1);
                        startActivity(TutorialsIntent);
                        break;
                    case 7:
                        Intent privacyPolicyIntent = new Intent(ActivityMore.this, PrivacyPolicyActivity.class);
                        startActivity(privacyPolicyIntent);
                        break;
                    case 8:
                        Intent notificationIntent = new Intent(ActivityMore.this, ActivityNotification.class);
                        startActivity(notificationIntent);
                        break;
                    case 9:
                        startActivity(new Intent(ActivityMore.this, ActivitySettings.class));
                        break;
                }
            }
        }));
    }

    /**
     * Opens ActivityReportAndForms with the menu title as the "type" extra and, unlike the
     * bottom-bar switches, leaves this screen on the back stack.
     */
    private void gotoForms(String title) {
        Intent intent = new Intent(ActivityMore.this, ActivityReportAndForms.class);
        intent.putExtra("type", title);
        startActivity(intent);
    }

    /**
     * Positive button opens the app through mananager; other buttons take no action.
     */
    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:

                    mananager.openApplication();
                    break;
            }
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.item_bus:
                startActivity(new Intent(this, ActivityMap.class));
                finish();
                break;
            // gotoBuyScreen only starts ActivityBuy; the finish that follows closes this screen,
            // matching the other bottom-bar cases.
            case R.id.item_buy:
                gotoBuyScreen();
                finish();
                break;
            case R.id.item_fav:
                startActivity(new Intent(this, ActivityFavorite.class));
                finish();
                break;
            case R.id.back_btn:
                finish();
                break;
        }
    }

    private void gotoBuyScreen() {
        Intent intent = new Intent(this, ActivityBuy.class);
        startActivity(intent);
    }

    /**
     * The BaseActivity prediction callbacks have empty bodies on this screen.
     */
    @Override
    public void onValidPredictionReceived(Prediction mNearestVehicle) {

    }

    @Override
    public void onErrorPredictionReceived(Prediction mNearestVehicle) {

    }

    @Override
    public void onAllCallsFinished(Prediction mNearestVehicle) {

    }

    @Override
    public void onVehicleStatusFinished() {

    }
}
