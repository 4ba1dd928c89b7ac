/*
 * Registers a client certificate for the VXN's service ID. The constructor encodes the certificate
 * once, and createXmlRequest wraps that encoding in Base64 between BEGIN/END CERTIFICATE lines.
 * parseXmlResponse first clears any earlier returned certificate. The handler then collects the
 * Certificate text, strips the marker lines, Base64-decodes it and parses it as X.509 into the
 * returned certificate.
 */
package net.briralia.vxn3;

import java.io.ByteArrayInputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateFactory;

/**
 * A request to register a client certificate for the service ID of the
 * vxn interface.  The certificate returned in the response, if any, is
 * available from <tt>getCertificate()</tt>.
 */

class RegisterClientCertificate extends RequestSupport
{
    /** Original Client Certificate */
	private Certificate m_cerOrig = null;

    /** Original Client Certificate encoded */
	private byte[] m_cerOrigBytes = null;

    /** Client Certificate */
	private Certificate m_cer = null;

    /**
     * Gets the original client certificate
     */
    public Certificate getOriginalCertificate()
    {
        return m_cerOrig;
    }


    /**
     * Gets the client certificate returned
     */
    public Certificate getCertificate()
    {
        return m_cer;
    }


    /**
     * Sets client certificate obtained
     */
    public void setCertificate(Certificate c)
    {
        m_cer = c;
    }


    /**
     * Allocates a new <tt>RegisterClientCertificate</tt> object.
     * 
     * @param clientRef
     *     the client reference sent in the ClientRef element.
     *
     * @param cerOrig 
     *     the client certificate to be registered.
     *
     * @param ifce
     *     the interface that this request will communicate results with.
     *     This is also the interface used to obtain information about
     *     the service ID, etc.
     */
    public RegisterClientCertificate(String clientRef, Certificate cerOrig,
                                     VXNIfce ifce)
        throws CertificateEncodingException
    {
        super(ifce.getDid(), ifce.getMid(), ifce.getTid(),
              ifce.getApplication(), clientRef, ifce);

        m_cerOrig = cerOrig;
        // Encoding happens here, so a certificate that cannot be encoded fails construction with
        // CertificateEncodingException; a null certificate throws NullPointerException.
        m_cerOrigBytes = m_cerOrig.getEncoded();
    }


    public String createXmlRequest()
    {
        String svcID = getVXN().getSvcID();
        StringBuffer bfr = new StringBuffer();

        createXmlRequestHeader(bfr);

        bfr.append("    <RegisterCertificate>\n");

        bfr.append("        <ServiceID>");
        bfr.append(svcID);
        bfr.append("</ServiceID>\n");

        bfr.append("        <Certificate>\n");
        bfr.append("-----BEGIN CERTIFICATE-----\n");
        // Uses the encoding captured at construction; the certificate object is not encoded again.
        bfr.append(Base64.encode(m_cerOrigBytes));
        bfr.append("\n");
        bfr.append("-----END CERTIFICATE-----\n");
        bfr.append("        </Certificate>\n");

        bfr.append("    </RegisterCertificate>\n");

        createXmlRequestFooter(bfr);
        return bfr.toString();
    }


    public void parseXmlResponse(String xmlResponse)
        throws VXNException
    {
        // Clearing first means getCertificate returns null after a response that lacks a usable
        // Certificate element.
        setCertificate(null);
        doXmlParsing(xmlResponse, new XmlHandler());
    }


    // stuff to handle the XML responses...


    class XmlHandler extends RequestSupport.XmlHandler
    {
        public StringBuffer elementNameCheck(String elementName)
        {
            // Only Certificate text is collected; every other element gets null.
            if (elementName.equals("Certificate"))
                return new StringBuffer();
            else
                return null;
        }


        public void elementFinished(String elementName, StringBuffer elementText)
        {
            if (elementName.equals("Certificate"))
            {
                // look for the client certificate.  If found, base64 decode and store
                // it in the m_cer cert.

                if (elementText.length() > 0)
                {
                    // The text is trimmed and unescaped before decoding, so surrounding whitespace
                    // and escaped characters do not reach the Base64 decoder.
                    String certResponse = new String(unescapeChars(elementText.toString().trim()));

                    if (certResponse.length() > 0)
                    {
                        // remove the BEGIN/END marker lines
                        String trimmedCert = certResponse.replaceAll("-----.*-----(\n|\r|\r\n)?", "");
                        // The marker pattern's dot does not match line breaks, so the BEGIN and
                        // END lines are each removed separately, along with an optional following
                        // line break, leaving only the Base64 body.
                        try
                        {
                            CertificateFactory cf = CertificateFactory.getInstance("X.509");
                            setCertificate(cf.generateCertificate(new ByteArrayInputStream(Base64.decode(trimmedCert))));
                        }
                        catch (Throwable t)
                        {
                            // Any decoding or parsing failure leaves the handler as an unchecked
                            // RuntimeException carrying the original cause, since elementFinished
                            // declares no checked exceptions.
                            throw new RuntimeException("Exception in the certificate", t);
                        }
                    }
                }
            }
        }
    }
}
