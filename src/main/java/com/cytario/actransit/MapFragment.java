/*
 * Hosts a map tab of bus stop markers and a list tab of arrival predictions, switched through
 * onListMapTabListener. A search around a point clears the map and asks the shared LocalBusStops
 * instance to parse stops with a type string. onBusStopsFetchedFromJson then draws stops within
 * Constants.DISTANCE_MILES and stores their IDs in localBusStops.ids. The search point is the
 * device fix, the camera centre, a picked place or fallback coordinates. Showing the list tab
 * starts a Timer that refreshes predictions for those IDs, and onAllCallsFinished merges the
 * results into one row per stop, route and direction. MapView lifecycle calls are forwarded from
 * the fragment's own.
 */
package com.cytario.actransit;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cytario.actransit.adapter.PredictionAdapter;
import com.cytario.actransit.dialoge.SearchByBusStopIDDialoge;
import com.cytario.actransit.listeners.IFavoriteListener;
import com.cytario.actransit.listeners.IListMapTabListener;
import com.cytario.actransit.listeners.IMultipleCallListener;
import com.cytario.actransit.listeners.INoticeApiListener;
import com.cytario.actransit.model.BusStop;
import com.cytario.actransit.model.BusStopSerializable;
import com.cytario.actransit.model.Notice;
import com.cytario.actransit.model.Prediction;
import com.cytario.actransit.model.Vehicle;
import com.cytario.actransit.utils.LocalBusStops;
import com.cytario.actransit.utils.MyLog;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.widget.Autocomplete;
import com.google.android.libraries.places.widget.AutocompleteActivity;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;
import com.google.android.material.tabs.TabLayout;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.app.Activity.RESULT_OK;
import static android.view.View.GONE;
import static android.view.View.INVISIBLE;
import static android.view.View.VISIBLE;

public class MapFragment extends BaseMapFragment implements LocalBusStops.IFetchBusStopsCallback,
        IListMapTabListener, GoogleMap.OnCameraIdleListener, View.OnClickListener, SearchByBusStopIDDialoge.ILocationOKCallback,
        OnMapReadyCallback, IFavoriteListener, IMultipleCallListener {

    /**
     * The MapView needs the fragment's onCreate, onResume, onPause, onDestroy, onSaveInstanceState
     * and onLowMemory passed on to it, as the methods below do, to draw and keep its state.
     */
    MapView mMapView;
    /**
     * Gates both report buttons in onActivityCreated. It is reset to false in onCreate, and when
     * true, onMapReady hides the tap-and-hold hint.
     */
    boolean isMarkedPlaced;
    Button reportIncident, reportItemLost;
    SupportMapFragment map;
    GoogleMap myMap;
    View mapView;
    View view;
    TextView versionName;
    ProgressBar progressBar;
    /**
     * Last device fix from the fused provider, or the fallback point after a denied permission.
     * The my-location button re-searches around this stored value.
     */
    private Location mLocation;
    private static final String TAG = MapFragment.class.getSimpleName();
    private static final String TAG2 = "LifeCycleMapFragment";
    private OnListFragmentInteractionListener mListener;
    private RelativeLayout listLayout;
    TextView noPredictionTxt;
    private LocalBusStops localBusStops;
    private List<Prediction> predictionList = new ArrayList<>();
    private RecyclerView recyclerView;
    private PredictionAdapter adapter;
    private TabLayout tabLayout;
    private LinearLayout map_frg;
    private TextView searchNearBy;
    private RelativeLayout searchTypeContainer;
    private LinearLayout searchByIDLayout, searchByLandmarkLayout;
    private LinearLayout searchByLine;
    PredictionFavoriteManager favoriteManager;
    Address address;
    private SearchByBusStopIDDialoge dialoge;
    int AUTOCOMPLETE_REQUEST_CODE = 1;
    BitmapDescriptor markerIcon = null;

    /**
     * Used by onValidPredictionReceived and onAllCallsFinished.
     */
    private boolean isSearchByStopId = false;
    /**
     * A fresh Timer is made each time the list tab starts refreshing, because a cancelled
     * java.util.Timer throws IllegalStateException when asked to schedule again.
     */
    private Timer timer = new Timer();
    /**
     * Flat list of every per-vehicle prediction received in the current refresh round.
     * onValidPredictionReceived fills it, and each round empties it before calling for
     * predictions.
     */
    private ArrayList<Prediction> updatePredictionSelected = new ArrayList<>();
    /**
     * One merged row per key, where the key is the stop ID, route and direction joined with +.
     * Each row holds a vehicle list sorted by schedule time, and the map is cleared at the start
     * of every round so old vehicles are not merged into new rows.
     */
    HashMap<String, Prediction> hashMap = new HashMap<>();
    TextView textViewTapHold;

    public MapFragment() {
    }

    //----------------------------------------------------------------------------------------------

    /**
     * Initialize the map if it's NULL.
     */
    private void initializeMap() {
        // The map field acts as the guard, so getMapAsync is requested only when no
        // SupportMapFragment has been looked up yet.
        if (map == null) {
            map = ((SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map));
            map.getMapAsync(this);
        }
    }

    //----------------------------------------------------------------------------------------------

    @Override
    public void onDetach() {
        super.onDetach();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Order matters here: the map and the favorites are set up first, initViews creates
        // localBusStops and the adapter, and checkLocationPermission runs last because its success
        // path calls calculateDistance, which uses localBusStops.
        view = inflater.inflate(R.layout.fragment_map, container, false);
        // onAttach runs before onCreateView, so mListener is already stored when a host
        // implementing the interface receives this title.
        setTitle("My Bus");
        MapsInitializer.initialize(getActivity());


        try {
            mMapView = view.findViewById(R.id.map);
            // MapView takes the saved state in onCreate before getMapAsync; onMapReady then
            // receives the GoogleMap.
            mMapView.onCreate(savedInstanceState);

            mMapView.getMapAsync(this);
        } catch (InflateException e) {
            Log.e(TAG, "Inflate exception");
        }


        //Get the favorite local data instance
        favoriteManager = PredictionFavoriteManager.getInstance();
        // The favorites singleton is given a context before it loads the saved list.
        // onPredictionFavorite later reads and changes this same instance.
        favoriteManager.setContext(getContext());
        favoriteManager.loadFavoriteList();

        //initializing all views
        initViews(view);

        //setting listeners to views
        setListeners();

        //checking and enabling location permission
        checkLocationPermission();

        return view;
    }

    //----------------------------------------------------------------------------------------------

    private void initViews(View view) {

        // Computed once here for markers placed by busStopDialogueOkListener;
        // onBusStopsFetchedFromJson gets its own icon on each call.
        markerIcon = getMarkerIcon();
        localBusStops = LocalBusStops.getInstance();
        map = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);

        versionName = view.findViewById(R.id.version_name);
        reportIncident = view.findViewById(R.id.report_incident);
        reportItemLost = view.findViewById(R.id.report_item_lost);
        progressBar = view.findViewById(R.id.progress_circular);
        textViewTapHold = view.findViewById(R.id.tap_hold_text);
        listLayout = view.findViewById(R.id.list_layout);
        noPredictionTxt = view.findViewById(R.id.no_prediction_txt);
        tabLayout = view.findViewById(R.id.tab_btn);
        map_frg = view.findViewById(R.id.map_frg);
        searchTypeContainer = view.findViewById(R.id.search_type_container);
        searchNearBy = view.findViewById(R.id.search_near_by_txt);
        searchByIDLayout = view.findViewById(R.id.search_by_id_layout);
        searchByLandmarkLayout = view.findViewById(R.id.search_by_landmark_layout);
        searchByLine = view.findViewById(R.id.search_by_line);
        searchByLine.setOnClickListener(this);

        recyclerView = view.findViewById(R.id.recycler_view);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // The adapter is given predictionList itself. Later code updates this list in place with
        // clear and addAll and then calls notifyDataSetChanged, rather than assigning a new list.
        predictionList.clear();
        adapter = new PredictionAdapter(getActivity(), predictionList);
        adapter.setiFavoriteListener(this);
        recyclerView.setAdapter(adapter);
    }

    //----------------------------------------------------------------------------------------------

    private void setListeners() {
        searchNearBy.setOnClickListener(this);
        searchByIDLayout.setOnClickListener(this);
        searchByLandmarkLayout.setOnClickListener(this);
        // Only a HomeActivity host forwards tab changes to onListMapTabListener. Under any other
        // host the list tab never starts refreshing.
        if (getActivity() instanceof HomeActivity) ((HomeActivity) getActivity()).setListMapTabListener(this);
    }

    //----------------------------------------------------------------------------------------------

    private void checkLocationPermission() {
        FusedLocationProviderClient client = LocationServices.getFusedLocationProviderClient(requireActivity());
        // When Common.checkPermission reports fine location as granted, the blue dot is enabled
        // and the last fix starts a search. Otherwise nothing happens here, and the grant or
        // denial delivered to onRequestPermissionsResult starts the search instead.
        if (Common.checkPermission(requireActivity(), new String[]{ACCESS_FINE_LOCATION}, Constants.locationRequestCode)) {
            // The map may not be ready yet at this point, so enabling the dot is skipped rather
            // than calling into a null map.
            if (getmMap() != null) {
                getmMap().setMyLocationEnabled(true);
            }

            // getLastLocation can report null when the device has no cached fix, and then no
            // search starts from this path.
            client.getLastLocation().addOnSuccessListener(requireActivity(), new OnSuccessListener<Location>() {
                @Override
                public void onSuccess(Location location) {
                    // Logic for to get the user's current location
                    if (location != null) {
                        mLocation = location;
                        // The fix may come before onMapReady has set the map. This callback runs
                        // after onMapReady, which was asked for first in onCreateView.
                        mMapView.getMapAsync(googleMap -> {
                            getmMap().animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(mLocation.getLatitude(), mLocation.getLongitude()), 15.5f));
                            calculateDistance(mLocation);
                            drawRadiusWithLocation(mLocation.getLatitude(), mLocation.getLongitude());
                        });
                    }
                }
            });
        }
    }

    //----------------------------------------------------------------------------------------------

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // myMap and the base class's map, set through setmMap, hold the same GoogleMap; the rest
        // of the fragment reads it through getmMap.
        myMap = googleMap;
        setmMap(googleMap);
        // Camera idle events trigger re-searches around the camera centre; see onCameraIdle for
        // when they are skipped.
        myMap.setOnCameraIdleListener(this);

        if (isMarkedPlaced) {
            textViewTapHold.setVisibility(GONE);
        }
        myMap.getUiSettings().setMyLocationButtonEnabled(true);
        myMap.getUiSettings().setCompassEnabled(true);


        myMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {

                // Clearing the flag means the idle that follows the default centring on the tapped
                // marker only re-arms the flag. That idle does not clear the map and its open info
                // window. Returning false keeps that default centring and info window.
                isFirstTimeCameraAnimate = false;

                return false;
            }
        });

        // Only tagged markers open stop info; the stop ID before the tag's comma, the title and
        // the position go in the busStop extra.
        myMap.setOnInfoWindowClickListener(marker -> {
            Intent intent = new Intent(getActivity(), BusStopInfoActivity.class);
            if (marker.getTag() != null) {
                BusStopSerializable busStop = new BusStopSerializable();
                // For example, a map-search tag of "1234," plus stop text and a plain tag "1234"
                // from a landmark or stop ID search both yield stop 1234 here.
                busStop.setStopId(Integer.parseInt(marker.getTag().toString().split(",")[0]));
                busStop.setName(marker.getTitle());
                busStop.setLatitude(marker.getPosition().latitude);
                busStop.setLongitude(marker.getPosition().longitude);
                intent.putExtra("busStop", busStop);
                startActivity(intent);
            }

        });

        getmMap().setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
            @Override
            public boolean onMyLocationButtonClick() {
                // Re-searches around the stored mLocation, not a new fix. Returning false lets the
                // map still run its default move to the current location.
                if (mLocation != null) {
                    calculateDistance(mLocation);
                    drawRadiusWithLocation(mLocation.getLatitude(), mLocation.getLongitude());
                }

                return false;
            }
        });
    }

    //----------------------------------------------------------------------------------------------

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            // The installed version name fills the version label through the R.string.version
            // format; a lookup failure is only printed.
            PackageInfo pInfo = requireActivity().getPackageManager().getPackageInfo(requireActivity().getPackageName(), 0);
            versionName.setText(String.format(getString(R.string.version), pInfo.versionName));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        reportIncident.setOnClickListener(v -> {
            if (isMarkedPlaced) {
                // The report screen replaces R.id.container and goes on the back stack, so Back
                // returns to this map. The four animations are enter, exit, pop-enter and
                // pop-exit, and the screen receives the address field.
                requireActivity().getSupportFragmentManager().beginTransaction()
                        .setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right).addToBackStack(null)
                        .replace(R.id.container, ReportIncidentFragment.newInstance(address)).commit();
            } else {
                Toast.makeText(requireContext(), getString(R.string.please_select_location_incident), Toast.LENGTH_SHORT).show();
            }
        });

        reportItemLost.setOnClickListener(v -> {
            if (isMarkedPlaced) {
                requireActivity().getSupportFragmentManager().beginTransaction()
                        .setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right).addToBackStack(null)
                        .replace(R.id.container, ReportItemLostFragment.newInstance(address)).commit();
            } else {
                Toast.makeText(requireContext(), getString(R.string.please_select_location_item), Toast.LENGTH_SHORT).show();
            }
        });

    }

    //----------------------------------------------------------------------------------------------

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.search_near_by_txt:

                // Searches around the current camera centre rather than the device location; the
                // "gps" provider name only labels the Location object.
                Location location = new Location("gps");
                location.setLatitude(getmMap().getCameraPosition().target.latitude);
                location.setLongitude(getmMap().getCameraPosition().target.longitude);
                calculateDistance(location);
                drawRadiusWithLocation(getmMap().getCameraPosition().target.latitude, getmMap().getCameraPosition().target.longitude);

                getmMap().animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 15.5f));

                break;
            case R.id.search_by_id_layout:

                // Type "dialogue" makes onBusStopsFetchedFromJson open the stop ID picker instead
                // of drawing markers. The singleton's type, context and callback are set before
                // every parseBusStops because another search may have left different values.
                localBusStops.setType("dialogue");
                localBusStops.setContext(getActivity());
                localBusStops.setIBusStopCallback(this);
                localBusStops.parseBusStops();

                break;

            case R.id.search_by_landmark_layout:
                // Places is initialized once with the maps key; the check avoids initializing
                // again on later taps.
                if (!Places.isInitialized()) {
                    Places.initialize(getActivity(), AppConstant.getMapKey(), Locale.US);
                }

                List<Place.Field> fields = Arrays.asList(Place.Field.ID, Place.Field.NAME,
                        Place.Field.LAT_LNG);
                // Autocomplete suggestions are restricted to the rectangle between these two fixed
                // corners and to the US. Only ID, name and coordinates come back.
                RectangularBounds bounds = RectangularBounds.newInstance(
                        new LatLng(37.450165, -122.311553),
                        new LatLng(37.913937, -121.533305));

                Intent autocompleteIntent = new Autocomplete.IntentBuilder(AutocompleteActivityMode.FULLSCREEN, fields)// location restrictions
                        .setLocationRestriction(bounds)
                        .setCountry("US")
                        .build(getContext());
                startActivityForResult(autocompleteIntent, AUTOCOMPLETE_REQUEST_CODE);


                break;
            case R.id.search_by_line:
                // The line search result comes back through onActivityResult under
                // Constants.SEARCH_BY_LINE_CODE.
                startActivityForResult(new Intent(getActivity(), SearchByLineActivity.class), Constants.SEARCH_BY_LINE_CODE);
                break;
        }
    }

    //----------------------------------------------------------------------------------------------

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only a host implementing OnListFragmentInteractionListener gets the title.
        if (context instanceof OnListFragmentInteractionListener) {
            mListener = (OnListFragmentInteractionListener) context;
        }
    }

    //----------------------------------------------------------------------------------------------

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A successful result is read as an autocomplete Place. If it has coordinates, a
        // "landmark" search runs around them, while RESULT_ERROR only logs the status message.
        if (resultCode == RESULT_OK) {
            Place place = Autocomplete.getPlaceFromIntent(data);
            Log.i(TAG, "Place: " + place.getName() + ", " + place.getId());

            Log.i(TAG, "Lat long: " + place.getLatLng());


            // Clearing the flag keeps the idle after the landmark camera animation from running a
            // camera-centre search, which would clear the landmark markers.
            isFirstTimeCameraAnimate = false;

            if (place.getLatLng() != null) {
                // Old markers and shapes are removed first; the "landmark" branch of
                // onBusStopsFetchedFromJson then adds the new ones and the radius circle.
                getmMap().clear();
                localBusStops.setContext(getContext());
                localBusStops.setIBusStopCallback(this);
                localBusStops.setmLocation(getLocation(place.getLatLng().latitude, place.getLatLng().longitude));
                localBusStops.setType("landmark");
                localBusStops.parseBusStops();
            }
        } else if (resultCode == AutocompleteActivity.RESULT_ERROR) {
            Status status = Autocomplete.getStatusFromIntent(data);
            Log.i(TAG, status.getStatusMessage());
        }
    }

    //----------------------------------------------------------------------------------------------

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops any refresh task still scheduled; cancelling a Timer that was already cancelled by
        // onStop or the map tab has no further effect.
        timer.cancel();
    }

    //----------------------------------------------------------------------------------------------

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        if (isAdded()) {
        }
    }

    //----------------------------------------------------------------------------------------------

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Every new fragment instance starts with no marked location, so both report buttons show
        // their toast until the flag is set.
        isMarkedPlaced = false;
    }

    //----------------------------------------------------------------------------------------------

    private void setTitle(String title) {
        // Does nothing when the host did not implement OnListFragmentInteractionListener.
        if (mListener != null) {
            mListener.onListFragmentInteraction(title);

        }
    }

    //----------------------------------------------------------------------------------------------

    private void calculateDistance(Location location) {
        // Each call clears all markers and shapes, then runs a "map" search. Callers draw the
        // radius circle after this call so the clear cannot erase it. The singleton's type and
        // location are overwritten, so the most recent caller decides how the next fetch callback
        // is handled.
        getmMap().clear();
        localBusStops.setContext(getContext());
        localBusStops.setIBusStopCallback(this);
        localBusStops.setType("map");
        localBusStops.setmLocation(location);
        localBusStops.parseBusStops();
    }


    //----------------------------------------------------------------------------------------------

    /**
     * Get the Address from the latitude-longitude.
     *
     * @param latLng The latitude-longitude
     */
    public void getAddressFromLatLng(LatLng latLng, final JsonHttpResponseHandler textHttpResponseHandler) {

        // For example, latitude 37.5 and longitude -122.2 replace LATLNG with "37.5, -122.2", and
        // API_KEY becomes the maps key. The request runs asynchronously and the caller's handler
        // receives the JSON.
        String url = Constants.geoCodingForAddressAPI.replace("LATLNG", Double.toString(latLng.latitude) + ", " + Double.toString(latLng.longitude)).replace("API_KEY", AppConstant.getMapKey());
        AsyncHttpClient client = new AsyncHttpClient();
        client.get(url, textHttpResponseHandler);
    }

    //----------------------------------------------------------------------------------------------

    @Override
    public void onValidPredictionReceived(Prediction prediction) {

        // Called for each successful prediction response in a round, appending its per-vehicle
        // predictions. Merging waits until onAllCallsFinished.
        updatePredictionSelected.addAll(prediction.getList());
    }

    @Override
    public void onErrorPredictionReceived(Prediction prediction) {
    }

    @Override
    public void onVehicleStatusFinished() {
    }

    @Override
    public void onAllCallsFinished(Prediction prediction) {

        // The first prediction with a given key becomes the row itself, holding a one-vehicle
        // list. Each later prediction with the same key adds a Vehicle built from its fields. For
        // example, two arrivals for the same stop, route and direction give one row with two
        // vehicles in schedule-time order.
        if (updatePredictionSelected.size() >= 1) {
            for (int i = 0; i < updatePredictionSelected.size(); i++) {
                Prediction predictionSelected = updatePredictionSelected.get(i);

                if (hashMap.containsKey(predictionSelected.getStopID() + predictionSelected.getRoute() + predictionSelected.getRouteDirection())) {
                    Prediction p = hashMap.get(predictionSelected.getStopID() + predictionSelected.getRoute() + predictionSelected.getRouteDirection());
                    List<Vehicle> vehicles = new ArrayList<>();
                    List<Vehicle> temp = p.getVehicles();
                    vehicles.addAll(temp);
                    // The existing vehicles are copied before the row's list is cleared, so they
                    // survive in the new list that replaces it.
                    p.getVehicles().clear();

                    Vehicle v = new Vehicle();
                    v.setVehicleID(predictionSelected.getVehicleID());
                    v.setPredictionTime(predictionSelected.getPredictionTime());
                    v.setRoute(predictionSelected.getRoute());
                    v.setScheduleTime(predictionSelected.getScheduleTime());
                    v.setStopId(predictionSelected.getStopID());
                    v.setType(predictionSelected.getType());
                    v.setDyn(predictionSelected.getDny());
                    v.setDly(predictionSelected.isDly());
                    v.setPrdctdn(predictionSelected.getPrdctdn());

                    vehicles.add(v);

                    // The copied list with the new vehicle is sorted by schedule time and replaces
                    // the row's vehicle list.
                    Constants.sortVehiclesByScheduleTime((ArrayList<Vehicle>) vehicles, false);
                    p.setVehicles(vehicles);

                    hashMap.put(predictionSelected.getStopID() + predictionSelected.getRoute() + predictionSelected.getRouteDirection(), p);

                } else {
                    List<Vehicle> vehicles = new ArrayList<>();
                    Vehicle v = new Vehicle();
                    v.setVehicleID(predictionSelected.getVehicleID());
                    v.setPredictionTime(predictionSelected.getPredictionTime());
                    v.setRoute(predictionSelected.getRoute());
                    v.setScheduleTime(predictionSelected.getScheduleTime());
                    v.setStopId(predictionSelected.getStopID());
                    v.setType(predictionSelected.getType());
                    v.setDyn(predictionSelected.getDny());
                    v.setDly(predictionSelected.isDly());
                    v.setPrdctdn(predictionSelected.getPrdctdn());
                    vehicles.add(v);
                    predictionSelected.setVehicles(vehicles);

                    hashMap.put(predictionSelected.getStopID() + predictionSelected.getRoute() + predictionSelected.getRouteDirection(), predictionSelected);
                }
            }
        }

        // HashMap order is arbitrary, so the sort by route is what fixes the row order before the
        // displayed list is refilled in place.
        if (hashMap.size() >= 1) {
            List<Prediction> list = new ArrayList<>();

            for (Map.Entry<String, Prediction> entry : hashMap.entrySet()) {
                list.add(entry.getValue());
            }

            predictionList.clear();
            Constants.sortPredictionsByRoute((ArrayList<Prediction>) list, true);
            predictionList.addAll(list);

            hideLoader();
            adapter.notifyDataSetChanged();
        }

        // A round with no predictions shows the no-prediction text. isBsy is cleared at the end in
        // every case, which lets onListMapTabListener schedule refreshing again.
        if (updatePredictionSelected.size() == 0) {
            hideLoader();
            noPredictionTxt.setVisibility(VISIBLE);
        }
        isBsy = false;
    }

    private void setNoticeData(HashMap<String, Prediction> hashMap) {

        // The counter sits in a one-element array so the anonymous listeners can decrement it. The
        // list is rebuilt only when the count reaches zero, which needs every notice call to
        // succeed, since onFailedResult only logs. An empty map makes no call and changes nothing.
        final int[] count = {hashMap.size()};

        final List<Prediction> actualPrediction = new ArrayList<>();
        for (Map.Entry<String, Prediction> entry : hashMap.entrySet()) {

            Prediction prediction = entry.getValue();

            NoticeAPIHelper noticeAPIHelper = new NoticeAPIHelper(getActivity(), prediction.getRoute(), "", prediction.getStopID());

            noticeAPIHelper.setListener(new INoticeApiListener() {
                @Override
                public void onSuccessResult(List<Notice> noticeList) {
                    // A null notice list gives the prediction an empty list. A non-null empty list
                    // leaves its existing notices unchanged.
                    if (noticeList != null) {
                        if (noticeList.size() > 0) {
                            prediction.setNotices(noticeList);
                        }
                    } else {
                        ArrayList<Notice> list = new ArrayList<>();
                        prediction.setNotices(list);
                    }

                    actualPrediction.add(prediction);
                    count[0]--;
                    if (count[0] == 0) {
                        predictionList.clear();
                        Constants.sortPredictionsByRoute((ArrayList<Prediction>) actualPrediction, true);
                        predictionList.addAll(actualPrediction);

                        hideLoader();
                        adapter.notifyDataSetChanged();
                    }
                }

                @Override
                public void onFailedResult(String errorMessage) {
                    Log.e("onFailedResult", errorMessage);
                }
            });
            noticeAPIHelper.callNoticeApi();
        }

    }

    //----------------------------------------------------------------------------------------------

    @Override
    public void busStopDialogueOkListener(List<BusStop> list) {
        // Only the first chosen stop is used. The map and localBusStops.ids are reduced to that
        // stop, so the list tab predicts only for it, and an empty list just dismisses the dialog.
        if (list.size() > 0) {

            dialoge.setOnDismissListener(dialog -> {
                localBusStops.resetData();
            });

            getmMap().clear();
            localBusStops.ids.clear();
            localBusStops.ids.add(String.valueOf(list.get(0).getStopId()));
            String title = list.get(0).getName();
            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.position(list.get(0).getLatlong());
            markerOptions.title(title + " : " + list.get(0).getName());
            markerOptions.icon(markerIcon);
            // The tag is the bare stop ID, which the info-window listener parses directly.
            getmMap().addMarker(markerOptions).setTag(list.get(0).getStopId() + "");
            getmMap().animateCamera(CameraUpdateFactory.newLatLngZoom(list.get(0).getLatlong(), 15.5f));

            isSearchByStopId = true;
        }
        // With a non-empty list, this dismissal runs localBusStops.resetData through the listener
        // set above.
        dialoge.dismiss();
    }

    @Override
    public void busStopDialogueCancelListener() {

    }

    //----------------------------------------------------------------------------------------------

    @Override
    public void hideLoader() {
    }


    //----------------------------------------------------------------------------------------------

    @Override
    public void onListMapTabListener(int position) {
        // Tab changes take effect after 400 ms. Position 0 shows the list and starts refreshing
        // for the IDs from the last search. Position 1 cancels refreshing and shows the map and
        // search controls.
        new Handler().postDelayed(() -> {
            if (position == 0) {
                localBusStops.setType("default");
                listLayout.setVisibility(VISIBLE);
                searchNearBy.setVisibility(GONE);
                mMapView.setVisibility(INVISIBLE);
                searchTypeContainer.setVisibility(GONE);

                // Routes prediction results to onValidPredictionReceived and onAllCallsFinished
                // before any round calls callPredictionApi.
                setMultipleCallListener(this);


                if (localBusStops.getids().size() > 0) {
                    if (timer != null) {
                        // A new Timer replaces the old one, which may already have been cancelled
                        // by the map tab or onStop.
                        timer = new Timer();

                        // No schedule starts while a round is still busy; onAllCallsFinished
                        // clears isBsy when the round ends.
                        if (!isBsy) {

                            // The repeating task runs a prediction round on the main thread. It
                            // runs at once and then every Constants.REFRESH_INTERVAL.
                            timer.scheduleAtFixedRate(new TimerTask() {

                                @Override
                                public void run() {
                                    MyLog.e(TAG, "scheduleAtFixedRate");
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            progressBar.setVisibility(VISIBLE);
                                            noPredictionTxt.setVisibility(GONE);
                                            // Each round starts from empty collections so earlier
                                            // rounds' predictions are not merged into the new
                                            // rows. Without a connection it only shows a toast and
                                            // hides the spinner.
                                            hashMap.clear();
                                            predictionList.clear();
                                            updatePredictionSelected.clear();
                                            adapter.notifyDataSetChanged();

                                            if (!Common.isInternetConnectionAvailable(getActivity())) {
                                                Toast.makeText(getActivity(), getResources().getString(R.string.internet_error), Toast.LENGTH_SHORT).show();
                                                progressBar.setVisibility(GONE);
                                            } else {
                                                callPredictionApi();
                                            }
                                        }
                                    });
                                }
                            }, 0, Constants.REFRESH_INTERVAL);
                        }
                    }
                } else {
                    // With no searched stops there is nothing to predict, so the list is emptied
                    // and the no-prediction text is shown.
                    predictionList.clear();
                    adapter.notifyDataSetChanged();
                    noPredictionTxt.setVisibility(VISIBLE);
                }


            } else if (position == 1) {
                // Refreshing stops while the map is visible; switching back to the list creates a
                // fresh Timer.
                timer.cancel();
                listLayout.setVisibility(GONE);
                searchNearBy.setVisibility(VISIBLE);
                mMapView.setVisibility(VISIBLE);
                searchTypeContainer.setVisibility(VISIBLE);
            }
        }, 400);

    }

    //----------------------------------------------------------------------------------------------

    @Override
    public void onBusStopsFetchedFromJson(List<BusStop> busStopsList, String type, Location myLocation) {
        // The type set before parseBusStops picks the branch. "map" draws nearby stops, "landmark"
        // moves the camera first, "dialogue" opens the stop ID picker, and any other type, such as
        // the list tab's "default", is only logged.
        BitmapDescriptor icon = getMarkerIcon();
        switch (type) {
            case "map":
                // ids is rebuilt from scratch, and only stops within Constants.DISTANCE_MILES of
                // the search point become markers and prediction IDs.
                localBusStops.ids.clear();
                for (BusStop busStop : busStopsList) {
                    if (distanceInMiles(myLocation, busStop.getLocation()) <= Constants.DISTANCE_MILES) {
                        localBusStops.ids.add(String.valueOf(busStop.getStopId()));
                        MarkerOptions markerOptions = new MarkerOptions()
                                .position(busStop.getLatlong())
                                .title(busStop.getName())
                                .icon(icon);
                        // Map-search markers are tagged with the stop ID, a comma and the stop's
                        // text form.
                        getmMap().addMarker(markerOptions).setTag(String.valueOf(busStop.getStopId()) + "," + busStop);
                    }
                }
                break;
            case "landmark":

                // Centres on the picked place at zoom 15, slightly wider than the 15.5 used by the
                // other searches.
                CameraUpdate updte = CameraUpdateFactory.newLatLngZoom(
                        new LatLng(myLocation.getLatitude(), myLocation.getLongitude()), 15.0f);
                getmMap().animateCamera(updte);

                // Markers and the radius are added 200 ms later, after the camera move has
                // started; onActivityResult already cleared the map.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        localBusStops.ids.clear();
                        for (BusStop busStop : busStopsList) {
                            if (distanceInMiles(myLocation, busStop.getLocation()) <= Constants.DISTANCE_MILES) {
                                localBusStops.ids.add(String.valueOf(busStop.getStopId()));
                                MarkerOptions markerOptions = new MarkerOptions()
                                        .position(busStop.getLatlong())
                                        .title(busStop.getName())
                                        .icon(icon);
                                getmMap().addMarker(markerOptions).setTag(busStop.getStopId() + "");
                            }
                        }
                        drawRadiusWithLocation(myLocation.getLatitude(), myLocation.getLongitude());
                    }
                }, 200);

                break;
            case "dialogue":
                // The dialog receives every parsed stop and reports a choice to
                // busStopDialogueOkListener. setCancelable(false) stops Back or an outside tap
                // from closing it.
                dialoge = new SearchByBusStopIDDialoge(getActivity(), busStopsList);
                dialoge.setCallback(MapFragment.this);
                dialoge.setCancelable(false);

                dialoge.show();

                break;
            default:
                Log.e("default", "default");

        }
        progressBar.setVisibility(GONE);
        // Both the fragment's spinner and, in HomeActivity, the activity's spinner are hidden once
        // any fetch type finishes.
        if (getActivity() instanceof HomeActivity) HomeActivity.progress_circular.setVisibility(GONE);

    }

    @Override
    public void onBeforeFetching() {
        // Shown before each fetch; onBusStopsFetchedFromJson hides it when any type finishes.
        progressBar.setVisibility(VISIBLE);
    }

    //----------------------------------------------------------------------------------------------

    public void onResume() {
        super.onResume();
        mMapView.onResume();

        if (timer == null) {
            timer = new Timer();
        }

        // Each lifecycle callback here copies getUserVisibleHint into the shared
        // Constants.isVisibleToUser flag, so code reading that flag sees this fragment's latest
        // visibility.
        Constants.isVisibleToUser = getUserVisibleHint();
        Log.e(TAG2, "onResume: called" + Constants.isVisibleToUser);

    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        Constants.isVisibleToUser = getUserVisibleHint();
        Log.e(TAG2, "onHiddenChanged: called:" + hidden);

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the MapView together with the fragment's view, matching the onCreate call made
        // in onCreateView.
        mMapView.onDestroy();
        Constants.isVisibleToUser = getUserVisibleHint();
        Log.e(TAG2, "onDestroyView: called" + Constants.isVisibleToUser);
    }

    //----------------------------------------------------------------------------------------------

    @Override
    public void onPredictionFavorite(Prediction prediction, boolean isFavorite) {
        // A prediction already in favorites is marked false and removed. Otherwise it is marked as
        // a favorite, added to the favorites and saved.
        String key = AppConstant.createFavoriteKey(prediction);
        if (favoriteManager.getFavPredictions().containsKey(key)) {
            prediction.setFavorite(false);
            favoriteManager.remove(key);
        } else {
            prediction.setFavorite(true);
            favoriteManager.add(key, prediction);
        }
    }

    //----------------------------------------------------------------------------------------------

    public void onPause() {
        super.onPause();
        mMapView.onPause();

        Constants.isVisibleToUser = getUserVisibleHint();
        Log.e(TAG2, "onPause: called" + Constants.isVisibleToUser);
    }

    public void onStop() {
        super.onStop();
        mMapView.onPause();

        // Refreshing stops when the fragment is no longer visible; showing the list tab again
        // schedules a new Timer.
        timer.cancel();

        Constants.isVisibleToUser = getUserVisibleHint();
        Log.e(TAG2, "onStop: called" + Constants.isVisibleToUser);
    }

    //----------------------------------------------------------------------------------------------

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The map's state is stored in the same bundle that onCreateView later passes to
        // mMapView.onCreate.
        mMapView.onSaveInstanceState(outState);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mMapView.onLowMemory();
    }

    //----------------------------------------------------------------------------------------------

    private boolean isFirstTimeCameraAnimate = false;

    //----------------------------------------------------------------------------------------------

    @Override
    public void onCameraIdle() {
        // A camera idle re-searches only when the flag is set. The first idle after the map
        // starts, and the first after a marker tap or place pick, only set the flag, so those
        // moves don't clear fresh markers. Every later idle searches around the camera centre.
        if (isFirstTimeCameraAnimate) {
            LatLng center = getmMap().getCameraPosition().target;
            Location cameraLoc = new Location("gps");
            cameraLoc.setLatitude(center.latitude);
            cameraLoc.setLongitude(center.longitude);

            getActivity().runOnUiThread(() ->
            {
                calculateDistance(cameraLoc);
                drawRadiusWithLocation(cameraLoc.getLatitude(), cameraLoc.getLongitude());
            });

        } else {
            isFirstTimeCameraAnimate = true;
        }
    }

    //----------------------------------------------------------------------------------------------

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result, which means the request was interrupted, is handled like a denial. The
        // fixed fallback coordinates are then used so the map still shows stops.
        if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            mLocation = getLocation(37.769586, -122.245098);
            getmMap().animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(mLocation.getLatitude(), mLocation.getLongitude()), 15.5f));
            calculateDistance(mLocation);
            drawRadiusWithLocation(mLocation.getLatitude(), mLocation.getLongitude());
        } else {
            FusedLocationProviderClient client = LocationServices.getFusedLocationProviderClient(requireActivity());
            // With the permission granted, the blue dot is enabled and the last known fix, when
            // not null, starts a search around it.
            getmMap().setMyLocationEnabled(true);
            client.getLastLocation().addOnSuccessListener(requireActivity(), new OnSuccessListener<Location>() {
                @Override
                public void onSuccess(Location location) {
                    // Logic for to get the user's current location
                    if (location != null) {
                        mLocation = location;
                        getmMap().animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(mLocation.getLatitude(), mLocation.getLongitude()), 15.5f));
                        calculateDistance(mLocation);
                        drawRadiusWithLocation(mLocation.getLatitude(), mLocation.getLongitude());
                    }
                }
            });
        }
    }

    /**
     * Host activities implement this to receive the screen title; onAttach stores the host and
     * setTitle passes "My Bus".
     */
    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(String title);
    }

}
