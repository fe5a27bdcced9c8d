package com.cytario.actransit;

import static com.cytario.actransit.StopScreenTest.openStop;
import static com.cytario.actransit.StopScreenTest.row;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.cytario.actransit.model.BusStop;
import com.cytario.actransit.model.Prediction;
import com.cytario.actransit.model.Vehicle;
import com.cytario.actransit.utils.LocalBusStops;
import com.cytario.actransit.utils.SessionManager;
import com.cytario.actransit.utils.User;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

/** Issue 10: the hearts of rows and bus cells (stored and subscribed for push) and the favourites screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class FavoritesTest extends Screens {
    private final PredictionFavoriteManager favourites = PredictionFavoriteManager.getInstance();
    private final String userId = User.getInstance().getAndroidID();

    @Before
    public void setUp() {
        User.getInstance().setAndroidID("favourites-test-" + System.nanoTime());
    }

    @After
    public void tearDown() {
        LocalBusStops.getInstance().allBusTops.clear();
        User.getInstance().setAndroidID(userId);
    }

    static long logged(String message) {
        return ShadowLog.getLogsForTag("BaseActivity").stream().filter(l -> l.msg.equals(message)).count();
    }

    static Prediction favourite(String stop, String direction, boolean stopFavourite) {
        Prediction prediction = new Prediction();
        prediction.setStopID(stop);
        prediction.setRoute("801");
        prediction.setRouteDirection(direction);
        prediction.setFavorite(stopFavourite);
        return prediction;
    }

    static int buses(View row) {
        return row == null ? -1 : ((ViewGroup) row.findViewById(R.id.parent_container)).getChildCount();
    }

    @Test
    public void heartsStoreTheFavouriteAndSubscribeItForPush() {
        RecyclerView list = openStop(55503).get().findViewById(R.id.recycler_view_info);
        Waits.until(() -> row(list, "801", "To Alameda Point") != null && row(list, "801", "To Fruitvale Station") != null);
        row(list, "801", "To Alameda Point").findViewById(R.id.fav_img).performClick();
        List<Prediction> stored = favourites.getLocalFavoriteList();
        assertEquals("55503801To Alameda Point", AppConstant.createFavoriteKey(stored.get(0)));
        assertTrue(stored.get(0).isFavorite());
        Waits.until(() -> logged("registerFavorite Subscribed to 801 55503") == 1);
        row(list, "801", "To Alameda Point").findViewById(R.id.fav_img).performClick();
        assertTrue(favourites.getLocalFavoriteList().isEmpty());
        Waits.until(() -> logged("unRegisterFavorite Unsubscribed from 801 55503") == 1);

        // The heart of a bus keeps its trip by scheduled time.
        row(list, "801", "To Fruitvale Station").findViewById(R.id.vehicleFavorite).performClick();
        Prediction trip = favourites.getLocalFavoriteList().get(0);
        assertTrue(!trip.isFavorite() && trip.isTripFavorite());
        assertEquals(List.of(trip.getVehicles().get(0).getScheduleTime()), trip.getTripFavoriteScheduleTime());
        Waits.until(() -> logged("registerFavorite Subscribed to 801 55503") == 2);
    }

    @Test
    public void favouritesScreenShowsLiveTripAndOfflineRowsByDistanceAndPollsOnlyWhileShown() {
        // A route favourite and a trip favourite stored by the hearts of the stop screen, one of a route that does not
        // serve its stop (no predictions) and one of a stop that no longer exists.
        RecyclerView stop = openStop(55503).get().findViewById(R.id.recycler_view_info);
        Waits.until(() -> row(stop, "801", "To Alameda Point") != null && row(stop, "801", "To Fruitvale Station") != null);
        row(stop, "801", "To Alameda Point").findViewById(R.id.fav_img).performClick();
        row(stop, "801", "To Fruitvale Station").findViewById(R.id.vehicleFavorite).performClick();
        for (String id : new String[]{"55501", "99999"}) {
            favourites.add(id + "801To Alameda Point", favourite(id, "To Alameda Point", true));
        }
        // The stops the map has loaded, with their distances, and the rider's choice to sort by distance.
        for (int id : new int[]{55501, 55503}) {
            BusStop busStop = new BusStop();
            busStop.setStopId(id);
            busStop.setDistance(id == 55501 ? 0.1 : 0.3);
            LocalBusStops.getInstance().allBusTops.add(busStop);
        }
        new SessionManager(RuntimeEnvironment.getApplication()).setStringValue(ActivitySettings.sort_pref, ActivitySettings.SORT_BY_DISTANCE);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);

        ActivityController<ActivityFavorite> c = start(ActivityFavorite.class).setup();
        RecyclerView rows = c.get().findViewById(R.id.recycler_view);
        // Nearest first: the stop without predictions (an offline row, no buses), then the trip favourite with only
        // its trip, marked, and the route favourite with its buses; the favourite of the stop that is gone is dropped.
        Waits.until(() -> rows.getChildCount() == 3 && text(rows.getChildAt(0), R.id.description_txt).contains("55501")
                && buses(rows.getChildAt(1)) + buses(rows.getChildAt(2)) > 2 && buses(row(rows, "801", "To Fruitvale Station")) == 1);
        assertEquals(0, buses(rows.getChildAt(0)));
        View trip = row(rows, "801", "To Fruitvale Station");
        assertEquals(c.get().getString(R.string.voice_trip_favorite), trip.findViewById(R.id.vehicleFavorite).getContentDescription());
        assertFalse(favourites.getLocalFavoriteList().stream().anyMatch(p -> p.getStopID().equals("99999")));
        // the route favourite's buses, latest "HH:mm" schedule time (as text) first, as its first bus passes them on
        (rows.getChildAt(1) == trip ? rows.getChildAt(2) : rows.getChildAt(1)).findViewById(R.id.border_container).performClick();
        List<Vehicle> buses = ((Prediction) next().getSerializableExtra("prediction")).getVehicles();
        assertTrue(buses.get(0).getScheduleTime().compareTo(buses.get(1).getScheduleTime()) > 0);
        pollsOnlyWhileShown(c, "LocalBusStops", 1);
    }

    @Test
    public void aRoundWhosePredictionRequestFailedEnds() {
        Waits.online();
        favourites.add("55503801To Alameda Point", favourite("55503", "To Alameda Point", true));
        Constants.BASE_URL = "https://api.actransit.org:1/transit/"; // nothing listens on that port: the request fails
        ActivityFavorite screen = start(ActivityFavorite.class).setup().get();
        View progress = screen.findViewById(R.id.progress_circular);
        Waits.until(() -> progress.getVisibility() == View.VISIBLE);
        Waits.until(() -> progress.getVisibility() == View.GONE, 100);
    }

    @Test
    public void tripsSavedByVehicleAreClearedAndAnEmptyListSaysSo() {
        for (String direction : new String[]{"To Alameda Point", "To Fruitvale Station"}) {
            Prediction trip = favourite("55503", direction, false);
            favourites.addPredictionWithFavoriteVehicle(AppConstant.createFavoriteKey(trip), trip, "8011");
        }
        ActivityFavorite screen = start(ActivityFavorite.class).setup().get();
        assertTrue(favourites.getLocalFavoriteList().isEmpty());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.no_prediction_txt).getVisibility());
    }
}
