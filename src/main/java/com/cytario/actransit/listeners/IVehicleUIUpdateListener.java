/*
 * Callback telling the UI that the vehicle changed and whether a prediction exists.
 */
package com.cytario.actransit.listeners;

public interface IVehicleUIUpdateListener {
    public void onVehicleChanged(boolean isPredection);
}
