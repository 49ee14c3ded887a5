/*
 * Builds the welcome page of the setup wizard: a bold title and an HTML label asking the user to
 * complete the configuration after installation. The page keeps no state and registers no
 * handlers.
 */
package com.obnodor.visionx.wizards.setup;

import java.awt.Font;

import javax.swing.SwingConstants;

import com.obnodor.visionx.wizard.Wizard;
import com.obnodor.visionx.wizard.WizardPage;

import jvx.rad.genui.UIDimension;
import jvx.rad.genui.UIFont;
import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.layout.UIFormLayout;

/**
 * The first page of the wizard. Shows welcome information. (see {@link com.obnodor.visionx.wizards.setup})
 *
 */
public class WelcomePage extends WizardPage
{

	/**
	 * Create new {@link WelcomePage}.
	 * 
	 * @param pwizard {@link Wizard}
	 * @throws Exception if creation fails
	 */
	public WelcomePage(Wizard pwizard) throws Exception
	{
		super(pwizard);
		
		setName("Welcome");
		
		UILabel titleLabel = new UILabel("Welcome");
		titleLabel.setFont(UIFont.getDefaultFont().deriveFont(Font.BOLD, 13));
		
		UILabel textLabel = new UILabel();
		textLabel.setVerticalAlignment(SwingConstants.CENTER);
		// HTML markup lets the label break lines with br tags and show "Next" in italics.
		textLabel.setText("<html>You have successfully installed VisionX.<br/><br/>Before you can use VisionX, the configuration must be completed.<br>Please use this wizard and follow the instructions.<br/><br/>Press <i>Next</i> to start the setup.</html>");
		
		UIFormLayout layout = new UIFormLayout();
		
		setLayout(layout);
		
		// The title spans from column 0 to the last column of row 0, so the text label below can
		// use the full width.
		add(titleLabel, layout.getConstraints(0, 0, -1, 0));
		layout.setVerticalGap(16);
		add(textLabel, layout.getConstraints(0, 1, -1, -1));
		
		setPreferredSize(new UIDimension(440, 270));
	}
	
}  // WelcomePage
