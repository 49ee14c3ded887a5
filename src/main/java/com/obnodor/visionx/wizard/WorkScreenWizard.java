package com.obnodor.visionx.wizard;

import com.obnodor.apps.projx.screens.DataSourceWorkScreen;
import com.obnodor.visionx.AbstractVisionX;

import jvx.rad.model.IDataBook;

/**
 * The <code>WorkScreenWizard</code> can be used to easily create a wizard based on a 
 * {@link DataSourceWorkScreen}. The wizard's wizard pages will be activated when
 * the <code>DataSourceWorkScreen</code> gets visible.
 */
public class WorkScreenWizard extends Wizard
{
	/**
	 * Creates a new instance of the <code>WorkScreenWizard</code> class based on a 
	 * {@link DataSourceWorkScreen}.
	 * 
	 * @param pWorkScreen the <code>DataSourceWorkScreen</code> to create the wizard with
	 */
	public WorkScreenWizard(DataSourceWorkScreen pWorkScreen)
	{
		// The wizard gets its own manager rather than sharing the application's, but the databooks
		// are shared.
		super(createWizardManager((AbstractVisionX)pWorkScreen.getApplication()));
		
		// Bound by method name; doAfterNotifyVisible must keep its name and signature.
		pWorkScreen.eventAfterNotifyVisible().addListener(this, "doAfterNotifyVisible");
	}
	
	/**
	 * Creates a new {@link WizardManager} instance with all databooks from the given 
	 * application's wizard manager.
	 * 
	 * @param pApplication the current application
	 * @return a new <code>WizardManager</code> instance
	 */
	private static WizardManager createWizardManager(AbstractVisionX pApplication)
	{
		WizardManager wizardManager = new WizardManager(pApplication);
		// Databooks are added by reference, so changes made through this wizard are seen by the
		// application's books.
		for (IDataBook dataBook : pApplication.getWizardManager().getDataBooks())
		{
			wizardManager.addDataBook(dataBook);
		}
		
		return wizardManager;
	}
	
	/**
	 * Called after the visiblity of the <code>DataSourceWorkScreen</code> was changed.
	 * 
	 * @param pWorkScreen the current <code>DataSourceWorkScreen</code> instance
	 * @throws Throwable if an error occurs
	 */
	public void doAfterNotifyVisible(DataSourceWorkScreen pWorkScreen) throws Throwable
	{
		// All pages are activated at once, not only the current one, each time the screen becomes
		// visible.
		for (WizardPage currentPage : getWizardPages())
		{
			currentPage.activatePage();
		}
	}
}
