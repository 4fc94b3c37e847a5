/*
 * Publishes a transport's RemoteServiceAdmin as an OSGi ServiceFactory when the Guava service
 * starts, advertising the customizer's supported configuration types and intents. The framework
 * then calls getService for each using bundle, which builds and starts a
 * RemoteServiceAdminInstance from the current configuration. ungetService stops that instance
 * again. Configuration changes come in through updatedConfiguration, which keeps the map for
 * instances made later and pushes it to every live one.
 */
package com.syvevio.dosgi.dsw.service;

import com.google.common.util.concurrent.AbstractService;
import com.syvevio.dosgi.cm.ManagedServiceHandler;
import com.syvevio.dosgi.cm.ManagedServiceHandlerCustomizer;

import java.util.Collection;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceFactory;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.remoteserviceadmin.RemoteConstants;
import org.osgi.service.remoteserviceadmin.RemoteServiceAdmin;

/**
 * Registers a transport's RemoteServiceAdmin service. Each bundle that gets it gets its own
 * started instance, stopped again on unget. The configuration is the customizer's defaults, kept
 * current through Config Admin and handed to the live instances.
 */
public class RemoteServiceAdminFactory extends AbstractService implements ServiceFactory, ManagedServiceHandlerCustomizer {

    private final BundleContext _bundleContext;
    private final RemoteServiceAdminFactoryCustomizer _customizer;
    private final ManagedServiceHandler _managedService;
    /**
     * Holds the live instances handed out by getService. It is copy-on-write so
     * updatedConfiguration can iterate over it while bundles get and unget the service.
     */
    private final List<RemoteServiceAdminInstance> _instances = new CopyOnWriteArrayList<RemoteServiceAdminInstance>();
    private volatile Map<String, Object> _configuration;
    private ServiceRegistration _serviceRegistration;

    public RemoteServiceAdminFactory(BundleContext bc, RemoteServiceAdminFactoryCustomizer customizer) {
        _bundleContext = bc;
        _customizer = customizer;
        _configuration = customizer.getConfigurationDefaults();
        _managedService = new ManagedServiceHandler(bc, this);
    }

    @Override
    protected void doStart() {
        // The managed service is started before the RemoteServiceAdmin is registered, and doStop
        // stops it only after unregistering.
        _managedService.startAndWait();
        Dictionary<String, Object> props = new Hashtable<String, Object>();
        props.put(RemoteConstants.REMOTE_CONFIGS_SUPPORTED, toArray(_customizer.getSupportedConfigurationTypes()));
        props.put(RemoteConstants.REMOTE_INTENTS_SUPPORTED, toArray(_customizer.getSupportedIntents()));
        // Registers this object itself, so the framework treats it as a ServiceFactory and calls
        // getService for each bundle.
        _serviceRegistration = _bundleContext.registerService(RemoteServiceAdmin.class.getName(), this, props);
        notifyStarted();
    }

    @Override
    protected void doStop() {
        try {
            _serviceRegistration.unregister();
            _managedService.stopAndWait();
        } finally {
            notifyStopped();
        }
    }

    public Object getService(Bundle bundle, ServiceRegistration registration) {
        RemoteServiceAdminInstance rsa = _customizer.createRemoteServiceAdminInstance(_bundleContext,
                bundle.getBundleContext(), _configuration);
        rsa.start();
        _instances.add(rsa);
        return rsa;
    }

    public void ungetService(Bundle bundle, ServiceRegistration registration, Object service) {
        // The instance is removed before it is stopped, so a configuration update that runs after
        // this line no longer reaches it.
        _instances.remove(service);
        ((RemoteServiceAdminInstance) service).stop();
    }

    public Map<String, Object> getConfigurationDefaults() {
        return _customizer.getConfigurationDefaults();
    }

    public void updatedConfiguration(Map<String, Object> updated) {
        _configuration = updated;
        for (RemoteServiceAdminInstance rsa : _instances) {
            rsa.updated(updated);
        }
    }

    private static String[] toArray(Collection<String> values) {
        return values.toArray(new String[values.size()]);
    }
}
