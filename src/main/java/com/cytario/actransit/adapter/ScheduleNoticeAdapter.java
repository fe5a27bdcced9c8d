/*
 * Lists schedule Notice objects as rows of subject and modification text on alternating white and
 * light gray backgrounds. Tapping a row opens ScheduleNoticeActivity with the Notice under the
 * extra key "notice". PassedByPredictionAdapter uses the same key when its service-notice line is
 * tapped.
 */
package com.cytario.actransit.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.cytario.actransit.R;
import com.cytario.actransit.ScheduleNoticeActivity;
import com.cytario.actransit.model.Notice;

import java.util.List;

public class ScheduleNoticeAdapter extends RecyclerView.Adapter<ScheduleNoticeAdapter.MyViewHolder> {


    private Context mContext;
    private List<Notice> noticeList;

    public ScheduleNoticeAdapter(Context mContext, List<Notice> noticeList) {
        this.mContext = mContext;
        this.noticeList = noticeList;
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {

        final Notice noticeNotification = noticeList.get(position);
        // Both colors are set explicitly so a recycled row does not keep the background of its
        // previous position.
        if ((position % 2) == 0) {
            holder.container.setBackgroundColor(Color.WHITE);
        } else {
            holder.container.setBackgroundColor(ContextCompat.getColor(mContext, R.color.lighter_gray_50));
        }
        holder.notification_desc.setText(noticeNotification.getSbj());
        // The getMod text is shown as stored, with no date parsing or formatting.
        holder.notification_time.setText(noticeNotification.getMod());
        // The listener is replaced on each bind and captures the Notice for this position, so
        // reused rows open the right notice.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, ScheduleNoticeActivity.class);
                intent.putExtra("notice", noticeNotification);
                mContext.startActivity(intent);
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
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Uses row_notices_notification, a different layout from NotificationAdapter's
        // row_notice_notification, though the holder looks up ids with the same names.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_notices_notification, parent, false);
        return new MyViewHolder(itemView);

    }

    @Override
    public int getItemCount() {
        return noticeList.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {

        private TextView notification_desc, notification_time;
        private LinearLayout container;

        public MyViewHolder(View view) {
            super(view);
            notification_desc = view.findViewById(R.id.notification_desc);
            notification_time = view.findViewById(R.id.notification_time);
            container = view.findViewById(R.id.item_parent);
        }

    }
}
