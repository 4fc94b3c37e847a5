package com.syvevio.dosgi.dsw.handlers;

import java.lang.reflect.Method;

/**
 * Carries one call on an imported proxy to the remote service.
 */
public interface ServiceInvocationHandlerCustomizer {

    Object invoke(Method method, Object[] args) throws Throwable;
}
