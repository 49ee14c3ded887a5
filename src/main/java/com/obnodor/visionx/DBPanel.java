package com.obnodor.visionx;

import com.obnodor.visionx.wizard.WizardManager;

import jvx.rad.model.IDataBook;

/**
 * Panel that builds the GUI of the VisionX developer wizard step database.
 */
public class DBPanel extends BasePanel
{

	//---------------------------------------------------------------------------------
	// Initialization of this object
	
	/**
	 * Creates a new instance of <code>DBPanel</code>.
	 * 
	 * @param pWizard the wizard
	 * @throws Throwable if something happens while creating the panel
	 */
	public DBPanel(WizardManager pWizard) throws Throwable
	{
		// The base constructor calls the overridden initializeUI().
		super(pWizard);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void initializeUI() throws Throwable
	{
		super.initializeUI();
	
		// There are four tree levels here. The fourth, columns, gets no icon from getNodeImage.
		treeTop.setDataBooks(new IDataBook[] {wizardManager.getDataBook("applications"), wizardManager.getDataBook("dataSources"), wizardManager.getDataBook("tables"), wizardManager.getDataBook("columns")});
		// The columns data book is both the last tree level and the middle table, so both show the
		// same data book.
		tabMiddle.setDataBook(wizardManager.getDataBook("columns"));
		tabBottom.setDataBook(wizardManager.getDataBook("keys"));
	}

}
