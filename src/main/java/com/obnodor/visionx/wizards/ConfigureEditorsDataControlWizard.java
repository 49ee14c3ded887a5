package com.obnodor.visionx.wizards;

import com.obnodor.visionx.wizard.Wizard;
import com.obnodor.visionx.wizard.WizardManager;
import com.obnodor.visionx.wizards.designer.FilterEditorsDataControlPage;

import jvx.rad.genui.UIImage;

/**
 * A <code>ConfigureEditorsDataControlWizard</code> helps to configure the unused editors.
 */
public class ConfigureEditorsDataControlWizard extends Wizard
{
	/** the editor page. */
	private FilterEditorsDataControlPage filterEditorsPage;
	
	/**
	 * Create a <code>ConfigureEditorsDataControlWizard</code> for the given wizard manager.
	 * 
	 * @param wizardManager wizard manager
	 */
	public ConfigureEditorsDataControlWizard(WizardManager wizardManager) throws Exception
	{
		super(wizardManager);
		
		setTitle("Configure Editors");
		setDescription("This wizard helps you to configure the unused editors.");
		
		setImage(UIImage.getImage("/com/obnodor/visionx/images/wizards/default.png"));
		
		filterEditorsPage = new FilterEditorsDataControlPage(this);
		
		addWizardPage(filterEditorsPage);
	}

	/**
	 * {@inheritDoc}
	 */
	public void startWizard() throws Throwable
	{
		super.startWizard();
		
		getWizardFrame().setLegendVisible(false);
		
		// The page is initialized on each start, not in the constructor, so it reflects the
		// editors present when the wizard opens.
		filterEditorsPage.init();
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void finishWizard() throws Throwable
	{
		super.finishWizard();
		
		// Applies the editor configuration only on finish; cancelling leaves the editors
		// unchanged.
		filterEditorsPage.process();
		
	}
}
