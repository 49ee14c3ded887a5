package com.obnodor.rad.server.http.rest.bean.application.ui;

import com.obnodor.rad.server.http.rest.MobileLauncher;
import com.obnodor.rad.server.http.rest.Util;
import com.obnodor.util.ArrayUtil;
import com.obnodor.util.type.ExceptionUtil;

import java.io.Serializable;
import java.util.List;

/**
 * The <code>ErrorRecord</code> contains the dumped exception.
 * 
 */
public class ErrorRecord implements Serializable
{
    
    /** Exception message. */
    private String message;
    /** Exception stack. */
    private String exception;
    
    /**
     * Creates an empty <code>ErrorRecord</code> instance for deserialization.
     */
    public ErrorRecord()
    {
    }
    
    /**
     * Creates an <code>ErrorRecord</code> instance.
     * 
     * @param pMessage
     *            the message
     * @param pException
     *            the exception
     */
    public ErrorRecord(String pMessage, Throwable pException)
    {
        // Only the dumped text is kept, not the Throwable, so the record stays a pair of strings.
        this(pMessage, ExceptionUtil.dump(pException, false));
    }
    
    /**
     * Creates an <code>ErrorRecord</code> instance.
     * 
     * @param pMessage
     *            the message
     * @param pException
     *            the exception text
     */
    public ErrorRecord(String pMessage, String pException)
    {
        message = pMessage;
        exception = pException;
    }

    /**
     * Sets the message.
     * 
     * @param pMessage
     *            the message
     */
    public void setMessage(String pMessage)
    {
        message = pMessage;
    }
    
    /**
     * Gets the message.
     * 
     * @return the message
     */
    public String getMessage()
    {
        return message;
    }

    /**
     * Sets the dumped exception stack trace.
     * 
     * @param pException
     *            the dumped stack trace
     */
    public void setException(String pException)
    {
        exception = pException;
    }

    /**
     * Gets the exception stack trace.
     * 
     * @return the exception stack trace
     */
    public String getException()
    {
        return exception;
    }
    
    /**
     * Dumps all chained <code>Throwable</code> causes with messages into a list of
     * <code>ErrorRecord</code> records. The first record is for the last chained <code>Throwable</code>
     * and the last record is for the top-level <code>Throwable</code>. Every record with message of
     * the <code>Throwable</code> gets translated.
     * 
     * @param pLauncher
     *            the RAD mobile launcher
     * @param pException
     *            the exception to dump
     * @return the dumped exceptions
     * @see Util#translate(MobileLauncher, String)
     * @see ErrorRecord
     */
    public static List<ErrorRecord> asList(MobileLauncher pLauncher, Throwable pException)
    {
        // A null pException leaves the loop unrun and yields an empty list.
        List<ErrorRecord> liExc = new ArrayUtil<ErrorRecord>();
        
        Throwable th = pException;
        
        while (th != null)
        {
            // Inserting at index 0 reverses the cause chain so the root cause comes first: A
            // caused by B caused by C gives [C, B, A]. Each level's message is translated
            // separately.
            liExc.add(0, new ErrorRecord(Util.translate(pLauncher, th.getMessage()), th));
                      
            th = th.getCause();
        }

        return liExc;
    }

}   // ErrorRecord
