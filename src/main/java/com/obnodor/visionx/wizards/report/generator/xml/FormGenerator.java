package com.obnodor.visionx.wizards.report.generator.xml;

import com.obnodor.visionx.wizard.WizardManager;
import com.obnodor.visionx.wizards.report.generator.AbstractFormGenerator;

import jvx.rad.io.IFileHandle;

/**
 * {@link FormGenerator} is the wizard report generator for a XML type form report.
 */
public class FormGenerator extends AbstractFormGenerator
{

	/**
	 * Constructs a new {@link FormGenerator} instance for the given parameters.
	 * 
	 * @param pParentWizardManager the parent {@link WizardManager}.
	 * @param pApplicationName the application name.
	 * @param pWorkScreenName the work screen name.
	 */
	public FormGenerator(WizardManager pParentWizardManager, String pApplicationName, String pWorkScreenName)
	{
		super(pParentWizardManager, pApplicationName, pWorkScreenName);
	}

	@Override
	public IFileHandle createTemplate(Object... pArguments) throws Throwable
	{
		// Template creation runs remotely: the "xmlReport" object's "createFormReportTemplate" is
		// called with parameters built by the base class, and the result is cast to IFileHandle,
		// so a differently typed reply fails with ClassCastException.
		return (IFileHandle)getWizardManager().getVisionX().getConnection().call("xmlReport", "createFormReportTemplate", createParameters(pArguments));  //$NON-NLS-1$//$NON-NLS-2$
	}

}
