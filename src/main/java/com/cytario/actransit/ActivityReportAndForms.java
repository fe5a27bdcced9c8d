/*
 * Hosts one of three screens chosen by the "type" intent extra: a lost-item form, an incident
 * form, or a list of the user's saved reports. Saved reports live in a serialized list in an
 * external app directory, and onCreate loads that list, drops pass-up entries unless the adapter
 * flag allows them, and sorts it. On the list screen, getReports then sends one status request per
 * report and counts the replies; each success updates the report and rewrites the file, and if the
 * final reply is a success the list fragment is rebuilt. The public methods addMyReport and
 * updateMyReport write the same list, while location and permission results are routed to
 * whichever fragment was created for the current type.
 */
package com.cytario.actransit;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.cytario.actransit.adapter.MyReportAdapterNew;
import com.cytario.actransit.utils.GPSTracker;
import com.cytario.actransit.utils.MyLog;
import com.cytario.actransit.utils.SessionManager;
import com.cytario.actransit.ws.ReportPassedByFragment;
import com.google.android.gms.location.LocationServices;
import com.google.android.material.tabs.TabLayout;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityReportAndForms extends BaseActivityForFormsAndReports implements View.OnClickListener, MyReportFragment.OnListFragmentInteractionListener {
    private static final String TAG = "ActivityReportAndForms";
    private FragmentManager fm;
    private ReportIncidentFragment reportIncidentFragment;
    private ReportItemLostFragment reportItemLostFragment;
    private ReportPassedByFragment reportPassedByFragment;
    private MyReportFragment myReportFragment;
    /**
     * Read from the intent in onCreate and compared against menuStrings entries 0, 1 and 2 to
     * choose the fragment, the dialog and whether statuses are fetched.
     */
    private String type = "";
    private Toolbar toolbar;
    /**
     * Loaded from R.array.more_list; entry 0 selects the lost-item form, entry 1 the incident
     * form, and any other value the report list.
     */
    String[] menuStrings;
    private TextView actionTitle;
    private LinearLayout refresh_container, ac_tab_container;
    private ImageView backButton;
    private TabLayout listMapTabLayout;
    SessionManager sessionManager;
    /**
     * Session key whose boolean is set to true once the permission dialog has been shown, so the
     * dialog appears only on the first form opening.
     */
    String firstTimeKey = "isFirstTimeFormOpen";
    public GPSTracker gpsTracker;
    /**
     * Shared by the camera and storage checks and by the dialog's camera request; its permission
     * result is only logged.
     */
    public static int REQUEST_CODE = 20;
    private CardView progressBar;
    /**
     * In-memory copy of the serialized report list; getReports, addMyReport and updateMyReport all
     * change it and write it back to the same external path.
     */
    private ArrayList<Report> reports;
    /**
     * First report after sorting, or null when no reports were saved.
     */
    public Report commonDataFor;

    /**
     * Used for the storage check on the list screen; a grant under this code reloads the list
     * fragment.
     */
    public int REQUEST_CODE_MY_INCIDENT = 910;

    /**
     * Creates the tracker lazily, so repeated calls reuse the first instance.
     */
    public void initializeGps() {
        if (gpsTracker == null) gpsTracker = new GPSTracker(this);
    }

    /**
     * Stores each value under its own session key; note that the feedback argument is saved under
     * KEY_TYPE.
     */
    public void saveFormCommonFieldsInShareprefs(String firstname, String lastname, String mobile, String email, String feedback) {
        sessionManager.setStringValue(AppConstant.KEY_FIRST_NAME, firstname);
        sessionManager.setStringValue(AppConstant.KEY_LAST_NAME, lastname);
        sessionManager.setStringValue(AppConstant.KEY_MOBILE, mobile);
        sessionManager.setStringValue(AppConstant.KEY_EMAIL, email);
        sessionManager.setStringValue(AppConstant.KEY_TYPE, feedback);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // type must be set before defaultInitViews, which picks the fragment and title from it.
        type = getIntent().getStringExtra("type");
        setContentView(R.layout.activity_report_forms);
        sessionManager = new SessionManager(this);
        boolean isFirstTime;
        isFirstTime = sessionManager.getBoolValue(firstTimeKey);
        menuStrings = getResources().getStringArray(R.array.more_list);

        // The dialog appears only while the first-time flag is still false and the screen is one
        // of the two forms; opening the list screen leaves the flag untouched.
        if (!isFirstTime) {
            if (type.equals(menuStrings[0]) || type.equals(menuStrings[1])) {
                showDialogeForPermissionCheck(type, this);
            }
        }

        defaultInitViews();

        // Nine seconds after creation the list is sorted again in place and its timestamps are
        // logged before and after, by which time status replies may have changed it.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                sortDates();
            }
        }, 9000);

    }

    /**
     * Both checks always run, because each result is stored before the && is evaluated; the method
     * returns true only when camera and storage both pass.
     */
    public boolean checkPermissions() {
        boolean cameraPermission;
        boolean storagePermission;
        cameraPermission = Common.checkPermissionOnly(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CODE);
        storagePermission = Common.checkPermissionOnly(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE);
        return cameraPermission && storagePermission;
    }

    private void defaultInitViews() {
        progressBar = findViewById(R.id.progress_circular);
        // The result may be null when nothing has been saved yet; the null case is handled below.
        reports = (ArrayList<Report>) Common.deSerialize(Common.getExternalDirectoryWithAppName("external_reports"));
        // While showPassup is false, entries whose type equals the third value of type_list_value
        // are removed from the loaded list.
        if (!MyReportAdapterNew.showPassup) {
            if (reports != null) {
                String passupString = getResources().getStringArray(R.array.type_list_value)[2];
                for (int i = 0; i < reports.size(); i++) {
                    if (reports.get(i).getType().equals(passupString)) {
                        reports.remove(i);
                        // stay on this index, the next report has moved into it
                        i--;
                    }
                }
            }
        }
        // An absent file yields an empty list, and statuses are fetched only when the list is
        // non-empty and the screen is the third menu entry.
        if (reports == null) reports = new ArrayList<>();
        else if (reports.size() > 0) {
            AppConstant.sortReports(reports, false);
            commonDataFor = reports.get(0);
            if (type.equals(menuStrings[2])) getReports();
        }

        Window window = getWindow();

        // clear FLAG_TRANSLUCENT_STATUS flag:
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // Lets the window draw its own status bar background so the colour set next takes effect.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));

        actionTitle = findViewById(R.id.title_txt);
        refresh_container = findViewById(R.id.refresh_container);
        // The refresh button stays hidden unless the list screen is chosen below.
        refresh_container.setVisibility(View.GONE);
        refresh_container.setOnClickListener(this);

        actionTitle.setText(type);

        toolbar = findViewById(R.id.toolbar);
        backButton = findViewById(R.id.back_btn);
        backButton.setOnClickListener(this);
        backButton.setVisibility(View.VISIBLE);

        listMapTabLayout = findViewById(R.id.list_map_tab_btn);
        ac_tab_container = findViewById(R.id.ac_tab_container);

        listMapTabLayout.setVisibility(View.GONE);
        ac_tab_container.setVisibility(View.GONE);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
        }
        // The first two menu entries open a form; any other type falls through to the report list
        // with a refresh button and a storage check.
        if (type.equals(menuStrings[0])) {
            reportItemLostFragment = new ReportItemLostFragment();
            replaceFragment(reportItemLostFragment, false);
        } else if (type.equals(menuStrings[1])) {
            reportIncidentFragment = new ReportIncidentFragment();
            replaceFragment(reportIncidentFragment, false);
        } else {
            refresh_container.setVisibility(View.VISIBLE);
            myReportFragment = new MyReportFragment();
            replaceFragment(myReportFragment, false);
            // The returned value is ignored here; if the user grants access later, the
            // REQUEST_CODE_MY_INCIDENT branch reloads the list.
            checkStorageOnlyPermissions();
        }
    }

    public boolean checkStorageOnlyPermissions() {
        return Common.checkPermissionOnly(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_MY_INCIDENT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled pickers and results without data are ignored; otherwise the Address under
        // "location" goes to the form whose request code matches.
        if (resultCode == RESULT_OK && data != null) {
            Address address = (Address) data.getSerializableExtra("location");
            if (requestCode == ReportItemLostFragment.REQUEST_CODE_LOSTANDFOUND) {
                if (address != null)
                    reportItemLostFragment.updateLocation(address);
            } else if (requestCode == ReportIncidentFragment.REQUEST_CODE_FEEDBACK) {
                if (address != null)
                    reportIncidentFragment.updateLocation(address);
            }
        }
    }

    public void replaceFragment(Fragment fragment, boolean addToBackstack) {
        // The visibility flag is reset whenever a fragment is given, before the swap takes place.
        if (fragment != null) Constants.isVisibleToUser = false;
        fm = this.getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        fragmentTransaction.replace(R.id.frame_layout, fragment);
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        // The back-stack entry is named after the fragment's simple class name and is added only
        // on request.
        if (addToBackstack)
            fragmentTransaction.addToBackStack(fragment.getClass().getSimpleName());
        fragmentTransaction.commit();
    }

    public void getReports() {
        // number of status requests still pending
        final int[] counter = {reports.size()};
        // With an empty list no spinner is shown and no requests are sent.
        if (counter[0] > 0) showProgressBar();
        AsyncHttpClient client = new AsyncHttpClient();
        for (int i = 0; i < reports.size(); i++) {
            final Report report = reports.get(i);
            String url;
            // Reports whose type equals the first type_list entry use the Incident path and all
            // others use LostFound; the ID and FEEDBACK placeholders become the report id and
            // guid, so id 469263 gives a path ending in Incident/469263/ followed by the guid.
            if (report.getType().equals(getResources().getStringArray(R.array.type_list)[0])) {
                url = "https://api.actransit.org/cusrel.api/api/" + "Incident/ID/FEEDBACK";
                url = url.replace("ID", report.getId());
                url = url.replace("FEEDBACK", report.getGuid());
            } else {
                url = "https://api.actransit.org/cusrel.api/api/" + "LostFound/ID/FEEDBACK";
                url = url.replace("ID", report.getId());
                url = url.replace("FEEDBACK", report.getGuid());
            }
            Log.e(TAG, "getReports: " + url);
            client.get(url, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, final JSONObject response) {
                    super.onSuccess(statusCode, headers, response);
                    try {
                        // A missing field throws JSONException, which is caught, so the report
                        // stays unchanged while the countdown and the file rewrite still happen.
                        String status = response.getString("status");
                        String resolutionText = response.getString("resolutionText");
                        String comments = response.getString("comments");

                        for (int i = 0; i < reports.size(); i++) {
                            // Matches by id and writes the captured report object back into the
                            // slot it was found in.
                            if (report.getId().equals(reports.get(i).getId())) {
                                report.setResolution(resolutionText);
                                report.setStatus(status);
                                report.setComments(comments);
                                reports.set(i, report);
                                break;
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Each success schedules a rewrite of the whole list 200 ms later, so several
                    // replies can trigger several writes.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            String path = Common.getExternalDirectoryWithAppName("external_reports");
                            Common.serialize(reports, path);
                        }
                    }, 200);
                    Log.d("GetResponse", response.toString());
                    counter[0]--;
                    // When the last pending reply is a success, a fresh list fragment replaces the
                    // old one, and a second later it reloads its data and the spinner is hidden.
                    if (counter[0] == 0) {
                        if (myReportFragment != null)
                            Log.e("myReportFragment", "counter = 0, myReportFragment not null");
                        Log.e("myReportFragment", "counter = 0");
                        myReportFragment = null;
                        myReportFragment = new MyReportFragment();
                        replaceFragment(myReportFragment, false);
                        try {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    myReportFragment.reloadReport();
                                    hideProgressBar();
                                }
                            }, 1000);
                        } catch (Exception e) {

                        }
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    try {
                        MyLog.e("statusCode", String.valueOf(statusCode));
                        MyLog.e("throwable", String.valueOf(throwable.getMessage()));
                        MyLog.e("errorResponse", String.valueOf(errorResponse));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Failures also count down; if the final reply is a failure, only the spinner
                    // is hidden and the list fragment is not rebuilt.
                    counter[0]--;
                    if (counter[0] == 0) {
                        if (myReportFragment != null)
                            Log.e("myReportFragment", " onFailure counter = 0, myReportFragment not null");
                        Log.e("myReportFragment", "onFailure counter = 0");
                        hideProgressBar();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                    // Forwards to the JSONObject overload with a null body, so every failure kind
                    // is counted exactly once.
                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                }
            });
        }

    }

    /**
     * The in-memory list is replaced by the saved copy only when that copy is non-empty; a null or
     * empty file leaves memory as it is.
     */
    private void addOldReportsIfExisit(String path) {
        ArrayList<Report> savedReports = (ArrayList<Report>) Common.deSerialize(path);
        if (savedReports != null) {
            if (savedReports.size() > 0) {
                reports.clear();
                reports.addAll(savedReports);
            }
            Log.e("#reports", "old data size: " + savedReports.size());
        }
    }

    public void addMyReport(final Report report) {
        // After 500 ms the list is reloaded from disk, the new report is appended without any
        // duplicate check, and the result is written back.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                String path = Common.getExternalDirectoryWithAppName("external_reports");
                addOldReportsIfExisit(path);
                reports.add(report);
                // Orders by type string rather than by date; Collections.sort is stable, so
                // reports of the same type keep their insertion order.
                Comparator<Report> comparator = (d1, d2) -> d1.getType().compareTo(d2.getType());
                Collections.sort(reports, comparator);
                Common.serialize(reports, path);
            }
        }, 500);
    }

    public void updateMyReport(final Report report) {
        // Replaces only the first report with the same id; when nothing matches, the list is still
        // written to disk unchanged, and this happens at once, unlike in addMyReport.
        for (int i = 0; i < reports.size(); i++) {
            if (report.getId().equals(reports.get(i).getId())) {
                reports.set(i, report);
                break;
            }
        }
        String path = Common.getExternalDirectoryWithAppName("external_reports");
        Common.serialize(reports, path);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.back_btn) {
            finish();
        } else if (id == R.id.refresh_container) {
            // Refresh sends a new status request for every report currently in memory.
            getReports();
        }
    }

    @Override
    public void onListFragmentInteraction(Report item) {
    }

    public void showDialogeForPermissionCheck(String menuItem, Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // A title and message are set only for the two form types; any other value gives a dialog
        // with buttons alone.
        if (menuItem.equals(menuStrings[0])) {
            builder.setTitle(menuStrings[0]);
            builder.setMessage(getResources().getString(R.string.permission_message));
        } else if (menuItem.equals(menuStrings[1])) {
            builder.setTitle(menuStrings[1]);
            builder.setMessage(getResources().getString(R.string.permission_message));
        }
        builder.setPositiveButton(getResources().getString(R.string.yes), dialogClickListener)
                .setNegativeButton(getResources().getString(R.string.no), dialogClickListener).show();
        // The flag is set as soon as the dialog is shown, whatever the user answers.
        sessionManager.setBooleanValue(firstTimeKey, true);
    }

    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:

                    // Yes requests only the camera permission, and only when
                    // Common.checkPermission returns false; No does nothing.
                    if (!Common.checkPermission(ActivityReportAndForms.this, new String[]{Manifest.permission.CAMERA}, REQUEST_CODE)) {
                        ActivityCompat.requestPermissions(ActivityReportAndForms.this, new String[]{Manifest.permission.CAMERA}, REQUEST_CODE);
                    }
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    //No button clicked
                    break;
            }
        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CODE) {
            // Only the first grant result is examined, and for this code the outcome is merely
            // logged.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                MyLog.e("PermissionsResult", ": PERMISSION_GRANTED IF");
            } else {
                MyLog.e("PermissionsResult", "PermissionsResult: PERMISSION_GRANTED ELSE");
            }
        } else if (requestCode == ReportIncidentFragment.FEEDBACK_REQUEST_CODE) {
            MyLog.e("FEEDBACK_REQUEST_CODE", "PermissionsResult:");
        } else if (requestCode == ReportItemLostFragment.LOST_REQUEST_CODE) {
            MyLog.e("LOST_REQUEST_CODE", "PermissionsResult:");
        } else if (requestCode == 789) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                LocationServices.getFusedLocationProviderClient(this);

                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                    return;
                }
                initializeGps();
                // A location is passed only when the tracker reports that one can be obtained.
                if (gpsTracker.canGetLocation())
                    reportPassedByFragment.updateFragment(true, gpsTracker.getLocation());
            } else {
                // permission denied: fall back to a fixed default location
                Location location = new Location("gps");
                location.setLatitude(37.769586);
                location.setLongitude(-122.245098);
                reportPassedByFragment.updateFragment(true, location);
            }
        } else if (requestCode == REQUEST_CODE_MY_INCIDENT) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                // A storage grant reloads the list, provided the list fragment exists.
                if (myReportFragment != null)
                    myReportFragment.reloadReport();
            }
        }
    }

    private void showProgressBar() {
        // NOT_TOUCHABLE blocks every touch on the window while the spinner is visible;
        // hideProgressBar must clear the flag again or the screen stays unresponsive.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        progressBar.setVisibility(View.VISIBLE);
    }

    private void hideProgressBar() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Builds two fixed sample reports, one for each of the first two type_list entries: the
     * incident one carries an employee and no lost item, and the lost-item one the reverse.
     */
    public ArrayList<Report> showDummyReports() {
        ArrayList<Report> dummyReports = new ArrayList<>();
        Employee employee = new Employee("employeeBadge", "employeeDescription");
        Report report = new Report("469263", "test name", "test Last Name", "Name@email.com", "1231231222",
                "20/4/2020", "12:44 AM", "vehicle",
                "route", "location", "resolutionText", null, employee,
                getResources().getStringArray(R.array.type_list)[0], "status", "destination",
                "comments", null, 908);
        report.setGuid("4f9c0a23-19b6-4592-ada5-894f8448d03f");
        dummyReports.add(report);

        LostItem lostItem = new LostItem("category", "type", "description");
        report = new Report("469266", "test name", "test Last Name", "Name@email.com", "1231231222",
                "20/4/2020", "12:44 AM", "vehicle",
                "route", "location", "resolutionText", lostItem, null,
                getResources().getStringArray(R.array.type_list)[1], "status", "destination",
                "comments", null, 908);
        report.setGuid("3b4fd232-cfed-418d-b7a8-1a41d69ccdf5");
        dummyReports.add(report);
        return dummyReports;
    }

    /**
     * Re-sorts the list in place with the same call used at load time and logs each type and
     * timestamp before and after the sort.
     */
    private void sortDates() {
        Log.e("sortDates", "----sortDates: Before\n");
        for (int i = 0; i < reports.size(); i++) {
            String timestamp = reports.get(i).getTimeStamp();
            Log.e("sortDates", "### sortDates: Before-- " + reports.get(i).getType() + " :-> " + timestamp);
        }
        Log.e("sortDates", "\n----sortDates: After\n");
        AppConstant.sortReports(reports, false);
        for (int i = 0; i < reports.size(); i++) {
            String timestamp = reports.get(i).getTimeStamp();
            Log.e("sortDates", "### sortDates: After-- " + reports.get(i).getType() + " :-> " + timestamp);
        }
    }

    private void getFileProvider(File file) {
        FileProvider.getUriForFile(this, "org.actransit.actransitapp." + this.getLocalClassName() + ".provider", file);
    }
}
