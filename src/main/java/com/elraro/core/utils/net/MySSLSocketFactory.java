package com.elraro.core.utils.net;

import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * 使用给定SSLContext的SSLSocketFactory
 */
@SuppressWarnings("deprecation")
public class MySSLSocketFactory extends SSLSocketFactory {
	public MySSLSocketFactory(SSLContext sslContext) throws KeyManagementException,
			NoSuchAlgorithmException, KeyStoreException, UnrecoverableKeyException {
		super(sslContext);
	}
}
