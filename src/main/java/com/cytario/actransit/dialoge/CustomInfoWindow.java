/*
 * Supplies the contents of map marker info windows for bus stops. Returning null from
 * getInfoWindow keeps the default window frame and lets getInfoContents fill it. The marker's tag
 * must be a BusStop, whose name and ID become a title with an arrow icon at its right.
 */
package com.cytario.actransit.dialoge;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.cytario.actransit.R;
import com.cytario.actransit.model.BusStop;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

public class CustomInfoWindow implements GoogleMap.InfoWindowAdapter {
    private Context context;

    public CustomInfoWindow(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public View getInfoWindow(Marker marker) {
        return null;
    }

    @Override
    public View getInfoContents(Marker marker) {
        BusStop stop = (BusStop) marker.getTag();

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.custom_info_window, null);
        TextView markerName = v.findViewById(R.id.window_title_txt);

        markerName.setCompoundDrawablesWithIntrinsicBounds(null,null, ContextCompat.getDrawable(context, R.drawable.link_btn_arrow),null);
        // Each colon in the name becomes " + " and the ID follows in parentheses, so "Main:1st"
        // with ID 5 shows as "Main + 1st(5)".
        markerName.setText(stop.getName().replace(":", " + ") + "(" + stop.getStopId() + ")");
        markerName.setTypeface(ResourcesCompat.getFont(context, R.font.museo_sans_900));

        return v;
    }
}
