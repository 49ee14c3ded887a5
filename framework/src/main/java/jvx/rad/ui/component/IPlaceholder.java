package jvx.rad.ui.component;

/**
 * The <code>IPlaceholder</code> is a component that shows a hint text while it is empty.
 */
public interface IPlaceholder
{
	/**
	 * Gets the hint text that is shown while the component is empty.
	 * 
	 * @return the hint text that is shown while the component is empty
	 */
	public String getPlaceholder();

	/**
	 * Sets the hint text that is shown while the component is empty.
	 * 
	 * @param pPlaceholder the placeholder
	 */
	public void setPlaceholder(String pPlaceholder);
}
