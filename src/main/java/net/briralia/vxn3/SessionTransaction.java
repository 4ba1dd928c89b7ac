/*
 * Sends a payload within an existing session. The destination URL comes from the SessionContext,
 * and the request body carries the session ID, an optional Flag attribute and the escaped payload.
 * setTransactionFlag accepts only the four flag constants. createXmlRequestTransactionBody maps
 * the stored flag to the attribute text and is called in the middle of
 * TransactionBase.createXmlRequest. Responses are parsed with the same handler that
 * SimpleTransaction uses.
 */
package net.briralia.vxn3;

/**
 * Class for Session (=multi-hop) transactions. In the simplest case one
 * transaction is transmitted to an address contained in SessionContext object
 * and then is waiting for response or returns immediately. Additional behavior
 * can be achieved by setting Flag value.
 */
public class SessionTransaction extends TransactionBase
{
    /**
     * Default Flag setting for Session Transaction - transaction forwards to
     * the next server and then waits for response.
     */
    public static final int FLAG_NONE = 0;
    /**
     * Flag usage: method invocation results in forwarding transaction to the
     * next server and then waiting for response.
     */
    public static final int FLAG_TWO_WAY = 1;
    /**
     * Flag usage: method invocation returns immediately after the transaction
     * is forwarded, without waiting for response.
     */
    public static final int FLAG_ONE_WAY = 2;
    /**
     * Flag usage: forces the library to ignore the transaction.
     */
    public static final int FLAG_FAKE=3;
    
	/**
	 * Constructor. Must be called with all necessary parameters filled in
     *
	 * @param did default DID for sending requests
	 * @param mid default MID for sending requests
	 * @param tid default TID for sending requests
     * @param application application name for sending requests
     * @param clientRef client reference for sending requests
     * @param context SessionContext containing ID and URL for sending
     * @param vxn VXNIfce instance owning current instance of SessionTransaction
	 */
	SessionTransaction(
			String did, String mid, String tid, String application, String clientRef, SessionContext context, VXNIfce vxn)
	{
		// This constructor does not set a flag, so the transaction keeps FLAG_NONE.
		super(did, mid, tid, application, clientRef, vxn);
		setSessionContext(context);
	}

	/**
	 * Constructor - for creating instances being passed to doRequestTransaction()
	 *
	 * @param did default DID for sending requests
	 * @param mid MID default MID for sending requests
	 * @param tid default TID for sending requests
     * @param application application name for sending requests
     * @param clientRef client reference for sending requests
     * @param context SessionContext containing ID and URL for sending
     * @param flag Flag for the transaction
     * @param vxn VXN instance owning current instance of SessionTransaction
	 */
	SessionTransaction(
			String did, String mid, String tid, String application, String clientRef, SessionContext context, int flag, VXN vxn)
		throws VXNException
	{
		// Can throw VXNException from setTransactionFlag. It takes the concrete VXN type rather
		// than VXNIfce.
		super(did, mid, tid, application, clientRef, vxn);
		setSessionContext(context);
		setTransactionFlag(flag);
	}

    /**
	 * @return SessionContext object with current SessionID and URL target for transaction
     */
    public SessionContext getSessionContext()
	{
    	return m_sessionContext;
    }
    
    /**
	 * Sets SessionContext for the transaction. Setting new SessionContext before
     * sending the transaction will cause changing transaction destination.
     *
	 * @param context SessionContext for the transaction
     */
    public void setSessionContext(SessionContext context)
	{
    	// There is no null check. getUrl and createXmlRequestTransactionBody both dereference the
    	// context, so it must be non-null before either runs.
    	m_sessionContext = context;
    }

    /**
	 *Gets currently set Flag of Session Transaction.
	 * @return Flag for the transaction
     */
    public int getTransactionFlag()
	{
    	return m_transactionFlag;
    }

    /**
	 *Sets Flag for Session Transaction. Legal values are FLAG_NONE, FLAG_ONE_WAY, FLAG_TWO_WAY and FLAG_FAKE.
	 * @param flag Flag for the transaction
	 * @throws VXNException if an illegal value of flag is passed
     */
    public void setTransactionFlag(int flag) throws VXNException
	{
    	// The field is assigned only after the switch, so a rejected value leaves the previous
    	// flag in place.
    	switch(flag)
		{
		case FLAG_NONE:
		case FLAG_ONE_WAY:
		case FLAG_TWO_WAY:
		case FLAG_FAKE:
			break;
		default:
			throw new VXNException("Wrong Session Transaction Flag value: " + flag);
		}
		m_transactionFlag = flag;
    }

    private SessionContext m_sessionContext;
    private int m_transactionFlag = FLAG_NONE;

    /**
     * @return Transaction URL for a Session Transaction is returned from SessionContext
     */
	public String getUrl()
	{
    	return m_sessionContext.getSessionURL();
    }

    /**
     * Used by RequestSupport.doRequestTransaction; not to be used by calling
     * code. @see RequestSupport
     */
	public void createXmlRequestTransactionBody(StringBuffer content)
	{
    	int fl = getTransactionFlag();

    	//<SessionTransaction Flag="TwoWay|OneWay|Fake" >
    	content.append("    <SessionTransaction");
    	// FLAG_NONE emits no attribute, and each other legal value maps to one Flag string.
    	// Example: FLAG_ONE_WAY produces <SessionTransaction Flag="OneWay">.
    	if(fl != FLAG_NONE)
		{
    		switch(fl)
			{
    		case FLAG_ONE_WAY:
    			content.append(" Flag=\"OneWay\"");
    			break;
    		case FLAG_TWO_WAY:
    			content.append(" Flag=\"TwoWay\"");
    			break;
    		case FLAG_FAKE:
    			content.append(" Flag=\"Fake\"");
    			break;
    		}
    	}
        content.append(">\n");
    	content.append("        <SessionContext>");
    	// The session ID is appended as stored, while the payload below goes through escapeChars.
    	content.append(getSessionContext().getSessionID());
    	content.append("</SessionContext>\n");
    	content.append("        <Payload>");
    	content.append(escapeChars(getPayload()));
    	content.append("</Payload>\n");
    	content.append("    </SessionTransaction>\n");
    }

    /**
     * Parses XML Response received from server.
     * @param responseString the response to be parsed
	 * @throws VXNException in case of parse errors
     */
    public void parseXmlResponse(String responseString) throws VXNException
	{
    	//SessionTransaction seems to be exactly like SimpleTransaction in responses
    	doXmlParsing(responseString, new XmlHandler());
    }
}
