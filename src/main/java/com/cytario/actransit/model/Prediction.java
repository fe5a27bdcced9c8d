/*
 * Carries one arrival prediction for a stop, route and direction, along with the vehicles
 * predicted for it, service notices, an optional nested list of further predictions, and screen
 * state such as favorite flags and a horizontal scroll position. Identity for equals and hashCode
 * comes only from stopID, route and routeDirection, so predictions that differ only in vehicles or
 * times are treated as the same entry. The constructor gives those three keys empty strings and
 * creates the vehicle, favorite-vehicle and trip-favorite lists, so their getters return a list
 * unless a setter later stores null. getVehicles restores an empty list after a null is set, and
 * getFavoriteVehicleID removes duplicates in place on every call.
 */
package com.cytario.actransit.model;

import com.cytario.actransit.utils.User;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public class Prediction implements Serializable {

    private String vehicleID;
    private String destinationStopID;
    private boolean dly;
    private String dny;
    private boolean isFavorite;
    private String geoID;
    private String predictionDone;
    private String route;
    private String routeDescription;
    private String routeDirection;
    private String routeDirectionDesc;
    private String routeID;
    private String sequence;
    private String stopID;
    private String stopName;
    private String tablockID;
    private String tatripID;
    private String timeStamp;
    private String tripDyn;
    private String tripID;
    private String zonePrediction;
    /**
     * Handed out live by getVehicles, so callers that add to the returned list change this
     * prediction directly.
     */
    private List<Vehicle> vehicles;
    private String predictionTime;
    private String scheduleTime;
    private String type;
    /**
     * Not set by the constructor, so getList returns null until setList is called.
     */
    private List<Prediction> list;
    /**
     * Also left null by the constructor, so callers of getNotices must handle null.
     */
    private List<Notice> notices;
    private boolean isOffline;
    private boolean isFavouriteVisible;
    private String prdctdn;
    private int scrollXposition;
    /**
     * Must stay a non-null, modifiable list, because getFavoriteVehicleID clears and refills it; a
     * null or unmodifiable list passed to setFavoriteVehicleID makes that getter throw.
     */
    private List<String> favoriteVehicleID;
    private boolean isTripFavorite = false;
    private boolean whatif = false;
    private boolean isForcly;
    private double distance;
    private int vehicleTime;
    private User userInfo;
    /**
     * Created empty by the constructor and returned live by its getter; unlike favoriteVehicleID,
     * nothing here removes duplicates from it.
     */
    private List<String> tripFavoriteScheduleTime;

    public boolean isForcly() {
        return isForcly;
    }

    public void setForcly(boolean forcly) {
        isForcly = forcly;
    }

    public String getVehicleID() {
        return vehicleID;
    }

    public String getDestinationStopID() {
        return destinationStopID;
    }

    public boolean isDly() {
        return dly;
    }

    public String getDny() {
        return dny;
    }

    public boolean isFavorite() {
        return isFavorite;
    }

    public String getGeoID() {
        return geoID;
    }

    public String getPredictionDone() {
        return predictionDone;
    }

    public String getRoute() {
        return route;
    }

    public String getRouteDescription() {
        return routeDescription;
    }

    public String getRouteDirection() {
        return routeDirection;
    }

    public String getRouteDirectionDesc() {
        return routeDirectionDesc;
    }

    public String getRouteID() {
        return routeID;
    }

    public String getSequence() {
        return sequence;
    }

    public String getStopID() {
        return stopID;
    }

    public String getStopName() {
        return stopName;
    }

    public String getTablockID() {
        return tablockID;
    }

    public String getTatripID() {
        return tatripID;
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    public String getTripDyn() {
        return tripDyn;
    }

    public String getTripID() {
        return tripID;
    }

    public String getZonePrediction() {
        return zonePrediction;
    }

    /**
     * Replaces a null list, for example after setVehicles(null), with a new empty one and keeps
     * it, so this getter never returns null and later calls see the same list.
     */
    public List<Vehicle> getVehicles() {
        if(vehicles==null){
            vehicles = new ArrayList<>();
        }
        return vehicles;
    }

    public String getPredictionTime() {
        return predictionTime;
    }

    public String getScheduleTime() {
        return scheduleTime;
    }

    public String getType() {
        return type;
    }

    public List<Prediction> getList() {
        return list;
    }

    public List<Notice> getNotices() {
        return notices;
    }

    public boolean isFavouriteVisible() {
        return isFavouriteVisible;
    }

    public String getPrdctdn() {
        return prdctdn;
    }

    public void setVehicleID(String vehicleID) {
        this.vehicleID = vehicleID;
    }

    public void setDestinationStopID(String destinationStopID) {
        this.destinationStopID = destinationStopID;
    }

    public void setDly(boolean dly) {
        this.dly = dly;
    }

    public void setDny(String dny) {
        this.dny = dny;
    }

    public void setFavorite(boolean favorite) {
        isFavorite = favorite;
    }

    public void setGeoID(String geoID) {
        this.geoID = geoID;
    }

    public void setPredictionDone(String predictionDone) {
        this.predictionDone = predictionDone;
    }

    public void setRoute(String route) {
        this.route = route;
    }

    public void setRouteDescription(String routeDescription) {
        this.routeDescription = routeDescription;
    }

    public void setRouteDirection(String routeDirection) {
        this.routeDirection = routeDirection;
    }

    public void setRouteDirectionDesc(String routeDirectionDesc) {
        this.routeDirectionDesc = routeDirectionDesc;
    }

    public void setRouteID(String routeID) {
        this.routeID = routeID;
    }

    public void setSequence(String sequence) {
        this.sequence = sequence;
    }

    public void setStopID(String stopID) {
        this.stopID = stopID;
    }

    public void setStopName(String stopName) {
        this.stopName = stopName;
    }

    public void setTablockID(String tablockID) {
        this.tablockID = tablockID;
    }

    public void setTatripID(String tatripID) {
        this.tatripID = tatripID;
    }

    public void setTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }

    public void setTripDyn(String tripDyn) {
        this.tripDyn = tripDyn;
    }

    public void setTripID(String tripID) {
        this.tripID = tripID;
    }

    public void setZonePrediction(String zonePrediction) {
        this.zonePrediction = zonePrediction;
    }

    public void setVehicles(List<Vehicle> vehicles) {
        this.vehicles = vehicles;
    }

    public void setPredictionTime(String predictionTime) {
        this.predictionTime = predictionTime;
    }

    public void setScheduleTime(String scheduleTime) {
        this.scheduleTime = scheduleTime;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setList(List<Prediction> list) {
        this.list = list;
    }

    public void setNotices(List<Notice> notices) {
        this.notices = notices;
    }

    public boolean isOffline() {
        return isOffline;
    }

    public void setOffline(boolean offline) {
        isOffline = offline;
    }

    public void setFavouriteVisible(boolean favouriteVisible) {
        isFavouriteVisible = favouriteVisible;
    }

    public int getScrollXposition() {
        return scrollXposition;
    }

    public void setScrollXposition(int scrollXposition) {
        this.scrollXposition = scrollXposition;
    }

    public void setPrdctdn(String prdctdn) {
        this.prdctdn = prdctdn;
    }


    /**
     * Removes duplicates by copying into a HashSet, clearing the list, then adding the set back
     * into the same list object, which is also the one returned. The resulting order follows
     * HashSet iteration, not insertion: ["12", "7", "12"] becomes two entries, "12" and "7", in
     * whatever order the set yields. Every call changes the stored list, so references obtained
     * earlier see the change.
     */
    public List<String> getFavoriteVehicleID() {
        Set<String> hashSet = new HashSet<>(favoriteVehicleID);
        favoriteVehicleID.clear();
        favoriteVehicleID.addAll(hashSet);
        return favoriteVehicleID;
    }

    public void setFavoriteVehicleID(List<String> favoriteVehicleID) {
        this.favoriteVehicleID = favoriteVehicleID;
    }

    /**
     * Empty strings rather than null for route, routeDirection and stopID give equals and hashCode
     * defined values to compare. As a result, a fresh prediction equals any other fresh one until
     * these fields are set.
     */
    public Prediction() {
        isFavouriteVisible = false;
        route = "";
        routeDirection = "";
        stopID = "";
        isOffline = false;
        isForcly = false;
        this.favoriteVehicleID = new ArrayList<>();
        distance = 0d;
        vehicleTime = 0;
        vehicles = new ArrayList<>();
        tripFavoriteScheduleTime = new ArrayList<>();
    }

    public boolean isTripFavorite() {
        return isTripFavorite;
    }

    public void setTripFavorite(boolean tripFavorite) {
        isTripFavorite = tripFavorite;
    }

    public boolean isWhatif() {
        return whatif;
    }

    public void setWhatif(boolean whatif) {
        this.whatif = whatif;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public int getVehicleTime() {
        return vehicleTime;
    }

    public void setVehicleTime(int vehicleTime) {
        this.vehicleTime = vehicleTime;
    }

    /**
     * All branches together amount to isFavorite() || isTripFavorite(). For example, favorite=true
     * with tripFavorite=false returns true through the second branch, and false is returned only
     * when both flags are false.
     */
    public boolean manageFavoriteUI() {
        if (isFavorite() && isTripFavorite()) {
            return true;
        } else if (isFavorite() && !isTripFavorite()) {
            return true;
        } else if (!isFavorite() && isTripFavorite()) {
            return true;
        } else if (isFavorite() || isTripFavorite()) {
            return true;
        }
        return false;
    }

    public User getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(User userInfo) {
        this.userInfo = userInfo;
    }

    public List<String> getTripFavoriteScheduleTime() {
        return tripFavoriteScheduleTime;
    }

    public void setTripFavoriteScheduleTime(List<String> tripFavoriteScheduleTime) {
        this.tripFavoriteScheduleTime = tripFavoriteScheduleTime;
    }

    /**
     * Compares only stopID, route and routeDirection, so List.contains, indexOf or a HashSet will
     * match a prediction that has different vehicles, times or flags. The getClass check means an
     * instance of a subclass never equals a plain Prediction.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Prediction that = (Prediction) o;
        return Objects.equals(stopID, that.stopID) && Objects.equals(route, that.route) && Objects.equals(routeDirection, that.routeDirection);
    }

    /**
     * Hashes the same three fields as equals, so equal predictions share a hash. Changing stopID,
     * route or routeDirection after insertion into a HashSet or HashMap leaves the entry under its
     * old hash, where lookups miss it.
     */
    @Override
    public int hashCode() {
        return Objects.hash(stopID, route, routeDirection);
    }
}
