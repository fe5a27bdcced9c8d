/*
 * Robolectric tests of ActivityMap on a tall w400dp-h2000dp screen. Every test first runs ready(),
 * which grants fine location, sorts by line and clears the static stop and search state in
 * LocalBusStops and AppConstant. startMap opens the screen and waits for its first markers. Tests
 * then drive tabs, search dialogs and permission answers, or call the round callbacks
 * onValidPredictionReceived / onErrorPredictionReceived followed by onAllCallsFinished directly.
 * Results are read back from marker tags, the last drawn circle, the camera, row texts and started
 * intents. The static helpers at the end are shared with LineSearchTest, and several tests change
 * static Constants fields such as REFRESH_INTERVAL, BASE_URL and destinationBaseUrl.
 */
package com.cytario.actransit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cytario.actransit.dialoge.line.SearchByLineDialogue;
import com.cytario.actransit.model.BusStop;
import com.cytario.actransit.model.BusStopSerializable;
import com.cytario.actransit.model.Prediction;
import com.cytario.actransit.model.Vehicle;
import com.cytario.actransit.utils.LocalBusStops;
import com.cytario.actransit.utils.SessionManager;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.libraries.places.widget.AutocompleteActivity;
import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The map screen (ActivityMap) against the local server: nearby stops, predictions, searches, links, bottom bar. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class MapScreenTest extends Screens {
    /**
     * Stops shown around 37.769586, -122.245098; a map started without a last known fix shows the
     * same set, which the stop-id search test relies on.
     */
    static final Set<Integer> AROUND_FALLBACK = new HashSet<>(Arrays.asList(55503, 55504, 55505, 55524, 55525, 55563));
    /**
     * Set by ready() so the static helpers and every test share one application.
     */
    static Application app;

    @Before
    public void setUp() {
        ready();
    }

    @Test
    public void nearbyStopsFollowTheFixTheCameraAndTheMyLocationButton() {
        LocationManager locations = app.getSystemService(LocationManager.class);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(37.7686);
        fix.setLongitude(-122.2330);
        // Set before the screen starts, so the first nearby search is centered on this fix.
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        ActivityMap map = startMap();
        GoogleMap g = map.getMap();
        // The two stops within reach of the fix above.
        Set<Integer> aroundFix = new HashSet<>(Arrays.asList(55526, 55565));
        Waits.until(() -> stopIds(map).equals(aroundFix));
        // The last circle drawn marks the area searched, so its center shows which position the
        // search used.
        assertEquals(-122.2330, lastCircle(g).getCenter().longitude, 1e-6);

        // Moving the camera starts a new nearby search around its target.
        g.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(37.769586, -122.245098), 15.5f));
        Waits.until(() -> stopIds(map).equals(AROUND_FALLBACK));
        assertEquals(-122.245098, lastCircle(g).getCenter().longitude, 1e-6);

        g.simulateMyLocationButtonClick();
        Waits.until(() -> stopIds(map).equals(aroundFix));
        // With GPS off, the next my-location click shows the gps_msg dialog instead of searching.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        g.simulateMyLocationButtonClick();
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(app.getString(R.string.gps_msg)));
    }

    @Test
    public void listTabShowsOneSortedRowPerStopRouteAndDirectionAndRefreshes() {
        ActivityMap map = startMap();
        // the library's requests share one HTTP context, so now and then one of a round's six fails; the next round has it
        Constants.REFRESH_INTERVAL = 3000;
        tap(tab(map, 0));
        // settled once every stop's rows, the bulletins and the occupancy answers are shown
        Waits.until(() -> allRowStops(map).equals(AROUND_FALLBACK) && rows(map).stream().anyMatch(r -> r.contains("Service notice: "))
                && cellViews(map).stream().anyMatch(c -> c.findViewById(R.id.load_img_view).getVisibility() == View.VISIBLE));
        int lastRoute = 0;
        boolean someSorted = false;
        for (View row : rowViews(map)) {
            String route = text(row, R.id.route_no_txt);
            // Only rows that show the route and direction header are checked for order; the others
            // are skipped.
            if (row.findViewById(R.id.top_route_and_direction_view).getVisibility() != View.VISIBLE) {
                continue;
            }
            // Everything from the first non-digit on is dropped, so "51A" gives 51 and "20" gives
            // 20; the order checked is by that leading number.
            int number = Integer.parseInt(route.replaceAll("\\D.*", ""));
            assertTrue("sorted by line", number >= lastRoute);
            lastRoute = number;
            ViewGroup cells = row.findViewById(R.id.parent_container);
            for (int i = 0; i < cells.getChildCount(); i++) {
                String text = text(cells.getChildAt(i), R.id.txt);
                // Each cell shows either "N min" or the arriving or departing label.
                assertTrue(text, text.matches("\\d+ min|" + app.getString(R.string.arriving_prdctdn) + "|" + app.getString(R.string.departing_prdctdn)));
            }
            // vehicles are ordered by their "HH:mm" schedule time as text, latest first (Constants.sortVehiclesByScheduleTime(..,
            // false)), as a bus cell passes the row on to tracking
            if (cells.getChildCount() > 1) {
                // The tap starts tracking with the row's Prediction extra, read back through
                // next() as the intent just started.
                cells.getChildAt(0).findViewById(R.id.border_container).performClick();
                List<Vehicle> buses = ((Prediction) next().getSerializableExtra("prediction")).getVehicles();
                for (int i = 1; i < buses.size(); i++) {
                    // Schedule times compare as text, e.g. "10:04" against an earlier "10:07"
                    // gives a negative value, so order <= 0 means each bus is not later than the
                    // one before.
                    int order = buses.get(i).getScheduleTime().compareTo(buses.get(i - 1).getScheduleTime());
                    assertTrue(texts(row), order <= 0);
                    // Requiring at least one strict descent keeps the check from passing on rows
                    // whose times are all equal.
                    someSorted |= order < 0;
                }
            }
        }
        assertTrue(someSorted);

        // each tick of the refresh timer starts a new round, which first empties vehicleStatusHashMap
        tap(tab(map, 1));
        Constants.REFRESH_INTERVAL = 1000;
        tap(tab(map, 0));
        for (int tick = 0; tick < 2; tick++) {
            // A marker key is planted; its disappearance proves that a round started and emptied
            // the map, and two ticks show that rounds repeat.
            AppConstant.vehicleStatusHashMap.put("refresh-mark", null);
            Waits.until(() -> !AppConstant.vehicleStatusHashMap.containsKey("refresh-mark"));
        }
    }

    @Test
    public void searchByStopIdRefusesAnUnknownIdLimitsTheListToThePickedStopAndSearchNearbyReturns() {
        ActivityMap map = startMap();
        // An unknown id yields no result rows, and OK closes the dialog while the map keeps its
        // fallback stops.
        Dialog dialog = searchById(map, "99999");
        assertEquals(0, ((RecyclerView) dialog.findViewById(R.id.recycler_view)).getChildCount());
        dialog.findViewById(R.id.ok_btn).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(AROUND_FALLBACK, stopIds(map));

        pickStopById(map, "55506");
        assertEquals(new HashSet<>(Arrays.asList(55506)), stopIds(map));
        // Picking a stop moves the camera to that stop, here latitude 37.7752.
        assertEquals(37.7752, map.getMap().getCameraPosition().target.latitude, 1e-6);
        tap(tab(map, 0));
        Waits.until(() -> !rows(map).isEmpty());
        for (String row : rows(map)) {
            assertEquals(row, 55506, stopIdOf(row));
        }
        // a round with a bus for one of the stop's destinations only: the other gets a placeholder row
        Waits.until(() -> !map.isBsy);
        Prediction live = prediction("0", "7");
        live.setStopID("55506");
        live.setRoute("51A");
        live.setRouteDirection("To Fruitvale");
        Prediction round = new Prediction();
        round.setList(Arrays.asList(live));
        // The round is handed over as valid and then finished with the same object, the pair of
        // calls a round ends with.
        map.onValidPredictionReceived(round);
        map.onAllCallsFinished(round);
        Waits.until(() -> rows(map).stream().anyMatch(r -> r.startsWith("51A | To South Shore | ") && r.contains(app.getString(R.string.no_prediction_bus_schedule_msg_old))));
        // Exactly two rows: the live 51A To Fruitvale row and the placeholder for To South Shore.
        assertEquals(2, rows(map).size());

        tap(tab(map, 1));
        TextView searchNearby = map.findViewById(R.id.search_near_by_txt);
        // After a single stop is picked, the map tab offers a return to the nearby search.
        assertEquals(View.VISIBLE, searchNearby.getVisibility());
        tap(searchNearby);
        // Searching nearby again centers on the picked stop (latitude 37.7752), finds 55505 and
        // 55506, and hides the button.
        Waits.until(() -> stopIds(map).equals(new HashSet<>(Arrays.asList(55505, 55506))));
        assertEquals(37.7752, lastCircle(map.getMap()).getCenter().latitude, 1e-6);
        assertEquals(View.GONE, searchNearby.getVisibility());
    }

    @Test
    public void searchByStopIdFindsANameTypedInAnotherCase() {
        ActivityMap map = startMap();
        // A stop name typed in lower case must still find stop 55566.
        Dialog dialog = searchById(map, "fruitvale station");
        Waits.until(() -> pickRow(dialog, "55566 - "));
        dialog.findViewById(R.id.ok_btn).performClick();
        assertEquals(new HashSet<>(Arrays.asList(55566)), stopIds(map));
    }

    @Test
    public void answeringThePassUpStorageQuestionLeavesTheMapWhereItIs() {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(37.7686);
        fix.setLongitude(-122.2330);
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        ActivityMap map = startMap();
        Waits.until(() -> stopIds(map).equals(new HashSet<>(Arrays.asList(55526, 55565))));
        // Asks about pass-up storage; its positive button leads to the storage permission request
        // checked below.
        map.showDialogeForPermissionCheck(map, prediction("0", "7"), null, "2000");
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest asked = shadowOf(map).getLastRequestedPermission();
        assertTrue(Arrays.asList(asked.requestedPermissions).contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        // Both entries of the answer are denied; the map must not move or change its stops
        // afterwards.
        map.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        Waits.during(500);
        assertEquals(37.7686, map.getMap().getCameraPosition().target.latitude, 1e-6);
        assertEquals(new HashSet<>(Arrays.asList(55526, 55565)), stopIds(map));
    }

    @Test
    public void singleStopStillPollsAfterItsDestinationsRequestFailed() {
        ActivityMap map = startMap();
        // line 801 serves stop 55503 day and night
        pickStopById(map, "55503");
        // Sending the destinations request to a path with nothing behind it makes it fail, yet the
        // list must still poll and show rows for 55503.
        Constants.destinationBaseUrl = "https://api.actransit.org/none/";
        tap(tab(map, 0));
        Waits.until(() -> rows(map).stream().anyMatch(r -> stopIdOf(r) == 55503));
    }

    @Test
    public void landmarkSearchShowsTheStopsAroundThePickedPlace() {
        ActivityMap map = startMap();
        tap(map.findViewById(R.id.search_by_landmark_layout));
        ShadowActivity.IntentForResult pick = shadowOf(map).getNextStartedActivityForResult();
        // The Places autocomplete screen is started from the very intent the map asked for, so its
        // result can be handed back unchanged.
        AutocompleteActivity places = start(AutocompleteActivity.class, pick.intent).setup().get();
        // Its field and suggestion list are found by child position under the content root: the
        // EditText first, the ListView second.
        LinearLayout root = (LinearLayout) ((ViewGroup) places.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) root.getChildAt(0)).setText("Fruitvale");
        shadowOf((ListView) root.getChildAt(1)).performItemClick(0);
        shadowOf(map).receiveResult(pick.intent, shadowOf(places).getResultCode(), shadowOf(places).getResultIntent());
        Waits.until(() -> stopIds(map).equals(new HashSet<>(Arrays.asList(55566))));
        // The circle and the camera both move to the picked place, latitude 37.7748.
        assertEquals(37.7748, lastCircle(map.getMap()).getCenter().latitude, 1e-6);
        assertEquals(37.7748, map.getMap().getCameraPosition().target.latitude, 1e-6);
    }

    @Test
    public void markerInfoWindowOpensTheStopAndTheScheduleButtonTheBrowser() {
        ActivityMap map = startMap();
        browser();
        // Marker tags hold BusStop objects, which is how the marker for stop 55504 is found.
        Marker marker = map.getMap().getMarkers().stream().filter(m -> ((BusStop) m.getTag()).getStopId() == 55504).findFirst().get();
        map.getMap().simulateMarkerClick(marker);
        // The info window click must be handled and must start BusStopInfoActivity with a
        // BusStopSerializable of the same stop.
        assertTrue(map.getMap().simulateInfoWindowClick());
        Intent info = next();
        assertEquals(BusStopInfoActivity.class.getName(), info.getComponent().getClassName());
        assertEquals(55504, ((BusStopSerializable) info.getSerializableExtra("busStop")).getStopId());
        map.findViewById(R.id.bus_schedule_btn).performClick();
        assertEquals("https://m.actransit.org/#Schedules", next().getDataString());
    }

    @Test
    public void stopOnlyRowScheduleIconOpensTheScheduleOfThePickedDestination() {
        ActivityMap map = startMap();
        browser();
        tap(tab(map, 0));
        Waits.until(() -> !rows(map).isEmpty() && !map.isBsy);
        // a round where the server had no predictions for stop 55504, as BaseActivity passes it on
        Prediction none = new Prediction();
        none.setStopID("55504");
        none.setRoute("");
        map.onErrorPredictionReceived(none);
        map.onAllCallsFinished(none);
        // A one-element array lets the lambda store the row it finds, since captured locals must
        // be effectively final.
        View[] row = new View[1];
        // A stop-only row has an empty name, hence the double space before "( 55504 )".
        Waits.until(() -> (row[0] = rowViews(map).stream().filter(r -> texts(r).startsWith("Stop:  ( 55504 )")).findFirst().orElse(null)) != null);
        row[0].findViewById(R.id.bus_schedule_img).performClick();
        Waits.until(() -> ShadowDialog.getLatestDialog() instanceof SearchByLineDialogue && pickRow(ShadowDialog.getLatestDialog(), "20 - To High St"));
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).performClick();
        String url = next().getDataString();
        // The line goes in the path and the destination, URL-encoded, in "To"; "On" is Weekday,
        // Saturday or Sunday depending on the day the test runs.
        assertTrue(url, url.matches("https://actransit\\.org/bus-lines-schedules/20\\?To=To%20High%20St&On=(Weekday|Saturday|Sunday)"));
    }

    @Test
    public void dynCodesStyleTheVehicleCellsAndTheirDialogs() {
        ActivityMap map = startMap();
        tap(tab(map, 0));
        Waits.until(() -> !rows(map).isEmpty() && !map.isBsy);
        Prediction round = new Prediction();
        round.setList(Arrays.asList(prediction("1", "4"), prediction("14", "9")));
        map.onValidPredictionReceived(round);
        map.onAllCallsFinished(round);
        // Two cells, the first starting "9 min": the 9-minute bus of dyn 14 is listed before the
        // 4-minute one.
        Waits.until(() -> cellViews(map).size() == 2 && texts(cellViews(map).get(0)).startsWith("9 min"));
        View cancelled = cellViews(map).stream().filter(c -> texts(c).contains(app.getString(R.string.my_bus_cancelled))).findFirst().get();
        View delayed = cellViews(map).stream().filter(c -> texts(c).startsWith("9 min")).findFirst().get();
        // The 9-minute cell (dyn 14) carries the delayed label.
        assertTrue(texts(delayed).contains(app.getString(R.string.delayed)));

        cancelled.findViewById(R.id.border_container).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(texts(dialog.getWindow().getDecorView()).contains(app.getString(R.string.bus_cancelled)));
        ((androidx.appcompat.app.AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming the cancelled-bus dialog starts nothing.
        assertNull(next());

        delayed.findViewById(R.id.border_container).performClick();
        dialog = ShadowDialog.getLatestDialog();
        assertTrue(texts(dialog.getWindow().getDecorView()).contains(app.getString(R.string.bus_delayed)));
        ((androidx.appcompat.app.AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming the delayed-bus dialog goes on to vehicle tracking.
        assertEquals(VehicleTrackingActivity.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void bottomBarLogoAndSettingsBroadcastWithNoUpdatePrompt() {
        ActivityMap map = startMap();
        // the Play Core stand-in answers that no update is available
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Items and the screens they must start are paired by index.
        int[] items = {R.id.item_fav, R.id.item_buy, R.id.item_more};
        Class<?>[] screens = {ActivityFavorite.class, ActivityBuy.class, ActivityMore.class};
        for (int i = 0; i < items.length; i++) {
            map.findViewById(items[i]).performClick();
            assertEquals(screens[i].getName(), next().getComponent().getClassName());
        }
        TabLayout tabs = map.findViewById(R.id.list_map_tab_btn);
        tap(tab(map, 0));
        map.findViewById(R.id.logo_img).performClick();
        // The logo switches back to tab position 1, the map.
        assertEquals(1, tabs.getSelectedTabPosition());

        map.getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(37.769586, -122.245098), 11));
        app.sendBroadcast(new Intent("settings"));
        // The settings broadcast resets a zoom of 11 to Constants.MAP_ZOOM.
        Waits.until(() -> map.getMap().getCameraPosition().zoom == Constants.MAP_ZOOM);
    }

    @Test
    public void failedStopSummaryDoesNotLeaveTheScreenUntouchable() {
        // With the stop summary request failing, startMap could wait forever for markers, so the
        // screen is started directly.
        Constants.BASE_URL = "https://api.actransit.org/none/";
        ActivityMap map = start(ActivityMap.class).setup().get();
        // After the failure the window must take touches again and the spinner must be hidden.
        Waits.until(() -> (map.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) == 0
                && map.findViewById(R.id.progress_circular).getVisibility() == View.GONE);
    }

    @Test
    public void aChangedStopListReplacesTheCachedOne() {
        int markers = startMap().getMap().getMarkers().size();
        // the server's stop list changed since the last launch
        new SessionManager(app).setIntValue(AppConstant.COUNT_KEY, 0);
        ActivityMap again = startMap();
        assertEquals(markers, again.getMap().getMarkers().size());
    }

    @Test
    public void aRoundWhosePredictionRequestsFailEndsAsAnEmptyList() {
        ActivityMap map = startMap();
        tap(tab(map, 0));
        Waits.until(() -> !rows(map).isEmpty() && !map.isBsy);
        tap(tab(map, 1));
        Constants.BASE_URL = "https://api.actransit.org:1/transit/"; // nothing listens on that port: each request of the next round fails
        tap(tab(map, 0));
        View progress = map.findViewById(R.id.progress_circular);
        Waits.until(() -> progress.getVisibility() == View.VISIBLE);
        // The round first shows the spinner, then ends with no rows and the no-prediction view
        // shown.
        Waits.until(() -> progress.getVisibility() == View.GONE && rows(map).isEmpty()
                && map.findViewById(R.id.no_prediction_container).getVisibility() == View.VISIBLE, 100);
    }

    // ---- helpers (also used by LineSearchTest)

    static void ready() {
        // LocalBusStops is a singleton and AppConstant holds statics, so their flags, lists and
        // picked stop are reset here; otherwise a stop picked in one test would narrow the next
        // test's map.
        app = RuntimeEnvironment.getApplication();
        Waits.online();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Sorting by line is what the list test's "sorted by line" check assumes.
        new SessionManager(app).setStringValue(ActivitySettings.sort_pref, ActivitySettings.SORT_BY_LINE);
        LocalBusStops stops = LocalBusStops.getInstance();
        stops.iamBsy = stops.gettingStops = LocalBusStops.unkown = false;
        stops.setmLocation(null);
        stops.allBusTops.clear();
        stops.ids.clear();
        AppConstant.isStopSelected = false;
        AppConstant.stop = null;
        AppConstant.arrayListSearchByLine.clear();
        AppConstant.arrayListSearchByDirection.clear();
        AppConstant.arrayListSearchByStop.clear();
        AppConstant.hashMapBusScheduleDesApi.clear();
    }

    /** Starts the map screen and waits for its first stops. */
    static ActivityMap startMap() {
        ActivityMap map = start(ActivityMap.class).setup().get();
        Waits.until(() -> map.getMap() != null && !stopIds(map).isEmpty());
        return map;
    }

    /** A tap a second after the last one (the search buttons ignore taps within a second). */
    static void tap(View view) {
        // Advancing the looper clock by a second also runs any tasks that fall due meanwhile.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        view.performClick();
    }

    static View tab(ActivityMap map, int position) {
        // Tab 0 is the list and tab 1 the map, as the tests use them.
        return ((TabLayout) map.findViewById(R.id.list_map_tab_btn)).getTabAt(position).view;
    }

    static Set<Integer> stopIds(ActivityMap map) {
        Set<Integer> ids = new HashSet<>();
        // Markers are collected into a set, so a stop marked twice counts once.
        for (Marker marker : map.getMap().getMarkers()) {
            ids.add(((BusStop) marker.getTag()).getStopId());
        }
        return ids;
    }

    static Circle lastCircle(GoogleMap map) {
        List<Circle> circles = map.getCircles();
        // The most recent circle is the current search area; with no circle drawn this throws.
        return circles.get(circles.size() - 1);
    }

    static Dialog searchById(ActivityMap map, String query) {
        tap(map.findViewById(R.id.search_by_id_layout));
        // Waits until the search dialog is both created and showing.
        Waits.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.search_edt)).setText(query);
        // Gives the search started by the text change a tenth of a second to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return dialog;
    }

    static void pickStopById(ActivityMap map, String id) {
        Dialog dialog = searchById(map, id);
        // Waits until a result row beginning with the id and " - " can be picked.
        Waits.until(() -> pickRow(dialog, id + " - "));
        dialog.findViewById(R.id.ok_btn).performClick();
    }

    static List<View> rowViews(Activity activity) {
        // Only rows the RecyclerView has attached are returned, not every item of its adapter.
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    /** Lays out every row of the list, not only those the screen holds, and gives the stops they name. */
    static Set<Integer> allRowStops(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // Measuring with an unspecified height lets the list grow to hold every row, and laying it
        // out at that height attaches them all.
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getTop() + list.getMeasuredHeight());
        Set<Integer> stops = new HashSet<>();
        // A row without an id adds -1, which makes the set differ from any set of real stops.
        for (String row : rows(activity)) stops.add(stopIdOf(row));
        return stops;
    }

    static List<String> rows(Activity activity) {
        List<String> rows = new ArrayList<>();
        for (View row : rowViews(activity)) {
            rows.add(texts(row));
        }
        return rows;
    }

    static List<View> cellViews(Activity activity) {
        List<View> cells = new ArrayList<>();
        for (View row : rowViews(activity)) {
            ViewGroup container = row.findViewById(R.id.parent_container);
            for (int i = 0; i < container.getChildCount(); i++) {
                cells.add(container.getChildAt(i));
            }
        }
        return cells;
    }

    /** The stop id a row names: "Stop: name ( id)" or "Stop:  ( id )". */
    static int stopIdOf(String row) {
        // The spaces inside the brackets are optional: "( 55504 )" and "(55506)" both give their
        // id, and a row with no bracketed number gives -1.
        Matcher matcher = Pattern.compile("\\( ?(\\d+) ?\\)").matcher(row);
        return matcher.find() ? Integer.parseInt(matcher.group(1)) : -1;
    }

    static Prediction prediction(String dyn, String minutes) {
        Prediction p = new Prediction();
        p.setStopID("55504");
        p.setStopName("Park St & Santa Clara Av");
        p.setRoute("20");
        p.setRouteDirection("To High St");
        p.setVehicleID("200" + dyn);
        // Times are built as "10:0" + minutes, so minutes must be one digit: "7" gives "10:07",
        // while "12" would give "10:012".
        p.setPredictionTime("20250310 10:0" + minutes);
        p.setScheduleTime("10:0" + minutes);
        p.setPrdctdn(minutes);
        p.setType("A");
        p.setDny(dyn);
        return p;
    }
}
