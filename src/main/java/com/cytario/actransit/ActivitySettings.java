/*
 * Settings screen for choosing a search radius, a prediction sort order and a refresh interval,
 * and for wiping saved reports and favorites. afterInit binds the toolbar and widgets first, then
 * loadConfiguration restores the saved choices from SessionManager into those widgets. The radius
 * buttons also reset the interval seek bar's bounds through the shared group listener. On every
 * onStop, saveSettings writes the widget state back to SessionManager, copies it into the static
 * Constants fields and sends a "settings" broadcast. The reset dialog deletes both storage
 * directories, puts the widgets back to their defaults and passes the device identity to
 * unRegisterFavorite.
 */
package com.cytario.actransit;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.cytario.actransit.model.Prediction;
import com.cytario.actransit.utils.SessionManager;
import com.cytario.actransit.utils.User;
import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class ActivitySettings extends BaseActivity implements View.OnClickListener {
    /**
     * Snap size for the interval seek bar, in milliseconds; 1000 keeps every selectable interval
     * on a whole second.
     */
    private int progressStep = 1000;
    /**
     * Keys under which SessionManager stores each setting; the radius, distance and time values
     * are stored as strings and parsed when read back.
     */
    public static String sort_pref = "setting-sort";
    public static String time_pref = "setting-time";
    public static String distance_pref = "setting-distance";
    public static String radius_pref = "setting-radius";
    /**
     * Sort values written under sort_pref by saveSettings and compared by loadConfiguration.
     */
    public static String SORT_BY_TIME = "time";
    public static String SORT_BY_DISTANCE = "distance";
    public static String SORT_BY_LINE = "line";
    /**
     * Boolean flag read by loadConfiguration; while it is false, the widgets keep the defaults
     * from the layout.
     */
    public static String configuration_pref = "setting-config";
    private RadioGroup radiusGroup;
    private RadioGroup sortGroup;
    private RadioButton byLine;
    private RadioButton byDistance;
    private RadioButton byTime;
    private RadioButton onefourthMile;
    private RadioButton onetwothMile;
    private RadioButton oneMile;
    private SeekBar timeIntervalSeekbar;
    private TextView selectedValue;
    private TextView startVale;
    private Button resetReportsButton;
    private ImageView backButton;
    private Toolbar toolbar;
    private TextView actionTitle;
    private TabLayout listMapTabLayout;
    private LinearLayout ac_tab_container;

    /**
     * Set at the end of loadConfiguration whether or not saved values were found.
     */
    boolean isConfigurationLoaded = false;

    private SessionManager sessionManager;

    /**
     * One listener serves both radio groups and branches on the group's id. A radius choice also
     * resets the seek bar: a quarter or half mile allows 30000 to 300000 ms and starts at 30 s,
     * one mile starts at 60000 ms. clearCheck reports an id of -1, which falls into the else
     * branches and checks one mile or by-line until the real choice replaces it.
     */
    RadioGroup.OnCheckedChangeListener onCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            switch (group.getId()) {
                case R.id.radius_group:
                    if (checkedId == R.id.onefourthMile) {
                        onefourthMile.setChecked(true);
                        // SeekBar.setMin only exists from API 26, so on older devices a radius
                        // change leaves the bar's range and position unchanged.
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                            timeIntervalSeekbar.setMin(30000);
                            timeIntervalSeekbar.setMax(300000);
                            timeIntervalSeekbar.setProgress(30000);
                            timeIntervalSeekbar.setContentDescription("30 sec");
                            startVale.setText("30 sec");
                            startVale.setContentDescription(String.format("%s %s", getStringResource(R.string.ada_min_time), "30 sec"));
                        }
                    } else if (checkedId == R.id.onetwothMile) {
                        onetwothMile.setChecked(true);
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                            timeIntervalSeekbar.setMin(30000);
                            timeIntervalSeekbar.setMax(300000);
                            timeIntervalSeekbar.setProgress(30000);
                            timeIntervalSeekbar.setContentDescription("30 sec");
                            startVale.setText("30 sec");
                            startVale.setContentDescription(String.format("%s %s", getStringResource(R.string.ada_min_time), "30 sec"));
                        }
                    } else {
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                            timeIntervalSeekbar.setMin(60000);
                            timeIntervalSeekbar.setMax(300000);
                            timeIntervalSeekbar.setProgress(60000);
                            timeIntervalSeekbar.setContentDescription("1 min");
                            startVale.setText("1 min");
                            startVale.setContentDescription(String.format("%s %s", getStringResource(R.string.ada_min_time), "1 min"));
                        }
                        oneMile.setChecked(true);
                    }
                    break;

                case R.id.sort_group:
                    if (checkedId == R.id.by_time) {
                        byTime.setChecked(true);
                    } else if (checkedId == R.id.by_distance) {
                        byDistance.setChecked(true);
                    } else {
                        byLine.setChecked(true);
                    }
                    break;
            }

        }
    };

    @Override
    protected void beforeInit(Bundle savedInstanceState) {
        super.beforeInit(savedInstanceState);
    }

    @Override
    protected void afterInit(Bundle savedInstanceState) {
        // Order matters: loadConfiguration touches the widgets, so initViews must have bound them
        // first.
        super.afterInit(savedInstanceState);

        sessionManager = new SessionManager(this);

        initActionBar();
        initViews();
        loadConfiguration();
    }


    /**
     * Stored strings are parsed without a guard, so once the flag is set, a missing or non-numeric
     * radius, distance or time value throws here.
     */
    private void loadConfiguration() {
        boolean hasConfiguration = sessionManager.getBoolValue(configuration_pref);

        if (hasConfiguration) {
            double distance_miles = Double.parseDouble(sessionManager.getStringValue(distance_pref));
            double radius_miles = Double.parseDouble(sessionManager.getStringValue(radius_pref));
            long time = Long.parseLong(sessionManager.getStringValue(time_pref));
            String sort_by = sessionManager.getStringValue(sort_pref);

            sortGroup.clearCheck();

            if (sort_by.equals(SORT_BY_LINE)) {
                byLine.setChecked(true);
            } else if (sort_by.equals(SORT_BY_TIME)) {
                byTime.setChecked(true);
            } else {
                byDistance.setChecked(true);
            }

            radiusGroup.clearCheck();
            // Exact double comparison works because saveSettings writes the literal strings
            // "402.336" and "804.672", which parse to the same doubles; any other value, including
            // "1609.34", selects one mile.
            if (radius_miles == 402.336) {
                onefourthMile.setChecked(true);
            } else if (radius_miles == 804.672) {
                onetwothMile.setChecked(true);
            } else {
                oneMile.setChecked(true);
            }

            // Progress is restored after the radius buttons because checking a radius button
            // resets the progress to its minimum on API 26 and up.
            timeIntervalSeekbar.setProgress((int) time);
            timeIntervalSeekbar.setContentDescription(String.valueOf(time));

            // Both units truncate: 90000 ms gives 1 minute and 90 seconds, so the label reads "1
            // min". 30000 ms gives 0 minutes, so it reads "30 sec".
            long minutes = TimeUnit.MILLISECONDS.toMinutes(time);
            long seconds = TimeUnit.MILLISECONDS.toSeconds(time);

            if (minutes == 0) {
                selectedValue.setText(String.format("%s %s", (seconds), "sec"));
                selectedValue.setContentDescription(String.format("%s %s %s", getStringResource(R.string.ada_selected_value), (seconds), "sec"));
            } else {
                selectedValue.setText(String.format("%s %s", (minutes), "min"));
                selectedValue.setContentDescription(String.format("%s %s %s", getStringResource(R.string.ada_selected_value), (minutes), "min"));
            }
        }
        isConfigurationLoaded = true;
    }

    /**
     * Shows only the title and back button; the logo and the list/map tabs are hidden. The logo's
     * finish handler stays attached but cannot be tapped while the logo is hidden.
     */
    private void initActionBar() {
        actionTitle = findViewById(R.id.title_txt);
        actionTitle.setText(getResources().getString(R.string.settings));
        toolbar = findViewById(R.id.toolbar);
        backButton = findViewById(R.id.back_btn);
        backButton.setOnClickListener(this);

        ImageView imgLogo = findViewById(R.id.logo_img);
        imgLogo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        backButton.setVisibility(View.VISIBLE);
        listMapTabLayout = findViewById(R.id.list_map_tab_btn);
        ac_tab_container = findViewById(R.id.ac_tab_container);

        imgLogo.setVisibility(View.GONE);
        listMapTabLayout.setVisibility(View.GONE);
        ac_tab_container.setVisibility(View.GONE);
        setToolBar(toolbar);
    }

    private void initViews() {
        radiusGroup = findViewById(R.id.radius_group);
        sortGroup = findViewById(R.id.sort_group);
        byTime = findViewById(R.id.by_time);
        byDistance = findViewById(R.id.by_distance);
        byLine = findViewById(R.id.by_line);
        onefourthMile = findViewById(R.id.onefourthMile);
        onetwothMile = findViewById(R.id.onetwothMile);
        oneMile = findViewById(R.id.oneMile);
        selectedValue = findViewById(R.id.selecd_value);
        startVale = findViewById(R.id.start_vale);
        timeIntervalSeekbar = findViewById(R.id.time_interval_bar);
        resetReportsButton = findViewById(R.id.reset_reports);

        // Both groups share onCheckedChangeListener, which tells them apart by group id.
        radiusGroup.setOnCheckedChangeListener(onCheckedChangeListener);
        sortGroup.setOnCheckedChangeListener(onCheckedChangeListener);

        timeIntervalSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Integer division drops the sub-second part before the multiply, so progress
                // snaps down to a whole multiple of progressStep; 45750 ms becomes 45000 ms.
                int currentVal = Math.round(progress / progressStep) * progressStep;
                // The nested call receives a value that is already a whole multiple of
                // progressStep, so it computes the same value and the snapping settles after one
                // pass.
                seekBar.setProgress(currentVal);

                long minutes = TimeUnit.MILLISECONDS.toMinutes(currentVal);
                long seconds = TimeUnit.MILLISECONDS.toSeconds(currentVal);

                if (minutes == 0) {
                    selectedValue.setText(String.format("%s %s", (seconds), "sec"));
                    selectedValue.setContentDescription(String.format("%s %s %s", getStringResource(R.string.ada_selected_value), (seconds), "sec"));
                    timeIntervalSeekbar.setContentDescription(String.format("%s %s", (seconds), "sec"));
                } else {
                    // Under one hour, secToTime returns "00:MM:SS", and characters 4 to 8 keep
                    // "M:SS". For example, 90 s gives "00:01:30", then "1:30", then "1.30 min".
                    // The bar's 300000 ms maximum, "00:05:00", gives "5.00", so the dropped
                    // tens-of-minutes digit is always 0 in this range.
                    String minValue = secToTime((int) seconds).substring(4, 8).replace(":", ".");
                    selectedValue.setText(String.format("%s %s", (minValue), "min"));
                    selectedValue.setContentDescription(String.format("%s %s %s", getStringResource(R.string.ada_selected_value), (minValue), "min"));
                    timeIntervalSeekbar.setContentDescription(String.format("%s %s %s", getStringResource(R.string.ada_selected_value), (minValue), "min"));
                }

                // Logs every progress change at error level under the "#progress" tag.
                Log.e("#progress", "value: " + currentVal);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // On API 30 and up, the confirmation dialog opens at once. Below that, a tap first
        // requests storage read and write permission when AppConstant.checkPermissions reports
        // false, and the dialog opens only on a later tap once the check passes.
        resetReportsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ActivitySettings.this);
                    builder.setTitle(getString(R.string.rest_incidents));
                    builder.setMessage(getResources().getString(R.string.are_you_sure_remove_incidents));
                    builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    builder.setPositiveButton(getString(R.string.yes), (dialog, which) -> {
                        try {
                            // Both deletes run before anything is reset. Success is reported if
                            // either directory was deleted. Any exception is only printed, and the
                            // dialog is still dismissed.
                            boolean incidentsDeleted = deleteAllIncidents();
                            boolean favoritesDeleted = deleteAllFavorites();
                            // resetSettings only changes the widgets; the defaults reach
                            // SessionManager and Constants when onStop runs saveSettings.
                            resetSettings();
                            unregisterForAll();

                            if (incidentsDeleted || favoritesDeleted) {
                                Toast.makeText(ActivitySettings.this, getString(R.string.remove_incident_success_msg), Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(ActivitySettings.this, getString(R.string.remove_incident_fail_msg), Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        dialog.dismiss();
                    });

                    AlertDialog alertDialog = builder.create();
                    alertDialog.setCancelable(true);
                    alertDialog.show();
                } else {
                    if (!AppConstant.checkPermissions(ActivitySettings.this)) {
                        ActivityCompat.requestPermissions(ActivitySettings.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, AppConstant.REQUEST_CODE);
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(ActivitySettings.this);
                        builder.setTitle(getString(R.string.rest_incidents));
                        builder.setMessage(getResources().getString(R.string.are_you_sure_remove_incidents));
                        builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                        // Same confirm handler as the API 30 branch: both deletes, the widget
                        // reset and the unregister call, then a toast based on the two delete
                        // results.
                        builder.setPositiveButton(getString(R.string.yes), (dialog, which) -> {
                            try {
                                boolean incidentsDeleted = deleteAllIncidents();
                                boolean favoritesDeleted = deleteAllFavorites();
                                resetSettings();
                                unregisterForAll();

                                if (incidentsDeleted || favoritesDeleted) {
                                    Toast.makeText(ActivitySettings.this, getString(R.string.remove_incident_success_msg), Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(ActivitySettings.this, getString(R.string.remove_incident_fail_msg), Toast.LENGTH_SHORT).show();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            dialog.dismiss();
                        });

                        AlertDialog alertDialog = builder.create();
                        alertDialog.setCancelable(true);
                        alertDialog.show();
                    }
                }
            }
        });
    }

    /**
     * Splits a second count into days, hours, minutes and seconds. For example, 3725 gives
     * "01:02:05", 125 gives "00:02:05" and 90000 gives "1 days 01:00:00". The seek bar listener
     * relies on the "00:MM:SS" form for values under an hour.
     */
    String secToTime(int sec) {
        int seconds = sec % 60;
        sec /= 60;
        int minutes = sec % 60;
        sec /= 60;
        int hours = sec;

        String time = "";
        if (hours >= 24) {
            int days = hours / 24;
            hours = hours % 24;
            time = String.format("%d days %02d:%02d:%02d", days, hours, minutes, seconds);
        } else if (hours >= 1) {
            time = String.format("%02d:%02d:%02d", hours, minutes, seconds);
        } else {
            time = String.format("00:%02d:%02d", minutes, seconds);
        }

        return time;
    }

    @Override
    protected int getLayout() {
        // Layout that supplies every view id looked up in initActionBar and initViews.
        return R.layout.activity_settings;
    }

    @Override
    public void onValidPredictionReceived(Prediction prediction) {

    }

    @Override
    public void onErrorPredictionReceived(Prediction prediction) {

    }

    @Override
    public void onAllCallsFinished(Prediction prediction) {

    }

    @Override
    public void onVehicleStatusFinished() {

    }

    @Override
    public void onClick(View view) {
        // Only the back button is registered with this listener; it closes the screen, and onStop
        // then saves.
        switch (view.getId()) {
            case R.id.back_btn:
                finish();
                break;
        }
    }

    @Override
    protected void onStop() {
        // Saving happens on every stop, including backing out or leaving the app, so no explicit
        // save button is needed.
        Log.e(TAG, "onStop: setting close before");
        saveSettings();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void launchEvent() {
        // Implicit broadcast with action "settings", sent after the new values are in Constants
        // and SessionManager.
        Intent refreshSettingsIntent = new Intent("settings");

        sendBroadcast(refreshSettingsIntent);

    }

    /**
     * Each radius is stored as a meters and miles pair, and MAP_ZOOM is set to match; 402.336 m is
     * 0.25 × 1609.344. When no radius is checked (id -1), the default case stores one mile; an
     * unchecked sort group likewise stores SORT_BY_LINE.
     */
    private void saveSettings() {
        int radiusGroupID = radiusGroup.getCheckedRadioButtonId();
        switch (radiusGroupID) {
            case R.id.onefourthMile:
                Log.e(TAG, "onStop: onefourthMile");
                sessionManager.setStringValue(radius_pref, "402.336");
                sessionManager.setStringValue(distance_pref, "0.25");
                Constants.MAP_ZOOM = 15.5f;
                break;
            case R.id.onetwothMile:
                Log.e(TAG, "onStop: onetwothMile");
                sessionManager.setStringValue(radius_pref, "804.672");
                sessionManager.setStringValue(distance_pref, "0.5");
                Constants.MAP_ZOOM = 14.5f;
                break;
            default:
                Log.e(TAG, "onStop: oneMile");
                sessionManager.setStringValue(radius_pref, "1609.34");
                sessionManager.setStringValue(distance_pref, "1.0");
                Constants.MAP_ZOOM = 13.5f;
                break;
        }

        int sortGroupID = sortGroup.getCheckedRadioButtonId();
        switch (sortGroupID) {
            case R.id.by_time:
                Log.e(TAG, "onStop: by_time");
                sessionManager.setStringValue(sort_pref, SORT_BY_TIME);
                break;
            case R.id.by_distance:
                Log.e(TAG, "onStop: by_distance");
                sessionManager.setStringValue(sort_pref, SORT_BY_DISTANCE);
                break;
            default:
                Log.e(TAG, "onStop: by_line");
                sessionManager.setStringValue(sort_pref, SORT_BY_LINE);
                break;
        }

        // The interval is the seek bar progress in milliseconds. The Constants fields below are
        // read back from SessionManager, so they match exactly the strings just stored.
        sessionManager.setStringValue(time_pref, String.valueOf(timeIntervalSeekbar.getProgress()));
        Log.e(TAG, "onStop() time value: " + timeIntervalSeekbar.getProgress());


          /*Set Configuration here*/
        Constants.REFRESH_INTERVAL = Long.parseLong(sessionManager.getStringValue(time_pref));
        Constants.RADIUS_METERS = Double.parseDouble(sessionManager.getStringValue(radius_pref));
        Constants.DISTANCE_MILES = Double.parseDouble(sessionManager.getStringValue(distance_pref));
        Constants.PREDICTION_SORT = sessionManager.getStringValue(sort_pref);

        launchEvent();
    }


    /**
     * Looks up the "external_reports" directory through Common; when it does not exist, nothing is
     * deleted and false is returned.
     */
    private boolean deleteAllIncidents() {
        boolean returnValue = false;
        String destDir = Common.getExternalDirectoryWithAppName("external_reports");
        File dir = new File(destDir);
        // This returns true only when the reports, a file or a folder with its files, were deleted.
        if (dir.exists()) {
            returnValue = deleteDir(dir);
        }

        return returnValue;
    }

    /**
     * Clears the PredictionFavoriteManager instance whenever the favorites directory existed, even
     * if the delete returned false partway.
     */
    private boolean deleteAllFavorites() {
        boolean returnValue = false;
        String destDir = Common.getExternalDirectoryWithAppName("external_favorites");
        File dir = new File(destDir);
        if (dir.exists()) {
            returnValue = deleteDir(dir);
            PredictionFavoriteManager.getInstance().clearInstance();
        }

        return returnValue;
    }

    /**
     * Quarter mile, sort by line and a 30000 ms interval. Checking onefourthMile also runs the
     * radius listener, which on API 26 and up sets the same 30000 ms start.
     */
    private void resetSettings() {
        onefourthMile.setChecked(true);
        byLine.setChecked(true);
        timeIntervalSeekbar.setProgress(30000);
        timeIntervalSeekbar.setContentDescription("30 sec");
    }

    /**
     * Builds the unregister request from User's Android id and device token plus "android". A
     * failing put is swallowed, and the partly filled object is still sent.
     */
    private void unregisterForAll() {
        JSONObject params = new JSONObject();
        try {
            params.put("user_id", User.getInstance().getAndroidID());
            params.put("device_token", User.getInstance().getDeviceToken());
            params.put("device_type", "android");
        } catch (Exception e) {
        }
        unRegisterFavorite(params.toString());
    }

    /**
     * Recursively deletes the app cache directory; the delete result is ignored, and any exception
     * is only printed.
     */
    public static void deleteCache(Context context) {
        try {
            File dir = context.getCacheDir();
            deleteDir(dir);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Depth-first delete: children first, then the directory itself. It returns at the first child
     * that fails, leaving the rest in place. A null path, or one that is neither a file nor a
     * directory, returns false.
     */
    public static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
            return dir.delete();
        } else if (dir != null && dir.isFile()) {
            return dir.delete();
        } else {
            return false;
        }
    }


    /**
     * Throws a RuntimeException on every call.
     */
    private void testCrash() {
        throw new RuntimeException("Test Android settings Crash");
    }

    public float getConvertedValue(int intVal) {
        // Halves the input; for example, 7 becomes 3.5f.
        return intVal * 0.5F;
    }
}
