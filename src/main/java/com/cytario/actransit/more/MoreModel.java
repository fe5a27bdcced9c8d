/*
 * Serializable menu entry holding a label, two type strings and a display flag; being Serializable
 * lets it travel as an Intent extra, as in ActivityMoreNew's "type_model". The static strings are
 * click types compared in ActivityMoreNew's switch and in FragmentGenericReport's equals checks.
 */
package com.cytario.actransit.more;

import java.io.Serializable;

public class MoreModel implements Serializable {
    /**
     * Each value doubles as a case label in ActivityMoreNew's switch, so changing one here without
     * changing the matching literal breaks that routing.
     */
    public static String PASS_UP = "passed-up";
    public static String LOST_FOUND = "lost-and-found";
    public static String MY_INCIDENTS = "my-incidents";
    public static String FEEDBACK = "feedback";
    private String itemText;
    private String itemType;
    private String clickType;
    /**
     * Read by generateItemValues to decide whether the entry is added to the menu.
     */
    private boolean isDisplay;

    public String getItemText() {
        return itemText;
    }

    public void setItemText(String itemText) {
        this.itemText = itemText;
    }

    public String getItemType() {
        return itemType;
    }

    public void setItemType(String itemType) {
        this.itemType = itemType;
    }

    public String getClickType() {
        return clickType;
    }

    public void setClickType(String clickType) {
        this.clickType = clickType;
    }

    public boolean isDisplay() {
        return isDisplay;
    }

    public void setDisplay(boolean display) {
        isDisplay = display;
    }
}
