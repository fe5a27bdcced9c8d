/*
 * Callback asking for a prediction's menu, passing the prediction and its vehicle.
 */
package com.cytario.actransit.listeners;

import com.cytario.actransit.model.Prediction;
import com.cytario.actransit.model.Vehicle;

public interface IOptionsListener {
    public void onPredictionMenu(Prediction prediction, Vehicle vehicle);
}
