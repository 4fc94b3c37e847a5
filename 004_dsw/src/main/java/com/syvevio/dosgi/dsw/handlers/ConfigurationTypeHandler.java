package com.syvevio.dosgi.dsw.handlers;

import java.util.Collection;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.service.remoteserviceadmin.EndpointDescription;
import org.osgi.service.remoteserviceadmin.ExportRegistration;
import org.osgi.service.remoteserviceadmin.ImportRegistration;

/**
 * One transport's side of a configuration type: the server behind an export and the proxy behind
 * an import.
 */
public interface ConfigurationTypeHandler {

    Object createProxy(ImportRegistration importRegistration, BundleContext callingContext,
            EndpointDescription endpointDescription, Collection<Class<?>> interfaces) throws Exception;

    /**
     * Sets the endpoint on the registration, or the exception that stopped it.
     */
    void createServer(ExportRegistration exportRegistration, BundleContext serviceContext,
            Map<String, Object> serviceProperties, Collection<Class<?>> interfaces, Object serviceObject);
}
