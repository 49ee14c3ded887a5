package com.obnodor.visionx.action;

import com.obnodor.visionx.wizard.WizardManager;

import jvx.rad.model.IDataRow;
import jvx.rad.ui.IComponent;

/**
 * A parameter defines a configurable argument for an 
 * {@link IAction action}.
 */
public interface IParameter
{
	/**
	 * Create the editor for the {@link IParameter parameter}.
	 * The implemented editor is used to configure the value of the
	 * parameter.
	 * 
	 * In order to define the parameter, the action must first 
	 * retrieve the current parameter values of the instance 
	 * referenced by the action. Furthermore, the value may also 
	 * depend on the configuration of other parameters, which is why 
	 * static evaluation is usually not possible. The value of the 
	 * parameter is thus set using an {@link IDataRow} held in a 
	 * grid-cell in the form of a string.
	 *  
	 * @param pWizardManager The manager of the wizard.
	 * @param pDataRow The {@link IDataRow} in which the data of
	 * 	the parameter are set. This is usually an action (configurable
	 * 	action or program function) {@link IDataRow}.
	 * @param pSequence The sequence of the parameter in the 
	 * 	action.
	 * @return The created editor for the specific parameter.
	 */
	public IComponent createParameterEditor(WizardManager pWizardManager, 
			IDataRow pDataRow, int pSequence)
		throws Exception;
}
