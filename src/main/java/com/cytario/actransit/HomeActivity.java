/*
 * Hosts the main screen: three bottom tabs (My Bus, Favorite, More) that swap fragments in one
 * frame layout, and a List/Map sub-tab bar that is shown only under My Bus. A tab selection goes
 * through setCurrentTabFragment to replaceFragment; screens opened from a list tag are pushed on
 * the back stack and reveal the back button. The activity exposes itself, the progress bar and the
 * favourite predictions through static fields so other classes can reach them. It also owns the
 * user's reports: they are loaded from an external file on create, refreshed one by one from a web
 * service, and written back whenever a report is added or updated.
 */
package com.cytario.actransit;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.cytario.actransit.listeners.IListMapTabListener;
import com.cytario.actransit.model.Prediction;
import com.google.android.material.tabs.TabLayout;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Home activity contains list of tabs.
 * This activity load main tabs and contains two sub tabs as List and Map
 */
public class HomeActivity extends AppCompatActivity implements FavouriteFragment.OnListFragmentInteractionListener,
        MoreFragment.OnListFragmentInteractionListener, MapFragment.OnListFragmentInteractionListener, ExploreFragment.OnListFragmentInteractionListener
        , MyReportFragment.OnListFragmentInteractionListener {
    /**
     * tabLayout is the bottom tab bar; listMapTabLayout is the List/Map switch, whose container is
     * visible only while tab 0 is active.
     */
    private TabLayout tabLayout, listMapTabLayout;
    private Toolbar toolbar;
    private TextView actionTitle;
    public MapFragment mapFragment;
    private FavouriteFragment favouriteFragment;
    private MoreFragment moreFragment;
    private MyReportFragment myReportFragment;
    /**
     * Static so other classes can read favourites without a reference to the activity; onCreate
     * leaves it non-null.
     */
    public static List<Prediction> favPredictions;
    private ReportItemLostFragment reportItemLostFragment;
    private ReportIncidentFragment reportIncidentFragment;
    private ImageView backButton;
    /**
     * Assigned only in replaceFragment; the back button reads it, so it needs a fragment to have
     * been placed first.
     */
    private FragmentManager fm;
    private LinearLayout acTabContainer;
    /**
     * Static so that showLoader can reach it without an instance; assigned in initViews.
     */
    public static ProgressBar progress_circular;
    /**
     * Receives List/Map position changes; setListMapTabListener ignores null, so a listener stays
     * until another replaces it.
     */
    public IListMapTabListener iListMapTabListener;
    /**
     * Set at the start of onCreate; getInstance returns null before the first onCreate runs.
     */
    public static HomeActivity instance;
    public static boolean fromFavToMybus;
    /**
     * Mirrors the external reports file; addMyReport keeps it sorted by type.
     */
    private ArrayList<Report> reports;

    /**
     * Only shows the bar; progress_circular is null until initViews has run.
     */
    public static void showLoader() {
        progress_circular.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        // Must come before the window setup below, which reads the activity through getInstance.
        instance = this;

        mapFragment = new MapFragment();
        favouriteFragment = new FavouriteFragment();
        moreFragment = new MoreFragment();

        // Clearing the translucent flag and enabling system bar backgrounds is needed for
        // setStatusBarColor to take effect.
        Window window = HomeActivity.getInstance().getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ContextCompat.getColor(HomeActivity.getInstance(), R.color.colorPrimaryDark));

        // Order matters: initViews finds the views the later steps use, and the tab listener is
        // bound before tabs are added, so adding the first tab as selected fires it and loads the
        // map fragment.
        initViews();
        bindWidgetsWithAnEvent();

        setupTabLayout();

        setActionBarTabs();

        // Get saved report object
        reports = (ArrayList<Report>) Common.deSerialize(Common.getExternalDirectoryWithAppName("external_reports"));
        // deSerialize can yield null; an empty list is substituted so addMyReport() and
        // updateMyReport() can always append and iterate. The server refresh runs only when saved
        // reports exist.
        if(null == reports) {
            reports = new ArrayList<>();
        }
        else if (reports.size() > 0){

            // Refresh status and resolution of saved reports from the server
            getReports();

        }

        // An empty list is passed as the default value; the null check below still guards the
        // result.
        favPredictions = (ArrayList<Prediction>) Common.deserializeObject(this, getString(R.string.fav_prediction_key), new ArrayList<Prediction>());

        if (favPredictions == null) {
            favPredictions = new ArrayList<>();
            Log.e("favPredictions", "size is  : " + favPredictions.size());
        }
        else
            Log.e("favPredictions", "size is  : " + favPredictions.size());

    }

    /**
     * Only the first permission's result is checked; a denial goes to Common, and the result is
     * then always passed on to mapFragment.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (grantResults.length > 0 && permissions.length > 0
                && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            Common.handlePermissionResultIfDenied(this, permissions[0]);
        }

        if (mapFragment != null)
            mapFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Handles a location picked on another screen, and only when the result is RESULT_OK with
     * data: the lost-and-found and feedback codes update those fragments, and any other code goes
     * to mapFragment.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            if (data != null) {
                final Address location = (Address) data.getSerializableExtra("location");
                if (requestCode == ReportItemLostFragment.REQUEST_CODE_LOSTANDFOUND) {
                    // The report fragments are updated only when a location came back in the
                    // extras.
                    if (location != null)
                        reportItemLostFragment.updateLocation(location);
                } else if (requestCode == ReportIncidentFragment.REQUEST_CODE_FEEDBACK) {
                    if (location != null)
                        reportIncidentFragment.updateLocation(location);
                } else {
                    if (mapFragment != null) mapFragment.onActivityResult(requestCode, resultCode, data);
                }
            }
        }
    }

    private void initViews() {
        this.tabLayout = findViewById(R.id.tab_layout);
        this.toolbar = findViewById(R.id.toolbar);
        this.actionTitle = findViewById(R.id.title_txt);
        this.backButton = findViewById(R.id.back_btn);
        this.progress_circular = findViewById(R.id.progress_circular);
        this.actionTitle.setText(getStringResource(R.string.where_is_my_bus));
        this.listMapTabLayout = findViewById(R.id.list_map_tab_btn);
        this.acTabContainer = findViewById(R.id.ac_tab_container);
        setSupportActionBar(this.toolbar);

        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null) {
            actionbar.setDisplayShowTitleEnabled(false);
            actionbar.setDisplayShowHomeEnabled(false);
        }
        // Pops the top back-stack entry, restoring the fragment it replaced, then hides itself.
        backButton.setOnClickListener(v -> {
            // Do handle click
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                fm.popBackStackImmediate();
                backButton.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Maps a menu label to an action. The title is set to the tag even for entries that open
     * another activity or a browser. Lost and Found, Feedback and My Incidents are pushed on the
     * back stack and show the back button. An unknown tag only changes the title.
     */
    @Override
    public void onListFragmentInteraction(String tag) {
        actionTitle.setText(tag);
        switch (tag) {
            case "Lost and Found":
                replaceFragment(reportItemLostFragment, true);
                if (backButton.getVisibility() == View.GONE) backButton.setVisibility(View.VISIBLE);
                break;
            case "Feedback":
                replaceFragment(reportIncidentFragment, true);
                if (backButton.getVisibility() == View.GONE) backButton.setVisibility(View.VISIBLE);
                break;
            case "Tutorial":
                Intent intent = new Intent(this, TutorialActivity.class);
                // Passes flag 1, where LanguageDemo passes 0 for the same activity.
                intent.putExtra("flag", 1);
                startActivity(intent);
                break;
            case "Survey":
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.surveymonkey.com/r/5GMBJ7L"));
                // Starts the browser only if some app resolves ACTION_VIEW, which avoids
                // ActivityNotFoundException when none is installed.
                if (browserIntent.resolveActivity(getPackageManager()) != null)
                    startActivity(browserIntent);

                break;
            case "AC Transit.org":
                Intent browserIntent1 = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.actransit.org/"));
                if (browserIntent1.resolveActivity(getPackageManager()) != null)
                    startActivity(browserIntent1);
                break;
            case "My Incidents":
                replaceFragment(myReportFragment, true);
                if (backButton.getVisibility() == View.GONE) backButton.setVisibility(View.VISIBLE);

                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Each branch hands off to the default handling, which pops the top back-stack entry if
        // there is one and otherwise finishes.
        if (fm.getFragments().get(0) instanceof MapFragment) {
            super.onBackPressed();
        } else if (getFragmentManager().getBackStackEntryCount() == 1) {
            super.onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * This method is defined to bind listener with tab selection events
     */
    private void bindWidgetsWithAnEvent() {
        // Only a new selection swaps the content; reselecting the current tab does nothing.
        this.tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                setCurrentTabFragment(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }

        });
    }

    private void setupTabLayout() {
        // The report fragments are created once here and reused each time
        // onListFragmentInteraction opens them.
        myReportFragment = new MyReportFragment();
        reportItemLostFragment = new ReportItemLostFragment();
        reportIncidentFragment = new ReportIncidentFragment();

        // Passing true selects My Bus; because the listener is already bound, this loads
        // mapFragment.
        this.tabLayout.addTab(this.tabLayout.newTab().setText("My Bus").setIcon(R.drawable.ic_where_smybus), true);
        this.tabLayout.addTab(this.tabLayout.newTab().setText("Favorite").setIcon(R.drawable.ic_favorites));
        this.tabLayout.addTab(this.tabLayout.newTab().setText("More").setIcon(R.drawable.ic_more));
        // Called after the tabs are added because it walks their existing views.
        changeTabsFont(tabLayout, R.font.museo_sans_700);

    }


    private void setActionBarTabs() {
        listMapTabLayout.setVisibility(View.VISIBLE);
        TabLayout.Tab list = listMapTabLayout.newTab();
        list.setText("List");
        TabLayout.Tab map = listMapTabLayout.newTab();
        map.setText("Map");

        listMapTabLayout.addTab(list);
        listMapTabLayout.addTab(map);
        changeTabsFont(listMapTabLayout, R.font.museo_sans_500);
        // Map (index 1) is selected before the listener is attached, so this initial selection
        // notifies no one.
        listMapTabLayout.getTabAt(1).select();

        listMapTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Position 0 is List and 1 is Map.
                if (iListMapTabListener != null) iListMapTabListener.onListMapTabListener(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    /**
     * Replace the fragment shown in the frame layout
     */
    public void replaceFragment(Fragment fragment, boolean isAddToBackStack) {
        // Constants.isVisibleToUser is cleared before every swap that has a fragment.
        if (fragment != null) Constants.isVisibleToUser = false;
        // Refreshes fm, which the back button reads.
        fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // The first pair animates the push, and the second pair plays when the entry is popped.
        ft.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right);
        ft.replace(R.id.frame_layout, fragment);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

        if (isAddToBackStack) {
            // The entry is named after the fragment's simple class name.
            ft.addToBackStack(fragment.getClass().getSimpleName());
        }
        // commit is asynchronous: the new fragment appears after the current main-thread work
        // finishes.
        ft.commit();
    }

    /**
     * Set the current tab selected state
     *
     * @param tabPosition stores the selected tab current position
     */
    private void setCurrentTabFragment(int tabPosition) {
        // Tab content is never stacked, so the back button is hidden on every tab switch.
        if (backButton.getVisibility() == View.VISIBLE) {
            backButton.setVisibility(View.GONE);
        }
        switch (tabPosition) {
            case 0:
                // No tab goes on the back stack, so Back on a tab leaves the screen; only the
                // screens opened from More add an entry.
                replaceFragment(mapFragment, false);
                acTabContainer.setVisibility(View.VISIBLE);
                listMapTabLayout.setSelected(true);
                // Re-sends the current List/Map position, so the listener shows the matching view
                // when My Bus is reopened. Positions other than 0 to 2 change nothing.
                if (iListMapTabListener != null) iListMapTabListener.onListMapTabListener(listMapTabLayout.getSelectedTabPosition());
                break;
            case 1:
                replaceFragment(favouriteFragment, false);
                acTabContainer.setVisibility(View.GONE);
                break;
            case 2:
                replaceFragment(moreFragment, false);
                acTabContainer.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Getter method
     *
     * @return retrun HomeActivity instance
     */
    public static HomeActivity getInstance() {
        return instance;
    }

    /**
     * Common getter method for string values
     *
     * @param stringResourceId takes the string resource id
     * @return return string
     */
    private String getStringResource(int stringResourceId) {
        return getString(stringResourceId);
    }

    /**
     * Get json response of reports and update to report object
     */
    public void getReports() {
        AsyncHttpClient client = new AsyncHttpClient();


        for (int i = 0; i < reports.size(); i++) {
            Report report = reports.get(i);
            // The placeholders are replaced in order, ID first and then FEEDBACK; for example, id
            // 42 and guid abc give a path ending in Incident/42/abc.
            client.get("https://api.actransit.org/cusrel.api/api/Incident/ID/FEEDBACK".replace("ID", report.getId()).replace("FEEDBACK", report.getGuid()), new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);
                    try {
                        // getString throws JSONException when a key is missing, so then neither
                        // field is applied.
                        String status = response.getString("status");
                        String resolutionText = response.getString("resolutionText");

                        // The search is by id rather than by i, so the right slot is found even if
                        // addMyReport re-sorted the list before the response arrived.
                        for (int j = 0; j < reports.size(); j++) {
                            if (report.getId().equals(reports.get(j).getId())) {
                                report.setResolution(resolutionText);
                                report.setStatus(status);
                                reports.set(j, report);
                                break;
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    Log.d("GetResponse", response.toString());

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                }
            });
        }

    }

    /**
     * Setter method for listMapTabListener
     *
     * @param listener store the interface object
     */
    public void setListMapTabListener(IListMapTabListener listener) {
        if (listener != null) {
            this.iListMapTabListener = listener;
        }
    }

    /**
     * Walks the TabLayout's first child, the strip holding the tab views, and sets the font on
     * each TextView inside each tab. Tabs added after this call keep the default font.
     */
    public void changeTabsFont(TabLayout tabLayout, int fontId) {
        ViewGroup vg = (ViewGroup) tabLayout.getChildAt(0);
        int tabsCount = vg.getChildCount();
        for (int j = 0; j < tabsCount; j++) {
            ViewGroup vgTab = (ViewGroup) vg.getChildAt(j);
            int tabChildsCount = vgTab.getChildCount();
            for (int i = 0; i < tabChildsCount; i++) {
                View tabViewChild = vgTab.getChildAt(i);
                if (tabViewChild instanceof TextView) {
                    Typeface font = ResourcesCompat.getFont(this, fontId);
                    ((TextView) tabViewChild).setTypeface(font);
                }
            }
        }
    }

    @Override
    public void onListFragmentInteraction(Report item) {

    }

    /**
     * Add my report, sort the reports by type and save them
     * */
    public void addMyReport(Report myReport) {
        // Add new report
        reports.add(myReport);

        Comparator<Report> comparator = (r1, r2) -> r1.getType().compareTo(r2.getType());
        Collections.sort(reports, comparator);

        Common.serialize(reports, Common.getExternalDirectoryWithAppName("external_reports"));

    }

    /**
     * Replaces the first report with the same id and does not re-sort. If no id matches, the list
     * is unchanged but is still written.
     */
    public void updateMyReport(Report updatedReport) {

        for (int i = 0; i < reports.size(); i++) {
            if (updatedReport.getId().equals(reports.get(i).getId())) {
                reports.set(i, updatedReport);
                break;
            }
        }
        Common.serialize(reports, Common.getExternalDirectoryWithAppName("external_reports"));

    }
}
