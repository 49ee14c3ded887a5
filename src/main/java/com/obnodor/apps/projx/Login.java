/*
 * Builds a login panel once, placing the fields for every login mode in a form grid, and then
 * shows or hides them as setMode changes the LoginMode. configure must run before the panel is
 * used: it stores the application, binds OK and lost password to application actions and cancel to
 * doCancel, and applies launcher parameters. setVisible(true) wraps the panel in a modal internal
 * frame of fixed size on the application's desktop, and setVisible(false) disposes that frame. The
 * remaining accessors move values between the fields and the application, and getNewPassword also
 * checks the confirmation.
 */
package com.obnodor.apps.projx;

import jvx.rad.application.IApplication;
import jvx.rad.genui.component.UIButton;
import jvx.rad.genui.component.UICheckBox;
import jvx.rad.genui.component.UIIcon;
import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.component.UIPasswordField;
import jvx.rad.genui.component.UITextField;
import jvx.rad.genui.container.UIInternalFrame;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.layout.UIBorderLayout;
import jvx.rad.genui.layout.UIFlowLayout;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.ui.IComponent;
import jvx.rad.ui.IImage;
import jvx.rad.ui.component.ITextField;

/**
 * The <code>Login</code> is the standard login of a {@link ProjX} application: a panel in a modal
 * internal frame on the desktop with a title panel, an input panel (user name, password, new
 * password, confirmation code) and a button panel. The shown fields depend on the
 * {@link ILogin.LoginMode}; the buttons call the login actions of the application.
 */
public class Login extends UIPanel implements ILogin
{
	/** The application. */
	private ProjX application;

	/** The frame that shows the login. */
	private UIInternalFrame frame;

	/** The title panel. */
	private UIPanel titlePanel;

	/** The image of the title panel. */
	private UIIcon infoIcon;

	/** The input panel. */
	private UIPanel inputPanel;

	/** The button panel. */
	private UIPanel buttonPanel;

	/** The user name. */
	private UITextField<ITextField> userNameField;

	/** The password. */
	private UIPasswordField passwordField;

	/** The label of the password. */
	private UILabel passwordLabel;

	/** The new password. */
	private UIPasswordField newPasswordField;

	/** The label of the new password. */
	private UILabel newPasswordLabel;

	/** The confirmation of the new password. */
	private UIPasswordField confirmPasswordField;

	/** The label of the confirmation of the new password. */
	private UILabel confirmPasswordLabel;

	/** The confirmation code. */
	private UITextField<ITextField> codeField;

	/** The label of the confirmation code. */
	private UILabel codeLabel;

	/** Whether the authentication is saved. */
	private UICheckBox saveAuthenticationBox;

	/** The error. */
	private UILabel errorLabel;

	/** The OK button. */
	private UIButton okButton;

	/** The cancel button. */
	private UIButton cancelButton;

	/** The lost password button. */
	private UIButton lostPasswordButton;

	/** The mode. */
	private LoginMode mode = LoginMode.Manual;

	/** The timeout of a multi factor authentication. */
	private long timeout;

	/** The start time of a multi factor authentication. */
	private long time;

	/**
	 * Creates a new <code>Login</code>.
	 */
	public Login()
	{
		super(new UIBorderLayout());

		// Classpath image shown in the title panel; setInfoImage can replace it later.
		infoIcon = new UIIcon("/com/obnodor/apps/projx/images/login_info.png");

		titlePanel = new UIPanel(new UIBorderLayout());
		titlePanel.add(infoIcon, UIBorderLayout.CENTER);

		userNameField = new UITextField<ITextField>();
		userNameField.setName("UserName");

		passwordField = new UIPasswordField();
		passwordField.setName("Password");
		passwordLabel = new UILabel("Password");

		newPasswordField = new UIPasswordField();
		newPasswordField.setName("PasswordNew");
		newPasswordLabel = new UILabel("New password");

		confirmPasswordField = new UIPasswordField();
		confirmPasswordField.setName("PasswordConfirm");
		confirmPasswordLabel = new UILabel("Confirm password");

		codeField = new UITextField<ITextField>();
		codeField.setName("ConfirmationCode");
		codeLabel = new UILabel("Confirmation code");

		saveAuthenticationBox = new UICheckBox("Remember me");
		saveAuthenticationBox.setName("AutoLogin");

		errorLabel = new UILabel();
		// The error label stays hidden until setError receives a non-empty text, so an empty error
		// row does not take up space.
		errorLabel.setVisible(false);

		UIFormLayout layout = new UIFormLayout();

		inputPanel = new UIPanel(layout);
		// Column 0 of the form grid holds labels and column 1 holds inputs, with one row per
		// input. The check box has no label and sits in column 1 of row 5.
		inputPanel.add(new UILabel("Username"), layout.getConstraints(0, 0));
		inputPanel.add(userNameField, layout.getConstraints(1, 0));
		inputPanel.add(passwordLabel, layout.getConstraints(0, 1));
		inputPanel.add(passwordField, layout.getConstraints(1, 1));
		inputPanel.add(newPasswordLabel, layout.getConstraints(0, 2));
		inputPanel.add(newPasswordField, layout.getConstraints(1, 2));
		inputPanel.add(confirmPasswordLabel, layout.getConstraints(0, 3));
		inputPanel.add(confirmPasswordField, layout.getConstraints(1, 3));
		inputPanel.add(codeLabel, layout.getConstraints(0, 4));
		inputPanel.add(codeField, layout.getConstraints(1, 4));
		inputPanel.add(saveAuthenticationBox, layout.getConstraints(1, 5));
		// The error label spans columns 0 to 1 of row 6, so it runs under both the labels and the
		// inputs.
		inputPanel.add(errorLabel, layout.getConstraints(0, 6, 1, 6));

		okButton = new UIButton("Login");
		okButton.setName("OK");
		cancelButton = new UIButton("Cancel");
		cancelButton.setName("Cancel");
		lostPasswordButton = new UIButton("Lost password");

		UIFlowLayout buttonLayout = new UIFlowLayout();
		// Right-aligned, the buttons appear in the order they are added: lost password, then
		// login, then cancel.
		buttonLayout.setHorizontalAlignment(UIFlowLayout.ALIGN_RIGHT);

		buttonPanel = new UIPanel(buttonLayout);
		buttonPanel.add(lostPasswordButton);
		buttonPanel.add(okButton);
		buttonPanel.add(cancelButton);

		UIPanel center = new UIPanel(new UIBorderLayout());
		center.add(inputPanel, UIBorderLayout.CENTER);

		add(titlePanel, UIBorderLayout.NORTH);
		add(center, UIBorderLayout.CENTER);
		add(buttonPanel, UIBorderLayout.SOUTH);

		// Applies the default Manual mode, so the new password, confirmation and code rows are
		// hidden before the panel is first shown.
		updateMode();
	}

	/**
	 * {@inheritDoc}
	 */
	public void configure(IApplication pApplication)
	{
		// The cast means configure accepts only a ProjX application; any other IApplication fails
		// with a ClassCastException.
		application = (ProjX)pApplication;

		// Listeners are bound by method name, so the application must provide public doLogin and
		// doLostPassword methods. Cancel goes through this panel so that it can pick an action by
		// mode.
		okButton.eventAction().addListener(application, "doLogin");
		cancelButton.eventAction().addListener(this, "doCancel");
		lostPasswordButton.eventAction().addListener(application, "doLostPassword");

		String saveAuthentication = application.getLauncher().getParameter("Application.Login.saveAuthentication");

		// Both optional controls start hidden. A control is shown only when its parameter exists
		// and Boolean.parseBoolean accepts the trimmed value as true, as " TRUE " does; "yes" or
		// "1" keep it hidden.
		saveAuthenticationBox.setVisible(saveAuthentication != null && Boolean.parseBoolean(saveAuthentication.trim()));

		String lostPassword = application.getLauncher().getParameter("Application.Login.lostPassword");

		lostPasswordButton.setVisible(lostPassword != null && Boolean.parseBoolean(lostPassword.trim()));

		String userName = application.getLauncher().getParameter("Application.Login.username");

		// The user name field is filled only when the launcher provides a name; otherwise its
		// current text is left unchanged.
		if (userName != null)
		{
			userNameField.setText(userName);
		}
	}

	/**
	 * Cancels the login: a password change is hidden, otherwise the input is reset.
	 * 
	 * @throws Throwable if the application can not cancel
	 */
	public void doCancel() throws Throwable
	{
		// The two password change modes close the change dialog, and lost password closes its
		// dialog. Every other mode, including the multi factor ones, cancels the login itself.
		// Null is passed in place of an event.
		if (mode == LoginMode.ChangePassword || mode == LoginMode.ChangeOneTimePassword)
		{
			application.doHideChangePassword(null);
		}
		else if (mode == LoginMode.LostPassword)
		{
			application.doHideLostPassword(null);
		}
		else
		{
			application.doCancelLogin(null);
		}
	}

	/**
	 * Shows the fields and buttons of the current mode.
	 */
	private void updateMode()
	{
		// Both password change modes share one layout. Code entry is used only for MFTextInput.
		boolean changePassword = mode == LoginMode.ChangePassword || mode == LoginMode.ChangeOneTimePassword;
		boolean code = mode == LoginMode.MFTextInput;
		boolean lost = mode == LoginMode.LostPassword;

		// The user name is locked while a password is being changed, so the change applies to the
		// name already entered.
		userNameField.setEditable(!changePassword);

		// The password row is hidden for lost password and code entry. In both change modes it
		// stays visible next to the new password and confirmation rows.
		passwordLabel.setVisible(!lost && !code);
		passwordField.setVisible(!lost && !code);

		newPasswordLabel.setVisible(changePassword);
		newPasswordField.setVisible(changePassword);
		confirmPasswordLabel.setVisible(changePassword);
		confirmPasswordField.setVisible(changePassword);

		codeLabel.setVisible(code);
		codeField.setVisible(code);

		// OK is disabled in MFWait, MFURL and Automatic and enabled in every other mode, including
		// MFTextInput, where the code is submitted.
		okButton.setEnabled(mode != LoginMode.MFWait && mode != LoginMode.MFURL && mode != LoginMode.Automatic);

		// The button's text follows the mode, but its action is always the application's doLogin
		// bound in configure.
		if (changePassword)
		{
			okButton.setText("Change");
		}
		else if (lost)
		{
			okButton.setText("Request");
		}
		else
		{
			okButton.setText("Login");
		}
	}

	/**
	 * Shows or hides the login in a modal internal frame on the desktop of the application.
	 * 
	 * @param pVisible <code>true</code> to show the login
	 */
	@Override
	public void setVisible(boolean pVisible)
	{
		// The panel's own visibility is set first. Before configure there is no application, so
		// only that flag changes and no frame is created.
		super.setVisible(pVisible);

		if (application == null)
		{
			return;
		}

		if (pVisible)
		{
			// A living frame is reused, and a disposed frame is replaced. The new frame is modal
			// and cannot be closed, resized, maximized or iconified, so the user leaves it only
			// through the panel's buttons.
			if (frame == null || frame.isDisposed())
			{
				frame = new UIInternalFrame(application.getDesktopPane());
				frame.setLayout(new UIBorderLayout());
				frame.setTitle("Login");
				frame.setModal(true);
				frame.setClosable(false);
				frame.setResizable(false);
				frame.setMaximizable(false);
				frame.setIconifiable(false);
				frame.add(this, UIBorderLayout.CENTER);

				application.configureFrame(frame);
			}

			// The frame is packed and centered on every show, so its size follows the fields that
			// the current mode makes visible.
			frame.pack();
			frame.centerRelativeTo(application.getDesktopPane());
			frame.setVisible(true);
			frame.toFront();
		}
		else if (frame != null)
		{
			frame.setVisible(false);
			frame.dispose();
			// The panel is detached from the disposed frame so that a later show can add it to a
			// fresh frame. The field is cleared for the same reason.
			frame.remove(this);

			frame = null;
		}
	}

	/**
	 * Gets the component that shows the login: the login panel.
	 * 
	 * @return the login panel
	 */
	public IComponent getComponent()
	{
		return this;
	}

	/**
	 * Gets the title panel.
	 * 
	 * @return the title panel
	 */
	public UIPanel getTitlePanel()
	{
		return titlePanel;
	}

	/**
	 * Gets the input panel.
	 * 
	 * @return the input panel
	 */
	public UIPanel getInputPanel()
	{
		return inputPanel;
	}

	/**
	 * Gets the button panel.
	 * 
	 * @return the button panel
	 */
	public UIPanel getButtonPanel()
	{
		return buttonPanel;
	}

	/**
	 * Sets the image of the title panel.
	 * 
	 * @param pImage the image
	 */
	public void setInfoImage(IImage pImage)
	{
		infoIcon.setImage(pImage);
	}

	/**
	 * {@inheritDoc}
	 */
	public void setUserName(String pUserName)
	{
		userNameField.setText(pUserName);
	}

	/**
	 * {@inheritDoc}
	 */
	public String getUserName()
	{
		return userNameField.getText();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setPassword(String pPassword)
	{
		passwordField.setText(pPassword);
	}

	/**
	 * {@inheritDoc}
	 */
	public String getPassword()
	{
		return passwordField.getText();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setNewPassword(String pNewPassword)
	{
		newPasswordField.setText(pNewPassword);
		// Filling the confirmation with the same text lets getNewPassword return a value set in
		// code without throwing.
		confirmPasswordField.setText(pNewPassword);
	}

	/**
	 * Gets the new password.
	 * 
	 * @return the new password
	 * @throws SecurityException if the confirmation differs from the new password
	 */
	public String getNewPassword()
	{
		String newPassword = newPasswordField.getText();

		// A null new password is returned without a check. Otherwise the texts must match exactly:
		// "abc" against "abc " throws a SecurityException, which the caller has to handle.
		if (newPassword != null && !newPassword.equals(confirmPasswordField.getText()))
		{
			throw new SecurityException("The passwords are different!");
		}

		return newPassword;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setError(String pError)
	{
		errorLabel.setText(pError);
		// Null or "" hides the label, and the frame is packed again so it shrinks or grows to fit.
		errorLabel.setVisible(pError != null && pError.length() > 0);

		if (frame != null)
		{
			// the frame grows or shrinks with the error label
			frame.pack();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public String getError()
	{
		// A hidden label yields null, so an empty error and no error look the same to callers.
		return errorLabel.isVisible() ? errorLabel.getText() : null;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setMode(LoginMode pMode)
	{
		// Null falls back to Manual, so getMode never returns null.
		mode = pMode != null ? pMode : LoginMode.Manual;

		updateMode();
	}

	/**
	 * {@inheritDoc}
	 */
	public LoginMode getMode()
	{
		return mode;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setSaveAuthentication(boolean pSave)
	{
		// The check box is set and read even while it is hidden, so this value does not depend on
		// the saveAuthentication parameter.
		saveAuthenticationBox.setSelected(pSave);
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isSaveAuthentication()
	{
		return saveAuthenticationBox.isSelected();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setConfirmationCode(String pCode)
	{
		codeField.setText(pCode);
	}

	/**
	 * {@inheritDoc}
	 */
	public String getConfirmationCode()
	{
		return codeField.getText();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setTimeout(long pTimeout)
	{
		// The timeout and start time are only stored here; nothing in this class reads them.
		timeout = pTimeout;
	}

	/**
	 * {@inheritDoc}
	 */
	public long getTimeout()
	{
		return timeout;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setTime(long pTime)
	{
		time = pTime;
	}

	/**
	 * {@inheritDoc}
	 */
	public long getTime()
	{
		return time;
	}

}	// Login
