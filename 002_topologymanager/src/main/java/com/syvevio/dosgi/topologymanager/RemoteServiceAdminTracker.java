package com.syvevio.dosgi.topologymanager;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.util.concurrent.CopyOnWriteArrayList;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.remoteserviceadmin.RemoteServiceAdmin;
import org.osgi.util.tracker.ServiceTracker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A very simple tracker for RSAs. It is primarily used for triggering
 * export/import operations and keeping track of available RSAs in the
 * system.
 */
public class RemoteServiceAdminTracker extends ServiceTracker {

    private static final Logger LOG = LoggerFactory.getLogger(RemoteServiceAdminTracker.class);

    private final BundleContext _bundleContext;
    private final CopyOnWriteArrayList<RemoteServiceAdmin> _rsaList;
    private final ServiceExporter _exporter;
    private final ServiceImporter _importer;

    public RemoteServiceAdminTracker(BundleContext bc, CopyOnWriteArrayList<RemoteServiceAdmin> rsaList, ServiceExporter exporter, ServiceImporter importer) {
        // A null customizer makes this tracker its own customizer, so the addingService and
        // removedService overrides below run for every RemoteServiceAdmin service.
        super(bc, RemoteServiceAdmin.class.getName(), null);
        _bundleContext = Preconditions.checkNotNull(bc, "BundleContext");
        _rsaList = Preconditions.checkNotNull(rsaList, "CopyOnWriteArrayList<RemoteServiceAdmin>");
        _exporter = Preconditions.checkNotNull(exporter, "ServiceExporter");
        _importer = Preconditions.checkNotNull(importer, "ServiceImporter");
    }

    @Override
    public void open() {
        super.open();
        LOG.debug("started: {}", this);
    }

    @Override
    public void close() {
        super.close();
        LOG.debug("stopped: {}", this);
    }

    @Override
    public Object addingService(ServiceReference reference) {
        RemoteServiceAdmin rsa = (RemoteServiceAdmin) _bundleContext.getService(reference);
        // The RSA must be in the shared list before the triggers run, because queued exports
        // iterate that list to pick their RSAs.
        _rsaList.add(rsa);
        _exporter.triggerUpdateForRemoteServiceAdmin(rsa);
        _importer.triggerUpdateForRemoteServiceAdmin(rsa);
        // The object returned here is what removedService later receives as its service argument.
        // Returning null would stop tracking this reference. The service was got once above, and
        // the superclass's removedService ungets it once.
        return rsa;
    }

    @Override
    public void removedService(ServiceReference reference, Object service) {
        _rsaList.remove(service);
        _exporter.removeRemoteServiceAdmin((RemoteServiceAdmin) service);
        // The superclass call ungets the service.
        super.removedService(reference, service);
    }

    @Override
    public String toString() {
        Objects.ToStringHelper ts = Objects.toStringHelper(this);
        ts.add("this", "0x" + Integer.toHexString(System.identityHashCode(this)));
        ts.add("exporter", _exporter);
        ts.add("importer", _importer);
        return ts.toString();
    }

}
