/*
 * Lets the user pick a bus route, then a direction, then a stop, each from a search dialog filled
 * by a network request, and returns to the caller once all three are chosen. The chosen values are
 * kept in SessionManager under six keys, and the fetched lists are cached in AppConstant static
 * lists, so reopening the screen restores earlier picks. Control runs from initViews through
 * callLineAPI and setLineSpinner. A route pick calls callDirectionAPI and setDirectionSpinner, and
 * a direction pick calls callStopsAPI or callStopsAPINew and then setStopsSpinner. A stop pick
 * builds a BusStop published through AppConstant.stop.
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
import com.cytario.actransit.ws.HttpsAsyncClient;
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
 * Screen that acts as the click listener for the three selector text views and the submit button;
 * dialogs are created only after their lists arrive, so the selectors are inert until then.
 */
public class SearchByLineActivityNew extends AppCompatActivity implements View.OnClickListener
{

    private static final String TAG = "SearchByLineActivity";

    /**
     * The route pair stores the display text "rt - rtnm" and the bare route code rt, which is
     * later sent as the route in direction and stop requests.
     */
    private static String KEY_LINE_ROUTE = "route";
    private static String KEY_LINE_ROUTE_ID = "route-id";

    /**
     * Both direction keys are written with the direction name when a direction is picked, so the
     * "ID" key holds a name, and BusStop.setDirectionID receives that name.
     */
    private static String KEY_LINE_DIRECTION = "direction";
    private static String KEY_LINE_DIRECTION_ID = "direction-id";

    /**
     * The stop pair stores the stop name for display and the stop ID; the ID is parsed back to an
     * int when the BusStop is built.
     */
    private static String KEY_LINE_STOP = "stop";
    private static String KEY_LINE_STOP_ID = "stop-id";

    /**
     * Plain text views used as selectors: a tap opens the matching dialog, and the picked value is
     * written into the view's text.
     */
    private TextView spinnerLine;
    private TextView spinnerDirection;
    private TextView spinnerStop;

    private ImageView back_btn;
    private TextView actionTitle,clear_save_data_txt;

    /**
     * Passed to every dialog's setCancelable; this class never reassigns it, so all three dialogs
     * can be dismissed by back or outside taps.
     */
    private boolean cancelable = true;
    /**
     * Built when a stop is picked and mirrored into AppConstant.stop; set back to null whenever a
     * new stop list loads or the stop request finds nothing.
     */
    public BusStop stopLocal = null;

    /**
     * Each dialog stays null until its list is loaded, and is set back to null when a direction or
     * stop request returns no data, so a tap on that selector then does nothing.
     */
    private SearchByLineDialogue searchByLineDialogue;
    private SearchByLineDialogue searchByDirectionDialogue;
    private SearchByLineDialogue searchByStopDialogue;
    /**
     * Matches the leading run of digits in a route code; comparetorLineSort uses it to order
     * routes numerically.
     */
    final Pattern p = Pattern.compile("^\\d+");
    private LinearLayout ac_tab_container;

    /**
     * Set in initViews; okDialogue builds its AlertDialog on this reference rather than on the
     * calling instance.
     */
    private static SearchByLineActivityNew instance;
    private CardView progressBar;
    private Toolbar toolbar;
    private Button submit;

    private SessionManager sessionManager=null;

    /**
     * Returns the activity that last ran initViews, or null if none has.
     */
    public static SearchByLineActivityNew getInstance()
    {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_search_by_line);

        // Must come after setContentView, because initViews looks up every view by ID in the
        // inflated layout.
        initViews();

    }

    private void initViews()
    {
        // Assigned first, so any okDialogue shown by a later network callback has a context.
        instance = this;
        sessionManager=new SessionManager(this);

        clear_save_data_txt=findViewById(R.id.clear_save_data_txt);

        // Removes all six saved keys but leaves the on-screen text and the AppConstant lists as
        // they are, so the cleared state only shows the next time initViews runs.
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


        // Drops the translucent status bar and paints it with the theme's dark primary color.
        Window window = this.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
        toolbar = findViewById(R.id.toolbar);
        actionTitle = findViewById(R.id.title_txt);
        ac_tab_container= findViewById(R.id.ac_tab_container);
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

        // Leaving through the back button clears the stop flag and finishes without setting a
        // result, so the caller receives no SEARCH_BY_LINE_CODE.
        back_btn.setOnClickListener(v -> {
            AppConstant.isStopSelected=false;
            finish();
        });

        actionTitle.setText(getResources().getString(R.string.search_select_line_title));
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
        }


        // A saved route ID is written back unchanged; when there is none, the route keys, text and
        // cached route list are cleared, so the route list is fetched again below.
        if(!sessionManager.getStringValue(KEY_LINE_ROUTE_ID).equals(""))
        {
            sessionManager.setStringValue(KEY_LINE_ROUTE_ID,sessionManager.getStringValue(KEY_LINE_ROUTE_ID));
        }else
        {
            sessionManager.setStringValue(KEY_LINE_ROUTE_ID,"");
            sessionManager.setStringValue(KEY_LINE_ROUTE,"");
            spinnerLine.setText("");
            spinnerLine.setHint(getResources().getString(R.string.search_select_line_hint));
            AppConstant.arrayListSearchByLine.clear();
        }

        // The same rule as for the route: with no saved direction ID, the direction keys, text and
        // cached direction list are reset.
        if(!sessionManager.getStringValue(KEY_LINE_DIRECTION_ID).equals(""))
        {
            sessionManager.setStringValue(KEY_LINE_DIRECTION_ID,sessionManager.getStringValue(KEY_LINE_DIRECTION_ID));
        }else
        {

            sessionManager.setStringValue(KEY_LINE_DIRECTION_ID,"");
            sessionManager.setStringValue(KEY_LINE_DIRECTION,"");
            spinnerDirection.setText("");
            spinnerDirection.setHint(getResources().getString(R.string.search_select_direction_hint));
            AppConstant.arrayListSearchByDirection.clear();
        }

        // The same rule for the stop: with no saved stop ID, the stop keys, text and cached stop
        // list are reset.
        if(!sessionManager.getStringValue(KEY_LINE_STOP_ID).equals(""))
        {
            sessionManager.setStringValue(KEY_LINE_STOP_ID,sessionManager.getStringValue(KEY_LINE_STOP_ID));
        }else
        {
            sessionManager.setStringValue(KEY_LINE_STOP_ID,"");
            sessionManager.setStringValue(KEY_LINE_STOP,"");
            spinnerStop.setText("");
            spinnerStop.setHint(getResources().getString(R.string.search_select_stop_hint));
            AppConstant.arrayListSearchByStop.clear();
        }


        // A cached route list rebuilds the dialog and shows the saved label without a request. An
        // empty cache triggers callLineAPI, which also empties the direction and stop caches
        // before its request when a connection exists, so the two restore checks below then find
        // empty lists and skip.
        if (AppConstant.arrayListSearchByLine.size() > 0)
        {
            spinnerLine.setText(sessionManager.getStringValue(KEY_LINE_ROUTE));
            setLineSpinner(AppConstant.arrayListSearchByLine);
        } else
        {
            callLineAPI();
        }

        if (AppConstant.arrayListSearchByDirection.size() > 0)
        {
            spinnerDirection.setText(sessionManager.getStringValue(KEY_LINE_DIRECTION));
            // The saved route ID becomes the line_id that the rebuilt direction dialog sends with
            // its stop request.
            setDirectionSpinner(AppConstant.arrayListSearchByDirection,sessionManager.getStringValue(KEY_LINE_ROUTE_ID));
        }

        if (AppConstant.arrayListSearchByStop.size() > 0)
        {
            spinnerStop.setText(sessionManager.getStringValue(KEY_LINE_STOP));
            // Only the stop dialog and label are restored; stopLocal is not rebuilt here, although
            // the flag is set as if a stop were chosen.
            setStopsSpinner(AppConstant.arrayListSearchByStop, sessionManager.getStringValue(KEY_LINE_DIRECTION));
            AppConstant.isStopSelected=true;
        }
    }


    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.spinnerLine:

                // Until the route list has loaded, the dialog is null and the tap is ignored.
                if (searchByLineDialogue != null)
                {
                    searchByLineDialogue.show();
                }

                break;

            case R.id.spinnerDirection:

                if (searchByDirectionDialogue != null)
                {
                    searchByDirectionDialogue.show();
                }
                break;

            case R.id.spinnerStop:

                if (searchByStopDialogue != null)
                {

                    searchByStopDialogue.show();
                }
                break;

            case R.id.submit:

                Log.e(TAG, "on submit button: "+sessionManager.getStringValue(KEY_LINE_ROUTE_ID));
                Log.e(TAG, "on submit button: "+sessionManager.getStringValue(KEY_LINE_DIRECTION_ID));
                Log.e(TAG, "on submit button: "+sessionManager.getStringValue(KEY_LINE_STOP_ID));

                // With no connection, the method stops before validation; hiding the progress bar
                // also clears the no-touch window flag in case it was set.
                if (!Common.isInternetConnectionAvailable(this))
                {
                    Toast.makeText(this, getResources().getString(R.string.internet_error), Toast.LENGTH_SHORT).show();
                    progressBar.setVisibility(View.GONE);
                    return;
                }

                // Checks run in pick order, so only the first missing value is reported; for
                // example, with no route saved, the user is asked for the line even if the other
                // keys are also empty.
                if (sessionManager.getStringValue(KEY_LINE_ROUTE_ID).equals(""))
                {
                    okDialogue("", getResources().getString(R.string.select_line));
                } else if (sessionManager.getStringValue(KEY_LINE_DIRECTION_ID).equals(""))
                {
                    okDialogue("", getResources().getString(R.string.select_direction));
                } else if (sessionManager.getStringValue(KEY_LINE_STOP_ID).equals(""))
                {
                    okDialogue("", getResources().getString(R.string.select_stop));
                } else
                {
                    // The intent carries no extras; the caller reads the selection from the
                    // session keys and AppConstant.stop, which are already set by this point.
                    setResult(Constants.SEARCH_BY_LINE_CODE,new Intent(this, ActivityMap.class));
                    finish();
                }

                break;
        }

    }

    //===========================================================
    // call api
    //===========================================================
    private void callLineAPI()
    {
        // Returns without the progress bar when offline, so nothing is fetched and the route
        // dialog stays null.
        if (!Common.isInternetConnectionAvailable(this))
        {
            Toast.makeText(this, getResources().getString(R.string.internet_error), Toast.LENGTH_SHORT).show();
            return;
        }

        showProgressBar();

        // Downstream choices depend on the route list, so the direction and stop labels and caches
        // are emptied before the new list is requested.
        spinnerDirection.setText("");
        spinnerDirection.setHint(getResources().getString(R.string.search_select_direction_hint));
        AppConstant.arrayListSearchByDirection.clear();

        spinnerStop.setText("");
        spinnerStop.setHint(getResources().getString(R.string.search_select_stop_hint));
        AppConstant.arrayListSearchByStop.clear();

        AsyncHttpClient client = new AsyncHttpClient();
        // A new client is created for this request, unlike the direction call, which uses the
        // shared HttpsAsyncClient instance.
        client.get(Constants.BASE_URL + Constants.METHOD_LINE + "&token=" + Constants.TOKEN, new JsonHttpResponseHandler()
        {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response)
            {
                super.onSuccess(statusCode, headers, response);

                try
                {
                    // optJSONObject returns null when the wrapper is missing; the next line then
                    // throws, the catch below swallows it, and the progress bar is still hidden
                    // because the hide call sits after the try block.
                    JSONObject bustimeResponseJsonObject = response.optJSONObject("bustime-response");

                    // A response without a routes value shows the "no lines" dialog instead of
                    // building the route list.
                    if (!bustimeResponseJsonObject.isNull("routes"))
                    {
                        JSONArray array = bustimeResponseJsonObject.optJSONArray("routes");

                        LineModel lineModelParent = new LineModel();
                        List<LineModel> list = new ArrayList<>();

                        for (int i = 0; i < array.length(); i++)
                        {
                            JSONObject jsonObject = array.optJSONObject(i);

                            LineModel model = new LineModel();
                            // rt is the route code and rtnm its name; both are searchable, and the
                            // display text joins them, for example "rt - rtnm".
                            model.setLinert(jsonObject.optString("rt"));
                            model.setLinertnm(jsonObject.optString("rtnm"));

                            model.setSearchField1(model.getLinert());
                            model.setSearchField2(model.getLinertnm());

                            model.setDisplayString(model.getLinert() + " - " + model.getLinertnm());
                            model.setSelected(false);

                            list.add(model);
                        }

                        lineModelParent.setLineList(list);

                        // callLineAPI is reached only when the route cache is empty, so this fills
                        // an empty list.
                        AppConstant.arrayListSearchByLine.addAll(lineModelParent.getLineList()) ;
                        setLineSpinner(lineModelParent.getLineList());

                    } else
                    {
                        okDialogue(getResources().getString(R.string.search_select_line_dialoge),
                                getResources().getString(R.string.search_select_line_dialoge_msg));
                    }

                } catch (Exception e)
                {
                    e.printStackTrace();
                }
                hideProgressBar();
            }

            // A failed request only removes the progress bar; no message is shown and the route
            // dialog stays null.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse)
            {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                hideProgressBar();
            }
        });


    }

    /**
     * Sorts the given list in place with comparetorLineSort, then replaces any earlier route
     * dialog with a new one built on that list.
     */
    private void setLineSpinner(final List<LineModel> list)
    {

        try
        {

            Collections.sort(list, comparetorLineSort);

            searchByLineDialogue = new SearchByLineDialogue(SearchByLineActivityNew.this, list,
                    getResources().getString(R.string.select_line), SearchByLineAdapter.TYPE_LINE);
            searchByLineDialogue.setCancelable(cancelable);
            searchByLineDialogue.setCallback(new SearchByLineDialogue.ILineDialogueListener()
            {
                @Override
                public void OnSearchCancelClick()
                {

                }

                @Override
                public void OnOkClick(List<LineModel> data)
                {
                    // Only the first selected item is used; an empty or null selection leaves
                    // everything unchanged.
                    if (data != null && data.size() > 0)
                    {
                        Log.e(TAG, "spinner line item click: ");
                        searchByLineDialogue.dismiss();

                         spinnerLine.setText(String.format("%s - %s", data.get(0).getLinert(),
                                data.get(0).getLinertnm()));
                        sessionManager.setStringValue(KEY_LINE_ROUTE,data.get(0).getLinert()+" - "+data.get(0).getLinertnm());
                        // The route code alone is stored as the ID, and the same code is sent to
                        // the direction request.
                        sessionManager.setStringValue(KEY_LINE_ROUTE_ID,data.get(0).getLinert());

                        // The request starts before the direction and stop keys are cleared below;
                        // the clearing runs at once on this thread, while the response is handled
                        // later by the handler.
                        callDirectionAPI(data.get(0).getLinert());

                        spinnerDirection.setText("");
                        spinnerDirection.setHint(getResources().getString(R.string.search_select_direction_hint));
                        sessionManager.setStringValue(KEY_LINE_DIRECTION,"");
                        sessionManager.setStringValue(KEY_LINE_DIRECTION_ID,"");

                        spinnerStop.setText("");
                        spinnerStop.setHint(getResources().getString(R.string.search_select_stop_hint));
                        sessionManager.setStringValue(KEY_LINE_STOP,"");
                        sessionManager.setStringValue(KEY_LINE_STOP_ID,"");

                        // Rebuilds the stop dialog on an empty list, so opening it before a
                        // direction is chosen shows no stale stops.
                        resetStopSpinner();
                    }
                }

                @Override
                public void OnCancelClick()
                {
                    searchByLineDialogue.dismiss();
                }
            });
            searchByLineDialogue.setOnDismissListener(new DialogInterface.OnDismissListener()
            {
                @Override
                public void onDismiss(DialogInterface dialog)
                {

                }
            });


        } catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    /**
     * data is the route code chosen in the route dialog; it is captured by the handler and passed
     * on as line_id for the stop request.
     */
    private void callDirectionAPI(final String data)
    {
        // Offline, the old direction dialog and list stay in place, while the keys were already
        // cleared by the caller.
        if (!MainActivity.isInternetConnectionAvailable(this))
        {
            Toast.makeText(this, getResources().getString(R.string.internet_error), Toast.LENGTH_SHORT).show();
            return;
        }

        // A new route invalidates any stops, so the stop label and cache are cleared before the
        // request.
        spinnerStop.setText("");
        spinnerStop.setHint(getResources().getString(R.string.search_select_stop_hint));
        AppConstant.arrayListSearchByStop.clear();

        showProgressBar();

        AsyncHttpClient client = HttpsAsyncClient.getInstance().getHttpClient();
        // Spaces and ampersands in the route code are escaped by customEncode; for example, "A B"
        // becomes "A%20B".
        String baseUrl=Constants.BASE_URL + Constants.METHOD_DIRECTION +"&rt="+customEncode(data)+ "&token=" + Constants.TOKEN;
        // The logged URL leaves out the token parameter.
        Log.e(TAG, "callDirectionAPI url: "+Constants.BASE_URL + Constants.METHOD_DIRECTION +"&rt="+customEncode(data) );
        client.get(baseUrl, new JsonHttpResponseHandler()
        {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response)
            {
                super.onSuccess(statusCode, headers, response);

                Log.e(TAG, "callDirectionAPI response: "+response );

                LineModel lineModelParent = new LineModel();
                List<LineModel> list = new ArrayList<>();
                JSONObject bustimeResponseJsonObject = response.optJSONObject("bustime-response");

                // Unlike the route call, a missing wrapper object is checked here, so it falls
                // into the "no directions" branch instead of throwing.
                if (bustimeResponseJsonObject != null && !bustimeResponseJsonObject.isNull("directions"))
                {
                    JSONArray jsonArray = bustimeResponseJsonObject.optJSONArray("directions");

                    for (int i = 0; i < jsonArray.length(); i++)
                    {
                        JSONObject jsonObject = jsonArray.optJSONObject(i);

                        LineModel model = new LineModel();
                        // Each direction keeps its id and name; only the name is displayed.
                        model.setDirectionID(jsonObject.optString("id"));
                        model.setDirectionName(jsonObject.optString("name"));

                        model.setSearchField1(model.getDirectionID());
                        model.setSearchField2(model.getDirectionName());
                        model.setDisplayString(model.getDirectionName());

                        list.add(model);
                    }

                    lineModelParent.setDirectionList(list);
                    // The cache is cleared first, so repeated route picks do not append one
                    // direction list after another.
                    AppConstant.arrayListSearchByDirection.clear();
                    AppConstant.arrayListSearchByDirection.addAll(lineModelParent.getDirectionList());
                    setDirectionSpinner(lineModelParent.getDirectionList(),data);

                } else
                {
                    okDialogue(getResources().getString(R.string.search_select_direction_dialoge),
                            getResources().getString(R.string.search_select_direction_dialoge_msg));
                    // Dropping the dialog makes the direction selector inert until another route
                    // returns directions.
                    searchByDirectionDialogue = null;
                }

                hideProgressBar();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse)
            {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                hideProgressBar();
            }
        });
    }

    /**
     * line_id is the route code captured for the stop request made when a direction is picked.
     */
    private void setDirectionSpinner(final List<LineModel> list,final String line_id)
    {

        try
        {

            searchByDirectionDialogue = new SearchByLineDialogue(SearchByLineActivityNew.this, list,
                    getResources().getString(R.string.select_direction), SearchByLineAdapter.TYPE_DIRECTION);
            searchByDirectionDialogue.setCancelable(cancelable);
            searchByDirectionDialogue.setCallback(new SearchByLineDialogue.ILineDialogueListener()
            {
                @Override
                public void OnSearchCancelClick()
                {

                }

                @Override
                public void OnOkClick(List<LineModel> data)
                {
                    if (data != null && data.size() > 0)
                    {
                        searchByDirectionDialogue.dismiss();

                        // A new direction invalidates the chosen stop, so the global stop value
                        // and the stop cache are reset before the new stops are requested.
                        AppConstant.SELECTED_VALUE_STOP = "";
                        AppConstant.arrayListSearchByStop.clear();

                        spinnerDirection.setText(data.get(0).getDirectionName());
                        AppConstant.SELECTED_VALUE_DIRECTION = data.get(0).getDirectionName();
                        sessionManager.setStringValue(KEY_LINE_DIRECTION,data.get(0).getDirectionName());
                        // Both direction keys receive the name; the submit check only tests that
                        // this key is non-empty.
                        sessionManager.setStringValue(KEY_LINE_DIRECTION_ID,data.get(0).getDirectionName());

                        // The static flag selects the stop endpoint; both receive the direction
                        // ID, not the name.
                        if (AppConstant.isStopOldApi)
                        {
                            callStopsAPI(line_id, data.get(0).getDirectionID());
                        } else
                        {
                            callStopsAPINew(line_id, data.get(0).getDirectionID());
                        }

                        // The stop label and keys are cleared right after the request starts, so a
                        // stale stop cannot survive into submit.
                        spinnerStop.setText("");
                        spinnerStop.setHint(getResources().getString(R.string.search_select_stop_hint));
                        sessionManager.setStringValue(KEY_LINE_STOP,"");
                        sessionManager.setStringValue(KEY_LINE_STOP_ID,"");
                    }
                }

                @Override
                public void OnCancelClick()
                {
                    searchByDirectionDialogue.dismiss();
                }
            });

        } catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    /**
     * Old stop endpoint: line is the route code and direction the direction ID; the response fills
     * the stop cache and rebuilds the stop dialog.
     */
    private void callStopsAPI(final String line, String direction)
    {
        if (!MainActivity.isInternetConnectionAvailable(this))
        {
            Toast.makeText(this, getResources().getString(R.string.internet_error), Toast.LENGTH_SHORT).show();
            return;
        }

        showProgressBar();

        AsyncHttpClient client = new AsyncHttpClient();
        // Automatic URL encoding is off, so the manual replacement below is the only escaping; the
        // route code itself is inserted unescaped.
        client.setURLEncodingEnabled(false);
        // Escapes spaces and ampersands so the value stays one query parameter; for example, "A
        // B&C" becomes "A%20B%26C".
        String direction1 = direction.replace(" ", "%20").replace("&", "%26");
        // The stop ID and callback parameters are sent empty, and the token comes last.
        client.get(Constants.BASE_URL + Constants.METHOD_STOPS + "rt=" + line + "&dir="
                + direction1 + "&stpid=&callback=&token=" + Constants.TOKEN, new JsonHttpResponseHandler()
        {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response)
            {
                super.onSuccess(statusCode, headers, response);

                LineModel lineModelParent = new LineModel();
                List<LineModel> list = new ArrayList<>();
                JSONObject bustimeResponseJsonObject = response.optJSONObject("bustime-response");

                if (bustimeResponseJsonObject != null && !bustimeResponseJsonObject.isNull("stops"))
                {
                    JSONArray jsonArray = bustimeResponseJsonObject.optJSONArray("stops");

                    for (int i = 0; i < jsonArray.length(); i++)
                    {
                        JSONObject jsonObject = jsonArray.optJSONObject(i);

                        LineModel model = new LineModel();
                        // Old-API stops carry no order value, so their sortID is whatever
                        // LineModel holds by default when setStopsSpinner sorts.
                        model.setStopID(jsonObject.optString("stpid"));
                        model.setStopstpnm(jsonObject.optString("stpnm"));
                        model.setGeoid(jsonObject.optString("geoid"));

                        model.setLat(jsonObject.optDouble("lat"));
                        model.setLon(jsonObject.optDouble("lon"));

                        model.setSearchField1(model.getStopID());
                        model.setSearchField2(model.getStopstpnm());
                        model.setDisplayString(model.getStopID() +  " - " +model.getStopstpnm());

                        list.add(model);
                    }

                    lineModelParent.setStopList(list);
                    // The unescaped direction ID is stored globally for other screens.
                    AppConstant.SEARCH_BY_LINE_DIRECTION = direction;
                    // This appends without clearing, relying on the direction pick having emptied
                    // the stop cache before the request.
                    AppConstant.arrayListSearchByStop.addAll(lineModelParent.getStopList()) ;
                    // A fresh stop list means any earlier picked stop no longer applies.
                    stopLocal = null;
                    AppConstant.stop = null;
                    setStopsSpinner(lineModelParent.getStopList(), direction);

                } else
                {

                    okDialogue(getResources().getString(R.string.search_select_stop_dialoge),
                            getResources().getString(R.string.search_select_stop_dialoge_msg));
                    searchByStopDialogue = null;
                    stopLocal = null;
                }

                hideProgressBar();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse)
            {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                // Only this request reports failures to the user, through HttpErrorHandler.
                new HttpErrorHandler(SearchByLineActivityNew.this).showDialogue(throwable, true);
                hideProgressBar();
            }
        });
    }

    /**
     * New stop endpoint: route and direction replace placeholders in a URL template, and the
     * response is a plain JSON array handled through MyAPICallingClass.
     */
    private void callStopsAPINew(String line, String direction)
    {
        if (!Common.isInternetConnectionAvailable(this))
        {
            Toast.makeText(this, getResources().getString(R.string.internet_error), Toast.LENGTH_SHORT).show();
            return;
        }

        showProgressBar();

        // The direction goes into a placeholder in the URL template, so slashes are escaped as
        // well; for example, "A/B" becomes "A%2FB".
        String encodedURL = direction.replace(" ", "%20")
                .replace("&", "%26").replace("/","%2F");
        // The template's {routes} and {destination} are replaced, and the token is appended
        // straight after the template.
        String url = Constants.BASE_URL + Constants.METHOD_STOPS_NEW.replace("{routes}", line)
                .replace("{destination}", encodedURL) + Constants.TOKEN;

        new MyAPICallingClass(url, MyAPICallingClass.MyAPICallingClassMethodGET).
                getResponse(new MyAPICallingClassListener()
                {
                    // All UI work in this listener is posted with runOnUiThread, while the stop
                    // cache is updated directly in the callback.
                    @Override
                    public void onResponse(String response)
                    {

                        try
                        {
                            // An empty body means no stops; the else branch shows a message and
                            // installs an empty stop dialog.
                            if (!response.equals(""))
                            {
                                final LineModel lineModelParent = new LineModel();
                                List<LineModel> list = new ArrayList<>();

                                try
                                {
                                    // The body is an array of groups, each holding a Stops array;
                                    // stops from every group collect into one list.
                                    JSONArray jsonArray = new JSONArray(response);

                                    for (int i = 0; i < jsonArray.length(); i++)
                                    {
                                        JSONObject jsonObject = jsonArray.optJSONObject(i);

                                        jsonObject.optString("Route");
                                        jsonObject.optString("Direction");
                                        jsonObject.optString("Destination");

                                        JSONArray stops = jsonObject.optJSONArray("Stops");
                                        // A group without Stops makes this throw; the inner catch
                                        // ends parsing and keeps whatever earlier groups already
                                        // posted.
                                        for (int k = 0; k < stops.length(); k++)
                                        {
                                            JSONObject stopsObject = stops.optJSONObject(k);

                                            // Numbers are turned into strings and parsed back; a
                                            // missing coordinate gives NaN from optDouble, and
                                            // "NaN" parses back to NaN.
                                            String stop_id = String.valueOf(stopsObject.optInt("StopId"));
                                            String stop_latitude = String.valueOf(stopsObject.optDouble("Latitude"));
                                            String stop_longitude = String.valueOf(stopsObject.optDouble("Longitude"));
                                            String stop_place = stopsObject.optString("Name");

                                            // Order becomes sortID, which setStopsSpinner sorts on
                                            // so stops appear in route order.
                                            int sorID = stopsObject.optInt("Order");

                                            LineModel model = new LineModel();
                                            model.setStopID(stop_id);
                                            model.setStopstpnm(stop_place);
                                            model.setSortID(sorID);


                                            model.setLat(Double.parseDouble(stop_latitude));
                                            model.setLon(Double.parseDouble(stop_longitude));

                                            model.setSearchField1(model.getStopID());
                                            model.setSearchField2(model.getStopstpnm());
                                            model.setDisplayString(model.getStopID() + " - " + model.getStopstpnm());
                                            list.add(model);

                                        }

                                        // Runs once per group on the growing list: with two
                                        // groups, the cache is replaced twice and two dialog
                                        // rebuilds are posted, and the last holds the stops of
                                        // both groups.
                                        lineModelParent.setStopList(list);
                                        AppConstant.arrayListSearchByStop.clear();
                                        AppConstant.arrayListSearchByStop.addAll(lineModelParent.getStopList());

                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                setStopsSpinner(lineModelParent.getStopList(), direction);

                                            }

                                        });

                                    }
                                } catch (Exception e)
                                {
                                    e.printStackTrace();
                                }


                            } else
                            {
                                // Shows the "no stops" message, drops the old dialog, then
                                // installs an empty one, so the selector opens an empty list
                                // rather than doing nothing.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        okDialogue("",getResources().getString(R.string.search_select_stop_dialoge_msg_api));
                                        searchByStopDialogue = null;
                                        stopLocal = null;

                                        AppConstant.arrayListSearchByStop.clear();

                                        setStopsSpinner(AppConstant.arrayListSearchByStop,direction);

                                    }
                                });
                            }
                        } catch (Exception e)
                        {
                            e.printStackTrace();
                        }

                        // The progress bar is hidden after every response, whether parsing worked
                        // or not.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hideProgressBar();
                            }
                        });
                    }

                    // A failed request leaves an empty stop dialog and shows no message; the error
                    // text and code are ignored.
                    @Override
                    public void onError(String error, int responseCode)
                    {

                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                hideProgressBar();

                                AppConstant.arrayListSearchByStop.clear();

                                setStopsSpinner(AppConstant.arrayListSearchByStop,direction);

                            }
                        });

                    }

                    @Override
                    public void onFinish()
                    {

                    }
                });
    }

    /**
     * Sorts the given list in place by sortID and replaces the stop dialog; a sort failure is
     * logged and the unsorted list is used.
     */
    private void setStopsSpinner(final List<LineModel> list, final String direction)
    {

        try {

            Collections.sort(list, sortIdComparator);

        } catch (Exception e)
        {
            e.printStackTrace();
        }

        try
        {

            searchByStopDialogue = new SearchByLineDialogue(SearchByLineActivityNew.this, list,
                    getResources().getString(R.string.select_stop), SearchByLineAdapter.TYPE_STOP);
            searchByStopDialogue.setCancelable(cancelable);
            searchByStopDialogue.setCallback(new SearchByLineDialogue.ILineDialogueListener()
            {
                @Override
                public void OnSearchCancelClick()
                {

                }

                @Override
                public void OnOkClick(List<LineModel> data)
                {
                    if (data != null && data.size() > 0)
                    {

                        // The label shows only the stop name, while the keys below store the name
                        // and the ID.
                        spinnerStop.setText(data.get(0).getStopstpnm());
                        sessionManager.setStringValue(KEY_LINE_STOP,data.get(0).getStopstpnm());
                        sessionManager.setStringValue(KEY_LINE_STOP_ID,data.get(0).getStopID());
                        AppConstant.SELECTED_VALUE_STOP = data.get(0).getStopstpnm();

                        stopLocal = new BusStop();
                        // The ID is read back from the session key just written and parsed as an
                        // int.
                        stopLocal.setStopId(Integer.parseInt(sessionManager.getStringValue(KEY_LINE_STOP_ID)));
                        stopLocal.setName(data.get(0).getStopstpnm());
                        // This key holds the direction name, because the direction pick writes the
                        // name into both direction keys.
                        stopLocal.setDirectionID(sessionManager.getStringValue(KEY_LINE_DIRECTION_ID));

                        stopLocal.setLatitude(data.get(0).getLat());
                        stopLocal.setLongitude(data.get(0).getLon());

                        // The same coordinates are stored three ways, as raw values, as a LatLng
                        // and as a Location with provider "gps", for whichever one the consumer
                        // reads.
                        stopLocal.setLatlong(new LatLng(data.get(0).getLat(), data.get(0).getLon()));
                        Location location = new Location("gps");
                        location.setLatitude(data.get(0).getLat());
                        location.setLongitude(data.get(0).getLon());
                        stopLocal.setLocation(location);
                        stopLocal.setScheduledTime("");
                        stopLocal.setRt(sessionManager.getStringValue(KEY_LINE_ROUTE_ID));
                        // The cast requires the runtime list to be an ArrayList; the BusStop
                        // receives the whole sorted stop list.
                        stopLocal.setStopsList((ArrayList<LineModel>) list);

                        Log.e(TAG, "on stop selecton: "+stopLocal.getRt());
                        Log.e(TAG, "on stop selecton: "+stopLocal.getDirectionID());
                        Log.e(TAG, "on stop selecton: "+stopLocal.getStopId());

                        // Publishing the stop lets the calling screen read the full selection
                        // after submit.
                        AppConstant.stop = stopLocal;

                        searchByStopDialogue.dismiss();
                        AppConstant.isStopSelected=true;
                    }
                }

                @Override
                public void OnCancelClick()
                {
                    searchByStopDialogue.dismiss();
                }
            });

        } catch (Exception e)
        {
            e.printStackTrace();
        }

    }


    //===========================================================
    // progress bar
    //===========================================================
    private void showProgressBar()
    {
        // FLAG_NOT_TOUCHABLE blocks every touch on the window while a request runs; there is no
        // nesting count, so the first hideProgressBar re-enables input.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

        progressBar.setVisibility(View.VISIBLE);
    }

    private void hideProgressBar()
    {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        progressBar.setVisibility(View.GONE);
    }

    //===========================================================
    // check internet
    //===========================================================
    public static boolean isInternetConnectionAvailable(Context context)
    {
        boolean result = false;
        try
        {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());

            if (networkCapabilities != null && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED))
            {
                result = true;
            }

        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return result;
    }

    protected void okDialogue(String title, String message)
    {

        // Built on the stored instance and not cancelable, so only the OK button closes it;
        // several callers pass an empty title.
        new AlertDialog.Builder(getInstance())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(getResources().getString(R.string.ok_cap), (dialog, which) -> {

                            dialog.dismiss();
                        }
                )
                .setCancelable(false)
                .setIcon(android.R.drawable.ic_dialog_alert).show();

    }

    /**
     * Orders stops by ascending sortID by subtraction; for example, sortIDs 3 and 7 give -4, so 3
     * comes first.
     */
    public static Comparator<LineModel> sortIdComparator = new Comparator<LineModel>()
    {

        @Override
        public int compare(LineModel a, LineModel b)
        {
            return a.getSortID() - b.getSortID();
        }
    };

    /**
     * Orders routes by their leading number, then by the full code. For example, "6" sorts before
     * "51", because 6 < 51, while a plain string compare would put "51" first. "12" and "12A" tie
     * on 12 and fall to the string compare, so "12" comes first. A code without leading digits is
     * compared as a string, so "NL" sorts after "6".
     */
    Comparator<LineModel> comparetorLineSort = new Comparator<LineModel>()
    {
        @Override
        public int compare(LineModel o1, LineModel o2)
        {
            Matcher m = p.matcher(o1.getLinert());
            if (m.find())
            {
                Integer num1 = Integer.parseInt(m.group());
                m = p.matcher(o2.getLinert());
                if (m.find())
                {
                    Integer num2 = Integer.parseInt(m.group());
                    int result = num1.compareTo(num2);
                    if (result != 0)
                    {
                        return result;
                    }
                } else
                {
                    return o1.getLinert().compareTo(o2.getLinert());
                }
            } else
            {
                return o1.getLinert().compareTo(o2.getLinert());
            }
            // Reached only when both leading numbers are equal.
            return o1.getLinert().compareTo(o2.getLinert()); // Compare the route names if both have the same leading number
        }
    };

    /**
     * Empties the direction and stop caches and forgets any picked stop, both locally and in
     * AppConstant.
     */
    private void resetSaveSearch()
    {
        AppConstant.arrayListSearchByDirection.clear();
        AppConstant.arrayListSearchByStop.clear();
        stopLocal = null;
        AppConstant.stop = null;
    }

    /**
     * Empties the stop cache and rebuilds the stop dialog on that empty list; the direction
     * argument is empty because no direction is in effect.
     */
    private void resetStopSpinner()
    {
        AppConstant.arrayListSearchByStop.clear();

        setStopsSpinner(AppConstant.arrayListSearchByStop,"");

    }

    /**
     * Empties the direction cache and rebuilds its dialog with an empty line_id; with no entries,
     * no stop request can start from it.
     */
    private void resetDirectionSpinner()
    {
        AppConstant.arrayListSearchByDirection.clear();

        setDirectionSpinner(AppConstant.arrayListSearchByDirection,"");

    }

    /**
     * Escapes only spaces and ampersands; for example, "A B&C" becomes "A%20B%26C".
     */
    private String customEncode(String url) {
        return url.replace(" ", "%20").replace("&", "%26");
    }
}
