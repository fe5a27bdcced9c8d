/*
 * Lists notifications fetched from a web service for this device, using a plain AppCompatActivity
 * rather than the shared base screen. onCreate sets up the views, then attaches a
 * NotificationAdapter bound to noticeNotificationArrayList, and only then calls
 * callNotificationApi. That order matters because the response refreshes the adapter through
 * notifyDataSetChanged. The response handler clears and refills that same list, sorts it, hides
 * the progress card and switches the empty-state text. onResume repeats the request on every
 * resume after the first, because onCreate has already made the first request.
 */
package com.cytario.actransit;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cytario.actransit.adapter.NotificationAdapter;
import com.cytario.actransit.model.NoticeNotification;
import com.cytario.actransit.restapi.ACTransitAPIs;
import com.cytario.actransit.restapi.APITask;
import com.cytario.actransit.utils.DateUtility;
import com.cytario.actransit.utils.User;
import com.cytario.actransit.ws.HttpsAsyncClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityNotification extends AppCompatActivity {
    private RecyclerView recyclerView;
    private CardView progressBar;
    private TextView noDataTxt;
    /**
     * Stays false until the first onResume, which directly follows onCreate's own request; this
     * prevents a second fetch at launch.
     */
    private boolean hasResumedOnce = false;
    /**
     * Shared by reference with the adapter and only cleared and refilled in place in this class,
     * so the adapter always reads the current items.
     */
    ArrayList<NoticeNotification> noticeNotificationArrayList = new ArrayList<>();
    private NotificationAdapter adapter;

    private LinearLayout ac_tab_container;
    private ImageView back_btn;
    private Toolbar toolbar;
    private TextView actionTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notice_notification);

        initiViews();
        displayData();
        callNotificationApi();

    }

    public class NotificationReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    private void initiViews() {

        // Translucent status is cleared and system-bar background drawing is enabled, which
        // setStatusBarColor needs before the color shows.
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
        progressBar = findViewById(R.id.progress_circular);

        toolbar = findViewById(R.id.toolbar);
        actionTitle = findViewById(R.id.title_txt);
        ac_tab_container = findViewById(R.id.ac_tab_container);
        ac_tab_container.setVisibility(View.GONE);
        back_btn = findViewById(R.id.back_btn);
        back_btn.setVisibility(View.VISIBLE);
        noDataTxt = findViewById(R.id.no_data_txt);
        recyclerView = findViewById(R.id.recycler);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());


        actionTitle.setText(getResources().getString(R.string.title_notification));

        // The toolbar becomes the action bar with its built-in title and home icon hidden, so only
        // the custom title_txt text shows.
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
        }

        back_btn.setOnClickListener(v -> finish());
    }

    private void displayData() {
        // The empty-state text starts visible and is hidden only once a response has produced at
        // least one item.
        noDataTxt.setVisibility(View.VISIBLE);
        adapter = new NotificationAdapter(this, noticeNotificationArrayList);
        recyclerView.setAdapter(adapter);
    }

    private void callNotificationApi() {

        progressBar.setVisibility(View.VISIBLE);
        // The value from User.getAndroidID() is appended as the user_id query parameter, so the
        // service returns notifications for this device.
        String url = "https://notify-host.example/region/bus_agency/notifications/get_notifications.ws?user_id="+ User.getInstance().getAndroidID();
        HttpsAsyncClient.getInstance().getHttpClient().get(url, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Log.e("response", ""+ response);
                // Clearing before parsing means a response that fails to parse, or whose status is
                // not success, leaves the list empty rather than keeping the previous items.
                noticeNotificationArrayList.clear();

                try {
                    // optString gives an empty string when "status" is missing, so a missing
                    // status is treated the same as any value other than "success".
                    JSONObject jsonObject = new JSONObject(response.toString());
                    String status = jsonObject.optString("status");
                    if (status.equals("success")) {
                        // optJSONArray returns null when "result" is absent; the loop's length
                        // call then throws, the catch below takes it, and the list stays empty.
                        JSONArray resultArray = jsonObject.optJSONArray("result");
                        for (int i = 0; i < resultArray.length(); i++) {

                            // A null element from optJSONObject throws inside the loop; items
                            // added before it remain in the list, but the sort is skipped.
                            JSONObject resultObject = resultArray.optJSONObject(i);

                            String id = resultObject.optString("notification_id");
                            String topic = resultObject.optString("topic");
                            String title = resultObject.optString("title");
                            String message = resultObject.optString("message");
                            String sendDate = resultObject.optString("sent_date");

                            NoticeNotification noticeNotification = new NoticeNotification();
                            noticeNotification.setId(id);
                            noticeNotification.setTopic(topic);
                            noticeNotification.setTitle(title);
                            noticeNotification.setMessage(message);
                            noticeNotification.setSent_date(sendDate);
                            // The raw text is kept in sent_date, and a date parsed with the
                            // pattern yyyy-MM-dd HH:mm:ss (24-hour time) is stored alongside it.
                            noticeNotification.setDate(DateUtility.convertStringToDate(sendDate,"yyyy-MM-dd HH:mm:ss"));
                            noticeNotificationArrayList.add(noticeNotification);
                        }
                    }
                    // Sorting runs only if every step above finished without throwing; the false
                    // flag is passed to Constants.sortNotificationByDate unchanged.
                    Constants.sortNotificationByDate(noticeNotificationArrayList, false);

                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                // Whatever the parse outcome, the spinner hides and the adapter refreshes; for
                // example, 3 parsed items hide the empty text, while 0 leave it visible.
                progressBar.setVisibility(View.GONE);
                adapter.notifyDataSetChanged();
                if (noticeNotificationArrayList.size() > 0) {
                    noDataTxt.setVisibility(View.GONE);
                } else {
                    noDataTxt.setVisibility(View.VISIBLE);
                }
            }

            // The failure overloads do not clear the list, so the empty text follows whatever
            // items remain; after onResume's clear there are none, so it shows.
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                Log.e("response", ""+ responseString);

                progressBar.setVisibility(View.GONE);
                if (noticeNotificationArrayList.size() > 0) {
                    noDataTxt.setVisibility(View.GONE);
                } else {
                    noDataTxt.setVisibility(View.VISIBLE);
                }

            }

            // Same handling when the failure arrives with a JSON array body.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                progressBar.setVisibility(View.GONE);
                if (noticeNotificationArrayList.size() > 0) {
                    noDataTxt.setVisibility(View.GONE);
                } else {
                    noDataTxt.setVisibility(View.VISIBLE);
                }

            }

            // Same handling when the failure arrives with a JSON object body.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                progressBar.setVisibility(View.GONE);
                if (noticeNotificationArrayList.size() > 0) {
                    noDataTxt.setVisibility(View.GONE);
                } else {
                    noDataTxt.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Alternative loader through ACTransitAPIs and APITask; each callback switches to the UI
     * thread with runOnUiThread before touching views.
     */
    private void callNotificationApiNew() {
        progressBar.setVisibility(View.VISIBLE);
        ACTransitAPIs.getNotifications(new APITask() {
            @Override
            public void onSuccess(String response) {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        progressBar.setVisibility(View.GONE);
                        // Repeats callNotificationApi's clear, parse, sort and display steps, here
                        // on the main thread.
                        noticeNotificationArrayList.clear();
                        try {
                            JSONObject jsonObject = new JSONObject(response.toString());
                            String status = jsonObject.optString("status");
                            if (status.equals("success")) {
                                JSONArray resultArray = jsonObject.optJSONArray("result");
                                for (int i = 0; i < resultArray.length(); i++) {

                                    JSONObject resultObject = resultArray.optJSONObject(i);

                                    String id = resultObject.optString("notification_id");
                                    String topic = resultObject.optString("topic");
                                    String title = resultObject.optString("title");
                                    String message = resultObject.optString("message");
                                    String sendDate = resultObject.optString("sent_date");

                                    NoticeNotification noticeNotification = new NoticeNotification();
                                    noticeNotification.setId(id);
                                    noticeNotification.setTopic(topic);
                                    noticeNotification.setTitle(title);
                                    noticeNotification.setMessage(message);
                                    noticeNotification.setSent_date(sendDate);
                                    noticeNotification.setDate(DateUtility.convertStringToDate(sendDate,"yyyy-MM-dd HH:mm:ss"));
                                    noticeNotificationArrayList.add(noticeNotification);
                                }
                            }
                            Constants.sortNotificationByDate(noticeNotificationArrayList, false);

                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        progressBar.setVisibility(View.GONE);
                        adapter.notifyDataSetChanged();
                        if (noticeNotificationArrayList.size() > 0) {
                            noDataTxt.setVisibility(View.GONE);
                        } else {
                            noDataTxt.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }

            @Override
            public void onFailure(String reason, int status) {

            }

            @Override
            public void onFinish() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.GONE);
                    }
                });
            }
        });
    }

    /**
     * On every resume after the first, the list is emptied and the adapter refreshed before the
     * new request, so old items disappear until the response arrives; for example, coming back
     * from another app reloads everything.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (!hasResumedOnce) {
            hasResumedOnce = true;
        } else {
            noticeNotificationArrayList.clear();
            adapter.notifyDataSetChanged();
            callNotificationApi();
        }
    }
}
