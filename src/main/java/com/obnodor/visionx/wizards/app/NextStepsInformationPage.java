/*
 * Shows the information page that follows creating an application and keeps the wizard's image in
 * step with the page flow. The image the wizard has at construction is stored and restored each
 * time the page becomes active. On finishing, the image is replaced by that of the following
 * wizard, if there is one.
 */
package com.obnodor.visionx.wizards.app;

import com.obnodor.visionx.wizard.Wizard;
import com.obnodor.visionx.wizard.WizardPage;

import jvx.rad.genui.UIDimension;
import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.layout.UIBorderLayout;
import jvx.rad.ui.IImage;

public class NextStepsInformationPage extends WizardPage
{

	private IImage image;

	public NextStepsInformationPage(Wizard wizard) throws Exception
	{
		super(wizard);
		setName("Information");

		// Captured once in the constructor, so later image changes made by other wizards do not
		// change what activatePage restores.
		this.image = getWizard().getImage();

		UILabel label = new UILabel();
		label.setVerticalAlignment(UILabel.ALIGN_TOP);
		label.setText("<html>This <b>application</b> was just created and does not have any application screens yet. " +
				"To create a <b>new application screen</b>, click the <b>Next</b> button below. " +
				"Otherwise click <b>Cancel</b> to exit the wizard.<br/><br/>" +
				"After you create a screen, it can be accessed via the application menu at the top. " +
				"It currently contains <b>File</b>, <b>Edit</b>, <b>Window</b> and <b>Help</b>.<br><br>" +
				"The <b>VisionX Menu</b> on the right side, allows you to customize your application. " +
				"For example, you can create a new application screen, configure the menu, or change your application settings.<br><br>" +
				"</html>");

		UIBorderLayout layout = new UIBorderLayout();
		layout.setMargins(10, 10, 10, 10);
		setLayout(layout);
		add(label);

		setPreferredSize(new UIDimension(450, 200));
	}

	@Override
	public void activatePage() throws Throwable
	{
		super.activatePage();
		getWizard().setImage(image);
	}

	@Override
	public void finishPage() throws Throwable
	{
		super.finishPage();

		Wizard w = getNextWizard();
		
		if (w != null)
		{
			getWizard().setImage(w.getImage());
		}
	}

}
