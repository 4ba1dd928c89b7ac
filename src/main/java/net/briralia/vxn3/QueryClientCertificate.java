/*
 * Builds a QueryCertificate request for the VXN's service ID. The DID, MID, TID and application
 * come from the interface itself rather than from separate arguments. The response handler
 * collects nothing, so parsing runs doXmlParsing without storing any value in this class.
 */
package net.briralia.vxn3;

import java.util.logging.Logger;

/**
 * A request to query the client certificate for the service ID
 * of the vxn interface.
 */

class QueryClientCertificate extends RequestSupport
{
    /**
     * Allocates a new <tt>QueryClientCertificate</tt> object.
     *
     * @param clientRef
     *     the client reference sent in the ClientRef element.
     *
     * @param ifce
     *     the interface that this request will communicate results with.
     *     This is also the interface used to obtain information about
     *     the service ID, etc.
     */
    public QueryClientCertificate(String clientRef, VXNIfce ifce)
    {
        super(ifce.getDid(), ifce.getMid(), ifce.getTid(),
              ifce.getApplication(), clientRef, ifce);
    }


    /**
     * Creates the XML request.
     *
     * @return the XML request
     */
    public String createXmlRequest()
    {
        StringBuffer bfr = new StringBuffer();
        // The service ID is read when the request is built, so the ID sent is whatever the
        // interface holds at that moment.
        String svcID = getVXN().getSvcID();

        createXmlRequestHeader(bfr);

        bfr.append("    <QueryCertificate>\n");

        bfr.append("        <ServiceID>");
        bfr.append(svcID);
        bfr.append("</ServiceID>\n");

        bfr.append("    </QueryCertificate>\n");

        createXmlRequestFooter(bfr);

        return bfr.toString();
    }


    public void parseXmlResponse(String xmlResponse)
        throws VXNException
    {
        doXmlParsing(xmlResponse, new XmlHandler());
    }


    // stuff to handle the XML responses


    class XmlHandler extends RequestSupport.XmlHandler
    {
		public StringBuffer elementNameCheck(String elementName)
        {
            // Returning null for every element name means this handler gathers no element text.
            return null;
        }

        /**
         * Nothing is recorded when an element ends, matching the null buffers returned above.
         */
        public void elementFinished(String elementName,
                                    StringBuffer elementText)
        {
        }
    }

    // member variables


    private static Logger m_log = Logger.getLogger("net.briralia.vxn3");
}
