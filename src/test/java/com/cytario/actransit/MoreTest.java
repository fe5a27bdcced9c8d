/*
 * Drives the More, Buy and privacy-policy screens and checks, tap by tap, which screen or address
 * each one starts, taking the started intent from next() of the shared Screens base. Rows are
 * matched against expected tables of class names, extras and URLs. The ticket-buying paths are
 * checked twice: first with the ticket app absent, when a dialog offers its store page, then with
 * a launcher activity registered under its package, when the app opens directly and no dialog
 * appears. Dialog buttons are pressed through answer, which idles the main looper so the click's
 * work has run before the next assertion.
 */
package com.cytario.actransit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Issue 12, jobs 1, 2, 3 and 5: the More list, buying tickets, the bottom bars and the privacy policy. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class MoreTest extends Screens {
    /**
     * Package of the ticket app. The store-page URI is built from it, and registering a launcher
     * activity under it later turns both buy paths from a dialog into a direct launch.
     */
    private static final String TICKET_APP = "com.tokentransit.tokentransit";
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void moreRowsOpenTheirScreens() {
        browser();
        ActivityMore more = start(ActivityMore.class).setup().get();
        // The version row shows the app's version name as rendered by the screen.
        assertEquals("Version 1.0", text(more, R.id.version_name));
        RecyclerView list = more.findViewById(R.id.list);
        String[] rows = app.getResources().getStringArray(R.array.more_list);
        // Rows are bound asynchronously, so the loop below may only index getChildAt(i) once every
        // entry of more_list has a child view; the tall h1000dp screen gives room for all of them
        // at once.
        Waits.until(() -> list.getChildCount() == rows.length);
        // Expected result per row index: a component's short class name plus its type or flag
        // extra, or the data URL when the intent has no component.
        String[] opens = {"ActivityReportAndForms " + rows[0], "ActivityReportAndForms " + rows[1], "ActivityReportAndForms " + rows[2],
                null, "http://www.bus-agency.example/", "https://tp.bus-agency.example/?standalone#/", "TutorialActivity 1",
                "PrivacyPolicyActivity", "ActivityNotification", "ActivitySettings"};
        for (int i = 0; i < rows.length; i++) {
            assertEquals(rows[i], text(list.getChildAt(i), R.id.name));
            if (opens[i] != null) { // row 3, bus fares: see the next test
                list.getChildAt(i).performClick();
                Intent intent = next();
                // getShortClassName gives ".PrivacyPolicyActivity" for a class inside the app's
                // package, so substring(1) drops the leading dot.
                String screen = intent.getComponent() == null ? intent.getDataString() : intent.getComponent().getShortClassName().substring(1);
                // A "type" extra wins over a "flag" extra; the flag is read as an int with -1 as
                // default, so the tutorial row yields "TutorialActivity 1".
                String extra = intent.hasExtra("type") ? " " + intent.getStringExtra("type") : intent.hasExtra("flag") ? " " + intent.getIntExtra("flag", -1) : "";
                assertEquals(opens[i], screen + extra);
            }
        }
        assertFalse(more.isFinishing()); // rows keep More open
    }

    /**
     * Clicks a button of the latest AppCompat alert and idles the main looper, so whatever the
     * click posts, such as starting an activity, has happened before the caller reads next().
     */
    private void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void buyTicketsOpensTheTicketAppOrAsksForItsStorePage() {
        ActivityBuy buy = start(ActivityBuy.class).setup().get();
        buy.findViewById(R.id.buy_tickets).performClick();
        // With the ticket app not installed, the negative answer starts nothing and the positive
        // one opens the store page for its package.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertNull(next());
        buy.findViewById(R.id.buy_tickets).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("market://details?id=" + TICKET_APP, next().getDataString());

        ActivityMore more = start(ActivityMore.class).setup().get();
        RecyclerView list = more.findViewById(R.id.list);
        // Only the bus-fares row at index 3 is needed, so the wait is for more than three children
        // rather than the whole list.
        Waits.until(() -> list.getChildCount() > 3);
        list.getChildAt(3).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("market://details?id=" + TICKET_APP, next().getDataString());

        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // A MAIN/LAUNCHER filter under the package makes the app resolvable as installed, so from
        // here both buttons launch it directly.
        install(TICKET_APP, launcher);
        // Clearing the dialog record lets the final null check prove that no dialog was shown
        // after the install.
        ShadowDialog.reset();
        buy.findViewById(R.id.buy_tickets).performClick();
        assertEquals(TICKET_APP, next().getComponent().getPackageName());
        list.getChildAt(3).performClick();
        assertEquals(TICKET_APP, next().getComponent().getPackageName());
        assertNull(ShadowDialog.getLatestDialog());
    }

    /** Taps a bottom-bar item on a new screen; returns the screen it opened and whether it left this one. */
    private String tap(Class<? extends AppCompatActivity> screen, int item) {
        Activity activity = start(screen).setup().get();
        activity.findViewById(item).performClick();
        // The package prefix is stripped so results read as "ActivityBuy", with " closed" added
        // when the tapped screen is finishing.
        return next().getComponent().getClassName().replace("com.cytario.actransit.", "") + (activity.isFinishing() ? " closed" : "");
    }

    @Test
    public void bottomBarsOpenEachOther() {
        // From the map each tab opens on top and the map stays; from any other tab the current
        // screen closes as the next one opens.
        assertEquals("ActivityBuy", tap(ActivityMap.class, R.id.item_buy));
        assertEquals("ActivityFavorite", tap(ActivityMap.class, R.id.item_fav));
        assertEquals("ActivityMore", tap(ActivityMap.class, R.id.item_more));
        assertEquals("ActivityMap closed", tap(ActivityFavorite.class, R.id.item_bus));
        assertEquals("ActivityBuy closed", tap(ActivityFavorite.class, R.id.item_buy));
        assertEquals("ActivityMore closed", tap(ActivityFavorite.class, R.id.item_more));
        assertEquals("ActivityMap closed", tap(ActivityBuy.class, R.id.item_bus));
        assertEquals("ActivityFavorite closed", tap(ActivityBuy.class, R.id.item_fav));
        assertEquals("ActivityMore closed", tap(ActivityBuy.class, R.id.item_more));
        assertEquals("ActivityMap closed", tap(ActivityMore.class, R.id.item_bus));
        assertEquals("ActivityBuy closed", tap(ActivityMore.class, R.id.item_buy));
        assertEquals("ActivityFavorite closed", tap(ActivityMore.class, R.id.item_fav));
    }

    @Test
    public void privacyPolicyShowsItsTextAndBackCloses() {
        PrivacyPolicyActivity policy = start(PrivacyPolicyActivity.class).setup().get();
        // Index 7 of more_list is the privacy-policy row, the same row the More list maps to
        // PrivacyPolicyActivity.
        assertEquals(app.getResources().getStringArray(R.array.more_list)[7], text(policy, R.id.title_txt));
        assertEquals(app.getString(R.string.privacy_policy), text(policy, R.id.html_txt));
        assertNotNull(policy.getSupportActionBar()); // the shared toolbar of layout_header
        policy.findViewById(R.id.back_btn).performClick();
        assertTrue(policy.isFinishing());
    }
}
