package com.obnodor.visionx.wizards.openshift;

import com.obnodor.apps.projx.ProjXUtil;
import com.obnodor.rad.model.mem.DataRow;
import com.obnodor.visionx.wizard.AbstractConnectionTestWizardPage;
import com.obnodor.visionx.wizard.Wizard;

import jvx.rad.genui.UIDimension;
import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.control.UIEditor;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.ModelException;
import jvx.rad.model.datatype.StringDataType;
import jvx.rad.remote.AbstractConnection;
import jvx.rad.ui.layout.IFormLayout;

/**
 * The <code>LoginPage</code> class is used to authenticate the user and validate if the given
 * username and password are correct.
 * <p>
 * The validation logic is implemented in the method {@link #checkConnection()}. It calls a remote
 * Java function that validates the credentials.
 */
public class LoginPage extends AbstractConnectionTestWizardPage
{

	/** the user's credentials */
	private DataRow credentialRow;

	/** the username editor */
	private UIEditor usernameEditor = new UIEditor();
	
	/** the password editor */
	private UIEditor passwordEditor = new UIEditor();

	/**
	 * Creates a new instance of <code>LoginPage</code>.
	 *
	 * @param pwizard the {@link Wizard} this page belongs to
	 * @throws Exception if an exception occurs to setup properly
	 */
	public LoginPage(Wizard pwizard) throws Exception 
	{
		super(pwizard);
		setName("Authentication");
		
		StringDataType stringDataType = new StringDataType();
		// Sizes bound the text the editors accept: 1000 characters for the user name, 200 for the
		// password.
		stringDataType.setSize(1000);
		StringDataType passwordDataType = new StringDataType();
		passwordDataType.setCellEditor(ProjXUtil.PASSWORD_EDITOR);
		passwordDataType.setSize(200);

		credentialRow = new DataRow();
		credentialRow.getRowDefinition().addColumnDefinition(
				new ColumnDefinition("USERNAME", stringDataType));
		credentialRow.getRowDefinition().addColumnDefinition(
				new ColumnDefinition("PASSWORD", passwordDataType));
		// Registering the page as control lets the row notify it of value changes, so the
		// connection state can follow edits.
		credentialRow.addControl(this);
		
		// username editor
		usernameEditor.setDataRow(credentialRow);
		usernameEditor.setColumnName("USERNAME");
		// Saving immediately writes each keystroke to the row, so forward checks see current
		// values without leaving the field.
		usernameEditor.setSavingImmediate(true);
		
		// password editor
		passwordEditor.setDataRow(credentialRow);
		passwordEditor.setColumnName("PASSWORD");
		passwordEditor.setSavingImmediate(true);
		
		// build UI
		UIFormLayout flayout = new UIFormLayout();
		flayout.setMargins(10, 0, 0, 0);
		setLayout(flayout);

		UILabel outputLabel = new UILabel("Please enter your credentials.");
		add(outputLabel, flayout.getConstraints(0, 0, -1, 0));
		
		flayout.setVerticalGap(15);
		add(new UILabel("Username"), flayout.getConstraints(0, 1));
		add(usernameEditor, flayout.getConstraints(1, 1));
		flayout.setVerticalGap(5);
		add(new UILabel("Password"), flayout.getConstraints(0, 2));
		add(passwordEditor, flayout.getConstraints(1, 2));
		
		// set right anchor of the editor column to make width fixed
		IFormLayout.IAnchor rightAnchor = flayout.getConstraints(usernameEditor).getRightAnchor();
		// Fixing the right anchor at 250 keeps the editor column the same width regardless of
		// content.
		rightAnchor.setAutoSize(false);
		rightAnchor.setPosition(250);
		
		setMinimumSize(new UIDimension(400, 170));
		
		// connection test
		setConnectionData(credentialRow);
		setConnectionColumns("USERNAME", "PASSWORD");
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void checkConnection() throws Throwable
	{
		AbstractConnection connection = (AbstractConnection) getWizardManager().getVisionX().getConnection();
		// The remote call throws on bad credentials; returning normally is what counts as a
		// successful check.
		connection.call("openShift", "checkUser", new Object[] 
				{ credentialRow.getValue("USERNAME"), credentialRow.getValue("PASSWORD") });
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setConnected(boolean connected)
	{
		super.setConnected(connected);

		if (connected)
		{
			try
			{
				// Credentials are copied into wizard data so later pages can reuse them and this
				// page can restore them on return.
				setWizardData("AUTH_USERNAME", credentialRow.getValue("USERNAME"));
				setWizardData("AUTH_PASSWORD", credentialRow.getValue("PASSWORD"));
			}
			catch (ModelException e)
			{
				// should not happen
				throw new RuntimeException(e);
			}
			
			setWizardData("AUTHENTICATED", Boolean.TRUE);
		}
		else
		{
			// On failure the stored credentials are cleared together with the flag so no later
			// page uses stale values.
			setWizardData("AUTHENTICATED", Boolean.FALSE);
			setWizardData("AUTH_USERNAME", null);
			setWizardData("AUTH_PASSWORD", null);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void activatePage() throws Throwable
	{
		super.activatePage();

		// Identity comparison works because only Boolean.TRUE or Boolean.FALSE are ever stored
		// under this key here.
		if (Boolean.TRUE == getWizardData("AUTHENTICATED"))
		{
			credentialRow.setValues(new String[] { "USERNAME", "PASSWORD" }, 
				new Object[] { getWizardData("AUTH_USERNAME"), getWizardData("AUTH_PASSWORD") });
			// Restoring the row and marking it connected lets the user go back and forward without
			// logging in again.
			setConnected(true);
		}

		setOptionPanelVisible(true);
		focusEmptyField();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isForwardAllowed() throws Throwable
	{
		// Being connected is not enough; both fields must still hold values, since editing them
		// afterwards may clear one.
		return isConnected() && 
				credentialRow.getValue("USERNAME") != null && 
				credentialRow.getValue("PASSWORD") != null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isFinishAllowed() throws Throwable
	{
		return isForwardAllowed();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void init() throws Exception
	{
		// Both fields are reset to null when the wizard starts.
		credentialRow.setValues(null, null);
	}

	/**
	 * Focuses the first empty field.
	 * 
	 * @throws ModelException if the data row can't be accessed
	 */
	private void focusEmptyField() throws ModelException
	{
		if (credentialRow.getValue("USERNAME") == null)
		{
			usernameEditor.requestFocus();
		}
		else
		{
			passwordEditor.requestFocus();
		}
	}
	
}
