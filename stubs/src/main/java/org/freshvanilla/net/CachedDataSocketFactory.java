/*
 * Stand-in for the essence RMI library, which no registry serves: connects DataSockets to one
 * host:port and keeps the ones given back for reuse.
 */
package org.freshvanilla.net;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.freshvanilla.utils.Factory;

public class CachedDataSocketFactory implements Factory<String, DataSocket>, Closeable {

    private final String _name;
    private final String _host;
    private final int _port;
    private final int _timeoutMillis;
    private final Queue<DataSocket> _idle = new ConcurrentLinkedQueue<DataSocket>();
    private volatile boolean _closed;

    public CachedDataSocketFactory(String name, String hostAndPort, long timeoutMillis) {
        int colon = hostAndPort.lastIndexOf(':');
        _name = name;
        _host = hostAndPort.substring(0, colon);
        _port = Integer.parseInt(hostAndPort.substring(colon + 1));
        _timeoutMillis = (int) timeoutMillis;
    }

    /** An idle socket, or a new one connected within the timeout, which is also its read timeout. */
    public DataSocket acquire(String key) throws IOException {
        if (_closed) {
            throw new IOException("Closed: " + _name);
        }
        DataSocket ds = _idle.poll();
        if (ds != null) {
            return ds;
        }
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(_host, _port), _timeoutMillis);
            socket.setSoTimeout(_timeoutMillis);
            return new DataSocket(socket);
        } catch (IOException e) {
            socket.close();
            throw new IOException(key + ": cannot connect " + _name + " to " + _host + ':' + _port, e);
        }
    }

    public void recycle(DataSocket socket) {
        if (_closed || socket.isClosed()) {
            socket.close();
        } else {
            _idle.add(socket);
        }
    }

    @Override
    public void close() {
        _closed = true;
        for (DataSocket ds; (ds = _idle.poll()) != null; ) {
            ds.close();
        }
    }
}
