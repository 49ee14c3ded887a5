package com.obnodor.rad.server.http.rest.bean.response.api;

/**
 * A <code>CloseFrameResponse</code> will be send to the client, which causes the client to close the frame with the component id.
 */
public class CloseFrameResponse extends NamedResponse
{
	/** the bean name of this object. */
	public static final String NAME = "closeFrame";
	
	/**
	 * Initializes a new instance of <code>CloseFrameResponse</code>.
	 */
	public CloseFrameResponse()
	{
		// Public default uses the bean name "closeFrame".
		setName(NAME);
	}

	/**
	 * Creates a close frame response with the given bean name.
	 * 
	 * @param pName the bean name
	 */
	protected CloseFrameResponse(String pName)
	{
		// Used by CloseScreenResponse to send "closeScreen" with the same componentId entry.
		setName(pName);
	}

	/**
	 * Sets the component id of the frame which will be closed.
	 * 
	 * @param pId the component id of the frame
	 */
	public void setComponentId(String pId)
	{
		// Identifies which frame the client closes.
		put("componentId", pId);
	}
	
	/**
	 * Gets the component id of the frame which will be closed.
	 * 
	 * @return the component id of the frame
	 */
	public String getComponentId()
	{
		return getString("componentId");
	}
}
