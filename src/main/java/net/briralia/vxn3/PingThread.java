/*
 * Times a ping round trip to one URL on its own thread and reports back through a shared Notifier.
 * run builds a Ping for the VXN's service ID and sends it twice, timing only the second send. It
 * then adds the cost the service reports to the elapsed time. On success or failure it adds itself
 * to the notifier's thread list under the notifier's lock and calls notify, so a waiting caller
 * can read each finished thread's getWorkTime and the last exception.
 */
package net.briralia.vxn3;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A threaded ping, so a url can be sent a ping and the number
 * of milliseconds can be returned as the ping's worktime.
 */
class PingThread extends Thread
{
    /**
     * The place where all of the threads notify that
     * they are finished (or errored) and where the
     * calling thread can see the results.
     */
    public static class Notifier
    {
        /** threads that have finished (or exited with an exception) */
        public List m_threadList = new ArrayList(5);

        /** all threads have finished, so don't add anything to the list */
        boolean m_allFinished = false;

        /**
         * the last exception that occurred in one of the threads.
         */
        public Throwable m_lastException = null;
    }

    /**
     * Gets the URL this ping is sent to.
     */
    String getUrl()
    {
        return m_url;
    }


    /**
     * Gets the worktime for this ping: the measured round trip time plus
     * the service cost reported for the service ID of the vxn passed into
     * the constructor.  If the ping failed or returned no cost, 0 is returned.
     */
    long getWorkTime()
    {
        // Zero means the ping threw or the response carried no cost for the service ID; the value
        // is also zero before run finishes.
        return m_worktime;
    }


    /**
     * Allocates a new <tt>PingThread</tt> object.  The thread is not
     * started here.  When run, it calls <tt>notify()</tt> on the notifier
     * once the ping is finished.
     *
     * @param url
     *     the URL to send the ping request to.
     *
     * @param notifier 
     *     the notifier to call <tt>notify()</tt> on after completion of
     *     the ping request.
     *
     * @param vxn
     *     the vxn object that provides the request details.
     *
     * @see VXN 
     */
    public PingThread(String url, Notifier notifier, VXNIfce vxn)
    {
        m_url = url;
        m_notifier = notifier;
        m_vxn = vxn;
    }


    /**
     * Executes the ping and <tt>notify()</tt>s the caller of the
     * result when finished.
     */
    public void run()
    {
        try
        {
            if (m_log.isLoggable(Level.FINE))
                m_log.fine("PingThread.run().");

            RequestSender sender = new RequestSender(m_vxn);
            Ping ping = new Ping(m_vxn.getDid(), m_vxn.getMid(), m_vxn.getTid(),
                              m_vxn.getApplication(), "ping", m_vxn);
			// Only the VXN's own service ID is pinged, and that same ID is looked up again after
			// parsing.
			ping.addSvcID(m_vxn.getSvcID());
			ping.setUrl(m_url);

            String xmlRequest = ping.createXmlRequest();

            // the first request is not timed; only the second one is measured.

            String xmlResponse = sender.sendRequest(xmlRequest, m_url);

            // Timing starts after the first, untimed send, so the measured span covers only the
            // second send.
            m_worktime = System.currentTimeMillis();

            xmlResponse = sender.sendRequest(xmlRequest, m_url);

            // Example: a start of 1000 ms and an end of 1080 ms give 80 ms; with a reported cost
            // of 45, the work time becomes 125.
            m_worktime = System.currentTimeMillis() - m_worktime;

            // no exception occurred sending the ping, so get results back and
            // use the value returned as the service cost.
            ping.parseXmlResponse(xmlResponse);
            // The ID is read from the VXN again rather than reused; a missing cost turns the
            // result into 0, the same value a failure gives.
            Integer svcCost = ping.getSvcCost(m_vxn.getSvcID());
            if (svcCost == null)
            {
                if (m_log.isLoggable(Level.FINE))
                    m_log.fine("PingThread.run(): Ping to ["
                                   + m_url 
                                   + "] did not return svc. cost for the"
                                   + " service ID ["
                                   + m_vxn.getSvcID()
                                   + "]");

                // no cost info for the service ID, so the worktime is reset to 0
                m_worktime = 0;
            }
            else
            {
                // add in the number of milliseconds the service thought
                // the transaction should take
                m_worktime += svcCost.intValue();

                if (m_log.isLoggable(Level.FINE))
                    m_log.fine("PingThread.run(): pinged: time: "
                               + m_worktime
                               + ", url: ["
                               + m_url
                               + "]");
            }


            // interrupted() also clears the thread's interrupt flag; an interrupted thread exits
            // without adding itself to the list or calling notify.
            if (interrupted())
                return;

            // Holding the notifier's lock is required for notify, and it keeps list additions from
            // concurrent threads apart.
            synchronized (m_notifier)
            {
                // Once the waiting side sets m_allFinished, late successes are dropped instead of
                // appended.
                if (m_notifier.m_allFinished == false)
                {
                    m_notifier.m_threadList.add(this);
                    m_notifier.notify();
                }
            }

            if (m_log.isLoggable(Level.FINE))
                m_log.fine("PingThread.run(): exiting");
        }
        catch (Throwable t)
        {
            // Any failure, including unchecked errors, leaves a work time of 0.
            m_worktime = 0;

            synchronized (m_notifier)
            {
                // Only the most recent exception is kept; an exception from an earlier thread is
                // overwritten.
                m_notifier.m_lastException = t;
                m_notifier.m_threadList.add(this);
                m_notifier.notify();
            }

            // print the exception and its causes in detail.
            if (m_log.isLoggable(Level.FINE))
            {
                m_log.fine("PingThread.run(): exception: " + t);
                // Walks the cause chain and logs each stack trace, so nested exceptions from
                // sending the request show up at FINE level.
                while (t != null)
                {
                    StackTraceElement[] steArray = t.getStackTrace();
                    for (int i=0; i < steArray.length; ++i)
                        m_log.fine(" --- " + steArray[i].toString());
                    t = t.getCause();
                    if (t != null)
                        m_log.fine(" *** caused by: " + t);
                }
            }
        }
    }

    /** 
     * The url the ping is sent to.
     */
    private String m_url = null;

    /**
     * Where this thread should notify that a ping is finished.
     */
    private Notifier m_notifier = null;

    /**
     * The vxn object containing the details of the transaction.
     */
    private VXNIfce m_vxn = null;


    /** The worktime of the last ping, in milliseconds. */ 
    private long m_worktime = 0;

    private static Logger m_log = Logger.getLogger("net.briralia.vxn3");
}
