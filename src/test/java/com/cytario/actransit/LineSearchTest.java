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

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** Search by line (SearchByLineActivity, request 6) and what the map screen does with its answer. */
@RunWith(RobolectricTestRunner.class)
public class LineSearchTest extends Screens {
    @Before
    public void setUp() {
        MapScreenTest.ready();
    }

    @Test
    public void lineDirectionAndStopFilterTheListAndDrawTheLine() {
        ActivityMap map = MapScreenTest.startMap();
        ShadowActivity.IntentForResult search = openLineSearch(map);
        SearchByLineActivity line = start(SearchByLineActivity.class, search.intent).setup().get();
        line.findViewById(R.id.submit).performClick();
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(line.getString(R.string.select_line)));
        ShadowDialog.getLatestDialog().dismiss();

        choose(line, R.id.spinnerLine, "20 - ");
        choose(line, R.id.spinnerDirection, "To High St");
        choose(line, R.id.spinnerStop, "55504 - ");
        line.findViewById(R.id.submit).performClick();
        assertTrue(line.isFinishing());
        shadowOf(map).receiveResult(search.intent, shadowOf(line).getResultCode(), shadowOf(line).getResultIntent());

        Waits.until(() -> !rows(map).isEmpty());
        for (String row : rows(map)) {
            assertTrue(row, row.startsWith("20 | To High St | ") && stopIdOf(row) == 55504);
        }
        tap(tab(map, 1));
        Waits.until(() -> !map.getMap().getPolylines().isEmpty());
        Set<Integer> lineStops = new HashSet<>(Arrays.asList(55521, 55522, 55523, 55524, 55504, 55525, 55526, 55527));
        assertEquals(lineStops, stopIds(map));
        assertEquals(-122.2780, map.getMap().getPolylines().get(0).getPoints().get(0).longitude, 1e-6);
    }

    @Test
    public void backFromALineSearchWithCachedStopsButNoStopLeavesTheMapAsItWas() {
        ActivityMap map = MapScreenTest.startMap();
        Set<Integer> nearby = stopIds(map);
        ShadowActivity.IntentForResult search = openLineSearch(map);
        SearchByLineActivity line = start(SearchByLineActivity.class, search.intent).setup().get();
        choose(line, R.id.spinnerLine, "20 - ");
        choose(line, R.id.spinnerDirection, "To High St");
        Waits.until(() -> !AppConstant.arrayListSearchByStop.isEmpty());
        line.onBackPressed();
        shadowOf(map).receiveResult(search.intent, shadowOf(line).getResultCode(), shadowOf(line).getResultIntent());

        search = openLineSearch(map);
        line = start(SearchByLineActivity.class, search.intent).setup().get();
        line.onBackPressed();
        shadowOf(map).receiveResult(search.intent, shadowOf(line).getResultCode(), shadowOf(line).getResultIntent());
        assertEquals(nearby, stopIds(map));
        assertFalse(map.isfromLineSearch);
    }

    private static ShadowActivity.IntentForResult openLineSearch(ActivityMap map) {
        tap(map.findViewById(R.id.search_by_line));
        ShadowActivity.IntentForResult search = shadowOf(map).getNextStartedActivityForResult();
        assertEquals(6, search.requestCode);
        return search;
    }
}
