/*
 * Describes one vehicle inside a Prediction's vehicles list, with its route, stop, prediction and
 * schedule times as strings, a delay flag and a favorite marker. Equality and hashing use
 * vehicleID alone, so entries for the same vehicle with different times count as duplicates.
 */
package com.cytario.actransit.model;

import java.io.Serializable;
import java.util.Objects;

public class Vehicle implements Serializable {

    private String vehicleID;
    private String predictionTime;
    private String route;
    private String scheduleTime;
    private String stopId;
    private String type;
    private String dyn;
    private String prdctdn;
    private boolean dly;
    /**
     * Starts false, and only setFavoriteVehicle changes it.
     */
    private boolean favoriteVehicle = false;

    public String getVehicleID() {
        return vehicleID;
    }

    public String getPredictionTime() {
        return predictionTime;
    }

    public String getRoute() {
        return route;
    }

    public String getScheduleTime() {
        return scheduleTime;
    }

    public String getStopId() {
        return stopId;
    }

    public String getType() {
        return type;
    }

    public String getDyn() {
        return dyn;
    }

    public String getPrdctdn() {
        return prdctdn;
    }

    public boolean isDly() {
        return dly;
    }

    public void setVehicleID(String vehicleID) {
        this.vehicleID = vehicleID;
    }

    public void setPredictionTime(String predictionTime) {
        this.predictionTime = predictionTime;
    }

    public void setRoute(String route) {
        this.route = route;
    }

    public void setScheduleTime(String scheduleTime) {
        this.scheduleTime = scheduleTime;
    }

    public void setStopId(String stopId) {
        this.stopId = stopId;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setDyn(String dyn) {
        this.dyn = dyn;
    }

    public void setPrdctdn(String prdctdn) {
        this.prdctdn = prdctdn;
    }

    public void setDly(boolean dly) {
        this.dly = dly;
    }

    public boolean isFavoriteVehicle() {
        return favoriteVehicle;
    }

    public void setFavoriteVehicle(boolean favoriteVehicle) {
        this.favoriteVehicle = favoriteVehicle;
    }

    /**
     * Only vehicleID is compared, and Objects.equals treats two null IDs as equal, so every
     * vehicle without an ID equals every other one.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Vehicle vehicle = (Vehicle) o;
        return Objects.equals(vehicleID, vehicle.vehicleID);
    }

    /**
     * Matches equals by hashing vehicleID alone, so a HashSet keeps one entry per ID, and all
     * vehicles with a null ID share a hash.
     */
    @Override
    public int hashCode() {
        return Objects.hash(vehicleID);
    }
}
