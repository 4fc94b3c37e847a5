/*
 * Checks that the topology manager's Activator refuses to start when its licence check fails, and
 * that it does so before anything else runs. After the refused start no thread named with the
 * TopologyManager- prefix exists and no ManagedService is registered.
 */
package com.syvevio.dosgi.topologymanager.internal;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.syvevio.dosgi.dsw.essencermi.EmbeddedFelix;

import org.apache.felix.framework.Felix;
import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.service.cm.ManagedService;

public class ActivatorTest {

    @Test
    public void licenceCheckRefusesTheStartBeforeAnythingRuns() throws Exception {
        Felix felix = EmbeddedFelix.start();
        try {
            BundleContext bc = felix.getBundleContext();
            // The framework carries a Bundle-Version header, so the refusal cannot be put down to
            // a missing version.
            assertNotNull(bc.getBundle().getHeaders().get(Constants.BUNDLE_VERSION));
            try {
                new Activator().start(bc);
                fail("the licence stand-in must refuse");
            } catch (IllegalStateException expected) {
                // refused
            }
            // Any thread the topology manager started would carry this name prefix.
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                assertFalse(t.getName(), t.getName().startsWith("TopologyManager-"));
            }
            // No configuration handler was registered before the refusal.
            assertNull(bc.getServiceReferences(ManagedService.class.getName(), null));
        } finally {
            EmbeddedFelix.stop(felix);
        }
    }
}
