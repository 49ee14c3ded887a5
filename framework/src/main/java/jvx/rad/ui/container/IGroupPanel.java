package jvx.rad.ui.container;

/**
 * The <code>IGroupPanel</code> is the platform independent definition of a panel with a titled border.
 */
public interface IGroupPanel extends IPanel
{
	/**
	 * Gets the title.
	 * 
	 * @return the title
	 */
	public String getText();

	/**
	 * Sets the title.
	 * 
	 * @param pText the text
	 */
	public void setText(String pText);
}
