/*
 * Stand-in for the licence library, which no registry serves. It holds no keys and checks nothing:
 * every feature is refused.
 */
package com.syvevio.util.license;

public class License {

    public static void requireFeature(String feature, String version) {
        throw new IllegalStateException("No licence for feature " + feature + " " + version
                + ": the licence stand-in refuses every feature");
    }
}
