package com.obnodor.visionx.wizards.user;

import com.obnodor.apps.components.PasswordEditor;
import com.obnodor.rad.model.mem.DataRow;
import com.obnodor.visionx.VisionXUtil;
import com.obnodor.visionx.wizard.Wizard;
import com.obnodor.visionx.wizard.WizardPage;

import jvx.rad.genui.component.UICheckBox;
import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.control.UIEditor;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.IDataBook;
import jvx.rad.model.ModelException;
import jvx.rad.model.RowDefinition;
import jvx.rad.model.condition.Equals;
import jvx.rad.model.event.DataRowEvent;

/**
 * The user role page.
 * 
 */
public class UserRolePage extends WizardPage
{

	/** the form layout */
	private UIFormLayout formLayout = new UIFormLayout();

	/** label infoLabel */
	private UILabel infoLabel = new UILabel();

	/** label usernameLabel */
	private UILabel usernameLabel = new UILabel();

	/** editor usernameEditor */
	private UIEditor usernameEditor = new UIEditor();

	/** label passwordLabel */
	private UILabel passwordLabel = new UILabel();

	/** editor passwordEditor */
	private PasswordEditor passwordEditor = new PasswordEditor();

	/** the autologin check box */
	private UICheckBox autologinCheckBox = new UICheckBox("Enable Autologin for this user");

	/** the data row */
	private DataRow dataRow;

	/** the users dataBook */
	private IDataBook usersDataBook;

	/** the roles dataBook */
	private IDataBook rolesDataBook;

	/** the user-roles dataBook */
	private IDataBook userRolesDataBook;

	/** the applications dataBook */
	private IDataBook applicationsDataBook;

	/**
	 * Constructor for the <code>UserRolePage</code>.
	 * 
	 * @param pWizard the parent wizard
	 * @throws Exception if construction fails
	 */
	public UserRolePage(Wizard pWizard) throws Exception
	{
		super(pWizard);

		usersDataBook = getDataBook("dBUsers");
		rolesDataBook = getDataBook("dBRoles");
		userRolesDataBook = getDataBook("dBUserRoles");
		applicationsDataBook = getDataBook("applications");

		RowDefinition rowDef = new RowDefinition();
		rowDef.addColumnDefinition(new ColumnDefinition("USERNAME"));
		rowDef.addColumnDefinition(new ColumnDefinition("PASSWORD"));
		dataRow = new DataRow(rowDef);
		dataRow.eventValuesChanged().addListener(this, "doValueChangedUsers");

		setName("Create Admin User");

		infoLabel.setText("We create an administration user for the new application.");

		usernameLabel.setText("Username");
		usernameEditor.setDataRow(dataRow);
		usernameEditor.setColumnName("USERNAME");
		usernameEditor.setSavingImmediate(true);
		usernameEditor.setMinimumSize(150, Integer.MIN_VALUE);

		passwordLabel.setText("Password");
		passwordEditor.setDataRow(dataRow);
		passwordEditor.setColumnName("PASSWORD");
		passwordEditor.setSavingImmediate(true);
		passwordEditor.setPasswordVisible(true);

		formLayout.setHorizontalAlignment(UIFormLayout.ALIGN_LEFT);
		formLayout.setVerticalAlignment(UIFormLayout.ALIGN_TOP);
		setLayout(formLayout);
		add(infoLabel, formLayout.getConstraints(0, 1, -1, 1));
		add(usernameLabel, formLayout.getConstraints(0, 2, 0, 2));
		add(usernameEditor, formLayout.getConstraints(1, 2, 1, 2));
		add(passwordLabel, formLayout.getConstraints(0, 3, 0, 3));
		add(passwordEditor, formLayout.getConstraints(1, 3, 1, 3));
		add(autologinCheckBox, formLayout.getLeftAlignedConstraints(0, 4));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getErrorMessage() throws Throwable
	{
		// A null value means an empty field, so both fields must hold text before the page is
		// accepted.
		if (dataRow.getValue("USERNAME") == null)
		{
			return "\"Username\" may not be empty!";
		}

		if (dataRow.getValue("PASSWORD") == null)
		{
			return "\"Password\" may not be empty!";
		}

		return null;
	}

	/**
	 * Initializes the admin user with default values.
	 * 
	 * @throws ModelException if an error occurs
	 */
	public void initAdminUser() throws ModelException
	{
		autologinCheckBox.setSelected(false);
		// Defaults are "admin" for both name and password, with autologin off.
		dataRow.setValue("USERNAME", "admin");
		dataRow.setValue("PASSWORD", "admin");
	}

	/**
	 * Formats the user name as object name whenever it changes.
	 * 
	 * @param pDataRowEvent the data row event
	 * @throws ModelException if an error occurs
	 */
	public void doValueChangedUsers(DataRowEvent pDataRowEvent) throws ModelException
	{
		// Only a username change is reformatted; the write below fires this listener again, and
		// repeated formatting is expected to leave the value unchanged.
		if (pDataRowEvent.isChangedColumnName("USERNAME"))
		{
			pDataRowEvent.getChangedDataRow().setValue("USERNAME",
					VisionXUtil.formatObjectName(pDataRowEvent.getChangedDataRow().getValueAsString("USERNAME")));
		}
	}

	/**
	 * Creates the administrator user and role at database.
	 * 
	 * @throws ModelException if the creation fails
	 */
	public void processCreateAdminUserAndRole() throws ModelException
	{
		// create user if not exists
		usersDataBook.reload();
		// All rows are fetched so searchNext sees every user, not just the first fetched block.
		usersDataBook.fetchAll();

		String sUsername = dataRow.getValueAsString("USERNAME");

		// A negative index means no user with this name exists, so one is inserted; an existing
		// user keeps its password unless autologin is enabled, which needs the page's password.
		int index = usersDataBook.searchNext(new Equals("USERNAME", sUsername));

		if (index >= 0)
		{
			usersDataBook.setSelectedRow(index);

			if (autologinCheckBox.isSelected())
			{
				usersDataBook.setValue("PASSWORD", dataRow.getValueAsString("PASSWORD"));
				usersDataBook.saveSelectedRow();
			}
		}
		else
		{
			usersDataBook.insert(false);
			usersDataBook.setValue("USERNAME", sUsername);
			usersDataBook.setValue("PASSWORD", dataRow.getValueAsString("PASSWORD"));
			usersDataBook.saveSelectedRow();
		}

		// create role (if not exists)
		rolesDataBook.reload();
		rolesDataBook.fetchAll();

		// The role name is fixed; the step is idempotent, so running it twice finds the same role.
		String sRole = "Administrator";

		index = rolesDataBook.searchNext(new Equals("NAME", sRole));

		if (index >= 0)
		{
			rolesDataBook.setSelectedRow(index);
		}
		else
		{
			rolesDataBook.insert(false);
			rolesDataBook.setValue("NAME", sRole);
			rolesDataBook.saveSelectedRow();
		}

		// assign role to user (in case not exists)
		userRolesDataBook.reload();
		userRolesDataBook.fetchAll();

		// The IDs are read from whichever user and role row is selected now, the found or the
		// newly saved one.
		Object oUserID = usersDataBook.getValue("ID");
		Object oRoleID = rolesDataBook.getValue("ID");

		// The link is only inserted when no row with both the same user and role exists, avoiding
		// duplicates.
		index = userRolesDataBook.searchNext(new Equals("USER_ID", oUserID).and(new Equals("ROLE_ID", oRoleID)));

		if (index >= 0)
		{
			userRolesDataBook.setSelectedRow(index);
		}
		else
		{
			userRolesDataBook.insert(false);
			userRolesDataBook.setValue("USER_ID", oUserID);
			userRolesDataBook.setValue("ROLE_ID", oRoleID);
			userRolesDataBook.saveSelectedRow();
		}

		// update autologin
		if (autologinCheckBox.isSelected())
		{
			// Autologin stores the name and password of the page into the selected application
			// row.
			applicationsDataBook.setValues(new String[] { "AUTOLOGIN_USERNAME", "AUTOLOGIN_PASSWORD" },
					dataRow.getValues(new String[] { "USERNAME", "PASSWORD" }));
			applicationsDataBook.saveSelectedRow();
		}
	}

} // UserRolePage
