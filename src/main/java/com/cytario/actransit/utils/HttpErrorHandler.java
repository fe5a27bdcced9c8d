package com.cytario.actransit.utils;

import android.app.Activity;
import android.app.AlertDialog;

import com.cytario.actransit.R;

import java.net.ConnectException;
import java.net.UnknownHostException;

/**
 * Tells the user that a request failed.
 */
public class HttpErrorHandler {
    private final Activity activity;

    public HttpErrorHandler(Activity activity) {
        this.activity = activity;
    }

    /**
     * A host that cannot be reached reads as no internet connection, any other failure as a
     * connection error.
     *
     * @param finish whether OK also closes the screen
     */
    public void showDialogue(Throwable throwable, boolean finish) {
        MyLog.e("HttpErrorHandler", String.valueOf(throwable));
        boolean offline = throwable instanceof UnknownHostException || throwable instanceof ConnectException;
        new AlertDialog.Builder(activity)
                .setMessage(offline ? R.string.internet_error : R.string.connection_error)
                .setCancelable(false)
                .setPositiveButton(R.string.ok_cap, (dialog, which) -> {
                    dialog.dismiss();
                    if (finish) activity.finish();
                }).show();
    }
}
