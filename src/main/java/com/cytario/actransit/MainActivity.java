/*
 * Hosts the navigation drawer and swaps the main container between the map, the saved-report list,
 * web pages and the More list. Saved reports are read from external storage in onCreate and kept
 * in the reports field. addMyReport and updateMyReport change that list and write it back to
 * storage, while getReports asks the transit API for each report's status. Fragments call back
 * through the two list-interaction interfaces. toggleNavBar switches the toolbar between drawer
 * mode and back-arrow mode for pushed screens.
 */
package com.cytario.actransit;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, MyReportFragment.OnListFragmentInteractionListener, MoreFragment.OnListFragmentInteractionListener {
    DrawerLayout drawer;
    ActionBarDrawerToggle toggle;
    NavigationView navigationView;
    /**
     * Id of the drawer item whose fragment is showing. onNavigationItemSelected compares against
     * it so that tapping the current item does not rebuild its fragment.
     */
    int selectedMenuItemId;
    /**
     * True while the back-arrow click listener is installed on the toggle, so locking the drawer a
     * second time does not register it again.
     */
    private boolean mToolBarNavigationListenerIsRegistered = false;

    /**
     * In-memory copy of the saved reports. MyReportFragment reads the saved file rather than this
     * list, so a change reaches it only after Common.serialize writes the list out.
     */
    private ArrayList<Report> reports;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setLogo(R.drawable.logo);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        drawer = findViewById(R.id.drawer_layout);

        toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // commitNow applies the map fragment synchronously, so the container has content at once.
        // The checked drawer item and selectedMenuItemId are set to match it.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, new MapFragment()).commitNow();
        selectedMenuItemId = R.id.nav_map;
        navigationView.setCheckedItem(R.id.nav_map);

        // A null result is treated as no saved reports. A non-empty list starts a status refresh
        // from the server.
        reports = (ArrayList<Report>) Common.deSerialize(Common.getExternalDirectoryWithAppName("external_reports"));
        if (reports == null) {
            reports = new ArrayList<>();
        } else if (reports.size() > 0) {
            // check status of reports
            getReports();
        }
    }

    /**
     * Passing true unlocks the drawer, restores the hamburger icon and removes the back-arrow
     * listener. Passing false locks the drawer closed and shows an up arrow whose taps go to
     * onBackPressed.
     */
    public void toggleNavBar(boolean isVisible) {
        if(isVisible){
            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            toggle.setDrawerIndicatorEnabled(true);
            toggle.setToolbarNavigationClickListener(null);
            mToolBarNavigationListenerIsRegistered = false;
        }else{
            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            toggle.setDrawerIndicatorEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            if (!mToolBarNavigationListenerIsRegistered) {
                // The toggle routes up-arrow taps here only while the drawer indicator is
                // disabled.
                toggle.setToolbarNavigationClickListener(v -> {
                    onBackPressed();
                });

                mToolBarNavigationListenerIsRegistered = true;
            }
        }
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // An open drawer is closed first. Otherwise the normal back action runs only when
        // Common.isViewStateEnabled is set, and the press is ignored when it is not.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else if(Common.isViewStateEnabled)
            super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The nav_view id falls through with no action. Any other item, such as the home arrow,
        // pops the fragment back stack, or calls onBackPressed when the stack is empty.
        if (item.getItemId() == R.id.nav_view) {
        } else {
            if (getSupportFragmentManager().getBackStackEntryCount() == 0)
                onBackPressed();
            else
                getSupportFragmentManager().popBackStack();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Sends one asynchronous GET per saved report. The replies arrive later in any order, and each
     * reply updates only the report it was sent for.
     */
    public void getReports() {
        AsyncHttpClient client = new AsyncHttpClient();
        for (int i = 0; i < reports.size(); i++) {
            Report report = reports.get(i);
            // The report id and the feedback id fill the two placeholders in the path. For
            // example, id "123" with feedback id 4 gives a path ending in LostFound/123/4.
            client.get("https://api.actransit.org/cusrel.api/api/" + "LostFound/ID/FEEDBACK"
                    .replace("ID", report.getId())
                    .replace("FEEDBACK", Integer.toString(report.getFeedbackId())), new JsonHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);

                    try {
                        String status = response.getString("status");
                        String resolution = response.getString("resolutionText");
                        // The position is looked up again by id because addMyReport re-sorts the
                        // list, so indices can shift while a request is pending. If no entry
                        // matches, the list is left as it is.
                        for (int j = 0; j < reports.size(); ++j) {
                            if (report.getId().equals(reports.get(j).getId())) {
                                report.setResolution(resolution);
                                report.setStatus(status);
                                reports.set(j, report);
                                break;
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Runs even when parsing fails, so every successful reply is logged.
                    Log.d("GetResponse", response.toString());
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    // On failure nothing is changed, and the report keeps the status it already
                    // had.
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                }
            });
        }
    }

    /**
     * Appends the report, re-sorts the whole list and saves it, so reports of the same type stay
     * next to each other in storage.
     */
    public void addMyReport(Report report) {
        reports.add(report);

        // Orders reports by type with plain String.compareTo. For example, "Report Incident" sorts
        // before "Report Item Lost" because 'n' comes before 't'.
        Comparator<Report> comparator = (o1, o2) -> {
            String lhs = o1.getType();
            String rhs = o2.getType();

            return lhs.compareTo(rhs);
        };

        Collections.sort(reports, comparator);
        Common.serialize(reports, Common.getExternalDirectoryWithAppName("external_reports"));
    }

    /**
     * Replaces the first entry with the same id as reportNew. The list is saved even when no id
     * matches and nothing was replaced.
     */
    public void updateMyReport(Report reportNew) {
        for(int i = 0; i < reports.size(); i++) {
            if (reportNew.getId().equals(reports.get(i).getId())) {
                reports.set(i, reportNew);
                break;
            }

        }

        Common.serialize(reports, Common.getExternalDirectoryWithAppName("external_reports"));
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Each branch rebuilds the container only when the tapped item differs from the one
        // already showing. The three web items differ only in the address passed to
        // WebViewFragment.
        int id = item.getItemId();
        if (id == R.id.nav_my_reports) {
            if (id != selectedMenuItemId) {
                getSupportFragmentManager().beginTransaction().replace(R.id.container, new MyReportFragment()).commitNow();
            }
        } else if (id == R.id.nav_map) {
            if (id != selectedMenuItemId) {
                getSupportFragmentManager().beginTransaction().replace(R.id.container, new MapFragment()).commitNow();
            }
        } else if (id == R.id.nav_where_bus) {
            if (id != selectedMenuItemId) {
                getSupportFragmentManager().beginTransaction().replace(R.id.container, WebViewFragment.newInstance(Constants.whereIsMyBusUrl)).commitNow();
            }
        } else if (id == R.id.nav_timetable) {
            if (id != selectedMenuItemId) {
                getSupportFragmentManager().beginTransaction().replace(R.id.container, WebViewFragment.newInstance(Constants.timeTableUrl)).commitNow();
            }
        } else if (id == R.id.nav_more) {
            if (id != selectedMenuItemId) {
                getSupportFragmentManager().beginTransaction().replace(R.id.container, new MoreFragment()).commitNow();
            }
        } else if (id == R.id.nav_trip_planner) {
            if (id != selectedMenuItemId) {
                getSupportFragmentManager().beginTransaction().replace(R.id.container, WebViewFragment.newInstance(Constants.tripPlannerUrl)).commitNow();
            }
        }

        // Recorded for every id, including ids that match no branch.
        selectedMenuItemId = id;

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);

        // Returning true marks the tapped item as selected in the drawer.
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first permission in the request is checked. A denial of it is passed to Common
        // for handling.
        if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED){
            Common.handlePermissionResultIfDenied(this, permissions[0]);
        }
    }

    @Override
    public void onListFragmentInteraction(String url) {
        // MoreFragment also sends its title "More" here; only a tapped row opens a page.
        if (url.equals("More")) return;
        // The position in more_list picks the page. The first nine entries map to their own
        // address constants in order, and any other text opens the history page.
        String[] str = getResources().getStringArray(R.array.more_list);
        if (url.equals(str[0])) {
            url = Constants.performanceMeasureUrl;
        } else if (url.equals(str[1])) {
            url = Constants.boardOfDirectorsUrl;
        } else if (url.equals(str[2])) {
            url = Constants.executiveTeamUrl;
        } else if (url.equals(str[3])) {
            url = Constants.governmentRelationUrl;
        } else if (url.equals(str[4])) {
            url = Constants.pressRoomUrl;
        } else if (url.equals(str[5])) {
            url = Constants.doingBusinessUrl;
        } else if (url.equals(str[6])) {
            url = Constants.factsFiguresUrl;
        } else if (url.equals(str[7])) {
            url = Constants.informationTechnologyUrl;
        } else if (url.equals(str[8])) {
            url = Constants.inCommunityUrl;
        } else {
            url = Constants.historyAcTransit;
        }

        // Adding to the back stack lets back or the up arrow return to the More list. The four
        // animations are the enter and exit pairs for the push and for the pop.
        getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right).addToBackStack(null).replace(R.id.container, WebViewFragment.newInstance(url)).commit();
    }

    @Override
    public void onListFragmentInteraction(Report report) {
        // A report whose type equals the first entry of type_list opens the incident form, and
        // every other type opens the lost-item form. Both are pushed onto the back stack.
        String val[] = getResources().getStringArray(R.array.type_list);

        String selectedFragment = report.getType();
        if(selectedFragment.equals(val[0])){
            getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right)
                    .addToBackStack(null)
                    .replace(R.id.container, ReportIncidentFragment.newInstance(report))
                    .commit();
        }else{
            getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right)
                    .addToBackStack(null)
                    .replace(R.id.container, ReportItemLostFragment.newInstance(report))
                    .commit();
        }
    }
    /**
     * Returns true only when the active network reports the VALIDATED capability. It returns false
     * when no capabilities come back or when any exception is thrown.
     */
    public static boolean isInternetConnectionAvailable(Context context) {
        boolean isConnected = false;

        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            Network nw = cm.getActiveNetwork();
            NetworkCapabilities actNw = cm.getNetworkCapabilities(nw);

            isConnected = actNw != null && actNw.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return isConnected;
    }
}
