package com.cytario.actransit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.cytario.actransit.model.NoticeNotification;
import com.cytario.actransit.more.ActivityMoreNew;
import com.cytario.actransit.more.GenericReportActivity;
import com.cytario.actransit.more.MoreModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Issue 13: the screens nothing in the app starts, each opened by an explicit intent. */
@RunWith(RobolectricTestRunner.class)
public class UnstartedScreensTest {
    private static Intent next() {
        return shadowOf(HomeActivityTest.app).getNextStartedActivity();
    }

    /** Taps the row of the latest picker dialog that starts with the prefix, then OK; false while none shows. */
    private static boolean pick(View field, String prefix) {
        field.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        RecyclerView list = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(R.id.recycler_view);
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            if (HomeActivityTest.texts(list.getChildAt(i)).startsWith(prefix)) {
                list.getChildAt(i).performClick();
                dialog.findViewById(R.id.ok_btn).performClick();
                return true;
            }
        }
        return false;
    }

    @Test
    public void languageDemoWritesItsFileAndRestartsInTheChosenLanguage() {
        HomeActivityTest.ready();
        MediaStoreProvider.install();
        LanguageDemo demo = Robolectric.buildActivity(LanguageDemo.class).setup().get();
        assertEquals("File created successfully", ShadowToast.getTextOfLatestToast());
        demo.findViewById(R.id.sp).performClick();
        assertTrue(demo.isFinishing());
        assertEquals(SplashActivity.class.getName(), next().getComponent().getClassName());
        assertEquals("es", demo.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }

    @Test
    public void searchByLineNewPicksLineDirectionAndStopForTheCaller() {
        HomeActivityTest.ready();
        AppConstant.arrayListSearchByLine.clear();
        AppConstant.arrayListSearchByDirection.clear();
        AppConstant.arrayListSearchByStop.clear();
        SearchByLineActivityNew search = Robolectric.buildActivity(SearchByLineActivityNew.class).setup().get();
        Waits.until(() -> pick(search.findViewById(R.id.spinnerLine), "51A"));
        Waits.until(() -> pick(search.findViewById(R.id.spinnerDirection), "To Fruitvale"));
        Waits.until(() -> pick(search.findViewById(R.id.spinnerStop), "55504"));
        assertEquals("Park St & Santa Clara Av", ((TextView) search.findViewById(R.id.spinnerStop)).getText().toString());
        search.findViewById(R.id.submit).performClick();
        assertEquals(6, shadowOf(search).getResultCode());
        assertEquals(55504, AppConstant.stop.getStopId());
        assertEquals("51A", AppConstant.stop.getRt());
    }

    @Test
    public void moreNewOpensTheReportScreenWhoseRefreshReloadsIt() {
        HomeActivityTest.ready();
        ActivityMoreNew more = Robolectric.buildActivity(ActivityMoreNew.class).setup().get();
        RecyclerView list = more.findViewById(R.id.list);
        list.getChildAt(2).performClick();
        Intent report = next();
        assertEquals(MoreModel.MY_INCIDENTS, ((MoreModel) report.getSerializableExtra("type_model")).getClickType());

        GenericReportActivity reports = Robolectric.buildActivity(GenericReportActivity.class, report).setup().get();
        assertEquals(HomeActivityTest.texts(list.getChildAt(2)).trim(), ((TextView) reports.findViewById(R.id.title_txt)).getText().toString());
        Fragment shown = reports.getSupportFragmentManager().findFragmentById(R.id.frame_layout);
        reports.findViewById(R.id.refresh_container).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNotSame(shown, reports.getSupportFragmentManager().findFragmentById(R.id.frame_layout));
    }

    @Test
    public void notificationDetailShowsTheNotificationOfItsIntent() {
        HomeActivityTest.ready();
        NoticeNotification notification = new NoticeNotification();
        notification.setTitle("Line 20 detour");
        notification.setMessage("Westbound buses run on Central Av.");
        ActivityNotificationDetail detail = Robolectric.buildActivity(ActivityNotificationDetail.class,
                new Intent(HomeActivityTest.app, ActivityNotificationDetail.class).putExtra("notification", notification)).setup().get();
        assertEquals("Line 20 detour", ((TextView) detail.findViewById(R.id.notification_title_txt)).getText().toString());
        assertEquals("Westbound buses run on Central Av.", ((TextView) detail.findViewById(R.id.notification_message_txt)).getText().toString());
        detail.findViewById(R.id.back_btn).performClick();
        assertTrue(detail.isFinishing());
    }
}
