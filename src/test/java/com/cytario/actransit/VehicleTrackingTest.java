/*
 * Robolectric tests of the vehicle tracking screen, reached by tapping a bus on the stop screen
 * for stop 55503. trackFromStop() drives that tap and creates the tracking activity without
 * starting it, so each test picks the rest of the lifecycle. positions() and lastPosition() read
 * the bus replies the activity logs, so tests can compare the map against the newest position.
 * Every wait idles the main looper through Waits.until, because replies and map callbacks arrive
 * there.
 */
package com.cytario.actransit;

import static com.cytario.actransit.StopScreenTest.row;
import static org.junit.Assert.*;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

/** Issue 9, job 2: tracking the bus of a vehicle cell of the stop screen (VehicleTrackingActivity). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class VehicleTrackingTest extends Screens {
    /** Taps the first bus of the stop screen's "801 To Fruitvale Station" row; returns the created tracking screen. */
    static ActivityController<VehicleTrackingActivity> trackFromStop() {
        RecyclerView list = StopScreenTest.openStop(55503).get().findViewById(R.id.recycler_view_info);
        // The row exists only after the stop's reply has been shown, so tapping before this wait
        // would hit null.
        Waits.until(() -> row(list, "801", "To Fruitvale Station") != null);
        row(list, "801", "To Fruitvale Station").findViewById(R.id.border_container).performClick();
        // Only create() runs here, which lets followsTheBusOnItsRoute read the description before
        // start().
        return start(VehicleTrackingActivity.class, next()).create();
    }

    /** The "BUS_TRACK _ _" replies logged so far. */
    static List<String> positions() {
        // Log order is kept, so the last entry is the newest reply.
        return ShadowLog.getLogsForTag("VehicleTrackingActivity").stream().map(l -> l.msg)
                .filter(m -> m.startsWith("BUS_TRACK _ _")).collect(Collectors.toList());
    }

    static LatLng lastPosition() {
        try {
            List<String> all = positions();
            // "BUS_TRACK _ _" is 13 characters long, so the JSON starts right after it; only the
            // first vehicle of bustime-response is read.
            JSONObject bus = new JSONObject(all.get(all.size() - 1).substring(13))
                    .getJSONObject("bustime-response").getJSONArray("vehicle").getJSONObject(0);
            return new LatLng(bus.getDouble("lat"), bus.getDouble("lon"));
        } catch (Exception e) {
            // A parse error, or an empty log (get(-1) throws), becomes a test failure.
            throw new AssertionError(e);
        }
    }

    @Test
    public void followsTheBusOnItsRoute() {
        ActivityController<VehicleTrackingActivity> c = trackFromStop();
        VehicleTrackingActivity screen = c.get();
        // Right after create, the description has spaces around the parentheses; the wait below
        // expects the refreshed form without them.
        assertEquals("Stop: Park St & Central Av ( 55503 )", text(screen, R.id.description_txt));
        c.start().postCreate(null).resume().visible();
        assertEquals("801", text(screen, R.id.route_no_txt));
        assertEquals("To Fruitvale Station", text(screen, R.id.direction_txt));
        // A one-element array lets the lambda store the map, since a lambda can't assign a local
        // variable.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) screen.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        // Two positions 5 s apart; the one bus marker is moved to the latest.
        Waits.until(() -> positions().size() >= 2 && map[0].getMarkers().stream().anyMatch(m -> "To Fruitvale Station".equals(m.getTitle())
                && Math.abs(m.getPosition().latitude - lastPosition().latitude) < 1e-6
                && Math.abs(m.getPosition().longitude - lastPosition().longitude) < 1e-6), 100);
        List<String> titles = map[0].getMarkers().stream().map(Marker::getTitle).collect(Collectors.toList());
        // Exactly one bus marker means the marker is moved on each position, not added again.
        assertEquals(1, titles.stream().filter("To Fruitvale Station"::equals).count());
        assertTrue(titles.containsAll(List.of("Central Av & Webster St", "Park St & Central Av", "Fruitvale Station")));
        // Only the most recently added polyline is checked.
        assertEquals(8, map[0].getPolylines().get(map[0].getPolylines().size() - 1).getPoints().size());
        // The refreshed prediction and the bus's occupancy.
        Waits.until(() -> text(screen, R.id.description_txt).equals("Stop: Park St & Central Av(55503)")
                && screen.findViewById(R.id.voice_vehicle_status).getContentDescription() != null);
        assertFalse(text(screen, R.id.time_txt).isEmpty());

        screen.findViewById(R.id.search_near_by_txt).performClick();
        // The stub map applies a camera move at once, so no wait is needed before reading the
        // target.
        assertEquals(lastPosition().latitude, map[0].getCameraPosition().target.latitude, 1e-9);
        screen.findViewById(R.id.bus_schedule_btn).performClick();
        // The direction is URL-encoded (a space becomes %20); the value after On= is not checked.
        assertTrue(next().getDataString().startsWith("https://actransit.org/bus-lines-schedules/801?To=To%20Fruitvale%20Station&On="));
        screen.findViewById(R.id.fav_img).performClick();
        // The key is stop id, route and direction joined: "55503" + "801" + "To Fruitvale
        // Station".
        assertTrue(PredictionFavoriteManager.getInstance().getFavPredictions().containsKey("55503801To Fruitvale Station"));
        screen.findViewById(R.id.fav_img).performClick();
        // isEmpty holds only because no other favourite was stored earlier in this test.
        assertTrue(PredictionFavoriteManager.getInstance().getFavPredictions().isEmpty());
    }

    @Test
    public void trackingGoesOnAfterAFailedConnection() {
        trackFromStop().start().postCreate(null).resume().visible();
        Waits.until(() -> positions().size() >= 1, 100);
        String server = Constants.BASE_URL;
        // Port 1 refuses the connection, so the next request fails.
        Constants.BASE_URL = "https://api.actransit.org:1/transit/"; // nothing listens on that port: the connection fails
        // A #TRACKING log naming the bad host proves a request was tried with it.
        Waits.until(() -> ShadowLog.getLogsForTag("#TRACKING").stream().anyMatch(l -> l.msg.contains("api.actransit.org:1")), 100);
        // BASE_URL is static, so it must be restored here for later requests and other tests to
        // succeed.
        Constants.BASE_URL = server;
        int tracked = positions().size();
        // A new position after the failure shows that polling kept going.
        Waits.until(() -> positions().size() > tracked, 100);
    }
}
