/*
 * Stand-in for the essence RMI library, which no registry serves: makes servers.
 */
package org.freshvanilla.rmi;

import java.io.IOException;

public class Proxies {

    /** Serves service on port; a negative port takes any free one. */
    public static <T> VanillaRmiServer<T> newServer(String name, int port, T service) throws IOException {
        return new VanillaRmiServer<T>(name, port, service);
    }
}
