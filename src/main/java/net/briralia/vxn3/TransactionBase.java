/*
 * Holds the payload and return code shared by every transaction type. It builds each request as a
 * header, then the subclass body, then a footer, with the header and footer coming from
 * RequestSupport. When a response is parsed, the inner XmlHandler writes the ReturnCode and
 * Payload element text into the same fields the request used.
 */
package net.briralia.vxn3;

/**
 * Common base class for all Data Wire transaction-related classes
 */
public abstract class TransactionBase extends RequestSupport
{
    /**
	 * Constructor.
     *
 	 * @param did default DID for sending requests
	 * @param mid default MID for sending requests
	 * @param tid default TID for sending requests
     * @param application application name for sending requests
     * @param clientRef client reference for sending requests
     * @param vxn VXNIfce instance owning current instance of TransactionBase
	 */
	TransactionBase(String did, String mid, String tid, String application, String clientRef, VXNIfce vxn)
	{
		super(did, mid, tid, application, clientRef, vxn);
	}

	/**
	 * Gets the payload for the transaction. After transaction successfully
     * completed, it returns response payload.
     *
	 * @return Payload for the transaction
     */
    public char[] getPayload() {return m_payload;}

	/**
	 * Sets the payload for the transaction prior to calling
     * doRequestTransaction.
     *
	 * @param payload Payload for the transaction
     */
    public void setPayload(char[] payload)
    {
        // The array is kept as given, not copied, so later changes the caller makes to it change
        // what is sent.
        m_payload = payload;
    }

    /**
	 * Gets the return code for the transaction. After transaction
     * successfully completed, it returns response returnCode. ReturnCode
     * can be one of pre-defined values or user-defined.
     *
	 * @return ReturnCode for the transaction
     */
    public String getReturnCode() {return m_returnCode;}

	/**
	 * Sets the return code for the transaction prior to calling
     * doRequestTransaction. Return code can be pre-defined standard value or
     * any application-defined.
     *
	 * @param ret ReturnCode for the transaction
     */
    public void setReturnCode(String ret)
    {
        m_returnCode = ret;
    }

    /**
     * Used by RequestSupport.doRequestTransaction; not to be used by calling
     * code. @see RequestSupport
     */
    public abstract void createXmlRequestTransactionBody(StringBuffer content);

	/**
	 * @exclude
     */
	public String createXmlRequest()
	{
        // The order matters, because each step appends to the same buffer: the subclass body must
        // land between the header and the footer.
        StringBuffer content = new StringBuffer();

        createXmlRequestHeader(content);
		createXmlRequestTransactionBody(content);
        createXmlRequestFooter(content);

		return content.toString();
	}

    /**
     * Parses XML Response received from server.
     * @param responseString the response to be parsed
	 * @throws VXNException in case of parse errors
     */
    public void parseXmlResponse(String responseString) throws VXNException
	{
        // Clear the old payload before the handler sets the response's one.
        setPayload(new char[0]);
        doXmlParsing(responseString, new XmlHandler());
    }

	/**
	 * A non-static inner class, so elementFinished writes straight into the enclosing
	 * transaction's fields.
	 */
	class XmlHandler extends RequestSupport.XmlHandler
	{
		/**
		 * @exclude
		 */
    	public StringBuffer elementNameCheck(String localName)
		{
    		// Only ReturnCode and Payload get a fresh buffer; every other element name gets null.
    		if ((!localName.equals("ReturnCode")) && (!localName.equals("Payload")))
				return null;
    		//Do not accumulate tags themselves as element's value, just text contents of it
    		return new StringBuffer();
    	}

		/**
		 * @exclude
		 */
    	public void elementFinished(String localName, StringBuffer accum)
		{
			// Response values overwrite the request's return code and payload. Any other element
			// name falls through and changes nothing.
			if (localName.equals("ReturnCode"))
				m_returnCode = accum.toString();
    		else if (localName.equals("Payload"))
			{
				// payload arrives XML-escaped
				m_payload = unescapeChars(accum.toString());
    		}
    	}
    }

    private char[] m_payload;
    private String m_returnCode;
}
