/*
 * Callback reporting a prediction together with its new favorite flag.
 */
package com.cytario.actransit.listeners;

import com.cytario.actransit.model.Prediction;

public interface IFavoriteListener {
    void onPredictionFavorite(Prediction prediction, boolean isFavorite);
}
