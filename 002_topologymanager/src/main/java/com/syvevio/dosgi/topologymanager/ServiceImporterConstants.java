/*
 * Supplies the configuration identifier and a default configuration map that ServiceImporter's
 * managed-service customizer returns as its defaults.
 */
package com.syvevio.dosgi.topologymanager;

import java.util.HashMap;
import java.util.Map;

import org.osgi.framework.Constants;

public class ServiceImporterConstants {

    /**
     * Configuration identifier for {@link ServiceImporterConstants}.
     */
    public static final String CONFIG_PID = "com.syvevio.dosgi.topology.import";

    public static Map<String, Object> getConfigurationDefaults() {
        // A new mutable map is built on each call, so callers may change it freely.
        final Map<String, Object> props = new HashMap<String, Object>();
        props.put(Constants.SERVICE_PID, CONFIG_PID);
        return props;
    }

}
