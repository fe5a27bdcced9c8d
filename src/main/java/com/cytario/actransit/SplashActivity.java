/*
 * Runs the launch screen. It clears stored scroll positions, records notification extras from the
 * launching intent, loads saved settings into Constants and registers the device's messaging token
 * with a server. The token request is asynchronous: when it fails, stopSplash runs at once;
 * otherwise stopSplash runs when the server post ends. stopSplash waits 1.5 seconds and then moves
 * on. On the first launch it sets a preference and opens the tutorial. On later launches it opens
 * the map and, if the launch came from a notification, a dialog with its title and body on top.
 */
package com.cytario.actransit;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.cytario.actransit.utils.MyLog;
import com.cytario.actransit.utils.SessionManager;
import com.cytario.actransit.utils.User;
import com.cytario.actransit.ws.HttpsAsyncClient;
import com.google.firebase.messaging.FirebaseMessaging;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class SplashActivity extends AppCompatActivity {
    /**
     * The "-" placeholders are replaced only when the intent carries a non-empty extras bundle
     * that includes "body".
     */
    String body = "-";
    /**
     * Preference key in the MY_PREFS_NAME file; it becomes true once the tutorial has been shown.
     */
    private String key = "FirstTime";
    private String TAG = "-FCM-";
    private String DEBUG_TAG = "-DEBUG_TEST-";
    private String USED = "used";
    private static final String MY_PREFS_NAME = "AC_TRANSIT";
    private boolean isFromNotification = false;
    String title = "-";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        Log.e(TAG, "Locale: " + AppConstant.getLocale(Locale.getDefault().toString()));

        // Cleared on every launch, so remembered scroll positions from a previous run are dropped.
        AppConstant.scrollingPositionsActMap.clear();
        AppConstant.scrollingPositionsActFavorite.clear();
        AppConstant.scrollingPositionsActBusInfo.clear();
        // Runs before the token request, so isFromNotification, title and body are set before
        // stopSplash can read them.
        getNotificationIntent();
        SharedPreferences sharedPreferences = getSharedPreferences(AppConstant.FIREBASE_TOKEN_PREF_NAME, Context.MODE_PRIVATE);
        // Defaults to "0" when no token has been stored; it is compared only to choose a log line.
        String storedToken = sharedPreferences.getString(AppConstant.FIREBASE_TOKEN_KEY, "0");
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(task -> {
                    if (!task.isSuccessful()) {
                        MyLog.e(TAG, "Fetching FCM registration token failed:-" + task.getException());
                        stopSplash();
                        return;
                    }

                    // Get new FCM registration token
                    String token = task.getResult();
                    // The comparison and the registration both use this msg_token_fmt-formatted
                    // string, not the raw token.
                    String deviceToken = getString(R.string.msg_token_fmt, token);

                    if (storedToken.equals(deviceToken)) {
                        MyLog.e("token", "same toke:- " + deviceToken);
                    } else {
                        MyLog.e("token", "not same toke:- " + deviceToken);
                    }
                    String androidId = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);

                    // The User singleton is filled before updateTokeToServer, because that method
                    // reads both values back from it.
                    runOnUiThread(() -> {
                        User.getInstance().setDeviceToken(deviceToken);
                        User.getInstance().setAndroidID(androidId);
                        updateTokeToServer(deviceToken);
                    });

                });
        // Task listeners run on the main thread, which onCreate is still using, so Constants is
        // loaded before any token callback can reach stopSplash.
        appConfiguration();
    }

    private void stopSplash() {
        SharedPreferences prefs = getSharedPreferences("AC_TRANSIT", MODE_PRIVATE);

        // The flag is read when stopSplash is called, not when the delayed task runs.
        boolean firstTimeUsed = prefs.getBoolean(key, false);
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {

                // first launch shows the tutorial, later launches go to the map
                if (!firstTimeUsed) {

                    // Writes to the same preferences file that was read above, since MY_PREFS_NAME
                    // holds the same literal name.
                    SharedPreferences.Editor editor = getSharedPreferences(MY_PREFS_NAME, MODE_PRIVATE).edit();
                    editor.putBoolean(key, true);
                    editor.apply();

                    Intent i = new Intent(SplashActivity.this, TutorialActivity.class);

                    i.putExtra("flag", 0);

                    startActivity(i);
                    finish();

                } else {
                    Intent i = new Intent(SplashActivity.this, ActivityMap.class);
                    startActivity(i);
                    // The map is started first and the dialog second, so the dialog appears above
                    // the map.
                    if (isFromNotification) {
                        isFromNotification = false;
                        Intent j = new Intent(SplashActivity.this, ActivityNotificationDialoge.class);
                        j.putExtra("title", title);
                        j.putExtra("body", body);
                        startActivity(j);
                    }
                    finish();
                }
            }
        }, 1500);
    }

    private void updateTokeToServer(String mDeviceToken) {
        AsyncHttpClient httpClient = HttpsAsyncClient.getInstance().getHttpClient();
        // The body has the form {"user_id": android id, "device_token": formatted token,
        // "device_type": "android"}; failures from put are ignored.
        JSONObject params = new JSONObject();
        try {
            params.put("user_id", User.getInstance().getAndroidID());
            params.put("device_token", User.getInstance().getDeviceToken());
            params.put("device_type", "android");
        } catch (Exception e) {

        }
        StringEntity entity = null;
        try {
            entity = new StringEntity(params.toString());
            Log.e(TAG, "updateTokeToServer: " + params.toString());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        httpClient.post(SplashActivity.this, "https://transit-notify.example/api/subscribers/register_for_pn.ws", entity, "application/json", new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Log.e(DEBUG_TAG, "onSuccess: " + response);
                try {
                    JSONObject object = new JSONObject(response.toString());
                    // The status value only chooses which log tag prints the message; the splash
                    // continues either way.
                    String status = object.optString("status");
                    if (status.equals("success")) {
                        MyLog.e("message success", object.optString("message"));
                    } else {
                        MyLog.e("message failed", object.optString("message"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        stopSplash();
                    }
                });

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                Log.e(DEBUG_TAG, "onFailure: " + errorResponse);
                stopSplash();
            }

            // A JSON array, or a body that is no JSON such as an error page, comes to these
            // overloads instead, and leaves the splash as well.
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                stopSplash();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                stopSplash();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                stopSplash();
            }
        });
    }

    //check for notification
    private void getNotificationIntent() {
        Intent i = getIntent();
        if (i != null) {
            // A notification launch needs a "body" extra in a non-empty extras bundle; title is
            // taken as is and may be null if missing.
            if (!i.hasExtra("body")) {
                isFromNotification = false;
            } else {
                Bundle bundle = i.getExtras();
                if (bundle.isEmpty()) {
                    isFromNotification = false;
                } else {
                    body = bundle.getString("body");
                    title = bundle.getString("title");
                    Log.e(TAG, "title is:- " + title + "\t body is:- " + body);
                    isFromNotification = true;
                }
            }

        } else {
            isFromNotification = false;
        }
        Log.e(TAG, "Notification : " + isFromNotification);
    }

    private void appConfiguration() {
        SessionManager sessionManager = new SessionManager(this);
        // On the first run this stores defaults and loads them: refresh 30000, radius 402.336
        // meters (0.25 miles × 1609.344), distance 0.25 and line sorting.
        if (!sessionManager.getBoolValue(ActivitySettings.configuration_pref)) {
            sessionManager.setBooleanValue(ActivitySettings.configuration_pref, true);
            sessionManager.setStringValue(ActivitySettings.time_pref, "30000");
            sessionManager.setStringValue(ActivitySettings.radius_pref, "402.336");
            sessionManager.setStringValue(ActivitySettings.distance_pref, "0.25");
            sessionManager.setStringValue(ActivitySettings.sort_pref, ActivitySettings.SORT_BY_LINE);

            Constants.MAP_ZOOM = 15.5f;
            Constants.REFRESH_INTERVAL = Long.parseLong(sessionManager.getStringValue(ActivitySettings.time_pref));
            Constants.RADIUS_METERS = Double.parseDouble(sessionManager.getStringValue(ActivitySettings.radius_pref));
            Constants.DISTANCE_MILES = Double.parseDouble(sessionManager.getStringValue(ActivitySettings.distance_pref));
            Constants.PREDICTION_SORT = sessionManager.getStringValue(ActivitySettings.sort_pref);
        } else {

            // Stored strings are parsed here, so a non-numeric stored value throws
            // NumberFormatException.
            Constants.REFRESH_INTERVAL = Long.parseLong(sessionManager.getStringValue(ActivitySettings.time_pref));
            Constants.RADIUS_METERS = Double.parseDouble(sessionManager.getStringValue(ActivitySettings.radius_pref));
            Constants.DISTANCE_MILES = Double.parseDouble(sessionManager.getStringValue(ActivitySettings.distance_pref));
            Constants.PREDICTION_SORT = sessionManager.getStringValue(ActivitySettings.sort_pref);

            // Zoom comes from an exact string match on the distance: "0.25" gives 15.5, "0.5"
            // gives 14.5 and anything else, "0.50" included, gives 13.5.
            if (sessionManager.getStringValue(ActivitySettings.distance_pref).equals("0.25")) {
                Constants.MAP_ZOOM = 15.5f;
            } else if (sessionManager.getStringValue(ActivitySettings.distance_pref).equals("0.5")) {
                Constants.MAP_ZOOM = 14.5f;
            } else {
                Constants.MAP_ZOOM = 13.5f;
            }
        }

    }

    private static byte[] decodeBase64(String input) {
        return Base64.decode(input, Base64.DEFAULT);
    }
}
