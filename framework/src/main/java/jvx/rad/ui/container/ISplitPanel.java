package jvx.rad.ui.container;

import jvx.rad.ui.IComponent;
import jvx.rad.ui.IContainer;

/**
 * The <code>ISplitPanel</code> is the platform independent definition of a panel that shows two components side by side, separated by a movable divider.
 */
public interface ISplitPanel extends IContainer
{
	/** The components are placed left and right of the divider. */
	public static final int SPLIT_LEFT_RIGHT = 0;

	/** The components are placed above and below the divider. */
	public static final int SPLIT_TOP_BOTTOM = 1;

	/** The divider keeps its distance to the top or left when the panel is resized. */
	public static final int DIVIDER_TOP_LEFT = 0;

	/** The divider keeps its distance to the bottom or right when the panel is resized. */
	public static final int DIVIDER_BOTTOM_RIGHT = 1;

	/** The divider keeps its relative position when the panel is resized. */
	public static final int DIVIDER_RELATIVE = 2;

	/** The constraints for the first (left or top) component. */
	public static final String FIRST_COMPONENT = "FIRST_COMPONENT";

	/** The constraints for the second (right or bottom) component. */
	public static final String SECOND_COMPONENT = "SECOND_COMPONENT";

	/**
	 * Gets the orientation: SPLIT_LEFT_RIGHT or SPLIT_TOP_BOTTOM.
	 * 
	 * @return the orientation: SPLIT_LEFT_RIGHT or SPLIT_TOP_BOTTOM
	 */
	public int getOrientation();

	/**
	 * Sets the orientation: SPLIT_LEFT_RIGHT or SPLIT_TOP_BOTTOM.
	 * 
	 * @param pOrientation the orientation
	 */
	public void setOrientation(int pOrientation);

	/**
	 * Gets the position of the divider in pixels.
	 * 
	 * @return the position of the divider in pixels
	 */
	public int getDividerPosition();

	/**
	 * Sets the position of the divider in pixels.
	 * 
	 * @param pDividerPosition the divider position
	 */
	public void setDividerPosition(int pDividerPosition);

	/**
	 * Gets how the divider moves when the panel is resized: DIVIDER_TOP_LEFT, DIVIDER_BOTTOM_RIGHT or DIVIDER_RELATIVE.
	 * 
	 * @return how the divider moves when the panel is resized: DIVIDER_TOP_LEFT, DIVIDER_BOTTOM_RIGHT or DIVIDER_RELATIVE
	 */
	public int getDividerAlignment();

	/**
	 * Sets how the divider moves when the panel is resized: DIVIDER_TOP_LEFT, DIVIDER_BOTTOM_RIGHT or DIVIDER_RELATIVE.
	 * 
	 * @param pDividerAlignment the divider alignment
	 */
	public void setDividerAlignment(int pDividerAlignment);

	/**
	 * Gets the first (left or top) component.
	 * 
	 * @return the first (left or top) component
	 */
	public IComponent getFirstComponent();

	/**
	 * Sets the first (left or top) component.
	 * 
	 * @param pComponent the component
	 */
	public void setFirstComponent(IComponent pComponent);

	/**
	 * Gets the second (right or bottom) component.
	 * 
	 * @return the second (right or bottom) component
	 */
	public IComponent getSecondComponent();

	/**
	 * Sets the second (right or bottom) component.
	 * 
	 * @param pComponent the component
	 */
	public void setSecondComponent(IComponent pComponent);
}
