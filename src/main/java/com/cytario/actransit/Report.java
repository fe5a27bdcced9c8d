/*
 * A serializable value object. Most fields are fixed by the constructor; only resolution, status,
 * comments, guid, timeStamp, sortGroup and imageFile can change afterwards. Every field is a
 * String, int, File or one of the serializable Address, LostItem or Employee, so whole report
 * lists can be written and read back.
 */
package com.cytario.actransit;

import java.io.File;
import java.io.Serializable;

/**
 * A report sent by this device (incident, lost item or pass-up), kept in the serialized report
 * list. date is "MM-dd-yyyy"; timeStamp, set when saved, is "MM-dd-yyyy HH:mm:ss" and orders the
 * list.
 */
public class Report implements Serializable {
    /**
     * The version is fixed at 1 so saved lists stay readable; changing the type of a field breaks
     * reading lists already saved.
     */
    private static final long serialVersionUID = 1L;
    private String id;
    private String firstName;
    private String lastName;
    private String email;
    private String mobile;
    private String date;
    private String time;
    private String vehicle;
    private String route_line;
    private String location;
    private String resolution;
    private LostItem lostItem;
    private Employee employee;
    private String type;
    private String status;
    private String destination;
    private String comments;
    private Address address;
    private int feedbackId;
    /**
     * Not set by the constructor; it is null until setGuid.
     */
    private String guid;
    private String timeStamp;
    /**
     * Written by setSortGroup; the class has no getter for it.
     */
    private int sortGroup;
    /**
     * Serialization keeps only the File's path, not the image bytes, so the file must still exist
     * when a restored report uses it.
     */
    private File imageFile;

    /**
     * The constructor takes 19 values in this fixed order; guid, timeStamp and imageFile stay null
     * and sortGroup stays 0.
     */
    public Report(String id, String firstName, String lastName, String email, String mobile, String date, String time,
                  String vehicle, String route_line, String location, String resolution, LostItem lostItem, Employee employee,
                  String type, String status, String destination, String comments, Address address, int feedbackId) {
        this.id = id;
        this.firstName = firstName;
        this.lastName = lastName;
        this.email = email;
        this.mobile = mobile;
        this.date = date;
        this.time = time;
        this.vehicle = vehicle;
        this.route_line = route_line;
        this.location = location;
        this.resolution = resolution;
        this.lostItem = lostItem;
        this.employee = employee;
        this.type = type;
        this.status = status;
        this.destination = destination;
        this.comments = comments;
        this.address = address;
        this.feedbackId = feedbackId;
    }

    public String getId() {
        return id;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getEmail() {
        return email;
    }

    public String getMobile() {
        return mobile;
    }

    public String getDate() {
        return date;
    }

    public String getTime() {
        return time;
    }

    public String getVehicle() {
        return vehicle;
    }

    public String getRoute_line() {
        return route_line;
    }

    public String getLocation() {
        return location;
    }

    public String getResolution() {
        return resolution;
    }

    public void setResolution(String resolution) {
        this.resolution = resolution;
    }

    public LostItem getLostItem() {
        return lostItem;
    }

    public Employee getEmployee() {
        return employee;
    }

    public String getType() {
        return type;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getDestination() {
        return destination;
    }

    public String getComments() {
        return comments;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    public Address getAddress() {
        return address;
    }

    public int getFeedbackId() {
        return feedbackId;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }

    public void setSortGroup(int sortGroup) {
        this.sortGroup = sortGroup;
    }

    public File getImageFile() {
        return imageFile;
    }

    public void setImageFile(File imageFile) {
        this.imageFile = imageFile;
    }
}
