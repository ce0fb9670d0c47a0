/*
 * Builds an SSLSocketFactory from a TLS SSLContext once, in the constructor, and forwards every
 * socket and cipher-suite call to it. When SocketFactoryOptions carries a CA stream, that
 * certificate is placed in a fresh in-memory KeyStore. The trust managers made from that store
 * accept only chains that end at that CA. Without a stream, the context falls back to the
 * platform's trust. The options must be filled in before construction, because later changes have
 * no effect on the built factory.
 */
package de.elronex.v8test.helper;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * TLS socket factory that trusts exactly the given CA certificate, or the platform's default
 * trust when none is given.
 */
public class SocketFactory extends SSLSocketFactory {
    private final SSLSocketFactory factory;

    /**
     * Builder-style holder: withCaInputStream returns this, so the call can be chained inside the
     * constructor argument.
     */
    public static class SocketFactoryOptions {
        private InputStream caInputStream;

        /**
         * The stream holds one X.509 certificate, PEM or DER. It is read in the SocketFactory
         * constructor and not closed there.
         */
        public SocketFactoryOptions withCaInputStream(InputStream caInputStream) {
            this.caInputStream = caInputStream;
            return this;
        }
    }

    public SocketFactory(SocketFactoryOptions options) throws IOException, UnrecoverableKeyException,
            CertificateException, NoSuchAlgorithmException, KeyStoreException, KeyManagementException {
        // null trust managers make SSLContext use the platform's default trust
        TrustManager[] trustManagers = null;
        if (options.caInputStream != null) {
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // load(null, null) initialises an empty key store; setCertificateEntry throws
            // KeyStoreException on a store that was never loaded.
            keyStore.load(null, null);
            // The alias only names the entry inside this private store.
            keyStore.setCertificateEntry("ca",
                    CertificateFactory.getInstance("X.509").generateCertificate(options.caInputStream));
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // Initialising from this store makes its single certificate the only trust anchor.
            tmf.init(keyStore);
            trustManagers = tmf.getTrustManagers();
        }
        SSLContext context = SSLContext.getInstance("TLS");
        // No key managers are given, so no client certificate is offered. A null SecureRandom
        // makes the context use the default source.
        context.init(null, trustManagers, null);
        factory = context.getSocketFactory();
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return factory.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return factory.getSupportedCipherSuites();
    }

    /**
     * Paho's TCPNetworkModule creates an unconnected socket and connects it itself.
     */
    @Override
    public Socket createSocket() throws IOException {
        return factory.createSocket();
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        // Layers TLS over an already connected socket. autoClose decides whether closing the TLS
        // socket also closes the underlying one.
        return factory.createSocket(socket, host, port, autoClose);
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return factory.createSocket(host, port);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return factory.createSocket(host, port, localHost, localPort);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return factory.createSocket(host, port);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return factory.createSocket(address, port, localAddress, localPort);
    }
}
