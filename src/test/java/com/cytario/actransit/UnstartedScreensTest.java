/*
 * Opens screens directly by explicit intents, each after HomeActivityTest.ready(). These are the
 * language demo, the line, direction and stop search that returns a result, and the More list
 * whose incidents row opens the report screen. Three tests drive that report screen's refresh,
 * which gives a new fragment once three seconds of main looper time have passed. They check what
 * happens when the screen is destroyed or sent to the background within that time.
 */
package com.cytario.actransit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.cytario.actransit.more.ActivityMoreNew;
import com.cytario.actransit.more.GenericReportActivity;
import com.cytario.actransit.more.MoreModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Issue 13: the screens nothing in the app starts, each opened by an explicit intent. */
@RunWith(RobolectricTestRunner.class)
public class UnstartedScreensTest extends Screens {
    @Test
    public void languageDemoWritesItsFileAndRestartsInTheChosenLanguage() {
        HomeActivityTest.ready();
        // MediaStoreProvider.install() runs before the demo starts, because the demo writes its
        // file on creation and toasts when that succeeds.
        MediaStoreProvider.install();
        LanguageDemo demo = start(LanguageDemo.class).setup().get();
        assertEquals("File created successfully", ShadowToast.getTextOfLatestToast());
        // Tapping the sp view finishes the demo, starts the splash again and leaves the resources
        // on the "es" locale.
        demo.findViewById(R.id.sp).performClick();
        assertTrue(demo.isFinishing());
        assertEquals(SplashActivity.class.getName(), next().getComponent().getClassName());
        assertEquals("es", demo.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }

    @Test
    public void searchByLineNewPicksLineDirectionAndStopForTheCaller() {
        HomeActivityTest.ready();
        // The search lists are statics that outlive a test, so they are cleared to make each
        // picker wait for freshly loaded rows.
        AppConstant.arrayListSearchByLine.clear();
        AppConstant.arrayListSearchByDirection.clear();
        AppConstant.arrayListSearchByStop.clear();
        SearchByLineActivityNew search = start(SearchByLineActivityNew.class).setup().get();
        // Each choice waits until its picker shows the row, so line, direction and stop are picked
        // in turn. The stop is picked by its id prefix, yet the field then shows the stop's name.
        choose(search, R.id.spinnerLine, "51A");
        choose(search, R.id.spinnerDirection, "To Fruitvale");
        choose(search, R.id.spinnerStop, "55504");
        assertEquals("Park St & Santa Clara Av", text(search, R.id.spinnerStop));
        search.findViewById(R.id.submit).performClick();
        // Submitting sets result code 6 and leaves the chosen stop id and route in
        // AppConstant.stop for the caller.
        assertEquals(6, shadowOf(search).getResultCode());
        assertEquals(55504, AppConstant.stop.getStopId());
        assertEquals("51A", AppConstant.stop.getRt());
    }

    @Test
    public void moreNewOpensTheReportScreenWhoseRefreshReloadsIt() {
        HomeActivityTest.ready();
        ActivityMoreNew more = start(ActivityMoreNew.class).setup().get();
        RecyclerView list = more.findViewById(R.id.list);
        // The third row of the More list is the incidents entry, and the intent it starts carries
        // a MoreModel of that type.
        list.getChildAt(2).performClick();
        Intent report = next();
        assertEquals(MoreModel.MY_INCIDENTS, ((MoreModel) report.getSerializableExtra("type_model")).getClickType());

        GenericReportActivity reports = start(GenericReportActivity.class, report).setup().get();
        // The report screen's title repeats the name of the row that opened it.
        assertEquals(text(list.getChildAt(2), R.id.name), text(reports, R.id.title_txt));
        Fragment shown = reports.getSupportFragmentManager().findFragmentById(R.id.frame_layout);
        reports.findViewById(R.id.refresh_container).performClick();
        // The refresh is seen through the fragment in frame_layout: after three seconds of main
        // looper time, a different instance is there.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNotSame(shown, reports.getSupportFragmentManager().findFragmentById(R.id.frame_layout));
    }

    @Test
    public void theReportScreenLeftWithinThreeSecondsOfARefreshStaysClosed() {
        HomeActivityTest.ready();
        ActivityMoreNew more = start(ActivityMoreNew.class).setup().get();
        ((RecyclerView) more.findViewById(R.id.list)).getChildAt(2).performClick();
        ActivityController<GenericReportActivity> reports = start(GenericReportActivity.class, next()).setup();
        reports.get().findViewById(R.id.refresh_container).performClick();
        // The screen is destroyed before the three seconds pass. Idling through them must leave it
        // destroyed, with nothing reopening it.
        reports.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(reports.get().isDestroyed());
    }

    @Test
    public void theReportScreenSentToTheBackgroundWithinThreeSecondsOfARefreshIsRefreshed() {
        HomeActivityTest.ready();
        ActivityMoreNew more = start(ActivityMoreNew.class).setup().get();
        ((RecyclerView) more.findViewById(R.id.list)).getChildAt(2).performClick();
        ActivityController<GenericReportActivity> reports = start(GenericReportActivity.class, next()).setup();
        Fragment shown = reports.get().getSupportFragmentManager().findFragmentById(R.id.frame_layout);
        reports.get().findViewById(R.id.refresh_container).performClick();
        // The delayed refresh lands while the screen is stopped with its state saved, and the
        // fragment shown on return is a new one.
        reports.pause().stop().saveInstanceState(new Bundle()); // the home button
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        reports.restart().resume();
        assertNotSame(shown, reports.get().getSupportFragmentManager().findFragmentById(R.id.frame_layout));
    }
}
