/*
 * Opens plain, unencrypted sockets for the http scheme, using connect and read timeouts taken from
 * the given HttpParams. It can bind a local address first. When the host name can't be resolved
 * but starts with four dotted numbers followed by more labels, it retries once with just those
 * four numbers.
 */
package com.cytavex.tools.requests.handlers;

import ch.boye.httpclientandroidlib.conn.ConnectTimeoutException;
import ch.boye.httpclientandroidlib.conn.scheme.PlainSocketFactory;
import ch.boye.httpclientandroidlib.conn.scheme.SocketFactory;
import ch.boye.httpclientandroidlib.params.HttpConnectionParams;
import ch.boye.httpclientandroidlib.params.HttpParams;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * Implementation of {@link SocketFactory} to resolve a DNS problem
 * 
 *
 */
public class LgyPlainSocketFactory implements SocketFactory {

   public Socket connectSocket(Socket sock, String host, int port, InetAddress localAddress, int localPort, HttpParams params) throws IOException, UnknownHostException,
         ConnectTimeoutException {
      int connTimeout = HttpConnectionParams.getConnectionTimeout(params);
      int soTimeout = HttpConnectionParams.getSoTimeout(params);
      InetSocketAddress remoteAddress = new InetSocketAddress(host, port);

      // Uses the socket the caller passed in, or else creates a new unconnected one.
      Socket socket = sock != null ? sock : createSocket();

      if ((localAddress != null) || (localPort > 0)) {
         // A negative port paired with a local address becomes 0, which lets the system pick any
         // free port.
         if (localPort < 0)
            localPort = 0;
         socket.bind(new InetSocketAddress(localAddress, localPort));
      }

      try {
         socket.connect(remoteAddress, connTimeout);
      } catch (UnknownHostException e) {
         if (host.matches("\\d+\\.\\d+\\.\\d+\\.\\d+\\..*")) // ip only.ip.in.host
         {
            remoteAddress = new InetSocketAddress(host.replaceAll("(\\d+\\.\\d+\\.\\d+\\.\\d+)\\..*", "$1"), port);
            socket.connect(remoteAddress, connTimeout);
         } else {
            throw e;
         }
      }
      // The read timeout is set only once the socket is connected; connTimeout limits the connect
      // step alone.
      socket.setSoTimeout(soTimeout);
      return socket;
   }

   public Socket createSocket() throws IOException {
      return PlainSocketFactory.getSocketFactory().createSocket();
   }

   public boolean isSecure(Socket socket) throws IllegalArgumentException {
      return false;
   }

}
