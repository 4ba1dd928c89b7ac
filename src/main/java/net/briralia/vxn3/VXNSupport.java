/*
 * Holds the per-connection settings of a VXN client and the process-wide TLS choices that all
 * instances share: the default timeout, the accepted protocol list and the accepted cipher list.
 * The per-connection settings are the identifiers, the service discovery list, the client
 * certificate and key, and the socket timeout. Constructors store the identifiers, make sure a
 * cipher list has been validated once, copy the discovery list, and only then create the
 * XmlExecutor. That executor's socket later backs getTimeout and setTimeout. The static setters
 * rebuild the protocol and cipher strings by filtering what the platform's TLS implementation
 * supports against exclusion rules.
 */
package net.briralia.vxn3;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

abstract class VXNSupport implements VXNIfce
{
  private static Logger m_log = Logger.getLogger("net.briralia.vxn3");

  /**
   * Read only by the first constructor when an instance is created, so changing it later does not
   * affect existing instances.
   */
  private static int m_defaultTimeout = 1000 * 60; // Milliseconds

  public static synchronized void setDefaultTimeout(int ms)
  {
    m_defaultTimeout = ms;
  }

  public static synchronized int getDefaultTimeout()
  {
    return(m_defaultTimeout);
  }

  /**
   * Comma-separated protocol list, reset and then replaced with the filtered result by
   * setSSLProtocols.
   */
  private static String m_SSLProtocols = "TLSv1,TLSv1.1,TLSv1.2";

  /**
   * Public and unsynchronized; VerifierOfHostNames.verify accepts any certificate while this is
   * false.
   */
  public static boolean m_doHostNameVerification = true;

  /**
   * Builds the accepted protocol list by matching the requested names against what an unconnected
   * socket from a freshly initialised TLS context reports as supported. When fUseSystemProperty is
   * true, the ssl argument is ignored in favour of https.protocols. Any failure, including this
   * method's own exception, is rethrown as a VXNException carrying the original's toString.
   * Example: requesting "tlsv1.2,TLSv1.3" on a platform supporting SSLv3, TLSv1, TLSv1.2 and
   * TLSv1.3 yields "TLSv1.2,TLSv1.3".
   */
  public static synchronized String setSSLProtocols(String ssl, boolean fUseSystemProperty) throws VXNException
  {
    try
    {
      // Reset first so that the null-or-empty fallback below uses the built-in list rather than an
      // earlier result.
      m_SSLProtocols = "TLSv1,TLSv1.1,TLSv1.2";

      String pro = ssl;

      if (fUseSystemProperty)
        pro = System.getProperty("https.protocols");

      if (pro == null || pro.length() == 0)
        pro = m_SSLProtocols;

      javax.net.ssl.SSLContext ctx = javax.net.ssl.SSLContext.getInstance("TLS");

      ctx.init(null, null, null);

      javax.net.ssl.SSLSocketFactory sockFac = ctx.getSocketFactory();

      // The socket is never connected; it only serves to read the supported protocol names.
      javax.net.ssl.SSLSocket sck = (javax.net.ssl.SSLSocket) sockFac.createSocket();

      String[] pros = sck.getSupportedProtocols();

      String[] proPref = pro.split(",");

      ArrayList useSSL = new ArrayList();

      for (int si=0; si < pros.length; si++)
      {
        // These two are dropped even when the request names them.
        if (pros[si].equals("SSLv2Hello") || pros[si].equals("SSLv3"))
          continue;                       // Skip SSLv2hello, SSLv3...

        for (int pi=0; pi < proPref.length; pi++)
        {
          // The match is case-insensitive and the platform's spelling is kept; because the outer
          // loop walks the supported list, the result follows the platform's order, not the
          // request's.
          if (0 == pros[si].compareToIgnoreCase(proPref[pi]))
          {
            useSSL.add(pros[si]);
            break;
          }
        }
      }

      // For example, a request of only "SSLv3" leaves the list empty, so whichever of TLSv1,
      // TLSv1.1 and TLSv1.2 the platform supports are used instead.
      if (useSSL.size() == 0)         // Try any default base ones if none selected
      {
        for (int i=0; i < pros.length; i++)
        {
          if (pros[i].equals("TLSv1") || pros[i].equals("TLSv1.1") || pros[i].equals("TLSv1.2"))
            useSSL.add(pros[i]);
        }

        if (useSSL.size() == 0)
          throw new VXNException("None of specified SSL protocols is supported by the API");

      }

      pros = (String[]) useSSL.toArray(new String[useSSL.size()]);

      // Joined without a trailing comma, unlike the cipher string built by validateCiphers.
      m_SSLProtocols = "";              // Make a comma-delimited string

      for (int i=0; i < pros.length; i++)
      {
        m_SSLProtocols += pros[i];

        if (i != pros.length - 1)
          m_SSLProtocols += ",";
      }

      return(m_SSLProtocols);
    }
    catch (Throwable t)
    {
      throw new VXNException(t.toString());
    }
  }

  private String m_dwApiVersion = "DW4_4_4_0";

  private Certificate m_cliCer;

  private PrivateKey m_privKey;

  private static String m_ciphers = null;

  private XmlExecutor m_executor;

  private List m_serviceDiscoveryList;

  private String m_did;

  private String m_mid;

  private String m_tid;

  private String m_svcID;

  private String m_application;

  /**
   * Initializer value; the first constructor overwrites it with the current default, while the
   * second keeps 60000.
   */
  private int m_timeout = 1000 * 60; // Milliseconds

  public List getServiceDiscoveryList()
  {
    return(m_serviceDiscoveryList);
  }

  public void setServiceDiscoveryList(List sdl)
  {
    m_serviceDiscoveryList = sdl;
  }

  public String getDid()
  {
    return(m_did);
  }

  public void setDid(String did)
  {
    m_did = did;
  }

  public String getMid()
  {
    return(m_mid);
  }

  public void setMid(String mid)
  {
    m_mid = mid;
  }

  public String getTid()
  {
    return(m_tid);
  }

  public void setTid(String tid)
  {
    m_tid = tid;
  }

  public String getSvcID()
  {
    return(m_svcID);
  }

  public void setSvcID(String svcid)
  {
    m_svcID = svcid;
  }

  public String getApplication()
  {
    return(m_application);
  }

  public void setApplication(String app)
  {
    m_application = app;
  }

  public String getDwApiVersion()
  {
    return(m_dwApiVersion);
  }

  public synchronized String getSSLProtocols()
  {
    return(VXNSupport.m_SSLProtocols);
  }

  public Certificate getClientCertificate()
  {
    return(m_cliCer);
  }

  public void setClientCertificate(Certificate cliCer)
  {
    m_cliCer = cliCer;
  }

  public PrivateKey getPrivateKey()
  {
    return(m_privKey);
  }

  public void setPrivateKey(PrivateKey privKey)
  {
    m_privKey = privKey;
  }

  public XmlExecutor getXmlExecutor()
  {
    return(m_executor);
  }

  /**
   * Prefers the live SO_TIMEOUT of the executor's socket, so a value set directly on that socket
   * wins. With no socket, or any error reading it, the stored value is returned. The executor must
   * already exist, since getXmlExecutor() is dereferenced without a check.
   */
  public int getTimeout()
  {
    Socket socket = getXmlExecutor().getSocket();

    if (socket != null)
    {
      try
      {
        return(socket.getSoTimeout());
      }
      catch (Throwable t)
      {
        return(m_timeout);
      }
    }

    return(m_timeout);
  }

  /**
   * Stores the value for sockets created later and applies it to the current socket if there is
   * one. A failure while applying it is ignored, so the stored value and the socket's value can
   * then differ.
   */
  public void setTimeout(int ms)
  {
    m_timeout = ms;

    Socket socket = getXmlExecutor().getSocket();

    if (socket != null)
    {
      try
      {
        socket.setSoTimeout(m_timeout);
      }
      catch (Throwable t)
      {
      }
    }
  }

  VXNSupport(List sdl, String did, String mid, String tid, String svcID, String application)
  throws VXNException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, KeyManagementException, IOException, CertificateException
  {
    // Only this constructor copies the current default timeout.
    m_timeout = m_defaultTimeout;

    init(sdl, did, mid, tid, svcID, application);
  }

  VXNSupport(List sdl, String did, String mid, String tid, String svcID, String application, Certificate cliCer, PrivateKey privKey)
    throws VXNException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, KeyManagementException, IOException, CertificateException
  {
    if (m_log.isLoggable(Level.FINEST))
      m_log.finest("VXN(): cliCer: " + cliCer);

    // Certificate and key are stored before init, which ends by passing this object to the
    // XmlExecutor constructor.
    setClientCertificate(cliCer);

    setPrivateKey(privKey);

    init(sdl, did, mid, tid, svcID, application);
  }

  private void init(List sdl, String did, String mid, String tid, String svcID, String application)
  throws VXNException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, KeyManagementException, IOException, CertificateException
  {
    m_did = did;
    m_mid = mid;
    m_tid = tid;
    m_svcID = svcID;

    m_application = application;

    // A null or empty sdl leaves the list null rather than empty.
    m_serviceDiscoveryList = null;

    // The cipher list is static, so the strict default validation runs only while no earlier
    // instance or setCipherSuite call has stored a list.
    if (null == getCiphers())  // Check if we have what we want...
      validateCiphers(null, true);

    if (sdl != null && sdl.size() != 0)
    {
      // The caller's list is copied, and each element is cast to String, so a non-String element
      // throws ClassCastException.
      m_serviceDiscoveryList = new ArrayList(sdl.size());

      Iterator iter = sdl.iterator();

      while (iter.hasNext())
      {
        m_serviceDiscoveryList.add((String) iter.next());
      }
    }

    // Created last because it receives this object, whose fields are all set by now.
    m_executor = new XmlExecutor(this);
  }

  static synchronized String getCiphers()
  {
    return(m_ciphers);
  }

  static synchronized void setCiphers(String ciphers)
  {
    m_ciphers = ciphers;
  }

  /**
   * With null, every platform-supported suite is checked against the stricter pattern, which also
   * rejects RC4. A comma-separated list is checked against the looser pattern and must name suites
   * the platform supports. Names are not trimmed, so "A, B" yields " B", which matches no
   * supported suite.
   */
  public static void setCipherSuite(String cipherSuite) throws VXNException
  {
    if (null == cipherSuite)
    {
      validateCiphers(null, true); // Try all default supported ciphers for the platform, with no NULL or other undesirables...
    }
    else
    {
      String[] ciphers = cipherSuite.split(",");

      validateCiphers(ciphers, false); // Use ciphers as provided, but ensure there aren't any obvious undesirables...
    }
  }

  private static boolean isValidCipher(String cipher, String[] supportedCiphers)
  {
    for (int i=0; i < supportedCiphers.length; i++)
    {
      if (cipher.equals(supportedCiphers[i]))
        return(true);
    }

    return(false);
  }

  /**
   * Matched anywhere in a suite name through Matcher.find, so a name is rejected if it contains
   * any listed fragment.
   */
  private static final String WEAK_CIPHER = "(null|NULL|anon|ANON|40|MD5|RC2|EXPORT|RC4|_DES)";

  /**
   * Same as WEAK_CIPHER but without RC4, so RC4 suites pass when the caller names them.
   */
  private static final String VERY_WEAK_CIPHER = "(null|NULL|anon|ANON|40|MD5|RC2|EXPORT|_DES)";

  /**
   * Filters the given names, or all supported suites when null, and stores the survivors as a
   * comma-terminated string such as "A,B,". It throws if none survive, leaving the previous list
   * unchanged. Example: with doDefault false, TLS_RSA_WITH_RC4_128_SHA passes the pattern and is
   * kept if the platform supports it; with doDefault true it is dropped.
   */
  static void validateCiphers(String[] cipherSuite, boolean doDefault) throws VXNException
  {
    boolean hasOnlyBadCiphers = true;

    boolean isUsingDefaultSupportedCiphers = false;

    String[] supportedCiphers = ((javax.net.ssl.SSLSocketFactory) javax.net.ssl.SSLSocketFactory.getDefault()).getSupportedCipherSuites();
    
    if (null == cipherSuite)
    {
      cipherSuite = supportedCiphers;
      isUsingDefaultSupportedCiphers = true;
    }

    Pattern weak = null;

    if (doDefault)
      weak = Pattern.compile(VXNSupport.WEAK_CIPHER); // Weak too...
    else
      weak = Pattern.compile(VXNSupport.VERY_WEAK_CIPHER); // Null, anon, MD5, 40-bit and other bad ones only are rejected

    StringBuffer sb = new StringBuffer();

    for (int i=0; i < cipherSuite.length; i++)
    {
      Matcher m = weak.matcher(cipherSuite[i]);

      if (m.find()) // Following: if using undefined, we use all the supported that aren't weak...
        continue;

      // When the list came from the platform itself, the membership check would always succeed, so
      // it is skipped.
      if (!isUsingDefaultSupportedCiphers)
      {
        if (!isValidCipher(cipherSuite[i], supportedCiphers))
          continue;
      }

      hasOnlyBadCiphers = false;

      sb.append(cipherSuite[i] + ",");
    }

    if (hasOnlyBadCiphers)
    {
      throw new VXNException("No cipher suite available for SSL/TLS handshake.");
    }

    setCiphers(sb.toString());
  }
  
}
