package com.obnodor.rad.server.http.rest.bean.response.api;

/**
 * A <code>CloseContentResponse</code> will be send to the client, which causes the client to close the content with the component id.
 */
public class CloseContentResponse extends NamedResponse
{
	/** the bean name of this object. */
	public static final String NAME = "closeContent";
	
	/**
	 * Initializes a new instance of <code>CloseContentResponse</code>.
	 */
	public CloseContentResponse()
	{
		// Public default uses the bean name "closeContent".
		setName(NAME);
	}

	/**
	 * Creates a close content response with the given bean name.
	 * 
	 * @param pName the bean name
	 */
	protected CloseContentResponse(String pName)
	{
		// Lets subclasses keep the componentId handling while sending their own bean name.
		setName(pName);
	}

	/**
	 * Sets the component id of the content which will be closed.
	 * 
	 * @param pId the component id of the content
	 */
	public void setComponentId(String pId)
	{
		// Identifies which content the client closes.
		put("componentId", pId);
	}
	
	/**
	 * Gets the component id of the content which will be closed.
	 * 
	 * @return the component id of the content
	 */
	public String getComponentId()
	{
		return getString("componentId");
	}
}
