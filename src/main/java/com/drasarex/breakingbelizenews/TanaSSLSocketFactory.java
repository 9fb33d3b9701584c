/*
 * Hands every call on to the default HTTPS socket factory that is current when the instance is
 * built. Each socket those calls return passes through enableTls before it is returned. Cipher
 * suite lists come from that factory unchanged, so only the enabled protocols differ from the
 * default.
 */
package com.drasarex.breakingbelizenews;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Below API 21 TLS 1.1 and 1.2 are supported but not enabled by default. This factory creates its
 * sockets through the platform's default factory and enables both on each of them.
 */
public class TanaSSLSocketFactory extends SSLSocketFactory {
    /**
     * This is read once per instance. A default that HttpsURLConnection.setDefaultSSLSocketFactory
     * installs later is not picked up, so build this object after any such change.
     */
    private final SSLSocketFactory factory = HttpsURLConnection.getDefaultSSLSocketFactory();

    @Override
    public String[] getDefaultCipherSuites() {
        return factory.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return factory.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        return enableTls(factory.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return enableTls(factory.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return enableTls(factory.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return enableTls(factory.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return enableTls(factory.createSocket(address, port, localAddress, localPort));
    }

    /**
     * setEnabledProtocols replaces the whole enabled list, so these sockets offer only TLSv1.1 and
     * TLSv1.2 and nothing older. A socket that is not an SSLSocket is returned untouched.
     */
    private Socket enableTls(Socket socket) {
        if (socket instanceof SSLSocket) ((SSLSocket) socket).setEnabledProtocols(new String[]{"TLSv1.1", "TLSv1.2"});
        return socket;
    }
}
