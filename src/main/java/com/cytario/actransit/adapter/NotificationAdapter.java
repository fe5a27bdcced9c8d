/*
 * Shows NoticeNotification entries as rows of title and message with clickable links, on
 * alternating white and light gray backgrounds. Tapping a row opens ActivityNotificationDetail
 * with the tapped entry under the extra key "notification". The list is held by reference and read
 * by position in onBindViewHolder and getItemCount.
 */
package com.cytario.actransit.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.cytario.actransit.ActivityNotificationDetail;
import com.cytario.actransit.R;
import com.cytario.actransit.model.NoticeNotification;

import java.util.ArrayList;

public class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.MyViewHolder> {


    private Context mContext;
    private ArrayList<NoticeNotification> noticeList;

    public NotificationAdapter(Context mContext, ArrayList<NoticeNotification> noticeList) {
        this.mContext = mContext;
        this.noticeList = noticeList;
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {

        final NoticeNotification noticeNotification = noticeList.get(position);
        // Even positions are white and odd ones light gray. Both branches set a color because
        // recycled rows keep their last background.
        if ((position % 2) == 0) {
            holder.container.setBackgroundColor(Color.WHITE);
        } else {
            holder.container.setBackgroundColor(ContextCompat.getColor(mContext, R.color.lighter_gray_50));
        }
        holder.notification_title.setText(noticeNotification.getTitle());
        holder.notification_desc.setText(noticeNotification.getMessage());
        // Linkify scans the text already set and turns web addresses, email addresses, phone
        // numbers and similar patterns into clickable spans, so it must run after setText.
        Linkify.addLinks(holder.notification_title, Linkify.ALL);
        Linkify.addLinks(holder.notification_desc, Linkify.ALL);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is replaced on each bind and captures the item bound here, so a
                // reused row opens the notification it currently shows.
                mContext.startActivity(new Intent(mContext, ActivityNotificationDetail.class).putExtra("notification", noticeNotification));
            }
        });
    }

    /**
     * Both overrides keep the RecyclerView defaults: a single view type and no stable IDs.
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
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_notice_notification, parent, false);
        return new MyViewHolder(itemView);

    }

    @Override
    public int getItemCount() {
        return noticeList.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {

        private TextView notification_title, notification_desc;
        private LinearLayout container;

        public MyViewHolder(View view) {
            super(view);
            notification_title = view.findViewById(R.id.notification_title);
            notification_desc = view.findViewById(R.id.notification_desc);
            container = view.findViewById(R.id.item_parent);
        }

    }
}
