/*
 * Binds a list of Report objects to cards, one card per report, and shows a section header above
 * an item whenever its type differs from the item before it. onBindViewHolder fills a ViewHolder
 * from the report, then calls the holder's toggle methods to show or hide field rows by report
 * type. The toggles take isHide, so true hides both the title and the value view of a row. Section
 * labels come from the string array type_list_value, loaded once in the constructor: index 0 for
 * "Report Incident", 1 for "Report Item Lost" and 2 for any other type. Headers group correctly
 * only when the list passed in keeps reports of the same type next to each other.
 */
package com.cytario.actransit.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cytario.actransit.MyReportFragment;
import com.cytario.actransit.R;
import com.cytario.actransit.Report;
import com.cytario.actransit.utils.DateUtility;
import com.cytario.actransit.utils.MyLog;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;

/**
 * {@link RecyclerView.Adapter} that displays {@link Report} items grouped into sections by report type.
 */
public class MyReportAdapterNew extends RecyclerView.Adapter<MyReportAdapterNew.ViewHolder> {
    public static boolean showPassup;
    private final List<Report> mValues;
    private final MyReportFragment.OnListFragmentInteractionListener mListener;
    String reportTitle[];
    private Context context;

    /**
     * The list is stored by reference, so later changes to it show only after the caller notifies
     * the adapter. reportTitle must have at least three entries, since onBindViewHolder reads
     * indexes 0 to 2.
     */
    public MyReportAdapterNew(Context context, List<Report> items, MyReportFragment.OnListFragmentInteractionListener listener) {
        mValues = items;
        mListener = listener;
        this.context = context;
        reportTitle = this.context.getResources().getStringArray(R.array.type_list_value);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_my_report_new, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.mItem = mValues.get(position);

        MyLog.e("getType", holder.mItem.getType());
        // The first item always gets a header, and later items get one only when their type
        // differs from the previous item's. For types [Incident, Incident, Lost], headers appear
        // at positions 0 and 2 only.
        if(position==0)
        {
            holder.section.setVisibility(View.VISIBLE);

            // Type strings are compared exactly, so any other type, or a differently cased one,
            // falls through to reportTitle[2].
            if(holder.mItem.getType().equals("Report Incident"))
                holder.section.setText(reportTitle[0]);
            else if(holder.mItem.getType().equals("Report Item Lost"))
                holder.section.setText(reportTitle[1]);
            else
                holder.section.setText(reportTitle[2]);


        }

        else
        {
            Report previousReport = mValues.get(position-1);
            if(holder.mItem.getType().equals(previousReport.getType()))
            {
                // Visibility is set in both branches because a recycled holder keeps the state it
                // had at its last position.
                holder.section.setVisibility(View.GONE);
            }

            else
            {
                holder.section.setVisibility(View.VISIBLE);

                if(holder.mItem.getType().equals("Report Incident"))
                    holder.section.setText(reportTitle[0]);
                else if(holder.mItem.getType().equals("Report Item Lost"))
                    holder.section.setText(reportTitle[1]);
                else
                    holder.section.setText(reportTitle[2]);
            }

        }


        // The image row shows only when the report has a file that exists on disk. The bitmap is
        // decoded from that path on every bind, with no caching.
        File f = holder.mItem.getImageFile();
        if (f != null) {
            if (f.exists()) {
                holder.imageView.setVisibility(View.VISIBLE);
                Bitmap mybitmap = BitmapFactory.decodeFile(f.getAbsolutePath());
                holder.imageView.setImageBitmap(mybitmap);
            } else {
                holder.imageView.setVisibility(View.GONE);
            }
        } else {
            holder.imageView.setVisibility(View.GONE);
        }

        holder.valueDirection.setText(holder.mItem.getDestination());
        holder.valueTicketId.setText(holder.mItem.getId());
        holder.valueStatus.setText(holder.mItem.getStatus());

        DateUtility.isValidFormatForReports(holder.mItem.getDate());
        Log.e("#display date", "date before: " + holder.mItem.getDate());
        // The date is parsed and written back with the same MM-dd-yyyy pattern. A lenient
        // SimpleDateFormat rolls overflowing fields, so "13-01-2020" comes out as "01-01-2021". If
        // parsing fails, the date is shown as stored.
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd-yyyy");
        try {
            String dt = dateFormat.format(new SimpleDateFormat("MM-dd-yyyy").parse(holder.mItem.getDate()));
            Log.e("#display date", "date after: " + dt);
            holder.valueDate.setText(dt);
        } catch (ParseException e) {
            e.printStackTrace();
            holder.valueDate.setText(holder.mItem.getDate());
        }

        holder.valueTime.setText(holder.mItem.getTime());
        holder.valueLine.setText(holder.mItem.getRoute_line());
        holder.valueLocation.setText(holder.mItem.getLocation());
        holder.valueComments.setText(holder.mItem.getComments());

        Log.e("getVehicle ", "onBindViewHolder: " + holder.mItem.getVehicle());
        // Vehicle and resolution can hold the literal text "null", which becomes "-" for vehicle
        // and an empty string for contact status. A real null value would throw here, because
        // equals is called on it.
        if (holder.mItem.getVehicle().equals("null") == false)
            holder.valueVehicle.setText(holder.mItem.getVehicle());
        else
            holder.valueVehicle.setText("-");

        if (holder.mItem.getResolution().equals("null") == false)
            holder.valueContactStatus.setText(holder.mItem.getResolution());
        else
            holder.valueContactStatus.setText("");

        // Category and type text is filled only for reports that have a lost item. The visibility
        // set here is overwritten by the type block below, which calls toggleCategoryAndTypeView
        // in every branch, so only "Report Item Lost" reports end up showing those rows.
        if (holder.mItem.getLostItem() != null) {
            holder.valueCategory.setText(holder.mItem.getLostItem().getCategory());
            holder.valueType.setText(holder.mItem.getLostItem().getType());
            holder.toggleCategoryAndTypeView(false);
        } else {
            holder.toggleCategoryAndTypeView(true);
        }

        // Incidents hide direction and category/type and show comments, contact status and
        // vehicle. Lost-item reports hide only direction. Any other type shows direction and hides
        // the other four rows.
        if (holder.mItem.getType().equals("Report Incident")) {
            holder.toggleDirectionView(true);
            holder.toggleCategoryAndTypeView(true);
            holder.toggleCommentView(false);
            holder.toggleContactStatusView(false);
            holder.toggleVehicleView(false);
        } else if (holder.mItem.getType().equals("Report Item Lost")) {
            holder.toggleDirectionView(true);
            holder.toggleCategoryAndTypeView(false);
            holder.toggleCommentView(false);
            holder.toggleContactStatusView(false);
            holder.toggleVehicleView(false);
        } else {
            holder.toggleDirectionView(false);
            holder.toggleCategoryAndTypeView(true);
            holder.toggleCommentView(true);
            holder.toggleContactStatusView(true);
            holder.toggleVehicleView(true);
        }
    }

    /**
     * Headers are drawn inside cards rather than as extra items, so the count equals the list
     * size.
     */
    @Override
    public int getItemCount() {
        return mValues.size();
    }

    /**
     * Holds the header, the update image and a title/value TextView pair for each report field.
     * These are looked up once when the holder is created, so binding does no view searches.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public TextView valueTicketId;
        public TextView titleTicketId;
        public TextView valueStatus;
        public TextView titleStatus;
        public TextView valueDate;
        public TextView titleDate;
        public TextView valueTime;
        public TextView titleTime;
        public TextView valueLine;
        public TextView titleLine;
        public TextView valueVehicle;
        public TextView titleVehicle;
        public TextView valueDirection;
        public TextView titleDirection;
        public TextView valueLocation;
        public TextView titleLocation;
        public TextView valueCategory;
        public TextView titleCategory;
        public TextView valueType;
        public TextView titleType;
        public TextView valueContactStatus;
        public TextView titleContactStatus;
        public TextView valueComments;
        public TextView titleComments;
        public ImageView imageView;
        public Report mItem;
        public TextView section;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            section = view.findViewById(R.id.section);
            imageView = view.findViewById(R.id.update_icon);

            valueTicketId = view.findViewById(R.id.txt_ticket_id_value);
            valueStatus = view.findViewById(R.id.txt_status_val);
            valueDate = view.findViewById(R.id.txt_date_val);
            valueTime = view.findViewById(R.id.txt_time_val);
            valueVehicle = view.findViewById(R.id.txt_vehicle_valss);
            valueLine = view.findViewById(R.id.txt_line_val);
            valueDirection = view.findViewById(R.id.txt_direction_val);
            valueLocation = view.findViewById(R.id.txt_location_val);
            valueCategory = view.findViewById(R.id.txt_category_val);
            valueType = view.findViewById(R.id.txt_type_val);
            valueContactStatus = view.findViewById(R.id.txt_contact_status_val);
            valueComments = view.findViewById(R.id.txt_comments_val);

            titleTicketId = view.findViewById(R.id.txt_ticket_id);
            titleStatus = view.findViewById(R.id.txt_status);
            titleDate = view.findViewById(R.id.txt_date);
            titleTime = view.findViewById(R.id.txt_time);
            titleLine = view.findViewById(R.id.txt_line);
            titleVehicle = view.findViewById(R.id.txt_vehicle);
            titleDirection = view.findViewById(R.id.txt_direction);
            titleLocation = view.findViewById(R.id.txt_location);
            titleCategory = view.findViewById(R.id.txt_category);
            titleType = view.findViewById(R.id.txt_type);
            titleContactStatus = view.findViewById(R.id.txt_contact_status);
            titleComments = view.findViewById(R.id.txt_comments);

        }

        /**
         * Each toggle changes a title and its value together, so a label never shows without its
         * value. isHide true means GONE, which also frees the row's space, and false means
         * VISIBLE.
         */
        public void toggleDirectionView(boolean isHide) {
            if (isHide) {
                titleDirection.setVisibility(View.GONE);
                valueDirection.setVisibility(View.GONE);
            } else {
                titleDirection.setVisibility(View.VISIBLE);
                valueDirection.setVisibility(View.VISIBLE);
            }
        }

        public void toggleCategoryAndTypeView(boolean isHide) {
            if (isHide) {
                titleCategory.setVisibility(View.GONE);
                valueCategory.setVisibility(View.GONE);
                titleType.setVisibility(View.GONE);
                valueType.setVisibility(View.GONE);
            } else {
                titleCategory.setVisibility(View.VISIBLE);
                valueCategory.setVisibility(View.VISIBLE);
                titleType.setVisibility(View.VISIBLE);
                valueType.setVisibility(View.VISIBLE);
            }
        }

        public void toggleCommentView(boolean isHide) {
            if (isHide) {
                titleComments.setVisibility(View.GONE);
                valueComments.setVisibility(View.GONE);
            } else {
                titleComments.setVisibility(View.VISIBLE);
                valueComments.setVisibility(View.VISIBLE);
            }
        }

        public void toggleContactStatusView(boolean isHide) {
            if (isHide) {
                titleContactStatus.setVisibility(View.GONE);
                valueContactStatus.setVisibility(View.GONE);
            } else {
                titleContactStatus.setVisibility(View.VISIBLE);
                valueContactStatus.setVisibility(View.VISIBLE);
            }
        }

        public void toggleVehicleView(boolean isHide) {
            if (isHide) {
                titleVehicle.setVisibility(View.GONE);
                valueVehicle.setVisibility(View.GONE);
            } else {
                titleVehicle.setVisibility(View.VISIBLE);
                valueVehicle.setVisibility(View.VISIBLE);
            }
        }
    }
}
