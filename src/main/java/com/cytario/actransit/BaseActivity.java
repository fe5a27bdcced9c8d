/*
 * Provides shared behaviour for the app's activities: window and toolbar setup, map helpers, and
 * the network calls that fetch bus-stop predictions, service notices, vehicle occupancy and
 * pass-up reports. Prediction requests fan out one per stop, or one per favorite, and every reply
 * decrements a shared counter. When that counter reaches zero, the registered
 * IMultipleCallListener receives onAllCallsFinished and one vehicle-status request runs for the
 * vehicle IDs gathered so far. Parsed predictions start notice requests per stop, tracked by three
 * per-type counters that report to noticeApiCallingFinish. Results are shared through static maps
 * in AppConstant and the PredictionFavoriteManager singleton, and the listeners are called without
 * null checks, so subclasses set them before starting a fan-out.
 */
package com.cytario.actransit;

import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.cytario.actransit.dialoge.SearchByBusStopIDDialoge;
import com.cytario.actransit.listeners.IMultipleCallListener;
import com.cytario.actransit.listeners.NoticeApiCallingFinish;
import com.cytario.actransit.model.BusStop;
import com.cytario.actransit.model.Notice;
import com.cytario.actransit.model.Prediction;
import com.cytario.actransit.model.Service;
import com.cytario.actransit.model.VehicleStatus;
import com.cytario.actransit.restapi.ACTransitAPIs;
import com.cytario.actransit.restapi.APITask;
import com.cytario.actransit.utils.DateUtility;
import com.cytario.actransit.utils.LocalBusStops;
import com.cytario.actransit.utils.MyLog;
import com.cytario.actransit.utils.SessionManager;
import com.cytario.actransit.ws.HttpsAsyncClient;
import com.cytario.actransit.ws.MyAPICallingClass;
import com.cytario.actransit.ws.MyAPICallingClassListener;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Subclasses supply the layout through getLayout and may hook beforeInit or afterInit; the dialog
 * and list-fragment callbacks are implemented empty here, so a subclass overrides only the ones it
 * uses.
 */
public abstract class BaseActivity extends AppCompatActivity implements
        SearchByBusStopIDDialoge.ILocationOKCallback, IMultipleCallListener, MoreFragment.OnListFragmentInteractionListener {

    /**
     * Protected and non-final, so a subclass can replace the tag used by the pass-up and favorite
     * registration logs.
     */
    protected String TAG = "BaseActivity";
    /**
     * Assigned in onCreate before anything else runs, so getInstance returns null until onCreate
     * has started.
     */
    private BaseActivity instance;
    /**
     * Receives the results of the per-stop fan-out started by callPredictionApi; it is assigned
     * only through setMultipleCallListener.
     */
    private IMultipleCallListener multipleCallListener;
    /**
     * Kept apart from the stop listener so the favorite fan-out can report to a different receiver
     * while both batches are running.
     */
    private IMultipleCallListener multipleCallListenerFavorite;
    protected GoogleMap mMap;
    /**
     * Set true by callPredictionApi and callPredictionApiFavorite whenever at least one request is
     * about to be sent.
     */
    protected boolean isBsy = false, isBsyFav = false;
    /**
     * Pending-reply counts: each starts at the number of requests in its batch and drops by one on
     * every success or failure, so zero marks the last reply.
     */
    private int callMapCounter, callFavCounter;

    /**
     * Created in onCreate after setContentView and before afterInit; it stores the JSON map of
     * pass-up times written by saveHashMapInSharedPref.
     */
    SessionManager sessionManager;

    public GoogleMap getMap() {
        return mMap;
    }

    public void setMap(GoogleMap mMap) {
        this.mMap = mMap;
    }

    //Notice specific codes
    int noticePredictionCounter = 0, noticeFavoriteCounter = 0, noticeErrorPredictionCounter = 0;
    /**
     * Tags each notice request with the batch that started it, so its callback decrements the
     * matching counter.
     */
    public enum NoticeApiType {
        PREICTION,
        FAVORITE,
        ERROR
    }
    /**
     * Optional receiver; every notice callback checks it for null before calling
     * onNoticeCallFinish.
     */
    NoticeApiCallingFinish noticeApiCallingFinish;
    protected boolean ifAllPrediction = false;
    //prediction specific codes
    protected ArrayList<String> arrayListBusStopPredictionError = new ArrayList<>();
    /**
     * Pass-up reports read from and written back to the external_reports file; initializeReport
     * fills it before each submission.
     */
    ArrayList<Report> reports;
    protected ArrayList<Prediction> arrayListErrorPredictions = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // instance must be set before beforeInit, because setStatusBar reaches the window through
        // getInstance(). The status-bar flags are applied before setContentView, and
        // sessionManager exists before afterInit, so subclasses may use it there.
        instance = this;
        beforeInit(savedInstanceState);
        setContentView(getLayout());

        //Session Manager
        sessionManager = new SessionManager(this);

        afterInit(savedInstanceState);
    }

    protected void beforeInit(Bundle savedInstanceState) {
        // An override of beforeInit that does not call super leaves the status bar without the app
        // colour.
        setStatusBar();
    }

    public void setMultipleCallListener(IMultipleCallListener multipleCallListener) {
        this.multipleCallListener = multipleCallListener;
    }

    public void setMultipleCallListenerFavorite(IMultipleCallListener multipleCallListenerFavorite) {
        this.multipleCallListenerFavorite = multipleCallListenerFavorite;
    }

    /**
     * Resource ID passed to setContentView in onCreate, after beforeInit and before afterInit.
     */
    protected abstract int getLayout();

    protected void afterInit(Bundle savedInstanceState) {
    }

    /**
     * @return instance of activity
     */
    public BaseActivity getInstance() {
        return this.instance;
    }

    /**
     * Sets the status bar color
     */
    private void setStatusBar() {
        // Draw the status bar background with the app color
        Window window = getInstance().getWindow();
        // The translucent flag is cleared and system-bar background drawing is enabled, because
        // setStatusBarColor has no visible effect while the bar is translucent or while the window
        // does not draw the bar background.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ContextCompat.getColor(getInstance(), R.color.colorPrimaryDark));
    }

    protected String getStringResource(int id) {
        return getString(id);
    }

    /**
     * Sets the tool bar
     *
     * @param toolbar {@link Toolbar}
     */
    protected void setToolBar(Toolbar toolbar) {
        // With the title and home icon hidden, the toolbar shows only the views placed inside it
        // in the layout.
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar can return null, and in that case the toolbar is installed with no
        // further changes.
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
        }
    }

    public void setPositionOfCurrentLocationButton(SupportMapFragment mapFragment) {
        // Looks up the view with id 1 inside the map fragment's root, then the view with id 2
        // under that view's parent, and pins it to the bottom-right corner. Nothing happens when
        // the fragment has no view yet or the first lookup finds nothing. The layout-params cast
        // requires the parent to be a RelativeLayout.
        if (mapFragment.getView() != null && mapFragment.getView().findViewById(
                Integer.parseInt("1")) != null) {
            // Get the button view
            View locationButton = ((View)mapFragment.getView().findViewById(Integer.parseInt("1")).getParent()).findViewById(Integer.parseInt("2"));
            // and next place it, on bottom right corner.
            RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) locationButton.getLayoutParams();
            // setMargins takes raw pixels, so the 30 is not scaled for screen density.
            int margin = 30;

            // position on bottom right
            rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
            rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            rlp.setMargins(0, 0, margin, margin);    //individual margin for all sides
        }
    }

    protected BitmapDescriptor getMarkerIcon() {
        return BitmapDescriptorFactory.fromResource(R.drawable.ic_bus_stop);
    }

    /**
     * Converts the straight-line distance from metres to miles with the factor 0.00062137 and
     * rounds it to at most three decimals. Example: 1000 m gives 0.62137, which formats as "0.621"
     * and returns 0.621.
     */
    protected double distanceInMiles(Location currentLocation, Location markerLocation) {
        DecimalFormat decim = new DecimalFormat("##.###");
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
        decim.setGroupingUsed(false);
        // The separator is forced to '.' so that Double.parseDouble can read the formatted text
        // below, even where the default locale uses a comma.
        otherSymbols.setDecimalSeparator('.');
        decim.setDecimalFormatSymbols(otherSymbols);
        double distanceMeters = currentLocation.distanceTo(markerLocation);
        double distanceMiles = 0.00062137 * distanceMeters;
        Double result = 0d;
        try {
            // toPlainString avoids exponent notation for very small values, such as 0.00001 miles,
            // and the US NumberFormat parses it back. If parsing fails, result stays 0 and the
            // method returns 0.0.
            result = NumberFormat.getInstance(new Locale("en", "US")).parse(BigDecimal.valueOf(distanceMiles).toPlainString()).doubleValue();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        String value = decim.format(result);
        return Double.parseDouble(value);
    }

    /**
     * Reads the map through getMap(), so mMap must already be set by setMap or by a subclass. The
     * circle radius is Constants.RADIUS_METERS in metres.
     */
    protected void drawRadiusWithLocation(double lat, double lng) {
        getMap().addCircle(new CircleOptions()
                .center(new LatLng(lat, lng))
                .radius(Constants.RADIUS_METERS)
                .strokeColor(ContextCompat.getColor(getInstance(), R.color.colorAccent))
                .fillColor(ContextCompat.getColor(getInstance(), R.color.lighter_gray_50)));
    }

    protected Location getLocation(double latitude, double longitude) {
        // The "gps" provider name is only a label; the point is built from plain coordinates so
        // distanceInMiles can measure between two positions.
        Location loc = new Location("gps");
        loc.setLatitude(latitude);
        loc.setLongitude(longitude);
        return loc;
    }

    /**
     * Sends one prediction request for each stop ID held by LocalBusStops. Stale error predictions
     * are cleared first. With an empty list, nothing is sent and no listener is called.
     */
    public void callPredictionApi() {
        arrayListErrorPredictions.clear();
        // The counter is set once from the list size before any request goes out. With 3 IDs, the
        // replies take it through 2, 1 and 0, and only the third reply triggers
        // onAllCallsFinished.
        callMapCounter = LocalBusStops.getInstance().getids().size();
        if (callMapCounter == 1) {
            isBsy = true;
            callPredictionsApis(LocalBusStops.getInstance().getids().get(0));
        } else {
            if (callMapCounter > 1) {
                isBsy = true;
                for (int i = 0; i < callMapCounter; i++) {
                    final int index = i;
                    // Each request is posted 100 ms later on a Handler for the calling thread. All
                    // requests share the same delay, so they run back to back rather than
                    // staggered. The ID list is read again when the Runnable runs, and the
                    // Runnable returns early if the list is null by then.
                    new Handler().postDelayed(() -> {
                        if(LocalBusStops.getInstance().getids() == null) {
                            return;
                        }

                        callPredictionsApis(LocalBusStops.getInstance().getids().get(index));
                    }, 100);
                }
            }
        }
    }

    @Override
    public void busStopDialogueOkListener(List<BusStop> busStopsList) {

    }

    @Override
    public void busStopDialogueCancelListener() {

    }

    /**
     * Requests predictions for one stop with route and vehicle left empty. A reply with a prd
     * array becomes one Prediction per entry, collected in stopPrediction's list and passed to
     * onValidPredictionReceived. A reply with an error array sends a Prediction holding only the
     * stop ID and an empty route to onErrorPredictionReceived.
     */
    protected void callPredictionsApis(String id) {
        HttpsAsyncClient.getInstance().getHttpClient().get(Constants.BASE_URL + Constants.METHOD_PREDICTIONS + "?stpid=" + id + "&rt=&vid=&token=" + Constants.TOKEN, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                // The counter drops before parsing, so a reply that fails to parse still counts
                // toward finishing the batch.
                callMapCounter--;
                PredictionFavoriteManager predictionFavoriteManager = PredictionFavoriteManager.getInstance();
                predictionFavoriteManager.setContext(getInstance());
                Prediction stopPrediction = new Prediction();
                List<Prediction> arrayListPredictions = new ArrayList<>();

                try {
                    // If bustime-response is missing, data is null and the resulting exception is
                    // caught below; the counter check after the try block still runs.
                    JSONObject data = response.optJSONObject("bustime-response");
                    if (!data.isNull("prd")) {
                        JSONArray array = data.optJSONArray("prd");
                        for (int i = 0; i < array.length(); i++) {
                            Prediction prediction = new Prediction();
                            JSONObject object = array.optJSONObject(i);
                            prediction.setStopID(object.optString("stpid"));
                            // A notice request is sent only for a stop ID that has no
                            // hashMapNotice key yet, and the counter rises before the call so the
                            // callback has something to decrement. Notice replies arrive later, so
                            // several predictions for the same stop in one reply each pass this
                            // check and each send a request.
                            if(!AppConstant.hashMapNotice.containsKey(prediction.getStopID())) {
                                noticePredictionCounter++;
                                callNoticeApi(prediction.getStopID(), NoticeApiType.PREICTION);
                            }
                            prediction.setVehicleID(object.optString("vid"));
                            // Registers the vehicle with a null status, which overwrites any
                            // status already stored for it. getPredictionsVehiclesInfo later sends
                            // every key of this map and fills in the statuses.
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
                            // schdtm arrives as "yyyyMMdd HH:mm" and is cut down to "HH:mm" for
                            // display.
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
                            // Every parsed prediction is handed to the manager under the key built
                            // by AppConstant.createFavoriteKey.
                            predictionFavoriteManager.setPredictionAsFavourite(AppConstant.createFavoriteKey(prediction), prediction);
                            //if is reopening the prediction adding all
                            if (PredictionFavoriteManager.getInstance().getFavPredictions().containsKey(AppConstant.createFavoriteKey(prediction))) {
                                // The saved schedule times of the matching favorite are appended
                                // to this prediction's own list, not put in its place.
                                prediction.getTripFavoriteScheduleTime().addAll(PredictionFavoriteManager.getInstance().getFavPredictions().get(AppConstant.createFavoriteKey(prediction)).getTripFavoriteScheduleTime());
                            }
                            arrayListPredictions.add(prediction);
                        }
                        stopPrediction.setList(arrayListPredictions);
                        multipleCallListener.onValidPredictionReceived(stopPrediction);
                        // A valid reply for any stop empties the shared list of stops whose
                        // predictions failed.
                        arrayListBusStopPredictionError.clear();
                    } else if (!data.isNull("error")) {
                        Prediction prediction = new Prediction();
                        MyLog.e("Error response", ":-" + data.toString());
                        JSONArray errArray = data.optJSONArray("error");
                        JSONObject errObj = errArray.optJSONObject(0);
                        // Only the first error entry is read; its stop ID gets an ERROR-type
                        // notice request and raises that counter.
                        noticeErrorPredictionCounter++;
                        callNoticeApi(errObj.optString("stpid"), NoticeApiType.ERROR);
                        prediction.setStopID(errObj.optString("stpid"));
                        prediction.setRoute("");
                        multipleCallListener.onErrorPredictionReceived(prediction);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Only the reply that brings the counter to zero calls onAllCallsFinished. It
                // passes this reply's stopPrediction, whose list is empty if the reply was an
                // error, and then starts the vehicle-status request.
                if (callMapCounter == 0) {
                    multipleCallListener.onAllCallsFinished(stopPrediction);
                    getPredictionsVehiclesInfo(multipleCallListener);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                // Failures count down like successes so the batch still ends. If the last reply is
                // a failure, the listener receives an empty Prediction.
                callMapCounter--;
                if (callMapCounter == 0) {
                    multipleCallListener.onAllCallsFinished(new Prediction());
                    getPredictionsVehiclesInfo(multipleCallListener);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Text failures are routed to the JSON overload, so each failed request decrements
                // the counter exactly once.
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
        });
    }

    /**
     * Sends one route-filtered prediction request for each local favorite, after re-registering
     * restored favorites with the server. Each favorite's stop ID and route are read from
     * favPredictions under its favorite key. Its schedule times come from the same entry, or are
     * an empty list when favPredictions is empty.
     */
    public void callPredictionApiFavorite() {
        callFavCounter = PredictionFavoriteManager.getInstance().getLocalFavoriteList().size();
        MyLog.e("FAV SIZE", "" + callFavCounter);
        shouldRegisterRestoredFavoritePredictions();
        if (callFavCounter == 1) {
            isBsyFav = true;
            Prediction prediction = PredictionFavoriteManager.getInstance().getLocalFavoriteList().get(0);
            // A single favorite is looked up and requested at once, with no Handler delay.
            List<String> times = PredictionFavoriteManager.getInstance().favPredictions.size() > 0 ? PredictionFavoriteManager.getInstance().favPredictions.get(AppConstant.createFavoriteKey(prediction)).getTripFavoriteScheduleTime() : new ArrayList<>();
            callPredictionsApisFavorite(PredictionFavoriteManager.getInstance().favPredictions.get(AppConstant.createFavoriteKey(prediction)).getStopID(),
                    PredictionFavoriteManager.getInstance().favPredictions.get(AppConstant.createFavoriteKey(prediction)).getRoute(), times);
        } else {
            if (callFavCounter > 1) {
                isBsyFav = true;
                for (int i = 0; i < callFavCounter; i++) {
                    final Prediction prediction = PredictionFavoriteManager.getInstance().getLocalFavoriteList().get(i);
                    // Here the favPredictions lookups run inside the delayed Runnable, so they
                    // read the map as it is 100 ms later, not when the loop ran.
                    new Handler().postDelayed(() -> {
                        List<String> times = PredictionFavoriteManager.getInstance().favPredictions.size() > 0 ? PredictionFavoriteManager.getInstance().favPredictions.get(AppConstant.createFavoriteKey(prediction)).getTripFavoriteScheduleTime() : new ArrayList<>();
                        callPredictionsApisFavorite(PredictionFavoriteManager.getInstance().favPredictions.get(AppConstant.createFavoriteKey(prediction)).getStopID(),
                                PredictionFavoriteManager.getInstance().favPredictions.get(AppConstant.createFavoriteKey(prediction)).getRoute(), times);
                    }, 100);
                }
            }
        }
    }

    /**
     * Works like callPredictionsApis, but it adds the route to the query and reports to
     * multipleCallListenerFavorite. It also raises noticeFavoriteCounter for its notice calls and
     * gives every parsed prediction the passed list of schedule times. rtdd is not read on this
     * path.
     */
    protected void callPredictionsApisFavorite(String stopId, String rt, List<String> list) {
        HttpsAsyncClient.getInstance().getHttpClient().get(Constants.BASE_URL + Constants.METHOD_PREDICTIONS + "?stpid=" + stopId + "&rt=" + rt + "&vid=&token=" + Constants.TOKEN, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                // Decremented before parsing for the same reason as in the stop path: a reply that
                // fails to parse still finishes its slot.
                callFavCounter--;
                Prediction stopPrediction = new Prediction();
                List<Prediction> arrayListPredictions = new ArrayList<>();
                try {
                    JSONObject data = response.optJSONObject("bustime-response");
                    if (!data.isNull("prd")) {
                        JSONArray array = data.optJSONArray("prd");
                        for (int i = 0; i < array.length(); i++) {
                            Prediction prediction = new Prediction();
                            JSONObject object = array.optJSONObject(i);
                            prediction.setStopID(object.optString("stpid"));
                            if(!AppConstant.hashMapNotice.containsKey(prediction.getStopID())) {
                                noticeFavoriteCounter++;
                                callNoticeApi(prediction.getStopID(), NoticeApiType.FAVORITE);
                            }
                            prediction.setVehicleID(object.optString("vid"));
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
                            prediction.setRouteID(object.optString("rid"));
                            prediction.setPredictionTime(object.optString("prdtm"));
                            prediction.setPrdctdn(object.optString("prdctdn"));
                            prediction.setScheduleTime(DateUtility.convertDateToString(object.optString("schdtm"), "yyyyMMdd HH:mm", "HH:mm"));
                            prediction.setType(object.optString("typ"));
                            prediction.setSequence(object.optString("seq"));
                            prediction.setStopName(object.optString("stpnm"));
                            prediction.setTimeStamp(object.optString("tmstmp"));
                            prediction.setTripDyn(object.optString("tripdny"));
                            prediction.setTripID(object.optString("tripid"));
                            prediction.setZonePrediction(object.optString("zone"));
                            // The prediction is stored in the manager before its offline flag and
                            // schedule times are set.
                            PredictionFavoriteManager.getInstance().setPredictionAsFavourite(AppConstant.createFavoriteKey(prediction), prediction);
                            prediction.setOffline(false);
                            // Every prediction from this reply receives the list argument built
                            // for this favorite in callPredictionApiFavorite.
                            prediction.setTripFavoriteScheduleTime(list);

                            arrayListPredictions.add(prediction);
                        }
                        stopPrediction.setList(arrayListPredictions);
                        multipleCallListenerFavorite.onValidPredictionReceived(stopPrediction);
                    } else {
                        // This branch handles any reply without prd, including one that has no
                        // error key either.
                        Prediction prediction = null;
                        try {
                            if (!data.isNull("error")) {
                                MyLog.e("Error response", ":-" + data.toString());
                                JSONArray errArray = data.optJSONArray("error");
                                JSONObject errObj = errArray.optJSONObject(0);
                                prediction = new Prediction();
                                prediction.setStopID(errObj.optString("stpid"));
                                // Unlike the stop path, the route is taken from the error entry,
                                // so the listener can match the failure to a favorite's route.
                                prediction.setRoute(errObj.optString("rt"));
                                noticeErrorPredictionCounter++;
                                callNoticeApi(prediction.getStopID(), NoticeApiType.ERROR);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // The listener is notified even when no error details could be read
                        multipleCallListenerFavorite.onErrorPredictionReceived(prediction);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // As in the stop path, the last reply reports the finished batch and then triggers
                // the vehicle-status request, this time for the favorite listener.
                if (callFavCounter == 0) {
                    multipleCallListenerFavorite.onAllCallsFinished(stopPrediction);
                    getPredictionsVehiclesInfo(multipleCallListenerFavorite);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                // A failed favorite request still counts down, so the favorite batch can finish
                // even when some requests fail.
                callFavCounter--;
                if (callFavCounter == 0) {
                    multipleCallListenerFavorite.onAllCallsFinished(new Prediction());
                    getPredictionsVehiclesInfo(multipleCallListenerFavorite);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
        });
    }

    @Override
    public void onListFragmentInteraction(String title) {

    }

    /**
     * Fetches service notices for one stop and files them in the AppConstant maps. The type
     * decides which counter is decremented; when that counter reaches zero, noticeApiCallingFinish
     * is told, receiving noticePredictionCounter for every type.
     */
    public void callNoticeApi(String stopId, NoticeApiType type) {
        String URL = Constants.BASE_URL + Constants.METHOD_NOTICE + "&rt=&rtdir=&stpid=" + stopId + "&token=" + Constants.TOKEN;

        HttpsAsyncClient.getInstance().getHttpClient().get(URL, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                // Decremented before parsing, so a malformed reply still finishes its slot.
                if (type == NoticeApiType.PREICTION) {
                    noticePredictionCounter--;
                } else if (type == NoticeApiType.FAVORITE) {
                    noticeFavoriteCounter--;
                } else if (type == NoticeApiType.ERROR) {
                    noticeErrorPredictionCounter--;
                }
                List<Notice> noticeList = new ArrayList<>();
                Notice notice = new Notice();
                try {
                    JSONObject data = response.optJSONObject("bustime-response");
                    if (!data.isNull("sb")) {
                        JSONArray array = data.optJSONArray("sb");
                        for (int i = 0; i < array.length(); i++) {
                            Notice noticeSub = new Notice();
                            JSONObject nobj = array.optJSONObject(i);
                            // The name and detail are wrapped in HTML for display. addData
                            // compares the wrapped name, so duplicates are found by that exact
                            // string.
                            noticeSub.setNm("<h1><b>".concat(nobj.optString("nm")).concat("</b></h1>"));
                            noticeSub.setSbj(nobj.optString("sbj"));
                            noticeSub.setDtl("<p>".concat(nobj.optString("dtl")).concat("</p>"));
                            noticeSub.setBrf(nobj.optString("brf"));
                            noticeSub.setPrty(nobj.optString("prty"));
                            noticeSub.setRtpidatafeed(nobj.optString("rtpidatafeed"));
                            noticeSub.setMod(nobj.optString("mod"));
                            noticeSub.setUrl(nobj.optString("url"));

                            // srvc lists the route, direction and stop combinations the notice
                            // applies to. A missing array makes the loop throw, which is caught
                            // below and ends parsing for this reply.
                            JSONArray arrayNotice = nobj.optJSONArray("srvc");
                            List<Service> services = new ArrayList<>();
                            for (int j = 0; j < arrayNotice.length(); j++) {
                                Service service = new Service();
                                JSONObject object = arrayNotice.getJSONObject(j);
                                service.setRt(object.optString("rt"));
                                service.setRtdir(object.optString("rtdir"));
                                service.setStpid(object.optString("stpid"));
                                service.setStpnm(object.optString("stpnm"));

                                // To filter out the services data compared with the stops ID requested.
                                if (!service.getStpid().isEmpty()) {
                                    if (service.getStpid().equals(stopId)) {
                                        services.add(service);
                                    }
                                } else {
                                    // If the service has no stop ID, assign the requested one
                                    service.setStpid(stopId);
                                    services.add(service);
                                }

                                // The same growing list is set on each pass. With an empty srvc
                                // array it is never set, which is why the services.size() check
                                // below uses the local list.
                                noticeSub.setServices(services);
                            }
                            noticeList.add(noticeSub);
                            // This request's accumulated list replaces the stop's entry after each
                            // notice, so the last write holds every notice parsed from this reply.
                            AppConstant.hashMapNoticeOnlyForStopID.put(stopId, noticeList);
                            notice.setNoticeList(noticeList);

                            // A notice with no matching service is filed under the bare stop ID.
                            // Otherwise it is filed under one "rt.rtdir.stpid" key per service;
                            // for example, route 51, direction North and stop 1234 give
                            // "51.North.1234".
                            if (services.size() == 0) {
                                addData(stopId, noticeSub);
                            } else {
                                for (Service service : noticeSub.getServices()) {
                                    String concatKEY = service.getRt() + "." +
                                            service.getRtdir() + "." +
                                            service.getStpid();
                                    addData(concatKEY, noticeSub);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Each type checks only its own counter, so the finish callback can fire once for
                // every batch type that drains.
                if (NoticeApiType.PREICTION == type) {
                    if (noticePredictionCounter == 0) {
                        if (noticeApiCallingFinish != null)
                            noticeApiCallingFinish.onNoticeCallFinish(noticePredictionCounter);
                    }
                } else if (NoticeApiType.FAVORITE == type) {
                    if (noticeFavoriteCounter == 0) {
                        Log.e("noticeApiSize", "called finished" + noticePredictionCounter);
                        if (noticeApiCallingFinish != null)
                            noticeApiCallingFinish.onNoticeCallFinish(noticePredictionCounter);
                    }
                } else if (NoticeApiType.ERROR == type) {
                    if (noticeErrorPredictionCounter == 0) {
                        Log.e("noticeApiSize", "called finished" + noticePredictionCounter);
                        if (noticeApiCallingFinish != null)
                            noticeApiCallingFinish.onNoticeCallFinish(noticePredictionCounter);
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                if (NoticeApiType.PREICTION == type) {
                    noticePredictionCounter--;
                } else if (NoticeApiType.FAVORITE == type) {
                    noticeFavoriteCounter--;
                } else if (NoticeApiType.ERROR == type) {
                    noticeErrorPredictionCounter--;
                }
                // The nested conditional picks the counter that matches type, the same choice the
                // if-chain makes in onSuccess.
                if ((NoticeApiType.PREICTION == type ? noticePredictionCounter : NoticeApiType.FAVORITE == type
                        ? noticeFavoriteCounter : noticeErrorPredictionCounter) == 0 && noticeApiCallingFinish != null)
                    noticeApiCallingFinish.onNoticeCallFinish(noticePredictionCounter);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // JSON failures are routed to the text overload with the body turned into a
                // string, so each failure decrements exactly once.
                onFailure(statusCode, headers, String.valueOf(errorResponse), throwable);
            }
        });
    }

    /**
     * Adds the notice to the list under KEY unless an entry with an equal nm is already there; a
     * new key gets a fresh one-item list. Example: two replies that both return the same notice
     * for key "1234" leave a single entry.
     */
    void addData(String KEY, Notice noticeSub) {
        boolean isIdAvailable = false;
        if (AppConstant.hashMapNotice.containsKey(KEY)) {
            // Contains the ID - check if Message with subject is already in list.
            for (Notice nSub : AppConstant.hashMapNotice.get(KEY)) {
                if (noticeSub.getNm().equals(nSub.getNm())) {
                    isIdAvailable = true;
                    break;
                }
            }
            if (!isIdAvailable) {
                AppConstant.hashMapNotice.get(KEY).add(noticeSub);
            }
        } else {
            // Not yet added create new List, add notice to list, and put the ID and List to map.
            ArrayList<Notice> noticeListTemp = new ArrayList<>();
            noticeListTemp.add(noticeSub);
            AppConstant.hashMapNotice.put(KEY, noticeListTemp);
        }
    }

    /**
     * This method checks if Internet connection is available or not
     *
     * @param context {@link Context}
     * @return true if connection is available
     */
    public static boolean isInternetConnectionAvailable(Context context) {
        // Returns true only when the active network reports NET_CAPABILITY_VALIDATED. Missing
        // capabilities, or any exception such as a failed system-service lookup, leave the result
        // false.
        boolean isConnected = false;
        try {
            ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkCapabilities networkCapabilities = connMgr.getNetworkCapabilities(connMgr.getActiveNetwork());
            if (networkCapabilities != null) {
                if (networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                    isConnected = true;
                } else {
                    isConnected = false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isConnected;
    }

    /**
     * Gets the status of the vehicles collected from the predictions
     *
     * @param listener listener notified when the status call has finished
     */
    private void getPredictionsVehiclesInfo(IMultipleCallListener listener) {
        // Sends every key currently in vehicleStatusHashMap as {"Vehicles":[...]} and stores the
        // returned occupancy for each one. When the map is empty no request is made, so
        // listener.onVehicleStatusFinished is not called at all.
        ArrayList<String> vehicle = new ArrayList<>();
        try {
            for (String i : AppConstant.vehicleStatusHashMap.keySet()) {
                vehicle.add(i);
            }

            JSONObject jsonObjectPayload = new JSONObject();
            JSONArray jsArray = new JSONArray();
            for (int i = 0; i < vehicle.size(); i++) {
                jsArray.put(vehicle.get(i));
            }
            if (vehicle.size() > 0) {
                jsonObjectPayload.put("Vehicles", jsArray);
                // The token is appended directly after the method path, with no separator added
                // here.
                new MyAPICallingClass(Constants.BASE_URL + Constants.METHOD_VEHICLE_STATUS + Constants.TOKEN,
                        MyAPICallingClass.MyAPICallingClassMethodPOST, jsonObjectPayload.toString())
                        .getResponse(new MyAPICallingClassListener() {
                            @Override
                            public void onFinish() {
                            }

                            @Override
                            public void onResponse(String response) {
                                try {
                                    JSONArray jsArray = new JSONArray(response);
                                    for (int i = 0; i < jsArray.length(); i++) {
                                        JSONObject jsonObject = jsArray.optJSONObject(i);
                                        String vehicleId = jsonObject.optString("VehicleId");
                                        // A missing occupancy status is stored as "-", so the
                                        // display always has a value.
                                        String vehicleStatus = jsonObject.optString("EstimatedOccupancyStatus", "-");
                                        String colorCode = jsonObject.optString("EstimatedOccupancyStatusColor");
                                        VehicleStatus status = new VehicleStatus(vehicleId, vehicleStatus, colorCode);
                                        // Only vehicles already in the map are updated; IDs in the
                                        // reply that were never registered by a prediction are
                                        // ignored.
                                        if (AppConstant.vehicleStatusHashMap.containsKey(vehicleId)) {
                                            AppConstant.vehicleStatusHashMap.put(vehicleId, status);
                                        }
                                    }
                                } catch (Exception e) {
                                    Log.e("getPredictions", "Exception: " + e.getMessage());
                                }
                                // The listener is told after a reply even when parsing threw, and
                                // the error path below tells it too, so it hears once per request.
                                listener.onVehicleStatusFinished();
                            }

                            @Override
                            public void onError(String error, int errorCode) {
                                Log.e("getPredictions -2", "failure JSONObject" + error);
                                listener.onVehicleStatusFinished();
                            }
                        });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Initializes the report
     */
    protected void initializeReport() {
        // Reads the serialized report list from external_reports; a null result is replaced by an
        // empty list, so reports is never null afterward.
        reports = (ArrayList<Report>) Common.deSerialize(Common.getExternalDirectoryWithAppName("external_reports"));
        if (reports == null)
            reports = new ArrayList<>();
    }

    /**
     * Call this method to pass up a request
     *
     * @param isBack triggerd from back is true or from submit button is false
     */
    protected void submitPassupForm(AlertDialog alertDialog, Prediction data, CardView cardView, String comment, String[] passupValues, boolean isBack) {
        // Reloads reports first, so a newly received report is appended to what is already on
        // file. cardView stays visible while the request runs and is hidden by the success,
        // failure and finish paths alike.
        initializeReport();
        cardView.setVisibility(View.VISIBLE);
        // The payload carries the device's default locale string next to the prediction, comment
        // and selected values.
        String passupPayload = AppConstant.getPassUpPayload(data, comment, passupValues, Locale.getDefault().toString());
        Log.e(TAG, "submitForm passup-> : " + passupPayload);
        ACTransitAPIs.submitPassUp(passupPayload, new APITask() {
            @Override
            public void onSuccess(String response) {
                Log.e(TAG, "onSuccess: " + response);
                try {
                    // The literal "Server-unavailable!" shows the generic error alert. A body with
                    // "ok" shows the server message unless ok is "true", in which case nothing
                    // further happens. Only a body with incident produces a stored report.
                    if (response.equals("Server-unavailable!")) {
                        runOnUiThread(() -> Common.openAlert(BaseActivity.this, getStringResource(R.string.error), false));
                    } else if (new JSONObject(response).has("ok")) {
                        JSONObject jsonObject = new JSONObject(response);
                        if (!jsonObject.optString("ok").equals("true"))
                            runOnUiThread(() -> Common.openAlert(BaseActivity.this, jsonObject.optString("message"), false));
                    } else {
                        JSONObject jsonObject = new JSONObject(response);
                        if (jsonObject.has("incident")) {
                            String path = Common.getExternalDirectoryWithAppName("external_reports");
                            if (jsonObject.has("incident")) {
                                JSONObject objIncident = jsonObject.optJSONObject("incident");
                                String id = String.valueOf(jsonObject.optInt("id"));
                                String ticket = String.valueOf(jsonObject.optInt("ticketId"));
                                String status = jsonObject.optString("status");
                                String salt = jsonObject.optString("saltGuid");
                                String comments = jsonObject.optString("comments");
                                String dateTime = objIncident.optString("dateTime");
                                String destination = objIncident.optString("destination");
                                String line = objIncident.optString("line");
                                String location = objIncident.optString("location");
                                String vehicle = objIncident.optString("vehicle");
                                String firstName = "", lastName = "", phoneNumber = "", email = "";
                                if (vehicle == null) {
                                    vehicle = "";
                                }

                                if (jsonObject.has("contact")) {
                                    JSONObject objContact = jsonObject.optJSONObject("contact");
                                    firstName = objContact.optString("firstName");
                                    lastName = objContact.optString("lastName");
                                    phoneNumber = objContact.optString("mobilePhone");
                                    email = objContact.optString("emailAddress");
                                }
                                String date = "";
                                // A timestamp with a zone marker is parsed with the Z pattern,
                                // otherwise without it. Both produce "MM-dd-yyyy'T'hh:mm:ss a", so
                                // splitting on "T" gives the date part and the 12-hour time with
                                // its AM/PM suffix.
                                if (!dateTime.contains("z") && !dateTime.contains("Z")) {
                                    date = DateUtility.convertDateToString(dateTime, "yyyy-MM-dd'T'HH:mm:ss", "MM-dd-yyyy'T'hh:mm:ss a");
                                } else {
                                    date = DateUtility.convertDateToString(dateTime, "yyyy-MM-dd'T'HH:mm:ssZ", "MM-dd-yyyy'T'hh:mm:ss a");
                                }
                                // The report takes the ticket, contact fields, the date and time
                                // halves, vehicle, line, location, the third entry of type_list,
                                // status, destination and comments; the remaining arguments are
                                // empty, null or -1.
                                Report report = new Report(ticket, firstName, lastName, email, phoneNumber, date.split("T")[0], date.split("T")[1], vehicle, line, location, "", null, null, getResources().getStringArray(R.array.type_list)[2], status, destination, comments, null, -1);
                                report.setGuid(salt);
                                report.setTimeStamp(Common.getCurrentDateTime());
                                BaseActivity.this.reports.add(report);
                                // The whole list is written back to the same file, replacing what
                                // was there.
                                Common.serialize(BaseActivity.this.reports, path);
                                String time = (String) objIncident.get("dateTime");
                                // The raw dateTime is stored under the prediction's
                                // route-direction-stop key in the persisted map.
                                saveHashMapInSharedPref(createKeyValuePair(data, time));
                                runOnUiThread(() -> Common.openAlert(BaseActivity.this, getStringResource(R.string.pass_up_submitted), isBack));
                            }
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // Runs after every success path, including one that ended in a caught exception,
                // so the dialog is dismissed and the card hidden regardless.
                runOnUiThread(() -> {
                    if (alertDialog != null)
                        alertDialog.dismiss();
                    cardView.setVisibility(View.GONE);
                });
            }

            @Override
            public void onFailure(String response, int errorCode) {
                Log.e(TAG, "onFailure: " + response);
                runOnUiThread(() -> {
                    // The error dialog cannot be cancelled, so it is closed only through its OK
                    // button.
                    AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);
                    builder.setMessage(getStringResource(R.string.error));
                    builder.setPositiveButton(getString(R.string.ok_cap), (dialogInterface, i) -> {
                        dialogInterface.dismiss();
                    });
                    AlertDialog errorDialog = builder.create();
                    errorDialog.setCancelable(false);
                    errorDialog.show();
                    cardView.setVisibility(View.GONE);
                });
            }

            @Override
            public void onFinish() {
                runOnUiThread(() -> cardView.setVisibility(View.GONE));
            }
        });
    }

    /**
     * Registers the given favorite
     *
     * @param payLoad {@link String} of payload
     */
    protected void registerFavorite(String payLoad) {
        // Sends the registration payload. A "success" status only logs the server message, and
        // failures are ignored.
        ACTransitAPIs.registerFavorite(payLoad, new APITask() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    String status = jsonObject.optString("status");
                    String message = jsonObject.optString("message");
                    if (status.equalsIgnoreCase("success")) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Log.e(TAG, "registerFavorite " + message);
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(String response, int errorCode) {

            }

            @Override
            public void onFinish() {

            }
        });
    }

    /**
     * Gson turns the whole map into JSON, which replaces the value stored under HASH_KEY.
     */
    private void saveHashMapInSharedPref(HashMap<String, String> hashMap) {
        Gson gson = new Gson();
        String stringifyHashMap = gson.toJson(hashMap);
        sessionManager.setHashStringValue(AppConstant.HASH_KEY, stringifyHashMap);
    }

    // Key is "route-direction-stopID", value is the given time; added to the stored map
    private HashMap<String, String> createKeyValuePair(Prediction prediction, String value) {
        String key = prediction.getRoute() + "-" + prediction.getRouteDirection().trim().replaceAll(" ","")
                + "-" + prediction.getStopID();
        HashMap<String, String> savedTimes = sessionManager.getHashStringValue(AppConstant.HASH_KEY);
        if (savedTimes == null) savedTimes = new HashMap<>();
        savedTimes.put(key, value);
        return savedTimes;
    }

    /**
     * Mirrors registerFavorite with the unregister endpoint: a successful status is only logged,
     * and failures are ignored.
     */
    protected void unRegisterFavorite(String payLoad) {
        ACTransitAPIs.unRegisterFavorite(payLoad, new APITask() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    String status = jsonObject.optString("status");
                    String message = jsonObject.optString("message");
                    if (status.equalsIgnoreCase("success")) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Log.e(TAG, "unRegisterFavorite " + message);
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(String response, int errorCode) {

            }

            @Override
            public void onFinish() {

            }
        });
    }

    /**
     * When RESTORED_DATA is set, every local favorite is registered again and the flag is cleared
     * on the last one. An empty list leaves the flag set. It runs before callPredictionApiFavorite
     * builds its requests.
     */
    private void shouldRegisterRestoredFavoritePredictions() {
        if (AppConstant.RESTORED_DATA) {
            int favoriteListSize = PredictionFavoriteManager.getInstance().getLocalFavoriteList().size();
            for (int i = 0; i < favoriteListSize; i++) {
                Prediction prediction = PredictionFavoriteManager.getInstance().getLocalFavoriteList().get(i);
                registerFavorite(AppConstant.geFavoriteRegisterAndUnregisterPayload(prediction.getRoute(), prediction.getStopID()));
                if (favoriteListSize - 1 == i) {
                    AppConstant.RESTORED_DATA = false;
                }
            }
        }
    }

}
