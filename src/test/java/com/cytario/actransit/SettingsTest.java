/*
 * Covers the settings screen from two sides. Leaving it writes the chosen distance, sort and
 * refresh interval to the stored preferences and to the Constants statics, and a map screen that
 * is already open follows through a broadcast. The reset button asks first; once confirmed, it
 * deletes the saved reports and favourites, shows a toast and ends the device's push subscription.
 * The dialog answers and the broadcast take effect only after the main looper is idled.
 */
package com.cytario.actransit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;
import android.provider.Settings;
import android.widget.RadioButton;
import android.widget.SeekBar;

import com.cytario.actransit.utils.SessionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/** Issue 12, job 4: the settings screen, saved when leaving, and its reset. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends Screens {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void leavingSavesTheChoicesAndTheMapFollowsThem() {
        // The stored preferences hold the same values a first launch puts in Constants, so the
        // screen opens on a quarter mile, sort by line and a 30000 ms interval.
        SessionManager session = new SessionManager(app);
        session.setBooleanValue(ActivitySettings.configuration_pref, true);
        session.setStringValue(ActivitySettings.time_pref, "30000");
        session.setStringValue(ActivitySettings.radius_pref, "402.336");
        session.setStringValue(ActivitySettings.distance_pref, "0.25");
        session.setStringValue(ActivitySettings.sort_pref, ActivitySettings.SORT_BY_LINE);
        // The map is started first so it is already there to receive the broadcast sent when the
        // settings are left.
        ActivityMap map = start(ActivityMap.class).setup().get();
        ActivityController<ActivitySettings> controller = start(ActivitySettings.class).setup();
        ActivitySettings settings = controller.get();
        SeekBar interval = settings.findViewById(R.id.time_interval_bar);
        assertTrue(((RadioButton) settings.findViewById(R.id.onefourthMile)).isChecked());
        assertTrue(((RadioButton) settings.findViewById(R.id.by_line)).isChecked());
        assertEquals(30000, interval.getProgress());

        settings.findViewById(R.id.oneMile).performClick();
        settings.findViewById(R.id.by_time).performClick();
        // Progress 95500 is shown as "1.35 min", one minute and 35 seconds, and is saved as 95000,
        // so the half second is dropped.
        interval.setProgress(95500);
        assertEquals("1.35 min", text(settings, R.id.selecd_value));
        // Leaving the screen is what saves. One mile is stored as 1609.34 metres and as "1.0"
        // miles, and the map's zoom goes from 15.5 to 13.5.
        controller.pause().stop();
        assertEquals("1609.34", session.getStringValue(ActivitySettings.radius_pref));
        assertEquals("1.0", session.getStringValue(ActivitySettings.distance_pref));
        assertEquals("95000", session.getStringValue(ActivitySettings.time_pref));
        assertEquals(ActivitySettings.SORT_BY_TIME, session.getStringValue(ActivitySettings.sort_pref));
        assertEquals(95000, Constants.REFRESH_INTERVAL);
        assertEquals(1609.34, Constants.RADIUS_METERS, 0);
        assertEquals(1.0, Constants.DISTANCE_MILES, 0);
        assertEquals(ActivitySettings.SORT_BY_TIME, Constants.PREDICTION_SORT);
        // the "settings" broadcast makes the map zoom to the one-mile level
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(13.5f, map.getMap().getCameraPosition().zoom, 0);
    }

    /**
     * Clicks one button of the latest alert dialog, then idles the main looper so the work the
     * click posts has run before the caller checks files or toasts.
     */
    private static void answer(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void resetAsksThenDeletesReportsAndFavouritesAndUnsubscribes() {
        // A fresh id taken from the clock keeps this device's notifications apart from those of
        // earlier runs. It is set as ANDROID_ID before the splash registers.
        String user = "reset-" + System.nanoTime();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, user);
        start(SplashActivity.class).setup(); // registers this device for push
        // Waiting for the splash's next screen gives the registration time to finish before its
        // notifications are read.
        awaitNext();
        assertTrue(LaunchTest.notificationsOf(user).contains("New fare cards"));
        File reports = new File(Common.getExternalDirectoryWithAppName("external_reports"));
        File favourites = new File(Common.getExternalDirectoryWithAppName("external_favorites"));
        // Serializing an empty list and an empty map makes both files exist, so the test can see
        // reset remove them.
        Common.serialize(new ArrayList<Report>(), reports.getPath());
        Common.serialize(new HashMap<String, Object>(), favourites.getPath());

        ActivitySettings settings = start(ActivitySettings.class).setup().get();
        settings.findViewById(R.id.reset_reports).performClick();
        // Cancelling keeps both files; only the positive answer deletes them.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(reports.exists() && favourites.exists());
        settings.findViewById(R.id.reset_reports).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertFalse(reports.exists());
        assertFalse(favourites.exists());
        assertEquals(app.getString(R.string.remove_incident_success_msg), ShadowToast.getTextOfLatestToast());
        // The unsubscribe is seen by waiting until the device's notifications no longer include
        // the fare card notice.
        Waits.until(() -> !LaunchTest.notificationsOf(user).contains("New fare cards"), 100);
    }

    /** Saved files kept in a folder at the path: reset deletes the folder with its files, then says so. */
    private void resetDeletesTheFolderWithItsFiles(String path) {
        // delete() removes a file or empty folder left at the path so that mkdir can succeed. A
        // non-empty folder would stay, and the mkdir assertion would fail.
        File folder = new File(Common.getExternalDirectoryWithAppName(path));
        folder.delete();
        assertTrue(folder.mkdir());
        Common.serialize(new ArrayList<Report>(), new File(folder, "saved").getPath());
        ActivitySettings settings = start(ActivitySettings.class).setup().get();
        settings.findViewById(R.id.reset_reports).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertFalse(folder.exists());
        assertEquals(app.getString(R.string.remove_incident_success_msg), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void resetDeletesAReportsFolderWithItsFiles() {
        resetDeletesTheFolderWithItsFiles("external_reports");
    }

    @Test
    public void resetDeletesAFavouritesFolderWithItsFiles() {
        resetDeletesTheFolderWithItsFiles("external_favorites");
    }
}
