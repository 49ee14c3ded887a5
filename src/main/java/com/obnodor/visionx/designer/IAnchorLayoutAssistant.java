package com.obnodor.visionx.designer;

import jvx.rad.ui.IComponent;
import jvx.rad.ui.IContainer;
import jvx.rad.ui.IRectangle;

/**
 * The <code>IAnchorLayoutAssistant</code> interface describes methods a helper must support in order to allow a drag and drop operation between a container and a component.
 */
public interface IAnchorLayoutAssistant extends ICalculatedLayoutAssistant
{
	/**
	 * Get the dragger rectangles for a certain target component.
	 * @param pTargetContainer the target container
	 * @param pTargetComponent the target component
	 * @param pConstraints the constraints of the target component
	 * @param pIndex the index of the target component
	 * @return an array containing the draggers for the given component
	 */
	public IRectangle[][] getAnchorDragger(IContainer pTargetContainer, IComponent pTargetComponent, Object pConstraints, int pIndex);

	/**
	 * Returns for each anchor dragger whether it is in its default state.
	 * @param pTargetContainer the target container
	 * @param pTargetComponent the target component
	 * @return the default flags of the draggers
	 */
	public boolean[] isAnchorDraggerDefault(IContainer pTargetContainer, IComponent pTargetComponent);
	
	/**
	 * Allows modifying the anchors via dragging only
	 * @param pTargetContainer the target container
	 * @param pTargetComponent the target component
	 * @param pIndex the index of the dragged anchor
	 * @param pX the horizontal position
	 * @param pY the vertical position
	 * @param pResetSize whether the size should be reset
	 */
	public void dragAnchor(IContainer pTargetContainer, IComponent pTargetComponent, int pIndex, int pX, int pY, boolean pResetSize);
	
	/**
	 * Sets the anchor at pIndex of the target component back to its default state, the same state
	 * isAnchorDraggerDefault reports.
	 */
	public void resetAnchor(IContainer pTargetContainer, IComponent pTargetComponent, int pIndex);
	
	
	/**
	 * Drops the anchors gathered for snapping during the current drag.
	 */
	public void clearSnapAnchors();
}
