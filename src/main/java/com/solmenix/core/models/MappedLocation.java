/*
 * Identifies a store by an integer id. The resolver handlers and the orchestrator compare
 * getNormId values to tell stores apart, and isValid rejects ids of 0 and below.
 */
package com.solmenix.core.models;

/**
 * A store (mapped location) known to the back end, identified by its id.
 */
public class MappedLocation {
    private int id;
    private String name;

    public MappedLocation(int id) {
        this.id = id;
    }

    /**
     * Ids above 0 name a store; 0 and below mean no store.
     */
    public boolean isValid() {
        return id > 0;
    }

    public int getNormId() {
        return id;
    }

    @Override
    public String toString() {
        return "MappedLocation{id=" + id + (name == null ? "" : ", name=" + name) + "}";
    }
}
