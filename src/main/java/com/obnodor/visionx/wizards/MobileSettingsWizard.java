package com.obnodor.visionx.wizards;

import com.obnodor.visionx.wizard.Wizard;
import com.obnodor.visionx.wizard.WizardManager;
import com.obnodor.visionx.wizards.mobile.TableConfigurationPage;

import jvx.rad.genui.UIImage;

/**
 * The <code>MobileSettingsWizard</code> helps the user with the settings
 * of an application for mobile devices.
 */
public class MobileSettingsWizard extends Wizard
{
	/** the wizard data name for the current navigation table. */
	public static final String DATA_CURRENT_NAVIGATIONTABLE = "CURRENT_NAVIGATIONTABLE";
	
	/** the wizard data name for the available navigation tables. */
	public static final String DATA_NAVIGATIONTABLES = "NAVIGATIONTABLES";

	/** the wizard data name for the available buttons. */
	public static final String DATA_BUTTONS = "BUTTONS";

	/** the table configuration page. */
	private TableConfigurationPage tableConfigurationPage;
			
	/**
	 * Creates a new <code>MobileSettingsWizard</code>.
	 * 
	 * @param pWizardManager the wizard manager.
	 * @throws Exception if the wizard could not be created.
	 */
	public MobileSettingsWizard(WizardManager pWizardManager) throws Exception
	{
		super(pWizardManager);

		setTitle("Mobility");
		setDescription("This wizard helps you to customize the appearance of mobile devices.");
		setImage(UIImage.getImage("/com/obnodor/visionx/images/wizards/mobile.png"));
		
		// This wizard has a single page. Its behavior is driven by the DATA_ constants above,
		// which serve as wizard data keys.
		tableConfigurationPage = new TableConfigurationPage(this);		
		
		addWizardPage(tableConfigurationPage);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void startWizard() throws Throwable
	{
		super.startWizard();
		
		// Hide the legend for this wizard.
		getWizardFrame().setLegendVisible(false);		
	}
	
}
