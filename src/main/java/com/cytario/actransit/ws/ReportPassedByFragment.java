/*
 * Finds bus stops near the device and lists the arrival predictions for them, merged into one row
 * per stop, route and direction. On view creation the fragment checks location permission and
 * takes the GPS fix or a fixed fallback coordinate. A background task then filters the cached stop
 * list by distance. Each nearby stop gets its own predictions request, and parsed results reach
 * this fragment through the listener interface it registers for itself. When the response counter
 * reaches zero, onAllCallsFinished groups the buffered predictions, sorts them and refreshes the
 * adapter. The stop ids, the counter and the prediction buffers are fields shared by all of these
 * steps.
 */
package com.cytario.actransit.ws;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cytario.actransit.ActivityReportAndForms;
import com.cytario.actransit.AppConstant;
import com.cytario.actransit.Constants;
import com.cytario.actransit.PredictionFavoriteManager;
import com.cytario.actransit.R;
import com.cytario.actransit.adapter.PassedByPredictionAdapter;
import com.cytario.actransit.listeners.IMultipleCallListener;
import com.cytario.actransit.model.BusStopSerializable;
import com.cytario.actransit.model.Prediction;
import com.cytario.actransit.model.Vehicle;
import com.cytario.actransit.utils.DateUtility;
import com.cytario.actransit.utils.MyLog;
import com.google.android.gms.location.LocationServices;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import io.blackbox_vision.datetimepickeredittext.view.DatePickerEditText;
import io.blackbox_vision.datetimepickeredittext.view.TimePickerEditText;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportPassedByFragment extends Fragment implements IMultipleCallListener {
    /**
     * Number of prediction responses still outstanding. Each success or failure handler decrements
     * it, and the handler that sees zero triggers onAllCallsFinished.
     */
    int callMapCounter = 0;
    protected ArrayList<String> arrayListBusStopPredictionError = new ArrayList<>();

    /**
     * Raw per-vehicle predictions gathered from every successful stop response. onAllCallsFinished
     * drains it by clearing it once it has grouped them.
     */
    private ArrayList<Prediction> updatePredictionSelected = new ArrayList<>();
    /**
     * Appended unchanged after the grouped rows in onAllCallsFinished. Nothing in this class adds
     * to it.
     */
    protected ArrayList<Prediction> arrayListErrorPredictions = new ArrayList<>();
    /**
     * Grouping map rebuilt on each onAllCallsFinished. The key is stopID, route and routeDirection
     * concatenated, and the value is the first prediction seen for that key, carrying the combined
     * vehicle list.
     */
    private HashMap<String, Prediction> hashMap = new HashMap<>();

    private Location mLocation;

    /**
     * Ids of stops within range. Entries are appended by the distance filters and never cleared
     * here, so repeated runs accumulate ids.
     */
    private ArrayList<String> arrayListStopIds = new ArrayList<>();
    PassedByPredictionAdapter passedByPredictionAdapter;
    RecyclerView recyclerViewPassedBy;

    /**
     * The same list instance is handed to the adapter. onAllCallsFinished refills it in place and
     * then calls notifyDataSetChanged, so it must not be replaced with a new list.
     */
    List<Prediction> predictionList;
    private IMultipleCallListener multipleCallListener;

    /**
     * Returns true only when every permission in the array is granted. If any one is missing, it
     * requests the whole array with requestId and returns false; the user's answer arrives outside
     * this method.
     */
    public boolean checkPermission(Activity context, String[] permissionArray, int requestId) {
        boolean allSuccess = true;
        for (String s : permissionArray) {
            if (ContextCompat.checkSelfPermission(context, s) != PackageManager.PERMISSION_GRANTED) {
                allSuccess = false;
            }
        }

        if (allSuccess) {
            return true;
        } else {
            ActivityCompat.requestPermissions(context, permissionArray, requestId);
            return false;
        }
    }

    private void checkLocationPermission() {

        LocationServices.getFusedLocationProviderClient(ReportPassedByFragment.this.requireActivity());

        // Location work only starts when both location permissions are already granted. It also
        // only runs while the activity has no gpsTracker yet, so a later call with an existing
        // tracker does nothing.
        if (checkPermission(ReportPassedByFragment.this.requireActivity(), (new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION}), 789)) {
            if (((ActivityReportAndForms) getActivity()).gpsTracker == null) {

                ((ActivityReportAndForms) getActivity()).initializeGps();
                if (((ActivityReportAndForms) getActivity()).gpsTracker.canGetLocation()) {
                    updateFragment(true, ((ActivityReportAndForms) getActivity()).gpsTracker.getLocation());
                } else {
                    // When the tracker cannot supply a location, a fixed coordinate is used so the
                    // stop search still runs.
                    Location location = new Location("gps");
                    location.setLatitude(37.769586);
                    location.setLongitude(-122.245098);

                    updateFragment(true, location);
                }
            }
        }
    }

    private DatePickerEditText datePickerEditText;
    private TimePickerEditText timePickerEditText;
    private TextView textViewErrorMsgNoBusStop;
    private TextView textViewErrorMsgNoPrediction;

    private CardView progressBar;

    public ReportPassedByFragment() {
        // Empty constructors
    }

    /**
     * initializeUI must run before checkLocationPermission. The permission path can start
     * DistanceTask, which shows progressBar, and later callbacks use the adapter; both are created
     * in initializeUI.
     */
    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_passedby, container, false);

        initializeUI(view);

        checkLocationPermission();

        return view;
    }

    private void initializeUI(View view) {

        progressBar = view.findViewById(R.id.progress_circular);
        textViewErrorMsgNoBusStop = view.findViewById(R.id.error_txt_no_bus_stop);
        textViewErrorMsgNoPrediction = view.findViewById(R.id.error_txt_no_prediction);
        recyclerViewPassedBy = view.findViewById(R.id.passedUpRecyclerView);
        recyclerViewPassedBy.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerViewPassedBy.setItemAnimator(new DefaultItemAnimator());

        predictionList = new ArrayList<>();

        // Registers this fragment as the receiver of its own prediction callbacks, so responses
        // come back to onValidPredictionReceived and onAllCallsFinished.
        setMultipleCallListener(this);

        passedByPredictionAdapter = new PassedByPredictionAdapter(getActivity(), predictionList);
        recyclerViewPassedBy.setAdapter(passedByPredictionAdapter);

    }

    /**
     * Buffers the parsed predictions from one stop's response. Grouping waits until every call has
     * reported.
     */
    @Override
    public void onValidPredictionReceived(Prediction prediction) {
        updatePredictionSelected.addAll(prediction.getList());
    }

    @Override
    public void onErrorPredictionReceived(Prediction prediction) {
    }

    @Override
    public void onAllCallsFinished(Prediction prediction) {

        hashMap.clear();

        // Merges predictions that share a key. For example, two predictions for stop 5000, route
        // 51A, direction North both have the key 500051ANorth. The first becomes the row with a
        // one-vehicle list, and the second adds its vehicle to that row.
        for (int i = 0; i < updatePredictionSelected.size(); i++) {
            Prediction details = updatePredictionSelected.get(i);

            if (hashMap.containsKey(details.getStopID() + details.getRoute() + details.getRouteDirection())) {

                Prediction tempModal = hashMap.get(details.getStopID() + details.getRoute() + details.getRouteDirection());
                List<Vehicle> vehicleList = new ArrayList<>();
                // Copies the existing vehicles before clearing the original list, so the new
                // vehicle can be added and the result sorted without losing entries.
                vehicleList.addAll(tempModal.getVehicles());

                tempModal.getVehicles().clear();

                Vehicle vehicle = new Vehicle();
                vehicle.setVehicleID(details.getVehicleID());
                vehicle.setPredictionTime(details.getPredictionTime());
                vehicle.setRoute(details.getRoute());
                vehicle.setScheduleTime(details.getScheduleTime());
                vehicle.setStopId(details.getStopID());
                vehicle.setType(details.getType());
                vehicle.setDyn(details.getDny());
                vehicle.setDly(details.isDly());
                vehicleList.add(vehicle);

                // The cast holds because vehicleList was created as an ArrayList just above. The
                // sort's flag is passed as false.
                Constants.sortVehiclesByScheduleTime((ArrayList<Vehicle>) vehicleList, false);

                tempModal.setVehicles(vehicleList);
                hashMap.put(details.getStopID() + details.getRoute() + details.getRouteDirection(), tempModal);

            } else {

                List<Vehicle> vehicleList = new ArrayList<>();

                Vehicle vehicle = new Vehicle();
                vehicle.setVehicleID(details.getVehicleID());
                vehicle.setPredictionTime(details.getPredictionTime());
                vehicle.setRoute(details.getRoute());
                vehicle.setScheduleTime(details.getScheduleTime());
                vehicle.setStopId(details.getStopID());
                vehicle.setType(details.getType());
                vehicle.setDyn(details.getDny());
                vehicle.setDly(details.isDly());
                vehicleList.add(vehicle);

                // The first prediction for a key is itself reused as the group's row, so its
                // vehicle list is overwritten here.
                details.setVehicles(vehicleList);

                hashMap.put(details.getStopID() + details.getRoute() + details.getRouteDirection(), details);
            }
        }

        // When at least one group exists, the displayed list is rebuilt from the grouped rows plus
        // the error predictions and sorted by route with the flag true. When none exist, the
        // displayed list is left as it was and only the raw buffer is cleared.
        if (hashMap.size() >= 1) {

            List<Prediction> list = new ArrayList<>();

            for (Map.Entry<String, Prediction> entry : hashMap.entrySet()) {
                list.add(entry.getValue());
            }

            list.addAll(arrayListErrorPredictions);

            predictionList.clear();
            updatePredictionSelected.clear();

            Constants.sortPredictionsByRoute((ArrayList<Prediction>) list, true);
            predictionList.addAll(list);
            passedByPredictionAdapter.notifyDataSetChanged();


        } else {
            updatePredictionSelected.clear();
            passedByPredictionAdapter.notifyDataSetChanged();
        }

        // The empty-state message depends on the adapter's final item count, so earlier rows kept
        // by the no-group branch still hide it.
        if (passedByPredictionAdapter.getItemCount() > 0) {

            textViewErrorMsgNoPrediction.setVisibility(View.GONE);

        } else {
            textViewErrorMsgNoPrediction.setVisibility(View.VISIBLE);
        }

        progressBar.setVisibility(View.GONE);

    }

    // VehicleStatus API Completed
    @Override
    public void onVehicleStatusFinished() {
        // Redraws the rows without changing the list. The vehicle status data it reflects is
        // stored outside this class.
        passedByPredictionAdapter.notifyDataSetChanged();
    }


    /**
     * Converts the straight-line distance in meters to miles and rounds it to three decimals. For
     * example, 1000 m gives 1000 × 0.00062137 = 0.62137, which the "##.###" pattern formats as
     * 0.621.
     */
    protected double distanceInMiles(Location currLocation, Location location) {
        DecimalFormat df = new DecimalFormat("##.###");
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(); // use default locale
        df.setGroupingUsed(false);
        // The decimal separator is forced to '.' so that Double.parseDouble can read the formatted
        // text in any default locale.
        symbols.setDecimalSeparator('.');
        df.setDecimalFormatSymbols(symbols);

        double distanceInMeters = currLocation.distanceTo(location);
        Double distanceInMiles = 0.0;
        try {
            // Parses the product back through a US-locale NumberFormat. A ParseException is only
            // printed, and the method then returns 0.0.
            distanceInMiles = NumberFormat.getInstance(new Locale("en", "US")).parse(String.valueOf(distanceInMeters * 0.00062137)).doubleValue();
            distanceInMiles = Double.parseDouble(df.format(distanceInMiles));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return distanceInMiles;
    }

    /**
     * Runs the distance filter off the UI thread, then schedules one predictions request per
     * nearby stop. The progress indicator is shown before the work starts.
     */
    class DistanceTask extends AsyncTask<Location, Void, ArrayList<String>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected ArrayList<String> doInBackground(Location... locations) {
            //rsp contain all stops
            ArrayList<BusStopSerializable> listRsp = ((ArrayList<BusStopSerializable>) deSerialize(getCacheDirectoryWithAppName() + "bus_stops"));
            // A missing or unreadable cache file gives null, which is treated as an empty stop
            // list, so no stops are found and the no-stop message appears.
            if (listRsp == null) {
                listRsp = new ArrayList<>();
            }

            for (BusStopSerializable busStop : listRsp) {

                Location location = new Location("temp");
                location.setLatitude(busStop.getLatitude());
                location.setLongitude(busStop.getLongitude());

                double distance = distanceInMiles(locations[0], location);

                // Keeps stops within Constants.DISTANCE_MILES of the given location. The
                // comparison uses the value already rounded to three decimals.
                if (distance <= Constants.DISTANCE_MILES) {
                    arrayListStopIds.add(String.valueOf(busStop.getStopId()));
                }
            }

            for (int i = 0; i < arrayListStopIds.size(); i++) {
                Log.e("callApi", "Nearest stops are: " + arrayListStopIds.get(i));
            }

            // Returns the shared field itself, so onPostExecute's parameter and the field are the
            // same list.
            return arrayListStopIds;
        }

        @Override
        protected void onPostExecute(final ArrayList<String> arrayListStopIds) {
            super.onPostExecute(arrayListStopIds);
            if (arrayListStopIds.size() > 0) {
                textViewErrorMsgNoBusStop.setVisibility(View.GONE);
                for (int i = 0; i < arrayListStopIds.size(); i++) {
                    final int calls = i;
                    // Every request is posted with the same 100 ms delay on the current thread's
                    // looper, so they all start close together rather than one after another.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            callPredictionsApis(arrayListStopIds.get(calls));
                        }
                    }, 100);
                }
            } else {
                // With no nearby stops no request is made, so onAllCallsFinished never runs. The
                // progress indicator is hidden and the no-stop message is shown here instead.
                progressBar.setVisibility(View.GONE);
                textViewErrorMsgNoBusStop.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Reads one serialized object from path. It returns null if the file does not exist, if
     * reading fails, or if closing either stream throws, so callers only need to check for null.
     */
    public static Object deSerialize(String path) {
        FileInputStream fileInputStream = null;
        ObjectInputStream objectInputStream = null;
        Object object = null;
        try {
            File configFile = new File(path);
            if (!configFile.exists()) {
                return null;
            }
            fileInputStream = new FileInputStream(path);
            objectInputStream = new ObjectInputStream(fileInputStream);
            object = objectInputStream.readObject();
        } catch (Exception e) {
            object = null;
        }
        // The object stream is closed before the file stream it wraps, and each is closed only if
        // it was opened.
        if (objectInputStream != null) {
            try {
                objectInputStream.close();
            } catch (Exception e) {
                object = null;
            }
        }
        if (fileInputStream != null) {
            try {
                fileInputStream.close();
            } catch (Exception e) {
                object = null;
            }
        }
        return object;
    }

    /**
     * Does the same filtering and scheduling as DistanceTask, but on the calling thread and with
     * the Constants.DISTANCE_MILES_PASSUP radius.
     */
    private void callApi(Location location) {

        progressBar.setVisibility(View.VISIBLE);

        //rsp contain all stops
        ArrayList<BusStopSerializable> listRsp = ((ArrayList<BusStopSerializable>) deSerialize(getCacheDirectoryWithAppName() + "bus_stops"));
        if (listRsp == null) {
            listRsp = new ArrayList<>();
        }
        for (BusStopSerializable busStop : listRsp) {
            Location l = new Location("temp");
            l.setLatitude(busStop.getLatitude());
            l.setLongitude(busStop.getLongitude());
            double distance = distanceInMiles(location, l);

            if (distance <= Constants.DISTANCE_MILES_PASSUP) {
                arrayListStopIds.add(String.valueOf(busStop.getStopId()));
            }
        }

        for (int i = 0; i < arrayListStopIds.size(); i++) {
            Log.e("callApi", "Nearest stops are: " + arrayListStopIds.get(i));
        }

        for (int i = 0; i < arrayListStopIds.size(); i++) {

            final int calls = i;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    callPredictionsApis(arrayListStopIds.get(calls));
                }
            }, 100);
        }
    }

    /**
     * Does nothing when isShow is false. A null location is replaced with the same fixed fallback
     * coordinate used by checkLocationPermission.
     */
    public void updateFragment(boolean isShow, Location location) {
        if (isShow) {

            if (location != null) {

                new DistanceTask().execute(location);

            } else {
                Location location1 = new Location("gps");
                location1.setLatitude(37.769586);
                location1.setLongitude(-122.245098);

                new DistanceTask().execute(location1);
            }

        }
    }

    public void setMultipleCallListener(IMultipleCallListener listener) {
        multipleCallListener = listener;
    }

    /**
     * Every call resets the counter to the number of stops, and each success or failure takes one
     * off. onAllCallsFinished runs from the success or failure that brings the count to zero.
     */
    protected void callPredictionsApis(final String stopId) {

        callMapCounter = arrayListStopIds.size();

        AsyncHttpClient aclient = HttpsAsyncClient.getInstance().getHttpClient();
        // The route and vehicle parameters are sent empty, so the request is filtered by stop id
        // only.
        String checkTimeUrl = Constants.BASE_URL + Constants.METHOD_PREDICTIONS + "?stpid=" + stopId + "&rt=&vid=&token=" + Constants.TOKEN;
        Log.e("desturl", "callPredictionsApis: stpid=" + stopId);


        aclient.get(checkTimeUrl, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);

                callMapCounter--;

                // Passes the current activity to the favorites manager before this response is
                // parsed.
                PredictionFavoriteManager.getInstance().setContext(getActivity());

                Prediction prediction = new Prediction();
                List<Prediction> predictionList = new ArrayList<>();

                try {
                    // If "bustime-response" is absent, bustimeResponse is null and the next line
                    // throws. The catch below absorbs this, and the counter check still runs
                    // because the decrement happened first.
                    JSONObject bustimeResponse = response.optJSONObject("bustime-response");

                    if (!bustimeResponse.isNull("prd")) {

                        JSONArray dataArray = bustimeResponse.optJSONArray("prd");

                        for (int i = 0; i < dataArray.length(); i++) {

                            Prediction model = new Prediction();
                            JSONObject object = dataArray.optJSONObject(i);
                            model.setStopID(object.optString("stpid"));
                            model.setVehicleID(object.optString("vid"));
                            // Records each vehicle id in the shared status map with a null value.
                            AppConstant.vehicleStatusHashMap.put(model.getVehicleID(), null);
                            model.setDestinationStopID(object.optString("dstp"));
                            model.setDly(object.optBoolean("dly"));
                            model.setDny(object.optString("dyn"));
                            model.setFavorite(object.optBoolean("favourite"));
                            model.setGeoID(object.optString("geoid"));
                            model.setPredictionDone(object.optString("prtdndc"));
                            model.setRoute(object.optString("rt"));
                            model.setRouteDescription(object.optString("des"));
                            model.setRouteDirection(object.optString("rtdir"));
                            model.setRouteDirectionDesc(object.optString("rtdd"));
                            model.setRouteID(object.optString("rid"));
                            model.setPredictionTime(object.optString("prdtm"));
                            model.setPrdctdn(object.optString("prdctdn"));
                            // Keeps only the hour and minute of the scheduled time, converted from
                            // the yyyyMMdd HH:mm form.
                            model.setScheduleTime(DateUtility.convertDateToString(object.optString("schdtm"), "yyyyMMdd HH:mm", "HH:mm"));
                            model.setType(object.optString("typ"));
                            model.setSequence(object.optString("seq"));
                            model.setStopName(object.optString("stpnm"));
                            model.setTimeStamp(object.optString("tmstmp"));
                            model.setTripDyn(object.optString("tripdny"));
                            model.setTripID(object.optString("tripid"));
                            model.setZonePrediction(object.optString("zone"));
                            model.setOffline(false);
                            model.setFavouriteVisible(false);
                            predictionList.add(model);
                        }

                        prediction.setList(predictionList);
                        multipleCallListener.onValidPredictionReceived(prediction);
                        // A stop that returns predictions clears the list of stops recorded as
                        // having prediction errors.
                        arrayListBusStopPredictionError.clear();

                    } else {

                        if (!bustimeResponse.isNull("error")) {
                            Prediction modal = new Prediction();
                            MyLog.e("Error response", ":-" + bustimeResponse.toString());
                            // An error response becomes a placeholder prediction carrying only the
                            // stop id from the first error entry and an empty route. It is passed
                            // to onErrorPredictionReceived, which ignores it here.
                            modal.setStopID(bustimeResponse.optJSONArray("error").optJSONObject(0).optString("stpid"));
                            modal.setRoute("");
                            multipleCallListener.onErrorPredictionReceived(modal);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The check runs after parsing, so a response whose parsing failed still counts
                // toward completion.
                if (callMapCounter == 0) {
                    multipleCallListener.onAllCallsFinished(prediction);
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);

                // Failures count toward completion the same way successes do, so an empty
                // Prediction can still trigger the final merge.
                callMapCounter--;
                if (errorResponse != null) {
                    MyLog.e("predictionAPI", "Failed :" + errorResponse.toString());
                }
                if (callMapCounter == 0) {
                    multipleCallListener.onAllCallsFinished(new Prediction());
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                // The array and string failure variants are routed into the JSONObject variant
                // with a null body, so every failure decrements the counter exactly once.
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
        });
    }

    /**
     * Builds the path of an "AC_Transit" folder inside the app cache, creating it if needed. The
     * trailing slash lets callers append a file name such as "bus_stops" directly. Any exception
     * makes it return an empty string.
     */
    public String getCacheDirectoryWithAppName() {
        try {

            File cacheFolder = new File(getActivity().getCacheDir(), "AC_Transit");
            if (!cacheFolder.exists()) {
                cacheFolder.mkdir();
            }
            return cacheFolder.getAbsolutePath() + "/";
        } catch (Exception ex) {
        }
        return "";
    }
}
