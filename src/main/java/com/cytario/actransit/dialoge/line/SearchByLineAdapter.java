/*
 * Single-choice RecyclerView adapter for picking a line, direction or stop row, with text
 * filtering. It keeps the full list, the list currently shown and a one-element list holding the
 * checked row. The type string selects which of three static AppConstant position fields records
 * the selection, so the record outlives this adapter instance. A tap unchecks the row at the
 * recorded position, checks the tapped row and records its position. Filtering rebuilds the shown
 * list and restores the check by matching search fields; getSelectedLocation hands out the checked
 * row.
 */
package com.cytario.actransit.dialoge.line;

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

import com.cytario.actransit.AppConstant;
import com.cytario.actransit.R;
import com.cytario.actransit.utils.MyLog;

import java.util.ArrayList;
import java.util.List;

public class SearchByLineAdapter extends RecyclerView.Adapter<SearchByLineAdapter.MyViewHolder> implements Filterable {
    /**
     * Holds the row's label, check mark and background container, looked up once per inflated
     * row_bus_stops view.
     */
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

    private static String TAG = "BusStopAdapter";

    /**
     * Full source list; the filter always searches this, never the shown list.
     */
    private List<LineModel> list;
    /**
     * Rows currently shown; bind positions index into this list.
     */
    private List<LineModel> listFilter;
    /**
     * Holds at most one row: every tap clears it before adding, so index 0 is the current choice.
     */
    private List<LineModel> checkedLocation = new ArrayList<>();
    private Context mContext;
    private boolean isToggle = false;
    private int previousPosition = -1;
    /**
     * One of TYPE_LINE, TYPE_DIRECTION or TYPE_STOP; the default empty string matches none, so no
     * AppConstant position is read or written.
     */
    private String type = "";

    public SearchByLineAdapter(Context context, List<LineModel> list) {
        this.mContext = context;
        this.list = list;
        // Shows the caller's list object itself, and no type is set, so selections are not
        // recorded in AppConstant.
        this.listFilter = list;
        clearStops();
    }

    public SearchByLineAdapter(Context context, List<LineModel> list, String type) {
        this.mContext = context;
        this.list = list;
        // Copies the rows into a new ArrayList for display, so a filter pass replaces only the
        // copy; the row objects themselves stay shared with list.
        this.listFilter = new ArrayList<>(list);
        this.type = type;
        clearStops();
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_bus_stops, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, final int position) {
        final LineModel location = listFilter.get(position);
        // Even positions get the light gray band and odd ones white: rows 0 and 2 gray, row 1
        // white.
        if (position % 2 == 0) {

            holder.stopContainer.setBackgroundColor(ContextCompat.getColor(mContext, R.color.lighter_gray_50));
        } else {
            holder.stopContainer.setBackgroundColor(Color.WHITE);
        }

        if (location.isSelected()) {
            // Binding a checked row rewrites the position for this adapter's type, so after
            // filtering the record follows the row to its new place in the shown list.
            if (type.equals(TYPE_LINE)){
                AppConstant.CURRENT_SELECTED_POSITION_LINE = position;
            }
            if (type.equals(TYPE_DIRECTION)){
                AppConstant.CURRENT_SELECTED_POSITION_DIRECTION = position;
            }
            if (type.equals(TYPE_STOP)){
                AppConstant.CURRENT_SELECTED_POSITION_STOP = position;
            }

            holder.checkImg.setVisibility(View.VISIBLE);
        } else {
            holder.checkImg.setVisibility(View.GONE);
        }

        holder.stopNameTxt.setText(location.getDisplayString());

        // Captures position as it was at bind time; it serves both as the new selection and as the
        // value compared with the recorded one.
        holder.itemView.setOnClickListener(v -> {

            MyLog.e(TAG, "@type current: " + type);
            MyLog.e(TAG, "@position current: " + position);

            if (type.equals(TYPE_LINE)) {
                MyLog.e(TAG, "@position Previous:" + AppConstant.CURRENT_SELECTED_POSITION_LINE);
                // Runs only when a different row was recorded: its flag is cleared at that index
                // in both lists, each guarded by that list's size, and notifyItemChanged rebinds
                // it so its check disappears. The tapped row's check is hidden here and shown
                // again below.
                if (AppConstant.CURRENT_SELECTED_POSITION_LINE != -1 && AppConstant.CURRENT_SELECTED_POSITION_LINE != position) {
                    holder.checkImg.setVisibility(View.GONE);
                    if (AppConstant.CURRENT_SELECTED_POSITION_LINE < listFilter.size()) {
                        listFilter.get(AppConstant.CURRENT_SELECTED_POSITION_LINE).setSelected(false);
                    }
                    if (AppConstant.CURRENT_SELECTED_POSITION_LINE < list.size()) {
                        list.get(AppConstant.CURRENT_SELECTED_POSITION_LINE).setSelected(false);
                    }
                    notifyItemChanged(AppConstant.CURRENT_SELECTED_POSITION_LINE);
                }
            }

            // Same steps for directions, using their own recorded position.
            if (type.equals(TYPE_DIRECTION)) {
                MyLog.e(TAG, "@position Previous:" + AppConstant.CURRENT_SELECTED_POSITION_DIRECTION);
                if (AppConstant.CURRENT_SELECTED_POSITION_DIRECTION != -1 && AppConstant.CURRENT_SELECTED_POSITION_DIRECTION != position) {
                    holder.checkImg.setVisibility(View.GONE);
                    if (AppConstant.CURRENT_SELECTED_POSITION_DIRECTION < listFilter.size()) {
                        listFilter.get(AppConstant.CURRENT_SELECTED_POSITION_DIRECTION).setSelected(false);
                    }
                    if (AppConstant.CURRENT_SELECTED_POSITION_DIRECTION < list.size()) {
                        list.get(AppConstant.CURRENT_SELECTED_POSITION_DIRECTION).setSelected(false);
                    }
                    notifyItemChanged(AppConstant.CURRENT_SELECTED_POSITION_DIRECTION);
                }
            }

            // Same steps for stops.
            if (type.equals(TYPE_STOP)) {
                MyLog.e(TAG, "@position Previous:" + AppConstant.CURRENT_SELECTED_POSITION_STOP);
                if (AppConstant.CURRENT_SELECTED_POSITION_STOP != -1 && AppConstant.CURRENT_SELECTED_POSITION_STOP != position) {
                    holder.checkImg.setVisibility(View.GONE);
                    if (AppConstant.CURRENT_SELECTED_POSITION_STOP < listFilter.size()) {
                        listFilter.get(AppConstant.CURRENT_SELECTED_POSITION_STOP).setSelected(false);
                    }
                    if (AppConstant.CURRENT_SELECTED_POSITION_STOP < list.size()) {
                        list.get(AppConstant.CURRENT_SELECTED_POSITION_STOP).setSelected(false);
                    }
                    notifyItemChanged(AppConstant.CURRENT_SELECTED_POSITION_STOP);
                }
            }


            // Either branch leaves the tapped row checked and as the only entry in
            // checkedLocation; only a row not yet selected also records its position. Tapping row
            // 3 after row 1: row 1 is cleared and rebound, row 3 is checked, and 3 is recorded.
            if (location.isSelected()) {
                location.setSelected(true);
                holder.checkImg.setVisibility(View.VISIBLE);
                checkedLocation.clear();
                checkedLocation.add(0, location);
            } else {
                location.setSelected(true);
                holder.checkImg.setVisibility(View.VISIBLE);
                checkedLocation.clear();
                checkedLocation.add(0, location);

                if (type.equals(TYPE_LINE)) {
                    AppConstant.CURRENT_SELECTED_POSITION_LINE = position;
                }
                if (type.equals(TYPE_DIRECTION)) {
                    AppConstant.CURRENT_SELECTED_POSITION_DIRECTION = position;
                }
                if (type.equals(TYPE_STOP)) {
                    AppConstant.CURRENT_SELECTED_POSITION_STOP = position;
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null shown list counts as empty.
        return listFilter == null ? 0 : listFilter.size();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {

                // The constraint must not be null.
                String charString = constraint.toString();
                // This runs on the filter's worker thread, so the rows are gathered in filtered
                // and the shown list is replaced only in publishResults, on the main thread.
                List<LineModel> filtered;

                if (charString.isEmpty()) {
                    // An empty query yields list itself, not a copy; publishResults casts the
                    // result to ArrayList, so list must be one.
                    filtered = list;
                } else {
                    List<LineModel> filteredList = new ArrayList<>();
                    // For example, typing "ab" matches field1 "ABC" and field2 "Abc". field2 must
                    // not be null.
                    for (LineModel row : list) {

                        // match on either search field
                        if (String.valueOf(row.getSearchField1()).toLowerCase().contains(charString.toLowerCase()) || row.getSearchField2().toLowerCase().contains(charString.toLowerCase())) {
                            filteredList.add(row);
                        }
                    }

                    filtered = filteredList;
                }

                // Every row found is deselected, then any row whose two search fields equal the
                // checked row's is reselected, so the check survives filtering. The checked row's
                // search fields must not be null.
                for (int i = 0; i < filtered.size(); i++) {
                    // Rows are the same objects as in list, so this also changes their flags in
                    // the full list.
                    filtered.get(i).setSelected(false);
                    if (checkedLocation != null && checkedLocation.size() > 0) {
                        if (checkedLocation.get(0).getSearchField1().equals(filtered.get(i).getSearchField1()) &&
                                checkedLocation.get(0).getSearchField2().equals(filtered.get(i).getSearchField2())) {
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
                // Swapping the reference and calling notifyDataSetChanged rebinds every row;
                // binding then re-records the checked row's new position.
                listFilter = (ArrayList<LineModel>) results.values;
                notifyDataSetChanged();
            }
        };
    }

    @Override
    public int getItemViewType(int position) {
        // Defers to the default: a single view type.
        return super.getItemViewType(position);
    }

    @Override
    public long getItemId(int position) {
        // Defers to the default, which gives no stable IDs.
        return super.getItemId(position);
    }

    public void clearStops() {
        // Empties the list in place, so a list already obtained from getSelectedLocation empties
        // too.
        if (checkedLocation != null)
            this.checkedLocation.clear();
    }

    /**
     * Returns the live list, not a copy; it changes on the next tap or clearStops.
     */
    public List<LineModel> getSelectedLocation() {
        return checkedLocation;
    }

    /**
     * Values for the type constructor argument, compared with equals.
     */
    public static String TYPE_LINE = "line";
    public static String TYPE_DIRECTION = "direction";
    public static String TYPE_STOP = "stop";
}
