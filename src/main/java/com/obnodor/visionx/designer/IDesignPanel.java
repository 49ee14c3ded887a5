package com.obnodor.visionx.designer;

import com.obnodor.visionx.ProductFeature;

import java.util.List;

import jvx.rad.ui.IComponent;
import jvx.rad.ui.IContainer;
import jvx.rad.ui.IRectangle;

/**
 * Container that provides methods for moving and resizing panels.
 * 
 * @see UIDesignPanel
 */
public interface IDesignPanel
{
	/**
	 * Returns whether this container is in DesignMode or in preview mode.
	 * @return <code>true</code> if in DesignMode, <code>false</code> if in preview mode
	 */
	public boolean isDesignMode();

	/**
	 * Sets the design mode.
	 * @param pDesignMode <code>false</code> if you want to 
	 * switch to preview mode, <code>true</code> if you want to switch to design mode
	 */
	public void setDesignMode(boolean pDesignMode);

	/**
	 * Returns the UIDesignPanel that enables this DesignPanel to move and resize components in design mode.
	 * @return the UIDesignPanel
	 */
	public UIDesignPanel getUIDesignPanel();

	/**
	 * Sets the UIDesignPanel that enables this DesignPanel to move and resize components in design mode.
	 * @param pUIDesignPanel the UIDesignPanel to set for this DesignPanel
	 */
	public void setUIDesignPanel(UIDesignPanel pUIDesignPanel);
	
	/**
	 * Determines if the grid is enabled or not.
	 *
	 * @return the gridEnabled
	 */
	public boolean isGridEnabled();

	/**
	 * Sets if the grid is enabled or not.
	 *
	 * @param pGridEnabled the gridEnabled to set
	 */
	public void setGridEnabled(boolean pGridEnabled);

	/**
	 * The snapToGrid property specifies whether or not the positions and sizes of components should change to a compatible grid size
	 * (if using the grid is enabled) during a drag.
	 * @param pSnapDuringDrag the snapToGrid to use
	 */
	public void setSnapDuringDrag(boolean pSnapDuringDrag);

	/**
	 * Returns whether or not the positions and sizes of components should be changed to a compatible grid size
	 * (if using the grid is enabled) during a drag.
	 * @return the SnapToGrid
	 */
	public boolean isSnapDuringDrag();
	
	/**
	 * Gets how many pixels should be in one grid-cell.
	 *
	 * @return the gridSize
	 */
	public int getGridGap();

	/**
	 * Sets how many pixels should be in one grid-cell.
	 *
	 * @param pGridGap the gridSize to set
	 */
	public void setGridGap(int pGridGap);
	
	/**
	 * Returns the tooltipText.
	 * @return the tooltipText
	 */
	public String getToolTipText();
	
	/**
	 * Sets the tooltipText. Specifies the text the user is informed about when he moves the mouse over the panel.
	 * @param pToolTip the tooltipText to set
	 */
	public void setToolTipText(String pToolTip);
	
	/**
	 * Gets the product features that are active for this panel.
	 */
	public List<ProductFeature> getFeatures();

	/**
	 * Sets the product features that are active for this panel.
	 */
	public void setFeatures(List<ProductFeature> pFeatures);
	
	/**
	 * Returns the bounds of the label of a component.
	 * @param pComponent the component
	 * @return the bounds of the text of the component
	 */
	public IRectangle getTextBounds(IComponent pComponent);
	
	/**
	 * Determines the absolute bounds of a component within a DesignPanel.
	 * @param pComponent the component
	 * @return the absolute bounds of the component
	 */
	public IRectangle getAbsoluteBounds(IComponent pComponent);

	/**
	 * Returns the absolute bounds of a component where the ghost-component is not allowed to be until it
	 * says that it is allowed to leave a border of a scrollpanel.
	 *
	 * @param pComponent the ghost-component
	 * @param pContainer the container (likely a panel) the ghost-component should be added to
	 * @param pConstraints the constraints the ghost-component should use within the container
	 * @return the restricted bounds of the ghost-component while a drag takes place
	 */
	public IRectangle getScrollPanelRestrictedAbsoluteBounds(IComponent pComponent, IContainer pContainer, IRectangle pConstraints);

	/**
	 * Tells whether the point lies inside the info rectangle shown for anchor draggers. The
	 * coordinates are in the panel's space.
	 */
	public boolean isInsideAnchorDraggerInfoRectangle(int pX, int pY);

	/**
	 * Hides the ghost-component that showGhostComponent displayed.
	 */
	public void hideGhostComponent();
	
	/**
	 * Shows the ghost-component in the given panel and sets the bounds.
	 * 
	 * @param pPanel the panel the ghost-component should be added to
	 * @param pPreview the preview of the component to add as ghost-component
	 * @param pConstraints the constraints the ghost-component should use within the panel
	 * @param pIndex the index the ghost-component should use within the panel
	 */
	public void showGhostComponent(IContainer pPanel, IComponent pPreview, Object pConstraints, int pIndex);

	/**
	 * Gets the bounds the ghost-component currently uses.
	 * 
	 * @return the ghostBounds
	 */
	public IRectangle getGhostComponentBounds();
	
	/**
	 * Returns the number of overlay components in this panel.
	 * @return Number of overlay components.
	 */
	public int getOverlayComponentCount();

	/**
	 * Adds an absolute positioned component to the panel.
	 * 
	 * @param pComponent The overlay-component.
	 */
	public void addOverlayComponent(IComponent pComponent);

	/**
	 * Removes an absolute positioned component to the panel.
	 * 
	 * @param pComponent The overlay-component.
	 */
	public void removeOverlayComponent(IComponent pComponent);
	
	/**
	 * Prepares a component that is shown as an internal frame inside the panel.
	 */
	public void configureInternalFrame(IComponent pComponent);

	/**
	 * Marks the layout of the component as invalid so that it is recomputed on the next
	 * validation.
	 */
	public void invalidate(IComponent pComponent);

	/**
	 * Validates the layout of the component's parent.
	 */
	public void validateParent(IComponent pComponent);

	/**
	 * Validates the layout of the whole panel.
	 */
	public void validate();
	
	/**
	 * Requests the input focus for the panel.
	 */
	public void requestFocus();

	/**
	 * Repaints the panel.
	 */
	public void repaint();
}
