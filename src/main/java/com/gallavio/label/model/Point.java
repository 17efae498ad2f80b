/*
 * Holds one corner of a cover boundary as x and y coordinates. Both are nullable Doubles that Gson
 * reads and writes under the names x and y, set once and only read afterwards.
 */
package com.gallavio.label.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One corner of a cover boundary.
 */
public class Point implements Serializable {

    @Expose
    @SerializedName("x")
    private Double x;

    @Expose
    @SerializedName("y")
    private Double y;

    public Point(Double x, Double y) {
        this.x = x;
        this.y = y;
    }

    public Double getX() {
        return x;
    }

    public Double getY() {
        return y;
    }
}
