package com.obnodor.visionx;

/**
 * The <code>IStatusBar</code> interface defines all methods that should be
 * implemented for the status bars for VisionX.
 */
public interface IStatusBar
{	
	/** 
	 * Sets the status for VisionX.
	 * 
	 * @param pStatus status of VisionX 
	 * @see #getStatus()
	 */
	public void setStatus(String pStatus);

	/** 
	 * Gets the status for VisionX.
	 * 
	 * @return the status 
	 * @see #setStatus(String)
	 */
	public String getStatus();
	
	/** 
	 * Sets the status details for VisionX.
	 * 
	 * @param pStatusDetails status details of VisionX 
	 * @see #getStatusDetails()
	 */
	public void setStatusDetails(String pStatusDetails);

	/** 
	 * Gets the status details for VisionX.
	 * 
	 * @return the status details 
	 * @see #setStatusDetails(String)
	 */
	public String getStatusDetails();
}	// IStatusBar
