package com.tallavik.synapsesdk.cop;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * SSL socket factory of the COP client: the key store it is given is empty, so it brings its own TLS context,
 * which trusts the certificates that the platform trusts.
 */
public class RazerSocketFactory extends SSLSocketFactory
{
	/**
	 * getInstance can throw NoSuchAlgorithmException from this initializer, which is why the
	 * constructor declares it.
	 */
	private final SSLContext m_sslContext = SSLContext.getInstance("TLS");

	public RazerSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException,
			KeyStoreException, UnrecoverableKeyException
	{
		super(truststore);

		m_sslContext.init(null, null, null); // the platform's default trust managers check the server's certificate
	}

	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException
	{
		// A socket layered over an existing connection also uses this context, not one built from
		// the parent's key store.
		return m_sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
	}

	@Override
	public Socket createSocket() throws IOException
	{
		// Returns an unconnected socket; the caller connects it.
		return m_sslContext.getSocketFactory().createSocket();
	}
}
