/*
 * Drives the location picker that the incident form opens. Each test opens a form, taps its
 * location icon and starts the picker from the intent the form asked a result for. It then either
 * long-presses the map or answers the permission request. A result reaches the form only when the
 * test hands it over with receiveResult.
 */
package com.cytario.actransit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SelectLocationTest extends Screens {

    /**
     * Waits for the icon because the form may not have that view yet. The picker goes through
     * start so it is closed after the test, and the method returns only once the picker's map
     * exists, since every test here drives googleMap.
     */
    static SelectLocationActivity openPicker(ActivityReportAndForms form) {
        Waits.until(() -> form.findViewById(R.id.location_img) != null);
        form.findViewById(R.id.location_img).performClick();
        Intent intent = shadowOf(form).getNextStartedActivityForResult().intent;
        SelectLocationActivity picker = start(SelectLocationActivity.class, intent).setup().get();
        Waits.until(() -> picker.googleMap != null);
        return picker;
    }

    @Test
    public void longPressGivesTheFormAnAddress() {
        Waits.online();
        ActivityReportAndForms form = IncidentReportTest.openForm(0);
        SelectLocationActivity picker = openPicker(form);

        // The long press is turned into an address online. The marker appears only after that
        // reply, hence the wait, and it carries the address as its snippet.
        picker.googleMap.simulateMapLongClick(new LatLng(37.7697, -122.2451));
        Waits.until(() -> !picker.googleMap.getMarkers().isEmpty());
        assertEquals("1400 Park St, Alameda, CA 94501, USA", picker.googleMap.getMarkers().get(0).getSnippet());
        picker.findViewById(R.id.done_btn_form_location_selection).performClick();
        assertTrue(picker.isFinishing());

        // The picker's result code and intent are passed to the form by hand because the two
        // screens run under separate controllers. The form then fills its location field with the
        // same address.
        shadowOf(form).receiveResult(picker.getIntent(),
                shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals("1400 Park St, Alameda, CA 94501, USA", text(form, R.id.location_edt));
    }

    @Test
    public void aPointWithNoAddressGetsNoMarker() {
        Application app = RuntimeEnvironment.getApplication();
        Waits.online();
        SelectLocationActivity picker = openPicker(IncidentReportTest.openForm(1));

        // Online, but for this point the picker shows the connection error toast and adds no
        // marker.
        picker.googleMap.simulateMapLongClick(new LatLng(37.9, -122.6));
        Waits.until(() -> app.getString(R.string.connection_error).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(picker.googleMap.getMarkers().isEmpty());
    }

    @Test
    public void aLongPressOfflineEndsItsWait() {
        Application app = RuntimeEnvironment.getApplication();
        SelectLocationActivity picker = openPicker(IncidentReportTest.openForm(1));

        // Without Waits.online() the picker fails at once: the toast and the hidden progress
        // circle are asserted right after the long press, with no wait.
        picker.googleMap.simulateMapLongClick(new LatLng(37.7697, -122.2451));
        assertEquals(app.getString(R.string.internet_error), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, picker.findViewById(R.id.progress_circular).getVisibility());
    }

    @Test
    public void locationAllowedInTheSystemDialogShowsWhereTheUserIs() {
        Application app = RuntimeEnvironment.getApplication();
        // The last known GPS position is set before the picker opens, and the picker asks for fine
        // location as soon as it is set up.
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, HomeActivityTest.location(37.7672, -122.2442));
        SelectLocationActivity picker = openPicker(IncidentReportTest.openForm(1));
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(picker).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Robolectric shows no system dialog, so the grant is made on the shadow app and the
        // answer is delivered by calling the callback with request code 1. The camera then moves
        // to the set position at the 15.5 zoom of a first launch; the longitude is compared by
        // adding 122.2442 because it is negative.
        picker.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        Waits.until(() -> Math.abs(picker.googleMap.getCameraPosition().target.latitude - 37.7672) < 1e-6
                && Math.abs(picker.googleMap.getCameraPosition().target.longitude + 122.2442) < 1e-6);
        assertEquals(15.5f, picker.googleMap.getCameraPosition().zoom, 1e-6);
    }
}
