/*
 * Thrown when a transaction response carries a ReturnCode other than 000; the message names the
 * code, which the request's own getter also gives.
 */
package net.briralia.vxn3;

public class VXNReturnCodeException extends VXNException
{
	public VXNReturnCodeException(String msg, String returnCode)
	{
		super(msg);
	}
}
