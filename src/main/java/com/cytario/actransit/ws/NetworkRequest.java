/*
 * Sends one JSON request at a time through AsyncHttpClient to an endpoint chosen by a
 * NetworkRequestName, optionally showing a loader dialog meanwhile. appJSONCallWithCallName sets
 * isBusy, maps the name to a URL and starts a GET or POST. Its handler hides the loader, clears
 * isBusy and forwards the outcome to NetworkRequestListener, tagged with the same name. showHUD
 * and hideHUD share the lazily created HudHelper, and cancelRequest aborts the requests tied to
 * the stored context.
 */
package com.cytario.actransit.ws;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.cytario.actransit.R;
import com.cytario.actransit.dialoge.BaseDialog;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkRequest {

    /**
     * Each constant needs a case in getURLWithJSONCallName, which otherwise returns a null URL.
     */
    public enum NetworkRequestName {
        //Names of all function in the our system
        METHOD_PREDICTION,

    }

    public interface NetworkRequestListener {

        /**
         * Response from ther server is received in this function
         *
         * @param mResponse Response from server as received
         */
        void onResponseReceived(String mResponse, NetworkRequestName name);

        /**
         * @param mResponse - Failure/Error response bytes
         * @param error     - readable message of the failure
         */
        void onResponseFailure(byte[] mResponse, String error, NetworkRequestName name);
    }

    public static String TAG = "NetworkRequest";
    /**
     * True from showHUD until hideHUD.
     */
    public boolean isBusyWithHud;
    /**
     * Set when a request starts and cleared by the handler, by cancelRequest or by a setup
     * exception; while it is true, further calls are dropped.
     */
    public boolean isBusy;
    private Context context;
    private HudHelper HUD;
    private NetworkRequestListener networkRequestListener;
    private NetworkRequestName networkRequestName;
    public static String BASE_URL = "https://api.actransit.org/transit/";
    public static String TOKEN = "YOUR_API_TOKEN";
    /**
     * Each NetworkRequest has its own client, so cancelRequest and the busy flag cover only this
     * instance's calls.
     */
    private AsyncHttpClient client = new AsyncHttpClient();
    public static String METHOD_PREDICTIONS = "actrealtime/prediction";


    public NetworkRequest(NetworkRequestListener networkRequestListener, Context context) {
        this.networkRequestListener = networkRequestListener;
        this.context = context;
    }

    /**
     * Calling API with specific NetworkRequest-name provided to class object
     *
     * @param networkRequestName - Enum value provided to class
     * @param entity             - Entity holds all the request parameters
     * @param isPost             - if true then it will be sure to call POST method otherwise call will be GET method
     * @param showLoader         - if true then it will show loading HUD on the request
     */
    public void appJSONCallWithCallName(final NetworkRequestName networkRequestName, final StringEntity entity, boolean showLoader, final boolean isPost) {
        try {

            // A second call made while one is running is logged and ignored, and the listener is
            // not told.
            if (isBusy) {
                LOG("Busy . . .!");
                return;
            }
            if (showLoader) {
                try {
                    showHUD();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            String url = getURLWithJSONCallName(networkRequestName);
            this.networkRequestName = networkRequestName;
            // The handler passes this stored name back, so the listener can tell which call
            // answered.
            isBusy = true;

            AsyncHttpResponseHandler handler = new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                }

                @Override
                public void onFinish() {
                    // Clears the loader and the busy flag again; onSuccess and onFailure already
                    // clear both.
                    hideHUD();
                    isBusy = false;
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {

                    String strResponse = null;

                    try {
                        // Decodes as UTF-8. The JSON parse that follows only logs a failure, so
                        // non-JSON bodies still reach the listener.
                        strResponse = new String(bytes, "UTF-8");
                        LOG(strResponse);
                        try {
                            JSONObject mJsonObjectResponse = new JSONObject(strResponse);
                            boolean status = mJsonObjectResponse.optBoolean("isUserActive");
                            String msg = mJsonObjectResponse.optString("responseMsg");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    hideHUD();
                    isBusy = false;
                    networkRequestListener.onResponseReceived(strResponse, NetworkRequest.this.networkRequestName);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable error) {
                    hideHUD();
                    try {
                        LOG(error + "");
                        LOG(statusCode + "");
                        // SSLHandshakeException extends SSLException, so a handshake failure shows
                        // two toasts: first the raw error, then the date-time hint.
                        if (error instanceof SSLException) {
                            Toast.makeText(context, error.toString() + "", Toast.LENGTH_SHORT).show();
                        }
                        if (error instanceof SSLHandshakeException) {
                            Toast.makeText(context, "Device date time error.", Toast.LENGTH_SHORT).show();
                        } else if (error instanceof TimeoutException) {
                            Toast.makeText(context, "Time out", Toast.LENGTH_SHORT).show();
                        } else if (error instanceof SocketTimeoutException) {
                            Toast.makeText(context, "The request time out.", Toast.LENGTH_SHORT).show();
                        }

                    } catch (Exception e) {

                    }
                    hideHUD();
                    isBusy = false;
                    // The listener receives the raw error body and the exception's message, tagged
                    // with the stored call name.
                    networkRequestListener.onResponseFailure(bytes, error.getMessage(), NetworkRequest.this.networkRequestName);
                }
            };

            // 30000 ms, that is 30 seconds, applied to this call and every later call on this
            // client.
            client.setTimeout(30000);

            if (isPost) {
                client.post(context, url, entity, "application/json", handler);
                LOG(entity.toString());
            } else {
                // GET also carries the JSON entity and content type, using the library's GET
                // overload that accepts an entity.
                client.get(context, url, entity, "application/json", handler);
                LOG(entity.toString());
            }
        } catch (Exception e) {
            // A setup failure only resets isBusy; the loader may stay visible, and the listener is
            // not called.
            isBusy = false;
        }
    }

    /**
     * It will cancel current API request
     */
    public void cancelRequest() {
        // Cancels, with interruption, every request this client started for the stored context,
        // then frees the busy flag without calling the listener.
        if (context != null) {
            client.cancelRequests(context, true);
            isBusy = false;
        }
    }

    /**
     * Requires context to be an Activity because it posts to that Activity's UI thread. It creates
     * the dialog there on first use and reuses it afterward.
     */
    public void showHUD() {
        if (context == null) return;
        isBusyWithHud = true;
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (HUD == null) {
                    HUD = new HudHelper(context);
                }
                HUD.showHud();
            }
        });
    }

    /**
     * Runs on the caller's thread, unlike showHUD, and swallows dialog errors.
     */
    public void hideHUD() {
        isBusyWithHud = false;
        if (HUD != null) {
            try {
                HUD.hideHud();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Method to provide URL according to NetworkRequestName
     *
     * @param networkRequestName
     * @return URL with JSON call name on place of JSONName
     */
    private String getURLWithJSONCallName(NetworkRequestName networkRequestName) {
        // For example, METHOD_PREDICTION yields BASE_URL followed by METHOD_PREDICTIONS.
        String url = null;
        switch (networkRequestName) {
            case METHOD_PREDICTION:
                url = BASE_URL + METHOD_PREDICTIONS;
                break;
        }
        LOG(url);
        return url;
    }

    private void LOG(String line) {
        // Logs every message at error level under TAG.
        Log.e(TAG, line);
    }


    /**
     * HUD Helper class showing the loader dialog
     */
    public class HudHelper extends BaseDialog {

        public HudHelper(Context context) {
            super(context);
        }

        @Override
        public int getLayout() {
            return R.layout.loader_dialogue;
        }

        /**
         * Prevents the dialog from being shown twice when several calls reach showHUD.
         */
        public void showHud() {
            if (!isShowing()) {
                show();
            }
        }

        /**
         * Does nothing when the dialog is not showing, so repeated hideHUD calls have no effect.
         */
        public void hideHud() {
            if (isShowing()) {
                hide();
                dismiss();
            }
        }
    }
}
