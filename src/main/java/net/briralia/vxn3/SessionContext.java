/*
 * Holds a session ID and the URL that a session's transactions are sent to. Both start as empty
 * strings, and clone gives callers a copy of the context.
 */
package net.briralia.vxn3;

/**
 *Context for a Session transaction. Contains SessionID and URL of the
 *server passed by a Session responder, for later use in Session
 *transactions Application requesting a Session transaction needs to create a
 *SessionTransaction object and store the SessionContext in this object.
 */
public class SessionContext implements Cloneable{
    // package-only scoped.
	SessionContext() {
    }

    /**
     * constructor
     * @param sessionID SessionID returned by responser
     * @param contextURL context URL returned by responder
     */
    // package-only scoped.
	SessionContext(String sessionID, String contextURL)
	{
    	m_ID = sessionID;
    	m_URL = contextURL;
    }

	/**
	 * super.clone makes a shallow field copy. Sharing the two String fields is harmless because
	 * strings are immutable, and because the class implements Cloneable the catch cannot be
	 * reached.
	 */
	public Object clone()
	{
		try
		{
			return super.clone();
		}
		catch (CloneNotSupportedException ce)
		{
			throw new Error(ce.toString()); // Should never occur.
		}
	}

    String getSessionID() {return m_ID;}
    // package-only scoped. external code should make a new one.
	void setSessionID(String sessionID) {m_ID = sessionID;}
    String getSessionURL() {return m_URL;}
    // package-only scoped. external code should make a new one.
    void setSessionURL(String sessionURL) {m_URL = sessionURL;}
    
    /**
     * Starting empty rather than null means the getters return null only if a setter or the
     * two-argument constructor was given null.
     */
    String m_ID = new String();
    String m_URL = new String();
};
