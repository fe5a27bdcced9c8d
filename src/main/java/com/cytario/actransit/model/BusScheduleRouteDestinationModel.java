/*
 * A plain holder filled through setters. Only destination and routeId have getters, so direction,
 * directionId, finalPassingTime and status can be written but not read through this class.
 */
package com.cytario.actransit.model;

/**
 * One entry of a stop's "RouteDestinations": a route and the destination it runs to.
 */
public class BusScheduleRouteDestinationModel {
    private String destination;
    private String direction;
    /**
     * Stays 0 until setDirectionId is called.
     */
    private int directionId;
    private String finalPassingTime;
    private String routeId;
    private String status;

    public String getDestination() {
        return destination;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public void setDirectionId(int directionId) {
        this.directionId = directionId;
    }

    public void setFinalPassingTime(String finalPassingTime) {
        this.finalPassingTime = finalPassingTime;
    }

    public String getRouteId() {
        return routeId;
    }

    public void setRouteId(String routeId) {
        this.routeId = routeId;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
