/*
 * Lists bus predictions as rows, each with an optional service notice and a button to report a
 * pass-up. A row shows either a full route header with the stop name or a compact stop-only line.
 * onBindViewHolder chooses the layout from the prediction's fields, then setBGcolor alternates row
 * colors and setServiceNotice looks the stop up in the shared map AppConstant.hashMapNotice.
 * Tapping the notice opens ScheduleNoticeActivity with the notice under "notice", and the pass-up
 * button opens ActivityPassUpForm with the prediction under "prediction". The two listener setters
 * only store their listeners.
 */
package com.cytario.actransit.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.cytario.actransit.ActivityPassUpForm;
import com.cytario.actransit.AppConstant;
import com.cytario.actransit.R;
import com.cytario.actransit.ScheduleNoticeActivity;
import com.cytario.actransit.listeners.IBusScheduleLinkListener;
import com.cytario.actransit.listeners.IFavoriteListener;
import com.cytario.actransit.model.Notice;
import com.cytario.actransit.model.Prediction;
import com.cytario.actransit.utils.DateUtility;

import java.util.List;

public class PassedByPredictionAdapter extends RecyclerView.Adapter<PassedByPredictionAdapter.ViewHolder> {
    private static String TAG = "#Vehicle#";
    DateUtility dateUtility = new DateUtility();
    private LayoutInflater inflater;
    private IFavoriteListener iFavoriteListener;
    private IBusScheduleLinkListener busScheduleLinkListener;
    private View cell;
    private TextView txtView;
    private ImageView loadImgView;
    private List<Prediction> list;
    private Context context;
    private Resources stringRes;
    private String[] msg = new String[3];

    /**
     * Resolves three strings from resources once and keeps the Resources object for formatting
     * during binding.
     */
    public PassedByPredictionAdapter(Context context, List<Prediction> list) {
        this.context = context;
        this.list = list;

        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        stringRes = context.getResources();
        msg[0] = stringRes.getString(R.string.arriving);
        msg[1] = stringRes.getString(R.string.arrived);
        msg[2] = stringRes.getString(R.string.min);
    }

    public void setBusScheduleLinkListener(IBusScheduleLinkListener busScheduleLinkListener) {
        this.busScheduleLinkListener = busScheduleLinkListener;
    }

    public void setiFavoriteListener(IFavoriteListener iFavoriteListener) {
        this.iFavoriteListener = iFavoriteListener;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public PassedByPredictionAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Rows are inflated with the parent for layout params but not attached, because
        // RecyclerView attaches them itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_predictions_passed_by, parent, false);
        return new PassedByPredictionAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final PassedByPredictionAdapter.ViewHolder holder, final int position) {

        final Prediction prediction = list.get(position);

        // A prediction missing any of stop ID, route or direction (an empty string) gets the
        // compact form. The route header and horizontal container are hidden, and a bold line such
        // as "Stop:  ( 1234 )" is shown in the MuseoSans 900 font, loaded from assets on each
        // bind. These getters must not return null, since equals is called on them.
        if (prediction.getStopID().equals("") || prediction.getRoute().equals("") || prediction.getRouteDirection().equals("")) {

            holder.top_route_and_direction_view.setVisibility(View.GONE);
            holder.horizontal_container.setVisibility(View.GONE);
            String appendStop = "Stop: " + " ( " + prediction.getStopID() + " )";
            holder.description_txt.setText(appendStop);
            Typeface plain = Typeface.createFromAsset(context.getAssets(), "fonts/MuseoSans_900.otf");
            holder.description_txt.setTypeface(plain);
            holder.description_txt_two.setVisibility(View.VISIBLE);
        } else {
            holder.description_txt_two.setVisibility(View.GONE);
            holder.top_route_and_direction_view.setVisibility(View.VISIBLE);
            // For stop name "Main St" and ID "1234", this builds "Main St ( 1234)", which
            // String.format then places into the appendStop resource pattern.
            String stopName = prediction.getStopName() + " ( " + prediction.getStopID() + ")";
            String appendStop = String.format(stringRes.getString(R.string.appendStop), stopName);
            if (prediction.isForcly()) {
                String oldData = "\n" + context.getResources().getString(R.string.no_prediction_bus_schedule_msg_old);
                appendStop = appendStop + oldData;
            }
            holder.route_no_txt.setText(prediction.getRoute());
            holder.title_txt.setText(prediction.getRouteDirection());
            holder.description_txt.setText(appendStop);
        }


        setBGcolor(position, holder);
        setServiceNotice(prediction, holder);

        // A new listener is set on each bind and captures this row's prediction, so the form
        // always receives the item shown.
        holder.button_report_passup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, ActivityPassUpForm.class);
                intent.putExtra("prediction", prediction);
                context.startActivity(intent);
            }
        });

    }

    /**
     * Both overrides keep the defaults: a single view type and no stable IDs.
     */
    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    @Override
    public int getItemCount() {
        return (list.size() > 0) ? list.size() : 0;
    }

    /**
     * Even positions are white and odd ones use colorPrimaryDark.
     */
    private void setBGcolor(int position, ViewHolder holder) {
        if ((position % 2) == 0) {
            holder.item_parent.setBackgroundColor(Color.WHITE);
        } else {
            holder.item_parent.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimaryDark));
        }
    }

    private void setServiceNotice(final Prediction prediction, ViewHolder holder) {
        // Only the first notice listed for the stop is shown and passed on, so the mapped list
        // must hold at least one notice or get(0) throws. Stops absent from the map hide the
        // notice row.
        if (AppConstant.hashMapNotice.containsKey(prediction.getStopID())) {
            final List<Notice> notices = AppConstant.hashMapNotice.get(prediction.getStopID());
            holder.service_notice.setVisibility(View.VISIBLE);
            String msg = String.format(stringRes.getString(R.string.append_service_notice), notices.get(0).getSbj());
            holder.service_notice.setText(msg);
            holder.service_notice.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, ScheduleNoticeActivity.class);
                    intent.putExtra("notice", notices.get(0));
                    context.startActivity(intent);
                }
            });
        } else {
            holder.service_notice.setVisibility(View.GONE);
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView route_no_txt, title_txt, description_txt, service_notice;
        LinearLayout parent_container, item_parent;
        RelativeLayout top_route_and_direction_view;
        TextView description_txt_two;
        LinearLayout horizontal_container;
        TextView button_report_passup;

        public ViewHolder(View view) {
            super(view);
            // setIsRecyclable(false) keeps these holders out of RecyclerView's recycled pool. Rows
            // leaving the screen are discarded rather than reused for other positions, and new
            // rows are inflated instead.
            setIsRecyclable(false);
            parent_container = view.findViewById(R.id.parent_container);
            route_no_txt = view.findViewById(R.id.route_no_txt);
            title_txt = view.findViewById(R.id.title_txt);
            description_txt = view.findViewById(R.id.description_txt);
            service_notice = view.findViewById(R.id.service_notice);
            item_parent = view.findViewById(R.id.item_parent);
            description_txt_two = view.findViewById(R.id.description_txt_two);
            top_route_and_direction_view = view.findViewById(R.id.top_route_and_direction_view);
            horizontal_container = view.findViewById(R.id.horizontal_container);
            button_report_passup = view.findViewById(R.id.button_report_passup);
        }
    }
}
