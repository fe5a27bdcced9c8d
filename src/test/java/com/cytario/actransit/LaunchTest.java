/*
 * Checks the splash screen's launch path and the tutorial under Robolectric. The splash tests set
 * the Android id as the device's identity, start SplashActivity and read which activity it starts
 * next, checking along the way the settings it saves and the constants it fills in.
 * notificationsOf asks the notification service what it lists for that id. proxyAnswering runs a
 * local socket that acts as an HTTP proxy with a fixed status and body, and the shared async HTTP
 * client is pointed at it so registration gets malformed answers. pages turns each page the
 * tutorial pager holds into one line of heading, text and image resource id.
 */
package com.cytario.actransit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.cytario.actransit.utils.SessionManager;
import com.cytario.actransit.ws.HttpsAsyncClient;
import com.loopj.android.http.AsyncHttpClient;

import cz.msebera.android.httpclient.conn.params.ConnRoutePNames;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Issue 7, jobs 1 and 2: the splash (settings, push registration, where it goes) and the tutorial. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest extends Screens {
    /**
     * The same Robolectric application for every test, read when the test instance is created.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** What the server lists for a device (the notices it gets while registered). */
    static String notificationsOf(String user) {
        try {
            // The user id is appended unescaped, so it must need no URL encoding, as the ids built
            // by these tests do.
            URL url = new URL("https://notify-host.example/region/bus_agency/notifications/get_notifications.ws?user_id=" + user);
            // Reads the whole body as UTF-8. An IOException is rethrown unchecked, so tests can
            // call this without declaring it.
            return new String(url.openStream().readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Test
    public void firstLaunchRegistersAndShowsTutorialThenMapWithPushMessage() {
        // A fresh id on each run, so the registration cannot match one left by an earlier run.
        String user = "launch-" + System.nanoTime();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, user);
        // Both constants are cleared first, so the asserts below show that the splash set them,
        // not an earlier test.
        Constants.REFRESH_INTERVAL = 0;
        Constants.PREDICTION_SORT = null;
        start(SplashActivity.class).setup();
        Intent tutorial = awaitNext();
        assertEquals(TutorialActivity.class.getName(), tutorial.getComponent().getClassName());
        assertEquals(0, tutorial.getIntExtra("flag", -1));
        SessionManager session = new SessionManager(app);
        // The refresh preference is saved as the string 30000 and copied into REFRESH_INTERVAL as
        // a number. 0.25 miles times 1609.344 metres per mile gives the 402.336 expected for the
        // radius.
        assertEquals("30000", session.getStringValue(ActivitySettings.time_pref));
        assertEquals(30000, Constants.REFRESH_INTERVAL);
        assertEquals(0.25, Constants.DISTANCE_MILES, 0);
        assertEquals(402.336, Constants.RADIUS_METERS, 0);
        assertEquals(ActivitySettings.SORT_BY_LINE, Constants.PREDICTION_SORT);
        // the device is now registered: the server lists the notices sent to every registered device
        assertTrue(notificationsOf(user).contains("New fare cards"));

        // A start that carries a push message; its title and body must be passed on unchanged to
        // the dialog.
        Intent push = new Intent(app, SplashActivity.class).putExtra("title", "Detour").putExtra("body", "See https://www.actransit.org");
        start(SplashActivity.class, push).setup();
        Intent dialog = awaitNext(); // the latest first: the dialog starts after the map, above it
        // The map is the earlier start, so it is read second, after the dialog.
        assertEquals(ActivityMap.class.getName(), next().getComponent().getClassName());
        assertEquals(ActivityNotificationDialoge.class.getName(), dialog.getComponent().getClassName());
        assertEquals("Detour", dialog.getStringExtra("title"));
        assertEquals("See https://www.actransit.org", dialog.getStringExtra("body"));
    }

    @Test
    public void failedRegistrationStillLeavesTheSplash() {
        // no Android id: the server refuses the registration ("user_id is required")
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, null);
        // Without an id the splash still moves on to the tutorial.
        start(SplashActivity.class).setup();
        assertEquals(TutorialActivity.class.getName(), awaitNext().getComponent().getClassName());
    }

    /** A proxy on the way to the servers that answers each connection itself, with the status and body given. */
    static ServerSocket proxyAnswering(String status, String body) throws IOException {
        // Port 0 asks the system for a free port, which callers read with getLocalPort.
        ServerSocket proxy = new ServerSocket(0);
        Thread answers = new Thread(() -> {
            // Once the socket is closed, accept throws. The catch swallows that, and the loop test
            // then ends the thread.
            while (!proxy.isClosed()) {
                try (Socket connection = proxy.accept()) {
                    BufferedReader request = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
                    // Reads and drops request lines up to the blank line that ends the headers, so
                    // the answer goes out only after the whole request head has arrived; any
                    // request body is ignored.
                    for (String line = request.readLine(); line != null && !line.isEmpty(); line = request.readLine()) {
                    }
                    byte[] page = body.getBytes(StandardCharsets.UTF_8);
                    // Content-Length counts UTF-8 bytes, not characters. "Connection: close"
                    // matches the socket being closed by try-with-resources right after the write.
                    connection.getOutputStream().write(("HTTP/1.1 " + status + "\r\nContent-Length: " + page.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                    connection.getOutputStream().write(page);
                } catch (IOException e) {
                    // the proxy was closed
                }
            }
        });
        // A daemon thread blocked in accept cannot keep the test JVM alive after the tests end.
        answers.setDaemon(true);
        answers.start();
        return proxy;
    }

    /** The registration answered by a proxy's error page, then by a JSON array: the splash leaves all the same. */
    @Test
    public void registrationAnsweredWithAnErrorPageOrAnArrayStillLeavesTheSplash() throws IOException {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "page-" + System.nanoTime());
        // The client is shared by the app, so the proxy is removed in finally; otherwise later
        // tests would be routed through a closed socket.
        AsyncHttpClient client = HttpsAsyncClient.getInstance().getHttpClient();
        try (ServerSocket page = proxyAnswering("502 Bad Gateway", "<html><body><h1>502 Bad Gateway</h1></body></html>");
             ServerSocket array = proxyAnswering("403 Forbidden", "[]")) {
            // First start: a 502 HTML page still leads to the tutorial.
            client.setProxy("localhost", page.getLocalPort());
            start(SplashActivity.class).setup();
            assertEquals(TutorialActivity.class.getName(), awaitNext().getComponent().getClassName());
            // Second start in the same test: a 403 answer with an empty JSON array, after which
            // the splash goes to the map rather than the tutorial.
            client.setProxy("localhost", array.getLocalPort());
            start(SplashActivity.class).setup();
            assertEquals(ActivityMap.class.getName(), awaitNext().getComponent().getClassName());
        } finally {
            // Removing this route parameter undoes setProxy for the shared client.
            client.getHttpClient().getParams().removeParameter(ConnRoutePNames.DEFAULT_PROXY);
        }
    }

    /** Heading, text and picture of each page the pager holds. */
    private static String pages(ViewPager pager) {
        StringBuilder out = new StringBuilder();
        // Walks the pager's child views, not its adapter, so only pages the pager has created
        // appear. The test therefore waits after moving to the last page.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            // getCreatedFromResId gives the drawable's resource id, so each line ends with the
            // number of the R.drawable used.
            out.append(((TextView) page.findViewById(R.id.title_txt)).getText()).append('|')
                    .append(((TextView) page.findViewById(R.id.sub_title)).getText()).append('|')
                    .append(shadowOf(((ImageView) page.findViewById(R.id.tutorial_img)).getDrawable()).getCreatedFromResId()).append('\n');
        }
        return out.toString();
    }

    @Test
    public void tutorialSlidesAndSkip() {
        Intent first = new Intent(app, TutorialActivity.class).putExtra("flag", 0);
        TutorialActivity tutorial = start(TutorialActivity.class, first).setup().get();
        ViewPager pager = tutorial.findViewById(R.id.pager);
        TextView skip = tutorial.findViewById(R.id.skip_btn);
        assertEquals(3, pager.getAdapter().getCount());
        assertTrue(pages(pager).contains(app.getString(R.string.tutorial_title1) + "|" + app.getString(R.string.tutorial_sub_title1) + "|" + R.drawable.tutorial_1));
        assertEquals(app.getString(R.string.tutorial_skip), skip.getText().toString());
        // Jumps straight to the last of the three pages without animation, where the skip button
        // should read done.
        pager.setCurrentItem(2, false);
        Waits.until(() -> pages(pager).contains(app.getString(R.string.tutorial_title3) + "|" + app.getString(R.string.tutorial_sub_title3) + "|" + R.drawable.tutorial_3));
        assertEquals(app.getString(R.string.done), skip.getText().toString());
        skip.performClick();
        // With flag 0, skip starts the map and finishes the tutorial.
        assertEquals(ActivityMap.class.getName(), next().getComponent().getClassName());
        assertTrue(tutorial.isFinishing());

        // With flag 1, skip only finishes the tutorial and starts nothing, so next() gives null.
        Intent fromMore = new Intent(app, TutorialActivity.class).putExtra("flag", 1);
        TutorialActivity again = start(TutorialActivity.class, fromMore).setup().get();
        again.findViewById(R.id.skip_btn).performClick();
        assertTrue(again.isFinishing());
        assertEquals(null, next());
    }
}
