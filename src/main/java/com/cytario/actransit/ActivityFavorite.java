/*
 * Shows the user's favorite stop and route predictions in a list that refreshes itself. A
 * java.util.Timer ticks every REFRESH_INTERVAL and posts to the main looper. Each tick checks
 * connectivity and then calls callPredictionApiFavorite. Per-call results come back through
 * onValidPredictionReceived and onErrorPredictionReceived and build up in
 * updatePredictionSelected. onAllCallsFinished then merges them by favorite key into hashMap and
 * rebuilds predictionSelected, the list the adapter draws. displayData then trims rows that are
 * only trip favorites. Favorite toggles from the adapter update the shared
 * PredictionFavoriteManager and restart the timer with cancelTimers followed by setFavoriteTimer,
 * and the pass-up menus open report dialogs.
 */
package com.cytario.actransit;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cytario.actransit.adapter.PredictionAdapter;
import com.cytario.actransit.listeners.IBottomSlideViewListener;
import com.cytario.actransit.listeners.IFavoriteListener;
import com.cytario.actransit.listeners.IOptionsListener;
import com.cytario.actransit.listeners.IRegisterFavorite;
import com.cytario.actransit.listeners.IVehicleUIUpdateListener;
import com.cytario.actransit.listeners.NoticeApiCallingFinish;
import com.cytario.actransit.model.BusStop;
import com.cytario.actransit.model.Prediction;
import com.cytario.actransit.model.Vehicle;
import com.cytario.actransit.utils.DateUtility;
import com.cytario.actransit.utils.LocalBusStops;
import com.cytario.actransit.utils.MyLog;
import com.google.android.material.tabs.TabLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static com.cytario.actransit.AppConstant.RESTORED_DATA;
import static com.cytario.actransit.AppConstant.getVehicleArrivingStatusWithRespectoTime;
import static com.cytario.actransit.AppConstant.getVehicleStatus;
import static com.cytario.actransit.AppConstant.indexExists;
import static com.cytario.actransit.AppConstant.isNumber;
import static com.cytario.actransit.AppConstant.scrollingPositionsActFavorite;
import static com.cytario.actransit.AppConstant.showCustomDialogForPassUp;
import static com.cytario.actransit.AppConstant.vehicleStatusHashMap;

public class ActivityFavorite extends BaseActivity implements
        View.OnClickListener,
        IFavoriteListener,
        NoticeApiCallingFinish,
        IOptionsListener,
        IVehicleUIUpdateListener,
        IRegisterFavorite
{

    private ImageView backButton;
    private TabLayout listMapTabLayout;
    private TextView permission;
    private TextView actionTitle, noPredictionTxt;
    private LinearLayout ac_tab_container;
    /**
     * Shared singleton holding the stored favorites; its favPredictions map decides which results
     * are kept during a merge.
     */
    private PredictionFavoriteManager favoriteManager;
    private PredictionAdapter adapter;
    /**
     * Null whenever no refresh timer is running; setFavoriteTimer only creates a new timer while
     * this is null.
     */
    private Timer favoriteTimer = null;
    private LocalBusStops localBusStops;
    private String TAG = "ActivityFavorite";
    /**
     * Stays false until the first onResume, so that call does not reload favorites or restart the
     * timer that afterInit has just set up.
     */
    private boolean isFirsTimeOnResume = false;
    /**
     * Merge table keyed by favorite key, emptied at the start of every merge so each refresh is
     * built from scratch.
     */
    private HashMap<String, Prediction> hashMap = new HashMap<>();
    /**
     * This same instance is handed to the adapter, so the code always changes its contents in
     * place (clear, addAll) and never reassigns it.
     */
    private ArrayList<Prediction> predictionSelected = new ArrayList<>();
    /**
     * Collects results from one round of prediction calls; it is cleared only after a merge
     * produces at least one entry.
     */
    private ArrayList<Prediction> updatePredictionSelected = new ArrayList<>();
    private int callCounter = 0;
    /**
     * While true, timer ticks skip the prediction call but still update the progress and
     * empty-state views.
     */
    private boolean isBusScheduleAPIcallOn = false;
    boolean is11PermissionRequired = false;
    private Toolbar toolbar;
    private RecyclerView recyclerView;
    private CardView progressBar;
    private LinearLayout permissionLayout;
    /**
     * Created with the no-argument constructor in afterInit, so it posts to the looper of the
     * thread that ran afterInit.
     */
    private Handler handler;
    /**
     * Reposts itself on the same handler every REFRESH_INTERVAL, so it keeps running until
     * cancelTimers removes its pending callback.
     */
    private Runnable runnableCode = new Runnable() {
        @Override
        public void run() {
            MyLog.e("Favorite Handlers", "Called on main thread");

            handler.postDelayed(this, Constants.REFRESH_INTERVAL); //Set the delay
        }
    };

    // Handles the bus schedule and pass-up options of the prediction menu
    IBottomSlideViewListener menuClick = (prediction, vehicle, dialog, view) -> {
        if (view.getId() == R.id.txtBusSchedule) {
            // Spaces in the direction are encoded for the query string; for example "To Fruitvale"
            // becomes "To%20Fruitvale", giving ...?To=To%20Fruitvale&On=<value>.
            String direction = prediction.getRouteDirection().replace(" ", "%20");
            String url = "https://actransit.org/bus-lines-schedules/" + prediction.getRoute() + "?To=" + direction + "&On="
                    + AppConstant.setParameterValueForBusScheduleUrl();
            Log.e(TAG, "-:" + url);
            Constants.openURL(this, url);
            dialog.dismiss();
        } else if (view.getId() == R.id.txtReportPassup) {
            // The labels are passed in a fixed order (arriving, arrived, min), which the
            // formatting helper receives positionally.
            String[] status = {getString(R.string.arriving), getString(R.string.arrived), getString(R.string.min)};
            String stopname = String.format("Stop: %s (%s)", prediction.getStopName(), prediction.getStopID());

            String time;
            // A numeric prediction is formatted through the status helper. Any other text is shown
            // unchanged, and the getVehicleStatus result is only logged.
            if (isNumber(vehicle.getPrdctdn())) {
                time = getVehicleArrivingStatusWithRespectoTime(Float.parseFloat(vehicle.getPrdctdn()), status, false);
            } else {
                time = vehicle.getPrdctdn();
                String display_val = getVehicleStatus(vehicle.getPrdctdn(), vehicle.getType(), vehicle.isDly(), this);
                MyLog.e("#display_text", display_val);
            }

            // The order of the dialog message is route, direction, stop label, time.
            String message[] = {prediction.getRoute(), prediction.getRouteDirection(), stopname, time};

            showCustomDialogForPassUp(this, getString(R.string.report_passup), message,
                    getString(R.string.btn_continue), getString(R.string.cancel),
                    (passupDialog, cardView, v) -> {
                        if (v.getId() == R.id.buttonOK) {
                            // Without storage permission the user is asked first. With permission,
                            // the report is submitted only when stored pass-up info exists (its
                            // first field is not "no_data"), passing fields 1 to 3.
                            if (!AppConstant.checkPermissions(this)) {
                                showDialogeForPermissionCheck(this, prediction, cardView, vehicle.getVehicleID());
                            } else if (!Constants.getPassUpInfo()[0].equals("no_data")) {
                                String[] passupInfo = {Constants.getPassUpInfo()[1],
                                        Constants.getPassUpInfo()[2], Constants.getPassUpInfo()[3]};
                                submitPassupForm(passupDialog, prediction, cardView, vehicle.getVehicleID(), passupInfo, false);
                            }
                        } else if (v.getId() == R.id.buttonCancel) {
                            passupDialog.dismiss();
                        }
                    }, true);
            // The menu sheet closes as soon as the pass-up dialog is shown, whatever the user then
            // picks there.
            dialog.dismiss();
        }
    };


    @Override
    protected void beforeInit(Bundle savedInstanceState) {
        super.beforeInit(savedInstanceState);

    }

    @Override
    protected void afterInit(Bundle savedInstanceState) {
        super.afterInit(savedInstanceState);
        // Saved horizontal scroll offsets are indexed by list position, so they are cleared before
        // a new list is built.
        scrollingPositionsActFavorite.clear();
        toolbar = findViewById(R.id.toolbar);
        actionTitle = findViewById(R.id.title_txt);
        backButton = findViewById(R.id.back_btn);
        ImageView logo = findViewById(R.id.logo_img);
        // The logo acts as a second way to close this screen.
        logo.setOnClickListener(view -> {
            finish();
        });
        logo.setVisibility(View.VISIBLE);
        permission = findViewById(R.id.permission_btn);

        permissionLayout = findViewById(R.id.ll_11_permission);
        listMapTabLayout = findViewById(R.id.list_map_tab_btn);
        ac_tab_container = findViewById(R.id.ac_tab_container);
        RelativeLayout bus = findViewById(R.id.item_bus);
        bus.setOnClickListener(this);
        RelativeLayout buy = findViewById(R.id.item_buy);
        buy.setOnClickListener(this);


        recyclerView = findViewById(R.id.recycler_view);
        noPredictionTxt = findViewById(R.id.no_prediction_txt);
        progressBar = findViewById(R.id.progress_circular);
        // The list/map tabs are not used on this screen.
        listMapTabLayout.setVisibility(View.GONE);
        ac_tab_container.setVisibility(View.GONE);
        backButton.setOnClickListener(this);
        setToolBar(toolbar);
        RelativeLayout more = findViewById(R.id.item_more);
        more.setOnClickListener(this);
        handler = new Handler();

        localBusStops = LocalBusStops.getInstance();

        LinearLayoutManager layoutManager = new LinearLayoutManager(getInstance());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        actionTitle.setText(getResources().getString(R.string.favorite_title));

        // The context must be set before loadFavoriteList, which reads the stored favorites.
        favoriteManager = PredictionFavoriteManager.getInstance();
        favoriteManager.setContext(getInstance());


        favoriteManager.loadFavoriteList();
        Log.e("favorite_Size", "afterInit: " + favoriteManager.getFavPredictions().size());
        // The adapter gets predictionSelected itself, so later in-place changes to that list are
        // what it displays.
        adapter = new PredictionAdapter(getInstance(), predictionSelected);

        adapter.setActivity(this);
        adapter.setiFavoriteListener(this);
        adapter.setiOptionsListener(this);
        adapter.setiVehicleUIUpdateListener(this);
        adapter.setOnfavorieAndUnfavoriteListener(this);
        recyclerView.setAdapter(adapter);
        // Registers this activity for the favorite-call and call-finished callbacks before the
        // timer fires its first request.
        setMultipleCallListenerFavorite(getInstance());
        noticeApiCallingFinish = this;
        // Stored trip favorites are cleaned before the first refresh, so the initial merge sees
        // the cleaned state.
        removeAllFavoriteTripsSavedUsingVehicleIds();
        // The first tick runs with zero delay, so data loads right away instead of after one
        // interval.
        setFavoriteTimer();

    }

    @Override
    public void onClick(View view) {
        // The bottom navigation items start their screen and then finish this one; the back button
        // only finishes.
        switch (view.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.item_bus:
                startActivity(new Intent(this, ActivityMap.class));
                finish();
                break;
            case R.id.item_buy:
                gotoBuyScreen();
                finish();
                break;
            case R.id.item_more:
                startActivity(new Intent(this, ActivityMore.class));
                finish();
                break;
        }
    }


    @Override
    public void onValidPredictionReceived(Prediction prediction) {
        // Valid results are only queued here; nothing reaches the adapter until onAllCallsFinished
        // merges them.
        updatePredictionSelected.addAll(prediction.getList());
    }

    @Override
    public void onErrorPredictionReceived(Prediction prediction) {
        // Every local favorite at the failing stop is marked offline, given an empty vehicle list
        // and queued, so it still shows in the list. These are the manager's own objects, changed
        // in place.
        List<Prediction> predictionList = favoriteManager.getLocalFavoriteList();
        for (int i = 0; i < predictionList.size(); i++) {
            if (prediction.getStopID().equals(predictionList.get(i).getStopID())) {
                ArrayList<Vehicle> vehicles = new ArrayList<>();
                predictionList.get(i).setOffline(true);
                predictionList.get(i).setVehicles(vehicles);
                updatePredictionSelected.add(predictionList.get(i));
                MyLog.e(TAG, "matched");
            }
        }
    }

    /**
     * The merge is posted to the main thread, as the adapter's list and the shared maps it
     * changes are also read and changed there. The surrounding try only covers posting the task,
     * not exceptions thrown inside it.
     */
    @Override
    public void onAllCallsFinished(Prediction prediction) {
        try {
            handler.post(() -> {

                // Starting each merge from an empty table keeps results from an earlier round out
                // of this one.
                hashMap.clear();

                ArrayList<Integer> invalidStopIndices = new ArrayList<>();
                for (int i = 0; i < updatePredictionSelected.size(); i++) {
                    String stopId = updatePredictionSelected.get(i).getStopID();

                    // Results for stops missing from LocalBusStops are dropped from this round and
                    // also deleted from the stored favorites.
                    boolean isStopExisiting = LocalBusStops.getInstance().isValidStop(stopId);
                    if (!isStopExisiting) {
                        invalidStopIndices.add(i);
                        PredictionFavoriteManager.getInstance().removeNonExistingStop(stopId);

                    }
                }

                // remove from the end so the collected indices stay valid
                for (int i = invalidStopIndices.size() - 1; i >= 0; i--) {
                    // The cast to int selects remove(int index) rather than remove(Object), which
                    // would search for an Integer value and remove nothing.
                    updatePredictionSelected.remove((int) invalidStopIndices.get(i));
                }


                for (int i = 0; i < updatePredictionSelected.size(); i++) {
                    Prediction predictions = updatePredictionSelected.get(i);

                    String favoriteKey = AppConstant.createFavoriteKey(predictions);
                    // Only results whose key is still a stored favorite are merged; all others are
                    // ignored.
                    if (PredictionFavoriteManager.getInstance().favPredictions.containsKey(favoriteKey)) {
                        // A later result for a key already in the table adds its vehicle to the
                        // first prediction. For example, results at 10:05 and 10:20 for one key
                        // end up as a single row with two vehicles, sorted by schedule time.
                        if (hashMap.containsKey(favoriteKey)) {
                            Prediction oldPrediction = hashMap.get(favoriteKey);
                            List<Vehicle> vehicleList = new ArrayList<>();
                            vehicleList.addAll(oldPrediction.getVehicles());
                            oldPrediction.getVehicles().clear();
                            Vehicle vehicle = new Vehicle();
                            vehicle.setVehicleID(predictions.getVehicleID());
                            vehicle.setPredictionTime(predictions.getPredictionTime());
                            vehicle.setRoute(predictions.getRoute());
                            vehicle.setScheduleTime(predictions.getScheduleTime());
                            vehicle.setStopId(predictions.getStopID());
                            vehicle.setType(predictions.getType());
                            vehicle.setDyn(predictions.getDny());
                            vehicle.setDly(predictions.isDly());
                            vehicle.setPrdctdn(predictions.getPrdctdn());
                            // The duplicate check depends on Vehicle equality, so a repeated
                            // vehicle does not appear twice.
                            if (vehicleList.contains(vehicle)) {
                                Log.e("favorite###", "already exisit: ");
                            } else {

                                vehicleList.add(vehicle);

                            }

                            // The cast holds because vehicleList was created as an ArrayList just
                            // above.
                            Constants.sortVehiclesByScheduleTime((ArrayList<Vehicle>) vehicleList, false);


                            oldPrediction.setVehicles(vehicleList);

                            // The row's stop-favorite flag is copied from the matching local
                            // favorite, and the table entry is written only when such a match
                            // exists.
                            for (int j = 0; j < favoriteManager.getLocalFavoriteList().size(); j++) {
                                Prediction favPrediction = favoriteManager.getLocalFavoriteList().get(j);
                                if (favoriteKey.equals(AppConstant.createFavoriteKey(favPrediction))) {
                                    oldPrediction.setFavorite(favPrediction.isFavorite());
                                    predictions.setTripFavorite(favPrediction.isTripFavorite());
                                    hashMap.put(favoriteKey, oldPrediction);
                                }
                            }


                        } else {

                            // Offline predictions keep the empty vehicle list set in
                            // onErrorPredictionReceived. Online ones get a single vehicle built
                            // from their own fields.
                            if (!predictions.isOffline()) {
                                List<Vehicle> vehicleList = new ArrayList<>();
                                Vehicle vehicle = new Vehicle();
                                vehicle.setVehicleID(predictions.getVehicleID());
                                vehicle.setScheduleTime(predictions.getScheduleTime());
                                if (PredictionFavoriteManager.getInstance().favPredictions.containsKey(favoriteKey)) {
                                    Prediction fav = PredictionFavoriteManager.getInstance().favPredictions.get(favoriteKey);
                                    predictions.setTripFavoriteScheduleTime(fav.getTripFavoriteScheduleTime());
                                    for (int j = 0; j < fav.getVehicles().size(); j++) {
                                        Vehicle vehicleFav = fav.getVehicles().get(j);
                                        // A new vehicle counts as a favorite trip when the stored
                                        // favorite has a favorite vehicle with the same schedule
                                        // time, and that time is then recorded in the trip list.
                                        if (vehicleFav.getScheduleTime().equals(vehicle.getScheduleTime())) {
                                            if (vehicleFav.isFavoriteVehicle()) {
                                                vehicle.setFavoriteVehicle(true);
                                                // The list is the stored favorite's own, which may hold the time already.
                                                if (!predictions.getTripFavoriteScheduleTime().contains(vehicle.getScheduleTime()))
                                                    predictions.getTripFavoriteScheduleTime().add(vehicle.getScheduleTime());
                                            }

                                        }

                                    }

                                }
                                vehicle.setPredictionTime(predictions.getPredictionTime());
                                vehicle.setRoute(predictions.getRoute());
                                vehicle.setStopId(predictions.getStopID());
                                vehicle.setType(predictions.getType());
                                vehicle.setDyn(predictions.getDny());
                                vehicle.setDly(predictions.isDly());
                                vehicle.setPrdctdn(predictions.getPrdctdn());

                                vehicleList.add(vehicle);
                                predictions.setVehicles(vehicleList);
                            }

                            for (int j = 0; j < favoriteManager.getLocalFavoriteList().size(); j++) {
                                Prediction favPrediction = favoriteManager.getLocalFavoriteList().get(j);
                                // Here the key is built by joining stop ID, route and direction,
                                // and it must equal favoriteKey for the favorite flags to be
                                // copied.
                                String localFavoriteKey = favPrediction.getStopID() + favPrediction.getRoute() + favPrediction.getRouteDirection();
                                if (favoriteKey.equals(localFavoriteKey)) {
                                    predictions.setFavorite(favPrediction.isFavorite());
                                    predictions.setTripFavorite(favPrediction.isTripFavorite());

                                    // The prediction enters the table only through a matching
                                    // local favorite; if there is no match, this result is left
                                    // out.
                                    hashMap.put(favoriteKey, predictions);
                                }

                            }


                        }
                    }
                }

                // Favorites with no result in this round are filled in from stored data, so they
                // stay visible.
                for (String key : favoriteManager.getFavPredictions().keySet()) {
                    if (!hashMap.containsKey(key)) {
                        Prediction predictions = favoriteManager.getFavPredictions().get(key);
                        hashMap.put(key, predictions);
                    }
                }

                // With an empty table, the displayed list and the queued results are both kept as
                // they were.
                if (hashMap.size() >= 1) {
                    List<Prediction> predictionList = new ArrayList<>();
                    for (Map.Entry<String, Prediction> predictionEntry : hashMap.entrySet()) {
                        predictionList.add(predictionEntry.getValue());
                    }

                    predictionSelected.clear();
                    updatePredictionSelected.clear();
                    predictionSelected.addAll(predictionList);
                    runOnUiThread(() -> adapter.sortPredictionsList());


                }

                // Saved offsets are re-applied by list index. Zero offsets and indices past the
                // end of the list are skipped.
                for (Map.Entry<Integer, Integer> position : scrollingPositionsActFavorite.entrySet()) {
                    int key = position.getKey();
                    int value = position.getValue();
                    if (value > 0) {
                        Log.e("scroll positions", "onAllCallsFinished: " + key);
                        Log.e("scroll value", "onAllCallsFinished: " + value);
                        if (predictionSelected != null) {
                            if (indexExists(predictionSelected, key) && predictionSelected.get(key) != null) {
                                predictionSelected.get(key).setScrollXposition(value);
                            }
                        }
                    }
                }

                // The loop walks a copy, so the shared list can change without breaking the
                // iteration.
                for (Prediction prediction1 : new ArrayList<>(predictionSelected)) {
                    String stopidd = prediction1.getStopID();

                    if (prediction1.getVehicles() != null) {
                        if (prediction1.getVehicles().size() > 0) {

                            // vehicleTime comes from the first vehicle: a numeric value such as
                            // "7" gives 7, non-numeric text gives -1, and a missing or empty
                            // vehicle list gives 1000.
                            if (prediction1.getVehicles().get(0).getPrdctdn() != null) {
                                if (isNumber(prediction1.getVehicles().get(0).getPrdctdn())) {
                                    prediction1.setVehicleTime(Integer.valueOf(prediction1.getVehicles().get(0).getPrdctdn()));
                                } else {
                                    prediction1.setVehicleTime(-1);
                                }

                            }

                        } else {

                            prediction1.setVehicleTime(1000);
                        }
                    } else prediction1.setVehicleTime(1000);

                    // Distance is copied from the bus stop whose ID matches. The IDs are compared
                    // as strings first and then parsed to integers.
                    List<BusStop> busStops1 = new ArrayList<>();
                    for (int i1 = 0; i1 < localBusStops.allBusTops.size(); i1++) {
                        if (prediction1.getStopID().equals(String.valueOf(localBusStops.allBusTops.get(i1).getStopId()))) {
                            busStops1.add(localBusStops.allBusTops.get(i1));
                        }
                    }

                    for (BusStop b : busStops1) {
                        if (b.getStopId() == Integer.parseInt(stopidd)) {

                            prediction1.setDistance(b.getDistance());
                        }

                    }

                }
                // displayData trims the rows, and then the progress card is hidden.
                runOnUiThread(() -> {
                    displayData();
                    progressBar.setVisibility(View.GONE);

                });
                // These inherited flags and counters are reset only after the merge, which lets
                // the next round of calls start.
                isBsyFav = false;
                noticeFavoriteCounter = 0;
                noticeErrorPredictionCounter = 0;
            });

        } catch (Exception ex) {


        }
    }

    @Override
    public void onVehicleStatusFinished() {
        // Status changes can touch any row, so the whole list is redrawn.
        runOnUiThread(() -> adapter.notifyDataSetChanged());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        try {
            // An empty result array throws here and is caught, so the timer is not restarted.
            if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                // On Android R and above, the method returns without restarting refreshes while
                // read access is still not granted. Below R, the denial is handled and refreshing
                // restarts anyway.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    if (!Common.checkPermission(this, new String[]{READ_EXTERNAL_STORAGE}, Constants.galleryPermissionRequestCode)) {
                        return;
                    }
                } else {
                    Common.handlePermissionResultIfDenied(this, permissions[0]);
                }

            }
            cancelTimers();
            setFavoriteTimer();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void setFavoriteTimer() {
        // With no favorites stored, no timer is started; the lists are emptied and the empty-state
        // text is shown.
        if (favoriteManager.getLocalFavoriteList().size() > 0) {
            // The null check stops a second timer from stacking, and isBsyFav keeps a new timer
            // from starting during a round that is still running.
            if (favoriteTimer == null && !isBsyFav) {
                favoriteTimer = new Timer();
                favoriteTimer.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        // The timer runs on its own thread, so each tick posts to the main looper
                        // before touching any views.
                        new Handler(Looper.getMainLooper()).post(() -> {
                            progressBar.setVisibility(View.VISIBLE);
                            // When offline, this tick only shows the error and returns. The timer
                            // keeps running, and the next tick tries again.
                            if (!isInternetConnectionAvailable(getInstance())) {
                                Toast.makeText(getInstance(), getResources().getString(R.string.internet_error), Toast.LENGTH_SHORT).show();
                                noPredictionTxt.setVisibility(View.VISIBLE);
                                noPredictionTxt.setText(getStringResource(R.string.internet_error));
                                progressBar.setVisibility(View.GONE);
                                return;
                            }
                            noPredictionTxt.setVisibility(View.GONE);
                            if (!isBusScheduleAPIcallOn) {
                                // The shared vehicle status map is emptied before each request, so
                                // statuses from the previous round are not reused.
                                vehicleStatusHashMap.clear();
                                callPredictionApiFavorite();
                            }

                        });

                    }
                }, 0, Constants.REFRESH_INTERVAL);
            }

        } else {
            hashMap.clear();
            predictionSelected.clear();
            updatePredictionSelected.clear();
            adapter.notifyDataSetChanged();
            noPredictionTxt.setVisibility(View.VISIBLE);
        }

    }

    /**
     * A cancelled Timer cannot be scheduled again, so the field is set to null to let
     * setFavoriteTimer build a new one.
     */
    private void cancelTimers() {
        if (favoriteTimer != null) {
            favoriteTimer.cancel();
            favoriteTimer = null;
        }

        handler.removeCallbacks(runnableCode);
    }

    @Override
    public void onBackPressed() {

        // Refreshes stop before the screen closes, so no tick posts work to a finishing activity.
        cancelTimers();
        super.onBackPressed();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // No refreshes run while the screen is hidden; onResume restarts them.
        cancelTimers();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        cancelTimers();
    }


    @Override
    public void registerFavoriteVehicle(Prediction prediction) {
        // A result of 1 registers the route and stop, 0 unregisters them, and any other value does
        // nothing.
        int isSubscribing = AppConstant.isSubscribeOrUnSubscribe(prediction);
        if (isSubscribing == 1) {
            registerFavorite(AppConstant.geFavoriteRegisterAndUnregisterPayload(prediction.getRoute(), prediction.getStopID()));
        } else if (isSubscribing == 0) {
            unRegisterFavorite(AppConstant.geFavoriteRegisterAndUnregisterPayload(prediction.getRoute(), prediction.getStopID()));

        }
    }

    @Override
    public void onPredictionFavorite(Prediction prediction, boolean isFavoriteClick) {
        // With both flags set, the stored entry is replaced by remove and then add. With only the
        // stop flag set, it is removed; otherwise it is added. Each path that changes what is
        // stored restarts refreshing.
        String favoriteKey = AppConstant.createFavoriteKey(prediction);
        if (isFavoriteClick) {
            if (prediction.isFavorite() && prediction.isTripFavorite()) {
                favoriteManager.remove(favoriteKey);
                favoriteManager.add(favoriteKey, prediction);
                cancelTimers();
                setFavoriteTimer();
            } else if (prediction.isFavorite() && !prediction.isTripFavorite()) {
                favoriteManager.remove(favoriteKey);
                cancelTimers();
                setFavoriteTimer();
            } else {
                favoriteManager.add(favoriteKey, prediction);

            }
        } else {
            // A trip favorite keeps its stored entry but loses its stop-favorite flag, is saved,
            // and is then refreshed. A plain favorite is removed from storage and from the list
            // immediately.
            if (prediction.isTripFavorite()) {
                prediction.setFavorite(false);
                favoriteManager.remove(favoriteKey);
                favoriteManager.add(favoriteKey, prediction);
                favoriteManager.saveFavorite();
                cancelTimers();
                setFavoriteTimer();


            } else {
                favoriteManager.remove(favoriteKey);
                predictionSelected.remove(prediction);
                adapter.notifyDataSetChanged();
                // When the last favorite goes, refreshing stops and the empty-state text appears.
                if (favoriteManager.getFavPredictions() == null || favoriteManager.getFavPredictions().size() == 0) {
                    noPredictionTxt.setVisibility(View.VISIBLE);
                    cancelTimers();
                }
            }

        }
        // The push subscription is updated after the local change, using the prediction's flags at
        // that point.
        int isSubscribing = AppConstant.isSubscribeOrUnSubscribe(prediction);
        if (isSubscribing == 1) {
            registerFavorite(AppConstant.geFavoriteRegisterAndUnregisterPayload(prediction.getRoute(), prediction.getStopID()));
        } else if (isSubscribing == 0) {
            unRegisterFavorite(AppConstant.geFavoriteRegisterAndUnregisterPayload(prediction.getRoute(), prediction.getStopID()));

        }
    }


    @Override
    public void onVehicleChanged(boolean isDelete) {

        // A deletion shows the stored favorites straight away without waiting for the network. Any
        // other change restarts refreshing to fetch fresh data.
        if (isDelete) {
            predictionSelected.clear();
            predictionSelected.addAll(favoriteManager.getLocalFavoriteList());
            adapter.notifyDataSetChanged();
            if (favoriteManager.getFavPredictions() == null || favoriteManager.getFavPredictions().size() == 0) {
                noPredictionTxt.setVisibility(View.VISIBLE);

            }
        } else {
            cancelTimers();
            setFavoriteTimer();
        }
    }

    /**
     * Rows that are trip favorites but not stop favorites keep only the vehicles whose schedule
     * time is in their trip list. For example, vehicles at 10:05, 10:20 and 10:35 with trip list
     * [10:20] leave only the 10:20 vehicle.
     */
    private void displayData() {
        ArrayList<Prediction> displyList = new ArrayList<>();

        for (int index = 0; index < predictionSelected.size(); index++) {

            Prediction prediction = predictionSelected.get(index);
            if (!prediction.isFavorite() && prediction.isTripFavorite()) {
                ArrayList<Vehicle> vehicles = new ArrayList<>();
                // The vehicles are copied first because the prediction's own list is cleared and
                // refilled further down.
                vehicles.addAll(prediction.getVehicles());
                ArrayList<Vehicle> tripFavoriteVehicles = new ArrayList<>();
                for (int j = 0; j < vehicles.size(); j++) {
                    String predictionSchedule = vehicles.get(j).getScheduleTime();
                    for (int k = 0; k < prediction.getTripFavoriteScheduleTime().size(); k++) {

                        if (predictionSchedule.equals(prediction.getTripFavoriteScheduleTime().get(k))) {
                            Log.e(TAG, "displayData: favorite found " + k);
                            tripFavoriteVehicles.add(vehicles.get(j));

                        }
                    }
                }
                prediction.getVehicles().clear();
                prediction.getVehicles().addAll(tripFavoriteVehicles);

                displyList.add(prediction);

            } else displyList.add(prediction);
        }
        predictionSelected.clear();
        predictionSelected.addAll(displyList);
        adapter.sortPredictionsList();
        // The empty-state text is only ever shown here, never hidden; the timer tick hides it.
        if (predictionSelected == null || predictionSelected.size() == 0) {
            noPredictionTxt.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected int getLayout() {
        return R.layout.activity_favorite;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Later resumes reload favorites and restart refreshing. On Android R and above they first
        // return if read permission is still missing.
        if (isFirsTimeOnResume) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                if (!Common.checkPermission(this, new String[]{READ_EXTERNAL_STORAGE}, Constants.galleryPermissionRequestCode)) {

                    return;
                }
            }
            favoriteManager.loadFavoriteList();
            permissionLayout.setVisibility(View.GONE);
            // Flags the shared constant that favorites were reloaded on resume.
            RESTORED_DATA = true;
            cancelTimers();
            setFavoriteTimer();
        } else {
            isFirsTimeOnResume = true;
        }
    }

    @Override
    public void onNoticeCallFinish(int count) {
        MyLog.e("fav_sort", count + "");
        // The same items are put back into the list and re-sorted by the adapter.
        List<Prediction> sortedList = new ArrayList<>();
        sortedList.addAll(predictionSelected);
        predictionSelected.clear();
        predictionSelected.addAll(sortedList);
        adapter.sortPredictionsList();
        MyLog.e("notify", "i am called");
    }




    private void gotoBuyScreen() {
        startActivity(new Intent(this, ActivityBuy.class));
    }

    @Override
    public void onPredictionMenu(Prediction prediction, Vehicle vehicle) {

        // Pass-up reports are limited per route, direction and stop key, using timestamps kept in
        // the session. If the stored time is 10:00:00 and the current time is 10:05:59, the
        // difference is 5 minutes and the report is blocked; at 10:06:00 it is 6 minutes and the
        // report is allowed.
        HashMap<String, String> hashMapOld = sessionManager.getHashStringValue("HashMapKEY");
        String key = createKey(prediction);
        if (hashMapOld != null && hashMapOld.containsKey(key)) {
            System.out.println(hashMapOld);
            long diff = calculateDifferance(hashMapOld.get(key), DateUtility.getCurrentDateTimeyyyyMMddTHHmmss());
            if (diff <= 5) {
                Common.openAlert(this,
                        "you cannot report pass-up before 5 mins",
                        false
                );
                return;

            }
            System.out.println();

        }


        // With no stored pass-up info, the full form opens with the prediction attached; otherwise
        // a confirmation dialog submits the stored info.
        if (Constants.getPassUpInfo()[0].equals("no_data")) {
            Intent goSearch = new Intent(this, ActivityPassUpForm.class);
            goSearch.putExtra("prediction", prediction);
            startActivity(goSearch);
        } else {

            String[] status = new String[3];

            status[0] = getString(R.string.arriving);
            status[1] = getString(R.string.arrived);
            status[2] = getString(R.string.min);


            String stopname = "Stop: %s (%s)";

            stopname = String.format(stopname, prediction.getStopName(), prediction.getStopID());

            String time;
            if (isNumber(vehicle.getPrdctdn())) {
                time = getVehicleArrivingStatusWithRespectoTime(Float.parseFloat(vehicle.getPrdctdn()), status, false);
            } else {

                time = vehicle.getPrdctdn();
                String display_val = getVehicleStatus(vehicle.getPrdctdn(), vehicle.getType(), vehicle.isDly(), this);
                MyLog.e("#display_text", display_val);
            }

            // The time shown in the dialog is the prediction time reformatted from "yyyyMMdd
            // HH:mm" into a 12-hour "hh:mm a" form.
            String predictiontime = DateUtility.convertDateToString(prediction.getPredictionTime(), "yyyyMMdd HH:mm", "hh:mm a");

            String message[] = {prediction.getRoute(), prediction.getRouteDirection(), stopname, predictiontime};

            showCustomDialogForPassUp(this, getString(R.string.report_passup), message,
                    getString(R.string.btn_continue), getString(R.string.cancel),
                    (dialog, cardView, v) -> {
                        if (v.getId() == R.id.buttonOK) {
                            if (!Constants.getPassUpInfo()[0].equals("no_data")) {
                                String[] passupInfo = {Constants.getPassUpInfo()[1],
                                        Constants.getPassUpInfo()[2], Constants.getPassUpInfo()[3]};
                                submitPassupForm(dialog, prediction, cardView, vehicle.getVehicleID(), passupInfo, false);

                            }

                        } else if (v.getId() == R.id.buttonCancel) {
                            dialog.dismiss();
                        }
                    }, true);

        }

    }

    private String createKey(Prediction prediction) {
        return prediction.getRoute() + "-" + prediction.getRouteDirection().trim().replaceAll(" ", "") + "-" + prediction.getStopID();
    }

    /**
     * Both values are parsed with the "yyyy-MM-dd'T'HH:mm:ss" pattern and the difference is
     * truncated to whole minutes, so 4 min 59 s gives 4. A parse failure returns 0, and an end
     * time before the start time gives a negative result.
     */
    private long calculateDifferance(String startDate, String endDate) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        Date d1 = null;
        Date d2 = null;

        long diffMinutes = 0;
        try {
            d1 = format.parse(startDate);
            d2 = format.parse(endDate);

            //in milliseconds
            long diff = d2.getTime() - d1.getTime();

            diffMinutes = diff / (60 * 1000);


        } catch (Throwable e) {
            e.printStackTrace();
        }

        return diffMinutes;
    }


    /**
     * "No" submits the report without the permission when pass-up info is stored. "Yes" requests
     * both storage permissions, and the result arrives in onRequestPermissionsResult, which
     * restarts refreshing.
     */
    public void showDialogeForPermissionCheck(AppCompatActivity context, Prediction prediction, CardView cardView, String vehicleId) {
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();

        alertDialog.setTitle(getResources().getString(R.string.title_pass_up_form_form));
        alertDialog.setCancelable(true);
        alertDialog.setMessage(getResources().getString(R.string.permission_message_pasup));

        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.no), (dialog, which) -> {
            if(!Constants.getPassUpInfo()[0].equals("no_data")){
                String[] passupInfo = {Constants.getPassUpInfo()[1],
                        Constants.getPassUpInfo()[2], Constants.getPassUpInfo()[3]};
                submitPassupForm(alertDialog, prediction, cardView, vehicleId, passupInfo, false);
            }

        });
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.yes), (dialog, which) -> {
            ActivityCompat.requestPermissions(this, new String[]{READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE}, AppConstant.REQUEST_CODE);
        });

        alertDialog.show();

    }

    /**
     * The permission layout is hidden first, and refreshing starts only when both storage
     * permissions are already granted.
     */
    private void set11StoragePermissionView() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            permissionLayout.setVisibility(View.GONE);
            if (!Common.checkPermission(this, new String[]{WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE}, 101))
                return;
            setFavoriteTimer();
        } else {
            permissionLayout.setVisibility(View.GONE);
            if (!Common.checkPermission(this, new String[]{WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE}, 101))
                return;
            setFavoriteTimer();

        }
    }

    /**
     * Trip favorites that have saved vehicle IDs lose those IDs and their trip flag. Entries that
     * are not also stop favorites are removed, and the result is saved.
     */
    private void removeAllFavoriteTripsSavedUsingVehicleIds() {
        PredictionFavoriteManager.getInstance().loadFavoriteList();
        // The loop runs over a copy of the map because remove changes favPredictions during
        // iteration. The Prediction values are the stored objects themselves, so clearing them
        // changes the stored state.
        for (Map.Entry<String, Prediction> predictionEntry : new HashMap<>(PredictionFavoriteManager.getInstance().favPredictions).entrySet()) {
            String key = predictionEntry.getKey();
            Prediction predictions = predictionEntry.getValue();
            if (predictions.isTripFavorite() && predictions.getFavoriteVehicleID().size() > 0) {
                Log.e("clear", "clearPreviousFavoriteVehicles: " + predictions.isTripFavorite());
                predictions.getFavoriteVehicleID().clear();
                predictions.setTripFavorite(false);
                if (!predictions.isFavorite()) {
                    PredictionFavoriteManager.getInstance().remove(AppConstant.createFavoriteKey(predictions));
                }
            }

        }

        PredictionFavoriteManager.getInstance().saveFavorite();
    }
}
