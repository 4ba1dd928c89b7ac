/*
 * Shared base for the XML requests: it holds the device, merchant and terminal ids, the
 * application and the client reference, writes the common request header and footer, and parses
 * responses. A subclass writes its body between createXmlRequestHeader and createXmlRequestFooter
 * and supplies an XmlHandler that picks the elements whose text it wants. doXmlParsing runs that
 * handler, whose base part records ClientRef, Status and ReturnCode into fields shared with the
 * response getters. It then checks those values in turn. executeXmlRequest passes the whole
 * request to the executor obtained from the VXNIfce.
 */
package net.briralia.vxn3;

import java.io.StringReader;
import java.util.LinkedList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public abstract class RequestSupport implements Request
{
	private String m_application;

	private String m_clientRef;

	/**
	 * Joins MID and TID in the Auth element, and marks each escaped character in escapeChars and
	 * unescapeChars.
	 */
	private static final char ESCAPE_CHAR = '|';

	private String m_did;

	private String m_mid;

	private String m_tid;

	RequestSupport(String did, String mid, String tid, String application, String clientRef, VXNIfce vxn)
	{
		m_did = did;
		m_mid = mid;
		m_tid = tid;
		m_application = application;
		m_clientRef = clientRef;
		m_vxn = vxn;
	}

	public String getDid()
	{
		return m_did;
	}

	public void setDid(String did)
	{
		m_did = did;
	}

	public String getMid()
	{
		return m_mid;
	}

	public void setMid(String mid)
	{
		m_mid = mid;
	}

	public String getTid()
	{
		return m_tid;
	}

	public void setTid(String tid)
	{
		m_tid = tid;
	}

	public String getApplication()
	{
		return m_application;
	}

	public void setApplication(String application)
	{
		m_application = application;
	}

	public String getClientRef()
	{
		return m_clientRef;
	}
	
	public void setClientRef(String clientRef)
	{
		m_clientRef = clientRef;
	}
	
	public String getResponseClientRef()
	{
		return m_respClientRef.toString();
	}
	
	public String getResponseReturnCode()
	{
		// An empty buffer means no ReturnCode element was seen, so null is returned instead of an
		// empty string.
		return m_respReturnCode.length() == 0 ? null : m_respReturnCode.toString();
	}

	public String getResponseStatusCode()
	{
		return m_respStatusCode;
	}

	public String getResponseStatusText()
	{
		return m_respStatusText.toString();
	}

	public void setDoctype(String doctype)
	{
		m_doctype = doctype;
	}
	
	public String getDoctype()
	{
		return m_doctype;
	}

	public VXNIfce getVXN()
	{
		return m_vxn;
	}

	private String m_doctype = "dwxmlapi3.dtd";
	
	private VXNIfce m_vxn;

	@Override
	public String getUrl()
	{
		return null;
	}
	@Override
	public void setUrl(String url)
	{
		// no-op
	}

	/**
	 * Writes the XML declaration, the opening Request tag and the complete ReqClientID block; the
	 * caller appends its body and then createXmlRequestFooter to close Request.
	 */
	void createXmlRequestHeader(StringBuffer stringBuf)
	{
		stringBuf.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		stringBuf
					.append("<Request");
			stringBuf.append(" Version=\"3\"");
		// The VXN timeout is in milliseconds and integer division truncates: 2500 gives 2, and
		// anything under 1000 gives 0, which leaves out the ClientTimeout attribute.
		int timeout = getVXN().getTimeout() / 1000; /* convert to seconds */
		if (timeout > 0)
		{
			stringBuf.append(" ClientTimeout=\"" + Integer.toString(timeout)
						+ "\"");
		}
		stringBuf.append(">\n");

		stringBuf.append("    <ReqClientID>\n");

		stringBuf.append("        <DID>");
		stringBuf.append(getDid());
		stringBuf.append("</DID>\n");

		stringBuf.append("        <App>");
		stringBuf.append(buildApplicationElementContent());
		stringBuf.append("</App>\n");

		// Auth is the MID and TID joined by the escape character, e.g. MID 123 and TID 4 give
		// 123|4.
		stringBuf.append("        <Auth>");
		stringBuf.append(getMid());
		stringBuf.append(ESCAPE_CHAR);
		stringBuf.append(getTid());
		stringBuf.append("</Auth>\n");

		// When CONFIG logging is on, the sent ClientRef gets a D_ prefix; doXmlParsing accepts the
		// response ref with or without it.
		String clientRef = getClientRef();
		if (m_log.isLoggable(Level.CONFIG))
			clientRef = "D_" + clientRef;

		stringBuf.append("        <ClientRef>");
		stringBuf.append(clientRef);
		stringBuf.append("</ClientRef>\n");
		stringBuf.append("    </ReqClientID>\n");
	}

	/**
	 * Three parts joined by slashes: the application, the VXN's API version, and Java immediately
	 * followed by the running JVM's java.version property.
	 */
	public String buildApplicationElementContent()
	{
        return getApplication() + '/'
            + getVXN().getDwApiVersion() + '/'
            + "Java" + System.getProperty("java.version");
	}

	void createXmlRequestFooter(StringBuffer stringbuf)
	{
		stringbuf.append("</Request>\n");
	}

	/**
	 * Response values are filled by the base XmlHandler and read by the getters and doXmlParsing.
	 * Each buffer is cleared when its element opens, so a later element of the same name replaces
	 * an earlier one.
	 */
	private StringBuffer m_respClientRef = new StringBuffer();

	private StringBuffer m_respReturnCode = new StringBuffer();

	/**
	 * Stays empty until a Status element sets it, and doXmlParsing throws VXNStatusException for
	 * any value other than OK, empty included.
	 */
	private String m_respStatusCode = "";

	private StringBuffer m_respStatusText = new StringBuffer();

	/**
	 * SAX handler that collects the text of elements chosen by the subclass, plus ClientRef,
	 * ReturnCode and Status text for every request. A stack of open elements routes character data
	 * only to the innermost element's buffers.
	 */
	abstract class XmlHandler extends DefaultHandler
	{

		// returns the buffer collecting the text of the named element, or null
		public abstract StringBuffer elementNameCheck(String name);

		// called when an element with a collecting buffer is closed
		public abstract void elementFinished(String name, StringBuffer strBuf);

		@Override
		public InputSource resolveEntity(String publicId, String systemId) throws SAXException
		{
			// Any reference ending in .dtd resolves to empty input, so the DOCTYPE's DTD is never
			// fetched; returning null leaves other entities to the parser's default handling.
			if (systemId.endsWith(".dtd"))
			{
				return new InputSource(new StringReader(""));
			}
			return null;
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
		{
			// The local name is empty when the parser does not report namespaces, and then the
			// qualified name is used.
			String name = ((localName.length() == 0) ? qName : localName);

			// Clearing at each start makes repeated elements, such as several URL entries, each
			// begin from empty text.
			StringBuffer strBuf = elementNameCheck(name);
			if (strBuf != null)
				strBuf.setLength(0);

			StringBuffer myStrBuf = null;

			if (name.equals("ClientRef"))
				myStrBuf = m_respClientRef;
			else if (name.equals("ReturnCode"))
				myStrBuf = m_respReturnCode;

			if (name.equals("Status"))
			{
				String code = attributes.getValue("StatusCode");

				// A Status without StatusCode throws Error, which doXmlParsing's Throwable catch
				// turns into a VXNException.
				if (code == null)
					throw new Error("Error: No StatusCode attribute in Status element! ");

				m_respStatusCode = code;
				myStrBuf = m_respStatusText;
			}

			if (myStrBuf != null)
				myStrBuf.setLength(0);

			// One item is pushed for every element, even one with no buffers, so each pop in
			// endElement matches its own start.
			m_elementStack.addLast(new ElementStackItem(name, strBuf, myStrBuf));
		}

		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException
		{
			String name = ((localName.length() == 0) ? qName : localName);

			if (m_elementStack.size() > 0)
			{
				// The popped item belongs to the closing element, and its subclass buffer now
				// holds that element's full direct text.
				ElementStackItem esi = (ElementStackItem) m_elementStack.removeLast();
				if (esi.m_strBuf != null)
					elementFinished(name, esi.m_strBuf);
			}
		}

		@Override
		public void characters(char[] ary, int start, int length) throws SAXException
		{
			if (m_elementStack.size() <= 0)
			{
				return;
			}

			// Only the innermost open element receives text, so a child element's text never lands
			// in its parent's buffers.
			ElementStackItem esi = (ElementStackItem) m_elementStack.getLast();

			if (esi.m_strBuf != null)
				esi.m_strBuf.append(ary, start, length);

			if (esi.m_myStrBuf != null)
				esi.m_myStrBuf.append(ary, start, length);
		}

		private LinkedList m_elementStack = new LinkedList();
	};

	/**
	 * One open element: its name, the subclass buffer and the base response buffer, and either
	 * buffer may be null.
	 */
	private static class ElementStackItem
	{
		ElementStackItem(String name, StringBuffer strBuf, StringBuffer myStrBuf)
		{
			m_name = name;
			m_strBuf = strBuf;
			m_myStrBuf = myStrBuf;
		}

		public String m_name;

		public StringBuffer m_strBuf = null;

		public StringBuffer m_myStrBuf = null;
	}

	/**
	 * A null or empty response returns at once, with no parsing and no checks. Otherwise the
	 * response is parsed with external entities off. It then checks, in order, ClientRef (only
	 * when bCheckClientRef is set), StatusCode and ReturnCode, and throws at the first that fails.
	 */
	void doXmlParsing(String respStr, DefaultHandler myhandler, boolean bCheckClientRef)
				throws VXNException
	{
		if (respStr == null || respStr.length() == 0)
		{
			return;
		}

		try
		{
			SAXParserFactory spf = SAXParserFactory.newInstance();
			// responses never need external entities
			spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser saxParser = spf.newSAXParser();

			InputSource in = new InputSource(new StringReader(respStr));
			// Gives relative references, such as the DTD named in the DOCTYPE, a base to resolve
			// against before resolveEntity swaps in empty input.
			in.setSystemId(".");

			saxParser.parse(in, myhandler);
		}
		catch (Throwable t)
		{
			// Any failure, including the Error from a Status without StatusCode, comes out as
			// VXNException.
			throw new VXNException("Error during response parsing", t);
		}

		// Request ref R1 accepts a response ref of R1 or of D_R1, matching the prefix the header
		// may have added.
		if (bCheckClientRef &&
					(!getResponseClientRef().equals(getClientRef()) &&
						!getResponseClientRef().equals("D_" + getClientRef())))
			throw new VXNException("ClientRef in response not the same as in request!");

		if (m_respStatusCode != null && !m_respStatusCode.equals("OK"))
		{
			throw new VXNStatusException("Error: StatusCode: " + m_respStatusCode +
					" : " + m_respStatusText.toString(), m_respStatusCode, m_respStatusText.toString());
		}

		String respCode = getResponseReturnCode();

		// A missing code, an empty code or 000 means success; any other code, e.g. 051, throws
		// VXNReturnCodeException.
		if (respCode != null && respCode.length() != 0 &&
					!respCode.equals("000"))
		{
			throw new VXNReturnCodeException("Error: tranasaction return code " + respCode,
					respCode);
		}
	}

	void doXmlParsing(String respStr, DefaultHandler myhandler) throws VXNException
	{
		doXmlParsing(respStr, myhandler, true);
	}

	/**
	 * Letters, digits, space and chars above 0xFF, which two hex digits cannot hold, pass through.
	 * Every other char becomes the escape char followed by two lower-case hex digits: '-' (0x2D)
	 * gives |2d and newline (0x0A) gives |0a. Null input gives an empty string.
	 */
	String escapeChars(char[] chars)
	{
		int numChars = ((chars == null) ? 0 : chars.length);

		StringBuffer rslt = new StringBuffer(numChars * 2);

		for (int i = 0; i < numChars; i++)
		{
			char c = chars[i];

			if ((c >= '0' && c <= '9') || (c >= 'A' && c <= 'Z') ||
						(c >= 'a' && c <= 'z') || c == ' ' || c > 0xFF)
			{
				rslt.append(c);
				continue;
			}

			rslt.append(ESCAPE_CHAR);
			if (c <= 0x0F)
				rslt.append('0');
			rslt.append(Integer.toHexString(c));
		}

		return rslt.toString();
	}

	/**
	 * Reads exactly two hex digits after each escape char. The output length is the input length
	 * minus two per escape: "a|2db" has one escape, so 5 - 2 = 3 chars, a, - and b.
	 */
	char[] unescapeChars(String str)
	{
		int strLen = str.length();

		int escCount = 0;
		for (int i = 0; i < strLen; i++)
		{
			if (str.charAt(i) == ESCAPE_CHAR)
				escCount++;
		}

		char[] chars = new char[strLen - escCount * 2];
		int destInd = 0;

		for (int i = 0; i < strLen; i++)
		{
			char c = str.charAt(i);

			if (c == ESCAPE_CHAR)
			{
				String sc = str.substring(i + 1, i + 3);

				c = (char) Integer.parseInt(sc, 16);

				i += 2;
			}

			chars[destInd++] = c;
		}

		return chars;
	}

	/**
	 * Passes this request to the VXN's XmlExecutor. Any failure, a VXNException from the executor
	 * included, is wrapped in a new VXNException.
	 */
	@Override
	public void executeXmlRequest() throws VXNException
	{
		try
		{
			getVXN().getXmlExecutor().execute(this);
		}
		catch (Throwable e)
		{
			throw new VXNException("wrapped exception", e);
		}
	}
	
	private static Logger m_log = Logger.getLogger("net.briralia.vxn3");
}
