/*
 * One test walks MainActivity's navigation drawer. The private select helper fires a drawer menu
 * item and runs the main looper, then returns whatever fragment now fills the container. The test
 * checks map stops, the My Reports list after addMyReport, the timetable page URL, the More list
 * and back navigation out of a page opened from More.
 */
package com.cytario.actransit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Issue 13: MainActivity, its drawer of the map, my reports, the agency's web pages and More. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends Screens {
    private static Fragment select(MainActivity main, int item) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        // Without idling, the fragment change the menu action starts has not run yet, and
        // findFragmentById would still return the previous fragment.
        shadowOf(Looper.getMainLooper()).idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void drawerShowsTheMapSavedReportsWebPagesAndMore() {
        // Resets the shared stop and location state before the map check reused from
        // HomeActivityTest.
        HomeActivityTest.ready();
        MainActivity main = start(MainActivity.class).setup().get();
        HomeActivityTest.mapShowsNearbyStops((MapFragment) main.getSupportFragmentManager().findFragmentById(R.id.container));

        // a report kept by MainActivity is in the reports file My Reports lists
        main.addMyReport(new Report("7001", "Ann", "Lee", "ann@example.com", "5105550100", "03-12-2025", "10:15:00 AM", "2001", "20",
                "Park St", "", null, null, "Report Incident", "Open", "To High St", "Bus left early", null, -1));
        Fragment reports = select(main, R.id.nav_my_reports);
        assertTrue(texts(reports.getView()).contains("7001"));

        // Web page fragments carry their address in the "url" argument.
        assertEquals(Constants.timeTableUrl, select(main, R.id.nav_timetable).getArguments().getString("url"));

        // More shows its list (its title opens no page); a row opens its page above it
        Fragment more = select(main, R.id.nav_more);
        assertTrue(more instanceof MoreFragment);
        ((RecyclerView) more.getView().findViewById(R.id.list)).getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Constants.boardOfDirectorsUrl, main.getSupportFragmentManager().findFragmentById(R.id.container).getArguments().getString("url"));
        // Back pops the opened page and must leave More in the container again.
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof MoreFragment);
    }
}
