/*
 * Tracks one export of one service and lets it be copied, with every copy sharing the open-copy
 * counter. The endpoint description, server and failure are filled in through setters after
 * construction, and the getters hide the reference, service and endpoint once this instance is
 * closed. Each instance closes at most once, reports itself to the RSA instance, and takes one off
 * the shared count. The server is closed only by the close that brings the count to zero.
 */
package com.syvevio.dosgi.dsw.essencermi;

import com.syvevio.dosgi.dsw.service.RemoteServiceAdminInstance;

import java.util.concurrent.atomic.AtomicInteger;

import org.freshvanilla.rmi.VanillaRmiServer;
import org.osgi.framework.ServiceReference;
import org.osgi.service.remoteserviceadmin.EndpointDescription;
import org.osgi.service.remoteserviceadmin.ExportReference;
import org.osgi.service.remoteserviceadmin.ExportRegistration;

/**
 * An export of one service over essence RMI. Copies share server and endpoint; the last one
 * closed closes the server.
 */
public class ExportRegistrationImpl implements ExportRegistration, ExportReference {

    private final RemoteServiceAdminInstance _rsa;
    private final ServiceReference _serviceReference;
    /**
     * One counter object is shared by the first registration and every copy made from it: the
     * first starts it at 1 and each copy adds 1.
     */
    private final AtomicInteger _openCopies;
    private volatile EndpointDescription _endpointDescription;
    private volatile VanillaRmiServer<?> _server;
    private volatile Throwable _exception;
    private volatile boolean _closed;

    public ExportRegistrationImpl(RemoteServiceAdminInstance rsa, ServiceReference serviceReference) {
        _rsa = rsa;
        _serviceReference = serviceReference;
        _openCopies = new AtomicInteger(1);
    }

    public ExportRegistrationImpl(ExportRegistrationImpl other) {
        _rsa = other._rsa;
        _serviceReference = other._serviceReference;
        // The counter is shared by reference, so two exports of one service count 2; closing the
        // first leaves 1 and the server open, and closing the second reaches 0 and closes the
        // server.
        _openCopies = other._openCopies;
        _openCopies.incrementAndGet();
        // Endpoint and server are read once here, so a setter called on the source afterwards does
        // not reach this copy; the exception is not taken over.
        _endpointDescription = other._endpointDescription;
        _server = other._server;
    }

    public void setEndpointDescription(EndpointDescription endpointDescription) {
        _endpointDescription = endpointDescription;
    }

    public void setServer(VanillaRmiServer<?> server) {
        _server = server;
    }

    public void setException(Throwable exception) {
        _exception = exception;
    }

    public ExportReference getExportReference() {
        // A registration that holds an exception or is closed gives no reference, as the export
        // tests expect.
        return _closed || _exception != null ? null : this;
    }

    public Throwable getException() {
        return _exception;
    }

    public ServiceReference getExportedService() {
        return _closed ? null : _serviceReference;
    }

    public EndpointDescription getExportedEndpoint() {
        return _closed ? null : _endpointDescription;
    }

    public synchronized void close() {
        // Without this guard a second close of the same instance would take the shared count down
        // twice and could close a server other copies still use.
        if (_closed) {
            return;
        }
        _closed = true;
        _rsa.closed(this);
        // The server is null when setServer was never called; then only the count is lowered.
        if (_openCopies.decrementAndGet() == 0 && _server != null) {
            _server.close();
        }
    }

    @Override
    public String toString() {
        return "ExportRegistrationImpl{" + _endpointDescription + (_closed ? ", closed}" : "}");
    }
}
