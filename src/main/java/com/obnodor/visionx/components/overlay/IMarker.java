package com.obnodor.visionx.components.overlay;

import jvx.rad.util.IRunnable;

/**
 * Interface that represents a general marker type.
 */
public interface IMarker
{

	/**
	 * Gets the x position.
	 * 
	 * @return the x position
	 */
	int getX();
	
	/**
	 * Gets the y position.
	 * 
	 * @return the y position
	 */
	int getY();
	
	/**
	 * Gets the desired width.
	 * 
	 * @return the desired width
	 */
	int getWidth();
	
	/**
	 * Gets the desired height.
	 * 
	 * @return the desired height
	 */
	int getHeight();
	
	/**
	 * Gets the offset in x-direction.
	 * 
	 * @return the offset in x-direction
	 */
	int getOffsetX();
	
	/**
	 * Gets the offset in y-direction.
	 * 
	 * @return the offset in y-direction
	 */
	int getOffsetY();
	
	/**
	 * Gets the click handler.
	 * 
	 * @return the click handler
	 */
	IRunnable getClickHandler();
	
}
