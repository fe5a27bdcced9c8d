/*
 * Shows a map centered on the device's last known position, marks bus stops within
 * Constants.DISTANCE_MILES, and offers two searches: one by stop ID through a dialog and one by
 * landmark through the Places autocomplete screen. Bus stop lists reach onBusStopsFetchedFromJson
 * with a type string that decides whether they become markers or fill the search dialog. The
 * map-ready callback stores the map and the location in fields that the marker code later reads,
 * so markers depend on the map being ready and a location having arrived. The host activity must
 * implement OnListFragmentInteractionListener, which receives the screen title.
 */
package com.cytario.actransit;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.cytario.actransit.dialoge.SearchByBusStopIDDialoge;
import com.cytario.actransit.model.BusStop;
import com.cytario.actransit.utils.LocalBusStops;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.api.model.TypeFilter;
import com.google.android.libraries.places.widget.Autocomplete;
import com.google.android.libraries.places.widget.AutocompleteActivity;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Serves as the click handler for both search rows, the receiver of bus stop lists, and the
 * callback target of the stop ID dialog.
 */
public class ExploreFragment extends BaseMapFragment implements View.OnClickListener, LocalBusStops.IFetchBusStopsCallback, SearchByBusStopIDDialoge.ILocationOKCallback {
    private static final String TAG = "ExploreFragment";
    SupportMapFragment map;
    /**
     * Request code passed when starting the autocomplete screen.
     */
    int AUTOCOMPLETE_REQUEST_CODE = 1;
    private LinearLayout searchByIDLayout;
    private LinearLayout searchByLandmarkLayout;
    private OnListFragmentInteractionListener mListener;
    private SearchByBusStopIDDialoge dialoge;
    /**
     * Last known device location, set in the map-ready callback and read by the distance checks.
     * It stays null until a non-null location has been delivered.
     */
    private Location mLocation;
    private LocalBusStops localBusStops;

    public ExploreFragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_explore, container, false);
        // The map is a child fragment declared in this layout, so it is looked up through the
        // child fragment manager rather than the activity's.
        map = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        searchByIDLayout = view.findViewById(R.id.search_by_id_layout);
        searchByIDLayout.setOnClickListener(this);
        searchByLandmarkLayout = view.findViewById(R.id.search_by_landmark_layout);
        searchByLandmarkLayout.setOnClickListener(this);
        localBusStops = LocalBusStops.getInstance();
        localBusStops.setContext(getActivity());
        // Registering this fragment as the callback is what routes stop lists into
        // onBusStopsFetchedFromJson below.
        localBusStops.setIBusStopCallback(this);
        localBusStops.setType("near_by_stops");
        // setTitle reaches the host only through mListener, which onAttach has already set because
        // attach precedes view creation.
        setTitle("Explore");
        return view;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // getMapAsync delivers the map later. Everything that needs the map, including the
        // location lookup, runs inside this callback.
        map.getMapAsync(googleMap -> {
            setmMap(googleMap);
            googleMap.getUiSettings().setMyLocationButtonEnabled(true);

            // move the my-location button to the bottom right
            if (map.getView() != null &&
                    map.getView().findViewById(Integer.parseInt("1")) != null) {
                // Takes the parent of the view with id 1 and finds the view with id 2 inside it.
                // It then clears that view's top alignment, sets bottom alignment, and gives it
                // 30-pixel right and bottom margins.
                View locationButton = ((View) map.getView().findViewById(Integer.parseInt("1")).getParent()).findViewById(Integer.parseInt("2"));
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) locationButton.getLayoutParams();
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                layoutParams.setMargins(0, 0, 30, 30);
            }

            FusedLocationProviderClient mFusedLocationClient = LocationServices.getFusedLocationProviderClient(requireActivity());

            String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION};
            // The my-location layer and the last-location request run only when
            // Common.checkPermission returns true for fine location with locationRequestCode.
            if (Common.checkPermission(requireActivity(), permissions, Constants.locationRequestCode)) {
                googleMap.setMyLocationEnabled(true);
                mFusedLocationClient.getLastLocation()
                        .addOnSuccessListener(requireActivity(), location -> {
                            // getLastLocation can succeed with a null location. That case is
                            // skipped, which leaves mLocation and the map unchanged.
                            if (location != null) {
                                mLocation = location;
                                // Centers on the location at zoom 16 and draws a circle of
                                // Constants.RADIUS_METERS. That radius is the same distance as the
                                // mile limit used when placing stop markers.
                                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 16));
                                googleMap.addCircle(new CircleOptions()
                                        .center(new LatLng(location.getLatitude(), location.getLongitude()))
                                        .radius(Constants.RADIUS_METERS)
                                        .strokeColor(ContextCompat.getColor(getActivity(), R.color.colorAccent))
                                        .fillColor(ContextCompat.getColor(getActivity(), R.color.lighter_gray_50)));
                                // Resets the type to 'near_by_stops' once a location is known,
                                // since a stop ID search may have switched it to 'dialogue'.
                                localBusStops.setType("near_by_stops");
                            }
                        });
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.search_by_id_layout:
                // Only switches the type to 'dialogue'. The stop ID dialog itself is created when
                // a list with that type reaches onBusStopsFetchedFromJson.
                localBusStops.setType("dialogue");
                break;

            case R.id.search_by_landmark_layout:
                // Places must be initialized before an autocomplete intent is built. The check
                // avoids initializing again on every tap.
                if (!Places.isInitialized()) {
                    Places.initialize(getActivity(), AppConstant.getMapKey(), Locale.US);
                }
                List<Place.Field> fields = Arrays.asList(Place.Field.ID, Place.Field.NAME, Place.Field.LAT_LNG);
                // Restricts results to the rectangle between these two corners and to US
                // establishments. Only the ID, name and coordinates are requested for each place.
                RectangularBounds bounds = RectangularBounds.newInstance(
                        new LatLng(37.450165, -122.311553),
                        new LatLng(37.913937, -121.533305));
                // Start the autocomplete intent.
                Intent intent = new Autocomplete.IntentBuilder(
                        AutocompleteActivityMode.FULLSCREEN, fields).setLocationRestriction(bounds).setCountry("US")
                        .setTypeFilter(TypeFilter.ESTABLISHMENT)
                        .build(getContext());
                // The chosen place or error comes back through onActivityResult.
                startActivityForResult(intent, AUTOCOMPLETE_REQUEST_CODE);
                break;
            default:
                break;
        }

    }

    private void setTitle(String title) {
        // Does nothing when no listener is attached, for example after onDetach.
        if (mListener != null) {
            mListener.onListFragmentInteraction(title);
        }
    }
    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the detached fragment keeps no reference to its former activity.
        mListener = null;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // A host without the listener fails immediately on attach, instead of silently losing
        // title updates.
        if (context instanceof OnListFragmentInteractionListener) {
            mListener = (OnListFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }


    @Override
    public void onBusStopsFetchedFromJson(List<BusStop> busStops, String type, Location location) {
        Log.e("onBusStopsFromJson", type);
        // The type picks the handling: 'dialogue' opens the stop ID dialog with the full list,
        // 'near_by_stops' draws markers, and any other value is only logged.
        switch (type) {
            case "dialogue":
                dialoge = new SearchByBusStopIDDialoge(getActivity(), busStops);
                dialoge.setCallback(this);
                dialoge.setCancelable(false);
                dialoge.show();

                break;

            case "near_by_stops":
                // Records whether any stop passed the distance check. With none, the alert quotes
                // the limit, e.g. 'within 0.25 miles radius' at the default DISTANCE_MILES.
                boolean found = false;
                // One icon descriptor is built once and reused for every marker.
                BitmapDescriptor markerIcon = getMarkerIcon();
                for (BusStop stop : busStops) {
                    // A stop 0.2 miles from mLocation gets a marker, and one 0.3 miles away does
                    // not, while DISTANCE_MILES is 0.25.
                    if (distanceInMiles(mLocation, stop.getLocation()) <= Constants.DISTANCE_MILES) {
                        Log.e("distanceInMiles", stop.getName() + ":\t" + String.valueOf(distanceInMiles(mLocation, stop.getLocation())));
                        MarkerOptions markerOptions = new MarkerOptions().position(stop.getLatlong())
                                .title(stop.getName())
                                .icon(markerIcon);
                        getmMap().addMarker(markerOptions);
                        found = true;
                    }
                }

                if (!found) {
                    okDialogue("Alert", "No bus stops available within " + Constants.DISTANCE_MILES + " miles radius");
                }
                break;

            default:
                Log.e("default", "default");
        }
    }

    @Override
    public void hideLoader() {

    }

    @Override
    public void onBeforeFetching() {

    }

    @Override
    public void busStopDialogueOkListener(List<BusStop> busStops) {
        // An empty list leaves the map untouched. Otherwise clear() removes every existing marker
        // and the radius circle before the matching stops are drawn.
        if (busStops.size() > 0) {
            getmMap().clear();
            BitmapDescriptor markerIcon = getMarkerIcon();
            for (BusStop stop : busStops) {
                Log.e("#stop", String.valueOf(stop.getStopId()));
                // Same distance filter as the nearby case, so a chosen stop farther than
                // DISTANCE_MILES from mLocation is not drawn.
                if (distanceInMiles(mLocation, stop.getLocation()) <= Constants.DISTANCE_MILES) {
                    Log.e("distanceInMiles", stop.getName() + ":\t" + String.valueOf(distanceInMiles(mLocation, stop.getLocation())));
                    MarkerOptions markerOptions = new MarkerOptions().position(stop.getLatlong())
                            .title(stop.getName())
                            .icon(markerIcon);
                    getmMap().addMarker(markerOptions);
                }
            }
        }
        // The dialog is dismissed whether or not any stops were returned.
        dialoge.dismiss();
    }

    @Override
    public void busStopDialogueCancelListener() {

    }

    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // An OK result is read as an autocomplete place. Its name, ID and coordinates are only
        // logged, so the map does not change.
        if (resultCode == Activity.RESULT_OK) {
            Place place = Autocomplete.getPlaceFromIntent(data);
            Log.i(TAG, "Place: " + place.getName() + ", " + place.getId());
            Log.i(TAG, "Lat long: " + place.getLatLng());
        } else if (resultCode == AutocompleteActivity.RESULT_ERROR) {
            Status status = Autocomplete.getStatusFromIntent(data);
            Log.i(TAG, status.getStatusMessage());
        }
    }

    /**
     * Implemented by the host activity, which receives the title this fragment wants shown.
     */
    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(String str);
    }
}
