/*
 * Gson-mapped description of a feature: its name, the list of package names it covers, its status
 * and whether the user may turn it off. Only the deactivatable flag lacks a setter; it is set
 * through the constructor or by deserialization.
 */
package com.gallavio.features.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class Feature implements Serializable {

    @SerializedName("name")
    private String name;

    @SerializedName("packages")
    private List<String> packages;

    @SerializedName("status")
    private Status status;

    /**
     * JSON key "deactivatablebyuser"; false unless the constructor or the JSON sets it.
     */
    @SerializedName("deactivatablebyuser")
    private boolean deactivatableByUser;

    /**
     * The no-argument constructor leaves the flag false, so JSON without the key yields false.
     */
    public Feature() {
        this(false);
    }

    public Feature(boolean deactivatableByUser) {
        this.deactivatableByUser = deactivatableByUser;
    }

    public String getName() {
        return name;
    }

    public List<String> getPackages() {
        return packages;
    }

    public Status getStatus() {
        return status;
    }

    public boolean isDeactivatableByUser() {
        return deactivatableByUser;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPackages(List<String> packages) {
        this.packages = packages;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    /**
     * Maps the JSON strings "activatable", "active", "notactivatable" and "activating" to
     * constants. An unmatched string deserializes to null with default Gson settings.
     */
    public enum Status implements Serializable {
        @SerializedName("activatable")
        ACTIVATABLE,
        @SerializedName("active")
        ACTIVE,
        @SerializedName("notactivatable")
        NOTACTIVATABLE,
        @SerializedName("activating")
        ACTIVATING

    }
}
