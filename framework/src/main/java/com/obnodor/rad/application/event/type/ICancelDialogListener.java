package com.obnodor.rad.application.event.type;

import com.obnodor.rad.application.Dialog;

/**
 * The listener that is told when a {@link Dialog} is cancelled.
 */
public interface ICancelDialogListener
{
	/**
	 * Called when the dialog is cancelled, before it closes.
	 *
	 * @param pDialog the dialog
	 * @throws Throwable if the listener fails; the dialog stays open then
	 */
	public void dialogCancel(Dialog pDialog) throws Throwable;
}
