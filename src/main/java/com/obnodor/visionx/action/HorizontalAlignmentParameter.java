package com.obnodor.visionx.action;

import com.obnodor.visionx.designer.customizer.AlignmentCustomizer.ConfigurationMode;
import com.obnodor.visionx.wizard.WizardManager;

import jvx.rad.model.IDataRow;
import jvx.rad.model.ModelException;
import jvx.rad.ui.IComponent;

/**
 * The {@link HorizontalAlignmentParameter} defines an editor for the
 * horizontal alignment of a component.
 */
public class HorizontalAlignmentParameter extends AbstractAlignmentParameter
{
	/** {@inheritDoc} */
	@Override
	public IComponent createParameterEditor(final WizardManager pWizardManager,
			final IDataRow pDataRow, final int pIndex) 
		throws ModelException 
	{
		// Uses the shared alignment editor of the base class. Only the configuration mode is
		// specific to this parameter.
		return createParameterEditor(pWizardManager, pDataRow, pIndex, 
				ConfigurationMode.HorizontalConfiguration);
	}
}
