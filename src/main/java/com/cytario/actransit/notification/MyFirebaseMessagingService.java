/*
 * Handles Firebase Cloud Messaging callbacks for the app. A message with a notification payload
 * becomes a local notification through NotificationHelper. Tapping it opens
 * ActivityNotificationDialoge, and the tap intent carries the same title and body as extras. A
 * refreshed registration token is written to private shared preferences under AppConstant keys,
 * where other code can read it. Two private helpers post a notification directly through
 * NotificationCompat and send a broadcast limited to this package.
 */
package com.cytario.actransit.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.cytario.actransit.ActivityNotification;
import com.cytario.actransit.ActivityNotificationDialoge;
import com.cytario.actransit.AppConstant;
import com.cytario.actransit.R;
import com.cytario.actransit.utils.NotificationHelper;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";

    /**
     * Data-only messages skip the display path, and for them only the sender is logged. Any
     * exception while building or posting the notification is caught and shown as a short toast.
     * Prefixing an empty string turns a null exception message into the text null instead of
     * failing.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());
        try {
            if (remoteMessage.getNotification() != null) {
                Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());

                // Title and body go into extras under the keys title and body, so whatever reads
                // this intent has to use those same key strings.
                Intent intent = new Intent(getApplicationContext(), ActivityNotificationDialoge.class);
                intent.putExtra("title", remoteMessage.getNotification().getTitle());
                intent.putExtra("body", remoteMessage.getNotification().getBody());
                NotificationHelper notificationHelper = new NotificationHelper(getApplicationContext());
                // The payload title or body may be null when the sender omitted it, and they are
                // passed on unchanged.
                notificationHelper.createNotification(remoteMessage.getNotification().getTitle(), remoteMessage.getNotification().getBody(), R.mipmap.ic_launcher, "", intent);
            }
        } catch (Exception e) {
            Toast.makeText(this, "" + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Firebase calls this whenever it issues a new token, so the stored value follows the latest
     * one.
     */
    @Override
    public void onNewToken(String token) {
        Log.e(TAG, "Refreshed token: " + token);
        storeToken(token);
    }

    /**
     * Overwrites any earlier token under the same key. apply() updates the in-memory preferences
     * at once and writes to disk in the background.
     */
    private void storeToken(String refreshedToken) {
        // Stores the token locally; it is not sent anywhere from here.
        SharedPreferences mSharedPreferenceFirebaseToken = getSharedPreferences(AppConstant.FIREBASE_TOKEN_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor mEditorFirebaseToken = mSharedPreferenceFirebaseToken.edit();
        mEditorFirebaseToken.putString(AppConstant.FIREBASE_TOKEN_KEY, refreshedToken);
        mEditorFirebaseToken.apply();
    }

    /**
     * Tapping the notification opens ActivityNotification. FLAG_ACTIVITY_CLEAR_TOP reuses an
     * existing instance by clearing the activities above it, and FLAG_ONE_SHOT lets the pending
     * intent fire only once.
     */
    private void sendNotification(String messageBody) {
        Intent intent = new Intent(this, ActivityNotification.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                intent, PendingIntent.FLAG_ONE_SHOT);

        String channelId = getString(R.string.default_notification_channel_id);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(android.R.drawable.stat_notify_chat)
                        .setContentTitle(getString(R.string.fcm_message))
                        .setContentText(messageBody)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id matches the one given to the builder. Creating a channel that already
            // exists keeps the user's settings for it.
            NotificationChannel channel = new NotificationChannel(channelId,
                    "Channel human readable title",
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        // With the fixed id 0, each call replaces the previous notification from this method
        // instead of adding another.
        notificationManager.notify(0, notificationBuilder.build());
    }

    /**
     * Because the intent is limited to this package, only this app's receivers registered for the
     * action msg get it.
     */
    private void sendBroadcast() {
        Intent intent = new Intent("msg");
        // Set your package on the Intent
        intent.setPackage(getPackageName());
        getApplicationContext().sendBroadcast(intent);
    }
}
