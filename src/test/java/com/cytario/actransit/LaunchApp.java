/*
 * Walks the app's start-up chain the way a launcher would and records each screen instead of
 * asserting anything. launchTwice sets up the phone once, then on each of two launches follows
 * intents: show builds and sets up the named activity, advances the main looper in 100 ms steps
 * for up to 8 seconds until an activity start appears, prints the screen, and returns the next
 * intent only if it targets this app's package. The controllers collected in open are torn down
 * after each launch, while app data stays, so the second launch runs on what the first stored.
 * print numbers screens across both launches, lists the visible text, map marker titles and any
 * showing dialog, and saves a PNG.
 */
package com.cytario.actransit;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The start command's host (not a test: surefire runs it only when named, see README). It starts the app
 * as a phone's launcher would, twice with the same app data, follows each activity the app itself starts,
 * and for every screen prints its visible text and writes its picture to target/screens/. It taps nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class LaunchApp {
    /**
     * Every controller started during the current launch, kept so they can all be destroyed once
     * its chain ends; cleared between launches.
     */
    private final List<ActivityController<?>> open = new ArrayList<>();
    /**
     * Screen count across both launches. It supplies the two-digit prefix of each file name, so
     * the second launch's pictures continue the numbering instead of overwriting the first
     * launch's.
     */
    private int screens;

    @Test
    public void launchTwice() throws Exception {
        // the phone: it is online, has an Android id, the rider allowed location before, and its GPS has a fix
        Application app = RuntimeEnvironment.getApplication();
        Waits.online();
        // A fixed Android id, so both launches run as the same device.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5a1e0c0ffee00042");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // A last-known GPS position timestamped with the current time, returned by the shadow
        // location manager for the GPS provider.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(37.7697);
        fix.setLongitude(-122.2452);
        fix.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        for (int launch = 1; launch <= 2; launch++) {
            System.out.println("==== launch " + launch);
            // The same launch intent a launcher would use; if it is null, the inner loop never
            // runs.
            Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            // Each step returns the next in-app intent or null, so the chain stops at a screen
            // that starts nothing within its time budget or starts something outside the package.
            while (intent != null) {
                intent = show(intent);
            }
            // Teardown waits until the whole chain has been shown and runs in start order.
            for (ActivityController<?> controller : open) {
                controller.pause().stop().destroy();
            }
            open.clear();
        }
    }

    /** Runs the screen that the intent names until it starts another or settles; returns the next intent. */
    @SuppressWarnings("unchecked")
    private Intent show(Intent intent) throws Exception {
        // The class is loaded by name from the intent's component; show only hands back intents
        // that have a component, so this lookup always has one.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        open.add(controller);
        Activity activity = controller.get();
        Application app = RuntimeEnvironment.getApplication();
        Intent next = null;
        // An 8 second wall-clock budget: a screen that starts nothing within it counts as settled.
        long end = System.currentTimeMillis() + 8000;
        while (next == null && System.currentTimeMillis() < end) {
            // Each pass moves the looper's clock forward by 100 ms and runs what falls due, then
            // sleeps 20 ms of real time so background threads can post their results.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
            // Takes the earliest start still queued on the shadow application; it is removed from
            // the queue once read.
            next = shadowOf(app).getNextStartedActivity();
        }
        // The screen is printed only after the wait, so text that arrives while it settles is
        // included.
        print(activity);
        return next != null && next.getComponent() != null
                && next.getComponent().getPackageName().equals(app.getPackageName()) ? next : null;
    }

    private void print(Activity activity) throws Exception {
        // Example: if the third screen shown is an ActivityMap, its name and file prefix are
        // 03-ActivityMap.
        String name = String.format("%02d-%s", ++screens, activity.getClass().getSimpleName());
        System.out.println("---- screen " + name);
        View root = activity.getWindow().getDecorView();
        printText(root);
        // Only AppCompat activities have a support fragment manager to search for the map
        // fragment; other activities give null, which the instanceof test below rejects.
        Fragment map = activity instanceof AppCompatActivity
                ? ((AppCompatActivity) activity).getSupportFragmentManager().findFragmentById(R.id.map) : null;
        if (map instanceof SupportMapFragment && map.getView() != null && map.getView().isShown()) {
            ((SupportMapFragment) map).getMapAsync(googleMap -> {
                for (Marker marker : googleMap.getMarkers()) {
                    System.out.println("  [map marker] " + marker.getTitle());
                }
            });
            // Idles the looper so a posted map callback runs and prints its markers before the
            // dialog and the picture.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The latest dialog of the whole run, printed only while it is still showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("  [dialog]");
            printText(dialog.getWindow().getDecorView());
        }
        File dir = new File("target/screens");
        dir.mkdirs();
        // A view that has not been laid out reports zero width or height, which createBitmap
        // refuses, so each side is at least one pixel.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // PNG is lossless, so the quality value 100 has no effect; the stream is closed even if
        // compress fails.
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private void printText(View view) {
        // isShown also checks ancestors, so a hidden view ends the walk for its whole subtree.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Newlines are replaced by spaces, so each text prints on a single output line.
            System.out.println("  " + ((TextView) view).getText().toString().replace('\n', ' '));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printText(group.getChildAt(i));
            }
        }
    }
}
