/*
 * Gives one using bundle its Remote Service Admin, which the factory creates, starts, updates and
 * stops. exportService and importService choose a ConfigurationTypeHandler through the instance
 * customizer and ask it for a server or a proxy. Servers are built against the RSA bundle's
 * context, and proxies are registered in the using bundle's context. A repeated request for a
 * service or endpoint already held gets a registration that shares the existing server or proxy.
 * Registrations report back through closed().
 */
package com.syvevio.dosgi.dsw.service;

import com.syvevio.dosgi.dsw.handlers.ConfigurationTypeHandler;
import com.syvevio.dosgi.dsw.util.IntentUtils;
import com.syvevio.dosgi.util.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.service.remoteserviceadmin.EndpointDescription;
import org.osgi.service.remoteserviceadmin.ExportReference;
import org.osgi.service.remoteserviceadmin.ExportRegistration;
import org.osgi.service.remoteserviceadmin.ImportReference;
import org.osgi.service.remoteserviceadmin.ImportRegistration;
import org.osgi.service.remoteserviceadmin.RemoteConstants;
import org.osgi.service.remoteserviceadmin.RemoteServiceAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Remote Service Admin one bundle gets: it exports services through its transport's handlers
 * and registers the proxies it imports in that bundle's context.
 */
public class RemoteServiceAdminInstance implements RemoteServiceAdmin {

    private static final Logger LOG = LoggerFactory.getLogger(RemoteServiceAdminInstance.class);

    private final BundleContext _rsaContext;
    private final BundleContext _proxyContext;
    private final RemoteServiceAdminFactoryCustomizer _factoryCustomizer;
    private final RemoteServiceAdminInstanceCustomizer _instanceCustomizer;
    private volatile Map<String, Object> _configuration;
    /**
     * Only successful registrations are listed. A failed export or import is returned to its
     * caller but not kept here, so stop() does not close it and the reference views leave it out.
     */
    private final List<ExportRegistration> _exports = new CopyOnWriteArrayList<ExportRegistration>();
    private final List<ImportRegistration> _imports = new CopyOnWriteArrayList<ImportRegistration>();

    public RemoteServiceAdminInstance(BundleContext rsaContext, BundleContext proxyContext,
            RemoteServiceAdminFactoryCustomizer factoryCustomizer,
            RemoteServiceAdminInstanceCustomizer instanceCustomizer, Map<String, Object> config) {
        _rsaContext = rsaContext;
        _proxyContext = proxyContext;
        _factoryCustomizer = factoryCustomizer;
        _instanceCustomizer = instanceCustomizer;
        _configuration = config;
    }

    public Map<String, Object> getConfiguration() {
        return _configuration;
    }

    void start() {
        _instanceCustomizer.started(this);
    }

    void stop() {
        // The loop walks a snapshot of the copy-on-write list, so an import's close, which calls
        // closed() and removes itself, does not disturb it. All registrations are closed before
        // the customizer hears stopped().
        for (ExportRegistration r : _exports) {
            r.close();
        }
        for (ImportRegistration r : _imports) {
            r.close();
        }
        _instanceCustomizer.stopped(this);
    }

    void updated(Map<String, Object> configuration) {
        // The new map is stored before the customizer is told, so a customizer that calls
        // getConfiguration() already sees it.
        _configuration = configuration;
        _instanceCustomizer.updatedConfiguration(this, configuration);
    }

    /** Called by a registration of this instance as it closes. */
    public void closed(Object registration) {
        _exports.remove(registration);
        _imports.remove(registration);
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    public Collection exportService(ServiceReference sref, Map props) {
        // The service's own properties are copied first and the caller's props are put over them,
        // so a key present in both takes the props value.
        Map<String, Object> properties = new HashMap<String, Object>();
        for (String key : sref.getPropertyKeys()) {
            properties.put(key, sref.getProperty(key));
        }
        if (props != null) {
            properties.putAll(props);
        }
        List<String> types = Utils.getStringMultivalue(properties, RemoteConstants.SERVICE_EXPORTED_CONFIGS);
        if (types.isEmpty()) {
            types = Collections.singletonList(_factoryCustomizer.getDefaultConfigurationType());
        }
        ConfigurationTypeHandler handler = _instanceCustomizer.getHandler(types, properties);
        // The export is refused with an empty collection, and no registration is made, when no
        // handler takes these types or when any required intent is outside the supported set.
        if (handler == null
                || !_factoryCustomizer.getSupportedIntents().containsAll(IntentUtils.getRequiredIntents(properties))) {
            return Collections.emptyList();
        }
        // A service already exported here gets a registration sharing the existing server.
        // Registrations that give no reference are passed over.
        for (ExportRegistration existing : _exports) {
            ExportReference ref = existing.getExportReference();
            if (ref != null && sref.equals(ref.getExportedService())) {
                return register(_instanceCustomizer.createExportRegistration(existing));
            }
        }
        List<String> names = Utils.getStringMultivalue(properties, RemoteConstants.SERVICE_EXPORTED_INTERFACES);
        // A "*" anywhere in the list means every name under objectClass is exported.
        if (names.contains("*")) {
            names = Utils.getStringMultivalue(properties, Constants.OBJECTCLASS);
        }
        List<Class<?>> interfaces;
        try {
            // Classes load through the exporting service's bundle. One name that fails to load
            // aborts the export with a warning and an empty collection.
            interfaces = loadClasses(sref.getBundle(), names);
        } catch (Exception e) {
            LOG.warn("Cannot load the exported interfaces {} of {}: {}", names, sref, e.toString());
            return Collections.emptyList();
        }
        ExportRegistration registration = _instanceCustomizer.createExportRegistration(sref);
        handler.createServer(registration, _rsaContext, properties, interfaces, _rsaContext.getService(sref));
        // The handler has set either an endpoint or an exception on the registration. A failed
        // registration is still returned, so the caller can read its exception.
        return registration.getException() == null ? register(registration)
                : Collections.singletonList(registration);
    }

    public ImportRegistration importService(EndpointDescription endpoint) {
        ConfigurationTypeHandler handler = _instanceCustomizer.getHandler(endpoint.getConfigurationTypes(),
                endpoint.getProperties());
        if (handler == null) {
            return null;
        }
        // An endpoint already imported and still referenced gets a new registration sharing that
        // proxy. The shared registration is listed too, so stop() closes it.
        for (ImportRegistration existing : _imports) {
            ImportReference ref = existing.getImportReference();
            if (ref != null && endpoint.equals(ref.getImportedEndpoint())) {
                GenericImportRegistration shared = _instanceCustomizer.createImportRegistration(existing);
                _imports.add(shared);
                return shared;
            }
        }
        GenericImportRegistration registration = _instanceCustomizer.createImportRegistration(endpoint);
        try {
            List<String> names = endpoint.getInterfaces();
            // Interfaces load through the using bundle, because the proxy is registered in that
            // bundle's context under the endpoint's interface names.
            Object proxy = handler.createProxy(registration, _proxyContext, endpoint,
                    loadClasses(_proxyContext.getBundle(), names));
            Hashtable<String, Object> props = new Hashtable<String, Object>(endpoint.getProperties());
            props.put(RemoteConstants.SERVICE_IMPORTED, Boolean.TRUE);
            registration.setProxyRegistration(
                    _proxyContext.registerService(names.toArray(new String[names.size()]), proxy, props));
            _imports.add(registration);
        } catch (Exception e) {
            LOG.warn("Cannot import {}: {}", endpoint, e.toString());
            registration.setException(e);
        }
        return registration;
    }

    @SuppressWarnings("rawtypes")
    public Collection getExportedServices() {
        List<ExportReference> refs = new ArrayList<ExportReference>();
        for (ExportRegistration r : _exports) {
            ExportReference ref = r.getExportReference();
            if (ref != null) {
                refs.add(ref);
            }
        }
        return refs;
    }

    @SuppressWarnings("rawtypes")
    public Collection getImportedEndpoints() {
        List<ImportReference> refs = new ArrayList<ImportReference>();
        for (ImportRegistration r : _imports) {
            ImportReference ref = r.getImportReference();
            if (ref != null) {
                refs.add(ref);
            }
        }
        return refs;
    }

    private List<ExportRegistration> register(ExportRegistration registration) {
        _exports.add(registration);
        return Collections.singletonList(registration);
    }

    /**
     * Names are trimmed, so " Foo" and "Foo" load the same class. The first missing name throws
     * ClassNotFoundException and no partial list is returned.
     */
    private static List<Class<?>> loadClasses(Bundle bundle, List<String> names) throws ClassNotFoundException {
        List<Class<?>> classes = new ArrayList<Class<?>>();
        for (String name : names) {
            classes.add(bundle.loadClass(name.trim()));
        }
        return classes;
    }
}
