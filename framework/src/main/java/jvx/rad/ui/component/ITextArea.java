package jvx.rad.ui.component;

/**
 * The <code>ITextArea</code> is the platform independent definition of a multi line text field.
 */
public interface ITextArea extends ITextField
{
	/**
	 * Gets the number of rows, which sets the preferred height.
	 * 
	 * @return the number of rows, which sets the preferred height
	 */
	public int getRows();

	/**
	 * Sets the number of rows, which sets the preferred height.
	 * 
	 * @param pRows the rows
	 */
	public void setRows(int pRows);

	/**
	 * Sets whether long lines are wrapped at word boundaries.
	 * 
	 * @param pWordWrap the word wrap
	 */
	public void setWordWrap(boolean pWordWrap);
}
