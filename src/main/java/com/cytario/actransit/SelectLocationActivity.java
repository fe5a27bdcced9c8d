/*
 * Lets the user pick a place on a map and returns it to the caller as a reverse-geocoded Address.
 * When the map is ready, it checks location permission and centres either on the last known
 * position or, after a denial, on fixed coordinates. It also moves the my-location button to the
 * bottom right. A long press clears the map, shows a progress card and sends the position to a
 * geocoding URL. The first result is parsed into the address field and shown as a marker. The done
 * button, the toolbar's done text and a tap on the marker's info window all end the screen through
 * closeActivity, which returns whatever address holds at that moment.
 */
package com.cytario.actransit;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.cytario.actransit.utils.HttpErrorHandler;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectLocationActivity extends AppCompatActivity {

    /**
     * Replaced after each successful geocode and null before the first one; closeActivity returns
     * it as it stands.
     */
    public Address address;
    GoogleMap googleMap;
    /**
     * Set to the fallback position when permission is denied, and then read to aim the camera.
     */
    Location mLocation;
    private TextView actionTitle;
    private LinearLayout ac_tab_container;
    private Button doneBtn;
    private TextView done_btn_form_location_selection;
    private SupportMapFragment map;
    /**
     * Shown from a long press until the request finishes, or until the offline check skips the
     * request.
     */
    CardView progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_location);

        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));

        Toolbar toolbar = findViewById(R.id.toolbar);
        actionTitle = findViewById(R.id.title_txt);

        setSupportActionBar(toolbar);

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayShowTitleEnabled(false);
            ab.setDisplayShowHomeEnabled(false);
        }

        actionTitle.setText("Select Location");

        ac_tab_container = findViewById(R.id.ac_tab_container);
        done_btn_form_location_selection  = findViewById(R.id.done_btn_form_location_selection);
        ac_tab_container.setVisibility(View.GONE);
        done_btn_form_location_selection.setVisibility(View.VISIBLE);


        done_btn_form_location_selection.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                closeActivity();
            }
        });
        map = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        progressBar = findViewById(R.id.progress_circular);
        doneBtn = findViewById(R.id.done_btn);
        // Map setup waits for this callback. googleMap is null until it runs.
        map.getMapAsync(mGoogleMap -> {
            googleMap = mGoogleMap;
            // Runs after googleMap is assigned, so the my-location layer can be enabled on it.
            checkLocationPermission(SelectLocationActivity.this);
            mGoogleMap.getUiSettings().setMyLocationButtonEnabled(true);
            // The lookup runs inside the map fragment's own view tree; if the view by this id is
            // not found, repositioning is skipped and the button keeps its default place.
            if (map.getView() != null && map.getView().findViewById(Integer.parseInt("1")) != null) {
                // Get the button view
                View locationButton = ((View) map.getView().findViewById(Integer.parseInt("1")).getParent()).findViewById(Integer.parseInt("2"));
                // and next place it, on bottom right (as Google Maps app)
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) locationButton.getLayoutParams();
                // position on right bottom
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
                // ALIGN_PARENT_TOP is removed first (rule value 0) because a RelativeLayout child
                // aligned to both the top and bottom parent edges is stretched between them.
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                // setMargins takes pixels, so the button sits 30 px in from the right and 30 px up
                // from the bottom.
                layoutParams.setMargins(0, 0, 30, 30);
            }
            mGoogleMap.setOnMapLongClickListener(latLng -> {
                // Clears the previous marker before the request is sent. If the lookup then fails,
                // the map stays empty while address keeps its earlier value.
                mGoogleMap.clear();
                progressBar.setVisibility(View.VISIBLE);
                getAddressFromLatLng(latLng, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);

                        try {
                            // Only the first result is used. An empty results array throws
                            // JSONException, which the catch below turns into the connection error
                            // toast.
                            String formattedAddress = response.getJSONArray("results").getJSONObject(0).getString("formatted_address");
                            JSONArray mainObject = response.getJSONArray("results").getJSONObject(0).getJSONArray("address_components");
                            Log.d("ResponseAddress", mainObject.toString());
                            String streetNumber = "";
                            String streeName = "";
                            String city = "";
                            String state = "";
                            String zipCode = "";
                            for (int i = 0; i < mainObject.length(); i++) {
                                // Each component is classified by the first entry of its types
                                // array only; for example, a component typed
                                // ["locality","political"] fills city.
                                String type = mainObject.getJSONObject(i).getJSONArray("types").getString(0);
                                switch (type) {
                                    case "street_number":
                                        streetNumber = mainObject.getJSONObject(i).getString("long_name");
                                        break;
                                    case "route":
                                        streeName = mainObject.getJSONObject(i).getString("long_name");
                                        break;
                                    case "locality":
                                        city = mainObject.getJSONObject(i).getString("long_name");
                                        break;
                                    case "administrative_area_level_1":
                                        // The state takes short_name, while every other field
                                        // takes long_name.
                                        state = mainObject.getJSONObject(i).getString("short_name");
                                        break;
                                    case "postal_code":
                                        zipCode = mainObject.getJSONObject(i).getString("long_name");

                                }
                            }
                            // Any component missing from the response stays an empty string; for
                            // example, a position with no street number gives streetNumber "". The
                            // constructor order here is street name, state, city, zip code,
                            // formatted address, street number.
                            address = new Address(streeName, state, city, zipCode, formattedAddress, streetNumber);
                            // showInfoWindow opens the bubble straight away, so the user can tap
                            // it to confirm through the info-window listener below.
                            mGoogleMap.addMarker(new MarkerOptions().position(latLng).title("Address").snippet(address.getAbsoluteAddress())).showInfoWindow();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(getApplicationContext(),
                                    getString(R.string.connection_error), Toast.LENGTH_LONG).show();

                        }
                    }


                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        HttpErrorHandler http = new HttpErrorHandler(SelectLocationActivity.this);
                        // Only shows an error dialog; hiding the progress card is left to
                        // onFinish.
                        http.showDialogue(throwable, false);
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        // onFinish follows both the success and the failure callbacks, so the
                        // progress card is hidden on either path.
                        progressBar.setVisibility(View.GONE);
                    }
                });
            });
            // A tap on the marker bubble confirms the selection, the same as the done buttons do.
            mGoogleMap.setOnInfoWindowClickListener(marker -> {
                closeActivity();
            });
        });

        // Returns at once without waiting for a lookup still in flight, so address may still hold
        // the previous selection.
        doneBtn.setOnClickListener(view -> closeActivity());
    }

    /**
     * Requests the reverse-geocoded address of the given position and passes the response to the handler.
     */
    public void getAddressFromLatLng(LatLng latlng, JsonHttpResponseHandler jsonHttpResponseHandler) {
        // Fills both placeholders of the URL template; for example, latitude 37.5 and longitude
        // -122.0 give "37.5, -122.0", with a space after the comma.
        String tempUrl = Constants.geoCodingForAddressAPI.replace("LATLNG", Double.toString(latlng.latitude) + ", " + Double.toString(latlng.longitude)).replace("API_KEY", AppConstant.getMapKey());
        // When offline the request is never sent, so no handler callback runs and the spinner is
        // hidden here.
        if (!Common.isInternetConnectionAvailable(this)) {
            Toast.makeText(this, getResources().getString(R.string.internet_error), Toast.LENGTH_SHORT).show();
            progressBar.setVisibility(View.GONE);
            return;
        }
        AsyncHttpClient httpClient = new AsyncHttpClient();
        httpClient.get(tempUrl, jsonHttpResponseHandler);
    }

    /**
     * Always reports RESULT_OK, even when address is still null because no long press has
     * succeeded.
     */
    private void closeActivity() {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("location", address);
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }

    /**
     * Only when Common.checkPermission returns true does this turn on the my-location layer and
     * centre on the last known position. onRequestPermissionsResult calls it again after a grant.
     */
    private void checkLocationPermission(AppCompatActivity activity) {
        FusedLocationProviderClient mFusedLocationClient = LocationServices.getFusedLocationProviderClient(activity);
        if (Common.checkPermission(activity,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1)) {
            if (googleMap != null) {
                googleMap.setMyLocationEnabled(true);
            }
            mFusedLocationClient.getLastLocation()
                    .addOnSuccessListener(activity, location -> {
                        // Got last known location. In some rare situations this can be null.
                        if (location != null) {
                            // The camera uses the callback's location; mLocation only receives a
                            // new Location that has just the provider set.
                            mLocation = new Location(LocationManager.GPS_PROVIDER);
                            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
                                    new LatLng(location.getLatitude(),
                                            location.getLongitude()),
                                    15.5f
                            ));
                        }
                    });
        }
    }

    /**
     * Builds a Location with just latitude and longitude set; it is used for the fallback position
     * after a denial.
     */
    protected Location getLocation(double lat, double lng) {
        Location newLocation = new Location(LocationManager.GPS_PROVIDER);
        newLocation.setLatitude(lat);
        newLocation.setLongitude(lng);
        return newLocation;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // A grant runs the location setup again, now with the permission. On a denial the camera
        // moves to fixed fallback coordinates at the same zoom of 15.5.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            checkLocationPermission(this);
        // Both branches require at least one result, so an empty grantResults array (a cancelled
        // request) triggers neither a retry nor the fallback.
        if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            Common.handlePermissionResultIfDenied(SelectLocationActivity.this, permissions[0]);
            mLocation = getLocation(37.7695860, -122.2450980);
            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
                    new LatLng(mLocation.getLatitude(),
                            mLocation.getLongitude()),
                    15.5f
            ));
        }
    }
}
