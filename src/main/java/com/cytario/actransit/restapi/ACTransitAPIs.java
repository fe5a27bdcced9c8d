/*
 * Wraps each remote endpoint the app calls in a static method. Each method builds a URL, either
 * from Constants pieces or from a fixed address. It then creates a MyAPICallingClass for GET or
 * POST, with an optional JSON string body, and adapts its MyAPICallingClassListener to the
 * caller's APITask, passing the raw response string through unparsed. Most methods call
 * task.onFinish right after onSuccess or onFailure and leave the listener's onFinish empty.
 * submitPassUp, registerFavorite, unRegisterFavorite and callFirstInstall instead forward the
 * listener's onFinish.
 */
package com.cytario.actransit.restapi;

import android.content.Context;
import android.util.Log;

import com.cytario.actransit.Constants;
import com.cytario.actransit.Report;
import com.cytario.actransit.ws.MyAPICallingClass;
import com.cytario.actransit.ws.MyAPICallingClassListener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class has no fields, so calls share no state here, and each request gets its own
 * MyAPICallingClass.
 */
public class ACTransitAPIs {

    /**
     * GET on a fixed notifications address with no token or query parameters.
     */
    public static void getNotifications(final APITask task) {
        MyAPICallingClass mapicc = new MyAPICallingClass("http://qa.busvendor.example/alameda/ac_transit/notifications/get_notifications.ws", MyAPICallingClass.MyAPICallingClassMethodGET);
        mapicc.getResponse(new MyAPICallingClassListener() {
            // In this pattern task.onFinish follows the outcome callback directly, while the
            // listener's onFinish below is empty. The task's onFinish therefore comes only from
            // onResponse or onError, even if MyAPICallingClass also invokes the listener's
            // onFinish.
            @Override
            public void onResponse(String response) {
                task.onSuccess(response);
                task.onFinish();
            }

            @Override
            public void onError(String error, int errorCode) {
                task.onFailure(error, errorCode);
                task.onFinish();
            }

            @Override
            public void onFinish() {

            }
        });
    }

    public static void getAllBusStops(final APITask task) {
        // Unlike most URLs here, the query starts inside this literal, giving BASE_URL, then
        // stops?token=, then TOKEN.
        String url = Constants.BASE_URL + "stops?token=" + Constants.TOKEN;
        MyAPICallingClass mapicc = new MyAPICallingClass(url, MyAPICallingClass.MyAPICallingClassMethodGET);
        mapicc.getResponse(new MyAPICallingClassListener() {
            @Override
            public void onResponse(String response) {
                task.onSuccess(response);
                task.onFinish();
            }

            @Override
            public void onError(String error, int errorCode) {
                task.onFailure(error, errorCode);
                task.onFinish();
            }

            @Override
            public void onFinish() {

            }
        });
    }


    public static void getSummary(final APITask task) {
        // The token is joined with &, so the URL is only well-formed if METHOD_SUMMARY already
        // opens the query string with ?.
        String url = Constants.BASE_URL + Constants.METHOD_SUMMARY + "&token=" + Constants.TOKEN;
        MyAPICallingClass mapicc = new MyAPICallingClass(url, MyAPICallingClass.MyAPICallingClassMethodGET);
        mapicc.getResponse(new MyAPICallingClassListener() {
            @Override
            public void onResponse(String response) {
                task.onSuccess(response);
                task.onFinish();
            }

            @Override
            public void onError(String error, int errorCode) {
                task.onFailure(error, errorCode);
                task.onFinish();
            }

            @Override
            public void onFinish() {

            }
        });
    }

    public static void getLines(final APITask task) {
        // Built the same way as getSummary, so METHOD_LINE also has to contain the ? that starts
        // the query.
        String url = Constants.BASE_URL + Constants.METHOD_LINE + "&token=" + Constants.TOKEN;
        MyAPICallingClass mapicc = new MyAPICallingClass(url, MyAPICallingClass.MyAPICallingClassMethodGET);
        mapicc.getResponse(new MyAPICallingClassListener() {
            @Override
            public void onResponse(String response) {
                task.onSuccess(response);
                task.onFinish();
            }

            @Override
            public void onError(String error, int errorCode) {
                task.onFailure(error, errorCode);
                task.onFinish();
            }

            @Override
            public void onFinish() {

            }
        });
    }

    public static void getDirections(String rt, final APITask task) {
        // rt is inserted without URL encoding. For rt 51A the tail reads &rt=51A&token= followed
        // by TOKEN, so a value containing & or spaces would change the query.
        String url = Constants.BASE_URL + Constants.METHOD_DIRECTION + "&rt=" + rt + "&token=" + Constants.TOKEN;
        MyAPICallingClass mapicc = new MyAPICallingClass(url, MyAPICallingClass.MyAPICallingClassMethodGET);
        mapicc.getResponse(new MyAPICallingClassListener() {
            @Override
            public void onResponse(String response) {
                task.onSuccess(response);
                task.onFinish();
            }

            @Override
            public void onError(String error, int errorCode) {
                task.onFailure(error, errorCode);
                task.onFinish();
            }

            @Override
            public void onFinish() {

            }
        });
    }


    public static void getStopsNew(String rt, String dir, final APITask task) {
        // Method calls bind tighter than +, so only METHOD_STOPS_NEW is templated, not BASE_URL.
        // Every {routes} becomes rt and every {destination} becomes dir. TOKEN is appended with no
        // separator, so the template has to end with the token parameter. A null rt or dir makes
        // String.replace throw NullPointerException before any request is made.
        String url = Constants.BASE_URL + Constants.METHOD_STOPS_NEW
                .replace("{routes}",rt)
                .replace("{destination}",dir)
                + Constants.TOKEN;
        MyAPICallingClass mapicc = new MyAPICallingClass(url, MyAPICallingClass.MyAPICallingClassMethodGET);
        mapicc.getResponse(new MyAPICallingClassListener() {
            @Override
            public void onResponse(String response) {
                task.onSuccess(response);
                task.onFinish();
            }

            @Override
            public void onError(String error, int errorCode) {
                task.onFailure(error, errorCode);
                task.onFinish();
            }

            @Override
            public void onFinish() {

            }
        });
    }

    public static void getServiceNotice(String mId , final APITask task) {
        // rt and rtdir are sent empty, so stpid is the only parameter carrying a value.
        String url = Constants.BASE_URL + Constants.METHOD_NOTICE + "&rt=&rtdir=&stpid=" + mId + "&token=" + Constants.TOKEN;
        MyAPICallingClass mapicc = new MyAPICallingClass(url, MyAPICallingClass.MyAPICallingClassMethodGET);
        mapicc.getResponse(new MyAPICallingClassListener() {
            @Override
            public void onResponse(String response) {
                task.onSuccess(response);
                task.onFinish();
            }

            @Override
            public void onError(String error, int errorCode) {
                task.onFailure(error, errorCode);
                task.onFinish();
            }

            @Override
            public void onFinish() {

            }
        });
    }


    public static void getVehicleInfo(ArrayList<String> mArrayList, final APITask task) {
        try {
            // Copies the list's strings into a JSON array. For the list 1401, 1402 the posted body
            // is {"Vehicles":["1401","1402"]}.
            JSONArray mJSONArray = new JSONArray();
            for(int i=0;i<mArrayList.size();i++) {
                mJSONArray.put(mArrayList.get(i));
            }
            // With an empty list no request is made and the task gets no callback at all, not even
            // onFinish. A JSONException likewise ends the method without any callback.
            if(mArrayList.size()>0) {
                JSONObject mJsonObject = new JSONObject();
                mJsonObject.put("Vehicles",mJSONArray);
                // The logged text is exactly the body that is posted.
                Log.e("getPredictions","params "+mJsonObject.toString());
                // TOKEN follows METHOD_VEHICLE_STATUS directly, so that constant has to end with
                // the token parameter name.
                MyAPICallingClass mapicc = new MyAPICallingClass(Constants.BASE_URL + Constants.METHOD_VEHICLE_STATUS + Constants.TOKEN, MyAPICallingClass.MyAPICallingClassMethodPOST, mJsonObject.toString());
                mapicc.getResponse(new MyAPICallingClassListener() {
                    @Override
                    public void onResponse(String response) {
                        task.onSuccess(response);
                        task.onFinish();
                    }

                    @Override
                    public void onError(String error, int errorCode) {
                        task.onFailure(error, errorCode);
                        task.onFinish();
                    }

                    @Override
                    public void onFinish() {

                    }
                });
            }
        } catch (JSONException e) {

        }
    }

    public static void getPrediction(String mId , final APITask task) {
        // Here the query begins with ?, so METHOD_PREDICTIONS must not contain one already. rt and
        // vid are sent empty, leaving stpid as the only filled parameter.
        String url = Constants.BASE_URL + Constants.METHOD_PREDICTIONS + "?stpid=" + mId + "&rt=&vid=&token=" + Constants.TOKEN;
        MyAPICallingClass mapicc = new MyAPICallingClass(url, MyAPICallingClass.MyAPICallingClassMethodGET);
        mapicc.getResponse(new MyAPICallingClassListener() {
            @Override
            public void onResponse(String response) {
                task.onSuccess(response);
                task.onFinish();
            }

            @Override
            public void onError(String error, int errorCode) {
                task.onFailure(error, errorCode);
                task.onFinish();
            }

            @Override
            public void onFinish() {

            }
        });
    }


    /**
     * jsonObject is an already serialized JSON string posted as is. The Content-Type header is set
     * before getResponse is called.
     */
    public static void postLostAndFound(String jsonObject,final APITask task) {
        MyAPICallingClass mapicc = new MyAPICallingClass("https://api.actransit.org/cusrel.api/api/LostFound", MyAPICallingClass.MyAPICallingClassMethodPOST, jsonObject);
        mapicc.addHeader("Content-Type", "application/json");
        mapicc.getResponse(new MyAPICallingClassListener() {
            @Override
            public void onResponse(String response) {
                task.onSuccess(response);
                task.onFinish();
            }

            @Override
            public void onError(String error, int errorCode) {
                task.onFailure(error, errorCode);
                task.onFinish();
            }

            @Override
            public void onFinish() {

            }
        });
    }




    /**
     * Same request shape as postLostAndFound, sent to the Incident address.
     */
    public static void postIncident(String jsonObject,final APITask task) {
        MyAPICallingClass mapicc = new MyAPICallingClass("https://api.actransit.org/cusrel.api/api/Incident", MyAPICallingClass.MyAPICallingClassMethodPOST, jsonObject);
        mapicc.addHeader("Content-Type", "application/json");
        mapicc.getResponse(new MyAPICallingClassListener() {
            @Override
            public void onResponse(String response) {
                task.onSuccess(response);
                task.onFinish();
            }

            @Override
            public void onError(String error, int errorCode) {
                task.onFailure(error, errorCode);
                task.onFinish();
            }

            @Override
            public void onFinish() {

            }
        });
    }


    /**
     * Starts one GET per report and reports every result to the same task. n reports yield n
     * onSuccess or onFailure calls, each followed by onFinish, and an empty list yields no
     * callback at all.
     */
    public static void getReports(Context context, ArrayList<Report> mArrayList, final APITask task) {
        for(int i=0; i < mArrayList.size(); i++) {

            Report mReport = mArrayList.get(i);
            // The path template is filled in two passes: ID becomes the report id, then FEEDBACK
            // becomes its guid. Id 12 and guid abc give LostFound/12/abc. An id containing the
            // text FEEDBACK would also be rewritten by the second pass.
            String url = "https://api.actransit.org/cusrel.api/api/" + "LostFound/ID/FEEDBACK".replace("ID", mReport.getId()).replace("FEEDBACK", mReport.getGuid());
            MyAPICallingClass mapicc = new MyAPICallingClass(url, MyAPICallingClass.MyAPICallingClassMethodGET);
            mapicc.getResponse(new MyAPICallingClassListener() {
                @Override
                public void onResponse(String response) {
                    task.onSuccess(response);
                    task.onFinish();
                }

                @Override
                public void onError(String error, int errorCode) {
                    task.onFailure(error, errorCode);
                    task.onFinish();
                }

                @Override
                public void onFinish() {

                }
            });
        }

    }





    /**
     * The caller supplies the complete URL, and nothing is appended, not even the token.
     */
    public static void getReports(String mUrl, final APITask task) {
        MyAPICallingClass mapicc = new MyAPICallingClass(mUrl, MyAPICallingClass.MyAPICallingClassMethodGET);
        mapicc.getResponse(new MyAPICallingClassListener() {
            @Override
            public void onResponse(String response) {
                task.onSuccess(response);
                task.onFinish();
            }

            @Override
            public void onError(String error, int errorCode) {
                task.onFailure(error, errorCode);
                task.onFinish();
            }

            @Override
            public void onFinish() {

            }
        });
    }


    /**
     * Here task.onFinish is driven only by the listener's onFinish, so the task sees completion
     * only if MyAPICallingClass calls that callback. The outcome callbacks do not call it
     * themselves.
     */
    public static void submitPassUp(String jsonObject,final APITask task) {
        MyAPICallingClass mapicc = new MyAPICallingClass("https://api.actransit.org/cusrel.api/api/PassUp", MyAPICallingClass.MyAPICallingClassMethodPOST, jsonObject);
        mapicc.addHeader("Content-Type", "application/json");
        mapicc.getResponse(new MyAPICallingClassListener() {
            @Override
            public void onResponse(String response) {
                Log.e("response", "onResponse: "+response);
                task.onSuccess(response);
            }

            @Override
            public void onError(String error, int errorCode) {
                task.onFailure(error, errorCode);
                Log.e("response", "onError: "+error);
            }

            @Override
            public void onFinish() {
                task.onFinish();
                Log.e("response", "onFinish: ");
            }
        });
    }

    /**
     * Posts s as a JSON body to the push registration address, with the same onFinish forwarding
     * as submitPassUp.
     */
    public static void registerFavorite(String s,final APITask task) {
        MyAPICallingClass mapicc = new MyAPICallingClass("https://busvendor.example/alameda/ac_transit/subscribers/register_for_pn.ws", MyAPICallingClass.MyAPICallingClassMethodPOST, s);
        mapicc.addHeader("Content-Type", "application/json");
        mapicc.getResponse(new MyAPICallingClassListener() {
            @Override
            public void onResponse(String response) {
                Log.e("response", "onResponse: "+response);
                task.onSuccess(response);
            }

            @Override
            public void onError(String error, int errorCode) {
                task.onFailure(error, errorCode);
                Log.e("response", "onError: "+error);
            }

            @Override
            public void onFinish() {
                task.onFinish();
                Log.e("response", "onFinish: ");
            }
        });
    }

    /**
     * Counterpart of registerFavorite against the unregister address, with the same callback
     * pattern.
     */
    public static void unRegisterFavorite(String s,final APITask task) {
        MyAPICallingClass mapicc = new MyAPICallingClass("https://busvendor.example/alameda/ac_transit/subscribers/unregister.ws", MyAPICallingClass.MyAPICallingClassMethodPOST, s);
        mapicc.addHeader("Content-Type", "application/json");
        mapicc.getResponse(new MyAPICallingClassListener() {
            @Override
            public void onResponse(String response) {
                Log.e("response", "onResponse: "+response);
                task.onSuccess(response);
            }

            @Override
            public void onError(String error, int errorCode) {
                task.onFailure(error, errorCode);
                Log.e("response", "onError: "+error);
            }

            @Override
            public void onFinish() {
                task.onFinish();
                Log.e("response", "onFinish: ");
            }
        });
    }


    /**
     * Uses the two-argument MyAPICallingClass constructor, which takes no method constant and a
     * CharSequence body.
     */
    public static void callFirstInstall(CharSequence jsonBody, final APITask task) {
        MyAPICallingClass mapicc = new MyAPICallingClass("https://busvendor.example/alameda/ac_transit/subscribers/first_install.ws", jsonBody);
        mapicc.addHeader("Content-Type", "application/json");
        mapicc.getResponse(new MyAPICallingClassListener() {
            @Override
            public void onResponse(String response) {
                task.onSuccess(response);
            }

            // Errors are only logged and task.onFailure is never called. A caller can detect
            // failure only by receiving onFinish without a prior onSuccess.
            @Override
            public void onError(String error, int errorCode) {
                Log.e("response", "onError: "+error);
            }

            @Override
            public void onFinish() {
                task.onFinish();
            }
        });
    }
}
