/*
 * Shows the user's favorite stop and route predictions in a RecyclerView and refreshes them on a
 * timer. Each timer tick runs on the main thread, reads the stored favorites through
 * PredictionFavoriteManager and sends one predictions request per favorite. callCounter counts the
 * outstanding requests down while results collect in updatePredictionSelected. When the counter
 * reaches zero, onAllCallsFinished groups the results by stop, route and direction, turning each
 * arrival into a Vehicle on one Prediction, then sorts the groups by route and redraws the
 * adapter. isBsy marks a refresh in progress; the timer starts from onCreateView or onResume and
 * is cancelled in onStop, onDestroyView and onDestroy.
 */
package com.cytario.actransit;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cytario.actransit.adapter.PredictionAdapter;
import com.cytario.actransit.listeners.IFavoriteListener;
import com.cytario.actransit.listeners.IMultipleCallListener;
import com.cytario.actransit.listeners.INoticeApiListener;
import com.cytario.actransit.model.Notice;
import com.cytario.actransit.model.Prediction;
import com.cytario.actransit.model.Vehicle;
import com.cytario.actransit.utils.DateUtility;
import com.cytario.actransit.utils.MyLog;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class FavouriteFragment extends Fragment implements IFavoriteListener, IMultipleCallListener
{
    PredictionFavoriteManager
            favoriteManager;
    /**
     * Set to null by onStop, and onResume treats null as the sign that the timer must be rebuilt.
     */
    private Timer favTimer=new Timer();
    private String TAG = "FavouriteFragment";
    private TextView no_prediction_txt;
    private ProgressBar progressCircular;
    /**
     * Groups one refresh's results under the concatenation of stop ID, route and direction; each
     * tick clears it before sending requests.
     */
    HashMap<String, Prediction> hashMap = new HashMap<>();
    private OnListFragmentInteractionListener mListener;
    private RecyclerView recyclerView;
    /**
     * The adapter holds this very list, so it is changed in place and then followed by
     * notifyDataSetChanged.
     */
    private ArrayList<Prediction> predictionSelected = new ArrayList<>();
    /**
     * Raw per-vehicle results of the current refresh, filled by the valid and error callbacks.
     */
    private ArrayList<Prediction> updatePredictionSelected = new ArrayList<>();
    private PredictionAdapter adapter;
    private boolean isBsy = false;
    private String API_TAG = "api";
    /**
     * Requests still outstanding; set to the favorite count before any request is sent, and
     * lowered by each success or failure callback.
     */
    private int callCounter = 0;
    /**
     * Points at this fragment (set in initViews), and the request callbacks report through it.
     */
    private IMultipleCallListener multipleCallListener;

    public FavouriteFragment() {
        // Required empty public constructor
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Stops the ticks once the views they update are gone.
        if(favTimer!=null)
        favTimer.cancel();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_favourite, container, false);
        // mListener is set in onAttach, which runs before onCreateView, so the host receives this
        // title.
        setTitle("Favorites");
        initViews(view);
        favoriteManager = PredictionFavoriteManager.getInstance();
        favoriteManager.setContext(getContext());
        // Loads the stored favorites into memory before the adapter and timer start.
        favoriteManager.loadFavoriteList();

        // predictionSelected starts empty and is filled by the first refresh.
        adapter = new PredictionAdapter(getActivity(), predictionSelected);
        adapter.setiFavoriteListener(this);
        recyclerView.setAdapter(adapter);
        // The first tick runs at once because its initial delay is zero.
        setFavTimer();
        return view;
    }

    private void initViews(View view)
    {

        this.multipleCallListener = this;
        recyclerView = view.findViewById(R.id.recycler_view);
        no_prediction_txt = view.findViewById(R.id.no_prediction_txt);

        progressCircular = view.findViewById(R.id.progress_circular);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

    }
    private void setTitle(String title)
    {
        if (mListener != null) {
            mListener.onListFragmentInteraction(title);
        }
    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener, otherwise attaching throws at once.
        if (context instanceof OnListFragmentInteractionListener) {
            mListener = (OnListFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onPredictionFavorite(Prediction prediction, boolean isFavorite) {

        // Toggles a favorite by the key from AppConstant.createFavoriteKey: an existing key is
        // removed, otherwise the prediction is marked favorite and added. The displayed list is
        // then replaced by the manager's local list, and the isFavorite argument is not read.
        String key = AppConstant.createFavoriteKey(prediction);
        if (favoriteManager.getFavPredictions().containsKey(key))
            favoriteManager.remove(key);
        else {
            prediction.setFavorite(true);
            favoriteManager.setContext(getContext());
            favoriteManager.add(key, prediction);
        }

        Log.e(TAG, "onPredictionFavorite: " + favoriteManager.getLocalFavoriteList().size());
        predictionSelected.clear();
        predictionSelected.addAll(favoriteManager.getLocalFavoriteList());

        adapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(favTimer!=null)
        favTimer.cancel();
    }

    /**
     * Start a new timer that refreshes the favorite predictions periodically
     */

    private void setFavTimer()
    {
        // A new timer starts only when favTimer is non-null and no refresh is running. onResume
        // assigns favTimer before calling here, and onCreateView relies on the field initializer.
        if(favTimer!=null&& !isBsy)
        {
            favTimer = new Timer();
            // Fixed-rate schedule with zero delay and a period of Constants.REFRESH_INTERVAL.
            favTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run()
                {
                    // TimerTask runs on a background thread, so the work is posted to the main
                    // looper where views may be touched.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(() ->
                    {
                        progressCircular.setVisibility(View.VISIBLE);
                        MyLog.e(TAG, "scheduleAtFixedRate");
                        // Resets the per-refresh state so that results from an earlier tick are
                        // not merged into this one.
                        hashMap.clear();
                        updatePredictionSelected.clear();
                        // Without a connection, a toast is shown and no request is sent for this
                        // tick.
                        if(!Common.isInternetConnectionAvailable(getActivity()))
                            Toast.makeText(getActivity(),getResources().getString(R.string.internet_error),Toast.LENGTH_SHORT).show();
                        else
                            callUpdateFavoritePrediction();
                    });
                }
            }, 0, Constants.REFRESH_INTERVAL);
        }
    }

    private void callUpdateFavoritePrediction()
    {favoriteManager = PredictionFavoriteManager.getInstance();
        // Returns early when the fragment has no Context, such as after it has been detached.
        if(getContext()==null)
            return;

        favoriteManager.setContext(getContext());
        List<Prediction> favPre = favoriteManager.getLocalFavoriteList();

        int size = favPre.size();
        MyLog.e(API_TAG, "fav ids size " + size);
        // The counter must hold the full total before any response can arrive, so that only the
        // last callback sees zero.
        callCounter = size;
        no_prediction_txt.setVisibility(View.GONE);
        // A single favorite is requested directly. With several, each request is posted with the
        // same 100 ms delay on the current looper, so they all go out about 100 ms later, in list
        // order.
        if(size == 1)
        {
            isBsy=true;
            callPredictionsApis(favPre.get(0).getStopID(),favPre.get(0).getRoute(),0);
        }
        else if(size>1)
        {
            isBsy=true;
            for (int i = 0; i < size; i++)
            {
                MyLog.e(API_TAG + "#", "fav stop " + favPre.get(i).getStopID());
                MyLog.e(API_TAG + "#", "fav rt " + favPre.get(i).getRoute());
                // A final copy of i, for the runnable to capture.
                final int call = i;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        callPredictionsApis(favPre.get(call).getStopID(), favPre.get(call).getRoute(), 0);
                    }
                }, 100);
            }
        }
        else
        {
            // With no favorites, nothing will call onAllCallsFinished, so the busy flag, loader
            // and empty text are settled here.
            isBsy=false;
            progressCircular.setVisibility(View.GONE);
            no_prediction_txt.setVisibility(View.VISIBLE);
        }
    }


    // call the predictions api for one stop and route
    protected void callPredictionsApis(String stopId,String route ,int position)
    {
        AsyncHttpClient client = new AsyncHttpClient();
        // GET request carrying the stop ID, the route and Constants.TOKEN.
        String pre_url = Constants.BASE_URL + Constants.METHOD_PREDICTIONS + "?stpid=" + stopId + "&rt=" + route+ "&vid=&token=" + Constants.TOKEN;
        MyLog.e(API_TAG, "favorite_urls\t" + pre_url);
        client.get(pre_url, new JsonHttpResponseHandler()
        {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject bustimeResponse) {
                super.onSuccess(statusCode, headers, bustimeResponse);
                MyLog.e(API_TAG, bustimeResponse.toString());
                // The decrement comes before parsing, so the counter still falls when parsing
                // throws inside the try.
                callCounter--;
                Prediction prediction = new Prediction();
                List<Prediction> predictions = new ArrayList<>();

                try {
                    favoriteManager = PredictionFavoriteManager.getInstance();
                    favoriteManager.setContext(getContext());

                    JSONObject object = bustimeResponse.optJSONObject("bustime-response");
                    // A "prd" array means predictions were returned, and each entry becomes one
                    // Prediction per arriving vehicle.
                    if (!object.isNull("prd"))
                    {
                        List<Prediction> responsePredictions = new ArrayList<>();
                        JSONArray predictionArray = object.optJSONArray("prd");
                        for (int i = 0; i < predictionArray.length(); i++)
                        {
                            Prediction singlePrediction = new Prediction();
                            JSONObject prdObject = predictionArray.optJSONObject(i);
                            singlePrediction.setVehicleID(prdObject.optString("vid"));
                            singlePrediction.setDestinationStopID(prdObject.optString("dstp"));
                            singlePrediction.setDly(prdObject.optBoolean("dly"));
                            singlePrediction.setDny(prdObject.optString("dyn"));
                            singlePrediction.setFavorite(prdObject.optBoolean("favourite"));
                            singlePrediction.setGeoID(prdObject.optString("geoid"));
                            singlePrediction.setPredictionDone(prdObject.optString("prtdndc"));
                            singlePrediction.setRoute(prdObject.optString("rt"));
                            singlePrediction.setRouteDescription(prdObject.optString("des"));
                            singlePrediction.setRouteDirection(prdObject.optString("rtdir"));
                            singlePrediction.setRouteDirectionDesc(prdObject.optString("rtdd"));
                            singlePrediction.setRouteID(prdObject.optString("rid"));
                            singlePrediction.setPredictionTime(prdObject.optString("prdtm"));
                            singlePrediction.setPrdctdn(prdObject.optString("prdctdn"));
                            // The schedule time is reformatted from the pattern "yyyyMMdd HH:mm"
                            // to "HH:mm", keeping only the clock time.
                            singlePrediction.setScheduleTime(DateUtility.convertDateToString(prdObject.optString("schdtm"), "yyyyMMdd HH:mm", "HH:mm"));
                            singlePrediction.setType(prdObject.optString("typ"));
                            singlePrediction.setSequence(prdObject.optString("seq"));
                            singlePrediction.setStopID(prdObject.optString("stpid"));
                            singlePrediction.setStopName(prdObject.optString("stpnm"));
                            singlePrediction.setTimeStamp(prdObject.optString("tmstmp"));
                            singlePrediction.setTripDyn(prdObject.optString("tripdny"));
                            singlePrediction.setTripID(prdObject.optString("tripid"));
                            singlePrediction.setZonePrediction(prdObject.optString("zone"));

                            // Each parsed prediction is also flagged in the manager under its
                            // favorite key.
                            favoriteManager.setPredictionAsFavourite(AppConstant.createFavoriteKey(singlePrediction), singlePrediction);

                            predictions.add(singlePrediction);

                        }
                        // The container Prediction carries the list to onValidPredictionReceived.
                        prediction.setList(predictions);
                        multipleCallListener.onValidPredictionReceived(prediction);

                    }
                    else
                    {
                        // Without "prd", a placeholder built from the first "error" entry's stop
                        // ID and route is passed on; if there is no error object, null is passed.
                        Prediction singlePrediction = null;
                        try {
                            if (!object.isNull("error"))
                            {
                                JSONObject errorObj = object.optJSONArray("error").optJSONObject(0);
                                singlePrediction = new Prediction();
                                singlePrediction.setStopID(errorObj.optString("stpid"));
                                singlePrediction.setRoute(errorObj.optString("rt"));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Wrapped in its own try, so an exception inside the listener is caught
                        // here and does not skip the counter check below.
                        try {
                            multipleCallListener.onErrorPredictionReceived(singlePrediction);
                        }
                         catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The response that brings the counter to zero triggers the merge;
                // onAllCallsFinished does not read its argument.
                if (callCounter == 0) {
                    MyLog.e(API_TAG, "prediction calls finished");
                    multipleCallListener.onAllCallsFinished(prediction);
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);

                // Failures count as finished requests, so the merge still runs when some calls
                // fail.
                callCounter--;

                if (errorResponse != null)
                    MyLog.e("predictionAPI", "Failed :" + errorResponse.toString());

                if (callCounter == 0)
                    multipleCallListener.onAllCallsFinished(new Prediction());
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Sends string-body failures through the JSON failure handler so the counter is
                // lowered there as well.
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
        });


    }

    @Override
    public void onValidPredictionReceived(Prediction prediction) {

        MyLog.e(TAG, "onValidPredictionReceived::");
        // Appends each per-vehicle prediction from one response.
        updatePredictionSelected.addAll(prediction.getList());

    }

    @Override
    public void onErrorPredictionReceived(Prediction errorPrediction) {

        MyLog.e(API_TAG, "onErrorPrediction");
        // Stored favorites whose stop ID matches the failed stop are added unchanged, so they
        // still show. The match is by stop ID alone, so every saved route at that stop is added.
        List<Prediction> localFavPrediction = favoriteManager.getLocalFavoriteList();
        for (int i = 0; i < localFavPrediction.size(); i++)
        {
            if (errorPrediction.getStopID().equals(localFavPrediction.get(i).getStopID())) {
                updatePredictionSelected.add(localFavPrediction.get(i));
                MyLog.e(API_TAG, "matched");
            }
        }

    }

    @Override
    public void onAllCallsFinished(Prediction prediction) {

        // The first result for a key becomes that group's Prediction, with a one-vehicle list;
        // each later result adds a Vehicle built from its fields. For example, three results at
        // the same stop, route and direction for vehicles A, B and C give one Prediction, the
        // first result object, holding three vehicles.
        for (int i = 0; i < updatePredictionSelected.size(); i++) {
            {
                Prediction pre = updatePredictionSelected.get(i);
                if (hashMap.containsKey(pre.getStopID() + pre.getRoute() + pre.getRouteDirection())) {
                    Prediction existingPrediction = hashMap.get(pre.getStopID() + pre.getRoute() + pre.getRouteDirection());
                    List<Vehicle> vehicles = new ArrayList<>();
                    List<Vehicle> previousVehicles = existingPrediction.getVehicles();
                    // The existing vehicles are copied before the old list is cleared; otherwise
                    // they would be lost.
                    vehicles.addAll(previousVehicles);
                    existingPrediction.getVehicles().clear();

                    Vehicle vehicle = new Vehicle();
                    vehicle.setVehicleID(pre.getVehicleID());
                    vehicle.setPredictionTime(pre.getPredictionTime());
                    vehicle.setRoute(pre.getRoute());
                    vehicle.setScheduleTime(pre.getScheduleTime());
                    vehicle.setStopId(pre.getStopID());
                    vehicle.setType(pre.getType());
                    vehicle.setDyn(pre.getDny());
                    vehicle.setDly(pre.isDly());
                    vehicle.setPrdctdn(pre.getPrdctdn());

                    vehicles.add(vehicle);

                    // Re-sorted by schedule time after each addition.
                    Constants.sortVehiclesByScheduleTime((ArrayList<Vehicle>) vehicles, false);
                    existingPrediction.setVehicles(vehicles);
                    hashMap.put(pre.getStopID() + pre.getRoute() + pre.getRouteDirection(), existingPrediction);
                } else {
                    List<Vehicle> vehicles = new ArrayList<>();
                    Vehicle vehicle = new Vehicle();
                    vehicle.setVehicleID(pre.getVehicleID());
                    vehicle.setPredictionTime(pre.getPredictionTime());
                    vehicle.setRoute(pre.getRoute());
                    vehicle.setScheduleTime(pre.getScheduleTime());
                    vehicle.setStopId(pre.getStopID());
                    vehicle.setType(pre.getType());
                    vehicle.setDyn(pre.getDny());
                    vehicle.setDly(pre.isDly());
                    vehicle.setPrdctdn(pre.getPrdctdn());
                    vehicles.add(vehicle);
                    pre.setVehicles(vehicles);
                    hashMap.put(pre.getStopID() + pre.getRoute() + pre.getRouteDirection(), pre);
                }
            }

        }
        // When there is at least one group, the displayed list is replaced in place by the groups,
        // sorted by route.
        if (hashMap.size() >= 1)
        {
            List<Prediction> allPrediction = new ArrayList<>();

            for (Map.Entry<String, Prediction> entry : hashMap.entrySet()) {
                Prediction value = entry.getValue();
                allPrediction.add(value);
            }
            predictionSelected.clear();
            Constants.sortPredictionsByRoute((ArrayList<Prediction>) allPrediction, true);//sorting predictions by route
            predictionSelected.addAll(allPrediction);
            hideLoader();
            adapter.notifyDataSetChanged();
        }


        // No results at all, whether valid or fallback, leaves the empty-state text showing.
        if(updatePredictionSelected.size() == 0)
        {
            hideLoader();
            no_prediction_txt.setVisibility(View.VISIBLE);
        }
        else
        {
            no_prediction_txt.setVisibility(View.GONE);
        }

        // Cleared so that a later setFavTimer call may start a new timer.
        isBsy=false;
    }

    @Override
    public void onVehicleStatusFinished() {

    }
    private void setNoticeData(HashMap<String, Prediction> hasMap)
    {
        // The count is held in an array so the anonymous listener can decrement it. Only
        // successful replies lower it, because onFailedResult does nothing.
        int[] counterInner = {hasMap.size()};
        List<Prediction> actualPrediction = new ArrayList<>();
        for (Map.Entry<String,Prediction> entry: hasMap.entrySet())
        {
            Prediction pre = entry.getValue();
            NoticeAPIHelper noticeAPIHelper = new NoticeAPIHelper(getActivity(), pre.getRoute(), "", pre.getStopID());
            noticeAPIHelper.setListener(new INoticeApiListener() {
                @Override
                public void onSuccessResult(List<Notice> notices) {

                    // Notices are attached only when the list is non-empty; a null result sets an
                    // empty list instead.
                    if (notices != null) {
                        if (notices.size() > 0)
                            pre.setNotices(notices);
                    } else
                    {
                        ArrayList<Notice> noticesDummy = new ArrayList<>();
                        pre.setNotices(noticesDummy);
                    }
                    actualPrediction.add(pre);
                    counterInner[0]--;
                    // When every group has replied, the displayed list is replaced by the
                    // collected groups, sorted by route.
                    if (counterInner[0] == 0) {
                        predictionSelected.clear();
                        Constants.sortPredictionsByRoute((ArrayList<Prediction>) actualPrediction, true);
                        predictionSelected.addAll(actualPrediction);
                        hideLoader();
                        adapter.notifyDataSetChanged();
                        //set list and show
                    }
                }

                @Override
                public void onFailedResult(String errorCode) {


                }
            });
            noticeAPIHelper.callNoticeApi();

        }



    }
    private void hideLoader()
    {
        progressCircular.setVisibility(View.GONE);
    }

    /**
     * Implemented by the host activity to receive the screen title.
     */
    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(String title);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Only rebuilds the timer after onStop has nulled it; the first resume after onCreateView
        // finds the field set and starts nothing new.
        if(favTimer==null)
        {
            favTimer = new Timer();
            setFavTimer();
        }
        Log.e("onStop", "onResume: called timer new timer" );
    }

    @Override
    public void onStop()
    {
        super.onStop();
          // Cancelled and nulled so that onResume knows to create a new timer.
          favTimer.cancel();
          favTimer = null;

        Log.e("onStop", "onStop: called timer cancel" );
    }
}
