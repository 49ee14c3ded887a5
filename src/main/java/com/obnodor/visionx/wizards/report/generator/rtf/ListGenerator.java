package com.obnodor.visionx.wizards.report.generator.rtf;

import com.obnodor.visionx.wizard.WizardManager;
import com.obnodor.visionx.wizards.report.generator.AbstractListGenerator;

import jvx.rad.io.IFileHandle;

/**
 * {@link ListGenerator} is the wizard report generator for a RTF type list report.
 */
public class ListGenerator extends AbstractListGenerator
{

	/**
	 * Constructs a new {@link ListGenerator} instance for the given parameters.
	 * 
	 * @param pParentWizardManager the parent {@link WizardManager}.
	 * @param pApplicationName the application name.
	 * @param pWorkScreenName the work screen name.
	 */
	public ListGenerator(WizardManager pParentWizardManager, String pApplicationName, String pWorkScreenName)
	{
		super(pParentWizardManager, pApplicationName, pWorkScreenName);
	}

	@Override
	public IFileHandle createTemplate(Object... pArguments) throws Throwable
	{
		// Template creation runs remotely: the "rtfReport" object's "createListReportTemplate" is
		// called with parameters built by the base class, and the result is cast to IFileHandle,
		// so a differently typed reply fails with ClassCastException.
		return (IFileHandle)getWizardManager().getVisionX().getConnection().call("rtfReport", "createListReportTemplate", createParameters(pArguments));  //$NON-NLS-1$//$NON-NLS-2$
	}

}
