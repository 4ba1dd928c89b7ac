/*
 * Exception type for VXN calls that carries its own cause field and a package-visible retry flag.
 * The flag defaults to false and is copied from a VXNException cause when the public two-argument
 * constructor is used.
 */
package net.briralia.vxn3;

/**
 * Class for VXN method-call exceptions.
 */
public class VXNException extends Exception
{
	/**
	 * Constructs a VXNException with the specified detail message.
	 *
	 * @param msg detail message
	 */
	public VXNException(String msg)
	{
		super(msg);
	}

	/**
	 * Constructs a VXNException with the specified detail message and cause
	 *
	 * @param msg detail message
	 * @param cause cause of the exception
	 */
	public VXNException(String msg, Throwable cause)
	{
		// The cause is kept in m_myCause rather than passed to super, and getCause is overridden
		// to return it.
		super(msg);
		if (cause instanceof VXNException)
			m_canRetry = ((VXNException)cause).m_canRetry;
		m_myCause = cause;
	}

	VXNException(String msg, boolean fCanRetry)
	{
		super(msg);
		m_canRetry = fCanRetry;
	}

	VXNException(String msg, boolean fCanRetry, Throwable cause)
	{
		super(msg);
		m_myCause = cause;
		m_canRetry = fCanRetry;
	}

	boolean m_canRetry = false;

    /**
     * Returns null when the exception was built without a cause.
     */
    public Throwable getCause()
	{
        return m_myCause;
    }

	private Throwable m_myCause = null;

}
