/*
 * Opens the stop screen for a stop id online and checks its prediction rows per route and
 * direction, the empty state of a stop with no service, the links it starts, and its polling,
 * which runs only while the screen is shown. The last test runs the prediction adapter alone in a
 * bare activity to check the dialog behind a bus row.
 */
package com.cytario.actransit;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cytario.actransit.adapter.PredictionAdapter;
import com.cytario.actransit.model.BusStopSerializable;
import com.cytario.actransit.model.Prediction;
import com.cytario.actransit.model.Vehicle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;

/** Issue 9, job 1: the stop screen (BusStopInfoActivity), opened with the "busStop" extra as the map does. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class StopScreenTest extends Screens {
    /** Opens the stop screen online, with a browser installed. */
    static ActivityController<BusStopInfoActivity> openStop(int id) {
        Waits.online();
        // A browser is installed so that the schedule links have an activity to take them.
        browser();
        BusStopSerializable stop = new BusStopSerializable();
        stop.setStopId(id);
        return start(BusStopInfoActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), BusStopInfoActivity.class).putExtra("busStop", stop)).setup();
    }

    /**
     * The class's tall screen lets the list lay out all of its rows as children, so scanning the
     * children sees every row. Returns null when no row has both the route and the direction.
     */
    static View row(RecyclerView list, String route, String direction) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (text(row, R.id.route_no_txt).equals(route) && text(row, R.id.title_txt).equals(direction)) return row;
        }
        return null;
    }

    @Test
    public void showsEachRouteWithItsBusesNoticesAndSchedulesAndPollsOnlyWhileShown() {
        ActivityController<BusStopInfoActivity> c = openStop(55503);
        RecyclerView list = c.get().findViewById(R.id.recycler_view_info);
        // One row per destination of the stop; the 801 runs all night, so its rows have buses at any hour.
        Waits.until(() -> list.getChildCount() == 4 && row(list, "801", "To Alameda Point") != null
                && row(list, "801", "To Alameda Point").findViewById(R.id.load_img_view).getVisibility() == View.VISIBLE);
        // Stop 55503 has two 51A rows and two 801 rows. The 801 row to the station holds bus views
        // in its container and a service notice, while the 51A row hides its notice.
        assertNotNull(row(list, "51A", "To Fruitvale"));
        assertNotNull(row(list, "51A", "To South Shore"));
        View toStation = row(list, "801", "To Fruitvale Station");
        assertTrue(((ViewGroup) toStation.findViewById(R.id.parent_container)).getChildCount() > 0);
        assertEquals("Service notice: Line 801 may run late at night", text(toStation, R.id.service_notice));
        assertEquals(View.GONE, row(list, "51A", "To Fruitvale").findViewById(R.id.service_notice).getVisibility());

        toStation.findViewById(R.id.bus_schedule_img).performClick();
        // The schedule link carries the route and the URL-encoded direction, with On set to
        // whichever of Weekday, Saturday or Sunday applies.
        assertTrue(next().getDataString().matches(
                "https://actransit.org/bus-lines-schedules/801\\?To=To%20Fruitvale%20Station&On=(Weekday|Saturday|Sunday)"));

        // Polling restarts on return and stops when the screen is left; the offsets the rows were scrolled to are put
        // back on the same rows after each poll.
        for (int i = 0; i < 4; i++) AppConstant.scrollingPositionsActBusInfo.put(i, 10 + i);
        // Offsets 10 to 13 are stored for rows 0 to 3 first. Three polls must be logged while the
        // screen is shown, and none once it is left.
        pollsOnlyWhileShown(c, "isBusScheduleAPIcallOn", 3);
        for (int i = 0; i < 4; i++) {
            View bus = list.getChildAt(i).findViewById(R.id.border_container);
            if (bus != null) {
                bus.performClick();
                // Tapping a row's bus starts a screen whose Prediction carries that row's stored
                // offset, 10 + i, which shows the offsets survived the polls. Rows with no bus are
                // skipped.
                assertEquals(10 + i, ((Prediction) next().getSerializableExtra("prediction")).getScrollXposition());
            }
        }
    }

    @Test
    public void anUnknownStopSaysSoAndOffersTheSchedulesPage() {
        // Stop 99999 has no service. The empty container shows the no-service text, and its button
        // opens the mobile schedules page rather than a line page.
        BusStopInfoActivity screen = openStop(99999).get();
        View empty = screen.findViewById(R.id.no_prediction_container);
        Waits.until(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(screen.getString(R.string.no_service_today), text(empty, R.id.no_prediction_txt));
        empty.findViewById(R.id.bus_schedule_btn).performClick();
        assertEquals("https://m.actransit.org/#Schedules", next().getDataString());
    }

    @Test
    public void predictionsStillLoadWhenTheDestinationsRequestFailed() {
        // Only the destinations URL is broken. BASE_URL is untouched, so predictions still arrive
        // and the 801 row shows.
        Constants.destinationBaseUrl = "https://api.actransit.org:1/transit/"; // nothing listens on that port: the connection fails
        RecyclerView list = openStop(55503).get().findViewById(R.id.recycler_view_info);
        // the 801 runs all night, so the stop has buses at any hour
        Waits.until(() -> row(list, "801", "To Alameda Point") != null, 100);
    }

    @Test
    public void aStopTheServerHasNoPredictionsForPollsAgainWhenShownAgain() {
        ActivityController<BusStopInfoActivity> c = openStop(99999);
        View progress = c.get().findViewById(R.id.progress_circular);
        // the first poll has been answered with the server's error list
        Waits.until(() -> logs("isBusScheduleAPIcallOn") > 0 && progress.getVisibility() == View.GONE);
        pollsOnlyWhileShown(c, "isBusScheduleAPIcallOn", 3);
    }

    @Test
    public void aShiftedTripShowsItsScheduledTimeInTwelveHourForm() {
        // A bare AppCompatActivity hosts the adapter on its own, with no stop screen and no
        // network. The vehicle's dyn and prdctdn values are set as given, with a scheduled time of
        // 14:05.
        AppCompatActivity host = start(AppCompatActivity.class).setup().get();
        Prediction prediction = new Prediction();
        prediction.setStopID("55503");
        prediction.setRoute("51A");
        prediction.setRouteDirection("To Fruitvale");
        Vehicle vehicle = new Vehicle();
        vehicle.setDyn("3");
        vehicle.setPrdctdn("7");
        vehicle.setScheduleTime("14:05");
        prediction.setVehicles(new ArrayList<>(Collections.singletonList(vehicle)));
        RecyclerView list = new RecyclerView(host);
        list.setLayoutManager(new LinearLayoutManager(host));
        list.setAdapter(new PredictionAdapter(host, new ArrayList<>(Collections.singletonList(prediction))));
        host.setContentView(list);
        Waits.until(() -> list.getChildCount() == 1);
        list.getChildAt(0).findViewById(R.id.border_container).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // 14:05 becomes 02:05 PM, with the leading zero of a twelve-hour clock. Only the first
        // line of the message is checked.
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().startsWith("Scheduled time: 02:05 PM\n"));
    }
}
