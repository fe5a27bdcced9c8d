/*
 * Carries the same stop data as BusStop except the LatLng, the Location and the direction id, so
 * default Java serialization covers every field without custom writeObject or readObject methods.
 * Nested stops are held as BusStopSerializable, which keeps the whole tree in this one type.
 */
package com.cytario.actransit.model;

import com.cytario.actransit.dialoge.line.LineModel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class BusStopSerializable implements Serializable {
    private int mStopId;
    private String mName;
    private double mLatitude;
    private double mLongitude;
    private String mScheduledTime;
    /**
     * Starts as an empty list, so getBusStopsModels returns non-null unless a caller sets null.
     */
    private List<BusStopSerializable> busStopsModels = new ArrayList<>();
    private String rt;
    private boolean isSelected = false;
    /**
     * Stays 0 until setDistance is called.
     */
    private double distance = 0;

    /**
     * Null until set; when present it is serialized with the object, so LineModel must be
     * serializable.
     */
    private ArrayList<LineModel> stopsList;

    public void setStopId(int mStopId) {
        this.mStopId = mStopId;
    }

    public void setName(String mName) {
        this.mName = mName;
    }

    public void setLatitude(double mLatitude) {
        this.mLatitude = mLatitude;
    }

    public void setLongitude(double mLongitude) {
        this.mLongitude = mLongitude;
    }

    public void setScheduledTime(String mScheduledTime) {
        this.mScheduledTime = mScheduledTime;
    }

    public void setBusStopsModels(List<BusStopSerializable> busStopsModels) {
        this.busStopsModels = busStopsModels;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    public int getStopId() {
        return mStopId;
    }

    public String getName() {
        return mName;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public String getScheduledTime() {
        return mScheduledTime;
    }

    public List<BusStopSerializable> getBusStopsModels() {
        return busStopsModels;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public String getRt() {
        return rt;
    }

    public void setRt(String rt) {
        this.rt = rt;
    }

    public ArrayList<LineModel> getStopsList() {
        return stopsList;
    }

    public void setStopsList(ArrayList<LineModel> stopsList) {
        this.stopsList = stopsList;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }
}
