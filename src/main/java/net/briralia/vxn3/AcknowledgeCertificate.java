/*
 * Produces the XML body that acknowledges a certificate received from the DWCA, and accepts the
 * reply. The constructor takes the device, merchant, terminal and application values from the
 * VXNIfce it is given, and encodes the certificate at once. createXmlRequest puts that encoding,
 * in Base64 between BEGIN and END CERTIFICATE lines, inside the shared header and footer.
 * parseXmlResponse runs the reply through a handler that keeps nothing. DWCA creates one of these
 * right after each certificate request, registration or renewal.
 */
package net.briralia.vxn3;

import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;

class AcknowledgeCertificate extends RequestSupport
{

    /**
     * Kept so callers can get back the exact object that was acknowledged; getOriginalCertificate
     * returns this reference unchanged.
     */
    private Certificate m_cer = null;
    private byte[] m_cerBytes = null;


    /**
     * Returns the certificate which was acknowledged.
     */
    public Certificate getOriginalCertificate() { return m_cer; }


    /**
     * Constructs AcknowledgeCertificate request.
     * @param certificate returned by the DWCA
     * @throws CertificateEncodingException when the certificate encoding fails
     */
    public AcknowledgeCertificate(String _clientRef, Certificate certificate, VXNIfce _vxn)
    throws CertificateEncodingException
    {
        super(_vxn.getDid(), _vxn.getMid(), _vxn.getTid(), _vxn.getApplication(), _clientRef, _vxn);
        m_cer = certificate;
        // Encoding happens here rather than in createXmlRequest, so a CertificateEncodingException
        // surfaces while the request object is built, before anything is sent; a null certificate
        // fails here too.
        m_cerBytes = m_cer.getEncoded();
    }


    /**
     * Creates request's message body.
     * @return POST request message body
     */
    public String createXmlRequest()
    {
        String svcID = getVXN().getSvcID();

        StringBuffer request = new StringBuffer();
        createXmlRequestHeader(request);

        request.append("    <AcknowledgeCertificate>\n");
        request.append("        <ServiceID>");request.append(svcID);request.append("</ServiceID>\n");
        request.append("        <Certificate>\n");
        request.append("-----BEGIN CERTIFICATE-----\n");
        request.append(Base64.encode(m_cerBytes));
        request.append("\n");
        request.append("-----END CERTIFICATE-----\n");
        request.append("        </Certificate>\n");
        request.append("    </AcknowledgeCertificate>\n");

        createXmlRequestFooter(request);

        return request.toString();
    }


    /**
     *  SAX XML parser handler.
     */
    class XmlHandler extends RequestSupport.XmlHandler {

        /**
         * Checks the XML tag name.
         * @param elementName tag name
         * @return a buffer for the tag content if the tag name matches, else null
         */
        public StringBuffer elementNameCheck(String elementName)
        {
            // No element name is accepted, so no element text is collected and nothing from the
            // reply is stored.
            return null;
        }


        /**
         * Stores the tag content.
         * @param elementName tag name
         * @param strBuf tag content
         */
        public void elementFinished(String elementName, StringBuffer strBuf)
        {
        }

    }  // internal class XmlHandler


    /**
     * Parses the response message body.
     * @param response POST response message body
     * @exception VXNException parsing problem
     */
    public void parseXmlResponse(String response)
    throws VXNException
    {
        // The reply is still passed through doXmlParsing, even though no value is kept from it.
        doXmlParsing(response, new XmlHandler());
    }


}  // class AcknowledgeCertificate
