package com.obnodor.visionx.designer.customizer.component;

import jvx.rad.ui.event.UIActionEvent;

/**
 * The <code>ISpinnerListener</code> has to be implemented by the parent to handle the button actions.
 *
 */
public interface ISpinnerListener
{
	/**
	 * The increase button has been pressed.
	 * 
	 * @param pActionEvent the {@link UIActionEvent} 
	 * @throws Exception if the action fails
	 */
	void doIncrease(UIActionEvent pActionEvent) throws Exception;

	/**
	 * The decrease button has been pressed.
	 * 
	 * @param pActionEvent the {@link UIActionEvent} 
	 * @throws Exception if the action fails
	 */
	void doDecrease(UIActionEvent pActionEvent) throws Exception;
}
