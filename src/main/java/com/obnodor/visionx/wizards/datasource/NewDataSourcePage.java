package com.obnodor.visionx.wizards.datasource;

import com.obnodor.apps.components.PasswordEditor;
import com.obnodor.rad.model.mem.DataRow;
import com.obnodor.rad.model.mem.MemDataBook;
import com.obnodor.util.ArrayUtil;
import com.obnodor.visionx.AbstractVisionX;
import com.obnodor.visionx.ProductFeature;
import com.obnodor.visionx.VisionX;
import com.obnodor.visionx.VisionXUtil;
import com.obnodor.visionx.beans.LicenseInfo;
import com.obnodor.visionx.util.SharedUtil;
import com.obnodor.visionx.wizard.AbstractConnectionTestWizardPage;
import com.obnodor.visionx.wizard.Wizard;
import com.obnodor.visionx.wizards.WizardUtil;

import jvx.rad.genui.UIComponent;
import jvx.rad.genui.UIDimension;
import jvx.rad.genui.UIImage;
import jvx.rad.genui.celleditor.UILinkedCellEditor;
import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.component.UIToggleButton;
import jvx.rad.genui.control.UIEditor;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.model.IChangeableDataRow;
import jvx.rad.model.IDataBook;
import jvx.rad.model.IDataRow;
import jvx.rad.model.ModelException;
import jvx.rad.model.condition.Equals;
import jvx.rad.model.condition.ICondition;
import jvx.rad.model.condition.Not;
import jvx.rad.model.event.DataRowEvent;
import jvx.rad.model.reference.ReferenceDefinition;
import jvx.rad.model.ui.IControl;
import jvx.rad.remote.AbstractConnection;
import jvx.rad.type.bean.IBean;
import jvx.rad.ui.IComponent;
import jvx.rad.ui.component.ILabel;
import jvx.rad.ui.container.IPanel;
import jvx.rad.ui.control.IEditor;

/**
 * The <code>NewDataSourcePage</code> provides a page for connection parameters.
 */
public class NewDataSourcePage extends AbstractConnectionTestWizardPage
{
	
	/**
	 * The mode define how the data from the <i>DataSource</i> data book
	 * is used.
	 */
	public static enum Mode
	{
	
		/**
		 * A new <i>DataSource</i> will be inserted for all values of the data row.
		 */
		Insert,
		
		/**
		 * The selected <i>DataSource</i> will be read and
		 * set for all values of the data row.
		 */
		Edit;
		
	}

	/** predefined layout for this panel */
	private UIFormLayout layout;
	
	/** label for the whole panel */
	private UILabel descriptionLabel;
	
	/** label for the connection name */
	private UILabel nameLabel;
	
	/** for the connection name */
	private UIEditor nameEditor;

	/** label for the database system */
	private UILabel databaseSystemLabel;
	
	/** for the database system */
	private UIEditor databaseSystemEditor;
	
	/** label for the url */
	private UILabel urlLabel;
	
	/** for the generated url */
	private UIEditor urlEditor;
	
	/** label for the parameter */
	private UILabel urlParameterLabel;
	
	/** for the optional parameter */
	private UIEditor urlParameterEditor;
	
	/** label for the host name or ip of the database system */
	private UILabel hostLabel;
	
	/** for the host name or ip */
	private UIEditor hostEditor;

	/** label for the port */
	private UILabel portLabel;
	
	/** for the database port */
	private UIEditor portEditor;

	/** label for the database */
	private UILabel databaseLabel;

	/** for name of the default database */
	private UIEditor databaseEditor;

	/** label for the username */
	private UILabel usernameLabel;
	
	/** for the username */
	private UIEditor usernameEditor;
	
	/** label for the password */
	private UILabel passwordLabel;
	
	/** for the password */
	private PasswordEditor passwordEditor;
	
	/** label for the admin username */
	private UILabel adminUsernameLabel;
	
	/** for the admin username */
	private UIEditor adminUsernameEditor;
	
	/** label for the admin password */
	private UILabel adminPasswordLabel;
	
	/** for the admin password */
	private PasswordEditor adminPasswordEditor;

	/** the toggle button to edit the url, may be null */
	private UIToggleButton editUrlButton;

	/** the <i>DataSource</i> data book, may be null */
	private IDataBook dataSourceBook;
	
	/** all <i>DatabaseSystem</i> entries are stored in this data book */
	private IDataBook databaseBook;
	
	/** current connections data are stored in this data row */
	private DataRow dataRow;
	
	/** the link reference of the DATABASE_SYSTEM column */
	private ReferenceDefinition referenceDefinition;
	
	/** <code>Mode.Insert</code> if the page is used for create a new <i>DataSource</i>, else <code>Mode.Edit</code> */
	private Mode mode;

	/** the original name of the row if <code>mode</code> is <code>Edit</code> */
	private String originalName;

	/** <code>true</code> if the <i>DataSource</i> should save, else <code>false</code> */
	private boolean autoSaveDataSource;

	/**
	 * Constructs a <code>NewDataSourcePage</code> with the parameter.
	 * 
	 * @param pWizard the owner of this page
	 * @throws Exception any error
	 */
	public NewDataSourcePage(Wizard pWizard) throws Exception
	{
		super(pWizard);

		mode = Mode.Insert;
		originalName = null;
		autoSaveDataSource = true;
		
		layout = new UIFormLayout();

		descriptionLabel = new UILabel();

		nameLabel = new UILabel();
		nameEditor = new UIEditor();

		databaseSystemLabel = new UILabel();
		databaseSystemEditor = new UIEditor();

		urlLabel = new UILabel();
		urlEditor = new UIEditor();

		urlParameterLabel = new UILabel();
		urlParameterEditor = new UIEditor();

		hostLabel = new UILabel();
		hostEditor = new UIEditor();

		portLabel = new UILabel();
		portEditor = new UIEditor();

		databaseLabel = new UILabel();
		databaseEditor = new UIEditor();

		usernameLabel = new UILabel();
		usernameEditor = new UIEditor();

		passwordLabel = new UILabel();
		passwordEditor = new PasswordEditor();

		adminUsernameLabel = new UILabel();
		adminUsernameEditor = new UIEditor();

		adminPasswordLabel = new UILabel();
		adminPasswordEditor = new PasswordEditor();

		// The database system book is created before the data row, since the row is built from it
		// and its DATABASE_SYSTEM column links back to it.
		currentRow:
		{
			databaseBook = WizardUtil.createDataBaseBook(pWizard.getWizardManager());
			databaseBook.addControl(this);
	
			dataRow = WizardUtil.createDataSourceRow(databaseBook);
			dataRow.addControl(this);
	
			// The link reference of DATABASE_SYSTEM names the columns copied from the chosen
			// database system row; initDataSource uses it to preset a new data source.
			referenceDefinition = 
				((UILinkedCellEditor)
					dataRow.
						getRowDefinition().
							getColumnDefinition("DATABASE_SYSTEM").
								getDataType().
									getCellEditor()).
										getLinkReference();
		}
		
		setName("Connection setup");
		descriptionLabel.setText("Please enter the necessary parameters for your database system.");

		nameLabel.setText("Name");

		nameEditor.setDataRow(dataRow);
		nameEditor.setColumnName("NAME");
		nameEditor.setSavingImmediate(true);
		
		databaseSystemLabel.setText("Database system");
		databaseSystemEditor.setDataRow(dataRow);
		databaseSystemEditor.setColumnName("DATABASE_SYSTEM");
		
		urlLabel.setText("URL");
		urlLabel.setEnabled(false);
		urlEditor.setDataRow(dataRow);
		urlEditor.setColumnName("URL");
		
		urlParameterLabel.setText("URL parameter");
		urlParameterEditor.setDataRow(dataRow);
		urlParameterEditor.setColumnName("URL_PARAMETER");

		hostLabel.setText("Server");
		hostEditor.setDataRow(dataRow);
		hostEditor.setColumnName("HOST");
		hostEditor.setSavingImmediate(true);

		portLabel.setText("Port");
		portEditor.setDataRow(dataRow);
		portEditor.setColumnName("PORT");
		portEditor.setSavingImmediate(true);

		databaseLabel.setText("Database");	
		databaseEditor.setDataRow(dataRow);
		databaseEditor.setColumnName("DATABASE");		
		databaseEditor.setSavingImmediate(true);		
		
		usernameLabel.setText("Username");
		usernameEditor.setDataRow(dataRow);
		usernameEditor.setColumnName("USERNAME");		
		usernameEditor.setSavingImmediate(true);		
		
		passwordLabel.setText("Password");
		passwordEditor.setDataRow(dataRow);
		passwordEditor.setColumnName("PASSWORD");
		passwordEditor.setSavingImmediate(true);	
		
		adminUsernameLabel.setText("Admin Username");
		adminUsernameEditor.setDataRow(dataRow);
		adminUsernameEditor.setColumnName("USERNAME_ADMIN");		
		adminUsernameEditor.setSavingImmediate(true);		
		
		adminPasswordLabel.setText("Admin Password");
		adminPasswordEditor.setDataRow(dataRow);
		adminPasswordEditor.setColumnName("PASSWORD_ADMIN");
		adminPasswordEditor.setSavingImmediate(true);	
		
		layout.setMargins(5, 0, 0, 0);
		layout.setHorizontalAlignment(UIFormLayout.ALIGN_LEFT);
		layout.setVerticalAlignment(UIFormLayout.ALIGN_TOP);

		setLayout(layout);

		// Rows are counted from 1; every row increments lIndex once on its last component, so
		// lIndex - 1 names the same row again.
		int lIndex = 1;
		
		// Row: Description
		add(descriptionLabel, layout.getConstraints(0, lIndex++, -1, 1));	

		// The vertical gap set before a row is taken as the space above it, which groups name,
		// database system and server fields visually.
		layout.setVerticalGap(12);
		
		// Row: Name
		add(nameLabel,  layout.getConstraints(0, lIndex, 0, lIndex));
		add(nameEditor, layout.getConstraints(1, lIndex++, 1, lIndex -1));

		layout.setVerticalGap(5);
	
		// Row: Database system
		add(databaseSystemLabel,  layout.getConstraints(0, lIndex, 0, lIndex));
		add(databaseSystemEditor, layout.getConstraints(1, lIndex++, 1, lIndex -1));
		
		layout.setVerticalGap(15);
		
		// Row: Server, Port
		add(hostLabel,    	   layout.getConstraints(0, lIndex, 0, lIndex));
		add(hostEditor,   	   layout.getConstraints(1, lIndex, 1, lIndex));
		add(portLabel,    	   layout.getConstraints(2, lIndex, 2, lIndex));
		add(portEditor,   	   layout.getConstraints(3, lIndex++, 3, lIndex -1));
		
		layout.setVerticalGap(5);
		
		// Row: Database
		add(databaseLabel,    	layout.getConstraints(0, lIndex, 0, lIndex));
		add(databaseEditor,   	layout.getConstraints(1, lIndex++, 1, lIndex -1));

		// Row: Admin Username and Password
		add(adminUsernameLabel, 		layout.getConstraints(0, lIndex, 0, lIndex));
		add(adminUsernameEditor, 		layout.getConstraints(1, lIndex, 1, lIndex));
		add(adminPasswordLabel, 		layout.getConstraints(2, lIndex, 2, lIndex));
		add(adminPasswordEditor, 		layout.getConstraints(3, lIndex++, 3, lIndex -1));
		
		// Row: Username and Password
		add(usernameLabel, 		layout.getConstraints(0, lIndex, 0, lIndex));
		add(usernameEditor, 	layout.getConstraints(1, lIndex, 1, lIndex));
		add(passwordLabel, 		layout.getConstraints(2, lIndex, 2, lIndex));
		add(passwordEditor, 	layout.getConstraints(3, lIndex++, 3, lIndex -1));

		layout.setVerticalGap(15);
		
		// Row: URL
		add(urlLabel,     	   	layout.getConstraints(0, lIndex, 0, lIndex));
		
		// The URL edit button is only offered in IDE mode or with an enterprise license or
		// development feature.
		AbstractVisionX visionX = getWizardManager().getVisionX(); 
		
		boolean bEnterprise = false;
		
		try
		{
			LicenseInfo licenseInfo = visionX.getLicenseInformation();
			bEnterprise = 	"Enterprise".equals(licenseInfo.getVisionXType()) ||
							licenseInfo.hasFeature(ProductFeature.Development);
		}
		catch (SecurityException se)
		{
			if (visionX instanceof VisionX)
			{
				if (((VisionX)visionX).isSetup())
				{
					try
					{
						bEnterprise = "Enterprise".equals(visionX.getConnection().getProperty("client.visionx.type"));
					}
					catch (Throwable e) 
					{
						// Ignore //
					}
				}
			}
		}
		
		if (SharedUtil.isIDEMode() || bEnterprise)
		{
			editUrlButton = new UIToggleButton();
			editUrlButton.setFocusable(false);
			editUrlButton.setImage(UIImage.getImage("EDIT_SMALL"));
			editUrlButton.setMargins(2, 2, 2, 2);
			editUrlButton.setBorderOnMouseEntered(true);
			editUrlButton.eventAction().addListener(this, "doEditUrl");
			
			// With the button the URL editor ends one column before the right edge so the button
			// fits in the last column.
			add(urlEditor,     	   	layout.getConstraints(1, lIndex, -2, lIndex));
			add(editUrlButton,    	layout.getVCenterConstraints(-1, lIndex, -1, lIndex++));
		}
		else
		{
			add(urlEditor,     	   	layout.getConstraints(1, lIndex++, -1, lIndex -1));
		}

		layout.setVerticalGap(5);
		
		// Row: URL parameter
		add(urlParameterLabel,    	layout.getConstraints(0, lIndex, 0, lIndex));
		add(urlParameterEditor,    	layout.getConstraints(1, lIndex++, -1, lIndex -1));
		
		setMinimumSize(new UIDimension(550, 250));

		setConnectionData(dataRow);

		// Every column except NAME is watched for the connection test, so renaming does not
		// require testing the connection again.
		setConnectionColumns(ArrayUtil.remove(dataRow.getRowDefinition().getColumnNames(), "NAME"));
		
		setAdminCredentialsVisible(false);
	}
	
	// Implemented Methods
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void checkConnection() throws Throwable
	{
		AbstractConnection connection = getWizardManager().getVisionX().getConnection();
		
		String sUrl      = dataRow.getValueAsString("URL");
		String sUsername = dataRow.getValueAsString("USERNAME");
		String sPassword = dataRow.getValueAsString("PASSWORD");
		
		connection.call(
				"database", 
				"testConnect", 
				new Object[]
				{
					sUrl,
					sUsername,
					sPassword
				});
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void doValueChanged(DataRowEvent pEvent) throws Throwable
	{
		// In Edit mode with no data source selected, the row holds no data to react to, so only
		// the inherited handling runs.
		if (dataSourceBook != null && dataSourceBook.getSelectedRow() < 0 && mode == Mode.Edit)
		{
			super.doValueChanged(pEvent);
			return;
		}
		
		boolean bUpdateEnabled = false;
		boolean bEnabled = isEnabled();
		IBean beanUrl = null;
		IChangeableDataRow drTemplate = null;
		
		// A new template means the URL is generated again: the manual URL edit is switched off,
		// the server becomes mandatory and the host and port fields are reachable again.
		if (pEvent.isChangedColumnName("URL_TEMPLATE"))
		{
			if (editUrlButton != null)
			{
				editUrlButton.setSelected(false);
				dataRow.getRowDefinition().getColumnDefinition("URL").setReadOnly(true);
			}
			dataRow.getRowDefinition().getColumnDefinition("HOST").setNullable(false);
			
			hostLabel.setEnabled(true);
			hostEditor.setEnabled(true);
			portLabel.setEnabled(true);
			portEditor.setEnabled(true);
			
			bUpdateEnabled = true;
		}

		// A typed or loaded URL is split back into its parts, and the matching template row fills
		// ID, database system, template and separator, so the fields and the URL stay consistent.
		if (pEvent.isChangedColumnName("URL"))
		{
			IDataRow drChanged = pEvent.getChangedDataRow();
			
			String sUrl = drChanged.getValueAsString("URL");
			
			beanUrl = SharedUtil.separateJdbcUrl(sUrl);
			
			if (beanUrl != null)
			{
				drTemplate = findTemplateRow(beanUrl, databaseBook);
				
				if (drTemplate != null)
				{
					SharedUtil.mergeJdbcUrlWithTemplate(beanUrl, drTemplate);
				}

				// Without a matching template the separator is null, which disables the URL
				// parameter editor below.
				Object separator = drTemplate != null ? drTemplate.getValue("SEPARATOR") : null;
				
				drChanged.setValues(
						new String[] {
								"ID", "DATABASE_SYSTEM", "URL_TEMPLATE", "SEPARATOR",  
								"HOST", "PORT", "DATABASE", "URL_PARAMETER"}, 
						new Object[] {
								drTemplate != null ? drTemplate.getValue("ID") : null, 
								drTemplate != null ? drTemplate.getValue("NAME") : null, 
								drTemplate != null ? drTemplate.getValue("URL_TEMPLATE") : null, 
								separator,
								beanUrl.get("HOST"), 
								beanUrl.get("PORT"), 
								beanUrl.get("DBNAME"), 
								beanUrl.get("PROPERTIES")});

				// Labels stay enabled while the page is disabled, so they only turn grey when the
				// page is enabled and the value does not apply.
				urlParameterLabel.setEnabled(!bEnabled || separator != null);
				urlParameterEditor.setEnabled(bEnabled && separator != null);
				

				// A URL with a custom connect part has no separate server or port, so the server
				// becomes optional and both fields are disabled.
				if (beanUrl.get("CUSTOM_CONNECT") != null)
				{
					dataRow.getRowDefinition().getColumnDefinition("HOST").setNullable(true);
					
					hostLabel.setEnabled(false);
					hostEditor.setEnabled(false);
					portLabel.setEnabled(false);
					portEditor.setEnabled(false);
				}
				else
				{
					dataRow.getRowDefinition().getColumnDefinition("HOST").setNullable(false);

					hostLabel.setEnabled(bEnabled);
					hostEditor.setEnabled(bEnabled);
					portLabel.setEnabled(bEnabled);
					portEditor.setEnabled(bEnabled);
				}
			}
			else
			{
				// A URL that cannot be split clears server, port and database instead of keeping
				// values of an earlier URL.
				drChanged.setValues(new String[] {"HOST", "PORT", "DATABASE"}, new String[] {null, null, null});
				
				dataRow.getRowDefinition().getColumnDefinition("HOST").setNullable(false);

				hostLabel.setEnabled(true);
				hostEditor.setEnabled(true);
				portLabel.setEnabled(true);
				portEditor.setEnabled(true);
			}
			
			bUpdateEnabled = true;
		}
			
		// The database label text comes from the selected database system; "Database" is used when
		// the system gives none.
		if (bUpdateEnabled || pEvent.isChangedColumnName("DATABASE_SYSTEM"))
		{
			String sDatabaseLabel = dataRow.getValueAsString("DATABASE_LABEL");
			
			if (sDatabaseLabel == null)
			{
				sDatabaseLabel = "Database";
			}
			
			databaseLabel.setText(sDatabaseLabel);
			// The database field stays editable while no URL exists yet or a database was parsed
			// from it; a URL without a database part disables it.
			databaseLabel.setEnabled(!bEnabled || dataRow.getValueAsString("DATABASE") != null || dataRow.getValueAsString("URL") == null);
			databaseEditor.setEnabled(bEnabled && (dataRow.getValueAsString("DATABASE") != null || dataRow.getValueAsString("URL") == null));
		}

		// Enable url_parameter and rebuild the url from the template
		if (pEvent.isChangedColumnName("URL_PARAMETER") || 
			pEvent.isChangedColumnName("HOST")  || 
			pEvent.isChangedColumnName("PORT")  ||
			pEvent.isChangedColumnName("DATABASE"))
		{
			String sSeparator    = dataRow.getValueAsString("SEPARATOR");
			String sUrlTemplate  = dataRow.getValueAsString("URL_TEMPLATE");
			String sUrlParameter = dataRow.getValueAsString("URL_PARAMETER");
			String sHost 	     = dataRow.getValueAsString("HOST");
			String sPort 		 = dataRow.getValueAsString("PORT");
			String sDatabase 	 = dataRow.getValueAsString("DATABASE");
			
			urlParameterLabel.setEnabled(!bEnabled || sSeparator != null);
			urlParameterEditor.setEnabled(bEnabled && sSeparator != null);
			
			String sNewUrl = sUrlTemplate;
			
			if (sNewUrl != null)
			{
				if (sHost != null)
				{
					// Placeholders are replaced by plain text search, so a value that itself
					// contains "PORT" or "DATABASE" would be replaced again by the following
					// steps.
					sNewUrl = sNewUrl.replace("HOST", sHost);
				}
				if (sPort != null)
				{
					sNewUrl = sNewUrl.replace("PORT", sPort);
				}
				if (sDatabase != null)
				{
					// Backticks are stripped from the database name before it goes into the URL.
					sNewUrl = sNewUrl.replace("DATABASE", sDatabase.replace("`", ""));
				}
				if (sUrlParameter != null)
				{
					// The first parameter is appended with the template separator; if the URL
					// already carries properties, the template delimiter is used, or ";" when no
					// template matches.
					if (sSeparator != null)
					{
						IBean mPropertires = SharedUtil.separateJdbcUrl(sNewUrl);
						
						if (mPropertires.get("PROPERTIES") == null)
						{
							sNewUrl = sNewUrl + sSeparator + sUrlParameter;
						}
						else
						{						
							if (drTemplate == null)
							{
								// The template is looked up only when the URL branch above did not
								// already find it in this event.
								drTemplate = findTemplateRow(SharedUtil.separateJdbcUrl(pEvent.getChangedDataRow().getValueAsString("URL")), databaseBook);
							}
							
							sNewUrl = sNewUrl + (drTemplate != null ? drTemplate.getValueAsString("DELIMITER") : ";") + sUrlParameter;
						}
					}
					else
					{
						sNewUrl = sNewUrl + sUrlParameter;
					}
				}
			}
			
			// A null template leaves URL null, which also clears any earlier URL.
			dataRow.setValue("URL", sNewUrl);
		}
		
		super.doValueChanged(pEvent);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setEnabled(boolean pEnabled)
	{
		super.setEnabled(pEnabled);

		// update components //
		{
			IPanel contentPanel = getContentPanel();
			int iComponentCount = contentPanel.getComponentCount();
			IComponent component;

			for (int i = 0; i < iComponentCount; i++)
			{
				component = contentPanel.getComponent(i);
				if (component instanceof IEditor)
				{
					component.setEnabled(pEnabled);
				}
				else if (component instanceof ILabel)
				{
					component.setEnabled(true);
				}
			}
		}
		
		if (editUrlButton != null)
		{
			editUrlButton.setEnabled(pEnabled);
		}
		
		if (pEnabled)
		{
			try
			{
				urlParameterLabel.setEnabled(dataRow.getValueAsString("SEPARATOR") != null);
				urlParameterEditor.setEnabled(dataRow.getValueAsString("SEPARATOR") != null);
				
				databaseLabel.setEnabled(dataRow.getValueAsString("DATABASE") != null);
				databaseEditor.setEnabled(dataRow.getValueAsString("DATABASE") != null);
			}
			catch (ModelException e)
			{
				throw new RuntimeException(e);
			}
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getErrorMessage() throws Throwable
	{
		// Name checks only apply while the name is required, that is while it is visible.
		if (!dataRow.getRowDefinition().getColumnDefinition("NAME").isNullable())
		{
			if (dataRow.getValue("NAME") == null)
			{
				return "\"Name\" may not be empty!";
			}
		
			// In Edit mode the original name is excluded, so keeping the name unchanged is not
			// treated as a duplicate.
			if ((mode == Mode.Insert && 
				 dataSourceBook.searchNext(new Equals("NAME", dataRow.getValue("NAME"))) >= 0) ||
				(mode == Mode.Edit && 
				 dataSourceBook.searchNext(new Equals("NAME", dataRow.getValue("NAME")).
				                           and(new Not(new Equals("NAME", originalName)))) >= 0))
			{
				return "\"Name\" already exists!";
			}
		}
		if (dataRow.getValue("DATABASE_SYSTEM") == null)
		{
			return "\"Database system\" may not be empty!";
		}
		else if (
			dataRow.getValue("HOST") == null && 
			!dataRow.getRowDefinition().getColumnDefinition("HOST").isNullable())
		{
			return "\"Server\" may not be empty!";
		}
		else if (
			dataRow.getValue("PORT") == null && 
			!dataRow.getRowDefinition().getColumnDefinition("PORT").isNullable())
		{
			return "\"Port\" may not be empty!";
		}		
		else if (
			dataRow.getValue("DATABASE") == null &&
			databaseEditor.isEnabled() && 
			!"MSSQL".equals(dataRow.getValue("ID")))
		{
			return "\"" + databaseLabel.getText() + "\" may not be empty!";
		}
		else if (isCredentialsVisible())
		{
			if (dataRow.getValue("USERNAME") == null)
			{
				return "\"Username\" may not be empty!";
			}
			else if (dataRow.getValue("PASSWORD") == null)
			{
				return "\"Password\" may not be empty!";
			}			
		}
		else if (isAdminCredentialsVisible())
		{
			if (dataRow.getValue("USERNAME_ADMIN") == null)
			{
				return "\"Admin Username\" may not be empty!";
			}
			else if (dataRow.getValue("PASSWORD_ADMIN") == null)
			{
				return "\"Admin Password\" may not be empty!";
			}			
		}
		
		return super.getErrorMessage();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void activatePage() throws Throwable
	{
		super.activatePage();
		
		// The name is only remembered on the first activation, so later visits keep the name the
		// page started with.
		if (originalName == null)
		{
			originalName = dataRow.getValueAsString("NAME");
		}
		
		setDefaultFocus();
	}

	// ----------
	// Applications specific public methods
	// ----------
	/**
	 * Initializes the <i>DataSource</i>. This method reads the wizard data
	 * <code>DATASOURCE_DATABOOK</code> and fills the data row depending on the mode.
	 * 
	 * @throws Throwable any error
	 */
	public void initDataSource() throws Throwable
	{
		init();
		
		this.dataSourceBook = (IDataBook)getWizardData("DATASOURCE_DATABOOK");
		
		if (editUrlButton != null)
		{
			editUrlButton.setSelected(false);
			dataRow.getRowDefinition().getColumnDefinition("URL").setReadOnly(true);
		}
		
		if (mode == Mode.Insert)
		{
			// The URL editor is skipped because its state belongs to the edit button and the
			// read-only URL column.
			for (IControl control : dataRow.getControls())
			{
				if (control instanceof IComponent && control != urlEditor)
				{
					((IComponent)control).setEnabled(true);
				}
			}
			
			if (this.dataSourceBook != null)
			{
				dataRow.setValue("NAME", VisionXUtil.getUniqueName(this.dataSourceBook, "NAME", translate("New")));
			}
			else
			{
				dataRow.setValue("NAME", translate("New"));
			}
			
			// The database system marked DEFAULT is preset; if none is marked, the first row is
			// used.
			int rowIndex = databaseBook.searchNext(new Equals("DEFAULT", "Y"));
			
			if (rowIndex < 0)
			{
				rowIndex = 0;
			}
			
			databaseBook.setSelectedRow(rowIndex);
			
			dataRow.setValues(
					referenceDefinition.getColumnNames(),
					databaseBook.getValues(
							referenceDefinition.getReferencedColumnNames()));
			
			// Setting HOST builds a first URL from the template; the fields set afterwards are
			// cleared so no values of an earlier use remain.
			dataRow.setValue("HOST", translate("myserver"));
			dataRow.setValue("URL_PARAMETER", null);
			dataRow.setValue("USERNAME", null);
			dataRow.setValue("PASSWORD", null);
			
			originalName = null;
		}
		else if (mode == Mode.Edit && this.dataSourceBook != null)
		{
			boolean bSelectedRow = this.dataSourceBook.getSelectedRow() >= 0;
			
			for (IControl control : dataRow.getControls())
			{
				if (control instanceof IComponent && control != urlEditor)
				{
					((IComponent)control).setEnabled(bSelectedRow);
				}
			}
			
			if (!bSelectedRow)
			{
				originalName = null;
				// Without a selected data source all values of the row are cleared.
				dataRow.setValues(null, null);
			}
			else
			{
				originalName = this.dataSourceBook.getValueAsString("NAME");
				
				dataRow.setValue("NAME", originalName);
				// Setting URL parses it into the other fields; the credentials are still copied
				// even if that fails.
				try
				{
					dataRow.setValue("URL", this.dataSourceBook.getValue("URL"));
				}
				finally
				{
					dataRow.setValue("USERNAME", this.dataSourceBook.getValue("USERNAME"));
					dataRow.setValue("PASSWORD", this.dataSourceBook.getValue("PASSWORD"));					
				}
			}			
		}
	}
	
	/**
	 * Create the <i>DataSource</i> from the data of the data row.
	 * 
	 * @throws ModelException if an error occurred
	 */
	public void processCreateDataSource() throws ModelException
	{
		// The data source book is made writable only for this change; the earlier read-only state
		// comes back in the finally block.
		boolean bReadOnly = dataSourceBook.isReadOnly();
		
		dataSourceBook.setReadOnly(false);
		
		try
		{
			if (mode == Mode.Insert)
			{
				// A new data source whose URL already exists updates the password of that row
				// instead of adding a duplicate; user data sources must also match the username.
				ICondition condition = new Equals("URL", dataRow.getValue("URL"));
				
				// Match the username only for user data sources.
				if ("userDataSources".equals(dataSourceBook.getName()))
				{
					condition = condition.and(new Equals("USERNAME", dataRow.getValue("USERNAME")));
				}
				
				int rowIndex = dataSourceBook.searchNext(condition);
				
				if (rowIndex >= 0)
				{
					dataSourceBook.setSelectedRow(rowIndex);
					dataSourceBook.setValue("PASSWORD", dataRow.getValue("PASSWORD"));

					if (autoSaveDataSource)
					{
						dataSourceBook.saveSelectedRow();
					}
					
					return;
				}
				
				// Selecting the last row first makes the new row go in after it, at the end.
				dataSourceBook.setSelectedRow(dataSourceBook.getRowCount() - 1);

				dataSourceBook.insert(false);
			}
			else
			{
				dataSourceBook.setSelectedRow(dataSourceBook.searchNext(new Equals("NAME", originalName)));
			}

			String[] names = new String[] {"NAME", "URL", "USERNAME", "PASSWORD"};
			dataSourceBook.setValues(names, dataRow.getValues(names));
			
			if (autoSaveDataSource)
			{
				dataSourceBook.saveSelectedRow();
			}
		}
		catch (ModelException e)
		{
			// On a model error the selected row is reset before the error is passed on.
			dataSourceBook.restoreSelectedRow();
			throw e;
		}
		finally
		{
			if (bReadOnly)
			{
				if (autoSaveDataSource)
				{
					dataSourceBook.setReadOnly(bReadOnly);
				}
				else
				{
					((MemDataBook)dataSourceBook).setReadOnlyWithoutSave(bReadOnly);
				}
			}
		}
	}
	
	/**
	 * Sets the page description.
	 * 
	 * @param pDescription the page description
	 */
	public void setDescription(String pDescription)
	{
		descriptionLabel.setText(pDescription);
	}
	
	/**
	 * Sets whether the page description is visible.
	 * The default is <code>true</code>.
	 * 
	 * @param pVisible <code>true</code> to show the page description, and <code>false</code> to hide
	 */
	public void setDescriptionVisible(boolean pVisible)
	{
		descriptionLabel.setVisible(pVisible);
	}

	/**
	 * Sets whether the name is visible.
	 * The default is <code>true</code>.
	 * 
	 * @param pVisible <code>true</code> to show the name, and <code>false</code> to hide
	 */
	public void setNameVisible(boolean pVisible)
	{
		try
		{
			// A hidden name is made nullable, so the name checks in getErrorMessage are skipped.
			dataRow.getRowDefinition().getColumnDefinition("NAME").setNullable(!pVisible);
		}
		catch (ModelException e)
		{
			throw new RuntimeException(e);
		}
		
		nameLabel.setVisible(pVisible);
		nameEditor.setVisible(pVisible);
		
		// The database system row gets the extra top space of the first field row when the name
		// row is hidden.
		if (pVisible)
		{
			layout.getConstraints(databaseSystemLabel).getTopAnchor().setPosition(5);
		}
		else
		{
			layout.getConstraints(databaseSystemLabel).getTopAnchor().setPosition(12);
		}
	}
	
	/**
	 * Sets whether the name is enabled or not.
	 * 
	 * @param pEnabled <code>true</code> to enable the name, and <code>false</code> to disable
	 */
	public void setNameEnabled(boolean pEnabled)
	{
		nameEditor.setEnabled(pEnabled);
	}
	
	/**
	 * Test if the name is enabled or not.
	 * 
	 * @return <code>true</code> if the name is enabled, and <code>false</code> if disabled
	 */
	public boolean isNameEnabled()
	{
		return nameEditor.isEnabled();
	}
	
	/**
	 * Sets whether the credentials are visible.
	 * 
	 * @param pVisible <code>true</code> to show the page credentials, and <code>false</code> to hide
	 */
	public void setCredentialsVisible(boolean pVisible)
	{
		usernameLabel.setVisible(pVisible);
		usernameEditor.setVisible(pVisible);

		passwordLabel.setVisible(pVisible);
		passwordEditor.setVisible(pVisible);
	}

	/**
	 * Test whether the credentials visible.
	 * 
	 * @return <code>true</code> if credentials visible, and <code>false</code> if credentials are hidden
	 */
	public boolean isCredentialsVisible()
	{
		// Visibility is read from the username editor only, as setCredentialsVisible always
		// changes all four components together.
		return usernameEditor.isVisible();
	}
	
	/**
	 * Sets whether the admin credentials are visible.
	 * 
	 * @param pVisible <code>true</code> to show the page admin credentials, and <code>false</code> to hide
	 */
	public void setAdminCredentialsVisible(boolean pVisible)
	{
		adminUsernameLabel.setVisible(pVisible);
		adminUsernameEditor.setVisible(pVisible);

		adminPasswordLabel.setVisible(pVisible);
		adminPasswordEditor.setVisible(pVisible);
	}

	/**
	 * Test whether the admin credentials visible.
	 * 
	 * @return <code>true</code> if admin credentials visible, and <code>false</code> if admin credentials are hidden
	 */
	public boolean isAdminCredentialsVisible()
	{
		return adminUsernameEditor.isVisible();
	}
	
	/**
	 * Sets then mode of the page.
	 * 
	 * @param pMode the mode of the page
	 * @see	Mode
	 */
	public void setMode(Mode pMode)
	{
		this.mode = pMode;
	}
	
	/**
	 * Returns the mode of this page.
	 * 
	 * @return the mode of this page
	 * @see	Mode
	 */
	public Mode getMode()
	{
		return mode;
	}
	
	/**
	 * Returns the <i>DataRow</i> with the connection data, e.g. URL, ...
	 * 
	 * @return the <i>DataRow</i>, never <code>null</code>
	 */
	public DataRow getDataRow()
	{
		return dataRow;
	}
	
	/**
	 * Sets the default focus.
	 */
	protected void setDefaultFocus()
	{
		if (isAdminCredentialsVisible())
		{
			requestAdminUserNameFocus();
		}
		else
		{
			requestUserNameFocus();
		}
	}

	/**
	 * Requests the name focus.
	 */
	protected void requestNameFocus()
	{
		if (isNameEnabled())
		{
			UIComponent.invokeLater(nameEditor, "requestFocus");
		}
	}
	
	/**
	 * Requests the user name focus.
	 */
	protected void requestUserNameFocus()
	{
		UIComponent.invokeLater(usernameEditor, "requestFocus");
	}

	/**
	 * Requests the admin user name focus.
	 */
	protected void requestAdminUserNameFocus()
	{
		UIComponent.invokeLater(adminUsernameEditor, "requestFocus");
	}

	/**
	 * Requests the database system focus.
	 */
	protected void requestDatabaseSystemFocus()
	{
		UIComponent.invokeLater(databaseSystemEditor, "requestFocus");
	}
	
	/**
	 * Sets is auto save <i>DataSource</i>.
	 * 
	 * @param pAutoSave <code>true</code> to auto save the <i>DataSource</i>, and <code>false</code> to no save
	 */
	public void setAutoSaveDataSource(boolean pAutoSave)
	{
		autoSaveDataSource = pAutoSave;
	}
	
	/**
	 * Tests if is auto save <i>DataSource</i>.
	 * 
	 * @return <code>true</code> auto save <i>DataSource</i>, and <code>false</code> to no save
	 */
	public boolean isAutoSaveDataSource()
	{
		return autoSaveDataSource;
	}
	
	/**
	 * Finds the template row for the <code>pBean</code>.
	 * 
	 * @param pBean	the bean with HOST,PORT, ...
	 * @param pDatabaseBook	the data book with templates
	 * 
	 * @return the <i>DataRow</i> if found, else <code>null</code>
	 * @throws ModelException if a row could not be read
	 */
	private IChangeableDataRow findTemplateRow(IBean pBean, IDataBook pDatabaseBook) throws ModelException
	{
		// The first template whose URL starts with the database system from the URL is returned,
		// so the order of the template rows decides between overlapping prefixes.
		String dbSystem = (String)pBean.get("DBSYSTEM");

		int rowCount = databaseBook.getRowCount();
		
		for (int i = 0; i < rowCount ; i++) 
		{
			IChangeableDataRow row = databaseBook.getDataRow(i);

			if (row.getValueAsString("URL_TEMPLATE").startsWith(dbSystem))
			{
				return row;
			}
		}
		
		return null;
	}
	
	/**
	 * Updates the read-only state of the URL column when the edit button is toggled.
	 * 
	 * @throws Exception if the column definition could not be changed
	 */
	public void doEditUrl() throws Exception
	{
		// The URL is only editable while the page is enabled and the button is pressed.
		dataRow.getRowDefinition().getColumnDefinition("URL").setReadOnly(!isEnabled() || !editUrlButton.isSelected());
	}	
}
