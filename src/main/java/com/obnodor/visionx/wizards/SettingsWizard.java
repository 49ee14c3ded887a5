package com.obnodor.visionx.wizards;

import com.obnodor.visionx.components.task.Task;
import com.obnodor.visionx.wizard.Wizard;
import com.obnodor.visionx.wizard.WizardFrame;
import com.obnodor.visionx.wizard.WizardManager;
import com.obnodor.visionx.wizards.settings.SettingsPage;

/**
 * Wizard for configuring application settings.
 *
 */
public class SettingsWizard extends Wizard
{

	/** Settings page of wizard. */
	private SettingsPage settingsPage;
	
	/**
	 * Creates a new instance of <code>SettingsWizard</code>.
	 *
	 * @param pWizardManager the {@link WizardManager}
	 * @throws Exception if the setup fails
	 */
	public SettingsWizard(WizardManager pWizardManager) throws Exception
	{
		super(pWizardManager);
		setTitle("Settings");
		setDescription("Configure general application settings.");

		settingsPage = new SettingsPage(this);
		
		addWizardPage(settingsPage);
	}
	
	@Override
	public void startWizard() throws Throwable
	{
		super.startWizard();
		
		WizardFrame frame = getWizardFrame();
		// The legend is hidden only when this is the sole wizard started in the frame.
		if (frame.getStartedWizardCount() == 1)
		{
			frame.setLegendVisible(false);
		}
		
		settingsPage.init();
	}

	@Override
	public void finishWizard() throws Throwable
	{
		// super.finishWizard is not called here; settings are saved either as a background task or
		// at once.
		if (settingsPage.isSaveInBackground())
		{
			addTask(new Task("Saving settings", settingsPage, "processSave"));
		}
		else
		{
			settingsPage.processSave();
		}
	}
	
}
