/*
 * Plain data holder for one row of a line, direction or stop picker. A single class carries the
 * fields for all three levels, and lists of further LineModel rows can hang off any instance. The
 * adapter shows displayString, matches typed text against searchField1 and searchField2, and keeps
 * isSelected in step with the row's check mark.
 */
package com.cytario.actransit.dialoge.line;

import java.util.List;

public class LineModel {
    private String linert;
    private String linertnm;
    /**
     * setLineList stores the given list itself, not a copy, so later changes to that list show
     * here; the same holds for the other two lists.
     */
    private List<LineModel> lineList;
    private String directionID;
    private String directionName;
    private List<LineModel> directionList;
    private String stopID;
    private String stopstpnm, stopGeoid;
    private int sortID;
    private double stopLat, stopLon;
    private List<LineModel> stopList;
    /**
     * The filter lower-cases this through String.valueOf, so a null value is searched as the text
     * "null". Restoring a check compares it with equals, which needs it non-null on the checked
     * row.
     */
    private String searchField1;
    /**
     * Lower-cased directly by the filter, so it must be non-null in any list that gets filtered.
     */
    private String searchField2;
    /**
     * The only text the adapter shows for a row.
     */
    private String displayString ;

    public String getLinert() {
        return linert;
    }

    public void setLinert(String linert) {
        this.linert = linert;
    }

    public String getLinertnm() {
        return linertnm;
    }

    public void setLinertnm(String linertnm) {
        this.linertnm = linertnm;
    }

    public List<LineModel> getLineList() {
        return lineList;
    }
    public void setLineList(List<LineModel> linerList) {
        this.lineList = linerList;
    }

    public String getDirectionID() {
        return directionID;
    }

    public void setDirectionID(String directionID) {
        this.directionID = directionID;
    }

    public String getDirectionName() {
        return directionName;
    }

    public void setDirectionName(String directionName) {
        this.directionName = directionName;
    }

    public List<LineModel> getDirectionList() {
        return directionList;
    }

    public void setDirectionList(List<LineModel> directionList) {
        this.directionList = directionList;
    }

    public String getStopID() {
        return stopID;
    }

    public void setStopID(String stopID) {
        this.stopID = stopID;
    }

    public String getStopstpnm() {
        return stopstpnm;
    }

    public void setStopstpnm(String stopName) {
        this.stopstpnm = stopName;
    }

    public String getGeoid() {
        return stopGeoid;
    }

    public void setGeoid(String stopGeoid) {
        this.stopGeoid = stopGeoid;
    }

    public int getSortID() {
        return sortID;
    }

    public void setSortID(int sortID) {
        this.sortID = sortID;
    }

    public double getLat() {
        return stopLat;
    }

    public void setLat(double stopLat) {
        this.stopLat = stopLat;
    }

    public double getLon() {
        return stopLon;
    }

    public void setLon(double stopLon) {
        this.stopLon = stopLon;
    }

    public List<LineModel> getStopList() {
        return stopList;
    }

    public void setStopList(List<LineModel> stopList) {
        this.stopList = stopList;
    }

    /**
     * Read by binding to show the check mark and record the selected position; the filter clears
     * it on every matching row and sets it again on the one equal to the checked row.
     */
    private boolean isSelected;

    public String getSearchField1() {
        return searchField1;
    }

    public void setSearchField1(String searchField1) {
        this.searchField1 = searchField1;
    }

    public String getSearchField2() {
        return searchField2;
    }

    public void setSearchField2(String searchField2) {
        this.searchField2 = searchField2;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    public String getDisplayString() {
        return displayString;
    }

    public void setDisplayString(String displayString) {
        this.displayString = displayString;
    }
}
