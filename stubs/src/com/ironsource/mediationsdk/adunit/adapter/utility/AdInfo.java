package com.ironsource.mediationsdk.adunit.adapter.utility;

/**
 * Stand-in for ironSource's description of a shown or loaded ad.
 */
public class AdInfo {
    private final String adUnit;

    public AdInfo(String adUnit) {
        this.adUnit = adUnit;
    }

    public String getAdUnit() {
        return adUnit;
    }
}
