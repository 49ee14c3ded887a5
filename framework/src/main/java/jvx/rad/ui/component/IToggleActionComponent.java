package jvx.rad.ui.component;

/**
 * The <code>IToggleActionComponent</code> is an action component with a selected state (a toggle button, a check box, a radio button ...).
 */
public interface IToggleActionComponent extends IActionComponent
{
	/**
	 * Tells whether the component is selected.
	 * 
	 * @return whether the component is selected
	 */
	public boolean isSelected();

	/**
	 * Sets whether the component is selected.
	 * 
	 * @param pSelected the selected
	 */
	public void setSelected(boolean pSelected);
}
