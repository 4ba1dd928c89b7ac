/*
 * Registers a merchant for the VXN's service ID using the registration doctype. The request is a
 * Registration element holding the service ID, and the application element carries the plain
 * application value. Parsing first clears the URL list. It then stores a non-empty returned DID
 * through setDid and appends the text of each URL element to the list returned by getUrlList.
 */
package net.briralia.vxn3;

import java.util.ArrayList;
import java.util.List;

/**
 * A registration request for a merchant.  The request is sent with the
 * registration doctype; the response may carry the DID assigned to the
 * merchant and a list of URLs, available from <tt>getUrlList()</tt>.
 */
public class RegisterMerchant extends RequestSupport
{
    /**
     * Allocates a new <tt>RegisterMerchant</tt> object with an empty DID.
     * 
     * @param mid
     *     the MID desired for this new merchant.
     *
     * @param tid
     *     the TID associated with this request.
     *
     * @param application
     *     the application associated with this request.
     *
     * @param clientRef
     *     the client reference sent in the ClientRef element.
     *
     * @param ifce
     *     the interface that this request will communicate results with.
     *     This is also the interface used to obtain information about
     *     the service ID, etc.
     */
    RegisterMerchant(String mid, String tid, String application,
                     String clientRef, VXNIfce ifce)
    {
        // An empty DID is sent when the merchant has none yet; a DID in the response can fill it
        // in.
        super("", mid, tid, application, clientRef, ifce);
        // The doctype is set here so it is in place before any request is built from this object.
        setDoctype("http://www.vendor.example/xmldtd/srs.dtd");
    }

    /**
     * Allocates a new <tt>RegisterMerchant</tt> object.
     * 
     * @param did
     *     the DID that this merchant wants if available.
     *
     * @param mid
     *     the MID desired for this new merchant.
     *
     * @param tid
     *     the TID associated with this request.
     *
     * @param application
     *     the application associated with this request.
     *
     * @param clientRef
     *     the client reference sent in the ClientRef element.
     *
     * @param ifce
     *     the interface that this request will communicate results with.
     *     This is also the interface used to obtain information about
     *     the service ID, etc.
     */
    RegisterMerchant(String did, String mid, String tid, String application,
                     String clientRef, VXNIfce ifce)
    {
        super(did, mid, tid, application, clientRef, ifce);
        setDoctype("http://www.vendor.example/xmldtd/srs.dtd");
    }


    public String createXmlRequest()
    {
        String svcID = getVXN().getSvcID();
        StringBuffer bfr = new StringBuffer();

        createXmlRequestHeader(bfr);

        bfr.append("    <Registration>\n");

        bfr.append("        <ServiceID>");
        bfr.append(svcID);
        bfr.append("</ServiceID>\n");

        bfr.append("    </Registration>\n");

        createXmlRequestFooter(bfr);
        return bfr.toString();
    }


    public String buildApplicationElementContent()
    {
        // Returns the application as given, with nothing else added to the element's content.
        return getApplication();
    }


    public void parseXmlResponse(String xmlResponse)
        throws VXNException
    {
        // Clearing first keeps URLs from an earlier response out of the new list.
        m_urlList.clear();
        doXmlParsing(xmlResponse, new XmlHandler());
    }


    class XmlHandler extends RequestSupport.XmlHandler
    {
        public StringBuffer elementNameCheck(String elementName)
        {
            StringBuffer elementTextBfr;

            // A DID gets a fresh buffer each time, while URL text goes into a single buffer shared
            // by the handler.
            if (elementName.equals("DID"))
                elementTextBfr = new StringBuffer();
            else if (elementName.equals("URL"))
                elementTextBfr = m_currentURL;
            else
                elementTextBfr = null;

            return elementTextBfr;
        }


        public void elementFinished(String elementName,
                                    StringBuffer elementText)
        {
            if (elementName.equals("DID"))
            {
                // An empty DID element leaves the DID that is already set unchanged.
                if (elementText.length() > 0)
                    setDid(elementText.toString());
            }
            else if (elementName.equals("URL"))
                m_urlList.add(m_currentURL.toString());
        }

        private StringBuffer m_currentURL = new StringBuffer();
    }


    // extra methods


    /**
     * Returns the list of URLs parsed from the registration response.
     *
     * @return The <tt>List</tt> of the URLs.
     */
    public List getUrlList()
    {
        // Returns the internal list itself, not a copy, so changes by the caller affect it and the
        // next parse clears it.
        return m_urlList;
    }


    private ArrayList m_urlList = new ArrayList(5);
}
