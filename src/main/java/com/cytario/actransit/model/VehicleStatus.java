/*
 * Holds a vehicle id with a status string and a color string, which are fixed at construction
 * because the class has no setters. The static labels supply status text values, but the
 * constructor does not check the status against them.
 */
package com.cytario.actransit.model;

public class VehicleStatus {
    private String VehicleId;
    private String status;
    private String color;
    public static String DUE="Due";
    public static String SOME_CROWDING="Some Crowding";
    public static String CROWDED="Crowded";
    public static String NOT_CROWDED="Not Crowded";

    public VehicleStatus(String vehicleId, String status, String color) {
        VehicleId = vehicleId;
        this.status = status;
        this.color = color;
    }

    public String getVehicleId() {
        return VehicleId;
    }

    public String getColor() {
        return color;
    }

    public String getStatus() {
        return status;
    }


}
