/*
 * Tracks one imported endpoint and the service registration of its proxy. Registrations made with
 * the copy constructor share one counter, so several callers can hold the same proxy. Each close()
 * counts down once, and only the close that reaches zero unregisters the proxy. Every close also
 * reports to the owning RemoteServiceAdminInstance through closed().
 */
package com.syvevio.dosgi.dsw.service;

import java.util.concurrent.atomic.AtomicInteger;

import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.remoteserviceadmin.EndpointDescription;
import org.osgi.service.remoteserviceadmin.ImportReference;
import org.osgi.service.remoteserviceadmin.ImportRegistration;

/**
 * An import of one endpoint. Copies share the proxy's registration; the last one closed
 * unregisters it.
 */
public class GenericImportRegistration implements ImportRegistration, ImportReference {

    private final RemoteServiceAdminInstance _rsa;
    private final EndpointDescription _endpoint;
    /**
     * Shared by a registration and all its copies, starting at 1. One copy makes 2, and closing
     * either leaves 1 with the proxy still registered. Closing the other then reaches 0 and
     * unregisters it.
     */
    private final AtomicInteger _openCopies;
    private volatile ServiceRegistration _proxyRegistration;
    private volatile Throwable _exception;
    private volatile boolean _closed;

    public GenericImportRegistration(RemoteServiceAdminInstance rsa, EndpointDescription endpoint) {
        _rsa = rsa;
        _endpoint = endpoint;
        _openCopies = new AtomicInteger(1);
    }

    public GenericImportRegistration(GenericImportRegistration other) {
        _rsa = other._rsa;
        _endpoint = other._endpoint;
        _openCopies = other._openCopies;
        _openCopies.incrementAndGet();
        _proxyRegistration = other._proxyRegistration;
    }

    public void setProxyRegistration(ServiceRegistration proxyRegistration) {
        _proxyRegistration = proxyRegistration;
    }

    public void setException(Throwable exception) {
        _exception = exception;
    }

    /**
     * Returns null once closed or after a failed import, which is how the instance's reference
     * lists and its reuse of imports pass over such registrations.
     */
    public ImportReference getImportReference() {
        return _closed || _exception != null ? null : this;
    }

    public Throwable getException() {
        return _exception;
    }

    public ServiceReference getImportedService() {
        return _closed ? null : _proxyRegistration.getReference();
    }

    public EndpointDescription getImportedEndpoint() {
        return _closed ? null : _endpoint;
    }

    /**
     * Synchronized together with the _closed check, so one registration counts the shared total
     * down at most once, however often close() is called.
     */
    public synchronized void close() {
        if (_closed) {
            return;
        }
        _closed = true;
        _rsa.closed(this);
        if (_openCopies.decrementAndGet() == 0 && _proxyRegistration != null) {
            try {
                _proxyRegistration.unregister();
            } catch (IllegalStateException e) {
                // the proxy's bundle has stopped already
            }
        }
    }

    @Override
    public String toString() {
        return "GenericImportRegistration{" + _endpoint + (_closed ? ", closed}" : "}");
    }
}
