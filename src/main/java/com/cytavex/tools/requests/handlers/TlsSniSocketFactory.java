package com.cytavex.tools.requests.handlers;

import ch.boye.httpclientandroidlib.conn.scheme.LayeredSocketFactory;
import ch.boye.httpclientandroidlib.conn.ssl.BrowserCompatHostnameVerifier;
import ch.boye.httpclientandroidlib.params.HttpParams;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Socket factory of the "https" scheme. The TCP connection is made as for http, then TLS is
 * layered on it with the server name indication set to the host, so that servers holding several
 * certificates on one address present the right one; the certificate must name the host.
 */
public class TlsSniSocketFactory implements LayeredSocketFactory {

	private final LgyPlainSocketFactory mPlainFactory = new LgyPlainSocketFactory();
	private final BrowserCompatHostnameVerifier mHostnameVerifier = new BrowserCompatHostnameVerifier();

	public Socket createSocket() throws IOException {
		return mPlainFactory.createSocket();
	}

	public Socket connectSocket(Socket sock, String host, int port, InetAddress localAddress, int localPort, HttpParams params) throws IOException {
		// The plain factory makes the TCP connection. autoClose makes closing the TLS socket close
		// it too.
		return createSocket(mPlainFactory.connectSocket(sock, host, port, localAddress, localPort, params), host, port, true);
	}

	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
		SSLSocket ssl = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(socket, host, port, autoClose);
		// The JDK's and recent Android sockets take the server name from the host given above; the
		// older Android ones send it only once setHostname has been called.
		try {
			// Called by reflection because SSLSocket does not declare setHostname. Where it is
			// absent, the exception is ignored and the host given to createSocket is used.
			ssl.getClass().getMethod("setHostname", String.class).invoke(ssl, host);
		} catch (Exception e) {
		}
		// handshakes, then throws if the certificate does not name the host
		try {
			mHostnameVerifier.verify(host, ssl);
		} catch (IOException e) {
			// Closed so that a failed check does not leave the connection open. autoClose also
			// closes the TCP socket.
			ssl.close();
			throw e;
		}
		return ssl;
	}

	/**
	 * Plain sockets from createSocket() count as not secure until layered.
	 */
	public boolean isSecure(Socket sock) throws IllegalArgumentException {
		return sock instanceof SSLSocket;
	}
}
