/*
 * Stand-in for the essence RMI library, which no registry serves: serves one object on a TCP port.
 * Each request is {method name, parameter type names, arguments}; the answer is {true, result} or
 * {false, the exception the method threw}.
 */
package org.freshvanilla.rmi;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.freshvanilla.net.DataSocket;

public class VanillaRmiServer<T> {

    private final String _name;
    private final T _service;
    private final ServerSocket _serverSocket;
    private final Thread _acceptor;
    private final Set<DataSocket> _connections =
            Collections.newSetFromMap(new ConcurrentHashMap<DataSocket, Boolean>());

    VanillaRmiServer(String name, int port, T service) throws IOException {
        _name = name;
        _service = service;
        _serverSocket = new ServerSocket(Math.max(port, 0));
        _acceptor = start("accept", new Runnable() {
            public void run() {
                accept();
            }
        });
    }

    public int getPort() {
        return _serverSocket.getLocalPort();
    }

    public void close() {
        try {
            _serverSocket.close();
        } catch (IOException e) {
            // already closed
        }
        // The listening socket lives on until the thread blocked in accept has left it.
        try {
            _acceptor.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        for (DataSocket ds : _connections) {
            ds.close();
        }
    }

    private Thread start(String role, Runnable task) {
        Thread t = new Thread(task, "VanillaRmiServer-" + _name + '-' + role);
        t.setDaemon(true);
        t.start();
        return t;
    }

    private void accept() {
        while (!_serverSocket.isClosed()) {
            try {
                Socket socket = _serverSocket.accept();
                final DataSocket ds = new DataSocket(socket);
                _connections.add(ds);
                start("call", new Runnable() {
                    public void run() {
                        serve(ds);
                    }
                });
            } catch (IOException e) {
                // closed, or a client that went away before its stream header
            }
        }
    }

    private void serve(DataSocket ds) {
        ClassLoader loader = _service.getClass().getClassLoader();
        try {
            while (true) {
                Object[] request = (Object[]) ds.read(loader);
                ds.write(invoke((String) request[0], (String[]) request[1], (Object[]) request[2]));
            }
        } catch (Exception e) {
            // the client closed the connection, or the server was closed
        } finally {
            _connections.remove(ds);
            ds.close();
        }
    }

    private Object[] invoke(String methodName, String[] parameterTypes, Object[] args) {
        try {
            for (Method m : _service.getClass().getMethods()) {
                if (m.getName().equals(methodName) && Arrays.equals(typeNames(m), parameterTypes)) {
                    m.setAccessible(true);
                    return new Object[] { true, m.invoke(_service, args) };
                }
            }
            throw new NoSuchMethodException(methodName + Arrays.toString(parameterTypes));
        } catch (InvocationTargetException e) {
            return new Object[] { false, e.getCause() };
        } catch (Exception e) {
            return new Object[] { false, e };
        }
    }

    /** The names of the method's parameter types, as a request carries them. */
    public static String[] typeNames(Method method) {
        Class<?>[] types = method.getParameterTypes();
        String[] names = new String[types.length];
        for (int i = 0; i < types.length; i++) {
            names[i] = types[i].getName();
        }
        return names;
    }
}
