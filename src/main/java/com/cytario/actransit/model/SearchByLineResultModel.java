/*
 * Holds one search-by-line result: a stop ID, route and direction with a selection flag, all
 * supplied to the constructor and changeable through setters.
 */
package com.cytario.actransit.model;

import java.io.Serializable;

/**
 * With no equals or hashCode override, two results that have the same stop, route and direction
 * are still distinct in lists and sets.
 */
public class SearchByLineResultModel implements Serializable {
    private String stopID;
    private String route;
    private String direction;
    private boolean isSelected;

    public SearchByLineResultModel(String stopID, String route, String direction, boolean isSelected) {
        this.stopID = stopID;
        this.route = route;
        this.direction = direction;
        this.isSelected = isSelected;
    }

    public String getStopID() {
        return stopID;
    }

    public String getRoute() {
        return route;
    }

    public String getDirection() {
        return direction;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setStopID(String stopID) {
        this.stopID = stopID;
    }

    public void setRoute(String route) {
        this.route = route;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }
}
