/*
 * Plain holder for one stop's id, a status string and a list of route-destination models, filled
 * through setters that do no checks or copies.
 */
package com.cytario.actransit.model;

import java.util.ArrayList;

public class BusScheduleModelDestinationApi {

    private String stopID;
    private String status;

    /**
     * Null until setBusScheduleRouteDestinationModels is called; the getter returns this same list
     * object, so every caller shares and can change it.
     */
    private ArrayList<BusScheduleRouteDestinationModel> busScheduleRouteDestinationModels;

    public String getStopID() {
        return stopID;
    }

    public void setStopID(String stopID) {
        this.stopID = stopID;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public ArrayList<BusScheduleRouteDestinationModel> getBusScheduleRouteDestinationModels() {
        return busScheduleRouteDestinationModels;
    }

    public void setBusScheduleRouteDestinationModels(ArrayList<BusScheduleRouteDestinationModel> busScheduleRouteDestinationModels) {
        this.busScheduleRouteDestinationModels = busScheduleRouteDestinationModels;
    }
}
