package com.obnodor.visionx.designer;

import jvx.rad.ui.IComponent;
import jvx.rad.ui.IContainer;
import jvx.rad.ui.IRectangle;

/**
 * The <code>ILayoutAssistant</code> interface describes methods a helper must support in order to allow a drag and drop operation between a container and a component.
 */
public interface ILayoutAssistant
{
	/**
	 * Initializes the assistant for a starting drag and drop operation.
	 * @param pContainer the container
	 * @param pDraggingComponent the dragging component
	 * @param pX the horizontal start-position of the drag and drop operation
	 * @param pY the vertical start-position of the drag and drop operation
	 * @param pRootDragX horizontal position inside dragged component
	 * @param pRootDragY vertical position inside dragged component
	 * @param pConstraints the constraints to use
	 * @param pIndex the index to use
	 * @param pComponentPicked flag indicating if we picked a complete component or a group
	 */
	public void initialize(IContainer pContainer, IComponent pDraggingComponent, int pX, int pY, int pRootDragX, int pRootDragY, Object pConstraints, int pIndex, boolean pComponentPicked);
	
	/**
	 * Uninitializes the assistant after finishing the drag and drop operation.
	 */
	public void uninitialize();
	
	/**
	 * Restores the given container.
	 * @param pContainer the target container
	 */
	public void restore(IContainer pContainer);

	/**
	 * Gets the calculated index where the current ghost-component should be set to nearby the mouse-drag-position.
	 * @return the index
	 */
	public int getComponentIndex();
	
	/**
	 * Gets the calculated constraints for the ghost-component that are good and up-to-date and nearby the mouse-drag-position.
	 * @return the component-constraints
	 */
	public Object getConstraints();
	
	/**
	 * Get the drop area for a certain constraints. This is the area where the ghost-component will be shown.
	 * @return the area where the ghost-component should be shown
	 */
	public IRectangle getDropArea();
		
	/**
	 * Get the current constraints in a text implementation.
	 * @return a text representing the current constraint
	 */
	public String getConstraintsText();
	
	/**
	 * Get the anchors.
	 * @return the anchor rectangles
	 */
	public IRectangle[][] getAnchors();
	
	/**
	 * Get the allowed dragger for a certain target drop component.
	 * @param pTargetContainer the target container
	 * @param pTargetComponent the target component
	 * @param pConstraints the constraints of the target component
	 * @param pIndex the index of the target component
	 * @return an array containing the draggers for the given component
	 */
	public int[] getAllowedDragger(IContainer pTargetContainer, IComponent pTargetComponent, Object pConstraints, int pIndex);
	
	/**
	 * Resets the size of the target component.
	 * @param pTargetContainer the target container
	 * @param pTargetComponent the target component
	 * @param pIndex the index of the target component
	 */
	public void resetSize(IContainer pTargetContainer, IComponent pTargetComponent, int pIndex);
}
