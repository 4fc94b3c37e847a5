package com.syvevio.dosgi.dsw.essencermi;

import com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.osgi.framework.Constants;

/**
 * Configuration types, intents and configuration defaults of the essence RMI transport.
 */
public class EssenceRmiConstants {

    public static final String CONFIG_PID = "com.syvevio.dosgi.essencermi";

    public static final Collection<String> SUPPORTED_CONFIG_TYPES = ImmutableList.of("com.syvevio.dosgi.essencermi");

    /**
     * passByValue: arguments and results cross as serialized copies.
     */
    public static final Collection<String> SUPPORTED_INTENTS = ImmutableList.of("passByValue");

    /**
     * The defaults hold only the service PID; a new map is built on each call.
     */
    public static Map<String, Object> getConfigurationDefaults() {
        Map<String, Object> props = new HashMap<String, Object>();
        props.put(Constants.SERVICE_PID, CONFIG_PID);
        return props;
    }
}
