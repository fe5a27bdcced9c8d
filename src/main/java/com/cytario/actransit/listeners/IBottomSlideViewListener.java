/*
 * Callback for a bottom-sheet item click, passing the prediction, the vehicle, the sheet and its
 * view.
 */
package com.cytario.actransit.listeners;

import android.view.View;

import com.cytario.actransit.model.Prediction;
import com.cytario.actransit.model.Vehicle;
import com.google.android.material.bottomsheet.BottomSheetDialog;

public interface IBottomSlideViewListener {
    void onBottomViewItemClick(Prediction prediction, Vehicle vehicle, BottomSheetDialog bottomSheetDialog, View dialogView);
}
