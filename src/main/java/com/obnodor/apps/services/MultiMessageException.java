/*
 * Exception that carries a list of message strings in addition to its own detail message. The list
 * is created on first use by either method, so getMessages never returns null and hands out the
 * same live list that addMessage appends to.
 */
package com.obnodor.apps.services;

import com.obnodor.util.ArrayUtil;

import java.util.List;

/**
 * Exception which can hold multiple messages.
 */
public class MultiMessageException extends Exception
{

    //****************************************************************************************************
    //Members
    //****************************************************************************************************

    /** the set messages. */
    private List<String> liMessages = null;
    
    //****************************************************************************************************
    //Public methods
    //****************************************************************************************************
    
    /**
     * Adds the given message to the list of messages. 
     * 
     * @param pMessage the message to add
     */
    public void addMessage(String pMessage)
    {
        if (liMessages == null)
        {
            // Created here or in getMessages, whichever runs first; messages are appended in call
            // order and duplicates are kept.
            liMessages = new ArrayUtil<String>();
        }
        
        liMessages.add(pMessage);
    } //addMessage
    
    /**
     * Gets a list of all added messages.
     * 
     * @return the messages
     */
    public List<String> getMessages() 
    {
        if (liMessages == null)
        {
            liMessages = new ArrayUtil<String>();
        }
        
        return liMessages;
    } //getMessages
    
} //MultiMessageException
