/*
 * Shows a screen that switches between a map of nearby bus stops and a list of arrival
 * predictions. Camera moves, the device location and a landmark search hand the shared
 * LocalBusStops singleton a location and type. Its callback onBusStopsFetchedFromJson draws
 * markers and refills localBusStops.ids, which the stop-ID and line searches overwrite with one
 * stop. The list tab starts a repeating Timer whose ticks call callPredictionApi, and
 * onAllCallsFinished merges the returned predictions into rows. With one stop, destinationApi runs
 * first and then restarts the poll. App updates, pass-up reports and favorites are handled here
 * too.
 */
package com.cytario.actransit;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cytario.actransit.adapter.BusScheduleAdapter;
import com.cytario.actransit.adapter.PredictionAdapter;
import com.cytario.actransit.dialoge.CustomInfoWindow;
import com.cytario.actransit.dialoge.SearchByBusStopIDDialoge;
import com.cytario.actransit.dialoge.line.LineModel;
import com.cytario.actransit.dialoge.line.SearchByLineAdapter;
import com.cytario.actransit.dialoge.line.SearchByLineDialogue;
import com.cytario.actransit.listeners.BusScheduleSingleListener;
import com.cytario.actransit.listeners.IBottomSlideViewListener;
import com.cytario.actransit.listeners.IBusScheduleLinkListener;
import com.cytario.actransit.listeners.IFavoriteListener;
import com.cytario.actransit.listeners.IMultipleCallListener;
import com.cytario.actransit.listeners.IOptionsListener;
import com.cytario.actransit.listeners.IPassUpDialogClickListeenr;
import com.cytario.actransit.listeners.IRegisterFavorite;
import com.cytario.actransit.listeners.IVehicleUIUpdateListener;
import com.cytario.actransit.listeners.NoticeApiCallingFinish;
import com.cytario.actransit.model.BusScheduleModel;
import com.cytario.actransit.model.BusScheduleModelDestinationApi;
import com.cytario.actransit.model.BusScheduleRouteDestinationModel;
import com.cytario.actransit.model.BusStop;
import com.cytario.actransit.model.BusStopSerializable;
import com.cytario.actransit.model.Prediction;
import com.cytario.actransit.model.Vehicle;
import com.cytario.actransit.utils.DateUtility;
import com.cytario.actransit.utils.LocalBusStops;
import com.cytario.actransit.utils.MyLog;
import com.cytario.actransit.utils.SessionManager;
import com.cytario.actransit.ws.HttpsAsyncClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.widget.Autocomplete;
import com.google.android.libraries.places.widget.AutocompleteActivity;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;
import com.google.android.material.tabs.TabLayout;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.tasks.OnFailureListener;
import com.google.android.play.core.tasks.OnSuccessListener;
import com.google.android.play.core.tasks.Task;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeSet;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the map, camera, click, bus-stop fetch, prediction, favorite, option and vehicle
 * callbacks itself. This one instance is passed to LocalBusStops, PredictionAdapter and the
 * stop-ID dialog, and their results all update the fields declared below.
 */
public class ActivityMap extends BaseActivity implements OnMapReadyCallback , GoogleMap.OnCameraIdleListener, View.OnClickListener , LocalBusStops.IFetchBusStopsCallback, LocalBusStops.IInternetNotConnectedCallBack, IMultipleCallListener, IFavoriteListener, NoticeApiCallingFinish, BusScheduleSingleListener, IOptionsListener, IVehicleUIUpdateListener , IRegisterFavorite {

    /**
     * Map fragment, looked up once in initializeMap. The list and the map share the screen, so its
     * view is hidden while the List tab shows and shown again for the Map tab.
     */
    private SupportMapFragment map ;
    private TabLayout listMapTabLayout;
    private RelativeLayout list_layout;
    private RecyclerView recyclerView;
    private CardView progressBar;
    private TextView searchNearBy,versionName ,bus_schedule_btn;
    private LocalBusStops localBusStops ;
    private LinearLayout searchByLandmarkLayout , search_by_line;
    LinearLayout searchByIDLayout ;
    private SearchByBusStopIDDialoge dialoge ;
    private PredictionAdapter adapter ;
    private Toolbar toolbar ;
    private TextView actionTitle ;
    private ImageView backButton ;
    /**
     * Last device location from the fused provider, or the fixed fallback coordinate when
     * permission is denied or no fix exists. The my-location button reloads stops around it.
     */
    private Location mLocation ;
    private TextView noPredictionText ;
    private LinearLayout noPredictionTxt ;
    private RelativeLayout search_type_container ;
    private String TAG = "ActivityMap";
    /**
     * Shared by the stop-ID and landmark buttons. A tap on either within 1000 ms of the last
     * accepted tap on either is ignored.
     */
    private long mLastClickTime = 0;
    /**
     * Gate for onCameraIdle. Code that moves the camera itself sets it false, so the next idle
     * only flips it back to true instead of reloading stops around the new target. Idles after
     * that do reload.
     */
    private boolean isFirstTimeCameraAnimate = false ;
    /**
     * Skips the first onResume, which follows creation, so only later resumes restart the list
     * poll.
     */
    private boolean isFirsTimeOnResume = false ;
    private boolean buttonBusstopNearby = false;
    private Handler handler ;
    /**
     * True while a destinations request is in flight. Timer ticks skip callPredictionApi during
     * it, and showing the Map tab clears it.
     */
    private boolean isBusScheduleAPIcallOn = false ;
    /**
     * Set by a pick in the stop-ID dialog so that the Map tab shows the search-nearby button. The
     * nearby button and a landmark search clear it.
     */
    private boolean isFromBusStopDialogue = false ;
    /**
     * Non-null only while the prediction poll runs. cancelTimers nulls it, and that lets
     * setBusStopsTimer start a new one.
     */
    private Timer trackingTimer = null;
    /**
     * Request code for the Places autocomplete activity, matched in onActivityResult.
     */
    private int AUTOCOMPLETE_REQUEST_CODE = 1;
    /**
     * Marker icon built once in initViews and used for the single marker that the stop-ID and line
     * searches place.
     */
    private BitmapDescriptor markerIcon=null ;
    private PredictionFavoriteManager favoriteManager ;
    /**
     * Rows shown by PredictionAdapter, which is built on this list. It is only cleared and
     * refilled in place, with the adapter notified after each change, and never reassigned.
     */
    private List<Prediction> predictionList = new ArrayList<>();
    /**
     * Raw predictions gathered from onValidPredictionReceived during one round of calls.
     * onAllCallsFinished folds them into rows and then clears the list.
     */
    private ArrayList<Prediction>updatePredictionSelected = new ArrayList<>();
    /**
     * Working map from row key to row, cleared and rebuilt in each onAllCallsFinished.
     */
    private HashMap<String,Prediction>hashMap = new HashMap<>();
    /**
     * Request code passed to the flexible update flow in popupDialogForUpdateReady.
     */
    private int APP_UPDATE_REQUEST_CODE = 100;
    AppUpdateManager appUpdateManager ;
    private String TAG_UPDATE = "--AppUpdate" ;
    /**
     * Created in beforeInit. onPredictionMenu reads the stored map of pass-up keys to last-report
     * times from it.
     */
    SessionManager sessionManager ;
    /**
     * Set after a line search. onAllCallsFinished then keeps only the row matching the three
     * searchByLine values.
     */
    boolean isfromLineSearch = false ;
    /**
     * Route, direction and stop ID of the stop picked in a line search. Each row's route,
     * direction and stop ID are compared with them when filtering.
     */
    private String searchByLineRoute ="";
    private String searchByLineDirection ="";
    private String searchByLineStop ="";
    /**
     * Set to this activity when the List tab opens with exactly one stop, and used only to call
     * onSinglePredictionCall.
     */
    private BusScheduleSingleListener busScheduleSingleListener ;
    /**
     * Stops kept by the map and landmark branches, each with its distance from the search point.
     * onAllCallsFinished reads distances from it by stop ID.
     */
    public List<BusStop> stopsData =new ArrayList<>();
    /**
     * Set by the searches so that selecting the already shown List tab reloads it. onTabReselected
     * clears it after one use.
     */
    boolean isTabReselect = false;


    /**
     * Registers the "settings" broadcast receiver, which onDestroy unregisters. Also creates the
     * SessionManager that onPredictionMenu later reads pass-up times from.
     */
    @Override
    protected void beforeInit(Bundle bundle) {
        super.beforeInit(bundle);
        registerEventReceiver();
        sessionManager = new SessionManager(this);
    }

    @Override
    protected int getLayout() {
        return R.layout.activity_map;
    }

    /**
     * Order matters here. The views must exist before setActionBarTabs adds tabs to
     * listMapTabLayout, and the map is started last because onMapReady selects a tab.
     */
    @Override
    protected void afterInit(Bundle bundle) {
        super.afterInit(bundle);
        // Drops destinations left over from an earlier screen. Until this screen's destinationApi
        // call succeeds, addDirection finds null and adds no rows.
        AppConstant.destinationApi=null;
        loadFavorites();
        initViews();
        setActionBarTabs();
        // Registers this activity as the NoticeApiCallingFinish callback, whose onNoticeCallFinish
        // re-sorts the list.
        noticeApiCallingFinish = this;
        // Started last because onMapReady selects a tab, which needs the tabs added by
        // setActionBarTabs.
        initializeMap();
    }

    /**
     * Points the shared PredictionFavoriteManager at this context and loads the saved favorites
     * before the adapter exists. Later favorite toggles and addDirection then work on a loaded
     * manager.
     */
    private void loadFavorites() {
        favoriteManager = PredictionFavoriteManager.getInstance();
        favoriteManager.setContext(this);
        favoriteManager.loadFavoriteList();
    }

    private void initViews() {
        markerIcon= getMarkerIcon();
        versionName = findViewById(R.id.version_name);
        progressBar = findViewById(R.id.progress_circular);
        handler = new Handler();
        toolbar = findViewById(R.id.toolbar);
        actionTitle = findViewById(R.id.title_txt);
        backButton = findViewById(R.id.back_btn);
        noPredictionText = findViewById(R.id.no_prediction_txt);
        actionTitle.setText(getResources().getString(R.string.my_bus));
        listMapTabLayout = findViewById(R.id.list_map_tab_btn);
        list_layout = findViewById(R.id.list_layout);
        searchNearBy = findViewById(R.id.search_near_by_txt);
        searchNearBy.setOnClickListener(this);
        ImageView lagoImage = findViewById(R.id.logo_img) ;
        // Tapping the logo while the List tab shows switches to the Map tab. On the Map tab the
        // tap does nothing.
        lagoImage.setOnClickListener(v -> {
            if (listMapTabLayout.getSelectedTabPosition() == 0) {
                listMapTabLayout.getTabAt(1).select();
            }
        });
        setToolBar(toolbar);
        ImageView img = findViewById(R.id.logo_img);
        img.setVisibility(View.VISIBLE);
        RelativeLayout selectedBus = findViewById(R.id.item_bus);
        selectedBus.setOnClickListener(this);
        RelativeLayout selectedFav = findViewById(R.id.item_fav);
        selectedFav.setOnClickListener(this);
        RelativeLayout selectedMore = findViewById(R.id.item_more);
        selectedMore.setOnClickListener(this);
        RelativeLayout selectedBuy = findViewById(R.id.item_buy);
        selectedBuy.setOnClickListener(this);
        searchByLandmarkLayout = findViewById(R.id.search_by_landmark_layout);
        searchByLandmarkLayout.setOnClickListener(this);
        searchByIDLayout = findViewById(R.id.search_by_id_layout);
        searchByIDLayout.setOnClickListener(this);
        noPredictionTxt = findViewById(R.id.no_prediction_container) ;
        search_type_container = findViewById(R.id.search_type_container) ;
        search_by_line = findViewById(R.id.search_by_line) ;
        search_by_line.setOnClickListener(this);
        bus_schedule_btn=findViewById(R.id.bus_schedule_btn);
        // Opens the schedules web page through Constants.openURL.
        bus_schedule_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Constants.openURL(ActivityMap.this,"https://m.actransit.org/#Schedules");
            }
        });
        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getInstance()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // The list is emptied before the adapter is built on it, so the adapter starts with no
        // rows.
        predictionList.clear();
        adapter = new PredictionAdapter(getInstance(), predictionList);
        // The adapter reports option taps, favorite toggles and vehicle UI changes back to this
        // activity through the setters below.
        adapter.setActivity(this);
        adapter.setiOptionsListener(this);
        adapter.setOnfavorieAndUnfavoriteListener(this);
        adapter.setiFavoriteListener(this);
        adapter.setiVehicleUIUpdateListener(this);
        recyclerView.setAdapter(adapter);
        // LocalBusStops is a singleton, and its type is set to "default" here. Other callers in
        // this class set "map", "landmark" or "dialogue", the same names that
        // onBusStopsFetchedFromJson switches on. updateStops receives the progress bar to show
        // while it loads.
        localBusStops = LocalBusStops.getInstance();
        localBusStops.setContext(getInstance());
        localBusStops.setIBusStopCallback(this);
        localBusStops.setType("default");
        localBusStops.setiInternetNotConnectedCallBack(this);
        localBusStops.updateStops(progressBar);

    }

    /**
     * Looks the map fragment up only while the field is still null. onMapReady is called back once
     * the map is ready.
     */
    private void initializeMap() {
        if(map==null) {
            map = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
            map.getMapAsync(this);
        }
    }

    /**
     * Adds the List tab at position 0 and the Map tab at position 1, sets the tab font, selects
     * Map and then installs the tab listener.
     */
    private void setActionBarTabs() {
        listMapTabLayout.setVisibility(View.VISIBLE);
        TabLayout.Tab tab = listMapTabLayout.newTab();
        tab.setText(getResources().getString(R.string.my_bus_list));
        tab.setContentDescription(getResources().getString(R.string.voice_home_list));
        TabLayout.Tab tab2 = listMapTabLayout.newTab();
        tab2.setText(getResources().getString(R.string.my_bus_map));
        tab2.setContentDescription(getResources().getString(R.string.voice_home_map));
        listMapTabLayout.addTab(tab);
        listMapTabLayout.addTab(tab2);
        changeTabsFont(listMapTabLayout,R.font.museo_sans_500);
        // Map is selected before the listener is added, so this first selection fires no callback
        // and no poll starts.
        listMapTabLayout.getTabAt(1).select();
        listMapTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // List tab: hides the map and the nearby button, then loads predictions. With
                // exactly one stop ID, destinationApi runs first through onSinglePredictionCall
                // and starts the poll when it finishes. With several IDs the poll starts at once,
                // and with none setBusStopsTimer shows the no-stop message.
                if (tab.getPosition() == 0) {
                    AppConstant.scrollingPositionsActMap.clear();
                    searchNearBy.setVisibility(View.GONE);
                    list_layout.setVisibility(View.VISIBLE);
                    map.getView().setVisibility(View.GONE);
                    versionName.setVisibility(View.GONE);
                    setMultipleCallListener(getInstance());
                    // Empties the inherited arrayListBusStopPredictionError before the new round
                    // starts.
                    arrayListBusStopPredictionError.clear();
                    if (localBusStops.ids.size() == 1) {
                        busScheduleSingleListener = ActivityMap.this;
                        busScheduleSingleListener.onSinglePredictionCall(localBusStops.ids.get(0));
                    } else {
                        setBusStopsTimer();
                    }

                } else if (tab.getPosition() == 1) {
                    // Both busy flags are cleared so that a round or destinations request left
                    // unfinished does not block setBusStopsTimer the next time the List tab opens.
                    isBsy=false;
                    isBusScheduleAPIcallOn=false;
                    if (isFromBusStopDialogue)
                    {
                        searchNearBy.setVisibility(View.VISIBLE);
                    }
                    // After a line search, setSearchByLineResult draws the chosen stop and its
                    // line now. It does nothing unless AppConstant.isStopSelected is still set.
                    if(isfromLineSearch)
                    {
                        searchNearBy.setVisibility(View.VISIBLE);
                        setSearchByLineResult();
                    }
                    search_type_container.setVisibility(View.VISIBLE);
                    map.getView().setVisibility(View.VISIBLE);
                    versionName.setVisibility(View.VISIBLE);
                    list_layout.setVisibility(View.GONE);
                    cancelTimers();
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {


            }

            // Reselecting the List tab reloads it only when a search has set isTabReselect.
            // Searches set it while the list shows and then select tab 0 again, which arrives here
            // because the tab is already selected.
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                Log.e(TAG,"onTabReselected: "+ tab.getPosition());

                if (isTabReselect) {
                    if (tab.getPosition() == 0) {
                        searchNearBy.setVisibility(View.GONE);
                        isTabReselect = false;
                        if (!isInternetConnectionAvailable(getInstance())) {
                            Toast.makeText(getInstance(), getResources().getString(R.string.internet_error), Toast.LENGTH_SHORT).show();
                            hideProgressBar();
                            return;
                        }
                        // Calls destinationApi for the first stop ID. That call cancels and
                        // restarts the poll when its request ends.
                        if (localBusStops.ids.size() > 0)
                            onSinglePredictionCall(localBusStops.ids.get(0));
                        else {
                            // No stop IDs are left: the list is emptied, the no-prediction message
                            // shows and the poll stops.
                            predictionList.clear();
                            adapter.notifyDataSetChanged();
                            noPredictionTxt.setVisibility(View.VISIBLE);
                            cancelTimers();
                        }

                    }
                }
            }
        });

    }

    /**
     * Sets up the map once it is ready. It stores the map with setMap, checks the location
     * permission, wires the camera, marker, info-window and my-location listeners, and picks the
     * starting tab.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        setMap(googleMap);
        checkLocationPermission(this);
        googleMap.setOnCameraIdleListener(this);
        googleMap.getUiSettings().setMyLocationButtonEnabled(true);
        googleMap.getUiSettings().setCompassEnabled(true);
        setPositionOfCurrentLocationButton(map);
        // Returning false keeps the default marker behaviour, which may move the camera.
        // isFirstTimeCameraAnimate is cleared first so that the next idle skips the stop reload,
        // which would clear and redraw the markers.
        googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                isFirstTimeCameraAnimate=false;
                return false;
            }
        });
        CustomInfoWindow customInfoWindow = new CustomInfoWindow(this);
        getMap().setInfoWindowAdapter(customInfoWindow);
        // Opens BusStopInfoActivity for the tapped info window, passing a BusStopSerializable copy
        // of the tag's fields with selected set to false. A marker without a tag opens nothing.
        googleMap.setOnInfoWindowClickListener(marker -> {
            Intent intent =new Intent(getInstance(),BusStopInfoActivity.class);
            if(marker.getTag()!=null)
            {
                BusStop busStop=(BusStop)marker.getTag();
                BusStopSerializable busStopSerializable=new BusStopSerializable();
                busStopSerializable.setStopId(busStop.getStopId());
                busStopSerializable.setName(busStop.getName());
                busStopSerializable.setLatitude(busStop.getLatitude());
                busStopSerializable.setLongitude(busStop.getLongitude());
                busStopSerializable.setScheduledTime(busStop.getScheduledTime());
                busStopSerializable.setSelected(false);
                busStopSerializable.setDistance(busStop.getDistance());
                intent.putExtra("busStop",busStopSerializable);
                startActivity(intent);
            }
        });
        // Returning false lets the map also move the camera to the device location. With GPS on
        // and a known mLocation, stops are reloaded around mLocation. With GPS off, the GPS alert
        // with gps_msg is shown. With GPS on and no location, nothing else happens.
        getMap().setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
            @Override
            public boolean onMyLocationButtonClick() {
                LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                if (mLocation != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
                {
                    calculateDistance(mLocation,true);
                    drawRadiusWithLocation(mLocation.getLatitude(), mLocation.getLongitude());
                }
                else if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    AppConstant.buildAlertMessageNoGps(ActivityMap.this,getResources().getString(R.string.gps_msg));
                }
                Log.e(TAG, "onMyLocationButtonClick: ");
                return false;
            }
        });

        // With a screen reader on, the List tab opens first and fires onTabSelected(0). Otherwise
        // tab 1 is selected. When it is already selected, as setActionBarTabs leaves it, this
        // counts as a reselect, which onTabReselected ignores for position 1.
        if(AppConstant.isScreenReaderOn(this))
        {
            listMapTabLayout.getTabAt(0).select();
        }
        else
        {
            listMapTabLayout.getTabAt(1).select();
        }
    }

    /**
     * Reloads stops around the camera target each time the camera stops moving. The exception is
     * the first idle after isFirstTimeCameraAnimate was cleared, which only sets the flag. This is
     * how code that moves the camera itself keeps its own markers from being cleared.
     */
    @Override
    public void onCameraIdle() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isFirstTimeCameraAnimate) {
                    LatLng latLng = getMap().getCameraPosition().target;
                    Location location = new Location("gps");
                    location.setLatitude(latLng.latitude);
                    location.setLongitude(latLng.longitude);
                    runOnUiThread(()->{
                        calculateDistance(location,true);
                        drawRadiusWithLocation(location.getLatitude(), location.getLongitude());
                    });
                }
                else{
                    isFirstTimeCameraAnimate = true;
                }
            }
        });

    }

    /**
     * Only the location request (code 1) is handled here; other answers, such as the pass-up
     * dialog's storage request, reach only the update check below. Only the first permission
     * entry is read, and 0 is PackageManager.PERMISSION_GRANTED. A denial centres the map on a
     * fixed fallback coordinate. An empty grantResults, as when the request is interrupted, throws
     * inside the try, and only the update check below runs.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        try {
            if (requestCode == Constants.locationRequestCode && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Common.handlePermissionResultIfDenied(this,permissions[0]);
                mLocation = getLocation(37.769586, -122.245098);
                Log.e("def_location","from lcoalBusstop class:-> permission");
                getMap().animateCamera(CameraUpdateFactory.newLatLngZoom(
                        new LatLng(mLocation.getLatitude(), mLocation.getLongitude()), Constants.MAP_ZOOM));
            } else if (requestCode == Constants.locationRequestCode && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                FusedLocationProviderClient mFusedLocationClient;
                mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
                // Guard on the permissions that the map's location layer needs. Returning here
                // also skips the checkForUpdate call below.
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                getMap().setMyLocationEnabled(true);

                // Centres on the last known location when there is one. A null last location falls
                // back to the fixed coordinate instead.
                mFusedLocationClient.getLastLocation().addOnSuccessListener(this, location -> {
                    if (location != null) {
                        mLocation = location;
                        getMap().animateCamera(CameraUpdateFactory.newLatLngZoom(
                                new LatLng(location.getLatitude(), location.getLongitude()), Constants.MAP_ZOOM));
                    } else {
                        mLocation = getLocation(37.769586, -122.245098);
                        getMap().animateCamera(CameraUpdateFactory.newLatLngZoom(
                                new LatLng(mLocation.getLatitude(), mLocation.getLongitude()), Constants.MAP_ZOOM));
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        checkForUpdate();
    }

    /**
     * Stops the poll whenever the screen is no longer visible. onResume starts it again if the
     * List tab is selected.
     */
    @Override
    protected void onStop() {
        super.onStop();
        MyLog.e(TAG,"setBusStopsTimer onStop called");
        cancelTimers();
    }

    /**
     * Unregisters the receiver registered in beforeInit and stops the poll.
     */
    @Override
    protected void onDestroy() {
        unregisterReceiver(eventReceiver);
        super.onDestroy();
        cancelTimers();
    }

    /**
     * Animates to Constants.MAP_ZOOM and keeps the current centre. It runs when the "settings"
     * broadcast arrives.
     */
    private void setCameraZoom() {
        CameraUpdate cameraUpdate = CameraUpdateFactory.zoomTo(Constants.MAP_ZOOM);
        getMap().animateCamera(cameraUpdate);
    }

    /**
     * Restarts the poll when the screen returns with the List tab selected, since onStop stopped
     * it. The first resume after creation is skipped and leaves the start to the tab and map
     * setup.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume: Activity Map called");
        if (isFirsTimeOnResume) {
            if (listMapTabLayout.getSelectedTabPosition() == 0) {
                setBusStopsTimer();
            }

        } else {
            isFirsTimeOnResume=true;
        }
    }


    /**
     * Listens for the "settings" action. The registerReceiver call here pairs with
     * unregisterReceiver in onDestroy.
     */
    private void registerEventReceiver() {
        IntentFilter intentFilter=new IntentFilter();
        intentFilter.addAction("settings");
        registerReceiver(eventReceiver, intentFilter);
    }
    /**
     * Each received "settings" broadcast resets the map zoom to MAP_ZOOM.
     */
    private BroadcastReceiver eventReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            setCameraZoom();
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
    }
    /**
     * Stops the poll before leaving the screen.
     */
    @Override
    public void onBackPressed() {
        cancelTimers();
        super.onBackPressed();
    }

    /**
     * Fetches route patterns, draws each "ptr" entry as a green polyline of its "pt" points, then
     * animates to animationLatlong. With "ptr" null it only animates. Only type "PATTERNS" is
     * handled, and a failed request draws nothing and hides the progress bar.
     */
    private void callingRouteApip(String url,String type, LatLng animationLatlong) {
        showProgressBar();
        // Without a connection the progress bar is hidden again and no request is made.
        if (!Common.isInternetConnectionAvailable(this))
        {
            Toast.makeText(this, getResources().getString(R.string.internet_error), Toast.LENGTH_SHORT).show();
            hideProgressBar();
            return;
        }
        HttpsAsyncClient.getInstance().getHttpClient().get(url, new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                hideProgressBar();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                hideProgressBar();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Log.e(TAG, response.toString());

                // The pattern data sits under the "bustime-response" object of the reply.
                JSONObject JsonResponse = response.optJSONObject("bustime-response");
                switch(type) {
                    case "PATTERNS":
                        Log.e(TAG, "PATTERNS");
                        if (JsonResponse.isNull("ptr")) {
                            hideProgressBar();
                            getMap().animateCamera(CameraUpdateFactory.newLatLngZoom(
                                    animationLatlong, Constants.MAP_ZOOM), new GoogleMap.CancelableCallback() {
                                @Override
                                public void onCancel() {

                                }

                                @Override
                                public void onFinish() {
                                }
                            });
                        }
                        else {
                            int length = JsonResponse.optJSONArray("ptr").length();

                            for (int k = 0; k < length; k++) {
                                JSONObject ptrArrayObject = JsonResponse.optJSONArray("ptr").optJSONObject(k);
                                JSONArray pt = ptrArrayObject.optJSONArray("pt");
                                PolylineOptions polylineOptions = new PolylineOptions();
                                polylineOptions.color(ContextCompat.getColor(ActivityMap.this,R.color.green));
                                polylineOptions.width(5);
                                for (int i = 0; i < pt.length(); i++) {
                                    double latitude = pt.optJSONObject(i).optDouble("lat");
                                    double longitiude = pt.optJSONObject(i).optDouble("lon");
                                    polylineOptions.add(new LatLng(latitude, longitiude));
                                    getMap().addPolyline(polylineOptions);
                                }
                                hideProgressBar();
                                getMap().animateCamera(CameraUpdateFactory.newLatLngZoom(
                                        animationLatlong, Constants.MAP_ZOOM), new GoogleMap.CancelableCallback() {
                                    @Override
                                    public void onCancel() {

                                    }
                                    @Override
                                    public void onFinish() {
                                    }
                                });
                            }
                        }
                        break;
                    default:
                        Log.e(TAG,"default");
                }
            }

        });
    }


    /**
     * Handles two results: a line search, with Constants.SEARCH_BY_LINE_CODE, and the Places
     * autocomplete, with AUTOCOMPLETE_REQUEST_CODE.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode,resultCode,data);
        if(requestCode==Constants.SEARCH_BY_LINE_CODE)
        {
            // A stop was picked in the line search. The prediction counters are reset, the chosen
            // route, direction and stop ID are kept for onAllCallsFinished to filter on, and the
            // stop becomes the only ID.
            if(AppConstant.isStopSelected!=false)
            {
                noticeErrorPredictionCounter = 0;
                noticePredictionCounter = 0;
                isfromLineSearch=true;
                BusStop busStopobj= AppConstant.stop;
                searchByLineRoute =busStopobj.getRt();
                searchByLineDirection =busStopobj.getDirectionID();
                searchByLineStop =String.valueOf(busStopobj.getStopId());
                getMap().clear();
                localBusStops.ids.clear();
                localBusStops.ids.add(String.valueOf(busStopobj.getStopId()));
                // isTabReselect makes the selection below reload even when the List tab already
                // shows. Otherwise onTabSelected(0) runs, and with one ID both paths go through
                // destinationApi.
                isTabReselect=true;
                predictionList.clear();
                adapter.notifyDataSetChanged();
                listMapTabLayout.getTabAt(0).select();
            }
        }
        // A landmark was picked. The map is cleared and stops around the place are parsed with
        // type "landmark", which onBusStopsFetchedFromJson handles by moving the camera and adding
        // markers.
        if (resultCode== RESULT_OK && requestCode == AUTOCOMPLETE_REQUEST_CODE) {
            Place place = Autocomplete.getPlaceFromIntent(data);
            Log.i(TAG, "Place: " + place.getName() + ", " + place.getId());
            Log.i(TAG, "Lat long: " + place.getLatLng());
            // Cleared so that the camera move to the landmark does not trigger a map reload, which
            // would clear the landmark markers.
            isFirstTimeCameraAnimate = false;

            if(place.getLatLng()!= null) {
                getMap().clear();
                localBusStops.setContext(getInstance());
                localBusStops.setIBusStopCallback(this);
                localBusStops.setmLocation(getLocation(place.getLatLng().latitude, place.getLatLng().longitude));
                localBusStops.setType("landmark");
                showProgressBar();
                localBusStops.parseBusStops();
            }

            // Leaves line-search and stop-ID modes: the nearby button hides, and camera idles
            // reload stops again.
            isfromLineSearch=false;
            isFromBusStopDialogue=false;
            searchNearBy.setVisibility(View.GONE);
            getMap().setOnCameraIdleListener(this);
        } else if (resultCode == AutocompleteActivity.RESULT_ERROR) {
            Status status = Autocomplete.getStatusFromIntent(data);
            Log.e(TAG, status.getStatusMessage());
        } else if (resultCode == RESULT_CANCELED && data!=null) {
            Status status = Autocomplete.getStatusFromIntent(data);
            if (status !=null && status.getStatusMessage()!=null)
                Log.e(TAG, status.getStatusMessage());
        }
    }
    /**
     * Draws a line-search result on the map: a marker for the chosen stop, a marker for each stop
     * of its line, and the route pattern from callingRouteApip.
     */
    private void setSearchByLineResult() {
        if(AppConstant.isStopSelected!=false)
        {
            BusStop busStopobj= AppConstant.stop;
            MarkerOptions markerOptions = new MarkerOptions();
            String name=busStopobj.getName();
            markerOptions.position(busStopobj.getLatlong());
            markerOptions.title(name+"\n"+busStopobj.getStopId());
            markerOptions.icon(markerIcon);
            Marker marker=getMap().addMarker(markerOptions);
            marker.setTag(busStopobj);
            // Cleared so the result is drawn only once. Returning to the Map tab later skips this
            // method.
            AppConstant.isStopSelected=false;
            List<LineModel> lineModelList =AppConstant.stop.getStopsList();

            // Each line stop becomes a tagged BusStop with only its ID and name set, so its info
            // window can open BusStopInfoActivity. Integer.parseInt throws for a non-numeric stop
            // ID.
            for (int index=0;index<lineModelList.size();index++)
            {
                MarkerOptions options = new MarkerOptions()
                        .position(new LatLng(lineModelList.get(index).getLat(), lineModelList.get(index).getLon())).title(lineModelList.get(index).getStopstpnm())
                        .icon(getMarkerIcon());
                BusStop stopItem =new BusStop();
                stopItem.setStopId(Integer.parseInt(lineModelList.get(index).getStopID()));
                stopItem.setName(lineModelList.get(index).getStopstpnm());
                Marker marker1 = getMap().addMarker(options);
                marker1.setTag(stopItem);
            }
            // Camera idles stop reloading stops until the nearby button or a landmark search sets
            // the listener again, so panning keeps the line on screen.
            getMap().setOnCameraIdleListener(null);
            isfromLineSearch=true;
            searchNearBy.setVisibility(View.VISIBLE);
            // The pattern request names only the route, with pid and callback left empty. The
            // camera ends on the chosen stop.
            callingRouteApip(Constants.BASE_URL + Constants.METHOD_PATTERNS +
                    "pid=" +
                    "&rt=" + busStopobj.getRt() +
                    "&callback=" + "" +
                     "&token=" + Constants.TOKEN, "PATTERNS",busStopobj.getLatlong());
            isFirstTimeCameraAnimate = false;
        }
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Opens SearchByLineActivity. Its result arrives in onActivityResult with
            // Constants.SEARCH_BY_LINE_CODE.
            case  R.id.search_by_line :
                startActivityForResult(new Intent(this, SearchByLineActivity.class),Constants.SEARCH_BY_LINE_CODE);
                break;

            case R.id.search_by_id_layout :
                // Without a connection only a toast is shown, and the locally held stop list is
                // still used below.
                if (!Common.isInternetConnectionAvailable(this)) {
                    Toast.makeText(this, getResources().getString(R.string.internet_error), Toast.LENGTH_SHORT).show();
                }
                // Debounce example: taps at 5000 ms and 5600 ms of elapsedRealtime are 600 ms
                // apart, which is under 1000, so the second tap returns. mLastClickTime is shared
                // with the landmark button.
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                    Log.e(TAG, "search_by_id_layout onClick: return");
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                localBusStops.setType("dialogue");
                localBusStops.setContext(getInstance());
                localBusStops.setIBusStopCallback(this);
                showProgressBar();
                // Removes duplicate stop IDs from allBusTops before the dialog lists them. A
                // TreeSet ordered by stop ID keeps the first stop for each ID and yields them in
                // ascending order, so IDs 12, 5, 12 become 5, 12.
                List<BusStop> stops = localBusStops.allBusTops.stream().collect(Collectors.collectingAndThen(Collectors.toCollection(() -> new TreeSet<>(Comparator.comparingInt(BusStop::getStopId))), ArrayList::new));
                localBusStops.allBusTops.clear();
                localBusStops.allBusTops.addAll(stops);
                // Type "dialogue" makes onBusStopsFetchedFromJson open SearchByBusStopIDDialoge
                // with the parsed stops instead of drawing markers.
                localBusStops.parseBusStops();
                break;
            case R.id.search_by_landmark_layout :
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                    Log.e(TAG, "search_by_landmark_layout onClick: return");
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();

                // Places must be initialized before the autocomplete intent is built. That happens
                // on first use, with AppConstant.getMapKey and Locale.US.
                if (!Places.isInitialized()) {
                    Places.initialize(getInstance(),AppConstant.getMapKey(),Locale.US);
                }
                List<Place.Field> fields = Arrays.asList(Place.Field.ID, Place.Field.NAME,Place.Field.LAT_LNG);
                // Results are limited to a fixed latitude and longitude rectangle and to the US,
                // and only ID, name and coordinates are requested.
                RectangularBounds bounds = RectangularBounds.newInstance(
                        new LatLng(37.550165, -122.411553),
                        new LatLng(37.813937, -121.433305));

                AutocompleteFilter filter = new AutocompleteFilter.Builder().setTypeFilter(0)
                        .build();
                Intent intent = new Autocomplete.IntentBuilder(
                        AutocompleteActivityMode.FULLSCREEN, fields)
                        .setLocationRestriction(bounds)
                        .setCountry("US")
                        .build(getInstance());
                startActivityForResult(intent, AUTOCOMPLETE_REQUEST_CODE);
                break;

            case R.id.item_bus:
                break;
            case R.id.item_buy:
                gotoBuyScreen();
                break;
            case R.id.item_fav:
                startActivity(new Intent(this,ActivityFavorite.class));
                break;
            case R.id.item_more:
                startActivity(new Intent(this,ActivityMore.class));
                break;
            // Search nearby: reloads stops around the current camera centre, turns camera-idle
            // reloads back on after the searches disabled them, and leaves line-search and stop-ID
            // modes.
            case R.id.search_near_by_txt :
                Location location =new Location("gps");
                location.setLatitude(getMap().getCameraPosition().target.latitude);
                location.setLongitude(getMap().getCameraPosition().target.longitude);
                calculateDistance(location,true);
                drawRadiusWithLocation(getMap().getCameraPosition().target.latitude, getMap().getCameraPosition().target.longitude);
                getMap().animateCamera(CameraUpdateFactory.newLatLngZoom(
                        new LatLng(location.getLatitude(), location.getLongitude()), Constants.MAP_ZOOM));
                getMap().setOnCameraIdleListener(this);
                // Cleared after the animation starts, so the idle that ends this move only sets
                // the flag back.
                isFirstTimeCameraAnimate = false ;
                isFromBusStopDialogue = false ;
                isfromLineSearch = false ;
                searchNearBy.setVisibility(View.GONE);
                break;
        }
    }

    private void gotoBuyScreen() {
        startActivity(new Intent(this,ActivityBuy.class));
    }

    /**
     * On cancel, the dismiss listener is replaced by one that does nothing. A cancelled dialog
     * therefore does not call localBusStops.resetData, as the OK path does.
     */
    @Override
    public void busStopDialogueCancelListener() {
        dialoge.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });
    }

    /**
     * Applies the stop picked in the stop-ID dialog. Only the first entry of list is used: it
     * becomes the single stop ID, gets one marker and receives a camera move.
     */
    @Override
    public void busStopDialogueOkListener(List<BusStop> list) {
        try {
            if (list.size() > 0) {
                isFromBusStopDialogue = true ;
                searchNearBy.setVisibility(View.VISIBLE);
                // Resets the LocalBusStops data once the dialog closes after a pick.
                dialoge.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        localBusStops.resetData();
                    }
                });
                getMap().clear();
                localBusStops.ids.clear();
                localBusStops.ids.add(String.valueOf(list.get(0).getStopId()));
                MarkerOptions markerOptions = new MarkerOptions();
                String name=list.get(0).getName();
                markerOptions.position(list.get(0).getLatlong());
                markerOptions.title(name+"\n"+list.get(0).getStopId());
                markerOptions.icon(markerIcon);
                Marker marker=getMap().addMarker(markerOptions);
                marker.setTag(list.get(0));
                getMap().animateCamera(CameraUpdateFactory.newLatLngZoom(
                        list.get(0).getLatlong(), Constants.MAP_ZOOM));
            }
            // This part runs for an empty pick too. Camera idles stop reloading, so the chosen
            // stop stays the only marker, and line-search mode ends.
            getMap().setOnCameraIdleListener(null);
            isFirstTimeCameraAnimate = false;
            isfromLineSearch=false;
            isTabReselect=true;
            dialoge.dismiss();

            // If the List tab is showing, selecting it again is a reselect. That reloads
            // predictions because isTabReselect was just set.
            if (listMapTabLayout.getSelectedTabPosition() == 0) {

                listMapTabLayout.getTabAt(0).select();
            }
        }
        catch (Exception e){

        }
    }

    /**
     * Shows the progress bar when LocalBusStops starts fetching.
     */
    @Override
    public void onBeforeFetching() {
        showProgressBar();
    }

    /**
     * Callback from LocalBusStops with the parsed stops, a type and a location. The type picks the
     * branch, and the progress bar is hidden after the switch.
     */
    @Override
    public void onBusStopsFetchedFromJson(List<BusStop> busStopsModels, String type,Location location ) {
        CameraUpdate cameraUpdate = null ;
        Log.e("def_location","from lcoalBusstop class:-> "+type);
        BitmapDescriptor busStopIcon = getMarkerIcon();
        switch (type)
        {
            case "map":
                // Map reload: the IDs are rebuilt from the stops within Constants.DISTANCE_MILES
                // of location, measured with distanceInMiles. Each kept stop gets a tagged marker
                // and has its distance recorded.
                localBusStops.ids.clear();// clear the ids
                for (BusStop busStop : busStopsModels)
                {
                    double distance = distanceInMiles(location,busStop.getLocation());
                    if (distance <= Constants.DISTANCE_MILES)
                    {
                        localBusStops.ids.add(String.valueOf(busStop.getStopId()));
                        MarkerOptions markerOptions = new MarkerOptions()
                                .position(busStop.getLatlong()).title(busStop.getName())
                                .icon(busStopIcon);
                        Marker marker = getMap().addMarker(markerOptions);
                        busStop.setDistance(distance);
                        // Adds each kept stop, with its distance, to stopsData. onAllCallsFinished
                        // copies that distance onto rows by stop ID.
                        stopsData.add(busStop);
                        // The tag lets the info-window click open BusStopInfoActivity for this
                        // stop.
                        marker.setTag(busStop);
                    }
                }
                break;
            case "dialogue":
                // Stop-ID search: the parsed stops go to a non-cancelable
                // SearchByBusStopIDDialoge. It reports back to busStopDialogueOkListener or
                // busStopDialogueCancelListener.
                dialoge = new SearchByBusStopIDDialoge(getInstance(), busStopsModels);
                dialoge.setCallback(getInstance());
                dialoge.setCancelable(false);
                dialoge.show();
                break;
            // Unknown: reloads stops around location when one is given, and sets the static
            // LocalBusStops.unkown flag.
            case "unknown":
                hideProgressBar();
                if (location != null) {
                    calculateDistance(location,true);
                    drawRadiusWithLocation(location.getLatitude(), location.getLongitude());
                }
                LocalBusStops.unkown=true;
                break;
            // Landmark: moves the camera to the place. After 200 ms it adds markers and IDs for
            // the stops within DISTANCE_MILES of the place, draws the radius, and reloads the list
            // if the List tab is showing.
            case "landmark":
                cameraUpdate = CameraUpdateFactory.newLatLngZoom(
                        new LatLng(location.getLatitude(), location.getLongitude()), Constants.MAP_ZOOM);
                getMap().animateCamera(cameraUpdate);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        localBusStops.ids.clear();
                        for (BusStop busStop : busStopsModels) {
                            double distance = distanceInMiles(location, busStop.getLocation());
                            if (distance <= Constants.DISTANCE_MILES){
                                localBusStops.ids.add(String.valueOf(busStop.getStopId()));
                                MarkerOptions markerOptions = new MarkerOptions().position(busStop.getLatlong()).title(busStop.getName()).icon(busStopIcon);
                                busStop.setDistance(distance);
                                stopsData.add(busStop);
                                getMap().addMarker(markerOptions).setTag(busStop);
                            }
                        }
                        drawRadiusWithLocation(location.getLatitude(), location.getLongitude());
                        if (listMapTabLayout.getSelectedTabPosition() == 0) {
                            isTabReselect=true;
                            listMapTabLayout.getTabAt(0).select();
                            searchNearBy.setVisibility(View.GONE);
                        }
                    }
                }, 200);
                break;
            // Any other type reloads stops around location, and a null location throws here.
            default:
                Log.e("default","onBusStopsFetchedFromJson");
                hideProgressBar();
                calculateDistance(location,true);
                drawRadiusWithLocation(location.getLatitude(), location.getLongitude());
                break;
        }
        MyLog.e("stops fetched:- ",type);
        hideProgressBar();
    }

    @Override
    public void hideLoader() {
        hideProgressBar();
    }

    /**
     * When Common.checkPermission returns true for fine location, this enables the my-location
     * layer, centres on the last known location and reloads stops around it, then checks for an
     * app update. When it returns false nothing more happens here. The location request result in
     * onRequestPermissionsResult runs the update check itself.
     */
    private void checkLocationPermission(AppCompatActivity activity) {
        FusedLocationProviderClient mFusedLocationClient;
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(activity);
        String[] permissionsArray = {Manifest.permission.ACCESS_FINE_LOCATION};
        if (Common.checkPermission(activity, permissionsArray, Constants.locationRequestCode)) {
            if (null != getMap())
            {
                getMap().setMyLocationEnabled(true);
            }
            mFusedLocationClient.getLastLocation().addOnSuccessListener(activity, location -> {
                if (location != null) {
                    mLocation = location;
                    getMap().animateCamera(CameraUpdateFactory.newLatLngZoom(
                            new LatLng(location.getLatitude(), location.getLongitude()), Constants.MAP_ZOOM));
                    calculateDistance(location,true);
                    drawRadiusWithLocation(location.getLatitude(), location.getLongitude());
                }
            });
            // With no location known yet and the GPS provider off, the map is centred on the fixed
            // fallback coordinate after 1000 ms.
            if (mLocation == null)
            {

                LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                if(!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    Log.e("def_location","checkLocationPermission:->  null");
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mLocation = getLocation(37.769586, -122.245098);
                            getMap().animateCamera(CameraUpdateFactory.newLatLngZoom(
                                    new LatLng(mLocation.getLatitude(), mLocation.getLongitude()), Constants.MAP_ZOOM));
                        }
                    },1000);
                }
            }
            else
            {
                Log.e("def_location","checkLocationPermission:->  has location");
            }
            checkForUpdate();

        }
    }

    /**
     * Walks the tab strip, which is the first child of the TabLayout. It sets the museo_sans_700
     * typeface on every TextView found directly inside each tab view.
     */
    private void changeTabsFont(TabLayout listMapTabLayout,int fontFamily) {

        ViewGroup vg = (ViewGroup) listMapTabLayout.getChildAt(0);
        int tabsCount = vg.getChildCount();
        for (int j = 0; j < tabsCount; j++) {
            ViewGroup vgTab = (ViewGroup) vg.getChildAt(j);
            int tabChildsCount = vgTab.getChildCount();
            for (int i = 0; i < tabChildsCount; i++) {
                View tabViewChild = vgTab.getChildAt(i);
                if (tabViewChild instanceof TextView) {
                    Typeface typeface = ResourcesCompat.getFont(this, R.font.museo_sans_700);
                    ((TextView) tabViewChild).setTypeface(typeface);
                }
            }
        }

    }
    /**
     * Reloads stops around location. onPreExecute, on the UI thread, clears the map and gives
     * LocalBusStops type "map" and the location. When isCall is true, doInBackground shows the
     * progress bar and posts parseBusStops back to the UI thread, so the parse itself runs there.
     * The result arrives in the "map" branch of onBusStopsFetchedFromJson.
     */
    private void calculateDistance(Location location, boolean isCall)
    {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected void onPreExecute() {
                // Clearing removes every marker and polyline, search results included, before the
                // new markers are added.
                if (getMap()!=null)
                {
                    getMap().clear();
                }
                localBusStops.setContext(getInstance());
                localBusStops.setIBusStopCallback(ActivityMap.this);
                localBusStops.setType("map");
                localBusStops.setmLocation(location);
            }

            @Override
            protected Void doInBackground(Void... voids) {
                if (isCall)
                {
                    showProgressBar();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            localBusStops.parseBusStops();
                        }
                    });
                }
                return null;
            }
            @Override
            protected void onPostExecute(Void v) {
                super.onPostExecute(v);
            }


        }.execute();
    }


    /**
     * Starts the prediction poll, with one tick at once (delay 0) and then one every
     * Constants.REFRESH_INTERVAL. Only one timer exists at a time, because a non-null trackingTimer
     * or a set isBsy makes the call do nothing. A caller that wants a fresh timer calls
     * cancelTimers first, as destinationApi does. With no stop IDs, every list is emptied and the
     * "no bus stop" message is shown instead.
     */
    private void setBusStopsTimer() {
        if (localBusStops.getids().size()>0) {
            if (trackingTimer == null && !isBsy) {
                trackingTimer = new Timer();
                trackingTimer.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        // scheduleAtFixedRate runs the task on the Timer's own thread. Each tick
                        // therefore posts its work to the main looper, where the views, the
                        // adapter and the prediction call are used.
                        new Handler(Looper.getMainLooper()).post(() -> {
                            showProgressBar();
                            MyLog.e(TAG, "setBusStopsTimer mthod called");
                            adapter.notifyDataSetChanged();
                            // Without a connection, a tick only shows a toast and hides the
                            // progress bar. The timer keeps running and tries again on the next
                            // tick.
                            if (!isInternetConnectionAvailable(getInstance())) {
                                Toast.makeText(getInstance(), getResources().getString(R.string.internet_error), Toast.LENGTH_SHORT).show();
                                hideProgressBar();
                                return;
                            }
                            Log.e("isBusScheduleAPIcallOn", ":--" + isBusScheduleAPIcallOn);
                            // While a destinations request is in flight, the tick skips the
                            // prediction call. The progress bar stays shown until that request
                            // hides it.
                            if (!isBusScheduleAPIcallOn) {
                                AppConstant.vehicleStatusHashMap.clear();
                                callPredictionApi();
                            }
                        });
                    }
                }, 0, Constants.REFRESH_INTERVAL);
            }
        }
        else {
            hashMap.clear();
            predictionList.clear();
            updatePredictionSelected.clear();
            adapter.notifyDataSetChanged();
            noPredictionTxt.setVisibility(View.VISIBLE);
            noPredictionText.setText(getString(R.string.no_busstop_msg));
        }
    }
    /**
     * Stops the prediction poll and removes runnableCode from handler. With no timer running, it
     * only removes the callback.
     */
    private void cancelTimers() {
        if (trackingTimer != null) {
            trackingTimer.cancel();
            trackingTimer = null;
            MyLog.e(TAG,"cancelTimers timer cancel");
        }
        handler.removeCallbacks(runnableCode);
    }

    /**
     * Collects a failed prediction into the inherited arrayListErrorPredictions.
     * onAllCallsFinished shows these after the valid rows, or alone when no valid row exists.
     */
    @Override
    public void onErrorPredictionReceived(Prediction prediction) {
        arrayListErrorPredictions.add(prediction);
    }
    /**
     * Adds every prediction in the received object's list to updatePredictionSelected. They stay
     * there until onAllCallsFinished merges them.
     */
    @Override
    public void onValidPredictionReceived(Prediction prediction) {
        updatePredictionSelected.addAll(prediction.getList());


    }

    /**
     * Builds the list after a round of prediction calls. Raw predictions are grouped into one row
     * per stop, route and direction holding its vehicles, and error rows are appended. Scroll
     * offsets, missing single-stop routes, the line-search filter, vehicle times and distances are
     * then applied before the final sort. Any exception is printed and ends the update.
     */
    @Override
    public void onAllCallsFinished(Prediction prediction) {

        try {

            // Rows are rebuilt from scratch each round. hashMap is cleared, and then every raw
            // prediction in updatePredictionSelected becomes one Vehicle.
            hashMap.clear();
            for (int i = 0; i < updatePredictionSelected.size(); i++) {
                Prediction prediction1 = updatePredictionSelected.get(i);
                String key = AppConstant.createFavoriteKey(prediction1);
                // A row already exists for this prediction. Its vehicles are copied into a new
                // list, the new vehicle is added, and Constants.sortVehiclesByScheduleTime orders
                // the list, with false as its flag, before it replaces the row's list.
                if (hashMap.containsKey(key)) {

                    Prediction prediction2 = hashMap.get(key);
                    List<Vehicle> vehicleList = new ArrayList<>();
                    vehicleList.addAll(prediction2.getVehicles());
                    prediction2.getVehicles().clear();
                    Vehicle vehicle = new Vehicle();
                    vehicle.setVehicleID(prediction1.getVehicleID());
                    vehicle.setPredictionTime(prediction1.getPredictionTime());
                    vehicle.setRoute(prediction1.getRoute());
                    vehicle.setScheduleTime(prediction1.getScheduleTime());
                    vehicle.setStopId(prediction1.getStopID());
                    vehicle.setType(prediction1.getType() );
                    vehicle.setDyn(prediction1.getDny());
                    vehicle.setDly(prediction1.isDly());
                    vehicle.setPrdctdn(prediction1.getPrdctdn());
                    vehicle.setFavoriteVehicle(prediction1.isFavorite());
                    vehicleList.add(vehicle);
                    Constants.sortVehiclesByScheduleTime((ArrayList<Vehicle>) vehicleList, false);
                    prediction2.setVehicles(vehicleList);
                    // Stored under stop ID, route and direction joined with no separator, so stop
                    // "1001", route "6" and direction "Downtown" give "10016Downtown".
                    hashMap.put(prediction1.getStopID() + prediction1.getRoute() + prediction1.getRouteDirection(), prediction2);
                } else {
                    // First prediction for its row: the prediction object itself becomes the row,
                    // with a one-vehicle list built from its own fields.
                    List<Vehicle> vehicleList = new ArrayList<>();
                    Vehicle vehicle = new Vehicle();
                    vehicle.setVehicleID(prediction1.getVehicleID());
                    vehicle.setPredictionTime(prediction1.getPredictionTime());
                    vehicle.setRoute(prediction1.getRoute());
                    vehicle.setScheduleTime(prediction1.getScheduleTime());
                    vehicle.setStopId(prediction1.getStopID());
                    vehicle.setType(prediction1.getType());
                    vehicle.setDyn(prediction1.getDny());
                    vehicle.setDly(prediction1.isDly());
                    vehicle.setPrdctdn(prediction1.getPrdctdn());
                    vehicle.setFavoriteVehicle(prediction1.isFavorite());
                    vehicleList.add(vehicle);
                    prediction1.setVehicles(vehicleList);
                    hashMap.put(prediction1.getStopID() + prediction1.getRoute() + prediction1.getRouteDirection(), prediction1);
                }
            }
            // At least one row exists. The list shows every row followed by all error predictions
            // of the round, and the schedule-link listener is attached so a row's link opens the
            // destinations dialog.
            if (hashMap.size() >= 1) {
                List<Prediction> list = new ArrayList<>();
                for (Map.Entry<String, Prediction> entry : hashMap.entrySet()) {
                    list.add(entry.getValue());
                }
                list.addAll(arrayListErrorPredictions);
                adapter.setBusScheduleLinkListener(busScheduleLinkListenerDestinationAPI);
                predictionList.clear();
                updatePredictionSelected.clear();
                adapter.sortPredictionsList();
                predictionList.addAll(list);
                adapter.notifyDataSetChanged();
            } else if (arrayListErrorPredictions.size() > 0 && localBusStops.ids.size() != 1) {
                adapter.setBusScheduleLinkListener(busScheduleLinkListenerDestinationAPI);
                Set<Prediction> dataSet = new HashSet<>();
                dataSet.addAll(arrayListErrorPredictions);
                arrayListErrorPredictions.clear();
                arrayListErrorPredictions.addAll(dataSet);
                MyLog.e("Error Predictions", "ScheduleLinkOnly:-" + arrayListErrorPredictions.size());
                predictionList.clear();
                predictionList.addAll(arrayListErrorPredictions);
                updatePredictionSelected.clear();
                adapter.notifyDataSetChanged();
            } else {
                // Nothing to show: the list and the accumulator are emptied.
                predictionList.clear();
                updatePredictionSelected.clear();
                adapter.notifyDataSetChanged();
            }


            // Restores the horizontal scroll offsets kept per row index in
            // AppConstant.scrollingPositionsActMap, which the List tab clears when opened. Only
            // positive offsets at indexes that exist in the new list are applied, so an entry for
            // index 5 is skipped when the list has four rows.
            for (Map.Entry<Integer, Integer> entry : AppConstant.scrollingPositionsActMap.entrySet()) {
                int position = entry.getKey();
                int scrollPosition = entry.getValue();
                if (scrollPosition > 0) {
                    Log.e("scroll positions", "onAllCallsFinished: " + position);
                    Log.e("scroll value", "onAllCallsFinished: " + scrollPosition);
                    if (predictionList != null && AppConstant.indexExists(predictionList, position)) {
                        if (predictionList.get(position) != null) {
                            predictionList.get(position).setScrollXposition(scrollPosition);
                        }
                    }
                }
            }
            adapter.notifyDataSetChanged();


            // a single stop also lists its routes that have no predictions
            if (localBusStops.ids.size()==1){
                addDirection();
            }
            // Ends the round: isBsy goes false, and the empty-list message shows only when the
            // adapter reports no items.
            hideProgressBar();
            isBsy = false;
            if (adapter.getItemCount() > 0) noPredictionTxt.setVisibility(View.GONE);
            else noPredictionTxt.setVisibility(View.VISIBLE);

            // Line search: only rows whose stop ID, route and direction all equal the chosen
            // stop's values are kept. With route "6", direction "Downtown" and stop "1001", the
            // same route's other direction is removed. A row with a null stop ID, route or
            // direction throws, and the outer catch skips everything after it.
            if (isfromLineSearch) {
                int size = predictionList.size();
                List<Prediction> predictions = new ArrayList<>();
                for (int i = 0; i < size; i++) {
                    Prediction row = predictionList.get(i);
                    if (row.getStopID().equals(searchByLineStop) && row.getRoute().equals(searchByLineRoute) && row.getRouteDirection().equals(searchByLineDirection)) {
                        predictions.add(row);
                    }
                }

                predictionList.clear();
                predictionList.addAll(predictions);
                adapter.notifyDataSetChanged();

                if (adapter.getItemCount() > 0) noPredictionTxt.setVisibility(View.GONE);
                else noPredictionTxt.setVisibility(View.VISIBLE);

            }
            // Sets each row's vehicleTime from its first vehicle. A prdctdn that
            // AppConstant.isNumber accepts is parsed with Integer.valueOf, any other text gives
            // -1, and a row with a null or empty vehicle list gets 1000.
            for (Prediction prediction1 : predictionList) {

                String stopId = prediction1.getStopID();

                if (prediction1.getVehicles() != null) {
                    if (prediction1.getVehicles().size()>0) {

                        if (AppConstant.isNumber(prediction1.getVehicles().get(0).getPrdctdn())) {

                            int i = Integer.valueOf(prediction1.getVehicles().get(0).getPrdctdn());

                            prediction1.setVehicleTime(i);
                        } else {
                            prediction1.setVehicleTime(-1);
                        }
                    }
                    else{
                        prediction1.setVehicleTime(1000);
                    }
                }
                else{
                    prediction1.setVehicleTime(1000);
                }


                // Copies the distance recorded for the matching stop in stopsData onto the row.
                // Integer.parseInt throws for a non-numeric stop ID, and the outer catch then
                // skips the final sort.
                for (BusStop busStop: stopsData) {
                    if (busStop.getStopId() == Integer.parseInt(stopId)) {
                        prediction1.setDistance(busStop.getDistance());
                    }
                }
            }
            adapter.sortPredictionsList();
        }
        catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * The refresh goes through runOnUiThread, so this callback may arrive on any thread.
     */
    @Override
    public void onVehicleStatusFinished() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
            }
        });


    }

    @Override
    public void onVehicleChanged(boolean setVehicleFavoriteState) {


    }

    /**
     * Single-stop entry point. It fetches the stop's destinations first, and destinationApi then
     * restarts the prediction poll.
     */
    @Override
    public void onSinglePredictionCall(String stopId) {
        destinationApi(stopId);
    }
    /**
     * Copies the current rows back into predictionList and re-sorts them through
     * adapter.sortPredictionsList.
     */
    @Override
    public void onNoticeCallFinish(int number) {
        List<Prediction> listSort = new ArrayList<>();
        listSort.addAll(predictionList);
        predictionList.clear();
        predictionList.addAll(listSort);
        MyLog.e("notify","i am called");
        adapter.sortPredictionsList();
    }

    /**
     * LocalBusStops reports a missing connection, and only the progress bar is hidden.
     */
    @Override
    public void internetNotConnected() {
        hideProgressBar();
    }
    private boolean isShowingDialogue=false;

    /**
     * Shows an AlertDialog titled "Select Direction" with the bus_shedule_listview layout.
     */
    public void setSheduleItemsInDialoge(ArrayList<BusScheduleModel> busScheduleModels, String stopId) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final LayoutInflater layoutInflater = getLayoutInflater();
        final View dialogeView = layoutInflater.inflate(R.layout.bus_shedule_listview, null);

        builder.setTitle("Select Direction");


        builder.setView(dialogeView);
        final ListView directionList = dialogeView.findViewById(R.id.mylistview);

        builder.create().show();

    }

    /**
     * Fetches the destinations of one stop for the schedule link. They are cached in
     * AppConstant.hashMapBusScheduleDesApi under stopId, and the direction picker opens, or an
     * alert with the reply's Status when no destination is usable. On failure, an alert is shown
     * whose title names the stop when the list has more than one row.
     */
    private void busScheduleApiCall(String stopId) {
        if (!MainActivity.isInternetConnectionAvailable(this)) {
        Toast.makeText(this, getResources().getString(R.string.internet_error), Toast.LENGTH_SHORT).show();
        return;
        }
        showProgressBar();
        // Set while the request runs so that poll ticks skip prediction calls. Every success and
        // failure path clears it again.
        isBusScheduleAPIcallOn=true;
        String url = Constants.destinationBaseUrl+"stop/" +
        stopId +
        "/destinations" +
        "?token=" + Constants.TOKEN;
        Log.e(TAG, "url:-" + url);
        HttpsAsyncClient.getInstance().getHttpClient().get(url, new JsonHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
        super.onSuccess(statusCode, headers, response);
        try {

        Log.e(TAG, "response:-" + response);
        Log.e(TAG, "RouteDestinations:-" + response.optJSONArray("RouteDestinations"));
        BusScheduleModelDestinationApi bScheduleModelDestination = new BusScheduleModelDestinationApi();
        // A missing StopId is stored as "0". The cache key is the requested stopId, not this
        // value.
        int stopID = response.optInt("StopId", 0);
        String status = response.optString("Status");
        bScheduleModelDestination.setStopID(String.valueOf(stopID));
        bScheduleModelDestination.setStatus(status);
        if (!response.isNull("RouteDestinations")) {

        JSONArray jsonArray = response.optJSONArray("RouteDestinations");
        ArrayList<BusScheduleRouteDestinationModel> busScheduleRouteModels = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
        JSONObject routeObj = jsonArray.optJSONObject(i);
        BusScheduleRouteDestinationModel busStopRouteMode = new BusScheduleRouteDestinationModel();
        busStopRouteMode.setDestination(routeObj.optString("Destination"));
        busStopRouteMode.setDirection(routeObj.optString("Direction"));
        busStopRouteMode.setDirectionId(routeObj.optInt("DirectionId"));
        busStopRouteMode.setFinalPassingTime(routeObj.optString("FinalPassingTime"));
        busStopRouteMode.setRouteId(routeObj.optString("RouteId"));
        busStopRouteMode.setStatus(routeObj.optString("Status"));

        // An entry is kept only when neither Destination nor RouteId reads "null". Otherwise the
        // empty-list message names the missing field, and the destination is checked first.
        if (!busStopRouteMode.getDestination().equals("null") && !busStopRouteMode.getRouteId().equals("null")) {
        busScheduleRouteModels.add(busStopRouteMode);
        } else if(busStopRouteMode.getDestination().equals("null")) {
        noPredictionTxt.setVisibility(View.VISIBLE);
        noPredictionText.setText(getString(R.string.no_destination_available));
        } else{
        noPredictionTxt.setVisibility(View.VISIBLE);
        noPredictionText.setText(getString(R.string.no_route_id_available));
        }
        }
        bScheduleModelDestination.setBusScheduleRouteDestinationModels(busScheduleRouteModels);
        // Cached only when RouteDestinations is present, so a stop without it is fetched again on
        // the next link tap.
        AppConstant.hashMapBusScheduleDesApi.put(stopId, bScheduleModelDestination);
                                                if (bScheduleModelDestination.getBusScheduleRouteDestinationModels().size() > 0) {
                                                    searchByDirectionDialoge(bScheduleModelDestination, stopId);
                                                } else {
                                                    showDefaultDialogueWithAndWithoutTitle(stopId, status);
                                                }
        } else {
        showDefaultDialogueWithAndWithoutTitle(stopId, status);

                                                }
        } catch (Exception e) {
        e.printStackTrace();
        }
        hideProgressBar();
        isBusScheduleAPIcallOn=false;
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
        super.onFailure(statusCode, headers, throwable, errorResponse);
        hideProgressBar();
        isBusScheduleAPIcallOn=false;
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        super.onFailure(statusCode, headers, throwable, errorResponse);
        hideProgressBar();
        isBusScheduleAPIcallOn=false;
        String title = "Stop: (" + stopId + ")";
        // With more than one row, the alert title names the stop, as in "Stop: (1001)". Otherwise
        // the alert has only the message.
        if (adapter.getItemCount() > 1) {
        if (throwable == null) {
        Common.openAlert(ActivityMap.this, title, "Unknown error occured.", false);
        } else if (throwable instanceof SocketTimeoutException || throwable instanceof TimeoutException) {
        Common.openAlert(ActivityMap.this, title, "Unknown error occured.", false);
        } else {
        Common.openAlert(ActivityMap.this, title, "Unknown error occured.", false);
        }
        } else {
        if (throwable == null) {
        Common.openAlert(ActivityMap.this, "Unknown error occured.", false);
        } else if (throwable instanceof SocketTimeoutException || throwable instanceof TimeoutException) {
        Common.openAlert(ActivityMap.this, "Unknown error occured.", false);
        } else {
        Common.openAlert(ActivityMap.this, "Unknown error occured.", false);
        }
        }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        super.onFailure(statusCode, headers, responseString, throwable);
        hideProgressBar();
        isBusScheduleAPIcallOn=false;
        String title = "Stop: (" + stopId + ")";
        if (adapter.getItemCount() > 1) {
        if (throwable == null) {
        Common.openAlert(ActivityMap.this, title, responseString, false);
        } else if (throwable instanceof SocketTimeoutException || throwable instanceof TimeoutException) {
        Common.openAlert(ActivityMap.this, title, responseString, false);
        } else {
        Common.openAlert(ActivityMap.this, title, responseString, false);
        }
        } else {
        if (throwable == null) {
        Common.openAlert(ActivityMap.this, responseString, false);
        } else if (throwable instanceof SocketTimeoutException || throwable instanceof TimeoutException) {
        Common.openAlert(ActivityMap.this, responseString, false);
        } else {
        Common.openAlert(ActivityMap.this, responseString, false);
        }
        }
        }
        });
    }
    /**
     * Shows a destinations dialog for stopId. The title names the stop when the list has more than
     * one row. BusScheduleAdapter fills the list, and when there are no route models the status
     * text is shown instead.
     */
    public void setSheduleItemsInDialogeDestinationApi(BusScheduleModelDestinationApi busScheduleModelDestinationApi, String stopId) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final LayoutInflater layoutInflater = getLayoutInflater();
        final View dialogeView = layoutInflater.inflate(R.layout.bus_shedule_listview, null);

        if (adapter.getItemCount() > 1) {
            builder.setTitle("Select Direction: ( Stop " + stopId + " ) ");
        } else {
            builder.setTitle("Select Direction.");

        }
        builder.setView(dialogeView);
        final ListView directionList = dialogeView.findViewById(R.id.mylistview);
        TextView error = dialogeView.findViewById(R.id.default_error);

        if (busScheduleModelDestinationApi.getBusScheduleRouteDestinationModels() != null) {
            error.setVisibility(View.GONE);
            directionList.setAdapter(new BusScheduleAdapter(busScheduleModelDestinationApi.getBusScheduleRouteDestinationModels(), this, stopId));
        } else {
            error.setVisibility(View.VISIBLE);
            error.setText(busScheduleModelDestinationApi.getStatus());

        }
        builder.create().show();
    }
    /**
     * Schedule-link handler that onAllCallsFinished gives to the adapter. Cached destinations for
     * the stop open the picker or a status alert directly. An uncached stop triggers
     * busScheduleApiCall, which caches the destinations and shows them.
     */
    IBusScheduleLinkListener busScheduleLinkListenerDestinationAPI =  new IBusScheduleLinkListener() {

        @Override
        public void onBusScheduleLinkClick(String stopId) {
            if (AppConstant.hashMapBusScheduleDesApi.containsKey(stopId)) {
                try {

                    BusScheduleModelDestinationApi busScheduleModelDestinationApi = AppConstant.hashMapBusScheduleDesApi.get(stopId);
                    if (busScheduleModelDestinationApi.getBusScheduleRouteDestinationModels().size() > 0) {
                        searchByDirectionDialoge(busScheduleModelDestinationApi,stopId);
                    } else {
                        showDefaultDialogueWithAndWithoutTitle(stopId, busScheduleModelDestinationApi.getStatus());
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                busScheduleApiCall(stopId);
            }
        }
    };
    /**
     * Turns the stop's route destinations into LineModel rows for SearchByLineDialogue. On OK, it
     * opens the schedule web page for the first selected row.
     */
    private void searchByDirectionDialoge(BusScheduleModelDestinationApi schedule, String stopId) {
        String title = "Select Direction";
        if (adapter.getItemCount() > 1) {
            title = "Select Direction (" + "Stop " + stopId + ")";
        }
        int routeModelSize = schedule.getBusScheduleRouteDestinationModels().size();
        ArrayList<BusScheduleRouteDestinationModel> routModels = schedule.getBusScheduleRouteDestinationModels();
        List<LineModel> lineModels = new ArrayList<>();
        LineModel lineModel = new LineModel();

        for (int i = 0; i < routeModelSize; i++) {
            BusScheduleRouteDestinationModel routeModel = routModels.get(i);
            LineModel lineModelPojo = new LineModel();
            lineModelPojo.setLinert(routeModel.getRouteId());
            lineModelPojo.setLinertnm(routeModel.getDestination());
            lineModelPojo.setSearchField1(lineModelPojo.getLinert());
            lineModelPojo.setSearchField2(lineModelPojo.getLinertnm());
            // The shown text joins route and destination, so route "6" with destination "Downtown"
            // reads "6 - Downtown". Both values also become the two search fields.
            lineModelPojo.setDisplayString(lineModelPojo.getLinert() + " - " + lineModelPojo.getLinertnm());
            lineModelPojo.setSelected(false);
            lineModels.add(lineModelPojo);

        }
        lineModel.setLineList(lineModels);

        SearchByLineDialogue lineDialoge = new SearchByLineDialogue(this, lineModel.getLineList(), title, SearchByLineAdapter.TYPE_STOP);
        lineDialoge.setCancelable(false);
        lineDialoge.setCallback(new SearchByLineDialogue.ILineDialogueListener() {
            @Override
            public void OnOkClick(List<LineModel> list) {

                // OK with nothing selected shows a toast and keeps the dialog open. Only the first
                // selected row is used.
                if (list.size() == 0) {
                    Toast.makeText(ActivityMap.this, "Select Direction.", Toast.LENGTH_SHORT).show();
                    return;
                }
                Log.e(TAG, "OnOkClick: " +list.size());
                String directionValue = list.get(0).getLinertnm();
                // Spaces in the destination become %20 for the To parameter, so "Downtown Oakland"
                // becomes "Downtown%20Oakland"; other characters are left unchanged. The On
                // parameter comes from AppConstant.setParameterValueForBusScheduleUrl.
                String directionValueUrl = directionValue.replace(" ", "%20");
                String url = "https://actransit.org/bus-lines-schedules/" +
                        list.get(0).getLinert() +
                        "?To=" +
                        directionValueUrl +
                        "&On=" +
                        AppConstant.setParameterValueForBusScheduleUrl();
                Constants.openURL(ActivityMap.this, url);
            }

            @Override
            public void OnCancelClick() {

            }

            @Override
            public void OnSearchCancelClick() {

            }
        });
        lineDialoge.show();
    }
    /**
     * With more than one row, the alert is titled with the stop, as in "(Stop 1001)". With one row
     * or none it shows only the message.
     */
    private void showDefaultDialogueWithAndWithoutTitle(String stopId, String error) {
        if (adapter.getItemCount() > 1) {
            Common.openAlert(this, "(" + "Stop " + stopId + ")", error, false);
        } else {
            Common.openAlert(this, error, false);
        }
    }
    // Add Direction to Predictions Manually
    private void addDirection() {
        // Uses AppConstant.destinationApi from the last destinationApi call. When it is null, as
        // afterInit leaves it, the exception is logged and nothing is added. A destination counts
        // as present when a row has the same route ID and the destination text contains the row's
        // direction, so destination "Downtown Terminal" matches direction "Downtown". Each missing
        // destination gets a row with no vehicles, setForcly(true), vehicleTime 100 and
        // setFavouriteVisible(false). That row is named after the first stop in ids and passed to
        // favoriteManager.setPredictionAsFavourite.
        try {
            BusScheduleModelDestinationApi schedule = AppConstant.destinationApi;
            if (schedule.getBusScheduleRouteDestinationModels() != null) {

                for (int i = 0; i < AppConstant.destinationApi.getBusScheduleRouteDestinationModels().size(); i++) {
                    String getDestinationId = AppConstant.destinationApi.getBusScheduleRouteDestinationModels().get(i).getRouteId();
                    String getDestinationName = AppConstant.destinationApi.getBusScheduleRouteDestinationModels().get(i).getDestination();
                    boolean isRoutePresent = false;
                    for (int j = 0; j < predictionList.size(); j++) {
                        String getRouteId = predictionList.get(j).getRoute();
                        String getDestinationRoute = predictionList.get(j).getRouteDirection();
                        if (getDestinationId.equals(getRouteId) && getDestinationName.contains(getDestinationRoute)) {
                            isRoutePresent=true;
                            break;
                        }
                    }
                    if (!isRoutePresent) {
                        Prediction prediction = new Prediction();
                        prediction.setStopID(AppConstant.destinationApi.getStopID());
                        prediction.setRoute(getDestinationId);
                        prediction.setStopName(LocalBusStops.getInstance().getStopName(localBusStops.ids.get(0)));
                        prediction.setRouteDirection(getDestinationName);
                        prediction.setVehicles(null);
                        prediction.setForcly(true);
                        prediction.setVehicleTime(100);
                        prediction.setFavouriteVisible(false);

                        favoriteManager.setPredictionAsFavourite(AppConstant.createFavoriteKey(prediction), prediction);
                        predictionList.add(prediction);
                    }
                }
                adapter.sortPredictionsList();
            }
        } catch (Exception e) {
            Log.e(TAG, "destinationApi: "+e);
        }
    }
    private int counterForTimeOut = 0;
    /**
     * Fetches the route destinations of one stop into AppConstant.destinationApi, which
     * addDirection reads after the next round of predictions. After any reply, success or failure,
     * the poll is cancelled and started again, so its next round sees whatever was just stored.
     */
    private void destinationApi(String stopIdsAdd) {
        // Without a connection, only a toast is shown: neither this request nor the poll starts.
        if (!MainActivity.isInternetConnectionAvailable(this)) {
            Toast.makeText(this, getResources().getString(R.string.internet_error), Toast.LENGTH_SHORT).show();
            return;
        }
        showProgressBar();
        isBusScheduleAPIcallOn=true;
        String url = Constants.destinationBaseUrl+"stop/" +
                stopIdsAdd +
                "/destinations" +
                "?token=" + Constants.TOKEN;
        Log.e(TAG, "desturl:-" + url);
        HttpsAsyncClient.getInstance().getHttpClient().get(url, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    Log.e(TAG, "response:-" + response);
                    Log.e(TAG, "RouteDestinations:-" + response.optJSONArray("RouteDestinations"));
                    BusScheduleModelDestinationApi bScheduleModelDestination = new BusScheduleModelDestinationApi();
                    int stopID = response.optInt("StopId", 0);
                    String status = response.optString("Status");
                    bScheduleModelDestination.setStopID(String.valueOf(stopID));
                    bScheduleModelDestination.setStatus(status);
                    if (!response.isNull("RouteDestinations")) {

                        JSONArray jsonArray = response.optJSONArray("RouteDestinations");
                        ArrayList<BusScheduleRouteDestinationModel> busScheduleRouteModels = new ArrayList<>();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject routeObj = jsonArray.optJSONObject(i);
                            BusScheduleRouteDestinationModel busStopRouteMode = new BusScheduleRouteDestinationModel();
                            busStopRouteMode.setDestination(routeObj.optString("Destination"));
                            busStopRouteMode.setDirection(routeObj.optString("Direction"));
                            busStopRouteMode.setDirectionId(routeObj.optInt("DirectionId"));
                            busStopRouteMode.setFinalPassingTime(routeObj.optString("FinalPassingTime"));
                            busStopRouteMode.setRouteId(routeObj.optString("RouteId"));
                            busStopRouteMode.setStatus(routeObj.optString("Status"));
                            // Entries whose Destination or RouteId reads "null" are left out, and
                            // the empty-list message names the missing field.
                            if (!busStopRouteMode.getDestination().equals("null") && !busStopRouteMode.getRouteId().equals("null")) {
                                busScheduleRouteModels.add(busStopRouteMode);
                            } else if(busStopRouteMode.getDestination().equals("null")) {
                                noPredictionTxt.setVisibility(View.VISIBLE);
                                noPredictionText.setText(getString(R.string.no_destination_available));
                                predictionList.clear();
                                predictionList.addAll(predictionList);
                                adapter.notifyDataSetChanged();
                            }else {
                                noPredictionTxt.setVisibility(View.VISIBLE);
                                noPredictionText.setText(getString(R.string.no_route_id_available));
                                predictionList.clear();
                                predictionList.addAll(predictionList);
                                adapter.notifyDataSetChanged();
                            }
                        }
                        bScheduleModelDestination.setBusScheduleRouteDestinationModels(busScheduleRouteModels);

                        // Stored only when RouteDestinations is present. Without it,
                        // AppConstant.destinationApi keeps its previous value and the no-service
                        // message shows.
                        AppConstant.destinationApi = bScheduleModelDestination;
                    } else {
                        noPredictionTxt.setVisibility(View.VISIBLE);
                        noPredictionText.setText(getString(R.string.no_service_today));
                        predictionList.clear();
                        predictionList.addAll(predictionList);
                        adapter.notifyDataSetChanged();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Calling cancelTimers before setBusStopsTimer creates a new timer whose first
                // tick runs at once, even if a poll was already running. This holds unless isBsy
                // is set or no stop IDs remain.
                hideProgressBar();
                isBusScheduleAPIcallOn=false;
                cancelTimers();
                setBusStopsTimer();

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                hideProgressBar();
                isBusScheduleAPIcallOn=false;
                cancelTimers();
                setBusStopsTimer();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                hideProgressBar();
                isBusScheduleAPIcallOn=false;
                cancelTimers();
                setBusStopsTimer();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                hideProgressBar();
                isBusScheduleAPIcallOn=false;
                cancelTimers();
                setBusStopsTimer();
            }
        });
    }


    /**
     * Once started, reposts itself every Constants.REFRESH_INTERVAL. cancelTimers removes it from
     * handler.
     */
    private Runnable runnableCode = new Runnable() {
        @Override
        public void run() {
            MyLog.e("Handlers", "Called on main thread");
            handler.postDelayed(this, Constants.REFRESH_INTERVAL);
        }
    };


    /**
     * Posts the change to the UI thread, so it can be called from worker threads such as
     * calculateDistance's doInBackground.
     */
    private void showProgressBar() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.VISIBLE);
            }
        });

    }

    /**
     * Posted to the UI thread like showProgressBar, so network callbacks and timer ticks can hide
     * the bar.
     */
    private void hideProgressBar() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                progressBar.setVisibility(View.GONE);

            }
        });

    }

    /**
     * Asks the Play Core update manager for update info. An available update opens
     * popupDialogForUpdateReady, and an update that is already downloaded is completed. Every call
     * creates a new AppUpdateManager and registers installStateUpdatedListener on it.
     */
    private void checkForUpdate() {
        Log.e(TAG_UPDATE, "checkForUpdate: called");
        appUpdateManager = AppUpdateManagerFactory.create(this);
        Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo() ;
        appUpdateManager.registerListener(installStateUpdatedListener);

        appUpdateInfoTask.addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>() {
            @Override
            public void onSuccess(AppUpdateInfo appUpdateInfo) {
                int gpVersion = appUpdateInfo.availableVersionCode();
                Log.e(TAG_UPDATE,"gpVersion: "+gpVersion);
                if(appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
                    //update available
                    popupDialogForUpdateReady(appUpdateInfo);
                } else if (appUpdateInfo.installStatus() ==
                        InstallStatus.DOWNLOADED) {
                    if (appUpdateManager!=null) {
                        appUpdateManager.completeUpdate();
                    }
                } else{
                    Log.e(TAG_UPDATE, "checkForAppUpdateAvailability: something else");

                }
            }
        });

        appUpdateInfoTask.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Log.e(TAG_UPDATE,e.toString());
            }
        });
    }

    // Completes a downloaded update and stops listening once it is installed.
    InstallStateUpdatedListener installStateUpdatedListener = new InstallStateUpdatedListener() {
        @Override
        public void onStateUpdate(InstallState state) {
            if (state.installStatus() == InstallStatus.DOWNLOADED) {
                if (appUpdateManager!=null){
                appUpdateManager.completeUpdate();
                }
            } else if(state.installStatus() == InstallStatus.INSTALLED){
                if (appUpdateManager!=null){
                    appUpdateManager.unregisterListener(installStateUpdatedListener);
                }
            } else{
                Log.i(TAG_UPDATE, "InstallStateUpdatedListener: state: " + state.installStatus());
            }
        }
    };
    /**
     * Handles taps in a prediction's slide-up menu. txtBusSchedule opens the schedule page for the
     * row's route and direction. When the row has no direction, it shows the stop's destinations
     * from the cache or through busScheduleApiCall. txtReportPassup only dismisses the dialog.
     */
    IBottomSlideViewListener menuClick = (prediction, vehicle, dialog, view) -> {
        int id = view.getId();
        if (id == R.id.txtBusSchedule) {
            if (prediction.getRouteDirection() == null) {
                String stopId = prediction.getStopID();
                if (AppConstant.hashMapBusScheduleDesApi.containsKey(stopId)) {
                    try {
                        BusScheduleModelDestinationApi busScheduleModelDestinationApi = AppConstant.hashMapBusScheduleDesApi.get(stopId);
                        if (busScheduleModelDestinationApi.getBusScheduleRouteDestinationModels().size() > 0) {
                            searchByDirectionDialoge(busScheduleModelDestinationApi, stopId);
                        } else {
                            showDefaultDialogueWithAndWithoutTitle(stopId, busScheduleModelDestinationApi.getStatus());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    busScheduleApiCall(stopId);
                }
            } else {
                String directionValueUrl = prediction.getRouteDirection().replace(" ", "%20");
                String url = "https://actransit.org/bus-lines-schedules/" +
                        prediction.getRoute() +
                        "?To=" +
                        directionValueUrl +
                        "&On=" +
                        AppConstant.setParameterValueForBusScheduleUrl();
                Log.e(TAG, "-:" + url);
                Constants.openURL(this, url);
            }
            dialog.dismiss();
        } else if (id == R.id.txtReportPassup) {
            dialog.dismiss();
        }
    };
    /**
     * Yes starts the flexible update flow with APP_UPDATE_REQUEST_CODE, and No only closes the
     * dialog. The flexible download then finishes through installStateUpdatedListener.
     */
    private void popupDialogForUpdateReady(AppUpdateInfo appUpdateInfo) {
        android.app.AlertDialog alertDialog = new android.app.AlertDialog.Builder(this).create();
        alertDialog.setTitle(getResources().getString(R.string.update_available));
        alertDialog.setCancelable(true);
        alertDialog.setMessage(getResources().getString(R.string.update_app_message));
        alertDialog.setButton(android.app.AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                alertDialog.dismiss();
            }
        });
        alertDialog.setButton(android.app.AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                try {
                    appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.FLEXIBLE, ActivityMap.this, APP_UPDATE_REQUEST_CODE);
                } catch (IntentSender.SendIntentException e) {
                    e.printStackTrace();
                }
            }
        });
        alertDialog.show();
    }

    /**
     * Starts a pass-up report for a row and one of its vehicles. A report for the same route,
     * direction and stop within 5 minutes of the last stored one is refused with an alert.
     */
    @Override
    public void onPredictionMenu(Prediction prediction, Vehicle vehicle) {
        // Stored map from createKey keys to the time of the last report, in the
        // yyyy-MM-dd'T'HH:mm:ss form that calculateDifferance parses.
        HashMap<String, String> passupHash = sessionManager.getHashStringValue("HashMapKEY");
        String passUpKey = createKey(prediction);

        if (passupHash != null && passupHash.containsKey(passUpKey)) {
            String lastVisitedDate = passupHash.get(passUpKey);
            String currentDate = DateUtility.getCurrentDateTimeyyyyMMddTHHmmss();
            long diff = calculateDifferance(lastVisitedDate, currentDate);

            // diff is in whole minutes, truncated. Times 4 min 59 s apart give 4 and are refused,
            // exactly 5 is refused, and 6 minutes apart passes. A stored time that fails to parse
            // gives 0, and a stored time later than now gives a negative value; both are refused.
            if (diff <= 5) {
                Common.openAlert(this, getString(R.string.restrict_passup), false);
                return;
            }
        }
        // Without saved pass-up details, marked by "no_data" in the first slot, the full
        // ActivityPassUpForm opens. Otherwise a confirm dialog lists the route, direction, stop
        // and time, and it submits with the saved details from slots 1 to 3.
        if (Constants.getPassUpInfo()[0].equals("no_data")) {
            Intent intnet = new Intent(this, ActivityPassUpForm.class);
            intnet.putExtra("prediction", prediction);
            startActivity(intnet);
        } else {

            String[] strings = {getString(R.string.arriving), getString(R.string.arrived), getString(R.string.min)};
            // Builds the stop label, for example "Stop:  Main St (1001)" with both spaces kept.
            String stopname = String.format("Stop:  %s (%s)", prediction.getStopName(), prediction.getStopID());
            if (AppConstant.isNumber(vehicle.getPrdctdn())) {
                AppConstant.getVehicleArrivingStatusWithRespectoTime(Float.parseFloat(vehicle.getPrdctdn()), strings, false);
            } else {
                MyLog.e("#display_text", AppConstant.getVehicleStatus(vehicle.getPrdctdn(), vehicle.getType(), vehicle.isDly(), ActivityMap.this));
            }


            // The arguments give "yyyyMMdd HH:mm" as the source pattern and the 12-hour "hh:mm a"
            // as the shown form.
            String scheduleTime = DateUtility.convertDateToString(prediction.getPredictionTime(), "yyyyMMdd HH:mm", "hh:mm a");
            String[] array = {
                    prediction.getRoute(), prediction.getRouteDirection(), stopname, scheduleTime
            };
            AppConstant.showCustomDialogForPassUp(this, getString(R.string.report_passup), array, getString(R.string.btn_continue), getString(R.string.cancel), new IPassUpDialogClickListeenr() {
                @Override
                public void onPassDialogueClickListener(android.app.AlertDialog dialog1, CardView loader, View view) {
                    if (view.getId() == R.id.buttonOK) {
                        if (!Constants.getPassUpInfo()[0].equals("no_data")) {
                            String[] array2 = {
                                    Constants.getPassUpInfo()[1], Constants.getPassUpInfo()[2], Constants.getPassUpInfo()[3]
                            };
                            submitPassupForm(dialog1, prediction, loader, vehicle.getVehicleID(), array2, false);
                        }
                    } else if (view.getId() == R.id.buttonCancel) {
                        dialog1.dismiss();
                    }
                }
            }, true);

        }
    }
    /**
     * Returns the minutes from stopDatetime to currentDateTime, both in yyyy-MM-dd'T'HH:mm:ss
     * form. The division truncates toward zero, so 125 seconds gives 2. Any parse failure is
     * printed and 0 is returned.
     */
    private long calculateDifferance(String stopDatetime, String currentDateTime) {
        long difference = 0;
        try {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

            Date d1 = null;
            Date d2 = null;

            d1 = simpleDateFormat.parse(stopDatetime);
            d2 = simpleDateFormat.parse(currentDateTime);

            // Get msec from each, and subtract.
            long diff = d2.getTime() - d1.getTime();
            long diffMinutes = diff / (60 * 1000);
            difference = diffMinutes;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return difference;
    }
    /**
     * Builds the pass-up key route-direction-stop, with all spaces removed from the direction.
     * Route "6", direction " Downtown Oakland " and stop "1001" give "6-DowntownOakland-1001". A
     * null direction throws NullPointerException.
     */
    private String createKey(Prediction prediction) {
        StringBuilder keyBuilder = new StringBuilder();
        keyBuilder.append(prediction.getRoute()).append("-");
        String routeDirection = prediction.getRouteDirection();
        routeDirection = routeDirection.trim();
        routeDirection = routeDirection.replaceAll(" ", "");
        keyBuilder.append(routeDirection).append("-").append(prediction.getStopID());
        return keyBuilder.toString();
    }
    /**
     * Asks about storage access before a pass-up report. No submits the report at once with the
     * saved details, when they exist. Yes requests the read and write storage permissions with
     * AppConstant.REQUEST_CODE.
     */
    public void showDialogeForPermissionCheck(AppCompatActivity appCompatActivity, Prediction prediction, CardView loader, String vehicleId) {
        android.app.AlertDialog alertDialog = new android.app.AlertDialog.Builder(appCompatActivity).create();
        alertDialog.setTitle(getResources().getString(R.string.title_pass_up_form_form));
        alertDialog.setCancelable(true);
        alertDialog.setMessage(getResources().getString(R.string.permission_message_pasup));
        alertDialog.setButton(android.app.AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (!Constants.getPassUpInfo()[0].equals("no_data")) {
                    String[] array2 = {
                            Constants.getPassUpInfo()[1], Constants.getPassUpInfo()[2], Constants.getPassUpInfo()[3]
                    };
                    submitPassupForm(alertDialog, prediction, loader, vehicleId, array2, false);
                }
            }
        });
        alertDialog.setButton(android.app.AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                ActivityCompat.requestPermissions(ActivityMap.this, new String[]{
                        Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, AppConstant.REQUEST_CODE);
            }
        });
        alertDialog.show();
    }

    /**
     * AppConstant.isSubscribeOrUnSubscribe decides the call. A result of 1 registers the route and
     * stop, 0 unregisters them, and any other value sends nothing. Both calls use the same payload
     * builder.
     */
    @Override
    public void registerFavoriteVehicle(Prediction prediction) {
        int isPredictionSubscribe = AppConstant.isSubscribeOrUnSubscribe(prediction);
        if (isPredictionSubscribe == 1) {
            String routeID = prediction.getRoute();
            String stopID = prediction.getStopID();
            String encParam = AppConstant.geFavoriteRegisterAndUnregisterPayload(routeID, stopID);
            registerFavorite(encParam);
        } else if (isPredictionSubscribe == 0) {
            String routeID = prediction.getRoute();
            String stopID = prediction.getStopID();
            String encParam = AppConstant.geFavoriteRegisterAndUnregisterPayload(routeID, stopID);
            unRegisterFavorite(encParam);
        }
    }

    /**
     * First updates the local favorite list under createFavoriteKey. It then calls
     * registerFavorite or unRegisterFavorite by the same rule as registerFavoriteVehicle.
     */
    @Override
    public void onPredictionFavorite(Prediction prediction, boolean isFavorite) {
        String key = AppConstant.createFavoriteKey(prediction);
        if (isFavorite){
            favoriteManager.add(key,prediction);
        }
        else{
            favoriteManager.remove(key);
        }
        int isPredictionSubscribe = AppConstant.isSubscribeOrUnSubscribe(prediction);
        if (isPredictionSubscribe == 1) {
            String routeID = prediction.getRoute();
            String stopID = prediction.getStopID();
            String encParam = AppConstant.
                    geFavoriteRegisterAndUnregisterPayload(routeID, stopID);
            registerFavorite(encParam);

        } else if (isPredictionSubscribe == 0) {
            String routeID = prediction.getRoute();
            String stopID = prediction.getStopID();
            String encParam = AppConstant.geFavoriteRegisterAndUnregisterPayload(routeID, stopID);
            unRegisterFavorite(encParam);
        }
    }
}
