/*
 * Holds app-wide settings, endpoint paths, link targets and request codes as static fields, plus
 * helpers that several screens share. The comparator and sort helpers reorder lists in place,
 * ascending or descending. openURL hands a link to a viewer app, or explains in a dialog that none
 * exists. getPassUpInfo assembles contact details for a report from stored reports and falls back
 * to values saved in the session. Many fields are public and non-final, so any caller can change
 * them at run time and every later reader sees the new value.
 */
package com.cytario.actransit;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AppCompatActivity;

import com.cytario.actransit.model.Notice;
import com.cytario.actransit.model.NoticeNotification;
import com.cytario.actransit.model.Prediction;
import com.cytario.actransit.model.Vehicle;
import com.cytario.actransit.utils.SessionManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Constants {
    public static float MAP_ZOOM = 15.5f;
    public static long REFRESH_INTERVAL = 30000;
    public static String PREDICTION_SORT = "line";
    public static double DISTANCE_MILES_PASSUP = .125;
    public static double DISTANCE_MILES = .25;
    /**
     * Equals DISTANCE_MILES in meters: 0.25 × 1609.344 = 402.336, so a circle drawn with this
     * radius covers the same distance as the quarter-mile check.
     */
    public static double RADIUS_METERS = 402.336;
    public static final boolean DATE_TIME_IS_UTC_OR_CURRENT = false;
    public static final int SEARCH_BY_LINE_CODE = 6;
    public static boolean isVisibleToUser;

    /**
     * Five seconds, written as 5 * 1000 milliseconds.
     */
    public static final long TIME_5_SECONDS = 5 * 1000;
    public static final boolean IS_PRODUCTION_URL = false;

    public static String BASE_URL = "https://api.actransit.org/transit/";

    public static String destinationBaseUrl = "https://api.actransit.org/transit/";
    private static String baseUrl = "https://api.actransit.org/cusrel.api/api/";
    private static String methodPrefix = "actrealtime/";
    /**
     * Each METHOD_ path below is built from methodPrefix when the class loads. Most of them end in
     * '?' so query parameters can be appended directly.
     */
    public static String METHOD_PREDICTIONS = methodPrefix + "prediction";
    public static String METHOD_PATTERNS = methodPrefix + "pattern?";
    public static String METHOD_STOPS = methodPrefix + "stop?";
    public static String METHOD_NOTICE = methodPrefix + "servicebulletin?";
    public static String METHOD_VEHICLE = methodPrefix + "vehicle?";
    public static String METHOD_LINE = methodPrefix + "line?";
    public static String METHOD_DIRECTION = methodPrefix + "direction?";
    /**
     * The {routes} and {destination} segments are meant to be substituted, and the path ends with
     * 'token=' so a token value can be appended.
     */
    public static String METHOD_STOPS_NEW = "route/{routes}/stops?destination={destination}&token=";
    public static String METHOD_SUMMARY = "stops/summary?";
    public static String METHOD_VEHICLE_STATUS = "vehicle/realtimeattributes?token=";
    public static String TOKEN = "YOUR_API_TOKEN";

    /**
     * Built from the private baseUrl, so these two endpoints share its host and path prefix.
     */
    public static String getIncidents = baseUrl + "Incident/ID/FEEDBACK";
    public static String getLostItem = baseUrl + "LostFound/ID/FEEDBACK";

    static String timeTableUrl = "https://ipaeio.actransit.org/demo#Schedules/NoFooter";
    static String whereIsMyBusUrl = "https://ipaeio.actransit.org/demo#actrealtime?RedirUri=%2Factrealtime&NoFooter";
    static String tripPlannerUrl = "https://www.google.com/maps?ie=UTF8&f=d&dirflg=rB&hl=en";
    static String governmentRelationUrl = "http://www.actransit.org/about-us/government-relations/";
    static String historyAcTransit = "http://www.actransit.org/about-us/celebrating-ac-transits-50th-anniversary/";
    static String boardOfDirectorsUrl = "http://www.actransit.org/about-us/board-of-directors/";
    static String executiveTeamUrl = "http://www.actransit.org/about-us/executive-team/";
    static String doingBusinessUrl = "http://www.actransit.org/purchasing/doing-business-with-ac-transit/";
    static String factsFiguresUrl = "http://www.actransit.org/about-us/facts-and-figures/";
    static String performanceMeasureUrl = "https://kpi.actransit.org/";
    static String informationTechnologyUrl = "http://www.actransit.org/information-technology/";
    static String inCommunityUrl = "http://www.actransit.org/about-us/in-the-community/";
    static String pressRoomUrl = "http://www.actransit.org/press-room/";
    static String geoCodingForAddressAPI = "https://maps.googleapis.com/maps/api/geocode/json?latlng=LATLNG&key=API_KEY";

    /**
     * Request codes that tell permission and activity results apart. Each has a distinct value
     * from 1 to 5.
     */
    static int locationRequestCode = 1;
    static int cameraRequestCode = 2;
    static int galleryRequestCode = 3;
    static int cameraPermissionRequestCode = 4;
    public static int galleryPermissionRequestCode = 5;
    public static String METHOD_PASSUP_TEST = "https://testapi.actransit.org/cusrel.api/api/PassUp";


    /**
     * Matches the run of digits at the start of a route name. It is compiled once in the static
     * block so every comparison reuses it.
     */
    static Pattern routeNumberPattern;

    static {
        routeNumberPattern = Pattern.compile("^\\d+");
    }

    // Orders by the leading route number, falling back to the full route name
    public static Comparator<Prediction> comparetorPredictionSort = (prediction, prediction1) -> {
        // Route names are compared by leading number first, so '7A' sorts before '12' because 7 <
        // 12, whereas a plain string comparison would put '12' first. If either name has no
        // leading digits, the whole names are compared as strings. Equal numbers, such as '51A'
        // and '51B', also fall through to the string comparison.
        Matcher matcher = routeNumberPattern.matcher(prediction.getRoute());
        if (!matcher.find()) {
            return prediction.getRoute().compareTo(prediction1.getRoute());
        }
        // group() returns only the matched leading digits, so '51A' parses as 51.
        Integer route = Integer.parseInt(matcher.group());

        Matcher matcher2 = routeNumberPattern.matcher(prediction1.getRoute());
        if (!matcher2.find()) {
            return prediction.getRoute().compareTo(prediction1.getRoute());
        }
        Integer route2 = Integer.parseInt(matcher2.group());

        int compared = route.compareTo(route2);
        if (compared != 0) {
            return compared;
        }

        return prediction.getRoute().compareTo(prediction1.getRoute());
    };

    public static void sortPredictionsByRoute(ArrayList<Prediction> predictions, boolean asc) {
        // reversed() flips the same comparator for descending order, so ties between equal numbers
        // still resolve by name, just in reverse.
        predictions.sort(asc ? comparetorPredictionSort : comparetorPredictionSort.reversed());
    }


    public static void sortVehiclesByScheduleTime(ArrayList<Vehicle> vehicles, boolean asc){
        // Sorts in place by schedule time. For descending order the operands are swapped rather
        // than the result being negated.
        vehicles.sort((vehicle, vehicle1) -> {
            if (asc)
                return vehicle.getScheduleTime().compareTo(vehicle1.getScheduleTime());
            else
                return vehicle1.getScheduleTime().compareTo(vehicle.getScheduleTime());
        });
    }

    public static void sortNotificationByDate(ArrayList<NoticeNotification> noticeNotifications, boolean asc) {
        // Same pattern as the vehicle sort, keyed on each notification's date.
        noticeNotifications.sort((notification, notification1) -> {
            if (asc)
                return notification.getDate().compareTo(notification1.getDate());
            else
                return notification1.getDate().compareTo(notification.getDate());
        });
    }

    public static void sortNoticesByDateTime(List<Notice> notices, boolean asc) {
        // Keyed on getMod(). It accepts any List, not only an ArrayList, and sorts it in place.
        notices.sort((notice, notice1) -> {
            if (asc)
                return notice.getMod().compareTo(notice1.getMod());
            else
                return notice1.getMod().compareTo(notice.getMod());
        });
    }


    public static void openURL(AppCompatActivity activity, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // resolveActivity returns null when no installed app can handle a view intent for this
        // URI. In that case a dialog is shown instead of calling startActivity, which would
        // otherwise fail to find a target.
        if (activity.getPackageManager().resolveActivity(intent, 0) != null) {
            activity.startActivity(intent);
        } else {
            AlertDialog.Builder builder1 = new AlertDialog.Builder(activity);
            builder1.setMessage(activity.getResources().getString(R.string.browser_app_not_available));
            builder1.setPositiveButton(activity.getString(R.string.ok_cap), (dialog, i) -> dialog.dismiss());
            AlertDialog alertDialog = builder1.create();
            // Non-cancelable, so the single OK button is the only way to close the dialog.
            alertDialog.setCancelable(false);
            alertDialog.show();
        }
    }
    /**
     * Same behavior as the activity overload, for callers that hold only a Context.
     */
    public static void openURL(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (context.getPackageManager().resolveActivity(intent, 0) != null) {
            context.startActivity(intent);
        } else {
            AlertDialog.Builder builder1 = new AlertDialog.Builder(context);
            builder1.setMessage(context.getResources().getString(R.string.browser_app_not_available));
            builder1.setPositiveButton(context.getString(R.string.ok_cap), (dialog, i) -> dialog.dismiss());
            AlertDialog alertDialog = builder1.create();
            alertDialog.setCancelable(false);
            alertDialog.show();
        }
    }



    /**
     * Returns four elements: index 0 is 'has_data' or 'no_data', followed by first name, last name
     * and email. Each of those three is empty when nothing was found.
     */
    public static String[] getPassUpInfo() {
        String firstName = "", lastName = "", email = "";
        String status = "has_data";
        // Reads the report list previously serialized under the app's external 'external_reports'
        // path. A null result means nothing could be read.
        ArrayList<Report> passUpList = (ArrayList<Report>) Common.deSerialize(Common.getExternalDirectoryWithAppName("external_reports"));
        if (passUpList == null) {
            passUpList = new ArrayList<>();
            status = "no_data";
        } else if (passUpList.size() == 1) {
            Report report = passUpList.get(0);
            firstName = report.getFirstName();
            lastName = report.getLastName();
            email = report.getEmail();
        } else if (passUpList.size() <= 1) {
            status = "no_data";
        } else {
            Report report = passUpList.get(passUpList.size() - 1);
            firstName = report.getFirstName();
            lastName = report.getLastName();
            email = report.getEmail();
        }

        // Without stored reports, fall back to the details saved from the form
        if (status.equals("no_data")) {
            SessionManager sessionManager = new SessionManager(AppApplication.getAppContext());
            String savedFirstName = sessionManager.getStringValue(AppConstant.KEY_FIRST_NAME);
            String savedLastName = sessionManager.getStringValue(AppConstant.KEY_LAST_NAME);
            String savedEmail = sessionManager.getStringValue(AppConstant.KEY_EMAIL);
            // Session values are used only when all three are non-empty. A partially filled form
            // leaves the status at 'no_data' and all three fields empty.
            if (!savedFirstName.equals("") && !savedLastName.equals("") && !savedEmail.equals("")) {
                firstName = savedFirstName;
                lastName = savedLastName;
                email = savedEmail;
                status = "has_data";
            }
        }


        // Callers read the values by position, so this order must stay fixed.
        return new String[]{status, firstName, lastName, email};
    }

}
