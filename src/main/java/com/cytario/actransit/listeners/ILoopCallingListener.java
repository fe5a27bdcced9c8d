/*
 * Callback with three outcomes: finished with a prediction and an availability flag, error with a
 * message, or nothing received.
 */
package com.cytario.actransit.listeners;

import com.cytario.actransit.model.Prediction;

public interface ILoopCallingListener {
    public void onAllFinished(Prediction prediction, boolean predectionAvailalbe);
    public void onError(String message, boolean isValidPrediction);
    public void noPredictionReceived();
}
