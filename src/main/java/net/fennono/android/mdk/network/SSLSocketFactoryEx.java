package net.fennono.android.mdk.network;

import java.security.KeyStore;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * The Apache socket factory over the given trust store (HttpKit keeps one).
 */
public class SSLSocketFactoryEx extends SSLSocketFactory {

	/**
	 * Any key store failure from the Apache constructor passes on to the caller.
	 */
	public SSLSocketFactoryEx(KeyStore truststore) throws Exception {
		super(truststore);
	}
}
