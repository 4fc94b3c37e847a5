/*
 * Tests the essence RMI RemoteServiceAdmin inside a real Felix framework started before each test
 * and stopped after it. Greeters are registered on loopback, exported through the RSA a user
 * bundle obtained, and imported again from the exported endpoint, so calls go over a real socket.
 * The tests check endpoint properties, failures kept on registrations, unsupported types and
 * intents, shared exports and imports that live until the last close, cleanup when the RSA service
 * is released, and the configured connection timeout.
 */
package com.syvevio.dosgi.dsw.essencermi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.common.collect.Iterables;
import com.syvevio.dosgi.dsw.essencermi.internal.Activator;

import java.io.IOException;
import java.lang.reflect.UndeclaredThrowableException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.apache.felix.framework.Felix;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.service.cm.ManagedService;
import org.osgi.service.remoteserviceadmin.EndpointDescription;
import org.osgi.service.remoteserviceadmin.ExportRegistration;
import org.osgi.service.remoteserviceadmin.ImportRegistration;
import org.osgi.service.remoteserviceadmin.RemoteServiceAdmin;

public class EssenceRmiRemoteServiceAdminTest {

    private static final String HOST = "com.syvevio.dosgi.essencermi.host";
    private static final String PORT = "com.syvevio.dosgi.essencermi.port";

    private Felix _felix;
    private BundleContext _user;
    private ServiceReference _rsaRef;
    private RemoteServiceAdmin _rsa;

    @Before
    public void startFramework() throws Exception {
        _felix = EmbeddedFelix.start(new Activator());
        _user = EmbeddedFelix.userBundle(_felix, "user");
        // The RSA advertises its one supported configuration type as a String array.
        _rsaRef = _user.getServiceReference(RemoteServiceAdmin.class.getName());
        assertEquals(Arrays.asList("com.syvevio.dosgi.essencermi"),
                Arrays.asList((String[]) _rsaRef.getProperty("remote.configs.supported")));
        _rsa = (RemoteServiceAdmin) _user.getService(_rsaRef);
    }

    @After
    public void stopFramework() throws Exception {
        EmbeddedFelix.stop(_felix);
    }

    /** Registers a Greeter to export on loopback; keysAndValues add to or replace its properties. */
    private ServiceReference greeter(Object... keysAndValues) {
        Hashtable<String, Object> props = new Hashtable<String, Object>();
        // Exporting every interface and fixing the host to loopback keeps the server off outer
        // interfaces.
        props.put("service.exported.interfaces", "*");
        props.put(HOST, "127.0.0.1");
        // Arguments are read as key, value pairs; an odd count would fail at keysAndValues[i + 1].
        for (int i = 0; i < keysAndValues.length; i += 2) {
            props.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return _felix.getBundleContext().registerService(Greeter.class.getName(), Greeter.IMPL, props).getReference();
    }

    private ExportRegistration export(ServiceReference sref) {
        // Fails unless exporting the reference gives exactly one registration.
        return (ExportRegistration) Iterables.getOnlyElement(_rsa.exportService(sref, null));
    }

    private static EndpointDescription endpoint(Object host, Object port) {
        Map<String, Object> props = new HashMap<String, Object>();
        props.put(Constants.OBJECTCLASS, new String[] { Greeter.class.getName() });
        props.put("endpoint.id", "test-endpoint");
        props.put("service.imported.configs", "com.syvevio.dosgi.essencermi");
        props.put(HOST, host);
        props.put(PORT, port);
        // Drops the entry with a null value, so endpoint(null, 1234) yields an endpoint with no
        // host property rather than one with a null host.
        props.values().remove(null);
        return new EndpointDescription(props);
    }

    /**
     * Only a refused connection counts as not answering; any other IOException is passed on to the
     * test.
     */
    private static boolean answers(int port) throws IOException {
        try {
            new Socket(InetAddress.getLoopbackAddress(), port).close();
            return true;
        } catch (ConnectException e) {
            return false;
        }
    }

    @Test
    public void exportsImportsAndCalls() {
        ServiceReference sref = greeter();
        ExportRegistration export = export(sref);
        assertNull(export.getException());
        EndpointDescription ed = export.getExportReference().getExportedEndpoint();
        assertEquals("127.0.0.1", ed.getProperties().get(HOST));
        // The port was chosen when exporting, so the test only checks it is positive.
        assertTrue((Integer) ed.getProperties().get(PORT) > 0);
        assertNotNull(ed.getId());
        assertEquals(sref.getProperty(Constants.SERVICE_ID), ed.getServiceId());
        assertEquals(Arrays.asList(Greeter.class.getName()), ed.getInterfaces());
        assertEquals(Arrays.asList("com.syvevio.dosgi.essencermi"), ed.getConfigurationTypes());
        assertEquals(_felix.getBundleContext().getProperty("org.osgi.framework.uuid"), ed.getFrameworkUUID());

        ImportRegistration imported = _rsa.importService(ed);
        assertNull(imported.getException());
        ServiceReference proxyRef = imported.getImportReference().getImportedService();
        assertEquals(Boolean.TRUE, proxyRef.getProperty("service.imported"));
        Greeter proxy = (Greeter) _felix.getBundleContext().getService(proxyRef);
        assertEquals("Hello a", proxy.greet("a"));
        assertEquals("Hello b", proxy.greet("b"));
        // The exception thrown in the exported Greeter arrives at the caller with its type and
        // message.
        try {
            proxy.greet("");
            fail("the remote exception must be thrown");
        } catch (IllegalArgumentException e) {
            assertEquals("no name", e.getMessage());
        }
    }

    @Test
    public void badConnectionPropertiesAreKeptOnTheRegistration() {
        // Each case is property, bad value, expected failure: the port as the string "abc" fails
        // to parse, a Long port and an Integer host are rejected as the wrong type.
        Object[][] cases = { { PORT, "abc", NumberFormatException.class }, { PORT, 7L, IllegalArgumentException.class },
                { HOST, 7, IllegalArgumentException.class } };
        for (Object[] c : cases) {
            ExportRegistration export = export(greeter(c[0], c[1]));
            assertEquals(c[2], export.getException().getClass());
            assertNull(export.getExportReference());
        }
        // Failed exports leave nothing in the RSA's list of exported services.
        assertTrue(_rsa.getExportedServices().isEmpty());

        // Endpoints missing the host or the port make the import fail with
        // IllegalArgumentException.
        for (EndpointDescription ed : Arrays.asList(endpoint(null, 1234), endpoint("127.0.0.1", null))) {
            ImportRegistration imported = _rsa.importService(ed);
            assertEquals(IllegalArgumentException.class, imported.getException().getClass());
            assertNull(imported.getImportReference());
        }
    }

    @Test
    public void unsupportedConfigurationTypeOrIntentIsNotExported() {
        // An unsupported configuration type or intent gives an empty result, not a registration
        // carrying an exception.
        assertTrue(_rsa.exportService(greeter("service.exported.configs", "other.type"), null).isEmpty());
        assertTrue(_rsa.exportService(greeter("service.exported.intents", "confidentiality"), null).isEmpty());
        // passByValue is the supported intent, so asking for it exports normally.
        assertNull(export(greeter("service.exported.intents", "passByValue")).getException());
    }

    @Test
    public void sharedExportAndImportLastUntilTheLastClose() throws Exception {
        ServiceReference sref = greeter();
        ExportRegistration first = export(sref);
        ExportRegistration second = export(sref);
        EndpointDescription ed = first.getExportReference().getExportedEndpoint();
        // Exporting the same reference twice gives two registrations over one endpoint and one
        // server.
        assertEquals(ed, second.getExportReference().getExportedEndpoint());
        int port = (Integer) ed.getProperties().get(PORT);
        first.close();
        // The first close leaves the server listening because the second registration is still
        // open.
        assertTrue(answers(port));
        second.close();
        assertFalse(answers(port));

        ServiceReference other = greeter();
        ed = export(other).getExportReference().getExportedEndpoint();
        ImportRegistration import1 = _rsa.importService(ed);
        ImportRegistration import2 = _rsa.importService(ed);
        import1.close();
        // Two imports of one endpoint share one proxy registration, which stays until the second
        // is closed.
        assertEquals(1, _felix.getBundleContext().getServiceReferences(Greeter.class.getName(), "(service.imported=*)").length);
        import2.close();
        assertNull(_felix.getBundleContext().getServiceReferences(Greeter.class.getName(), "(service.imported=*)"));
    }

    @Test
    public void ungettingTheServiceClosesWhatTheInstanceHeld() throws Exception {
        EndpointDescription ed = export(greeter()).getExportReference().getExportedEndpoint();
        assertNull(_rsa.importService(ed).getException());
        // Releasing the RSA service closes both the export and the import that instance made.
        _user.ungetService(_rsaRef);
        assertFalse(answers((Integer) ed.getProperties().get(PORT)));
        assertNull(_felix.getBundleContext().getServiceReferences(Greeter.class.getName(), "(service.imported=*)"));
    }

    @Test
    public void connectionTimeoutComesFromTheConfiguration() throws Exception {
        ServiceReference msRef = _felix.getBundleContext().getServiceReferences(ManagedService.class.getName(),
                "(service.pid=com.syvevio.dosgi.essencermi)")[0];
        Hashtable<String, Object> config = new Hashtable<String, Object>();
        // With this setting the bounds below expect the call to give up after about one second.
        config.put("connection.timeout", 1);
        ((ManagedService) _felix.getBundleContext().getService(msRef)).updated(config);

        // A server socket that accepts connections into its backlog but never reads or replies, so
        // the proxy's read can only time out.
        ServerSocket silent = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
        try {
            ImportRegistration imported = _rsa.importService(endpoint("127.0.0.1", silent.getLocalPort()));
            Greeter proxy = (Greeter) _felix.getBundleContext().getService(imported.getImportReference().getImportedService());
            long start = System.currentTimeMillis();
            try {
                proxy.greet("a");
                fail("a server that never answers must time out");
            } catch (UndeclaredThrowableException e) {
                assertEquals(SocketTimeoutException.class, e.getCause().getClass());
            }
            long elapsed = System.currentTimeMillis() - start;
            assertTrue("timed out after " + elapsed + " ms", elapsed >= 900 && elapsed < 3000);
        } finally {
            silent.close();
        }
    }
}
