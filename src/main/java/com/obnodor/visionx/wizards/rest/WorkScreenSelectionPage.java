/*
 * Lists the application's work screens in a memory data book with a SELECT column of "Y" or "N",
 * shows them in a table with All and None buttons, and turns the chosen screens into an overview
 * of REST services. The page itself does not load its list: init() has to run first, reloading
 * shared data books and filling the table. Finish is allowed once any row holds "Y". process()
 * reads application data, builds a service list through createServiceList and fillServiceDetails,
 * and asks the server for a document. It then saves that document for Rtf, or opens a Swagger
 * viewer for Swagger.
 */
package com.obnodor.visionx.wizards.rest;

import com.obnodor.apps.projx.ProjX;
import com.obnodor.apps.projx.ProjXUtil;
import com.obnodor.rad.model.mem.MemDataBook;
import com.obnodor.util.ArrayUtil;
import com.obnodor.util.FileViewer;
import com.obnodor.util.type.CommonUtil;
import com.obnodor.util.type.StringUtil;
import com.obnodor.visionx.AbstractVisionX;
import com.obnodor.visionx.LaunchMode;
import com.obnodor.visionx.VisionXUtil;
import com.obnodor.visionx.designer.SimpleJavaSource;
import com.obnodor.visionx.util.HeadlessUtil;
import com.obnodor.visionx.wizard.Wizard;
import com.obnodor.visionx.wizard.WizardPage;
import com.obnodor.visionx.wizards.WizardUtil;

import java.util.List;

import jvx.rad.application.IConnectable;
import jvx.rad.application.IWorkScreenApplication;
import jvx.rad.genui.UIImage;
import jvx.rad.genui.component.UIButton;
import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.control.UITable;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.io.IFileHandle;
import jvx.rad.model.IDataBook;
import jvx.rad.model.IDataPage;
import jvx.rad.model.IDataRow;
import jvx.rad.model.ModelException;
import jvx.rad.model.condition.Equals;
import jvx.rad.model.condition.ICondition;
import jvx.rad.model.datatype.BinaryDataType;
import jvx.rad.model.reference.StorageReferenceDefinition;
import jvx.rad.persist.ColumnMetaData;
import jvx.rad.persist.MetaData;
import jvx.rad.remote.AbstractConnection;
import jvx.rad.remote.MasterConnection;
import jvx.rad.type.bean.Bean;
import jvx.rad.type.bean.IBean;
import jvx.rad.ui.layout.IFormLayout;

/**
 * {@link WorkScreenSelectionPage} is the selection {@link WizardPage} for possible work screens.
 */
public class WorkScreenSelectionPage extends WizardPage
{
	
	/**
	 * Different modes of generating RTF or OpenAPI documents (e.g. Swagger).
	 */
	public static enum ProcessMode
	{
		
		/** Rich Text Format. */
		Rtf,
		
		/** Swagger (OpenAPI) document. */
		Swagger
	}

	/**
	 * The {@link MemDataBook} for the selectable work screens.
	 */
	private MemDataBook workScreenBook;
	
	/**
	 * The {@link UITable} for the selectable work screens. 
	 */
	private UITable table = new UITable();
	
	/**
	 * Java source helper that knows the constants of {@link ProjX} and {@link ProjXUtil}.
	 */
	private SimpleJavaSource javaSource = new SimpleJavaSource();
	
	/**
	 * Selected process mode for this wizard.
	 */
	private ProcessMode processMode = ProcessMode.Rtf;

	/**
	 * Constructs a new {@link WorkScreenSelectionPage} instance.
	 * 
	 * @param pParentWizard the parent {@link Wizard}.
	 * @throws Exception if something goes wrong.
	 */
	@SuppressWarnings("nls")
	public WorkScreenSelectionPage(Wizard pParentWizard) throws Exception
	{
		super(pParentWizard);
		
		setName("Select Screen(s)");
		
		// The book is created empty here and is only filled by init(), so the table shows no rows
		// until init() has run.
		workScreenBook = WizardUtil.createSelectableWorkScreenDataBook();
		workScreenBook.addControl(this);

		UILabel label = new UILabel("Select one or more application screens.");
		UIFormLayout formLayout = new UIFormLayout();
		UIButton allBtn = new UIButton("All");
		allBtn.setBackground(null);
		allBtn.setMargins(3, 8, 3, 8);
		allBtn.setImage(UIImage.getImage("CHECK_YES_SMALL"));
		// The listener is bound by method name, so renaming doSelectAll or making it non-public
		// breaks the All button; the same holds for doSelectNone below.
		allBtn.eventAction().addListener(this, "doSelectAll");
		
		UIButton noneBtn = new UIButton("None");
		noneBtn.setBackground(null);
		noneBtn.setMargins(3, 8, 3, 8);
		noneBtn.setImage(UIImage.getImage("CHECK_SMALL"));
		noneBtn.eventAction().addListener(this, "doSelectNone");
		
		setLayout(formLayout);
		
		add(label, formLayout.getConstraints(0, 0, -1, 0));
		formLayout.setVerticalGap(8);
		
		// The table spans row 1 down to the second-to-last row, which leaves the last row (-1)
		// free for the buttons and lets the table take the spare height.
		add(table, formLayout.getConstraints(0, 1, -1, -2));
		
		add(allBtn, formLayout.getLeftAlignedConstraints(0, -1));
		// The constraints of the All button are read back so the None button can share its top and
		// bottom anchors and sit 10 pixels to its right; the null right anchor leaves its width
		// free.
		IFormLayout.IConstraints buttonContraints = formLayout.getConstraints(allBtn);
		
		add(noneBtn, formLayout.getConstraints(
				buttonContraints.getTopAnchor(),
				formLayout.createAnchor(buttonContraints.getRightAnchor(), 10),
				buttonContraints.getBottomAnchor(),
				null));
		
		// Selection is shown by the SELECT column rather than by the table's own row highlight.
		table.setShowSelection(false);
		table.setPreferredSize(200, 150);
		table.setDataBook(workScreenBook);
		
		javaSource.addClassWithConstants(ProjX.class);
		javaSource.addClassWithConstants(ProjXUtil.class);
	}
	
	//****************************************************************
	// Overwritten methods
	//****************************************************************
	
	@Override
	public boolean isFinishAllowed() throws Throwable
	{
		// The check is a linear scan that stops at the first "Y"; an empty book or a book with no
		// "Y" rows returns false.
		int rowCount = workScreenBook.getRowCount();
		
		for (int i = 0; i < rowCount; i++)
		{
			if ("Y".equals(workScreenBook.getDataRow(i).getValueAsString("SELECT")))
			{
				return true;
			}
		}
		
		return false;
	}
	
	//****************************************************************
	// Other methods
	//****************************************************************
	
	/**
	 * Sets the process mode for generating this document.
	 * 
	 * @param pProcessMode the process mode to be set for this page, 
	 * 		  if {@link ProcessMode#Rtf} or {@code null} then 
	 * 		  RTF will be used.
	 */
	public void setMode(ProcessMode pProcessMode)
	{
		// Mapping null to Rtf keeps processMode non-null, which process() relies on when it calls
		// toString() on it.
		if (pProcessMode == null)
		{
			processMode = ProcessMode.Rtf;
		}
		else
		{
			processMode = pProcessMode;
		}
	}
	
	/**
	 * Gets the current process mode for generating this document.
	 * 
	 * @return the current process mode for this page.
	 */
	public ProcessMode getMode()
	{
		return processMode;
	}

	/**
	 * Reloads the work screens and fills the list of selectable work screens.
	 * 
	 * @throws Exception if the work screens cannot be loaded.
	 */
	public void init() throws Exception
	{
		// Both books are reloaded before the list is filled so it reflects the current screens;
		// dBWorkScreens is read again later by createServiceList to find life cycle names.
		getDataBook("workScreens").reload();
		getDataBook("dBWorkScreens").reload();

		// Fill the list of work screens.
		WizardUtil.fillSelectableWorkScreenList(
				getWizardManager(),
				workScreenBook
				);	
	}

	/**
	 * Creates the REST services overview for the selected work screens.
	 * 
	 * @throws Throwable if the overview cannot be created.
	 */
	@SuppressWarnings("unchecked")
	public void process() throws Throwable
	{
		AbstractVisionX visionX = getWizardManager().getVisionX();
		IDataBook applicationBook = getDataBook("applications");
	
		IBean parameters = new Bean();
		
		// These values come from whichever row of the applications book is current when process()
		// runs.
		parameters.put("APPNAME", applicationBook.getValue("NAME"));
		parameters.put("TITLE", applicationBook.getValue("TITLE"));
		parameters.put("DESCRIPTION", applicationBook.getValue("DESCRIPTION"));
		parameters.put("VERSION", applicationBook.getValue("VERSION"));
		parameters.put("USER_EMAIL", getDataBook("currentUserSettings").getValueAsString("EMAIL"));
		
		parameters.put("SERVICES", createServiceList());
		
		// The URL is null when no embedded server is running; the viewer branch below checks for
		// this again.
		parameters.put("URL", HeadlessUtil.getEmbeddedServerURL());
		
		// The same server method serves both modes and gets the mode name in lower case, "rtf" or
		// "swagger", next to the parameter bean; it returns a file handle.
		IFileHandle fileHandle = (IFileHandle)visionX.getConnection().call("rtfReport", "createRESTServicesOverview", new Object[] {parameters, processMode.toString().toLowerCase()});

		if (processMode == ProcessMode.Rtf)
		{
			// In Rtf mode the launcher is given the file handle to save.
			visionX.getLauncher().saveFileHandle(fileHandle);
		}
		else
		{
			// In Swagger mode a viewer opens only when launched directly and an embedded server
			// exists; otherwise nothing is shown. With base B and application name demo, the
			// opened address is B/swagger/?url=B/app/webcontent/demo/restapi.json.
			if ((VisionXUtil.getLaunchMode(getWizardManager().getVisionX()) == LaunchMode.Direct) && (HeadlessUtil.getEmbeddedServerURL() != null))
			{
				String url = HeadlessUtil.getEmbeddedServerURL();
				
				FileViewer.open(url + "/swagger/?url=" + url + "/app/webcontent/" + applicationBook.getValue("NAME") + "/restapi.json");
			}
		}
	}
	
	/**
	 * Creates the work screen list bean.
	 * 
	 * @return the list of selected work screens.
	 * @throws ModelException if the preliminaries cannot be queried.
	 */
	@SuppressWarnings("nls")
	private List<IBean> createServiceList() throws ModelException
	{
		IDataBook dataSourceBook = getDataBook("dataSources");
		IDataBook dBWorkScreenBook = getDataBook("dBWorkScreens");
		IDataBook lifeCycleObjectBook = getDataBook("lifeCycleObjects");

		// Select the data source with the security manager.
		int selectRow = dataSourceBook.searchNext(new Equals("SECURITYMANAGER", "Y"));
		// The data source flagged as security manager is made the current row before any life
		// cycle objects are searched.
		dataSourceBook.setSelectedRow(selectRow);

		List<IBean> serviceList = new ArrayUtil();
		IBean workScreenBean = new Bean();

		// Add the security manager LifeCycleObject, if it offers services.
		Equals coEqual = new Equals("TYPE", "S");

		// The life cycle object of TYPE "S" is listed only when it has at least one storage or
		// action. Its title, description and class are taken from the life cycle object row, while
		// screens below use their work screen row.
		if (fillServiceDetails(workScreenBean, coEqual))
		{
			// The same condition is searched again; fillServiceDetails has just found a match, so
			// a row exists here.
			IDataRow lifeCycleObjectRow = lifeCycleObjectBook.getDataRow(lifeCycleObjectBook.searchNext(coEqual));
			workScreenBean.put("SCREENTITLE",    lifeCycleObjectRow.getValue("NAME"));
			workScreenBean.put("DESCRIPTION",    lifeCycleObjectRow.getValue("DESCRIPTION"));
			workScreenBean.put("CLASSNAME",      lifeCycleObjectRow.getValue("CLASSNAME"));
			// Add to services.
			serviceList.add(workScreenBean);
		}

		int rowCount = workScreenBook.getRowCount();
		
		for (int i = 0; i < rowCount; i++)
		{
			IDataRow dataRow = workScreenBook.getDataRow(i);

			// Rows not marked "Y" get no entry in the service list.
			if (!"Y".equals(dataRow.getValueAsString("SELECT")))
			{
				continue;
			}
			
			// Search the LifeCycleName of the class.
			String className = dataRow.getValueAsString("CLASSNAME");
			// When no database entry has this class name, the row is null, and the null check on
			// the next line handles that case.
			IDataRow dBWorkScreenRow = dBWorkScreenBook.getDataRow(dBWorkScreenBook.searchNext(new Equals("CLASSNAME", className)));
			String lifeCycleName = dBWorkScreenRow == null ? null : dBWorkScreenRow.getValueAsString("LIFECYCLENAME");

			// If no entry in the database exists, remove the Suffix to get the LifeCycleName.
			if (lifeCycleName == null)
			{
				// Without a database entry, the life cycle name is derived from the class name
				// through removeWorkScreenSuffix.
				lifeCycleName = VisionXUtil.removeWorkScreenSuffix(className);
			}

			// A new bean is used for each screen because fillServiceDetails writes into it; a bean
			// for a screen without services is simply dropped.
			workScreenBean = new Bean();
			
			if (fillServiceDetails(workScreenBean, new Equals("CLASSNAME", lifeCycleName)))
			{
				workScreenBean.put("SCREENTITLE", dataRow.getValueAsString("TITLE"));
				workScreenBean.put("DESCRIPTION", dataRow.getValueAsString("TEXT"));
				workScreenBean.put("CLASSNAME", dataRow.getValueAsString("CLASSNAME"));
	
				serviceList.add(workScreenBean);
			}
		}
		
		return serviceList;
	}
	
	/**
	 * Fill a Bean representing a REST-service.
	 * 
	 * @param pWorkScreenBean the bean to fill.
	 * @param pFieldCondition the ICondition for searching a LifeCycleObject.
	 * @return if exists a REST-service.
	 * @throws ModelException if an error occurs.
	 */
	@SuppressWarnings("nls")
	private boolean fillServiceDetails(IBean pWorkScreenBean, ICondition pFieldCondition) throws ModelException
	{
		IDataBook lifeCycleObjectBook = getDataBook("lifeCycleObjects");
		IDataBook lifeCycleObjectActionBook = getDataBook("lifeCycleObjectActions");
		IDataBook serverObjectBook = getDataBook("serverObjects");
		IDataBook serverObjectPropertyBook = getDataBook("serverObjectProperties");

		// The first life cycle object matching the condition is used; when none matches, the bean
		// is left untouched and false is returned.
		IDataRow lifeCycleObjectRow = lifeCycleObjectBook.getDataRow(lifeCycleObjectBook.searchNext(pFieldCondition));

		if (lifeCycleObjectRow == null)
		{
			return false;
		}
		
		ArrayUtil storages = null;

		// The server objects come as a detail page of the life cycle row, and fetchAll makes
		// getRowCount cover every row.
		IDataPage serverObjectPage = serverObjectBook.getDataPage(lifeCycleObjectRow);
		serverObjectPage.fetchAll();
		
		MetaData metaData;

		AbstractVisionX visionX = getWizardManager().getVisionX();
		IWorkScreenApplication application = getWizardManager().getApplication();
		// The master connection is only found when the application is IConnectable with a
		// MasterConnection; without it, storages are still listed but get no FIELDS, PRIMARY_KEY
		// or type data.
		MasterConnection masterConnection = null;
		if (application instanceof IConnectable)
		{
			AbstractConnection connection = ((IConnectable)application).getConnection();
			if (connection instanceof MasterConnection)
			{
				masterConnection = (MasterConnection)connection;
			}
		}
		
		for (int i = 0; i < serverObjectPage.getRowCount(); i++)
		{
			IDataRow serverObjectRow = serverObjectPage.getDataRow(i);

			// Only server objects of field type ISTORAGE or DBSTORAGE become storages; other
			// server objects are ignored here.
			if ("ISTORAGE".equals(serverObjectRow.getValue("FIELD_TYPE")) ||
					"DBSTORAGE".equals(serverObjectRow.getValue("FIELD_TYPE")))
			{
				IBean storageBean = new Bean();
				storageBean.put("OBJECTNAME", serverObjectRow.getValue("NAME"));
				storageBean.put("DESCRIPTION", serverObjectRow.getValue("DESCRIPTION"));
				// The DATA list is created and stored in the bean on the first storage, so a bean
				// without storages has no DATA key.
				if (storages == null)
				{
					storages = new ArrayUtil();
					pWorkScreenBean.put("DATA", storages);
				}
				storages.add(storageBean);

				IDataPage serverObjectPropertyPage = serverObjectPropertyBook.getDataPage(serverObjectRow);
				serverObjectPropertyPage.fetchAll();
				for (int j = 0; j < serverObjectPropertyPage.getRowCount(); j++)
				{
					IDataRow serverObjectPropertyRow = serverObjectPropertyPage.getDataRow(j);
					// A writebackTable property marks the storage as FULL_CRUD; metadata further
					// down can reset this to false.
					if ("writebackTable".equals(serverObjectPropertyRow.getValue("PROPERTY_NAME")))
					{
						storageBean.put("FULL_CRUD", Boolean.TRUE);
					}
				}

				if (masterConnection != null)
				{
					try
					{
						// With an embedded server, metadata is fetched through the resourceAccess
						// call using the REST address base/services/rest/<application>/<life cycle
						// class>/data/<object name>. Otherwise a sub connection named after the
						// life cycle class is opened and asked directly.
						String baseURL = HeadlessUtil.getEmbeddedServerURL();
						if (baseURL != null)
						{
							metaData = (MetaData)visionX.getConnection().call("resourceAccess", "getRestMetaData", 
									new Object[] {baseURL + "/services/rest/"
											+ masterConnection.getApplicationName() + "/" + lifeCycleObjectRow.getValueAsString("CLASSNAME")
											+ "/data/" + serverObjectRow.getValueAsString("NAME")});
						}
						else
						{
							AbstractConnection objectConnection = masterConnection.createSubConnection(lifeCycleObjectRow.getValueAsString("CLASSNAME"));
							try
							{
								visionX.setAdditionalDefaultConnectionProperties(objectConnection);
								
								objectConnection.open();
								
								metaData = (MetaData)objectConnection.call(serverObjectRow.getValueAsString("NAME"), "getMetaData");
							}
							finally
							{
								// The sub connection is closed in finally, so it does not stay
								// open when open() or getMetaData fails.
								CommonUtil.close(objectConnection);
							}
						}
						
						if (metaData != null)
						{
							String[] columnNames = metaData.getColumnNames();
							String fieldsForReport = StringUtil.concat(", ", columnNames);
							// With columns ID and NAME, FIELDS becomes "ID, NAME"; an empty column
							// list stores null.
							storageBean.put("FIELDS", columnNames.length == 0 ? null : fieldsForReport);
							String[] primaryKeyColumns = metaData.getPrimaryKeyColumnNames();
							storageBean.put("PRIMARY_KEY", primaryKeyColumns);

							if (columnNames != null)
							{
								// datatypes is parallel to columnNames: entry j holds the type
								// identifier of column j.
								int[] datatypes = new int[columnNames.length];
								ArrayUtil mandatoryFields = new ArrayUtil();
								ArrayUtil linkReferences = new ArrayUtil();
								
								for (int j = 0; j < columnNames.length; j++)
								{
									ColumnMetaData columnMetaData = metaData.getColumnMetaData(columnNames[j]);
									
									datatypes[j] = columnMetaData.getDataType().getTypeIdentifier();

									if (!columnMetaData.isNullable())
									{
										mandatoryFields.add(columnNames[j]);
									}
									
									StorageReferenceDefinition referenceDefinition = columnMetaData.getLinkReference();
									
									// Link references on binary columns are skipped. STORAGENAME
									// joins the object name and the referenced storage with no
									// separator between them.
									if (referenceDefinition != null && !(columnMetaData.getDataType() instanceof BinaryDataType))
									{
										Bean linkReferenceBean = new Bean();
										linkReferenceBean.put("COLUMNS", referenceDefinition.getColumnNames());
										linkReferenceBean.put("REFCOLUMNS", referenceDefinition.getReferencedColumnNames());
										linkReferenceBean.put("STORAGENAME", serverObjectRow.getValueAsString("NAME") + referenceDefinition.getReferencedStorage());
										linkReferences.add(linkReferenceBean);
									}
								}
								
								if (!linkReferences.isEmpty())
								{
									storageBean.put("SUBSTORAGES", linkReferences);
								}
								
								// Mandatory columns, the non-nullable ones, are stored both as an
								// array and as a comma-separated string for the report.
								storageBean.put("FIELDS_MANDATORY", mandatoryFields.toArray(new String[mandatoryFields.size()]));
								storageBean.put("FIELDS_MANDATORY_STRING", StringUtil.concat(", ", mandatoryFields));
								storageBean.put("DATATYPES", datatypes);
							}
							
							// A storage whose metadata lacks WriteBack support gets FULL_CRUD
							// false, overriding any earlier true from writebackTable.
							if (!metaData.isSupported(MetaData.Feature.WriteBack))
							{
								storageBean.put("FULL_CRUD", Boolean.FALSE);
							}
						}
					}
					catch (Throwable th)
					{
						// A failure while reading metadata is passed to error(th), and the loop
						// goes on with the next server object. The storage bean stays listed with
						// whatever had been set before the failure.
						error(th);
					}
				}
			}
		}
	
		ArrayUtil actionList = null;
		List<String> paramTypes;
		IDataPage methodPage = lifeCycleObjectActionBook.getDataPage(lifeCycleObjectRow);
		methodPage.fetchAll();
		for (int i = 0; i < methodPage.getRowCount(); i++)
		{
			IDataRow lifeCycleObjectActionRow = methodPage.getDataRow(i);

			paramTypes = null;
			String lifeCycleObjectParameter = lifeCycleObjectActionRow.getValueAsString("PARAMETERS");
			// An action whose single parameter starts with "StorageEvent " is left out. For
			// example "StorageEvent pEvent" is skipped, while "String a, int b" gives two entries
			// and is kept.
			boolean excludeIEvent = false;
			if (!StringUtil.isEmpty(lifeCycleObjectParameter))
			{
				paramTypes = StringUtil.separateList(lifeCycleObjectParameter, ",", true);
				if (paramTypes.size() == 1 && lifeCycleObjectParameter.startsWith("StorageEvent "))
				{
					excludeIEvent = true;
				}
			}
			
			if (!excludeIEvent)
			{
				IBean actionBean = new Bean();
				actionBean.put("ACTIONNAME", lifeCycleObjectActionRow.getValue("NAME"));
				actionBean.put("DESCRIPTION", lifeCycleObjectActionRow.getValue("DESCRIPTION"));
				// PARAMETER stays null for an action without parameters.
				actionBean.put("PARAMETER", paramTypes);
				actionBean.put("RESULT", lifeCycleObjectActionRow.getValue("RETURN"));
				if (actionList == null)
				{
					actionList = new ArrayUtil();
					pWorkScreenBean.put("ACTIONS", actionList);
				}
				actionList.add(actionBean);
			}
		}
	
		// Because && binds tighter than ||, the result is true when there is at least one storage
		// or at least one action.
		return storages != null && !storages.isEmpty() || actionList != null && !actionList.isEmpty();
	}

	/**
	 * Marks all entries as selected with the value 'Y'.
	 * 
	 * @throws ModelException if the model cannot be changed.
	 */
	public void doSelectAll() throws ModelException
	{
		// Values are set on the selected row, so the loop moves the selection row by row and
		// restores the original selection in finally, even if a setValue fails.
		int selectedRow = workScreenBook.getSelectedRow();

		try
		{
			int rowCount = workScreenBook.getRowCount();
			
			for (int i = 0; i < rowCount; i++)
			{
				workScreenBook.setSelectedRow(i);
				workScreenBook.setValue("SELECT", "Y");
			}
		}
		finally
		{
			workScreenBook.setSelectedRow(selectedRow);
		}
	}

	/**
	 * Marks all entries as unselected with the value 'N'.
	 * 
	 * @throws ModelException if the model cannot be changed.
	 */
	public void doSelectNone() throws ModelException
	{
		// This works like doSelectAll, with "N" written to every row.
		int selectedRow = workScreenBook.getSelectedRow();

		try
		{
			int rowCount = workScreenBook.getRowCount();
			
			for (int i = 0; i < rowCount; i++)
			{
				workScreenBook.setSelectedRow(i);
				workScreenBook.setValue("SELECT", "N");
			}
		}
		finally
		{
			workScreenBook.setSelectedRow(selectedRow);
		}
	}

}
