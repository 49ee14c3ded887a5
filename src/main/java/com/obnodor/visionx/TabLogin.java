package com.obnodor.visionx;

import com.obnodor.apps.components.ActionGroup;
import com.obnodor.apps.projx.ILogin;
import com.obnodor.apps.projx.Login;
import com.obnodor.util.type.StringUtil;
import com.obnodor.visionx.util.HeadlessUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

import jvx.rad.application.IApplication;
import jvx.rad.application.ILauncher;
import jvx.rad.genui.UIColor;
import jvx.rad.genui.UIComponent;
import jvx.rad.genui.UIFont;
import jvx.rad.genui.UIFontAwesome;
import jvx.rad.genui.UIImage;
import jvx.rad.genui.UIRectangle;
import jvx.rad.genui.component.UIButton;
import jvx.rad.genui.component.UICheckBox;
import jvx.rad.genui.component.UIIcon;
import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.component.UIPasswordField;
import jvx.rad.genui.component.UIRadioButton;
import jvx.rad.genui.component.UITextField;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.layout.UIBorderLayout;
import jvx.rad.genui.layout.UIFlowLayout;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.ui.IAlignmentConstants;
import jvx.rad.ui.IComponent;
import jvx.rad.ui.IFont;
import jvx.rad.ui.ILayout;
import jvx.rad.ui.component.ITextField;
import jvx.rad.ui.component.IToggleActionComponent;
import jvx.rad.ui.container.IDesktopPanel;
import jvx.rad.ui.event.UIActionEvent;
import jvx.rad.ui.layout.IFormLayout;

/**
 * Tab based login of the VisionX desktop client. It also shows the
 * status of the automatic authentication and the setup option.
 */
public class TabLogin extends UIPanel implements ILogin, IStatusBar
{
	/** Configuration parameter for the address text in the help panel. */
	public static final String PARAM_ABOUT_TEXT_ADDRESS = "Application.About.text_address";
	
	/** The login dialog, used for changing the password while connected. */
	private Login loginDialog = null;
	
	/** The beta icon. */
	private UIIcon betaIcon = VisionXUtil.createBetaIcon();
	
	/** The VisionX application. */
	private VisionX application;
	
	/** The form layout used by this tab. */
	private UIFormLayout mainLayout;
	
	/** The panel containing the login UI. */
	private UIPanel loginPanel;
	
	/** The panel containing the help UI. */
	private UIPanel helpPanel;
	
	/** The panel containing the setup button. */
	UIPanel setupPanel;
	
	/** Exit panel. */
	private UIPanel exitPanel;
	
	/** The welcome label, also used for error messages. */
	private UILabel welcomeLabel;
	
	/** The message label. */
	private UILabel messageLabel;
	
	/** The input field for the username. */
	private UITextField userNameField;
	
	/** The input field for the username in dialog. */
	private UITextField dialogUserNameField;
	
	/** The input field for the password. */
	private UIPasswordField passwordField;
	
	/** The input field for the new password. */
	private UIPasswordField newPasswordField;
	
	/** The confirmation password field for the change password. */
	private UIPasswordField confirmPasswordField;
	
	/** The checkbox for automatic authentication. */
	private UICheckBox saveAuthCheckBox;
	
	/** The button to show login. */
	private UIButton loginButton;
	
	/** The button to show help. */
	private UIButton helpButton;
	
	/** The button to logon. */
	private UIButton logonButton;
	
	/** The button to cancel the change password. */
	private UIButton cancelButton;
	
	/** The button to request a lost password. */
	private UIButton lostPasswordButton;
	
	/** The setup button. */
	private UIButton setupButton;
	
	/** The exit button. */
	UIButton exitButton;
	
	/** The label for the new password field. */
	private UILabel newPasswordLabel;
	
	/** The label for the confirm password field. */
	private UILabel confirmPasswordLabel;

	/** The main status label. */
	UILabel statusLabel;

	/** The status details label. */
	UILabel statusDetailsLabel;
	
	/** The login tab image. */
	private UIIcon loginIcon;
	
	/** The login tab image if the mouse is hovering the help button. */
	private UIIcon loginHoverIcon;
	
	/** The help tab image. */
	private UIIcon helpIcon;

	/** The help tab image if the mouse is hovering the login button. */
	private UIIcon helpHoverIcon;
	
	/** The logo icon on the desktop. */
	private UIIcon logoIcon;
	
	/** The option for an online user account. */
	private UIRadioButton onlineRadioButton;
	
	/** The option for a VisionX user account. */
	private UIRadioButton visionXRadioButton;
	
	/** The current login mode. */
	ILogin.LoginMode loginMode;
	
	/** The current login error message. */
	private String errorMessage = null;

	/** The pending user name for the login dialog. */
	private String pendingUserName = null;

	/** The confirmation code. */
	private String confirmationCode;
	
	/** The timeout. */
	private long timeout;
	
	/** The time. */
	private long time;
	
	/** Whether to show the "lost password" button. */
	private boolean lostPasswordEnabled = false;

	/** Whether to show the "auto login" checkbox. */
	private boolean autoLoginEnabled = false;
	
	/** Whether the setup panel is visible (in manual login mode). */
	private boolean setupVisible = false;
	
	/** Whether the whole UI was locked. */
	private boolean locked = false;
	
	/**
	 * {@inheritDoc}
	 */
	public void configure(IApplication applicationInstance)
	{
		application = (VisionX)applicationInstance;
		
		// If available, tab images are used for the hover effects instead of button images
		
		UIImage activeHeaderImage = UIImage.getImage("/com/obnodor/visionx/images/login/tabs_login_helpover.png");
		
		logoIcon = new UIIcon(UIImage.getImage("/com/obnodor/visionx/images/x_breath.gif"));
		
		// Create a label for the main status, with a rather big font
		
		statusLabel = new UILabel();
		statusLabel.setForeground(UIColor.createColor(UIImage.getImageMapping("COLOR_LOGIN_STATUS")));
		statusLabel.setFont(UIFont.getDefaultFont().deriveFont(Font.BOLD, 40));
		statusLabel.setHorizontalAlignment(IAlignmentConstants.ALIGN_CENTER);
		statusLabel.setBackground(new UIColor(40, 40, 40, 70));
		statusLabel.setVisible(false);
		
		// Secondary status label.
		
		statusDetailsLabel = new UILabel();
		statusDetailsLabel.setForeground(UIColor.createColor(UIImage.getImageMapping("COLOR_LOGIN_DETAIL")));
		statusDetailsLabel.setFont(UIFont.getDefaultFont().deriveFont(Font.BOLD, 13));
		statusDetailsLabel.setHorizontalAlignment(IAlignmentConstants.ALIGN_CENTER);
		statusDetailsLabel.setBackground(new UIColor(20, 20, 20, 120));
		statusDetailsLabel.setVisible(false);
		
		// The setup button
		
		UIColor clr = new UIColor(75, 75, 75);
		
		setupButton = new UIButton();
		setupButton.setForeground(clr);
		setupButton.setImageTextGap(10);
		setupButton.setFont(UIFont.getDefaultFont().deriveFont(Font.BOLD, 30));
		setupButton.setText("Setup");
		setupButton.setImage(UIFontAwesome.getImage("FontAwesome.sliders;size=24", 30, clr));
		setupButton.setMargins(5, 15, 5, 15);
		setupButton.eventAction().addListener(application, "doSetup");
		setupButton.setBackground(null);
		
		UIFormLayout fl = new UIFormLayout();
		fl.setMargins(15, 0, 15, 0);
		fl.setHorizontalAlignment(IAlignmentConstants.ALIGN_CENTER);

		setupPanel = new UIPanel(fl);
		setupPanel.setBackground(new UIColor(40, 40, 40, 70));
		setupPanel.add(setupButton, fl.getConstraints(0, 0));
		
		
		// Create login panel.
		
		UIFormLayout loginFormLayout = new UIFormLayout();
		loginFormLayout.setMargins(10, 15, 15, 15);
		loginFormLayout.setVerticalAlignment(IAlignmentConstants.ALIGN_TOP);
		
		loginPanel = new UIPanel(loginFormLayout);
		loginPanel.setBackground(UIColor.white);
		
		// Create help panel.
		
		UIFormLayout helpFormLayout = new UIFormLayout();
		helpFormLayout.setMargins(10, 15, 15, 15);		
		helpFormLayout.setVerticalAlignment(IAlignmentConstants.ALIGN_TOP);
		
		helpPanel = new UIPanel(helpFormLayout);
		helpPanel.setBackground(UIColor.white);
		helpPanel.setVisible(false);
		
		// Create login button.
		
		loginButton = new UIButton("Login");
		loginButton.eventAction().addListener(this, "doShowLogin");
		
		// When the hover tab image is missing, pressed and mouse-over button images provide the
		// hover effect. Otherwise, mouse listeners show the hover tab icons.
		if (activeHeaderImage == null)
		{
			loginButton.setPressedImage(UIImage.getImage("/com/obnodor/visionx/images/login/34x34_lock.png"));
			loginButton.setMouseOverImage(UIImage.getImage("/com/obnodor/visionx/images/login/34x34_lock_over.png"));
		}
		else
		{
			loginButton.eventMouseEntered().addListener(this, "doOverLogin");
			loginButton.eventMouseExited().addListener(this, "doNotOverLogin");
		}
		
		loginButton.setFont(new UIFont("dialog", Font.PLAIN, 24));
		loginButton.setFocusable(false);
		loginButton.setHorizontalAlignment(IAlignmentConstants.ALIGN_LEFT);
		loginButton.setImage(UIImage.getImage("/com/obnodor/visionx/images/login/34x34_lock.png"));		
		loginButton.setBorderPainted(false);
		loginButton.setMargins(5, 15, 0, 0);
		loginButton.setBackground(null);

		loginButton.setMinimumSize(237, 54);
		loginButton.setMaximumSize(237, 54);
		
		// Create help button
		
		helpButton = new UIButton("Help");
		helpButton.eventAction().addListener(this, "doShowHelp");
		
		if (activeHeaderImage == null)
		{
			helpButton.setImage(UIImage.getImage("/com/obnodor/visionx/images/login/27x24_help.png"));
			helpButton.setPressedImage(UIImage.getImage("/com/obnodor/visionx/images/login/27x24_help.png"));
			helpButton.setMouseOverImage(UIImage.getImage("/com/obnodor/visionx/images/login/27x24_help_over.png"));
			helpButton.setMargins(5, 15, 0, 0);
			loginButton.setImageTextGap(18);
			
			helpButton.setMinimumSize(238, 40);
			helpButton.setMaximumSize(238, 40);
		}
		else
		{
			helpButton.setImage(UIImage.getImage("/com/obnodor/visionx/images/login/36x34_help.png"));
			helpButton.eventMouseEntered().addListener(this, "doOverHelp");
			helpButton.eventMouseExited().addListener(this, "doNotOverHelp");
			helpButton.setMargins(0, 12, 0, 0);
			loginButton.setImageTextGap(15);
			
			helpButton.setMinimumSize(238, 54);
			helpButton.setMaximumSize(238, 54);
		}
		
		helpButton.setFont(new UIFont("dialog", Font.PLAIN, 24));
		helpButton.setFocusable(false);
		helpButton.setHorizontalAlignment(IAlignmentConstants.ALIGN_LEFT);
		helpButton.setBorderPainted(false);
		helpButton.setImageTextGap(15);
		helpButton.setBackground(null);
		
		// Create the icons.
		
		loginIcon = new UIIcon();
		loginIcon.setImage(UIImage.getImage("/com/obnodor/visionx/images/login/tabs_login.png"));
		loginIcon.setHorizontalAlignment(IAlignmentConstants.ALIGN_LEFT);
		loginIcon.setVerticalAlignment(IAlignmentConstants.ALIGN_TOP);
		
		helpIcon = new UIIcon();
		helpIcon.setImage(UIImage.getImage("/com/obnodor/visionx/images/login/tabs_help.png"));
		helpIcon.setHorizontalAlignment(IAlignmentConstants.ALIGN_LEFT);
		helpIcon.setVerticalAlignment(IAlignmentConstants.ALIGN_TOP);
		helpIcon.setVisible(false);

		if (activeHeaderImage != null)
		{
			loginHoverIcon = new UIIcon();
			loginHoverIcon.setImage(activeHeaderImage);
			loginHoverIcon.setHorizontalAlignment(IAlignmentConstants.ALIGN_LEFT);
			loginHoverIcon.setVerticalAlignment(IAlignmentConstants.ALIGN_TOP);
			loginHoverIcon.setVisible(false);
			
			helpHoverIcon = new UIIcon();
			helpHoverIcon.setImage(UIImage.getImage("/com/obnodor/visionx/images/login/tabs_help_loginover.png"));
			helpHoverIcon.setHorizontalAlignment(IAlignmentConstants.ALIGN_LEFT);
			helpHoverIcon.setVerticalAlignment(IAlignmentConstants.ALIGN_TOP);
			helpHoverIcon.setVisible(false);
		}
		
		UIIcon loginShadowLeftIcon = new UIIcon();
		loginShadowLeftIcon.setImage(UIImage.getImage("/com/obnodor/visionx/images/login/shadow_left.png"));
		loginShadowLeftIcon.setHorizontalAlignment(IAlignmentConstants.ALIGN_LEFT);
		loginShadowLeftIcon.setVerticalAlignment(IAlignmentConstants.ALIGN_STRETCH);
		
		UIIcon loginShadowRightTopIcon = new UIIcon();
		loginShadowRightTopIcon.setImage(UIImage.getImage("/com/obnodor/visionx/images/login/shadow_right_top.png"));
		loginShadowRightTopIcon.setHorizontalAlignment(IAlignmentConstants.ALIGN_LEFT);
		loginShadowRightTopIcon.setVerticalAlignment(IAlignmentConstants.ALIGN_TOP);
		
		UIIcon loginShadowRightIcon = new UIIcon();
		loginShadowRightIcon.setImage(UIImage.getImage("/com/obnodor/visionx/images/login/shadow_right.png"));
		loginShadowRightIcon.setHorizontalAlignment(IAlignmentConstants.ALIGN_LEFT);
		loginShadowRightIcon.setVerticalAlignment(IAlignmentConstants.ALIGN_STRETCH);

		UIIcon loginShadowBottomIcon = new UIIcon();
		loginShadowBottomIcon.setImage(UIImage.getImage("/com/obnodor/visionx/images/login/bottom.png"));
		loginShadowBottomIcon.setHorizontalAlignment(IAlignmentConstants.ALIGN_LEFT);
		loginShadowBottomIcon.setVerticalAlignment(IAlignmentConstants.ALIGN_TOP);
		
		mainLayout = new UIFormLayout();
		mainLayout.setVerticalGap(0);
		mainLayout.setHorizontalGap(0);

		// Create the login panel content.
		
	    IFont fontDefault = UIFont.getDefaultFont().deriveFont(Font.PLAIN, 14);
	    IFont fontBoldDefault = UIFont.getDefaultFont().deriveFont(Font.BOLD, 14);

	    IFont fontSmall = UIFont.getDefaultFont().deriveFont(Font.PLAIN, 11);	 

	    UIIcon loginInnerShadowLeftIcon = new UIIcon();
		loginInnerShadowLeftIcon.setImage(UIImage.getImage("/com/obnodor/visionx/images/login/shadow_inner.png"));
		loginInnerShadowLeftIcon.setHorizontalAlignment(IAlignmentConstants.ALIGN_STRETCH);
		loginInnerShadowLeftIcon.setVerticalAlignment(IAlignmentConstants.ALIGN_TOP);
		
	    welcomeLabel = new UILabel("Welcome");
		welcomeLabel.setFont(new UIFont("dialog", Font.BOLD, 23));
		
		messageLabel = new UILabel("Please enter your username and password.");
		messageLabel.setFont(fontDefault);
		
		UIIcon loginSeparatorIcon = new UIIcon();
		loginSeparatorIcon.setImage(UIImage.getImage("/com/obnodor/visionx/images/login/separator.png"));
		loginSeparatorIcon.setHorizontalAlignment(IAlignmentConstants.ALIGN_STRETCH);
		
		UILabel userNameLabel = new UILabel("Username");
		userNameLabel.setFont(fontDefault);
		
		UILabel passwordLabel = new UILabel("Password");
		passwordLabel.setFont(fontDefault);
		
		newPasswordLabel = new UILabel("Password (new)");
		newPasswordLabel.setFont(fontDefault);
		
		confirmPasswordLabel = new UILabel("Password (confirm):");
		confirmPasswordLabel.setFont(fontDefault);
		
		userNameField = new UITextField();
		userNameField.setFont(fontDefault);
		userNameField.setMinimumSize(190, 20);
		
		passwordField = new UIPasswordField();
		passwordField.setFont(fontSmall);
		
		newPasswordField = new UIPasswordField();
		newPasswordField.setFont(fontSmall);
		
		confirmPasswordField = new UIPasswordField();
		confirmPasswordField.setFont(fontSmall);
		
		saveAuthCheckBox = new UICheckBox("Log me on automatically");
		saveAuthCheckBox.setBackground(null);
		saveAuthCheckBox.setFont(fontDefault);
		
		logonButton = new UIButton();
		logonButton.setFont(fontBoldDefault);
		logonButton.setDefaultButton(true);
		logonButton.setImageTextGap(10);
		logonButton.setMargins(5, 15, 5, 15);
		logonButton.setImage(UIImage.getImage("OK_SMALL"));
		logonButton.setText("Logon");
		logonButton.setBackground(null);
		logonButton.eventAction().addListener(application, "doLogin");

		cancelButton = new UIButton();
		cancelButton.setFont(fontBoldDefault);
		cancelButton.setText("Cancel");
		cancelButton.setMargins(5, 15, 5, 15);
		cancelButton.setBackground(null);

		cancelButton.eventAction().addListener(application, "doHideChangePassword");
		
		lostPasswordButton = new UIButton();
		lostPasswordButton.setText("Lost password");
		lostPasswordButton.setImage(UIImage.getImage("MESSAGE_QUESTION_SMALL"));
		lostPasswordButton.eventAction().addListener(application, "doLostPassword");
		lostPasswordButton.setBorderOnMouseEntered(true);
		lostPasswordButton.setMargins(3, 4, 3, 4);
		lostPasswordButton.setFocusable(false);

		loginPanel.add(loginInnerShadowLeftIcon, loginFormLayout.getConstraints(loginFormLayout.getTopAnchor(),
                                                                                loginFormLayout.getLeftAnchor(),
                                                                                null,
                                                                                loginFormLayout.getRightAnchor()));
        // The form layout's vertical gap applies to the components added after each setVerticalGap
        // call, so the gaps must stay in this order.
        loginPanel.add(welcomeLabel, loginFormLayout.getConstraints(0, 0, -1, 0));

        loginFormLayout.setVerticalGap(0);
        loginPanel.add(messageLabel, loginFormLayout.getConstraints(0, 1, -1, 1));

        loginFormLayout.setVerticalGap(12);
        loginPanel.add(loginSeparatorIcon, loginFormLayout.getConstraints(0, 2, -1, 2));
        loginFormLayout.setVerticalGap(10);
        
        loginPanel.add(userNameLabel, loginFormLayout.getConstraints(0, 4));
        loginPanel.add(userNameField, loginFormLayout.getConstraints(2, 4));
        loginPanel.add(passwordLabel, loginFormLayout.getConstraints(0, 5));
        loginPanel.add(passwordField, loginFormLayout.getConstraints(2, 5));

        loginPanel.add(lostPasswordButton, loginFormLayout.getVCenterConstraints(3, 5));

        loginPanel.add(newPasswordLabel, loginFormLayout.getConstraints(0, 6));
        loginPanel.add(newPasswordField, loginFormLayout.getConstraints(2, 6));
        loginPanel.add(confirmPasswordLabel, loginFormLayout.getConstraints(0, 7));
        loginPanel.add(confirmPasswordField, loginFormLayout.getConstraints(2, 7));

        loginPanel.add(saveAuthCheckBox, loginFormLayout.getConstraints(2, 8));

        // The 25 pixel gap separates the buttons in the last row from the checkbox above them.
        loginFormLayout.setVerticalGap(25);
        
        loginPanel.add(cancelButton, loginFormLayout.getConstraints(0, -1));
        loginPanel.add(logonButton, loginFormLayout.getConstraints(2, -1));
        
        IFormLayout.IConstraints c = loginFormLayout.getConstraints(messageLabel);
        c.setLeftAnchor(loginFormLayout.createAnchor(c.getLeftAnchor(), 10));
        
        c = loginFormLayout.getConstraints(loginSeparatorIcon);
        c.setLeftAnchor(loginFormLayout.getLeftAnchor());
        c.setRightAnchor(loginFormLayout.getRightAnchor());

        c = loginFormLayout.getConstraints(logonButton);
        // The anchor created here is immediately replaced by null, so the logon button ends up
        // with no left anchor.
        c.setLeftAnchor(loginFormLayout.createAnchor(c.getLeftAnchor(), -1));
        c.setLeftAnchor(null);

        c = loginFormLayout.getConstraints(cancelButton);
        c.setRightAnchor(null);

        c = loginFormLayout.getConstraints(saveAuthCheckBox);
        c.setRightAnchor(null);
		
		// Create the help panel content.

        UIFormLayout helpFormLayout2 = new UIFormLayout();
        helpFormLayout2.setMargins(0, 0, 0, 18);
        helpFormLayout2.setAnchorConfiguration("t1=20");

        UIPanel helpTextPanel = new UIPanel(helpFormLayout2);
        helpTextPanel.setBackground(null);
		
        UIIcon helpInnerShadowLeftIcon = new UIIcon();
        helpInnerShadowLeftIcon.setImage(UIImage.getImage("/com/obnodor/visionx/images/login/shadow_inner.png"));
        helpInnerShadowLeftIcon.setHorizontalAlignment(IAlignmentConstants.ALIGN_STRETCH);
        helpInnerShadowLeftIcon.setVerticalAlignment(IAlignmentConstants.ALIGN_TOP);
        
        UILabel helpLabel = new UILabel("Help for VisionX");
        helpLabel.setFont(new UIFont("dialog", Font.BOLD, 23));

        String imagePath = applicationInstance.getLauncher().getParameter(PARAM_ABOUT_TEXT_ADDRESS);
        StringBuilder sb = new StringBuilder();

        // The first line is shown bold
        for (String liItem : StringUtil.separateList(imagePath, "\n", true))
        {
            if (sb.length() > 0)
            {
                sb.append("<br/>");
            }

            // The buffer is empty only for the first line, so only that line is wrapped in bold.
            if (sb.length() == 0)
            {
                sb.append("<b>");
                sb.append(liItem);
                sb.append("</b>");
            }
            else
            {
                sb.append(liItem);
            }
        }

        UILabel label = new UILabel("<html>" + sb.toString() + "</html>");
        label.setFont(fontDefault);
        label.setHorizontalAlignment(IAlignmentConstants.ALIGN_LEFT);

        UIButton button = new UIButton("www.vendor.example");
        button.setImage(UIImage.getImage("/com/obnodor/visionx/images/16x16/earth.png"));
        button.setPressedImage(UIImage.getImage("/com/obnodor/visionx/images/16x16/earth.png"));
        button.setMouseOverImage(UIImage.getImage("/com/obnodor/visionx/images/16x16/earth_over.png"));
        button.setFont(fontDefault);
        button.setBorderPainted(false);
        button.setFocusable(false);
        button.setImageTextGap(10);
        button.setMargins(3, 0, 3, 0);
        button.eventAction().addListener(this, "doShowHomepage");
        button.setHorizontalAlignment(IAlignmentConstants.ALIGN_LEFT);
        
        UIButton button2 = new UIButton("help@vendor.example");
        button2.setImage(UIImage.getImage("/com/obnodor/visionx/images/16x16/mail.png"));
        button2.setPressedImage(UIImage.getImage("/com/obnodor/visionx/images/16x16/mail.png"));
        button2.setMouseOverImage(UIImage.getImage("/com/obnodor/visionx/images/16x16/mail_over.png"));
        button2.setFont(fontDefault);
        button2.setBorderPainted(false);
        button2.setFocusable(false);
        button2.setImageTextGap(10);
        button2.setMargins(3, 0, 3, 0);
        button2.eventAction().addListener(this, "doEmail");
        button2.setHorizontalAlignment(IAlignmentConstants.ALIGN_LEFT);
        
        UIIcon helpSeparatorIcon = new UIIcon();
        helpSeparatorIcon.setImage(UIImage.getImage("/com/obnodor/visionx/images/login/separator.png"));
        helpSeparatorIcon.setHorizontalAlignment(IAlignmentConstants.ALIGN_STRETCH);

        UIButton documentationButton = new UIButton("Documentation");
        documentationButton.eventAction().addListener(application, "doShowDocumentation");
        documentationButton.setFont(fontDefault);
        documentationButton.setFocusable(false);
        documentationButton.setHorizontalAlignment(IAlignmentConstants.ALIGN_LEFT);
        documentationButton.setImage(UIImage.getImage("/com/obnodor/visionx/images/24x24/documentation.png"));
        documentationButton.setPressedImage(UIImage.getImage("/com/obnodor/visionx/images/24x24/documentation.png"));
        documentationButton.setMouseOverImage(UIImage.getImage("/com/obnodor/visionx/images/24x24/documentation_over.png"));
        documentationButton.setBorderPainted(false);
        documentationButton.setMargins(0, 12, 0, 12);
        documentationButton.setImageTextGap(15);
        documentationButton.setBackground(null);
        
        UIButton aboutButton = new UIButton("About...");
        aboutButton.eventAction().addListener(application, "doAbout");
        aboutButton.setFont(fontDefault);
        aboutButton.setFocusable(false);
        aboutButton.setHorizontalAlignment(IAlignmentConstants.ALIGN_LEFT);
        aboutButton.setImage(UIImage.getImage("/com/obnodor/visionx/images/24x24/helpabout.png"));
        aboutButton.setPressedImage(UIImage.getImage("/com/obnodor/visionx/images/24x24/helpabout.png"));
        aboutButton.setMouseOverImage(UIImage.getImage("/com/obnodor/visionx/images/24x24/helpabout_over.png"));
        aboutButton.setBorderPainted(false);
        aboutButton.setMargins(0, 12, 0, 12);
        aboutButton.setImageTextGap(15);
        aboutButton.setBackground(null);
        
        UIButton licenseButton = new UIButton("Show license conditions");
        licenseButton.eventAction().addListener(application, "doShowLicense");
        licenseButton.setFont(fontDefault);
        licenseButton.setFocusable(false);
        licenseButton.setHorizontalAlignment(IAlignmentConstants.ALIGN_LEFT);
        licenseButton.setImage(UIImage.getImage("/com/obnodor/visionx/images/24x24/pdf.png"));
        licenseButton.setPressedImage(UIImage.getImage("/com/obnodor/visionx/images/24x24/pdf.png"));
        licenseButton.setMouseOverImage(UIImage.getImage("/com/obnodor/visionx/images/24x24/pdf_over.png"));
        licenseButton.setBorderPainted(false);
        licenseButton.setMargins(0, 12, 0, 12);
        licenseButton.setImageTextGap(15);
        licenseButton.setBackground(null);
        
        helpPanel.add(helpInnerShadowLeftIcon, helpFormLayout.getConstraints(helpFormLayout.getTopAnchor(),
                                                                             helpFormLayout.getLeftAnchor(),
                                                                             null,
                                                                             helpFormLayout.getRightAnchor()));
        helpPanel.add(helpLabel, helpFormLayout.getConstraints(0, 0, -1, 0));
        
        helpFormLayout.setVerticalGap(12);
        helpPanel.add(helpSeparatorIcon, helpFormLayout.getConstraints(0, 1, -1, 1));
        
        helpFormLayout.setVerticalGap(10);
        helpPanel.add(documentationButton, helpFormLayout.getConstraints(0, 3));
        helpPanel.add(aboutButton, helpFormLayout.getConstraints(0, 4));
        helpPanel.add(licenseButton, helpFormLayout.getConstraints(0, 7));
        helpTextPanel.add(label, helpFormLayout2.getConstraints(-1, 0));
        helpTextPanel.add(button, helpFormLayout2.getConstraints(-1, 1, -1, 1));
        helpTextPanel.add(button2, helpFormLayout2.getConstraints(-1, 2, -1, 2));

        helpPanel.add(helpTextPanel, helpFormLayout.getConstraints(-1, 3, -1, -1));

        // Create the exit button
        
        exitButton = new UIButton();
        exitButton.setBackground(null);
        exitButton.setBorderOnMouseEntered(true);
        exitButton.setForeground(UIColor.white);
        exitButton.setText("Exit");
        exitButton.setImage(UIFontAwesome.getImage("FontAwesome.close;size=24", 25, UIColor.white));
        
        // Final alignment
        
        exitButton.setHorizontalTextPosition(IAlignmentConstants.ALIGN_CENTER);
        exitButton.setVerticalTextPosition(IAlignmentConstants.ALIGN_BOTTOM);
        exitButton.setVerticalAlignment(IAlignmentConstants.ALIGN_CENTER);
        exitButton.setHorizontalAlignment(IAlignmentConstants.ALIGN_CENTER);
        exitButton.setFont(UIFont.getDefaultFont().deriveFont(Font.BOLD, 11));
        exitButton.setImageTextGap(2);
        exitButton.setMargins(5, 20, 5, 20);
        exitButton.setFocusable(false);

        // Listeners
        
        exitButton.eventAction().addListener(applicationInstance.getLauncher(), "dispose");
        exitButton.eventMouseEntered().addListener(new CloseButtonHoverListener(this, clr));
        exitButton.eventMouseExited().addListener(new CloseButtonExitListener(this));
        
        // Layout the exit panel
        
        UIFormLayout fl2 = new UIFormLayout();
        fl2.setMargins(5, 0, 5, 0);
        fl2.setHorizontalAlignment(IAlignmentConstants.ALIGN_CENTER);

        exitPanel = new UIPanel(fl2);
        exitPanel.setBackground(new UIColor(20, 20, 20, 120));
        exitPanel.add(exitButton, fl2.getConstraints(0, 0));

		// Create the main login tab content.

		setLayout((ILayout)mainLayout);
		setBackground(null);
		
		setMaximumSize(730, 768);
		
		// The tab images share one cell. doShowLogin, doShowHelp and the hover handlers make sure
		// only one of them is visible.
		add(loginIcon, mainLayout.getConstraints(0, 0, -1, 0));
		add(helpIcon, mainLayout.getConstraints(0, 0, -1, 0));

		if (loginHoverIcon != null)
		{
			add(loginHoverIcon, mainLayout.getConstraints(0, 0, -1, 0));
			add(helpHoverIcon, mainLayout.getConstraints(0, 0, -1, 0));
		}
		
		add(loginShadowLeftIcon, mainLayout.getConstraints(0, 2, 0, -2));
		
		add(loginPanel, mainLayout.getConstraints(1, 2, -2, -2));
		add(helpPanel, mainLayout.getConstraints(1, 2, -2, -2));
		
		add(loginShadowRightTopIcon, mainLayout.getConstraints(-1, 2, -1, 2));
		add(loginShadowRightIcon, mainLayout.getConstraints(-1, 3, -1, -2));
		add(loginShadowBottomIcon, mainLayout.getConstraints(0, -1, -1, -1));
	    
		// The tab buttons are added last, so with normal add order they are painted on top of the
		// tab images.
		add(loginButton, mainLayout.getConstraints(0, 0), VisionX.isWrongAddOrder() ? 0 : -1);
		add(helpButton, mainLayout.getConstraints(1, 1), VisionX.isWrongAddOrder() ? 0 : -1);

		c = mainLayout.getConstraints(loginShadowRightTopIcon);
		c = mainLayout.getConstraints(helpButton);
		c.setTopAnchor(null);
		
		IFormLayout.IConstraints shadowLeft = mainLayout.getConstraints(loginShadowLeftIcon);
		// Removing the right anchor lets the left shadow take its own width. The panels then start
		// at its right edge.
		shadowLeft.setRightAnchor(null);
		
		// The panels start right of the left shadow
		
		c = mainLayout.getConstraints(loginPanel);
		c.setLeftAnchor(shadowLeft.getRightAnchor());
		
		c = mainLayout.getConstraints(helpPanel);
		c.setLeftAnchor(shadowLeft.getRightAnchor());
		
		// Manual mode is set before the user name is preset, so the fields are already enabled and
		// the correct heading is shown.
		setMode(ILogin.LoginMode.Manual);

		// Preset the user name from the launcher parameter or the registry.
		
		ILauncher l = application.getLauncher();
		
		String savedUserName = l.getParameter("Application.Login.username");
		
		// A non-empty launcher parameter takes precedence over the user name stored in the
		// registry.
		if (savedUserName != null && savedUserName.length() > 0)
		{
			setUserName(savedUserName);
		}
		else
		{
			setUserName(l.getRegistryKey("username"));
		}
    }
    
    //////////////////////////////////////////////////////////////////////////////////////////
    // Methods for login capabilities.
    //////////////////////////////////////////////////////////////////////////////////////////
    
    /**
     * Gets whether the login shows: the tab or, while connected, its change-password dialog.
     * 
	 * @return <code>true</code> if the tab or its change-password dialog is visible.
	 */
    @Override
	public boolean isVisible()
    {
    	return super.isVisible() || (loginDialog != null && loginDialog.isVisible());
    }
    
    /**
     * Shows or hides the login component.
     * 
	 * @param visible <code>true</code> to show the component, <code>false</code> to hide it.
	 */
    @Override
	public void setVisible(boolean visible)
    {
    	// We ignore everything if the whole ui is locked.
    	
    	if (locked)
		{
    		return;
		}
    	
    	// Only change if we have to change.
    	
    	if (visible == isVisible() && loginMode == LoginMode.Automatic)
		{
    		return;
		}
    	
    	// Visibility also influences the menu.
    	
    	boolean connected = application.isConnected();

		// The Login and Logout menu items always show the opposite of the connection state.
		application.getMenu().setItemVisible("File/Login", !connected);
		application.getMenu().setItemVisible("File/Logout", connected);
    	
		// Hide exit if connected
		
		exitPanel.setVisible(!connected && loginMode == LoginMode.Manual);

		// The desktop holds the login components.
		
    	IDesktopPanel panel = application.getDesktopPane();

    	// This one is invalid now.
    	
    	if (!visible || loginDialog == null)
		{
	    	dialogUserNameField = null;
	    	onlineRadioButton = null;
	    	visionXRadioButton = null;
		}
    	
    	if (!visible)
    	{
    		// Hiding disposes of the change-password dialog, so the next show creates a fresh one.
    		if (loginDialog != null)
			{
    			loginDialog.setVisible(false);
    			loginDialog = null;
			}
    		
    		// Reset pending user name.
    		
    		pendingUserName = null;
    		
    		// We also hide our own login.
    		
    		super.setVisible(false);
    		
    		// Remove login components from desktop.
    		
    		panel.remove(logoIcon);
    		panel.remove(statusLabel);
    		panel.remove(statusDetailsLabel);
    		panel.remove(setupPanel);
    		panel.remove(this);
    		panel.remove(betaIcon);
    	}
    	else
		{
    		// While connected, a password change uses a separate Login dialog instead of this tab.
    		// The getters and setters below delegate to that dialog for as long as loginDialog is
    		// not null.
    		if (loginMode == LoginMode.ChangePassword && connected)
			{
				if (loginDialog == null)
				{
					loginDialog = new Login();
					loginDialog.configure(application);
					loginDialog.setMode(loginMode);
					
					if (loginDialog.getButtonPanel().getResource() instanceof JPanel)
					{
						((JPanel)loginDialog.getButtonPanel().getResource()).setBorder(BorderFactory.createMatteBorder(1, 1, 0, 0, Color.LIGHT_GRAY));
					}
					
					if (loginDialog.getTitlePanel().getResource() instanceof JPanel)
					{
						((JPanel)loginDialog.getTitlePanel().getResource()).setBorder(BorderFactory.createMatteBorder(0, 1, 1, 0, Color.LIGHT_GRAY));
					}					
					
					// A user name set while connected is kept in pendingUserName by setUserName
					// and applied here once the dialog exists. It is cleared afterwards, so it is
					// applied only once.
					if (pendingUserName != null)
					{
						// Set the correct username.
						loginDialog.setUserName(pendingUserName);
					}
					
					// For SaaS licenses, the dialog's input panel is wrapped in a new panel that
					// adds the Online/VisionX account choice above the fields.
					if (application.getLicenseInformation().isSaaS())
					{
						// We exchange the image.
						loginDialog.setInfoImage(UIImage.getImage("/com/obnodor/visionx/images/visionx_login_saas.png"));
						
						// Now we add the user account options on top.
						UIPanel dialogInputPanel = loginDialog.getInputPanel();
						UIFormLayout layout = (UIFormLayout)dialogInputPanel.getLayout();
						
						for (int index = 0, count = dialogInputPanel.getComponentCount(); index < count; index++)
						{
							IComponent component = dialogInputPanel.getComponent(index);
							
							// The first component named "UserName" is remembered so that
							// doChangeOption can fill it. If no such component exists,
							// dialogUserNameField stays null.
							if (dialogUserNameField == null && "UserName".equals(component.getName()))
							{
								dialogUserNameField = (UITextField)component;
							}
							
							// We use the full width of the text fields.
							if (component instanceof ITextField && component.isVisible())
							{
								IFormLayout.IConstraints c = layout.getConstraints(component);
								c.setRightAnchor(layout.getRightMarginAnchor());
							}								
						}
						
						UIPanel parent = (UIPanel)dialogInputPanel.getParent();
						
						UIBorderLayout borderLayout = new UIBorderLayout();
						borderLayout.setMargins(0, 0, 0, 0);
						
						UIPanel panelInput = new UIPanel(borderLayout);
						onlineRadioButton = new UIRadioButton("Online");
						onlineRadioButton.setFont(UIFont.getDefaultFont().deriveFont(Font.BOLD));
						visionXRadioButton = new UIRadioButton("VisionX");
						
						UIFlowLayout layoutRB = new UIFlowLayout();
						layoutRB.setMargins(5, 10, 5, 10);
						layoutRB.setHorizontalAlignment(IAlignmentConstants.ALIGN_LEFT);
						
						// Selecting the online button here fires doChangeOption at once because
						// auto dispatch is enabled. The user name field is therefore prefilled
						// with the company name.
						ActionGroup options = new ActionGroup(new IToggleActionComponent[] {onlineRadioButton, visionXRadioButton});
						options.setAutoDispatchActionEventOnSetSelect(true);
						options.eventAction().addListener(this, "doChangeOption");
						options.setSelectedButton(onlineRadioButton);
								
						UIPanel panelSouth  = new UIPanel(layoutRB);
						panelSouth.setBackground(UIColor.white);
						panelSouth.add(new UILabel("User account: "));
						panelSouth.add(onlineRadioButton);
						panelSouth.add(new UILabel(" or "));
						panelSouth.add(visionXRadioButton);
						panelInput.add(panelSouth, BorderLayout.NORTH);
						panelInput.add(dialogInputPanel, BorderLayout.CENTER);
						
						// Finally alter the parent
						parent.add(panelInput, BorderLayout.CENTER);
					}
				}
				
				// Reset pending user name.
				
				pendingUserName = null;
				
				// Own.
				
				loginDialog.setVisible(visible);
			}
    		else
			{
				pendingUserName = null;
				
				// In automatic mode or with visible setup, the status is shown instead of the login tab.
				
				UIFormLayout l = (UIFormLayout)panel.getLayout();

				if (loginMode == LoginMode.Automatic || setupPanel.isVisible())
				{
					// In automatic mode, or while the setup panel is visible, the tab itself and
					// the beta icon are removed. Only the logo, the status labels and the setup
					// panel remain on the desktop.
					panel.remove(this);
					panel.remove(betaIcon);
					// Each desktop component is added at index 0 or appended at the end, depending
					// on VisionX.isWrongAddOrder(). This keeps the z-order the same on every
					// platform; the same choice is made for every add to the desktop.
					panel.add(logoIcon, l.getCenterConstraints(0, 0, -1, -1), VisionX.isWrongAddOrder() ? 0 : -1);
					IFormLayout.IConstraints c = l.getConstraints(logoIcon);
					
					// By default, in automatic mode we set this
					
					setStatus("Let's go");
					panel.add(statusLabel, l.getConstraints(l.createAnchor(c.getBottomAnchor(), -15), l.getLeftAnchor(), null, l.getRightAnchor()), VisionX.isWrongAddOrder() ? 0 : -1);
					c = l.getConstraints(statusLabel);
					
					// The details label sits 3 pixels below the status label, and the setup panel
					// follows 5 pixels below the details label, forming one vertical stack under
					// the logo.
					panel.add(statusDetailsLabel, l.getConstraints(l.createAnchor(c.getBottomAnchor(), 3), l.getLeftAnchor(), null, l.getRightAnchor()), VisionX.isWrongAddOrder() ? 0 : -1);
					c = l.getConstraints(statusDetailsLabel);

					panel.add(setupPanel, l.getConstraints(l.createAnchor(c.getBottomAnchor(), 5), l.getLeftAnchor(), null, l.getRightAnchor()), VisionX.isWrongAddOrder() ? 0 : -1);
				}
				else
				{
					// In manual mode the status components are removed first, so the tab and the
					// status stack never appear together on the desktop.
					panel.remove(logoIcon);
					panel.remove(statusLabel);
					panel.remove(statusDetailsLabel);
					panel.remove(setupPanel);
					panel.add(this,	l.getConstraints(l.createAnchor(l.getTopMarginAnchor()), 
													 l.createAnchor(l.getLeftMarginAnchor()),
													 l.createAnchor(l.getBottomAnchor()),
													 l.createAnchor(l.getRightMarginAnchor())), VisionX.isWrongAddOrder() ? 0 : -1);                    
					
	                IFormLayout.IConstraints c = l.getConstraints(this);
	                
	                // The beta icon is anchored to the tab's own constraints, 30 pixels below its
	                // top and 25 pixels in from its right edge, so it moves with the tab.
	                panel.add(betaIcon, l.getConstraints(l.createAnchor(c.getTopAnchor(), 30), null, null, l.createAnchor(c.getRightAnchor(), 25)), VisionX.isWrongAddOrder() ? 0 : -1);
					// Focus is requested later because the tab has only just been added to the
					// desktop and cannot take focus yet.
					invokeLater(this, "doRequestFocus");
				}
				
				super.setVisible(visible);
				
				// The exit panel is added only when an install directory exists; otherwise it is
				// never placed on the desktop.
				if (HeadlessUtil.getInstallDirectory() != null)
				{
					// Exit is only offered with an install directory	
					
					panel.add(exitPanel, l.getConstraints(0, -2, -1, -2), VisionX.isWrongAddOrder() ? 0 : -1);
				}
			}

    	}
    }
    
    /**
     * Sets the login mode.
     * 
     * @param loginMode the login mode.
     * @see ILogin.LoginMode
     */
    @Override
	public void setMode(LoginMode loginMode)
    {
    	// We ignore everything if the whole ui is locked.
    	
    	if (locked)
		{
    		return;
		}

    	this.loginMode = loginMode;
    	
		// Clearing the error first resets the welcome text to match the new mode, because setError
		// reads loginMode.
		setError(null);

		// Every mode change returns to the login tab, even if the help tab was shown.
		doShowLogin();
		
    	if (this.loginMode == LoginMode.Automatic)
    	{
    		loginButton.setImageTextGap(13);
    		loginButton.setMargins(5, 20, 0, 0);
    		loginButton.setImage(UIImage.getImage("/com/obnodor/visionx/images/loader.gif"));
    		if (loginHoverIcon == null)
    		{
	    		loginButton.setPressedImage(UIImage.getImage("/com/obnodor/visionx/images/loader.gif"));
	    		loginButton.setMouseOverImage(UIImage.getImage("/com/obnodor/visionx/images/loader.gif"));
    		}
    		// In automatic mode the tab buttons lose their listeners, so the user cannot switch
    		// tabs while authentication runs.
    		loginButton.eventAction().removeAllListeners();
    		if (loginHoverIcon == null)
    		{
    			// Without hover tab images, the mouse-over image is set to the normal image, so no
    			// hover effect is shown on the help button.
    			helpButton.setMouseOverImage(helpButton.getImage());
    		}
    		helpButton.eventAction().removeAllListeners();
    		
    		userNameField.setEnabled(false);
    		passwordField.setEnabled(false);
    		newPasswordField.setEnabled(false);
    		confirmPasswordField.setEnabled(false);
    		saveAuthCheckBox.setEnabled(false);
   			logonButton.setEnabled(false);
    		lostPasswordButton.setEnabled(false);

    		cancelButton.setVisible(false);
    		setupPanel.setVisible(false);
    		statusDetailsLabel.setVisible(false);
            
    		messageLabel.setText("Automatic authentication is performed.");
    	}
    	else
    	{
    		// 18 and 15 are the same image gaps that configure uses for the two header styles.
    		loginButton.setImageTextGap(loginHoverIcon == null ? 18 : 15);
    		
    		loginButton.eventAction().removeAllListeners();
    		loginButton.eventAction().addListener(this, "doShowLogin");
    		helpButton.eventAction().removeAllListeners();
    		helpButton.eventAction().addListener(this, "doShowHelp");

    		// When a password change is forced, the user name and current password cannot be
    		// edited. Only the new password fields can be.
    		boolean forceCP = application.isForceChangePassword();
    		
    		userNameField.setEnabled(!forceCP);
    		passwordField.setEnabled(!forceCP);
    		
    		newPasswordField.setEnabled(true);
    		confirmPasswordField.setEnabled(true);
    		
    		boolean chpwvisible = loginMode == LoginMode.ChangePassword;
    		
    		newPasswordLabel.setVisible(chpwvisible);
    		newPasswordField.setVisible(chpwvisible);
    		confirmPasswordLabel.setVisible(chpwvisible);
    		confirmPasswordField.setVisible(chpwvisible);
    		
    		// Only clear password in case of re-authentication.
    		
    		if (application.isConnected())
			{
    			passwordField.setText("");
			}

    		newPasswordField.setText("");
    		confirmPasswordField.setText("");
    		
    		if (chpwvisible)
			{
    			welcomeLabel.setText("Change password");
			}
    		else
			{
          		messageLabel.setText("Please enter your username and password.");
			}
    		
    		lostPasswordButton.setEnabled(true);
    		lostPasswordButton.setVisible(lostPasswordEnabled && !chpwvisible && !application.isConnected());
    		cancelButton.setVisible(chpwvisible);
    		
    		setupPanel.setVisible(!chpwvisible && setupVisible);
    		// The status label is shown only when setup is hidden and a status text has been set.
    		this.statusLabel.setVisible(!setupVisible && this.statusLabel.getText() != null);
    		statusDetailsLabel.setVisible(false);
            
    		// Boolean.valueOf returns false for a missing parameter, so auto login stays disabled
    		// unless the parameter is "true".
    		setAutoLoginEnabled(Boolean.valueOf(application.getLauncher().getParameter("Application.Login.autologin")));
    		
    		saveAuthCheckBox.setEnabled(true);
    		saveAuthCheckBox.setVisible(autoLoginEnabled && !chpwvisible);
    		// The auto-login checkbox always starts unchecked after each mode change.
    		saveAuthCheckBox.setSelected(false);
    	}
    }

    /**
     * Gets the login mode.
     * 
     * @return loginMode the login mode.
     * @see ILogin.LoginMode
     */
    @Override
	public ILogin.LoginMode getMode()
    {
    	return loginMode;
    }
    
    ////////////////////////////////////////////////////////////////////////////////////////////
    // Methods to set user inputs.
    ////////////////////////////////////////////////////////////////////////////////////////////
    
    /**
     * Sets the new password for a password change.
     * 
     * @param newPassword the new password.
     */
	public void setNewPassword(String newPassword)
    {
    	if (loginDialog != null)
		{
    		loginDialog.setNewPassword(newPassword);
		}
    	else
		{
			newPasswordField.setText(newPassword);
		}
    }
    
    /**
     * Gets the changed password. If the password wasn't changed then <code>null</code> is returned.
     * 
     * @return the new password or <code>null</code> if password didn't change.
     */
	public String getNewPassword()
    {
    	// We are in full-fat dialog mode
    	
    	if (loginDialog != null)
		{
    		return loginDialog.getNewPassword();
		}
    	
    	// Outside change-password mode, no new password is reported even if the fields contain
    	// text.
    	if (loginMode == LoginMode.ChangePassword)
    	{
    		// An empty new password means the password does not change, and null is returned.
    		if (newPasswordField.getText().length() == 0)
    		{
    			return null;
    		}
    		else
    		{
    			// A mismatch between the new and confirm fields throws a SecurityException instead
    			// of returning a value.
    			if (!newPasswordField.getText().equals(confirmPasswordField.getText()))
    			{
    				throw new SecurityException("The passwords are different!");
    			}
    			else
    			{
    				return newPasswordField.getText();
    			}
    		}
    	}
    	else
    	{
    		return null;
    	}
    }
    
    /**
     * Sets the login password.
     * 
     * @param password the password.
     */
	public void setPassword(String password)
    {
    	// We are in full-fat dialog mode
    	
    	if (loginDialog != null)
		{
    		loginDialog.setPassword(password);
		}
    	else
		{
			passwordField.setText(password);
		}
    }
    
    /**
     * Gets the login password.
     * 
     * @return the password.
     */
	public String getPassword()
    {
    	if (loginDialog != null)
		{
    		return loginDialog.getPassword();
		}
    	else
		{
			return passwordField.getText();
		}
    }
    
    /**
     * Sets the login username.
     * 
     * @param userName the username.
     */
    @Override
	public void setUserName(String userName)
    {
    	// We are in full-fat dialog mode
    	
    	if (loginDialog != null)
		{
    		loginDialog.setUserName(userName);
		}
    	else
    	{
    		// While connected, the user name is kept for the login dialog.
    		
    		if (!application.isConnected())
			{
    			userNameField.setText(userName);
			}
    		else
    		{
    			pendingUserName = userName;
    		}
    	}
    }
    
    /**
     * Gets the login username.
     * 
     * @return the username.
     */
	public String getUserName()
    {
    	// We are in full-fat dialog mode
    	
    	if (loginDialog != null)
		{
    		return loginDialog.getUserName();
		}
    	else
    	{
    		return userNameField.getText();
    	}
    }
    
    //////////////////////////////////////////////////////////////////////////////////////////
    // Methods for error message.
    //////////////////////////////////////////////////////////////////////////////////////////
    
    /**
     * Sets an error message. If null then no error message should be shown.
     * 
     * @param error the error message.
     */
    @Override
	public void setError(String error)
    {
    	if (loginDialog != null)
		{
			loginDialog.setError(error);
		}
    	else if (error != null && error.length() > 0)
		{
			errorMessage = error;

			welcomeLabel.setForeground(UIColor.red);
			welcomeLabel.setText(error);
		}
		else
		{
			errorMessage = null;
			
			welcomeLabel.setForeground(UIColor.black);
			
			// The default heading depends on the mode, so setError(null) also resets the heading
			// after a mode change.
			if (loginMode == LoginMode.ChangePassword)
			{
				welcomeLabel.setText("Change password");
			}
			else
			{
				welcomeLabel.setText("Welcome");
			}
		}
    }

    /**
     * Gets the error message. Must return null if no error exists.
     * 
     * @return the error message.
     */
    @Override
	public String getError()
    {
    	// We are in full-fat dialog mode
    	
    	if (loginDialog != null)
		{
    		return loginDialog.getError();
		}
    	else
		{
			return errorMessage;
		}
    }
    
    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Additional methods.
    ///////////////////////////////////////////////////////////////////////////////////////////////
    
    /**
     * Gets the UI component of this login.
     * 
     * @return this component or the dialog UI component if available.
     */
    public IComponent getComponent()
	{
    	// We are in full-fat dialog mode
    	
    	if (loginDialog != null)
		{
    		return loginDialog.getComponent();
		}
    	else
		{
			return this;
		}
	}
    
    /**
     * Sets the automatic authentication.
     * 
     * @param save <code>true</code> to activate the automatic authentication.
     */
	public void setSaveAuthentication(boolean save)
    {
    	saveAuthCheckBox.setSelected(save);
    }
    
    /**
     * Returns if automatic authentication has been selected.
     * 
     * @return <code>true</code> for automatic authentication.
     */
	public boolean isSaveAuthentication()
    {
    	return saveAuthCheckBox.isSelected();
    }
    
    /**
     * Sets the confirmation code.
     * 
     * @param code the confirmation code.
     */
	public void setConfirmationCode(String code)
    {
    	confirmationCode = code;
    }
    
    /**
     * Gets the confirmation code.
     * 
     * @return the confirmation code.
     */
	public String getConfirmationCode()
    {
    	return confirmationCode;
    }
    
    /**
     * Sets the timeout.
     * 
     * @param timeout the timeout.
     */
	public void setTimeout(long timeout)
    {
    	this.timeout = timeout;
    }
    
    /**
     * Gets the timeout.
     * 
     * @return the timeout.
     */
	public long getTimeout()
    {
    	return timeout;
    }
    
    /**
     * Sets the time.
     * 
     * @param timeValue the time.
     */
	public void setTime(long timeValue)
    {
    	time = timeValue;
    }
    
    /**
     * Gets the time.
     * 
     * @return the time.
     */
	public long getTime()
    {
    	return time;
    }
    
    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Methods for automatic authentication.
    ///////////////////////////////////////////////////////////////////////////////////////////////
    
    /**
     * Sets the status message, e.g. on automatic authentication.
     * 
     * @param status the status message.
     */
    @Override
	public void setStatus(String status)
    {
    	// The status text is applied through a task queued on the UI thread, so getStatus may
    	// still return the old text right after this call.
    	AutomaticLoginMessageTask task = new AutomaticLoginMessageTask(this, status);
    	
		try
		{
			// A failure to queue the task is reported through error instead of being thrown to the
			// caller.
			UIComponent.invokeLater(task);
		}
		catch (Exception e)
		{
			error(e);
		}
    }
    
    /**
     * Gets the status message, e.g. on automatic authentication.
     * 
     * @return the status message.
     */
    @Override
	public String getStatus()
    {
    	// The text is read through getObject, so the value is null when no status has been set.
    	return (String)statusLabel.getObject("text");
    }
    
    /**
     * Sets details status message, e.g. on automatic authentication.
     * 
     * @param status the status message.
     */
    @Override
	public void setStatusDetails(String status)
    {
    	LoginMessageTask task = new LoginMessageTask(this, status);
    	
		try
		{
			UIComponent.invokeLater(task);
		}
		catch (Exception e)
		{
			error(e);
		}
    }
    
    /**
     * Gets the details status message, e.g. on automatic authentication.
     * 
     * @return the details status message.
     */
    @Override
	public String getStatusDetails()
    {
    	return (String)statusDetailsLabel.getObject("text");
    }
    
    //////////////////////////////////////////////////////////////////////////////////////////
    // Additional methods.
    //////////////////////////////////////////////////////////////////////////////////////////
    
	/**
	 * Sets whether the "lost password" button is visible.
	 * 
	 * @param lostPasswordEnabled <code>true</code> to show it.
	 */
	public void setLostPasswordEnabled(boolean lostPasswordEnabled) 
	{
		this.lostPasswordEnabled = lostPasswordEnabled;
	}
	
	/**
	 * Returns whether the "lost password" button is visible.
	 * 
	 * @return <code>true</code> to show it.
	 */
	public boolean isLostPasswordEnabled() 
	{
		return lostPasswordEnabled;
	}
	
	/**
	 * Sets whether the auto login checkbox is shown.
	 * 
	 * @param autoLoginEnabled auto log on enabled.
	 */
	public void setAutoLoginEnabled(boolean autoLoginEnabled)
	{
		this.autoLoginEnabled = autoLoginEnabled;
	}
	
	/**
	 * Returns if an auto log on allowed.
	 * 
	 * @return auto log on.
	 */
	public boolean isAutoLoginEnabled() 
	{
		return autoLoginEnabled;
	}
	
	/**
	 * Sets whether setup is visible.
	 * 
	 * @param setupVisible <code>true</code> to show it.
	 */
	public void setSetupVisible(boolean setupVisible) 
	{
		this.setupVisible = setupVisible;
		
		// The layout is rearranged only in manual mode. In other modes only the flag is stored,
		// and it is used by the next setMode call.
		if (loginMode == LoginMode.Manual)
		{
			// Configure layout asynchronously
			
			LoginLayoutTask task = new LoginLayoutTask(this, setupVisible);
			
			try
			{
				UIComponent.invokeLater(task);
			}
			catch (Exception e)
			{
				error(e);
			}
		}
	}
	
	/**
	 * Returns whether setup is visible.
	 * 
	 * @return <code>true</code> to show it.
	 */
	public boolean isSetupVisible() 
	{
		return setupVisible;
	}

	/**
	 * Returns whether the online option for the user account is currently selected.
	 * 
	 * @return <code>true</code> online option selected.
	 */
	public boolean isOnlineOptionSelected()
	{
		// This returns false whenever no SaaS dialog is open, because the radio buttons are then
		// null.
		return onlineRadioButton != null && onlineRadioButton.isSelected();
	}	
	
	/**
	 * Requests the focus according to the component states.
	 */
	public void doRequestFocus()
	{
		// While setup is visible, focus is not moved, so the setup button keeps it.
		if (setupVisible)
		{
			return;
		}
		
		// Request the correct focus.
		
		if (userNameField.getText() == null || userNameField.getText().length() <= 0)
		{
			userNameField.requestFocus();
		}
		else if (loginMode == LoginMode.ChangePassword && passwordField.getText() != null && passwordField.getText().length() > 0)
		{
			newPasswordField.requestFocus();
		}
		else
		{
			passwordField.requestFocus();
		}
	}
	
    /**
     * Event handler method: Invoked when the mouse enters the login button if hover tab images are available.
     */
    public void doOverLogin()
    {
    	// The hover image is shown only when the mouse is over the tab that is currently inactive.
    	// These handlers are registered only when hover images exist, so the hover icons are not
    	// null here.
    	if (helpPanel.isVisible())
    	{
        	helpHoverIcon.setVisible(true);
        	loginHoverIcon.setVisible(false);
    	} 
    }
    
    /**
     * Event handler method: Invoked when the mouse leaves the login button if hover tab images are available.
     */
    public void doNotOverLogin()
    {
    	loginHoverIcon.setVisible(false);
    	helpHoverIcon.setVisible(false);
    }
    
    /**
     * Event handler method: Invoked when the mouse enters the help button if hover tab images are available.
     */
    public void doOverHelp()
    {
    	if (loginPanel.isVisible())
    	{
    		loginHoverIcon.setVisible(true);
    		helpHoverIcon.setVisible(false);    		
    	}    	
    }
    
    /**
     * Event handler method: Invoked when the mouse leaves the help button if hover tab images are available.
     */
    public void doNotOverHelp()
    {
    	loginHoverIcon.setVisible(false);
    	helpHoverIcon.setVisible(false);    	
    }

    /**
     * Event handler method: Invoked to show the login panel.
     */
    public void doShowLogin()
    {
    	loginPanel.setVisible(true);
    	helpPanel.setVisible(false);
    	loginIcon.setVisible(true);
    	helpIcon.setVisible(false);
    	loginButton.setImage(UIImage.getImage("/com/obnodor/visionx/images/login/34x34_lock.png"));
    	helpButton.setImage(UIImage.getImage("/com/obnodor/visionx/images/login/27x24_help.png"));

    	// Without hover tab images, the active tab is shown by swapping button sizes and margins:
    	// the active button is 54 pixels tall and the inactive one 40.
    	if (loginHoverIcon == null)
    	{
			loginButton.setMargins(5, 15, 0, 0);

			loginButton.setMinimumSize(237, 54);
			loginButton.setMaximumSize(237, 54);
			
			helpButton.setMargins(0, 12, 0, 0);
			
			helpButton.setMinimumSize(238, 40);
			helpButton.setMaximumSize(238, 40);
	
			loginButton.setPressedImage(UIImage.getImage("/com/obnodor/visionx/images/login/34x34_lock.png"));
			loginButton.setMouseOverImage(UIImage.getImage("/com/obnodor/visionx/images/login/34x34_lock_over.png"));
			helpButton.setPressedImage(UIImage.getImage("/com/obnodor/visionx/images/login/27x24_help.png"));
			helpButton.setMouseOverImage(UIImage.getImage("/com/obnodor/visionx/images/login/27x24_help_over.png"));
    	}
    	else
    	{
    		loginHoverIcon.setVisible(false);
    		helpHoverIcon.setVisible(false);
    	}
    	
    	// Clearing the top anchors lets both buttons be laid out again from their new sizes.
    	IFormLayout.IConstraints c = mainLayout.getConstraints(helpButton);
    	c.setTopAnchor(null);
    	c = mainLayout.getConstraints(loginButton);
    	c.setTopAnchor(null);

    	// The logon button is enabled only while the login tab is shown, so the default button
    	// cannot trigger a login from the help tab.
    	logonButton.setEnabled(true);
    	
    	doRequestFocus();
    }

    /**
     * Event handler method: Invoked to show the help panel.
     */
    public void doShowHelp()
    {
    	helpPanel.setVisible(true);
    	// The help panel takes the login panel's current size, so switching tabs does not resize
    	// the area. This is done before the login panel is hidden.
    	helpPanel.setPreferredSize(loginPanel.getSize());
    	loginPanel.setVisible(false);
    	loginIcon.setVisible(false);
    	helpIcon.setVisible(true);
    	loginButton.setImage(UIImage.getImage("/com/obnodor/visionx/images/login/24x24_lock.png"));
    	helpButton.setImage(UIImage.getImage("/com/obnodor/visionx/images/login/36x34_help.png"));

    	if (loginHoverIcon == null)
    	{    	
    		loginButton.setMargins(1, 15, 0, 0);
    		
    		loginButton.setMinimumSize(237, 40);
    		loginButton.setMaximumSize(237, 40);
    		
    		helpButton.setMargins(5, 12, 0, 0);
    		
    		helpButton.setMinimumSize(238, 54);
    		helpButton.setMaximumSize(238, 54);
    		
    		loginButton.setPressedImage(UIImage.getImage("/com/obnodor/visionx/images/login/24x24_lock.png"));
    		loginButton.setMouseOverImage(UIImage.getImage("/com/obnodor/visionx/images/login/24x24_lock_over.png"));
    		helpButton.setPressedImage(UIImage.getImage("/com/obnodor/visionx/images/login/36x34_help.png"));
    		helpButton.setMouseOverImage(UIImage.getImage("/com/obnodor/visionx/images/login/36x34_help_over.png"));
    	}
    	else
    	{
			loginHoverIcon.setVisible(false);
			helpHoverIcon.setVisible(false);
    	}
		
		IFormLayout.IConstraints c = mainLayout.getConstraints(loginButton);
		c.setTopAnchor(null);
		c = mainLayout.getConstraints(helpButton);
		c.setTopAnchor(null);

    	logonButton.setEnabled(false);
    }

    /**
     * Event handler method: Invoked when the homepage is to be shown.
     * 
     * @throws Throwable If the document could not be shown.
     */
    public void doShowHomepage() throws Throwable
    {
    	application.getLauncher().showDocument("http://www.vendor.example", new UIRectangle(20, 20, 1000, 600), "Example Vendor");
    }

    /**
     * Event handler method: Invoked when email is to be sent.
     * 
     * @throws Throwable If the document could not be shown.
     */
    public void doEmail() throws Throwable
    {
    	application.getLauncher().showDocument("mailto://help@vendor.example?subject=VisionX help", null, "VisionX help");
    }    

    /**
     * Event handler method: Invoked when the user decides for a user account option.
     * 
     * @param action the action event that was fired on changing the option.
     */
    public void doChangeOption(UIActionEvent action)
    {
    	// dialogUserNameField is set only in the SaaS dialog, which is the only place where this
    	// handler is registered.
    	if (action.getSource() == onlineRadioButton)
    	{
    		dialogUserNameField.setText(application.getLicenseInformation().getCompany());
    	}
    	else
    	{
    		dialogUserNameField.setText(application.getConnection().getUserName());
    	}
    }
    
    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Locking methods.
    ///////////////////////////////////////////////////////////////////////////////////////////////
    
    /**
     * Sets the locked value, a locked user interface ignores visibility and mode changes.
     * 
     * @param locked <code>true</code> to lock the whole user interface, <code>false</code> to reset it.
     */
    public void setLocked(boolean locked)
	{
		this.locked = locked;
	}
    
    /**
     * Returns whether the user interface is locked, or not.
     * 
     * @return <code>true</code> if the whole user interface is locked, <code>false</code> else.
     */
    public boolean isLocked()
	{
		return locked;
	}
}
