/*
 * Callback interface with one method that receives a stop id as a string.
 */
package com.cytario.actransit.listeners;

public interface BusScheduleSingleListener {
    void onSinglePredictionCall(String stopId);
}
