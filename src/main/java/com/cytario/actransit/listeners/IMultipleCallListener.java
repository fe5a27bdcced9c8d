/*
 * Callback for a batch of calls: valid or error results per prediction, completion of all calls,
 * and completion of vehicle status.
 */
package com.cytario.actransit.listeners;

import com.cytario.actransit.model.Prediction;

public interface IMultipleCallListener {

    void onAllCallsFinished(Prediction prediction);

    void onErrorPredictionReceived(Prediction prediction);

    void onValidPredictionReceived(Prediction prediction);
    void onVehicleStatusFinished();
}
