/*
 * Wizard page where the user ticks work screens of the current application and gets a
 * specification document built from them. The in-memory book screenBook is the shared state: the
 * constructor binds it to the table, init refills it, the All and None buttons rewrite its SELECT
 * column, and isFinishAllowed and process read it. process opens each ticked screen, captures an
 * image and collects per-data-book column metadata plus the writeback table found by
 * createTableInfo. It then sends everything to the server object "rtfReport" and saves the
 * returned file. The two template buttons call the same server object to fetch or replace the
 * template of the application row current in "applications".
 */
package com.obnodor.visionx.wizards.spec;

import com.obnodor.apps.projx.ProjX;
import com.obnodor.apps.projx.ProjXUtil;
import com.obnodor.rad.genui.celleditor.UIEnumCellEditor;
import com.obnodor.rad.model.mem.MemDataBook;
import com.obnodor.util.ArrayUtil;
import com.obnodor.util.IdentityKeyValueList;
import com.obnodor.visionx.AbstractVisionX;
import com.obnodor.visionx.EmbeddedApplication;
import com.obnodor.visionx.VisionXUtil;
import com.obnodor.visionx.designer.SimpleJavaSource;
import com.obnodor.visionx.designer.UIDesigner;
import com.obnodor.visionx.wizard.Wizard;
import com.obnodor.visionx.wizard.WizardPage;
import com.obnodor.visionx.wizards.WizardUtil;

import java.sql.Types;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jvx.rad.application.IApplication;
import jvx.rad.application.ILauncher;
import jvx.rad.application.IWorkScreen;
import jvx.rad.application.genui.RemoteWorkScreenApplication;
import jvx.rad.application.genui.UILauncher;
import jvx.rad.genui.UIComponent;
import jvx.rad.genui.UIDimension;
import jvx.rad.genui.UIImage;
import jvx.rad.genui.component.UIButton;
import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.control.UITable;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.io.IFileHandle;
import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.IDataBook;
import jvx.rad.model.IDataPage;
import jvx.rad.model.IDataRow;
import jvx.rad.model.IRowDefinition;
import jvx.rad.model.ModelException;
import jvx.rad.model.condition.Equals;
import jvx.rad.model.datatype.BigDecimalDataType;
import jvx.rad.model.datatype.IDataType;
import jvx.rad.model.datatype.StringDataType;
import jvx.rad.model.ui.ICellEditor;
import jvx.rad.model.ui.IControl;
import jvx.rad.type.bean.Bean;
import jvx.rad.type.bean.IBean;
import jvx.rad.ui.celleditor.IChoiceCellEditor;
import jvx.rad.ui.celleditor.IDateCellEditor;
import jvx.rad.ui.celleditor.IImageViewer;
import jvx.rad.ui.celleditor.ILinkedCellEditor;
import jvx.rad.ui.celleditor.INumberCellEditor;
import jvx.rad.ui.celleditor.ITextCellEditor;
import jvx.rad.ui.control.IEditor;
import jvx.rad.ui.layout.IFormLayout;

/**
 * The wizard page to select the work screens which should be incorporated in the specification.
 */
public class WorkScreenSelectionPage extends WizardPage
{

	/**
	 * Rows read here carry SELECT ("Y" or "N"), CLASSNAME, TITLE and TEXT; the content is replaced
	 * in init each time the page is shown.
	 */
	private MemDataBook				screenBook;
	
	/**
	 * Displays screenBook so the user can tick the SELECT column directly.
	 */
	private UITable					screenTable = new UITable();
	
	/** the java source to locate the constant definitions of cell editors. */
	private SimpleJavaSource		javaSource = new SimpleJavaSource();

	
	/**
	 * Creates the page for the given wizard.
	 * 
	 * @param pWizard the wizard
	 * @throws Exception if the page could not be created
	 */
	public WorkScreenSelectionPage(Wizard pWizard) throws Exception
	{
		super(pWizard);
		setName("Select Screen(s)");
		
		// creating the data book
		screenBook = WizardUtil.createSelectableWorkScreenDataBook();
		// Registers this page as a control of the book.
		screenBook.addControl(this);

		// creating UI
		UILabel 	 	lScreensLabel 		 = new UILabel("Select one or more application screens.");
		UIFormLayout 	lLayout				 = new UIFormLayout();
		UIButton 		lGetTemplateButton   = new UIButton("Get Template");
		UIButton	 	lChooseTemplateButton = new UIButton("Change Template...");
		UIButton		lSelectAllButton     = new UIButton("All");
		UIButton		lSelectNoneButton    = new UIButton("None");

		lGetTemplateButton.setBackground(null);
		lGetTemplateButton.setMargins(1, 5, 1, 12);
		lGetTemplateButton.setImage(UIImage.getImage("/com/obnodor/visionx/images/wizards/specification/template.png"));
		// Listeners are bound by method name, so renaming doGetTemplate or the other action
		// methods silently breaks the button.
		lGetTemplateButton.eventAction().addListener(this, "doGetTemplate");
		
		lChooseTemplateButton.setBackground(null);
		lChooseTemplateButton.setImageTextGap(8);
		lChooseTemplateButton.setMargins(1, 5, 1, 12);
		lChooseTemplateButton.setImage(UIImage.getImage("/com/obnodor/visionx/images/wizards/specification/modify.png"));
		lChooseTemplateButton.eventAction().addListener(this, "doChooseTemplate");
		
		lSelectAllButton.setBackground(null);
		lSelectAllButton.setMargins(3, 8, 3, 8);
		lSelectAllButton.setImage(UIImage.getImage("CHECK_YES_SMALL"));
		lSelectAllButton.eventAction().addListener(this, "doSelectAll");
		
		lSelectNoneButton.setBackground(null);
		lSelectNoneButton.setMargins(3, 8, 3, 8);
		lSelectNoneButton.setImage(UIImage.getImage("CHECK_SMALL"));
		lSelectNoneButton.eventAction().addListener(this, "doSelectNone");

		// building the panel
		setLayout(lLayout);
		
		add(lGetTemplateButton, 	 lLayout.getConstraints(0, 0));
		lLayout.setHorizontalGap(10);
		lLayout.setVerticalGap(12);
		add(lChooseTemplateButton, 	 lLayout.getConstraints(1, 0));
		// An end column of -1 spans the label to the last column, across both template buttons.
		add(lScreensLabel, 			 lLayout.getConstraints(0, 1, -1, 1));
		lLayout.setVerticalGap(8);
		// The row end of -2 stops the table one row above the last row, leaving the last row (-1)
		// for the All and None buttons.
		add(screenTable,             lLayout.getConstraints(0, 2, -1, -2));
		add(lSelectAllButton,        lLayout.getLeftAlignedConstraints(0, -1));
		
		IFormLayout.IConstraints lAllConstraints = lLayout.getConstraints(lSelectAllButton);
		// Reuses the All button's top and bottom anchors and places a new left anchor 10 pixels
		// past its right edge, so None sits beside All on the same row.
		add(lSelectNoneButton,       lLayout.getConstraints(lAllConstraints.getTopAnchor(),
														    lLayout.createAnchor(lAllConstraints.getRightAnchor(), 10),
														    lAllConstraints.getBottomAnchor(), null));
		
		// setting properties of work screens
		screenTable.setShowSelection(false);
		screenTable.setPreferredSize(200, 150);
		screenTable.setDataBook(screenBook);
		
		// Registering these classes lets findConstantDefinition in process turn a shared editor
		// instance into the name of the constant that holds it, used as a second key into the data
		// type map.
		javaSource.addClassWithConstants(ProjX.class);
		javaSource.addClassWithConstants(ProjXUtil.class);
	}	// constructor .................................................................................

	@Override
	public boolean isFinishAllowed() throws Throwable
	{
		// Returns true at the first row with SELECT "Y"; with an empty book or nothing ticked the
		// result is false, so the wizard cannot finish.
		int lCount = screenBook.getRowCount();
		for (int i = 0; i < lCount; i++)
		{
			if ("Y".equals(screenBook.getDataRow(i).getValueAsString("SELECT")))
			{
				return true;
			}
		}
		return false;
	}	// isFinishAllowed .............................................................................

	/**
	 * Creates a simple <code>TableInfo2</code>.<br>
	 * 
	 * @param classname the class name of the work screen
	 * @param datasetname the name of the DBDataSet
	 * @return the table info or <code>null</code> if no writeback table was found
	 * @throws ModelException if a model error occurs
	 */
	private TableInfo2 createTableInfo(String classname, String datasetname) throws ModelException
	{
		// The data source falls back to the security manager's source, the life-cycle object is
		// found from the screen's own data, and the writeback table is read from the properties of
		// the data set's server object.
		IDataBook lDSBook = getDataBook("dataSources");
		IDataBook lLFBook = getDataBook("lifeCycleObjects");
		IDataBook lSOPBook = getDataBook("serverObjects");
		IDataBook lSOPPropBook = getDataBook("serverObjectProperties");
		IDataBook lWSBook = getDataBook("dBWorkScreens");

		// Makes the security manager data source the current row; its NAME is the fallback taken
		// further down when the properties name no data source.
		lDSBook.setSelectedRow(lDSBook.searchNext(new Equals("SECURITYMANAGER", "Y")));
		
		// When the screen has no row here, or its LIFECYCLENAME is null, the life-cycle name is
		// derived from the class name with the work screen suffix removed.
		IDataRow lWSRow = lWSBook.getDataRow(lWSBook.searchNext(new Equals("CLASSNAME", classname)));
		String lLifeCycleName;
		if (lWSRow == null)
		{
			lLifeCycleName = null;
		}
		else
		{
			lLifeCycleName = lWSRow.getValueAsString("LIFECYCLENAME");
		}

		if (lLifeCycleName == null)
		{
			lLifeCycleName = VisionXUtil.removeWorkScreenSuffix(classname);
		}
		
		IDataRow lLFRow = lLFBook.getDataRow(lLFBook.searchNext(new Equals("CLASSNAME", lLifeCycleName)));
		
		String lWriteTable = null;
		String lDatasource = null;
		if (lLFRow != null)
		{
			// Fetches all server objects of the life-cycle object so readScreenProperties can scan
			// every row by index.
			IDataPage lLFPage = lSOPBook.getDataPage(lLFRow);
			lLFPage.fetchAll();
			
			String[] lTableAndDatasource = readScreenProperties(datasetname, lLFPage, lSOPPropBook);
			
			// Only when neither value was found is the direct SUPERCLASS tried, and only that one
			// level; a missing parent leaves the nulls from the first search.
			if (lTableAndDatasource[0] == null && 
			    lTableAndDatasource[1] == null)
			{
				// nothing found, try the parent life-cycle object
				lLFRow = lLFBook.getDataRow(lLFBook.searchNext(new Equals("CLASSNAME", lLFRow.getValueAsString("SUPERCLASS"))));
				if (lLFRow != null)
				{
					lLFPage = lSOPBook.getDataPage(lLFRow);
					lLFPage.fetchAll();
					
					lTableAndDatasource = readScreenProperties(datasetname, lLFPage, lSOPPropBook); 				
				}
			}
			
			lWriteTable = lTableAndDatasource[0];
			lDatasource = lTableAndDatasource[1];
		}
		
		if (lWriteTable != null)
		{
			TableInfo2 lReturn = new TableInfo2(this);
			
			// A null or empty data source from dBAccess is replaced by the security manager data
			// source selected above.
			if (lDatasource == null || lDatasource.length() == 0)
			{
				lReturn.dataSource = lDSBook.getValueAsString("NAME");
			}
			else
			{
				lReturn.dataSource = lDatasource;
			}
			// The name is split at the first dot: "app.customer" gives schema "app" and name
			// "customer", "a.b.c" gives schema "a" and name "b.c". A dot at index 0 or no dot
			// keeps the whole string as the name with no schema.
			int lIndex = lWriteTable.indexOf('.');
			if (lIndex > 0)
			{
				lReturn.schema = lWriteTable.substring(0, lIndex);
				lReturn.name = lWriteTable.substring(lIndex + 1);
			}
			else
			{
				lReturn.name = lWriteTable;
			}
			return lReturn;
		}
		else
		{
			return null;
		}
	} 	// createTableInfo .........................................................................

	/**
	 * Reads the writeback table and the data source of a data set from the server object properties.
	 * 
	 * @param pDataSet the name of the data set
	 * @param pLFPage the server objects of the life-cycle object
	 * @param pSOPPropBook the server object properties
	 * @return the writeback table and the data source
	 * @throws ModelException if a model error occurs
	 */
	private String[] readScreenProperties(String pDataSet, IDataPage pLFPage, IDataBook pSOPPropBook) throws ModelException
	{
		String lWriteTable = null;
		String lDataSource = null;
		
		// find the line for the data set
		for (int i = 0; i < pLFPage.getRowCount(); i++)
		{
			IDataRow lLFRow = pLFPage.getDataRow(i);
			if (pDataSet.equals(lLFRow.getValue("NAME")))
			{
				// read the properties
				IDataPage lPropPage = pSOPPropBook.getDataPage(lLFRow);
				lPropPage.fetchAll();
					
				for (int j = 0; j < lPropPage.getRowCount(); j++)
				{
					IDataRow lPropRow = lPropPage.getDataRow(j);
					Object lPropName = lPropRow.getValue("PROPERTY_NAME");
					
					if ("writebackTable".equals(lPropName))
					{
						lWriteTable = lPropRow.getValueAsString("PROPERTY_VALUE1");
						// A value stored as a quoted literal loses its surrounding double quotes,
						// so only the bare table name remains.
						if (lWriteTable.startsWith("\"") && lWriteTable.endsWith("\""))
						{
							lWriteTable = lWriteTable.substring(1, lWriteTable.length() - 1);
						}
					}
					else if ("dBAccess".equals(lPropName))
					{
						// dBAccess holds a reference that VisionXUtil.getDataSource resolves to a
						// data source name.
						lDataSource = VisionXUtil.getDataSource(getWizardManager(), lPropRow.getValueAsString("PROPERTY_VALUE1"));
					}
				}

			}
		}
		
		// Callers rely on this order: index 0 is the writeback table, index 1 the data source.
		return new String[] { lWriteTable, lDataSource };
	} 	// readScreenProperties ...................................................................

	/**
	 * @throws Exception
	 * @see com.obnodor.visionx.wizard.WizardPage#init()
	 */
	public void init() throws Exception
	{
		// reload data books to make sure their content is up to date
		getDataBook("workScreens").reload();
		// dBWorkScreens is also searched by createTableInfo during process, so this reload keeps
		// the lifecycle lookup current.
		getDataBook("dBWorkScreens").reload();
		
		// Rebuilds screenBook from the reloaded books; previous ticks are not carried over by this
		// page.
		WizardUtil.fillSelectableWorkScreenList(getWizardManager(), screenBook);
	} 	// init ....................................................................................

	/**
	 * @throws Throwable
	 * @see com.obnodor.visionx.wizard.WizardPage#process()
	 */
	public void process() throws Throwable
	{
		// Design mode is hidden while screens are opened and restored in the outer finally even if
		// collecting fails.
		AbstractVisionX lVisionX = getWizardManager().getVisionX();
		EmbeddedApplication lApplication = lVisionX.getCurrentApplication();
		UIDesigner   lDesigner   = lApplication.getDesigner();
		
		// work screens must not run in design mode
		boolean lIsDesignMode = lApplication.isDesignModeVisible();
		if (lIsDesignMode)
		{
			lApplication.setDesignModeVisible(false);
		}
		
		// this is the list that will finally hold the collected information
		List lScreens = new ArrayUtil();
		
		try
		{
			IApplication lTheApplication = lVisionX.getCurrentApplication().getApplication();
			IWorkScreen  lActivation;

			// mapping data types to user friendly names
			Map<Object, Object> lCellMap = new HashMap<Object, Object>();
			IDataBook lDTBook = getDataBook("dataTypes");
			lDTBook.fetchAll();
			
			int lDTTypeCount = lDTBook.getRowCount();
			for (int i = 0; i < lDTTypeCount; i ++)
			{
				Object[] lMapValues = lDTBook.getDataRow(i).getValues(new String[] { "CELLEDITOR", "NAME" }); 
				if (lMapValues[0] != null)
				{
					lCellMap.put(lMapValues[0], lMapValues[1]);
				}
			}
			
			IDataBook lSOBook = getDataBook("lifeCycleObjects");
			// Reloading these books lets createTableInfo see the current life-cycle and server
			// object data for every screen.
			lSOBook.reload();
			
			IDataBook lSOPBook = getDataBook("serverObjects");
			lSOPBook.reload();
			
			IDataBook lTBook = getDataBook("tables");
			lTBook.reload();
			
			// get launcher for translation
			ILauncher lLauncher = lTheApplication.getLauncher();
			
			// loop through all work screens (in databook)
			int lScreenCount = screenBook.getRowCount();
			for (int i = 0; i < lScreenCount; i++)
			{
				IDataRow lScreenRow = screenBook.getDataRow(i);
				// Only ticked rows are processed; the others are skipped entirely.
				if ("Y".equals(lScreenRow.getValueAsString("SELECT")))
				{
					lActivation = null;
					boolean lIsOpen = false;
					try
					{
						String lClassName = lScreenRow.getValueAsString("CLASSNAME");
						String lTitle = lScreenRow.getValueAsString("TITLE");
						
						// Screens are opened only for ProjX applications, and lIsOpen records
						// whether the screen was already open so the finally block closes only
						// screens opened here.
						if (lTheApplication instanceof ProjX)
						{
							// open the work screen
							lIsOpen = ((ProjX)lTheApplication).isOpen(lClassName);
							lActivation = ((RemoteWorkScreenApplication)lTheApplication).openWorkScreen(lClassName, true);
							if (!lIsOpen)
							{
								// Only newly opened screens are resized, leaving screens the user
								// already has open untouched.
								lActivation.setSize(new UIDimension(1024, 768));
							}
						}
						
						// Titles are translated through the opened screen when it is a component,
						// otherwise through the launcher, if that is a UILauncher.
						if (lActivation != null &&
							lActivation instanceof UIComponent)
						{
							lTitle = ((UIComponent)lActivation).translate(lTitle);
						}
						else if (lLauncher instanceof UILauncher)
						{
							lTitle = ((UILauncher)lLauncher).translate(lTitle);
						}
						
						VisionXUtil.ImageInfo lImgInfo = VisionXUtil.createWorkScreenImage(lTheApplication, lClassName, 1024, 768, 600, 450, true);
						
						// collect information for a screen/bean
						Bean lScreen = new Bean();
						lScreen.put("SCREENTITLE", lTitle);
						lScreen.put("SCREENIMAGE", lImgInfo.data);
						lScreen.put("SCREENTEXT",  lScreenRow.getValue("TEXT"));
						lScreen.put("SCREENCLASS", lClassName);
						
						// get the models of that work screen and collect the information
						IdentityKeyValueList lModels = VisionXUtil.getUsedDataBooks(lActivation);
						
						List lTables = new ArrayUtil();

						for (Iterator lIteratorModels = lModels.keySet().iterator(); lIteratorModels.hasNext(); )
						{
							IDataBook lBook = (IDataBook)lIteratorModels.next();
							IRowDefinition lRowDefinition = lBook.getRowDefinition();
							
							String lDataBookName;
							Bean   lTable = new Bean();
							List   lColumns = new ArrayUtil();
							for (Iterator lIteratorColumnNames = lModels.get(lBook).iterator(); lIteratorColumnNames.hasNext(); )
							{
								String lColumnName = (String)lIteratorColumnNames.next();
								
								int lColumnIndex = lRowDefinition.getColumnDefinitionIndex(lColumnName);
								// Column names not present in the row definition are skipped
								// without an entry.
								if (lColumnIndex >= 0)
								{
									ColumnDefinition lColumnDefinition = lRowDefinition.getColumnDefinition(lColumnIndex);
									
									Bean lColumn = new Bean();
									lColumn.put("NAME", lColumnName);
									
									// translate the label
									String lLabel = lRowDefinition.getColumnDefinition(lColumnName).getLabel();
									if (lActivation instanceof UIComponent)
									{
										lLabel = ((UIComponent)lActivation).translate(lLabel);
									}
									lColumn.put("LABEL", lLabel);
									
									IDataType lDataType = lColumnDefinition.getDataType();
									ICellEditor lCellEditor = lDataType.getCellEditor();
									ICellEditor lDefaultCellEditor = lDataType.getDefaultCellEditor();
									// The default editor is kept only when it differs from the
									// explicit one; it is used later solely for the LINK_*_DEFAULT
									// entries.
									if (lCellEditor == lDefaultCellEditor)
									{
										lDefaultCellEditor = null;
									}
									int lDatatypeID = lDataType.getTypeIdentifier();
									
									// if no editor is in the data type, try in the controls
									if (lCellEditor == null)
									{
										IControl[] lControls = lRowDefinition.getControls();
										for (int k = 0; k < lControls.length; k++)
										{
											if (lControls[k] instanceof IEditor)
											{
												if (lColumnName.equals(((IEditor)lControls[k]).getColumnName()))
												{
													lCellEditor = ((IEditor)lControls[k]).getCellEditor();
													if (lCellEditor != null)
													{
														break;
													}
												}
											}
										}
									}
									
									if (lCellEditor == null)
									{
										lCellEditor = lVisionX.getFactory().getDefaultCellEditor(lColumnDefinition.getDataType().getTypeClass());
									}
									
									Object lTypeName;
									if (lCellEditor != null)
									{
										// The type name is looked up first by the editor's class
										// name, then by the name of the ProjX or ProjXUtil
										// constant holding this editor instance.
										lTypeName = lCellMap.get(lCellEditor.getClass().getName());
										
										if (lTypeName == null)
										{
											lTypeName = lCellMap.get(javaSource.findConstantDefinition(lCellEditor, true));
										}
										if (lTypeName != null)
										{
											lColumn.put("TYPE", translate((String)lTypeName));
										}
									}
									else
									{
										lTypeName = null;
									}
									
									// Without a mapped name, the type is derived from the editor
									// kind; the checks run in this order, so an editor
									// implementing several interfaces gets the first match.
									if (lTypeName == null)
									{
										if (lCellEditor == null)
										{
											lColumn.put("TYPE", translate("Text"));
										}
										else if (lCellEditor instanceof ITextCellEditor)
										{
											// text field
											String lContentType = ((ITextCellEditor)lCellEditor).getContentType();
											// The content type tells multiline and wrapped text
											// apart from passwords and plain text.
											if ("text/plain;multiline".equals(lContentType) ||
												"text/plain;wrappedmultiline".equals(lContentType))
											{
												// multiline text
												lColumn.put("TYPE", translate("Text long"));
											}
											else if ("text/plain;password".equals(lContentType))
											{
												// password
												lColumn.put("TYPE", translate("Password"));
											}
											else
											{
												// default => text
												lColumn.put("TYPE", translate("Text"));
											}
										}
										else if (lCellEditor instanceof INumberCellEditor)
										{
											lColumn.put("TYPE", translate("Number"));
										}
										else if (lCellEditor instanceof IChoiceCellEditor)
										{
											// choice
											Object[] lAllowed = ((IChoiceCellEditor)lCellEditor).getAllowedValues();

											// The column counts as Yes/No when its allowed values
											// hold the same members, in any order, as either the
											// JANEIN or the YESNO editor; containsAll is checked
											// both ways to get set equality.
											if ((ArrayUtil.containsAll(ProjXUtil.JANEIN_EDITOR.getAllowedValues(), lAllowed) &&
												 ArrayUtil.containsAll(lAllowed, ProjXUtil.JANEIN_EDITOR.getAllowedValues())) ||
												(ArrayUtil.containsAll(ProjXUtil.YESNO_EDITOR.getAllowedValues(), lAllowed) &&
												 ArrayUtil.containsAll(lAllowed, ProjXUtil.YESNO_EDITOR.getAllowedValues())))
											{
												lColumn.put("TYPE", translate("Yes/No"));
											}
											else
											{
												lColumn.put("TYPE", translate("Choice"));
											}
										}
										else if (lCellEditor instanceof ILinkedCellEditor || lCellEditor instanceof UIEnumCellEditor)
										{
											// linked editor
											lColumn.put("TYPE", translate("Choice"));										
										}
										else if (lCellEditor instanceof IDateCellEditor)
										{
											// date editor
											lColumn.put("TYPE", translate("Date"));										
										}
										else if (lCellEditor instanceof IImageViewer)
										{
											// image editor
											lColumn.put("TYPE", translate("Image"));										
										}
										else if (lDatatypeID == Types.JAVA_OBJECT)
										{
											lColumn.put("TYPE", translate("Data"));										
										}
										else
										{
											lColumn.put("TYPE", translate("Undefined"));
										}
									}
									// VARCHAR columns report their size as PRECISION, DECIMAL
									// columns report precision and scale, and JAVA_OBJECT columns
									// are flagged BINARY.
									if (lDatatypeID == Types.VARCHAR)
									{
										lColumn.put("PRECISION", new Integer(((StringDataType)lDataType).getSize()));
									}
									else if (lDatatypeID == Types.DECIMAL)
									{
										lColumn.put("PRECISION", new Integer(((BigDecimalDataType)lDataType).getPrecision()));
										lColumn.put("SCALE",     new Integer(((BigDecimalDataType)lDataType).getScale()));
									}
									else if (lColumnDefinition.getDataType().getTypeIdentifier() == Types.JAVA_OBJECT)
									{
										lColumn.put("BINARY", Boolean.TRUE);
									}
									// Choice values, link target and columns, or an image flag are
									// added from whichever editor was finally chosen, independent
									// of the TYPE chosen above.
									if (lCellEditor instanceof IChoiceCellEditor)
									{
										lColumn.put("CHOICE_VALUES", ((IChoiceCellEditor)lCellEditor).getAllowedValues());
									}
									else if (lCellEditor instanceof UIEnumCellEditor)
									{
										lColumn.put("CHOICE_VALUES", ((UIEnumCellEditor)lCellEditor).getAllowedValues());
									}
									else if (lCellEditor instanceof ILinkedCellEditor)
									{
										lColumn.put("LINK_TABLE", ((ILinkedCellEditor)lCellEditor).getLinkReference().getReferencedDataBook().getName());
										lColumn.put("LINK_COLUMNS", ((ILinkedCellEditor)lCellEditor).getLinkReference().getColumnNames());
									}
									else if (lCellEditor instanceof IImageViewer)
									{
										lColumn.put("IMAGE", Boolean.TRUE);
									}
									if (lDefaultCellEditor instanceof ILinkedCellEditor)
									{
										lColumn.put("LINK_TABLE_DEFAULT", ((ILinkedCellEditor)lDefaultCellEditor).getLinkReference().getReferencedDataBook().getName());
										lColumn.put("LINK_COLUMNS_DEFAULT", ((ILinkedCellEditor)lDefaultCellEditor).getLinkReference().getColumnNames());
									}
									
									lColumns.add(lColumn);
								}
							}
							
							// A book is added to the screen only when a writeback table is found;
							// books without one and their collected columns are left out.
							TableInfo2 lTableInfo = createTableInfo(lClassName, lBook.getName());
							if (lTableInfo != null)
							{
								lTable.put("DATASOURCE", lTableInfo.dataSource);
								lTable.put("SCHEMA",     lTableInfo.schema);
								lTable.put("NAME",       lTableInfo.name);
								
								// The label shown in the designer for the book, translated through
								// the screen when possible.
								lDataBookName = lDesigner.getDisplayLabelForObject(lBook);
								
								if (lActivation instanceof UIComponent)
								{
									lDataBookName = ((UIComponent)lActivation).translate(lDataBookName);
								}
								
								lTable.put("LABEL",   lDataBookName);
								lTable.put("COLUMNS", lColumns);
								lTables.add(lTable);
							}
						}

						lScreen.put("TABLES", lTables);
						lScreens.add(lScreen);
					}
					catch (Throwable th)
					{
						// A failure is reported and the loop goes on with the next screen; the
						// failed screen is not added to lScreens.
						error(new Object[] {th});					
					}
					finally
					{
						// lActivation is only set in the ProjX branch, so the cast holds; screens
						// the user had open before stay open.
						if (lActivation != null && !lIsOpen)
						{
							((ProjX)lTheApplication).close(lActivation);
						}
					}
				}
			}
		}
		finally
		{
			// restore the design mode
			if (lIsDesignMode)
			{
				// Restores the design mode hidden at the start and brings the designer back to the
				// front.
				lApplication.setDesignModeVisible(true);
				lDesigner.checkToFront();
			}
		}
		
		// Nothing is sent when no screen was collected, e.g. when every selected screen failed.
		if (lScreens.size() > 0)
		{
			IDataBook   lAppBook   = getDataBook("applications");
			IBean 		lApp 	   = new Bean();
			
			// Application data comes from the current row of the "applications" book.
			lApp.put("NAME", lAppBook.getValue("NAME"));
			lApp.put("TITLE", lAppBook.getValue("TITLE"));
			lApp.put("DESCRIPTION", lAppBook.getValue("DESCRIPTION"));
			
			// The server builds the document from the application bean and the screen list and
			// returns it as a file handle, which the launcher then saves.
			IFileHandle lFH = (IFileHandle)lVisionX.getConnection().call("rtfReport", "createSpecification", new Object[] { lApp, lScreens });
					
			lVisionX.getLauncher().saveFileHandle(lFH);
		}
	}	// process .................................................................................

	/**
	 * Gets the specification template from the server and saves it.
	 *
	 * @throws Throwable if a server error occurs
	 */
	public void doGetTemplate() throws Throwable
	{
		AbstractVisionX lVisionX = getWizardManager().getVisionX();
		
		// The template is requested for the application that is the current row of "applications".
		IFileHandle lFH = (IFileHandle)lVisionX.getConnection().call("rtfReport", "getSpecificationTemplate", new Object[] { (String)getDataBook("applications").getValue("NAME") });
		
		lVisionX.getLauncher().saveFileHandle(lFH);
	}	// doGetTemplate .................................................................................

	/**
	 * Lets the user choose a new specification template.
	 * 
	 * @throws Throwable if the file could not be chosen
	 */
	public void doChooseTemplate() throws Throwable
	{
		// Opens a file chooser and calls doSetTemplate by name with the chosen file.
		getWizardManager().getVisionX().getLauncher().getFileHandle(this, "doSetTemplate");
	}	// 	doChooseTemplate ....................................................................................

	/**
	 * Sets the template for specification.
	 * 
	 * @param pFH the file handle which will hold the template
	 * @throws Throwable if an server error occurs
	 */
	public void doSetTemplate(IFileHandle pFH) throws Throwable
	{
		AbstractVisionX lVisionX = getWizardManager().getVisionX();
		// Uploads the chosen file as the template of the current application, then confirms to the
		// user.
		lVisionX.getConnection().call("rtfReport", "setSpecificationTemplate", new Object[] { (String)getDataBook("applications").getValue("NAME"), pFH });
		lVisionX.showInformation(getWizardFrame(), "Template changed succesfully!");
	}	// 	doSetTemplate .......................................................................................

	/**
	 * Selects all work screens.
	 * 
	 * @throws ModelException if model error occurs
	 */
	public void doSelectAll() throws ModelException
	{
		// setValue writes to the selected row, so each row is selected before writing "Y"; the
		// original selection is restored in finally, even if a write fails.
		int lCurrentRow = screenBook.getSelectedRow();
		
		try
		{
			int lCount = screenBook.getRowCount();
			for (int i = 0; i < lCount; i++)
			{
				screenBook.setSelectedRow(i);
				screenBook.setValue("SELECT", "Y");
			}
		}
		finally
		{
			screenBook.setSelectedRow(lCurrentRow);
		}
	}	// doSelectAll .................................................................................

	/**
	 * Deselects all work screens.
	 * 
	 * @throws ModelException if model error occurs
	 */
	public void doSelectNone() throws ModelException
	{
		// Same pattern as doSelectAll, writing "N" to every row and restoring the selection
		// afterwards.
		int lCurrentRow = screenBook.getSelectedRow();
		
		try
		{
			int lCount = screenBook.getRowCount();
			for (int i = 0; i < lCount; i++)
			{
				screenBook.setSelectedRow(i);
				screenBook.setValue("SELECT", "N");
			}
		}
		finally
		{
			screenBook.setSelectedRow(lCurrentRow);
		}
	}	// doSelectNone ................................................................................


	
}	// WorkScreenSelectionPage
