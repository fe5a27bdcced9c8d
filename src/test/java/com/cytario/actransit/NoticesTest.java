package com.cytario.actransit;

import static com.cytario.actransit.StopScreenTest.row;
import static org.junit.Assert.*;

import android.content.Intent;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cytario.actransit.model.Notice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** Issue 9, job 3 and issue 16: a row's service notice line opens its notices (ScheduleNoticesActivity, ScheduleNoticeActivity), each once. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class NoticesTest extends Screens {
    @Test
    public void aNoticeLineOpensTheNoticesOfItsRow() {
        // The notice map is static, so it is cleared to keep notices from an earlier test out of
        // these rows.
        AppConstant.hashMapNotice.clear();
        RecyclerView list = StopScreenTest.openStop(55504).get().findViewById(R.id.recycler_view_info);
        // Both rows and both notice lines become visible only after the predictions and notices
        // load, so everything is polled together.
        Waits.until(() -> row(list, "20", "To Webster St") != null && row(list, "51A", "To Fruitvale") != null
                && row(list, "20", "To Webster St").findViewById(R.id.service_notice).getVisibility() == View.VISIBLE
                && row(list, "51A", "To Fruitvale").findViewById(R.id.service_notice).getVisibility() == View.VISIBLE);
        // the stop's notice, stored under both 51A directions, comes once, and line 20's detour stays off line 51A
        row(list, "51A", "To Fruitvale").findViewById(R.id.service_notice).performClick();
        assertOpensOnly(next(), "Park St & Santa Clara Av stop moved");

        row(list, "20", "To Webster St").findViewById(R.id.service_notice).performClick();
        // The intent started by the tap is run to get the notices list it opens.
        RecyclerView notices = start(ScheduleNoticesActivity.class, next()).setup().get().findViewById(R.id.recycler);
        List<String> subjects = new ArrayList<>();
        for (int i = 0; i < notices.getChildCount(); i++) subjects.add(text(notices.getChildAt(i), R.id.notification_desc));
        assertEquals(2, subjects.size());
        assertEquals("Line 20 detour via Central Av", subjects.get(0));
        assertTrue(subjects.contains("Park St & Santa Clara Av stop moved"));

        // The first entry is the detour, whose detail screen must show its name, its text and the
        // lines it applies to.
        notices.getChildAt(0).performClick();
        ScheduleNoticeActivity notice = start(ScheduleNoticeActivity.class, next()).setup().get();
        String shown = text(notice, R.id.html_txt);
        assertTrue(shown, shown.contains("Line 20 westbound detour") && shown.contains("Westbound buses run on Central Av")
                && shown.contains("Applies to lines: "));
    }

    @Test
    public void aNoticeForBothDirectionsOfALineShowsOnceInEachOfItsRowsOnTheMapList() {
        AppConstant.hashMapNotice.clear();
        MapScreenTest.ready();
        ActivityMap map = MapScreenTest.startMap();
        MapScreenTest.pickStopById(map, "55563");
        MapScreenTest.tap(MapScreenTest.tab(map, 0));
        Waits.until(() -> MapScreenTest.rowViews(map).size() == 2 && MapScreenTest.rowViews(map).stream()
                .allMatch(row -> row.findViewById(R.id.service_notice).getVisibility() == View.VISIBLE));
        for (View row : MapScreenTest.rowViews(map)) {
            row.findViewById(R.id.service_notice).performClick();
            assertOpensOnly(next(), "Line 801 may run late at night");
        }
    }

    /**
     * A row with a single notice goes straight to the detail screen, so the intent names
     * ScheduleNoticeActivity and its "notice" extra carries the expected subject.
     */
    private static void assertOpensOnly(Intent opened, String subject) {
        assertEquals(ScheduleNoticeActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(subject, ((Notice) opened.getSerializableExtra("notice")).getSbj());
    }

    @Test
    public void aLinkInANoticeCanBeFollowed() {
        // The URL sits as plain text in the HTML details, so the screen itself has to turn it into
        // a URLSpan and set LinkMovementMethod for it to be tappable.
        Notice notice = new Notice();
        notice.setNm("<h1><b>Detour</b></h1>");
        notice.setDtl("<p>Details at https://www.actransit.org/service-notices</p>");
        TextView text = start(ScheduleNoticeActivity.class, new Intent().putExtra("notice", notice)).setup().get().findViewById(R.id.html_txt);
        URLSpan[] links = ((Spanned) text.getText()).getSpans(0, text.length(), URLSpan.class);
        assertEquals("https://www.actransit.org/service-notices", links[0].getURL());
        assertTrue(text.getMovementMethod() instanceof LinkMovementMethod);
    }
}
