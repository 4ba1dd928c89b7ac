/*
 * Supplies TLS sockets for a VXN connection, optionally tunnelling through an HTTPS proxy with a
 * CONNECT request, and hands each new socket to the RequestSender. The underlying factory is
 * chosen once, at construction: a context carrying the client certificate and private key when one
 * is set, otherwise the platform default. The name- and address-based overloads all funnel into
 * the address-and-local-port variant, which opens the plain socket itself before layering TLS on
 * it. Every creation path applies the connection's timeout and may enable all supported suites
 * from a system property.
 */
package net.briralia.vxn3;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * A socket adapter that extends SSLSocketFactory.
 */

class VxnSSLSocketFactory extends SSLSocketFactory
{
  /**
   * rqSend and vxn must be assigned before getRealSocketFactory runs, because it reads the
   * certificate and key from vxn.
   */
  public VxnSSLSocketFactory(RequestSender rqSend, VXNIfce vxn)
  throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, KeyManagementException, IOException, CertificateException
  {
    m_rqSend = rqSend;

    m_vxn = vxn;

    m_realSocketFactory = getRealSocketFactory();
  }

  /**
   * Layers TLS over a socket the caller already connected; unlike the address-based overloads, no
   * proxy handling happens here.
   */
  public Socket createSocket(Socket s, String host, int port, boolean autoClose)
  throws IOException
  {
    if (m_log.isLoggable(Level.FINEST))
      m_log.finest("VxnSSLSocketFactory: create socket 1");

    Socket sslSock = m_realSocketFactory.createSocket(s, host, port, autoClose);

    // Only the exact values yes, on or 1 enable every supported suite; any other value, or none,
    // keeps the factory's defaults.
    String all = System.getProperty("net.briralia.vxn3.enableAllSupportedCipherSuites");

    if (null != all && (all.equals("yes") || all.equals("on") || all.equals("1")))
    {
      ((SSLSocket) sslSock).setEnabledCipherSuites(((SSLSocket) sslSock).getSupportedCipherSuites());
    }

    sslSock.setSoTimeout(m_vxn.getTimeout());

    m_rqSend.setSocket(sslSock);

    return(sslSock);
  }

  public Socket createSocket(String host, int port)
  throws IOException, UnknownHostException
  {
    if (m_log.isLoggable(Level.FINEST))
      m_log.finest("VxnSSLSocketFactory: create socket 2");
    
    // The name is resolved here, so the TLS layer and any proxy later receive the numeric address
    // rather than this name.
    return(createSocket(InetAddress.getByName(host), port, null, 0));
  }


  public Socket createSocket(String host, int port, InetAddress localHost, int localPort)
  throws IOException, UnknownHostException
  {
    if (m_log.isLoggable(Level.FINEST))
      m_log.finest("VxnSSLSocketFactory: create socket 3");

    return(createSocket(InetAddress.getByName(host), port, localHost, localPort));
  }

  public Socket createSocket(InetAddress host, int port)
  throws IOException
  {
    if (m_log.isLoggable(Level.FINEST))
      m_log.finest("VxnSSLSocketFactory: create socket 4");

    return(createSocket(host, port, null, 0));
  }

  public Socket createSocket(InetAddress host, int port, InetAddress localHost, int localPort)
  throws IOException, UnknownHostException
  {
    if (m_log.isLoggable(Level.FINEST))
      m_log.finest("VxnSSLSocketFactory: create socket 5");

    // The package-specific proxy host takes precedence, and its port is then read only from the
    // matching package property, never from https.proxyPort.
    String proxyHost = System.getProperty("japi.dw.fdc.https.proxyHost");

    String proxyPort;

    if (proxyHost == null)
    {
      proxyHost    = System.getProperty("https.proxyHost");
      proxyPort    = System.getProperty("https.proxyPort");
    }
    else
    {
      proxyPort = System.getProperty("japi.dw.fdc.https.proxyPort");
    }

    if (m_log.isLoggable(Level.FINEST))
      m_log.finest(new StringBuilder().append("VxnSSLSocketFactory.createSocket(): Proxy host: [").append(proxyHost).append("]").
                                      append(", port: ").append(proxyPort).append("]").toString());

    // A missing or non-numeric port stays 0, which makes the code connect directly even when a
    // proxy host is set.
    int iProxyPort = 0;

    if (proxyPort != null)
    {
      try
      {
        iProxyPort = Integer.parseInt(proxyPort);
      }
      catch (Throwable t)
      {
      }
    }

    Socket nonSSLsckt = new Socket();

    // Set before connecting so that reads during the proxy handshake are bounded too; connect uses
    // the same value as its own limit.
    nonSSLsckt.setSoTimeout(m_vxn.getTimeout());

		// Binding happens only when both a local address and a non-zero port are given; otherwise
		// connect lets the system choose.
		if (localHost != null && localPort != 0)
		{
			nonSSLsckt.bind(new InetSocketAddress(localHost, localPort));
		}

    if (proxyHost != null && iProxyPort != 0)
    {
			nonSSLsckt.connect(new InetSocketAddress(proxyHost, iProxyPort), m_vxn.getTimeout());
			doProxyHandshake(nonSSLsckt, host.getHostAddress(), port);
    }
    else
    {
			nonSSLsckt.connect(new InetSocketAddress(host, port), m_vxn.getTimeout());
    }

    // autoClose is true, so closing the TLS socket also closes the plain one.
    Socket sslSock = m_realSocketFactory.createSocket(nonSSLsckt, host.getHostAddress(), port, true);

    String all = System.getProperty("net.briralia.vxn3.enableAllSupportedCipherSuites");

    if (null != all && (all.equals("yes") || all.equals("on") || all.equals("1")))
    {
      ((SSLSocket) sslSock).setEnabledCipherSuites(((SSLSocket) sslSock).getSupportedCipherSuites());
    }

    sslSock.setSoTimeout(m_vxn.getTimeout());

    m_rqSend.setSocket(sslSock);

    return(sslSock);
  }

  public String[] getDefaultCipherSuites()
  {
    return(m_realSocketFactory.getDefaultCipherSuites());
  }

  public String[] getSupportedCipherSuites()
  {
    return(m_realSocketFactory.getSupportedCipherSuites());
  }

  /**
   * Sends a CONNECT request, then reads the reply until a blank line, keeping at most the first
   * 200 bytes of the status line. It throws if the stream ends first or if the status line lacks
   * "200 connection established" in any letter case. Example: "HTTP/1.0 200 Connection
   * Established\r\n\r\n" passes, while "HTTP/1.1 200 OK\r\n\r\n" is rejected.
   */
  private void doProxyHandshake(Socket nonSSLsckt, String destHost, int destPort) throws IOException
  {
    String tunneldest = new StringBuilder().

      append("CONNECT ").append(destHost).append(":").append(destPort).append(" HTTP/1.0\r\n").

      append("UserAgent: Acme VXN Java API").

      append("\r\n\r\n").
                      toString();

    byte b[];

    try
    {
      // If the JVM does not recognise this charset name, the platform default encoding is used
      // instead.
      b = tunneldest.getBytes("ASCII7");
    }
    catch (Throwable t)
    {
      b = tunneldest.getBytes();
    }

    OutputStream outputstream = nonSSLsckt.getOutputStream();
    outputstream.write(b);
    outputstream.flush();

    byte reply[] = new byte[200];
    int replyLen = 0;
    int newlinesSeen = 0;
    boolean headerDone = false;
    InputStream in = nonSSLsckt.getInputStream();

    // Read until an empty line; only the first (status) line is kept
    while (newlinesSeen < 2)
    {
      int i = in.read();
      if (i < 0)
        throw new IOException("Unexpected EOF from proxy");
      // The first newline stops storing bytes; two newlines in a row, with carriage returns
      // ignored, end the header.
      if (i == '\n')
      {
				headerDone = true;
        ++newlinesSeen;
      }
      else if (i == '\r')
      {
				// Skip: do nothing
      }
      else
      {
        // Any other byte resets the count, so only consecutive newlines count as the blank line.
        newlinesSeen = 0;
        if (!headerDone && replyLen < reply.length)
        {
					reply[replyLen++] = (byte)i;
				}
      }
    }

    String replyStr = "";

    try
    {
      replyStr = new String(reply, 0, replyLen, "ASCII7");
    }
    catch (Throwable t)
    {
      replyStr = new String(reply, 0, replyLen);
    }

    // We expect:

    // HTTP/1.0 200 Connection Established(CR)(LF)(CR)(LF)

    if (replyStr.toLowerCase().indexOf("200 connection established") == -1)
    {
      throw new IOException("Unable to connect through proxy to " + destHost + ":" + destPort + ".  Proxy returns \"" + replyStr + "\"");
    }
  }

  private RequestSender m_rqSend = null;

  private VXNIfce m_vxn = null;

  private SSLSocketFactory m_realSocketFactory = null;

  /**
   * With a client certificate, builds a TLS context backed by an in-memory key store holding one
   * entry: the private key with a one-element chain of that certificate. The context lives in a
   * static field and is built only while that field is null, so later factories reuse the first
   * context. Without a certificate, the platform default factory is returned.
   */
  private SSLSocketFactory getRealSocketFactory()
  throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, KeyManagementException, IOException, CertificateException
  {
    Certificate cliCer = m_vxn.getClientCertificate();

    PrivateKey privKey = m_vxn.getPrivateKey();

    if (m_log.isLoggable(Level.FINEST))
      m_log.finest("getRealSocketFactory(): cliCer: " + cliCer);

    if (cliCer != null)
    {
      synchronized (this)
      {
        if (m_sslContext == null)
        {
          SSLContext ctx = SSLContext.getInstance("TLS");
  
          KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
  
          KeyStore ks = KeyStore.getInstance("JKS");
  
          ks.load(null, null);
  
          Certificate[] certChain = new Certificate[1];
  
          certChain[0] = cliCer;
  
          char[] pkeyPass = new char[1];
  
          pkeyPass[0] = '1';
  
          // The same one-character password protects the entry and is given to the key manager
          // factory, which needs it to recover the key.
          ks.setKeyEntry("1", privKey, pkeyPass, certChain);

          kmf.init(ks, pkeyPass);
  
          // Null trust managers and random source leave the provider defaults for server
          // certificate checks and randomness.
          ctx.init(kmf.getKeyManagers(), null, null);
  
          m_sslContext = ctx;
        }
      }

      return(m_sslContext.getSocketFactory());
    }

    return ((SSLSocketFactory) SSLSocketFactory.getDefault());
  }

  private static SSLContext m_sslContext = null;

  private static Logger m_log = Logger.getLogger("net.briralia.vxn3");

}
