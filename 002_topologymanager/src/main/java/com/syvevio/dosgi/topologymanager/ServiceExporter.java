package com.syvevio.dosgi.topologymanager;

import com.google.common.base.Function;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.MapMaker;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.util.concurrent.AbstractService;
import com.syvevio.dosgi.cm.ManagedServiceHandler;
import com.syvevio.dosgi.cm.ManagedServiceHandlerCustomizer;
import com.syvevio.dosgi.util.Utils;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Filter;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.osgi.service.remoteserviceadmin.EndpointDescription;
import org.osgi.service.remoteserviceadmin.EndpointListener;
import org.osgi.service.remoteserviceadmin.ExportReference;
import org.osgi.service.remoteserviceadmin.ExportRegistration;
import org.osgi.service.remoteserviceadmin.RemoteConstants;
import org.osgi.service.remoteserviceadmin.RemoteServiceAdmin;
import org.osgi.util.tracker.ServiceTracker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The service exporter performs the following tasks:
 * <ul>
 *   <li>Detection of services to be exported by tracking service registrations
 *       and checking for the <code>service.exported.interfaces</code> service property,</li>
 *       
 *   <li>Handling of configuration changes via Configuration Admin</li>
 *   
 *   <li>Enqueuing of export requests to avoid delays in <code>registerService</code>
 *       calls,</li>
 *       
 *   <li>Notification of EndpointListeners on export activities.</li>
 * </ul>
 */
public class ServiceExporter extends AbstractService {

    /**
     * Predefined LDAP filter that matches all scopes.
     */
    public final static String ANY_SCOPE = "(endpoint.listener.scope=*)";

    /**
     * Predefined LDAP filter that matches all service property values
     * of the <code>service.exported.interfaces</code> service property.
     */
    public final static String ANY_EXPORTED_INTERFACE = "(service.exported.interfaces=*)";

    /**
     * This enum denotes whether an EndpointListener is in the process of being
     * notified about a new exported endpoint or that it has been decided to
     * recall an export, usually because the exported service went away.
     */
    public static enum EndpointListenerAction {
        /**
         * ADDED maps to endpointAdded and REMOVED to endpointRemoved on each matching listener.
         */
        ADDED, REMOVED;
    }

    private static final Logger LOG = LoggerFactory.getLogger(ServiceExporter.class);
    
    /**
     * We need a reference to the framework bundle context to register
     * ManagedService, ServiceListener, and to track EndpointListener
     * services.
     */
    private final BundleContext _bundleContext;

    /**
     *  List of RemoteServiceAdmin instances. Used to try the export
     *  the detected service with all of them.
     */
    private final CopyOnWriteArrayList<RemoteServiceAdmin> _rsaList;

    /**
     *  We have to ensure that service registration operations do not
     *  block for long, so we will delegate the export to this executor
     *  queue.
     */
    private final ExecutorService _executorService;

    /**
     * EndpointListener tracker. This will notify us about new
     * EndpointListener services that might want to be notified
     * about export activities.
     */
    private final ServiceTracker _endpointListenerTracker;

    /**
     * A listener for service state changes. Based on the
     * <code>service.exported.interfaces</code> property, we will decide
     * whether to export a service or not.
     */
    private final ServiceListenerImpl _serviceListener;

    /**
     * A mapping of all currently exported services and all RSAs that have tracked
     * them. Keys for this map will be service references.
     */
    private final Map<ServiceReference, Multimap<RemoteServiceAdmin, ExportRegistration>> _exportedServices;

    /**
     * Lock to make sure we don't mess with _exportedServices and _exportedEndpoints
     * during concurrent creation and deletion of service exports.
     */
    private final Object _exportSync = new Object();

    /**
     * A mapping of all currently exported endpoints and their corresponding
     * ExportRegistrations. Keys in this map are ExportRegistrations. We do
     * this tracking because we want to be able to notify about all undone
     * service exports.
     */
    private final ConcurrentMap<ExportRegistration, EndpointDescription> _exportedEndpoints;

    /**
     * Configuration handler for managed service registration.
     */
    private ManagedServiceHandler _managedService;

    /**
     * Constructor. Call start() on the newly created exporter in order to
     * use it.
     * 
     * @param bc BundleContext
     * @param rsaList List of RemoteServiceAdmins registered
     * @param executor ExecutorService that will be used to enqueue export requests
     */
    public ServiceExporter(BundleContext bc, CopyOnWriteArrayList<RemoteServiceAdmin> rsaList, ExecutorService executor) {
        _bundleContext = Preconditions.checkNotNull(bc, "BundleContext");
        _rsaList = Preconditions.checkNotNull(rsaList, "CopyOnWriteArrayList<RemoteServiceAdmin>");
        _executorService = Preconditions.checkNotNull(executor, "ExecutorService");
        _endpointListenerTracker = new EndpointListenerTracker(_bundleContext);
        _serviceListener = new ServiceListenerImpl();
        // A computing map: get() on an absent reference creates and stores an empty multimap, so
        // get() never returns null. The entry stays even if no RSA exports the service. remove()
        // does not compute and returns null for references never seen.
        _exportedServices = new MapMaker().makeComputingMap(createServiceExports());
        _exportedEndpoints = Maps.newConcurrentMap();
    }

    /**
     * Create the function used by the computing map that keeps track of all
     * currently exported services.
     * 
     * @return a function creating an empty multimap for each service reference
     */
    protected Function<ServiceReference, Multimap<RemoteServiceAdmin, ExportRegistration>> createServiceExports() {
        return new Function<ServiceReference, Multimap<RemoteServiceAdmin, ExportRegistration>>() {
            @Override
            public Multimap<RemoteServiceAdmin, ExportRegistration> apply(ServiceReference input) {
                // Sized for one RSA holding one registration per service, the usual case.
                return ArrayListMultimap.create(1, 1);
            }
        };
    }

    @Override
    protected void doStart() {
        LOG.debug("starting: {}", this);

        // Listeners are set up before existing services are scanned, so services registered during
        // startup are not missed. A service may be queued twice, once here and once by the
        // listener; doExportService skips RSAs that already hold exports, so the second run adds
        // nothing.
        registerManagedService();
        _endpointListenerTracker.open();
        _serviceListener.startAndWait();

        notifyStarted();
        LOG.debug("started: {}", this);

        /* Export all services that were already registered with the
         * exported interfaces property.
         */
        for (ServiceReference sref : getServices(null, ANY_EXPORTED_INTERFACE)) {
            exportService(sref);
        }
    }

    @Override
    protected void doStop() {
        LOG.debug("stopping: {}", this);
        // The finally block reaches the stopped state even if stopping a component throws.
        try {
            unregisterManagedService();
            _serviceListener.stopAndWait();
            _endpointListenerTracker.close();
        } finally {
            notifyStopped();
            LOG.debug("stopped: {}", this);
        }
    }

    protected void registerManagedService() {
        ManagedServiceHandlerCustomizer mshc = new ManagedServiceHandlerCustomizerImpl();
        _managedService = new ManagedServiceHandler(_bundleContext, mshc);
        _managedService.startAndWait();
    }

    protected void unregisterManagedService() {
        // Null when the managed service was never registered.
        if (_managedService != null) {
            _managedService.stopAndWait();
        }
    }

    /**
     * Checks whether or not a given service should be exported at the moment.
     * Criteria are:
     * <ol>
     *  <li>ServiceReference has <code>service.exported.interfaces</code> key and
     *    </li>
     *  <li>At least one entry in that multi-value property is not empty</li>        
     * <ol>
     * 
     * @param sref ServiceReference
     * @return true if a given service should be exported, otherwise false
     */
    protected boolean shouldExportService(ServiceReference sref) {
        List<String> exportedInterfaces = Utils.getStringMultivalue(sref, RemoteConstants.SERVICE_EXPORTED_INTERFACES);
        // An empty list means the property is absent.
        if (exportedInterfaces.isEmpty()) {
            return false;
        }
        for (String s : exportedInterfaces) {
            // Whitespace-only entries don't count. For example, {" ", "foo"} exports and {" "}
            // does not.
            if (s.trim().length() > 0) {
                return true;
            }
        }
        // everything was just whitespace; handle this as if no entry was present
        return false;
    }

    /**
     * Queue the service export on the executor.
     * @param sref ServiceReference of the service to export.
     */
    protected void exportService(final ServiceReference sref) {
        try {
            // OSGi delivers service events on the registering thread, so the export runs on the
            // executor to keep registerService from blocking on RSA work.
            _executorService.execute(new Runnable() {
                @Override
                public void run() {
                    doExportService(sref);
                }
            });
        } catch (RejectedExecutionException rex) {
            // A rejected export is dropped and only logged; it is not retried.
            LOG.error("Could not enqueue service export:", rex);
        }
    }

    /**
     * This method is called on the worker thread and will perform actual export
     * operations.
     * @param sref ServiceReference of the service to export.
     */
    private void doExportService(ServiceReference sref) {
        // A service unregistered before this task ran has no bundle any more and is not exported.
        Bundle bundle = sref.getBundle();
        if (bundle == null) {
            return;
        }
        LOG.debug("Exporting service {} from bundle {}", sref, bundle.getSymbolicName());
        /* The same service may be exported by multiple RemoteServiceAdmin
         * instances.
         */
        synchronized (_exportSync) {
            // The whole pass runs under _exportSync, so it never interleaves with removals, RSA
            // triggers or listener replays.
            Multimap<RemoteServiceAdmin, ExportRegistration> serviceExports = _exportedServices.get(sref);
            for (RemoteServiceAdmin rsa : _rsaList) {
                LOG.debug("Trying RSA {}", rsa);
                // This makes repeated or duplicate export requests idempotent per RSA.
                if (serviceExports.containsKey(rsa)) {
                    LOG.debug("Service is already handled by this RSA; skipping");
                    continue;
                }

                // Null extra properties mean the export uses only the service's own properties.
                Iterable<ExportRegistration> rsaExports = rsa.exportService(sref, null);
                if (Iterables.isEmpty(rsaExports)) {
                    continue;
                }

                LOG.debug("Created exports: {}", rsaExports);
                /* Throw away all failed export registrations:
                 */
                rsaExports = Iterables.filter(rsaExports, new Predicate<ExportRegistration>() {
                    @Override
                    public boolean apply(ExportRegistration input) {
                        return input != null && input.getException() == null;
                    }
                });
                serviceExports.putAll(rsa, rsaExports);

                for (ExportRegistration exreg : rsaExports) {
                    ExportReference exref = exreg.getExportReference();
                    if (exref != null) {
                        EndpointDescription epd = exref.getExportedEndpoint();
                        // The endpoint is recorded so removal can still find it after the
                        // registration stops returning an export reference.
                        // notifyEndpointListeners falls back to this map.
                        _exportedEndpoints.put(exreg, epd);
                        LOG.debug("Tracking endpoint: {}", epd);
                    } else {
                        // the export reference may be null
                        LOG.warn("Detected ExportRegistration with null reference: {}", exreg);
                    }
                }
                // Listeners are looked up and notified once per RSA, and this happens while
                // _exportSync is held.
                Collection<ServiceReference> epls = getServices(EndpointListener.class.getName(), ANY_SCOPE);
                /* Call EndpointListener.endpointAdded() for all matched
                 * listeners here.
                 */
                notifyEndpointListeners(epls, rsaExports, EndpointListenerAction.ADDED);
            }
        }
    }

    /**
     * Called when a service is being unregistered. If a service was being exported
     * and an associated ExportRegistration is being found, EndpointListeners are
     * notified about the removal and then the ExportRegistrations are closed.
     *         
     * @param sref Removed service reference
     */
    protected void removeService(ServiceReference sref) {
        Multimap<RemoteServiceAdmin, ExportRegistration> serviceExports;
        synchronized (_exportSync) {
            // Only the map removal is locked. Listener callbacks and close() run outside the lock.
            serviceExports = _exportedServices.remove(sref);
        }
        if (serviceExports != null) {
            LOG.debug("removeService: {}", sref);
            Collection<ExportRegistration> allServiceExports = serviceExports.values();
            if (!allServiceExports.isEmpty()) {
                Collection<ServiceReference> eplrefs = getServices(EndpointListener.class.getName(), ANY_SCOPE);
                // Listeners must be notified before the endpoints are untracked, because
                // notification may need the _exportedEndpoints fallback. Registrations are closed
                // only after listeners have been told.
                notifyEndpointListeners(eplrefs, allServiceExports, EndpointListenerAction.REMOVED);

                for (ExportRegistration exreg : allServiceExports) {
                    EndpointDescription epd = _exportedEndpoints.remove(exreg);
                    LOG.debug("Untracking endpoint: {}", epd);
                }
            }
            /* Close all export registrations of the service
             */
            for (ExportRegistration exreg : allServiceExports) {
                // This also closes registrations when no listener was notified.
                exreg.close();
            }
        }
    }

    protected void removeRemoteServiceAdmin(RemoteServiceAdmin rsa) {
        Collection<ExportRegistration> allRSAExports;
        synchronized (_exportSync) {
            // Sized on the guess of one export per service for this RSA.
            allRSAExports = Lists.newArrayListWithExpectedSize(_exportedServices.size());
            for (Map.Entry<ServiceReference, Multimap<RemoteServiceAdmin, ExportRegistration>> export : _exportedServices.entrySet()) {
                // removeAll returns the removed registrations and leaves the service's entries for
                // other RSAs intact.
                allRSAExports.addAll(export.getValue().removeAll(rsa));
            }
        }
        // Notification happens outside the lock; as in removeService, the endpoints are untracked
        // and the registrations closed after the listeners have been told.
        if (!allRSAExports.isEmpty()) {
            Collection<ServiceReference> lrefs = getServices(EndpointListener.class.getName(), ANY_SCOPE);
            notifyEndpointListeners(lrefs, allRSAExports, EndpointListenerAction.REMOVED);
        }
        for (ExportRegistration exreg : allRSAExports) {
            _exportedEndpoints.remove(exreg);
            exreg.close();
        }
    }

    /**
     * If a new RSA has been discovered, we trigger an export for it.
     * It will be added to all the already exported endpoints that
     * are still around (which means that their ExportRegistration
     * has *not* been close()d yet).
     */
    protected void triggerUpdateForRemoteServiceAdmin(RemoteServiceAdmin rsa) {
        LOG.debug("triggerUpdateForRemoteServiceAdmin: {}", rsa);
        synchronized (_exportSync) {
            // Entries exist for every service that doExportService has processed and that has not
            // been removed, including services no RSA exported.
            for (Map.Entry<ServiceReference, Multimap<RemoteServiceAdmin, ExportRegistration>> export : _exportedServices.entrySet()) {
                ServiceReference sref = export.getKey();
                if (export.getValue().containsKey(rsa)) {
                    /* This service has already been exported with this RSA; just issue a trace statement */
                    LOG.debug("service from bundle {} is already handled by this RSA", sref.getBundle().getSymbolicName());
                } else {
                    // This only queues the export. The task needs _exportSync, so it waits until
                    // this loop releases it, then checks the RSA again.
                    exportService(sref);
                }
            }
        }
    }

    /**
     * Notify an EndpointListener about an export addition or removal. Filters will be applied in order to find
     * only matching listeners.
     * 
     * @param endpointListenerReferences All existing endpoint listener services
     * @param exportRegistrations All ExportRegistrations that have been created / unregistered
     * @param action The action to perform on the listeners
     */
    protected void notifyEndpointListeners(Iterable<ServiceReference> endpointListenerReferences, Iterable<ExportRegistration> exportRegistrations, EndpointListenerAction action) {
        LOG.debug("notifyEndpointListeners: action={}, exportRegistrations={}", action, exportRegistrations);
        for (ExportRegistration exreg : exportRegistrations) {
            ExportReference exref = exreg.getExportReference();
            // Failed exports never reach listeners, and the export reference may be null for them
            // too.
            if (exreg.getException() != null) {
                /* Never ever notify listeners about failed exports:
                 */
                if (exref != null) {
                    LOG.debug("Skipping failed export for service {}", exref.getExportedService());
                }
                continue;
            }

            // A null reference or endpoint, for example after the registration closed, falls back
            // to the recorded endpoint.
            EndpointDescription epd = exref != null ? exref.getExportedEndpoint() : null;
            if (epd == null) {
                /* Fall back to the endpoint saved in _exportedEndpoints. If we find no epd info
                 * for our exreg, skip notification. */
                epd = _exportedEndpoints.get(exreg);
                if (epd == null) {
                    LOG.warn("Cannot find EndpointDescription for ExportReference (untracked?) - skipping");
                    continue;
                }
            }

            /* Notify each listener once for every scope filter matching the endpoint.
             */
            Dictionary<String, Object> props = getEndpointProperties(epd);
            EndpointListener epl = null;
            for (ServiceReference eplref : endpointListenerReferences) {
                try {
                    epl = (EndpointListener) _bundleContext.getService(eplref);
                    if (epl != null) {
                        // Each matching scope filter produces its own callback with that filter's
                        // string. A listener with two matching filters gets two calls for one
                        // endpoint.
                        List<Filter> eplFilters = Utils.getFilters(eplref, EndpointListener.ENDPOINT_LISTENER_SCOPE);

                        for (Filter filter : eplFilters) {
                            if (filter.match(props)) {
                                LOG.debug("Matched endpoint listener {} with scopes: {}", epl, eplFilters);
                                switch (action) {
                                    case ADDED:
                                        epl.endpointAdded(epd, filter.toString());
                                        break;
                                    case REMOVED:
                                        epl.endpointRemoved(epd, filter.toString());
                                        break;
                                }
                            }
                        }
                    }
                } catch (Exception ex) {
                    LOG.error("Exception while notifying listeners:", ex);
                } finally {
                    if (epl != null) {
                        // This balances the getService call above.
                        _bundleContext.ungetService(eplref);
                    }
                }
            }
        }
    }

    /**
     * Converts the properties in an EndpointDescription to a java.util.Dictionary.
     */
    @SuppressWarnings("unchecked")
    private static Dictionary<String, Object> getEndpointProperties(EndpointDescription endpoint) {
        Map<String, Object> props = endpoint.getProperties();

        // The properties are reused if they are already a Dictionary, otherwise copied. Hashtable
        // throws on null keys or values.
        return (props instanceof Dictionary) ? (Dictionary<String, Object>) props : new Hashtable<String, Object>(props);
    }

    /**
     * Helper method for obtaining a list of service refs.
     * 
     * @param clazz class name
     * @param filter filter string
     * @return service references
     */
    private Collection<ServiceReference> getServices(String clazz, String filter) {
        try {
            // A null class name matches services of any class. A null result means no match and
            // becomes an empty list.
            ServiceReference[] srefs = _bundleContext.getServiceReferences(clazz, filter);
            if (srefs != null) {
                return Arrays.asList(srefs);
            }
            return Collections.emptyList();
        } catch (InvalidSyntaxException ise) {
            // should not happen
            throw new IllegalStateException("InvalidSyntaxException on constant filter expression", ise);
        }
    }

    @Override
    public String toString() {
        Objects.ToStringHelper ts = Objects.toStringHelper(this);
        ts.add("this", "0x" + Integer.toHexString(System.identityHashCode(this)));
        ts.add("state", state());
        return ts.toString();
    }

    /**
     * Nested class that will handle configuration updates. Note that 
     * configuration changes will not be applied to already exported
     * ExportRegistrations.
     */
    private class ManagedServiceHandlerCustomizerImpl implements ManagedServiceHandlerCustomizer {

        public Map<String, Object> getConfigurationDefaults() {
            return ServiceExporterConstants.getConfigurationDefaults();
        }

        public void updatedConfiguration(Map<String, Object> updated) {
            // Updates are only logged. They do not change existing or future exports.
            synchronized (this) {
                LOG.debug("updatedConfiguration: {}", updated);
            }
        }

        @Override
        public String toString() {
            Objects.ToStringHelper ts = Objects.toStringHelper(this);
            ts.add("this", "0x" + Integer.toHexString(System.identityHashCode(this)));
            ts.add("owner", ServiceExporter.this);
            return ts.toString();
        }
    }

    /**
     * Detects service registration and deregistration events.
     */
    private class ServiceListenerImpl extends AbstractService implements ServiceListener {

        @Override
        protected void doStart() {
            // There is no filter, so every service event arrives here and serviceChanged does the
            // selection.
            _bundleContext.addServiceListener(this);
            notifyStarted();
            LOG.debug("started: {}", this);
        }

        @Override
        protected void doStop() {
            try {
                _bundleContext.removeServiceListener(this);
            } finally {
                // The stopped state is reached even if removing the listener throws.
                notifyStopped();
                LOG.debug("stopped: {}", this);
            }
        }

        @Override
        public void serviceChanged(ServiceEvent event) {
            ServiceReference sref = event.getServiceReference();
            switch (event.getType()) {
                case ServiceEvent.REGISTERED:
                    /* A newly registered service might be exportable.
                     */
                    if (shouldExportService(sref)) {
                        exportService(sref);
                    }
                    break;
                // UNREGISTERING arrives while the service is still registered, so exports are torn
                // down before it disappears. Other event types, including MODIFIED, are ignored
                // here.
                case ServiceEvent.UNREGISTERING:
                    removeService(sref);
                default:
                    break;
            }
        }

        @Override
        public String toString() {
            Objects.ToStringHelper ts = Objects.toStringHelper(this);
            ts.add("this", "0x" + Integer.toHexString(System.identityHashCode(this)));
            ts.add("state", state());
            ts.add("owner", ServiceExporter.this);
            return ts.toString();
        }
    }

    /**
     * Tracks EndpointListeners. New or modified EndpointListeners are notified about all current exports.
     */
    private class EndpointListenerTracker extends ServiceTracker {

        public EndpointListenerTracker(BundleContext context) {
            super(context, EndpointListener.class.getName(), null);
        }

        @Override
        public void open() {
            super.open();
            LOG.debug("started: {}", this);
        }

        @Override
        public void close() {
            super.close();
            LOG.debug("stopped: {}", this);
        }

        @Override
        public Object addingService(ServiceReference reference) {
            Object service = super.addingService(reference);
            // The new listener is brought up to date with all current exports after it is
            // obtained.
            notify(reference);
            return service;
        }

        @Override
        public void modifiedService(ServiceReference reference, Object service) {
            super.modifiedService(reference, service);
            // A changed scope can match different endpoints, so ADDED is replayed for all exports.
            // Endpoints the listener already knew are reported again.
            notify(reference);
        }

        private void notify(ServiceReference reference) {
            // The lock keeps the export set stable while it is replayed to the single listener.
            synchronized (_exportSync) {
                Collection<ServiceReference> epls = Collections.singleton(reference);
                for (Multimap<RemoteServiceAdmin, ExportRegistration> serviceExports : _exportedServices.values()) {
                    notifyEndpointListeners(epls, serviceExports.values(), EndpointListenerAction.ADDED);
                }
            }
        }

        @Override
        public String toString() {
            Objects.ToStringHelper ts = Objects.toStringHelper(this);
            ts.add("this", "0x" + Integer.toHexString(System.identityHashCode(this)));
            ts.add("owner", ServiceExporter.this);
            return ts.toString();
        }

    }
}
