/*
 * Registers and then activates a merchant with the self registration (SRS) servers. Construction
 * builds a VXN from the given ids and either takes the SRS URLs directly or first discovers them
 * through SD URLs. registerMerchant stores the returned DID into that VXN and keeps the returned
 * URL list, and activateMerchant then sends that DID. Every send goes through sendRequestRetrying,
 * which tries the SRS URLs in a fresh random order.
 */
package net.briralia.vxn3;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/* Self registration sequence is:
 * 1. Send a request to the SD service URLs, one after another until one answers,
 * and get the URL's of the SRS servers.
 *
 * 2. Send the RegisterMerchant request to the SRS servers, tried in random order
 * until one of them responds, and take the DID from the response. Then send
 * ActivateMerchant the same way.
 */

public class SelfRegistration
{
	/**
	 * A list argument holds SD URLs, from which the SRS URLs are discovered; the constructors
	 * taking a single String use it as the SRS URL itself. Constructors without a service id pass
	 * an empty one.
	 */
	public SelfRegistration(List sdUrlList, String did, String mid, String tid, String application) 
	throws VXNException
	{
		init(sdUrlList, null, "", did, mid, tid, application);
	}
	
	public SelfRegistration(List sdUrlList, String svcId, String did, String mid, String tid, String application) 
	throws VXNException
	{
		init(sdUrlList, null, svcId, did, mid, tid, application);
	}

	public SelfRegistration(String srsUrl, String did, String mid, String tid, String application) 
	throws VXNException
	{
		List listOfUrls = new ArrayList();
		listOfUrls.add(srsUrl);
		init(null, listOfUrls, "", did, mid, tid, application);
	}

	public SelfRegistration(String srsUrl, String svcId, String did, String mid, String tid, String application) 
	throws VXNException
	{
		List listOfUrls = new ArrayList();
		listOfUrls.add(srsUrl);
		init(null, listOfUrls, svcId, did, mid, tid, application);
	}

	private void init(List listOfSdUrls, List listOfSrsUrls, String svcId, String did, String mid, String tid, String application)
		throws VXNException
	{
		try
		{
			// Any failure creating the VXN comes out as an unchecked RuntimeException rather than
			// a VXNException.
			m_vxn = new VXN(null, did, mid, tid, svcId, application);
		}
		catch (Throwable t)
		{
			throw new RuntimeException("Exception in the SelfRegistration", t);
		}
		if(listOfSdUrls != null)
		{
			// Throws VXNException unless some SD URL yields a non-empty list.
			listOfSrsUrls = getListOfSrsUrlsFromListOfSdUrls(m_vxn, listOfSdUrls);
		}
		if (m_log.isLoggable(Level.FINE))
		{
			Iterator it = listOfSrsUrls.iterator();
			while(it.hasNext())
			{
				String s = (String)it.next();
				m_log.fine("SelfRegistration: init(): srsUrl: [" + s + "]");
			} 
		}
		if (listOfSrsUrls == null)
		{
			listOfSrsUrls = new ArrayList();
		}
		setSrsUrlList(listOfSrsUrls);
	}

	/**
	 * Tries the SD URLs in list order, appending srs after a slash, so base or base/ both become
	 * base/srs. Any failure moves on to the next URL. The loop stops at the first URL that answers
	 * and parses, so an empty list from that one still ends in the exception below.
	 */
	List getListOfSrsUrlsFromListOfSdUrls(VXN vxn, List urls) 
	throws VXNException
	{
		List listOfSrsUrls = null;
		Iterator it = urls.iterator();
		while(it.hasNext())
		{
			String url;
			try
			{
				url = (String)it.next();
				if('/' != url.charAt(url.length() - 1))
				{
					url += '/';
				}
				url += "srs";
				if (m_log.isLoggable(Level.FINE))
				{
					m_log.fine("SelfRegistration: getSrsUrlFromListOfSdUrls(): url: [" + url + "]");
				}
				RequestSender sender = new RequestSender(m_vxn); 
				ServiceDiscovery sd = new ServiceDiscovery("", "", "", "", "", m_vxn);
				sd.setUrl(url);
				String responseXml = sender.sendRequest(null, url);
				
				sd.parseXmlResponse(responseXml);
				listOfSrsUrls = sd.getUrlList();
				break;
			}
			catch (Throwable t)
			{
				continue; // if one SD does not work, try the other
			}
		}
		if (listOfSrsUrls == null || listOfSrsUrls.isEmpty())
		{
			throw new VXNException("Failed to get Self Registration URL");
		}
		return listOfSrsUrls;
	}
	
	/**
	 * Works on a shuffled copy, so the stored list keeps its order. An IOException or an HTTP code
	 * error moves to the next URL and is wrapped only at the last URL. A VXNException caused by an
	 * IOException is rethrown at once, and any other VXNException is rethrown at the last URL. An
	 * empty list returns the empty string.
	 */
	protected String sendRequestRetrying(String reqStr, List srsUrlList)
	throws VXNException
	{
	
		String responseXml = "";
		XmlExecutor xmlExecutor = m_vxn.getXmlExecutor();
		ArrayList shuffledList = new ArrayList(srsUrlList);
		Collections.shuffle(shuffledList); // randomize the order of processing the servers
		Iterator it = shuffledList.iterator();
		while(it.hasNext())
		{
			String url = "";
			try
			{
				url = (String)it.next();
				responseXml = xmlExecutor.getRequestSender().sendRequest(reqStr, url);
				break;
			}
			catch(IOException t)
			{
				if(!it.hasNext())
				{
					throw new VXNException("No SRS URL responded.", t);
				}
				continue; // try all SRS's, untill successfull
			}
			catch(VXNHttpCodeException t)
			{
				if (m_log.isLoggable(Level.FINE))
				{
					m_log.fine("SelfRegistration.sendRequestRetrying():VXNHttpCodeException [" + t + "].");
				}
				if(!it.hasNext())
				{
					throw new VXNException("No SRS URL responded.", t);
				}
				continue; // try all SRS's, untill successfull or until "OK" HTTP response
			}
			catch(VXNException t)
			{
        		Throwable cause = t.getCause();
				if(cause != null && cause instanceof IOException)
				{
					throw t;
				}
				if(!it.hasNext())
				{
					throw t;
				}
				continue; 
			}
		}
		return responseXml;
	}
	
	public String registerAndActivateMerchant()
	throws VXNException
	{
		String did = registerMerchant();
		// Activation runs only when registration returned a non-empty DID.
		if(did.length() > 0)
		{
			activateMerchant();
		}
		return did; 
	}

	/* Returns the DID from the registration response */
	public String registerMerchant() throws VXNException
	{
		String clientRef = "RegisterMerchant";
		RegisterMerchant requestInst = new RegisterMerchant(m_vxn.getDid(), m_vxn.getMid(), m_vxn.getTid(), m_vxn.getApplication(), clientRef, m_vxn);
		int attempt = 0;
		// Runs at most m_maxRegAttempts times, and only a Retry status advances the count, after
		// the wait. A Retry on the last attempt is thrown like any other status.
		while(attempt < m_maxRegAttempts)
		{
			try
			{
				if (m_log.isLoggable(Level.FINE))
				{
					m_log.fine("SelfRegistration.registerMerchant():sending request, attempt [" + attempt + "].");
				}
				// Adds the attempt number, giving RegisterMerchant/0 and then RegisterMerchant/1,
				// so each response is matched against the ref of its own attempt.
				requestInst.setClientRef(clientRef + "/" + attempt);
				String requestXml = requestInst.createXmlRequest();
				String responseXml = sendRequestRetrying(requestXml, getSrsUrlList()); 
				if (m_log.isLoggable(Level.FINE))
				{
					m_log.fine("SelfRegistration.registerMerchant(): response: [" + responseXml + "].");
				}
				requestInst.parseXmlResponse(responseXml);
				break;
			}
			catch(VXNStatusException see)
			{
				// Any other status code, or a Retry on the last attempt, is rethrown unchanged. An
				// interrupted sleep is ignored and the attempt still counts.
				if(see.getStatusCode().equals("Retry") && attempt + 1 < m_maxRegAttempts)
				{
					if (m_log.isLoggable(Level.FINE))
					{
						m_log.fine("SelfRegistration.registerMerchant(): 'retry' response.");
					}
					try
					{
						Thread.sleep(getRegisterAttemptsWaitMilliseconds());
					}
					catch(Throwable e)
					{
						// ignore
					}
					attempt++;
				}
				else
				{
					throw see;
				}
			}
			catch(Throwable t)
			{
				// Every other failure, a VXNException from sending or parsing included, is
				// wrapped.
				throw new VXNException("wrapped exception", t);
			}
		}
		
		// set did into global SelfRegistration object.
		m_vxn.setDid(requestInst.getDid());
		// Keeps the URL list from the registration response for getUrlList.
		m_urlList = requestInst.getUrlList();
		return m_vxn.getDid();
	}

	public void activateMerchant()
	throws VXNException
	{
		m_vxn.getXmlExecutor();
		
		// Takes the DID from the VXN, which registerMerchant or setDid sets. The client reference
		// is the plain RegisterMerchant text, with no attempt suffix.
		ActivateMerchant requestInst = new ActivateMerchant(m_vxn.getDid(), m_vxn.getMid(), m_vxn.getTid(), m_vxn.getApplication(), "RegisterMerchant", m_vxn);
		String requestXml = requestInst.createXmlRequest();
		String responseXml = "";
		try
		{
			responseXml = sendRequestRetrying(requestXml, getSrsUrlList());
		}
		catch(Throwable t)
		{
			throw new VXNException("wrapped exception", t); 
		}
		if (m_log.isLoggable(Level.FINE))
		{
			m_log.fine("SelfRegistration.activateMerchant(): response: [" + responseXml + "].");
		}
		// Parsing is outside the try, so a VXNException from the response reaches the caller
		// unwrapped.
		requestInst.parseXmlResponse(responseXml);
	}

    /**
     * The self registration server URLs.
     */
	private List m_srsUrlList = new ArrayList();

	public List getSrsUrlList()
	{
	    return m_srsUrlList;
	}
	
    /**
     * Stores the given list object itself, so getSrsUrl, setSrsUrl and later sends work on the
     * caller's list.
     */
    public void setSrsUrlList(List srsUrl)
	{
        this.m_srsUrlList = srsUrl;
    }

    /**
     * The first URL, or null when the list is empty.
     */
    public String getSrsUrl()
	{
		if(m_srsUrlList.size() > 0)
		{
			return (String)m_srsUrlList.get(0);
		}
		return null; 
    }

    /**
     * A null argument is ignored; otherwise it replaces the first entry, or becomes the only entry
     * of an empty list.
     */
    public void setSrsUrl(String srsUrl)
    {
    	if(srsUrl != null)
    	{
    		if(m_srsUrlList.size() > 0)
    		{
    			m_srsUrlList.set(0, srsUrl); 
    		}
    		else
    		{
    			m_srsUrlList.add(srsUrl);
    		}
    	}
    }

	/**
     * Returns the Device ID.
     */
    public String getDid()
	{
        return m_vxn.getDid();
    }

    /**
     * Sets the Device ID.
     */
    public void setDid(String did)
	{
    	m_vxn.setDid(did);
    }

	/**
     * Returns the Merchant ID.
     */
    public String getMid()
	{
        return m_vxn.getMid();
    }

    /**
     * Sets the Merchant ID.
     */
    public void setMid(String merchantId)
	{
    	m_vxn.setMid(merchantId);
    }

    /**
     * Returns the Terminal ID.
     */
    public String getTid()
	{
        return m_vxn.getTid();
    }

    /**
     * Sets the Terminal ID.
     */
    public void setTid(String terminalId)
	{
    	m_vxn.setTid(terminalId);
    }

    /**
     * Returns the SD service ID.
     */
    public String getSvcID()
	{
        return m_vxn.getSvcID();
    }

    /**
     * Sets the Service ID.
     */
    public void setSvcID(String serviceId)
	{
    	m_vxn.setSvcID(serviceId);
    }

    /**
     * Returns the Application.
     */
    public String getApplication()
	{
        return m_vxn.getApplication();
    }

    /**
     * Sets the Application.
     */
    public void setApplication(String application)
	{
    	m_vxn.setApplication(application);
    }

    /**
     * The URL list returned by the merchant registration.
     */
    private List m_urlList = null;
    public List getUrlList()
	{
        return m_urlList;
    }

	/**
	 * Maximum number of registration attempts on a 'Retry' status.
	 */
	private int m_maxRegAttempts = 3;
	/**
	 * A value of zero or less makes registerMerchant send no request at all.
	 */
	public void setMaxRegisterAttempts(int newMaxRegAttempts)
	{
		m_maxRegAttempts = newMaxRegAttempts;
	}
	public int getMaxRegisterAttempts()
	{
		return m_maxRegAttempts;
	}

	/**
	 * Pause before re-sending after a Retry status; the default is 30 seconds.
	 */
	private int m_regAttemptsWaitMsec = 30*1000;
	public void setRegisterAttemptsWaitMilliseconds(int regWaitMsec)
	{
		m_regAttemptsWaitMsec = regWaitMsec;
	}
	public int getRegisterAttemptsWaitMilliseconds()
	{
		return m_regAttemptsWaitMsec;
	}

	/**
	 * Created in init and holds every id; the getters and setters here read and write it directly.
	 */
	private VXN m_vxn = null;
	private static Logger m_log = Logger.getLogger("net.briralia.vxn3");
}
