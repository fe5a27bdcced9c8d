package com.cytario.actransit;

import android.content.Context;

import com.cytario.actransit.more.MoreModel;
import com.cytario.actransit.more.MoreRecyclerAdapter;

import java.util.ArrayList;

/**
 * MoreRecyclerAdapter for plain labels: shows each label of the More list in a row and passes taps,
 * with the row's position and label, to the moreItemListener.
 */
public class MoreAdapter extends MoreRecyclerAdapter {

    public MoreAdapter(ArrayList<String> items, Context context, moreItemListener listener) {
        this(context, toModels(items), listener);
    }

    private MoreAdapter(Context context, ArrayList<MoreModel> models, moreItemListener listener) {
        super(models, context);
        setiMoreItemListener(model -> listener.onMoreItemClick(models.indexOf(model), model.getItemText()));
    }

    private static ArrayList<MoreModel> toModels(ArrayList<String> items) {
        ArrayList<MoreModel> models = new ArrayList<>();
        for (String item : items) {
            MoreModel model = new MoreModel();
            model.setItemText(item);
            models.add(model);
        }
        return models;
    }

    public interface moreItemListener {
        void onMoreItemClick(int position, String text);
    }
}
