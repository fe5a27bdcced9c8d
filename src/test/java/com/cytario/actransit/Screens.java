package com.cytario.actransit;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cytario.actransit.dialoge.line.SearchByLineDialogue;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Base of the tests. All run in one JVM, where the app's statics outlive a test and so do the timers of screens left
 * open: each test starts with the settings and favourites of a first launch, and the screens it starts are closed
 * after it. Also the readers and pickers several tests use.
 */
public abstract class Screens {
    private static final List<ActivityController<?>> open = new ArrayList<>();

    @Before
    public void firstLaunch() {
        Constants.BASE_URL = Constants.destinationBaseUrl = "https://api.actransit.org/transit/";
        Constants.REFRESH_INTERVAL = 30000;
        Constants.DISTANCE_MILES = .25;
        Constants.RADIUS_METERS = 402.336;
        Constants.MAP_ZOOM = 15.5f;
        Constants.PREDICTION_SORT = ActivitySettings.SORT_BY_LINE;
        PredictionFavoriteManager.getInstance().favPredictions = new HashMap<>();
    }

    @After
    public void closeScreens() {
        List<ActivityController<?>> screens = new ArrayList<>(open);
        open.clear();
        for (ActivityController<?> screen : screens) screen.close();
        if (!screens.isEmpty()) Waits.during(300); // replies to the closed screens land now, not in the next test
    }

    static <T extends Activity> ActivityController<T> start(Class<T> type, Intent intent) {
        ActivityController<T> screen = Robolectric.buildActivity(type, intent);
        open.add(screen);
        return screen;
    }

    static <T extends Activity> ActivityController<T> start(Class<T> type) {
        return start(type, null);
    }

    static Intent next() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The next activity started, once one is (the splash starts its next screen after 1.5 s). */
    static Intent awaitNext() {
        Intent[] next = new Intent[1];
        Waits.until(() -> (next[0] = next()) != null, 100);
        return next[0];
    }

    /** Installs an app whose activity takes the intents of the filter. */
    static void install(String app, IntentFilter filter) {
        ComponentName activity = new ComponentName(app, app + ".Main");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(activity);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(activity, filter);
    }

    static void browser() {
        IntentFilter links = new IntentFilter(Intent.ACTION_VIEW);
        links.addCategory(Intent.CATEGORY_DEFAULT);
        links.addDataScheme("http");
        links.addDataScheme("https");
        install("org.example.browser", links);
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /** The visible texts under a view, joined with " | ". */
    static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append(" | ");
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            out.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }

    /** Taps the first row of the dialog's list whose text starts with the prefix; false when none shows. */
    static boolean pickRow(Dialog dialog, String prefix) {
        RecyclerView list = dialog.findViewById(R.id.recycler_view);
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).startsWith(prefix)) {
                list.getChildAt(i).performClick();
                return true;
            }
        }
        return false;
    }

    /** Opens the line, direction or stop picker behind the field once its data has arrived, picks the row and confirms. */
    static void choose(Activity activity, int field, String prefix) {
        Waits.until(() -> {
            activity.findViewById(field).performClick();
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog instanceof SearchByLineDialogue && dialog.isShowing() && pickRow(dialog, prefix);
        });
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).performClick();
    }

    static int logs(String tag) {
        return ShadowLog.getLogsForTag(tag).size();
    }

    /** Left and shown again with a one-second refresh, the screen polls (logs under the tag) while shown and stops once left. */
    static void pollsOnlyWhileShown(ActivityController<?> screen, String tag, int polls) {
        screen.pause().stop();
        Constants.REFRESH_INTERVAL = 1000;
        int before = logs(tag);
        screen.restart().resume();
        Waits.until(() -> logs(tag) >= before + polls, 100);
        screen.pause().stop();
        Waits.during(1500);
        int stopped = logs(tag);
        Waits.during(2500);
        assertEquals(stopped, logs(tag));
    }
}
