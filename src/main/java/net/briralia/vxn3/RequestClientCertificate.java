/*
 * Requests a new client certificate for the VXN's service ID. The encoded certificate request
 * given to the constructor is Base64-encoded between BEGIN/END NEW CERTIFICATE REQUEST lines in
 * the request. parseXmlResponse clears any earlier result. The handler then trims and unescapes
 * the Certificate text, strips its marker lines, Base64-decodes it and parses it as X.509 into the
 * returned certificate.
 */
package net.briralia.vxn3;

import java.io.ByteArrayInputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

/**
 * A request for a client certificate.  The request carries an encoded
 * certificate request; the certificate returned in the response, if any,
 * is available from <tt>getCertificate()</tt>.
 */

class RequestClientCertificate extends RequestSupport
{
    /** The encoded certificate request */
	private byte[] m_cerReq = null;
	
    /** The certificate being returned -- retrieved from the response. */
	private Certificate m_cer = null;


    /**
     * Gets the original encoded certificate request
     */
    public byte[] getCertificateRequestBytes()
    {
        // Returns the stored array itself, so changes made to it alter what the next request
        // sends.
        return m_cerReq;
    }


    /**
     * Gets the certificate being returned
     */
    public Certificate getCertificate()
    {
        return m_cer;
    }


    /**
     * Sets the certificate.
     */
    public void setCertificate(Certificate c)
    {
        m_cer = c;
    }


    /**
     * Allocates a new <tt>RequestClientCertificate</tt> object.
	 * @param clientRef
	 *     the client reference sent in the ClientRef element.
	 *
     * @param certificateRequest
	 *	   the encoded certificate request
	 *
     * @param ifce
     *     the interface that this request will communicate results with.
     *     This is also the interface used to obtain information about
     *     the service ID, etc.
	 */
	public RequestClientCertificate(String clientRef,
		                            byte[] certificateRequest,
									VXNIfce ifce)
    {
        super(ifce.getDid(), ifce.getMid(), ifce.getTid(),
              ifce.getApplication(), clientRef, ifce);
        // The array is kept as given, not copied, so later changes by the caller show up in the
        // request.
        m_cerReq = certificateRequest;
    }


    public String createXmlRequest()
    {
        String svcID = getVXN().getSvcID();
        StringBuffer bfr = new StringBuffer();

        createXmlRequestHeader(bfr);

        bfr.append("    <RequestCertificate>\n");

        bfr.append("        <ServiceID>");
        bfr.append(svcID);
        bfr.append("</ServiceID>\n");

        bfr.append("        <CertificateRequest>\n");
        bfr.append("-----BEGIN NEW CERTIFICATE REQUEST-----\n");
        // The bytes are encoded each time the request is built, using whatever the array holds at
        // that moment.
        bfr.append(Base64.encode(getCertificateRequestBytes()));
        bfr.append("\n");
        bfr.append("-----END NEW CERTIFICATE REQUEST-----\n");
        bfr.append("        </CertificateRequest>\n");

        bfr.append("    </RequestCertificate>\n");

        createXmlRequestFooter(bfr);
        return bfr.toString();
    }


    public void parseXmlResponse(String xmlResponse)
        throws VXNException
    {
        // Reset so that a response lacking a usable Certificate leaves getCertificate returning
        // null.
        setCertificate(null);
        doXmlParsing(xmlResponse, new XmlHandler());
    }


    // stuff to handle the XML responses


    class XmlHandler extends RequestSupport.XmlHandler
    {
        public StringBuffer elementNameCheck(String elementName)
        {
            // Only Certificate text is collected; all other elements return null.
            if (elementName.equals("Certificate"))
                return new StringBuffer();
            else
                return null;
        }


        public void elementFinished(String elementName,
                                    StringBuffer elementText)
        {
            if (elementName.equals("Certificate"))
            {
                // look for the client certificate.  If found, base64 decode and store
                // it in the m_cer cert.
                if (elementText.length() > 0)
                {
                    // Trimmed and unescaped first, so surrounding whitespace and escaped
                    // characters are gone before the markers are stripped.
                    String certResponse = new String(unescapeChars(elementText.toString().trim()));

                    if (certResponse.length() > 0)
                    {
                        // remove the BEGIN/END marker lines
                        String trimmedCert = certResponse.replaceAll("-----.*-----(\n|\r|\r\n)?", "");
                        // The marker pattern removes both the BEGIN and END lines with an optional
                        // following line break, leaving only the Base64 body for the decoder.
                        try
                        {
                            CertificateFactory cf = CertificateFactory.getInstance("X.509");
                            setCertificate(cf.generateCertificate(new ByteArrayInputStream(Base64.decode(trimmedCert))));
                        }
                        catch (Throwable t)
                        {
                            // Any failure to decode or parse surfaces as an unchecked
                            // RuntimeException that wraps the cause.
                            throw new RuntimeException("Exception in the certificate", t);
                        }
                    }
                }
            }
        }
    }
}
