package com.obnodor.rad.application.event.type;

import com.obnodor.rad.application.Dialog;

/**
 * The listener that is told when the OK button of a {@link Dialog} is pressed.
 */
public interface IOkDialogListener
{
	/**
	 * Called when the dialog is confirmed, before it closes.
	 *
	 * @param pDialog the dialog
	 * @throws Throwable if the listener fails; the dialog stays open then
	 */
	public void dialogOk(Dialog pDialog) throws Throwable;
}
