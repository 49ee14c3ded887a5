package com.obnodor.rad.server.http.rest.bean.response.api;

/**
 * The <code>DeviceStatusResponse</code> is informing flex about device relevant data.
 */
public class DeviceStatusResponse extends NamedResponse
{
	/** the name of this object. */
	public static final String NAME = "deviceStatus";
	
	/**
	 * Initializes a new instance of <code>DeviceStatusResponse</code>.
	 */
	public DeviceStatusResponse()
	{
		// Fixed bean name "deviceStatus".
		setName(NAME);
	}
	
	/**
	 * Sets the current layout mode which could be either {@link DeviceScreen#LAYOUT_MODE_COMMON common} or 
	 * {@link DeviceScreen#LAYOUT_MODE_SMALL small}.
	 * 
	 * @param pMode the current layout <code>mode</code> 
	 * 			    (if mode is <code>small</code> then there is only one column in the {@link PanelLayout})
	 * @see DeviceScreen#LAYOUT_MODE_COMMON
	 * @see DeviceScreen#LAYOUT_MODE_SMALL
	 */
	public void setLayoutMode(String pMode)
	{
		// The string is stored unchecked. Only DeviceScreen's common and small layout modes are
		// expected, and small means a single column in the panel layout.
		put("layoutMode", pMode);
	}
	
	/**
	 * Gets the current layout mode which could be either {@link DeviceScreen#LAYOUT_MODE_COMMON common} or 
	 * {@link DeviceScreen#LAYOUT_MODE_SMALL small}.
	 * 
	 * @return mode the current layout mode 
	 * 			    (if mode is <code>small</code> then there is only one column in the {@link PanelLayout})
	 * @see DeviceScreen#LAYOUT_MODE_COMMON
	 * @see DeviceScreen#LAYOUT_MODE_SMALL
	 */
	public String getLayoutMode()
	{
		return getString("layoutMode");
	}
}
