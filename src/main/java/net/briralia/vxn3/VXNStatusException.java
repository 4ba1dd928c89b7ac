/*
 * Thrown when a response's Status carries a StatusCode other than OK; the message holds the
 * status text and the code is kept for the caller.
 */
package net.briralia.vxn3;

public class VXNStatusException extends VXNException
{
	public VXNStatusException(String msg, String statusCode, String statusText)
	{
		super(msg);
		m_statusCode = statusCode;
	}

	public String getStatusCode()
	{
		return m_statusCode;
	}

	private String m_statusCode;
}
