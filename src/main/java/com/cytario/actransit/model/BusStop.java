/*
 * Holds one stop's id, name, coordinates, scheduled time, distance and selection flag, plus nested
 * stops and LineModel entries, as mutable fields that are set one at a time. Coordinates exist
 * twice, as the plain mLatitude and mLongitude doubles and as the mLatlong LatLng, and no setter
 * keeps the two in step. Java serialization writes the non-transient fields by default, and the
 * private writeObject/readObject pair carries mLatlong alongside them.
 */
package com.cytario.actransit.model;

import android.location.Location;

import com.cytario.actransit.dialoge.line.LineModel;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Serializable stop record. mLatlong is written by hand as two doubles in writeObject and rebuilt
 * from them in readObject. mLocation is not written, so it is null after reading.
 */
public class BusStop implements Serializable {

    private int mStopId;
    private String mName;
    private String rt;

    private double mLatitude;
    private double mLongitude;

    /**
     * Transient, so default serialization skips it, but writeObject reads it directly; it must be
     * non-null whenever this stop, or any stop listing it in busStopsModels, is serialized.
     */
    private transient LatLng mLatlong;

    private String mScheduledTime;
    private double mDistance = 0;
    /**
     * Starts empty rather than null; each nested BusStop is written by default serialization and
     * so runs its own writeObject.
     */
    private List<BusStop> busStopsModels = new ArrayList<>();
    private boolean isSelected = false;

    private transient Location mLocation;

    private String directionID;

    /**
     * Null until set; when present it is serialized with the stop, so its LineModel entries must
     * be serializable too.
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

    public void setBusStopsModels(List<BusStop> busStopsModels) {
        this.busStopsModels = busStopsModels;
    }


    public void setLocation(Location mLocation) {
        this.mLocation = mLocation;
    }

    public void setLatlong(LatLng mLatlong) {
        this.mLatlong = mLatlong;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    public void setDirectionID(String directionID) {
        this.directionID = directionID;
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

    public List<BusStop> getBusStopsModels() {
        return busStopsModels;
    }

    public Location getLocation() {
        return mLocation;
    }

    public LatLng getLatlong() {
        return mLatlong;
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

    public String getDirectionID() {
        return directionID;
    }

    public ArrayList<LineModel> getStopsList() {
        return stopsList;
    }

    public void setStopsList(ArrayList<LineModel> stopsList) {
        this.stopsList = stopsList;
    }

    private void writeObject(ObjectOutputStream oos) throws IOException {
        oos.defaultWriteObject();
        // Latitude is written first, and readObject must read the two doubles in this same order.
        oos.writeDouble(mLatlong.latitude);
        oos.writeDouble(mLatlong.longitude);
    }

    private void readObject(ObjectInputStream ois)
            throws IOException, ClassNotFoundException {
        ois.defaultReadObject();
        // Java evaluates arguments left to right, so the first readDouble becomes latitude and the
        // second longitude; a stop written with 37.8 and -122.27 is read back with that same
        // LatLng.
        this.mLatlong = new LatLng(ois.readDouble(), ois.readDouble());
    }

    public double getDistance() {
        return mDistance;
    }

    public void setDistance(double mDistance) {
        this.mDistance = mDistance;
    }
}
