/*
 * Creates TLS sockets for an HTTP client's connection manager from one SSLContext, made when the
 * factory is constructed. createSocket() gives an unconnected socket. connectSocket binds and
 * connects that socket using the timeouts in HttpParams. The four-argument createSocket wraps a
 * socket that is already connected. isSecure reports every socket as secure.
 */
package com.selrovik.common.utils.http.security;

import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * The https socket factory for the storage devices and the cloud server. The devices present
 * self-signed certificates for names such as their LAN address, so every certificate chain is
 * accepted and host names are not checked. It implements the plain LayeredSocketFactory
 * interface, which Android's built-in org.apache.http and httpclient 4.x share.
 */
public class EasySSLSocketFactory implements LayeredSocketFactory {

    /**
     * Built once for each factory instance; if TLS is missing, the IllegalStateException is thrown
     * out of the constructor.
     */
    private final SSLContext sslContext = createTrustAllContext();

    private static SSLContext createTrustAllContext() {
        TrustManager trustAll = new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            // Null key managers and a null SecureRandom leave both to the provider's defaults.
            context.init(null, new TrustManager[] { trustAll }, null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("TLS is not available", e);
        }
    }

    @Override
    public Socket createSocket() throws IOException {
        return sslContext.getSocketFactory().createSocket();
    }

    /**
     * Connects within the connection timeout of params and sets its read timeout on the socket.
     */
    @Override
    public Socket connectSocket(Socket sock, String host, int port, InetAddress localAddress, int localPort,
            HttpParams params) throws IOException {
        // When sock is null, a fresh unconnected socket comes from createSocket(), so callers may
        // pass either.
        Socket socket = sock != null ? sock : createSocket();
        // Binding happens only when a local address or a positive port is asked for. A port of
        // zero or less becomes 0, so any free port is used; for example (addr, -1) binds to (addr,
        // 0).
        if (localAddress != null || localPort > 0) {
            socket.bind(new InetSocketAddress(localAddress, Math.max(localPort, 0)));
        }
        // A connection timeout of 0 in params makes connect wait without limit, as Socket.connect
        // defines.
        socket.connect(new InetSocketAddress(host, port), HttpConnectionParams.getConnectionTimeout(params));
        socket.setSoTimeout(HttpConnectionParams.getSoTimeout(params));
        return socket;
    }

    @Override
    public boolean isSecure(Socket sock) {
        return true;
    }

    /**
     * Layers TLS over a socket already connected, e.g. through a proxy.
     */
    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
    }
}
