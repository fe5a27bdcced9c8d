/*
 * Bundles the inputs a bottom sheet is built from: a layout resource ID, the hosting activity, and
 * the prediction and vehicle it acts on. The constructor fills every field and any setter can
 * replace one later. No field is checked for null, so each getter returns whatever was last set.
 */
package com.cytario.actransit.bottomsheet;

import androidx.appcompat.app.AppCompatActivity;

import com.cytario.actransit.model.Prediction;
import com.cytario.actransit.model.Vehicle;

public class BottomSlideParams {

    /**
     * Passed straight to setContentView when the sheet is built, so it must name a layout holding
     * the rows the sheet looks up.
     */
    private int viewLayoutID;
    private AppCompatActivity activity;
    private Prediction prediction;

    private Vehicle vehicle;

    public BottomSlideParams(int viewLayoutID, AppCompatActivity activity, Prediction prediction, Vehicle vehicle) {
        this.viewLayoutID = viewLayoutID;
        this.activity = activity;
        this.prediction = prediction;
        this.vehicle = vehicle;
    }

    public void setViewLayoutID(int viewLayoutID) {
        this.viewLayoutID = viewLayoutID;
    }

    public void setActivity(AppCompatActivity activity) {
        this.activity = activity;
    }

    public void setPrediction(Prediction prediction) {
        this.prediction = prediction;
    }

    public void setVehicle(Vehicle vehicle) {
        this.vehicle = vehicle;
    }

    public int getViewLayoutID() {
        return viewLayoutID;
    }

    public AppCompatActivity getActivity() {
        return activity;
    }

    public Prediction getPrediction() {
        return prediction;
    }

    public Vehicle getVehicle() {
        return vehicle;
    }
}
