/*
 * Shows the options page of the delete-application wizard and carries out the deletion steps the
 * user picks. init reads the selected row of the applications book and the security-manager row of
 * the dataSources book. It checks against the adminDataSources and users books whether the
 * database user can be reached, and from that sets three check boxes and a status message. The
 * check box listeners recompute the enabled states from the databaseAvailable and objectsDeletable
 * flags that init leaves behind. The process methods read the boxes through the is accessors and
 * rely on the data book rows that init selected.
 */
package com.obnodor.visionx.wizards.app;

import com.obnodor.util.type.CommonUtil;
import com.obnodor.visionx.AbstractVisionX;
import com.obnodor.visionx.LaunchMode;
import com.obnodor.visionx.VisionXUtil;
import com.obnodor.visionx.util.SharedUtil;
import com.obnodor.visionx.wizard.Wizard;
import com.obnodor.visionx.wizard.WizardPage;

import jvx.rad.genui.component.UICheckBox;
import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.model.IDataBook;
import jvx.rad.model.ModelException;
import jvx.rad.model.condition.Equals;

public class DeleteApplicationPage extends WizardPage
{

	/**
	 * Shown only for external applications; while it is selected and usable, both deletion options
	 * are disabled.
	 */
	private UICheckBox onlyRemoveCheckBox;
	private UICheckBox deleteDatabaseCheckBox;
	private UICheckBox deleteObjectsCheckBox;

	private UILabel statusLabel;

	/**
	 * True only when init produced no status message; updateCheckBoxes uses it to decide whether
	 * delete-database may be enabled again.
	 */
	private boolean databaseAvailable = false;
	/**
	 * Copy of init's tablesExisting result, used by updateCheckBoxes to re-enable delete-objects.
	 */
	private boolean objectsDeletable = false;


	public DeleteApplicationPage(Wizard wizard) throws Exception
	{
		super(wizard);
		setName("Options");

		UILabel descriptionLabel = new UILabel("Choose from the following options before you delete the application.");

		UIFormLayout formLayout = new UIFormLayout();

		onlyRemoveCheckBox = new UICheckBox("Only remove from list");
		onlyRemoveCheckBox.eventAction().addListener(this, "doOnlyRemove");

		deleteDatabaseCheckBox = new UICheckBox("Delete Database User and Database Objects");
		deleteDatabaseCheckBox.eventAction().addListener(this, "doCheckDeleteDatabase");

		// Has no listener of its own; its enabled state is driven by the other two boxes.
		deleteObjectsCheckBox = new UICheckBox("Delete Database Objects");

		statusLabel = new UILabel();
		statusLabel.setEnabled(false);

		setLayout(formLayout);
		add(descriptionLabel, formLayout.getConstraints(0, 0, -1, 0));
		add(onlyRemoveCheckBox, formLayout.getConstraints(0, 3, -1, 3));
		add(deleteDatabaseCheckBox, formLayout.getConstraints(0, 4, -1, 4));
		formLayout.setVerticalGap(0);
		add(statusLabel, formLayout.getConstraints(0, 5, -1, 5));
		formLayout.setVerticalGap(5);
		add(deleteObjectsCheckBox, formLayout.getConstraints(0, 6, -1, 6));
	}

	public void init()
	{
		final String INVALID_SCHEMA_USER_MSG = "(Database User was not found!)";
		final String INVALID_ADMIN_SOURCE_MSG = "(Admin datasource was not found!)";
		final String NO_DB_MSG = "(Application does not use a database!)";

		String errorMessage = null;
		boolean tablesExisting = false;

		try
		{
			AbstractVisionX visionX = getWizardManager().getVisionX();

			IDataBook appsDataBook = getDataBook("applications");

			// The server decides whether the application is external; the remove-only box is shown
			// only then, and it starts selected whenever it is shown.
			onlyRemoveCheckBox.setVisible(Boolean.TRUE.equals(
					visionX.getConnection().call(
							"resourceAccess",
							"isExternalApplication",
							new Object[] {appsDataBook.getValue("NAME")})));
			onlyRemoveCheckBox.setEnabled(true);
			onlyRemoveCheckBox.setSelected(onlyRemoveCheckBox.isVisible());

			IDataBook dataSourceDataBook = getDataBook("dataSources");

			// Only the data source flagged as security manager counts as the application's
			// database; with no such row, NO_DB_MSG is shown and the data source wizard data is
			// cleared.
			int rowIndex = dataSourceDataBook.searchNext(new Equals("SECURITYMANAGER", "Y"));

			String url = null;

			if (rowIndex >= 0)
			{
				dataSourceDataBook.setSelectedRow(rowIndex);

				// The URL is simplified, lower-cased and has localhost replaced, so it compares
				// equal to admin data source URLs normalized the same way in the loop below.
				url = SharedUtil.replaceLocalhost(
						SharedUtil.getSimpleJdbcUrl(dataSourceDataBook.getValueAsString("URL")).toLowerCase());

				String userName = dataSourceDataBook.getValueAsString("USERNAME");
				// Fallback for a case-insensitive match, e.g. a configured user APP is matched by
				// a listed user app.
				String alternateUserName = userName.toLowerCase();

				IDataBook adminDataSources = getDataBook("adminDataSources");
				IDataBook usersDataBook = getDataBook("users");

				boolean sourceValid = false;
				boolean userValid = false;
				boolean alternateUserValid = false;

				// admin datasources and users are only checked without a tunnel provider
				if (appsDataBook.getValueAsString("TUNNEL_PROVIDER") == null)
				{
					// With a tunnel provider this block is skipped, so sourceValid stays false and
					// the page ends with INVALID_ADMIN_SOURCE_MSG.
					adminDataSources.reload();
					adminDataSources.fetchAll();

					usersDataBook.reload();

					// Holds the failure of the last matching source whose users could not be
					// fetched; a later successful match clears it, so it is thrown only when no
					// matching source succeeded.
					ModelException headerException = null;

					//search datasources
					for (int i = 0, size = adminDataSources.getRowCount(); i < size && !sourceValid; ++i)
					{
						if (SharedUtil.replaceLocalhost(
									SharedUtil.getSimpleJdbcUrl(adminDataSources.getDataRow(i).getValueAsString("URL")).toLowerCase()).
									equals(url))
						{
							// processDeleteDatabase later reads the admin URL and credentials from
							// this selected row.
							adminDataSources.setSelectedRow(i);

							//datasource OK, also check user
							try
							{
								usersDataBook.fetchAll();

								//check UserName
								for (int u = 0, usize = usersDataBook.getRowCount(); u < usize && !userValid; ++u)
								{
									String user = usersDataBook.getDataRow(u).getValueAsString("USERNAME");
									// An exact match ends the loop; a case-insensitive match is
									// only remembered, so an exact match later in the list still
									// wins.
									if (user.equals(userName))
									{
										userValid = true;
									}
									else if (!alternateUserValid && user.toLowerCase().equals(alternateUserName))
									{
										//user name matches when ignoring case
										alternateUserValid = true;
									}
								}

								if (!userValid && alternateUserValid)
								{
									userValid = true;
								}

								sourceValid = true;
								headerException = null;
							}
							catch (ModelException me)
							{
								headerException = me;
								// Deselects the failed source so it is not left as
								// processDeleteDatabase's target; the loop then tries further
								// sources with the same URL.
								adminDataSources.setSelectedRow(-1);
							}
						}
					}

					if (headerException != null)
					{
						throw new Exception(headerException);
					}
				}

				// Objects count as deletable unless the user lookup failed; a missing admin source
				// only sets the message.
				tablesExisting = true;

				if (!sourceValid)
				{
					errorMessage = INVALID_ADMIN_SOURCE_MSG;
				}
				else if (!userValid)
				{
					tablesExisting = false;
					errorMessage = INVALID_SCHEMA_USER_MSG;
				}

				if (!sourceValid && !tablesExisting)
				{
					setWizardData("DATASOURCE_URL", null);
					setWizardData("DATASOURCE_USERNAME", null);
					setWizardData("DATASOURCE_PASSWORD", null);
				}
				else
				{
					setWizardData("DATASOURCE_URL", dataSourceDataBook.getValueAsString("URL"));
					setWizardData("DATASOURCE_USERNAME", dataSourceDataBook.getValueAsString("USERNAME"));
					setWizardData("DATASOURCE_PASSWORD", dataSourceDataBook.getValueAsString("PASSWORD"));
				}
			}
			else
			{
				errorMessage = NO_DB_MSG;

				setWizardData("DATASOURCE_URL", null);
				setWizardData("DATASOURCE_USERNAME", null);
				setWizardData("DATASOURCE_PASSWORD", null);
			}

			if (url != null && errorMessage == null)
			{
				String jdbcHost = (String)CommonUtil.nvl(SharedUtil.separateJdbcUrl(url).get("HOST"), "custom");

				if (   VisionXUtil.getLaunchMode(visionX) == LaunchMode.Direct
					&& (jdbcHost.equalsIgnoreCase("localhost") || jdbcHost.equals("127.0.0.1")))
				{
					// Auto-delete on local host if VisionX is launched directly
					deleteDatabaseCheckBox.setSelected(true);
					deleteObjectsCheckBox.setSelected(tablesExisting);
				}
				else
				{
					// Do not auto-delete otherwise
					deleteDatabaseCheckBox.setSelected(false);
					deleteObjectsCheckBox.setSelected(false);
				}
			}
			else
			{
				deleteDatabaseCheckBox.setSelected(false);
				deleteObjectsCheckBox.setSelected(false);
			}

			// Remove-only and any status message both disable deletion of the database user.
			deleteDatabaseCheckBox.setEnabled(!onlyRemoveCheckBox.isVisible() && (errorMessage == null));

			statusLabel.setVisible(errorMessage != null);
			statusLabel.setText(errorMessage);

			// Delete-objects is offered only while delete-database is unselected; updateCheckBoxes
			// applies the same rule when the boxes change.
			deleteObjectsCheckBox.setEnabled(!onlyRemoveCheckBox.isVisible() && tablesExisting && !deleteDatabaseCheckBox.isSelected());

			databaseAvailable = (errorMessage == null);

			objectsDeletable = tablesExisting;
		}
		catch (Throwable t)
		{
			// Any failure, including the wrapped lookup exception, disables all three options and
			// clears the data source URL before the error is reported.
			onlyRemoveCheckBox.setEnabled(false);
			onlyRemoveCheckBox.setSelected(false);

			deleteDatabaseCheckBox.setSelected(false);
			deleteDatabaseCheckBox.setEnabled(false);

			statusLabel.setVisible(true);
			statusLabel.setText("(Datasource access failed!)");

			deleteObjectsCheckBox.setSelected(false);
			deleteObjectsCheckBox.setEnabled(false);

			setWizardData("DATASOURCE_URL", null);

			databaseAvailable = false;
			objectsDeletable = false;

			error(t);
		}

		// A forced delete selects both options, but only if delete-database was left enabled;
		// delete-objects keeps the enabled state computed above, which isDeleteObjects also
		// checks.
		if (Boolean.TRUE.equals(getWizardData("DELETE_FORCE")) && deleteDatabaseCheckBox.isEnabled())
		{
			deleteDatabaseCheckBox.setSelected(true);
			deleteObjectsCheckBox.setSelected(true);
		}
	}

	/**
	 * Calls removeExternalApplication with the selected application's name, then reloads the
	 * applications book so the list shows the server's state.
	 */
	public void processRemoveApplication() throws Throwable
	{
		IDataBook appDataBook = getDataBook("applications");

		String appName = appDataBook.getValueAsString("NAME");

		getWizardManager().getVisionX().getConnection().call(
				"resourceAccess",
				"removeExternalApplication",
				new Object[] {appName});

		appDataBook.reload();
	}

	/**
	 * The name is read before the delete so it is still at hand for the cache call; the deletion
	 * is saved at once and every book of the data source is reloaded.
	 */
	public void processDeleteApplication() throws Throwable
	{
		IDataBook appDataBook = getDataBook("applications");

		String appName = appDataBook.getValueAsString("NAME");

		appDataBook.delete();
		appDataBook.saveSelectedRow();

		appDataBook.getDataSource().reloadAllDataBooks();

		//clear meta data
		getWizardManager().getVisionX().getConnection().call(
				"resourceAccess",
				"clearMetaDataCache",
				new Object[] {appName});
	}

	/**
	 * Uses the admin data source row selected by init as the connection that drops the schema user
	 * named by the security-manager data source; does nothing unless the option is selected and
	 * enabled.
	 */
	public void processDeleteDatabase() throws Throwable
	{
		if (isDeleteDatabase())
		{
			IDataBook schemaDataBook = getDataBook("adminDataSources");
			IDataBook dataSourceDataBook = getDataBook("dataSources");
			getWizardManager().getVisionX().getConnection().call(
				"database",
				"dropSchemaUser",
				new Object[] {
					getDataBook("applications").getValueAsString("NAME"),
					schemaDataBook.getValueAsString("URL"),
					schemaDataBook.getValueAsString("USERNAME"),
					schemaDataBook.getValueAsString("PASSWORD"),
					dataSourceDataBook.getValueAsString("USERNAME")});
		}
	}

	/**
	 * Drops tables and views with the application's own security-manager credentials, not the
	 * admin ones.
	 */
	public void processDeleteObjects() throws Throwable
	{
		if (isDeleteObjects())
		{
			IDataBook dataSourceDataBook = getDataBook("dataSources");
			getWizardManager().getVisionX().getConnection().call(
				"database",
				"dropAllTablesAndViews",
				new Object[] {
					getDataBook("applications").getValueAsString("NAME"),
					dataSourceDataBook.getValueAsString("URL"),
					dataSourceDataBook.getValueAsString("USERNAME"),
					dataSourceDataBook.getValueAsString("PASSWORD")});
		}
	}

	/**
	 * Requires visible and enabled as well as selected, so the failure path of init, which
	 * disables the box, turns remove-only off.
	 */
	public boolean isOnlyRemove()
	{
		return onlyRemoveCheckBox.isSelected() && onlyRemoveCheckBox.isVisible() && onlyRemoveCheckBox.isEnabled();
	}

	public boolean isDeleteDatabase()
	{
		return deleteDatabaseCheckBox.isSelected() && deleteDatabaseCheckBox.isEnabled();
	}

	public boolean isDeleteObjects()
	{
		return deleteObjectsCheckBox.isSelected() && deleteObjectsCheckBox.isEnabled();
	}

	public void doCheckDeleteDatabase()
	{
		updateCheckBoxes();
	}

	public void doOnlyRemove()
	{
		updateCheckBoxes();
	}

	/**
	 * Shared by both listeners; e.g. ticking delete-database greys out delete-objects even when
	 * objectsDeletable is true, and remove-only disables both.
	 */
	private void updateCheckBoxes()
	{
		boolean onlyRemove = isOnlyRemove();
		deleteDatabaseCheckBox.setEnabled(!onlyRemove && databaseAvailable);
		deleteObjectsCheckBox.setEnabled(!onlyRemove && objectsDeletable && !deleteDatabaseCheckBox.isSelected());

	}
}
