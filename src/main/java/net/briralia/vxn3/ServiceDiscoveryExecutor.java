/*
 * Runs service discovery in two timed phases and stores the resulting transaction URLs.
 * doServiceDiscovery first drops non-https entries from the VXNIfce's service-discovery list. It
 * then starts up to ten SDThread workers on a shared SDThread.Notifier and takes the URL list from
 * the first worker that reports one. From that list it keeps only https URLs and starts up to ten
 * PingThread workers on a shared PingThread.Notifier, collecting each successful ping as a
 * PingedUrl in m_txUrlList. Each phase gets the full timeout, and a failure in either phase
 * surfaces as a VXNException.
 */
package net.briralia.vxn3;

import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Implements procedure of Service Discovery and Pinging list of group of transaction-gateway URLs. On success, stores
 * resulting list of transaction URLs.
 */
public class ServiceDiscoveryExecutor
{
    private static Logger m_log = Logger.getLogger("net.briralia.vxn3");

    public VXNIfce getVxn() {
	return m_vxn;
    }
    public void setVxn(VXNIfce vxn) {
	m_vxn = vxn;
    }

    //Input:
    private VXNIfce m_vxn = null;

    //Output:
    private List    m_txUrlList= new ArrayList(3);
    /**
     * Returns the field itself, not a copy; doServiceDiscovery clears and refills this same list,
     * so a caller holding it sees the next run's results.
     */
    public List getTxUrlList() {
	return m_txUrlList;
    }

    public ServiceDiscoveryExecutor(VXNIfce vxn)
    {
        m_vxn = vxn;
    }

    /**
     * Implements procedure of Service Discovery and Pinging list of group of transaction-gateway URLs. On success,
     * stores the successfully pinged transaction URLs in the list returned by getTxUrlList(), replacing any
     * previously existing content.
     *
     * @throws VXNException if no usable URL is left after service discovery and pinging
     */
    void doServiceDiscovery() throws VXNException
    {
	m_vxn.getXmlExecutor();

	// When discovery is skipped the method returns before touching m_txUrlList, so the list keeps
	// whatever an earlier run left in it.
	if (XmlExecutor.getSkipServiceDiscovery()) return;

	try
	{
	    int timeout = m_vxn.getTimeout();

	    // A null list ends the method silently; otherwise non-https entries are removed from the
	    // returned list through its iterator.
	    List sdUrls = m_vxn.getServiceDiscoveryList();

	    if (sdUrls == null)
		return;

	    for (Iterator it = sdUrls.iterator(); it.hasNext(); )
	    {
		String urlStr = (String)it.next();
		// An unparseable entry makes new URL throw MalformedURLException, which the Throwable
		// catch at the end rewraps as a VXNException.
		String protocol = new URL(urlStr).getProtocol();

		if (!protocol.equals("https"))
		    it.remove();
	    }

	    if (sdUrls.isEmpty())

	    {
		throw new VXNException("All Service Discovery URLs are http (not https) URLs. Can't do service" +
				       " discovery");
	    }

	    if (m_log.isLoggable(Level.FINE))
		m_log.fine("ServiceDiscoveryExecutor.doServiceDiscovery(): after removing non-http: SD list size: ["
			   + sdUrls.size() + "]");

	    // Caps how many workers each phase starts; entries after the first ten in either list are
	    // never tried.
	    int MAX_THREADS = 10;

	    List returnedUrl;

	    SDThread.Notifier sdNotifier = new SDThread.Notifier();

	    // The notifier's monitor is held from before any worker starts until the winning result is
	    // read; wait below releases it while this thread sleeps.
	    synchronized(sdNotifier)
	    {
		List threads = new ArrayList(10);

		Iterator it = sdUrls.iterator();
		for ( int urlCount = 0; it.hasNext() && urlCount < MAX_THREADS; ++urlCount )
		{
		    String urlStr = (String)it.next();
		    SDThread sdThread = new SDThread(urlStr, sdNotifier, m_vxn);
		    threads.add(sdThread);
		    // Daemon workers do not keep the JVM alive if they are still running after this method
		    // returns.
		    sdThread.setDaemon(true);
		    sdThread.start();
		}

		//At this point we have "started" as many threads as currently can

		int sdThreadsToFinishCount = threads.size();
		int sdThreadsAlreadyFinishedCount = 0;

		long startTimeMs = System.currentTimeMillis();
		// The deadline is absolute, so the time spent before each wakeup is taken off the next
		// wait.
		long endTimeMs = startTimeMs + timeout;
		long currentTimeMs;
    	
		// The loop ends when every started worker has been counted as failed, when the deadline
		// passes, or when a worker has set m_thread. Example: with timeout 5000 and a wakeup after
		// 1200 ms, the next wait is about 3800 ms.
		for(;;)
		{
		    if (sdThreadsAlreadyFinishedCount >= sdThreadsToFinishCount)
			//All requests are complete; let's use them
			break;

		    //Still DO WAIT
		    currentTimeMs = System.currentTimeMillis();
		    if (endTimeMs - currentTimeMs <= 0)
			// timeout
			break;

		    // wait can return early on a notify or spuriously, which is why each pass rechecks the
		    // deadline and the notifier state.
		    sdNotifier.wait(endTimeMs - currentTimeMs);

		    if (sdNotifier.m_thread != null)
			// Got SD URLs
			break;

		    //Account for threads that reported errors since the last wakeup
		    sdThreadsAlreadyFinishedCount += sdNotifier.m_errThrCount;
		    // Resetting the count keeps the same failures from being added again on the next
		    // wakeup.
		    sdNotifier.m_errThrCount = 0;

		} //while Worker Threads or timeout

		for(it = threads.iterator(); it.hasNext(); )
		{
		    Thread thread = (Thread)it.next();
		    // Every worker is interrupted, including the one that succeeded, whichever way the
		    // loop ended.
		    thread.interrupt();
		}

		// A null m_thread means the loop ended by timeout or because all workers failed. The last
		// exception a worker recorded, if any, becomes the cause.
		if (sdNotifier.m_thread == null)
		{
		    // timeout
		    if (m_log.isLoggable(Level.FINE))
			m_log.fine("ServiceDiscoveryExecutor.doServiceDiscovery(): No transaction URLs, timout was "
				   + timeout + "msec.");

		    String msg = "No usable URL returned from ServiceDiscovery :" +
			(sdNotifier.m_lastException != null ? sdNotifier.m_lastException.getMessage() :
			 "no last exception");

		    throw new VXNException(msg, sdNotifier.m_lastException);
		}

		// The result is read while the monitor is still held.
		returnedUrl = sdNotifier.m_thread.getUrlList();
	    } //synchronized (sdNotifier)

	    if (m_log.isLoggable(Level.FINE))
		m_log.fine("ServiceDiscoveryExecutor.doServiceDiscovery(): after SD threads: tmpUrlList size: ["
			   + returnedUrl.size() + "]");

	    List txnUrlList = new ArrayList(3);

	    // An empty returned list skips this filter and leaves txnUrlList empty. No ping thread
	    // then starts, and the ping phase ends with the no-usable-URL exception.
	    if (!returnedUrl.isEmpty())
	    {
		for (Iterator it = returnedUrl.iterator(); it.hasNext(); )
		{
		    String urlStr = (String)it.next();
		    String protocol = new URL(urlStr).getProtocol();

		    // Non-https entries are removed from the winning worker's list itself, as well as
		    // being left out of txnUrlList.
		    if (!protocol.equals("https"))
			it.remove();
		    else
			txnUrlList.add(urlStr);
		}
		if (txnUrlList.isEmpty())
		{
		    throw new VXNException("All transaction URLs are http (not https) URLs. Will not send unencrypted" +
					   " transactions.");
		}
	    }

	    if (m_log.isLoggable(Level.FINE))
		m_log.fine("ServiceDiscoveryExecutor.doServiceDiscovery(): after removing non-http: txnUrlList size: ["
			   + txnUrlList.size() + "]");


	    // init for ping threads
	    m_txUrlList.clear();
	    // m_txUrlList is cleared just above, before any ping starts, so a failed ping phase leaves
	    // it empty rather than holding the previous run's URLs.
	    PingThread.Notifier pingNotifier = new PingThread.Notifier();
	    pingNotifier.m_allFinished = false;
	    
	    // post-sd ping part
	    synchronized (pingNotifier)
	    {

		List pingThreadList = new ArrayList(10);
	    
		Iterator it = txnUrlList.iterator();
		for ( int urlCount = 0; it.hasNext() && urlCount < MAX_THREADS; ++urlCount )
		{
		    String urlStr = (String)it.next();
		    PingThread pingThread = new PingThread(urlStr, pingNotifier, m_vxn);
		    pingThreadList.add(pingThread);	
		    pingThread.setDaemon(true);
		    pingThread.start();
		}

		int pingThreadsToFinishCount = pingThreadList.size();
		int pingThreadsAlreadyFinishedCount = 0;

		//reset remaining TIMEOUT to ping threads part ONLY
		int timeoutMs = timeout;
		// Ensures the two-second cap below is applied at most once, on the first wakeup that finds
		// a successful ping.
		boolean adjustTimeout = true;

		long startTimeMs = System.currentTimeMillis();
		long lastTick = startTimeMs;
		long currentTimeMs;
    	
		for(;;)
		{
		    // Unlike the discovery loop, the remaining time lives in timeoutMs and is reduced by
		    // the time elapsed between wakeups.
		    if (pingThreadsAlreadyFinishedCount >= pingThreadsToFinishCount || timeoutMs <= 0)
			//All requests are complete or time is up
			break;
	    
		    pingNotifier.wait(timeoutMs);

		    currentTimeMs = System.currentTimeMillis();
		    // Example: with timeout 5000 and a first wakeup after 700 ms, 4300 ms remain; if a
		    // ping has succeeded by then, the cap lowers this to 2000.
		    timeoutMs -= (currentTimeMs - lastTick);
		    lastTick = currentTimeMs;


		    //accounting finished pings
		    for (Iterator tit=pingNotifier.m_threadList.iterator(); tit.hasNext(); )
		    {
			// Each thread in m_threadList counts as finished. A positive work time marks a success
			// and becomes the PingedUrl's ping time; any other value only adds to the finished
			// count.
			PingThread pt = (PingThread)tit.next();
			long workTimeMs;
		    
			if ((workTimeMs = pt.getWorkTime()) > 0)
			    //successful ping
			    m_txUrlList.add(new PingedUrl(pt.getUrl(), workTimeMs));

			++pingThreadsAlreadyFinishedCount;
		    } // for finished ping threads

		    // once a ping succeeded, wait at most 2 seconds more for the others
		    if (m_txUrlList.size() > 0 && adjustTimeout == true)
		    {
			if (timeoutMs > 2000)
			    timeoutMs = 2000;
	
			adjustTimeout = false;
		    }

		    // Clearing the list keeps the same threads from being counted again after the next
		    // wakeup.
		    pingNotifier.m_threadList.clear();

		    if (m_log.isLoggable(Level.FINE))
			m_log.fine("ServiceDiscoveryExecutor.doServiceDiscovery(): Ping threads finished count: ["
				   + pingThreadsAlreadyFinishedCount + "]");
		} //while Worker Threads or timeout

		// Set while the monitor is still held, before the workers are interrupted.
		pingNotifier.m_allFinished = true;

		for(it = pingThreadList.iterator(); it.hasNext(); )
		{
		    Thread thread = (Thread)it.next();
		    thread.interrupt();
		}

		//Check if we have at least one successfully ping
		if (m_txUrlList.size() == 0)
		{
		    if (m_log.isLoggable(Level.FINE))
			m_log.fine("ServiceDiscoveryExecutor.doServiceDiscovery(): No successful Pings within the timeout "
				   + timeout + "msec.");

		    // The message and cause are built the same way as in the discovery phase, from the
		    // last exception a ping worker recorded.
		    throw new VXNException("No usable URL returned from ServiceDiscovery :"
					   + (pingNotifier.m_lastException != null ?
					      pingNotifier.m_lastException.getMessage() : "no last exception"),
					   pingNotifier.m_lastException);
		} // No usable URL found

	    } //synchronized (pingNotifier)

	    if (m_log.isLoggable(Level.FINE))
		m_log.fine("ServiceDiscoveryExecutor.doServiceDiscovery(): after Ping threads: m_txUrlList size: ["
			   + m_txUrlList.size() + "]");

	} //try // Service Discovery stage

	catch(VXNException dre)
	{
	    //Can't do service discovery
	    throw dre;
	}
	catch(Throwable th)
	{
	    //Can't do service discovery
	    throw new VXNException("Exception during Service Discovery: " + th.getMessage(), th);
	}
    } //doServiceDiscovery()
}
