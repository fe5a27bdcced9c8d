/*
 * Lets the user pick a bus line, then a direction, then a stop, each from a search dialogue filled
 * by a web request, and returns a result to the caller once all three are set. Each choice is
 * saved in SessionManager under the route, direction and stop keys, and the fetched lists are kept
 * in AppConstant, so reopening the screen rebuilds the dialogues from those lists without fetching
 * again. Picking a line fetches directions, and picking a direction fetches stops through
 * setupStopData or setupStopDataNew; each pick clears the choices below it. Picking a stop builds
 * a BusStop that is kept in stopLocal and AppConstant.stop. Each request shows a progress card and
 * blocks touches until its callback hides it.
 */
package com.cytario.actransit;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.cytario.actransit.dialoge.line.LineModel;
import com.cytario.actransit.dialoge.line.SearchByLineAdapter;
import com.cytario.actransit.dialoge.line.SearchByLineDialogue;
import com.cytario.actransit.model.BusStop;
import com.cytario.actransit.utils.HttpErrorHandler;
import com.cytario.actransit.utils.SessionManager;
import com.cytario.actransit.ws.MyAPICallingClass;
import com.cytario.actransit.ws.MyAPICallingClassListener;
import com.google.android.gms.maps.model.LatLng;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the click listener for the three selector TextViews and the submit button; the selectors
 * are plain TextViews that open dialogues rather than real spinners.
 */
public class SearchByLineActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = "SearchByLineActivity";
    /**
     * Set in initViews and never cleared here, so it refers to the most recently created instance;
     * okDialogue builds its AlertDialog on this reference.
     */
    private static SearchByLineActivity instance;

    public static SearchByLineActivity getInstance() {
        return instance;
    }

    /**
     * The three dialogues stay null until their list is loaded, and onClick ignores taps on a
     * selector while its dialogue is null; a direction or stop fetch that returns no data sets its
     * dialogue back to null.
     */
    private SearchByLineDialogue searchByLineDialogue;
    private SearchByLineDialogue searchByDirectionDialogue;
    private SearchByLineDialogue searchByStopDialogue;

    private TextView actionTitle;
    private ImageView back_btn;
    private Toolbar toolbar;
    private LinearLayout ac_tab_container;

    private TextView clear_save_data_txt;
    private TextView spinnerLine;
    private TextView spinnerDirection;
    private TextView spinnerStop;
    private Button submit;
    private String rtForDrawingRouteInMap;

    private CardView progressBar;
    /**
     * Passed to setCancelable on every dialogue; nothing in this class assigns it again, so every
     * dialogue here can be cancelled.
     */
    private boolean cancelable = true;

    /**
     * Built only when a stop is picked, and reset to null whenever a fetch starts or a line or
     * direction is picked, so it never holds a stop from an earlier line or direction.
     */
    public BusStop stopLocal = null;

    private static final String ALLOWED_URI_CHARS = "@#&=*+-_.,:!?()/~'%";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before initViews, because every findViewById there depends on it.
        setContentView(R.layout.activity_search_by_line);
        initViews();
    }

    /**
     * The route key holds the display text "rt - rtnm", and the route-id key holds only rt. Both
     * direction keys hold the direction name, not its id. The stop key holds the stop name, and
     * the stop-id key holds the id that is later parsed as an int. An empty string in any key
     * means that level is not chosen.
     */
    private static String KEY_LINE_ROUTE = "route";
    private static String KEY_LINE_DIRECTION = "direction";
    private static String KEY_LINE_STOP = "stop";

    private static String KEY_LINE_ROUTE_ID = "route-id";
    private static String KEY_LINE_DIRECTION_ID = "direction-id";
    private static String KEY_LINE_STOP_ID = "stop-id";

    /**
     * Wires up the views, then restores the saved choices. The three restore blocks must run
     * before the cached lists are checked, because the dialogue rebuilds read the route-id and
     * direction keys that those blocks may reset to empty.
     */
    private void initViews() {
        // Must be set before any okDialogue call, because okDialogue builds its dialog on
        // getInstance().
        instance = this;
        // Created before the clear listener and the restore blocks, since both read and write
        // through it.
        sessionManager = new SessionManager(this);
        clear_save_data_txt = findViewById(R.id.clear_save_data_txt);
        // Removes all six saved keys. It does not touch the text on screen, the AppConstant lists
        // or stopLocal, so the screen keeps showing the old choices until they are picked again.
        clear_save_data_txt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sessionManager.deletePreferencesForKey(KEY_LINE_ROUTE);
                sessionManager.deletePreferencesForKey(KEY_LINE_ROUTE_ID);
                sessionManager.deletePreferencesForKey(KEY_LINE_DIRECTION);
                sessionManager.deletePreferencesForKey(KEY_LINE_DIRECTION_ID);
                sessionManager.deletePreferencesForKey(KEY_LINE_STOP);
                sessionManager.deletePreferencesForKey(KEY_LINE_STOP_ID);
            }
        });

        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));

        toolbar = findViewById(R.id.toolbar);
        actionTitle = findViewById(R.id.title_txt);

        ac_tab_container = findViewById(R.id.ac_tab_container);
        ac_tab_container.setVisibility(View.GONE);

        back_btn = findViewById(R.id.back_btn);
        back_btn.setVisibility(View.VISIBLE);

        spinnerLine = findViewById(R.id.spinnerLine);
        spinnerDirection = findViewById(R.id.spinnerDirection);
        spinnerStop = findViewById(R.id.spinnerStop);

        progressBar = findViewById(R.id.progress_circular);

        submit = findViewById(R.id.submit);

        spinnerLine.setOnClickListener(this);
        spinnerDirection.setOnClickListener(this);
        spinnerStop.setOnClickListener(this);
        submit.setOnClickListener(this);
        // Resets the shared stop flag before finishing, so leaving with the back button does not
        // leave a stop marked as selected.
        back_btn.setOnClickListener(v ->
        {
            AppConstant.isStopSelected = false;
            finish();
        });
        actionTitle.setText(getResources().getString(R.string.search_select_line_title));

        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
        }
        // A non-empty route id is written back unchanged. An empty one clears the route text as
        // well and shows the hint, so a display string is never kept without its id. The direction
        // and stop blocks below follow the same rule.
        if (!sessionManager.getStringValue(KEY_LINE_ROUTE_ID).equals("")) {
            sessionManager.setStringValue(KEY_LINE_ROUTE_ID, sessionManager.getStringValue(KEY_LINE_ROUTE_ID));
        } else {
            sessionManager.setStringValue(KEY_LINE_ROUTE_ID, "");
            sessionManager.setStringValue(KEY_LINE_ROUTE, "");
            spinnerLine.setText("");
            spinnerLine.setHint(getResources().getString(R.string.search_select_line_hint));
        }
        Log.e(logTAG, "KEY_LINE_ROUTE:- " + sessionManager.getStringValue(KEY_LINE_ROUTE_ID));

        if (!sessionManager.getStringValue(KEY_LINE_DIRECTION_ID).equals("")) {
            sessionManager.setStringValue(KEY_LINE_DIRECTION_ID, sessionManager.getStringValue(KEY_LINE_DIRECTION_ID));
        } else {
            sessionManager.setStringValue(KEY_LINE_DIRECTION_ID, "");
            sessionManager.setStringValue(KEY_LINE_DIRECTION, "");
            spinnerDirection.setText("");
            spinnerDirection.setHint(getResources().getString(R.string.search_select_direction_hint));
        }
        Log.e(logTAG, "KEY_LINE_DIRECTION:- " + sessionManager.getStringValue(KEY_LINE_DIRECTION_ID));

        if (!sessionManager.getStringValue(KEY_LINE_STOP_ID).equals("")) {
            sessionManager.setStringValue(KEY_LINE_STOP_ID, sessionManager.getStringValue(KEY_LINE_STOP_ID));
        } else {
            sessionManager.setStringValue(KEY_LINE_STOP_ID, "");
            sessionManager.setStringValue(KEY_LINE_STOP, "");
            spinnerStop.setText("");
            spinnerStop.setHint(getResources().getString(R.string.search_select_stop_hint));
        }
        Log.e(logTAG, "KEY_LINE_STOP:- " + sessionManager.getStringValue(KEY_LINE_STOP_ID));

        // A non-empty cached line list means the lines were already fetched, so the dialogue is
        // rebuilt from the cache and the saved route text is shown. Otherwise the lines are
        // fetched. Directions and stops are only restored from cache and never fetched here,
        // because fetching them needs a line or direction pick.
        if (AppConstant.arrayListSearchByLine.size() > 0) {
            spinnerLine.setText(sessionManager.getStringValue(KEY_LINE_ROUTE));
            setLineDialogeUsingDataList(AppConstant.arrayListSearchByLine);
        } else {
            setupLineData();
        }
        if (AppConstant.arrayListSearchByDirection.size() > 0) {
            spinnerDirection.setText(sessionManager.getStringValue(KEY_LINE_DIRECTION));
            // The saved route id becomes routeStr for the rebuilt direction dialogue, so a
            // direction picked after a restore still fetches stops for the right line.
            setDirectionDialogeUsingDataList(AppConstant.arrayListSearchByDirection, sessionManager.getStringValue(KEY_LINE_ROUTE_ID));
        }
        if (AppConstant.arrayListSearchByStop.size() > 0) {
            spinnerStop.setText(sessionManager.getStringValue(KEY_LINE_STOP));
            setStopsUsingDialogeDataList(AppConstant.arrayListSearchByStop, sessionManager.getStringValue(KEY_LINE_DIRECTION));
            // The stop flag is restored from whether a BusStop from an earlier pick is still held
            // in AppConstant.stop.
            AppConstant.isStopSelected = AppConstant.stop != null;
        }
    }

    /**
     * Orders stops by ascending sort id, which setupStopDataNew fills from each stop's Order. For
     * example, ids 3 and 7 compare as 3 - 7 = -4, so the stop with 3 comes first.
     */
    public static Comparator<LineModel> sortIdComparator = new Comparator<LineModel>() {

        @Override
        public int compare(LineModel s1, LineModel s2) {
            return s1.getSortID() - s2.getSortID();
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.spinnerLine: {
                if (searchByLineDialogue == null)
                    return;
                searchByLineDialogue.show();
                break;
            }
            case R.id.spinnerDirection: {
                if (searchByDirectionDialogue == null)
                    return;
                searchByDirectionDialogue.show();
                break;
            }
            case R.id.spinnerStop: {
                if (searchByStopDialogue == null)
                    return;
                searchByStopDialogue.show();
                break;
            }
            case R.id.submit: {
                // The offline check comes before validation, so with no connection the user sees
                // the internet toast even if nothing is selected.
                if (!Common.isInternetConnectionAvailable(SearchByLineActivity.this)) {
                    Toast.makeText(this, getResources().getString(R.string.internet_error), Toast.LENGTH_SHORT).show();
                    progressBar.setVisibility(View.GONE);
                    return;
                } else {
                    // Checks run in order from line to direction to stop, and only the first
                    // missing one is reported. For example, with a line saved but an empty
                    // direction id, only the select-direction message appears.
                    if (sessionManager.getStringValue(KEY_LINE_ROUTE_ID).equals("")) {
                        okDialogue("", getResources().getString(R.string.select_line));
                    } else if (sessionManager.getStringValue(KEY_LINE_DIRECTION_ID).equals("")) {
                        okDialogue("", getResources().getString(R.string.select_direction));
                    } else if (sessionManager.getStringValue(KEY_LINE_STOP_ID).equals("")) {
                        okDialogue("", getResources().getString(R.string.select_stop));
                    } else {
                        // The intent carries no data; the result code is the signal. The chosen
                        // stop reaches the rest of the app through AppConstant.stop and the saved
                        // keys.
                        setResult(Constants.SEARCH_BY_LINE_CODE, new Intent(SearchByLineActivity.this, ActivityMap.class));
                        SearchByLineActivity.this.finish();
                    }
                }
                break;
            }
        }
    }

    /**
     * Runs only from initViews, when the cached line list is empty. It clears the direction and
     * stop text before the request, because a new line list makes any shown choice below it out of
     * date.
     */
    private void setupLineData() {
        if (!Common.isInternetConnectionAvailable(SearchByLineActivity.this)) {
            Toast.makeText(this, getResources().getString(R.string.internet_error), Toast.LENGTH_SHORT).show();
            return;
        }
        showProgressBar();

        spinnerDirection.setText("");
        spinnerDirection.setHint(getResources().getString(R.string.search_select_direction_hint));
        spinnerStop.setText("");
        spinnerStop.setHint(getResources().getString(R.string.search_select_stop_hint));
        stopLocal = null;

        AsyncHttpClient client = new AsyncHttpClient();
        // The token is added after an "&", so the value of METHOD_LINE must already contain the
        // start of the query string. The log line below leaves the token out.
        String url = Constants.BASE_URL + Constants.METHOD_LINE + "&" + "token=" + Constants.TOKEN;

        Log.e(TAG, "setupLineData: " + Constants.BASE_URL + Constants.METHOD_LINE);

        client.get(url, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Log.e("LineApi", response.toString());
                try {
                    // A missing "bustime-response" makes optJSONObject return null, so isNull
                    // throws. The catch below absorbs that, and the progress bar is still hidden
                    // because hideProgressBar sits after the try.
                    JSONObject jsonObject = response.optJSONObject("bustime-response");
                    if (!jsonObject.isNull("routes")) {
                        JSONArray jsonArray = jsonObject.optJSONArray("routes");
                        LineModel lineModel = new LineModel();
                        List<LineModel> list = new ArrayList<>();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject1 = jsonArray.optJSONObject(i);
                            LineModel lineModel1 = new LineModel();
                            lineModel1.setLinert(jsonObject1.optString("rt"));
                            lineModel1.setLinertnm(jsonObject1.optString("rtnm"));
                            // The two search fields let the dialogue match either the route code
                            // or the route name. The display text joins them, so rt "12" with rtnm
                            // "Downtown" shows as "12 - Downtown".
                            lineModel1.setSearchField1(lineModel1.getLinert());
                            lineModel1.setSearchField2(lineModel1.getLinertnm());
                            lineModel1.setDisplayString(lineModel1.getLinert() + " - " + lineModel1.getLinertnm());
                            lineModel1.setSelected(false);
                            list.add(lineModel1);
                        }
                        lineModel.setLineList(list);
                        // Appends without clearing, which holds only because this method runs only
                        // when the cache is empty. Calling it at other times would add a second
                        // copy of every line.
                        AppConstant.arrayListSearchByLine.addAll(lineModel.getLineList());
                        setLineDialogeUsingDataList(lineModel.getLineList());
                    } else {
                        // A response with no routes shows an alert, and no line dialogue is built,
                        // so taps on the line selector do nothing.
                        okDialogue(getResources().getString(R.string.search_select_line_dialoge), getResources().getString(R.string.search_select_line_dialoge_msg));
                        stopLocal = null;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                hideProgressBar();
            }


            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);

                HttpErrorHandler httpErrorHandler = new HttpErrorHandler(SearchByLineActivity.this);
                httpErrorHandler.showDialogue(throwable, true);

                hideProgressBar();
            }
        });
    }

    /**
     * Fetches the directions for route rt. The stop text and stopLocal are cleared first, because
     * a stop chosen under the previous line no longer applies.
     */
    private void setupDirectionData(String rt) {
        if (!MainActivity.isInternetConnectionAvailable(SearchByLineActivity.this)) {
            Toast.makeText(this, getResources().getString(R.string.internet_error), Toast.LENGTH_SHORT).show();
            return;
        }
        spinnerStop.setText("");
        spinnerStop.setHint(getResources().getString(R.string.search_select_stop_hint));
        stopLocal = null;
        showProgressBar();
        AsyncHttpClient client = new AsyncHttpClient();
        // The route goes through customEncode, which escapes only spaces and "&". The client then
        // applies its own URL encoding, because encoding is not turned off here as it is in
        // setupStopData.
        String url = Constants.BASE_URL + Constants.METHOD_DIRECTION + "&" + "rt=" + customEncode(rt) + "&token=" + Constants.TOKEN;

        Log.e(TAG, "setupDirectionData: " + Constants.BASE_URL + Constants.METHOD_DIRECTION + "&rt=" + customEncode(rt));

        client.get(url, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Log.e("DirectionApi", response.toString());
                LineModel lineModel = new LineModel();
                List<LineModel> list = new ArrayList<>();
                JSONArray jsonArray;
                JSONObject jsonObject = response.optJSONObject("bustime-response");


                // Unlike setupLineData, this checks for null before calling isNull, so a missing
                // wrapper object goes to the else branch and shows the alert instead of throwing.
                if (jsonObject != null && !jsonObject.isNull("directions")) {
                    jsonArray = jsonObject.optJSONArray("directions");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject1 = jsonArray.optJSONObject(i);
                        LineModel lineModel1 = new LineModel();
                        lineModel1.setDirectionID(jsonObject1.optString("id"));
                        lineModel1.setDirectionName(jsonObject1.optString("name"));
                        lineModel1.setSearchField1(lineModel1.getDirectionID());
                        lineModel1.setSearchField2(lineModel1.getDirectionName());
                        lineModel1.setDisplayString(lineModel1.getDirectionName());
                        list.add(lineModel1);
                    }
                    lineModel.setDirectionList(list);
                    AppConstant.arrayListSearchByDirection.addAll(lineModel.getDirectionList());
                    // The route is recorded in AppConstant only when directions arrive, so it
                    // always matches the cached direction list.
                    AppConstant.SEARCH_BY_LINE_ROUTE = rt;
                    setDirectionDialogeUsingDataList(lineModel.getDirectionList(), rt);
                } else {
                    okDialogue(getResources().getString(R.string.search_select_direction_dialoge), getResources().getString(R.string.search_select_direction_dialoge_msg));
                    // Setting the dialogue to null makes onClick ignore the direction selector, so
                    // the user cannot pick a direction from an earlier line.
                    searchByDirectionDialogue = null;
                    stopLocal = null;
                }
                hideProgressBar();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);

                HttpErrorHandler httpErrorHandler = new HttpErrorHandler(SearchByLineActivity.this);
                httpErrorHandler.showDialogue(throwable, true);

                hideProgressBar();
            }
        });
    }

    /**
     * Holds the id of the last direction picked; the saved session keys hold only its name.
     */
    private String passingDirection = "";

    /**
     * Stop fetch for the older API, chosen when AppConstant.isStopOldApi is set. The client's URL
     * encoding is switched off, so the direction is escaped by hand and the route is sent as it
     * is.
     */
    private void setupStopData(String rt, String dir) {
        if (!MainActivity.isInternetConnectionAvailable(SearchByLineActivity.this)) {
            Toast.makeText(this, getResources().getString(R.string.internet_error), Toast.LENGTH_SHORT).show();
            return;
        }

        showProgressBar();
        AsyncHttpClient client = new AsyncHttpClient();
        client.setURLEncodingEnabled(false);
        // Spaces are replaced before "&", so the "%" signs added for spaces are never touched
        // again. For example, "North & South" becomes "North%20&%20South" and then
        // "North%20%26%20South".
        String encodedDirection = dir.replace(" ", "%20").replace("&", "%26");

        // "rt=" follows METHOD_STOPS with no separator, so that value must already end where a
        // parameter can start. stpid and callback are sent empty.
        String url = Constants.BASE_URL + Constants.METHOD_STOPS + "rt=" + rt + "&dir=" + encodedDirection + "&stpid=" + "&callback=" + "&token=" + Constants.TOKEN;
        Log.e(TAG, "setupStopData: " + Constants.BASE_URL + Constants.METHOD_STOPS + "rt=" + rt + "&dir=" + encodedDirection);


        client.get(url, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Log.e("StopApi", response.toString());
                LineModel lineModel = new LineModel();
                List<LineModel> list = new ArrayList<>();
                JSONArray jsonArray;
                JSONObject jsonObject = response.optJSONObject("bustime-response");
                if (jsonObject != null && !jsonObject.isNull("stops")) {
                    jsonArray = jsonObject.optJSONArray("stops");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject1 = jsonArray.optJSONObject(i);
                        LineModel lineModel1 = new LineModel();
                        lineModel1.setStopID(jsonObject1.optString("stpid"));
                        lineModel1.setStopstpnm(jsonObject1.optString("stpnm"));
                        lineModel1.setGeoid(jsonObject1.optString("geoid"));
                        lineModel1.setLat(jsonObject1.optDouble("lat"));
                        lineModel1.setLon(jsonObject1.optDouble("lon"));
                        lineModel1.setSearchField1(lineModel1.getStopID());
                        lineModel1.setSearchField2(lineModel1.getStopstpnm());
                        lineModel1.setDisplayString(lineModel1.getStopID() + " - " + lineModel1.getStopstpnm());
                        list.add(lineModel1);
                    }
                    lineModel.setStopList(list);
                    // The stop cache was cleared when the direction was picked, so this append
                    // leaves only this direction's stops. stop and stopLocal are reset so no stop
                    // from before stays selected.
                    AppConstant.SEARCH_BY_LINE_DIRECTION = dir;
                    AppConstant.arrayListSearchByStop.addAll(lineModel.getStopList());
                    stopLocal = null;
                    AppConstant.stop = null;
                    setStopsUsingDialogeDataList(lineModel.getStopList(), dir);
                } else {
                    okDialogue(getResources().getString(R.string.search_select_stop_dialoge), getResources().getString(R.string.search_select_stop_dialoge_msg));
                    searchByStopDialogue = null;
                    stopLocal = null;
                }
                hideProgressBar();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);

                HttpErrorHandler httpErrorHandler = new HttpErrorHandler(SearchByLineActivity.this);
                httpErrorHandler.showDialogue(throwable, true);

                hideProgressBar();
            }
        });
    }

    /**
     * Sorts the given list in place, which reorders the AppConstant cache itself when that cache
     * is passed in. The sort comes before the dialogue is built, so a comparator exception skips
     * building the dialogue.
     */
    private void setLineDialogeUsingDataList(List<LineModel> list) {
        try {
            Collections.sort(list, comparetorLineSort);
            searchByLineDialogue = new SearchByLineDialogue(SearchByLineActivity.this, list, getResources().getString(R.string.select_line), SearchByLineAdapter.TYPE_LINE);
            searchByLineDialogue.setCancelable(cancelable);
            searchByLineDialogue.setCallback(new SearchByLineDialogue.ILineDialogueListener() {
                @Override
                public void OnOkClick(List<LineModel> list) {
                    if (list != null && list.size() > 0) {
                        AppConstant.arrayListSearchByDirection.clear();
                        AppConstant.SELECTED_VALUE_DIRECTION = "";
                        searchByLineDialogue.dismiss();
                        // The text shown, AppConstant.SELECTED_VALUE_LINE and the saved route key
                        // all use the same "rt - rtnm" form, so the text restored in initViews
                        // looks the same as the text after a fresh pick.
                        spinnerLine.setText(list.get(0).getLinert() + " - " + list.get(0).getLinertnm());
                        AppConstant.SELECTED_VALUE_LINE = list.get(0).getLinert() + " - " + list.get(0).getLinertnm();
                        sessionManager.setStringValue(KEY_LINE_ROUTE, list.get(0).getLinert() + " - " + list.get(0).getLinertnm());
                        sessionManager.setStringValue(KEY_LINE_ROUTE_ID, list.get(0).getLinert());
                        setupDirectionData(list.get(0).getLinert());
                        spinnerDirection.setText("");
                        spinnerDirection.setHint(getResources().getString(R.string.search_select_direction_hint));
                        sessionManager.setStringValue(KEY_LINE_DIRECTION, "");
                        sessionManager.setStringValue(KEY_LINE_DIRECTION_ID, "");
                        spinnerStop.setText("");
                        spinnerStop.setHint(getResources().getString(R.string.search_select_stop_hint));
                        rtForDrawingRouteInMap = list.get(0).getLinert();
                        sessionManager.setStringValue(KEY_LINE_STOP, "");
                        sessionManager.setStringValue(KEY_LINE_STOP_ID, "");
                        AppConstant.isStopSelected = false;
                        stopLocal = null;
                        resetSaveSearch();
                    }
                }

                @Override
                public void OnCancelClick() {
                    searchByLineDialogue.dismiss();
                }

                @Override
                public void OnSearchCancelClick() {

                }
            });

            searchByLineDialogue.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * routeStr is captured by the callback and passed to the stop fetch, so stops are always
     * requested for the line this dialogue was built for.
     */
    private void setDirectionDialogeUsingDataList(List<LineModel> list, String routeStr) {
        try {
            searchByDirectionDialogue = new SearchByLineDialogue(SearchByLineActivity.this, list, getResources().getString(R.string.select_direction), SearchByLineAdapter.TYPE_DIRECTION);
            searchByDirectionDialogue.setCancelable(cancelable);
            searchByDirectionDialogue.setCallback(new SearchByLineDialogue.ILineDialogueListener() {
                @Override
                public void OnOkClick(List<LineModel> list) {
                    if (list != null && list.size() > 0) {
                        searchByDirectionDialogue.dismiss();
                        AppConstant.SELECTED_VALUE_STOP = "";
                        // Clears the stop cache before the new fetch appends to it, so stops from
                        // the previous direction are not mixed in.
                        AppConstant.arrayListSearchByStop.clear();
                        spinnerDirection.setText(list.get(0).getDirectionName());
                        AppConstant.SELECTED_VALUE_DIRECTION = list.get(0).getDirectionName();
                        sessionManager.setStringValue(KEY_LINE_DIRECTION, list.get(0).getDirectionName());
                        // The direction-id key is given the name, not the id. Submit only checks
                        // that it is non-empty, and the picked stop's direction id is filled from
                        // it.
                        sessionManager.setStringValue(KEY_LINE_DIRECTION_ID, list.get(0).getDirectionName());
                        passingDirection = list.get(0).getDirectionID();

                        // Both stop APIs receive the direction id, not the name that was saved.
                        if (AppConstant.isStopOldApi) {
                            setupStopData(routeStr, list.get(0).getDirectionID());
                        } else {
                            setupStopDataNew(routeStr, list.get(0).getDirectionID());
                        }

                        spinnerStop.setText("");
                        spinnerStop.setHint(getResources().getString(R.string.search_select_stop_hint));
                        sessionManager.setStringValue(KEY_LINE_STOP, "");
                        sessionManager.setStringValue(KEY_LINE_STOP_ID, "");
                        rtForDrawingRouteInMap = routeStr;
                        AppConstant.isStopSelected = false;
                        stopLocal = null;
                    }
                }

                @Override
                public void OnCancelClick() {
                    searchByDirectionDialogue.dismiss();
                }

                @Override
                public void OnSearchCancelClick() {

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The sort is in its own try, so a failing comparison is logged and the dialogue is still
     * built with the list in its current order.
     */
    private void setStopsUsingDialogeDataList(List<LineModel> lineList, String dir) {
        try {
            Collections.sort(lineList, sortIdComparator);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            searchByStopDialogue = new SearchByLineDialogue(SearchByLineActivity.this, lineList, getResources().getString(R.string.select_stop), SearchByLineAdapter.TYPE_STOP);
            searchByStopDialogue.setCancelable(cancelable);
            searchByStopDialogue.setCallback(new SearchByLineDialogue.ILineDialogueListener() {
                @Override
                public void OnOkClick(List<LineModel> list) {
                    // Saves the stop name and id first, then builds the BusStop from the saved id,
                    // so the stop and the session keys always agree.
                    if (list != null && list.size() > 0) {
                        spinnerStop.setText(list.get(0).getStopstpnm());
                        sessionManager.setStringValue(KEY_LINE_STOP, list.get(0).getStopstpnm());
                        sessionManager.setStringValue(KEY_LINE_STOP_ID, list.get(0).getStopID());
                        AppConstant.SELECTED_VALUE_STOP = list.get(0).getStopstpnm();

                        stopLocal = new BusStop();
                        // The stop id must be a numeric string. The old API's stpid is used as
                        // given and the new API's is an int turned into text; anything else makes
                        // parseInt throw inside this callback.
                        stopLocal.setStopId(Integer.parseInt(sessionManager.getStringValue(KEY_LINE_STOP_ID)));
                        stopLocal.setName(list.get(0).getStopstpnm());
                        // This is the direction name, because the direction-id key is saved from
                        // getDirectionName.
                        stopLocal.setDirectionID(sessionManager.getStringValue(KEY_LINE_DIRECTION_ID));
                        stopLocal.setLatitude(list.get(0).getLat());
                        stopLocal.setLongitude(list.get(0).getLon());

                        // The same coordinates are stored in three forms on the stop: raw doubles,
                        // a maps LatLng, and an Android Location whose provider label is "gps".
                        stopLocal.setLatlong(new LatLng(list.get(0).getLat(), list.get(0).getLon()));
                        Location location = new Location("gps");
                        location.setLatitude(list.get(0).getLat());
                        location.setLongitude(list.get(0).getLon());
                        stopLocal.setLocation(location);

                        stopLocal.setScheduledTime("");
                        stopLocal.setRt(sessionManager.getStringValue(KEY_LINE_ROUTE_ID));
                        // the stop keeps the whole list of stops shown in the dialogue
                        stopLocal.setStopsList((ArrayList) lineList);

                        // Published through AppConstant.stop; initViews reads it to restore
                        // isStopSelected when the screen is reopened.
                        AppConstant.stop = stopLocal;

                        searchByStopDialogue.dismiss();
                        AppConstant.isStopSelected = true;
                    }
                }

                @Override
                public void OnCancelClick() {
                    searchByStopDialogue.dismiss();
                }

                @Override
                public void OnSearchCancelClick() {

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * FLAG_NOT_TOUCHABLE blocks input to the whole window, so every request path that calls this
     * must reach hideProgressBar. Each success, failure and error callback in this class does.
     */
    private void showProgressBar() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        progressBar.setVisibility(View.VISIBLE);
    }

    private void hideProgressBar() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Reports true only when the active network has the internet capability. A null capabilities
     * object or any exception, such as a missing permission, gives false.
     */
    public static boolean isInternetConnectionAvailable(Context context) {
        try {
            ConnectivityManager connectivityManager = ((ConnectivityManager) context.getSystemService(CONNECTIVITY_SERVICE));
            NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
            if (capabilities != null) {
                if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                    return true;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Built on the static instance rather than this, and not cancelable, so only OK dismisses it.
     * The empty titles used by callers leave the dialog with just the icon and message.
     */
    protected void okDialogue(String title, String msg) {
        new AlertDialog.Builder(getInstance())
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(getResources().getString(R.string.ok_cap),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                dialog.dismiss();
                            }
                        }).setCancelable(false)
                .setIcon(android.R.drawable.ic_dialog_alert).show();
    }


    /**
     * Called after a new line is picked, to drop the cached directions and stops and any stop
     * built from them.
     */
    private void resetSaveSearch() {


        AppConstant.arrayListSearchByDirection.clear();
        AppConstant.arrayListSearchByStop.clear();
        stopLocal = null;
        AppConstant.stop = null;

    }

    /**
     * Escapes only spaces and "&". For example, "A B&C" becomes "A%20B%26C". The log line prints
     * the input before escaping.
     */
    private String customEncode(String rt) {
        String encodedDirection = rt.replace(" ", "%20").replace("&", "%26");
        Log.e(TAG, "customEncode: " + rt);
        return encodedDirection;
    }

    /**
     * Declared here but created in initViews, so it is null until onCreate has run.
     */
    private SessionManager sessionManager = null;
    private String logTAG = "--SAVED_DATA";

    /**
     * Stop fetch for the newer API. The route and escaped direction fill the {routes} and
     * {destination} placeholders, and the token is appended directly with no separator. Work that
     * touches the UI is posted with runOnUiThread.
     */
    private void setupStopDataNew(String rt, String dir) {
        if (!Common.isInternetConnectionAvailable(SearchByLineActivity.this)) {
            Toast.makeText(this, getResources().getString(R.string.internet_error), Toast.LENGTH_SHORT).show();
            return;
        }
        showProgressBar();

        // Also escapes "/", so a direction such as "Via 1st/Main" becomes "Via%201st%2FMain" and
        // cannot split a path segment of the template.
        String encodedDirection1 = dir.replace(" ", "%20").replace("&", "%26").replace("/", "%2F");

        String url = Constants.BASE_URL + Constants.METHOD_STOPS_NEW.replace("{routes}", rt).replace("{destination}", encodedDirection1) + Constants.TOKEN;

        Log.e("url_new", "stops url -> " + Constants.BASE_URL + Constants.METHOD_STOPS_NEW.replace("{routes}", rt).replace("{destination}", encodedDirection1));

        MyAPICallingClass stopsApi = new MyAPICallingClass(url, MyAPICallingClass.MyAPICallingClassMethodGET);
        stopsApi.getResponse(new MyAPICallingClassListener() {
            @Override
            public void onResponse(String response) {
                try {
                    Log.e("url_new", "stops onResponse response -> " + response);

                    // An empty body shows an alert, clears the stop cache and builds an empty stop
                    // dialogue, so the stop selector opens an empty list instead of stops from
                    // earlier.
                    if (!response.equals("")) {
                        LineModel lineModelParent = new LineModel();
                        List<LineModel> list = new ArrayList<>();

                        try {
                            // The body is a JSON array of route groups, each with a Stops array.
                            // Route, Direction and Destination are read but not kept.
                            JSONArray jsonArray = new JSONArray(response);
                            Log.e("response_bus stop", "onSuccess: " + jsonArray);
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObject1 = jsonArray.optJSONObject(i);

                                jsonObject1.optString("Route");
                                jsonObject1.optString("Direction");
                                jsonObject1.optString("Destination");

                                // The list is declared outside the group loop, so stops from every
                                // group pile up in it. After each group the cache is cleared and
                                // refilled with all stops so far, and a dialogue build is posted.
                                // For example, two groups of 3 and 2 stops leave 5 stops in the
                                // cache.
                                JSONArray Stops = jsonObject1.optJSONArray("Stops");
                                for (int j = 0; j < Stops.length(); j++) {
                                    JSONObject jsonObject2 = Stops.optJSONObject(j);
                                    // A missing StopId gives 0, so the id text is "0". A missing
                                    // coordinate gives NaN, which String.valueOf and parseDouble
                                    // carry through as NaN rather than throwing.
                                    String StopId = String.valueOf(jsonObject2.optInt("StopId"));
                                    String Latitude = String.valueOf(jsonObject2.optDouble("Latitude"));
                                    String Longitude = String.valueOf(jsonObject2.optDouble("Longitude"));
                                    String Name = jsonObject2.optString("Name");
                                    // Order becomes the sort ID that sortIdComparator sorts by; a missing
                                    // Order gives 0.
                                    int Order = jsonObject2.optInt("Order");

                                    LineModel lineModel1 = new LineModel();
                                    lineModel1.setStopID(StopId);
                                    lineModel1.setStopstpnm(Name);
                                    lineModel1.setSortID(Order);
                                    lineModel1.setLat(Double.parseDouble(Latitude));
                                    lineModel1.setLon(Double.parseDouble(Longitude));
                                    lineModel1.setSearchField1(lineModel1.getStopID());
                                    lineModel1.setSearchField2(lineModel1.getStopstpnm());
                                    lineModel1.setDisplayString(lineModel1.getStopID() + " - " + lineModel1.getStopstpnm());
                                    list.add(lineModel1);
                                }
                                lineModelParent.setStopList(list);
                                AppConstant.SEARCH_BY_LINE_DIRECTION = dir;
                                AppConstant.arrayListSearchByStop.clear();
                                AppConstant.arrayListSearchByStop.addAll(lineModelParent.getStopList());
                                stopLocal = null;
                                AppConstant.stop = null;
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        setStopsUsingDialogeDataList(lineModelParent.getStopList(), dir);

                                    }
                                });
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                okDialogue("", getResources().getString(R.string.search_select_stop_dialoge_msg_api));
                                searchByStopDialogue = null;
                                stopLocal = null;

                                AppConstant.arrayListSearchByStop.clear();

                                setStopsUsingDialogeDataList(AppConstant.arrayListSearchByStop, dir);

                            }
                        });
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Sits outside the try, so the touch block is released even when parsing fails.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideProgressBar();
                    }
                });

            }

            @Override
            public void onError(String error, int errorCode) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.e("url_new", "stops onError response -> " + error);
                        hideProgressBar();

                        AppConstant.arrayListSearchByStop.clear();

                        setStopsUsingDialogeDataList(AppConstant.arrayListSearchByStop, dir);
                    }
                });

            }

            @Override
            public void onFinish() {

            }
        });
    }

    /**
     * Matches the run of digits at the start of a route code, used to compare route numbers as
     * numbers.
     */
    final Pattern p = Pattern.compile("^\\d+");
    // Sorts lines by their leading number, then by the full route text
    Comparator<LineModel> comparetorLineSort = new Comparator<LineModel>() {
        @Override
        public int compare(LineModel lhs, LineModel rhs) {

            // If the left code has no leading digits, the two codes are compared as plain strings.
            // If both have leading digits, the numbers decide, and the full strings only break
            // ties. For example, "7" comes before "12", though string order would put "12" first,
            // and "12" comes before "12A" on the tie-break.
            Matcher m = p.matcher(lhs.getLinert());

            if (!m.find()) {
                return lhs.getLinert().compareTo(rhs.getLinert());
            } else {

                // A leading digit run larger than the int range makes parseInt throw
                // NumberFormatException, which the try in setLineDialogeUsingDataList catches, and
                // the line dialogue is then not built.
                Integer n = Integer.parseInt(m.group());
                Matcher mr = p.matcher(rhs.getLinert());
                // If only the left code starts with digits, this falls back to string order. For
                // example, "12" against "NX" compares '1' with 'N', so the numbered route comes
                // first.
                if (!mr.find()) {
                    return lhs.getLinert().compareTo(rhs.getLinert());
                } else {
                    int r = n.compareTo(Integer.parseInt(mr.group()));
                    if (r != 0) {
                        return r;
                    } else {
                        return lhs.getLinert().compareTo(rhs.getLinert());
                    }
                }
            }

        }

    };

}
