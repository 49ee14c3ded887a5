package com.obnodor.visionx.uigenerator;

import com.obnodor.visionx.wizard.Wizard;

/**
 * Basic ui generator for mobile visionX applications.
 */
public abstract class AbstractMobileUIGenerator extends AbstractWebUIGenerator
{
	/**
	 * Creates a new instance.
	 * 
	 * @param wizard the wizard
	 * @throws Exception if initialization failed
	 */
	public AbstractMobileUIGenerator(Wizard wizard) throws Exception
	{
		// Adds nothing to the web generator; it only passes the wizard on.
		super(wizard);
	}
}
