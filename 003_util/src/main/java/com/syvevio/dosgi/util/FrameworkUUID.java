/*
 * Reads the framework's UUID property through the given bundle context.
 */
package com.syvevio.dosgi.util;

import org.osgi.framework.BundleContext;

public class FrameworkUUID {

    /**
     * The framework's own org.osgi.framework.uuid.
     */
    public static String get(BundleContext bc) {
        return bc.getProperty("org.osgi.framework.uuid");
    }
}
