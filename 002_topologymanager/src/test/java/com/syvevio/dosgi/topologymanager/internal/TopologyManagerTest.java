/*
 * Runs the topology manager's exporter, importer and RSA tracker against real Felix frameworks,
 * with or without the essence RMI RSA. Endpoint listeners registered by a test record what the
 * exporter announces; for importing, the test acts as discovery and hands an endpoint heard in one
 * framework to the other's importer. Work the topology manager queues goes through an executor, so
 * the tests flush it before checking results.
 */
package com.syvevio.dosgi.topologymanager.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.syvevio.dosgi.dsw.essencermi.EmbeddedFelix;
import com.syvevio.dosgi.dsw.essencermi.Greeter;
import com.syvevio.dosgi.topologymanager.RemoteServiceAdminTracker;
import com.syvevio.dosgi.topologymanager.ServiceExporter;
import com.syvevio.dosgi.topologymanager.ServiceImporter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;

import org.apache.felix.framework.Felix;
import org.junit.After;
import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.remoteserviceadmin.EndpointDescription;
import org.osgi.service.remoteserviceadmin.EndpointListener;
import org.osgi.service.remoteserviceadmin.RemoteServiceAdmin;

public class TopologyManagerTest {

    /**
     * Endpoint listener scope matching Greeter endpoints by their objectClass.
     */
    private static final String GREETER_FILTER = "(objectClass=" + Greeter.class.getName() + ")";

    private final List<Felix> _frameworks = new ArrayList<Felix>();
    private final List<ExecutorService> _executors = new ArrayList<ExecutorService>();

    @After
    public void stop() throws Exception {
        // Executors are shut down before the frameworks stop, so queued work does not run against
        // a stopping framework.
        for (ExecutorService executor : _executors) {
            executor.shutdownNow();
        }
        for (Felix felix : _frameworks) {
            EmbeddedFelix.stop(felix);
        }
    }

    private BundleContext framework(boolean withRsa) throws Exception {
        // Without the RSA the framework has no RemoteServiceAdmin until a test starts one itself.
        Felix felix = withRsa ? EmbeddedFelix.start(new com.syvevio.dosgi.dsw.essencermi.internal.Activator())
                : EmbeddedFelix.start();
        _frameworks.add(felix);
        return felix.getBundleContext();
    }

    /** The topology manager's parts, built and started as Activator.start does after the licence check. */
    private ExecutorService topologyManager(BundleContext bc) {
        // Uses the same executor the Activator would create.
        ExecutorService executor = new Activator().createExecutorService();
        _executors.add(executor);
        CopyOnWriteArrayList<RemoteServiceAdmin> rsaList = new CopyOnWriteArrayList<RemoteServiceAdmin>();
        ServiceExporter exporter = new ServiceExporter(bc, rsaList, executor);
        ServiceImporter importer = new ServiceImporter(bc, rsaList, executor);
        RemoteServiceAdminTracker rsaTracker = new RemoteServiceAdminTracker(bc, rsaList, exporter, importer);
        exporter.startAndWait();
        importer.startAndWait();
        rsaTracker.open();
        return executor;
    }

    /** Waits until the topology manager's queued work is done. */
    private static void flush(ExecutorService executor) throws Exception {
        // get blocks until the empty task has run; this drains earlier tasks only if the executor
        // runs tasks one at a time in the order they were queued.
        executor.submit(new Runnable() {
            public void run() {
            }
        }).get();
    }

    private static ServiceRegistration registerGreeter(BundleContext bc, String exportedInterfaces) {
        Hashtable<String, Object> props = new Hashtable<String, Object>();
        props.put("service.exported.interfaces", exportedInterfaces);
        props.put("com.syvevio.dosgi.essencermi.host", "127.0.0.1");
        return bc.registerService(Greeter.class.getName(), Greeter.IMPL, props);
    }

    /**
     * The scope property is the filter the topology manager matches endpoints against for this
     * listener.
     */
    private static RecordingListener listen(BundleContext bc, String scope) {
        RecordingListener listener = new RecordingListener();
        Hashtable<String, Object> props = new Hashtable<String, Object>();
        props.put(EndpointListener.ENDPOINT_LISTENER_SCOPE, scope);
        bc.registerService(EndpointListener.class.getName(), listener, props);
        return listener;
    }

    private static RemoteServiceAdmin rsaOf(BundleContext bc) {
        return (RemoteServiceAdmin) bc.getService(bc.getServiceReference(RemoteServiceAdmin.class.getName()));
    }

    @Test
    public void exportsServicesAndTellsMatchingListeners() throws Exception {
        BundleContext a = framework(true);
        ExecutorService executor = topologyManager(a);
        RecordingListener early = listen(a, GREETER_FILTER);
        RecordingListener other = listen(a, "(objectClass=some.Other)");

        // A blank exported-interfaces value exports nothing, so only the second greeter reaches
        // the listeners.
        registerGreeter(a, " ");
        ServiceRegistration greeter = registerGreeter(a, Greeter.class.getName());
        flush(executor);
        // The listener scoped to another objectClass gets no event.
        assertEquals(Arrays.asList("added " + GREETER_FILTER), early.events);
        assertEquals(1, rsaOf(a).getExportedServices().size());
        assertTrue(other.events.isEmpty());

        // A listener registered after the export is told about the existing endpoint at once,
        // without a flush.
        RecordingListener late = listen(a, GREETER_FILTER);
        assertEquals(Arrays.asList("added " + GREETER_FILTER), late.events);
        assertEquals(early.endpoint, late.endpoint);

        // Unregistering reaches the listener and withdraws the export without a flush.
        greeter.unregister();
        assertEquals(Arrays.asList("added " + GREETER_FILTER, "removed " + GREETER_FILTER), early.events);
        assertTrue(rsaOf(a).getExportedServices().isEmpty());
    }

    @Test
    public void aRemoteServiceAdminArrivingLaterGetsTheExports() throws Exception {
        // No RSA yet, so the greeter registered before the topology manager has nothing to export
        // through.
        BundleContext a = framework(false);
        registerGreeter(a, "*");
        ExecutorService executor = topologyManager(a);
        RecordingListener listener = listen(a, GREETER_FILTER);
        flush(executor);
        assertTrue(listener.events.isEmpty());

        com.syvevio.dosgi.dsw.essencermi.internal.Activator rsa = new com.syvevio.dosgi.dsw.essencermi.internal.Activator();
        rsa.start(a);
        flush(executor);
        flush(executor);
        assertEquals(Arrays.asList("added " + GREETER_FILTER), listener.events);

        // Stopping the RSA reports the endpoint removed at once, without a flush.
        rsa.stop(a);
        assertEquals(Arrays.asList("added " + GREETER_FILTER, "removed " + GREETER_FILTER), listener.events);
    }

    @Test
    public void importsEndpointsOtherBundlesListenFor() throws Exception {
        BundleContext a = framework(true);
        BundleContext b = framework(true);
        ExecutorService executorA = topologyManager(a);
        ExecutorService executorB = topologyManager(b);
        BundleContext consumer = EmbeddedFelix.userBundle(_frameworks.get(1), "consumer");
        ServiceListener consumerListener = new ServiceListener() {
            public void serviceChanged(ServiceEvent event) {
            }
        };
        // Interest in ManagedService leaves the importer's scope empty, as the assertion below
        // shows.
        consumer.addServiceListener(consumerListener, "(objectClass=org.osgi.service.cm.ManagedService)");
        ServiceReference importerRef = b.getServiceReference(EndpointListener.class.getName());
        assertEquals(Arrays.asList(), importerRef.getProperty(EndpointListener.ENDPOINT_LISTENER_SCOPE));

        consumer.addServiceListener(consumerListener, GREETER_FILTER);
        // Interest in Greeter adds its filter with endpoints from B's own framework UUID excluded,
        // so B does not import its own exports.
        String scope = "(&" + GREETER_FILTER + "(!(endpoint.framework.uuid=" + b.getProperty("org.osgi.framework.uuid") + ")))";
        assertEquals(Arrays.asList(scope), importerRef.getProperty(EndpointListener.ENDPOINT_LISTENER_SCOPE));

        // Discovery's part: the endpoint heard in A goes to B's topology manager.
        RecordingListener discovery = listen(a, GREETER_FILTER);
        registerGreeter(a, "*");
        flush(executorA);
        EndpointListener importer = (EndpointListener) b.getService(importerRef);
        // Hands the endpoint to B's importer directly, as discovery would.
        importer.endpointAdded(discovery.endpoint, scope);
        flush(executorB);
        ServiceReference[] proxies = b.getServiceReferences(Greeter.class.getName(), "(service.imported=*)");
        assertEquals("Hello B", ((Greeter) b.getService(proxies[0])).greet("B"));

        importer.endpointRemoved(discovery.endpoint, scope);
        flush(executorB);
        assertNull(b.getServiceReferences(Greeter.class.getName(), "(service.imported=*)"));

        // An endpoint removed and added again is imported again.
        importer.endpointAdded(discovery.endpoint, scope);
        flush(executorB);
        assertEquals(1, b.getServiceReferences(Greeter.class.getName(), "(service.imported=*)").length);

        // A second endpoint for the same filter is imported; the first is not imported again.
        registerGreeter(a, "*");
        flush(executorA);
        // The recording listener keeps the last endpoint it was told about, so this is the second
        // greeter's endpoint.
        importer.endpointAdded(discovery.endpoint, scope);
        flush(executorB);
        assertEquals(2, b.getServiceReferences(Greeter.class.getName(), "(service.imported=*)").length);
        assertEquals(2, rsaOf(b).getImportedEndpoints().size());
        // When the only interested bundle stops listening, the proxies go and the scope is empty
        // again, without a flush.
        consumer.removeServiceListener(consumerListener);
        assertNull(b.getServiceReferences(Greeter.class.getName(), "(service.imported=*)"));
        assertEquals(Arrays.asList(), importerRef.getProperty(EndpointListener.ENDPOINT_LISTENER_SCOPE));
    }

    /**
     * Records each added or removed filter in order and keeps the last added endpoint; the list
     * and field may be written by other threads than the test's.
     */
    static class RecordingListener implements EndpointListener {
        final List<String> events = new CopyOnWriteArrayList<String>();
        volatile EndpointDescription endpoint;

        public void endpointAdded(EndpointDescription ed, String filter) {
            endpoint = ed;
            events.add("added " + filter);
        }

        public void endpointRemoved(EndpointDescription ed, String filter) {
            events.add("removed " + filter);
        }
    }
}
