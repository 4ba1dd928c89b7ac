/*
 * Pairs a URL with its ping time and orders instances by ascending ping time, so sorting a list of
 * them puts the fastest URL first.
 */
package net.briralia.vxn3;

/**
 * A data structure to put the URL and its ping time into.
 */
public class PingedUrl implements Comparable
{
    /** Allocates a new PingedUrl with the given url and pingTime */
    public PingedUrl(String url, long pingTime)
    {
        m_url = url;
        m_pingTime = pingTime;
    }


    /** Gets the URL */
    public String getUrl()
    {
        return m_url;
    }


    /** Gets the ping time, in milliseconds */
    public long getPingTime()
    {
        return m_pingTime;
    }


    /*
     * Compares this ping time with the ping time of the
     * passed in object.
     *
     * @param other the PingedUrl to compare to.
     */
    public int compareTo(Object other)
    {
        long otherPingTime = ((PingedUrl)other).getPingTime();
        // Comparing rather than subtracting means a large difference between two longs cannot
        // overflow an int result; for example, 120 against 300 gives -1. An argument that is not a
        // PingedUrl throws ClassCastException.
        return (m_pingTime < otherPingTime) ? -1 : ((m_pingTime == otherPingTime) ? 0 : 1);
    }


    /** the url */
    private String m_url;
    
    /** the ping time in milliseconds */
    private long m_pingTime;
}
