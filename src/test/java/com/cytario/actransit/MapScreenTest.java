package com.cytario.actransit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MapScreenTest {
    @Test
    public void explore() {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        android.net.ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(android.net.ConnectivityManager.class);
        android.net.NetworkCapabilities nc = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance();
        shadowOf(nc).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), nc);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityMap map = Robolectric.buildActivity(ActivityMap.class).setup().get();
        Waits.until(() -> map.getMap() != null && !map.getMap().getMarkers().isEmpty());
        GoogleMap g = map.getMap();
        for (Marker m : g.getMarkers()) System.out.println("marker " + m.getTitle() + " " + m.getPosition().latitude);
        System.out.println("circles " + g.getCircles().size() + " cam " + g.getCameraPosition().target.latitude);
    }
}
