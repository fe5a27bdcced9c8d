/*
 * Robolectric tests drive the lost-item report form from opening to submission. Each test opens
 * the report screen, picks category and item type in the spinners, fills the text fields and taps
 * submit. It then checks the confirmation dialog, the list returned by
 * IncidentReportTest.savedReports, or the JSON payloads read back from the "#payload-lostfound"
 * log tag. The fill and payloads helpers are static so other tests can reuse them. Waits.online is
 * called before any screen is opened, and savedReports is polled because the answer to a
 * submission arrives later.
 */
package com.cytario.actransit;

import static com.cytario.actransit.IncidentReportTest.idle;
import static com.cytario.actransit.IncidentReportTest.savedReports;
import static com.cytario.actransit.IncidentReportTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.provider.MediaStore;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Extends Screens, which supplies the start(...) controller factory used in the lifecycle test
 * below.
 */
@RunWith(RobolectricTestRunner.class)
public class LostItemReportTest extends Screens {

    @Test
    @SuppressWarnings("unchecked")
    public void reportsALostItemWithoutTheDeletedPhoto() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Waits.online();
        // Installed before the photo file is written, because MediaStoreProvider.file and uri
        // resolve the media URI the gallery result will carry.
        MediaStoreProvider.install();
        ActivityReportAndForms form = IncidentReportTest.openForm(0);
        // The form's fields exist only once its fragment is shown, so no view is looked up until
        // the description field appears.
        Waits.until(() -> form.findViewById(R.id.description) != null);

        Spinner category = form.findViewById(R.id.category);
        // The category position is looked up by its string resource rather than by a fixed index,
        // so a reordered category list still selects Electronics.
        category.setSelection(((ArrayAdapter<String>) category.getAdapter()).getPosition(app.getString(R.string.cat_electronics)));
        // Runs pending main-thread work so that the category selection is handled before the type
        // spinner is read.
        idle();
        Spinner kind = form.findViewById(R.id.type);
        kind.setSelection(((ArrayAdapter<String>) kind.getAdapter()).getPosition("Phone"));

        // a photo from the gallery is shown, then deleted
        try (FileOutputStream out = new FileOutputStream(MediaStoreProvider.file(MediaStoreProvider.uri(9)))) {
            // A 30x20 JPEG written behind media URI 9 gives the picked image something real to
            // decode into a bitmap.
            Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Set up before the camera button is tapped, since the dialog's positive button leads to
        // the pick request that the test answers below.
        IncidentReportTest.handled(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI));
        form.findViewById(R.id.camera).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent pick = shadowOf(form).getNextStartedActivityForResult().intent;
        // Answering the pick with URI 9 and RESULT_OK loads the JPEG written above, which the next
        // assertion sees as a BitmapDrawable.
        shadowOf(form).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(MediaStoreProvider.uri(9)));
        ImageView photo = form.findViewById(R.id.image_container);
        assertTrue(photo.getDrawable() instanceof BitmapDrawable);
        // Deleting the shown photo is what the final assertNull on getImageFile checks: the report
        // must go out without it.
        form.findViewById(R.id.delete).performClick();

        form.findViewById(R.id.location_img).performClick();
        // The location picker is answered with an Address under the "location" extra.
        shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("location", new Address("Park St", "CA", "Alameda", "94501", "1500 Park St, Alameda, CA 94501, USA", "1500")));
        type(form, R.id.first_name, "Ben");
        type(form, R.id.last_name, "Ortiz");
        type(form, R.id.email, "ben@mail.example");
        type(form, R.id.route, "20");
        type(form, R.id.destination, "High St");
        type(form, R.id.description, "Black phone in a red case");
        form.findViewById(R.id.submit).performClick();

        // The saved list is null until the submission's answer has been kept, so this wait orders
        // the assertions after it.
        Waits.until(() -> savedReports() != null);
        assertEquals(app.getString(R.string.report_lost_item_sent), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        Report report = savedReports().get(0);
        // The saved report's type must equal the second entry of type_list.
        assertEquals(app.getResources().getStringArray(R.array.type_list)[1], report.getType());
        assertEquals("Electronics", report.getLostItem().getCategory());
        assertEquals("Phone", report.getLostItem().getType());
        assertEquals("Black phone in a red case", report.getLostItem().getDescription());
        assertEquals("Received", report.getStatus());
        assertNull(report.getImageFile());
    }

    /** The lost-item form of a started report screen, filled for an electronics item with a location. */
    @SuppressWarnings("unchecked")
    static void fill(ActivityReportAndForms form) {
        // Unlike the first test, this types the address into location_edt instead of answering the
        // location picker, and adds no photo.
        Waits.until(() -> form.findViewById(R.id.description) != null);
        Spinner category = form.findViewById(R.id.category);
        category.setSelection(((ArrayAdapter<String>) category.getAdapter()).getPosition(RuntimeEnvironment.getApplication().getString(R.string.cat_electronics)));
        idle();
        Spinner kind = form.findViewById(R.id.type);
        kind.setSelection(((ArrayAdapter<String>) kind.getAdapter()).getPosition("Phone"));
        type(form, R.id.location_edt, "1500 Park St, Alameda, CA 94501, USA");
        type(form, R.id.first_name, "Ben");
        type(form, R.id.last_name, "Ortiz");
        type(form, R.id.email, "ben@mail.example");
        type(form, R.id.route, "20");
        type(form, R.id.destination, "High St");
        type(form, R.id.description, "Black phone in a red case");
    }

    /** The lost-item payloads the form sent so far. */
    static List<JSONObject> payloads() {
        // Entries keep log order, so get(0) is the first submission of the test.
        List<JSONObject> sent = new ArrayList<>();
        try {
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("#payload-lostfound")) sent.add(new JSONObject(item.msg));
        } catch (Exception e) {
            // A message that does not parse as JSON fails the test here, which lets callers skip
            // handling the checked JSONException.
            throw new AssertionError(e);
        }
        return sent;
    }

    @Test
    public void theCommentsTypedAreSentAndKept() throws Exception {
        Waits.online();
        ActivityReportAndForms form = IncidentReportTest.openForm(0);
        fill(form);
        type(form, R.id.comment, "Left it on the back seat");
        form.findViewById(R.id.submit).performClick();

        Waits.until(() -> savedReports() != null);
        assertEquals("Left it on the back seat", payloads().get(0).getString("comments"));
        // The same comment must reach both the payload sent and the report kept afterwards.
        assertEquals("Left it on the back seat", savedReports().get(0).getComments());
        assertEquals("Black phone in a red case", savedReports().get(0).getLostItem().getDescription());
    }

    @Test
    public void aReportAnsweredAfterTheFormIsLeftIsStillKept() {
        Application app = RuntimeEnvironment.getApplication();
        Waits.online();
        // The first entry of more_list, passed as the "type" extra, opens the form through a
        // controller the test owns, so its lifecycle can be driven below.
        String type = app.getResources().getStringArray(R.array.more_list)[0];
        ActivityController<ActivityReportAndForms> screen = start(ActivityReportAndForms.class,
                new Intent(app, ActivityReportAndForms.class).putExtra("type", type)).setup();
        fill(screen.get());
        screen.get().findViewById(R.id.submit).performClick();
        screen.pause().stop().destroy(); // left before the answer arrives

        // The answer must still be saved even though the screen that sent the request has been
        // destroyed.
        Waits.until(() -> savedReports() != null, 100);
        assertEquals("Phone", savedReports().get(0).getLostItem().getType());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void editingAReportKeepsItsItemType() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Waits.online();
        // A previously saved report whose lost item is Electronics / Phone, handed to the fragment
        // as if reopened for editing.
        Report saved = new Report("5001", "Ben", "Ortiz", "ben@mail.example", "", "03-09-2024", "02:25:00 PM", "", "20",
                "1500 Park St, Alameda, CA 94501, USA", "null", new LostItem("Electronics", "Phone", "Black phone"), null,
                app.getResources().getStringArray(R.array.type_list)[1], "Received", "High St", "", new Address("Park St", "CA", "Alameda", "94501", "1500 Park St, Alameda, CA 94501, USA", "1500"), 1);
        ActivityReportAndForms form = IncidentReportTest.openForm(0);
        form.replaceFragment(ReportItemLostFragment.newInstance(saved), false);
        // The type spinner having more than one entry shows that its list for the saved category
        // has loaded.
        Waits.until(() -> form.findViewById(R.id.description) != null && ((Spinner) form.findViewById(R.id.type)).getAdapter().getCount() > 1);
        // The extra half second lets any later reselection run, so the asserts catch a type that
        // is reset after loading.
        Waits.during(500);
        assertEquals("Electronics", ((Spinner) form.findViewById(R.id.category)).getSelectedItem());
        assertEquals("Phone", ((Spinner) form.findViewById(R.id.type)).getSelectedItem());

        form.findViewById(R.id.submit).performClick();
        // The nested lostItem.type of the sent payload must still be Phone after the edit.
        assertEquals("Phone", payloads().get(0).getJSONObject("lostItem").getString("type"));
    }
}
