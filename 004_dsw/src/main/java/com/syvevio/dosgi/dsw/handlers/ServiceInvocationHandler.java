/*
 * Backs an imported proxy by handing each call on it to a ServiceInvocationHandlerCustomizer,
 * which carries the call to the remote service.
 */
package com.syvevio.dosgi.dsw.handlers;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

import org.osgi.service.remoteserviceadmin.ImportRegistration;

/**
 * The InvocationHandler behind an imported proxy; its customizer carries each call.
 */
public class ServiceInvocationHandler implements InvocationHandler {

    private final ImportRegistration _importRegistration;
    private final ServiceInvocationHandlerCustomizer _customizer;

    public ServiceInvocationHandler(ImportRegistration importRegistration, ServiceInvocationHandlerCustomizer customizer) {
        _importRegistration = importRegistration;
        _customizer = customizer;
    }

    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        // The proxy argument is unused, and equals, hashCode and toString called on the proxy also
        // arrive here and go to the customizer.
        return _customizer.invoke(method, args);
    }

    @Override
    public String toString() {
        return "ServiceInvocationHandler{" + _importRegistration + "}";
    }
}
