package com.ironsource.mediationsdk.model;

/**
 * Stand-in for ironSource's ad placement, named by the app.
 */
public class Placement {
    private final String placementName;

    public Placement(String placementName) {
        this.placementName = placementName;
    }

    public String getPlacementName() {
        return placementName;
    }
}
