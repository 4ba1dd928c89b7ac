/*
 * Test helper: starts the server stand-in once for the whole test run and points this JVM's trust
 * store at its CA before any TLS is used.
 */
package net.briralia.vxn3;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

final class StandIn
{
	static synchronized StandInServer get() throws Exception
	{
		if (s_server == null)
		{
			s_server = StandInServer.start(0, new File("target/stand-in"));
			System.setProperty("javax.net.ssl.trustStore", s_server.getTrustStore().getPath());
		}
		return s_server;
	}

	static List sdUrls() throws Exception
	{
		List urls = new ArrayList();
		urls.add(get().url("/sd"));
		return urls;
	}

	/** A simple transaction through the VXN, returning the reply payload. */
	static String transact(VXN vxn, String payload) throws VXNException
	{
		SimpleTransaction trans = vxn.newSimpleTransaction("ref");
		trans.setPayload(payload.toCharArray());
		trans.executeXmlRequest();
		return new String(trans.getPayload());
	}

	private static StandInServer s_server;
}
