/*
 * Shows one predicted bus on a Google Map with its route lines and stops, and keeps the bus
 * position and arrival status current while the screen is visible. onCreate reads the Prediction
 * and a vehicle index from the launching Intent. initViews then wires the views, fills the status
 * card through updateStatus, sends one-off pattern and stop requests, and starts two repeating
 * timers. The tracking timer posts BUS_TRACK requests to the main thread, and the refresh timer
 * posts REFRESH requests. A refresh row that matches this bus chains into
 * getPredictionsVehiclesInfo for the crowding icon. The network handlers write straight into the
 * views and the shared fields, and cancelTimeTimers is the one method that stops the timers and
 * handler loops.
 */
package com.cytario.actransit;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.cytario.actransit.model.Prediction;
import com.cytario.actransit.model.Vehicle;
import com.cytario.actransit.model.VehicleStatus;
import com.cytario.actransit.utils.DateDiff;
import com.cytario.actransit.utils.DateUtility;
import com.cytario.actransit.utils.LatLngInterpolator;
import com.cytario.actransit.utils.MarkerAnimation;
import com.cytario.actransit.utils.MyLog;
import com.cytario.actransit.ws.HttpsAsyncClient;
import com.cytario.actransit.ws.MyAPICallingClass;
import com.cytario.actransit.ws.MyAPICallingClassListener;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Follows one bus of a prediction on a map: stop markers, route lines, live position every 5 s and
 * a prediction refresh every Constants.REFRESH_INTERVAL. The timers are cancelled on stop, destroy
 * and back, and restarted on each later resume.
 */
public class VehicleTrackingActivity extends AppCompatActivity implements View.OnClickListener {
    private static String TAG = "VehicleTrackingActivity";
    /**
     * directionImg is reassigned on every createCustomMarker call to the arrow inside the freshly
     * inflated marker view. loadImageView shows the crowding icon chosen in
     * getPredictionsVehiclesInfo, and the status branches can hide it.
     */
    private ImageView directionImg, loadImageView;
    private GoogleMap googleMap;
    /**
     * Created in onCreate and overwritten in place by each BUS_TRACK fix. The recenter link reads
     * it to move the camera to the bus.
     */
    private Location busLocation;
    private PredictionFavoriteManager favoriteManager;
    private CardView progressBar;
    /**
     * The vehicle id copied once from the selected vehicle. It is the last part of the REFRESH
     * match key and the only element of the crowding request body. An empty id skips the crowding
     * request.
     */
    String vID;
    /**
     * Cleared after the first successful BUS_TRACK response, so the camera jumps to the bus once
     * and later fixes leave the user's pan and zoom alone.
     */
    private boolean isFirstTime = true;
    private TextView time_txt, route_no_txt, title_txt, description_txt, search_near_by_txt, service_notice_txt, willnotstopView, bus_schedule_btn;

    /**
     * Stays null until the first fix. After that the same marker is reused, re-iconed and
     * animated, so repeated fixes never stack extra bus markers on the map.
     */
    private Marker busTrackMarker = null;
    private List<Prediction> predictionList = new ArrayList<>();
    /**
     * Index into prediction.getVehicles(), taken from the Intent extra "pos", default 0. It must
     * be within that list's size, or get() throws in onCreate.
     */
    private int pos = 0;
    /**
     * isFirsTimeOnResume stays false until the first onResume. That first resume follows onCreate,
     * which has already started both timers, so only later resumes restart them.
     */
    private boolean isFirsTimeOnResume = false, isArrived = false;
    private Vehicle vehicle;
    private LinearLayout noticeContainer, voiceVehicleStatus;
    private Prediction prediction;
    /**
     * Zoom level shared by the first-fix camera move and the recenter link.
     */
    private float ANIMATE_ZOOM = 16.5f;
    /**
     * Set when a BUS_TRACK request is sent and cleared when its response or failure arrives. The
     * tracking timer skips its tick while the flag is set, so a slow response does not pile up
     * duplicate vehicle requests.
     */
    private boolean isBsyTracking = false;
    /**
     * Holds the localized arriving, arrived and minute strings, loaded in onCreate. updateStatus
     * shows index 1 when the countdown is zero or less, and both status paths append index 2 after
     * the minute count.
     */
    private String[] msg = new String[3];
    /**
     * Both handlers are created at the end of initViews. cancelTimeTimers dereferences them, so it
     * must not run before initViews has completed.
     */
    private Handler trackHandler, timeHandler;
    /**
     * Placed before the crowding phrase in the spoken description of voiceVehicleStatus, joined as
     * "prefix. phrase".
     */
    private String outStatus = "";
    /**
     * Counts BUS_TRACK responses that carry no vehicle entry. On the fourth, it is reset and the
     * activity finishes. A successful fix does not reset it.
     */
    private int retryCounter = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Precondition: the launching Intent must carry a serialized Prediction under
        // "prediction". Without it, the get() call on the vehicle list throws.
        prediction = (Prediction) getIntent().getSerializableExtra("prediction");
        pos = getIntent().getIntExtra("pos", 0); // here pos value is current bus position in list array
        // Starts as an empty fix. BUS_TRACK responses overwrite its latitude and longitude in
        // place instead of replacing the object.
        busLocation = new Location("gps");
        vehicle = prediction.getVehicles().get(pos);
        vID = vehicle.getVehicleID();
        // The layout must be inflated before initViews, because every findViewById there depends
        // on it.
        setContentView(R.layout.activity_vehicle);
        Resources res = this.getResources();
        // The strings are loaded before initViews because initViews calls updateStatus, which
        // reads msg[1] and msg[2].
        msg[0] = res.getString(R.string.arriving);
        msg[1] = res.getString(R.string.arrived);
        msg[2] = res.getString(R.string.min);
        initViews();
    }

    // Click handler
    @Override
    public void onClick(View view) {
        // Stops the timers and request loops before finishing, so no further request is posted for
        // a screen that is closing. Other views routed here, such as the hidden refresh container,
        // do nothing.
        if (view.getId() == R.id.back_btn) {
            cancelTimeTimers(); //Cancel time Timers
            finish();
        }
    }

    /**
     * Ordering matters here. Views are looked up before updateStatus writes to them, and the
     * handlers are created last, which cancelTimeTimers relies on. googleMap is only assigned when
     * getMapAsync calls back, and the stop, pattern and tracking handlers and the recenter link
     * all draw on it.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void initViews() {

        // update system status bar color
        Window window = this.getWindow();
        // Clearing translucency and asking the window to draw system bar backgrounds is what lets
        // setStatusBarColor take effect.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));

        // The shared favorites manager gets this context and loads its list before the heart
        // toggle can call add or remove on it.
        favoriteManager = PredictionFavoriteManager.getInstance();
        favoriteManager.setContext(this);
        favoriteManager.loadFavoriteList();

        loadImageView = findViewById(R.id.load_img_view);
        willnotstopView = findViewById(R.id.willnotstop_txt);
        voiceVehicleStatus = findViewById(R.id.voice_vehicle_status);
        progressBar = findViewById(R.id.progress_circular);

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        Toolbar toolbar = findViewById(R.id.toolbar);
        TextView toolbarTitleView = findViewById(R.id.title_txt);
        LinearLayout filterContainer = findViewById(R.id.ac_tab_container);
        // The tab filter and the refresh row are hidden on this screen. The refresh row still gets
        // the click listener, but onClick ignores its id.
        filterContainer.setVisibility(View.GONE);

        LinearLayout refreshContainer = findViewById(R.id.refresh_container);
        refreshContainer.setOnClickListener(this);
        refreshContainer.setVisibility(View.GONE);
        search_near_by_txt = findViewById(R.id.search_near_by_txt);
        search_near_by_txt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Recenters on the bus's most recent known position at ANIMATE_ZOOM. busLocation
                // is created in onCreate and never set to null, so this branch always runs.
                if (busLocation != null) {
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
                            new LatLng(busLocation.getLatitude(), busLocation.getLongitude()), ANIMATE_ZOOM));
                }
            }
        });
        ImageView fav_img = findViewById(R.id.fav_img);
        // The heart icon starts from the favorite flag carried in the Prediction.
        if (prediction.isFavorite()) {
            fav_img.setImageResource(R.drawable.ic_favourite_fill);
        } else {
            fav_img.setImageResource(R.drawable.ic_favourite);
        }

        // Handle favorite touch
        fav_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Toggles the favorite. The key comes from AppConstant.createFavoriteKey, so add
                // and remove address the same entry. The icon and flag flip first, then the
                // manager is updated: an existing favorite is removed, otherwise the prediction is
                // added under that key.
                boolean isFav = prediction.isFavorite();
                String tmpKey = AppConstant.createFavoriteKey(prediction);
                if (isFav) {

                    fav_img.setImageResource(R.drawable.ic_favourite);
                    prediction.setFavorite(false);
                    favoriteManager.remove(tmpKey);

                } else {

                    fav_img.setImageResource(R.drawable.ic_favourite_fill);
                    prediction.setFavorite(true);
                    favoriteManager.add(tmpKey, prediction);
                }
            }
        });

        ImageView back_img = findViewById(R.id.back_btn);
        back_img.setVisibility(View.VISIBLE);
        // The toolbar becomes the action bar, with its own title and icon hidden so only the
        // custom title view shows.
        setSupportActionBar(toolbar);
        ActionBar actionBar = (getSupportActionBar());
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false); //hide the title
            actionBar.setDisplayShowHomeEnabled(false); //hide the icon
        }
        toolbarTitleView.setText(getResources().getString(R.string.title_vehicle_tracking));
        back_img.setOnClickListener(this);
        time_txt = findViewById(R.id.time_txt);
        route_no_txt = findViewById(R.id.route_no_txt);
        title_txt = findViewById(R.id.direction_txt);
        description_txt = findViewById(R.id.description_txt);
        bus_schedule_btn = findViewById(R.id.bus_schedule_btn);
        service_notice_txt = findViewById(R.id.service_notice);
        noticeContainer = findViewById(R.id.notice_container);


        // Runs once the map is ready. The lambda parameter shadows the field, so the field is
        // assigned first. The camera is moved and then animated to a fixed starting view at zoom
        // 16 until the first bus fix recenters it.
        mapFragment.getMapAsync(googleMap -> {

            this.googleMap = googleMap;
            CameraUpdate camera = CameraUpdateFactory.newLatLngZoom(new LatLng(37.769586, -122.245098), 16f);
            googleMap.moveCamera(camera);
            googleMap.animateCamera(camera);

            googleMap.getUiSettings().setMyLocationButtonEnabled(true);
            // Moves the map's built-in button as described in setPositionOfCurrentLocationButton.
            // This must happen after the button is enabled on the line above.
            setPositionOfCurrentLocationButton(mapFragment);

            // Check permission
            FusedLocationProviderClient mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
            // The my-location layer and the button listener are set up only when
            // Common.checkPermission reports the fine-location permission as granted. The listener
            // is installed only inside the success callback of the last-location lookup.
            boolean isPermit = Common.checkPermission(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, Constants.locationRequestCode);
            if (isPermit) {
                googleMap.setMyLocationEnabled(true);
                mFusedLocationClient.getLastLocation()
                        .addOnSuccessListener(this, location -> {
                            googleMap.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
                                @Override
                                public boolean onMyLocationButtonClick() {

                                    LocationManager locationManager = (LocationManager) VehicleTrackingActivity.this.getSystemService(Context.LOCATION_SERVICE);
                                    // When the GPS provider is off, the user is prompted through
                                    // AppConstant.buildAlertMessageNoGps. Returning false lets the
                                    // map still perform its default my-location behaviour
                                    // afterwards.
                                    if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {

                                        AppConstant.buildAlertMessageNoGps(VehicleTrackingActivity.this, getResources().getString(R.string.gps_msg));
                                    }

                                    return false;
                                }
                            });
                        });
            }
        });

        // Fills the header from the Intent data so the card is populated before the first REFRESH
        // response replaces it.
        route_no_txt.setText(vehicle.getRoute());
        title_txt.setText(prediction.getRouteDirection());
        String tmpDescription = "";
        String appendStop = getResources().getString(R.string.appendStop);
        // The appendStop resource is a format string that receives the stop name. The stop id is
        // then wrapped in parentheses on the next line.
        tmpDescription = String.format(appendStop, prediction.getStopName());
        // For example, stop name "Main St" and stop id "55555" give "Stop: Main St ( 55555 )".
        description_txt.setText(String.format("%s ( %s )", tmpDescription, vehicle.getStopId()));

        Log.e(TAG, "prediction time : " + vehicle.getPredictionTime() + "\t Current : " + DateDiff.getCurrentDate());
        DateUtility.getDateDifferenceInMinutes(
                DateUtility.convertStringFormatsToDate(DateDiff.getCurrentDate(), "yyyyMMdd HH:mm"),
                DateUtility.convertStringFormatsToDate(vehicle.getPredictionTime(), "yyyyMMdd HH:mm"));

        // Shows the status from the vehicle as it arrived in the Intent. REFRESH responses later
        // overwrite the same views.
        updateStatus(vehicle);
        // The spinner stays up until a BUS_TRACK response with a vehicle hides it, or until the
        // fourth empty response finishes the activity.
        progressBar.setVisibility(View.VISIBLE);

        // Requests the route patterns by route only, with the pattern id left empty. The PATTERNS
        // branch draws each returned pattern as a green line.
        String patternUrl = Constants.BASE_URL + Constants.METHOD_PATTERNS + "pid=&rt=" + prediction.getRoute() + "&callback=&token=" + Constants.TOKEN;
        callVehicleApis(patternUrl, Types.PATTERNS);
        // The direction is escaped by hand, spaces to %20 and ampersands to %26. For example, "To
        // A & B" becomes "To%20A%20%26%20B". STOPS requests turn URL encoding off so this text is
        // sent unchanged.
        String direction = prediction.getRouteDirection().replace(" ", "%20").replace("&", "%26");
        String stopsUrl = Constants.BASE_URL + Constants.METHOD_STOPS + "rt=" + vehicle.getRoute() + "&dir=" + direction + "&token=" + Constants.TOKEN;
        // The token is masked before logging.
        Log.e("#stops", "initViews: " + stopsUrl.replace(Constants.TOKEN, "***"));

        // AppConstant.isStopOldApi picks between the legacy STOPS request and the newer stops
        // endpoint. Both end up adding one bus-stop marker per stop.
        if (AppConstant.isStopOldApi) {
            callVehicleApis(stopsUrl, Types.STOPS);
        } else {
            // call new stops api
            callStopsNewApi(vehicle.getRoute(), direction);
        }

        // set timer
        setTrackingTimer();
        setTimeUpdateTimer();

        // Bus schedule click
        bus_schedule_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // Only spaces in the direction are escaped for this link. The "On" value comes
                // from AppConstant.setParameterValueForBusScheduleUrl, and Constants.openURL opens
                // the assembled address.
                String tempString = prediction.getRouteDirection().replace(" ","%20");

                String mBusScheduleUrl = "https://actransit.org/bus-lines-schedules/" +
                        prediction.getRoute()
                        + "?To=" + tempString +
                        "&On=" + AppConstant.setParameterValueForBusScheduleUrl();

                Log.e(TAG, "-:" + mBusScheduleUrl);

                Constants.openURL(VehicleTrackingActivity.this, mBusScheduleUrl);
            }
        });

        // These handler loops only log and re-post themselves every Constants.REFRESH_INTERVAL.
        // cancelTimeTimers removes them, and onResume does not start them again.
        timeHandler = new Handler();
        timeHandler.post(runnableCodeTimer);
        trackHandler = new Handler();
        trackHandler.post(runnableCodeTracker);
    }

    private BitmapDescriptor getMarkerIcon() {
        return BitmapDescriptorFactory.fromResource(R.drawable.ic_bus_stop);
    }

    private BitmapDescriptor getBusIcon() {
        return BitmapDescriptorFactory.fromResource(R.drawable.ic_track_bus);
    }

    /**
     * The single sender for the legacy JSON endpoints. type picks the branch in onSuccess that
     * consumes the response. With no connection it shows a toast and returns before any flag
     * changes, so a failed BUS_TRACK attempt leaves isBsyTracking as it was. Calls come from the
     * main thread, so the loopj callbacks update views there.
     */
    private void callVehicleApis(String url, Types type) {

        if (!Common.isInternetConnectionAvailable(this)) {
            Toast.makeText(this, getResources().getString(R.string.internet_error), Toast.LENGTH_SHORT).show();
            return;
        }
        // The busy flag is raised before the request is sent, so a timer tick arriving during the
        // request is skipped.
        if (type == Types.BUS_TRACK) {
            isBsyTracking = true;
        }
        Log.e("#TRACKING type tracking", "" + isBsyTracking);
        AsyncHttpClient client = new AsyncHttpClient();
        // Only STOPS disables encoding, which keeps the hand-escaped direction from being encoded
        // a second time.
        if (type == Types.STOPS) {
            client.setURLEncodingEnabled(false);
        }
        client.get(url, new JsonHttpResponseHandler() {

            @Override
            public void onStart() {
                super.onStart();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Log.e(TAG, response.toString());
                // Every branch reads from the "bustime-response" object of the reply.
                JSONObject bustime_response = response.optJSONObject("bustime-response");
                switch (type) {
                    case PATTERNS:
                        Log.e(TAG, "PATTERNS");
                        // Each entry of "ptr" holds a "pt" list of points. Their "lat" and "lon"
                        // values are added to a green polyline of width 5 on the map.
                        if (!bustime_response.isNull("ptr")) {
                            int patternLength = bustime_response.optJSONArray("ptr").length();
                            for (int i = 0; i < patternLength; i++) {
                                JSONArray pt = bustime_response.optJSONArray("ptr").optJSONObject(i).optJSONArray("pt");

                                PolylineOptions polylineOptions = new PolylineOptions();
                                polylineOptions.color(ContextCompat.getColor(VehicleTrackingActivity.this, R.color.green));
                                polylineOptions.width(5);
                                for (int j = 0; j < pt.length(); j++) {
                                    double latitude = pt.optJSONObject(j).optDouble("lat");
                                    double longitude = pt.optJSONObject(j).optDouble("lon");
                                    polylineOptions.add(new LatLng(latitude, longitude));
                                    googleMap.addPolyline(polylineOptions);
                                }
                            }
                        } else {
                            //patterns api
                            Log.e("_finish", "onSuccess: finish PATTERNS api ");
                        }
                        break;
                    case STOPS:
                        Log.e(TAG, "STOPS");
                        // Each stop in "stops" gets a Prediction appended to predictionList. Its
                        // "lat" and "lon" place a map marker titled with the stop name and drawn
                        // with the bus-stop icon.
                        if (!bustime_response.isNull("stops")) {
                            for (int i = 0; i < bustime_response.optJSONArray("stops").length(); i++) {

                                JSONObject stopObject = bustime_response.optJSONArray("stops").optJSONObject(i);

                                Prediction tmpPrediction = new Prediction();
                                tmpPrediction.setStopID(stopObject.optString("stpid"));
                                tmpPrediction.setStopName(stopObject.optString("stpnm"));
                                tmpPrediction.setStopID(stopObject.optString("lat"));
                                tmpPrediction.setStopID(stopObject.optString("lon"));
                                stopObject.optString("geoid");
                                predictionList.add(tmpPrediction);

                                MarkerOptions options = new MarkerOptions().position(new LatLng(Double.valueOf(stopObject.optString("lat")), Double.valueOf(stopObject.optString("lon")))).
                                        title(tmpPrediction.getStopName()).icon(getMarkerIcon());

                                googleMap.addMarker(options);
                            }
                        } else {
                            // stops api finished
                            Log.e("_finish", "onSuccess: finish STOPS api ");
                        }
                        break;
                    // No handling is needed here, because the newer stops endpoint is served by
                    // callStopsNewApi instead of this handler.
                    case STOP_NEW:

                        break;
                    // The stop-level prediction list can hold rows for other buses. Only the row
                    // whose stop, route, direction and vehicle id match this bus updates the
                    // screen.
                    case REFRESH:
                        Log.e(TAG, "REFRESH" + bustime_response.toString());

                        //update data
                        if (!bustime_response.isNull("prd")) {
                            JSONArray prdArray = bustime_response.optJSONArray("prd");
                            for (int i = 0; i < prdArray.length(); i++) {
                                JSONObject prd = prdArray.optJSONObject(i);
                                String rt = prd.optString("rt");
                                String stpid = prd.optString("stpid");
                                String rtdir = prd.optString("rtdir");
                                String stpnm = prd.optString("stpnm");
                                String prdtm = prd.optString("prdtm");
                                String vid = prd.optString("vid");
                                String prdctdn = prd.optString("prdctdn");
                                // This local named type hides the request's Types value for the
                                // rest of the loop body. The outer switch has already been
                                // decided, so nothing here depends on the request type.
                                String type = prd.optString("typ");
                                String dyn = prd.optString("dyn");
                                // The scheduled time is reformatted from "yyyyMMdd HH:mm" to
                                // "HH:mm".
                                String schdtm = DateUtility.convertDateToString(prd.optString("schdtm"), "yyyyMMdd HH:mm", "HH:mm");
                                boolean dly = prd.optBoolean("dly");

                                // The keys are plain concatenations. For example, stop "55555",
                                // route "51A", direction "Downtown" and vehicle "1234" give
                                // "5555551ADowntown1234" on both sides when they match.
                                String uniqueKey = prediction.getStopID() + prediction.getRoute() + prediction.getRouteDirection() + vID;
                                String mapUniqueKey = stpid + rt + rtdir + vid;

                                // replace old value with new value
                                if (mapUniqueKey.equals(uniqueKey)) {

                                    route_no_txt.setText(rt);
                                    title_txt.setText(rtdir);
                                    String tempDescription = "";
                                    // This description differs from the one set in initViews. For
                                    // example, "Main St" and "55555" become "Main St(55555)"
                                    // before going through the appendStop format.
                                    tempDescription = stpnm + "(" + stpid + ")";
                                    String appendStop = getResources().getString(R.string.appendStop);
                                    String descriptionTmp = (String.format(appendStop, tempDescription));
                                    description_txt.setText(descriptionTmp);
                                    // update status
                                    String messageForTime = String.format("%s %s", AppConstant.isNumber(prdctdn) ? (int) Float.parseFloat(prdctdn) : 0, msg[2]);
                                    boolean isNumber = AppConstant.isNumber(prdctdn);


                                    // The background colour follows the dyn code: "0" and "8"
                                    // green, "1" and "4" red, "3" orange, "13" blue, "14" purple.
                                    // Any other code leaves the card as it was but still requests
                                    // crowding.
                                    switch (dyn) {

                                        case "0": // normal
                                        // A numeric countdown shows minutes. Otherwise
                                        // AppConstant.getVehicleStatus turns the countdown text,
                                        // type and delay flag into a status phrase. The banner
                                        // below the time is hidden in both cases.
                                        case "8": // has left stop
                                            voiceVehicleStatus.setBackgroundResource(R.drawable.button_green_background);
                                            if (isNumber) // dynamic check
                                            {

                                                String tmpTime = DateUtility.convertDateToString(schdtm, "yyyMMdd hh:mm", "hh:mm a");
                                                Log.e("new_time", "onSuccess: " + tmpTime);
                                                time_txt.setText(messageForTime);
                                            } else {

                                                // Not Number
                                                String status = AppConstant.getVehicleStatus(prdctdn, type, dly, VehicleTrackingActivity.this);
                                                time_txt.setText(status);
                                            }
                                            time_txt.setTextColor(Color.WHITE);
                                            willnotstopView.setVisibility(View.GONE);

                                            break;
                                        // At the stop, the load icon is hidden. A numeric
                                        // countdown shows minutes and hides the banner, and a
                                        // non-numeric one shows the cancelled text.
                                        case "1": // at stop

                                            voiceVehicleStatus.setBackgroundResource(R.drawable.button_red_background);
                                            loadImageView.setVisibility(View.INVISIBLE);

                                            if (isNumber) {

                                                String tmpTime = DateUtility.convertDateToString(vehicle.getScheduleTime(), "yyyMMdd hh:mm", "hh:mm a");
                                                Log.e("new_time", "onSuccess: " + tmpTime);
                                                time_txt.setText(messageForTime);
                                                willnotstopView.setVisibility(View.INVISIBLE);

                                            } else {

                                                time_txt.setTextColor(getColor(R.color.white));
                                                time_txt.setText(getString(R.string.my_bus_cancelled));
                                            }
                                            break;

                                        // For a changed schedule, a numeric countdown keeps the
                                        // minutes and adds an orange banner. Otherwise the time
                                        // text itself says the schedule changed and the load icon
                                        // is hidden.
                                        case "3": // schedule has changed
                                            voiceVehicleStatus.setBackgroundResource(R.drawable.button_orange_background);

                                            if (isNumber) {

                                                String tmpTime = DateUtility.convertDateToString(vehicle.getScheduleTime(), "yyyMMdd hh:mm", "hh:mm a");
                                                Log.e("new_time", "onSuccess: " + tmpTime);

                                                time_txt.setText(messageForTime);
                                                willnotstopView.setVisibility(View.VISIBLE);
                                                willnotstopView.setTextColor(ContextCompat.getColor(VehicleTrackingActivity.this, R.color.color_orange));
                                                willnotstopView.setText(getString(R.string.schedule_changed));

                                            } else {

                                                //Not a Number
                                                time_txt.setTextColor(getColor(R.color.white));
                                                time_txt.setText(getString(R.string.schedule_changed));
                                                loadImageView.setVisibility(View.INVISIBLE);
                                            }
                                            break;

                                        // For a non-dynamic prediction, a numeric countdown adds a
                                        // red "may not" banner. Otherwise that message replaces
                                        // the time and the load icon is hidden.
                                        case "4": // non dynamic
                                            voiceVehicleStatus.setBackgroundResource(R.drawable.button_red_background);

                                            if (isNumber) {

                                                String tmpTime = DateUtility.convertDateToString(vehicle.getScheduleTime(), "yyyMMdd hh:mm", "hh:mm a");
                                                Log.e("new_time", "onSuccess: " + tmpTime);
                                                time_txt.setText(messageForTime);
                                                willnotstopView.setVisibility(View.VISIBLE);
                                                willnotstopView.setTextColor(ContextCompat.getColor(VehicleTrackingActivity.this, R.color.color_red));
                                                willnotstopView.setText(getString(R.string.my_bus_may_not));
                                            } else {

                                                time_txt.setTextColor(Color.WHITE);
                                                time_txt.setText(getResources().getString(R.string.my_bus_may_not));
                                                loadImageView.setVisibility(View.INVISIBLE);
                                            }

                                            break;

                                        // For an unscheduled stop, a numeric countdown adds a
                                        // dark-blue banner. Otherwise the unscheduled-stop text
                                        // replaces the time.
                                        case "13": // unscheduled stop
                                            voiceVehicleStatus.setBackgroundResource(R.drawable.button_blue_background);

                                            if (isNumber) {

                                                String tmpTime = DateUtility.convertDateToString(vehicle.getScheduleTime(), "yyyMMdd hh:mm", "hh:mm a");
                                                Log.e("new_time", "onSuccess: " + tmpTime);
                                                time_txt.setText(messageForTime);
                                                willnotstopView.setVisibility(View.VISIBLE);
                                                willnotstopView.setTextColor(ContextCompat.getColor(VehicleTrackingActivity.this, R.color.color_dark_blue));
                                                willnotstopView.setText(getString(R.string.unscheduled_Stop));
                                            } else {
                                                time_txt.setTextColor(Color.WHITE);
                                                time_txt.setText(getResources().getString(R.string.unscheduled_Stop));
                                                loadImageView.setVisibility(View.INVISIBLE);
                                            }

                                            break;

                                        // For a delay, a numeric countdown adds a purple banner.
                                        // Otherwise the delayed text replaces the time and the
                                        // load icon is hidden.
                                        case "14": // delayed

                                            voiceVehicleStatus.setBackgroundResource(R.drawable.button_purple_background);
                                            if (isNumber) {
                                                String tmpTime = DateUtility.convertDateToString(vehicle.getScheduleTime(), "yyyMMdd hh:mm", "hh:mm a");
                                                Log.e("new_time", "onSuccess: " + tmpTime);

                                                time_txt.setText(messageForTime);
                                                willnotstopView.setVisibility(View.VISIBLE);
                                                willnotstopView.setTextColor(ContextCompat.getColor(VehicleTrackingActivity.this, R.color.color_purple));
                                                willnotstopView.setText(getString(R.string.delayed));
                                            } else {

                                                time_txt.setTextColor(Color.WHITE);
                                                time_txt.setText(getString(R.string.delayed));
                                                loadImageView.setVisibility(View.INVISIBLE);
                                            }
                                            break;
                                    } //end of status switch


                                    // Each matching row triggers a new crowding request, which can
                                    // show the load icon again after a branch above hid it.
                                    getPredictionsVehiclesInfo();
                                }
                            }
                        } else {
                            //finish refresh api
                            Log.e("_finish", "onSuccess: finish REFERESH api ");
                        }
                        break;
                    // Only the first entry of "vehicle" is used. Its "des" becomes the marker
                    // title, "lat" and "lon" the position, and "hdg" the arrow rotation in
                    // degrees.
                    case BUS_TRACK:
                        Log.e(TAG, "BUS_TRACK");
                        Log.e(TAG, "BUS_TRACK _ _" + response);
                        if (!bustime_response.isNull("vehicle")) {
                            JSONObject object = bustime_response.optJSONArray("vehicle").optJSONObject(0);
                            String routeNo = object.optString("des");
                            double lat = Double.parseDouble(object.optString("lat"));
                            double lon = Double.parseDouble(object.optString("lon"));
                            String angle = object.optString("hdg");

                            // Updating busLocation here is what lets the recenter link follow the
                            // bus. The link is made visible once a fix exists.
                            if (busLocation != null) {
                                busLocation.setLatitude(lat);
                                busLocation.setLongitude(lon);
                                search_near_by_txt.setVisibility(View.VISIBLE);
                            }

                            MyLog.e("angle", angle);

                            LatLng point = new LatLng(lat, lon);
                            @SuppressLint("DefaultLocale") MarkerOptions options = new MarkerOptions().
                                    position(point)
                                    .title(routeNo);
                            // The first fix adds the marker. Later fixes redraw the icon with the
                            // new heading and animate the existing marker along a spherical path
                            // via MarkerAnimation.
                            if (busTrackMarker == null) {
                                options.icon(BitmapDescriptorFactory.fromBitmap(createCustomMarker(VehicleTrackingActivity.this, prediction.getRoute(), Float.valueOf(angle))));
                                busTrackMarker = googleMap.addMarker(options);
                            } else {
                                busTrackMarker.setIcon(BitmapDescriptorFactory.fromBitmap(createCustomMarker(VehicleTrackingActivity.this, prediction.getRoute(), Float.valueOf(angle))));
                                MarkerAnimation.animateMarkerToGB(busTrackMarker, point, new LatLngInterpolator.Spherical());
                            }

                            // center the camera on the bus the first time
                            if (isFirstTime) {
                                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
                                        new LatLng(lat, lon), ANIMATE_ZOOM));
                                isFirstTime = false;
                            }

                            progressBar.setVisibility(View.GONE);
                        } else {
                            //check retry counts
                            retryCounter++;
                            // For example, the first three empty responses raise the counter to 1,
                            // 2 and 3, and each schedules another vehicle request 2000 ms later.
                            // The fourth resets it to 0, hides the spinner and closes the screen.
                            if (retryCounter == 4) { // retry counter
                                retryCounter = 0;
                                progressBar.setVisibility(View.GONE);
                                finish();

                            } else {
                                // call track bus after 2 second
                                final Handler handler = new Handler();
                                handler.postDelayed(() -> {
                                    Log.e("retryCounter", "tracking retry: " + retryCounter);
                                    callBustrackApi();
                                }, 2000);
                            }
                        }
                        // Cleared after both the fix and the empty-response path, so the next
                        // timer tick may send a new request.
                        isBsyTracking = false;
                        Log.e("#TRACKING finish", "" + isBsyTracking);
                        break;

                    default:
                        Log.e(TAG, "default");
                        break;
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                // loopj reports failures through one of these two overloads, depending on whether
                // the error body parsed as JSON. Both clear the busy flag so tracking can resume.
                // Failures of other request types are ignored.
                if (type == Types.BUS_TRACK) {
                    isBsyTracking = false;
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (type == Types.BUS_TRACK) {
                    isBsyTracking = false;
                }
            }
        });
    }

    private void callVehicleRefreshApi() {
        // Predictions are requested for the whole stop, with route and vehicle left empty. That is
        // why the REFRESH branch filters rows by its match key.
        String predictionUrl = Constants.BASE_URL + Constants.METHOD_PREDICTIONS + "?stpid=" + vehicle.getStopId() + "&rt=&vid=&token=" + Constants.TOKEN;
        callVehicleApis(predictionUrl, Types.REFRESH);
    }

    private void callBustrackApi() {
        // Asks for this vehicle on this route. The token is masked in the log below.
        String bustrackUrl = Constants.BASE_URL + Constants.METHOD_VEHICLE + "vid=" + vehicle.getVehicleID() + "&rt=" + vehicle.getRoute() + "&token=" + Constants.TOKEN;
        Log.e("#TRACKING", ": " + bustrackUrl.replace(Constants.TOKEN, "***"));
        callVehicleApis(bustrackUrl, Types.BUS_TRACK);
    }

    /**
     * Looks up the view with id 1 inside the map fragment's view, takes the view with id 2 from
     * its parent, and changes that view's RelativeLayout parameters: it is released from the top,
     * pinned to the bottom, and given 30-pixel right and bottom margins. It does nothing when the
     * fragment view or the id 1 view is missing.
     */
    public void setPositionOfCurrentLocationButton(SupportMapFragment mapFragment) {
        if (mapFragment.getView() != null &&
                mapFragment.getView().findViewById(Integer.parseInt("1")) != null) {
            // Get the button view
            View locationButton = ((View) mapFragment.getView().findViewById(Integer.parseInt("1")).getParent()).findViewById(Integer.parseInt("2"));
            // and next place it on bottom right
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)
                    locationButton.getLayoutParams();
            // position on right bottom
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            layoutParams.setMargins(0, 0, 30, 30);
        }
    }

    // Custom marker Icon view
    public Bitmap createCustomMarker(Context context, String _name, float rotation) {
        View marker = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.custom_marker_layout, null);
        TextView name = marker.findViewById(R.id.marker_txt);
        name.setText(_name);
        directionImg = marker.findViewById(R.id.direction_arrow);
        directionImg.setRotation(0);
        directionImg.setRotation(rotation);
        DisplayMetrics mDisplayMetrics = new DisplayMetrics();

        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);
        marker.setLayoutParams(new ViewGroup.LayoutParams(52, ViewGroup.LayoutParams.WRAP_CONTENT));
        marker.measure(mDisplayMetrics.widthPixels, mDisplayMetrics.heightPixels);
        marker.layout(0, 0, mDisplayMetrics.widthPixels, mDisplayMetrics.heightPixels);
        marker.buildDrawingCache();
        Bitmap bitmap = Bitmap.createBitmap(marker.getMeasuredWidth(), marker.getMeasuredHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        marker.draw(canvas);

        return bitmap;
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    /**
     * A null timer means that timer is not scheduled. The set methods create a timer only when it
     * is null, and cancelTimeTimers resets it to null so a later resume can create a fresh one.
     */
    private Timer timeTimer = null;
    // SetTracking timer
    private Timer trackTimer = null;

    /**
     * java.util.Timer runs this task on its own background thread. The request is therefore posted
     * to the main looper, where isBsyTracking is also read and written, and an in-flight vehicle
     * request makes the tick do nothing.
     */
    private void setTrackingTimer() {

        if (trackTimer == null) {
            TimerTask trackingTask = new TimerTask() {
                @Override
                public void run() {
                    try {
                        new Handler(Looper.getMainLooper()).post(() -> {
                                    if (!isBsyTracking) {
                                        Log.e("#bsy if", "" + isBsyTracking);
                                        callBustrackApi();
                                        Log.e("#TRACKING timer runable", "" + isBsyTracking);
                                    } else {
                                        Log.e("#bsy else", "" + isBsyTracking);
                                    }
                                    Log.e("#TRACKING timer", "" + isBsyTracking);
                                }
                        );
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e("#TRACKING Exception", "" + isBsyTracking);
                    }
                }
            };

            // schedule the timer, to wake up every 5 second
            trackTimer = new Timer();
            // here TimeTask will be called in every 5 sec
            trackTimer.scheduleAtFixedRate(trackingTask, 0, Constants.TIME_5_SECONDS);
        }
    }

    /**
     * Unlike the tracking task, this one posts a REFRESH request on every tick without checking
     * whether an earlier one is still in flight.
     */
    private void setTimeUpdateTimer() {

        if (timeTimer == null) {
            TimerTask refreshTask = new TimerTask() {
                @Override
                public void run() {
                    // here TimeTask will be called in every 30 sec
                    new Handler(Looper.getMainLooper()).post(() -> callVehicleRefreshApi());
                }
            };

            // schedule the timer, to wake up every 30 second
            timeTimer = new Timer();
            // Also starts with no delay, so the first REFRESH request is sent straight away and
            // then repeats every Constants.REFRESH_INTERVAL.
            timeTimer.scheduleAtFixedRate(refreshTask, 0, Constants.REFRESH_INTERVAL);
        }
    }

    /**
     * Can be called repeatedly. It runs on back, on stop, on destroy and before each restart in
     * onResume, and the null checks make the repeat calls skip the timers. Timer.cancel stops
     * future ticks, but a request already posted to the main looper may still run. Finally it
     * removes both handler loops and cancels requests tied to this context on the shared
     * HttpsAsyncClient.
     */
    private void cancelTimeTimers() {

        if (timeTimer != null) {
            timeTimer.cancel();
            timeTimer = null;
            MyLog.e(TAG, "timeTimer timer cancel");
        }

        if (trackTimer != null) {
            trackTimer.cancel();
            trackTimer = null;
            MyLog.e(TAG, "trackTimer timer cancel");

        }
        trackHandler.removeCallbacks(runnableCodeTracker);
        timeHandler.removeCallbacks(runnableCodeTimer);
        HttpsAsyncClient.getInstance().getHttpClient().cancelRequests(this, true);
    }

    // Get vehicle current status
    private void getPredictionsVehiclesInfo() {

        StringEntity entity = null;
        try {

            JSONArray mArray = new JSONArray();
            mArray.put(vID);
            JSONObject mainObj = new JSONObject();
            mainObj.put("Vehicles", mArray);
            entity = new StringEntity(mainObj.toString());
            Log.e("callVehicleStatus", "payload " + mainObj.toString());

        } catch (Exception e) {

            e.printStackTrace();
        }

        if (!vID.equals("")) {

            HttpsAsyncClient.getInstance().getHttpClient().
                    post(VehicleTrackingActivity.this, Constants.BASE_URL + Constants.METHOD_VEHICLE_STATUS + Constants.TOKEN, entity,
                            "application/json", new JsonHttpResponseHandler() {
                                @Override
                                public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                                    super.onSuccess(statusCode, headers, response);

                                    Log.e("callVehicleStatus - 2", "onSuccess" + response.toString());
                                    if (response != null) {
                                        try {

                                            for (int i = 0; i < response.length(); i++) {

                                                JSONObject jobj = response.optJSONObject(i);
                                                String VehicleId = jobj.optString("VehicleId");
                                                String EstimatedOccupancyStatus = jobj.optString("EstimatedOccupancyStatus", "-");
                                                String EstimatedOccupancyStatusColor = jobj.optString("EstimatedOccupancyStatusColor");
                                                VehicleStatus tvehicleStatus = new VehicleStatus(VehicleId, EstimatedOccupancyStatus, EstimatedOccupancyStatusColor);

                                                // CROWDED shows the persons icon and makes the
                                                // banner visible with whatever text the status
                                                // branch last set. NOT_CROWDED and SOME_CROWDING
                                                // show their own icons. Any other status, including
                                                // the "-" default, hides the icon and reports load
                                                // as unavailable.
                                                if (tvehicleStatus.getStatus().equals(VehicleStatus.CROWDED)) {
                                                    //Crowded
                                                    loadImageView.setVisibility(View.VISIBLE);
                                                    loadImageView.setImageDrawable(ContextCompat.getDrawable(VehicleTrackingActivity.this, R.drawable.persons));
                                                    willnotstopView.setVisibility(View.VISIBLE);
                                                    voiceVehicleStatus.setContentDescription(String.format("%s. %s", outStatus, getResources().getString(R.string.voice_crowded)));

                                                } else if (tvehicleStatus.getStatus().equals(VehicleStatus.NOT_CROWDED)) {

                                                    loadImageView.setVisibility(View.VISIBLE);
                                                    loadImageView.setImageDrawable(ContextCompat.getDrawable(VehicleTrackingActivity.this, R.drawable.not_crowded));
                                                    voiceVehicleStatus.setContentDescription(String.format("%s. %s", outStatus, getResources().getString(R.string.voice_not_crowded)));

                                                } else if (tvehicleStatus.getStatus().equals(VehicleStatus.SOME_CROWDING)) {

                                                    loadImageView.setVisibility(View.VISIBLE);
                                                    loadImageView.setImageDrawable(ContextCompat.getDrawable(VehicleTrackingActivity.this, R.drawable.some_crowded));
                                                    voiceVehicleStatus.setContentDescription(String.format("%s. %s", outStatus, getResources().getString(R.string.voice_some_crowded)));

                                                } else {

                                                    //hide image
                                                    loadImageView.setVisibility(View.GONE);
                                                    voiceVehicleStatus.setContentDescription(String.format("%s. %s", outStatus, getResources().getString(R.string.voice_load_not_available)));
                                                }

                                            }

                                        } catch (Exception e) {
                                            Log.e("callVehicleStatus", "Exception: " + e.getMessage());
                                        }
                                    }
                                }

                                @Override
                                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                                    super.onFailure(statusCode, headers, throwable, errorResponse);
                                    Log.e("callVehicleStatus -1", "failure" + errorResponse);
                                    // Only a JSON error body with a "Message" field is shown to
                                    // the user, as a toast. Other failures are only logged.
                                    if (errorResponse != null) {
                                        try {

                                            String message = errorResponse.optString("Message");
                                            Toast.makeText(VehicleTrackingActivity.this, message, Toast.LENGTH_SHORT).show();

                                        } catch (Exception e) {

                                        }
                                    }
                                }
                            });
        }
    }

    /**
     * Each value selects the request options and the onSuccess branch in callVehicleApis.
     * STOP_NEW's branch is empty.
     */
    private enum Types {
        PATTERNS, STOPS, BUS_TRACK, REFRESH, STOP_NEW
    }

    /**
     * Method for calling new version of bus stops API
     *
     * @param route     route number
     * @param direction route direction
     */
    private void callStopsNewApi(String route, String direction) {

        // No connection means a toast and no stop markers for this screen, since nothing retries
        // this call.
        if (!Common.isInternetConnectionAvailable(this)) {
            Toast.makeText(this, getResources().getString(R.string.internet_error), Toast.LENGTH_SHORT).show();
            return;
        }

        // The caller already passes escaped text, which contains no spaces or ampersands, so this
        // second pass leaves it unchanged. "A%20%26%20B" stays as it is.
        direction = direction.replace(" ", "%20").replace("&", "%26");
        // The {routes} and {destination} placeholders of Constants.METHOD_STOPS_NEW are filled,
        // then the token is appended.
        String mStopNewUrl = Constants.BASE_URL + Constants.METHOD_STOPS_NEW.replace("{routes}", route).replace("{destination}", direction) + Constants.TOKEN;
        Log.e("url_new", "initViews: " + mStopNewUrl.replace(Constants.TOKEN, "***"));
        MyAPICallingClass mMyApi = new MyAPICallingClass(mStopNewUrl, MyAPICallingClass.MyAPICallingClassMethodGET);
        mMyApi.getResponse(new MyAPICallingClassListener() {
            @Override
            public void onResponse(String response) {

                try {

                    Log.e("response_bus stop", "onSuccess: " + response);
                    // The reply is an array of route and direction groups, each with a "Stops"
                    // list. Every stop's Latitude, Longitude and Name become one marker. A group
                    // without "Stops" throws inside the try and ends the loop, while markers
                    // already queued still appear.
                    if (response.length() >= 0) {

                        JSONArray mJsonArray = new JSONArray(response);
                        for (int i = 0; i < mJsonArray.length(); i++) {

                            JSONObject jsonObject = mJsonArray.optJSONObject(i);
                            String Route = jsonObject.optString("Route");
                            String Direction = jsonObject.optString("Direction");
                            String Destination = jsonObject.optString("Destination");
                            JSONArray mStopsArray = jsonObject.optJSONArray("Stops");
                            for (int j = 0; j < mStopsArray.length(); j++) {

                                JSONObject mStopsObject = mStopsArray.optJSONObject(j);
                                String StopId = String.valueOf(mStopsObject.optInt("StopId"));
                                final String Latitude = String.valueOf(mStopsObject.optDouble("Latitude"));
                                final String Longitude = String.valueOf(mStopsObject.optDouble("Longitude"));
                                final String stopName = mStopsObject.optString("Name");
                                int Order = mStopsObject.optInt("Order");
                                // add marker
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        MarkerOptions options = new MarkerOptions().position(new LatLng(Double.parseDouble(Latitude), Double.parseDouble(Longitude)))
                                                .title(stopName)
                                                .icon(getMarkerIcon());
                                        googleMap.addMarker(options);
                                    }
                                });


                            }
                        }

                    }


                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Errors and completion are ignored, so a failed request leaves the map without stop
            // markers.
            @Override
            public void onError(String error, int statusCode) {

            }

            @Override
            public void onFinish() {

            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stopping the timers when the screen is no longer visible prevents background requests
        // and view updates. onResume restarts them.
        cancelTimeTimers();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        cancelTimeTimers();
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed finishes the activity first, and the timers are then cancelled on
        // the same call.
        super.onBackPressed();
        cancelTimeTimers();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The first resume comes right after onCreate has started the timers, so it only sets the
        // flag. For example, after a stop and later resume, the old timers are cancelled (harmless
        // if already null) and fresh ones start with an immediate tick.
        if (isFirsTimeOnResume) {

            cancelTimeTimers();
            setTrackingTimer();
            setTimeUpdateTimer();

        } else {
            isFirsTimeOnResume = true;
        }
    }

    // Repeating handler task for the time updates
    private Runnable runnableCodeTimer = new Runnable() {
        @Override
        public void run() {
            // Logs and re-posts itself every Constants.REFRESH_INTERVAL on timeHandler until
            // cancelTimeTimers removes it. It sends no request.
            Log.d("Handlers", "Called on main thread");
            // Repeat this runnable after REFRESH_INTERVAL
            timeHandler.postDelayed(runnableCodeTimer, Constants.REFRESH_INTERVAL);
        }
    };

    // Repeating handler task for the tracking
    private Runnable runnableCodeTracker = new Runnable() {
        @Override
        public void run() {
            // Same self-repeating loop on trackHandler. Vehicle requests come from trackTimer, not
            // from here.
            Log.d("Handlers", "Called on main thread");
            // Repeat this runnable after REFRESH_INTERVAL
            trackHandler.postDelayed(runnableCodeTracker, Constants.REFRESH_INTERVAL);
        }
    };

    /**
     * Common method to update status based on status code
     *
     * @param vehicle vehicle whose status is shown
     */
    private void updateStatus(Vehicle vehicle) {

        // prdctdn may be a number of minutes or a status word. Anything non-numeric counts as 0
        // minutes in the message.
        String timeString = vehicle.getPrdctdn();
        boolean isNumeric = AppConstant.isNumber(timeString);

        float actualTime = isNumeric ? Float.parseFloat(vehicle.getPrdctdn()) : 0;
        // For example, prdctdn "12.6" becomes "12" plus the minute string. A count of 0 or less
        // shows msg[1] instead in the numeric branches below.
        String messageForTime = String.format("%s %s", (int) actualTime, msg[2]);
        String status = vehicle.getDyn();
        // Maps the dyn code to an internal case: "0"→0, "1"→1, "3"→2, "4"→3, "8"→4, "13"→5,
        // "14"→6. Any other code stays −1 and falls to default, leaving the card unchanged.
        int statusCode = -1;
        switch (status) {
            case "0": // normal
                statusCode = 0;
                break;
            case "1": // at stop
                statusCode = 1;
                break;
            case "3": // schedule has changed
                statusCode = 2;
                break;
            case "4": // non dynamic
                statusCode = 3;
                break;
            case "8": // has left stop
                statusCode = 4;
                break;
            case "13": // unscheduled stop
                statusCode = 5;
                break;
            case "14": // delayed
                statusCode = 6;
                break;
        }

        switch (statusCode) {

            // The normal and has-left cases keep the layout's background, unlike the REFRESH path,
            // which sets green. A numeric countdown shows minutes or arrived. Otherwise
            // AppConstant.getVehicleStatus builds the text from the countdown, type and delay
            // flag.
            case 0:
            case 4:

                String tmpTime = DateUtility.convertDateToString(vehicle.getScheduleTime(), "yyyMMdd hh:mm", "hh:mm a");

                if (AppConstant.isNumber(vehicle.getPrdctdn())) {
                    // dynamic check
                    if (actualTime <= 0) {
                        time_txt.setText(msg[1]);
                    } else {
                        time_txt.setText(messageForTime);
                    }

                    Log.e("new_time", "onSuccess: " + tmpTime);


                } else {
                    // Not Number
                    String statusOne = AppConstant.getVehicleStatus(vehicle.getPrdctdn(), vehicle.getType(), vehicle.isDly(), VehicleTrackingActivity.this);
                    time_txt.setText(statusOne);
                }
                break;
            // At the stop the background is red. A numeric countdown shows minutes or arrived and
            // hides the banner, and a non-numeric one shows the cancelled text.
            case 1:
                voiceVehicleStatus.setBackgroundResource(R.drawable.button_red_background);
                if (isNumeric) {

                    tmpTime = DateUtility.convertDateToString(vehicle.getScheduleTime(), "yyyMMdd hh:mm", "hh:mm a");
                    if (actualTime <= 0) {
                        time_txt.setText(msg[1]);
                    } else {
                        time_txt.setText(messageForTime);
                    }

                    willnotstopView.setVisibility(View.INVISIBLE);
                } else {

                    time_txt.setTextColor(getColor(R.color.white));
                    time_txt.setText(getString(R.string.my_bus_cancelled));
                }
                break;
            // For a changed schedule, a numeric countdown keeps the minutes or arrived text and
            // adds an orange banner. Otherwise the time text itself says the schedule changed.
            case 2:
                voiceVehicleStatus.setBackgroundResource(R.drawable.button_orange_background);

                if (isNumeric) {

                    String tmpTime1 = DateUtility.convertDateToString(vehicle.getScheduleTime(), "yyyMMdd hh:mm", "hh:mm a");
                    Log.e("new_time", "onSuccess: " + tmpTime1);
                    if (actualTime <= 0) {
                        time_txt.setText(msg[1]);
                    } else {
                        time_txt.setText(messageForTime);
                    }

                    willnotstopView.setVisibility(View.VISIBLE);
                    willnotstopView.setTextColor(ContextCompat.getColor(VehicleTrackingActivity.this, R.color.color_orange));
                    willnotstopView.setText(getString(R.string.schedule_changed));

                } else {

                    //Not a Number
                    time_txt.setTextColor(getColor(R.color.white));
                    time_txt.setText(getString(R.string.schedule_changed));

                }
                break;
            // For a non-dynamic prediction the background is red. A numeric countdown adds the red
            // "may not" banner, otherwise that message replaces the time.
            case 3:
                voiceVehicleStatus.setBackgroundResource(R.drawable.button_red_background);

                if (isNumeric) {

                    tmpTime = DateUtility.convertDateToString(vehicle.getScheduleTime(), "yyyMMdd hh:mm", "hh:mm a");
                    if (actualTime <= 0) {
                        time_txt.setText(msg[1]);
                    } else {
                        time_txt.setText(messageForTime);
                    }

                    willnotstopView.setVisibility(View.VISIBLE);
                    willnotstopView.setTextColor(ContextCompat.getColor(VehicleTrackingActivity.this, R.color.color_red));
                    willnotstopView.setText(getString(R.string.my_bus_may_not));
                } else {

                    time_txt.setTextColor(Color.WHITE);
                    time_txt.setText(getResources().getString(R.string.my_bus_may_not));

                }

                break;

            // For an unscheduled stop the background is blue. A numeric countdown adds the
            // dark-blue banner, otherwise its text replaces the time.
            case 5:
                voiceVehicleStatus.setBackgroundResource(R.drawable.button_blue_background);

                if (isNumeric) {

                    tmpTime = DateUtility.convertDateToString(vehicle.getScheduleTime(), "yyyMMdd hh:mm", "hh:mm a");
                    Log.e("new_time", "onSuccess: " + tmpTime);
                    if (actualTime <= 0) {
                        time_txt.setText(msg[1]);
                    } else {
                        time_txt.setText(messageForTime);
                    }

                    willnotstopView.setVisibility(View.VISIBLE);
                    willnotstopView.setTextColor(ContextCompat.getColor(VehicleTrackingActivity.this, R.color.color_dark_blue));
                    willnotstopView.setText(getString(R.string.unscheduled_Stop));
                } else {

                    time_txt.setTextColor(Color.WHITE);
                    time_txt.setText(getResources().getString(R.string.unscheduled_Stop));
                }

                break;

            // For example, dyn "14" with prdctdn "5" reaches this case: a purple background, "5"
            // plus the minute string, and a visible purple delayed banner.
            case 6:
                voiceVehicleStatus.setBackgroundResource(R.drawable.button_purple_background);

                if (isNumeric) {
                    tmpTime = DateUtility.convertDateToString(vehicle.getScheduleTime(), "yyyMMdd hh:mm", "hh:mm a");
                    Log.e("new_time", "onSuccess: " + tmpTime);
                    if (actualTime <= 0) {
                        time_txt.setText(msg[1]);
                    } else {
                        time_txt.setText(messageForTime);
                    }

                    willnotstopView.setVisibility(View.VISIBLE);
                    willnotstopView.setTextColor(ContextCompat.getColor(VehicleTrackingActivity.this, R.color.color_purple));
                    willnotstopView.setText(getString(R.string.delayed));
                } else {
                    time_txt.setTextColor(Color.WHITE);
                    time_txt.setText(getString(R.string.delayed));
                }
                break;
            default:
                break;
        }
    }
}
