/*
 * Registers itself as a ManagedService under the service.pid from the customizer's defaults when
 * started through Guava's service lifecycle, and unregisters when stopped. Each update from Config
 * Admin is laid over a map of the customizer's defaults and handed back to the customizer.
 */
package com.syvevio.dosgi.cm;

import com.google.common.util.concurrent.AbstractService;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ManagedService;

/**
 * Registers a ManagedService under the customizer's service.pid while running and hands each
 * configuration update on to the customizer.
 */
public class ManagedServiceHandler extends AbstractService implements ManagedService {

    private final BundleContext _bundleContext;
    private final ManagedServiceHandlerCustomizer _customizer;
    private ServiceRegistration _serviceRegistration;

    public ManagedServiceHandler(BundleContext bc, ManagedServiceHandlerCustomizer customizer) {
        _bundleContext = bc;
        _customizer = customizer;
    }

    @Override
    protected void doStart() {
        Dictionary<String, Object> props = new Hashtable<String, Object>();
        // The defaults must contain service.pid; it is the only property of the registration.
        props.put(Constants.SERVICE_PID, _customizer.getConfigurationDefaults().get(Constants.SERVICE_PID));
        _serviceRegistration = _bundleContext.registerService(ManagedService.class.getName(), this, props);
        // The registration is made before the service is reported started.
        notifyStarted();
    }

    @Override
    protected void doStop() {
        try {
            // notifyStopped runs even if unregister throws, so the service still reaches a stopped
            // state.
            _serviceRegistration.unregister();
        } finally {
            notifyStopped();
        }
    }

    /**
     * Null properties, as Config Admin gives when there is no configuration, leave the defaults
     * alone.
     */
    @SuppressWarnings("rawtypes")
    public void updated(Dictionary properties) {
        // Properties are written into the map getConfigurationDefaults returns, so a customizer
        // must return a new map each call or one update's values would persist into the next.
        Map<String, Object> config = _customizer.getConfigurationDefaults();
        if (properties != null) {
            for (Enumeration e = properties.keys(); e.hasMoreElements(); ) {
                Object key = e.nextElement();
                // Keys become strings and a delivered value replaces the default: defaults
                // {service.pid=P} and an update {connection.timeout=1} give {service.pid=P,
                // connection.timeout=1}.
                config.put(key.toString(), properties.get(key));
            }
        }
        _customizer.updatedConfiguration(config);
    }
}
