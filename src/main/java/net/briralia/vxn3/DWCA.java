/*
 * Client for the DWCA service: it finds a working service URL, then sends certificate-related
 * requests there and returns what the replies yield. The constructor runs serviceDiscovery at
 * once, which tries each configured base URL in turn and stores the first non-empty URL list a
 * discovery reply gives. Each public operation builds a RequestSupport subclass and passes it to
 * execute. execute creates the XML body, posts it to the first stored URL and lets the request
 * object parse the reply. Certificate request, registration and renewal then send a second request
 * that acknowledges the certificate received.
 */
package net.briralia.vxn3;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DWCA extends VXNSupport
{

    /**
     * Filled by serviceDiscovery; execute always posts to element 0, and runs discovery again when
     * this list is null or empty.
     */
    private List m_urlList = null;
    /**
     * These three are copied from the negotiation request by algorithmNegotiation, and stay null
     * or 0 until it has run.
     */
    private String m_retKeyAlg = null;
    private String m_retSigAlg = null;
    private int m_retMinKeyLen = 0;


    /**
     * Returns the m_urlList parameter obtained from the ServiceDiscovery.
     */
    public List getUrlList() { return m_urlList; }

    /**
     * Returns the returned KeyAlgorithm from the DWCA.
     */
    public String getReturnedKeyAlgorithm() { return m_retKeyAlg; }

    /**
     * Returns the returned SignatureAlgorithm from the DWCA.
     */
    public String getReturnedSignatureAlgorithm() { return m_retSigAlg; }

    /**
     * Returns the returned MinKeyLength from the DWCA.
     */
    public int getReturnedMinKeyLength() { return m_retMinKeyLen; }


    /**
     * Creates an DWCA object and calls the DWCA's 'ServiceDiscovery' method.
     *
     * @param _serviceDiscoveryList can be null
     * @param _did Device ID (Credit Card number, DID)
     * @param _mid Marchant ID
     * @param _tid Terminal ID
     * @param _application name of an application
     * @param _svcID Service ID
     * @throws VXNException serviceDiscovery() and other problems
     * @throws KeyStoreException setting an SSL client authentication
     * @throws NoSuchAlgorithmException setting an SSL client authentication
     * @throws UnrecoverableKeyException setting an SSL client authentication
     * @throws KeyManagementException setting an SSL client authentication
     * @throws IOException setting an SSL client authentication
     * @throws CertificateException setting an SSL client authentication
     * @see ServiceDiscovery
     */
    public DWCA(List _serviceDiscoveryList, String _did, String _mid, String _tid, String _application, String _svcID)
    throws VXNException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException
          ,KeyManagementException, IOException, CertificateException
    {
        super(_serviceDiscoveryList, _did, _mid, _tid, _svcID, _application);

        // Discovery runs at construction, so the object normally holds URLs before any request;
        // with a null discovery list it returns without setting them.
        serviceDiscovery();
    }


    /**
     * Performs a client certificate algorithm negotiation.
     * @param keyAlgs the List consisting of the String objects
     * @param sigAlgs the List consisting of the String objects
     * @exception VXNException when the DWCA request sending or XML parsing of the response fails
     * @see #getReturnedKeyAlgorithm
     * @see #getReturnedSignatureAlgorithm
     * @see #getReturnedMinKeyLength
     */
    public void algorithmNegotiation(List keyAlgs, List sigAlgs)
    throws VXNException
    {
        if (m_log.isLoggable(Level.INFO))
            m_log.info("DWCA.algorithmNegotiation()");

        // A null key or signature list makes the request body an empty string.
        ClientCertAlgNegotiation obj = new ClientCertAlgNegotiation("algorithmNegotiation", keyAlgs, sigAlgs, this);
        execute(obj);
        // The results are read from the request object after execute has parsed the reply, and
        // kept here for the getters.
        m_retKeyAlg = obj.getReturnedKeyAlgorithm();
        m_retSigAlg = obj.getReturnedSignatureAlgorithm();
        m_retMinKeyLen = obj.getReturnedMinKeyLength();
    }


    /**
     * Requests certificate.
     * @param cerSignRequestBytes the Service Certificate Sign Request (SC)
     * @return Returns the client certificate obtained from the DWCA.
     * @exception VXNException DWCA request sending or XML parsing of the response fails or the acknowledgement fails
     * @see AcknowledgeCertificate
     */
    public Certificate requestCertificate(byte[] cerSignRequestBytes)
    throws VXNException, CertificateEncodingException
    {
        if (m_log.isLoggable(Level.INFO))
            m_log.info("DWCA.requestCertificate()");

        RequestClientCertificate obj = new RequestClientCertificate("requestCertificate", cerSignRequestBytes, this);
        execute(obj);
        // The certificate from the reply is sent back in an AcknowledgeCertificate; if that second
        // exchange throws, the exception propagates and the certificate is not returned.
        Certificate certificate = obj.getCertificate();
        // Acknowledge the received certificate.
        execute(new AcknowledgeCertificate("acknowledgeCertificate", certificate, this));

        return certificate;
    }


    /**
     * Register certificate.
     * @param cer instance of the certificate to be registered
     * @return Returns the client certificate obtained from the DWCA.
     * @exception VXNException DWCA request sending or XML parsing of the response fails or the acknowledgement fails
     * @see AcknowledgeCertificate
     * @see DWCA#requestCertificate
     * @see DWCA#algorithmNegotiation
     */
    public Certificate registerCertificate(Certificate cer)
    throws VXNException, CertificateEncodingException
    {
        if (m_log.isLoggable(Level.INFO))
            m_log.info("DWCA.registerCertificate()");

        // Same two-step pattern as requestCertificate: the certificate from the reply is
        // acknowledged before it is returned.
        RegisterClientCertificate obj = new RegisterClientCertificate("requestCertificate", cer, this);
        execute(obj);
        Certificate certificate = obj.getCertificate();
        // Acknowledge the received certificate.
        execute(new AcknowledgeCertificate("acknowledgeCertificate", certificate, this));
        return certificate;
    }


    /**
     * Requests the certificate renewal.
     * @param cer instance of the certificate to be renewed
     * @param privateKey instance of the private key, matching 'cer'
     * @return Returns the new client certificate obtained from the DWCA.
     * @exception VXNException DWCA request sending or XML parsing of the response fails or the acknowledgement fails
     * @see AcknowledgeCertificate
     * @see DWCA#requestCertificate
     * @see DWCA#algorithmNegotiation
     * @see DWCA#registerCertificate
     */
    public Certificate renewCertificate(Certificate cer, PrivateKey privateKey)
    throws VXNException, NoSuchAlgorithmException, InvalidKeySpecException
          ,CertificateEncodingException
    {
        if (m_log.isLoggable(Level.INFO))
            m_log.info("DWCA.renewCertificate()");

        // Renewal follows the same request-then-acknowledge pattern, with both the certificate and
        // its private key handed to the request object.
        RenewClientCertificate obj = new RenewClientCertificate("requestCertificate", cer, privateKey, this);
        execute(obj);
        Certificate certificate = obj.getCertificate();
        // Acknowledge the received certificate.
        execute(new AcknowledgeCertificate("acknowledgeCertificate", certificate, this));
        return certificate;
    }


    /**
     * Queries the client certificate status.
     * @return Returns the ResponseStatus code string obtained from the DWCA response
     * @exception VXNException DWCA request sending or XML parsing of the response fails
     */
    public String queryCertificate()
    throws VXNException
    {
        if (m_log.isLoggable(Level.INFO))
            m_log.info("DWCA.queryCertificate()");

        QueryClientCertificate obj = new QueryClientCertificate("queryCertificate", this);
        execute(obj);
        // Only the status code from the reply is handed back; no certificate is exchanged or
        // acknowledged.
        return obj.getResponseStatusCode();
    }


    /**
     *  Discovers the DWCA url addresses.
     *  Stores the url list in the m_urlList member.
     *
     *  @exception VXNException parsing, connection or other problems
     */
    protected synchronized void serviceDiscovery()
    throws VXNException
    {
        if (m_log.isLoggable(Level.INFO))
            m_log.info("DWCA.serviceDiscovery()");

        List vxnUrlList = getServiceDiscoveryList();

        // With no configured base URLs there is nothing to try; m_urlList is left as it is and no
        // exception is raised.
        if (vxnUrlList == null)
            return;

        Throwable exception = null;
        XmlExecutor xmlExecutor = getXmlExecutor();


        // go thru the vxnUrlList to find any service which responds
        for(Iterator itr = vxnUrlList.iterator(); itr.hasNext();) {

            String url = (String) itr.next();
            // Null or empty entries are skipped and are not counted as failures.
            if (url == null || url.length() == 0)
                continue;

            // Adds a slash only when one is missing, so base x/y and base x/y/ both become x/y/S
            // for service ID S.
            if ('/' != url.charAt(url.length() - 1))
                url += '/';
            url += getSvcID();


            if (m_log.isLoggable(Level.FINE))
                m_log.fine("serviceDiscovery(): [" + url + "]");

            // The caller's timeout is saved so that the 10000 discovery timeout applies only to
            // this attempt; the finally block restores it whether the attempt breaks, continues or
            // throws.
            int savedTimeout = getTimeout();

            try {
                if (m_log.isLoggable(Level.FINE))
                    m_log.fine("serviceDiscovery(): setting timeout to 10000");
                setTimeout(10000);

                ServiceDiscovery serviceDiscovery =
                    new ServiceDiscovery(getDid(), getMid(), getTid(), getApplication(), "service discovery", this);
                serviceDiscovery.setUrl(url);
                // Discovery posts no request body; the reply is parsed by the ServiceDiscovery
                // object, which supplies the URL list.
                String res = xmlExecutor.getRequestSender().sendRequest(null, url);

                serviceDiscovery.parseXmlResponse(res);
                m_urlList = serviceDiscovery.getUrlList();

                // An empty list counts as a miss and the next base URL is tried; the first
                // non-empty list ends the loop.
                if (m_urlList.size() == 0)
                    continue;
                break; // Job done for this function.
            }catch (Throwable e) {
                if (m_log.isLoggable(Level.FINE))
                    m_log.fine("serviceDiscovery(): Exception: " + e.getMessage());
                // Every failure, checked or not, is caught so the loop moves on; only the last one
                // is kept, and it becomes the cause of the exception thrown below if no attempt
                // yields a non-empty list.
                exception = e;
            }finally {
                setTimeout(savedTimeout);
                if (m_log.isLoggable(Level.FINE))
                    m_log.fine("serviceDiscovery(): timeout restored to " + savedTimeout);
            }

        }  // for


        // found something?
        if (m_urlList == null || m_urlList.size() == 0)
            throw new VXNException("No usable URL returned from ServiceDiscovery!", exception);

        if (m_log.isLoggable(Level.FINE))
            m_log.fine("serviceDiscovery(): finished, size of url list: " + m_urlList.size());
    }


	/**
	 * Sends one request and hands the reply back to the same request object; callers read results
	 * from that object afterwards. Holding the instance lock keeps discovery from replacing
	 * m_urlList while a request is in flight.
	 */
	protected synchronized void execute(RequestSupport rs)
    throws VXNException
	{
        XmlExecutor xmlExecutor = getXmlExecutor();

        // The body is built first; a rediscovery below does not change it.
        String request  = rs.createXmlRequest();

        List urlList = getUrlList();
        if (urlList == null || urlList.size() == 0) {
            serviceDiscovery();
            urlList = getUrlList();
        }
        if (urlList == null || urlList.size() == 0)
            throw new VXNException("No usable URL returned from ServiceDiscovery!");
        // Only the first discovered URL is used; other entries are not tried if sending fails.
        String url = (String) urlList.get(0);

        String response = null;
        try {
            response = xmlExecutor.getRequestSender().sendRequest(request, url);

        }catch(Throwable e) {
            // Any failure while sending, checked or unchecked, is rethrown as a VXNException with
            // the original as its cause, so callers handle one type.
            throw new VXNException("wrapped exception", e);
        }

        if (m_log.isLoggable(Level.FINE))
            m_log.fine("ClientCertificate: response: [" + response + "].");

        // Parsing stores its results in the request object; a VXNException from it propagates
        // unwrapped.
        rs.parseXmlResponse(response);
	}


    /**
     * One shared logger: entry to each operation is logged at INFO, and URLs, timeouts and full
     * replies at FINE.
     */
    private static Logger m_log = Logger.getLogger("net.briralia.vxn3");


}  // public class DWCA
