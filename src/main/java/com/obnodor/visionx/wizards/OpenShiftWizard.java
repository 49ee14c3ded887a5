/*
 * Opens OpenShift setup with one decision page offering two routes: configure the account and
 * create a profile (OpenShiftConfigWizard), or modify an existing profile (OpenShiftEditWizard).
 * The constructor builds both sub-wizards once. startWizard reloads the profile data book and
 * enables and preselects the modify option only when profiles exist. finishWizard passes the
 * finish to the sub-wizard that matches the selected index.
 */
package com.obnodor.visionx.wizards;

import com.obnodor.visionx.wizard.DecisionWizardPage;
import com.obnodor.visionx.wizard.DecisionWizardPage.DecisionEntry;
import com.obnodor.visionx.wizard.Wizard;
import com.obnodor.visionx.wizard.WizardManager;

import jvx.rad.genui.UIImage;
import jvx.rad.model.IDataBook;

/**
 * Wizard for OpenShift configuration.
 *
 */
public class OpenShiftWizard extends Wizard
{
	
	/** DecisionPage of wizard. */
	private DecisionWizardPage decisionPage;

	/** Wizard for account configuration. */
	private OpenShiftConfigWizard configWizard;

	/** Wizard for selecting a profile. */
	private OpenShiftEditWizard editWizard;
	
	/**
	 * Creates a new instance of <code>OpenShiftWizard</code>.
	 *
	 * @param pWizardManager the {@link WizardManager}
	 */
	public OpenShiftWizard(WizardManager pWizardManager) throws Exception
	{
		super(pWizardManager);
		setTitle("OpenShift Management");
		setDescription("This wizard helps you with the configuration of your OpenShift services.");
		setImage(UIImage.getImage("/com/obnodor/visionx/images/wizards/openshift.png"));
		
		configWizard = new OpenShiftConfigWizard(pWizardManager);
		editWizard = new OpenShiftEditWizard(pWizardManager);
		
		decisionPage = new DecisionWizardPage(this);
		decisionPage.setName("Setup options");
		decisionPage.setDescription("Choose one of the following options.");
		// Entry order matters: index 0 is the configure entry and index 1 the edit entry, and
		// startWizard and finishWizard both rely on these indexes.
		decisionPage.addDecisionEntry(new DecisionEntry(
							UIImage.getImage("/com/obnodor/visionx/images/wizards/configure.png"), 
							"<html>Configure your account and <b>create a new profile</b></html>", 
							configWizard));		
		
		decisionPage.addDecisionEntry(new DecisionEntry(
							UIImage.getImage("/com/obnodor/visionx/images/wizards/edit.png"), 
							"<html><b>Modify</b> an existing profile</html>", 
							editWizard));
		
		addWizardPage(decisionPage);
	}
	
	@Override
	public void startWizard() throws Throwable
	{
		super.startWizard();
		 
		IDataBook openShiftDatabook = this.getDataBook("openShiftProfiles");
		
		// fetchAll follows reload so that getRowCount counts every stored profile, not only the
		// rows fetched so far.
		openShiftDatabook.reload();
		openShiftDatabook.fetchAll();
		
		// When at least one profile exists, the edit entry is enabled and preselected; with none,
		// the configure entry is chosen.
		if (openShiftDatabook.getRowCount() > 0)
		{
			decisionPage.setDecisionEntryEnabled(1, true);
			
			decisionPage.setSelectedIndex(1);
		}
		else
		{
			// Index 0 is selected before entry 1 is disabled, so the selection never rests on the
			// disabled entry.
			decisionPage.setSelectedIndex(0);
			decisionPage.setDecisionEntryEnabled(1, false);
		}
	}
	
	@Override
	public void finishWizard() throws Throwable
	{
		super.finishWizard();
		
		// Index 0 finishes the config wizard; any other index finishes the edit wizard.
		if (decisionPage.getSelectedIndex() == 0)
		{
			configWizard.finishWizard();
		}
		else
		{
			editWizard.finishWizard();
		}
	}
	
}
