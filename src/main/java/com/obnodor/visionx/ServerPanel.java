package com.obnodor.visionx;

import com.obnodor.visionx.wizard.WizardManager;

import jvx.rad.model.IDataBook;

/**
 * The {@link ServerPanel} shows the server objects of VisionX.
 */
public class ServerPanel extends BasePanel
{

	/**
	 * Creates a new instance of {@link ServerPanel}.
	 * 
	 * @param pWizardManager
	 *          The {@link WizardManager}.
	 * @throws Throwable
	 *           If any creation fails.
	 */
	public ServerPanel(WizardManager pWizardManager) throws Throwable
	{
		super(pWizardManager);
	}

	@Override
	protected void initializeUI() throws Throwable
	{
		// The super call must run first so that treeTop, tabMiddle and tabBottom exist before data
		// books are assigned.
		super.initializeUI();
		// Set the proper dataBooks for this type of builder.
		treeTop.setDataBooks(new IDataBook[] {wizardManager.getDataBook("lifeCycleObjects"),
							 wizardManager.getDataBook("serverObjects")});

		tabMiddle.setDataBook(wizardManager.getDataBook("serverObjectProperties"));

		tabBottom.setDataBook(wizardManager.getDataBook("lifeCycleObjectActions"));
	}
}
