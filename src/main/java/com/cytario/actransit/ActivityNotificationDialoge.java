/*
 * Shows a notification's title and body as a dialog-styled activity, with links made clickable.
 * The title and body are read from the intent's "title" and "body" extras into a private holder,
 * then copied into the two text views. When the activity receives a new intent, it reloads and
 * redraws the same views. The static triggerRebirth method starts SplashActivity in a new task
 * with the given extras, then ends the process.
 */
package com.cytario.actransit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class ActivityNotificationDialoge extends AppCompatActivity {
    private LinearLayout okBtn;
    NotificationData notificationData =new NotificationData();
    TextView notificationTitle,notificationMessage;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so the window is built with the dialog style.
        setTheme(R.style.AppDialogTheme);

        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        if (getWindow() != null) {
            // A transparent window background lets only the layout's own shape appear as the
            // dialog.
            getWindow().setBackgroundDrawableResource( android.R.color.transparent);
        }
        setContentView(R.layout.activity_notification_dialoge);
        // initialise the Notification Data from intent
        getNotificationData(getIntent());

        // initialize the UI componentes
        initUI();

    }


    // function to restart the app
    public static void triggerRebirth(Context context, Intent nextIntent,Bundle bundle) {
        // After starting SplashActivity in a new task, it finishes the caller if that is an
        // Activity, then ends the whole process with status 0.
        Intent intent = new Intent(context, SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtras(bundle);
        context.startActivity(intent);
        if (context instanceof Activity) {
            ((Activity) context).finish();
        }
        Runtime.getRuntime().exit(0);
    }

    /**
     * get the notification data from the intent
     */
    private void getNotificationData(Intent intent){

        // The "title" key alone decides the branch; the body is read from "body" even if that key
        // is absent.
        if(intent.hasExtra("title")){
            String title=intent.getStringExtra("title");
            String message=intent.getStringExtra("body");

            notificationData.setTitle(title);
            notificationData.setBody(message);

        }else {
            // Without a title extra, both fields show the placeholder "N/A".
            notificationData.setTitle("N/A");
            notificationData.setBody("N/A");

        }


    }

    /*
    * Initialise the UI components
    * */
    private void initUI(){

        notificationTitle=findViewById(R.id.notification_title);
        notificationMessage=findViewById(R.id.notification_message);
        okBtn = findViewById(R.id.ok_btn);
        // set the notification data
        setData();
        // OK only closes the dialog; no result is returned to the caller.
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    finish();
            }
        });
    }

    /*
    * Set the Data from the the notification Data
    * */
    private void setData(){

        // The text must be set before Linkify runs, because addLinks scans the text the view holds
        // at that moment.
        notificationTitle.setText(notificationData.getTitle());
        notificationMessage.setText(notificationData.getBody());

        // Linkify.ALL makes web URLs, email addresses, phone numbers and map addresses into
        // clickable links.
        Linkify.addLinks(notificationTitle, Linkify.ALL);

        Linkify.addLinks(notificationMessage, Linkify.ALL);


    }

    /**
     * When Intent already Exist but user open it again
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A toast appears each time an intent reaches the already open activity.
        Toast.makeText(this,"onNewIntent",Toast.LENGTH_SHORT).show();

        // The new intent's extras replace the held data, and setData redraws the views, so the
        // newest notification is shown.
        getNotificationData(intent);
        // set the notification data
        setData();

    }

    /**
     * POJO Class to hold notification data
     */
    private class NotificationData{
        /**
         * Both fields stay null until getNotificationData fills them.
         */
        private String title,body;

        public void setTitle(String title) {
            this.title = title;
        }

        public void setBody(String body) {
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }

    }
}
