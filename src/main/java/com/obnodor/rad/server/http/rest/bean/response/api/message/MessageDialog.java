/*
 * Describes a message dialog as keyed values. These are the title and message, the window flags,
 * icon and button types, and an optional input field given by label, data provider and column
 * name. For each of the OK, not OK and cancel buttons there is also a component id and a text. All
 * setters are independent, so the caller decides which buttons and fields to fill.
 */
package com.obnodor.rad.server.http.rest.bean.response.api.message;

import com.obnodor.rad.server.http.rest.bean.response.api.ViewResponse;

/**
 * A <code>MessageDialog</code> shows a message of the application with its buttons and an
 * optional input field.
 */
public class MessageDialog extends ViewResponse
{
	/** the bean name of this object. */
	public static final String NAME = "message.dialog";
	
	/**
	 * Initializes a new instance of <code>MessageDialog</code>.
	 */
	public MessageDialog()
	{
		setName(NAME);
	}
	
	/**
	 * Sets the title.
	 * 
	 * @param pTitle the title
	 */
	public void setTitle(String pTitle)
	{
		put("title", pTitle);
	}
	
	/**
	 * Sets the message.
	 * 
	 * @param pMessage the message
	 */
	public void setMessage(String pMessage)
	{
		put("message", pMessage);
	}
	
	/**
	 * Sets the whether the dialog is closable.
	 * 
	 * @param pClosable the whether the dialog is closable
	 */
	public void setClosable(boolean pClosable)
	{
		put("closable", pClosable);
	}
	
	/**
	 * Sets the whether the dialog is resizable.
	 * 
	 * @param pResizable the whether the dialog is resizable
	 */
	public void setResizable(boolean pResizable)
	{
		put("resizable", pResizable);
	}
	
	/**
	 * Sets the icon type.
	 * 
	 * @param pIconType the icon type
	 */
	public void setIconType(int pIconType)
	{
		// The icon type is a plain int passed on unchanged; this class defines no allowed values.
		put("iconType", pIconType);
	}
	
	/**
	 * Sets the button type.
	 * 
	 * @param pButtonType the button type
	 */
	public void setButtonType(int pButtonType)
	{
		// Like the icon type, the button type is a plain int, and nothing here relates it to which
		// button ids and texts are set.
		put("buttonType", pButtonType);
	}
	
	/**
	 * Sets the label of the input field.
	 * 
	 * @param pInputLabel the label of the input field
	 */
	public void setInputLabel(String pInputLabel)
	{
		// The input field is described by three keys, inputLabel, dataProvider and columnName,
		// which are set separately and not checked against each other.
		put("inputLabel", pInputLabel);
	}
	
	/**
	 * Sets the data provider of the input field.
	 * 
	 * @param pDataProvider the data provider of the input field
	 */
	public void setDataProvider(String pDataProvider)
	{
		// The data provider is stored as a name string, not as an object.
		put("dataProvider", pDataProvider);
	}
	
	/**
	 * Sets the column name of the input field.
	 * 
	 * @param pColumnName the column name of the input field
	 */
	public void setColumnName(String pColumnName)
	{
		put("columnName", pColumnName);
	}
	
	/**
	 * Sets the component id of the OK button.
	 * 
	 * @param pOkComponentId the component id of the OK button
	 */
	public void setOkComponentId(String pOkComponentId)
	{
		// Each button has a pair of keys, a component id and a text, set separately, so one can be
		// set without the other.
		put("okComponentId", pOkComponentId);
	}
	
	/**
	 * Sets the text of the OK button.
	 * 
	 * @param pOkText the text of the OK button
	 */
	public void setOkText(String pOkText)
	{
		put("okText", pOkText);
	}
	
	/**
	 * Sets the component id of the not OK button.
	 * 
	 * @param pNotOkComponentId the component id of the not OK button
	 */
	public void setNotOkComponentId(String pNotOkComponentId)
	{
		// Same id and text pairing as the OK button.
		put("notOkComponentId", pNotOkComponentId);
	}
	
	/**
	 * Sets the text of the not OK button.
	 * 
	 * @param pNotOkText the text of the not OK button
	 */
	public void setNotOkText(String pNotOkText)
	{
		put("notOkText", pNotOkText);
	}
	
	/**
	 * Sets the component id of the cancel button.
	 * 
	 * @param pCancelComponentId the component id of the cancel button
	 */
	public void setCancelComponentId(String pCancelComponentId)
	{
		// Same id and text pairing for the cancel button.
		put("cancelComponentId", pCancelComponentId);
	}
	
	/**
	 * Sets the text of the cancel button.
	 * 
	 * @param pCancelText the text of the cancel button
	 */
	public void setCancelText(String pCancelText)
	{
		put("cancelText", pCancelText);
	}

}	// MessageDialog
