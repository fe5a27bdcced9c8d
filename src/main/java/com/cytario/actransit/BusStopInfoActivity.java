/*
 * Shows live arrival predictions for the single bus stop passed in the launching intent, and lets
 * the user favorite rows, open schedules and report pass-ups. onCreate builds the list and first
 * fetches the stop's route destinations; every outcome of that request starts a Timer whose ticks
 * fetch predictions. Each prediction response is grouped by stop, route and direction into
 * predictionSelected, the list the adapter shows. That response also triggers notice requests, an
 * occupancy request for the listed vehicles and placeholder rows for destinations with no live
 * bus. State is shared through static AppConstant maps and through the flags isBsy and
 * isBusScheduleAPIcallOn, which gate polling. onStop, onDestroy and back cancel the timer, and
 * resumes after the first one restart it.
 */
package com.cytario.actransit;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cytario.actransit.adapter.BusScheduleAdapter;
import com.cytario.actransit.adapter.PredictionAdapter;
import com.cytario.actransit.dialoge.line.LineModel;
import com.cytario.actransit.dialoge.line.SearchByLineAdapter;
import com.cytario.actransit.dialoge.line.SearchByLineDialogue;
import com.cytario.actransit.listeners.IBottomSlideViewListener;
import com.cytario.actransit.listeners.IBusScheduleLinkListener;
import com.cytario.actransit.listeners.IFavoriteListener;
import com.cytario.actransit.listeners.IOptionsListener;
import com.cytario.actransit.listeners.IPassUpDialogClickListeenr;
import com.cytario.actransit.listeners.IRegisterFavorite;
import com.cytario.actransit.listeners.IVehicleUIUpdateListener;
import com.cytario.actransit.model.BusScheduleModelDestinationApi;
import com.cytario.actransit.model.BusScheduleRouteDestinationModel;
import com.cytario.actransit.model.BusStop;
import com.cytario.actransit.model.BusStopSerializable;
import com.cytario.actransit.model.Notice;
import com.cytario.actransit.model.Prediction;
import com.cytario.actransit.model.Service;
import com.cytario.actransit.model.Vehicle;
import com.cytario.actransit.model.VehicleStatus;
import com.cytario.actransit.utils.DateUtility;
import com.cytario.actransit.utils.LocalBusStops;
import com.cytario.actransit.utils.MyLog;
import com.cytario.actransit.ws.HttpsAsyncClient;
import com.google.android.gms.maps.model.LatLng;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The adapter reports favorite toggles, option menus, vehicle UI events and subscription requests
 * back through these interfaces; onCreate wires all of them to this activity.
 */
public class BusStopInfoActivity extends BaseActivity implements IFavoriteListener, IOptionsListener,
        IVehicleUIUpdateListener, IRegisterFavorite {
    private static final String TAG = "BusStopInfoActivity";
    /**
     * The adapter is built on this same list object, so callers mutate it in place (clear and
     * addAll) and then notify the adapter rather than replacing the reference.
     */
    private List<Prediction> predictionSelected = new ArrayList<>();
    /**
     * Stop ID as a string, taken from the intent extra; it is the stpid parameter for prediction
     * requests and the stop for placeholder names.
     */
    private String selectedStopID;
    /**
     * Null whenever polling is stopped; setBusInfoTimer only creates a timer when this is null.
     */
    private Timer infoTimer = null;
    /**
     * False until the first onResume has run; that first resume follows onCreate, whose
     * destinations request already starts polling.
     */
    private boolean isFirsTimeOnResume = false;
    /**
     * True from the moment a prediction request is sent until its success or JSONObject failure
     * callback runs.
     */
    private boolean isBsy = false;
    boolean isFav = false;
    /**
     * Groups parsed predictions by stop, route and direction so one row can carry several
     * vehicles; cleared at the start of every successful prediction response.
     */
    private HashMap<String, Prediction> hashMap = new HashMap<>();
    private PredictionAdapter adapter;
    private ArrayList<Prediction> arrayListErrorPredictions = new ArrayList<>();
    /**
     * Holds the one stop built in onCreate; the prediction handler copies its distance onto
     * matching rows.
     */
    public List<BusStop> stopsData = new ArrayList<>();
    private PredictionFavoriteManager favoriteManager;
    private static BusStopInfoActivity instance;
    /**
     * True while a destinations request (from destinationApi or busScheduleApiCall) is in flight;
     * timer ticks skip the prediction call during that time.
     */
    private boolean isBusScheduleAPIcallOn = false;
    private TextView noPredictionText;
    private TextView bus_schedule_btn;
    private CardView progressBar;
    private LinearLayout no_prediction_container;
    /**
     * Created in onCreate on the main thread; cancelTimers removes runnableCode from it.
     */
    private Handler handler;
    /**
     * This re-posts itself every REFRESH_INTERVAL until cancelTimers removes it.
     */
    private Runnable runnableCode = new Runnable() {
        @Override
        public void run() {
            Log.d("Handlers", "Called on main thread");
            // Repeat this same runnable after the interval
            handler.postDelayed(this, Constants.REFRESH_INTERVAL);
        }
    };


    @Override
    protected int getLayout() {
        return R.layout.activity_bus_stop_info;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The AppConstant fields are static and outlive this activity. Clearing the saved scroll
        // offsets and the destinations model keeps another stop's data out of this screen until
        // the new destinations arrive.
        AppConstant.scrollingPositionsActBusInfo.clear();
        AppConstant.destinationApiforInfo = null;
        stopsData.clear();
        // The launcher must supply a BusStopSerializable under the key "busStop"; without it
        // getStopId fails before the layout is set.
        BusStopSerializable busStop = (BusStopSerializable) getIntent().getSerializableExtra("busStop");
        selectedStopID = String.valueOf(busStop.getStopId());
        Log.e(TAG, "selectedStopID: " + selectedStopID);
        setContentView(R.layout.activity_bus_stop_info);
        // Copies the serializable stop into a BusStop with a Location and LatLng, because
        // stopsData and the distance lookup work on BusStop objects.
        BusStop busStop1 = new BusStop();
        busStop1.setStopId(busStop.getStopId());
        busStop1.setName(busStop.getName());
        busStop1.setLatitude(busStop.getLatitude());
        busStop1.setLongitude(busStop.getLongitude());
        busStop1.setScheduledTime(busStop.getScheduledTime());
        busStop1.setDistance(busStop.getDistance());
        busStop1.setSelected(false);
        Location location = new Location(busStop.getName());
        location.setLatitude(busStop.getLatitude());
        location.setLongitude(busStop.getLongitude());
        busStop1.setLocation(location);
        busStop1.setLatlong(new LatLng(busStop.getLatitude(), busStop.getLongitude()));
        stopsData.add(busStop1);
        handler = new Handler();
        // The favorites list is loaded here, before any prediction arrives, so
        // setPredictionAsFavourite can mark rows on the first response.
        favoriteManager = PredictionFavoriteManager.getInstance();
        favoriteManager.setContext(this);
        favoriteManager.loadFavoriteList();
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
        Toolbar toolbar = findViewById(R.id.toolbar);
        TextView toolbarTxt = findViewById(R.id.title_txt);
        no_prediction_container = findViewById(R.id.no_prediction_container);
        noPredictionText = findViewById(R.id.no_prediction_txt);
        bus_schedule_btn = findViewById(R.id.bus_schedule_btn);
        bus_schedule_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The footer button opens the schedules web page in place of in-app data.
                Constants.openURL(BusStopInfoActivity.this, "https://m.actransit.org/#Schedules");
            }
        });
        LinearLayout ac_tab_container = findViewById(R.id.ac_tab_container);
        ac_tab_container.setVisibility(View.GONE);
        ImageView imgBackCustom = findViewById(R.id.back_btn);
        imgBackCustom.setVisibility(View.VISIBLE);
        progressBar = findViewById(R.id.progress_circular);
        imgBackCustom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        toolbarTxt.setText(getResources().getString(R.string.my_bus));
        setSupportActionBar(toolbar);
        // Get a support ActionBar corresponding to this toolbar
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayShowTitleEnabled(false);
            ab.setDisplayShowHomeEnabled(false);
        }
        RecyclerView mRecyclerView = findViewById(R.id.recycler_view_info);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        DefaultItemAnimator itemAnimator = new DefaultItemAnimator();
        mRecyclerView.setItemAnimator(itemAnimator);
        mRecyclerView.setNestedScrollingEnabled(false);
        mRecyclerView.setHasFixedSize(true);
        // create an Object for Adapter
        adapter = new PredictionAdapter(this, predictionSelected);
        adapter.setBusScheduleLinkListener(busScheduleLinkListenerDestinationAPI);
        adapter.setiOptionsListener(this);
        adapter.setiFavoriteListener(this);
        adapter.setiVehicleUIUpdateListener(this);
        adapter.setOnfavorieAndUnfavoriteListener(this);
        // set the adapter object to the Recyclerview
        mRecyclerView.setAdapter(adapter);

        // Starts the data chain: the destinations request, success or failure, ends by starting
        // the prediction timer. With no connection only a toast appears and polling waits for a
        // later onResume.
        destinationApi(selectedStopID);
    }

    /**
     * Fetches predictions for selectedStopID, merges them into one row per stop, route and
     * direction, and refreshes the list, scroll offsets, placeholders and sort order.
     */
    protected void callPredictionsApi() {
        arrayListErrorPredictions.clear();
        MyLog.e("#API", "callPredictionsApi");
        // Without a connection no request is sent and isBsy is left unchanged.
        if (!Common.isInternetConnectionAvailable(BusStopInfoActivity.this)) {
            Toast.makeText(BusStopInfoActivity.this, getResources().getString(R.string.internet_error), Toast.LENGTH_SHORT).show();
        } else {
            this.isBsy = true;
            final AsyncHttpClient client = HttpsAsyncClient.getInstance().getHttpClient();
            // The rt and vid parameters are left empty so the request covers every route at the
            // stop.
            String url = Constants.BASE_URL + Constants.METHOD_PREDICTIONS + "?stpid=" + selectedStopID +
                    "&rt=&vid=&token=" + Constants.TOKEN;
            client.get(url, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);
                    hashMap.clear();
                    MyLog.e("predictionAPI", response.toString());
                    List<Prediction> list = new ArrayList<>();
                    try {
                        // If "bustime-response" is missing, obj is null and the next line throws;
                        // the catch below absorbs it and the handler still clears isBsy and runs
                        // the post-processing.
                        JSONObject obj = response.optJSONObject("bustime-response");

                        if (!obj.isNull("prd")) {
                            JSONArray array = obj.optJSONArray("prd");
                            for (int i = 0; i < array.length(); i++) {
                                Prediction prediction = new Prediction();
                                JSONObject object = array.optJSONObject(i);
                                prediction.setStopID(object.optString("stpid"));
                                // Requests notices for a stop only when AppConstant.hashMapNotice
                                // has no entry for that stop ID yet, so repeated ticks do not
                                // refetch them.
                                if (!AppConstant.hashMapNotice.containsKey(prediction.getStopID())) {
                                    callNoticeApi(prediction.getStopID());
                                }

                                prediction.setVehicleID(object.optString("vid"));
                                // Registers the vehicle ID with a null status. The timer tick
                                // cleared this map just before, so it ends up holding only the
                                // vehicles in this response, and getPredictionsVehiclesInfo sends
                                // exactly those IDs.
                                AppConstant.vehicleStatusHashMap.put(prediction.getVehicleID(), null);
                                prediction.setDestinationStopID(object.optString("dstp"));
                                prediction.setDly(object.optBoolean("dly"));
                                prediction.setDny(object.optString("dyn"));
                                prediction.setFavorite(object.optBoolean("favourite"));
                                prediction.setGeoID(object.optString("geoid"));
                                prediction.setPredictionDone(object.optString("prtdndc"));
                                prediction.setRoute(object.optString("rt"));
                                prediction.setRouteDescription(object.optString("des"));
                                prediction.setRouteDirection(object.optString("rtdir"));
                                prediction.setRouteDirectionDesc(object.optString("rtdd"));
                                prediction.setRouteID(object.optString("rid"));
                                prediction.setPredictionTime(object.optString("prdtm"));
                                prediction.setPrdctdn(object.optString("prdctdn"));
                                // Keeps only the clock part of the scheduled time, for example a
                                // "yyyyMMdd HH:mm" value ending in 14:05 becomes "14:05".
                                prediction.setScheduleTime(DateUtility.convertDateToString(object.optString("schdtm"), "yyyyMMdd HH:mm", "HH:mm"));
                                prediction.setType(object.optString("typ"));
                                prediction.setSequence(object.optString("seq"));
                                prediction.setStopName(object.optString("stpnm"));
                                prediction.setTimeStamp(object.optString("tmstmp"));
                                prediction.setTripDyn(object.optString("tripdny"));
                                prediction.setTripID(object.optString("tripid"));
                                prediction.setZonePrediction(object.optString("zone"));
                                prediction.setOffline(false);
                                favoriteManager.setPredictionAsFavourite(AppConstant.createFavoriteKey(prediction), prediction);
                                // Copies the saved trip schedule times from the stored favorite
                                // with the same key, or starts with an empty list when the row is
                                // not a favorite.
                                prediction.setTripFavoriteScheduleTime(
                                        PredictionFavoriteManager.getInstance()
                                                .favPredictions.containsKey(AppConstant.createFavoriteKey(prediction))
                                                ? PredictionFavoriteManager.getInstance().favPredictions
                                                .get(AppConstant.createFavoriteKey(prediction)).getTripFavoriteScheduleTime() :
                                                new ArrayList<>()
                                );
                                list.add(prediction);
                            }
                            if (list.size() > 0) {
                                for (int i = 0; i < list.size(); i++) {
                                    Prediction prediction = list.get(i);
                                    String key = AppConstant.createFavoriteKey(prediction);
                                    // The lookup uses createFavoriteKey, while the first insert
                                    // below uses stop ID + route + direction concatenated. Rows
                                    // for the same route and direction merge into one only when
                                    // those two strings match. For example, two entries for route
                                    // 51A in the same direction give one row with two vehicles.
                                    if (hashMap.containsKey(key)) {
                                        Prediction priction = hashMap.get(prediction.getStopID() + prediction.getRoute() + prediction.getRouteDirection());
                                        // The vehicle list belongs to the first prediction stored
                                        // for this key; later ones only append to it and are
                                        // otherwise dropped.
                                        List<Vehicle> vehicles = priction.getVehicles();
                                        Vehicle vehicle = new Vehicle();
                                        vehicle.setVehicleID(prediction.getVehicleID());
                                        vehicle.setPredictionTime(prediction.getPredictionTime());
                                        vehicle.setRoute(prediction.getRoute());
                                        vehicle.setScheduleTime(prediction.getScheduleTime());
                                        vehicle.setStopId(prediction.getStopID());
                                        vehicle.setType(prediction.getType());
                                        vehicle.setDyn(prediction.getDny());
                                        vehicle.setDly(prediction.isDly());
                                        vehicle.setPrdctdn(prediction.getPrdctdn());
                                        vehicles.add(vehicle);
                                        hashMap.put(key, priction);
                                    } else {
                                        List<Vehicle> vehicles = new ArrayList<>();
                                        Vehicle vehicle = new Vehicle();
                                        vehicle.setVehicleID(prediction.getVehicleID());
                                        vehicle.setPredictionTime(prediction.getPredictionTime());
                                        vehicle.setRoute(prediction.getRoute());
                                        vehicle.setScheduleTime(prediction.getScheduleTime());
                                        vehicle.setStopId(prediction.getStopID());
                                        vehicle.setType(prediction.getType());
                                        vehicle.setDyn(prediction.getDny());
                                        vehicle.setDly(prediction.isDly());
                                        vehicle.setPrdctdn(prediction.getPrdctdn());
                                        vehicles.add(vehicle);
                                        // The first prediction for a key becomes the row shown and
                                        // owns the vehicle list that later duplicates append to.
                                        prediction.setVehicles(vehicles);
                                        hashMap.put(prediction.getStopID() + prediction.getRoute() + prediction.getRouteDirection(), prediction);
                                    }
                                }

                                // Sent after all vehicle IDs are registered; its response arrives
                                // later and refreshes the adapter with occupancy data.
                                getPredictionsVehiclesInfo();
                                if (hashMap.size() >=1) {
                                    List<Prediction> predictionList = new ArrayList<>();

                                    // HashMap iteration order is unspecified, so rows come out in
                                    // arbitrary order here; adapter.sortPredictionsList at the end
                                    // of the handler sets the displayed order.
                                    Iterator iter = hashMap.entrySet().iterator();

                                    while (iter.hasNext()) {
                                        Map.Entry entry = (Map.Entry) iter.next();
                                        predictionList.add((Prediction) entry.getValue());
                                    }
                                    MyLog.e("size()", "predictionsFinal.size()\t" + predictionList.size());
                                    predictionSelected.clear();
                                    predictionSelected.addAll(predictionList);
                                    adapter.notifyDataSetChanged();
                                    noPredictionText.setVisibility(View.GONE);
                                } else {
                                    noPredictionText.setVisibility(View.VISIBLE);
                                }

                                // Reapplies saved horizontal scroll offsets by row index, e.g.
                                // entry 2→150 sets offset 150 on the third row. Zero offsets and
                                // indexes beyond the new list are skipped.
                                for (Map.Entry<Integer, Integer> entry : AppConstant.scrollingPositionsActBusInfo.entrySet()) {
                                    int pos = entry.getKey();
                                    int xPos = entry.getValue();
                                    if (xPos > 0) {
                                        Log.e("scroll positions", "onAllCallsFinished: " + pos);
                                        Log.e("scroll value", "onAllCallsFinished: " + xPos);

                                        if (predictionSelected != null && AppConstant.indexExists(predictionSelected, pos)) {
                                            if (predictionSelected.get(pos) != null) {
                                                predictionSelected.get(pos).setScrollXposition(xPos);
                                            }
                                        }
                                    }
                                }
                                adapter.notifyDataSetChanged();
                            }
                            progressBar.setVisibility(View.GONE);
                        }
                        else {
                            // With no "prd" array the response carries an "error" array; only its
                            // first entry's stop ID is read, to fetch notices even when no bus is
                            // predicted.
                            JSONArray array = response.optJSONObject("bustime-response").optJSONArray("error");
                            JSONObject object = array.optJSONObject(0);
                            String stopId = object.optString("stpid");
                            if (!AppConstant.hashMapNotice.containsKey(stopId)) {
                                callNoticeApi(stopId);
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Cleared outside the try so a parse exception cannot leave the flag set.
                    isBsy = false;

                    // Runs after predictionSelected has been rebuilt so placeholder rows are
                    // checked against the new live rows. When the response had no "prd",
                    // predictionSelected is not cleared, but earlier placeholders match themselves
                    // and are not added twice.
                    addDirection();
                    // Sets the sort value on each parsed prediction from its first vehicle's
                    // prdctdn: "7" gives 7, a non-numeric value gives -1, and no vehicle list
                    // gives 1000. Merged duplicates never get a vehicle list and so get 1000, but
                    // they are not shown.
                    for (Prediction prediction : list) {
                        String stopId = prediction.getStopID();
                        if (prediction.getVehicles() != null) {
                            if (prediction.getVehicles().size() > 0) {
                                if (AppConstant.isNumber(prediction.getVehicles().get(0).getPrdctdn()))
                                    prediction.setVehicleTime(Integer.valueOf(prediction.getVehicles().get(0).getPrdctdn()));
                                else
                                    prediction.setVehicleTime(-1);
                            } else {
                                prediction.setVehicleTime(1000);
                            }
                        } else {
                            prediction.setVehicleTime(1000);
                        }
                        // Integer.parseInt requires a numeric stop ID here; the matching stop's
                        // distance is copied onto the prediction.
                        for (BusStop busStop : stopsData) {
                            if (busStop.getStopId() == Integer.parseInt(stopId)) {
                                prediction.setDistance(busStop.getDistance());
                            }
                        }
                    }
                    adapter.sortPredictionsList();
                    progressBar.setVisibility(View.GONE);
                }

                // Only the JSONObject failure variant is overridden here; it hides the spinner and
                // clears isBsy so a later timer can be created.
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    progressBar.setVisibility(View.GONE);
                    isBsy = false;
                }
            });
        }
    }

    @Override
    public void onAllCallsFinished(Prediction prediction) {

    }

    @Override
    public void onVehicleChanged(boolean isChanged) {

    }

    @Override
    public void onValidPredictionReceived(Prediction prediction) {

    }

    @Override
    public void onErrorPredictionReceived(Prediction prediction) {

    }

    @Override
    public void onVehicleStatusFinished() {

    }

    /**
     * Stores or removes the favorite under createFavoriteKey, then asks AppConstant whether to
     * subscribe. A result of 1 registers, 0 unregisters, and any other value leaves the
     * subscription alone.
     */
    @Override
    public void onPredictionFavorite(Prediction prediction, boolean isFavorite) {
        String key = AppConstant.createFavoriteKey(prediction);
        if (isFavorite) {
            favoriteManager.add(key, prediction);
        } else {
            favoriteManager.remove(key);
        }

        int isSub = AppConstant.isSubscribeOrUnSubscribe(prediction);
        if (isSub == 1)
            registerFavorite(AppConstant.geFavoriteRegisterAndUnregisterPayload(prediction.getRoute(), prediction.getStopID()));
        else if (isSub == 0)
            unRegisterFavorite(AppConstant.geFavoriteRegisterAndUnregisterPayload(prediction.getRoute(), prediction.getStopID()));
    }

    /**
     * At most one timer exists at a time, and none is created while a prediction request is in
     * flight. It fires at once and then every REFRESH_INTERVAL.
     */
    private void setBusInfoTimer() {
        if (infoTimer == null && !isBsy) {
            infoTimer = new Timer();
            infoTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    // TimerTask runs on the Timer's background thread, so the tick hands its view
                    // and network work to the main looper.
                    new Handler(Looper.getMainLooper()).post(() -> {
                        progressBar.setVisibility(View.VISIBLE);
                        MyLog.e(TAG, "setFavoriteTimer mthod called");
                        if (!Common.isInternetConnectionAvailable(BusStopInfoActivity.this)) {
                            Toast.makeText(BusStopInfoActivity.this, getResources().getString(R.string.internet_error), Toast.LENGTH_SHORT).show();
                            progressBar.setVisibility(View.GONE);
                        } else {
                            // Ticks do not check isBsy; they skip the prediction call only while a
                            // destinations request is running.
                            Log.e("isBusScheduleAPIcallOn",":--"+isBusScheduleAPIcallOn);
                            if (!isBusScheduleAPIcallOn) {
                                // Empties the vehicle status map before each fetch so statuses
                                // from vehicles no longer listed do not linger.
                                AppConstant.vehicleStatusHashMap.clear();
                                callPredictionsApi();
                            }

                        }
                    });
                }
            }, 0, Constants.REFRESH_INTERVAL);
        }
    }

    /**
     * Stops the polling timer and clears the field, because a cancelled Timer cannot be scheduled
     * again and setBusInfoTimer requires null to make a new one.
     */
    private void cancelTimers() {
        if (infoTimer != null) {
            infoTimer.cancel();
            infoTimer = null;
            MyLog.e(TAG, "cancelTimers timer cancel");
        }
        //remove call backs
        handler.removeCallbacks(runnableCode);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Skips the first resume, since onCreate's destinations callbacks start polling. Later
        // resumes restart the timer that onStop cancelled.
        if (isFirsTimeOnResume) {
            setBusInfoTimer();
        } else {
            isFirsTimeOnResume = true;
        }
    }

    @Override
    public void onBackPressed() {
        // Stops polling before the activity finishes so no tick posts work to a closing screen.
        cancelTimers();
        super.onBackPressed();
    }

    @Override
    protected void onStop() {
        super.onStop();
        MyLog.e(TAG, "setFavoriteTimer onStop called");
        // Polling stops whenever the activity is no longer visible; onResume restarts it.
        cancelTimers();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MyLog.e(TAG, "setFavoriteTimer onDestroy called");
        cancelTimers();
    }

    /**
     * Fetches service notices for one stop and stores each notice under route.direction.stop keys,
     * or under the plain stop ID when none of its services match the stop.
     */
    private void callNoticeApi(String stopId) {
        String url = Constants.BASE_URL +
                Constants.METHOD_NOTICE + "&rt=&rtdir=&stpid=" + stopId +
                "&token=" + Constants.TOKEN;
        final AsyncHttpClient client = HttpsAsyncClient.getInstance().getHttpClient();
        client.get(url, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    JSONObject jsonObject = response.optJSONObject("bustime-response");
                    if (!jsonObject.isNull("sb")) {
                        JSONArray array = jsonObject.optJSONArray("sb");
                        for (int i = 0; i < array.length(); i++) {
                            Notice notice = new Notice();
                            JSONObject obj = array.optJSONObject(i);
                            // The name and detail are wrapped in HTML tags, so whatever displays
                            // them has to render HTML.
                            notice.setNm("<h1><b>" + obj.optString("nm") + "</b></h1>");
                            notice.setSbj(obj.optString("sbj"));
                            notice.setDtl("<p>" + obj.optString("dtl") + "</p>");
                            notice.setBrf(obj.optString("brf"));
                            notice.setPrty(obj.optString("prty"));
                            notice.setRtpidatafeed(obj.optString("rtpidatafeed"));
                            notice.setMod(obj.optString("mod"));
                            notice.setUrl(obj.optString("url"));
                            JSONArray serviceArray = obj.optJSONArray("srvc");
                            List<Service> serviceList = new ArrayList<>();
                            // If a notice has no "srvc" array, this loop throws and the outer
                            // catch ends parsing of all remaining notices in this response.
                            for (int j = 0; j < serviceArray.length(); j++) {
                                Service service1 = new Service();
                                JSONObject object = serviceArray.getJSONObject(j);
                                service1.setRt(object.optString("rt"));
                                service1.setRtdir(object.optString("rtdir"));
                                service1.setStpid(object.optString("stpid"));
                                service1.setStpnm(object.optString("stpnm"));
                                // if notice stopID is not empty and is equal to stopID than only add service in list.
                                if (!service1.getStpid().isEmpty()) {
                                    if (service1.getStpid().equals(stopId)) {
                                        serviceList.add(service1);
                                    }
                                }
                                // if notice stopID is empty than add service in list.
                                else {
                                    service1.setStpid(stopId);
                                    serviceList.add(service1);
                                }
                                // The same serviceList object is set on every pass, so after the
                                // loop the notice holds the full filtered list. A notice with an
                                // empty srvc array never gets it set and falls into the size-zero
                                // branch.
                                notice.setServices(serviceList);
                            }
                            // Each key keeps its own list, and a notice is stored once under it.
                            if (serviceList.size() == 0) {
                                addData(stopId, notice);
                            } else {
                                for (Service service : notice.getServices()) {
                                    // For example, route 51A, direction "To X" and stop 1234 give
                                    // the key "51A.To X.1234".
                                    String key = service.getRt() + "." + service.getRtdir() + "." + service.getStpid();
                                    addData(key, notice);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Re-adds the same rows and re-sorts them so the adapter redraws and rows can pick
                // up notices stored just above.
                List<Prediction> predictions = new ArrayList<>();
                predictions.addAll(predictionSelected);
                predictionSelected.clear();
                predictionSelected.addAll(predictions);
                Log.e(TAG,"predictionSelected: "+no_prediction_container.getVisibility());
                adapter.sortPredictionsList();
                adapter.notifyDataSetChanged();
                // Shows the empty-state container only when no rows are listed after the notices
                // arrive.
                if (predictionSelected.size() > 0) {
                    no_prediction_container.setVisibility(View.GONE);
                } else {
                    no_prediction_container.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
            }
        });
    }


    /**
     * Builds the key for the saved pass-up times. Spaces are stripped from the direction, so route
     * 51A, direction "To X " and stop 1234 give "51A-ToX-1234".
     */
    private String createKey(Prediction prediction) {
        return prediction.getRoute() + "-" + prediction.getRouteDirection().trim().replaceAll(" ", "") + "-" + prediction.getStopID();
    }

    /**
     * Asks for storage permission before a pass-up report. Declining still submits the report when
     * saved pass-up info exists; accepting only sends the permission request.
     */
    public void showDialogeForPermissionCheck(AppCompatActivity activity, Prediction data, CardView dialogueLoader, String vid) {
        AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
        alertDialog.setTitle(getResources().getString(R.string.title_pass_up_form_form));
        alertDialog.setCancelable(true);
        alertDialog.setMessage(getResources().getString(R.string.permission_message_pasup));

        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (!Constants.getPassUpInfo()[0].equals("no_data")) {
                    // Elements 1 to 3 of the saved pass-up info are passed on; element 0 equal to
                    // "no_data" means nothing is saved.
                    String[] passUpInfo = {Constants.getPassUpInfo()[1], Constants.getPassUpInfo()[2], Constants.getPassUpInfo()[3]};
                    submitPassupForm(alertDialog, data, dialogueLoader, vid, passUpInfo, false);
                }
            }
        });
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                ActivityCompat.requestPermissions(BusStopInfoActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, AppConstant.REQUEST_CODE);
            }
        });
        alertDialog.show();
    }

    /**
     * Applies the same subscribe or unsubscribe decision as onPredictionFavorite but leaves the
     * favorites list unchanged.
     */
    @Override
    public void registerFavoriteVehicle(Prediction prediction) {
        int isSub = AppConstant.isSubscribeOrUnSubscribe(prediction);
        if (isSub == 1)
            registerFavorite(AppConstant.geFavoriteRegisterAndUnregisterPayload(prediction.getRoute(), prediction.getStopID()));
        else if (isSub == 0)
            unRegisterFavorite(AppConstant.geFavoriteRegisterAndUnregisterPayload(prediction.getRoute(), prediction.getStopID()));
    }

    /**
     * Shows the destinations for a stop in a list dialog, or the response status text when the
     * model has no destination list.
     */
    public void setSheduleItemsInDialogeDestinationApi(BusScheduleModelDestinationApi model, String stopid) {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        View convertView = this.getLayoutInflater().inflate(R.layout.bus_shedule_listview, null);
        // The stop number goes into the title only when the screen lists more than one row; this
        // reads the field adapter, before the local BusScheduleAdapter below shadows that name.
        if (adapter.getItemCount() > 1) {
            builder.setTitle("Select Direction: ( Stop " + stopid + " ) ");
        } else {
            builder.setTitle("Select Direction.");
        }
        builder.setView(convertView);

        ListView lv = convertView.findViewById(R.id.mylistview);
        TextView default_error = convertView.findViewById(R.id.default_error);

        if (model.getBusScheduleRouteDestinationModels() != null) {
            default_error.setVisibility(View.GONE);
            BusScheduleAdapter adapter = new BusScheduleAdapter(model.getBusScheduleRouteDestinationModels(), this, stopid);
            lv.setAdapter(adapter);
        } else {
            default_error.setVisibility(View.VISIBLE);
            default_error.setText(model.getStatus());
        }

        androidx.appcompat.app.AlertDialog dialogue = builder.create();
        dialogue.show();
    }

    IBusScheduleLinkListener busScheduleLinkListenerDestinationAPI = new IBusScheduleLinkListener() {
        @Override
        public void onBusScheduleLinkClick(String stopId) {
            // use cached destinations for this stop if present, otherwise fetch them
            if (AppConstant.hashMapBusScheduleDesApi.containsKey(stopId)) {
                BusScheduleModelDestinationApi model = null;
                try {
                    model = AppConstant.hashMapBusScheduleDesApi.get(stopId);
                    // An empty cached list shows the stored status instead of a chooser. A null
                    // list throws and is only printed, so nothing is shown.
                    if (model.getBusScheduleRouteDestinationModels().size() > 0) {
                        searchByDirectionDialoge(model, stopId);
                    } else {
                        showDefaultDialogueWithAndWithoutTitle(stopId, model.getStatus());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {

                busScheduleApiCall(stopId);
            }


        }
    };
    private int counterForTimeOut = 0;

    /**
     * Handles taps in a row's bottom sheet: the schedule entry opens a schedule, and the pass-up
     * entry opens the pass-up dialog for that vehicle.
     */
    IBottomSlideViewListener menuClick = (prediction, vehicle, dialog, view) -> {
        int id = view.getId();
        if (id == R.id.txtBusSchedule) {
            // Without a direction the user picks one from the stop's destinations, cached or
            // fetched. With a direction the schedule page opens straight away.
            if (prediction.getRouteDirection() == null) {
                String stopId = prediction.getStopID();
                if (AppConstant.hashMapBusScheduleDesApi.containsKey(stopId)) {
                    try {
                        BusScheduleModelDestinationApi model = AppConstant.hashMapBusScheduleDesApi.get(stopId);
                        if (model.getBusScheduleRouteDestinationModels().size() > 0) {
                            searchByDirectionDialoge(model, stopId);
                        } else {
                            showDefaultDialogueWithAndWithoutTitle(stopId, model.getStatus());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    busScheduleApiCall(stopId);
                }
            } else {
                // Spaces are encoded by hand because the direction is placed straight into a query
                // string, so "To X" becomes "To%20X".
                String routeDirection = prediction.getRouteDirection().replace(" ", "%20");
                String url = "https://actransit.org/bus-lines-schedules/" + prediction.getRoute() + "?To=" + routeDirection + "&On=" + AppConstant.setParameterValueForBusScheduleUrl();
                Log.e(TAG, "-:" + url);
                Constants.openURL(this, url);
            }
            dialog.dismiss();
        } else if (id == R.id.txtReportPassup) {
            String[] localized = {
                    getString(R.string.arriving),
                    getString(R.string.arrived), getString(R.string.min)
            };
            // Produces a label such as "Stop: Main St (1234)" for the dialog header.
            String stpIdStptnm = String.format("Stop: %s (%s)", prediction.getStopName(), prediction.getStopID());
            String arrivalStatus;
            // A numeric prdctdn is turned into localized arriving, arrived or minutes text; any
            // other value is shown as received.
            if (AppConstant.isNumber(vehicle.getPrdctdn())) {
                arrivalStatus = AppConstant.getVehicleArrivingStatusWithRespectoTime(Float.parseFloat(vehicle.getPrdctdn()), localized, false);
            } else {
                arrivalStatus = vehicle.getPrdctdn();
                MyLog.e("#display_text", AppConstant.getVehicleStatus(vehicle.getPrdctdn(), vehicle.getType(), vehicle.isDly(), this));
            }
            String[] passupheader = {
                    prediction.getRoute(), prediction.getRouteDirection(), stpIdStptnm, arrivalStatus
            };
            AppConstant.showCustomDialogForPassUp(this, getString(R.string.report_passup), passupheader,
                    getString(R.string.btn_continue), getString(R.string.cancel), new IPassUpDialogClickListeenr() {
                        @Override
                        public void onPassDialogueClickListener(AlertDialog passUpDialog, CardView dialogueLoader, View clickedView) {
                            if (clickedView.getId() == R.id.buttonOK) {
                                // The permission check comes first. If permissions are granted but
                                // no pass-up info is saved, OK does nothing in this handler.
                                if (!AppConstant.checkPermissions(BusStopInfoActivity.this)) {
                                    showDialogeForPermissionCheck(BusStopInfoActivity.this, prediction, dialogueLoader, vehicle.getVehicleID());
                                } else if (!Constants.getPassUpInfo()[0].equals("no_data")) {
                                    String[] passUpInfo = {Constants.getPassUpInfo()[1], Constants.getPassUpInfo()[2], Constants.getPassUpInfo()[3]};
                                    submitPassupForm(passUpDialog, prediction, dialogueLoader, vehicle.getVehicleID(), passUpInfo, false);
                                }
                            } else if (clickedView.getId() == R.id.buttonCancel) {
                                passUpDialog.dismiss();
                            }
                        }
                    }, true);
            dialog.dismiss();
        }
    };

    /**
     * Lets the user pick one route and destination for the stop, then opens its schedule page with
     * the same URL form the bottom sheet uses.
     */
    private void searchByDirectionDialoge(BusScheduleModelDestinationApi model, String stopid) {

        String titleForDialoge = "Select Direction";
        String mode = SearchByLineAdapter.TYPE_STOP;
        if (adapter.getItemCount() > 1) {
            titleForDialoge = "Select Direction (" + "Stop " + stopid + ")";
        }
        int noOfItems = model.getBusScheduleRouteDestinationModels().size();

        ArrayList<BusScheduleRouteDestinationModel> models = model.getBusScheduleRouteDestinationModels();
        List<LineModel> directionlist = new ArrayList<LineModel>();

        LineModel currentLineModel = new LineModel();
        // Each destination becomes one choice searchable by route ID and destination, shown as,
        // for example, "51A - To X".
        for (int i = 0; i < noOfItems; i++) {
            BusScheduleRouteDestinationModel currentModel = models.get(i);
            LineModel lineModel = new LineModel();
            lineModel.setLinert(currentModel.getRouteId());
            lineModel.setLinertnm(currentModel.getDestination());
            lineModel.setSearchField1(lineModel.getLinert());
            lineModel.setSearchField2(lineModel.getLinertnm());
            lineModel.setDisplayString(lineModel.getLinert() + " - " + lineModel.getLinertnm());
            lineModel.setSelected(false);
            directionlist.add(lineModel);
        }

        currentLineModel.setLineList(directionlist);
        SearchByLineDialogue lineDialogue = new SearchByLineDialogue(this, currentLineModel.getLineList(), titleForDialoge, mode);
        lineDialogue.setCancelable(false);
        lineDialogue.setCallback(new SearchByLineDialogue.ILineDialogueListener() {

            @Override
            public void OnOkClick(List<LineModel> selectedList) {
                // Only the first selected item is used; with none selected a toast asks for a
                // choice and the dialog stays.
                if (selectedList.size() == 0) {
                    Toast.makeText(BusStopInfoActivity.this, "Select Direction.", Toast.LENGTH_SHORT).show();
                } else {
                    Log.e(TAG, "OnOkClick: " + selectedList.size());
                    String routeDirection = selectedList.get(0).getLinertnm();
                    routeDirection = routeDirection.replace(" ", "%20");
                    String url = "https://actransit.org/bus-lines-schedules/" + selectedList.get(0).getLinert() + "?To=" + routeDirection + "&On="+AppConstant.setParameterValueForBusScheduleUrl();
                    Constants.openURL(BusStopInfoActivity.this, url);
                }
            }

            @Override
            public void OnCancelClick() {
            }

            @Override
            public void OnSearchCancelClick() {
            }
        });
        lineDialogue.show();
    }

    /**
     * Shows a status alert titled with the stop number when several rows are listed, and without a
     * title otherwise.
     */
    private void showDefaultDialogueWithAndWithoutTitle(String stopid, String status) {
        if (adapter.getItemCount() > 1) {
            Common.openAlert(this, "(" + getResources().getString(R.string.stop) + " " + stopid + ")", status, false);
        } else {
            Common.openAlert(this, status, false);
        }
    }

    /**
     * Fetches destinations for a stop on demand, caches them and then shows either the direction
     * chooser or the status alert.
     */
    private void busScheduleApiCall(String stopId) {
        if (!Common.isInternetConnectionAvailable(this)) {
            Toast.makeText(this, getResources().getString(R.string.internet_error), Toast.LENGTH_SHORT).show();
        } else {
            progressBar.setVisibility(View.VISIBLE);
            // Timer ticks skip predictions while this flag is set; every callback below clears it.
            isBusScheduleAPIcallOn = true;
            final AsyncHttpClient client = HttpsAsyncClient.getInstance().getHttpClient();
            String url = Constants.destinationBaseUrl + "stop/" + stopId +
                    "/destinations?token=" + Constants.TOKEN;
            Log.e(TAG, "url:-" + url);
            client.get(url, new JsonHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);
                    try {
                        Log.e(TAG, "response:-" + response);
                        Log.e(TAG, "RouteDestinations:-" + response.optJSONArray("RouteDestinations"));
                        BusScheduleModelDestinationApi model = new BusScheduleModelDestinationApi();
                        int responseStopId = response.optInt("StopId", 0);
                        String status = response.optString("Status");
                        model.setStopID(String.valueOf(responseStopId));
                        model.setStatus(status);

                        if (!response.isNull("RouteDestinations")) {
                            JSONArray jArray = response.optJSONArray("RouteDestinations");
                            //iterating array obj as jobject
                            ArrayList<BusScheduleRouteDestinationModel> busScheduleRouteDestinationModels = new ArrayList<BusScheduleRouteDestinationModel>();
                            for (int i = 0; i < jArray.length(); i++) {
                                JSONObject object = jArray.optJSONObject(i);
                                BusScheduleRouteDestinationModel busScheduleModel = new BusScheduleRouteDestinationModel();
                                busScheduleModel.setDestination(object.optString("Destination"));
                                busScheduleModel.setDirection(object.optString("Direction"));
                                busScheduleModel.setDirectionId(object.optInt("DirectionId"));
                                busScheduleModel.setFinalPassingTime(object.optString("FinalPassingTime"));
                                busScheduleModel.setRouteId(object.optString("RouteId"));
                                busScheduleModel.setStatus(object.optString("Status"));

                                // Android's optString turns a JSON null into the text "null", so
                                // entries without a destination or route ID are dropped here and a
                                // matching message is shown.
                                if (busScheduleModel.getDestination().equals("null") || busScheduleModel.getRouteId().equals("null")) {
                                    if (busScheduleModel.getDestination().equals("null")) {

                                        no_prediction_container.setVisibility(View.VISIBLE);
                                        noPredictionText.setText(getString(R.string.no_destination_available));

                                    } else {

                                        no_prediction_container.setVisibility(View.VISIBLE);
                                        noPredictionText.setText(getString(R.string.no_route_id_available));
                                    }
                                }

                                else {
                                    busScheduleRouteDestinationModels.add(busScheduleModel);
                                }


                            }

                            model.setBusScheduleRouteDestinationModels(busScheduleRouteDestinationModels);
                            // The result is cached even when the list is empty, so later taps for
                            // this stop show the status alert without another request.
                            AppConstant.hashMapBusScheduleDesApi.put(stopId, model);
                            if (model.getBusScheduleRouteDestinationModels().size() > 0) {
                                searchByDirectionDialoge(model, stopId);
                            } else {
                                showDefaultDialogueWithAndWithoutTitle(stopId, status);
                            }


                        } else {
                            showDefaultDialogueWithAndWithoutTitle(stopId, status);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    progressBar.setVisibility(View.GONE);
                    isBusScheduleAPIcallOn = false;
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    progressBar.setVisibility(View.GONE);
                    Log.e(TAG, "onFailure JSONObject : " + errorResponse);
                    Log.e(TAG, "onFailure throwable : " + throwable.getMessage());
                    String defaultErrorMessage="Unknown error occured.";
                    String titleForDefaultError = "Stop: (" + stopId + ")";

                    if (adapter.getItemCount() > 1) {
                        if (throwable == null) {
                            Common.openAlert(BusStopInfoActivity.this, titleForDefaultError, defaultErrorMessage, false);
                        } else if (throwable instanceof SocketTimeoutException || throwable instanceof TimeoutException) {

                            Common.openAlert(BusStopInfoActivity.this, titleForDefaultError, defaultErrorMessage, false);
                        } else {

                            Common.openAlert(BusStopInfoActivity.this, titleForDefaultError, defaultErrorMessage, false);
                        }
                    }
                    else {
                        if (throwable == null) {
                            Common.openAlert(BusStopInfoActivity.this, defaultErrorMessage, false);
                        } else if (throwable instanceof SocketTimeoutException || throwable instanceof TimeoutException) {

                            Common.openAlert(BusStopInfoActivity.this, defaultErrorMessage, false);
                        } else {

                            Common.openAlert(BusStopInfoActivity.this, defaultErrorMessage, false);
                        }
                    }

                    isBusScheduleAPIcallOn = false;


                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                    // This JSONArray failure shows no alert; it only logs and clears the spinner
                    // and flag.
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    Log.e(TAG, "onFailure JSONArray: " + errorResponse);
                    Log.e(TAG, "onFailure throwable : " + throwable.getMessage());
                    progressBar.setVisibility(View.GONE);
                    isBusScheduleAPIcallOn = false;


                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    super.onFailure(statusCode, headers, responseString, throwable);
                    progressBar.setVisibility(View.GONE);
                    Log.e(TAG, "onFailure String : " + responseString);
                    Log.e(TAG, "onFailure throwable : " + throwable.getMessage());
                    String titleForDefaultError = getResources().getString(R.string.appendStop, "(" + stopId + ")");


                    if (adapter.getItemCount() > 1) {
                        if (throwable == null) {
                            Common.openAlert(BusStopInfoActivity.this, titleForDefaultError, responseString, false);
                        } else if (throwable instanceof SocketTimeoutException || throwable instanceof TimeoutException) {

                            Common.openAlert(BusStopInfoActivity.this, titleForDefaultError, responseString, false);
                        } else {

                            Common.openAlert(BusStopInfoActivity.this, titleForDefaultError, responseString, false);
                        }

                    } else {

                        if (throwable == null) {
                            Common.openAlert(BusStopInfoActivity.this, responseString, false);
                        } else if (throwable instanceof SocketTimeoutException || throwable instanceof TimeoutException) {

                            Common.openAlert(BusStopInfoActivity.this, responseString, false);
                        } else {

                            Common.openAlert(BusStopInfoActivity.this, responseString, false);
                        }
                    }
                    isBusScheduleAPIcallOn = false;
                }
            });
        }

    }

    /**
     * Adds a placeholder row for each destination of the stop that has no live row with the same
     * route whose direction the destination text contains.
     */
    private void addDirection() {
        try {
            // When the destinations request failed, destinationApiforInfo is null; the exception
            // is caught below and no placeholder is added.
            if (AppConstant.destinationApiforInfo.getBusScheduleRouteDestinationModels() != null) {
                for (int i = 0; i < AppConstant.destinationApiforInfo.getBusScheduleRouteDestinationModels().size(); i++) {
                    String routeIdDestination = AppConstant.destinationApiforInfo.getBusScheduleRouteDestinationModels().get(i).getRouteId();
                    String routedirectionDestination = AppConstant.destinationApiforInfo.getBusScheduleRouteDestinationModels().get(i).getDestination();
                    boolean isAdded = false;
                    for (int p = 0; p < predictionSelected.size(); p++) {
                        String routeIdPrediction = predictionSelected.get(p).getRoute();
                        String routeDir = predictionSelected.get(p).getRouteDirection();
                        // Matching is by substring: live direction "To X" matches destination "To
                        // X via Y" on the same route, so no placeholder is added for it.
                        if (routeIdDestination.equals(routeIdPrediction) && routedirectionDestination.contains(routeDir)) {
                            isAdded = true;
                            break;
                        }
                    }

                    if (!isAdded) {
                        // The placeholder has no vehicles, is marked Forcly, hides the favorite
                        // control and uses vehicle time 100, which places it relative to live rows
                        // when the adapter sorts.
                        Prediction prediction = new Prediction();
                        prediction.setStopID(AppConstant.destinationApiforInfo.getStopID());
                        prediction.setRoute(routeIdDestination);
                        prediction.setStopName(LocalBusStops.getInstance().getStopName(selectedStopID));
                        prediction.setRouteDirection(routedirectionDestination);
                        prediction.setDny("0");
                        prediction.setForcly(true);
                        prediction.setVehicleTime(100);
                        prediction.setVehicles(null);
                        prediction.setFavouriteVisible(false);
                        favoriteManager.setPredictionAsFavourite(AppConstant.createFavoriteKey(prediction), prediction);
                        predictionSelected.add(prediction);
                    }
                    Log.e(TAG, "destinationApi: " + isAdded);
                }

            }
        } catch (Exception e) {
            Log.e(TAG, "destinationApi: " + e);
        }

    }

    /**
     * Fetches the stop's route destinations into AppConstant.destinationApiforInfo for
     * addDirection, then starts prediction polling whatever the outcome.
     */
    private void destinationApi(String stopId) {
        if (!Common.isInternetConnectionAvailable(this)) {
            Toast.makeText(this, getResources().getString(R.string.internet_error), Toast.LENGTH_SHORT).show();
        } else {
            progressBar.setVisibility(View.VISIBLE);
            isBusScheduleAPIcallOn = true;
            final AsyncHttpClient client = HttpsAsyncClient.getInstance().getHttpClient();
            String url = Constants.destinationBaseUrl + "stop/" + stopId +
                    "/destinations?token=" + Constants.TOKEN;
            Log.e(TAG, "url:-" + url);
            client.get(url, new JsonHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);
                    try {
                        Log.e(TAG, "response:-" + response);
                        Log.e(TAG, "RouteDestinations:-" + response.optJSONArray("RouteDestinations"));
                        BusScheduleModelDestinationApi model = new BusScheduleModelDestinationApi();
                        // This local int shadows the stopId parameter; the model stores the ID
                        // echoed by the response, or "0" when it is missing.
                        int stopId = response.optInt("StopId", 0);
                        String status = response.optString("Status");
                        model.setStopID(String.valueOf(stopId));
                        model.setStatus(status);

                        if (!response.isNull("RouteDestinations")) {
                            JSONArray jArray = response.optJSONArray("RouteDestinations");
                            //iterating array obj as jobject
                            ArrayList<BusScheduleRouteDestinationModel> busScheduleRouteDestinationModels = new ArrayList<BusScheduleRouteDestinationModel>();
                            for (int i = 0; i < jArray.length(); i++) {
                                JSONObject object = jArray.optJSONObject(i);
                                BusScheduleRouteDestinationModel busScheduleModel = new BusScheduleRouteDestinationModel();
                                busScheduleModel.setDestination(object.optString("Destination"));
                                busScheduleModel.setDirection(object.optString("Direction"));
                                busScheduleModel.setDirectionId(object.optInt("DirectionId"));
                                busScheduleModel.setFinalPassingTime(object.optString("FinalPassingTime"));
                                busScheduleModel.setRouteId(object.optString("RouteId"));
                                busScheduleModel.setStatus(object.optString("Status"));
                                // Same null filter as busScheduleApiCall, but here it also drives
                                // the empty-state text.
                                if (busScheduleModel.getDestination().equals("null") || busScheduleModel.getRouteId().equals("null")) {
                                    if (busScheduleModel.getDestination().equals("null")) {

                                        no_prediction_container.setVisibility(View.VISIBLE);
                                        noPredictionText.setText(getString(R.string.no_destination_available));

                                    } else {

                                        no_prediction_container.setVisibility(View.VISIBLE);
                                        noPredictionText.setText(getString(R.string.no_route_id_available));
                                    }
                                }
                                else {
                                    busScheduleRouteDestinationModels.add(busScheduleModel);
                                    // Each entry sets the container's visibility in turn, so the
                                    // last entry decides. A valid entry followed by one without a
                                    // destination leaves the container visible.
                                    no_prediction_container.setVisibility(View.GONE);
                                }


                            }
                            model.setBusScheduleRouteDestinationModels(busScheduleRouteDestinationModels);
                            // Unlike busScheduleApiCall, the result goes to the single
                            // destinations slot read by addDirection, not to the per-stop cache.
                            AppConstant.destinationApiforInfo = model;
                        } else {
                            no_prediction_container.setVisibility(View.VISIBLE);
                            noPredictionText.setText(getString(R.string.no_service_today));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Polling starts only here and in the failure variants below. Cancelling first
                    // leaves at most one timer, and the new one fires at once.
                    progressBar.setVisibility(View.GONE);
                    isBusScheduleAPIcallOn = false;
                    cancelTimers();
                    setBusInfoTimer();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    progressBar.setVisibility(View.GONE);
                    isBusScheduleAPIcallOn = false;
                    cancelTimers();
                    setBusInfoTimer();

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    progressBar.setVisibility(View.GONE);
                    isBusScheduleAPIcallOn = false;
                    cancelTimers();
                    setBusInfoTimer();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    super.onFailure(statusCode, headers, responseString, throwable);
                    progressBar.setVisibility(View.GONE);
                    isBusScheduleAPIcallOn = false;
                    cancelTimers();
                    setBusInfoTimer();
                }
            });
        }

    }

    /**
     * Requests occupancy for the listed vehicles with a GET, putting the comma-joined IDs in place
     * of {IDS} in the URL, for example 1001 and 1002 give "1001,1002".
     */
    private void callVehicleStatus() {
        AsyncHttpClient client;
        ArrayList<String> ids = new ArrayList<>();
        for (String id : AppConstant.vehicleStatusHashMap.keySet()) {
            ids.add(id);
        }
        Log.e("callVehicleStatus", "Number of ids: " + ids.size());
        String strIds = TextUtils.join(",", ids);
        client = HttpsAsyncClient.getInstance().getHttpClient();
        String url = Constants.BASE_URL + Constants.METHOD_VEHICLE_STATUS + Constants.TOKEN;
        url = url.replace("{IDS}", strIds);
        Log.e("callVehicleStatus", "url " + url.toString());
        client.get(url, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                super.onSuccess(statusCode, headers, response);
                Log.e("callVehicleStatus - 2", "onSuccess" + response.toString());
                if (response != null)
                    try {
                        for (int i = 0; i < response.length(); i++) {
                            JSONObject vehObj = response.optJSONObject(i);
                            String vehId = vehObj.optString("VehicleId");
                            String status = vehObj.optString("EstimatedOccupancyStatus", "-");
                            String color = vehObj.optString("EstimatedOccupancyStatusColor");
                            VehicleStatus vehicleStatus = new VehicleStatus(vehId, status, color);
                            // Only vehicles already registered by the latest prediction response
                            // are updated; other IDs in the reply are ignored.
                            if (AppConstant.vehicleStatusHashMap.containsKey(vehId)) {
                                AppConstant.vehicleStatusHashMap.put(vehId, vehicleStatus);
                                Log.e("callVehicleStatus", "Status available: " + status + ", " + vehId + ", " + color);
                            }
                        }
                    } catch (Exception e) {
                        Log.e("callVehicleStatus", "Exception: " + e.getMessage());
                    }
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                Log.e("callVehicleStatus -1", "failure" + responseString);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                Log.e("callVehicleStatus -2", "failure" + errorResponse);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                Log.e("callVehicleStatus -3", "failure" + errorResponse);
            }
        });
    }

    /**
     * Posts the IDs of the listed vehicles as JSON and stores each returned occupancy status and
     * color in AppConstant.vehicleStatusHashMap for the adapter.
     */
    private void getPredictionsVehiclesInfo() {
        ArrayList<String> ids = new ArrayList<>(); // vehicle ids to send in the json body
        StringEntity stringEntity = null;
        try {
            for (String id : AppConstant.vehicleStatusHashMap.keySet()) {
                ids.add(id);
            }
            JSONArray jsonArray = new JSONArray();
            for (int i = 0; i < ids.size(); i++) {
                jsonArray.put(ids.get(i));
            }
            JSONObject jsonObject = new JSONObject();
            // The body has the form {"Vehicles":["1001","1002"]}.
            jsonObject.put("Vehicles", jsonArray);
            stringEntity = new StringEntity(jsonObject.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.e("callVehicleStatus", "Number of ids: " + ids.size());
        // With no vehicles registered no request is sent, and the rows keep their null statuses.
        if (ids.size() > 0) {

            AsyncHttpClient client = HttpsAsyncClient.getInstance().getHttpClient();
            String url = Constants.BASE_URL + Constants.METHOD_VEHICLE_STATUS + Constants.TOKEN;
            client.post(this, url, stringEntity, "application/json", new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                    super.onSuccess(statusCode, headers, response);
                    Log.e("callVehicleStatus - 2", "onSuccess" + response.toString());
                    if (response != null)
                        try {
                            for (int i = 0; i < response.length(); i++) {
                                JSONObject vehObj = response.optJSONObject(i);
                                String vehId = vehObj.optString("VehicleId");
                                // A missing occupancy status is stored as "-".
                                String status = vehObj.optString("EstimatedOccupancyStatus", "-");
                                String color = vehObj.optString("EstimatedOccupancyStatusColor");
                                VehicleStatus vehicleStatus = new VehicleStatus(vehId, status, color);
                                if (AppConstant.vehicleStatusHashMap.containsKey(vehId)) {
                                    AppConstant.vehicleStatusHashMap.put(vehId, vehicleStatus);
                                    Log.e("callVehicleStatus", "Status available: " + status + ", " + vehId + ", " + color);
                                }
                            }
                        } catch (Exception e) {
                            Log.e("callVehicleStatus", "Exception: " + e.getMessage());
                        }
                    adapter.notifyDataSetChanged();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    Log.e("callVehicleStatus -1", "failure" + errorResponse);
                    try {
                        // The server's "Message" text is shown as a toast; a null error body
                        // throws and is ignored.
                        String message = errorResponse.optString("Message");

                        Toast.makeText(BusStopInfoActivity.this, message, Toast.LENGTH_SHORT).show();
                    } catch (Exception ignored) {
                    }
                }
            });
        }


    }

    /**
     * Opens the pass-up flow for a row, first refusing it when the last saved report for the same
     * route, direction and stop is 5 minutes old or less.
     */
    @Override
    public void onPredictionMenu(Prediction prediction, Vehicle vehicle) {

        // The session map holds report start times keyed by createKey, in the
        // "yyyy-MM-dd'T'HH:mm:ss" form calculateDifferance parses.
        HashMap<String, String> map = sessionManager.getHashStringValue("HashMapKEY");
        String key = createKey(prediction);
        if (map != null && map.containsKey(key)) {
            System.out.println(map);
            String startTime = map.get(key);
            String endTime = DateUtility.getCurrentDateTimeyyyyMMddTHHmmss();

            long difference = calculateDifferance(startTime, endTime);

            // Whole minutes are compared, so 4 min 59 s gives 4 and is refused, 5 is refused, and
            // 6 is allowed. An unparsable time gives 0 and is refused.
            if (difference <= 5) {
                Common.openAlert(this, "you cannot report pass-up before 5 mins", false);
                return;
            }
            System.out.println();
        }

        // With no saved pass-up info the full form activity opens with the prediction; otherwise a
        // confirm dialog submits with the saved details.
        if (Constants.getPassUpInfo()[0].equals("no_data")) {
            Intent intent = new Intent(this, ActivityPassUpForm.class);
            intent.putExtra("prediction", prediction);
            startActivity(intent);

        } else {
            String[] localized = {
                    getString(R.string.arriving),
                    getString(R.string.arrived), getString(R.string.min)
            };
            String stpIdStptnm = String.format("Stop: %s (%s)", prediction.getStopName(), prediction.getStopID());
            String arrivalStatus = "";
            if (AppConstant.isNumber(vehicle.getPrdctdn())) {
                arrivalStatus = AppConstant.getVehicleArrivingStatusWithRespectoTime(Float.parseFloat(vehicle.getPrdctdn()), localized, false);
            } else {
                arrivalStatus = vehicle.getPrdctdn();
                MyLog.e("#display_text", AppConstant.getVehicleStatus(vehicle.getPrdctdn(), vehicle.getType(), vehicle.isDly(), this));
            }
            // The header shows the predicted time in 12-hour form, for example 14:05 becomes
            // "02:05 PM".
            String scheduleTime = DateUtility.convertDateToString(prediction.getPredictionTime(), "yyyyMMdd HH:mm", "hh:mm a");

            String[] passupheader = {
                    prediction.getRoute(), prediction.getRouteDirection(), stpIdStptnm, scheduleTime
            };

            AppConstant.showCustomDialogForPassUp(this, getString(R.string.report_passup), passupheader,
                    getString(R.string.btn_continue), getString(R.string.cancel), new IPassUpDialogClickListeenr() {
                        @Override
                        public void onPassDialogueClickListener(AlertDialog dialog, CardView dialogueLoader, View view) {
                            if (view.getId() == R.id.buttonOK) {
                                if (!Constants.getPassUpInfo()[0].equals("no_data")) {
                                    String[] passUpInfo = {Constants.getPassUpInfo()[1], Constants.getPassUpInfo()[2], Constants.getPassUpInfo()[3]};
                                    submitPassupForm(dialog, prediction, dialogueLoader, vehicle.getVehicleID(), passUpInfo, false);
                                }
                            } else if (view.getId() == R.id.buttonCancel) {
                                dialog.dismiss();
                            }

                        }

                    }
                    , true);
        }

    }

    /**
     * Returns the whole minutes from startTime to endTime, or 0 if either fails to parse.
     */
    private long calculateDifferance(String startTime, String endTime) {

        long differenceInMin = 0;
        try {
            // Both strings are read in the device's default time zone, so only their difference
            // matters.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            Date date1 = format.parse(startTime);
            long timePickedInMilis = date1.getTime();
            Date date2 = format.parse(endTime);
            long currentTimeInMillis = date2.getTime();
            long difference = currentTimeInMillis - timePickedInMilis;
            long differencernInSeconds = difference / 1000;
            // Integer division drops the remainder: 10:00:00 to 10:07:30 is 450 s, which gives 7.
            // An end before the start gives a negative value.
            differenceInMin = differencernInSeconds / 60;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return differenceInMin;

    }

}
