/*
 * Keeps one process-wide list of bus stops that is refreshed from a web service and cached on
 * disk. updateStops loads the stored count, timestamp and date from SessionManager, then calls a
 * summary endpoint. When the count and timestamp match and the stored date is today, the stops
 * come from a serialized cache file. Otherwise the full list is downloaded, sorted and written to
 * that file, and today's date is stored. Either path converts the records into BusStop objects in
 * allBusTops and reports them through IFetchBusStopsCallback. setContext with an Activity, the
 * callbacks and the card view passed to updateStops must be in place first, because the overlay
 * and listeners use them.
 */
package com.cytario.actransit.utils;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.cardview.widget.CardView;

import com.cytario.actransit.AppConstant;
import com.cytario.actransit.Constants;
import com.cytario.actransit.R;
import com.cytario.actransit.model.BusStop;
import com.cytario.actransit.model.BusStopSerializable;
import com.cytario.actransit.ws.HttpsAsyncClient;
import com.google.android.gms.maps.model.LatLng;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class LocalBusStops {

    private static final String TAG = "LocalBusStops";
    /**
     * Created lazily by getInstance; every caller shares this instance and all the state below.
     */
    private static LocalBusStops mInstance;
    /**
     * The live list handed to listeners. setListData refills this same object in place rather than
     * replacing it, so references already given out see the new stops.
     */
    public List<BusStop> allBusTops = new ArrayList<>();
    /**
     * Static switch read by registerBusStopListener. When it is true, an empty or still-loading
     * result calls hideLoader instead of delivering stops typed "unknown". Nothing in this class
     * sets it.
     */
    public static boolean unkown = false;
    private IFetchBusStopsCallback iFetchBusStopsCallback;
    private IInternetNotConnectedCallBack iInternetNotConnectedCallBack;
    private Context mContext;
    private Location mLocation;
    private List<BusStop> allBusTopsForPassup = new ArrayList<>();
    /**
     * The disk-cache form of the stops, which setListData converts into allBusTops.
     */
    private List<BusStopSerializable> allBusTopsSerializable = new ArrayList<>();
    /**
     * Passed to listeners as the result type; it defaults to the literal text "null", not a null
     * reference.
     */
    private String type = "null";
    private String STOPS_FILE_NAME = "allStops_new.json";
    /**
     * Stop ids joined by getStopIds; callers fill this list directly.
     */
    public List<String> ids = new ArrayList<>();
    private boolean isFetched = false;
    private CardView cardViewProgressBar;
    /**
     * True from the start of the full download until one of its handlers ends. While it is set,
     * the summary handler does not start another download.
     */
    public boolean iamBsy = false;
    /**
     * True while the summary request is pending; registerBusStopListener then reports the stops as
     * "unknown".
     */
    public boolean gettingStops = false;
    /**
     * Values saved after the last summary call and loaded by updateStops, for comparison with the
     * next summary response. countVal stays 0 and timeVal stays empty unless both keys are stored.
     */
    private int countVal = 0;
    private String dateVal = "";
    private String timeVal = "";
    public final static String APP_CONSTANT_APPNAME = "AC_Transit";
    private SessionManager sessionManager;
    int counter = 0;

    private LocalBusStops() {
        super();
    }

    public void setiInternetNotConnectedCallBack(IInternetNotConnectedCallBack iInternetNotConnectedCallBack) {
        this.iInternetNotConnectedCallBack = iInternetNotConnectedCallBack;
    }

    public void setContext(Context mContext) {
        this.mContext = mContext;
    }

    public void setIBusStopCallback(IFetchBusStopsCallback iBusStopCallback) {
        this.iFetchBusStopsCallback = iBusStopCallback;
    }

    /**
     * Synchronized so two threads can't each create an instance on first use.
     */
    public static synchronized LocalBusStops getInstance() {
        if (mInstance == null) {
            mInstance = new LocalBusStops();
        }
        return mInstance;
    }

    /**
     * Entry point of a refresh. It needs mContext set for the session store, and the card view
     * given here becomes the overlay used by every later show or hide.
     */
    public void updateStops(CardView cardView) {
        this.cardViewProgressBar = cardView;
        sessionManager = new SessionManager(mContext);
        try {
            // Count and time are read only as a pair. If one is missing, the defaults stay and the
            // summary comparison fails unless the response also lacks them.
            if (sessionManager.containValue(AppConstant.COUNT_KEY) && sessionManager.containValue(AppConstant.TIME_KEY)) {
                countVal = sessionManager.getIntValue(AppConstant.COUNT_KEY);
                timeVal = sessionManager.getStringValue(AppConstant.TIME_KEY);
            }
            if (sessionManager.containValue(AppConstant.DATE_KEY)) {
                dateVal = sessionManager.getStringValue(AppConstant.DATE_KEY);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        checkBusStopsShouldUpdateOrNotUsingAPI(cardView);
    }

    /**
     * Re-delivers the current allBusTops to the listener under the current type, with no network
     * call.
     */
    public void parseBusStops() {
        registerBusStopListener(allBusTops, getType());
    }


    /**
     * Sizes the buffer from available(), reads once and decodes as UTF-8. Returns null when the
     * asset can't be opened or read.
     */
    private String loadJSONFromAsset(String fileName) {
        String json = null;

        try {
            InputStream is = mContext.getAssets().open(fileName);

            int size = is.available();

            byte[] buffer = new byte[size];

            is.read(buffer);

            is.close();

            json = new String(buffer, StandardCharsets.UTF_8);


        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return json;

    }

    /**
     * Builds a Location with the provider name "gps" from raw coordinates; used for the fallback
     * position.
     */
    protected Location getLocation(double latitude, double longitude) {
        Location l = new Location("gps");
        l.setLatitude(latitude);
        l.setLongitude(longitude);

        return l;
    }

    /**
     * Outcome: a non-empty list with no summary pending is delivered with the given type.
     * Otherwise unkown true calls hideLoader, and unkown false delivers the list typed "unknown".
     * Without a listener it only logs.
     */
    private void registerBusStopListener(List<BusStop> allStops, String type) {
        if (iFetchBusStopsCallback != null) {
            // The listener always receives a location; the fixed coordinate is stored once and
            // reused by later calls.
            if (getmLocation() == null) {
                setmLocation(getLocation(37.769586, -122.245098));
                Log.e("default location set", "registerBusStopListener: " + type);
            }
            if (allStops.size() > 0) {
                if (!gettingStops)
                    iFetchBusStopsCallback.onBusStopsFetchedFromJson(allStops, type, getmLocation());
                else {
                    if (unkown)
                        iFetchBusStopsCallback.hideLoader();
                    else {
                        Log.e(TAG, "Please wait Loading stops data: ");
                        iFetchBusStopsCallback.onBusStopsFetchedFromJson(allStops, "unknown", getmLocation());
                    }
                }
            } else {
                if (unkown) {
                    iFetchBusStopsCallback.hideLoader();
                } else {
                    Log.e(TAG, "Please wait Loading stops data: ");
                    iFetchBusStopsCallback.onBusStopsFetchedFromJson(allStops, "unknown", getmLocation());
                }
            }
        } else {
            Log.e(TAG, "REGISTER IFetchBusStopsCallback LISTENER IN CLASS");
        }
    }


    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Location getmLocation() {
        return mLocation;
    }

    public void setmLocation(Location mLocation) {
        this.mLocation = mLocation;
    }

    /**
     * Clears the selection on every stop in place; the contents and order of the list stay the
     * same.
     */
    public void resetData() {
        for (int i = 0; i < allBusTops.size(); i++) {
            allBusTops.get(i).setSelected(false);
        }
    }

    /**
     * Joins ids with a percent-encoded comma for use in a query string, e.g. ids "12" and "34"
     * give "12%2c34". An empty list gives "".
     */
    public String getStopIds() {

        String idsCSV = "";
        if (ids.size() > 0) {
            idsCSV = TextUtils.join("%2c", ids);
            Log.e("ids%", "\t" + idsCSV);
        }


        return idsCSV;

    }

    /**
     * Returns the live list, so changes made by the caller affect getStopIds.
     */
    public List<String> getids() {

        return ids;

    }

    /**
     * Downloads every stop and replaces both lists and the cache file.
     * iInternetNotConnectedCallBack must already be set, because it is called without a null check
     * when offline.
     */
    private void getAllBusStops(final CardView cardView) {

        String url = Constants.BASE_URL + "stops?token=" + Constants.TOKEN;
        Log.e(TAG, "getAllBusStops: " + Constants.BASE_URL + "stops");

        if (!isInternetConnectionAvailable(mContext)) {
            Toast.makeText(mContext, mContext.getResources().getString(R.string.internet_error), Toast.LENGTH_SHORT).show();
            iInternetNotConnectedCallBack.internetNotConnected();
            return;
        }

        // Set before the request so that a summary response arriving meanwhile won't start a
        // second download. Each failure handler below clears it, and so does the success handler.
        iamBsy = true;
        HttpsAsyncClient.getInstance().getHttpClient().get(url, new JsonHttpResponseHandler() {
            private String TAG = "getAllBusStops";

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                super.onSuccess(statusCode, headers, response);
                Log.e(TAG, "onSuccess: " + response);

                // With a non-empty response, a cache file that holds stops is first rewritten as
                // an empty list before the new list is parsed.
                if (response.length() > 0) {
                    String allStopsPath = getCacheDirectoryWithAppName() + "bus_stops";
                    ArrayList<BusStopSerializable> temp_stops = (ArrayList<BusStopSerializable>) deSerialize(allStopsPath);
                    if (temp_stops != null) {
                        if (temp_stops.size() > 0) {
                            // clear the cached stops before refilling
                            temp_stops = new ArrayList<>();
                            serialize(temp_stops, allStopsPath);
                        }
                    }
                }

                try {
                    List<BusStopSerializable> tempStops = new ArrayList<>();
                    // The opt* getters turn a missing key into 0, "" or NaN rather than an error.
                    // A non-object element makes optJSONObject return null; the resulting
                    // exception is caught, so the in-memory lists stay unchanged and the listener
                    // is not called.
                    for (int i = 0; i < response.length(); i++) {
                        JSONObject jsonObject = response.optJSONObject(i);


                        BusStopSerializable busTop = new BusStopSerializable();
                        busTop.setStopId(jsonObject.optInt("StopId"));
                        busTop.setName(jsonObject.optString("Name"));
                        busTop.setLatitude(jsonObject.optDouble("Latitude"));
                        busTop.setLongitude(jsonObject.optDouble("Longitude"));
                        busTop.setScheduledTime(jsonObject.optString("ScheduledTime"));
                        busTop.setSelected(false);
                        tempStops.add(busTop);

                    }

                    // Replaces the list already held. The sorted list is what gets written to disk
                    // and mirrored into allBusTops.
                    allBusTopsSerializable = tempStops;
                    // sort stops from json
                    AppConstant.sortStopsFromJsonTemp((ArrayList<BusStopSerializable>) allBusTopsSerializable, true);

                    // The sorted list is written to the same path the summary handler reads from.
                    String allStopsPath = getCacheDirectoryWithAppName() + "bus_stops";
                    serialize(allBusTopsSerializable, allStopsPath);

                    setListData();
                    registerBusStopListener(allBusTops, getType());


                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Runs even when parsing failed, so every success callback removes the overlay and
                // clears the busy flag.
                hideBsyProgressBar();
                iamBsy = false;
            }


            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                Log.e(TAG, "onFailure: " + responseString);
                iamBsy = false;
                hideBsyProgressBar();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                Log.e(TAG, "onFailure JSONObject : " + errorResponse);
                iamBsy = false;
                hideBsyProgressBar();

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                Log.e(TAG, "onFailure JSONArray : " + errorResponse);
                iamBsy = false;
                hideBsyProgressBar();
            }

        });


    }


    public boolean isFetched() {
        return isFetched;
    }


    /**
     * Reports connected only when the active network has the validated capability. Any exception
     * yields false.
     */
    public static boolean isInternetConnectionAvailable(Context context) {
        boolean result = false;
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
            if (networkCapabilities != null && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                result = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Compares the id text case-insensitively with each stop id and returns the first matching
     * name. Returns "" when nothing matches or the list is empty.
     */
    public String getStopName(String posId) {
        String stopName = "";
        for (int i = 0; i < allBusTops.size(); i++) {
            if (posId.equalsIgnoreCase(String.valueOf(allBusTops.get(i).getStopId()))) {
                stopName = allBusTops.get(i).getName();
                break;
            }
        }
        return stopName;

    }

    /**
     * Asks the summary endpoint whether the stop set has changed. When offline it only shows a
     * toast and returns, leaving gettingStops false and the overlay hidden.
     */
    private void checkBusStopsShouldUpdateOrNotUsingAPI(final CardView cardView) {
        if (!isInternetConnectionAvailable(mContext)) {
            Toast.makeText(mContext, mContext.getResources().getString(R.string.internet_error), Toast.LENGTH_SHORT).show();
            return;
        }
        gettingStops = true;
        showBsyProgressBar();
        String url = Constants.BASE_URL + Constants.METHOD_SUMMARY + "&token=" + Constants.TOKEN;
        Log.e("Summary api", "i am calling every time app run: ");

        HttpsAsyncClient.getInstance().getHttpClient().get(url, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Log.e("Summary api", "onSuccess: ");
                // Missing keys give 0 and "", the same as the defaults when nothing is stored. A
                // first run therefore passes this check, then fails the date check on an empty
                // date and downloads.
                final int apiCountVal = response.optInt("Count");
                final String apiTimeVal = response.optString("LastUpdatedDateTime");
                if (countVal == apiCountVal && timeVal.equalsIgnoreCase(apiTimeVal)) {
                    // Both date helpers use the MM/dd/yyyy pattern, so a cache written on an
                    // earlier day is not reused even when the count and time match.
                    if (!dateVal.isEmpty() && dateVal.equals(getCurrentDate())) {
                        String allStopsPath = getCacheDirectoryWithAppName() + "bus_stops";
                        Log.e(TAG, "onSuccess: inside Local Bus stops ---- Date " + sessionManager.getStringValue(AppConstant.DATE_KEY));
                        allBusTopsSerializable = (ArrayList<BusStopSerializable>) deSerialize(allStopsPath);
                        // A missing or unreadable cache file falls back to a full download on the
                        // UI thread. The overlay is hidden and shown again so it stays up during
                        // the download.
                        if (allBusTopsSerializable == null) {
                            allBusTopsSerializable = new ArrayList<>();
                            ((Activity) mContext).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    hideBsyProgressBar();
                                    showBsyProgressBar();
                                    Log.e(TAG, "onSuccess: inside Local Bus stops ---- Date " + sessionManager.getStringValue(AppConstant.DATE_KEY));
                                    getAllBusStops(cardView);
                                }
                            });
                        } else {
                            setListData();
                            hideBsyProgressBar();
                        }
                        // Runs before gettingStops is cleared at the end of this handler. With
                        // stops present, the listener therefore gets type "unknown", or hideLoader
                        // when unkown is set.
                        registerBusStopListener(allBusTops, getType());
                    } else {
                        // Skips a second download when one is already running and only hides the
                        // overlay.
                        if (!iamBsy) {
                            Log.e("called from", "checkBusStopsShouldUpdateOrNotUsingAPI");
                            ((Activity) mContext).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    hideBsyProgressBar();
                                    showBsyProgressBar();
                                    Log.d(TAG, "run: call bustop api2");
                                    Log.e(TAG, "onSuccess: inside get Bus stops from api");
                                    String currDate = getFormattedDate();
                                    Log.e(TAG, "onSuccess: inside get Bus stops from api ---- Date " + currDate);
                                    // Today's date is stored before the download starts, so it is
                                    // recorded even if the download later fails.
                                    sessionManager.setStringValue(AppConstant.DATE_KEY, currDate);
                                    getAllBusStops(cardView);
                                }
                            });

                        } else {
                            hideBsyProgressBar();
                        }
                    }
                } else {
                    if (!iamBsy) {
                        Log.e("called from", "checkBusStopsShouldUpdateOrNotUsingAPI");
                        ((Activity) mContext).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hideBsyProgressBar();
                                showBsyProgressBar();
                                Log.d(TAG, "run: call bustop api2");
                                String currDate = getFormattedDate();
                                Log.e(TAG, "run: Inside time Value Else block");
                                Log.e(TAG, "run: Inside time Value Else block ---- Date " + currDate);
                                sessionManager.setStringValue(AppConstant.DATE_KEY, currDate);
                                getAllBusStops(cardView);
                            }
                        });
                    } else {
                        hideBsyProgressBar();
                    }
                }
                // The new count and time are saved on every successful response, whichever branch
                // ran, so the next refresh compares against them.
                sessionManager.setIntValue(AppConstant.COUNT_KEY, apiCountVal);
                sessionManager.setStringValue(AppConstant.TIME_KEY, apiTimeVal);
                gettingStops = false;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                Log.e("Check Api", "onFailure: ");
                // On a summary failure the full list is downloaded without the iamBsy check used
                // in the success path.
                gettingStops = false;
                hideBsyProgressBar();
                showBsyProgressBar();
                Log.d(TAG, "run: call bustop api2");
                getAllBusStops(cardView);

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // Delegates to the String variant, turning a null error body into the text "null".
                onFailure(statusCode, headers, String.valueOf(errorResponse), throwable);
            }
        });
    }

    /**
     * Formats today as MM/dd/yyyy. This helper names the default locale explicitly and
     * getFormattedDate uses it implicitly, so the stored and compared strings match.
     */
    private String getCurrentDate() {
        Date c = Calendar.getInstance().getTime();
        SimpleDateFormat df = new SimpleDateFormat("MM/dd/yyyy", Locale.getDefault());
        return df.format(c);
    }

    private String getFormattedDate() {
        Date c = Calendar.getInstance().getTime();
        SimpleDateFormat df = new SimpleDateFormat("MM/dd/yyyy");
        String formattedDate = df.format(c);
        return formattedDate;
    }

    /**
     * Writes the object with Java serialization, replacing any existing file. A null object is
     * ignored and every exception is swallowed, so callers can't tell that a write failed. Both
     * streams are closed again afterwards, which covers a write that threw before its own close.
     */
    public static void serialize(Object object, String fileName) {
        if (object == null)
            return;
        FileOutputStream fileOutputStream = null;
        ObjectOutputStream objectOutputStream = null;
        try {
            File cacheDirectory = new File(fileName);
            if (cacheDirectory.exists()) {
                cacheDirectory.delete();
            }
            fileOutputStream = new FileOutputStream(fileName);
            objectOutputStream = new ObjectOutputStream(fileOutputStream);
            objectOutputStream.writeObject(object);
            objectOutputStream.flush();
            objectOutputStream.close();
        } catch (Exception e) {

        }
        if (objectOutputStream != null)
            try {
                objectOutputStream.close();
            } catch (Exception e) {

            }
        if (fileOutputStream != null)
            try {
                fileOutputStream.close();
            } catch (Exception e) {

            }
    }

    /**
     * Returns the app subfolder of the cache directory with a trailing slash, so callers just
     * append a file name, e.g. "<cache>/AC_Transit/bus_stops". On an exception it returns "",
     * which makes that path relative.
     */
    public String getCacheDirectoryWithAppName() {
        try {
            File cacheDirectory = new File(mContext.getCacheDir(), APP_CONSTANT_APPNAME);
            if (!cacheDirectory.exists()) {
                cacheDirectory.mkdir();
            }
            return cacheDirectory.getAbsolutePath() + "/";
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Returns null when the file is missing, when reading fails or when closing either stream
     * fails; callers treat null as no cache.
     */
    public static Object deSerialize(String fileName) {
        Object object = null;
        FileInputStream fileInputStream = null;
        ObjectInputStream objectInputStream = null;
        try {
            File file = new File(fileName);
            if (file.exists()) {
                fileInputStream = new FileInputStream(fileName);
                objectInputStream = new ObjectInputStream(fileInputStream);
                object = objectInputStream.readObject();
            }
        } catch (Exception e) {

        }
        if (objectInputStream != null)
            try {
                objectInputStream.close();
            } catch (Exception e) {
                object = null;
            }
        if (fileInputStream != null)
            try {
                fileInputStream.close();
            } catch (Exception e) {
                return null;
            }
        return object;
    }

    /**
     * Builds each BusStop unselected, with a Location whose provider is named after the stop and a
     * LatLng. It then refills allBusTops in place and sorts it.
     */
    private void setListData() {
        List<BusStop> tempStops = new ArrayList<>();
        for (int i = 0; i < allBusTopsSerializable.size(); i++) {
            BusStopSerializable busTopSerial = allBusTopsSerializable.get(i);
            BusStop busStop = new BusStop();
            busStop.setStopId(busTopSerial.getStopId());
            busStop.setName(busTopSerial.getName());
            busStop.setLatitude(busTopSerial.getLatitude());
            busStop.setLongitude(busTopSerial.getLongitude());
            busStop.setScheduledTime(busTopSerial.getScheduledTime());
            busStop.setSelected(false);
            Location location = new Location(busTopSerial.getName());
            location.setLatitude(busTopSerial.getLatitude());
            location.setLongitude(busTopSerial.getLongitude());
            busStop.setLocation(location);
            busStop.setLatlong(new LatLng(busTopSerial.getLatitude(), busTopSerial.getLongitude()));
            tempStops.add(busStop);
        }
        allBusTops.clear();
        allBusTops.addAll(tempStops);
        // sort stops from json
        AppConstant.sortStopsFromJson((ArrayList<BusStop>) allBusTops, true);
    }

    /**
     * Implemented by whoever shows the stops; onBeforeFetching is never called in this class.
     */
    public interface IFetchBusStopsCallback {
        public void onBeforeFetching();

        public void onBusStopsFetchedFromJson(List<BusStop> allBusStops, String type, Location location);

        public void hideLoader();
    }


    public interface IInternetNotConnectedCallBack {
        public void internetNotConnected();
    }

    /**
     * These variants post to the UI thread. The busy variants below run on the calling thread and
     * also block touches.
     */
    private void showProgressBar() {
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cardViewProgressBar.setVisibility(View.VISIBLE);
            }
        });
    }

    private void hideProgressBar() {
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cardViewProgressBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * FLAG_NOT_TOUCHABLE makes the window ignore touches while the overlay shows, and
     * hideBsyProgressBar clears it. Both need mContext to be an Activity and the card view from
     * updateStops.
     */
    private void showBsyProgressBar() {
        Log.e(TAG, "showBsyProgressBar: ");
        ((Activity) mContext).getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        cardViewProgressBar.setVisibility(View.VISIBLE);
    }

    private void hideBsyProgressBar() {
        Log.e(TAG, "hideBsyProgressBar: ");
        ((Activity) mContext).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        cardViewProgressBar.setVisibility(View.GONE);
    }

    /**
     * Makes an exact, case-sensitive match of the id text against each stop id. Returns false for
     * an empty list.
     */
    public boolean isValidStop(String stopId){
        boolean isValid = false;
        for(int i=0;i<allBusTops.size();i++){
            BusStop busStop = allBusTops.get(i);
            String stop = String.valueOf(busStop.getStopId());
            if(stop.equals(stopId)){
                isValid = true;
                break;
            }
        }
        Log.e(TAG, "isValidStop: "+isValid );
        return isValid;
    }
}
