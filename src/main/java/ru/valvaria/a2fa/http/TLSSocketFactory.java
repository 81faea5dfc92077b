/*
 * Builds a TLS SSLContext that checks servers with the given trust managers and passes every
 * socket call on to that context's factory. A client given this factory verifies servers with
 * those managers instead of the default ones.
 */
package ru.valvaria.a2fa.http;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * Socket factory of a TLS context that checks servers with the given trust managers.
 */
public class TLSSocketFactory extends SSLSocketFactory {
    /**
     * Set once in the constructor; every override below only delegates to it.
     */
    private final SSLSocketFactory m_factory;

    public TLSSocketFactory(TrustManager[] trustManagers) throws NoSuchAlgorithmException, KeyManagementException {
        SSLContext context = SSLContext.getInstance("TLS");
        // Null key managers mean no client certificate is offered, and a null SecureRandom lets
        // the context pick its default source. A null trustManagers array falls back to the
        // platform's default trust.
        context.init(null, trustManagers, null);
        m_factory = context.getSocketFactory();
    }

    @Override
    public String[] getDefaultCipherSuites() { return m_factory.getDefaultCipherSuites(); }

    @Override
    public String[] getSupportedCipherSuites() { return m_factory.getSupportedCipherSuites(); }

    @Override
    public Socket createSocket() throws IOException { return m_factory.createSocket(); }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        // Layers TLS over a socket that is already connected; autoClose decides whether closing
        // the TLS socket also closes s.
        return m_factory.createSocket(s, host, port, autoClose);
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return m_factory.createSocket(host, port);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return m_factory.createSocket(host, port, localHost, localPort);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return m_factory.createSocket(host, port);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return m_factory.createSocket(address, port, localAddress, localPort);
    }
}
