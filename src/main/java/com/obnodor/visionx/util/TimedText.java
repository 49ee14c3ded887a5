package com.obnodor.visionx.util;

/**
 * Represents strings with timestamp.
 */
class TimedText 
{
    /** The creation time in milliseconds. */
    long timestamp = System.currentTimeMillis();
    
    /** The string representation. */
    String text;
    
    /**
     * Creates new instance of <code>TimedText</code>.
     * 
     * @param pText the text
     */
    public TimedText(String pText)
    {
        text = pText;
    }
}
