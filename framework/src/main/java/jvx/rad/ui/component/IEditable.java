package jvx.rad.ui.component;

/**
 * The <code>IEditable</code> is a component whose content can be made read-only.
 */
public interface IEditable
{
	/**
	 * Tells whether the content can be changed by the user.
	 * 
	 * @return whether the content can be changed by the user
	 */
	public boolean isEditable();

	/**
	 * Sets whether the content can be changed by the user.
	 * 
	 * @param pEditable the editable
	 */
	public void setEditable(boolean pEditable);
}
