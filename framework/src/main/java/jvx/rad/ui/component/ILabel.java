package jvx.rad.ui.component;

import jvx.rad.ui.IAlignmentConstants;
import jvx.rad.ui.IComponent;

/**
 * The <code>ILabel</code> is the platform independent definition of a label that shows a text.
 */
public interface ILabel extends IComponent, IAlignmentConstants
{
	/**
	 * Gets the text.
	 * 
	 * @return the text
	 */
	public String getText();

	/**
	 * Sets the text.
	 * 
	 * @param pText the text
	 */
	public void setText(String pText);
}
