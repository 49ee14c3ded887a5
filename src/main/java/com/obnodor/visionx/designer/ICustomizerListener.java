package com.obnodor.visionx.designer;

/**
 * Interface for listener for the customizing embedded in a designpanel. Informs about
 * components that has been customized and when the customizing is finished or canceled.
 */
public interface ICustomizerListener
{
	/**
	 * Informs the listener when the component has been changed.
	 */
	public void componentChanged();

	/**
	 * Informs the listener that the customizing has finished.
	 */
	public void customizeFinished();

	/**
	 * Informs the listener that the customizing has been canceled.
	 */
	public void customizeCanceled();
	
}
