/*
 * Binds saved reports into rows laid out by fragment_my_report. A section header is shown at the
 * first row and at each row whose type differs from the row before it, so reports of one type must
 * sit next to each other for each type to get a single header. Each bind first resets visibility,
 * because recycled rows keep whatever state the previous item left on them.
 */
package com.cytario.actransit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.cytario.actransit.utils.MyLog;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * {@link RecyclerView.Adapter} that displays saved {@link Report}s, with a section header
 * shown wherever the report type changes.
 */
public class MyReportAdapter extends RecyclerView.Adapter<MyReportAdapter.ViewHolder> {

    /**
     * Shown as given, without copying or sorting. Header placement depends on the order of this
     * list.
     */
    private final List<Report> mValues;
    private final MyReportFragment.OnListFragmentInteractionListener mListener;
    /**
     * Header titles from type_list_value, indexed 0 for incidents, 1 for lost items and 2 for any
     * other type.
     */
    String[] reportTitle;
    private Context context;
    public MyReportAdapter(Context context, List<Report> items, MyReportFragment.OnListFragmentInteractionListener listener) {
        mValues = items;
        mListener = listener;
        this.context = context;
        reportTitle = context.getResources().getStringArray(R.array.type_list_value);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_my_report, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.mItem = mValues.get(position);

        MyLog.e("getType", holder.mItem.getType());
        // The direction fields are made visible first because a recycled row may have had them
        // hidden by an earlier incident header.
        holder.direction.setVisibility(View.VISIBLE);
        holder.directonValue.setVisibility(View.VISIBLE);
            // The first row always gets a header. Later rows get one only when their type differs
            // from the previous row. For example, the types Incident, Incident, Lost give headers
            // at positions 0 and 2.
            if(position==0){
                holder.section.setVisibility(View.VISIBLE);
                if (holder.mItem.getType().equals("Report Incident")) {
                    holder.section.setText(reportTitle[0]);
                }else if (holder.mItem.getType().equals("Report Item Lost")){
                    holder.section.setText(reportTitle[1]);
                }else{
                    holder.section.setText(reportTitle[2]);
                }
            }else{
                Report item = mValues.get(position - 1);
                if (holder.mItem.getType().equals(item.getType())) {
                    holder.section.setVisibility(View.GONE);
                } else {
                    holder.section.setVisibility(View.VISIBLE);
                    if (holder.mItem.getType().equals("Report Incident")) {
                        holder.section.setText(reportTitle[0]);
                        // Direction is hidden only on an incident row that starts a new section
                        // after the first row. Other incident rows keep it visible.
                        holder.direction.setVisibility(View.GONE);
                        holder.directonValue.setVisibility(View.GONE);
                    }else if(holder.mItem.getType().equals("Report Item Lost")){
                        holder.section.setText(reportTitle[1]);
                    }else{
                        holder.section.setText(reportTitle[2]);
                    }
                }
            }
        // The thumbnail is shown only when the report has an image file and that file exists on
        // disk.
        File file = holder.mItem.getImageFile();
        if(file!=null) {
            if (file.exists()){
                holder.updateIcon.setVisibility(View.VISIBLE);
                Bitmap myBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                holder.updateIcon.setImageBitmap(myBitmap);
            }else
                holder.updateIcon.setVisibility(View.GONE);
        }else
            holder.updateIcon.setVisibility(View.GONE);

        holder.directonValue.setText(holder.mItem.getLocation());
        holder.ticketId.setText(holder.mItem.getId());
        holder.status.setText(holder.mItem.getStatus());
        Log.e("#display date", "date before: " + holder.mItem.getDate());
        try {
            // Parses and formats with the same pattern, so valid input comes back in MM-dd-yyyy
            // form. With the default lenient parsing, "1-5-2020" becomes "01-05-2020". On a
            // ParseException the date text is not set.
            SimpleDateFormat df = new SimpleDateFormat("MM-dd-yyyy");
            Date parsedDate = new SimpleDateFormat("MM-dd-yyyy").parse(holder.mItem.getDate());
            String dateResult = df.format(parsedDate);
            Log.e("#display date", "date after: " + dateResult);
            holder.date.setText(dateResult);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        holder.time.setText(holder.mItem.getTime());
        holder.line.setText(holder.mItem.getRoute_line());
        holder.vehicle.setText(holder.mItem.getVehicle());

        holder.location.setText(holder.mItem.getLocation());
        holder.comment.setText(holder.mItem.getComments());

        // Category and type come from the attached lost item and are hidden when the report has
        // none.
        if (holder.mItem.getLostItem() != null) {
            holder.category.setText(holder.mItem.getLostItem().getCategory());
            holder.type.setText(holder.mItem.getLostItem().getType());
            holder.category.setVisibility(View.VISIBLE);
            holder.type.setVisibility(View.VISIBLE);
        }else{
            holder.category.setVisibility(View.GONE);
            holder.type.setVisibility(View.GONE);
        }

        // The lost-item block is hidden only for the type that equals the first entry of
        // type_list.
        if(holder.mItem.getType().equals(context.getResources().getStringArray(R.array.type_list)[0])){
            holder.lostItemContainer.setVisibility(View.GONE);
        }else{
            holder.lostItemContainer.setVisibility(View.VISIBLE);
        }

        // The resolution is hidden when it holds the literal text "null", which is what a JSON
        // null field gives through JSONObject.getString.
        if(!holder.mItem.getResolution().equals("null")) {
            holder.resolution.setText(holder.mItem.getResolution());
            holder.resolution.setVisibility(View.VISIBLE);
        }else{
            holder.resolution.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    /**
     * Looks up every view of a row once, when the row is inflated, so binding only sets values.
     * mItem holds the report bound most recently.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public TextView ticketId;
        public TextView status;
        public TextView date;
        public TextView time;
        public TextView line;
        public TextView vehicle;
        public TextView location;
        public TextView categoryTitle;
        public TextView category;
        public TextView typeTitle;
        public TextView type;
        public TextView resolutionTitle;
        public TextView resolution;
        public TextView commentTitle;
        public TextView comment;
        public TextView section;
        public ConstraintLayout lostItemContainer;
        public Report mItem;
        public TextView direction;
        public TextView directonValue;
        public ImageView updateIcon;
        public TextView timestamp;


        public ViewHolder(View view) {
            super(view);
            mView = view;
            ticketId = view.findViewById(R.id.ticket_id_val);
            status = view.findViewById(R.id.status_val);

            date = view.findViewById(R.id.date_val);
            time = view.findViewById(R.id.time_val);
            line = view.findViewById(R.id.line_val);
            vehicle = view.findViewById(R.id.vehicle_val);
            direction = view.findViewById(R.id.direction);
            directonValue = view.findViewById(R.id.direction_val);
            location = view.findViewById(R.id.location_val);

            categoryTitle = view.findViewById(R.id.category);
            category = view.findViewById(R.id.category_val);
            typeTitle = view.findViewById(R.id.type);
            type = view.findViewById(R.id.type_val);
            resolutionTitle = view.findViewById(R.id.resolution);
            resolution = view.findViewById(R.id.resolution_val);
            commentTitle = view.findViewById(R.id.comments);
            comment = view.findViewById(R.id.comment_val);
            section = view.findViewById(R.id.section);
            lostItemContainer = view.findViewById(R.id.lost_item_container);
            updateIcon = view.findViewById(R.id.update_icon);
            timestamp = view.findViewById(R.id.timestamp_txt);
        }

    }
}
