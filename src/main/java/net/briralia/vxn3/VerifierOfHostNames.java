package net.briralia.vxn3;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;

/**
 * Checks whether a server certificate was issued to a given host name.
 */
public class VerifierOfHostNames
{
  /**
   * Verifies the first peer certificate of the given SSL session against the
   * host name.
   *
   * @param hostName
   *          the host name the client is trying to connect to.
   *
   * @param sslSession
   *          the session whose first peer certificate is checked.
   *
   * @return true if the given host name matches the name in the presented
   *         certificate, and false otherwise.
   */
  public static boolean verify(String hostName, SSLSession sslSession)
  throws SSLException, CertificateException
  {
    return(verify(hostName, (X509Certificate) sslSession.getPeerCertificates()[0]));
  }

  /**
   * Verifies the certificate against the host name. The dNSName and iPAddress
   * entries of the SubjectAlternativeNames are checked first; if none matches,
   * the Common Name in the certificate's subject is compared.
   * Always returns true when host name verification is switched off.
   */
  public static boolean verify(String host, X509Certificate xc509Cert)
  throws SSLException, CertificateException
  {
    if (m_log.isLoggable(Level.FINE))
      m_log.fine("VerifierOfHostNames.verify()");

    if (!VXNSupport.m_doHostNameVerification)
    {
      m_log.fine("VerifierOfHostNames.verify() VXNSupport.m_doHostNameVerification" +
                 " is true - not verifying host name: [" + host + "]");
      return(true);
    }

    boolean verStat = false;

    Collection sanCol = xc509Cert.getSubjectAlternativeNames();

    if (m_log.isLoggable(Level.FINEST))
      m_log.finest("VerifierOfHostNames.verify() sanCol: [" + sanCol + "]");

    if (sanCol != null)
    {
      java.util.Iterator it = sanCol.iterator();

      while (it.hasNext())
      {
        List entry = (List) it.next();

        if (entry != null)
        {
          int enTyp = ((Integer) entry.get(0)).intValue();

          if (enTyp == 2 || enTyp == 7) // We are interested in dNSName or iPAddress
          {
            String dns = (String) entry.get(1);

            if (m_log.isLoggable(Level.FINEST))
              m_log.finest("VerifierOfHostNames.verify() dNSName or iPAddress: [" + dns + "]");

            if (dns.equals(host))
            {
              verStat = true;
              break;
            }
          }
        }
      }
    }

    if (!verStat)
    {
      // Fall back to the Common Name in the certificate's subject

      String subject = xc509Cert.getSubjectX500Principal().toString();

      StringTokenizer tokenizer = new StringTokenizer(subject, ",");

      while (tokenizer.hasMoreTokens())
      {
        String token = tokenizer.nextToken();

        int indx = token.indexOf("CN=");

        if (indx >= 0)
        {
          String commonName = token.substring(3 + indx);

          if (m_log.isLoggable(Level.FINEST))
            m_log.finest("VerifierOfHostNames.verify() common name: [" + commonName + "]");

          if (commonName.equals(host))
          {
            verStat = true;
            break;
          }
        }
      }
    }

    if (m_log.isLoggable(Level.FINE))
      m_log.fine("VerifierOfHostNames.verify() returnning: [" + verStat + "].");

    return(verStat);
  }

  private static Logger m_log = Logger.getLogger("net.briralia.vxn3");

}
