package jvx.rad.ui.layout;

import jvx.rad.ui.IAlignmentConstants;
import jvx.rad.ui.ILayout;

/**
 * The <code>IFlowLayout</code> is the platform independent definition of a layout that places the components in a row or a column. The horizontal and vertical alignment place the whole group, the component alignment places each component in the row or column.
 */
public interface IFlowLayout extends ILayout<Object>, IAlignmentConstants
{
	/** The components are placed in a row. */
	public static final int HORIZONTAL = 0;

	/** The components are placed in a column. */
	public static final int VERTICAL = 1;

	/** The components are placed in a row (same as {@link #HORIZONTAL}). */
	public static final int ORIENTATION_HORIZONTAL = HORIZONTAL;

	/** The components are placed in a column (same as {@link #VERTICAL}). */
	public static final int ORIENTATION_VERTICAL = VERTICAL;

	/**
	 * Gets the orientation: HORIZONTAL or VERTICAL.
	 * 
	 * @return the orientation: HORIZONTAL or VERTICAL
	 */
	public int getOrientation();

	/**
	 * Sets the orientation: HORIZONTAL or VERTICAL.
	 * 
	 * @param pOrientation the orientation
	 */
	public void setOrientation(int pOrientation);

	/**
	 * Gets the alignment of each component across the row or column.
	 * 
	 * @return the alignment of each component across the row or column
	 */
	public int getComponentAlignment();

	/**
	 * Sets the alignment of each component across the row or column.
	 * 
	 * @param pComponentAlignment the component alignment
	 */
	public void setComponentAlignment(int pComponentAlignment);

	/**
	 * Gets the horizontal gap between the components.
	 * 
	 * @return the horizontal gap between the components
	 */
	public int getHorizontalGap();

	/**
	 * Sets the horizontal gap between the components.
	 * 
	 * @param pHorizontalGap the horizontal gap
	 */
	public void setHorizontalGap(int pHorizontalGap);

	/**
	 * Gets the vertical gap between the components.
	 * 
	 * @return the vertical gap between the components
	 */
	public int getVerticalGap();

	/**
	 * Sets the vertical gap between the components.
	 * 
	 * @param pVerticalGap the vertical gap
	 */
	public void setVerticalGap(int pVerticalGap);

	/**
	 * Tells whether the components are wrapped into a new row or column when they do not fit.
	 * 
	 * @return whether the components are wrapped into a new row or column when they do not fit
	 */
	public boolean isAutoWrap();

	/**
	 * Sets whether the components are wrapped into a new row or column when they do not fit.
	 * 
	 * @param pAutoWrap the auto wrap
	 */
	public void setAutoWrap(boolean pAutoWrap);
}
