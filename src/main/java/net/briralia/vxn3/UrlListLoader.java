/*
 * Reads and writes an XML list of service-provider URLs, each paired with a transaction time in
 * milliseconds. load parses a file with a SAX handler that collects ServiceProviderURL and
 * TransactionTimeMs text into two parallel lists, plus a DumpTime value in seconds. It then pairs
 * the two lists by position into PingedUrl objects appended to the instance's list. The static
 * save method writes the same element layout from a list of PingedUrl, converting the millisecond
 * timestamp to seconds.
 */
package net.briralia.vxn3;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Loads a list of service endpoints from XML file; A public interface that
 * does not require user to do any explicit XML parsing.
 */
public class UrlListLoader
{
    /**
     * Text goes into one buffer that is reset at every start and end tag, so at endElement a leaf
     * element's buffer holds just its own content.
     */
    static class XmlHandler extends DefaultHandler
    {
        public void startElement(String uri, String localName, String qName, Attributes attributes )
        {
            // A parser that is not namespace-aware passes an empty localName, so qName is used
            // instead; endElement applies the same fallback.
            m_currentElem = localName.length() == 0? qName: localName;
			//accumulate chars after an element - then checked and put in array
            m_accumChars.setLength(0);
        }

		public void endElement(String uri, String localName, String qName)
		{
			String localOrQName = localName.length() == 0? qName: localName;
			if (localOrQName.equals("DumpTime"))
			{
				try
				{
					// A missing or unparseable number sets the timestamp to 0, the same value
					// getFileTimestampSec reports when nothing has been loaded.
					m_fileTimestampSec = Long.parseLong(m_accumChars.toString().trim());
				}
				catch(Throwable th)
				{
					m_fileTimestampSec = 0;
				}
			}
			else if (localOrQName.equals("ServiceProviderURL"))
				m_urlStrings.add(m_accumChars.toString().trim());
			else if (localOrQName.equals("TransactionTimeMs"))
			{
				Long longElem;
				try
				{
					longElem = Long.valueOf(m_accumChars.toString().trim());
				}
				catch(Throwable th)
				{ // parse exceptions can be ignored
					// A bad time becomes Long.MAX_VALUE instead of being skipped, so the times
					// list stays aligned entry for entry with the URL list.
					longElem = new Long(Long.MAX_VALUE);
				}
				m_timesMs.add(longElem);
			}
			// Resetting here keeps text between sibling elements out of the next element's value.
			m_accumChars.setLength(0);
		}
	
		public void characters(char[] characters, int start, int length)
		{
			m_accumChars.append(characters, start, length);
		}

		public long getFileTimestampSec() {return m_fileTimestampSec;}
		public List getUrlStrings() {return m_urlStrings;}
		public List getTimesMs() {return m_timesMs;}

		private String m_currentElem = "";
		private StringBuffer m_accumChars = new StringBuffer();

		private long m_fileTimestampSec = 0;

		// all timestamps are stored in millisec
		private ArrayList m_urlStrings = new ArrayList(6);
		private ArrayList m_timesMs = new ArrayList(6);

	} // inner class XmlHandler


    /**
     * Loads a list of pairs (Service Provider URL and transaction-eval time)
     * from a file and adds them to the list returned by getUrlList().
     *
     * @return a list of pairs (Service Provider URL and transaction-eval time)
     * @throws VXNException on error loading the file
     */
    public List load(String inputFilePath) throws VXNException
	{
		try
		{
			File inputFile = new File(inputFilePath);
			// Set up the XML handler
			SAXParserFactory parserFactory = SAXParserFactory.newInstance();
			// no DTDs, so no external entities are resolved
			parserFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			SAXParser saxParser = parserFactory.newSAXParser();
			XmlHandler xmlHandler = new XmlHandler();
		
			// Do the parsing/callbacks/loading of each URL
			saxParser.parse(inputFile, xmlHandler);
			List urlStrings = xmlHandler.getUrlStrings();
			List timesMs = xmlHandler.getTimesMs();

			Iterator urlIt = urlStrings.iterator();
			Iterator timeIt = timesMs.iterator(); // Iterator to each of the above

			// Traverse both lists using iterator. Could theoretically be different sizes.
			while (urlIt.hasNext() && timeIt.hasNext())
			{
				String url = (String)urlIt.next();
				long timeMs = ((Long)timeIt.next()).longValue();
				// Entries are appended, never replaced, so calling load twice on the same loader
				// accumulates both files' entries.
				m_urlList.add(new PingedUrl(url, timeMs));
			}

			// Updated only after parsing and pairing have finished; on an exception the earlier
			// timestamp stays.
			m_fileTimestampSec = xmlHandler.getFileTimestampSec();
		}
		catch(Throwable exc)
		{
			// Any failure, such as a missing file, a DOCTYPE rejected by the feature above or a
			// bad parser setup, becomes a VXNException with the original as cause.
			throw new VXNException("Error when loading list of service URLs", exc);
		}
		return m_urlList;
    }

    /**
     * The timestamp is divided by 1000 with truncation; for example, 12345 ms is written as 12.
     */
    public static void save(String outputFilePath, long fileTimestampMs, String svcID, List urlList) throws VXNException
	{
		try
		{
			File outputFile = new File(outputFilePath);

			if (m_log.isLoggable(Level.FINE))
			{
				m_log.fine("UrlListLoader.save(): saving into file ["
				+ outputFile.getAbsolutePath() + "], "
				+ " size of list: [" + urlList.size() + "], ");
			}
		
			// FileWriter replaces any existing file at the path.
			FileWriter fw = new FileWriter(outputFile);
		
			try
			{
				fw.write("<VXNAPIDump>\n");
				fw.write("    <DumpTime>" + (fileTimestampMs/1000) + "</DumpTime>\n");
				fw.write("    <VxnServiceProviders>\n");
				for (Iterator it = urlList.iterator(); it.hasNext(); )
				{
					PingedUrl pu = (PingedUrl)it.next();
					fw.write("        <ServiceProvider>\n");
					// The same svcID is written for every entry.
					fw.write("            <ServiceID>" + svcID + "</ServiceID>\n");
					fw.write("            <ServiceProviderURL>" + pu.getUrl().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</ServiceProviderURL>\n");
					fw.write("            <MaxTransactionsInPackage>38</MaxTransactionsInPackage>\n");
					fw.write("            <TransactionTimeMs>" + pu.getPingTime() + "</TransactionTimeMs>\n");
					fw.write("        </ServiceProvider>\n");
				}
				fw.write("    </VxnServiceProviders>\n");
				fw.write("</VXNAPIDump>\n");
			}
			finally
			{
				// Closed after a failed write too, so the file is not left open.
				fw.close();
			}

			if (m_log.isLoggable(Level.FINE))
			{
				m_log.fine("UrlListLoader.save(): file closed: ["
				+ outputFilePath + "]");
			}
    
		}
		catch(Throwable exc)
		{
			throw new VXNException("Error when saving list of service URLs", exc);
		}
    }

	/**
	 * @return timestamp (seconds since 1970) of most recently loaded file with
	 * URL list; in the case no file was loaded, 0 is returned.
	 */
	public long getFileTimestampSec() {return m_fileTimestampSec;}

	/**
	 * Get the list of pairs - service provider (Transaction) URL and the time in
	 * millisec it takes to process a transaction, as loaded by load().
	 */
	public List getUrlList() { return m_urlList;}

	private long m_fileTimestampSec = 0;
	private List m_urlList = new ArrayList(6);

	private static Logger m_log = Logger.getLogger("net.briralia.vxn3");

} // public class UrlListLoader
