/*
 * Holds a rectangle given by two Point corners, upper-left and lower-right, which Gson reads from
 * and writes to the JSON keys upperleft and lowerright. Each corner has a plain getter and setter,
 * and no check ties the two corners together.
 */
package com.gallavio.label.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Boundary implements Serializable {

    @Expose
    @SerializedName("lowerright")
    private Point lowerright;

    @Expose
    @SerializedName("upperleft")
    private Point upperleft;

    public Point getLowerright() {
        return lowerright;
    }

    public Point getUpperleft() {
        return upperleft;
    }

    public void setLowerright(Point lowerright) {
        this.lowerright = lowerright;
    }

    public void setUpperleft(Point upperleft) {
        this.upperleft = upperleft;
    }
}
