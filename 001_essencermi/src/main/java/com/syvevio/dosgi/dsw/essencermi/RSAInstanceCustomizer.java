/*
 * Builds the export and import registrations for an RMI-based remote service admin instance, and
 * turns endpoint properties into servers on export and proxies on import. The lifecycle is
 * started, then any number of registration and proxy calls, then stopped. Until started and after
 * stopped, calls that need the admin instance fail with IllegalStateException. Importers share
 * socket factories through a cache keyed by "host:port", and stopped closes the cached factories.
 * The inner handler checks the host and port properties, opens the server, and publishes the
 * address it actually used in the endpoint description.
 */
package com.syvevio.dosgi.dsw.essencermi;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.collect.MapMaker;
import com.google.common.io.Closeables;
import com.syvevio.dosgi.dsw.handlers.ConfigurationTypeHandler;
import com.syvevio.dosgi.dsw.handlers.ServiceInvocationHandler;
import com.syvevio.dosgi.dsw.service.GenericImportRegistration;
import com.syvevio.dosgi.dsw.service.RemoteServiceAdminInstance;
import com.syvevio.dosgi.dsw.service.RemoteServiceAdminInstanceCustomizer;
import com.syvevio.dosgi.dsw.util.EndpointDescriptionUtils;
import com.syvevio.dosgi.dsw.util.IntentUtils;
import com.syvevio.dosgi.dsw.util.LocalHost;
import com.syvevio.dosgi.util.MapUtils;

import java.io.Closeable;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

import org.freshvanilla.net.CachedDataSocketFactory;
import org.freshvanilla.net.DataSocket;
import org.freshvanilla.rmi.Proxies;
import org.freshvanilla.rmi.VanillaRmiServer;
import org.freshvanilla.utils.Factory;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.remoteserviceadmin.EndpointDescription;
import org.osgi.service.remoteserviceadmin.ExportRegistration;
import org.osgi.service.remoteserviceadmin.ImportRegistration;

public class RSAInstanceCustomizer implements RemoteServiceAdminInstanceCustomizer {

    /**
     * Keyed by "host:port". Guava's weakValues lets an entry vanish once no proxy holds its
     * factory, so a later import to that address builds a new one.
     */
    private final ConcurrentMap<String, Factory<String, DataSocket>> _socketFactoryCache =
            new MapMaker().initialCapacity(32).weakValues().makeMap();

    private volatile RemoteServiceAdminInstance _rsa;
    private volatile ConfigurationTypeHandler _handler = new EssenceRmiConfigurationTypeHandler();

    public ConfigurationTypeHandler getHandler(Collection<String> configurationTypes,
            Map<String, Object> properties) {
        // Only a list containing the essencermi type gets the handler; any other list gets null.
        return configurationTypes.contains("com.syvevio.dosgi.essencermi") ? _handler : null;
    }

    private RemoteServiceAdminInstance getRemoteServiceAdminInstance() {
        // Set by started and cleared by stopped, so calling this outside that window points to a
        // wrong order of calls.
        Preconditions.checkState(_rsa != null, "RemoteServiceAdminInstance not available. This typically indicates a lifecycle problem, e.g. a missing call to started().");
        return _rsa;
    }

    @Override
    public ExportRegistrationImpl createExportRegistration(ServiceReference serviceReference)
    {
        return new ExportRegistrationImpl(getRemoteServiceAdminInstance(), serviceReference);
    }

    @Override
    public ExportRegistrationImpl createExportRegistration(ExportRegistration exportRegistration) {
        // The cast assumes the registration was made by this customizer; any other
        // ExportRegistration type throws ClassCastException.
        return new ExportRegistrationImpl((ExportRegistrationImpl) exportRegistration);
    }

    @Override
    public GenericImportRegistration createImportRegistration(EndpointDescription endpoint) {
        return new GenericImportRegistration(getRemoteServiceAdminInstance(), endpoint);
    }

    @Override
    public GenericImportRegistration createImportRegistration(ImportRegistration importRegistration) {
        return new GenericImportRegistration((GenericImportRegistration) importRegistration);
    }

    /**
     * Must run before any registration or proxy is created, because those calls read the admin
     * instance through getRemoteServiceAdminInstance.
     */
    public void started(RemoteServiceAdminInstance rsa) {
        _rsa = rsa;
    }

    public void stopped(RemoteServiceAdminInstance rsa) {
        // The finally block empties the cache and drops the admin instance even if closing a
        // factory throws, so later calls cannot reuse a factory that is half closed.
        try {
        	for(Map.Entry<String, Factory<String, DataSocket>> e : _socketFactoryCache.entrySet()) {
        	    Closeables.closeQuietly((Closeable) e.getValue());
        	}
        } finally {
        	_socketFactoryCache.clear();
        	_rsa = null;
        }
    }

    public void updatedConfiguration(RemoteServiceAdminInstance rsa, Map<String, Object> updated) {
        // Nothing to do
    }

    /**
     * Inner class, so it shares the enclosing customizer's socket factory cache and admin
     * instance.
     */
    private class EssenceRmiConfigurationTypeHandler implements ConfigurationTypeHandler {

        @SuppressWarnings("unchecked")
		public Object createProxy(ImportRegistration importRegistration,
                BundleContext callingContext, EndpointDescription endpointDescription,
              Collection<Class<?>> interfaces) throws Exception
        {
            Map<String, Object> edp = endpointDescription.getProperties();

            // Host and port are required here, unlike in createServer; a missing or wrongly typed
            // value throws IllegalArgumentException before any socket work.
            String host = verifyHostProperty(edp.get("com.syvevio.dosgi.essencermi.host"));
            int port = verifyPortProperty(edp.get("com.syvevio.dosgi.essencermi.port"));

            String connectionString = host + ':' + port;

            // A quick check before building a factory; the putIfAbsent below is what settles a
            // race between two imports.
            Factory<String, DataSocket> socketFactory = _socketFactoryCache.get(connectionString);

            if(socketFactory == null) {
            	// The admin configuration is read only when a new factory is built, so a timeout
            	// change does not reach factories already cached.
            	long timeout = getConnectionTimeout(getRemoteServiceAdminInstance().getConfiguration());
            	socketFactory = new CachedDataSocketFactory(endpointDescription.getId(), connectionString, timeout);
            	// A concurrent import may have cached a factory for the same address first; that one
            	// is used and this one closed.
            	Factory<String, DataSocket> cached = _socketFactoryCache.putIfAbsent(connectionString, socketFactory);
            	if (cached != null) {
            	    Closeables.closeQuietly((Closeable) socketFactory);
            	    socketFactory = cached;
            	}
            }

            ServiceInvocationHandler sih = new ServiceInvocationHandler(importRegistration,
            		new EssenceRmiServiceInvocationHandlerCustomizer(socketFactory, true));

            // An empty interface collection makes the index below throw
            // ArrayIndexOutOfBoundsException.
            Class<?>[] proxyInterfaces = Iterables.toArray(interfaces, Class.class);

            // The proxy is defined in the first interface's class loader, which must be able to
            // see every other interface in the array.
            ClassLoader proxyLoader = proxyInterfaces[0].getClassLoader();

            return Proxy.newProxyInstance(proxyLoader, proxyInterfaces, sih);
        }

        @Override
        public void createServer(ExportRegistration exportRegistration, BundleContext serviceContext,
                Map<String, Object> serviceProperties, Collection<Class<?>> interfaces, Object serviceObject) {
        	// Declared outside the try so the catch block can close a server that was opened
        	// before a later step failed.
        	VanillaRmiServer<?> server = null;
            try {
            	Object prop = serviceProperties.get("com.syvevio.dosgi.essencermi.host");
            	String host = null;
            	if(prop != null) {
            		host = verifyHostProperty(prop);
            	}
            	prop = serviceProperties.get("com.syvevio.dosgi.essencermi.port");
            	// Without a port property the value -1 goes to Proxies.newServer as it is; the
            	// published port comes from server.getPort, not from this value.
            	int port = -1;
            	if(prop != null) {
            		port = verifyPortProperty(prop);
            	}

            	// A random UUID on each call, so exporting the same service twice gives two
            	// distinct endpoint ids.
            	String endpointId = getEndpointId(serviceProperties);

            	server = Proxies.newServer(endpointId, port, serviceObject);
            	
            	Collection<String> intents = IntentUtils.getRequiredIntents(serviceProperties);

                // The published host is a resolved address, not the declared name, so importers do
                // not depend on resolving that name themselves.
                String effectiveHost = remapHost(host);
                int effectivePort = server.getPort();
                Map<String, Object> edProps =
                        EndpointDescriptionUtils.createEndpointProperties(serviceContext, serviceProperties,
                                interfaces, EssenceRmiConstants.SUPPORTED_CONFIG_TYPES, intents, endpointId);

                // add the RMI connection properties
                edProps.put("com.syvevio.dosgi.essencermi.host", effectiveHost);
                // These go in after createEndpointProperties, so they overwrite any host or port
                // entries it copied from the service properties.
                edProps.put("com.syvevio.dosgi.essencermi.port", effectivePort);

                EndpointDescription ed = new EndpointDescription(edProps);
                ((ExportRegistrationImpl) exportRegistration).setEndpointDescription(ed);
                ((ExportRegistrationImpl) exportRegistration).setServer(server);
            } catch (Throwable t) {
                // A failed export is recorded on the registration instead of thrown, and the
                // server is closed so no listener stays open.
                if (server != null)
                    server.close();
                ((ExportRegistrationImpl) exportRegistration).setServer(null);
                ((ExportRegistrationImpl) exportRegistration).setException(t);
            }
        }

        protected long getConnectionTimeout(Map<String, Object> configuration) {
            // The value is read in seconds, e.g. 10 gives 10000 ms; if no Integer is found, the
            // default is 5 s, which is 5000 ms.
            Integer value = MapUtils.get(configuration, "connection.timeout", Integer.class);
            if(value != null) {
                return TimeUnit.SECONDS.toMillis(value);
            }
            return TimeUnit.SECONDS.toMillis(5);
        }

        protected String getEndpointId(Map<String, Object> serviceProperties) {
        	// The service properties are ignored here; a subclass can override this to derive a
        	// stable id.
        	return UUID.randomUUID().toString();
        }

        protected String remapHost(String declaredHost) throws UnknownHostException {
        	if(declaredHost != null) {
        		// A declared name such as "localhost" is resolved to its address, and an unknown
        		// name throws UnknownHostException, which createServer records as the export
        		// failure.
        		return InetAddress.getByName(declaredHost).getHostAddress();
        	} else {
        		return LocalHost.getLocalHostAddress().getHostAddress();
        	}
        }

		private String missingProperty(String propertyName) {
			return "Missing property: " + propertyName;
		}

		private String verifyHostProperty(Object value) {
			Preconditions.checkArgument(value != null, missingProperty("com.syvevio.dosgi.essencermi.host"));
			Preconditions.checkArgument(value instanceof String, invalidHostProperty(value));
			return (String) value;
		}

		private int verifyPortProperty(Object value) {
			Preconditions.checkArgument(value != null, missingProperty("com.syvevio.dosgi.essencermi.port"));
			// A String such as "8080" is parsed to 8080; a non-numeric String throws
			// NumberFormatException from Integer.parseInt.
			Preconditions.checkArgument((value instanceof String) || (value instanceof Integer), invalidPortProperty(value));
			if (value instanceof String)
				return Integer.parseInt((String) value);
			else if (value instanceof Integer)
				return ((Integer) value).intValue();
			else
				throw new IllegalStateException();
		}

		private String invalidHostProperty(Object prop) {
			// Only called after the null check has passed, so prop.getClass() has a value to
			// report.
			return "Invalid value class for property com.syvevio.dosgi.essencermi.host"
					+ "; expected String got: " + prop.getClass();
		}

		private String invalidPortProperty(Object prop) {
			return "Invalid value class for property com.syvevio.dosgi.essencermi.port"
					+ "; expected String or Integer, got: " + prop.getClass();
		}
	}

    @Override
    public String toString() {
        Objects.ToStringHelper ts = Objects.toStringHelper(this);
        ts.add("this", "0x" + Integer.toHexString(System.identityHashCode(this)));
        return ts.toString();
    }
}
