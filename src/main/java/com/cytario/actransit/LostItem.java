package com.cytario.actransit;

import java.io.Serializable;

/**
 * The item of a lost-item report: category and type as picked in the form, and its description.
 */
public class LostItem implements Serializable {
    private static final long serialVersionUID = 1L;
    private String category;
    private String type;
    private String description;

    public LostItem(String category, String type, String description) {
        this.category = category;
        this.type = type;
        this.description = description;
    }

    public String getCategory() {
        return category;
    }

    public String getType() {
        return type;
    }

    public String getDescription() {
        return description;
    }
}
