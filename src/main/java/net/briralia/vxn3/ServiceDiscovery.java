/*
 * Service discovery request: its request body is empty, and its response parser collects the text
 * of each URL element into a list in document order. The list is cleared at the start of each
 * parse, and the response ClientRef is not checked.
 */
package net.briralia.vxn3;

import java.util.ArrayList;
import java.util.List;

public class ServiceDiscovery extends RequestSupport
{
	ServiceDiscovery(String did, String mid, String tid, String application, String clientRef, VXNIfce vxn)
	{
		super(did, mid, tid, application, clientRef, vxn);
	}

	public List getUrlList() {return m_urlList;} 

	public String createXmlRequest() { return ""; } // the empty request

	public void parseXmlResponse(String responseXml) throws VXNException
	{
		m_urlList.clear();
		doXmlParsing(responseXml, new XmlHandler(), false);
	}
	private ArrayList m_urlList = new ArrayList(5);

	/**
	 * Only URL elements get a buffer, and each closing URL adds one entry, so three URL elements
	 * give three list entries.
	 */
	class XmlHandler extends RequestSupport.XmlHandler
	{
		public StringBuffer elementNameCheck(String name)
		{
			StringBuffer strBuf = null;

			if (name.equals("URL"))	strBuf = m_currentUrl;
			return strBuf;
		}
		public void elementFinished(String name, StringBuffer strBuf)
		{
			if (name.equals("URL")) { m_urlList.add(m_currentUrl.toString()); }
		}
		private StringBuffer m_currentUrl = new StringBuffer();
	};
}
