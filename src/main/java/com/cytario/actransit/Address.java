package com.cytario.actransit;

import java.io.Serializable;

/**
 * A reverse-geocoded place picked on the map. name is the street name; the formatted address is
 * what the forms show as the location.
 */
public class Address implements Serializable {
    private static final long serialVersionUID = 1L;
    private String name;
    private String state;
    private String city;
    private String postalCode;
    private String formattedAddress;
    private String streetNumber;

    public Address(String name, String state, String city, String postalCode, String formattedAddress, String streetNumber) {
        this.name = name;
        this.state = state;
        this.city = city;
        this.postalCode = postalCode;
        this.formattedAddress = formattedAddress;
        this.streetNumber = streetNumber;
    }

    public String getName() {
        return name;
    }

    public String getState() {
        return state;
    }

    public String getCity() {
        return city;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public String getAbsoluteAddress() {
        return formattedAddress;
    }
}
