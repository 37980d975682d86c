/*
 * Builds one shared Apache DefaultHttpClient for a host, with username and password credentials
 * scoped to that host and, for https, an SSL setup whose trust comes from a per-host BKS key
 * store. The key store is created on first use by connecting once without chain or hostname
 * checks, taking the server's first certificate and saving it under the app's data directory.
 * Later runs load the saved file, and a static map caches each loaded store by host and port.
 * getHttpsClient must run before authenticate or getTargetHost, because it is what sets
 * targetHost.
 */
package com.elraro.core.utils.net;

import android.os.Environment;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;

@SuppressWarnings("deprecation")
public class HttpsClientUtils {
    private static final String SSL_ALGORITHM = "TLS";

    private static final String SUN_X509_ALGORITHM = "X509";

    private static final String KEY_STORE_TYPE = "BKS";

    private static final String KEYSTORE_PASSWORD = "ZEKE@AKAZAM";

    private static final String KEYSTORE_SUFFIX = ".jks";

    /**
     * Key store files are written here, named host, dot, port plus KEYSTORE_SUFFIX, for example
     * example.org.443.jks.
     */
    private static final String DEFAULT_KS_DIR = new File(Environment.getDataDirectory(), "/data/com.elraro/datacache").getPath();

    /**
     * In-memory cache of loaded key stores keyed by host.port; it is static, so it is shared
     * across instances.
     */
    private static Map<String, KeyStore> keyStoreManager = new HashMap<String, KeyStore>();

    private static final String HTTP_SCHEME = "http";

    private static final String HTTPS_SCHEME = "https";

    private static DefaultHttpClient httpClient = null;

    private URL url = null;

    private HttpHost targetHost = null;

    /**
     * Shuts down the shared connection manager and clears the static field, so the next
     * getHttpsClient builds a new client.
     */
    public void closeHttpClient() {
        if (httpClient != null) {
            httpClient.getConnectionManager().shutdown();
            httpClient = null;
        }
    }

    public DefaultHttpClient getHttpClient() {
        return httpClient;
    }

    public DefaultHttpClient getHttpsClient(HttpHost host, String name, String pwd) {
        try {
            // Rebuilt from the HttpHost with an empty file part, so later steps read protocol,
            // host and port from one URL.
            url = new URL(host.getSchemeName(), host.getHostName(), host.getPort(), "");
        }catch (MalformedURLException e) {
            e.printStackTrace();
        }
        // targetHost has to be set before initHttpClient, which reads its scheme name and port.
        targetHost = new HttpHost(url.getHost(), url.getPort(), url.getProtocol());
        // The client is static and built only while null, so a later call for another host reuses
        // the first registry and only adds credentials; calling closeHttpClient first forces a
        // rebuild.
        if (httpClient == null) {
            httpClient = initHttpClient(url);
        }

        // initHttpClient returns null when setup throws; credentials are then skipped and null is
        // returned.
        if (httpClient != null) {
            authenticate(name, pwd);
        }
        return getHttpClient();
    }
    public HttpHost getTargetHost(){
    	return targetHost;
    }
    /**
     * 连接服务器并取得其证书（不校验证书链和主机名）
     */
    private Certificate getCertificate(URL url) throws Exception {
        // Its check methods are empty, so every chain is accepted on this one connection and the
        // certificate can be read even if it would not validate.
        X509TrustManager xtm = new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            public X509Certificate[] getAcceptedIssuers() {
                return null;
            }
        };

        SSLContext ctx = SSLContext.getInstance(SSL_ALGORITHM);
        ctx.init(null, new TrustManager[] { xtm }, new SecureRandom());

        HttpsURLConnection httpsConn = (HttpsURLConnection) url.openConnection();
        httpsConn.setHostnameVerifier(new HostnameVerifier() {
            public boolean verify(String host, SSLSession session) {
                return true;
            }
        });
        httpsConn.setSSLSocketFactory(ctx.getSocketFactory());
        httpsConn.connect();

        // Element 0 is the server's own certificate; the connection is dropped right after reading
        // it.
        Certificate[] certs = httpsConn.getServerCertificates();
        httpsConn.disconnect();
        return certs[0];
    }

    /**
     * 获取主机对应的KeyStore，按"主机.端口"缓存
     */
    private KeyStore getKeyStore(URL url) {
        KeyStore ks = null;
        // Cache key is host, dot, port, for example example.org.443; a URL with no explicit port
        // has getPort -1, giving example.org.-1.
        ks = keyStoreManager.get(url.getHost() + "." + url.getPort());
        if (ks == null) {
            try {
                File ksFile = initKeyStoreFile(url);
                ks = KeyStore.getInstance(KEY_STORE_TYPE);
                FileInputStream in = new FileInputStream(ksFile);
                ks.load(in, KEYSTORE_PASSWORD.toCharArray());
                in.close();
                keyStoreManager.put(url.getHost() + "." + url.getPort(), ks);
            }catch (Exception e) {
                ks = null;
            }
        }
        return ks;
    }

    /**
     * Returns "X509" if a KeyManagerFactory exists for it and null otherwise; initSSLContext uses
     * the same name for the TrustManagerFactory.
     */
    private String getProviderAlgorithm() {
        String algorithm = null;
        try {
            KeyManagerFactory.getInstance(SUN_X509_ALGORITHM);
            algorithm = SUN_X509_ALGORITHM;
        }catch (NoSuchAlgorithmException e) {
        }
        return algorithm;
    }

    private SSLSocketFactory getSSLSocketFactory(SSLContext sslContext) {
        MySSLSocketFactory factory = null;
        try {
            factory = new MySSLSocketFactory(sslContext);
        }catch (KeyManagementException e) {
            e.printStackTrace();
        }catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }catch (KeyStoreException e) {
            e.printStackTrace();
        }catch (UnrecoverableKeyException e) {
            e.printStackTrace();
        }

        // The boolean verify(host, session) overload returns false, and the socket overload
        // delegates to the library's strict verifier, which checks the host against the connected
        // socket's certificate.
        factory.setHostnameVerifier(new X509HostnameVerifier() {
            public boolean verify(String host, SSLSession session) {
                return false;
            }

            public void verify(String host, X509Certificate cert) throws SSLException {
            }

            public void verify(String host, String[] cns, String[] subjectAlts) throws SSLException {
            }

            public void verify(String host, SSLSocket ssl) throws IOException {
                SSLSocketFactory.STRICT_HOSTNAME_VERIFIER.verify(host, ssl);
            }
        });
        return factory;
    }

    private DefaultHttpClient initHttpClient(URL url) {
        DefaultHttpClient client = null;
        try {
            SchemeRegistry registry = new SchemeRegistry();

            Scheme scheme = null;
            // Only http and https are given a scheme; each is registered on the port taken from
            // targetHost.
            if (url.getProtocol().equalsIgnoreCase(HTTP_SCHEME)) {
                scheme = new Scheme(targetHost.getSchemeName(), PlainSocketFactory.getSocketFactory(), targetHost.getPort());
            }else if (url.getProtocol().equalsIgnoreCase(HTTPS_SCHEME)) {
                // The key store comes from the cache or from the host's file, and is null if
                // neither could be loaded.
                KeyStore ks = getKeyStore(url);

                SSLContext ctx = initSSLContext(ks);
                SSLSocketFactory sf = getSSLSocketFactory(ctx);

                scheme = new Scheme(HTTPS_SCHEME, sf, targetHost.getPort());
            }
            registry.register(scheme);

            HttpParams params = new BasicHttpParams();
            // ThreadSafeClientConnManager lets the one shared client serve requests from several
            // threads.
            ClientConnectionManager connManager = new ThreadSafeClientConnManager(params, registry);
            client = new DefaultHttpClient(connManager, params);
        }catch (Exception e) {
        }
        return client;
    }

    /**
     * 若本地没有对应的KeyStore文件，则取得服务器证书并保存
     * @param url
     * @return File
     * @throws IOException
     */
    private File initKeyStoreFile(URL url) throws IOException {
        // For example, host example.org with port 8443 gives DEFAULT_KS_DIR/example.org.8443.jks.
        File ksFile = new File(DEFAULT_KS_DIR + File.separator + url.getHost() + "." + url.getPort() + KEYSTORE_SUFFIX);
        if (!ksFile.exists()) {
            char[] password = KEYSTORE_PASSWORD.toCharArray();
            try {

                KeyStore ks = KeyStore.getInstance(KEY_STORE_TYPE);
                // Loading with a null stream creates an empty key store to hold the single
                // certificate entry.
                ks.load(null, password);

                Certificate cert = getCertificate(url);
                // Stored as a trusted-certificate entry with the host name as its alias.
                ks.setCertificateEntry(url.getHost(), cert);
                ksFile.getParentFile().mkdirs();
                ks.store(new BufferedOutputStream(new FileOutputStream(ksFile)), password);
            }catch (Exception e) {
                // On any failure the partial file is removed, so the returned File may not exist
                // and the load in getKeyStore then fails.
                ksFile.delete();
            }
        }
        return ksFile;
    }

    private SSLContext initSSLContext(KeyStore ks) {
        SSLContext sslContext = null;
        // Throws when no X509 factory exists, unlike the other setup failures below, which leave
        // the context null.
        final String providerAlgorithm = getProviderAlgorithm();
        if (providerAlgorithm == null) {
            throw new RuntimeException("Cannot find cryptographic service.");
        }
        try {
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(providerAlgorithm);
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(providerAlgorithm);
            // Both factories use the same store and password; the store from initKeyStoreFile
            // holds only a trusted certificate, so it supplies trust rather than a client key.
            kmf.init(ks, KEYSTORE_PASSWORD.toCharArray());
            tmf.init(ks);
            KeyManager[] kms = kmf.getKeyManagers();
            TrustManager[] tms = tmf.getTrustManagers();
            sslContext = SSLContext.getInstance(SSL_ALGORITHM);
            // A null SecureRandom lets the provider choose its default source; any exception in
            // this block leaves sslContext null.
            sslContext.init(kms, tms, null);
        }catch (Exception e) {
        }
        return sslContext;
    }

    /**
     * Reads targetHost and the static httpClient, so getHttpsClient must have set both first.
     */
    public void authenticate(String username, String password) {
        UsernamePasswordCredentials creds = new UsernamePasswordCredentials(username, password);
        // 连接认证
        AuthScope scope = new AuthScope(targetHost.getHostName(), targetHost.getPort());
        // The scope limits these credentials to this host and port, for any realm and scheme.
        httpClient.getCredentialsProvider().setCredentials(scope, creds);
    }
}
