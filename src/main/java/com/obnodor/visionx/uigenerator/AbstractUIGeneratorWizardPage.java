package com.obnodor.visionx.uigenerator;

import com.obnodor.visionx.wizard.Wizard;
import com.obnodor.visionx.wizard.WizardPage;

import jvx.rad.model.ModelException;

/**
 * The wizard page for a ui generator.
 */
public abstract class AbstractUIGeneratorWizardPage extends WizardPage
{
	/**
	 * Creates a new instance.
	 * 
	 * @param wizard the wizard
	 * @throws Exception if the wizard page initialization failed
	 */
	public AbstractUIGeneratorWizardPage(Wizard wizard) throws Exception
	{
		// Subclasses must implement init, called before the page is shown, and
		// getSettingsAsString.
		super(wizard);
	}
	
	/**
	 * Initializes the wizard page before it is shown.
	 * 
	 * @throws ModelException if the initialization failed
	 */
	public abstract void init() throws ModelException;
	
	/**
	 * Returns the settings as a string.
	 * 
	 * @return the settings as a string
	 */
	public abstract String getSettingsAsString();	
}
