/*
 * Starts real Felix frameworks for tests, each with its own temporary storage and with extra
 * activators run by the system bundle, and installs empty user bundles into them. The context of
 * such a user bundle is what tests use to get services as an ordinary consumer would, and stop
 * shuts a framework down and waits for it.
 */
package com.syvevio.dosgi.dsw.essencermi;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.apache.felix.framework.Felix;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;

/** Test helper: real Felix frameworks and bundles in them. */
public class EmbeddedFelix {

    /** A started framework whose system bundle runs the given activators. */
    public static Felix start(BundleActivator... activators) throws Exception {
        Map<String, Object> config = new HashMap<String, Object>();
        // A new temporary directory per start keeps frameworks started in one test run from
        // sharing a bundle cache.
        config.put(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("felix").toString());
        // The system bundle exports Greeter's package from the class path, so bundles inside and
        // the test code outside see the same Greeter type and a proxy can be cast to it.
        config.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, Greeter.class.getPackage().getName());
        // Felix runs these activators with the system bundle's context when the framework starts.
        config.put("felix.systembundle.activators", Arrays.asList(activators));
        Felix felix = new Felix(config);
        felix.start();
        return felix;
    }

    /** The context of a new, started bundle that imports what it loads, as a user's bundle would. */
    public static BundleContext userBundle(Felix felix, String name) throws Exception {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().putValue("Manifest-Version", "1.0");
        manifest.getMainAttributes().putValue(Constants.BUNDLE_MANIFESTVERSION, "2");
        manifest.getMainAttributes().putValue(Constants.BUNDLE_SYMBOLICNAME, name);
        // A dynamic import of every package lets the bundle load whatever classes it meets without
        // declaring them.
        manifest.getMainAttributes().putValue(Constants.DYNAMICIMPORT_PACKAGE, "*");
        ByteArrayOutputStream jar = new ByteArrayOutputStream();
        // The jar holds only the manifest; the bundle has no classes of its own.
        new JarOutputStream(jar, manifest).close();
        Bundle bundle = felix.getBundleContext().installBundle(name, new ByteArrayInputStream(jar.toByteArray()));
        bundle.start();
        return bundle.getBundleContext();
    }

    public static void stop(Felix felix) throws Exception {
        felix.stop();
        // Waits at most 10000 ms for the framework to finish stopping.
        felix.waitForStop(10000);
    }
}
