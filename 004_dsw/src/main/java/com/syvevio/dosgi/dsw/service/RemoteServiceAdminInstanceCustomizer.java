package com.syvevio.dosgi.dsw.service;

import com.syvevio.dosgi.dsw.handlers.ConfigurationTypeHandler;

import java.util.Collection;
import java.util.Map;

import org.osgi.framework.ServiceReference;
import org.osgi.service.remoteserviceadmin.EndpointDescription;
import org.osgi.service.remoteserviceadmin.ExportRegistration;
import org.osgi.service.remoteserviceadmin.ImportRegistration;

/**
 * A transport's part of one Remote Service Admin instance.
 */
public interface RemoteServiceAdminInstanceCustomizer {

    /** The handler for these configuration types, or null when the transport takes none of them. */
    ConfigurationTypeHandler getHandler(Collection<String> configurationTypes, Map<String, Object> properties);

    ExportRegistration createExportRegistration(ServiceReference serviceReference);

    /** A registration that shares the given one's server. */
    ExportRegistration createExportRegistration(ExportRegistration exportRegistration);

    GenericImportRegistration createImportRegistration(EndpointDescription endpoint);

    /** A registration that shares the given one's proxy. */
    GenericImportRegistration createImportRegistration(ImportRegistration importRegistration);

    void started(RemoteServiceAdminInstance rsa);

    void stopped(RemoteServiceAdminInstance rsa);

    void updatedConfiguration(RemoteServiceAdminInstance rsa, Map<String, Object> updated);
}
