/*
 * One XML request of the VXN API: it writes its request body, parses the reply into its own
 * fields, carries the URL it went to, and sends itself through its VXN's executor.
 */
package net.briralia.vxn3;

public interface Request
{
	public String createXmlRequest();

	public void parseXmlResponse(String response) throws VXNException;

	public String getUrl();

	public void setUrl(String url);

	public void executeXmlRequest() throws VXNException;
}
