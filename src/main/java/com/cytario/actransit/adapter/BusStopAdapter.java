/*
 * Lists bus stops in a RecyclerView with striped rows and a single checked stop, and filters them
 * by stop id or name. The full list is kept in list and the shown rows in listFilter. A click sets
 * the stop's selected flag, stores it as the only entry of checkedLocation and clears the row
 * clicked before it. The filter rebuilds the flags from checkedLocation, and getSelectedLocation
 * gives callers that list.
 */
package com.cytario.actransit.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.cytario.actransit.R;
import com.cytario.actransit.model.BusStop;

import java.util.ArrayList;
import java.util.List;

public class BusStopAdapter extends RecyclerView.Adapter<BusStopAdapter.MyViewHolder> implements Filterable {

  private Context mContext;
  private List<BusStop> list;
  private static String TAG = BusStopAdapter.class.getSimpleName();
  private List<BusStop> listFilter;
  /**
   * Holds at most one stop, the last one clicked, at index 0, because it is cleared before each
   * add.
   */
  private List<BusStop> checkedLocation = new ArrayList<>();
  private boolean isToggle = false;
  /**
   * Index in the shown list of the last clicked row, or -1 before any click.
   */
  private int previousPosition = -1;

  public class MyViewHolder extends RecyclerView.ViewHolder {

    private TextView stopNameTxt;
    private ImageView checkImg;
    private RelativeLayout stopContainer;

    public MyViewHolder(View view) {
      super(view);
      stopNameTxt = view.findViewById(R.id.stop_name_txt);
      checkImg = view.findViewById(R.id.check_img);
      stopContainer = view.findViewById(R.id.stop_container);

    }
  }

  public BusStopAdapter(Context context, List<BusStop> list) {
    this.mContext = context;
    this.list = list;
    // Both fields refer to the same list object until a non-empty query replaces listFilter.
    this.listFilter = list;
    clearStops();
  }

  @Override
  public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View itemView = LayoutInflater.from(parent.getContext())
        .inflate(R.layout.row_bus_stops, parent, false);

    return new MyViewHolder(itemView);
  }

  @Override
  public void onBindViewHolder(MyViewHolder holder, int position) {
    BusStop busStop = listFilter.get(position);

    // The stripe follows the position in the shown list, not the stop, so filtering can change a
    // stop's colour.
    if (position % 2 == 0) {
      holder.stopContainer.setBackgroundColor(ContextCompat.getColor(mContext, R.color.lighter_gray_50));
    } else {
      holder.stopContainer.setBackgroundColor(Color.WHITE);
    }

    if (busStop.isSelected()) {
      holder.checkImg.setVisibility(View.VISIBLE);
    } else {
      holder.checkImg.setVisibility(View.GONE);
    }

    holder.stopNameTxt.setText(busStop.getStopId() + " - " + busStop.getName());

    holder.itemView.setOnClickListener(view -> {
      // Clicking a row that is already selected does nothing, so a row cannot be unchecked by
      // tapping it.
      if (busStop.isSelected()) {

      } else {
        busStop.setSelected(true);
        holder.checkImg.setVisibility(View.VISIBLE);
        checkedLocation.clear();
        checkedLocation.add(0, busStop);

        try {
          // The earlier row is cleared by the same index in both lists and everything is redrawn;
          // if that index cannot be read, the exception is swallowed and the new selection is
          // still recorded.
          if (previousPosition != -1) {
            listFilter.get(previousPosition).setSelected(false);
            list.get(previousPosition).setSelected(false);
            notifyDataSetChanged();
          }
        } catch (Exception e) {

        }
        // Stored after the clearing above, so the next click clears this row.
        previousPosition = position;
      }
    });
  }

  @Override
  public int getItemCount() {
    return listFilter.size();
  }

  @Override
  public Filter getFilter() {
    return new Filter() {
      @Override
      protected FilterResults performFiltering(CharSequence constraint) {
        // constraint must not be null, because toString is called on it directly.
        String charString = constraint.toString();
        // This runs on the filter's worker thread, so the rows are gathered in filtered and the
        // shown list is replaced only in publishResults, on the main thread.
        List<BusStop> filtered;
        if (charString.isEmpty()) {
          filtered = list;
        } else {
          List<BusStop> filteredList = new ArrayList<>();
          for (BusStop row : list) {

            // match on stop id or stop name, in any letter case
            if (String.valueOf(row.getStopId()).toLowerCase().contains(charString.toLowerCase())
                || row.getName().toLowerCase().contains(charString.toLowerCase())) {
              filteredList.add(row);
            }
          }

          filtered = filteredList;
        }

        // Selection is rebuilt by name. Every row found is cleared, then each row whose name
        // equals the chosen stop's name is checked, so stops sharing a name are all checked.
        for (int i = 0; i < filtered.size(); i++) {
          filtered.get(i).setSelected(false);
          if(checkedLocation != null && checkedLocation.size() > 0) {
            if (checkedLocation.get(0).getName().equals(filtered.get(i).getName())) {
              filtered.get(i).setSelected(true);
            }
          }
        }


        FilterResults filterResults = new FilterResults();
        filterResults.values = filtered;
        return filterResults;
      }

      @Override
      protected void publishResults(CharSequence constraint, FilterResults results) {
        // The cast to ArrayList also applies when an empty query returns list itself, so the list
        // passed to the constructor must be an ArrayList.
        listFilter = (ArrayList<BusStop>) results.values;
        notifyDataSetChanged();
      }
    };
  }


  @Override
  public long getItemId(int position) {
    return super.getItemId(position);
  }

  @Override
  public int getItemViewType(int position) {
    return super.getItemViewType(position);
  }

  /**
   * Runs in the constructor so a new adapter starts with no chosen stop; the stops' own selected
   * flags are left unchanged.
   */
  public void clearStops() {
    if(checkedLocation != null) {
      checkedLocation.clear();
    }

  }

  /**
   * Returns the live list, so later clicks and clearStops change what the caller holds.
   */
  public List<BusStop> getSelectedLocation() {
    return checkedLocation;
  }

}
