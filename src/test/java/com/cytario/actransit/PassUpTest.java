/*
 * Tests reporting a bus that passed a rider by, from the stop screen's prediction menu and from
 * the passed-by screen. With no saved contact the menu opens the pass-up form filled with route,
 * direction and stop; submitting saves a report with the pass-up type. After that, the same bus at
 * the same stop is refused for five minutes, while another stop sends the saved contact after a
 * confirmation alert without opening the form. The contact can also come from the session
 * preferences, or from the last saved report when the form opens. The passed-by screen must end
 * its progress both when no stop is stored and when the prediction request fails.
 */
package com.cytario.actransit;

import static com.cytario.actransit.IncidentReportTest.savedReports;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.cytario.actransit.model.BusStopSerializable;
import com.cytario.actransit.model.Prediction;
import com.cytario.actransit.model.Vehicle;
import com.cytario.actransit.utils.DateUtility;
import com.cytario.actransit.utils.SessionManager;
import com.cytario.actransit.ws.ReportPassedByFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class PassUpTest extends Screens {
    /**
     * One shared bus, vehicle 1101, is used for every row, so the five-minute rule sees the same
     * vehicle each time.
     */
    static final Vehicle BUS = new Vehicle();

    static {
        BUS.setVehicleID("1101");
        BUS.setPrdctdn("4");
        BUS.setType("A");
    }

    /** A row of the stop screen as the prediction call fills it. */
    static Prediction row(String stopId, String stopName) {
        Prediction prediction = new Prediction();
        prediction.setRoute("51A");
        prediction.setRouteDirection("To Fruitvale");
        prediction.setStopID(stopId);
        prediction.setStopName(stopName);
        prediction.setVehicleID(BUS.getVehicleID());
        prediction.setPredictionTime(DateUtility.convertDateToString(new Date(), "yyyyMMdd HH:mm"));
        prediction.setVehicles(new ArrayList<>(Collections.singletonList(BUS)));
        return prediction;
    }

    /**
     * Opens the stop screen for stop 55504, passed in the "busStop" extra as the screen expects.
     */
    static BusStopInfoActivity stopScreen() {
        BusStopSerializable stop = new BusStopSerializable();
        stop.setStopId(55504);
        stop.setName("Park St & Santa Clara Av");
        stop.setLatitude(37.7697);
        stop.setLongitude(-122.2451);
        Application app = RuntimeEnvironment.getApplication();
        return start(BusStopInfoActivity.class, new Intent(app, BusStopInfoActivity.class).putExtra("busStop", stop)).setup().get();
    }

    /**
     * Gives an empty string when there is no alert, it is no longer showing or it has no message,
     * so polls can compare with equals without null checks.
     */
    static String latestAlert() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null || !dialog.isShowing() || shadowOf(dialog).getMessage() == null ? "" : shadowOf(dialog).getMessage().toString();
    }

    /**
     * The alert uses its own layout, so its OK is the custom buttonOK view rather than a standard
     * dialog button.
     */
    static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.buttonOK).performClick();
    }

    @Test
    public void reportsPassUpsOncePerFiveMinutes() {
        Application app = RuntimeEnvironment.getApplication();
        BusStopInfoActivity stop = stopScreen();
        Prediction here = row("55504", "Park St & Santa Clara Av");

        // no contact yet: the form opens for the row
        stop.onPredictionMenu(here, BUS);
        Intent intent = next();
        assertEquals(ActivityPassUpForm.class.getName(), intent.getComponent().getClassName());
        ActivityPassUpForm form = start(ActivityPassUpForm.class, intent).setup().get();
        assertEquals("51A", text(form, R.id.editext_route_line));
        assertEquals("To Fruitvale", text(form, R.id.editext_direction));
        // The boarding location is the stop name followed by its id in brackets, the same form
        // saved in the report.
        assertEquals("Park St & Santa Clara Av (55504)", text(form, R.id.editext_boarding_loc));
        ((EditText) form.findViewById(R.id.edittext_fname)).setText("Ana");
        ((EditText) form.findViewById(R.id.edittext_lname)).setText("Lee");
        ((EditText) form.findViewById(R.id.edittext_email)).setText("ana@mail.example");
        form.findViewById(R.id.submit).performClick();
        // The submit runs in the background; the submitted alert marks the report as written.
        Waits.until(() -> latestAlert().equals(app.getString(R.string.pass_up_submitted)));
        Report report = savedReports().get(0);
        // type_list index 2 is the pass-up type.
        assertEquals(app.getResources().getStringArray(R.array.type_list)[2], report.getType());
        assertEquals("Park St & Santa Clara Av (55504)", report.getLocation());
        assertEquals("Ana", report.getFirstName());

        // the same bus at the same stop is refused for five minutes
        stop.onPredictionMenu(here, BUS);
        assertEquals("you cannot report pass-up before 5 mins", latestAlert());

        // at another stop the saved contact is sent after a confirmation, and the first stop stays refused
        stop.onPredictionMenu(row("55503", "Park St & Central Av"), BUS);
        // With a saved contact no form is started; the report goes out only after the confirmation
        // alert's OK.
        assertNull(next());
        confirm();
        Waits.until(() -> { ArrayList<Report> saved = savedReports(); return saved != null && saved.size() == 2; }); // null while a write is under way
        assertEquals("Park St & Central Av (55503)", savedReports().get(1).getLocation());
        assertEquals("Lee", savedReports().get(1).getLastName());
        stop.onPredictionMenu(here, BUS);
        assertEquals("you cannot report pass-up before 5 mins", latestAlert());
    }

    /**
     * Only session preferences hold the contact here, with no report file, yet the menu must still
     * skip the form and send after confirmation.
     */
    @Test
    public void theFormsContactIsFoundWithoutReports() {
        Application app = RuntimeEnvironment.getApplication();
        SessionManager session = new SessionManager(app);
        session.setStringValue(AppConstant.KEY_FIRST_NAME, "Ben");
        session.setStringValue(AppConstant.KEY_LAST_NAME, "Ortiz");
        session.setStringValue(AppConstant.KEY_EMAIL, "ben@mail.example");

        stopScreen().onPredictionMenu(row("55504", "Park St & Santa Clara Av"), BUS);
        assertNull(next());
        confirm();
        Waits.until(() -> savedReports() != null);
        assertEquals("Ben", savedReports().get(0).getFirstName());
    }

    @Test
    public void theFormStartsWithTheLatestReportsContact() {
        Application app = RuntimeEnvironment.getApplication();
        ArrayList<Report> reports = new ArrayList<>();
        // Both reports share date and time, so the form's pick of "New" shows it takes the last
        // report in the list.
        for (String name : new String[]{"Old", "New"}) {
            reports.add(new Report("1", name, "Lee", name + "@mail.example", "", "03-09-2024", "02:25:00 PM", "", "51A", "",
                    "", null, null, app.getResources().getStringArray(R.array.type_list)[2], "Received", "", "", null, -1));
        }
        Common.serialize(reports, Common.getExternalDirectoryWithAppName("external_reports"));

        ActivityPassUpForm form = start(ActivityPassUpForm.class,
                new Intent(app, ActivityPassUpForm.class).putExtra("prediction", row("55504", "Park St & Santa Clara Av"))).setup().get();
        assertEquals("New", text(form, R.id.edittext_fname));
        assertEquals("New@mail.example", text(form, R.id.edittext_email));
    }

    @Test
    public void noOnThePermissionDialogSendsTheForm() {
        Application app = RuntimeEnvironment.getApplication();
        ActivityPassUpForm form = start(ActivityPassUpForm.class,
                new Intent(app, ActivityPassUpForm.class).putExtra("prediction", row("55504", "Park St & Santa Clara Av"))).setup().get();
        ((EditText) form.findViewById(R.id.edittext_fname)).setText("Ana");
        ((EditText) form.findViewById(R.id.edittext_lname)).setText("Lee");
        ((EditText) form.findViewById(R.id.edittext_email)).setText("ana@mail.example");

        // The permission dialog is shown directly; button2 is the negative button, and declining
        // must still send the form.
        form.showDialogeForPermissionCheck(form);
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button2).performClick();
        Waits.until(() -> latestAlert().equals(app.getString(R.string.pass_up_submitted)));
        assertEquals("Ana", savedReports().get(0).getFirstName());
    }

    /** The passed-by screen shown in the report screen, located with the location allowed. */
    static Fragment passedBy() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ActivityReportAndForms screen = IncidentReportTest.openForm(2);
        ReportPassedByFragment passedBy = new ReportPassedByFragment();
        screen.replaceFragment(passedBy, false);
        Waits.until(() -> passedBy.getView() != null);
        return passedBy;
    }

    /**
     * Callers wait for the fragment's view first, since getView is null before it is created.
     */
    static boolean shows(Fragment screen, int id) {
        return screen.getView().findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void passedByWithoutStoredStopsSaysNoStopIsNear() {
        Fragment screen = passedBy();
        // With no stored stops the no-stop error shows and the progress is hidden.
        Waits.until(() -> shows(screen, R.id.error_txt_no_bus_stop) && !shows(screen, R.id.progress_circular), 100);
    }

    @Test
    public void passedByEndsItsWaitWhenThePredictionsFail() {
        ArrayList<BusStopSerializable> stops = new ArrayList<>();
        BusStopSerializable stop = new BusStopSerializable();
        stop.setStopId(55504);
        stop.setName("Park St & Santa Clara Av");
        stop.setLatitude(37.7697);
        stop.setLongitude(-122.2451);
        stops.add(stop);
        // The stored-stops file the screen looks in, holding one stop with coordinates so a nearby
        // stop is found.
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "AC_Transit");
        dir.mkdirs();
        Common.serialize(stops, new File(dir, "bus_stops").getPath());
        Constants.BASE_URL = "https://api.actransit.org:1/transit/"; // nothing listens on that port: the connection fails

        Fragment screen = passedBy();
        Waits.until(() -> shows(screen, R.id.error_txt_no_prediction) && !shows(screen, R.id.progress_circular), 100);
        // The no-stop error staying hidden shows the stored stop was found and the failure came
        // from the predictions call.
        assertFalse(shows(screen, R.id.error_txt_no_bus_stop));
    }
}
