package com.syvevio.dosgi.topologymanager;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSortedSet;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.util.concurrent.AbstractService;
import com.syvevio.dosgi.cm.ManagedServiceHandler;
import com.syvevio.dosgi.cm.ManagedServiceHandlerCustomizer;
import com.syvevio.dosgi.util.FrameworkUUID;

import java.util.Collection;
import java.util.Dictionary;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.framework.hooks.service.ListenerHook;
import org.osgi.service.remoteserviceadmin.EndpointDescription;
import org.osgi.service.remoteserviceadmin.EndpointListener;
import org.osgi.service.remoteserviceadmin.ImportReference;
import org.osgi.service.remoteserviceadmin.ImportRegistration;
import org.osgi.service.remoteserviceadmin.RemoteConstants;
import org.osgi.service.remoteserviceadmin.RemoteServiceAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Turns the filters of other bundles' service listeners into import interests, publishes them as
 * the scope of an EndpointListener, and imports each matching endpoint through the first
 * RemoteServiceAdmin that accepts it. All interest, endpoint and import maps are read and written
 * only while holding _importSync.
 */
public class ServiceImporter extends AbstractService {

    private static final Logger LOG = LoggerFactory.getLogger(ServiceImporter.class.getName());

    private final BundleContext _bundleContext;
    private final CopyOnWriteArrayList<RemoteServiceAdmin> _rsaList;
    private final ExecutorService _executorService;
    private final EndpointListenerImpl _endpointListener;
    private final ListenerHookImpl _listenerHook;
    /**
     * Keyed by the UUID-extended filter; the count is how many listeners share that filter.
     */
    private final Map<String, AtomicInteger> _importInterests = Maps.newHashMap();
    /**
     * Maps each extended filter to the endpoints reported for it; an endpoint may appear under
     * several filters.
     */
    private final Multimap<String, EndpointDescription> _importPossibilities = ArrayListMultimap.create();
    private final Multimap<String, ImportRegistration> _importedServices = ArrayListMultimap.create();

    // initialized lazily
    private ManagedServiceHandler _managedService;

    // state
    private final Object _importSync = new Object();

    public ServiceImporter(BundleContext bc,
                           CopyOnWriteArrayList<RemoteServiceAdmin> rsaList,
                           ExecutorService executor) {

        _bundleContext = Preconditions.checkNotNull(bc, "BundleContext");
        _rsaList = Preconditions.checkNotNull(rsaList, "CopyOnWriteArrayList<RemoteServiceAdmin>");
        _executorService = Preconditions.checkNotNull(executor, "ExecutorService");

        // create the endpoint listener
        _endpointListener = new EndpointListenerImpl();

        // create the listener hook
        _listenerHook = new ListenerHookImpl();
    }

    @Override
    protected void doStart() {
        LOG.debug("starting: {}", this);

        // start the ManagedService
        registerManagedService();

        // The endpoint listener must be registered before the hook, because registering the hook
        // makes the framework call added() for existing listeners, and extendScope then calls
        // setProperties on the endpoint listener's registration.
        _endpointListener.startAndWait();
        _listenerHook.startAndWait();

        notifyStarted();
        LOG.debug("started: {}", this);
    }

    @Override
    protected void doStop() {
        LOG.debug("stopping: {}", this);

        try {
            // stop the configuration service
            unregisterManagedService();

            // Stopped in reverse order so no new interest reaches the endpoint listener after it
            // is unregistered.
            _listenerHook.stopAndWait();
            _endpointListener.stopAndWait();

        } finally {
            notifyStopped();
            LOG.debug("stopped: {}", this);
        }
    }

    protected void registerManagedService() {
        final ManagedServiceHandlerCustomizer mshc = new ManagedServiceHandlerCustomizerImpl();
        _managedService = new ManagedServiceHandler(_bundleContext, mshc);
        _managedService.startAndWait();
    }

    protected void unregisterManagedService() {
        // Null until registerManagedService has run.
        if (_managedService != null) {
            _managedService.stopAndWait();
        }
    }

    protected void addServiceInterest(String filter) {
        LOG.debug("addServiceInterest: {}", filter);
        // Both add and remove extend the filter first, so they count against the same map key.
        filter = extendFilterWithUUID(filter);
        synchronized (_importSync) {
            final AtomicInteger interests = _importInterests.get(filter);
            if (interests == null) {
                _importInterests.put(filter, new AtomicInteger(1));
            } else {
                interests.incrementAndGet();
            }
            _endpointListener.extendScope(filter);
        }
    }

    protected void removeServiceInterest(String filter) {
        LOG.debug("removeServiceInterest: {}", filter);
        filter = extendFilterWithUUID(filter);
        synchronized (_importSync) {
            final AtomicInteger interests = _importInterests.get(filter);
            // The scope entry and imports go only when the last listener using the filter leaves;
            // a remove with no prior add does nothing.
            if (interests != null && interests.decrementAndGet() <= 0) {
                _importInterests.remove(filter);
                _endpointListener.reduceScope(filter);
                // Imports made for this filter are closed and dropped along with the interest.
                for (ImportRegistration ir : _importedServices.removeAll(filter)) {
                    if (ir != null) {
                        ir.close();
                    }
                }
            }
        }
    }

    /*
     * extend the given filter with the own UUID to prevent imports of endpoints
     * of exports from this framework
     */
    protected String extendFilterWithUUID(String filter) {
        // "(objectClass=a.B)" becomes "(&(objectClass=a.B)(!(endpoint.framework.uuid=<own
        // uuid>)))". A filter already starting with "(&" has its leading "(&" and last character
        // stripped, so "(&(x=1)(y=2))" becomes "(&(x=1)(y=2)(!(...)))".
        final StringBuilder b = new StringBuilder(128);
        b.append("(&");
        if (filter.startsWith("(&")) {
            b.append(filter.substring(2, filter.length() - 1));
        } else {
            b.append(filter);
        }
        b.append("(!(").append(RemoteConstants.ENDPOINT_FRAMEWORK_UUID).append('=').append(FrameworkUUID.get(_bundleContext)).append(")))");
        return b.toString();
    }

    /**
     * Adds an {@link EndpointDescription} to the list of endpoints which are
     * possible to import.
     * <p>
     * The given filter is a subset of the filter which was used by the
     * {@link EndpointListener} for notification.
     *
     * @param filter The filter as provided by the {@link EndpointListener}
     * @param epd    The {@link EndpointDescription}
     */
    protected void addImportableService(String filter, EndpointDescription epd) {
        LOG.debug("addImportableService: filter {} -> endpoint {} ", filter, epd);
        synchronized (_importSync) {
            _importPossibilities.put(filter, epd);
            // The whole filter is reconciled on the executor, not just this endpoint.
            triggerImport(filter, epd);
        }
    }

    /**
     * Removes an {@link EndpointDescription} from the list of endpoints which
     * are possible to import.
     * <p>
     * The given filter is a subset of the filter which was used by the
     * {@link EndpointListener} for notification.
     *
     * @param filter The filter as provided by the {@link EndpointListener}
     * @param epd    The {@link EndpointDescription}
     */
    protected void removeImportableService(String filter, EndpointDescription epd) {
        LOG.debug("removeImportableService: filter {} -> endpoint {} ", filter, epd);
        synchronized (_importSync) {
            _importPossibilities.remove(filter, epd);
            triggerImport(filter, epd);
        }
    }

    private void triggerImport(final String filter, EndpointDescription epd) {
        LOG.debug("triggerImport: running import for filter: {}", filter);
        try {
            // The task runs later on another thread, so it re-reads the maps under _importSync
            // rather than trusting the state seen here.
            _executorService.execute(new Runnable() {
                @Override
                public void run() {
                    importAllServicesStrategy(filter);
                }
            });
        } catch (final RejectedExecutionException rex) {
            // The change is then only applied when a later trigger for the same filter runs.
            LOG.error("Could not enqueue service import:", rex);
        }
    }

    /**
     * This strategy tries to import all services that match the filter, which was
     * used when registering the service import interest for the EndpointListener.
     *
     * @param filter The filter which was used for the service import interest.
     */
    private void importAllServicesStrategy(String filter) {
        synchronized (_importSync) {
            // Guava multimap get() returns a live view, so it.remove() and iregs.add() below write
            // straight into _importedServices.
            Collection<ImportRegistration> iregs = _importedServices.get(filter);
            Collection<EndpointDescription> ips = _importPossibilities.get(filter);
            // Endpoints that already have an import for this filter are not imported again.
            Set<EndpointDescription> imported = new HashSet<EndpointDescription>();

            if (!iregs.isEmpty()) {
                // close existing imports
                for (Iterator<ImportRegistration> it = iregs.iterator(); it.hasNext(); ) {
                    ImportRegistration ireg = it.next();

                    ImportReference iref = ireg.getImportReference();
                    if (iref != null) {
                        EndpointDescription ep = iref.getImportedEndpoint();
                        // An import is kept only if its endpoint is still listed for this filter.
                        if (ep == null || !ips.contains(ep)) {
                            // ImportReference does not contain the Endpoint or is not available
                            iref = null;
                        } else {
                            imported.add(ep);
                        }
                    }
                    if (iref == null) {
                        ireg.close();
                        it.remove();
                    }
                }
            }

            for (EndpointDescription epd : ips) {
                // we always try to only add an import registration if the interest
                // in the filter is still registered.
                if (_importInterests.containsKey(filter) && imported.add(epd)) {
                    final ImportRegistration ir = importService(epd);
                    if (ir != null) {
                        iregs.add(ir);
                    }
                }
            }
        }
    }

    /**
     * Tries each RemoteServiceAdmin in list order and returns the first registration without an
     * exception, or null if none succeeds.
     */
    private ImportRegistration importService(EndpointDescription ep) {
        for (RemoteServiceAdmin rsa : _rsaList) {
            final ImportRegistration ir = rsa.importService(ep);
            if (ir != null && ir.getException() == null) {
                LOG.debug("Successfully imported service: {}", ir);
                return ir;
            }
        }
        return null;
    }

    /**
     * Triggers an update on this service importer so it may try to import
     * endpoints for which it did not have an import rsa.
     *
     * @param rsa
     */
    public void triggerUpdateForRemoteServiceAdmin(RemoteServiceAdmin rsa) {
        // Queues one task per filter-endpoint pair, so a filter with three endpoints is reconciled
        // three times.
        LOG.debug("triggerUpdateForRemoteServiceAdmin: {}", rsa);
        synchronized (_importSync) {
            for (Map.Entry<String, EndpointDescription> entry : _importPossibilities.entries()) {
                triggerImport(entry.getKey(), entry.getValue());
            }
        }
    }

    @Override
    public String toString() {
        final Objects.ToStringHelper ts = Objects.toStringHelper(this);
        ts.add("this", "0x" + Integer.toHexString(System.identityHashCode(this)));
        ts.add("state", state());
        return ts.toString();
    }

    /**
     * Its ENDPOINT_LISTENER_SCOPE property is the set of extended filters; the endpoints it
     * receives are fed into the import maps.
     */
    private class EndpointListenerImpl extends AbstractService implements EndpointListener {

        private final Set<String> _scopes = new HashSet<String>();

        private ServiceRegistration _serviceRegistration;

        @Override
        protected void doStart() {
            // mark as started before the registration makes the listener visible
            notifyStarted();

            _serviceRegistration = _bundleContext.registerService(
                    EndpointListener.class.getName(),
                    this,
                    createServiceProperties());

            LOG.debug("started: {}", this);
        }

        @Override
        protected void doStop() {
            try {
                if (_serviceRegistration != null) {
                    _serviceRegistration.unregister();
                    _serviceRegistration = null;
                }
            } finally {
                notifyStopped();
                LOG.debug("stopped: {}", this);
            }
        }

        private Dictionary<String, Object> createServiceProperties() {
            final Dictionary<String, Object> p = new Hashtable<String, Object>();
            // Copied so the published property does not change when _scopes changes later.
            p.put(EndpointListener.ENDPOINT_LISTENER_SCOPE, ImmutableList.copyOf(_scopes));
            return p;
        }

        /**
         * Extends the scope of the {@link EndpointListener} if the filter is not
         * already part of it.
         *
         * @param filter The filter to be added to the listener scope.
         */
        protected void extendScope(String filter) {
            if (filter == null) {
                return;
            }
            synchronized (_scopes) {
                // setProperties is called only when the set actually changed, so repeated filters
                // publish nothing.
                if (_scopes.add(filter)) {
                    _serviceRegistration.setProperties(createServiceProperties());
                }
            }
        }

        /**
         * Removes a filter from the endpoint listener scope.
         *
         * @param filter The filter to be removed from the listener scope.
         */
        protected void reduceScope(String filter) {
            if (filter == null) {
                return;
            }
            synchronized (_scopes) {
                if (_scopes.remove(filter)) {
                    _serviceRegistration.setProperties(createServiceProperties());
                }
            }
        }

        @Override
        public void endpointAdded(EndpointDescription epd, String filter) {
            LOG.debug("endpointAdded: {} filter: {}", epd, filter);
            // Without a filter the endpoint cannot be tied to any interest.
            if (filter == null) {
                LOG.error("Endpoint is not handled because no matching filter was provided");
                return;
            }
            addImportableService(filter, epd);
        }

        @Override
        public void endpointRemoved(EndpointDescription epd, String filter) {
            LOG.debug("endpointRemoved: {} filter: {}", epd, filter);
            removeImportableService(filter, epd);
        }

        @Override
        public String toString() {
            final Objects.ToStringHelper ts = Objects.toStringHelper(this);
            ts.add("this", "0x" + Integer.toHexString(System.identityHashCode(this)));
            ts.add("state", state());
            ts.add("service", _serviceRegistration);
            ts.add("owner", ServiceImporter.this);
            return ts.toString();
        }
    }

    private class ManagedServiceHandlerCustomizerImpl implements ManagedServiceHandlerCustomizer {

        @Override
        public Map<String, Object> getConfigurationDefaults() {
            return ServiceImporterConstants.getConfigurationDefaults();
        }

        @Override
        public void updatedConfiguration(Map<String, Object> updated) {
            synchronized (this) {
                LOG.debug("updatedConfiguration: {}", updated);
            }
        }

        @Override
        public String toString() {
            final Objects.ToStringHelper ts = Objects.toStringHelper(this);
            ts.add("this", "0x" + Integer.toHexString(System.identityHashCode(this)));
            ts.add("owner", ServiceImporter.this);
            return ts.toString();
        }
    }

    private class ListenerHookImpl extends AbstractService implements ListenerHook {

        /**
         * The greedy leading ".*" makes this capture the last objectClass term, e.g. "b.B" from
         * "(|(objectClass=a.A)(objectClass=b.B))". Names containing characters outside the class,
         * such as '$', do not match.
         */
        private final Pattern CLASS_NAME_PATTERN = Pattern.compile(".*\\(objectClass=([a-zA-Z_0-9.]+)\\).*");
        /**
         * Prefixes compared with startsWith; listeners for these names never create import
         * interests.
         */
        private final Set<String> SYSTEM_PACKAGES =
                ImmutableSortedSet.of(
                        "org.osgi.service",
                        "org.eclipse.osgi",
                        "org.apache.felix",
                        "org.knopflerfish",
                        "org.ops4j.pax.logging",
                        "ch.ethz.iks.slp",
                        "org.ungoverned.osgi.service",
                        "java.net.ContentHandler",
                        "org.springframework.osgi.context.event.OsgiBundleApplicationContextListener",
                        "com.syvevio.command",
                        // NIMBLE broker
                        "com.syvevio.nimble",
                        // RTI DDS
                        "com.rti.dds");

        private ServiceRegistration _serviceRegistration;

        /**
         * Registering here makes the framework report already existing listeners through added().
         */
        @Override
        protected void doStart() {
            _serviceRegistration = _bundleContext.registerService(
                    ListenerHook.class.getName(),
                    this,
                    null);
            notifyStarted();
            LOG.debug("started: {}", this);
        }

        @Override
        protected void doStop() {
            try {
                if (_serviceRegistration != null) {
                    _serviceRegistration.unregister();
                    _serviceRegistration = null;
                }
            } finally {
                notifyStopped();
                LOG.debug("stopped: {}", this);
            }
        }

        @Override
        public void added(@SuppressWarnings("rawtypes") Collection listeners) {
            for (Object li : listeners) {
                final ListenerInfo listenerInfo = (ListenerInfo) li;
                // check if the listener is ours, we don't need to be notified about ourself
                // This bundle's own listeners are ignored so they never create import interests.
                if (listenerInfo.getBundleContext().getBundle().equals(_bundleContext.getBundle())) {
                    continue;
                }
                final String filter = listenerInfo.getFilter();
                // we do currently not support listeners without filter
                if (filter == null) {
                    continue;
                }
                // check if it is a class from the system packages we want to exclude (*)
                String className = getClassNameFromFilter(filter);
                // Also skips filters without a matching objectClass term, since their class name
                // is null.
                if (isClassExcluded(className)) {
                    continue;
                }
                addServiceInterest(filter);
            }
        }


        @Override
        public void removed(@SuppressWarnings("rawtypes") Collection listeners) {
            // This bundle's own listeners were never counted in added(), so they are skipped here
            // too. A null filter yields a null class name and is skipped, and a filter with no
            // counted interest is ignored by removeServiceInterest.
            for (Object li : listeners) {
                final ListenerInfo listenerInfo = (ListenerInfo) li;
                if (_bundleContext.equals(listenerInfo.getBundleContext())) {
                    continue;
                }
                final String filter = listenerInfo.getFilter();
                // check if it is a class from the system packages we want to exclude (*)
                String className = getClassNameFromFilter(filter);
                if (isClassExcluded(className)) {
                    continue;
                }
                removeServiceInterest(filter);
            }
        }

        private String getClassNameFromFilter(String filter) {
            if (filter != null) {
                Matcher matcher = CLASS_NAME_PATTERN.matcher(filter);
                // The pattern has exactly one group, so the count check always holds once it
                // matches.
                if (matcher.matches() && matcher.groupCount() >= 1) {
                    return matcher.group(1);
                }
            }
            return null;
        }

        private boolean isClassExcluded(String className) {
            if (className == null) {
                return true;
            }
            for (String p : SYSTEM_PACKAGES) {
                if (className.startsWith(p)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public String toString() {
            final Objects.ToStringHelper ts = Objects.toStringHelper(this);
            ts.add("this", "0x" + Integer.toHexString(System.identityHashCode(this)));
            ts.add("state", state());
            ts.add("service", _serviceRegistration);
            ts.add("owner", ServiceImporter.this);
            return ts.toString();
        }
    }

}
