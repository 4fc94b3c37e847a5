package com.syvevio.dosgi.dsw.essencermi;

import com.syvevio.dosgi.dsw.handlers.ServiceInvocationHandlerCustomizer;

import java.lang.reflect.Method;

import org.freshvanilla.net.DataSocket;
import org.freshvanilla.rmi.VanillaRmiServer;
import org.freshvanilla.utils.Factory;

/**
 * Carries one call of an imported proxy over essence RMI: the method and its arguments out on a
 * socket from the factory, the result back or the remote exception thrown.
 */
public class EssenceRmiServiceInvocationHandlerCustomizer implements ServiceInvocationHandlerCustomizer {

    private final Factory<String, DataSocket> _socketFactory;
    private final boolean _recycleSockets;

    /**
     * @param recycleSockets true gives each socket back to the factory after its call for reuse;
     *     false closes it
     */
    public EssenceRmiServiceInvocationHandlerCustomizer(Factory<String, DataSocket> socketFactory, boolean recycleSockets) {
        _socketFactory = socketFactory;
        _recycleSockets = recycleSockets;
    }

    public Object invoke(Method method, Object[] args) throws Throwable {
        DataSocket socket = _socketFactory.acquire(method.getName());
        Object[] reply;
        try {
            socket.write(new Object[] { method.getName(), VanillaRmiServer.typeNames(method), args });
            reply = (Object[]) socket.read(method.getDeclaringClass().getClassLoader());
        } catch (Exception e) {
            // The connection is in an unknown state; it is never reused.
            socket.close();
            throw e;
        }
        if (_recycleSockets) {
            _socketFactory.recycle(socket);
        } else {
            socket.close();
        }
        if (Boolean.TRUE.equals(reply[0])) {
            return reply[1];
        }
        throw (Throwable) reply[1];
    }
}
