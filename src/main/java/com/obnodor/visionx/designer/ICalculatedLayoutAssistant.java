package com.obnodor.visionx.designer;

import jvx.rad.ui.IRectangle;

/**
 * Layout assistant whose drop area can be supplied from outside after it has been calculated.
 */
public interface ICalculatedLayoutAssistant extends ILayoutAssistant
{
	/**
	 * Tells the assistant again where the drop area is.
	 * @param pDropArea the drop-area-rectangle
	 */
	public void setCalculatedComponentBounds(IRectangle pDropArea);
}
