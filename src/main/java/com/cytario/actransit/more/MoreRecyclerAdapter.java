/*
 * Binds a list of MoreModel to rows inflated from fragment_more, one row per item, showing the
 * item's text in the name view. Each row's tap passes its model to the IMoreItemListener given to
 * setiMoreItemListener. The list is stored as passed, and getItemCount reports its current size.
 */
package com.cytario.actransit.more;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cytario.actransit.R;
import com.cytario.actransit.listeners.IMoreItemListener;

import java.util.ArrayList;

public class MoreRecyclerAdapter extends RecyclerView.Adapter<MoreRecyclerAdapter.ViewHolder> {
    private ArrayList<MoreModel> moreModelArrayList;
    private Context context;

    public MoreRecyclerAdapter(ArrayList<MoreModel> moreModelArrayList, Context context) {
        this.moreModelArrayList = moreModelArrayList;
        this.context = context;
    }

    /**
     * Caches the row view and its name TextView so onBindViewHolder does not look them up again.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView name;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            name = view.findViewById(R.id.name);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.fragment_more, viewGroup, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // The model is captured as final, so a tap reports the item that was bound to this row at
        // that time.
        final MoreModel model = moreModelArrayList.get(position);
        holder.name.setText(model.getItemText());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener field is read at tap time, so it may be set after binding but must
                // not be null by the first tap.
                iMoreItemListener.onMoreItemClicked(model);
            }
        });

    }

    @Override
    public int getItemCount() {
        // Row count equals the list size; an empty list shows no rows.
        return moreModelArrayList.size();
    }

    private IMoreItemListener iMoreItemListener;

    public void setiMoreItemListener(IMoreItemListener iMoreItemListener) {
        this.iMoreItemListener = iMoreItemListener;
    }
}
