package com.fentatro.search;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocketFactory;

/**
 * Wraps an SSLSocketFactory and replaces the host name passed to the host-based createSocket() methods
 * with the given one, so SNI and certificate checks use that host while the connection itself may target a direct IP.
 * All other methods delegate unchanged.
 */
final class HostOverrideSslSocketFactory extends SSLSocketFactory {
    private final SSLSocketFactory delegate;
    private final String host;

    HostOverrideSslSocketFactory(SSLSocketFactory delegate, String host) {
        this.delegate = delegate;
        this.host = host;
    }

    @Override
    public Socket createSocket(Socket s, String h, int p, boolean a) throws IOException {
        // This layered overload wraps an existing socket. Passing host sets the name used for SNI
        // and certificate checks, while the socket keeps its IP peer.
        return delegate.createSocket(s, host, p, a);
    }

    @Override
    public Socket createSocket(String h, int p) throws IOException {
        // h is ignored, so this overload connects to host by name.
        return delegate.createSocket(host, p);
    }

    @Override
    public Socket createSocket(String h, int p, InetAddress la, int lp) throws IOException {
        return delegate.createSocket(host, p, la, lp);
    }

    @Override
    public Socket createSocket(InetAddress a, int p) throws IOException {
        // Address-based overloads carry no host name, so there is nothing to replace.
        return delegate.createSocket(a, p);
    }

    @Override
    public Socket createSocket(InetAddress a, int p, InetAddress la, int lp) throws IOException {
        return delegate.createSocket(a, p, la, lp);
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }
}
