package com.obnodor.visionx.wizards.datasource;

import com.obnodor.apps.components.ActionGroup;
import com.obnodor.apps.components.PasswordEditor;
import com.obnodor.rad.model.Filter;
import com.obnodor.rad.model.mem.DataRow;
import com.obnodor.rad.model.mem.MemDataBook;
import com.obnodor.rad.model.remote.RemoteDataBook;
import com.obnodor.util.ArrayUtil;
import com.obnodor.util.type.CommonUtil;
import com.obnodor.util.type.StringUtil;
import com.obnodor.visionx.VisionXUtil;
import com.obnodor.visionx.util.SharedUtil;
import com.obnodor.visionx.wizard.AbstractConnectionTestWizardPage;
import com.obnodor.visionx.wizard.Wizard;
import com.obnodor.visionx.wizards.EditUserDataSourceWizard;
import com.obnodor.visionx.wizards.NewAdminDataSourceWizard;
import com.obnodor.visionx.wizards.NewUserDataSourceWizard;

import java.util.HashMap;

import jvx.rad.genui.UIComponent;
import jvx.rad.genui.celleditor.UILinkedCellEditor;
import jvx.rad.genui.component.UIButton;
import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.component.UIRadioButton;
import jvx.rad.genui.control.UIEditor;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.ColumnView;
import jvx.rad.model.IChangeableDataRow;
import jvx.rad.model.IDataBook;
import jvx.rad.model.IDataRow;
import jvx.rad.model.ModelException;
import jvx.rad.model.RowDefinition;
import jvx.rad.model.condition.And;
import jvx.rad.model.condition.Equals;
import jvx.rad.model.condition.ICondition;
import jvx.rad.model.condition.LikeIgnoreCase;
import jvx.rad.model.event.DataRowEvent;
import jvx.rad.model.reference.ReferenceDefinition;
import jvx.rad.remote.AbstractConnection;
import jvx.rad.type.bean.IBean;
import jvx.rad.ui.celleditor.ILinkedCellEditor;
import jvx.rad.ui.event.ActionHandler;

/**
 * The <code>ApplicationDataSourcePage</code> is a page in a wizard.
 * <p>
 * The <code>ApplicationDataSourcePage</code> allows to choose a database at installing of a new application.
 * 
 */
public class ApplicationDataSourcePage extends AbstractConnectionTestWizardPage
	{

	/**
	 * The <code>UIFormLayout</code> for GUI.
	 */
	private UIFormLayout			formLayout   				= new UIFormLayout();
	
	/**
	 * The description <code>UILabel</code>.
	 */
	private UILabel descriptionLabel							= new UILabel();

	/**
	 * The option <code>ActionGroup</code> to group the inner panels.
	 */
	private ActionGroup 			optionGroup  				= new ActionGroup();

    /**
	 * The new database user <code>UIRadioButton</code>.
	 */
	private UIRadioButton 			newDatabaseUserRadio 			= new UIRadioButton();

	/**
	 * The existing user <code>UIRadioButton</code>.
	 */
	private UIRadioButton 			existingUserRadio 			= new UIRadioButton();

	/**
	 * The user defined <code>UIRadioButton</code>.
	 */
	private UIRadioButton 			userDefinedRadio 			= new UIRadioButton();

	/**
	 * The openShift <code>UIRadioButton</code>.
	 */
	private UIRadioButton 			openShiftRadio 				= new UIRadioButton();

	/**
	 * The default <code>UIRadioButton</code>.
	 */
	private UIRadioButton 			defaultRadio 				= new UIRadioButton();

	/**
	 * The default connection <code>UILabel</code>.
	 */
	private UILabel					defaultConnectionLabel 		= new UILabel();

	/**
	 * The default connection <code>UIEditor</code>.
	 */
	private UIEditor 				defaultConnectionEditor 	= new UIEditor();

	/**
	 * The default name <code>UILinkedCellEditor</code>.
	 */
	private UILinkedCellEditor 		defaultNameCellEditor;

    /**
     * The database <code>UILabel</code>.
     */
	private UILabel					databaseLabel 				= new UILabel();

	/**
	 * The database <code>UIEditor</code>.
	 */
	private UIEditor 				databaseEditor 				= new UIEditor();

    /**
     * The user <code>UILabel</code>.
     */	
	private UILabel					userLabel 					= new UILabel();

	/**
	 * The user <code>UIEditor</code>.
	 */
	private UIEditor 				userEditor 					= new UIEditor();

    /**
     * The password <code>UILabel</code>.
     */	
	private UILabel					passwordLabel 				= new UILabel();

	/**
	 * The password <code>UIEditor</code>.
	 */
	private PasswordEditor 			passwordEditor 				= new PasswordEditor();

	 /**
     * The configure database <code>UIButton</code>.
     */	
	private UIButton 				newDatabaseButton			= new UIButton();

    /**
     * The existing database <code>UILabel</code>.
     */
	private UILabel					existingDatabaseLabel 		= new UILabel();

	/**
	 * The existing database <code>UIEditor</code>.
	 */
	private UIEditor 				existingDatabaseEditor 		= new UIEditor();

    /**
     * The existing user <code>UILabel</code>.
     */	
	private UILabel					existingUserLabel 			= new UILabel();

	/**
	 * The existing user <code>UIEditor</code>.
	 */
	private UIEditor 				existingUserEditor 			= new UIEditor();

    /**
     * The existing password <code>UILabel</code>.
     */	
	private UILabel					existingPasswordLabel 		= new UILabel();

	/**
	 * The existing password <code>UIEditor</code>.
	 */
	private PasswordEditor 			existingPasswordEditor 		= new PasswordEditor();

	 /**
     * The configure existing database <code>UIButton</code>.
     */	
	private UIButton 				existingDatabaseNewButton	= new UIButton();

    /**
     * The user-defined connection <code>UILabel</code>.
     */
	private UILabel					userDefinedConnectionLabel 	= new UILabel();

	/**
	 * The user-defined connection <code>UIEditor</code>.
	 */
	private UIEditor 				userDefinedConnectionEditor = new UIEditor();

	/**
     * The configure user data source <code>UIButton</code>.
     */	
	private UIButton 				newUserDataSourceButton		= new UIButton();

	/**
	 * The edit configure user data source <code>UIButton</code>.
	 */
	private UIButton 				editUserDataSourceButton		= new UIButton();

    /**
     * The openShift profile <code>UILabel</code>.
     */
	private UILabel					profileLabel 				= new UILabel();

	/**
	 * The openShift profile <code>UIEditor</code>.
	 */
	private UIEditor 				profileEditor 				= new UIEditor();

	/**
	 * The databook with the applications.
	 */
	private IDataBook				applicationsBook;
	
	/**
	 * The databook with all entries in ADMIN_DATASOURCES.
	 */
	private RemoteDataBook			adminDataSourceCopy;

	/**
	 * The databook with all entries in ADMIN_DATASOURCES for existing users.
	 */
	private RemoteDataBook			existingDataSourceCopy;	
	
	/**
	 * The databook with all entries in USER_DATASOURCES.
	 */
	private RemoteDataBook			userDataSourcesBook;	

	/**
	 * Databook that setups OpenShift profiles.
	 */	
	private IDataBook				openShiftProfilesBook;
	
    /**
	 * The databook with all entries in USERS.
	 */
	private RemoteDataBook			userCopyBook;

	/**
	 * The databook with entries in USERS for checking user names.
	 */
	private RemoteDataBook			userNameCheckBook;			

	/**
	 * The databook with database connections.
	 */
	private IDataBook				dataSourceBook;
	
	/**
	 * The data row in which the database connection is modified.
	 */
	private DataRow					connectionRow;

	/**
	 * the reference, that references to selected user-defined connection
	 */
	private ReferenceDefinition		userDataSourceReference;
	
	/**
	 * Connections that already were tested.
	 */
	private HashMap<String, String>	testedConnections 			= new HashMap<String, String>();	


	/**
	 * The last opened OpenShift profile, to reduce ssh connections.
	 */
	private String 					lastOpenShiftProfile;	

	/**
	 * <code>true</code> if an previous existing user has tables/views which intersects with the existing user.
	 */
	private boolean 				intersectingProjX 			= false;

	/**
	 * <code>true</code> if an previous existing user is from ProjX.
	 */
	private boolean 				isProjX 					= false;
	
	/**
	 * <code>true</code> if found ProjX object should be ignored.
	 */
	private boolean 				ignoreIntersectingProjX		= false;
	
	/**
	 * <code>true</code> if a tunnel was opened before.
	 */
	private boolean 				tunnelOpened				= false;
	
	/**
	 * Creates a new <code>ApplicationDataSourcePage</code>.
	 * 
	 * @param pWizard containing <code>Wizard</code>.
	 * @throws Exception if the creation failed
	 */
    public ApplicationDataSourcePage(Wizard pWizard) throws Exception
	    {
	    super(pWizard);
	    
	    setName("Choose database");

	    dataSourceBook = getDataBook("dataSources");
	    applicationsBook = getDataBook("applications");
	    userDataSourcesBook = (RemoteDataBook)getDataBook("userDataSources");
	    openShiftProfilesBook = getDataBook("openShiftProfiles");
	    IDataBook adminDataSourcesBook = getDataBook("adminDataSources");
	    IDataBook usersBook = getDataBook("users");

	    adminDataSourceCopy = new RemoteDataBook();
	    adminDataSourceCopy.setDataSource(adminDataSourcesBook.getDataSource());
	    adminDataSourceCopy.setName(adminDataSourcesBook.getName());
	    adminDataSourceCopy.setWritebackEnabled(false);

	    // only showing but no reloading connection at every change to the dependent components
	    adminDataSourceCopy.setMemFilter(true);
	    adminDataSourceCopy.open();		// ask for the definition
	    adminDataSourceCopy.getRowDefinition().setColumnView(null, adminDataSourcesBook.getRowDefinition().getColumnView(null));	// get the column selection

	    userNameCheckBook = new RemoteDataBook();
	    userNameCheckBook.setDataSource(usersBook.getDataSource());
	    userNameCheckBook.setName(usersBook.getName());

	    // only showing but no reloading connection at every change to the dependent components
	    userNameCheckBook.setMemFilter(true);
		userNameCheckBook.open();		// ask for the definition

	    existingDataSourceCopy = new RemoteDataBook();
	    existingDataSourceCopy.setDataSource(adminDataSourcesBook.getDataSource());
	    existingDataSourceCopy.setName(adminDataSourcesBook.getName());
	    existingDataSourceCopy.setWritebackEnabled(false);

	    // only showing but no reloading connection at every change to the dependent components
	    existingDataSourceCopy.setMemFilter(true);
	    existingDataSourceCopy.open();		// ask for the definition
	    existingDataSourceCopy.getRowDefinition().setColumnView(null, adminDataSourcesBook.getRowDefinition().getColumnView(null));	// get the column selection

	    userCopyBook = new RemoteDataBook();
	    userCopyBook.setDataSource(usersBook.getDataSource());
	    userCopyBook.setName(usersBook.getName());

	    userCopyBook.open();		// ask for the definition
	    userCopyBook.getRowDefinition().setColumnView(null, usersBook.getRowDefinition().getColumnView(null));	// get the column selection

	    // register as control
		dataSourceBook.addControl(this);
		
		RowDefinition rd = new RowDefinition();

		// create with values from the dialog
		rd.addColumnDefinition(new ColumnDefinition("DATABASE_URL"));
		rd.addColumnDefinition(new ColumnDefinition("DATABASE_USERNAME"));
		rd.addColumnDefinition(new ColumnDefinition("DATABASE_PASSWORD"));
		rd.addColumnDefinition(new ColumnDefinition("DATABASE_ADMIN_USERNAME"));
		rd.addColumnDefinition(new ColumnDefinition("DATABASE_ADMIN_PASSWORD"));
		rd.addColumnDefinition(new ColumnDefinition("DATABASE_CHOOSE_URL"));
		rd.addColumnDefinition(new ColumnDefinition("DATABASE_CHOOSE_ADMIN_USERNAME"));
		rd.addColumnDefinition(new ColumnDefinition("DATABASE_CHOOSE_ADMIN_PASSWORD"));
		rd.addColumnDefinition(new ColumnDefinition("DATABASE_CHOOSE_PASSWORD"));

		// values from security manager
		rd.addColumnDefinition(new ColumnDefinition("DEFAULT_NAME"));
		rd.addColumnDefinition(new ColumnDefinition("DEFAULT_NAME_MERGED"));
		rd.addColumnDefinition(new ColumnDefinition("DEFAULT_URL"));
		rd.addColumnDefinition(new ColumnDefinition("DEFAULT_USERNAME"));
		rd.addColumnDefinition(new ColumnDefinition("DEFAULT_PASSWORD"));

		// use an existing data source for user management
		rd.addColumnDefinition(new ColumnDefinition("DATASOURCE_URL"));
		rd.addColumnDefinition(new ColumnDefinition("DATASOURCE_USERNAME"));
		rd.addColumnDefinition(new ColumnDefinition("DATASOURCE_PASSWORD"));

		// use an OpenShift data source for user management
		rd.addColumnDefinition(new ColumnDefinition("OPENSHIFT_DBURL"));
		rd.addColumnDefinition(new ColumnDefinition("OPENSHIFT_DBUSERNAME"));
		rd.addColumnDefinition(new ColumnDefinition("OPENSHIFT_DBPASSWORD"));

		ColumnDefinition cd;

		// database
		cd = new ColumnDefinition("DATABASE");

		// with table choice update of the dependent columns		
		ReferenceDefinition rf = new ReferenceDefinition(new String[]{"DATABASE", "DATABASE_URL", "DATABASE_ADMIN_USERNAME",
			"DATABASE_ADMIN_PASSWORD"}, adminDataSourceCopy, new String[]{"NAME", "URL", "USERNAME", "PASSWORD"});

		UILinkedCellEditor lce = new UILinkedCellEditor(rf);

		lce.setTableHeaderVisible(true);

	    cd.getDataType().setCellEditor(lce);

	    rd.addColumnDefinition(cd);

		// database choice
		cd = new ColumnDefinition("DATABASE_CHOOSE");

		// with table choice update of the dependent columns		
		rf = new ReferenceDefinition(new String[]{"DATABASE_CHOOSE", "DATABASE_CHOOSE_URL", "DATABASE_CHOOSE_ADMIN_USERNAME",
			"DATABASE_CHOOSE_ADMIN_PASSWORD"}, existingDataSourceCopy, new String[]{"NAME", "URL", "USERNAME",
			"PASSWORD"});

		lce = new UILinkedCellEditor(rf);

		lce.setTableHeaderVisible(true);

	    cd.getDataType().setCellEditor(lce);

	    rd.addColumnDefinition(cd);

	    // username
		cd = new ColumnDefinition("DATABASE_CHOOSE_USERNAME");

		// with table choice update of the dependent columns
		rf = new ReferenceDefinition(new String[]{"DATABASE_CHOOSE_USERNAME"}, userCopyBook, new String[]{"USERNAME"});

		lce = new UILinkedCellEditor(rf);

	    cd.getDataType().setCellEditor(lce);

	    rd.addColumnDefinition(cd);

	    // existing data source
		cd = new ColumnDefinition("DATASOURCE");

		// with table choice update of the dependent columns		
		userDataSourceReference = new ReferenceDefinition(new String[]{"DATASOURCE", "DATASOURCE_URL", "DATASOURCE_USERNAME",
			"DATASOURCE_PASSWORD"}, copyDataBook(userDataSourcesBook), new String[]{"NAME", "URL", "USERNAME", "PASSWORD"});

		lce = new UILinkedCellEditor(userDataSourceReference);

		lce.setTableHeaderVisible(true);

	    cd.getDataType().setCellEditor(lce);

	    rd.addColumnDefinition(cd);

	    // openShift profile
		cd = new ColumnDefinition("OPENSHIFT_PROFILE");

		// with table choice update of the dependent columns		
		rf = new ReferenceDefinition(new String[]{"OPENSHIFT_PROFILE", "OPENSHIFT_DBURL", "OPENSHIFT_DBUSERNAME",
			"OPENSHIFT_DBPASSWORD"}, openShiftProfilesBook, new String[]{"NAME", "NULL", "NULL", "NULL"});

		lce = new UILinkedCellEditor(rf);

	    cd.getDataType().setCellEditor(lce);

	    rd.addColumnDefinition(cd);

		// force input
		rd.getColumnDefinition("DEFAULT_NAME_MERGED").setNullable(false);
		rd.getColumnDefinition("DATABASE").setNullable(false);
		rd.getColumnDefinition("DATABASE_USERNAME").setNullable(false);
		rd.getColumnDefinition("DATABASE_PASSWORD").setNullable(false);
		rd.getColumnDefinition("DATABASE_CHOOSE").setNullable(false);
		rd.getColumnDefinition("DATABASE_CHOOSE_USERNAME").setNullable(false);
		rd.getColumnDefinition("DATABASE_CHOOSE_PASSWORD").setNullable(false);
		rd.getColumnDefinition("DATASOURCE").setNullable(false);

		// create values from the databook
		connectionRow = new DataRow(rd);	

		// register event handler for changes
		connectionRow.eventValuesChanged().addListener(this, "doValueChanged");

		connectionRow.addControl(this);

		descriptionLabel.setText("<html>The Application Data and User Management will be stored under the<br/>following Database User.</html>");
		
		newDatabaseUserRadio.setText("New Database User");
		databaseLabel.setText("Database");
		databaseEditor.setDataRow(connectionRow);
		databaseEditor.setColumnName("DATABASE");	
		databaseEditor.setSavingImmediate(true);
		userLabel.setText("User");
		userEditor.setDataRow(connectionRow);
		userEditor.setColumnName("DATABASE_USERNAME");
		userEditor.setSavingImmediate(true);
		userEditor.setMinimumSize(130, Integer.MIN_VALUE);
		passwordLabel.setText("Password");
		passwordEditor.setDataRow(connectionRow);
		passwordEditor.setColumnName("DATABASE_PASSWORD");
		passwordEditor.setSavingImmediate(true);
		newDatabaseButton.setText("New...");
	    newDatabaseButton.eventAction().addListener(this, "doNewAdminDataSourceAtDatabaseNew");

	    defaultRadio.setText("Use Application Database connection");
		defaultConnectionLabel.setText("Connection");
		defaultConnectionEditor.setDataRow(connectionRow);
		defaultConnectionEditor.setColumnName("DEFAULT_NAME_MERGED");	
		defaultConnectionEditor.setSavingImmediate(true);

		defaultConnectionLabel.setVisible(false);
		defaultConnectionEditor.setVisible(false);
		
		existingUserRadio.setText("Reuse an existing Database User");
		existingDatabaseLabel.setText("Database");
		existingDatabaseEditor.setDataRow(connectionRow);
		existingDatabaseEditor.setColumnName("DATABASE_CHOOSE");	
		existingDatabaseEditor.setSavingImmediate(true);			
		existingDatabaseEditor.setMinimumSize(130, Integer.MIN_VALUE);			
		existingUserLabel.setText("User");
		existingUserEditor.setDataRow(connectionRow);
		existingUserEditor.setColumnName("DATABASE_CHOOSE_USERNAME");
		existingUserEditor.setMinimumSize(130, Integer.MIN_VALUE);
		existingPasswordLabel.setText("Password");
		existingPasswordEditor.setDataRow(connectionRow);
		existingPasswordEditor.setColumnName("DATABASE_CHOOSE_PASSWORD");
		existingPasswordEditor.setMinimumSize(130, Integer.MIN_VALUE);
		existingDatabaseNewButton.setText("New...");
	    existingDatabaseNewButton.eventAction().addListener(this, "doNewAdminDataSourceAtDatabaseChoose");

	    userDefinedRadio.setText("User-defined Database connection");
		userDefinedConnectionLabel.setText("Connection");
		userDefinedConnectionEditor.setDataRow(connectionRow);
		userDefinedConnectionEditor.setColumnName("DATASOURCE");	
		userDefinedConnectionEditor.setSavingImmediate(true);			
		userDefinedConnectionEditor.setMinimumSize(130, Integer.MIN_VALUE);
	    
	    openShiftRadio.setText("OpenShift");
		profileLabel.setText("Profile name");
		profileEditor.setDataRow(connectionRow);
		profileEditor.setColumnName("OPENSHIFT_PROFILE");	
		profileEditor.setSavingImmediate(true);			
		profileEditor.setMinimumSize(130, Integer.MIN_VALUE);
	    
		newUserDataSourceButton.setText("New...");
	    newUserDataSourceButton.eventAction().addListener(this, "doNewUserDataSource");
	    newUserDataSourceButton.setBackground(null);

	    editUserDataSourceButton.setText("Edit...");
		editUserDataSourceButton.eventAction().addListener(this, "doEditUserDataSource");
		editUserDataSourceButton.setVisible(false);
		editUserDataSourceButton.setBackground(null);

	    optionGroup.addButton(newDatabaseUserRadio);
	    optionGroup.addButton(defaultRadio);
	    optionGroup.addButton(existingUserRadio);
	    optionGroup.addButton(userDefinedRadio);
	    optionGroup.setSelectedIndex(0);
	    optionGroup.setAutoDispatchActionEventOnSetSelect(true);
	    optionGroup.eventAction().addListener(this, "doSelectOption");
	    
	    formLayout.setMargins(10, 0, 5, 0);
		formLayout.setHorizontalAlignment(UIFormLayout.ALIGN_LEFT);	// left
		formLayout.setVerticalAlignment(UIFormLayout.ALIGN_TOP);		// top
		
		setLayout(formLayout); // sets the form layout for this page
		
		// set the layout constrains for the descriptionLabel
		add(descriptionLabel, formLayout.getConstraints(0, 0, -1, 0));

		formLayout.setVerticalGap(12);

	    add(newDatabaseUserRadio, formLayout.getConstraints(0, 1, -1, 1));
	
		formLayout.setVerticalGap(5);
		
	    add(databaseLabel, formLayout.getConstraints(0, 2, 0, 2));
		add(databaseEditor, formLayout.getConstraints(1, 2, 1, 2));		
		add(newDatabaseButton, formLayout.getVCenterConstraints(2, 2, 2, 2));		
		add(userLabel, formLayout.getConstraints(0, 3, 0, 3));
		add(userEditor, formLayout.getConstraints(1, 3, 1, 3));	
		add(passwordLabel, formLayout.getConstraints(0, 4, 0, 4));
		add(passwordEditor, formLayout.getConstraints(1, 4, 1, 4));

		formLayout.setVerticalGap(12);

		add(defaultRadio, formLayout.getConstraints(0, 5, -1, 5));
		add(defaultConnectionLabel, formLayout.getConstraints(0, 6));
		add(defaultConnectionEditor, formLayout.getConstraints(1, 6));

		formLayout.setVerticalGap(12);

		add(existingUserRadio, formLayout.getConstraints(0, 7, -1, 7));	
		
		formLayout.setVerticalGap(5);
			
	    add(existingDatabaseLabel, formLayout.getConstraints(0, 8, 0, 8));
		add(existingDatabaseEditor, formLayout.getConstraints(1, 8, 1, 8));		
		add(existingDatabaseNewButton, formLayout.getVCenterConstraints(2, 8, 2, 8));		
		add(existingUserLabel, formLayout.getConstraints(0, 9, 0, 9));
		add(existingUserEditor, formLayout.getConstraints(1, 9, 1, 9));	
		add(existingPasswordLabel, formLayout.getConstraints(0, 10, 0, 10));
		add(existingPasswordEditor, formLayout.getConstraints(1, 10, 1, 10));

		formLayout.setVerticalGap(12);

		add(userDefinedRadio, formLayout.getConstraints(0, 11, -1, 11));
		
		formLayout.setVerticalGap(5);
		
		add(userDefinedConnectionLabel, formLayout.getConstraints(0, 12, 0, 12));
		add(userDefinedConnectionEditor, formLayout.getConstraints(1, 12, 1, 12));
		add(newUserDataSourceButton, formLayout.getVCenterConstraints(2, 12, 2, 12));
		add(editUserDataSourceButton, formLayout.getVCenterConstraints(3, 12, 3, 12));
		
		// set the connection data
		setConnectionData(connectionRow);
		// connection data need not to be shown
		setConnectionColumns(ArrayUtil.removeAll(connectionRow.getRowDefinition().getColumnNames(), new String[]{"DATABASE_USERNAME", "DATABASE_PASSWORD"}));
		
		// hide the default and OpenShift options
		setDefaultVisible(false);
		setOpenShiftVisible(false);
		
		setMinimumSize(450, 250);
	    }

    /**
     * Checks the connection. 
     * 
     * @throws Throwable if checking failed
     * @see com.obnodor.visionx.wizard.AbstractConnectionTestWizardPage#checkConnection()
     */
    public void checkConnection() throws Throwable
    	{
    	// Option indices: 0 new user, 1 default connection, 2 existing user, 3 user-defined, 4
    	// OpenShift; index 1 is never verified here.
    	int i = optionGroup.getSelectedIndex();

		if (i == 0)			// new data source
			{
	    	verifyConnection(connectionRow.getValueAsString("DATABASE_URL"),
	    					 connectionRow.getValueAsString("DATABASE_ADMIN_USERNAME"),
	    					 connectionRow.getValueAsString("DATABASE_ADMIN_PASSWORD"), false, false);
			}
		else if (i > 1)		// existing data source
			{
			String user = getUserName();
			String password = getPassword();
			
			// For index 2 the JDBC URL is built with the last argument false, for 3 and 4 with
			// true, so only the existing-user case differs.
			String url = SharedUtil.getJdbcUrl(getUrl(), user, i != 2);

	    	// Only the OpenShift option (4) marks the check as a tunnel connection, which keeps
	    	// its cache key apart from a direct one.
	    	verifyConnection(url, user, password, false, i == 4);
			
			// Runs only after verifyConnection did not throw, so the ProjX flags are set only for
			// a reachable user.
			checkUser(url, user, password);
			}
    	}

	/**
	 * {@inheritDoc}
	 */
	public void finishPage() throws Throwable 
		{
		super.finishPage();
		
		// Finishing and cancelling both undo the read-only state and filter that initDataSource
		// may have left on the shared data source book.
		dataSourceBook.setReadOnly(false);

		if (dataSourceBook.getFilter() != null)
			{
			dataSourceBook.setFilter(null);
			}
		}

	/**
	 * {@inheritDoc}
	 */
	public void cancelPage() throws Throwable 
		{
		super.cancelPage();
		
		dataSourceBook.setReadOnly(false);

		if (dataSourceBook.getFilter() != null)
			{
			dataSourceBook.setFilter(null);
			}
		}
	
    /**
     * {@inheritDoc}
     */
	public String getErrorMessage() throws Throwable
    	{
		String sMsg = super.getErrorMessage();
		
		if (sMsg == null)
			{
			sMsg = getBaseErrorMessage();
			}
		
		// Messages are checked in order: base class first, then empty or invalid fields, then the
		// ProjX intersection; only the first non-null one is shown.
		return sMsg != null ? sMsg : getAdditionalErrorMessage();
		}
	   
    /**
     * {@inheritDoc}
     */
	public boolean isForwardAllowed() throws Throwable
    	{
	    // Moving on is blocked when the chosen user has intersecting objects and is not itself a
	    // ProjX user.
	    return super.isForwardAllowed() && (isProjX || !intersectingProjX);
    	}
    
    /**
     * {@inheritDoc}
     */
	public boolean isFinishAllowed() throws Throwable
    	{
	    return isForwardAllowed();
    	}
	
	/**
	 * {@inheritDoc}
	 */
	public void activatePage() throws Throwable
		{
		super.activatePage();

		// Selecting the same index again refreshes the message and test state, while the flag
		// keeps doSelectOption from starting a new connection test.
		setIgnoreConnectionTest(true);
		
		try
			{
			// Validate message
			int i = optionGroup.getSelectedIndex();
			
			optionGroup.setSelectedIndex(i);   
			}
		finally
			{
			setIgnoreConnectionTest(false);
			}
		}
    
    /**
     * Server event method for some value is set.
     * 
     * @param pEvent The <code>DataRowEvent</code>
     * @throws Throwable if processing failed
     * @see IDataBook#eventValuesChanged()
     */
    public void doValueChanged(DataRowEvent pEvent) throws Throwable
    	{
		// super.doValueChanged may change the ignore flag, so the old value is put back in
		// finally.
		boolean bIgnore = isIgnoreConnectionTest();
		
    	if (pEvent.isChangedColumnName("DATABASE_CHOOSE_URL"))
    		{
    		// A new existing-database URL reloads the user list that is visible under that admin
    		// login.
    		loadFilteredBook(userCopyBook, "DATABASE_CHOOSE_URL", "DATABASE_CHOOSE_ADMIN_USERNAME", "DATABASE_CHOOSE_ADMIN_PASSWORD");
	    			
    		// The chosen user and password are cleared unless they were set in the same event,
    		// because the old user may not exist in the new list.
    		if (!pEvent.isChangedColumnName("DATABASE_CHOOSE_USERNAME") && !pEvent.isChangedColumnName("DATABASE_CHOOSE_PASSWORD"))
    			{
    			// existing user not in the filtered list
    			pEvent.getChangedDataRow().setValues(new String[]{"DATABASE_CHOOSE_USERNAME", "DATABASE_CHOOSE_PASSWORD"}, null);    			
    			}
    		}
		
    	if (pEvent.isChangedColumnName("DATABASE_URL"))
    		{
    		// The list used for the name check is reloaded for the new database, so a new user
    		// name is checked against the right server.
    		loadFilteredBook(userNameCheckBook, "DATABASE_URL", "DATABASE_ADMIN_USERNAME", "DATABASE_ADMIN_PASSWORD");
    		}
    	
		try
			{
			super.doValueChanged(pEvent);
			}
		finally
	    	{
			setIgnoreConnectionTest(bIgnore);
	    	}
		
    	if (pEvent.isChangedColumnName("DATASOURCE"))
    		{
    		// A change to the user-defined connection switches the option to 3, so the selection
    		// follows what the user edited.
    		if (optionGroup.getSelectedIndex() != 3)
    			{
    			optionGroup.setSelectedIndex(3);
    			}
    		editUserDataSourceButton.setEnabled(connectionRow.getValue("DATASOURCE") != null);
    		}
    	else if (pEvent.isChangedColumnName("DATABASE") || pEvent.isChangedColumnName("DATABASE_URL") ||
    			 pEvent.isChangedColumnName("DATABASE_USERNAME") || pEvent.isChangedColumnName("DATABASE_PASSWORD"))
    		{
    		if (optionGroup.getSelectedIndex() != 0)
    			{
    			// Turning off auto save while switching to index 0 keeps the switch from saving or
    			// testing with half-edited values.
    			setAutoSaveControls(false);
				try
					{
					optionGroup.setSelectedIndex(0);
					}
				finally
					{
					setAutoSaveControls(true);
					}
    			}
    		
    		if (pEvent.isChangedColumnName("DATABASE_USERNAME"))
    			{
    			// The user name is put into SQL name form; writing it back fires this handler
    			// again, but the second pass changes nothing.
    			pEvent.getChangedDataRow().setValue("DATABASE_USERNAME", VisionXUtil.formatSQLName(pEvent.getChangedDataRow().getValueAsString("DATABASE_USERNAME"), false, true));
    			}
    		
    		if (pEvent.isChangedColumnName("DATABASE_URL"))
    			{
    			// A URL change always tests again; other changes to the new-user fields test only
    			// while no connection is open.
    			doTestConnection(); 
    			}
    		else if (!isConnected())
    			{
    	    	setAutoSaveControls(false);
				try
					{
					doTestConnection(); 
					}
				finally
					{
					setAutoSaveControls(true);
					}    			
    			}
    		}
    	else if (pEvent.isChangedColumnName("OPENSHIFT_PROFILE"))
    		{
    		optionGroup.setSelectedIndex(4);
    		}
    	else if (defaultConnectionEditor.isVisible() && pEvent.isChangedColumnName("DEFAULT_NAME_MERGED"))
    		{
    		optionGroup.setSelectedIndex(1);
    		}    		
    	else if (optionGroup.getSelectedIndex() != 2)
			{
			optionGroup.setSelectedIndex(2);
			}    		
    		
    	if (pEvent.isChangedColumnName("DATABASE_CHOOSE_USERNAME") || pEvent.isChangedColumnName("DATABASE_CHOOSE_URL"))
    		{
    		// The stored existing-user URL is rebuilt for the current user every time the user or
    		// URL changes, so it always holds the user's schema.
    		pEvent.getChangedDataRow().setValue("DATABASE_CHOOSE_URL", SharedUtil.getJdbcUrl(getUrl(), getUserName(), true));
    		}
    	}
   
	/**
     * {@inheritDoc}
     */
	public void doTestConnection() throws Throwable
    	{
		// reset the ProjX check results
		intersectingProjX = false;
		isProjX = false;

    	int i = optionGroup.getSelectedIndex();
    	
		boolean bFound = false;
		
		if (i == 2)
			{
			String user = connectionRow.getValueAsString("DATABASE_CHOOSE_ADMIN_USERNAME");
			
			// The cache key is the user-specific URL followed by the user and password; only a
			// non-empty cached error skips the test, and an empty string means success.
			String sKey = SharedUtil.getJdbcUrl(connectionRow.getValueAsString("DATABASE_CHOOSE_URL"), user, true) + user + connectionRow.getValueAsString("DATABASE_CHOOSE_ADMIN_PASSWORD");
			
			String sError = testedConnections.get(sKey);
	    	if (!StringUtil.isEmpty(sError))
	    		{
	    		bFound = true;
	    		setConnectionMessage(sError);
	    		}
			}
		else if (i == 4)
			{
			String sProfile = connectionRow.getValueAsString("OPENSHIFT_PROFILE");

			// A tunnel is opened only when the profile changes, so choosing the same profile again
			// does not open another SSH tunnel.
			if (sProfile != null && !CommonUtil.equals(sProfile, lastOpenShiftProfile))
				{
				IBean bean = (IBean)getWizardManager().getVisionX().getConnection().call("openShift", "openTemporaryTunnel", new Object[]{sProfile});
				
				lastOpenShiftProfile = sProfile;
				// Events are turned off so that writing the tunnel credentials does not run
				// doValueChanged again.
				connectionRow.eventValuesChanged().setDispatchEventsEnabled(false);
				try
					{
					connectionRow.setValues(new String[]{"OPENSHIFT_DBURL", "OPENSHIFT_DBUSERNAME", "OPENSHIFT_DBPASSWORD"},
								             new Object[]{bean.get("URL"), bean.get("USERNAME"), bean.get("PASSWORD")});
					}
				finally
					{
					connectionRow.eventValuesChanged().setDispatchEventsEnabled(true);
					}
				tunnelOpened = true;
				}
			}
		
    	if (!bFound)
    		{
    		super.doTestConnection();
    		}
    	}
		
	/**
	 * Returns the error message (if any).
	 * 
	 * @return the error message (if any)
	 * @throws Throwable if generating the error message failed
	 */
	protected String getBaseErrorMessage() throws Throwable
    	{
    	String database, user, password;
    	
		int i = optionGroup.getSelectedIndex();
		
		database = null;
		user = null;
		password = null;

		if (i == 0)			// new database
			{
			database = connectionRow.getValueAsString("DATABASE");
			user = connectionRow.getValueAsString("DATABASE_USERNAME");
			password = connectionRow.getValueAsString("DATABASE_PASSWORD");
			}
		else if (i == 2)	// existing data source
			{
			database = connectionRow.getValueAsString("DATABASE_CHOOSE");
			user = connectionRow.getValueAsString("DATABASE_CHOOSE_USERNAME");
			password = connectionRow.getValueAsString("DATABASE_CHOOSE_PASSWORD");
			}
		else if (i == 3)	// user-defined
		    {
			if (connectionRow.getValue("DATASOURCE") == null)
				{		
				return "\"Connection\" may not be empty!";
				}		
				
			}

		if (i == 0 || i == 2)		// test if at least something is available
			{
			if (database == null)
				{
				return "\"Database\" may not be empty!";					
				}
			else if (user == null)
				{
				return "\"User\" may not be empty!";					
				}
			else if (password == null)
				{
				return "\"Password\" may not be empty!";	
				}
			}

		// The name check runs only while the new-user option is shown; if the option is hidden,
		// the name is not validated here.
		if (newDatabaseUserRadio.isVisible() && i == 0)
			{
			String sUrl = getUrl();
			
			// check if name is available
			if (VisionXUtil.isSQLKeyWord(user))
				{
				return "The \"User\" name is a reserved keyword. Please use a different one!";
				}
			else if (userNameCheckBook.searchNext(new LikeIgnoreCase("USERNAME", user)) >= 0 ||
					 (SharedUtil.isMySql(sUrl) || SharedUtil.isPostgreSql(sUrl)) &&
					  user.equalsIgnoreCase((String)SharedUtil.separateJdbcUrl(sUrl).get("DBNAME")))
				{
				return "The \"User\" name already exists. Please type in a different one or choose the existing one!";
				}
			else if (connectionRow.getValueAsString("DATABASE_USERNAME").length() > 16)
				{
				return "The \"User\" name is too long! Maximum 16 characters are possible.";				
				}
			}
		
		if (openShiftRadio.isVisible() && i == 4)
			{
			if (connectionRow.getValue("OPENSHIFT_PROFILE") == null)
				{			
				return "Please choose an OpenShift profile!";				
				}
			}

		return null;
    	}
	
	/**
	 * Return the setting if found too intersecting ProjX Object will be ignored.
	 * 
	 * @return <code>true</code> if found too intersecting ProjX Object will be ignored, <code>false</code> otherwise. 
	 * @see #setIgnoreIntersectingProjX(boolean)
	 */
	public boolean isIgnoreIntersectingProjX()
		{
		return ignoreIntersectingProjX;
		}

	/**
	 * Sets the setting if found too intersecting ProjX Object will be ignored.
	 * 
	 * @param pIgnore <code>true</code> if found too intersecting ProjX Object will be ignored.
	 * @see #isIgnoreIntersectingProjX()
	 */
	public void setIgnoreIntersectingProjX(boolean pIgnore)
		{
		ignoreIntersectingProjX = pIgnore;
		}
	
    /**
     * Returns additional the error message (if any).
     * 
     * @return the error message (if any)
     */
    protected String getAdditionalErrorMessage()
		{
    	// Only options 2 to 4 use an already existing user, so only they can run into intersecting
    	// ProjX objects.
    	if (optionGroup.getSelectedIndex() > 1 && !isProjX && intersectingProjX)
    		{
    		return "The existing \"User\" has tables/views which intersects with the User Management.";
    		}
    	
    	return null;
		}
	
    /**
     * Sets the visibility of the new database user option.
     * 
     * @param pVisible if <code>true</code> the option should be visible else it's invisible.
     */
	public void setNewVisible(boolean pVisible)
		{
		newDatabaseUserRadio.setVisible(pVisible);
		databaseLabel.setVisible(pVisible);
		databaseEditor.setVisible(pVisible);
		newDatabaseButton.setVisible(pVisible);
		userLabel.setVisible(pVisible);
		userEditor.setVisible(pVisible);
		passwordLabel.setVisible(pVisible);
		passwordEditor.setVisible(pVisible);
		}
	
    /**
     * Defines if the new database user option is enabled.
     * 
     * @param pEnabled if <code>true</code> the option should be enabled else it's disabled.
     */
	public void setNewEnabled(boolean pEnabled)
		{
		newDatabaseUserRadio.setEnabled(pEnabled);
		databaseLabel.setEnabled(pEnabled);
		databaseEditor.setEnabled(pEnabled);
		newDatabaseButton.setEnabled(pEnabled);
		userLabel.setEnabled(pEnabled);
		userEditor.setEnabled(pEnabled);
		passwordLabel.setEnabled(pEnabled);
		passwordEditor.setEnabled(pEnabled);
		}	
	
    /**
     * Sets the visibility of the default-tab.
     * 
     * @param pVisible if <code>true</code> the tab should be visible else it's invisible.
     */
	public void setDefaultVisible(boolean pVisible)
		{
		defaultRadio.setVisible(pVisible);
		}
	
    /**
     * Return if the default-tab is visible.
     * 
     * @return if <code>true</code> the tab should be visible else it's invisible.
     */
	public boolean isDefaultVisible()
		{
		return defaultRadio.isVisible();
		}
	
    /**
     * Sets the visibility of the edit-button.
     * 
     * @param pVisible if <code>true</code> the edit-button should be visible else it's invisible.
     */
	public void setEditVisible(boolean pVisible)
		{
		editUserDataSourceButton.setVisible(pVisible);
		}
	
    /**
     * Return if the edit-button is visible.
     * 
     * @return <code>true</code> if the edit-button should be visible else it's invisible.
     */
	public boolean isEditVisible()
		{
		return editUserDataSourceButton.isVisible();
		}	
		
    /**
     * Sets the visibility of the description.
     * 
     * @param pVisible if <code>true</code> the description should be visible else it's invisible.
     */
	public void setDescriptionVisible(boolean pVisible)
		{
		descriptionLabel.setVisible(pVisible);
		}
	
    /**
     * Return if the description is visible.
     * 
     * @return <code>true</code> if the description should be visible else it's invisible.
     */
	public boolean isDescriptionVisible()
		{
		return descriptionLabel.isVisible();
		}		
		
	/**
	 * Sets the visibility of the openShift-tab.
	 * 
	 * @param pVisible if <code>true</code> the tab should be visible else it's invisible.
	 */
	public void setOpenShiftVisible(boolean pVisible)
		{
		openShiftRadio.setVisible(pVisible);
		profileLabel.setVisible(pVisible);
		profileEditor.setVisible(pVisible);
		}
	
    /**
     * Returns the connection data row.
     *
     * @return data row containing connection data.
     */
	public DataRow getDataRow()
		{
		return connectionRow;
		}
	
	/**
	 * Initializes data source.
	 * 
	 * @throws Throwable if initialization failed
	 */
	public void initDataSource() throws Throwable 
		{
		initDataSource(true);
		}
	
	/**
	 * Initializes data source.
	 * 
	 * @param pUpdateSource if <code>true</code> the data source will be also updated
	 * @throws Throwable if initialization failed
	 */
	public void initDataSource(boolean pUpdateSource) throws Throwable 
		{
		// Clearing the tested connections and the last profile makes this run test everything
		// again and open a tunnel again.
		init();
		
		lastOpenShiftProfile = null;
    	testedConnections.clear();
		
    	adminDataSourceCopy.setFilter(null);
    	adminDataSourceCopy.reload();
    	adminDataSourceCopy.fetchAll();

    	existingDataSourceCopy.setFilter(null);
    	existingDataSourceCopy.reload();
    	existingDataSourceCopy.fetchAll();

    	// find default connection url
		int iRow;
		
		IDataRow dr;
		String sName, sUrl, sUsername, sPassword;
		
		// The row with VISIONX = Y is the default admin database; without it the method throws
		// inside try, after events were turned off.
		iRow = adminDataSourceCopy.searchNext(new Equals("VISIONX", "Y"));
			
		connectionRow.eventValuesChanged().setDispatchEventsEnabled(false);
		
		// The user data sources are reloaded and copied into the book that the DATASOURCE
		// reference uses, so the dropdown shows the current list.
		userDataSourcesBook.reload();
		copyDataBookData(userDataSourcesBook, userDataSourceReference.getReferencedDataBook());
		
		try
			{
			if (iRow < 0)	// not a valid default database
				{
				throw new Exception("The VisionX default database does not exist!");
				}
			else		// assert succeed
				{
				dr = adminDataSourceCopy.getDataRow(iRow);
				
				sName = dr.getValueAsString("NAME");
				sUrl = dr.getValueAsString("URL");
				sUsername = dr.getValueAsString("USERNAME");
				sPassword = dr.getValueAsString("PASSWORD");
				
				connectionRow.setValues(new String[]{"DATABASE", "DATABASE_URL", "DATABASE_ADMIN_USERNAME", "DATABASE_ADMIN_PASSWORD", "DATABASE_CHOOSE", "DATABASE_CHOOSE_URL", "DATABASE_CHOOSE_ADMIN_USERNAME", "DATABASE_CHOOSE_ADMIN_PASSWORD"},
										                 new String[]{sName, sUrl, sUsername, sPassword, sName, SharedUtil.getJdbcUrl(sUrl, connectionRow.getValueAsString("DATABASE_CHOOSE_USERNAME"), true), sUsername, sPassword});
	    		// All user-defined, OpenShift and existing-user choices are cleared, so each new
	    		// init starts from the default database.
	    		connectionRow.setValues(new String[]{"DATASOURCE", "DATASOURCE_URL", "DATASOURCE_USERNAME", "DATASOURCE_PASSWORD", "OPENSHIFT_PROFILE", "OPENSHIFT_DBURL", "OPENSHIFT_DBUSERNAME", "OPENSHIFT_DBPASSWORD", "DATABASE_CHOOSE_USERNAME", "DATABASE_CHOOSE_PASSWORD"},
	    									                                  null);
				}

			iRow = dataSourceBook.searchNext(new Equals("SECURITYMANAGER", "Y"));
	    		
			if (iRow >= 0)
				{
				// Events are already off at this point; this call does not change that, and
				// finally turns them back on.
				connectionRow.eventValuesChanged().setDispatchEventsEnabled(false);
				
				connectionRow.setValues(new String[]{"DEFAULT_NAME_MERGED", "DEFAULT_NAME", "DEFAULT_URL", "DEFAULT_USERNAME", "DEFAULT_PASSWORD"},
					                     dataSourceBook.getDataRow(iRow).getValues(new String[]{"NAME", "NAME", "URL", "USERNAME", "PASSWORD"}));
				}

			// filter not accessable connections
			loadFilteredBook(userCopyBook, "DATABASE_CHOOSE_URL", "DATABASE_CHOOSE_ADMIN_USERNAME", "DATABASE_CHOOSE_ADMIN_PASSWORD");
			loadFilteredBook(userNameCheckBook, "DATABASE_URL", "DATABASE_ADMIN_USERNAME", "DATABASE_ADMIN_PASSWORD");
			}
		finally
			{
			connectionRow.eventValuesChanged().setDispatchEventsEnabled(true);
			}
		
		boolean bDefaultVisible = isDefaultVisible();
		
		if (bDefaultVisible)
			{
			dataSourceBook.setReadOnly(false);

			if (dataSourceBook.getFilter() != null)
				{
				dataSourceBook.setFilter(null);
				}

			// create a working copy
			MemDataBook copy = copyDataBook(dataSourceBook, new ColumnDefinition("NAME_MERGED"));

			copy.getRowDefinition().setColumnView(null, new ColumnView(new String[]{"NAME_MERGED"}));

			IChangeableDataRow dRow;

			// The condition compares the selected row of the copy with userDataSourcesBook on URL,
			// USERNAME and PASSWORD, so a connection with the same login gets its user-defined
			// name.
			And cond = new Equals(copy, "URL").and(new Equals(copy, "USERNAME")).and(new Equals(copy, "PASSWORD"));

			for (int i = 0, sizeI = copy.getRowCount(); i < sizeI; i++)
				{
				boolean bEqual = false;

				copy.setSelectedRow(i);

				iRow = userDataSourcesBook.searchNext(cond);
	    		
	    		if (iRow >= 0)		// user-defined name
	    			{
					dRow = userDataSourcesBook.getDataRow(iRow);
					copy.setValue("NAME_MERGED", dRow.getValueAsString("NAME"));
					
					// A missing DEFAULT_NAME, when no security manager row set it, never
					// matches.
					if (CommonUtil.equals(connectionRow.getValueAsString("DEFAULT_NAME"), copy.getValue("NAME")))
						{
						bEqual = true;
						}
					}
				else
					{
					if (CommonUtil.equals(connectionRow.getValueAsString("DEFAULT_NAME"), copy.getValue("NAME")))
						{
						// The security manager connection without a user-defined name is shown as
						// the translated "<Standard>".
						copy.setValue("NAME_MERGED", translate("<Standard>"));
						bEqual = true;
						}
					else
						{
						copy.setValue("NAME_MERGED", copy.getValue("NAME"));
						}						
					}
				
				if (bEqual)
					{
					connectionRow.eventValuesChanged().setDispatchEventsEnabled(false);
					try
						{
						connectionRow.setValue("DEFAULT_NAME_MERGED", copy.getValue("NAME_MERGED"));
						}
					finally
						{
						connectionRow.eventValuesChanged().setDispatchEventsEnabled(true);	
						}
					}
				}

			// Deselecting leaves the copy without a current row before it becomes the lookup
			// source.
			copy.setSelectedRow(-1);

			ReferenceDefinition rf = new ReferenceDefinition(new String[]{"DEFAULT_NAME_MERGED", "DEFAULT_NAME", "DEFAULT_URL", "DEFAULT_USERNAME", "DEFAULT_PASSWORD"},
														     copy, new String[]{"NAME_MERGED", "NAME", "URL", "USERNAME", "PASSWORD"});

			defaultNameCellEditor = new UILinkedCellEditor();

			defaultNameCellEditor.setLinkReference(rf);

			defaultConnectionEditor.setCellEditor(defaultNameCellEditor);
			
			// The default option is worth showing only if there is more than one connection to
			// pick from.
			bDefaultVisible = dataSourceBook.getRowCount() > 1;
			}
		
		defaultConnectionLabel.setVisible(bDefaultVisible);
		defaultConnectionEditor.setVisible(bDefaultVisible);

   		optionGroup.setSelectedIndex(0);

		editUserDataSourceButton.setEnabled(connectionRow.getValue("DATASOURCE") != null);
		
		// select database url
		if (optionGroup.getSelectedIndex() == 0 && SharedUtil.isDB2(connectionRow.getValueAsString("DATABASE_URL")))
			{
			optionGroup.setSelectedIndex(2);
			}
		
		if (pUpdateSource)
    		{
    		updateDataSource();
    		}
		
    	doTestConnection();

		// Each init adds this listener again; release removes it.
		applicationsBook.eventValuesChanged().addListener(this, "doValueChangedApplications");
		}	

	/**
	 * Sets the existing database texts.
	 * 
	 * @param pText title
	 */
	public void setExistingDatabaseText(String pText)
		{
		existingUserRadio.setText(pText);
		}	

	/**
	 * Sets the primitive checkbox for password visible/invisible.
	 * 
	 * @param p True, if password is visible.
	 */
	public void setPlainTextPassword(boolean p)
	{
		existingPasswordEditor.setPasswordVisible(p);
		passwordEditor.setPasswordVisible(p);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void release()
		{
		applicationsBook.eventValuesChanged().removeListener(this);
		}
	
	/**
	 * Closes a temporary tunnel. 
	 */
	public void closeTemporaryTunnel()
		{
		if (tunnelOpened)
			{
			try
				{
				AbstractConnection con = getWizardManager().getVisionX().getConnection();
				
				con.call("openShift", "closeTemporaryTunnel");					
				}
			catch (Throwable ex)
				{
				error(ex);
				}
			}
		}
	
	/**
	 * Processes the creation of schema, user and ProjX objects (ansicsv).
	 * 
	 * @throws Throwable if processing failed
	 */
	public void processCreateSchemaUserAndProjxAnsi() throws Throwable
		{
		release();
		// add new database to remote database
		dataSourceBook.setSelectedRow(dataSourceBook.getRowCount() - 1);
		dataSourceBook.insert(false);
		dataSourceBook.setValue("SECURITYMANAGER", "Y");

		AbstractConnection con = getWizardManager().getVisionX().getConnection();

		if (optionGroup.getSelectedIndex() == 0)		// new database
			{
			// The user name is generated only when both user and password are empty, for example
			// when the application name was never typed in.
			if (connectionRow.getValueAsString("DATABASE_USERNAME") == null && connectionRow.getValueAsString("DATABASE_PASSWORD") == null)
				{
				updateDataSource();
				}

			String sUrl = connectionRow.getValueAsString("DATABASE_URL");
			String sAdminUsername = connectionRow.getValueAsString("DATABASE_ADMIN_USERNAME");
			String sAdminPassword = connectionRow.getValueAsString("DATABASE_ADMIN_PASSWORD");
			String sUsername = connectionRow.getValueAsString("DATABASE_USERNAME");
			String sPassword = connectionRow.getValueAsString("DATABASE_PASSWORD");

			String[] saData = (String[])con.call("database", "createSchemaAndUser", new Object[]{sUrl, sAdminUsername, sAdminPassword, sUsername, sPassword});

			dataSourceBook.setValue("URL", saData[0]);
			dataSourceBook.setValue("USERNAME", saData[1]);
			dataSourceBook.setValue("PASSWORD", connectionRow.getValue("DATABASE_PASSWORD"));
			}
		else if (optionGroup.getSelectedIndex() == 2)		// existing database
			{
			String sUrl = connectionRow.getValueAsString("DATABASE_CHOOSE_URL");
			String sUsername = connectionRow.getValueAsString("DATABASE_CHOOSE_USERNAME");

			// The last argument false here matches verifyConnection for an existing user
			// (pExisting true).
			sUrl = SharedUtil.getJdbcUrl(sUrl, sUsername, false);

			dataSourceBook.setValue("URL", sUrl);
			dataSourceBook.setValue("USERNAME", sUsername);
			dataSourceBook.setValue("PASSWORD", connectionRow.getValue("DATABASE_CHOOSE_PASSWORD"));
			}
		else if (optionGroup.getSelectedIndex() == 3)		// user-defined
			{
			dataSourceBook.setValue("URL", connectionRow.getValue("DATASOURCE_URL"));
			dataSourceBook.setValue("USERNAME", connectionRow.getValue("DATASOURCE_USERNAME"));
			dataSourceBook.setValue("PASSWORD", connectionRow.getValue("DATASOURCE_PASSWORD"));
			}
		else if (optionGroup.getSelectedIndex() == 4)		// openShift
			{
			dataSourceBook.setValue("URL", connectionRow.getValue("OPENSHIFT_DBURL"));
			dataSourceBook.setValue("USERNAME", connectionRow.getValue("OPENSHIFT_DBUSERNAME"));
			dataSourceBook.setValue("PASSWORD", connectionRow.getValue("OPENSHIFT_DBPASSWORD"));
			
			con.call("openShift", "configureTunnel", new Object[]{applicationsBook.getValue("ID"), connectionRow.getValue("OPENSHIFT_PROFILE")});
			
			// Reloading later gets the application data that configureTunnel changed on the
			// server.
			UIComponent.invokeLater(applicationsBook, "reload");
			}
		
		dataSourceBook.setValue("NAME", "default");
		dataSourceBook.saveSelectedRow();

		// create PROJX object, if it is not already an intersecting one
		if (optionGroup.getSelectedIndex() == 0 || !isProjX && !intersectingProjX)
			{
			con.call("database", "createProjXAnsi", new Object[]{(String)dataSourceBook.getValue("URL"), (String)dataSourceBook.getValue("USERNAME"), (String)dataSourceBook.getValue("PASSWORD")});
			}
		}

	/**
	 * Updates the data source field values.
	 * 
	 * @throws ModelException if updating failed
	 */
	public void updateDataSource() throws ModelException
		{
		// A visible database editor means the new-user option is on screen, which is the only case
		// where a name is generated.
		if (databaseEditor.isVisible())
			{
			// is inside the application wizard
			String sApplicationName = (String)getWizardData("APPLICATION_NAME");
			
			if (sApplicationName == null)
				{
				sApplicationName = applicationsBook.getValueAsString("NAME");
				}

			if (sApplicationName != null)
				{
				sApplicationName = sApplicationName.toUpperCase();
				}
			
			// The application name is turned into text starting with its first letter, then made
			// unique, for example APP may become APP1 if APP is taken.
			String sUsername = getUniqueUserName(StringUtil.getText(sApplicationName, StringUtil.TextType.FromFirstLetter));
			
			// The generated password is the user name in lower case.
			connectionRow.setValues(new String[]{"DATABASE_USERNAME", "DATABASE_PASSWORD"},
									 new String[]{sUsername, sUsername != null ? sUsername.toLowerCase() : null});

			// On DB2, if a user with the application's name already exists, it is chosen instead
			// of creating one.
			if (SharedUtil.isDB2(connectionRow.getValueAsString("DATABASE_URL")) && SharedUtil.isDB2(connectionRow.getValueAsString("DATABASE_CHOOSE_URL")))
				{
				ILinkedCellEditor lce = (ILinkedCellEditor)connectionRow.getRowDefinition().getColumnDefinition("DATABASE_CHOOSE_USERNAME").getDataType().getCellEditor();

				if (userCopyBook.searchNext(new LikeIgnoreCase("USERNAME", sApplicationName).and(lce.getAdditionalCondition())) >= 0)
					{
					optionGroup.setSelectedIndex(2);
					connectionRow.setValues(new String[]{"DATABASE_CHOOSE_USERNAME"},
                            				 new String[]{sApplicationName});					
					}
				}
			}
		}
	
	/**
	 * Returns the name of a new created user. The name is unique for existing users.
	 * 
	 * @param pUsername the prefered user name
	 * @return the new or existing username
	 */
	protected String getUniqueUserName(String pUsername)
		{
		String sUsername = pUsername;

		// A null argument asks for the generic maximum user name length.
		int iLength = SharedUtil.getMaxDBUserName(null);			
		int iCut = iLength;
		
		try
    	    {
			// search for a unique username
			if (pUsername != null)
			    {
				while (true)
					{
					// When the unique name is too long the base is cut by one more character each
					// pass; with a limit of 8, "ABCDEFGH" made into "ABCDEFGH1" is cut to
					// "ABCDEFG", then "ABCDEF", and so on.
					if (sUsername.length() > iLength)
						{
						pUsername = pUsername.substring(0, iCut);
						
						iCut--;
						}
					
					sUsername = VisionXUtil.getUniqueName(userNameCheckBook, "USERNAME", pUsername);					
					
					if (sUsername.length() <= iLength)
						{
						break;
						}
					}
			    }
    	    }
		catch (Throwable t)
			{
			// If the search fails, the name found so far is returned, which can be longer than the
			// limit.
			info(t);
			}
		
		
		return sUsername;
		}
		
	/**
	 * Loads a filtered data book.
	 * 
	 * @param pBook the data book to fill
	 * @param pColumCheckUrl the column to check the <code>URL</code> in
	 * @param pColumnCheckAdminUsername the column to check the <code>ADMIN_USERNAMES</code> in
	 * @param pColumnCheckAdminPassword the column to check the <code>ADMIN_PASSWORD</code> in
	 * @throws ModelException if loading failed
	 */
	private void loadFilteredBook(RemoteDataBook pBook, String pColumCheckUrl, String pColumnCheckAdminUsername, String pColumnCheckAdminPassword) throws ModelException
		{
		try
    	    {
			String sUrl = connectionRow.getValueAsString(pColumCheckUrl);				
			String sAdminUsername = connectionRow.getValueAsString(pColumnCheckAdminUsername);				
			String sAdminPassword = connectionRow.getValueAsString(pColumnCheckAdminPassword);
			
			// test database connection
			verifyConnection(sUrl, sAdminUsername, sAdminPassword, optionGroup.getSelectedIndex() == 2, false);
			
			// filter not accessable connections
			String sKey = sUrl + sAdminUsername + sAdminPassword;
			
			if (CommonUtil.equals(sKey, testedConnections.get(pColumCheckUrl)) == false)
				{
				// The memory filter is turned off for a moment so that the new filter runs on the
				// server; finally turns it back on.
				pBook.setMemFilter(false);
				try
					{
					pBook.setFilter(new Equals(connectionRow, pColumCheckUrl, "URL").and(new Equals(connectionRow, pColumnCheckAdminUsername, "ADMIN_USERNAME")).and(new Equals(connectionRow, pColumnCheckAdminPassword, "ADMIN_PASSWORD")));
					pBook.fetchAll();
					}
				finally
					{
					pBook.setMemFilter(true);					
					}

				// The testedConnections map also holds these per-column entries, keyed by the
				// column name.
				testedConnections.put(pColumCheckUrl, sKey);
				}
    	    }
		catch (Throwable t)
			{
			// database connection fails
			testedConnections.put(pColumCheckUrl, "error");
			setConnectionMessage(SharedUtil.getLastNotEmptyMessage(t));
			
			// After a failed connection the automatic test is stopped, so the error message is not
			// replaced.
			setIgnoreConnectionTest(true);
			
			pBook.setMemFilter(false);
			try
				{
				pBook.setFilter(null);
				pBook.fetchAll();						
				}
			finally
				{
				pBook.setMemFilter(true);					
				}					
			}			
		}
	
	/**
	 * Checks if the user can be used.
	 * 
	 * @param pUrl The url to check.
	 * @param pUser the username for the database schema
	 * @param pPassword the password for the database schema
	 * @throws Throwable if checking failed
	 */
	protected void checkUser(String pUrl, String pUser, String pPassword) throws Throwable
    	{
		AbstractConnection con;

		if (StringUtil.isEmpty(pUrl) == false &&
			StringUtil.isEmpty(pUser) == false &&
			!ignoreIntersectingProjX)
		    {
			con = getWizardManager().getVisionX().getConnection();
			
			isProjX = (Boolean)con.call("database", "isProjX", new Object[]{pUrl, pUser, pPassword});

			if (!isProjX)
				{
				// check intersection objects
				intersectingProjX = (Boolean)con.call("database", "isIntersectingProjXAnsi", new Object[]{pUrl, pUser, pPassword});
				}
			else
				{
				// A ProjX user is counted as intersecting too; isForwardAllowed and
				// getAdditionalErrorMessage still allow it because isProjX is true.
				intersectingProjX = true;
				}
		    }
		else
			{
			isProjX = false;
			intersectingProjX = false;
			}
    	}
	
	/**
	 * Returns the data source name.
	 * 
	 * @return the data source name
	 * @throws ModelException if accessing fails
	 */
	public String getDataSourceName() throws ModelException
		{
		switch (optionGroup.getSelectedIndex())
			{
			case 1:	// default connection
				return connectionRow.getValueAsString("DEFAULT_NAME");	

			case 2:	// existing user
				// The name is the database name followed by the user name in member-name form, so
				// two users on one database get different names.
				return connectionRow.getValueAsString("DATABASE_CHOOSE") + StringUtil.convertToMemberName(getUserName());	

			case 3:	// user-defined
				return connectionRow.getValueAsString("DATASOURCE");	

			default:	// new user
				return connectionRow.getValueAsString("DATABASE");	
			}
		}
	
	/**
	 * Returns the url.
	 * 
	 * @return the url
	 * @throws ModelException if getting the url failed
	 */
	public String getUrl() throws ModelException
		{
		switch (optionGroup.getSelectedIndex())
			{
			case 1:	// default connection
				return connectionRow.getValueAsString("DEFAULT_URL");	

			case 2:	// existing user
				return connectionRow.getValueAsString("DATABASE_CHOOSE_URL");	

			case 3:	// user-defined
				return connectionRow.getValueAsString("DATASOURCE_URL");	

			case 4:	// openShift
				return connectionRow.getValueAsString("OPENSHIFT_DBURL");	

			default:	// new user
				return connectionRow.getValueAsString("DATABASE_URL");	
			}
		}
	
	/**
	 * Returns the admin username.
	 * 
	 * @return the admin username
	 * @throws ModelException if getting fails
	 */
	public String getAdminUserName() throws ModelException
		{
		String sName = null;
		
		if (optionGroup.getSelectedIndex() == 0)
			{
			sName = connectionRow.getValueAsString("DATABASE_ADMIN_USERNAME");
			}
		
		return sName;
		}
	
	/**
	 * Returns the admin password.
	 * 
	 * @return the admin password
	 * @throws ModelException if getting fails
	 */
	public String getAdminPassword() throws ModelException
		{
		String sPassword = null;
		
		if (optionGroup.getSelectedIndex() == 0)
			{
			sPassword = connectionRow.getValueAsString("DATABASE_ADMIN_PASSWORD");
			}
		
		return sPassword;
		}
	
	/**
	 * Returns the username.
	 * 
	 * @return the username
	 * @throws ModelException if getting fails
	 */
	public String getUserName() throws ModelException
		{
		switch (optionGroup.getSelectedIndex())
			{
			case 1:	// default connection
				return connectionRow.getValueAsString("DEFAULT_USERNAME");	

			case 2:	// existing user
				return connectionRow.getValueAsString("DATABASE_CHOOSE_USERNAME");	

			case 3:	// user-defined
				return connectionRow.getValueAsString("DATASOURCE_USERNAME");	

			case 4:	// openShift
				return connectionRow.getValueAsString("OPENSHIFT_DBUSERNAME");	

			default:	// new user
				return connectionRow.getValueAsString("DATABASE_USERNAME");	
			}
		}
	
	/**
	 * Returns the password.
	 * 
	 * @return the password
	 * @throws ModelException if getting fails
	 */
	public String getPassword() throws ModelException
		{
		switch (optionGroup.getSelectedIndex())
			{
			case 1:	// default connection
				return connectionRow.getValueAsString("DEFAULT_PASSWORD");	

			case 2:	// existing user
				return connectionRow.getValueAsString("DATABASE_CHOOSE_PASSWORD");	

			case 3:	// user-defined
				return connectionRow.getValueAsString("DATASOURCE_PASSWORD");	

			case 4:	// openShift
				return connectionRow.getValueAsString("OPENSHIFT_DBPASSWORD");	

			default:	// new user
				return connectionRow.getValueAsString("DATABASE_PASSWORD");	
			}
		}

	/**
	 * Return the OpenShift profile name.
	 * 
	 * @return the OpenShift profile name
	 * @throws ModelException if getting failed
	 */
	public String getOpenShiftProfile() throws ModelException
		{
		if (optionGroup.getSelectedIndex() == 4)
			{
			return connectionRow.getValueAsString("OPENSHIFT_PROFILE");
			}
		
		return null;
		}

	/**
	 * Sets the new description.
	 * 
	 * @param pDescription the new description
	 */
	public void setDescription(String pDescription)
		{
		descriptionLabel.setText(pDescription);
		}

	/**
	 * Returns the index of the selected option.
	 * 
	 * @return the index of the selected option
	 */
	public int getSelectedIndex()
		{
		return optionGroup.getSelectedIndex();
		}

	/**
	 * Selects an option based on the index.
	 * 
	 * @param pIndex the index of the option
	 */
	public void setSelectedIndex(int pIndex)
		{
		optionGroup.setSelectedIndex(pIndex);
		}
	
	/**
	 * Returns if the new option is selected.
	 * 
	 * @return <code>true</code> if the new tab is selected, <code>false</code> otherwise
	 */
	public boolean isNewSelected()
		{
		return optionGroup.getSelectedIndex() == 0;
		}

	/**
	 * Returns if the openShift option is selected.
	 * 
	 * @return <code>true</code> if the openShift tab is selected, <code>false</code> otherwise
	 */
	public boolean isOpenShiftSelected()
		{
		return optionGroup.getSelectedIndex() == 4;
		}

	/**
	 * Returns if the user-defined option is selected.
	 * 
	 * @return <code>true</code> if the user-defined tab is selected, <code>false</code> otherwise
	 */
	public boolean isUserDefinedSelected()
		{
		return optionGroup.getSelectedIndex() == 3;
		}
	
	/**
	 * Selects an existing data source with the given parameters.
	 * 
	 * @param pUrl the url of the data source
	 * @param pUser the username of the data source
	 * @param pPasssword the password of the data source
	 * @param pDatabase the database type
	 * @param pProfile the OpenShift profile of the data source
	 * @param pUseExisting use an existing user name
	 * @throws ModelException if setting the selected data source has failed  
	 */
	public void setSelectedDataSource(String pUrl, String pUser, String pPasssword, String pDatabase, String pProfile, boolean pUseExisting) throws ModelException
		{
		// An OpenShift source is picked only by its profile; if the profile is unknown, matching
		// goes on by URL and login.
		if ("OpenShift".equals(pDatabase) && pProfile != null)
			{
			openShiftProfilesBook.setFilter(null);
		
			if (openShiftProfilesBook.searchNext(new Equals("NAME", pProfile)) >= 0)
				{
				connectionRow.setValue("OPENSHIFT_PROFILE", pProfile);
				
				return;
				}
			}
		
		int iRow = userDataSourcesBook.searchNext(new Equals("URL", pUrl).and(new Equals("USERNAME", pUser).and(new Equals("PASSWORD", pPasssword))));

		if (iRow >= 0)	// user-defined
			{
			connectionRow.setValues(userDataSourceReference.getColumnNames(),
									 userDataSourcesBook.getDataRow(iRow).getValues(userDataSourceReference.getReferencedColumnNames()));
			}
		else						// existing user ? create new
			{
			// URLs are compared in short form with localhost replaced and in lower case, so
			// different spellings of one server match.
			String sReference = SharedUtil.replaceLocalhost(SharedUtil.getSimpleJdbcUrl(pUrl));	
			boolean bReferenceFound = false;
			boolean bUserFound = false;
			
			if (sReference != null)
				{
				sReference = sReference.toLowerCase();				
				}

			ILinkedCellEditor lce = (ILinkedCellEditor)connectionRow.getRowDefinition().getColumnDefinition("DATABASE_CHOOSE_USERNAME").getDataType().getCellEditor();
			
			ICondition additionnalCondition = lce.getAdditionalCondition();

			existingDataSourceCopy.setFilter(null);
			
			existingDataSourceCopy.fetchAll();
			
			ModelException mx = null;

			IChangeableDataRow cdr = null;
			
			boolean bExisting = optionGroup.getSelectedIndex() == 2;			
			
			// The loop ends at the first matching admin data source or the first ModelException.
			for (int i = 0, sizeI = existingDataSourceCopy.getRowCount(); i < sizeI && !bReferenceFound && mx == null; i++)
				{
				cdr = existingDataSourceCopy.getDataRow(i);
				
				if (SharedUtil.replaceLocalhost(SharedUtil.getSimpleJdbcUrl(cdr.getValueAsString("URL")).toLowerCase()).equals(sReference))
					{
					bReferenceFound = true;
										
					try
						{
						// extern user found ?
						userCopyBook.setMemFilter(false);	// disable memory filter
						try
							{
							userCopyBook.setFilter(new Equals(cdr, "URL", "URL").and(new Equals(cdr, "USERNAME", "ADMIN_USERNAME")).and(new Equals(cdr, "PASSWORD", "ADMIN_PASSWORD")));
                            userCopyBook.fetchAll();
							}
						finally
							{
							userCopyBook.setMemFilter(true);
							}
						
						int iRow2 = userCopyBook.searchNext(new LikeIgnoreCase("USERNAME", pUser).and(additionnalCondition));

						if (iRow2 >= 0)
							{		
							try
								{
								verifyConnection(pUrl, pUser, pPasssword, bExisting, false);
								
								ReferenceDefinition rf1 = ((ILinkedCellEditor)connectionRow.getRowDefinition().getColumnDefinition("DATABASE_CHOOSE").getDataType().getCellEditor()).getLinkReference();
								ReferenceDefinition rf2 = lce.getLinkReference();
								
								connectionRow.setValues(rf1.getColumnNames(), cdr.getValues(rf1.getReferencedColumnNames()));
								connectionRow.setValues(rf2.getColumnNames(), userCopyBook.getDataRow(iRow2).getValues(rf2.getReferencedColumnNames()));
	    						// The given URL and password replace the referenced values, so the
	    						// exact credentials passed in are kept.
	    						connectionRow.setValues(new String[]{"DATABASE_CHOOSE_URL", "DATABASE_CHOOSE_PASSWORD"}, new String[]{pUrl, pPasssword});
						
	    						bUserFound = true;
	    						}
								catch (Throwable t)
	    							{
	    							// A user that cannot connect counts as not found, so the code
	    							// below falls back.
	    							bUserFound = false;
	    							}
							}
						}
					catch (ModelException mex)
						{
						mx = mex;
						}
					}
				}
			
			try
    		    {							
				boolean bAdminFound = false;
				Throwable th;
								
				if (!bUserFound)
					{
					if (pUseExisting)
						{
						iRow = -1;
						
						for (int i = 0, sizeI = existingDataSourceCopy.getRowCount(); i < sizeI && iRow < 0; i++)
							{
							cdr = existingDataSourceCopy.getDataRow(i);

							if (SharedUtil.replaceLocalhost(SharedUtil.getSimpleJdbcUrl(cdr.getValueAsString("URL")).toLowerCase()).equals(sReference))
								{
								iRow = i;
								}							
							}
					
						if (iRow >= 0)
							{
							cdr = existingDataSourceCopy.getDataRow(iRow);
							
							bAdminFound = true;
							
							ReferenceDefinition rf = ((ILinkedCellEditor)connectionRow.getRowDefinition().getColumnDefinition("DATABASE").getDataType().getCellEditor()).getLinkReference();							

							try
								{
								// Reads the URL, USERNAME and PASSWORD columns of the admin data
								// source row, as they are looked up elsewhere.
								verifyConnection(cdr.getValueAsString("URL"), cdr.getValueAsString("USERNAME"), cdr.getValueAsString("PASSWORD"), bExisting, false);
								connectionRow.setValues(rf.getColumnNames(), cdr.getValues(rf.getReferencedColumnNames()));
			  					connectionRow.setValues(new String[]{"DATABASE_USERNAME", "DATABASE_PASSWORD"}, new String[]{pUser, pPasssword});											
								}
							catch (Throwable t)
								{
								// error with connect data ?
				    			bAdminFound = false;
								}
							}
						}

					if (!pUseExisting || !bAdminFound)
						{
						try
							{
							verifyConnection(pUrl, pUser, pPasssword, bExisting, false);
							th = null;
							}
						catch (Throwable t)
							{
							th = t;
							debug(t);
							}
						
    					if (th == null)		// connection succeed
    						{
    						// filter connections with same login credentials
			    			String sName = (String)getWizardData("IMPORT_DATASOURCE_NAME");
 							// The imported data source name comes first; the user name is used
 							// only if none was given.
 							if (sName == null)
    				    		{
    							sName = pUser;
    				    		}
    						
							String sNewDataSource;
							
                            if (sName == null)
    		    				{
                            	sNewDataSource = translate("New");
    		    				}
    						else
    							{
    		    				sNewDataSource = StringUtil.convertMemberNameToText(sName);
    							}

                            String sDataSourceName = VisionXUtil.getUniqueName(userDataSourcesBook, "NAME", sNewDataSource);

                            // add new user-defined data source
							boolean bReadOnly = userDataSourcesBook.isReadOnly();
							boolean bWriteback = userDataSourcesBook.isWritebackEnabled();
							try
								{
								// The row is inserted only in memory: writeback is off, and both
								// flags are put back afterwards.
								userDataSourcesBook.setWritebackEnabled(false);
								userDataSourcesBook.setReadOnly(false);
								userDataSourcesBook.insert(false);
								userDataSourcesBook.setValues(new String[]{"NAME", "URL", "USERNAME", "PASSWORD"}, new String[]{sDataSourceName, pUrl, pUser, pPasssword});
								connectionRow.setValues(userDataSourceReference.getColumnNames(), userDataSourcesBook.getValues(userDataSourceReference.getReferencedColumnNames()));
								}
							finally
								{
								userDataSourcesBook.setReadOnly(bReadOnly);
								userDataSourcesBook.setWritebackEnabled(bWriteback);
								}
    			    		}
    					else		// select default database
    			    		{
    						// set default database
				    		adminDataSourceCopy.setFilter(null);

				    		int iRow2 = adminDataSourceCopy.searchNext(new Equals("VISIONX", "Y"));
    						
    		    			if (iRow2 >= 0)
    		    				{
	    						ReferenceDefinition rf = ((ILinkedCellEditor)connectionRow.getRowDefinition().getColumnDefinition("DATABASE").getDataType().getCellEditor()).getLinkReference();							
	    						connectionRow.setValues(rf.getColumnNames(), adminDataSourceCopy.getDataRow(iRow2).getValues(rf.getReferencedColumnNames()));
    		    				}

    						// generate new user name
    						String suser = getUniqueUserName(pUser);
				    			
    		    			connectionRow.setValues(new String[]{"DATABASE_USERNAME", "DATABASE_PASSWORD"}, new String[]{suser, suser != null ? suser.toLowerCase() : null});
    						
    						if (!pUseExisting)
    			    			{
				    			existingDataSourceCopy.setFilter(null);

				    			int iRow3 = existingDataSourceCopy.searchNext(new Equals("VISIONX", "Y"));

				    			if (iRow3 >= 0)
				    				{
	    							ReferenceDefinition rf = ((ILinkedCellEditor)connectionRow.getRowDefinition().getColumnDefinition("DATABASE_CHOOSE").getDataType().getCellEditor()).getLinkReference();							
		    						connectionRow.setValues(rf.getColumnNames(), existingDataSourceCopy.getDataRow(iRow3).getValues(rf.getReferencedColumnNames()));
				    				}
    							
				    			connectionRow.setValues(new String[]{"DATABASE_CHOOSE_USERNAME", "DATABASE_CHOOSE_PASSWORD"}, new String[]{null, null});
    			    			}
    			    		}
						}
					}
    		    }
			finally
				{
				// A ModelException from the search is thrown again only after the fallback has
				// filled the row.
				if (mx != null)
					{
					throw mx;
					}
				}
    	    }		
		}

	/**
	 * Event that will be fired when the selection changes.
	 * 
	 * @return the select changed event
	 */
	public ActionHandler eventSelectionChanged()
		{
		return optionGroup.eventAction();
		}

    /**
     * Verifies database connection. Throws an exception if verification failed.
     * 
     * @param pUrl connection url
     * @param pUserName connection username
     * @param pPassword connection password
     * @param pExisting true if connect is for an existing user
     * @param pTunnel true if the connection uses a tunnel
     * @throws Throwable if verification failed
     */
    private void verifyConnection(String pUrl, String pUserName, String pPassword, boolean pExisting, boolean pTunnel) throws Throwable
		{
	    // pExisting false builds the URL for the user itself; true keeps the admin form.
	    pUrl = SharedUtil.getJdbcUrl(pUrl, pUserName, !pExisting);
		
		// check if connection to new user was already tested
		String sKey = (pTunnel ? "tunnel" : "") + pUrl + pUserName + pPassword;
		String sError;

		sError = testedConnections.get(sKey);
    	// A cached result is used unless the user asked for a manual test; an empty string means
    	// the earlier test passed.
    	if (sError != null && !isManualTestConnection())
    		{
    		if (!StringUtil.isEmpty(sError))	// not connected ?
    			{
        		throw new Exception(sError);
    			}
    		}
    	else
    		{
    		try
    			{
    			getWizardManager().getVisionX().getConnection().call("database", "testConnect", new Object[] {pUrl, pUserName, pPassword});
    			
    			testedConnections.put(sKey, "");   
    	    	}
    		catch (Throwable t)
    			{
    			sError = SharedUtil.getLastNotEmptyMessage(t);
    		    
    			// The failure is cached so that the same login is not tried again on the server.
    			testedConnections.put(sKey, sError);   
    			
    			throw t;
    			}
    		}
		}

    /**
     * Server event method for some value is set.
     * 
     * @param pEvent The <code>DataRowEvent</code>
     * @throws ModelException if updating the data source failed
     * @see IDataBook#eventValuesChanged()
     */
    public void doValueChangedApplications(DataRowEvent pEvent) throws ModelException
    	{
		if (pEvent.isChangedColumnName("NAME") || pEvent.isChangedColumnName("TITLE"))
			{
			if (applicationsBook.getValueAsString("NAME") != null)
				{
				updateDataSource();
				}			
			}
    	}

    /**
     * Notifies page that user changed option group selection.
     * 
     * @throws Throwable if notifying fails
     */
    public void doSelectOption() throws Throwable
    	{
    	int i = optionGroup.getSelectedIndex();
    	
    	if (i < 0)
    		{
    		setConnected(false);
    		}
    	else if (i <= 1)		// new or default database
    		{
    		if (!isIgnoreConnectionTest())
    			{
    			if (i == 0)		// new database
    	    		{
    		    	doTestConnection();    	    			
    	    		}
    	    	else
    	    		{
    	    		setConnected(true);
    	    		}
    			}
    	    }
    	else		// existing data source
    		{
        	// This is always true in this branch, so options 2 to 4 always test again, even while
        	// tests are ignored.
        	if (i > 0)
        		{
        		doTestConnection();        			
        		}    		
    		}
    	
    	// The test button is enabled only for options that reuse an existing user or connection.
    	setTestButtonEnabled(i > 1);
    	notifyRepaint();
    	}
    
	/**
	 * Server event method for action.
	 * 
	 * @throws Throwable if processing failed 
	 */
	public void doNewAdminDataSourceAtDatabaseNew() throws Throwable
    	{
    	setIgnoreConnectionTest(true);
    	try
    		{
    	    optionGroup.setSelectedIndex(0);
    		// The flag keeps the option switch from testing before the admin data source wizard
    		// has run.
    		getWizardManager().showWizard(NewAdminDataSourceWizard.class).eventWizardFrameClosed().addListener(this, "doChangeNewAdminDataSource");	    		
    		}
    	finally
    		{
    		setIgnoreConnectionTest(false);
    		}
    	}
		
	/**
	 * Server event method for action.
	 * 
	 * @throws Throwable if processing failed 
	 */
	public void doNewAdminDataSourceAtDatabaseChoose() throws Throwable
    	{
    	setIgnoreConnectionTest(true);
    	try
    		{
    	    optionGroup.setSelectedIndex(2);
    		getWizardManager().showWizard(NewAdminDataSourceWizard.class).eventWizardFrameClosed().addListener(this, "doChangeNewAdminDataSource");	    		
    		}
    	finally
    		{
    		setIgnoreConnectionTest(false);
    		}
    	
		// Stays not connected until doChangeNewAdminDataSource takes over the result of the
		// wizard.
		setConnected(false);
    	}	

	/**
	 * Server event method for action.
	 * 
	 * @throws Throwable if processing failed 
	 */
	public void doNewUserDataSource() throws Throwable
    	{
    	setIgnoreConnectionTest(true);
    	try
    		{
    	    optionGroup.setSelectedIndex(3);
    		getWizardManager().showWizard(NewUserDataSourceWizard.class).eventWizardFrameClosed().addListener(this, "doChangeNewUserDataSource");	    		
    		}
    	finally
    		{
    		setIgnoreConnectionTest(false);
    		}
    	
		setConnected(false);
    	}

	/**
	 * Server event method for action.
	 * 
	 * @throws Throwable if processing failed 
	 */
	public void doEditUserDataSource() throws Throwable
    	{
    	setIgnoreConnectionTest(true);
    	try
    		{
    	    optionGroup.setSelectedIndex(3);
    	   
    	    HashMap<String, Object> hmParams = new HashMap<String, Object>();
    	    hmParams.put("DATASOURCE_NAME", connectionRow.getValue("DATASOURCE"));
    	    hmParams.put("DATASOURCE_URL", getUrl());
    	    hmParams.put("DATASOURCE_USERNAME", getUserName());
    	    hmParams.put("DATASOURCE_PASSWORD", getPassword());
    	    
    	    getWizardManager().showWizard(EditUserDataSourceWizard.class, hmParams).eventWizardFrameClosed().addListener(this, "doChangeNewUserDataSource");	    		
    		}
    	finally
    		{
    		setIgnoreConnectionTest(false);
    		}
    	
		setConnected(false);
    	}
	
	/**
	 * Changes the new created data source entity.
	 * 
	 * @throws Throwable if processing failed
	 */
	public void doChangeNewAdminDataSource() throws Throwable
		{
		IDataBook dbEntity = getDataBook("adminDataSources");
		
		// No selected row means the wizard was closed without creating an entry.
		if (dbEntity.getSelectedRow() >= 0)
    		{
			setIgnoreConnectionTest(true);
			try
				{
	    		String sName = dbEntity.getValueAsString("NAME");
	    		String sUrl = dbEntity.getValueAsString("URL");

				adminDataSourceCopy.setMemFilter(false);
				try
					{
					adminDataSourceCopy.setFilter(null);
	    			adminDataSourceCopy.reload();
	        		
	    			// The new entry is found again in the reloaded copy by its URL, user name and
	    			// password.
	    			adminDataSourceCopy.setSelectedRow(adminDataSourceCopy.searchNext(Filter.createEqualsFilter(dbEntity, new String[]{"URL", "USERNAME", "PASSWORD"})));					
					}
				finally
					{
					adminDataSourceCopy.setMemFilter(true);
					}
				
				existingDataSourceCopy.setMemFilter(false);
				try
					{
					existingDataSourceCopy.setFilter(null);
	    			existingDataSourceCopy.reload();					
					}
				finally
					{
					existingDataSourceCopy.setMemFilter(true);
					}
				
				if (optionGroup.getSelectedIndex() == 0)		// new database
		    		{
					String sUsername = dbEntity.getValueAsString("USERNAME");
					String sPassword = dbEntity.getValueAsString("PASSWORD");
					
		    		connectionRow.setValues(new String[]{"DATABASE_ADMIN_USERNAME", "DATABASE_ADMIN_PASSWORD", "DATABASE", "DATABASE_URL"},
							     			 new String[]{sUsername, sPassword, sName, sUrl});
		    		}
		    	else if (optionGroup.getSelectedIndex() == 2)		// existing database
					{
					String sUsername = dbEntity.getValueAsString("USERNAME");
					String sPassword = dbEntity.getValueAsString("PASSWORD");
					
					connectionRow.setValues(new String[]{"DATABASE_CHOOSE", "DATABASE_CHOOSE_URL", "DATABASE_CHOOSE_ADMIN_USERNAME", "DATABASE_CHOOSE_ADMIN_PASSWORD"},
							     			 new String[]{sName, sUrl, sUsername, sPassword});
					}				
				}
			finally
				{
				setIgnoreConnectionTest(false);
				}

			// The new source is marked connected without a test; only the ProjX check runs.
			setConnected(true);
			
			checkUser(getUrl(), getUserName(), getPassword());
    		}		

		notifyRepaint();
    	}

	/**
	 * Changes the new created user data source entity.
	 * 
	 * @throws Throwable if processing failed
	 */
	public void doChangeNewUserDataSource() throws Throwable
		{
		if (userDataSourcesBook.getSelectedRow() >= 0)
    		{
			setIgnoreConnectionTest(true);
			try
				{
			    connectionRow.setValues(userDataSourceReference.getColumnNames(),
			    		                 userDataSourcesBook.getValues(userDataSourceReference.getReferencedColumnNames()));
				}
			finally
				{
				setIgnoreConnectionTest(false);
				}

			setConnected(true);					
			
			// Reload after taking the values, so that the selected row is still the new entry when
			// it is read.
			userDataSourcesBook.reload();
			copyDataBookData(userDataSourcesBook, userDataSourceReference.getReferencedDataBook());

			checkUser(getUrl(), getUserName(), getPassword());			
    		}		

		notifyRepaint();
    	}
	
	}	// ApplicationDataSourcePage
