package com.obnodor.visionx.wizards.datasource;

import com.obnodor.util.type.StringUtil;
import com.obnodor.visionx.VisionXUtil;
import com.obnodor.visionx.wizard.Wizard;

import jvx.rad.model.IDataBook;
import jvx.rad.model.condition.Equals;
import jvx.rad.remote.AbstractConnection;

/**
 * The <code>WorkScreenDataSourcePage</code> handles the
 * selection of the DataSource for a WorkScreen.
 * 
 */ 
public class WorkScreenDataSourcePage extends ApplicationDataSourcePage
{
	private boolean userEmpty = false;
	
	private IDataBook dataSourceBook;
	private IDataBook lifeCycleObjectBook;
	private IDataBook lifeCycleObjectImportBook;
	private IDataBook serverObjectBook;
	
	/**
	 * Creates a new instance of <code>WorkScreenDataSourcePage</code>.
	 * 
	 * @param pWizard the wizard.
	 * @throws Exception if the initialization failed.
	 */
	public WorkScreenDataSourcePage(Wizard pWizard) throws Exception
	{
		super(pWizard);
		
		dataSourceBook        = getDataBook("dataSources");
		lifeCycleObjectBook    = getDataBook("lifeCycleObjects");
		lifeCycleObjectImportBook = getDataBook("lifeCycleObjectImports");
		serverObjectBook       = getDataBook("serverObjects");
		
		setName("Choose database");
		setDescription("Choose Database User or Connection for the application screen.");
		setExistingDatabaseText("Existing Database User");
		
		setNewVisible(false);
		setDefaultVisible(true);
	}
	
	/**
	 * Gets an additional error message.
	 * 
	 * @return the message.
	 */
	public String getAdditionalErrorMessage()
	{
		if (userEmpty)
		{
			return "The existing \"User\" has no tables/views.";
		}
		else
		{
			return null;
		}
	}
	
	/**
	 * Method that handles page forward navigations.
	 * 
	 * @return true, to navigation to the next page, false otherwise. 
	 * @throws Throwable if anything went wrong.
	 */
	public boolean isForwardAllowed() throws Throwable
	{
		// Forwarding needs a live connection, and an existing user that the last check found
		// without tables or views blocks the wizard here.
		return isConnected() && !userEmpty;
	}
	
	/**
	 * Finishes page.
	 * 
	 * @throws Throwable if anything went wrong.
	 */
	public void finishPage() throws Throwable
	{
		super.finishPage();
		
		String lsUrl      = getUrl();
		String lsUsername = getUserName();
		String lsPassword = getPassword();
		
		// A data source is identified by its URL and user name together, so the same URL with
		// another user gets its own row.
		int lRow = dataSourceBook.searchNext(new Equals("URL", lsUrl).and(new Equals("USERNAME", lsUsername)));
		
		if (lRow < 0)
		{
			// Selecting the last row first makes the insert append the new data source at the end
			// of the book.
			dataSourceBook.setSelectedRow(dataSourceBook.getRowCount() - 1);
			
			dataSourceBook.insert(false);
			
			String lsName = StringUtil.convertToMemberName(getDataSourceName());
			
			// unique name
			lsName = VisionXUtil.getUniqueName(dataSourceBook, "NAME", lsName);
			
			dataSourceBook.setValue("SECURITYMANAGER", "N");
			dataSourceBook.setValue("NAME", lsName);
			dataSourceBook.setValue("URL", lsUrl);
			dataSourceBook.setValue("USERNAME", lsUsername);
			dataSourceBook.setValue("PASSWORD", lsPassword);
			
			dataSourceBook.saveSelectedRow();
		}
		else
		{
			// find the database
			dataSourceBook.setSelectedRow(lRow);
		}
		
		// The connection settings are published to the wizard only once the page finishes, and
		// activatePage clears them again.
		setWizardData("DATASOURCE_URL", lsUrl);
		setWizardData("DATASOURCE_USERNAME", lsUsername);
		setWizardData("DATASOURCE_PASSWORD", lsPassword);
	}
	
	/**
	 * Activates the page.
	 * 
	 * @throws Throwable if anything went wrong.
	 */
	public void activatePage() throws Throwable
	{
		super.activatePage();
		
		int lRow = -1;
		
		lRow = dataSourceBook.searchNext(new Equals("URL", getUrl()).and(new Equals("USERNAME", getUserName())));
		
		// found database
		if (lRow >= 0)
		{
			dataSourceBook.setSelectedRow(lRow);
			// Going back to this page discards unsaved changes on the matching data source row.
			dataSourceBook.restoreSelectedRow();
		}
		
		// The values are cleared so later pages do not see the settings of an earlier pass until
		// this page finishes again.
		setWizardData("DATASOURCE_URL", null);
		setWizardData("DATASOURCE_USERNAME", null);
		setWizardData("DATASOURCE_PASSWORD", null);
	}
	
	/**
	 * Inits the datasource.
	 * 
	 * @throws Throwable if anything went wrong.
	 */
	public void initDataSource() throws Throwable
	{
		super.initDataSource();

		// Index 1 is preselected once the data sources are loaded, and the panel is repainted to
		// show it.
		setSelectedIndex(1);
		
		notifyRepaint();
	}
	
	/**
	 * Checks the user.
	 * 
	 * @param pUrl the database url.
	 * @param pUsername the database username.
	 * @param pPassword the database password.
	 * @throws Throwable if anything went wrong.
	 */
	public void checkUser(String pUrl, String pUsername, String pPassword) throws Throwable
	{
		AbstractConnection lConnection;
		
		lConnection = (AbstractConnection)getWizardManager().getVisionX().getConnection();
		
		// The server decides whether the user owns any tables or views, and the result feeds
		// isForwardAllowed and getAdditionalErrorMessage.
		userEmpty = ((Boolean)lConnection.call("database", "isUserEmpty", new Object[] {pUrl, pUsername, pPassword})).booleanValue();
	}
	
	
	/**
	 * Resets the empty user state and tests the connection.
	 * 
	 * @throws Throwable if anything went wrong.
	 */
	public void doTestConnection() throws Throwable
	{
		// The flag is cleared before each test, so a result from an earlier user cannot block a
		// connection that has changed.
		userEmpty = false;
		
		super.doTestConnection();
	}	
	
	/**
	 * Creates the data source.
	 * 
	 * @throws Throwable if anything went wrong.
	 */
	public void processCreateDataSource() throws Throwable
	{
		String  lsUrl       = getUrl();
		String  lsUsername  = getUserName();
		
		int lRow = dataSourceBook.searchNext(new Equals("URL", lsUrl).and(new Equals("USERNAME", lsUsername)));
		
		if (lRow < 0)
		{
			dataSourceBook.setSelectedRow(dataSourceBook.getRowCount() - 1);
			
			dataSourceBook.insert(false);
			
			dataSourceBook.setValue("SECURITYMANAGER", "N");
			dataSourceBook.setValue("NAME", VisionXUtil.getUniqueName(dataSourceBook, "NAME", StringUtil.convertToMemberName(getDataSourceName())));
			dataSourceBook.setValue("URL", lsUrl);
			dataSourceBook.setValue("USERNAME", lsUsername);
			dataSourceBook.setValue("PASSWORD", getPassword());
			
			dataSourceBook.saveSelectedRow();
		}
		else
		{
			// find the database
			dataSourceBook.setSelectedRow(lRow);
		}
		
		// NAME is read from the selected row, which is either the new row or the existing match.
		String lsName = dataSourceBook.getValueAsString("NAME");
		
		// Without a security manager, make sure the Session Life Cycle Object has a DBAccess server object.
		if (!dataSourceBook.getValueAsString("SECURITYMANAGER").equals("Y"))
		{
			// Stores the selected row.
			int lSelectedRow = lifeCycleObjectBook.getSelectedRow();
			
			// Navigates in lifeCycleObjects book to Session Life Cycle Object.
			int lSessionLifeCycleRow = lifeCycleObjectBook.searchNext(new Equals("NAME", "Session"));
			
			if (lSessionLifeCycleRow < 0)
			{
				// Without a Session life cycle object there is nowhere to attach the DBAccess
				// server object.
				throw new Exception("Session Life Cycle Object not found!");
			}
			else
			{
				lifeCycleObjectBook.setSelectedRow(lSessionLifeCycleRow);
				
				// The server object name is built from the data source name, and the INITIALIZER
				// below uses the same name to look up credentials.
				String lsDBAccessObjectName = "dBAccess" + StringUtil.convertToName(lsName);
				
				// Reloading and fetching all rows first makes the search by name see every stored
				// server object, so no duplicate is added.
				serverObjectBook.reload();
				serverObjectBook.fetchAll();
				
				// If DBAccess Server Object doesn't exist => add a new DBAccess Server Object with current DB connection.
				if (serverObjectBook.searchNext(new Equals("NAME", lsDBAccessObjectName)) < 0)
				{
					lifeCycleObjectImportBook.reload();
					lifeCycleObjectImportBook.fetchAll();
					
					String lsImport = "com.obnodor.rad.server.security.DataSourceHandler";
					
					// The import is added only once, since several data sources share it.
					if (lifeCycleObjectImportBook.searchNext(new Equals("IMPORT", lsImport)) < 0)
					{
						lifeCycleObjectImportBook.insert(false);
						lifeCycleObjectImportBook.setValue("IMPORT", lsImport);
						lifeCycleObjectImportBook.saveSelectedRow();
					}
					
					serverObjectBook.insert(false);

					serverObjectBook.setValues(new String[] {"NAME", 
															 "TYPE",
				 											 "DESCRIPTION",
				 											 "INITIALIZER"},
											   new Object[] {lsDBAccessObjectName, 
															 "com.obnodor.rad.persist.jdbc.DBAccess", 
															 "Gets the " + lsName + " database connection.\n" +
															 "@throws Exception if the DBStorage couldn't initialized.\n" +
															 "@return the " + lsName + " DBAccess.", 
															 "DBAccess.getDBAccess(DataSourceHandler.createDBCredentials(SessionContext.getCurrentSessionConfig(), \"" + lsName + "\"))" });
					
					serverObjectBook.saveSelectedRow();
				}
				
				// Restore selected row.
				lifeCycleObjectBook.setSelectedRow(lSelectedRow);
			}
		}
	}		
}
