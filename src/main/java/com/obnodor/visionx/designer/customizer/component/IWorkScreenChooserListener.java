package com.obnodor.visionx.designer.customizer.component;

/**
 * The <code>IWorkScreenChooserListener</code> provides callback methods for the {@link WorkScreenChooser}.
 * 
 */
public interface IWorkScreenChooserListener
{

	/**
	 * A new WorkScreen has been selected.
	 * 
	 * @param pWorkScreenName the name of the selected WorkScreen
	 */
	public void screenChanged(String pWorkScreenName);

	/**
	 * The default WorkScreen has been reset.
	 * 
	 * @param pWorkScreenName the name of the reset screen (or empty)
	 * @throws Throwable if do-method throws an exception
	 */
	public void screenReset(String pWorkScreenName) throws Throwable;

	/**
	 * The selected WorkScreen has been opened in the WorkScreenDesigner.
	 * 
	 * @param pWorkScreenName the name of the opened screen
	 * @throws Throwable if do-method throws an exception
	 */
	public void screenOpen(String pWorkScreenName) throws Throwable;

}
