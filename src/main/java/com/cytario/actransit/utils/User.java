/*
 * Holds the device's Android ID and messaging token in one process-wide instance, created on first
 * request; both fields stay null until set.
 */
package com.cytario.actransit.utils;

import java.io.Serializable;

/**
 * This device as a push-notification subscriber: its Android ID and its messaging token.
 */
public class User implements Serializable {
    private static User instance;
    private String androidID;
    private String deviceToken;

    /**
     * Synchronized, so two threads making the first call at once still get the same instance.
     */
    public static synchronized User getInstance() {
        if (instance == null) {
            instance = new User();
        }
        return instance;
    }

    public String getAndroidID() {
        return androidID;
    }

    public void setAndroidID(String androidID) {
        this.androidID = androidID;
    }

    public String getDeviceToken() {
        return deviceToken;
    }

    public void setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
    }
}
