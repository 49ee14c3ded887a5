/*
 * Shows a single checkbox asking whether every detail table should start a new sheet in the xls
 * export. init resets it to unchecked, and isNewSheet reads its current state.
 */
package com.obnodor.visionx.wizards.report;

import com.obnodor.visionx.wizard.Wizard;
import com.obnodor.visionx.wizard.WizardPage;

import jvx.rad.genui.component.UICheckBox;
import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.container.UIGroupPanel;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.model.ModelException;

/**
 * The page for the xls export customize options.
 */
public class FormXlsOptionsPage extends WizardPage
{

	//**************************************************************************
	// Pobject
	//
	
	/**
	 * Checkbox for starting a new sheet every detail table.
	 */
	private UICheckBox newSheetCheckBox;
	
	//**************************************************************************
	// Constructor
	//
	
	public FormXlsOptionsPage(Wizard pWizard) throws Exception
	{
		super(pWizard);
		setName("Customize Appearance");
		
		//initialize
		UIFormLayout mainLayout = new UIFormLayout();
		
		newSheetCheckBox = new UICheckBox("Start a new sheet for every detail table");

		//layout
		setLayout(mainLayout);

		UIFormLayout groupLayout = new UIFormLayout();
		
		UIGroupPanel groupPanel = new UIGroupPanel("Options");
		groupPanel.setLayout(groupLayout);
		groupPanel.add(newSheetCheckBox, groupLayout.getConstraints(0, 0));
		
		add(new UILabel("Change the appearance of your report with following options."), mainLayout.getConstraints(0, 0, -1, 0));
		mainLayout.setVerticalGap(10);
		add(groupPanel, mainLayout.getConstraints(0, 1, -1, -1));
	}

	//**************************************************************************
	// Methods
	//
	
	public void init() throws ModelException
	{
		// Resetting here stops an earlier choice from carrying over when the page is initialised
		// again.
		newSheetCheckBox.setSelected(false);
	}
	
	public boolean isNewSheet()
	{
		// Returns the live checkbox state, so it reflects whatever the user last set on this page.
		return newSheetCheckBox.isSelected();
	}

}
