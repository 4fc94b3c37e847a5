/*
 * Builds a RemoteServiceAdminFactory from the bundle context and an RSAFactoryCustomizer on start
 * and blocks until it is running; stop blocks until it has stopped. Stop uses the factory that
 * start created, so start must have run first.
 */
package com.syvevio.dosgi.dsw.essencermi.internal;

import com.syvevio.dosgi.dsw.essencermi.RSAFactoryCustomizer;
import com.syvevio.dosgi.dsw.service.RemoteServiceAdminFactory;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Registers the essence RMI RemoteServiceAdmin.
 */
public class Activator implements BundleActivator {

    private RemoteServiceAdminFactory _rsaFactory;

    public void start(BundleContext bc) {
        _rsaFactory = new RemoteServiceAdminFactory(bc, new RSAFactoryCustomizer());
        _rsaFactory.startAndWait();
    }

    public void stop(BundleContext bc) {
        _rsaFactory.stopAndWait();
    }
}
