/*
 * Builds and parses the InitiateSession transaction. The body carries the service ID and an
 * optional escaped payload. The response handler stores the returned SessionContext text as the
 * session ID. That session ID and the URL passed to setUrl end up in one SessionContext, which
 * callers can read back only as a clone. getSvcID falls back to the VXN's service ID until
 * setSvcID is given a value.
 */
package net.briralia.vxn3;

/**
 * An <tt>InitiateSession</tt> request opens a session for the service ID
 * specified.  The session ID returned in the response, together with the
 * URL the request was sent to, is kept in the session context.
 */
public class InitiateSession extends TransactionBase
{
    /** 
     * Allocates a new <tt>InitiateSession</tt> object.
     *
     * @param did 
     *     the DID associated with this request.
     *
     * @param mid
     *     the MID associated with this request.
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
    InitiateSession(String did, String mid, String tid, String application,
                    String clientRef, VXNIfce ifce)
    {
        super(did, mid, tid, application, clientRef, ifce);
    }


    /**
     * The service ID for the request.  If none was set, the
     * VXN's service ID is returned.
     */
    public String getSvcID()
    {
        // A null field means no per-request ID was set, so calling setSvcID(null) restores the
        // fallback to the VXN's service ID.
        if (m_svcID == null)
            return getVXN().getSvcID();
        else
            return m_svcID;
    }


    /**
     * Sets the service ID for the request.
     */
    public void setSvcID(String svcID)
    {
        m_svcID = svcID;
    }


    /**
     * Gets a copy of the session context for this object.  Modifications
     * made to the returned object are not reflected in this object.
     */
    public SessionContext getSessionContext()
    {
        // The clone keeps callers from changing the session ID and URL held here through the
        // returned object; if setSessionContext was given null, this line throws
        // NullPointerException.
        return (SessionContext)m_sessionContext.clone();
    }


    /**
     * Sets the session context for this object.
     */
    public void setSessionContext(SessionContext sc)
    {
        m_sessionContext = sc;
    }

    private String m_svcID;
    /**
     * Starts non-null so that setUrl and the response handler can write into it before any context
     * is set.
     */
    private SessionContext m_sessionContext = new SessionContext();


    // stuff to override TransactionBase methods...


    public void createXmlRequestTransactionBody(StringBuffer bodyBfr)
    {
        bodyBfr.append("    <InitiateSession>\n");

        bodyBfr.append("        <ServiceID>");
        bodyBfr.append(getSvcID());
        bodyBfr.append("</ServiceID>\n");

        char[] payload = getPayload();
        // A null or zero-length payload leaves out the Payload element entirely rather than
        // writing an empty one.
        if ((payload != null) && (payload.length != 0))
        {
            bodyBfr.append("        <Payload>");
            // The payload is escaped so its characters cannot break the surrounding XML.
            bodyBfr.append(escapeChars(getPayload()));
            bodyBfr.append("</Payload>\n");
	    }

        bodyBfr.append("    </InitiateSession>\n");
    }


    public void parseXmlResponse(String xmlResponse)
        throws VXNException
    {
        doXmlParsing(xmlResponse, new XmlHandler());
    }


    // stuff to handle the XML responses...


    class XmlHandler extends TransactionBase.XmlHandler
    {
        public StringBuffer elementNameCheck(String elementName)
        {
            // Returning a fresh buffer asks the parser to collect this element's text; every other
            // name is passed to the base handler.
            if (elementName.equals("SessionContext"))
                return new StringBuffer();
            else
                return super.elementNameCheck(elementName);
        }

        public void elementFinished(String elementName, StringBuffer elementText)
        {
            // The element's text becomes the session ID of the stored context and replaces any
            // earlier value.
            if (elementName.equals("SessionContext"))
                m_sessionContext.setSessionID(elementText.toString());
            else
                super.elementFinished(elementName, elementText);
        }
    }


    /**
     * Sets the url used to send the request to.  For the
     * <tt>InitiateSession</tt>, the url is stored as the session URL
     * of the session context.
     */
    public void setUrl(String url)
    {
        // The URL goes into the session context, so it travels with the session ID in the copy
        // returned by getSessionContext.
        m_sessionContext.setSessionURL(url);
    }
}
