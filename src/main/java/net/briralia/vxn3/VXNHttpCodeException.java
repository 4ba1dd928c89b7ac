/*
 * Thrown when a server answers with an HTTP status other than 200. It can be retried, so the
 * executor and the self registration move on to their next URL.
 */
package net.briralia.vxn3;

public class VXNHttpCodeException extends VXNException
{
	VXNHttpCodeException(String msg)
	{
		super(msg, true);
	}
}
