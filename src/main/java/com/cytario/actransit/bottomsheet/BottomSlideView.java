/*
 * Builds and wires a modal bottom sheet from a BottomSlideParams. createBottomSlideView must run
 * first: it creates the dialog on the params' activity, sets the params' layout as its content,
 * then hooks up the schedule, pass-up and cancel rows. The schedule and pass-up rows both forward
 * the prediction, vehicle, dialog and tapped view to one listener method, which can only tell them
 * apart by the view. Cancel only dismisses. The pass-up row is shown only when the prediction has
 * a non-empty route and direction.
 */
package com.cytario.actransit.bottomsheet;

import android.view.View;
import android.widget.TextView;

import com.cytario.actransit.R;
import com.cytario.actransit.listeners.IBottomSlideViewListener;
import com.cytario.actransit.model.Prediction;
import com.google.android.material.bottomsheet.BottomSheetDialog;

public class BottomSlideView {

    BottomSheetDialog bottomSheetDialog;
    private BottomSlideParams params;
    IBottomSlideViewListener clickListener;


    public BottomSlideView(BottomSlideParams params, IBottomSlideViewListener listener) {
        this.params = params;
        this.clickListener = listener;
    }

    /**
     * True only when route and direction are both non-null and non-empty; route "51A" with a null
     * direction gives false. The prediction itself must not be null.
     */
    private boolean validatePassUp(Prediction prediction) {
        return prediction.getRoute() != null && !prediction.getRoute().equals("") && prediction.getRouteDirection() != null && !prediction.getRouteDirection().equals("");
    }

    private void initViews(final BottomSheetDialog bottomSheetDialog) {
        TextView mScheduleTxt = bottomSheetDialog.findViewById(R.id.txtBusSchedule);
        // Keeps the dialog on the view's tag, so code handed just the view can still reach the
        // sheet.
        mScheduleTxt.setTag(bottomSheetDialog);
        mScheduleTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener the row does nothing when tapped.
                if (clickListener != null) {
                    clickListener.onBottomViewItemClick(params.getPrediction(), params.getVehicle(), bottomSheetDialog, v);
                }
            }
        });
        TextView mPassUpTxt = bottomSheetDialog.findViewById(R.id.txtReportPassup);
        mPassUpTxt.setTag(bottomSheetDialog);
        mPassUpTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    clickListener.onBottomViewItemClick(params.getPrediction(), params.getVehicle(), bottomSheetDialog, v);
                }
            }
        });

        TextView mCancelTxt = bottomSheetDialog.findViewById(R.id.txtCancel);
        mCancelTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bottomSheetDialog.dismiss();
            }
        });

        // Decided once per build from the params' current prediction; changing the prediction
        // later does not update the row.
        if (!validatePassUp(params.getPrediction())) {
            mPassUpTxt.setVisibility(View.GONE);
        } else {
            mPassUpTxt.setVisibility(View.VISIBLE);
        }

        // Stores the same dialog the field already holds, so getBottomSheetDialog returns the
        // wired sheet.
        setBottomSheetDialog(bottomSheetDialog);
    }

    public void createBottomSlideView() {

        bottomSheetDialog = new BottomSheetDialog(params.getActivity());
        // The layout must contain txtBusSchedule, txtReportPassup and txtCancel, since initViews
        // calls methods on each lookup result.
        bottomSheetDialog.setContentView(params.getViewLayoutID());
        initViews(bottomSheetDialog);
    }

    public BottomSheetDialog getBottomSheetDialog() {
        return bottomSheetDialog;
    }

    public void setBottomSheetDialog(BottomSheetDialog bottomSheetDialog) {
        this.bottomSheetDialog = bottomSheetDialog;
    }
}
