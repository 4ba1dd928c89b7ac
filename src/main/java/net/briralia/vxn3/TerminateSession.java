/*
 * Ends a session named by a SessionContext. The request goes to the context's URL and carries the
 * session ID, plus a Payload element only when a non-empty payload is set. Unlike
 * SessionTransaction it has no flag, and responses are parsed by TransactionBase's XmlHandler.
 */
package net.briralia.vxn3;

/**
 * Class for terminating Session (=multi-hop) transaction identified by
 * SessionContext.
 */
public class TerminateSession extends TransactionBase
{
	/**
	 * Constructor. Must be called with all necessary parameters filled in
     *
	 * @param did default DID for sending requests
	 * @param mid default MID for sending requests
	 * @param tid default TID for sending requests
     * @param application application name for sending requests
     * @param clientRef client reference for sending requests
     * @param context SessionContext containing ID and URL for sending
     * @param vxn VXNIfce instance owning current instance of TerminateSession
	 */
	TerminateSession(
			String did, String mid, String tid, String application, String clientRef, SessionContext context, VXNIfce vxn)
	{
		super(did, mid, tid, application, clientRef, vxn);
		// The context must be non-null before sending, because getUrl and the body builder both
		// dereference it.
		setSessionContext(context);
	}

    /**
	 * @return SessionContext object with current SessionID and URL target for transaction
     */
    public SessionContext getSessionContext() {return m_sessionContext;}
    
    /**
	 * Sets SessionContext for the transaction. Setting new SessionContext before
     * sending the transaction will cause changing transaction destination.
     *
	 * @param context SessionContext for the transaction
     */
    public void setSessionContext(SessionContext context) {m_sessionContext = context;}

    /**
     * @return Transaction URL is returned from SessionContext
     */
	public String getUrl()
	{
    	// A null context makes this throw NullPointerException.
    	return m_sessionContext.getSessionURL();
    }

    /**
     * Used by RequestSupport.doRequestTransaction; not to be used by calling
     * code. @see RequestSupport
     */
	public void createXmlRequestTransactionBody(StringBuffer content)
	{
		content.append("    <TerminateSession>\n");
		content.append("        <SessionContext>");
		content.append(getSessionContext().getSessionID());
		content.append("</SessionContext>\n");
		// The payload is optional: a null or zero-length payload leaves the element out, so the
		// request carries only the session ID.
		if(getPayload() != null && getPayload().length != 0)
		{
			content.append("        <Payload>");
			content.append(escapeChars(getPayload()));
			content.append("</Payload>\n");
		}
		content.append("    </TerminateSession>\n");
	}

    /**
     * Parses XML Response received from server.
     * @param responseString the response to be parsed
	 * @throws VXNException in case of parse errors
     */
    public void parseXmlResponse(String responseString) throws VXNException
	{
    	// Calls doXmlParsing directly, so the base class's payload reset does not run.
    	doXmlParsing(responseString, new XmlHandler());
    }

    private SessionContext m_sessionContext;
}
