/*
 * Negotiates client-certificate algorithms with the DWCA. The caller's key-algorithm and
 * signature-algorithm lists go out, and the chosen key algorithm, signature algorithm and minimum
 * key length come back. createXmlRequest joins each list with '|' inside a
 * CertificateAlgorithmNegotiation element. parseXmlResponse feeds the reply to an inner handler
 * that writes the three result fields of the enclosing object. The getters return useful values
 * only after parseXmlResponse has run, which DWCA.algorithmNegotiation does through execute before
 * copying them.
 */
package net.briralia.vxn3;

import java.util.List;

class ClientCertAlgNegotiation extends RequestSupport
{

    /**
     * Both lists must be non-null for a body to be built; each element is appended in its string
     * form.
     */
    private List m_keyAlgs = null;
    private List m_sigAlgs = null;
    /**
     * Stay null when the reply lacks the matching element.
     */
    private String m_retKeyAlg = null;
    private String m_retSigAlg = null;
    /**
     * Stays 0 when the reply has no MinKeyLength element or its text is not a decimal integer.
     */
    private int m_retMinKeyLen = 0;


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
     * Constructs ClientCertAlgNegotiation request.
     * @param keyAlgs List of String objects to send to the DWCA
     * @param sigAlgs List of String objects to send to the DWCA
     * @see DWCA#algorithmNegotiation
     */
    public ClientCertAlgNegotiation(String _clientRef, List _keyAlgs, List _sigAlgs, VXNIfce _vxn)
    {
        super(_vxn.getDid(), _vxn.getMid(), _vxn.getTid(), _vxn.getApplication(), _clientRef, _vxn);
        m_keyAlgs = _keyAlgs;
        m_sigAlgs = _sigAlgs;
    }


    /**
     * Creates request's message body.
     * @return POST request message body
     */
    public String createXmlRequest()
    {
        // If either list is null, an empty string is returned with no header, footer or service ID
        // at all.
        String svcID = "";
        if (m_keyAlgs != null) {
            if (m_sigAlgs != null) {
                svcID = getVXN().getSvcID();
            }else
                return svcID;
        }else
            return svcID;

        StringBuffer request = new StringBuffer();
        createXmlRequestHeader(request);

        request.append("    <CertificateAlgorithmNegotiation>\n");
        request.append("        <ServiceID>");request.append(svcID);request.append("</ServiceID>\n");
        request.append("        <KeyAlgorithmList>");
        // The '|' goes only between items, so a list of RSA and DSA becomes RSA|DSA, a one-item
        // list has no separator, and an empty list leaves the element empty.
        for(int i = 0; i < m_keyAlgs.size(); i++) {
            if (i > 0)
                request.append('|');
            request.append(m_keyAlgs.get(i));
        }
        request.append("</KeyAlgorithmList>\n");
        request.append("        <SignatureAlgorithmList>");
        for(int i = 0; i < m_sigAlgs.size(); i++) {
            if (i > 0)
                request.append('|');
            request.append(m_sigAlgs.get(i));
        }
        request.append("</SignatureAlgorithmList>\n");
        request.append("    </CertificateAlgorithmNegotiation>\n");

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
            // A non-null buffer asks the parser to collect that element's text; only these three
            // names are collected, and all others return null and are ignored.
            if (elementName.equals("KeyAlgorithm"))
                return new StringBuffer();
            if (elementName.equals("SignatureAlgorithm"))
                return new StringBuffer();
            if (elementName.equals("MinKeyLength"))
                return new StringBuffer();

            return null;
        }


        /**
         * Stores the tag content.
         * @param elementName tag name
         * @param strBuf tag content
         */
        public void elementFinished(String elementName, StringBuffer strBuf)
        {
            // The inner handler writes straight into the enclosing request's fields, and each call
            // overwrites the earlier value for that name.
            if (elementName.equals("KeyAlgorithm"))
                m_retKeyAlg = strBuf.toString();
            else if (elementName.equals("SignatureAlgorithm"))
                m_retSigAlg = strBuf.toString();
            else if (elementName.equals("MinKeyLength")) {
                try {
                    // Text such as 2048 is stored as 2048; text that is not an integer is silently
                    // dropped, and the previous value, 0 at first, is kept.
                    m_retMinKeyLen = Integer.parseInt(strBuf.toString());
                }catch(NumberFormatException e) {};
            }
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
        doXmlParsing(response, new XmlHandler());
    }


}  // class ClientCertAlgNegotiation
