package com.cytario.actransit;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/**
 * Shows each label of the More list in a row and passes taps, with the row's position and label,
 * to the moreItemListener.
 */
public class MoreAdapter extends RecyclerView.Adapter<MoreAdapter.ViewHolder> {
    private ArrayList<String> items;
    private Context context;
    private moreItemListener listener;

    public MoreAdapter(ArrayList<String> items, Context context, moreItemListener listener) {
        this.items = items;
        this.context = context;
        this.listener = listener;
    }

    public interface moreItemListener {
        void onMoreItemClick(int position, String text);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final TextView name;

        public ViewHolder(View view) {
            super(view);
            name = (TextView) view.findViewById(R.id.name);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.fragment_more, viewGroup, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final String text = items.get(position);
        holder.name.setText(text);
        holder.itemView.setOnClickListener(view -> listener.onMoreItemClick(holder.getAdapterPosition(), text));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
