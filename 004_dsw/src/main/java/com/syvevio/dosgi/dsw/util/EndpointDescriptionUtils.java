/*
 * Builds the property map describing an exported endpoint from the service's properties and from
 * what the export resolved: its interfaces, configuration types, intents and endpoint id.
 */
package com.syvevio.dosgi.dsw.util;

import com.syvevio.dosgi.util.FrameworkUUID;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.service.remoteserviceadmin.RemoteConstants;

public class EndpointDescriptionUtils {

    /**
     * The properties of an exported endpoint: the service's own, less service.exported.* and private
     * (leading '.') keys, with the endpoint's identity, configuration types and intents.
     */
    public static Map<String, Object> createEndpointProperties(BundleContext bc, Map<String, Object> serviceProperties,
            Collection<Class<?>> interfaces, Collection<String> configTypes, Collection<String> intents, String endpointId) {
        Map<String, Object> props = new HashMap<String, Object>();
        for (Map.Entry<String, Object> e : serviceProperties.entrySet()) {
            // A key such as service.exported.interfaces or .secret is dropped. Every other service
            // property, service.id included, is carried over.
            if (!e.getKey().startsWith("service.exported.") && !e.getKey().startsWith(".")) {
                props.put(e.getKey(), e.getValue());
            }
        }
        String[] names = new String[interfaces.size()];
        int i = 0;
        for (Class<?> c : interfaces) {
            names[i++] = c.getName();
        }
        // objectClass is replaced by the names of the exported interfaces, in the collection's
        // order. A service registered under more classes therefore advertises only the exported
        // ones.
        props.put(Constants.OBJECTCLASS, names);
        props.put(RemoteConstants.ENDPOINT_ID, endpointId);
        // The endpoint's service id is the service's own service.id, and its framework UUID is
        // looked up through the given context.
        props.put(RemoteConstants.ENDPOINT_SERVICE_ID, serviceProperties.get(Constants.SERVICE_ID));
        props.put(RemoteConstants.ENDPOINT_FRAMEWORK_UUID, FrameworkUUID.get(bc));
        props.put(RemoteConstants.SERVICE_IMPORTED_CONFIGS, configTypes.toArray(new String[configTypes.size()]));
        props.put(RemoteConstants.SERVICE_INTENTS, intents.toArray(new String[intents.size()]));
        return props;
    }
}
