package com.syvevio.dosgi.topologymanager;

import java.util.HashMap;
import java.util.Map;

import org.osgi.framework.Constants;

/**
 * Centralized constants of the ServiceExporter service.
 */
public class ServiceExporterConstants {

    /**
     * Our configuration PID.
     */
    public final static String CONFIG_PID = "com.syvevio.dosgi.topology.export";
    
    /**
     * Returns default settings for the configuration.
     * 
     * @return Map containing all default configuration values.
     */
    public static Map<String, Object> getConfigurationDefaults() {
        Map<String,Object> props = new HashMap<String, Object>();
        
        // The only default entry is service.pid, set to CONFIG_PID.
        props.put(Constants.SERVICE_PID, CONFIG_PID);
        return props;
    }
}
