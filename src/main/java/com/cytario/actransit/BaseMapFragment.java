/*
 * Runs the map side of a nearby-stops screen: it holds the map and the listener, draws the search
 * circle, turns coordinates into Locations and distances into miles, and fetches predictions for a
 * set of stops. callPredictionApi copies the stop IDs, sets the counter and the busy flag, and
 * then fires one asynchronous request per stop. Each answer is parsed into Predictions, reported
 * to the listener, and lowers the counter. When the counter reaches zero the listener hears
 * onAllCallsFinished. The listener must be set before a round starts, because every answer calls
 * it.
 */
package com.cytario.actransit;

import android.app.AlertDialog;
import android.location.Location;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.cytario.actransit.listeners.IMultipleCallListener;
import com.cytario.actransit.model.Prediction;
import com.cytario.actransit.utils.DateUtility;
import com.cytario.actransit.utils.LocalBusStops;
import com.cytario.actransit.ws.HttpsAsyncClient;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Base of the map fragments: BaseActivity's map members for a Fragment. It holds the map, draws
 * stops and the search radius, and fetches the predictions of the stops LocalBusStops found,
 * reporting them to the IMultipleCallListener.
 */
public abstract class BaseMapFragment extends Fragment {
    /**
     * Null until setmMap is called; drawRadiusWithLocation draws on it, so the map must be set
     * first.
     */
    private GoogleMap mMap;
    private IMultipleCallListener multipleCallListener;
    /**
     * True while a round of prediction calls runs; the subclass clears it when the round is done.
     */
    protected boolean isBsy = false;
    /**
     * Answers still awaited in the current round; each success or failure lowers it by one.
     */
    private int callMapCounter;

    public GoogleMap getmMap() {
        return mMap;
    }

    public void setmMap(GoogleMap mMap) {
        this.mMap = mMap;
    }

    public void setMultipleCallListener(IMultipleCallListener multipleCallListener) {
        this.multipleCallListener = multipleCallListener;
    }

    protected BitmapDescriptor getMarkerIcon() {
        return BitmapDescriptorFactory.fromResource(R.drawable.ic_bus_stop);
    }

    /**
     * @return the distance in miles, rounded to three decimals
     */
    protected double distanceInMiles(Location currentLocation, Location markerLocation) {
        // Locale.US keeps "." as the decimal sign, so parseDouble can read the text back; a comma
        // would make it throw.
        DecimalFormat decim = new DecimalFormat("##.###", DecimalFormatSymbols.getInstance(Locale.US));
        // distanceTo gives meters and 0.00062137 is miles per meter, e.g. 500 m gives 0.310685,
        // which formats to "0.311" and returns 0.311.
        return Double.parseDouble(decim.format(0.00062137 * currentLocation.distanceTo(markerLocation)));
    }

    protected void drawRadiusWithLocation(double lat, double lng) {
        // CircleOptions radius is in meters; requireContext throws if the fragment is not
        // attached.
        getmMap().addCircle(new CircleOptions()
                .center(new LatLng(lat, lng))
                .radius(Constants.RADIUS_METERS)
                .strokeColor(ContextCompat.getColor(requireContext(), R.color.colorAccent))
                .fillColor(ContextCompat.getColor(requireContext(), R.color.lighter_gray_50)));
    }

    protected Location getLocation(double latitude, double longitude) {
        // "gps" only names the provider; no fix is read, just the given coordinates.
        Location loc = new Location("gps");
        loc.setLatitude(latitude);
        loc.setLongitude(longitude);
        return loc;
    }

    protected void okDialogue(String title, String msg) {
        // The dialog cannot be cancelled, so only OK closes it; requireActivity throws if the
        // fragment is detached.
        new AlertDialog.Builder(requireActivity())
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(R.string.ok_cap, (dialog, which) -> dialog.dismiss())
                .setCancelable(false)
                .setIcon(android.R.drawable.ic_dialog_alert).show();
    }

    /**
     * One prediction call per stop ID of LocalBusStops. Each stop's predictions go to
     * onValidPredictionReceived, a stop without any to onErrorPredictionReceived, and
     * onAllCallsFinished follows the last answer.
     */
    public void callPredictionApi() {
        // The IDs are copied so the loop and the count work on one fixed set.
        List<String> ids = new ArrayList<>(LocalBusStops.getInstance().getids());
        // The count is set before any request goes out. With no IDs nothing is sent, isBsy stays
        // false and onAllCallsFinished never fires.
        callMapCounter = ids.size();
        isBsy = callMapCounter > 0;
        for (String id : ids) {
            callPredictionsApis(id);
        }
    }

    protected void callPredictionsApis(String id) {
        // Only stpid is filled; rt and vid go out empty.
        HttpsAsyncClient.getInstance().getHttpClient().get(Constants.BASE_URL + Constants.METHOD_PREDICTIONS + "?stpid=" + id + "&rt=&vid=&token=" + Constants.TOKEN, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Prediction stopPrediction = new Prediction();
                try {
                    // If "bustime-response" is missing, data is null and the next line throws; the
                    // catch below swallows it and the call still counts.
                    JSONObject data = response.optJSONObject("bustime-response");
                    // "prd" means predictions and "error" means none for the stop; with neither,
                    // nothing is reported but the answer is still counted.
                    if (!data.isNull("prd")) {
                        List<Prediction> arrayListPredictions = new ArrayList<>();
                        JSONArray array = data.optJSONArray("prd");
                        for (int i = 0; i < array.length(); i++) {
                            arrayListPredictions.add(toPrediction(array.optJSONObject(i)));
                        }
                        stopPrediction.setList(arrayListPredictions);
                        multipleCallListener.onValidPredictionReceived(stopPrediction);
                    } else if (!data.isNull("error")) {
                        Prediction prediction = new Prediction();
                        // The stop ID comes from the first error entry; the route is set to empty.
                        prediction.setStopID(data.optJSONArray("error").optJSONObject(0).optString("stpid"));
                        prediction.setRoute("");
                        multipleCallListener.onErrorPredictionReceived(prediction);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // This runs after the try, so every successful HTTP answer lowers the count even
                // when parsing fails; the Prediction holds a list only on the "prd" path.
                onCallFinished(stopPrediction);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                // Failures count too, with an empty Prediction, so a round still ends when
                // requests fail.
                onCallFinished(new Prediction());
            }
        });
    }

    private void onCallFinished(Prediction prediction) {
        // Pre-decrement: with 3 stops the answers leave 2, 1, 0, and only the third fires
        // onAllCallsFinished with that answer's Prediction.
        if (--callMapCounter == 0) {
            multipleCallListener.onAllCallsFinished(prediction);
        }
    }

    /**
     * Reads one "prd" entry as BaseActivity does, marking it favourite as the saved favourites say.
     */
    private Prediction toPrediction(JSONObject object) {
        Prediction prediction = new Prediction();
        prediction.setStopID(object.optString("stpid"));
        prediction.setVehicleID(object.optString("vid"));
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
        // "20200704 14:05" becomes "14:05"; text that does not parse is kept as it is.
        prediction.setScheduleTime(DateUtility.convertDateToString(object.optString("schdtm"), "yyyyMMdd HH:mm", "HH:mm"));
        prediction.setType(object.optString("typ"));
        prediction.setSequence(object.optString("seq"));
        prediction.setStopName(object.optString("stpnm"));
        prediction.setTimeStamp(object.optString("tmstmp"));
        prediction.setTripDyn(object.optString("tripdny"));
        prediction.setTripID(object.optString("tripid"));
        prediction.setZonePrediction(object.optString("zone"));
        prediction.setOffline(false);
        prediction.setFavouriteVisible(false);
        // The manager gets the host activity as context for each entry, before the key built from
        // this prediction is looked up.
        PredictionFavoriteManager manager = PredictionFavoriteManager.getInstance();
        manager.setContext(getActivity());
        String key = AppConstant.createFavoriteKey(prediction);
        manager.setPredictionAsFavourite(key, prediction);
        // If favourites hold this key, their saved favourite schedule times are appended to this
        // prediction's list.
        if (manager.getFavPredictions().containsKey(key)) {
            prediction.getTripFavoriteScheduleTime().addAll(manager.getFavPredictions().get(key).getTripFavoriteScheduleTime());
        }
        return prediction;
    }
}
