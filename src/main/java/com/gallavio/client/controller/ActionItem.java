/*
 * Holds a named, numbered action: name and id are fixed at construction, while the Runnable to
 * invoke may be null and can be replaced later through setAction.
 */
package com.gallavio.client.controller;

public class ActionItem {
    private final String name;

    private final int id;

    /* to invoke */
    private Runnable action;

    public ActionItem(String name, int id) {
        this(name, id, null);
    }

    public Runnable getAction() {
        return action;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setAction(Runnable action) {
        this.action = action;
    }

    public ActionItem(String name, int id, Runnable action) {
        this.name = name;
        this.id = id;
        this.action = action;
    }

}
