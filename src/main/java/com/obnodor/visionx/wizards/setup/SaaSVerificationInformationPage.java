/*
 * Builds the information page that opens the SaaS verification wizard: a bold title above an HTML
 * label telling the user that the account must be verified before VisionX can be used. The page
 * keeps no state and registers no handlers.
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
 * The first page of the SaaS verification wizard. Shows welcome information. 
 * (see {@link com.obnodor.visionx.wizards.setup})
 *
 */
public class SaaSVerificationInformationPage extends WizardPage
{

	/**
	 * Create new {@link SaaSVerificationInformationPage}.
	 * 
	 * @param pwizard {@link Wizard}
	 * @throws Exception if creation fails
	 */
	public SaaSVerificationInformationPage(Wizard pwizard) throws Exception
	{
		super(pwizard);
		
		setName("Information");
		
		UILabel titleLabel = new UILabel("Software as a Service");
		// Bold at 13 points, derived from the default UI font so the font family matches the rest
		// of the interface.
		titleLabel.setFont(UIFont.getDefaultFont().deriveFont(Font.BOLD, 13));
		
		UILabel textLabel = new UILabel();
		textLabel.setVerticalAlignment(SwingConstants.CENTER);
		textLabel.setText("<html>We couldn't check your user account automatically!<br/><br/>Before you can use VisionX, the account must be verified.<br>Please use this wizard and follow the instructions.<br/><br/>Press <i>Next</i> to start the verification.</html>");
		
		UIFormLayout layout = new UIFormLayout();
		
		setLayout(layout);
		
		add(titleLabel, layout.getConstraints(0, 0, -1, 0));
		layout.setVerticalGap(16);
		// End column and end row of -1 let the text stretch to the right and bottom edges, taking
		// up the remaining space below the title.
		add(textLabel, layout.getConstraints(0, 1, -1, -1));
		
		setPreferredSize(new UIDimension(440, 200));
	}
	
}  // SaaSVerificationInformationPage
