/*
 * Shows the ticket-buying screen inside the BaseActivity frame. It hides the list/map tab controls
 * and wires the bottom-bar items and a buy button to onClick. afterInit looks up the views, sets
 * the title and builds the DeepLinkMananager that the buy branch and the dialog listener both read
 * on each click. Choosing another bottom-bar item starts that screen and finishes this one, so the
 * tab screens replace each other instead of stacking. The prediction callbacks required by
 * BaseActivity are empty here.
 */
package com.cytario.actransit;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.cytario.actransit.model.Prediction;
import com.cytario.actransit.utils.DeepLinkMananager;
import com.google.android.material.tabs.TabLayout;

public class ActivityBuy extends BaseActivity implements View.OnClickListener {

    private Toolbar toolbar;
    private TabLayout listMapTabLayout;
    private LinearLayout ac_tab_container;
    private RelativeLayout item_bus, item_buy;
    private Button buy_tickets;
    /**
     * Package name given to the DeepLinkMananager built in afterInit; hasApplication and
     * openApplication are called on that manager.
     */
    private String tokenTransitPackageName = "com.tokentransit.tokentransit";
    private DeepLinkMananager mananager;

    private TextView actionTitle;
    private ImageView backButton;

    @Override
    protected int getLayout() {
        return R.layout.activity_buy;
    }

    @Override
    protected void afterInit(Bundle savedInstanceState) {
        super.afterInit(savedInstanceState);

        toolbar = findViewById(R.id.toolbar);
        actionTitle = findViewById(R.id.title_txt);
        String titleText = getStringResource(R.string.buy_tickets);
        actionTitle.setText(titleText);
        backButton = findViewById(R.id.back_btn);
        // Tapping the logo closes this screen, the same result as the back_btn case in onClick.
        findViewById(R.id.logo_img).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        setToolBar(toolbar);

        // Assigned once per afterInit; the buy case in onClick and dialogClickListener both call
        // through this field.
        mananager = new DeepLinkMananager(this, tokenTransitPackageName);

        findViewById(R.id.logo_img).setVisibility(View.VISIBLE);

        item_bus = findViewById(R.id.item_bus);
        item_bus.setOnClickListener(this);
        findViewById(R.id.item_more).setOnClickListener(this);
        findViewById(R.id.item_fav).setOnClickListener(this);

        listMapTabLayout = findViewById(R.id.list_map_tab_btn);
        ac_tab_container = findViewById(R.id.ac_tab_container);

        buy_tickets = findViewById(R.id.buy_tickets);
        buy_tickets.setOnClickListener(this);

        // The shared layout carries the list/map tabs and their container; this screen shows
        // neither.
        listMapTabLayout.setVisibility(View.GONE);
        ac_tab_container.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buy_tickets:
                // When hasApplication() is false, a dialog is shown instead. Only its positive
                // button leads to the same openApplication() call as this branch.
                if(mananager.hasApplication()){
                    mananager.openApplication();
                }else{
                    AppConstant.tokenTransitDialoge(this, dialogClickListener);
                }
                break;
            // Each bottom-bar case starts the target screen and then finishes this one, so
            // pressing back from the new screen does not come back here.
            case R.id.item_bus:
                startActivity(new Intent(this, ActivityMap.class));
                finish();
                break;
            case R.id.item_fav:
                startActivity(new Intent(this, ActivityFavorite.class));
                finish();
                break;
            case R.id.item_more:
                startActivity(new Intent(this, ActivityMore.class));
                finish();
                break;
            case R.id.back_btn:
                finish();
                break;
        }
    }

    /**
     * Only BUTTON_POSITIVE is handled, and it opens the app through the same manager the buy
     * button uses; any other button falls through with no action.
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


    /**
     * The four BaseActivity prediction callbacks are implemented with empty bodies, because this
     * screen shows no arrival predictions.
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
