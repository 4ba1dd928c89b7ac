/*
 * Builds the activation request for a merchant: an Activation element carrying the service ID,
 * placed between the shared request header and footer under a doctype fixed in the constructor.
 * Unlike the certificate requests, it takes its device, merchant, terminal and application values
 * as separate constructor arguments. Its response handler captures no elements, so a reply is only
 * parsed and never stored.
 */
package net.briralia.vxn3;

public class ActivateMerchant  extends RequestSupport
{

    /**
     * Constructs ActivateMerchant request.
     */
    ActivateMerchant(String _did, String _mid, String _tid, String _application, String _clientRef, VXNIfce _vxn)
    {
        super(_did, _mid, _tid, _application, _clientRef, _vxn);
        // Set once at construction, so every body this object produces declares the same doctype.
        setDoctype("http://www.briralia.net/xmldtd/srs.dtd");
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

        request.append("    <Activation>\n");
        request.append("        <ServiceID>");request.append(svcID);request.append("</ServiceID>\n");
        request.append("    </Activation>\n");

        createXmlRequestFooter(request);

        return request.toString();
    }


    /**
     * Returns the application param for Activation.
     */
    public String buildApplicationElementContent()
    {
        // Returns getApplication() with nothing added or changed.
        return getApplication();
    }


    /**
     * Parses the response message body.
     * @param response POST response message body
     * @exception VXNException parsing problem
     */
    public void parseXmlResponse(String response)
    throws VXNException
    {
        // A null or empty reply is rejected here with its own message before any parsing is
        // attempted, which the other requests here do not do.
        if (response == null || response.length() == 0) {
            throw new VXNException("Empty response.");
        }

        doXmlParsing(response, new XmlHandler());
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
            // Returning null for every name means no element text is collected from the reply.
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


}  // class ActivateMerchant
