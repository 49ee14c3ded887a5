package com.obnodor.visionx.wizards;

import com.obnodor.visionx.wizard.Wizard;
import com.obnodor.visionx.wizard.WizardManager;
import com.obnodor.visionx.wizards.customizer.ColorChooserPage;

import jvx.rad.genui.UIImage;

/**
 * A <code>ColorChooserWizard</code> allows the user select a color.  
 */
public class ColorChooserWizard extends Wizard
{
	/** the color chooser page */
	private ColorChooserPage colorChooserPage;
	
	/**
	 * Create a <code>ColorChooserWizard</code> for the given wizard manager.
	 * 
	 * @param wizardManager wizard manager
	 */
	public ColorChooserWizard(WizardManager wizardManager) throws Exception
	{
		super(wizardManager);
		
		setTitle("Choose Color");
		setDescription("Select a color from the matrix or use one of the predefined colors.");
		setImage(UIImage.getImage("/com/obnodor/visionx/images/wizards/color.png"));
		
		colorChooserPage = new ColorChooserPage(this);
		
		addWizardPage(colorChooserPage);
	}

	/**
	 * {@inheritDoc}
	 */
	public void startWizard() throws Throwable
	{
		super.startWizard();
		
		// With a single page the step legend is hidden.
		getWizardFrame().setLegendVisible(false);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void finishWizard() throws Throwable
	{
		super.finishWizard();
			
		// Stored after super.finishWizard() under COLORCHOOSER_COLOR, the key callers read the
		// chosen color from once this wizard closes.
		setWizardData(DataConstants.COLORCHOOSER_COLOR, colorChooserPage.getSelectedColor());	
	}
}
