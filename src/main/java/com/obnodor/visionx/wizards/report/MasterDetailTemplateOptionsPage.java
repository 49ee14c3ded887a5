package com.obnodor.visionx.wizards.report;

import com.obnodor.visionx.wizard.Wizard;
import com.obnodor.visionx.wizard.WizardPage;

import jvx.rad.genui.component.UICheckBox;
import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.container.UIGroupPanel;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.model.ModelException;

/**
 * The wizard page for optional settings of the master detail report template.
 * 
 */
public class MasterDetailTemplateOptionsPage extends WizardPage
{

	/**
	 * The checkbox to start a new page for every master record.
	 */
	private UICheckBox newPageCheckBox;
	
	/**
	 * Creates a new instance of <code>MasterDetailTemplateOptionsPage</code>. Including widget GUIs and setup
	 * of the models binding.
	 * 
	 * @param wizardManager The wizard form.
	 * 
	 * @throws Exception Any exception if initialization fails.
	 */
	public MasterDetailTemplateOptionsPage(Wizard wizardManager) throws Exception
	{
		// The page holds only a checkbox, so it has no databook and no selection that limits going
		// forward.
		super(wizardManager);

		setName("Customize Appearance");

		UIFormLayout formLayout = new UIFormLayout();
		
		newPageCheckBox = new UICheckBox("Start a new page for every master record");

		setLayout(formLayout);
		
		UIFormLayout formOptionsLayout = new UIFormLayout();
		
		UIGroupPanel panelOptions = new UIGroupPanel("Options");
		panelOptions.setBackground(null);
		panelOptions.setLayout(formOptionsLayout);
		panelOptions.add(newPageCheckBox, formOptionsLayout.getConstraints(0, 0));
		
		UILabel lblInfo = new UILabel("Change the appearance of your report with following options.");
		
		add(lblInfo, 	 	formLayout.getConstraints(0, 0, -1, 0));

		formLayout.setVerticalGap(10);
		add(panelOptions, 	formLayout.getConstraints(0, 1, -1, -1));
	}
	
	/**
	 * Initializes this page and resets the new page option.
	 * 
	 * @throws ModelException If any model error occurs during initialization.
	 */
	public void init() throws ModelException
	{
		// Each new run of the wizard starts with the new page option cleared instead of keeping
		// the last choice.
		newPageCheckBox.setSelected(false);
	}
	
	/**
	 * Gets if a new page shall be started for every master.
	 * 
	 * @return If a new page shall be started for every master.
	 */
	public boolean isNewPage()
	{
		return newPageCheckBox.isSelected();
	}
}
