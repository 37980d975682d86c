/*
 * Adapts a caller-supplied SSLContext to the Apache HttpClient SSLSocketFactory, so a connection
 * scheme can use that context's sockets. Both socket-creating overrides take their sockets from
 * the held context. The layered overload also runs the superclass's host name verifier on the new
 * socket before returning it.
 */
package com.elraro.core.utils.net;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * 使用给定SSLContext的SSLSocketFactory
 */
@SuppressWarnings("deprecation")
public class MySSLSocketFactory extends SSLSocketFactory {
	private final SSLContext sslContext;

	public MySSLSocketFactory(SSLContext sslContext) throws KeyManagementException,
			NoSuchAlgorithmException, KeyStoreException, UnrecoverableKeyException {
		// The superclass is built with a null key store, but the sockets this class returns come
		// from sslContext in both overrides.
		super((KeyStore) null);
		this.sslContext = sslContext;
	}

	@Override
	public Socket createSocket() throws IOException {
		return sslContext.getSocketFactory().createSocket();
	}

	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
		SSLSocket ssl = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
		// Verification runs on the layered socket before it is returned, so a host name mismatch
		// is thrown here as an IOException from verify.
		getHostnameVerifier().verify(host, ssl);
		return ssl;
	}
}
