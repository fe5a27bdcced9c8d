/*
 * Holds app-wide static state and helpers shared across screens. Notice, schedule and search
 * caches, selection positions and preference keys live in mutable static fields that any caller
 * can read or reassign, and they keep their contents for the life of the process. The helpers are
 * independent of one another. The schedule-type chooser combines today's weekday text with a
 * per-year holiday table, and the sort methods reorder a caller's list in place by stop ID or
 * report timestamp. The dialog builders create alert dialogs on the given activity and show them
 * at once, and the payload builders turn a Prediction plus user data into JSON strings for pass-up
 * reports and favorite subscriptions.
 */
package com.cytario.actransit;

import android.Manifest;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.cytario.actransit.dialoge.line.LineModel;
import com.cytario.actransit.listeners.IPassUpDialogClickListeenr;
import com.cytario.actransit.model.BusScheduleModel;
import com.cytario.actransit.model.BusScheduleModelDestinationApi;
import com.cytario.actransit.model.BusStop;
import com.cytario.actransit.model.BusStopSerializable;
import com.cytario.actransit.model.Notice;
import com.cytario.actransit.model.Prediction;
import com.cytario.actransit.model.VehicleStatus;
import com.cytario.actransit.utils.DateUtility;
import com.cytario.actransit.utils.User;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Apart from the few final constants, every field here is static and reassignable, so a value set
 * on one screen is what every later reader sees until it is changed again.
 */
public class AppConstant {

    /**
     * Key under which a serialized notice map is stored or passed between components.
     */
    public static final String HASH_KEY = "HashMapKEY";
    public static HashMap<String, List<Notice>> hashMapNotice = new HashMap<String, List<Notice>>();
    public static HashMap<String, List<Notice>> hashMapNoticeOnlyForStopID = new HashMap<String, List<Notice>>();
    /**
     * Caches schedule rows per String key so repeated lookups can reuse the list instead of
     * refetching it.
     */
    public static HashMap<String, ArrayList<BusScheduleModel>> hashMapScheduleLinks = new HashMap<String, ArrayList<BusScheduleModel>>();
    public static HashMap<String, BusScheduleModelDestinationApi> hashMapBusScheduleDesApi = new HashMap<String, BusScheduleModelDestinationApi>();
    public static List<LineModel> arrayListSearchByLine = new ArrayList<LineModel>();
    public static List<LineModel> arrayListSearchByDirection = new ArrayList<LineModel>();
    public static List<LineModel> arrayListSearchByStop = new ArrayList<LineModel>();

    public static final String DYN_TEST = "13";

    public static String FIREBASE_NOTIFICATION = "notify";
    public static String FIREBASE_TOKEN_KEY = "token";
    public static String FIREBASE_TOKEN_PREF_NAME = "notification_token";

    /**
     * Two separate instances are created, so filling one leaves the other untouched.
     */
    public static BusScheduleModelDestinationApi destinationApi = new BusScheduleModelDestinationApi();
    public static BusScheduleModelDestinationApi destinationApiforInfo = new BusScheduleModelDestinationApi();


    public static BusStop stop;

    public static final String NOTIFICATION_CHANNEL_ID = "ac_transit_channel";
    public static final String NOTIFICATION_TITLE = "title";
    public static final String NOTIFICATION_BODY = "body";

    /**
     * Latest VehicleStatus per String key; a later put for the same key replaces the earlier
     * status.
     */
    public static HashMap<String, VehicleStatus> vehicleStatusHashMap = new HashMap<>();


    /**
     * Returns "Weekday", "Saturday" or "Sunday". A holiday forces "Sunday" and is checked before
     * the weekday, so a holiday falling on a Saturday still yields "Sunday". For example, a date
     * string starting with "Sat" that is not in the holiday table gives "Saturday".
     */
    public static String setParameterValueForBusScheduleUrl() {


        String scheduleType = "Weekday";
        // The resulting text must match the "EEE, MMMM d" layout of the holiday table entries,
        // because findDate compares whole strings.
        String currentDate = DateUtility.convertDateToString(DateUtility.getCurrentDate("EEE, MMMM d, yyyy"), "EEE, MMMM d");
        Log.e("currentDate:\t", currentDate);

        String currentYear = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
        // The current calendar year, as a string, selects which holiday table to search.
        boolean isHoliday = findDate(currentYear, currentDate);

        if (isHoliday)
            scheduleType = "Sunday";
        else {
            // Reads the first three characters as the weekday; a string shorter than three
            // characters would throw StringIndexOutOfBoundsException, and any other weekday text
            // falls through to "Weekday".
            if (currentDate.substring(0, 3).equals("Sat")) {
                scheduleType = "Saturday";
            } else if (currentDate.substring(0, 3).equals("Sun")) {
                scheduleType = "Sunday";
            }
        }
        return scheduleType;
    }

    /**
     * Returns true only when currentDate exactly and case-sensitively equals an entry for that
     * year. A year with no case leaves the list empty, so the result is false; a null year throws
     * NullPointerException from the string switch.
     */
    public static boolean findDate(String currentYear, String currentDate) {
        List<String> list = new ArrayList<>();
        list.clear();

        switch (currentYear) {
            case "2024": {
                list = new ArrayList<>();
                list.add("Mon, January 1");
                list.add("Mon, January 15");
                list.add("Mon, February 19");
                list.add("Mon, May 27");
                list.add("Thu, July 4");
                list.add("Mon, September 2");
                list.add("Thu, November 28");
                list.add("Wed, December 25");
                break;
            }
            case "2023": {
                list = new ArrayList<>();
                list.add("Sun, January 1");
                list.add("Mon, January 16");
                list.add("Mon, February 20");
                list.add("Mon, May 29");
                list.add("Tue, July 4");
                list.add("Mon, September 4");
                list.add("Thu, November 23");
                list.add("Mon, December 25");
                break;
            }
            case "2022": {
                list = new ArrayList<>();
                list.add("Sat, January 1");
                list.add("Mon, January 17");
                list.add("Mon, February 21");
                list.add("Mon, May 30");
                list.add("Mon, July 4");
                list.add("Mon, September 5");
                list.add("Thu, November 24");
                list.add("Sun, December 25");
                break;
            }

            case "2021": {
                list = new ArrayList<>();
                list.add("Fri, January 1");
                list.add("Mon, January 18");
                list.add("Mon, February 15");
                list.add("Mon, May 31");
                list.add("Sun, July 4");
                list.add("Mon, September 6");
                list.add("Thu, November 25");
                list.add("Sat, December 25");
                break;
            }

            case "2020": {
                list = new ArrayList<>();
                list.add("Wed, January 1");
                list.add("Mon, January 20");
                list.add("Mon, February 17");
                list.add("Mon, May 25");
                list.add("Sat, July 4");
                list.add("Mon, September 7");
                list.add("Thu, November 26");
                list.add("Fri, December 25");
                break;
            }

        }


        // Linear scan that returns at the first exact match; an empty list skips straight to
        // false.
        if (list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).equals(currentDate))
                    return true;
            }
        }
        return false;
    }


    /**
     * Truncates durationValue toward zero and appends times[2]. For example, 4.9 with "min" in
     * times[2] gives "4 min". The array must hold at least three elements.
     */
    public static String getVehicleArrivingStatusWithRespectoTime(float durationValue, String[] times, boolean includingDelays) {
        String time = (int) durationValue + " " + times[2];
        return time;
    }

    /**
     * Only a "Due" status, matched without regard to case, produces text: type "A" gives the
     * arriving string and type "D" the departing string. Every other combination returns an empty
     * string. A null status or type throws NullPointerException.
     */
    public static String getVehicleStatus(String status, String type, boolean isDelayed, Context context) {

        if (status.equalsIgnoreCase("Due") && type.equalsIgnoreCase("A")) {
            return context.getResources().getString(R.string.arriving_prdctdn);

        } else if (status.equalsIgnoreCase("Due") && type.equalsIgnoreCase("D")) {
            return context.getResources().getString(R.string.departing_prdctdn);
        } else
            status = "";

        return status;
    }

    /**
     * Returns whether the text parses as a float.
     *
     * @param text
     * @return
     */
    public static boolean isNumber(String text) {
        // Float.parseFloat trims surrounding whitespace and accepts "NaN" and "Infinity", so those
        // return true. A null argument throws NullPointerException, which this catch does not
        // handle.
        boolean isNumber = true;
        try {
            Float.parseFloat(text);

        } catch (NumberFormatException e) {
            isNumber = false;
        }
        return isNumber;
    }


    /**
     * Stop IDs are compared as strings, so "100" sorts before "99". ascending true gives ascending order,
     * false descending.
     */
    public static void sortStopsFromJson(ArrayList<BusStop> busStopArrayList, final boolean ascending) {
        // Collections.sort is stable, so stops with equal IDs keep their relative order.
        Collections.sort(busStopArrayList, new Comparator<BusStop>() {
        @Override
        public int compare(BusStop stop1, BusStop stop2) {

            if (ascending) {
                return String.valueOf(stop1.getStopId()).compareTo(String.valueOf(stop2.getStopId()));

            } else {
                return String.valueOf(stop2.getStopId()).compareTo(String.valueOf(stop1.getStopId()));
            }
        }
    });

}

    /**
     * Orders by type first, then by timestamp within each type, ascending when ascending is true. A
     * timestamp that fails to parse aborts the sort with IllegalArgumentException.
     */
    public static void sortReports(ArrayList<Report> reports,final boolean ascending) {
        // One formatter per call is shared by every comparison, and both timestamps are reparsed
        // on each compare, so they must use the 24-hour "MM-dd-yyyy HH:mm:ss" layout.
        DateFormat f = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss",Locale.getDefault());
        Collections.sort(reports, (o1, o2) -> {
            try {

                // Dates are only consulted when the types compare equal; otherwise the type order
                // alone decides, always ascending regardless of the flag.
                if (o1.getType().compareTo(o2.getType()) == 0) {

                    if (ascending) {
                        return f.parse(o1.getTimeStamp()).compareTo(f.parse(o2.getTimeStamp()));
                    }
                    else
                        return f.parse(o2.getTimeStamp()).compareTo(f.parse(o1.getTimeStamp()));

                } else {
                   return o1.getType().compareTo(o2.getType());
                }

            } catch (ParseException e) {
                throw new IllegalArgumentException(e);
            }
        });

    }



    /**
     * Sorts purely by timestamp and ignores type. Unlike sortReports, it trims whitespace before
     * parsing, and a parse failure aborts the sort with IllegalArgumentException.
     */
    public static void sortReportsByTime(ArrayList<Report> reports, final boolean ascending) {
        DateFormat f = new SimpleDateFormat("MM-dd-yyyy hh:mm:ss",Locale.getDefault());
        Collections.sort(reports, (report1, report2) -> {
            try {
                if (ascending) {
                    return f.parse(report1.getTimeStamp().trim()).compareTo(f.parse(report2.getTimeStamp().trim()));
                } else {
                    return f.parse(report2.getTimeStamp().trim()).compareTo(f.parse(report1.getTimeStamp().trim()));
                }
            } catch (ParseException e) {
                throw new IllegalArgumentException(e);
            }
        });

    }

    /**
     * Sorts in place, newest first, through the shared byDate comparator.
     */
    public static void sortReportsNewestFirst(ArrayList<Report> array) {

        Collections.sort(array, byDate);
    }

    /**
     * A single static comparator whose one SimpleDateFormat, using the default locale and the
     * 24-hour pattern, is reused by every sort that passes it.
     */
    static final Comparator<Report> byDate = new Comparator<Report>() {
        SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss");
        @Override
        public int compare(Report e1, Report e2) {
            Date date1 = null;
            Date date2 = null;
            try {
                date1 = sdf.parse(e1.getTimeStamp());
                date2 = sdf.parse(e2.getTimeStamp());
            } catch (ParseException e) {
                e.printStackTrace();
            }

            // Swapping the arguments makes the order descending, so later timestamps come first.
            return date2.compareTo(date1);     //descending
        }

    };


    /**
     * Same string-based ordering as sortStopsFromJson, applied to BusStopSerializable; for
     * example, "100" sorts before "99" when ascending.
     */
    public static void sortStopsFromJsonTemp(ArrayList<BusStopSerializable> busStopArrayList, final boolean ascending) {
        Collections.sort(busStopArrayList, new Comparator<BusStopSerializable>() {
            @Override
            public int compare(BusStopSerializable stop1, BusStopSerializable stop2) {

                if (ascending) {
                    return String.valueOf(stop1.getStopId()).compareTo(String.valueOf(stop2.getStopId()));

                } else {
                    return String.valueOf(stop2.getStopId()).compareTo(String.valueOf(stop1.getStopId()));
                }
            }
        });

    }

    /**
     * Opens the system app-details screen for this package. NO_HISTORY drops that screen from the
     * stack once the user leaves it, and EXCLUDE_FROM_RECENTS keeps it out of the recents list.
     */
    public static void openAppSettings(Activity activity) {
        Intent settingsIntent = new Intent();
        settingsIntent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
        settingsIntent.addCategory("android.intent.category.DEFAULT");
        settingsIntent.setData(Uri.parse("package:" + activity.getPackageName()));
        settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        settingsIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        activity.startActivity(settingsIntent);
    }


    /**
     * Compares process names exactly against packageName. A null process list yields false. On
     * recent Android versions the list covers only the caller's own processes.
     */
    public static boolean isAppRunning(final Context context, final String packageName) {
        final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        final List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();
        if (procInfos != null) {
            for (final ActivityManager.RunningAppProcessInfo processInfo : procInfos) {
                if (processInfo.processName.equals(packageName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Both buttons share one listener, which tells them apart through the which argument
     * (DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE). The dialog is shown immediately.
     */
    public static void tokenTransitDialoge(final Activity activity, DialogInterface.OnClickListener dialogClickListener) {

        final androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(activity);
        builder.setTitle(activity.getResources().getString(R.string.toke_transit_dialoge));
        builder.setMessage(activity.getResources().getString(R.string.toke_transit_dialogemessage));
        builder.setPositiveButton(activity.getResources().getString(R.string.yes), dialogClickListener)
                .setNegativeButton(activity.getResources().getString(R.string.no), dialogClickListener).show();

    }

    /**
     * True only when accessibility is enabled and at least one spoken-feedback service is active;
     * other kinds of accessibility service do not count.
     */
    public static boolean isScreenReaderOn(Activity activity) {
        boolean status = false;
        AccessibilityManager accessManager = (AccessibilityManager)
                activity.getSystemService(Context.ACCESSIBILITY_SERVICE);

        if (accessManager != null) {
            if (accessManager.isEnabled() && accessManager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_SPOKEN).size() > 0) {
                status = true;
            }
        }
        return status;

    }

    /**
     * Bounds check usable before list.get(index); the list itself must not be null.
     */
    public static boolean indexExists(List<Prediction> list, int index) {
        return (0 <= index && index < list.size());
    }

    /**
     * Creates a single subdirectory under the app cache directory and returns its absolute path
     * with a trailing slash. Any exception returns an empty string, which callers must treat as
     * failure before building file paths on it.
     */
    public static String getCacheDirectoryWithAppName(Context context)
    {
        try
        {
            File dir = new File(context.getCacheDir(), "AC_Transit_Reports");

            if (!dir.exists()) {
                dir.mkdir();
            }

            return dir.getAbsolutePath()+"/";
        }
        catch (Exception e)
        {
            return "";
        }
    }

    /**
     * This pattern matches the one sortReports and byDate parse with, so timestamps sent in this
     * format sort correctly.
     */
    public static String REPORT_DATE_FORMAT_TO_SERVER = "MM-dd-yyyy HH:mm:ss";
    public static String REPORT_TIME_FORMAT = "hh:mm:ss a";
    public static String SEARCH_BY_LINE_DIRECTION = "";
    public static String SEARCH_BY_LINE_ROUTE = "";
    public static String SELECTED_VALUE_LINE = "";
    public static String SELECTED_VALUE_DIRECTION = "";
    public static String SELECTED_VALUE_STOP = "";



    /**
     * Builds a non-cancelable dialog with literal, untranslated button texts. "Yes" opens the
     * location-source settings through the given context, and "No" cancels the dialog.
     */
    public static void buildAlertMessageNoGps(Context context,String msg) {

        final androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context);
        builder.setMessage(msg)
                .setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        context.startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                });
        final androidx.appcompat.app.AlertDialog alert = builder.create();
        alert.show();
    }

    public static boolean isStopSelected = false;
    /**
     * A value of -1 means nothing is selected in that list.
     */
    public static int CURRENT_SELECTED_POSITION_LINE = -1;
    public static int CURRENT_SELECTED_POSITION_DIRECTION = -1;
    public static int CURRENT_SELECTED_POSITION_STOP = -1;

    public static String COUNT_KEY = "count";
    public static String TIME_KEY = "time";
    public static String DATE_KEY = "date";
    public static String SHOULD_UPDATE = "update";


    /**
     * Fixed English text rather than a string resource, so it is not translated.
     */
    public static String routeDestinationErrorMsg = "Bus schedule information not available at the moment";

    /**
     * ConcurrentHashMap rejects null keys and values, so callers must store real Integer
     * positions.
     */
    public static ConcurrentHashMap<Integer, Integer> scrollingPositionsActMap = new ConcurrentHashMap<Integer, Integer>();
    public static ConcurrentHashMap<Integer, Integer> scrollingPositionsActFavorite = new ConcurrentHashMap<Integer, Integer>();
    public static ConcurrentHashMap<Integer, Integer> scrollingPositionsActBusInfo = new ConcurrentHashMap<Integer, Integer>();


    public static String KEY_FIRST_NAME="fname";
    public static String KEY_LAST_NAME="lname";
    public static String KEY_MOBILE="mobile";
    public static String KEY_EMAIL="email";
    public static String KEY_TYPE="type";
    public static boolean isStopOldApi = false;


    public static boolean IS_FAVORITE_EXTERNAL=true;

    public static boolean RESTORED_DATA = false;

    /**
     * Inflates the pass-up layout into an AlertDialog. The details are shown only when data holds
     * at least four entries: route, direction, message and time.
     */
    public static AlertDialog showCustomDialogForPassUp(final AppCompatActivity activity, String title, String[] data, String buttonOkText, String buttonCancelText, IPassUpDialogClickListeenr iDialogClickListener, boolean isCancelable) {
        View view = null;
        TextView dialogueTitle, txtRoute, txtDirection, dialogueMessage, txtTime;
        Button buttonOK, buttonCancel;
        CardView passupLoader;
        ViewGroup viewGroup = activity.findViewById(android.R.id.content);
        // The content view supplies layout parameters only; attachToRoot is false, so the view
        // appears solely inside the dialog.
        view = LayoutInflater.from(activity).inflate(R.layout.custom_app_dialoge_resulraddress, viewGroup, false);
        dialogueTitle = view.findViewById(R.id.dialogueTitle);
        txtRoute = view.findViewById(R.id.txtRoute);
        txtDirection = view.findViewById(R.id.txtDirection);
        dialogueMessage = view.findViewById(R.id.dialogueMessage);
        txtTime = view.findViewById(R.id.txtTime);
        passupLoader = view.findViewById(R.id.progress_circular);

        buttonOK = view.findViewById(R.id.buttonOK);
        buttonCancel = view.findViewById(R.id.buttonCancel);

        dialogueTitle.setText(title);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(isCancelable);
        builder.setView(view);
        final AlertDialog alertDialog = builder.create();
        // A transparent window background lets only the inflated layout's own shape show. It is
        // set after create() because the window exists from that point.
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The dialog is shown before its texts are filled in; the views update in place.
        alertDialog.show();
        if (data != null && data.length >= 4) {
            dialogueMessage.setVisibility(View.VISIBLE);
            txtRoute.setText(String.format("%s", data[0]));
            txtDirection.setText(data[1]);
            dialogueMessage.setText(data[2]);
            txtTime.setText(String.format("%s",data[3]));
            // The time text is filled in but then hidden.
            txtTime.setVisibility(View.GONE);
        } else {
            // With null data or fewer than four entries, the message is hidden and the route and
            // direction fields keep whatever the layout defines.
            dialogueMessage.setVisibility(View.GONE);
        }

        // An empty string hides the button, and a null text throws NullPointerException.
        if (!buttonOkText.equals("")) {
            buttonOK.setVisibility(View.VISIBLE);
            buttonOK.setText(buttonOkText);
            if (iDialogClickListener != null) {
                // The dialog is stored as the view's tag so code that gets only the view can reach
                // it.
                buttonOK.setTag(alertDialog);
                buttonOK.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (iDialogClickListener != null) {
                            // OK dismisses the dialog before calling the listener, whereas Cancel
                            // calls the listener without dismissing and leaves closing the dialog,
                            // and using the loader card, to it.
                            alertDialog.dismiss();
                            iDialogClickListener.onPassDialogueClickListener(alertDialog, passupLoader, v);
                        }
                    }
                });
            } else {
                buttonOK.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertDialog.dismiss();
                    }
                });
            }

        } else {
            buttonOK.setVisibility(View.GONE);
        }


        if (!buttonCancelText.equals("")) {
            buttonCancel.setVisibility(View.VISIBLE);
            buttonCancel.setText(buttonCancelText);
            if (iDialogClickListener != null) {
                buttonCancel.setTag(alertDialog);
                buttonCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (iDialogClickListener != null) {
                            iDialogClickListener.onPassDialogueClickListener(alertDialog, passupLoader, v);
                        }
                    }
                });
            } else {
                buttonCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertDialog.dismiss();
                    }
                });
            }

        } else {
            buttonCancel.setVisibility(View.GONE);
        }
        return alertDialog;
    }


    /**
     * Request code that identifies this permission request in the activity's result callback.
     */
    public static int REQUEST_CODE = 900;

    /**
     * Passes the read and write external-storage permissions with REQUEST_CODE to
     * Common.checkPermissionOnly and returns its answer.
     */
    public static boolean checkPermissions(AppCompatActivity activity) {
        return Common.checkPermissionOnly(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE);
    }


    /**
     * Builds the pass-up report JSON and returns it as a string. When Constants.getPassUpInfo()[0]
     * is "no_data", the contact fields come from data[0] to data[2], so data then needs at least
     * three entries; otherwise they come from elements 1 to 3 of that stored array.
     */
    public static String getPassUpPayload(Prediction prediction, String buttonOkText, String[] data, final String language) {
        String routeNumber = prediction.getRoute();
        String routeDescription = prediction.getRouteDirection();

        JSONObject payload = null;
        try {
            payload = new JSONObject();
            payload.put("whatif", prediction.isWhatif());
            payload.put("sourceVia", "App");
            payload.put("preferredResponseVia", "App");
            payload.put("comments", "Testing");
            payload.put("requestResponse", false);
            // The language goes through getLocale, so any unrecognized code is sent as "en".
            payload.put("ResponseLang", AppConstant.getLocale(language));
            payload.put("saltGuid", Common.getUUID());

            JSONObject contact = new JSONObject();
            if (Constants.getPassUpInfo()[0].equals("no_data")) {

                contact.put("firstName", data[0]);
                contact.put("lastName", data[1]);
                contact.put("emailAddress", data[2]);
            } else {
                contact.put("firstName", Constants.getPassUpInfo()[1]);
                contact.put("lastName", Constants.getPassUpInfo()[2]);
                contact.put("emailAddress", Constants.getPassUpInfo()[3]);
            }
            contact.put("address", "");
            contact.put("city", "");
            contact.put("state", "");
            contact.put("zipCode", "");
            contact.put("mobilePhone", "");
            contact.put("homePhone", "");
            contact.put("workPhone", "");
            payload.put("contact", contact);

            JSONObject incident = new JSONObject();
            incident.put("dateTime", DateUtility.getCurrentDateTimeyyyyMMddTHHmmss());
            incident.put("vehicle", "");
            incident.put("line", routeNumber);
            // A null direction is sent as an empty string so the key is always present.
            if (routeDescription != null) {
                incident.put("destination", routeDescription);
            } else
                incident.put("destination", "");

            // With stop name "Oak" and stop ID 5, the location is "Oak (5)"; without a name it is
            // "(5)".
            String location = prediction.getStopName() != null ? String.format("%s (%s)", prediction.getStopName(), prediction.getStopID()) :
                    String.format("(%s)", prediction.getStopID());
            incident.put("location", location);
            payload.put("incident", incident);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return payload.toString();
    }


    /**
     * Concatenates stop ID, route and direction with no separator. For example, stop "501", route
     * "6" and direction "North" give "5016North". A null part appears as the text "null".
     */
    public static String createFavoriteKey(Prediction busStop) {
        String key = String.format("%s%s%s", busStop.getStopID(),
                busStop.getRoute(), busStop.getRouteDirection());

        Log.e("#key", "createFavoriteKey ->:" + key);
        return key;
    }


    /**
     * The "line" field carries the line argument and "bus_stop" carries the stop ID.
     */
    public static String geFavoriteRegisterAndUnregisterPayload(String line, String stopId) {
        JSONObject payload = new JSONObject();
        try {
            // Identifies the device by its Android ID and push token, both taken from the User
            // singleton.
            payload.put("user_id", User.getInstance().getAndroidID());
            payload.put("device_token", User.getInstance().getDeviceToken());
            payload.put("device_type", "android");
            payload.put("line", line);
            payload.put("bus_stop", stopId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return payload.toString();
    }


    /**
     * Returns 1 to unsubscribe-or-subscribe, 0 or -1 as traced below. A stop favorite alone gives
     * 1. A trip favorite alone gives 1 when at most one vehicle ID is stored and -1 when more are
     * stored. Neither flag gives 0. Both flags set match no inner branch and give -1.
     */
    public static int isSubscribeOrUnSubscribe(Prediction busStop) {
        int favorite = -1;
        if (busStop.isFavorite() || busStop.isTripFavorite()) {

            if (busStop.isFavorite() && !busStop.isTripFavorite()) {

                favorite = 1;
            } else if (!busStop.isFavorite() && busStop.isTripFavorite()
                    && busStop.getFavoriteVehicleID().size() > 1) {

                // Nothing
            } else if (!busStop.isFavorite() && busStop.isTripFavorite()
                    && busStop.getFavoriteVehicleID().size() <= 1) {
                favorite = 1;
            }

        } else {

            favorite = 0;
        }

        return favorite;
    }

    /**
     * Maps a locale string to a two-letter code: for example, "es_ES" gives "es" and "zh_HK_#Hant"
     * gives "zh". Anything unmatched, including plain "en", falls back to "en", and a null
     * argument throws NullPointerException.
     */
    public static String getLocale(String sCurrentLanguage) {
        String language = "-";

        switch (sCurrentLanguage) {
            case "en_US":
                language = "en";
                break;
            case "es_US":
            case "es_ES":
            case "es_419":
                language = "es";
                break;

            case "zh":
            case "zh_HK_#Hans":
            case "zh_HK_#Hant":
            case "zh_hk":
                language = "zh";
                break;
            case "vi_US":
            case "vi_VN":
                language = "vi";
                break;
        }

        return language.equals("-") ? "en" : language;
    }


    public static String getMapKey()
    {
        // Decodes the embedded Base64 text with NO_WRAP and builds a String from the bytes using
        // the platform default charset.
        byte[] data = Base64.decode("QUl6YVN5Q1EzaTFadC1WUjRsZkNGVjhpbzF1azZoQWhocDN4WmR3",Base64.NO_WRAP);
        String DECODED_STRING = new String(data);
        return DECODED_STRING;
    }
}
