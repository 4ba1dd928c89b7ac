/*
 * Pings a set of service IDs and records the transaction time each one reports. Callers add IDs,
 * and createXmlRequest writes one ServiceID element per map key. parseXmlResponse then empties the
 * map and refills it from the ServiceID/TransactionTimeMs pairs in the response. One HashMap holds
 * both the IDs to send and, after parsing, their costs.
 */
package net.briralia.vxn3;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A <tt>Ping</tt> request retrieves, for each service ID added, the
 * number of milliseconds the service reports a transaction takes
 * (the <tt>TransactionTimeMs</tt> element of the response).
 *
 * @see VXN
 */
public class Ping extends RequestSupport
{
    /**
     * Allocates a new <tt>Ping</tt> object.
     * 
     * @param did 
     *     the DID associated with this request.
     *
     * @param mid
     *     the MID associated with this request.
     *
     * @param tid
     *     the TID associated with this request.
     *
     * @param application
     *     the application associated with this request.
     *
     * @param clientRef
     *     the client reference sent in the ClientRef element.
     *
     * @param ifce
     *     the interface that this request will communicate results with.
     *     This is also the interface used to obtain information about
     *     the service ID, etc.
     */
    Ping(String did, String mid, String tid, String application,
         String clientRef, VXNIfce ifce)
    {
        super(did, mid, tid, application, clientRef, ifce);
    }


    /**
     * Adds a service ID to the list of service IDs pinged.
     * If the specified service ID already exists, its cost
     * is reset to <tt>null</tt>.
     */
    public void addSvcID(String svcID)
    {
        // HashMap accepts null values, so the ID is present but has no cost; re-adding an ID that
        // was already parsed discards its cost.
        m_svcIDs.put(svcID, null);
    }


    /**
     * Removes the svcID from the list of svcIDs to be pinged.
     * If svcID isn't in the list, nothing is done.
     */
    public void removeSvcID(String svcID)
    {
        m_svcIDs.remove(svcID);
    }


    /**
     * Gets the service cost in milliseconds from the list of service
     * costs returned from the ping.
     *
     * @param svcID the service ID to get the cost for.
     *
     * @return <tt>null</tt> if the service ID is not found or has no
     *     cost; otherwise an <tt>Integer</tt> in milliseconds.
     */
    public Integer getSvcCost(String svcID)
    {
        // Null covers both an unknown ID and an ID that was added but not yet answered, so this
        // result cannot tell the two apart.
        return (Integer)m_svcIDs.get(svcID);
    }


    /**
     * Gets a collection (unmodifiable) of service IDs and costs.  The
     * elements in the collection are key/value pairs of Map.Entry.
     * The key is a <tt>String</tt> of the service ID, and the value
     * is an <tt>Integer</tt> of the number of milliseconds it took
     * to ping that service.
     */
    public Collection getSvcCostCollection()
    {
        // The wrapper blocks changes made through the returned collection, but it is a view over
        // the live map, so later adds, removes and parses show through it.
        return Collections.unmodifiableCollection(m_svcIDs.entrySet());
    }


    /**
     * Gets the number of service IDs in this object.
     */
    public int numberOfSvcIDs()
    {
        return m_svcIDs.size();
    }


    public String createXmlRequest()
    {
        StringBuffer bfr = new StringBuffer();
        createXmlRequestHeader(bfr);

        bfr.append("    <Ping>\n");

        // HashMap iteration order is unspecified, so the ServiceID elements need not follow the
        // order of the addSvcID calls.
        for (Iterator i = getSvcCostCollection().iterator(); i.hasNext();)
        {
            bfr.append("        <ServiceID>");
            bfr.append(((Map.Entry)i.next()).getKey());
            bfr.append("</ServiceID>\n");
        }

        bfr.append("    </Ping>\n");

        createXmlRequestFooter(bfr);

        return bfr.toString();
    }


    public void parseXmlResponse(String xmlResponse)
        throws VXNException
    {
        // Clearing first means the map afterward holds only IDs the response reports a time for;
        // unanswered IDs disappear instead of keeping a null cost.
        m_svcIDs.clear();
        doXmlParsing(xmlResponse, new XmlHandler());
    }


    // stuff for XML parsing...


    /**
     * The XmlParser callback handler.
     */
    class XmlHandler extends RequestSupport.XmlHandler
    {
        public StringBuffer elementNameCheck(String elementName)
        {
            StringBuffer elementTextBfr;

            // ServiceID and TransactionTimeMs text collect into the two handler fields; any other
            // element returns null, so its text is not collected.
            if (elementName.equals("ServiceID"))
                elementTextBfr = m_currentSvcID;
            else if (elementName.equals("TransactionTimeMs"))
                elementTextBfr = m_currentSvcCost;
            else
                elementTextBfr = null;

            return elementTextBfr;
        }


        public void elementFinished(String elementName,
                                    StringBuffer elementText)
        {
            // Pairing the two buffers relies on each ServiceID coming before its
            // TransactionTimeMs; for example, ServiceID "S1" followed by TransactionTimeMs "45"
            // stores S1 -> 45. Non-numeric cost text makes Integer.valueOf throw
            // NumberFormatException.
            if (elementName.equals("TransactionTimeMs"))
                m_svcIDs.put(m_currentSvcID.toString(),
                             Integer.valueOf(m_currentSvcCost.toString()));
        }

        private StringBuffer m_currentSvcCost = new StringBuffer();
        private StringBuffer m_currentSvcID = new StringBuffer();
    }


    // member variables


    /** Map of [svcID] to [Integer] cost */
    private HashMap m_svcIDs = new HashMap(10);
}
