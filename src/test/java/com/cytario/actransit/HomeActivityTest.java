/*
 * Robolectric tests that drive HomeActivity through its three bottom tabs. ready() builds a fixed
 * world: network, location permission, a GPS fix on the first stop, a one-second refresh, and
 * three stops written straight into the LocalBusStops singleton. Each test then starts the
 * activity, clicks tab views, waits with Waits.until, and checks the intents that next() returns.
 * Every test calls ready() first, directly or through favoriteTab(), because the location, refresh
 * period and stops it sets are shared static state.
 */
package com.cytario.actransit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.cytario.actransit.model.BusStop;
import com.cytario.actransit.model.BusStopSerializable;
import com.cytario.actransit.model.Prediction;
import com.cytario.actransit.model.Vehicle;
import com.cytario.actransit.utils.LocalBusStops;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** Issue 13: HomeActivity, its tabs My Bus (MapFragment), Favorite (FavouriteFragment) and More (MoreFragment). */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest extends Screens {
    /**
     * Set by ready(); the report test reads its string array resources through it.
     */
    static Application app;

    /** Online, located at Park St & Santa Clara Av, with three stops loaded as ActivityMap leaves them in LocalBusStops. */
    static void ready() {
        app = RuntimeEnvironment.getApplication();
        Waits.online();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The shadow LocationManager returns this fix from getLastKnownLocation for the GPS
        // provider, placing the device exactly on the Park St & Santa Clara Av stop added below.
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location(37.7697, -122.2451));
        // One second, so polling rounds come round within the waits; favoriteTab() raises it again
        // after calling ready().
        Constants.REFRESH_INTERVAL = 1000;
        LocalBusStops stops = LocalBusStops.getInstance();
        // Chained assignment: the static unkown is set false first, then gettingStops takes the
        // same value.
        stops.gettingStops = LocalBusStops.unkown = false;
        // Clearing before adding leaves exactly these three stops, whatever an earlier test in the
        // same process stored in the singleton.
        stops.ids.clear();
        stops.allBusTops.clear();
        stops.allBusTops.add(stop(55504, "Park St & Santa Clara Av", 37.7697, -122.2451));
        stops.allBusTops.add(stop(55503, "Park St & Central Av", 37.7672, -122.2442));
        stops.allBusTops.add(stop(55566, "Fruitvale Station", 37.7735, -122.2245));
    }

    /**
     * Only latitude and longitude are set; time, accuracy and the other fields keep Location's
     * defaults.
     */
    static Location location(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        return location;
    }

    /**
     * Fills both position forms a BusStop carries, the Location and the LatLng, from the same
     * coordinates.
     */
    static BusStop stop(int id, String name, double lat, double lon) {
        BusStop stop = new BusStop();
        stop.setStopId(id);
        stop.setName(name);
        stop.setLocation(location(lat, lon));
        stop.setLatlong(new LatLng(lat, lon));
        return stop;
    }

    /** The stops around the device open their stop screen, and the stop ID the info window passes is the one BusStopInfoActivity reads. */
    static void mapShowsNearbyStops(MapFragment map) {
        // The && short-circuit keeps getMarkers() off a null map until getmMap() returns one; then
        // exactly two markers are required.
        Waits.until(() -> map.getmMap() != null && map.getmMap().getMarkers().size() == 2);
        GoogleMap googleMap = map.getmMap();
        // findFirst().get() throws NoSuchElementException when no marker has that title, failing
        // the test at this point.
        googleMap.simulateMarkerClick(googleMap.getMarkers().stream().filter(m -> m.getTitle().equals("Park St & Central Av")).findFirst().get());
        assertTrue(googleMap.simulateInfoWindowClick());
        Intent info = next();
        assertEquals(BusStopInfoActivity.class.getName(), info.getComponent().getClassName());
        assertEquals(55503, ((BusStopSerializable) info.getSerializableExtra("busStop")).getStopId());
    }

    /**
     * getTabAt returns null past the last tab, so a wrong position fails with a
     * NullPointerException on view.
     */
    private static View tab(HomeActivity home, int tabLayout, int position) {
        return ((TabLayout) home.findViewById(tabLayout)).getTabAt(position).view;
    }

    /** The first row of the list showing two buses or more. */
    private static View rowWithBuses(RecyclerView list) {
        // Only rows currently laid out are children of the RecyclerView, so a row scrolled out of
        // view is never found.
        for (int i = 0; i < list.getChildCount(); i++) {
            // Rows without a parent_container give null here, which the check skips.
            ViewGroup buses = list.getChildAt(i).findViewById(R.id.parent_container);
            if (buses != null && buses.getChildCount() > 1) return list.getChildAt(i);
        }
        return null;
    }

    /** The buses a row passes on to tracking, ordered by their "HH:mm" schedule time as text, latest first. */
    private static void assertLatestFirst(Intent tracking) {
        List<Vehicle> buses = ((Prediction) tracking.getSerializableExtra("prediction")).getVehicles();
        assertTrue(buses.size() > 1);
        // Strictly descending: ["10:30", "10:00"] passes because '0' sorts before '3', while two
        // equal times fail; zero-padded HH:mm text sorts like the clock within one day.
        for (int i = 1; i < buses.size(); i++) {
            assertTrue(buses.get(i).getScheduleTime() + " after " + buses.get(i - 1).getScheduleTime(),
                    buses.get(i).getScheduleTime().compareTo(buses.get(i - 1).getScheduleTime()) < 0);
        }
    }

    @Test
    public void listAndFavoriteRowsPassOnTheirBusesLatestFirst() {
        ready();
        HomeActivity home = start(HomeActivity.class).setup().get();
        MapFragment map = home.mapFragment;
        // Waiting for the markers first means the stops are on the map before the list view is
        // opened.
        Waits.until(() -> map.getmMap() != null && map.getmMap().getMarkers().size() == 2);
        tab(home, R.id.list_map_tab_btn, 0).performClick();
        RecyclerView list = map.getView().findViewById(R.id.recycler_view);
        // the 801 passes Park St & Central Av every half hour each way, so some row has two buses at any hour
        Waits.until(() -> rowWithBuses(list) != null, 100);
        View row = rowWithBuses(list);
        ((ViewGroup) row.findViewById(R.id.parent_container)).getChildAt(0).findViewById(R.id.border_container).performClick();
        assertLatestFirst(next());

        // the same row as a favourite
        row.findViewById(R.id.fav_img).performClick();
        // Position 1 of tab_layout is the Favorite tab and position 2 is More; each click swaps
        // the fragment held in frame_layout.
        tab(home, R.id.tab_layout, 1).performClick();
        // The swap is a fragment transaction, so the wait polls until FavouriteFragment actually
        // sits in frame_layout.
        Waits.until(() -> home.getSupportFragmentManager().findFragmentById(R.id.frame_layout) instanceof FavouriteFragment);
        RecyclerView favorites = home.getSupportFragmentManager().findFragmentById(R.id.frame_layout).getView().findViewById(R.id.recycler_view);
        Waits.until(() -> rowWithBuses(favorites) != null, 100);
        ((ViewGroup) rowWithBuses(favorites).findViewById(R.id.parent_container)).getChildAt(0).findViewById(R.id.border_container).performClick();
        // The favourite row must pass its buses in the same latest-first order as the list row it
        // came from.
        assertLatestFirst(next());
    }

    @Test
    public void listPollsTheStopsFoundAndFavoritesAndMoreTabsShowTheirLists() {
        ready();
        HomeActivity home = start(HomeActivity.class).setup().get();
        MapFragment map = home.mapFragment;
        // Checks the markers and the info window first, which also leaves the map loaded before
        // the list is opened.
        mapShowsNearbyStops(map);

        // List: the predictions of the stops found, asked again every period for the stops then found
        tab(home, R.id.list_map_tab_btn, 0).performClick();
        RecyclerView list = map.getView().findViewById(R.id.recycler_view);
        Waits.until(() -> list.getAdapter().getItemCount() > 0);
        // Narrowing the ids to 55566 changes which stops the next round asks for; "( 5550" matches
        // both 55503 and 55504, so both must be gone.
        LocalBusStops.getInstance().ids.clear();
        LocalBusStops.getInstance().ids.add("55566");
        Waits.until(() -> texts(list).contains("( 55566)") && !texts(list).contains("( 5550"), 100);

        // the heart marks the row a favourite (saved), a second tap unmarks it, a third marks it again
        View heart = list.getChildAt(0).findViewById(R.id.fav_img);
        // Read before the clicks, so it can be compared with the direction of the stored
        // favourite.
        String direction = text(list.getChildAt(0), R.id.title_txt);
        // The stored list is read straight after the click, with no wait, so the click itself must
        // update it.
        heart.performClick();
        List<Prediction> favorites = PredictionFavoriteManager.getInstance().getLocalFavoriteList();
        assertEquals(1, favorites.size());
        assertTrue(favorites.get(0).isFavorite());
        assertEquals(direction, favorites.get(0).getRouteDirection());
        heart.performClick();
        assertTrue(PredictionFavoriteManager.getInstance().getLocalFavoriteList().isEmpty());
        // The third click leaves the row stored, ready for the Favorite tab.
        heart.performClick();

        // Favorite: the saved favourite with all its arrivals (the list shows 2 per direction in the hour)
        tab(home, R.id.tab_layout, 1).performClick();
        Waits.until(() -> home.getSupportFragmentManager().findFragmentById(R.id.frame_layout) instanceof FavouriteFragment);
        RecyclerView favoriteList = home.getSupportFragmentManager().findFragmentById(R.id.frame_layout).getView().findViewById(R.id.recycler_view);
        // Fails while any row for this direction shows fewer than two buses, then needs the row
        // naming Fruitvale Station, the stop left after the ids were narrowed to 55566.
        Waits.until(() -> {
            for (int i = 0; i < favoriteList.getChildCount(); i++) {
                if (texts(favoriteList.getChildAt(i)).contains(direction + " | Stop:")
                        && ((ViewGroup) favoriteList.getChildAt(i).findViewById(R.id.parent_container)).getChildCount() < 2) {
                    return false;
                }
            }
            return texts(favoriteList).contains(direction + " | Stop: Fruitvale Station");
        }, 100);
        // isShown is false when the view or any of its ancestors is hidden, so hiding a parent
        // also passes.
        assertFalse(home.findViewById(R.id.ac_tab_container).isShown());

        // More: the More list; its Tutorial row opens the tutorial
        tab(home, R.id.tab_layout, 2).performClick();
        Waits.until(() -> home.getSupportFragmentManager().findFragmentById(R.id.frame_layout) instanceof MoreFragment);
        assertEquals("More", text(home, R.id.title_txt));
        RecyclerView more = home.getSupportFragmentManager().findFragmentById(R.id.frame_layout).getView().findViewById(R.id.list);
        // Row 6 may lie out of view; scrolling and then idling the main looper lays it out, so
        // findViewHolderForAdapterPosition does not return null.
        more.scrollToPosition(6);
        shadowOf(Looper.getMainLooper()).idle();
        more.findViewHolderForAdapterPosition(6).itemView.performClick();
        Intent tutorial = next();
        assertEquals(TutorialActivity.class.getName(), tutorial.getComponent().getClassName());
        // A default of -1 makes a missing flag extra fail instead of passing.
        assertEquals(1, tutorial.getIntExtra("flag", -1));
    }

    /** At its start the screen asks the server for each saved report's own status; a report added then is stored with the answers. */
    @Test
    public void savedReportsGetTheirOwnStatusAtTheStart() throws Exception {
        ready();
        String[] types = app.getResources().getStringArray(R.array.type_list);
        ArrayList<Report> saved = new ArrayList<>();
        saved.add(MyReportsTest.sent("Incident", types[0], null));
        saved.add(MyReportsTest.sent("LostFound", types[1], new LostItem("Electronics", "Phone", "Black phone")));
        // Written before the activity starts, so both reports are on disk when the screen asks for
        // their status.
        Common.serialize(saved, Common.getExternalDirectoryWithAppName("external_reports"));
        // Counted before the start, so the wait needs two new GetResponse lines whatever earlier
        // tests logged.
        int replies = logs("GetResponse");
        HomeActivity home = start(HomeActivity.class).setup().get();
        Waits.until(() -> logs("GetResponse") >= replies + 2, 100);
        Report added = MyReportsTest.sent("Incident", types[0], null);
        home.addMyReport(added);
        StringBuilder stored = new StringBuilder();
        for (Report report : IncidentReportTest.savedReports()) {
            stored.append(report.getId()).append(' ').append(report.getStatus()).append(' ').append(report.getResolution()).append('\n');
        }
        // Expected order: the first saved report, then the added one, then the lost-item report;
        // the added one is still Sent, and its null resolution is appended as the text "null".
        assertEquals(saved.get(0).getId() + " Received Your report was received and is waiting for review.\n"
                + added.getId() + " Sent null\n"
                + saved.get(1).getId() + " Received Your lost item report was received and is waiting for review.\n", stored.toString());
    }

    /** Back on My Bus, the tab the screen starts with, leaves the screen instead of emptying its frame; so it does once another tab was shown. */
    @Test
    public void backOnMyBusLeaves() {
        ready();
        HomeActivity home = start(HomeActivity.class).setup().get();
        // Idling runs the pending fragment transaction, so frame_layout holds MapFragment before
        // Back is pressed.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.frame_layout) instanceof MapFragment);
        home.onBackPressed();
        assertTrue(home.isFinishing());

        // A new instance, because the first one is now finishing.
        HomeActivity again = start(HomeActivity.class).setup().get();
        tab(again, R.id.tab_layout, 1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Back to My Bus after Favorite; mapShowsNearbyStops confirms the map is loaded again
        // before Back is pressed.
        tab(again, R.id.tab_layout, 0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        mapShowsNearbyStops(again.mapFragment);
        again.onBackPressed();
        assertTrue(again.isFinishing());
    }

    /** HomeActivity on its Favorite tab, with one stored favourite (refreshed every 30 s). */
    private static ActivityController<HomeActivity> favoriteTab() {
        ready();
        // Overrides the one second that ready() has just set.
        Constants.REFRESH_INTERVAL = 30000;
        // Stored before the activity starts, so the Favorite tab has this route favourite at stop
        // 55503 to ask predictions for.
        PredictionFavoriteManager.getInstance().add("55503801To Alameda Point", FavoritesTest.favourite("55503", "To Alameda Point", true));
        ActivityController<HomeActivity> c = start(HomeActivity.class).setup();
        tab(c.get(), R.id.tab_layout, 1).performClick();
        Waits.until(() -> c.get().getSupportFragmentManager().findFragmentById(R.id.frame_layout) instanceof FavouriteFragment);
        return c;
    }

    @Test
    public void favoriteTabEndsItsRoundWhenThePredictionRequestFails() {
        // Set before favoriteTab() starts the activity, so the tab's first request already goes to
        // the port that refuses it.
        Constants.BASE_URL = "https://api.actransit.org:1/transit/"; // nothing listens on that port: the request fails
        View tab = favoriteTab().get().getSupportFragmentManager().findFragmentById(R.id.frame_layout).getView();
        // The failed round must end with the empty-list text shown and the spinner gone.
        Waits.until(() -> tab.findViewById(R.id.no_prediction_txt).getVisibility() == View.VISIBLE, 100);
        assertEquals(View.GONE, tab.findViewById(R.id.progress_circular).getVisibility());
    }

    @Test
    public void favoriteTabRefreshesAgainWhenShownAgain() {
        ActivityController<HomeActivity> c = favoriteTab();
        View tab = c.get().getSupportFragmentManager().findFragmentById(R.id.frame_layout).getView();
        // Both conditions are needed, so pollsOnlyWhileShown starts from a finished round with the
        // row shown.
        Waits.until(() -> texts(tab).contains("To Alameda Point | Stop:") && tab.findViewById(R.id.progress_circular).getVisibility() == View.GONE, 100);
        pollsOnlyWhileShown(c, "#match_fav", 1);
    }
}
