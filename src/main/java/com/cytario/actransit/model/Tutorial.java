/*
 * Holds one tutorial page: an int image value plus heading and subtitle text, which stay zero or
 * null until set, since only the default constructor exists.
 */
package com.cytario.actransit.model;

public class Tutorial {
    private int tutorialImg;
    private String heading;
    private String subTitle;

    public int getTutorialImg() {
        return tutorialImg;
    }

    public void setTutorialImg(int tutorialImg) {
        this.tutorialImg = tutorialImg;
    }

    public String getHeading() {
        return heading;
    }

    public void setHeading(String heading) {
        this.heading = heading;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public void setSubTitle(String subTitle) {
        this.subTitle = subTitle;
    }
}
