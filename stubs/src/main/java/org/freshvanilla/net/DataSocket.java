/*
 * Stand-in for the essence RMI library, which no registry serves: one TCP connection carrying
 * Java-serialized messages.
 */
package org.freshvanilla.net;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.net.Socket;

public class DataSocket implements Closeable {

    private final Socket _socket;
    private final ObjectOutputStream _out;
    private ObjectInputStream _in;
    private ClassLoader _loader;

    public DataSocket(Socket socket) throws IOException {
        _socket = socket;
        _out = new ObjectOutputStream(socket.getOutputStream());
        _out.flush();
    }

    public void write(Object message) throws IOException {
        _out.writeObject(message);
        // Each message is sent whole, with no back-references to an earlier one.
        _out.reset();
        _out.flush();
    }

    /** Reads one message, resolving its classes through loader. */
    public Object read(ClassLoader loader) throws IOException, ClassNotFoundException {
        _loader = loader;
        if (_in == null) {
            _in = new LoaderObjectInputStream(_socket.getInputStream());
        }
        return _in.readObject();
    }

    public boolean isClosed() {
        return _socket.isClosed();
    }

    @Override
    public void close() {
        try {
            _socket.close();
        } catch (IOException e) {
            // already gone
        }
    }

    private class LoaderObjectInputStream extends ObjectInputStream {

        LoaderObjectInputStream(InputStream in) throws IOException {
            super(in);
        }

        @Override
        protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
            try {
                return Class.forName(desc.getName(), false, _loader);
            } catch (ClassNotFoundException e) {
                return super.resolveClass(desc);
            }
        }
    }
}
