/*
 * Sends a payload under a service ID, without a session, as a Transaction element holding the
 * ServiceID and the escaped payload. The service ID falls back to the owning VXNIfce's value
 * whenever none is set on the transaction. Responses go through TransactionBase's XmlHandler.
 */
package net.briralia.vxn3;

/**
 * Class for most common transactions sent anywhere, without any session
 * context. Simply calls response handler with transaction XML response.
 *
 */
public class SimpleTransaction extends TransactionBase
{
	/**
	 * Constructor. Must be called with all necessary parameters filled in
     *
 	 * @param did default DID for sending requests
	 * @param mid default MID for sending requests
	 * @param tid default TID for sending requests
     * @param application application name for sending requests
     * @param clientRef client reference for sending requests
     * @param vxn VXNIfce instance owning current instance of SimpleTransaction
	 */
	SimpleTransaction(String did, String mid, String tid, String application, String clientRef, VXNIfce vxn)
	{
		super(did, mid, tid, application, clientRef, vxn);
	}

    /**
	 * Gets serviceID for request. A serviceID set on the transaction
     * overrides the VXN setting; if none was set on the transaction, the
     * serviceID of the owning VXN is returned.
	 */
	public String getSvcID()
	{
    	// Null means unset, so calling setSvcID(null) restores the fallback to the VXN's service
    	// ID.
    	if (m_svcID == null)
		{
			return getVXN().getSvcID();
    	}
		return m_svcID;
    }

    /**
	 * Sets serviceID for request. Transaction serviceID overrides
     * the VXN serviceID setting.
	 */
	public void setSvcID(String serviceID)
	{
		m_svcID = serviceID;
    }

    /**
     * Used by RequestSupport.doRequestTransaction; not to be used by calling
     * code. @see RequestSupport
     */
	public void createXmlRequestTransactionBody(StringBuffer content)
	{
		content.append("    <Transaction>\n");
		content.append("        <ServiceID>");
		// The value from getSvcID, whether it comes from the transaction or the VXN, is appended
		// without escaping.
		content.append(getSvcID());
		content.append("</ServiceID>\n");
		content.append("        <Payload>");
		content.append(escapeChars(getPayload()));
		content.append("</Payload>\n");
		content.append("    </Transaction>\n");
	}

    /**
     * Parses XML Response received from server.
     * @param responseString the response to be parsed
	 * @throws VXNException in case of parse errors
     */
    public void parseXmlResponse(String responseString) throws VXNException
	{
    	// This override calls doXmlParsing directly, so the payload reset in
    	// TransactionBase.parseXmlResponse does not run here.
    	doXmlParsing(responseString, new XmlHandler());
    }

	/**
	 * Starts null, so getSvcID uses the VXN's value until setSvcID is called.
	 */
	private String m_svcID;
}
