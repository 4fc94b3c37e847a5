package com.syvevio.dosgi.cm;

import java.util.Map;

/**
 * What a {@link ManagedServiceHandler} is configured for: its defaults, service.pid among them,
 * and the receiver of each update.
 */
public interface ManagedServiceHandlerCustomizer {

    Map<String, Object> getConfigurationDefaults();

    /**
     * The defaults overlaid with the properties Config Admin delivered.
     */
    void updatedConfiguration(Map<String, Object> updated);
}
