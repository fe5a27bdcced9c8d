package com.cytario.actransit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cytario.actransit.model.BusStopSerializable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StopScreenTest {
    @Test
    public void explore() {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        android.net.ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(android.net.ConnectivityManager.class);
        android.net.NetworkCapabilities nc = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance();
        shadowOf(nc).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), nc);
        BusStopSerializable stop = new BusStopSerializable();
        stop.setStopId(55503);
        stop.setName("Park St & Central Av");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BusStopInfoActivity.class).putExtra("busStop", stop);
        BusStopInfoActivity a = Robolectric.buildActivity(BusStopInfoActivity.class, intent).setup().get();
        RecyclerView list = a.findViewById(R.id.recycler_view_info);
        Waits.until(() -> list.getAdapter().getItemCount() > 0);
        Waits.until(() -> false, 100);
    }
}
