package com.cytario.actransit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cytario.actransit.model.NoticeNotification;
import com.cytario.actransit.notification.MyFirebaseMessagingService;
import com.cytario.actransit.utils.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Issue 7, jobs 3 to 5: push messages, the message dialog and the notifications list. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest extends Screens {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds the extras of a messaging intent: "from" alone makes a data-only message, and the
     * gcm.notification keys add a notification payload with title and body.
     */
    private static Bundle push(String title, String body) {
        Bundle bundle = new Bundle();
        bundle.putString("from", "/topics/news");
        if (title != null) {
            bundle.putString("gcm.notification.title", title);
            bundle.putString("gcm.notification.body", body);
        }
        return bundle;
    }

    @Test
    public void pushMessagePostsNotificationThatOpensTheDialog() {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        Intent dataOnly = new Intent(app, MyFirebaseMessagingService.class).putExtras(push(null, null));
        // Start ids 1 and 2 keep the two commands distinct; the data-only one must post no
        // notification.
        Robolectric.buildService(MyFirebaseMessagingService.class, dataOnly).create().startCommand(0, 1);
        assertEquals(0, shadowOf(manager).getAllNotifications().size());

        Intent message = new Intent(app, MyFirebaseMessagingService.class).putExtras(push("Detour", "Line 51A detours, see www.actransit.org"));
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class, message).create().startCommand(0, 2).get();
        // Index 0 is the titled push, since the data-only one posted nothing.
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Detour", shadowOf(notification).getContentTitle().toString());

        // The saved intent inside the PendingIntent is started directly, standing for the user's
        // tap on the notification.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        ActivityController<ActivityNotificationDialoge> controller = start(ActivityNotificationDialoge.class, tap).setup();
        View dialog = controller.get().getWindow().getDecorView();
        assertEquals("Detour", text(dialog, R.id.notification_title));
        assertEquals("Line 51A detours, see www.actransit.org", text(dialog, R.id.notification_message));
        // The address in the body becomes exactly one link.
        assertEquals(1, ((TextView) dialog.findViewById(R.id.notification_message)).getUrls().length);

        // A second message reaches the open dialog as a new intent, which must replace both texts
        // rather than open another dialog.
        controller.newIntent(new Intent().putExtra("title", "Back to normal").putExtra("body", "Line 51A runs as usual."));
        assertEquals("Back to normal", text(dialog, R.id.notification_title));
        assertEquals("Line 51A runs as usual.", text(dialog, R.id.notification_message));
        dialog.findViewById(R.id.ok_btn).performClick();
        assertTrue(controller.get().isFinishing());

        // a new token is kept where the splash reads it
        service.onNewToken("token-2");
        assertEquals("token-2", app.getSharedPreferences(AppConstant.FIREBASE_TOKEN_PREF_NAME, 0).getString(AppConstant.FIREBASE_TOKEN_KEY, null));
    }

    /**
     * Posts JSON to a subscriber path and fails unless the answer is 200, so registration or
     * removal has taken effect before the screen asks for notices.
     */
    private static void post(String path, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("https://busvendor.example/alameda/ac_transit/subscribers/" + path).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, connection.getResponseCode());
    }

    @Test
    public void notificationsListedNewestFirstRefreshedOnResumeAndOpened() throws Exception {
        // nanoTime makes the user id unique per run, so registrations left by other runs don't add
        // notices.
        String user = "notified-" + System.nanoTime();
        User.getInstance().setAndroidID(user);
        post("register_for_pn.ws", "{\"user_id\":\"" + user + "\",\"device_type\":\"android\",\"line\":\"51A\",\"bus_stop\":\"\"}");
        ActivityController<ActivityNotification> controller = start(ActivityNotification.class).setup();
        ActivityNotification screen = controller.get();
        RecyclerView list = screen.findViewById(R.id.recycler);
        View empty = screen.findViewById(R.id.no_data_txt);
        Waits.until(() -> list.getChildCount() == 4);
        assertEquals(View.GONE, empty.getVisibility());
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            titles.append(text(list.getChildAt(i), R.id.notification_title)).append('|');
        }
        // the notices for every device and for line 51A (and its stops), newest first
        assertEquals("Shelter repair at Park St & Central Av|Line 51A timetable change|Park St & Santa Clara Av stop moved|New fare cards|", titles.toString());

        // The fourth row is the oldest notice, "New fare cards".
        list.getChildAt(3).performClick();
        Intent detail = next();
        assertEquals(ActivityNotificationDetail.class.getName(), detail.getComponent().getClassName());
        assertEquals("New fare cards", ((NoticeNotification) detail.getSerializableExtra("notification")).getTitle());
        ActivityNotificationDetail shown = start(ActivityNotificationDetail.class, detail).setup().get();
        assertEquals("New fare cards", text(shown, R.id.notification_title_txt));
        assertEquals("Fare cards can now be reloaded at all stations.", text(shown, R.id.notification_message_txt));
        shown.findViewById(R.id.back_btn).performClick();
        assertTrue(shown.isFinishing());

        post("unregister.ws", "{\"user_id\":\"" + user + "\",\"device_type\":\"android\"}");
        // Unregistering leaves nothing for this user; pausing and resuming must fetch again, empty
        // the list and show the no-data text without starting any screen.
        controller.pause().resume();
        Waits.until(() -> empty.getVisibility() == View.VISIBLE && list.getChildCount() == 0);
        assertNull(next());
    }
}
