/*
 * Callback that receives a Prediction to register as a favorite vehicle.
 */
package com.cytario.actransit.listeners;

import com.cytario.actransit.model.Prediction;

public interface IRegisterFavorite {
    public void registerFavoriteVehicle(Prediction newFavVehicleHeader);
}
