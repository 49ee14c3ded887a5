package com.obnodor.visionx.uigenerator.options;

import com.obnodor.visionx.uigenerator.AbstractUIGeneratorWizardPage;
import com.obnodor.visionx.wizard.DecisionWizardPage;
import com.obnodor.visionx.wizard.DecisionWizardPage.DecisionEntry;
import com.obnodor.visionx.wizard.Wizard;

import jvx.rad.genui.component.UICheckBox;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.model.ModelException;

/**
 * Wizard page which lets you decide if you want to start a wizard that will
 * generate a UI to set up a data source.
 */
public class DataSourceLayoutOptionPage extends AbstractUIGeneratorWizardPage 
{

	/** the layout */
	private UIFormLayout layout = new UIFormLayout();
	
	/** checkbox to let user decide if a datasource should be generated */
	private UICheckBox useDataSourceCheckBox = new UICheckBox();  
	
	/**
	 * Create a new DataSourceLayoutOptionPage. 
	 * 
	 * @param pWizard the associated wizard
	 */
	public DataSourceLayoutOptionPage(Wizard pWizard) throws Exception
	{
		super(pWizard);
		
		useDataSourceCheckBox.setText("Use Data Source"); 
		
		// Each toggle of the checkbox recomputes which wizard follows, so the decision page always
		// reflects the current selection.
		useDataSourceCheckBox.eventAction().addListener(this, "doConfigureNextWizard");
		
		layout.setVerticalGap(8);
		setName("Layout options");
		setLayout(layout);
		add(useDataSourceCheckBox, layout.getConstraints(0, 0));		
	}
	
	/**
	 * returns an empty string. There's nothing important to save here.
	 */
	public String getSettingsAsString()
	{
		return "";
	}

	@Override
	public void activatePage() throws Throwable
	{
		super.activatePage();
		// Re-applies the checkbox state on every activation, since the decision entry may have
		// been selected since the last toggle.
		doConfigureNextWizard();
	}

	/**
	 * Initialize this wizard page.
	 */
	public void init() throws ModelException
	{
		// Defaults to no data source, which clears any next wizard set by an earlier run.
		useDataSourceCheckBox.setSelected(false);
		doConfigureNextWizard();
	}

	/**
	 * Configure next wizard to be started.
	 */
	public void doConfigureNextWizard()
	{
		DecisionWizardPage decisionPage = (DecisionWizardPage)getProperty("DECISIONWIZARDPAGE");
		DecisionEntry decisionEntry = (DecisionEntry)getProperty("DECISIONENTRY");
			
		// Acts only when this page belongs to the currently selected decision entry; otherwise
		// another entry owns the next wizard and must not be overwritten.
		if(decisionPage != null && decisionEntry!= null && decisionPage.getSelectedDecisionEntry() == decisionEntry)
		{
			if(useDataSourceCheckBox.isSelected())
			{
				decisionPage.setNextWizard(decisionEntry.getNextWizard());
			}
			else
			{
				// Unchecked means no follow-up wizard is started.
				decisionPage.setNextWizard(null);
			}
			// The decision page must repaint so the changed next wizard shows up in its
			// navigation.
			decisionPage.notifyRepaint();
		}
	}		
}
