// Stand-in for the Places SDK com.google.android.libraries.places.api.model.Place: a picked place holding the
// fields that were asked for (the others are null). Serializable, so it travels in a result Intent.
package com.google.android.libraries.places.api.model;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;

public final class Place implements Serializable {

    public enum Field {
        ID, NAME, LAT_LNG
    }

    private final String id;
    private final String name;
    private final Double latitude;
    private final Double longitude;

    public Place(String id, String name, LatLng latLng) {
        this.id = id;
        this.name = name;
        latitude = latLng != null ? latLng.latitude : null;
        longitude = latLng != null ? latLng.longitude : null;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public LatLng getLatLng() {
        return latitude != null ? new LatLng(latitude, longitude) : null;
    }
}
