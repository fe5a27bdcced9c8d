package com.cytario.actransit;

import java.io.Serializable;

/**
 * The employee an incident report is about: badge number and description.
 */
public class Employee implements Serializable {
    private static final long serialVersionUID = 1L;
    private String badge;
    private String description;

    public Employee(String badge, String description) {
        this.badge = badge;
        this.description = description;
    }

    public String getBadge() {
        return badge;
    }

    public String getDescription() {
        return description;
    }
}
