/*
 * Names the ad platforms an app can pick, each with a fixed integer code from getValue, and keeps
 * an instance list of platforms.
 */
package main.ad;

import java.util.ArrayList;

public class AdManager {
    public enum AdPlatform {
        None(0),
        IronSource(1),
        AppLovin(2);

        private final int value;

        AdPlatform(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    private ArrayList<AdPlatform> adPlatforms = new ArrayList<AdPlatform>();

    public void configure() {}

    public void initAdPlatform(AdPlatform val) {
        switch (val)
        {
        }
    }
}
