/*
 * Builds the "more" menu screen. afterInit finds the toolbar, the back and logo buttons and three
 * shortcut rows, shows the app's version name, and fills a RecyclerView with entries built from
 * the more_list string array. Each entry carries a click-type string, and the adapter reports taps
 * back through onMoreItemClicked, which switches on that string to open a report form, the
 * tutorial, the privacy policy, notifications, a web page or another app. Shortcut rows go through
 * onClick instead, and each one except back starts its target before finishing this activity. The
 * DeepLinkMananager created in afterInit is shared with the bus-fares case and the dialog
 * listener, so both rely on afterInit having run. The prediction and vehicle callbacks are empty.
 */
package com.cytario.actransit.more;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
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

import com.cytario.actransit.ActivityBuy;
import com.cytario.actransit.ActivityFavorite;
import com.cytario.actransit.ActivityMap;
import com.cytario.actransit.ActivityNotification;
import com.cytario.actransit.ActivityReportAndForms;
import com.cytario.actransit.AppConstant;
import com.cytario.actransit.BaseActivity;
import com.cytario.actransit.Constants;
import com.cytario.actransit.PrivacyPolicyActivity;
import com.cytario.actransit.R;
import com.cytario.actransit.TutorialActivity;
import com.cytario.actransit.listeners.IMoreItemListener;
import com.cytario.actransit.model.Prediction;
import com.cytario.actransit.utils.DeepLinkMananager;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;

public class ActivityMoreNew extends BaseActivity implements View.OnClickListener, IMoreItemListener {

    private TabLayout listMapTabLayout;
    private LinearLayout ac_tab_container;

    /**
     * Labels from R.array.more_list, read by index 0 to 8 in generateItemValues, so the array
     * needs at least nine entries or an ArrayIndexOutOfBoundsException is thrown.
     */
    String[] moreArray;


    private TextView versionName;
    private Toolbar toolbar;
    private TextView actionTitle;
    private ImageView backButton;
    private RelativeLayout item_bus, item_buy;
    private DeepLinkMananager mananager;

    /**
     * Package name handed to DeepLinkMananager; the bus-fares entry checks for this app and opens
     * it.
     */
    private String tokenTransitPackageName = "com.tokentransit.tokentransit";

    @Override
    protected int getLayout() {
        return R.layout.activity_more;
    }

    @Override
    protected void beforeInit(Bundle savedInstanceState) {
        super.beforeInit(savedInstanceState);

    }

    @Override
    public void onErrorPredictionReceived(Prediction prediction) {
    }

    @Override
    public void onValidPredictionReceived(Prediction prediction) {
    }

    @Override
    public void onAllCallsFinished(Prediction prediction) {

    }

    @Override
    public void onVehicleStatusFinished() {

    }


    @Override
    public void onListFragmentInteraction(String id) {
        super.onListFragmentInteraction(id);
    }

    /**
     * Starts ActivityReportAndForms with data under the "type" extra.
     */
    private void gotoForms(String data) {
        Intent intent = new Intent(ActivityMoreNew.this, ActivityReportAndForms.class);
        intent.putExtra("type", data);
        startActivity(intent);
    }


    /**
     * Finds the views and attaches the click handlers; the logo tap and the back button both just
     * finish the activity.
     */
    protected void afterInit(Bundle savedInstanceState) {
        super.afterInit(savedInstanceState);
        actionTitle = findViewById(R.id.title_txt);
        actionTitle.setText(getResources().getString(R.string.more));
        versionName = findViewById(R.id.version_name);
        toolbar = findViewById(R.id.toolbar);
        backButton = findViewById(R.id.back_btn);
        backButton.setOnClickListener(this);
        ImageView iconImage = findViewById(R.id.logo_img);
        iconImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        listMapTabLayout = findViewById(R.id.list_map_tab_btn);
        ac_tab_container = findViewById(R.id.ac_tab_container);
        item_bus = findViewById(R.id.item_bus);
        item_bus.setOnClickListener(this);
        item_buy = findViewById(R.id.item_buy);
        item_buy.setOnClickListener(this);
        // The logo is shown while the list/map tab layout and its container are hidden on this
        // screen.
        iconImage.setVisibility(View.VISIBLE);
        listMapTabLayout.setVisibility(View.GONE);
        ac_tab_container.setVisibility(View.GONE);
        setToolBar(toolbar);
        findViewById(R.id.item_fav).setOnClickListener(this);
        // The manager creation and the version lookup share this try; a NameNotFoundException only
        // prints the stack trace and leaves the version text unset.
        try {
            mananager = new DeepLinkMananager(this, tokenTransitPackageName);
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // R.string.version is a format string that receives pInfo.versionName as its argument.
            String versionNo = String.format(getString(R.string.version), pInfo.versionName);
            versionName.setText(versionNo);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        RecyclerView recyclerView = findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getInstance()));
        // moreArray has to be loaded before generateItemValues reads it on the next line.
        moreArray = getResources().getStringArray(R.array.more_list);
        MoreRecyclerAdapter adapter = new MoreRecyclerAdapter(generateItemValues(), this);
        // The adapter's row click handler calls this listener directly, so it must be set before
        // the first tap or that call throws a NullPointerException.
        adapter.setiMoreItemListener(this);
        recyclerView.setAdapter(adapter);

    }

    /**
     * Bus, buy and favorites each start their screen and then finish this one, so pressing back
     * there does not return here; the back button only finishes.
     */
    @Override
    public void onClick(View view) {
        Intent intent = null;
        switch (view.getId()) {
            case R.id.item_bus:
                intent = new Intent(this, ActivityMap.class);
                startActivity(intent);
                finish();
                break;
            case R.id.item_buy:
                gotoBuyScreen();
                finish();
                break;
            case R.id.item_fav:
                intent = new Intent(this, ActivityFavorite.class);
                startActivity(intent);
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
     * Builds one MoreModel per label and adds it only when its display flag is true. Pass-up is
     * set to false, so the result holds eight entries: position 0 is lost-and-found with
     * moreArray[1], and position 7 is notifications with moreArray[8]. Each click type must match
     * a case label in onMoreItemClicked, or a tap on that entry does nothing.
     */
    private ArrayList<MoreModel> generateItemValues() {
        ArrayList<MoreModel> itemValues = new ArrayList<MoreModel>();
        MoreModel item;
        item = new MoreModel();
        // PASS_UP has no case in onMoreItemClicked; the entry is built but never added because its
        // display flag is false.
        item.setClickType(MoreModel.PASS_UP);
        item.setItemText(moreArray[0]);
        item.setDisplay(false);
        if (item.isDisplay()) {
            itemValues.add(item);
        }
        item = new MoreModel();
        item.setClickType(MoreModel.LOST_FOUND);
        item.setItemText(moreArray[1]);
        item.setDisplay(true);
        if (item.isDisplay()) {
            itemValues.add(item);
        }
        item = new MoreModel();
        item.setClickType(MoreModel.FEEDBACK);
        item.setItemText(moreArray[2]);
        item.setDisplay(true);
        if (item.isDisplay()) {
            itemValues.add(item);
        }
        item = new MoreModel();
        item.setClickType(MoreModel.MY_INCIDENTS);
        item.setItemText(moreArray[3]);
        item.setDisplay(true);
        if (item.isDisplay()) {
            itemValues.add(item);
        }
        item = new MoreModel();
        // These literal click types must equal the case labels in onMoreItemClicked character for
        // character.
        item.setClickType("bus-fares");
        item.setItemText(moreArray[4]);
        item.setDisplay(true);
        if (item.isDisplay()) {
            itemValues.add(item);
        }
        item = new MoreModel();
        item.setClickType("actransit.org");
        item.setItemText(moreArray[5]);
        item.setDisplay(true);
        if (item.isDisplay()) {
            itemValues.add(item);
        }
        item = new MoreModel();
        item.setClickType("tutorial");
        item.setItemText(moreArray[6]);
        item.setDisplay(true);
        if (item.isDisplay()) {
            itemValues.add(item);
        }
        item = new MoreModel();
        item.setClickType("privacy-policy");
        item.setItemText(moreArray[7]);
        item.setDisplay(true);
        if (item.isDisplay()) {
            itemValues.add(item);
        }
        item = new MoreModel();
        item.setClickType("notifications");
        item.setItemText(moreArray[8]);
        item.setDisplay(true);
        if (item.isDisplay()) {
            itemValues.add(item);
        }
        return itemValues;
    }

    /**
     * Buttons of the dialog from AppConstant.tokenTransitDialoge: positive makes the same
     * openApplication call as when the app is present, negative does nothing more.
     */
    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    mananager.openApplication();
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    break;
            }
        }
    };

    @Override
    public void onMoreItemClicked(MoreModel moreModel) {
        // A String switch throws a NullPointerException on a null click type, and any type without
        // a matching case does nothing.
        switch (moreModel.getClickType()) {
            case "bus-fares":
                // When hasApplication is false the dialog is shown first and its positive button
                // makes the openApplication call; otherwise the call is made at once.
                if (!mananager.hasApplication()) {
                    AppConstant.tokenTransitDialoge(this, dialogClickListener);
                } else {
                    mananager.openApplication();
                }
                break;
            case "actransit.org":
                // Fixed web address handed to Constants.openURL.
                String url = "http://www.actransit.org/";
                Constants.openURL(this, url);
                break;
            // The three report types share GenericReportActivity, which receives the whole
            // MoreModel as the Serializable extra "type_model".
            case "lost-and-found":
            case "feedback":
            case "my-incidents":
                Intent intent = new Intent(this, GenericReportActivity.class);
                intent.putExtra("type_model", moreModel);
                startActivity(intent);
                break;
            case "tutorial":
                Intent tutorialIntent = new Intent(ActivityMoreNew.this, TutorialActivity.class);
                // Passes flag 1 under the "flag" extra to TutorialActivity.
                tutorialIntent.putExtra("flag", 1);
                startActivity(tutorialIntent);
                break;
            case "privacy-policy":
                startActivity(new Intent(ActivityMoreNew.this, PrivacyPolicyActivity.class));
                break;
            case "notifications":
                Intent intent_notifications = new Intent(ActivityMoreNew.this, ActivityNotification.class);
                startActivity(intent_notifications);
                break;
        }
    }
}
