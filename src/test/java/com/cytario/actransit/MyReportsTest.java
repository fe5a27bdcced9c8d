/*
 * Checks the My Reports list of the report screen at form 2. Reports are first posted to the
 * report API so the server holds their ticket ids, then serialized into the external reports file
 * that the screen loads. On start the screen asks for each report's status, and the test waits
 * until the saved "Sent" status has become "Received" before checking sections, the lost item's
 * type and the incident's photo. The refresh button is then checked by deleting the file and
 * reading back what the refresh wrote. A second test binds the adapter directly to check that a
 * reused row drops an earlier resolution.
 */
package com.cytario.actransit;

import static com.cytario.actransit.IncidentReportTest.savedReports;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class MyReportsTest extends Screens {

    /** A report as the server keeps it after the app sent it: its ticket id and key come back in a saved Report. */
    static Report sent(String kind, String type, LostItem item) throws Exception {
        // A random guid is sent as saltGuid and also set on the returned Report, so the local copy
        // carries the same value the server received.
        String guid = UUID.randomUUID().toString();
        HttpURLConnection c = (HttpURLConnection) new URL("https://api.actransit.org/cusrel.api/api/" + kind).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = c.getOutputStream()) {
            out.write(("{\"incident\":{\"dateTime\":\"2024-03-09T14:25:00\",\"line\":\"51A\"},\"comments\":\"" + kind
                    + "\",\"saltGuid\":\"" + guid + "\"}").getBytes(UTF_8));
        }
        // The server's ticketId becomes the Report's first field; status starts as "Sent" and
        // resolution as the string "null".
        JSONObject reply = new JSONObject(new String(c.getInputStream().readAllBytes(), UTF_8));
        Report report = new Report(reply.getString("ticketId"), "Ana", "Lee", "ana@mail.example", "", "03-09-2024", "02:25:00 PM",
                "1402", "51A", "Park St", "null", item, null, type, "Sent", "Fruitvale", kind, null, 1);
        report.setGuid(guid);
        report.setTimeStamp(Common.getCurrentDateTime());
        return report;
    }

    /**
     * findViewHolderForAdapterPosition gives null for a row that is not laid out, which would
     * throw here, so callers first wait for the row to be bound.
     */
    static TextView cell(RecyclerView list, int row, int id) {
        return list.findViewHolderForAdapterPosition(row).itemView.findViewById(id);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // as the start command's host draws and decodes pictures
    public void listsTheReportsAndRefreshesTheirStatus() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ActivityReportAndForms empty = IncidentReportTest.openForm(2);
        // An empty report store shows the no_reports view once the list has loaded, hence the wait
        // before reading its visibility.
        Waits.until(() -> empty.findViewById(R.id.no_reports) != null);
        assertEquals(View.VISIBLE, empty.findViewById(R.id.no_reports).getVisibility());

        // type_list index 0 is the incident type, 1 lost and found, 2 pass-up, matching the kinds
        // posted.
        String[] types = app.getResources().getStringArray(R.array.type_list);
        ArrayList<Report> reports = new ArrayList<>();
        reports.add(sent("LostFound", types[1], new LostItem("Electronics", "Phone", "Black phone")));
        reports.add(sent("Incident", types[0], null));
        File photo = new File(app.getCacheDir(), "photo.jpg");
        try (OutputStream out = new FileOutputStream(photo)) {
            // A real 30 by 20 JPEG, so the incident's row decodes an actual picture rather than a
            // missing file.
            Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        reports.get(1).setImageFile(photo);
        reports.add(sent("PassUp", types[2], null));
        File file = new File(Common.getExternalDirectoryWithAppName("external_reports"));
        // This file is where the screen reads its reports from, so it must be written before
        // openForm.
        Common.serialize(reports, file.getPath());

        ActivityReportAndForms screen = IncidentReportTest.openForm(2);
        // the screen asks for the status at its start, shows a new list and then hides its progress
        View progress = screen.findViewById(R.id.progress_circular);
        // Waits until the progress is hidden, the adapter is set, row 0 is bound and its status
        // reads "Received" instead of the saved "Sent", which shows the fetched status has been
        // applied.
        Waits.until(() -> {
            RecyclerView shown = screen.findViewById(R.id.list);
            return progress.getVisibility() == View.GONE && shown.getAdapter() != null
                    && shown.findViewHolderForAdapterPosition(0) != null
                    && cell(shown, 0, R.id.txt_status_val).getText().toString().equals("Received");
        }, 100);
        RecyclerView list = screen.findViewById(R.id.list);
        // Three reports were saved but two rows are expected: the incident first under section 0,
        // then the lost phone under section 1.
        assertEquals(2, list.getAdapter().getItemCount());
        String[] sections = app.getResources().getStringArray(R.array.type_list_value);
        assertEquals(sections[0], cell(list, 0, R.id.section).getText().toString());
        assertEquals(sections[1], cell(list, 1, R.id.section).getText().toString());
        assertEquals("Phone", cell(list, 1, R.id.txt_type_val).getText().toString());
        assertEquals(View.VISIBLE, cell(list, 1, R.id.txt_type_val).getVisibility());
        assertEquals(View.GONE, cell(list, 0, R.id.txt_type_val).getVisibility());
        // the incident's photo is on disk, so its row shows it
        ImageView picture = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.update_icon);
        assertEquals(View.VISIBLE, picture.getVisibility());
        assertNotNull(picture.getDrawable());

        // the refresh button asks again and writes the answers back to the file
        file.delete();
        screen.findViewById(R.id.refresh_container).performClick();
        Waits.until(() -> progress.getVisibility() == View.GONE, 100);
        for (Report report : savedReports()) {
            assertEquals("Received", report.getStatus());
            assertNotNull(report.getResolution());
        }
    }

    @Test
    public void aRowShowsOnlyItsOwnResolution() {
        // Builds two lost-item reports, one with a resolution and one whose resolution is the
        // string "null", then binds both into one holder as recycling would.
        Application app = RuntimeEnvironment.getApplication();
        ActivityReportAndForms screen = IncidentReportTest.openForm(2);
        String lost = app.getResources().getStringArray(R.array.type_list)[1];
        List<Report> reports = new ArrayList<>();
        for (String resolution : new String[]{"Found at the depot", "null"}) {
            // Ids come from the list size before each add, so they are "6000" and "6001".
            reports.add(new Report("600" + reports.size(), "Ana", "Lee", "ana@mail.example", "", "03-09-2024", "02:25:00 PM", "1402", "51A",
                    "Park St", resolution, new LostItem("Electronics", "Phone", "Black phone"), null, lost, "Received", "Fruitvale", "", null, 1));
        }
        MyReportAdapter adapter = new MyReportAdapter(screen, reports, screen);
        // A FrameLayout serves as parent for inflation, with view type 0.
        MyReportAdapter.ViewHolder row = adapter.onCreateViewHolder(new FrameLayout(screen), 0);
        adapter.onBindViewHolder(row, 0);
        assertTrue(texts(row.itemView).contains("Found at the depot"));
        // the row is used again for the report that has no resolution yet
        adapter.onBindViewHolder(row, 1);
        // Binding the second report must clear the first one's resolution text rather than leave
        // it in the reused row.
        assertFalse(texts(row.itemView).contains("Found at the depot"));
    }
}
