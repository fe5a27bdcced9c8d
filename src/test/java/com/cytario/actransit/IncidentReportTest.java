/*
 * Drives the incident form of ActivityReportAndForms under Robolectric: it fills the date and time
 * pickers, the camera photo, the picked location and the contact fields, then checks the report
 * that a submit stores. openForm chooses a form by its position in the more_list array and passes
 * that string as the "type" extra. savedReports reads back the list deserialized from the
 * external_reports file, and the tests treat null as nothing saved yet. handled and
 * MediaStoreProvider.install let the camera intent find an app, and idle runs posted main-looper
 * work after each dialog button so the fields change before the asserts.
 */
package com.cytario.actransit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class IncidentReportTest extends Screens {

    /**
     * Row is an index into more_list: row 1 opens the incident form used here, and row 0 opens a
     * form that shares the contact fields, as the end of reportsAnIncident shows.
     */
    static ActivityReportAndForms openForm(int row) {
        Application app = RuntimeEnvironment.getApplication();
        String type = app.getResources().getStringArray(R.array.more_list)[row];
        return start(ActivityReportAndForms.class,
                new Intent(app, ActivityReportAndForms.class).putExtra("type", type)).setup().get();
    }

    @SuppressWarnings("unchecked")
    static ArrayList<Report> savedReports() {
        // The unchecked cast assumes the file holds an ArrayList of Report; callers wait for a
        // non-null result before reading its first element.
        return (ArrayList<Report>) Common.deSerialize(Common.getExternalDirectoryWithAppName("external_reports"));
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Makes an app on the device answer the intent. */
    static void handled(Intent intent) {
        // Registers an activity for this exact intent with the shadow package manager, so queries
        // for an app that handles it find one; the package and class need not exist.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "media.app";
        info.activityInfo.name = "media.app.Main";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    static void idle() {
        // Runs the tasks already queued on the main looper, so work posted by a dialog button
        // reaches the form before the next step reads it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The incident form's contact and bus fields. */
    static void contact(Activity form) {
        // The first name typed here is what a later form is expected to show again.
        type(form, R.id.first_name, "Ana");
        type(form, R.id.last_name, "Lee");
        type(form, R.id.email, "ana@mail.example");
        type(form, R.id.route, "51A");
        type(form, R.id.vehicle, "1402");
        type(form, R.id.destination, "Fruitvale BART");
    }

    @Test
    public void reportsAnIncident() {
        Application app = RuntimeEnvironment.getApplication();
        Waits.online();
        ActivityReportAndForms form = openForm(1);
        Waits.until(() -> form.findViewById(R.id.comment) != null);

        // pick a date and a time through the pickers
        form.findViewById(R.id.date).performClick();
        DatePickerDialog datePicker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so month 2 with day 9 appears as 03-09 in the field,
        // month first.
        datePicker.updateDate(2024, 2, 9);
        datePicker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        idle();
        form.findViewById(R.id.time).performClick();
        TimePickerDialog timePicker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Hour 14 on the 24-hour picker is stored as 02:25:00 PM: a 12-hour clock, with seconds
        // set to zero.
        timePicker.updateTime(14, 25);
        timePicker.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("03-09-2024", text(form, R.id.date));

        // a photo from the camera, kept in the media store
        MediaStoreProvider.install();
        // Must be registered before the camera click, or the capture intent would have no app to
        // resolve to.
        handled(new Intent(MediaStore.ACTION_IMAGE_CAPTURE));
        // The camera button first shows a choice dialog, and its negative button is the one that
        // leads to the capture intent checked below.
        form.findViewById(R.id.camera).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        Intent capture = shadowOf(form).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The camera's answer is a 40 by 30 bitmap in the "data" extra; the saved report must then
        // point at an image file that exists.
        shadowOf(form).receiveResult(capture, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)));

        // the location comes back from the picker
        form.findViewById(R.id.location_img).performClick();
        // The location button starts a picker for result. The Address sent back carries the full
        // line that the report keeps as its location.
        Intent picker = shadowOf(form).getNextStartedActivityForResult().intent;
        shadowOf(form).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("location",
                new Address("Park St", "CA", "Alameda", "94501", "1400 Park St, Alameda, CA 94501, USA", "1400")));

        contact(form);
        ((Switch) form.findViewById(R.id.contact_me)).setChecked(true);

        // no comment yet: the form refuses
        form.findViewById(R.id.submit).performClick();
        // An empty comment puts an error on the comment field and shows a dialog, which must be
        // dismissed with its positive button before the retry.
        assertEquals(app.getString(R.string.comment_error), ((EditText) form.findViewById(R.id.comment)).getError().toString());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        type(form, R.id.comment, "Driver was very helpful");
        form.findViewById(R.id.submit).performClick();
        // Polls until a report has been written; only then are the sent dialog and the report's
        // fields checked.
        Waits.until(() -> savedReports() != null);
        assertEquals(app.getString(R.string.report_incident_sent), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        Report report = savedReports().get(0);
        // Although the form was opened from row 1 of more_list, the stored type is entry 0 of the
        // separate type_list array.
        assertEquals(app.getResources().getStringArray(R.array.type_list)[0], report.getType());
        assertEquals("03-09-2024", report.getDate());
        assertEquals("02:25:00 PM", report.getTime());
        assertEquals("Received", report.getStatus());
        assertEquals("1400 Park St, Alameda, CA 94501, USA", report.getLocation());
        assertTrue(report.getImageFile().exists());
        assertTrue(report.getId().matches("\\d+"));

        // the next form starts with the contact filled in
        ActivityReportAndForms next = openForm(0);
        // A new form opened from row 0 starts with the first name typed above, so contact details
        // carry over between forms.
        Waits.until(() -> next.findViewById(R.id.first_name) != null);
        assertEquals("Ana", text(next, R.id.first_name));
    }

    @Test
    public void anIncidentAnsweredAfterTheFormIsLeftIsStillKept() {
        Application app = RuntimeEnvironment.getApplication();
        Waits.online();
        String kind = app.getResources().getStringArray(R.array.more_list)[1];
        // Keeps the controller, not just the activity, so the test can drive the lifecycle through
        // to destroy right after submitting.
        ActivityController<ActivityReportAndForms> screen = start(ActivityReportAndForms.class,
                new Intent(app, ActivityReportAndForms.class).putExtra("type", kind)).setup();
        ActivityReportAndForms form = screen.get();
        Waits.until(() -> form.findViewById(R.id.comment) != null);
        // The location is typed into its text field and no date, time or photo is chosen, so the
        // stored comment shows that these are not needed to submit.
        type(form, R.id.location_edt, "1400 Park St, Alameda, CA 94501, USA");
        contact(form);
        type(form, R.id.comment, "Driver was very helpful");
        form.findViewById(R.id.submit).performClick();
        screen.pause().stop().destroy(); // left before the answer arrives

        // The second argument gives this wait a longer bound, because the answer arrives after the
        // activity is destroyed.
        Waits.until(() -> savedReports() != null, 100);
        assertEquals("Driver was very helpful", savedReports().get(0).getComments());
    }
}
