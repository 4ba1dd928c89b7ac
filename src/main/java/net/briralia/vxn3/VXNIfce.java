/*
 * Supplies what the transport needs from the owning VXN: sender identifiers, the default service
 * ID, the application and API version strings, SSL protocols, the timeout, the XmlExecutor, and
 * the client certificate and private key.
 */
package net.briralia.vxn3;

import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.List;

/**
 * The VXN API Interface: gettable Core VXN fields, including the SSL client
 * certificate and private key, and the request timeout setter.
 */
public interface VXNIfce
{
	/**
	 * ServiceDiscoveryExecutor treats a null return as nothing to discover and removes non-https
	 * entries from the returned list.
	 */
	public List getServiceDiscoveryList();

	public String getDid();			//Sender DID
	public String getMid();			//Sender MID
	public String getTid();			//Sender TID
	public String getSvcID();		//Default serviceID for requests
	public String getApplication();  //Data Wire Transport application name
	public String getDwApiVersion(); //Data Wire API version
	public String getSSLProtocols(); //SSL protocols list
	/**
	 * ServiceDiscoveryExecutor uses this value, in milliseconds, as the time allowed for each of
	 * its two phases.
	 */
	public int getTimeout();		     //Timeout for request to be responded

	public void setTimeout(int timeout);

	public XmlExecutor getXmlExecutor(); //XML Executor

	public Certificate getClientCertificate();
	public PrivateKey  getPrivateKey();

}
