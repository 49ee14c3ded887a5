package com.obnodor.visionx.wizards.customizer;

import jvx.rad.model.IDataBook;
import jvx.rad.model.reference.ReferenceDefinition;
import jvx.rad.util.IRunnable;

/**
 * Transfers the values of the reference mapping from the lookup data book to the action's local data row.
 */
class ReferenceValuesRunnable implements IRunnable
{
	final IDataBook dataBook;
	final ReferenceDefinition reference;
	final EditActionsPage.Action action;

	ReferenceValuesRunnable(EditActionsPage.Action aAction, IDataBook aDataBook, ReferenceDefinition selectedChoiceReferenceDefinition)
	{
		action = aAction;
		dataBook = aDataBook;
		reference = selectedChoiceReferenceDefinition;
	}

	public void run() throws Throwable
	{
		// Nothing is copied when the dialog is confirmed with no row selected.
		if (dataBook.getSelectedRow() >= 0)
		{
			//copy the referenced values of the selected row to the action's data row
			action.dataRow.setValues(reference.getColumnNames(), dataBook.getValues(reference.getReferencedColumnNames()));
		}
	}
}
