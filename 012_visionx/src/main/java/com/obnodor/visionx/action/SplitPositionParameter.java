package com.obnodor.visionx.action;

import com.obnodor.visionx.wizard.WizardManager;

import jvx.rad.model.IDataRow;
import jvx.rad.model.ModelException;
import jvx.rad.ui.IComponent;

/**
 * The {@link SplitPositionParameter} creates a split position editor to set the position of
 * the selected splitpane.
 *
 */
public class SplitPositionParameter implements IParameter
{

	@Override
	public IComponent createParameterEditor(WizardManager pWizardManager, IDataRow pDataRow, int pParameterIndex) throws ModelException
	{
		// Each call builds a new editor bound to this row and index; it reads and writes only
		// PARAMSOURCE_<index>.
		return new SplitPositionParameter$SplitPositionEditor(this, pWizardManager, pDataRow, pParameterIndex);
	}

}
