/*
 * Collects the intents an export requires, which exportService checks against the transport's
 * supported intents.
 */
package com.syvevio.dosgi.dsw.util;

import com.syvevio.dosgi.util.Utils;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Map;

import org.osgi.service.remoteserviceadmin.RemoteConstants;

public class IntentUtils {

    /**
     * The intents an export asks for: service.exported.intents and service.exported.intents.extra.
     */
    public static Collection<String> getRequiredIntents(Map<String, Object> serviceProperties) {
        // A LinkedHashSet drops duplicates and keeps order, so intents a,b with extra b,c give
        // a,b,c.
        Collection<String> intents = new LinkedHashSet<String>();
        intents.addAll(Utils.getStringMultivalue(serviceProperties, RemoteConstants.SERVICE_EXPORTED_INTENTS));
        intents.addAll(Utils.getStringMultivalue(serviceProperties, RemoteConstants.SERVICE_EXPORTED_INTENTS_EXTRA));
        return intents;
    }
}
