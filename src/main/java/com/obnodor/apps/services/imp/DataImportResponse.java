/*
 * Carries the result of a data import as a numeric status and a list of message lines that JAXB
 * writes as repeated message elements. The list is never null: it starts empty and setMessages
 * replaces null by an empty list, so addMessage can always append.
 */
package com.obnodor.apps.services.imp;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The {@link DataImportResponse} is the answer of the screen data import web service: a status
 * (<code>0</code> for success, otherwise an error) and the messages of the import.
 */
@XmlType(name = "dataImportResponse")
public class DataImportResponse
{
	/** the status, <code>0</code> for success. */
	private int status = 0;
	
	/** the messages. */
	private List<String> messages = new ArrayList<String>();
	
	/**
	 * Creates a new {@link DataImportResponse} with success status.
	 */
	public DataImportResponse()
	{
	}
	
	/**
	 * Gets the status.
	 * 
	 * @return <code>0</code> for success, otherwise an error
	 */
	public int getStatus()
	{
		return status;
	}
	
	/**
	 * Sets the status.
	 * 
	 * @param pStatus <code>0</code> for success, otherwise an error
	 */
	@XmlElement(required = true)
	public void setStatus(int pStatus)
	{
		status = pStatus;
	}
	
	/**
	 * Gets the messages.
	 * 
	 * @return the messages
	 */
	public List<String> getMessages()
	{
		// Returns the live list, not a copy, so changes made through it show in the response.
		return messages;
	}
	
	/**
	 * Sets the messages.
	 * 
	 * @param pMessages the messages
	 */
	@XmlElement(name = "message")
	public void setMessages(List<String> pMessages)
	{
		// A given list is kept itself, so later addMessage calls also change the caller's list.
		messages = pMessages == null ? new ArrayList<String>() : pMessages;
	}
	
	/**
	 * Adds a message.
	 * 
	 * @param pMessage the message
	 */
	public void addMessage(String pMessage)
	{
		messages.add(pMessage);
	}
	
	/**
	 * Gets whether the status is success.
	 * 
	 * @return <code>true</code> if the status is <code>0</code>
	 */
	public boolean isValid()
	{
		// Any nonzero status, negative ones included, counts as failure.
		return status == 0;
	}
	
}	// DataImportResponse
