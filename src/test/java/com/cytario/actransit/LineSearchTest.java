/*
 * Tests the line search screens and how the map screen applies their answer, using MapScreenTest
 * helpers to read the map's rows, tabs and stop ids. The map starts SearchByLineActivity for
 * result with request code 6. Each test runs that activity from the captured intent, picks line,
 * direction and stop through choose, and then hands the activity's result code and intent back to
 * the map with receiveResult, because Robolectric does not deliver it by itself. shownPicker
 * reopens a field's picker until a SearchByLineDialogue shows rows, and pickRow selects a row in
 * it. Two tests point Constants.BASE_URL at a health answer whose JSON lacks the bustime-response
 * wrapper, to check the messages shown when nothing comes back.
 */
package com.cytario.actransit;

import static com.cytario.actransit.MapScreenTest.rows;
import static com.cytario.actransit.MapScreenTest.stopIdOf;
import static com.cytario.actransit.MapScreenTest.stopIds;
import static com.cytario.actransit.MapScreenTest.tab;
import static com.cytario.actransit.MapScreenTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.cytario.actransit.dialoge.line.SearchByLineDialogue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** Search by line (SearchByLineActivity, request 6; SearchByLineActivityNew) and what the map screen does with its answer. */
@RunWith(RobolectricTestRunner.class)
public class LineSearchTest extends Screens {
    @Before
    public void setUp() {
        // Prepares the map screen's state before each test.
        MapScreenTest.ready();
    }

    @Test
    public void lineDirectionAndStopFilterTheListAndDrawTheLine() {
        ActivityMap map = MapScreenTest.startMap();
        ShadowActivity.IntentForResult search = openLineSearch(map);
        SearchByLineActivity line = start(SearchByLineActivity.class, search.intent).setup().get();
        // A submit with nothing chosen shows a dialog with the select_line text. It is dismissed
        // so later checks of the latest dialog see new ones.
        line.findViewById(R.id.submit).performClick();
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(line.getString(R.string.select_line)));
        ShadowDialog.getLatestDialog().dismiss();

        choose(line, R.id.spinnerLine, "20 - ");
        choose(line, R.id.spinnerDirection, "To High St");
        choose(line, R.id.spinnerStop, "55504 - ");
        line.findViewById(R.id.submit).performClick();
        // Once line, direction and stop are all chosen, submit finishes the activity with a
        // result.
        assertTrue(line.isFinishing());
        shadowOf(map).receiveResult(search.intent, shadowOf(line).getResultCode(), shadowOf(line).getResultIntent());

        Waits.until(() -> !rows(map).isEmpty());
        for (String row : rows(map)) {
            assertTrue(row, row.startsWith("20 | To High St | ") && stopIdOf(row) == 55504);
        }
        // The second tab draws the line. Its stops must be exactly the eight listed, 55504 among
        // them, and its first polyline point must start at the given longitude.
        tap(tab(map, 1));
        Waits.until(() -> !map.getMap().getPolylines().isEmpty());
        Set<Integer> lineStops = new HashSet<>(Arrays.asList(55521, 55522, 55523, 55524, 55504, 55525, 55526, 55527));
        assertEquals(lineStops, stopIds(map));
        assertEquals(-122.2780, map.getMap().getPolylines().get(0).getPoints().get(0).longitude, 1e-6);
    }

    @Test
    public void backFromALineSearchWithCachedStopsButNoStopLeavesTheMapAsItWas() {
        ActivityMap map = MapScreenTest.startMap();
        // Stop ids shown before any search, for comparison after both back-outs.
        Set<Integer> nearby = stopIds(map);
        ShadowActivity.IntentForResult search = openLineSearch(map);
        SearchByLineActivity line = start(SearchByLineActivity.class, search.intent).setup().get();
        choose(line, R.id.spinnerLine, "20 - ");
        choose(line, R.id.spinnerDirection, "To High St");
        // Waits until the stops for the chosen direction are cached in
        // AppConstant.arrayListSearchByStop, then leaves with no stop picked.
        Waits.until(() -> !AppConstant.arrayListSearchByStop.isEmpty());
        line.onBackPressed();
        shadowOf(map).receiveResult(search.intent, shadowOf(line).getResultCode(), shadowOf(line).getResultIntent());

        // A second search left at once with nothing chosen. After both rounds the map must show
        // the same stops and must not be in line-search mode.
        search = openLineSearch(map);
        line = start(SearchByLineActivity.class, search.intent).setup().get();
        line.onBackPressed();
        shadowOf(map).receiveResult(search.intent, shadowOf(line).getResultCode(), shadowOf(line).getResultIntent());
        assertEquals(nearby, stopIds(map));
        assertFalse(map.isfromLineSearch);
    }

    @Test
    public void stopPickerFindsANameTypedInAnotherCase() {
        SearchByLineActivity line = start(SearchByLineActivity.class).setup().get();
        choose(line, R.id.spinnerLine, "20 - ");
        choose(line, R.id.spinnerDirection, "To High St");
        Dialog dialog = shownPicker(line, R.id.spinnerStop);
        RecyclerView stops = dialog.findViewById(R.id.recycler_view);
        ((EditText) dialog.findViewById(R.id.search_edt)).setText("fernside");
        Waits.until(() -> stops.getChildCount() == 1 && texts(stops).startsWith("55527 - High St & Fernside Blvd"));
    }

    @Test
    public void aDirectionsAnswerWithoutItsWrapperSaysThereAreNone() {
        SearchByLineActivity line = start(SearchByLineActivity.class).setup().get();
        Dialog lines = shownPicker(line, R.id.spinnerLine);
        // the server's health answer: a JSON object without "bustime-response"
        Constants.BASE_URL = "https://api.actransit.org/health?";
        assertTrue(pickRow(lines, "20 - "));
        lines.findViewById(R.id.ok_btn).performClick();
        Waits.until(() -> texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(line.getString(R.string.search_select_direction_dialoge_msg)));
        // The progress spinner must be hidden once the empty answer has been handled.
        assertEquals(View.GONE, line.findViewById(R.id.progress_circular).getVisibility());
    }

    @Test
    public void aStopsAnswerWithoutItsWrapperSaysThereAreNone() {
        // A static flag, cleared in finally so that other tests run with it false even if an
        // assert fails.
        AppConstant.isStopOldApi = true;
        try {
            SearchByLineActivity line = start(SearchByLineActivity.class).setup().get();
            choose(line, R.id.spinnerLine, "20 - ");
            Dialog directions = shownPicker(line, R.id.spinnerDirection);
            // the server's health answer: a JSON object without "bustime-response"
            Constants.BASE_URL = "https://api.actransit.org/health?";
            assertTrue(pickRow(directions, "To High St"));
            directions.findViewById(R.id.ok_btn).performClick();
            Waits.until(() -> texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(line.getString(R.string.search_select_stop_dialoge_msg)));
            assertEquals(View.GONE, line.findViewById(R.id.progress_circular).getVisibility());
        } finally {
            AppConstant.isStopOldApi = false;
        }
    }

    @Test
    public void newLineSearchReopensWithTheDirectionsOfTheLastLinePickedOnly() {
        SearchByLineActivityNew first = start(SearchByLineActivityNew.class).setup().get();
        choose(first, R.id.spinnerLine, "20 - ");
        choose(first, R.id.spinnerDirection, "To High St");
        // A second line is picked after the first, so only the last line's directions should be
        // remembered.
        choose(first, R.id.spinnerLine, "51A - ");
        choose(first, R.id.spinnerDirection, "To Fruitvale");
        first.finish();

        SearchByLineActivityNew again = start(SearchByLineActivityNew.class).setup().get();
        String directions = texts(shownPicker(again, R.id.spinnerDirection).findViewById(R.id.recycler_view));
        assertTrue(directions, directions.contains("To Fruitvale") && directions.contains("To South Shore"));
        assertFalse(directions, directions.contains("To High St") || directions.contains("To Webster St"));
    }

    /** Opens the picker behind the field once its rows have arrived. */
    private static Dialog shownPicker(Activity activity, int field) {
        // Each poll clicks the field again, because a click before the rows arrive can show no
        // picker or an empty one.
        Waits.until(() -> {
            activity.findViewById(field).performClick();
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog instanceof SearchByLineDialogue && dialog.isShowing()
                    && ((RecyclerView) dialog.findViewById(R.id.recycler_view)).getChildCount() > 0;
        });
        // The latest dialog is the one the last poll found showing with rows.
        return ShadowDialog.getLatestDialog();
    }

    private static ShadowActivity.IntentForResult openLineSearch(ActivityMap map) {
        tap(map.findViewById(R.id.search_by_line));
        ShadowActivity.IntentForResult search = shadowOf(map).getNextStartedActivityForResult();
        // Code 6 is the request the map sends for a line search; its answer must be handed back
        // with this same intent.
        assertEquals(6, search.requestCode);
        return search;
    }
}
