/*
 * Turns a list of route and destination pairs into ListView rows that read "route - destination"
 * and open a schedule web page when tapped. Each click builds the page address from the row's
 * route id, its destination with spaces escaped and a date value from AppConstant, then hands it
 * to Constants.openURL.
 */
package com.cytario.actransit.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.cytario.actransit.AppConstant;
import com.cytario.actransit.Constants;
import com.cytario.actransit.R;
import com.cytario.actransit.model.BusScheduleRouteDestinationModel;

import java.util.ArrayList;

public class BusScheduleAdapter extends ArrayAdapter<BusScheduleRouteDestinationModel> {

  private int layout = 0;
  private ArrayList<BusScheduleRouteDestinationModel> dataSet;
  private Context mContext;
  private String stopId;

  // View lookup cache
  private static class ViewHolder {
    TextView txtName;
  }

  public BusScheduleAdapter(ArrayList<BusScheduleRouteDestinationModel> data, Context context, String stopId) {
    super(context, R.layout.row_bus_schedule_item, data);
    layout = R.layout.row_bus_schedule_item;
    this.dataSet = data;
    this.mContext = context;
    this.stopId = stopId;

  }


  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    // Get the data item for this position
    BusScheduleRouteDestinationModel modelItem = getItem(position);
    // Check if an existing view is being reused, otherwise inflate the view

    if (convertView == null) {
      // A recycled row keeps its old text and click listener until they are replaced below, so
      // every bind sets both again.
      convertView = LayoutInflater.from(getContext()).inflate(layout, parent, false);
    }





    TextView stopTxt = convertView.findViewById(R.id.stop_id);
    TextView url = convertView.findViewById(R.id.link);
    url.setText(modelItem.getRouteId() + " - " + modelItem.getDestination());

    convertView.setOnClickListener(view -> {

     // Only spaces are encoded: "Main Street" becomes "Main%20Street", and other reserved
     // characters pass through unchanged.
     String destination = modelItem.getDestination().replace(" ","%20");
      String boundsDate = AppConstant.setParameterValueForBusScheduleUrl();
      String strUrl = "https://actransit.org/bus-lines-schedules/" + modelItem.getRouteId() + "?To=" + destination  + "&On=" + boundsDate;
      Constants.openURL(getContext(),strUrl);

    });
    // Return the completed view to render on screen
    return convertView;
  }
}
