/*
 * Sends XML requests to a sorted list of candidate URLs and fails over to the next URL when a
 * request throws a VXNException. The list is refreshed by service discovery when it is empty or
 * stale. execute builds a request through the callback, takes the list head via selectUrl, sends
 * it with the RequestSender and passes the reply back to the callback. doServiceDiscovery either
 * reloads a recent saved list from file or runs ServiceDiscoveryExecutor, then sorts, timestamps
 * and optionally saves the list. The list and timestamps are shared state guarded by the instance
 * lock.
 */
package net.briralia.vxn3;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class XmlExecutor {
	
	public XmlExecutor(VXNIfce vxn)
	throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, KeyManagementException, IOException, CertificateException {
		m_vxn = vxn;
		m_rqSend = new RequestSender(vxn);
	}
	
	void execute(RequestSupport callback)
	throws VXNException, IOException {
		
		boolean doSD = false;
		
		synchronized(this) {
			++m_sdNumTrans;
			// An empty list here means discovery has never produced URLs, so it runs before any
			// attempt is made.
			doSD = m_urlList.size() == 0;
		}
		if(doSD) {
			doServiceDiscovery(m_vxn);
		}
		
		boolean hasDiscoveredUrl = false;
		boolean done = false;
		int nRetries = 0;
		synchronized(this) {
			// The retry budget is the list size, so three URLs allow three attempts; if the list
			// is still empty, the loop below never runs and execute returns without sending.
			nRetries = m_urlList.size();
		}
		while(!done) {
			if(nRetries <= 0) {
				break;
			}
			if(m_log.isLoggable(Level.FINE)) {
				m_log.fine("execute(): atempts left: " + nRetries);
			}
			try {
				String req = callback.createXmlRequest();
				
				// selectUrl may itself trigger discovery, and it returns an empty string when no
				// URL remains, which is turned into an error here.
				String url = selectUrl();
				if((url == null) || (url.length() == 0)) {
					throw new VXNException("No usable URLs to select from", true);
				}
				callback.setUrl(url);
				callback.parseXmlResponse(getRequestSender().sendRequest(req, url));
				done = true;
			} catch (VXNException ex) {
				if(m_log.isLoggable(Level.FINE)) {
					m_log.fine("execute(): Exception: " + ex.getMessage());
				}
				if(!sm_skipServiceDiscovery) {
					synchronized(this) {
						// The failed URL is always the head, because getCurrentUrl reads index 0,
						// so removing it advances to the next URL and the budget becomes the
						// remaining count.
						if(m_urlList.size() > 0) {
							m_urlList.remove(0);
						}
						nRetries = m_urlList.size();
					}
				}else {
					// The list stays as set, so only the budget shrinks.
					nRetries--;
				}
				
				if(nRetries <= 0) { 
					// hasDiscoveredUrl limits each execute call to one rediscovery, after which an
					// exhausted list ends the loop.
					if(!hasDiscoveredUrl) { // try to re-discover urls at least once before fail
						doServiceDiscovery(m_vxn);
						synchronized(this) {
							nRetries = m_urlList.size();
							hasDiscoveredUrl = true;
						}
					}
				}
				boolean retry = false;
				Throwable cause = ex;
				while((cause != null) && !retry) {
					if(cause instanceof VXNException) {
						VXNException vxnCause = (VXNException) cause;
						if(vxnCause.m_canRetry) {
							retry = true;
						}
					}
					cause = cause.getCause();
				}
				if(m_log.isLoggable(Level.FINE)) {
					m_log.fine("execute(): size of url list: " + m_urlList.size() + ", ex.m_canRetry: " + ex.m_canRetry + ", attempts: " + nRetries);
				}
				// The exception escapes when neither it nor a cause is retryable or when no URLs
				// remain even after rediscovery.
				if(!retry || (nRetries <= 0)) {
					throw ex;
				}
			}
			if(m_log.isLoggable(Level.FINE)) {
				m_log.fine("execute(): size of url list: " + m_urlList.size() + ", attempts: " + nRetries);
			}
		}
	}
	
	// if list is empty or older than a week then perform SD
	protected String selectUrl()
	throws VXNException {
		
		// m_sdLastTime starts at 0, so the first call always finds more than a week elapsed and
		// runs discovery.
		long et = System.currentTimeMillis() - m_sdLastTime;
		boolean doSD = false;
		synchronized(this) {
			doSD = (et >= MAXTIMEINTERVAL) || (m_urlList.size() == 0);
		}
		if(doSD) {
			doServiceDiscovery(m_vxn);
		}
		String url = getCurrentUrl();
		if(m_log.isLoggable(Level.FINE)) {
			m_log.fine("selectUrl(): size of url list: " + m_urlList.size());
			m_log.fine("selectUrl(): selected [" + url + "]");
		}
		return url;
	}
	
	synchronized void doServiceDiscovery(VXNIfce vxnif)
	throws VXNException {
		
		// The static skip flag turns discovery into a no-op for every instance, leaving the list
		// as set by setUrlList.
		if(sm_skipServiceDiscovery) {
			return;
		}
		try {
			boolean doSvcDiscovery = true;
			if(m_useSavedUrls) {
				// The flag is cleared before loading, so the saved file is consulted only once
				// until setUseSavedUrls(true) is called again.
				m_useSavedUrls = false;
				UrlListLoader urlListLoader = new UrlListLoader();
				List savedUrls = null;
				
				try {
					savedUrls = urlListLoader.load(getSavedUrlsFileName());
				} catch (VXNException vxnException) {
					if(m_log.isLoggable(Level.WARNING)) {
						String emsg = "doServiceDiscovery(): error when loading URL list from file  [" + getSavedUrlsFileName() + "]";
						Throwable cause = vxnException.getCause();
						if(cause != null) {
							emsg += ": " + cause.getMessage();
						}
						m_log.warning(emsg);
					}
				}
				if(m_log.isLoggable(Level.FINE)) {
					m_log.fine("doServiceDiscovery(): loaded url list. list timestamp: [" + new Date(urlListLoader.getFileTimestampSec() * 1000L) + "]");
				}
				// The file timestamp is in seconds and MAXTIMEINTERVAL in milliseconds, so a list
				// saved 3 days ago is reused while one saved 8 days ago falls through to live
				// discovery.
				if((savedUrls != null) && (urlListLoader.getFileTimestampSec() * 1000L + MAXTIMEINTERVAL > System.currentTimeMillis())) {
					doSvcDiscovery = false;
					m_urlList = savedUrls;
					
					if(m_log.isLoggable(Level.FINE)) {
						m_log.fine("doServiceDiscovery(): using loaded url list.");
					}
				}
			}
			
			if(doSvcDiscovery) {
				ServiceDiscoveryExecutor executor = new ServiceDiscoveryExecutor(m_vxn);
				
				try {
					executor.doServiceDiscovery();
				} catch (Throwable ex) {
					if(m_log.isLoggable(Level.FINE)) {
						m_log.fine("doServiceDiscovery(): Exception: " + ex.getMessage());
					}
					throw new VXNException(ex.getMessage(), ex);
				}
				m_urlList = executor.getTxUrlList();
			}
			// Sorting uses the elements' natural order, so the head, which is tried first, is
			// whichever PingedUrl compares lowest.
			Collections.sort(m_urlList);
			m_sdNumTrans = 0;
			m_sdLastTime = System.currentTimeMillis();
			String fileName = getSavedUrlsFileName();
			if((fileName != null) && m_saveUrls) {
				saveUrlsToFile(fileName);
			}
			if(m_log.isLoggable(Level.FINE)) {
				m_log.fine("doServiceDiscovery(): finished, size of url list: " + m_urlList.size());
			}
		} catch (Throwable ex) {
			if(m_log.isLoggable(Level.FINE)) {
				m_log.fine("doServiceDiscovery(): Exception: " + ex.getMessage());
			}
			throw new VXNException("Service Discovery failure:" + ex.getMessage(), ex);
		}
	}
	
	// sets the last time accessed such that it would force SD 
	// on the next transaction.
	public void forceServiceDiscovery() {
		// A time 100 ms after the epoch makes the elapsed time in selectUrl exceed a week, so the
		// next selectUrl rediscovers.
		m_sdLastTime = 100;
	}
	
	void processErrorResponse()
	throws VXNException {
		
		synchronized(this) {
			// Drops the URL that produced the error response, and rediscovery follows only once
			// none remain.
			if(m_urlList.size() > 0) {
				m_urlList.remove(0);
			}
		}
		if(m_urlList.size() == 0) {
			doServiceDiscovery(m_vxn);
		}
	}
	
	/**
	 * Returns a new list of plain URL strings copied under the lock, so callers do not hold
	 * references to the PingedUrl entries.
	 */
	synchronized List getUrlList() {
		
		List urls = new ArrayList(5);
		Iterator it = m_urlList.listIterator();
		while(it.hasNext()) {
			PingedUrl url = (PingedUrl) it.next();
			
			urls.add(url.getUrl());
		}
		return urls;
	}
	
	synchronized void setUrlList(List urlList) {
		m_urlList = urlList;
	}
	
	private String getCurrentUrl() {
		
		PingedUrl pingedUrl = null;
		synchronized(this) {
			if(m_urlList.size() == 0) {
				return "";
			}
			pingedUrl = (PingedUrl) m_urlList.get(0);
		}
		// An empty string means no usable URL, and execute treats it as an error.
		if(pingedUrl == null) {
			return "";
		}
		return pingedUrl.getUrl();
	}
	
	private List m_urlList = new ArrayList(3);
	private VXNIfce m_vxn = null;
	
	VXNIfce getVxn() {
		return m_vxn;
	}
	
	Socket getSocket() {
		return m_rqSend.getSocket();
	}
	
	public RequestSender getRequestSender() {
		return m_rqSend;
	}
	
	private RequestSender m_rqSend = null;
	
	/**
	 * Incremented by each execute call and reset to zero by every completed discovery.
	 */
	private volatile int m_sdNumTrans = 0;        // transactions since last SD
	private volatile long m_sdLastTime = 0;       // time of last SD
	
	/**
	 * 604,800,000 ms, which still fits in the int arithmetic used before widening to long.
	 */
	private static final long MAXTIMEINTERVAL = 7 * 24 * 60 * 60 * 1000; // If the url list has not been updated in the last 
	// week then perform SD.
	
	public synchronized void setSavedUrlsFileName(String urlsFileName) {
		m_savedUrlsFileName = urlsFileName;
		// A null or empty name turns saving off, and any other name turns it on.
		if((m_savedUrlsFileName == null) || (m_savedUrlsFileName.length() == 0)) {
			setSaveUrls(false);
		}else {
			setSaveUrls(true);
		}
	}
	
	public synchronized String getSavedUrlsFileName() {
		return m_savedUrlsFileName;
	}
	
	public synchronized void setUseSavedUrls(boolean val) {
		m_useSavedUrls = val;
	}
	
	synchronized boolean getUseSavedUrls() {
		return m_useSavedUrls;
	}
	
	synchronized void setSaveUrls(boolean val) {
		m_saveUrls = val;
	}
	
	synchronized boolean getSaveUrls() {
		return m_saveUrls;
	}
	
	void saveUrlsToFile(String fileName)
	throws VXNException {
		
		// "0" is written as the service id when no VXNIfce is available.
		String svcId = "0";
		VXNIfce vxn = getVxn();
		if(vxn != null) {
			svcId = vxn.getSvcID();
		}
		// Persists the list together with the last discovery time, which a later load compares
		// against the one-week limit.
		UrlListLoader.save(fileName, m_sdLastTime, svcId, m_urlList);
	}
	
	boolean m_useSavedUrls = false;
	boolean m_saveUrls = false;
	String m_savedUrlsFileName = null;
	private static Logger m_log = Logger.getLogger("net.briralia.vxn3");
	private static boolean sm_skipServiceDiscovery = false;
	
	static void setSkipServiceDiscovery(boolean b) {
		sm_skipServiceDiscovery = b;
	}
	
	static boolean getSkipServiceDiscovery() {
		return sm_skipServiceDiscovery;
	}
}
