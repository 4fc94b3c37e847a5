/*
 * Bundle activator that, after a license check, builds one single-threaded executor and one shared
 * list of RemoteServiceAdmin services, then hands both to an exporter and an importer. A tracker
 * gets the same list plus both components. Start runs exporter, importer, then tracker; stop
 * reverses that order and finally shuts the executor down.
 */
package com.syvevio.dosgi.topologymanager.internal;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.syvevio.dosgi.topologymanager.RemoteServiceAdminTracker;
import com.syvevio.dosgi.topologymanager.ServiceExporter;
import com.syvevio.dosgi.topologymanager.ServiceImporter;
import com.syvevio.util.license.License;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.service.remoteserviceadmin.RemoteServiceAdmin;

public class Activator
    implements BundleActivator
{ 
    private ExecutorService    _executor;
    
    private ServiceExporter    _exporter;
    private ServiceImporter    _importer;
    private RemoteServiceAdminTracker _rsaTracker;
    
    public synchronized void start(BundleContext bc)
        throws Exception
    {
    	verifyLicense(bc);
        _executor = createExecutorService();
        
        // Exporter, importer and tracker all hold this one list, so each sees the same services;
        // copy-on-write lets readers iterate while it changes.
        CopyOnWriteArrayList<RemoteServiceAdmin> rsaList = new CopyOnWriteArrayList<>();

        _exporter = new ServiceExporter(bc, rsaList, _executor);
        _importer = new ServiceImporter(bc, rsaList, _executor);
        
        _rsaTracker = new RemoteServiceAdminTracker(bc, rsaList, _exporter, _importer);
        
        _exporter.startAndWait();
        _importer.startAndWait();
        // The tracker, which holds both components, opens only after both are running.
        _rsaTracker.open();
    }

    public synchronized void stop(BundleContext bc)
        throws Exception
    {
        // Teardown reverses start, closing the tracker before the components it holds.
        _rsaTracker.close();
        _importer.stopAndWait();
        _exporter.stopAndWait();
        // shutdownNow interrupts the running task and drops queued ones rather than draining them.
        _executor.shutdownNow();
    }
    
    protected ExecutorService createExecutorService() {
    	ThreadFactory tf = new ThreadFactoryBuilder().setNameFormat("TopologyManager-%d").build();
    	// With one thread, tasks from exporter and importer run one at a time in submission order.
    	return Executors.newSingleThreadExecutor(tf);
    }

	protected void verifyLicense(BundleContext bc) {
		// Without a Bundle-Version header this is null, so toString throws and start fails before
		// the executor is created.
		Object version = bc.getBundle().getHeaders().get(Constants.BUNDLE_VERSION);
        License.requireFeature("rsa", version.toString());
	}
}
