package com.syvevio.dosgi.dsw.service;

import java.util.Collection;
import java.util.Map;

import org.osgi.framework.BundleContext;

/**
 * A transport's part of the Remote Service Admin as a whole: what it supports and how it makes
 * the instance each using bundle gets.
 */
public interface RemoteServiceAdminFactoryCustomizer {

    /** The configuration type of an export that names none. */
    String getDefaultConfigurationType();

    Collection<String> getSupportedConfigurationTypes();

    Collection<String> getSupportedIntents();

    /** A new map each call, holding service.pid. */
    Map<String, Object> getConfigurationDefaults();

    RemoteServiceAdminInstance createRemoteServiceAdminInstance(BundleContext rsaContext,
            BundleContext proxyContext, Map<String, Object> config);
}
