/*
 * Gives the local host's address as InetAddress.getLocalHost resolves it.
 */
package com.syvevio.dosgi.dsw.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class LocalHost {

    public static InetAddress getLocalHostAddress() throws UnknownHostException {
        return InetAddress.getLocalHost();
    }
}
