/*
 * Worker thread that fetches one service discovery URL list and reports to a Notifier shared with
 * the thread that waits for it. It appends the VXN service id to its base URL, sends an empty
 * request and parses the URL list. On success it records itself in the Notifier only if no thread
 * has done so yet; on failure it stores the exception and counts the error. Both paths notify
 * under the Notifier's lock.
 */
package net.briralia.vxn3;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

class SDThread extends Thread 
{
	List getUrlList(){ return m_urlList; }
	
	public SDThread(String url, 
		Notifier notifier, 
		VXNIfce vxn)
	{
		m_url = url;
		m_notifier = notifier;
		m_vxn = vxn;
	}

	public void run()
	{
		try
		{
			if (m_log.isLoggable(Level.FINE))
				m_log.fine("SDThread.run().");
			
			RequestSender sender = new RequestSender(m_vxn);
			// Adds a slash only when one is missing, so both base and base/ become base/ followed
			// by the service id.
			if ('/' != m_url.charAt(m_url.length() - 1))
				m_url += '/';
			m_url += m_vxn.getSvcID();
			if (m_log.isLoggable(Level.FINE))
				m_log.fine("SDThread: run(): url: [" + m_url + "]");
			
			
			ServiceDiscovery sd = new ServiceDiscovery(
					m_vxn.getDid(),
					m_vxn.getMid(),
					m_vxn.getTid(),
					m_vxn.getApplication(),
					"service discovery",
					m_vxn);
			
			sd.setUrl(m_url);
			
			String responseXml = sender.sendRequest(null, m_url);
			// interrupted() also clears the flag; an interrupted thread exits without parsing,
			// storing a list or notifying.
			if(SDThread.interrupted()){
				if (m_log.isLoggable(Level.FINE))
					m_log.fine("SDThread.run(): interrupted - exiting.");
				return;
			}
			
			sd.parseXmlResponse(responseXml);
			m_urlList = sd.getUrlList();
			
			synchronized (m_notifier)
			{
				// The first successful thread wins, and later ones leave the Notifier as it is.
				if (m_notifier.m_thread == null)
				{
					m_notifier.m_thread = this;
					m_notifier.notify();
				}
			}
			
			if (m_log.isLoggable(Level.FINE))
				m_log.fine("SDThread.run(): Exiting");

		}
		catch (Throwable t)
		{
			synchronized (m_notifier)
			{
				m_notifier.m_lastException = t;
				m_notifier.m_errThrCount++;
				m_notifier.notify();
			}
			if (m_log.isLoggable(Level.FINE))
			{
				m_log.fine("SDThread.run(): exception: "+ t);
				while (t != null)
				{
					StackTraceElement[] ste = t.getStackTrace();
					for (int i = 0; i < ste.length; i++)
						m_log.fine(" --- "+ ste[i].toString());
					
						t = t.getCause();
						
						if (t != null)
						{
							m_log.fine(" *** caused by: "+ t);
						}
				}
			}
		}
	}

	private String m_url = null;

	private Notifier m_notifier = null;

	private VXNIfce m_vxn = null;

	private List m_urlList = null;

	/**
	 * Shared by all the threads and the waiter, and read and written only under its own monitor.
	 */
	public static class Notifier
	{
		public SDThread m_thread = null;

		public Throwable m_lastException = null;

		public int m_errThrCount = 0;
	}
	
	private static Logger m_log = Logger.getLogger("net.briralia.vxn3");
}
