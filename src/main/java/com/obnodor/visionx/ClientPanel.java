package com.obnodor.visionx;

import com.obnodor.apps.components.NavigationTable;
import com.obnodor.visionx.wizard.WizardManager;

import jvx.rad.genui.container.UISplitPanel;
import jvx.rad.model.IDataBook;

/**
 * Panel that builds the GUI of the VisionX developer wizard step screen.
 */
public class ClientPanel extends BasePanel 
{


	//---------------------------------------------------------------------------------
	// Initialization of this object
	
	/**
	 * Creates a new instance of <code>ClientPanel</code>.
	 * 
	 * @param pWizard the wizard
	 * @throws Throwable if something happens while creating the panel
	 */
	public ClientPanel(WizardManager pWizard) throws Throwable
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
		// Adds a third table below the bottom table, for screen actions.
		super.initializeUI();
		
		NavigationTable tabBottom2 = new NavigationTable();
		tabBottom2.setAutoResize(false);
		
		UISplitPanel splitBottom = new UISplitPanel();
		splitBottom.setOrientation(UISplitPanel.SPLIT_LEFT_RIGHT);
		splitBottom.setDividerAlignment(UISplitPanel.DIVIDER_BOTTOM_RIGHT);
		splitBottom.setFirstComponent(tabBottom);
		splitBottom.setSecondComponent(tabBottom2);
		// Divider 120 pixels from the top, between the events and actions tables.
		splitBottom.setDividerPosition(120);

		// Replaces the second component set by the base class with the new bottom split.
		splitMiddleBottom.setFirstComponent(tabMiddle);
		splitMiddleBottom.setSecondComponent(splitBottom);
		// Moves the divider to 180 pixels from the base value of 200, to make room for the extra
		// table.
		splitMiddleBottom.setDividerPosition(180);
		
		splitTop.setFirstComponent(treeTop);
		splitTop.setSecondComponent(splitMiddleBottom);
		
		// The order matters: getNodeImage picks icons by index 0, 1, 2.
		treeTop.setDataBooks(new IDataBook[] {wizardManager.getDataBook("applications"), wizardManager.getDataBook("workScreens"), wizardManager.getDataBook("workScreenMembers")});
		tabMiddle.setDataBook(wizardManager.getDataBook("workScreenMemberProperties"));
		tabBottom.setDataBook(wizardManager.getDataBook("workScreenMemberEvents"));
		tabBottom2.setDataBook(wizardManager.getDataBook("workScreenActions"));
	}
}
