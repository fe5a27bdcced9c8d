package com.cytario.actransit.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

/**
 * Hands over to another app, given by its package: opens it, or its store page when it is not
 * installed.
 */
public class DeepLinkMananager {
    private final Activity activity;
    private final String packageName;

    public DeepLinkMananager(Activity activity, String packageName) {
        this.activity = activity;
        this.packageName = packageName;
    }

    public boolean hasApplication() {
        return activity.getPackageManager().getLaunchIntentForPackage(packageName) != null;
    }

    /**
     * Opens the app when it is installed; otherwise its page in the store app, or on the store's
     * web site when there is no store app.
     */
    public void openApplication() {
        Intent launch = activity.getPackageManager().getLaunchIntentForPackage(packageName);
        if (launch != null) {
            activity.startActivity(launch);
            return;
        }
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }
}
