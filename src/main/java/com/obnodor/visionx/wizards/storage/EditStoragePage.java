package com.obnodor.visionx.wizards.storage;

import java.awt.Font;

import com.obnodor.apps.components.NavigationTable;
import com.obnodor.apps.projx.ProjXUtil;
import com.obnodor.rad.application.Dialog;
import com.obnodor.rad.application.Dialog.ButtonMode;
import com.obnodor.rad.model.mem.MemDataBook;
import com.obnodor.util.type.CommonUtil;
import com.obnodor.util.type.StringUtil;
import com.obnodor.visionx.ProductFeature;
import com.obnodor.visionx.VisionX;
import com.obnodor.visionx.beans.LicenseInfo;
import com.obnodor.visionx.components.SimpleGroupPanel;
import com.obnodor.visionx.designer.SimpleJavaSource;
import com.obnodor.visionx.eplug.EPlugConnector;
import com.obnodor.visionx.wizard.Wizard;
import com.obnodor.visionx.wizard.WizardPage;

import java.util.ArrayList;

import javax.swing.JSplitPane;

import jvx.rad.genui.UIColor;
import jvx.rad.genui.UIFont;
import jvx.rad.genui.UIImage;
import jvx.rad.genui.UIInsets;
import jvx.rad.genui.celleditor.UIChoiceCellEditor;
import jvx.rad.genui.celleditor.UILinkedCellEditor;
import jvx.rad.genui.component.UIButton;
import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.component.UITextArea;
import jvx.rad.genui.container.UIGroupPanel;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.container.UISplitPanel;
import jvx.rad.genui.control.UICellFormat;
import jvx.rad.genui.control.UIEditor;
import jvx.rad.genui.layout.UIBorderLayout;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.ColumnView;
import jvx.rad.model.IChangeableDataRow;
import jvx.rad.model.IDataBook;
import jvx.rad.model.IDataBook.WriteBackIsolationLevel;
import jvx.rad.model.IDataPage;
import jvx.rad.model.IDataRow;
import jvx.rad.model.ModelException;
import jvx.rad.model.RowDefinition;
import jvx.rad.model.TreePathFinder;
import jvx.rad.model.condition.Equals;
import jvx.rad.model.event.DataBookEvent;
import jvx.rad.model.event.DataBookEvent.ChangedType;
import jvx.rad.model.event.DataRowEvent;
import jvx.rad.model.reference.ReferenceDefinition;
import jvx.rad.model.ui.ITableControl;
import jvx.rad.persist.MetaData;
import jvx.rad.remote.AbstractConnection;
import jvx.rad.ui.IFont;
import jvx.rad.ui.IInsets;
import jvx.rad.ui.container.IPanel;
import jvx.rad.ui.control.ICellFormat;
import jvx.rad.ui.event.UIActionEvent;

/**
 * This page provides a user interface that allows the user to edit storages of the
 * data source of the server object. DBAccess and datasource name can be changed too.
 * Also the different elements of the query can be defined and the resulting query
 * can be observed in a text area.
 */
public class EditStoragePage extends WizardPage
{
	/** A cell format which grays the text color. */
	private static final UICellFormat grayTextFormat = new UICellFormat(null, UIColor.gray);

	/** A cell format which grays the text color & sets a light yellow background. */
	private static final UICellFormat readOnlyFormat = new UICellFormat(new UIColor(0xf5f6ce), UIColor.gray);

	/** A cell format which changes background color to white. */
	private static final UICellFormat whiteFormat = new UICellFormat(UIColor.white);

	/** A cell format which changes background color to light yellow. */
	private static final UICellFormat lightFormat = new UICellFormat(new UIColor(0xf5f6ce));

	/** A cell format which changes background color to light blue. */
	private static final UICellFormat insertingFormat = new UICellFormat(new UIColor(0xb7e7ff));

	/** A cell format which changes background color to light red. */
	private static final UICellFormat deletingFormat = new UICellFormat(new UIColor(0xf5a9a9));

	/** The font used for the label of an editor. */
	private static final IFont boldFont = UIFont.getDefaultFont().deriveFont(Font.BOLD);

	/**
	 * Shows a cell editor depending on the type of the storage.
	 */
	private static final UIChoiceCellEditor iconCellEditor = new UIChoiceCellEditor(
			new Object[] {"VIEW", "TABLE", "GLOBALVIEW", "GLOBALTABLE"},
			new String[] {
				        "/com/obnodor/visionx/images/wizards/workscreen/storage.png",
				        "/com/obnodor/visionx/images/wizards/workscreen/storage.png",
				        "/com/obnodor/visionx/images/wizards/workscreen/storage.png",
				        "/com/obnodor/visionx/images/wizards/workscreen/storage.png"},
			"/com/obnodor/visionx/images/wizards/workscreen/storage.png"
		);
	
	/** The data book with all edited storages. */
	IDataBook storagesBook;

	/** The data books with the DBAccess values, work screens, life cycle objects, server objects, their properties, data sources and tables. */
	private IDataBook
    	dbAccessBook,
    	workScreensBook, lifeCycleObjectsBook, 
    	serverObjectsBook, serverObjectPropertiesBook,
    	dataSourcesBook, tablesBook;

	/** Connection to the server instance where the objects reside. */
	private AbstractConnection connection;

	/** Evaluates expressions and converts values to java source code. */
	private SimpleJavaSource javaSource;

	/** This finds the tree path for a certain storage in a non-global instance. */
	private TreePathFinder treePathFinder;

	/** This finds the tree path for a certain storage in a global instance. */
	private TreePathFinder globalTreePathFinder;

	/** The layout of the page. */
	private UIBorderLayout borderLayout = new UIBorderLayout();

	/** This table manages all storages. */
	private NavigationTable storagesTable = new NavigationTable();

	/** A split panel which has the table on the left side and the storage details on the right side. */
	private UISplitPanel splitPanel = new UISplitPanel();

	/** Defines the name of the storage. */
	private UIEditor storageNameEditor = new UIEditor();

	/** Specifies whether this storage is global or not. */
	private UIEditor globalEditor = new UIEditor();

	/** Defines the DBAccess of the storage or global storage. */
	private UIEditor dbAccessEditor = new UIEditor();

	/** Defines the query columns before all the other query columns. */
	private UIEditor beforeQueryEditor = new UIEditor();

	/** Defines the columns for the select statement. */
	UIEditor queryColumnsEditor = new UIEditor();

	/** Defines additional query columns. */
	private UIEditor additionalQueryEditor = new UIEditor();

	/** The from clause of the query. */
	UIEditor fromClauseEditor = new UIEditor();

	/** The where clause of the query. */
	private UIEditor whereClauseEditor = new UIEditor();

	/** Used for specifying a group by or order by clause. */
	private UIEditor afterWhereEditor = new UIEditor();

	/** The order by clause of the query. */
	private UIEditor orderByEditor = new UIEditor();

	/** This editor specifies the table in which the data is actually saved. */
	private UIEditor writebackTableEditor = new UIEditor();

	/** Shows the complete query in a dialog. */
	private UIButton showQueryButton = new UIButton();

	/** Shows the source code of a certain storage in the Eclipse IDE. */
	private UIButton showSourceButton = new UIButton();

	/**
	 * <code>true</code> if data changed events should be ignored.
	 */
	boolean suppressChecks = false;	
	
	/**
	 * Creates a new instance of <code>EditStoragePage</code>.
	 * 
	 * @param pManager the wizard manager.
	 * @throws Exception in case of an exception.
	 */
	public EditStoragePage(Wizard pManager) throws Exception
	{
		super(pManager);
		
		initializeModel();
		
		setName("Data/Informations");

		// Set up the list of storages.
		storagesTable.setDataBook(storagesBook);
		storagesTable.setCellFormatter(this, "doFormatCellForTable");

		// Set up the editors.
		storageNameEditor.setMinimumSize(150, 0);
		storageNameEditor.setDataRow(storagesBook);
		storageNameEditor.setColumnName("STORAGENAME");
		storageNameEditor.setCellFormatter(this, "doFormatCellForTable");

		beforeQueryEditor.setDataRow(storagesBook);
		beforeQueryEditor.setColumnName("BEFOREQUERYCOLUMNS");
		beforeQueryEditor.setCellFormatter(this, "doFormatCellForTable");
		beforeQueryEditor.setSavingImmediate(true);
		beforeQueryEditor.setPlaceholder("<before query columns>");
		
		queryColumnsEditor.setMinimumSize(450, 100);
		queryColumnsEditor.setDataRow(storagesBook);
		queryColumnsEditor.setColumnName("QUERYCOLUMNS");
		queryColumnsEditor.setCellFormatter(this, "doFormatCellForTable");
		queryColumnsEditor.setSavingImmediate(true);
		queryColumnsEditor.setPlaceholder("<query columns>");

		additionalQueryEditor.setDataRow(storagesBook);
		additionalQueryEditor.setColumnName("ADDITIONALQUERYCOLUMNS");
		additionalQueryEditor.setCellFormatter(this, "doFormatCellForTable");
		additionalQueryEditor.setSavingImmediate(true);
		additionalQueryEditor.setPlaceholder("<additional query columns>");

		fromClauseEditor.setDataRow(storagesBook);
		fromClauseEditor.setColumnName("FROMCLAUSE");
		fromClauseEditor.setCellFormatter(this, "doFormatCellForTable");
		fromClauseEditor.setSavingImmediate(true);
		fromClauseEditor.setPlaceholder("<from clause>");

		whereClauseEditor.setDataRow(storagesBook);
		whereClauseEditor.setColumnName("WHERECLAUSE");
		whereClauseEditor.setCellFormatter(this, "doFormatCellForTable");
		whereClauseEditor.setSavingImmediate(true);
		whereClauseEditor.setPlaceholder("<where clause>");

		afterWhereEditor.setDataRow(storagesBook);
		afterWhereEditor.setColumnName("AFTERWHERECLAUSE");
		afterWhereEditor.setCellFormatter(this, "doFormatCellForTable");
		afterWhereEditor.setSavingImmediate(true);
		afterWhereEditor.setPlaceholder("<after where clause (" + translate("eg:") + " group by column)>");
		
		orderByEditor.setDataRow(storagesBook);
		orderByEditor.setColumnName("ORDERBYCLAUSE");
		orderByEditor.setCellFormatter(this, "doFormatCellForTable");
		orderByEditor.setSavingImmediate(true);
		orderByEditor.setPlaceholder("<order by clause>");

		writebackTableEditor.setDataRow(storagesBook);
		writebackTableEditor.setColumnName("WRITEBACKTABLE");
		writebackTableEditor.setCellFormatter(this, "doFormatCellForTable");

		dbAccessEditor.setMinimumSize(150, 0);
		dbAccessEditor.setDataRow(storagesBook);
		dbAccessEditor.setColumnName("DBACCESS");
		dbAccessEditor.setCellFormatter(this, "doFormatCellForTable");

		globalEditor.setDataRow(storagesBook);
		globalEditor.setColumnName("GLOBAL");
		globalEditor.setCellFormatter(this, "doFormatCellForTable");
		
		showQueryButton.setText("Show SQL Query");
		showQueryButton.setImageTextGap(10);
		showQueryButton.setImage(UIImage.getImage("/com/obnodor/visionx/images/wizards/workscreen/userview.png"));
		showQueryButton.setBackground(null);
		showQueryButton.eventAction().addListener(this, "doShowCompleteQuery");

		showSourceButton.setText("Show source code");
		showSourceButton.setImageTextGap(10);
		showSourceButton.setImage(UIImage.getImage("/com/obnodor/visionx/designer/images/eclipse.png"));
		showSourceButton.setBackground(null);
		showSourceButton.eventAction().addListener(this, "doShowStorageInEclipse");

		UIFormLayout formLayout = new UIFormLayout();
		
		formLayout.setMargins(0, 0, 5, 0);
		formLayout.setVerticalGap(3);
		
		final SimpleGroupPanel queryDetailsPanel = new SimpleGroupPanel();
		queryDetailsPanel.setLayout(formLayout);
		queryDetailsPanel.setText("Query Details");
		
		queryDetailsPanel.add(createLabel("select"), formLayout.getConstraints(0, 0));
		queryDetailsPanel.add(beforeQueryEditor, formLayout.getConstraints(1, 0, -1, 0));
		queryDetailsPanel.add(queryColumnsEditor, formLayout.getConstraints(1, 1, -1, 1));
		queryDetailsPanel.add(additionalQueryEditor, formLayout.getConstraints(1, 2, -1, 2));
		queryDetailsPanel.add(createLabel("from"), formLayout.getConstraints(0, 3));
		queryDetailsPanel.add(fromClauseEditor, formLayout.getConstraints(1, 3, -1, 3));
		queryDetailsPanel.add(createLabel("where"), formLayout.getConstraints(0, 4));
		queryDetailsPanel.add(whereClauseEditor, formLayout.getConstraints(1, 4, -1, 4));
		queryDetailsPanel.add(afterWhereEditor, formLayout.getConstraints(1, 5, -1, 5));
		queryDetailsPanel.add(createLabel("order by"), formLayout.getConstraints(0, 6));
		queryDetailsPanel.add(orderByEditor, formLayout.getConstraints(1, 6, -1, 6));
		IInsets insets = queryDetailsPanel.getMargins();
		queryDetailsPanel.setMargins(new UIInsets(insets.getTop(), 0, insets.getBottom(), 0));

		formLayout = new UIFormLayout();

		// Group panel is used for the details.
		formLayout.setMargins(12, 10, 5, 10);
		formLayout.setAnchorConfiguration("t3=10");

		UIGroupPanel detailsPanel = new UIGroupPanel();
		detailsPanel.setLayout(formLayout);
		detailsPanel.setText("Storage Details");
		
        detailsPanel.add(new UILabel("Storagename"), formLayout.getConstraints(0, 0));
        detailsPanel.add(storageNameEditor, formLayout.getConstraints(1, 0));
        detailsPanel.add(new UILabel("DBAccess"), formLayout.getConstraints(0, 1));
        detailsPanel.add(dbAccessEditor, formLayout.getConstraints(1, 1));
        detailsPanel.add(new UILabel("Writeback Table"), formLayout.getConstraints(0, 2));
        detailsPanel.add(writebackTableEditor, formLayout.getConstraints(1, 2));
        detailsPanel.add(globalEditor, formLayout.getConstraints(-1, 0));
        detailsPanel.add(queryDetailsPanel, formLayout.getConstraints(0, 3, -1, 3));
        
		UIBorderLayout tableLayout = new UIBorderLayout();

		tableLayout.setMargins(7, 5, 5, 5);

		UIPanel tablePanel = new UIPanel();
		tablePanel.setLayout(tableLayout);

		tablePanel.add(storagesTable, "Center");

		UIBorderLayout detailsLayout = new UIBorderLayout();
		detailsLayout.setMargins(5, 5, 5, 5);

		UIPanel detPanel = new UIPanel();
		detPanel.setLayout(detailsLayout);
		detPanel.add(detailsPanel, "Center");

		// The split panel.
		splitPanel.add(tablePanel, "FIRST_COMPONENT");
		splitPanel.add(detPanel, "SECOND_COMPONENT");
		splitPanel.setBackground(null);

		if (splitPanel.getResource() instanceof JSplitPane)
		{
			((JSplitPane)splitPanel.getResource()).setBorder(null);
		}

		borderLayout.setMargins(5, 0, 5, 0);

		setLayout(borderLayout);
		add(splitPanel, "Center");
	}
	
	/**
	 * Loads the necessary data books.
	 * 
	 * @throws ModelException if the loading data books failed.
	 */
	protected void initializeModel() throws ModelException
	{
        workScreensBook = getDataBook("workScreens");
        lifeCycleObjectsBook = getDataBook("lifeCycleObjects");
        serverObjectsBook = getDataBook("serverObjects");
        serverObjectPropertiesBook = getDataBook("serverObjectProperties");
        dataSourcesBook = getDataBook("dataSources");
        tablesBook = getDataBook("tables");

        // Create the data source data book.
        RowDefinition dataSourceDefinition =new RowDefinition();
        dataSourceDefinition.addColumnDefinition(new ColumnDefinition("DBACCESS"));
        dataSourceDefinition.addColumnDefinition(new ColumnDefinition("DATASOURCENAME"));

        dbAccessBook = new MemDataBook();
        dbAccessBook.setName("dataSources");
        dbAccessBook.setRowDefinition(dataSourceDefinition);
        dbAccessBook.open();

        // Create the storages data book.
        RowDefinition storageDefinition = new RowDefinition();

        storageDefinition.addColumnDefinition(new ColumnDefinition("ICON"));
        storageDefinition.addColumnDefinition(new ColumnDefinition("DBACCESS"));
        storageDefinition.addColumnDefinition(new ColumnDefinition("DATASOURCENAME"));
        storageDefinition.addColumnDefinition(new ColumnDefinition("STORAGENAME"));
        storageDefinition.addColumnDefinition(new ColumnDefinition("GLOBAL"));
        storageDefinition.addColumnDefinition(new ColumnDefinition("BEFOREQUERYCOLUMNS"));
        storageDefinition.addColumnDefinition(new ColumnDefinition("QUERYCOLUMNS"));
        storageDefinition.addColumnDefinition(new ColumnDefinition("ADDITIONALQUERYCOLUMNS"));
        storageDefinition.addColumnDefinition(new ColumnDefinition("FROMCLAUSE"));
        storageDefinition.addColumnDefinition(new ColumnDefinition("WHERECLAUSE"));
        storageDefinition.addColumnDefinition(new ColumnDefinition("AFTERWHERECLAUSE"));
        storageDefinition.addColumnDefinition(new ColumnDefinition("ORDERBYCLAUSE"));
        storageDefinition.addColumnDefinition(new ColumnDefinition("WRITEBACKTABLE"));
        storageDefinition.addColumnDefinition(new ColumnDefinition("DEFAULTQUERYCOLUMNS"));
        storageDefinition.addColumnDefinition(new ColumnDefinition("DEFAULTFROMCLAUSE"));
        storageDefinition.addColumnDefinition(new ColumnDefinition("ERRORMESSAGE"));

        storageDefinition.getColumnDefinition("ICON").setLabel("");
        storageDefinition.getColumnDefinition("ICON").setReadOnly(true);
        storageDefinition.getColumnDefinition("ICON").getDataType().setCellEditor(iconCellEditor);
        storageDefinition.getColumnDefinition("GLOBAL").getDataType().setCellEditor(ProjXUtil.YESNO_CHECKBOX);
        storageDefinition.getColumnDefinition("QUERYCOLUMNS").getDataType().setCellEditor(ProjXUtil.MULTILINE_EDITOR);
        storageDefinition.getColumnDefinition("ADDITIONALQUERYCOLUMNS").getDataType().setCellEditor(ProjXUtil.MULTILINE_EDITOR);
        storageDefinition.getColumnDefinition("FROMCLAUSE").getDataType().setCellEditor(ProjXUtil.MULTILINE_EDITOR);
        
        storageDefinition.setColumnView(ITableControl.class, new ColumnView(new String[]{"ICON", "STORAGENAME", "GLOBAL"}));

        UILinkedCellEditor dbAccessLinkEditor = new UILinkedCellEditor();
        dbAccessLinkEditor.setLinkReference(new ReferenceDefinition(
                new String[] {"DBACCESS", "DATASOURCENAME"},
                dbAccessBook,
                new String[] {"DBACCESS", "DATASOURCENAME"}));
        dbAccessLinkEditor.setColumnView(new ColumnView(new String[] {"DBACCESS"}));

        storageDefinition.getColumnDefinition("DBACCESS").getDataType().setCellEditor(dbAccessLinkEditor);
        
        UILinkedCellEditor writebackTableLinkEditor = new UILinkedCellEditor();
        writebackTableLinkEditor.setLinkReference(new ReferenceDefinition(
                new String[] {"DATASOURCENAME", "WRITEBACKTABLE"},
                tablesBook,
                new String[] {"CONN_ID", "NAME"}));
        writebackTableLinkEditor.setValidationEnabled(false);
        writebackTableLinkEditor.setColumnView(new ColumnView(new String[] {"NAME"}));
        
        storageDefinition.getColumnDefinition("WRITEBACKTABLE").getDataType().setCellEditor(writebackTableLinkEditor);

        storagesBook = new MemDataBook();
        storagesBook.setName("storages");
        storagesBook.setRowDefinition(storageDefinition);
        storagesBook.setWritebackIsolationLevel(WriteBackIsolationLevel.DATASOURCE);
        storagesBook.open();
    }	
	
	@Override
	public void activatePage() throws Throwable 
	{
		super.activatePage();
		
		splitPanel.setDividerPosition(-1);

		getWizardFrame().setLegendVisible(false);
		setOptionPanelVisible(true);

		IPanel oPanel = getOptionPanel();
		UIFormLayout formLayout = (UIFormLayout)oPanel.getLayout();

		oPanel.add(showQueryButton, formLayout.getConstraints(0, 0));

		LicenseInfo licenseInfo = getWizardManager().getVisionX().getLicenseInformation();
		if (licenseInfo.hasFeature(ProductFeature.Development) && licenseInfo.hasFeature(ProductFeature.EPlug))
		{
			oPanel.add(showSourceButton, formLayout.getConstraints(1, 0));
		}
	}
	
	@Override
	public boolean isForwardAllowed() throws Throwable
	{
		return true;
	}

	@Override
	public boolean isFinishAllowed() throws Throwable 
	{
		return isForwardAllowed();
	}	

	@Override
	public void finishPage() throws Throwable 
	{
		tablesBook.setReadOnly(false);
		tablesBook.setFilter(null);
		super.finishPage();

		getWizardFrame().setLegendVisible(true);
		setOptionPanelVisible(false);
		IPanel oPanel = getOptionPanel();

		oPanel.remove(showQueryButton);
	}
	
	@Override
	public void cancelPage() throws Throwable
	{
		tablesBook.setReadOnly(false);
		tablesBook.setFilter(null);
		super.cancelPage();

		getWizardFrame().setLegendVisible(true);
		
		IPanel oPanel = getOptionPanel();
		oPanel.remove(showQueryButton);
	}

	/**
	 * Creates a label with a bold font. In addition the alignment of the label is defined. 
	 * 
	 * @param pText the text of the label.
	 * @return the label.
	 */
	private UILabel createLabel(String pText)
	{
		UILabel label = new UILabel();
		label.setText(pText);
		label.setFont(EditStoragePage.boldFont);
		label.setHorizontalAlignment(UILabel.ALIGN_RIGHT);
		label.setVerticalAlignment(UILabel.ALIGN_TOP);

		return label;
	}

	/**
	 * Reads the given server object property and evaluates its value.
	 * 
	 * @param pName the property name.
	 * @return the evaluated value, the source wrapped in brackets if it can't be evaluated, or <code>null</code> if the property doesn't exist.
	 * @throws ModelException if reading the property failed.
	 */
	private Object readPropertyValue(String pName) throws ModelException
	{
		IDataRow currentRow;
		
		currentRow = serverObjectPropertiesBook.getDataRow(serverObjectPropertiesBook.searchNext(new Equals("PROPERTY_NAME", pName)));
		
		if (currentRow == null)
		{
			return null;
		}
		else
		{
			String tValue = (String)currentRow.getValue("PROPERTY_VALUE1");
			try
			{
				return javaSource.execute(tValue);
			}
			catch (Throwable e)
			{
				return "[" + tValue + "]";
			}
		}
	}

	/**
	 * Reads the source text of the given server object property.
	 * 
	 * @param pName the property name.
	 * @return the source text or <code>null</code> if the property doesn't exist.
	 * @throws ModelException if reading the property failed.
	 */
	private String readPropertyText(String pName) throws ModelException
	{
		IDataRow currentRow;
		
		currentRow = serverObjectPropertiesBook.getDataRow(serverObjectPropertiesBook.searchNext(new Equals("PROPERTY_NAME", pName)));
		
		if (currentRow == null)
		{
			return null;
		}
		else
		{
			return (String)currentRow.getValue("PROPERTY_VALUE1");
		}
	}

	/**
	 * Adds the currently selected server object to the storages data book, if it is a DBStorage.
	 * 
	 * @throws Throwable if reading the server object failed.
	 */
	private void importServerObject() throws Throwable
	{
		if (getWizardManager().getDesigner().isDBStorage(serverObjectsBook.getValueAsString("TYPE")))
		{
			String storage = (String)serverObjectsBook.getValue("NAME");
			// Storages under a life cycle object of type W are local. Everything else counts as
			// global.
			String global = "W".equals(lifeCycleObjectsBook.getValue("TYPE")) ? "N" : "Y";
			String dbAccess = readPropertyText("dBAccess");
			// Selects the matching DBAccess row so that its data source name can be read. If
			// nothing matches, the selection is -1 and the data source name can be null.
			dbAccessBook.setSelectedRow(dbAccessBook.searchNext(new Equals("DBACCESS", dbAccess)));
			String dataSource = (String)dbAccessBook.getValue("DATASOURCENAME");
			String writebackTable = (String)readPropertyValue("writebackTable");
			String storageQuery = (String)readPropertyValue("fromClause");
			String queryColumns;
			String beforeQueryColumns;
			String whereClause;
			String afterWhereClause;
			String additionalQueryColumns;
			String defaultQueryColumns = null;
			String defaultFromClause = null;
			String orderByClause;
			String icon;
			
			// Remember the current values of the storage properties and reset them.
			try
			{
				String[] methodArray = new String[] {"close", "getWritebackTable", "getBeforeQueryColumns", "getQueryColumns", "getAdditionalQueryColumns", "getFromClause", "getWhereClause", "getAfterWhereClause",
						                             "setBeforeQueryColumns", "setQueryColumns", "setAdditionalQueryColumns", "setFromClause", "setWhereClause", "setAfterWhereClause"};
				String[] storageArray = new String[] {storage, storage, storage, storage, storage, storage, storage, storage, storage, storage, storage, storage, storage, storage};
				// There is one parameter array per method. The setters for the column arrays get
				// null as their whole argument array, while the other setters get an array that
				// holds a single null.
				Object[][] values = new Object[][] {null, null, null, null, null, null, null, null, new Object[] {null}, null, null, new Object[] {null}, new Object[] {null}, new Object[] {null}};
				// Reads the eight current server-side values and resets the query parts, so the
				// storage can be probed with nothing but the writeback table. The results are
				// indexed by method: index 1 is the writeback table, 2 the before query columns, 3
				// and 4 the column arrays, and 5 to 7 the from, where and after-where clauses.
				Object[] oldValues = connection.call(storageArray, methodArray, values);
				
				try
				{
					storageArray = new String[] {storage, storage, storage};
					methodArray = new String[] {"setWritebackTable", "open", "getFromClause"};
					values = new Object[][] {new Object[] {writebackTable}, null, null};
					// The probe with only the writeback table set shows which from clause the
					// server derives by default. Index 2 of the result is the getFromClause
					// answer.
					Object[] currentValues = connection.call(storageArray, methodArray, values);
					
					defaultFromClause = (String)currentValues[2];
					if (defaultFromClause == null)
					{
						// When the server reports no from clause, the writeback table name itself
						// counts as the default.
						defaultFromClause = writebackTable;
					}
					// These replacements reformat the derived clause one join per line, so it
					// matches how the editor shows a from clause. For example, "a LEFT JOIN b"
					// becomes "a\nLEFT JOIN b". Only the upper, lower and capitalized spellings
					// are handled.
					defaultFromClause = defaultFromClause.replace("\n       ", "\n");
					defaultFromClause = defaultFromClause.replace(" LEFT ", "\nLEFT ").replace(" left ", "\nleft ").replace(" Left ", "\nLeft ");
					defaultFromClause = defaultFromClause.replace(" RIGHT ", "\nRIGHT ").replace(" right ", "\nright ").replace(" Right ", "\nRight ");
					defaultFromClause = defaultFromClause.replace(" INNER ", "\nINNER ").replace(" inner ", "\ninner ").replace(" Inner ", "\nInner ");
					if (defaultFromClause.endsWith("\n"))
					{
						defaultFromClause = defaultFromClause.substring(0, defaultFromClause.length() - 1);
					}
				}
				catch (Throwable r)
				{
					// A failed default probe only leaves the default from clause null, and the
					// import carries on.
					debug(r);
				}
				
				try
				{
					// Get the columns of the currently defined from clause.
					storageArray = new String[] {storage, storage, storage, storage, storage};
					methodArray = new String[] {"close", "setFromClause", "open", "getQueryColumns", "getMetaData"};
					values = new Object[][] {null, new Object[] {storageQuery}, null, null, null};
					// Sets the stored from clause and opens the storage to learn which columns it
					// yields. Explicit query columns (index 3) win over the meta data column names
					// (index 4).
					Object[] currentValues = connection.call(storageArray, methodArray, values);

					defaultQueryColumns = StringUtil.concat(",\n", CommonUtil.nvl((String[])currentValues[3], ((MetaData)currentValues[4]).getColumnNames()));
				}
				catch (Throwable r)
				{
					error(r);
				}

				try
				{
					storageArray = new String[] {storage, storage, storage, storage, storage, storage, storage, storage, storage};
					methodArray = new String[] {"close", "setWritebackTable", "setBeforeQueryColumns", "setQueryColumns", "setAdditionalQueryColumns", "setFromClause", "setWhereClause", "setAfterWhereClause", "open"};
					values = new Object[][] {null, new Object[] {oldValues[1]}, new Object[] {oldValues[2]}, (Object[])oldValues[3], (Object[])oldValues[4], new Object[] {oldValues[5]}, new Object[] {oldValues[6]},
							                 new Object[] {oldValues[7]}, null};
					// Restores every value read before, so the probing leaves the server object as
					// it was. The column arrays from oldValues are passed as the argument arrays
					// themselves.
					connection.call(storageArray, methodArray, values);
				}
				catch (Throwable p)
				{
					error(p);
				}
			}
			catch (Throwable r)
			{
				error(r);
			}

			beforeQueryColumns = (String)readPropertyValue("beforeQueryColumns");
			Object queryColumnsValue = readPropertyValue("queryColumns");
			queryColumns = queryColumnsValue instanceof String ? (String)queryColumnsValue : StringUtil.concat(",\n", (String[])queryColumnsValue);
			additionalQueryColumns = StringUtil.concat(",\n", (String[])readPropertyValue("additionalQueryColumns"));
			whereClause = (String)readPropertyValue("whereClause");
			afterWhereClause = (String)readPropertyValue("afterWhereClause");
			orderByClause = (String)readPropertyValue("orderByClause");
			
			// An empty stored from clause means the storage reads its writeback table directly. It
			// is then marked TABLE and shows the derived default clause. Otherwise it is a VIEW.
			if ((storageQuery == null) || (storageQuery.length() == 0))
			{
				icon = "TABLE";
				storageQuery = defaultFromClause;
			}
			else
			{
				icon = "VIEW";
			}

			// With no explicit query columns, the derived defaults are shown. Later, in
			// doFormatCellForTable and processModifyStorages, a value equal to the default is
			// treated as unset.
			if (queryColumns == null || queryColumns.length() == 0)
			{
				queryColumns = defaultQueryColumns;
			}

			if ("Y".equals(global))
			{
				icon = "GLOBAL" + icon;
			}

			// The row is saved at once, so imported storages count as unchanged. Only later edits
			// show up as inserting, updating or deleting.
			storagesBook.insert(false);
			storagesBook.setValue("ICON", icon);
			storagesBook.setValue("DBACCESS", dbAccess);
			storagesBook.setValue("DATASOURCENAME", dataSource);
			storagesBook.setValue("STORAGENAME", storage);
			storagesBook.setValue("WRITEBACKTABLE", writebackTable);
			storagesBook.setValue("GLOBAL", global);
			storagesBook.setValue("BEFOREQUERYCOLUMNS", beforeQueryColumns);
			storagesBook.setValue("QUERYCOLUMNS", queryColumns);
			storagesBook.setValue("DEFAULTQUERYCOLUMNS", defaultQueryColumns);
			storagesBook.setValue("ADDITIONALQUERYCOLUMNS", additionalQueryColumns);
			storagesBook.setValue("FROMCLAUSE", storageQuery);
			storagesBook.setValue("DEFAULTFROMCLAUSE", defaultFromClause);
			storagesBook.setValue("WHERECLAUSE", whereClause);
			storagesBook.setValue("AFTERWHERECLAUSE", afterWhereClause);
			storagesBook.setValue("ORDERBYCLAUSE", orderByClause);
			storagesBook.saveSelectedRow();
		}
	}

	/**
	 * Fills the DBAccess and storage data books and selects the storage given by the wizard data.
	 * 
	 * @throws Throwable if initializing the page failed.
	 */
	public void initStoragePage() throws Throwable
	{
		String dbAccess, dataSource, selectedStorage;

		connection = (AbstractConnection)workScreensBook.getValue("CONNECTION");
		javaSource = (SimpleJavaSource)workScreensBook.getValue("INSTANCES");
		treePathFinder = new TreePathFinder(lifeCycleObjectsBook);

		IDataBook wizardDataBook = (IDataBook)getWizardData("DATABOOK");
		selectedStorage = wizardDataBook == null ? null : wizardDataBook.getName();

		// Fill the data book with the data source.
		dbAccessBook.setFilter(null);
		dbAccessBook.setReadOnly(false);
		dbAccessBook.deleteAllRows();
		dbAccessBook.saveAllRows();

		dataSourcesBook.setSelectedRow(0);

		// Walks every data source. Moving past the last row makes the selection negative, which
		// ends the loop.
		while (dataSourcesBook.getSelectedRow() >= 0)
		{
			dataSource = StringUtil.convertToName(dataSourcesBook.getValueAsString("NAME"));
            // A data source using the security manager is reached through the plain getDBAccess().
            // Any other one gets a getter built from its name, for example "getDBAccessFoo()".
            if ("Y".equals(dataSourcesBook.getValue("SECURITYMANAGER")))
            {
            	dbAccess = "getDBAccess()";
            }
            else
            {
            	dbAccess = "getDBAccess" + dataSource + "()";
            }

			dbAccessBook.insert(false);
			dbAccessBook.setValue("DBACCESS", dbAccess);
			dbAccessBook.setValue("DATASOURCENAME", dataSource);

			dataSourcesBook.setSelectedRow(dataSourcesBook.getSelectedRow() + 1);
		}

		dbAccessBook.saveAllRows();
		// The DBAccess list is read only for the user. It is refilled only here.
		dbAccessBook.setReadOnly(true);

		// The listeners are removed while the storages are rebuilt, so that importing does not
		// start checks or change read-only states for each row.
		storagesBook.eventValuesChanged().removeListener(this, "doCheckValueAsync");
		storagesBook.eventAfterRowSelected().removeListener(this, "doSetReadOnly");
		storagesBook.eventAfterInserting().removeListener(this, "doSetReadOnly");
		
		storagesBook.setFilter(null);
		storagesBook.deleteAllRows();
		storagesBook.saveAllRows();

		serverObjectsBook.setSelectedRow(0);
		// This first pass imports the storages of the current life cycle object.
		while (serverObjectsBook.getSelectedRow() >= 0)
		{
			importServerObject();

			serverObjectsBook.setSelectedRow(serverObjectsBook.getSelectedRow() + 1);
		}

		// The second pass switches to the life cycle object of type S and imports the global
		// storages. Its tree path finder is captured before the loop moves the selection.
		lifeCycleObjectsBook.setSelectedRow(lifeCycleObjectsBook.searchNext(new Equals("TYPE", "S")));
		globalTreePathFinder = new TreePathFinder(lifeCycleObjectsBook);

		serverObjectsBook.setSelectedRow(0);
		while (serverObjectsBook.getSelectedRow() >= 0)
		{
			importServerObject();

			serverObjectsBook.setSelectedRow(serverObjectsBook.getSelectedRow() + 1);
		}

		// Clearing the selection before adding the listeners lets the following selection fire
		// doSetReadOnly for the chosen row. If the wizard's data book name is not found, the first
		// row is selected.
		storagesBook.setSelectedRow(-1);
		storagesBook.eventValuesChanged().addListener(this, "doCheckValueAsync");
		storagesBook.eventAfterRowSelected().addListener(this, "doSetReadOnly");
		storagesBook.eventAfterInserting().addListener(this, "doSetReadOnly");
		storagesBook.setSelectedRow(Math.max(0, storagesBook.searchNext(new Equals("STORAGENAME", selectedStorage))));

		setErrorMessage(null);
	}

	protected String getExceptionCauseMessage(Throwable pThrowable)
	{
		Throwable tThrowable = pThrowable;

		while (tThrowable.getCause() != null)
		{
			tThrowable = tThrowable.getCause();
		}

		return translate(tThrowable.getMessage());
	}

	protected void clearMetaDataCache() throws Throwable
	{
    	getWizardManager().getVisionX().getConnection().call("resourceAccess", "clearMetaDataCache", new Object[] {connection.getApplicationName()});
	}
	
	/** The last value changed event that hasn't been checked yet. */
	private DataRowEvent pendingEvent;

	/** The thread that checks the pending events. */
	private Thread checkThread;
	
	/**
	 * Starts the check of the changed values in a separate thread, unless checks are suppressed.
	 * 
	 * @param pEvent the value changed event.
	 */
	public synchronized void doCheckValueAsync(DataRowEvent pEvent)
	{
		if (!suppressChecks)
		{
			// Only the latest event is kept. Events that arrive while a check runs replace one
			// another, and only the newest is checked afterwards.
			pendingEvent = pEvent;
			// At most one checker thread runs at a time. That thread sets this field back to null
			// when the queue is empty, under this lock, so not before the field holds it.
			if(checkThread == null)
			{
				checkThread = invokeInThread(this, "doCheckValueThread");
			}
		}
	}
	
	public void doCheckValueThread() throws Throwable
	{
		// Loops until no new event came in during the last check, so that a late edit is still
		// checked. Taking the event and ending the checker are one step under the lock of
		// doCheckValueAsync: an event is either taken here or starts a new checker.
		while (true)
		{
			DataRowEvent event;
			
			synchronized (this)
			{
				event = pendingEvent;
				pendingEvent = null;
				
				if (event == null)
				{
					checkThread = null;
					
					return;
				}
			}
			
			doCheckValue(event);
		}
	}
	
	/**
	 * Checks the last value edited. The query parts of the storage are tested against the server
	 * and the error message is set accordingly.
	 * 
	 * @param pEvent the value changed event.
	 * @throws Throwable if the check failed.
	 */
	public void doCheckValue(DataRowEvent pEvent) throws Throwable
	{
		String errorMessage = null;
		String columnName = null;

		if (pEvent != null)
		{
			// The first changed column decides which check runs; a new row's name is checked on each change.
			columnName = pEvent.getChangedColumnNames()[0];
		}

		String currentStorageName = (String)storagesBook.getValue("STORAGENAME");
		
		if ("DBACCESS".equals(columnName))
		{
			// Only a change of the data source resets the query. Picking another DBAccess on the
			// same data source keeps the values.
			if (!pEvent.getChangedDataRow().equals(pEvent.getOriginalDataRow(), new String[] {"DATASOURCENAME"}))
			{
				// Reset all values, but keep storage name, DBAccess and data source name.
				Object[] oValues = pEvent.getChangedDataRow().getValues(new String[] {"STORAGENAME", "DBACCESS", "DATASOURCENAME"});

				// The storage name is dropped too, if a writeback table was set.
				if (pEvent.getChangedDataRow().getValue("WRITEBACKTABLE") != null)
				{
					oValues[0] = null;
				}
				
				// Suppressing checks keeps these programmatic changes from scheduling a nested
				// check.
				this.suppressChecks = true;
				storagesBook.setValues(null, null);
				storagesBook.setValues(new String[] {"STORAGENAME", "DBACCESS", "DATASOURCENAME"}, oValues);
				this.suppressChecks = false;
				
				currentStorageName = (String)storagesBook.getValue("STORAGENAME");
			}
		}
		
		if ("STORAGENAME".equals(columnName) || storagesBook.isInserting())
		{
			// Check the name if it is unique, on a new row also when another of its columns changes.
			int tRow = storagesBook.searchNext(new Equals("STORAGENAME", currentStorageName));
			
			// The search finds the selected row itself, so it looks again after that row. Any
			// other hit is a duplicate name.
			if (tRow == storagesBook.getSelectedRow())
			{
				tRow = storagesBook.searchNext(new Equals("STORAGENAME", currentStorageName), tRow + 1);
			}

			if (tRow >= 0)
			{
				errorMessage = "The storage name already exists!";
			}
		}
		else if ((currentStorageName != null) && (!"DBACCESS".equals(columnName)))
		{
			String writebackTable =evaluateText(storagesBook.getValue("WRITEBACKTABLE"));
			String fromClause = null;
			// Values that equal the derived defaults are sent as null, so the server uses its own
			// defaults.
			if (!CommonUtil.equals(storagesBook.getValue("FROMCLAUSE"), storagesBook.getValue("DEFAULTFROMCLAUSE")))
			{
				fromClause = evaluateText(storagesBook.getValue("FROMCLAUSE"));
			}
			Object queryColumns =  null;
			if (!CommonUtil.equals(storagesBook.getValue("QUERYCOLUMNS"), storagesBook.getValue("DEFAULTQUERYCOLUMNS")))
			{
				queryColumns = evaluateColumns(storagesBook.getValue("QUERYCOLUMNS"));
			}
			String beforeQueryColumns =evaluateText(storagesBook.getValue("BEFOREQUERYCOLUMNS"));
			Object additionalQueryColumns = evaluateColumns(storagesBook.getValue("ADDITIONALQUERYCOLUMNS"));
			String whereClause = evaluateText(storagesBook.getValue("WHERECLAUSE"));
			String afterWhereClause = evaluateText(storagesBook.getValue("AFTERWHERECLAUSE"));
			String orderByClause = evaluateText(storagesBook.getValue("ORDERBYCLAUSE"));
			
			// Expressions that could not be evaluated cannot be sent to the server, so the check
			// is skipped.
			if (isExpression(writebackTable) ||
				isExpression(fromClause) ||
				isExpression(queryColumns) ||
				isExpression(beforeQueryColumns) ||
				isExpression(additionalQueryColumns) ||
				isExpression(whereClause) ||
				isExpression(afterWhereClause) ||
				isExpression(orderByClause))
			{
				// No test because there are expressions.
			}
			else
			{
				Object[] oldValues = null;
				String[] fromClauseColumns = null;
				String currentWritebackTable = null;
				String defaultQueryColumns = null;

				try
				{
					// The server's meta data cache is cleared so that the probes see the current
					// clauses, not cached column lists.
					clearMetaDataCache();
					
					String[] nameArray = new String[] {currentStorageName, currentStorageName, currentStorageName, currentStorageName, currentStorageName, currentStorageName, currentStorageName, currentStorageName, currentStorageName, currentStorageName, currentStorageName, currentStorageName, currentStorageName, currentStorageName};
					String[] actionArray = new String[] {"close", "getWritebackTable", "getBeforeQueryColumns", "getQueryColumns", "getAdditionalQueryColumns", "getFromClause", "getWhereClause", "getAfterWhereClause",
							                             "setBeforeQueryColumns", "setQueryColumns", "setAdditionalQueryColumns", "setFromClause", "setWhereClause", "setAfterWhereClause"};
					Object[][] parameters = new Object[][] {null, null, null, null, null, null, null, null, new Object[] {null}, null, null, new Object[] {null}, new Object[] {null}, new Object[] {null}};

					// Saves the server values and resets the query parts, the same sequence as in
					// importServerObject. The restore at the end relies on this.
					oldValues = connection.call(nameArray, actionArray, parameters);

					// Read the columns and the from clause of the writeback table.
					try
					{
						nameArray = new String[] {currentStorageName, currentStorageName, currentStorageName, currentStorageName, currentStorageName};
						actionArray = new String[] {"setWritebackTable", "open", "getFromClause", "getQueryColumns", "getMetaData"};
						parameters = new Object[][] {new Object[] {writebackTable}, null, null, null, null};

						Object[] results = connection.call(nameArray, actionArray, parameters);

						fromClauseColumns = CommonUtil.nvl((String[])results[3], ((MetaData)results[4]).getColumnNames());

						currentWritebackTable = (String)results[2];
						if (currentWritebackTable == null)
						{
							currentWritebackTable = writebackTable;
						}
						currentWritebackTable = currentWritebackTable.replace("\n       ", "\n");
						currentWritebackTable = currentWritebackTable.replace(" LEFT ", "\nLEFT ").replace(" left ", "\nleft ").replace(" Left ", "\nLeft ");
						currentWritebackTable = currentWritebackTable.replace(" RIGHT ", "\nRIGHT ").replace(" right ", "\nright ").replace(" Right ", "\nRight ");
						currentWritebackTable = currentWritebackTable.replace(" INNER ", "\nINNER ").replace(" inner ", "\ninner ").replace(" Inner ", "\nInner ");
						if (currentWritebackTable.endsWith("\n"))
						{
							currentWritebackTable = currentWritebackTable.substring(0, currentWritebackTable.length() - 1);
						}
					}
					catch (Throwable p)
					{
						// A missing writeback table is an error only when no own from clause
						// replaces it.
						if (fromClause == null)
						{
							errorMessage = "Writeback table does not exist!";
						}
					}
					
					// Check the from clause.
					if (errorMessage == null)
					{
						try
						{
							nameArray = new String[] {currentStorageName, currentStorageName, currentStorageName, currentStorageName, currentStorageName};
							actionArray = new String[] {"close", "setFromClause", "open", "getQueryColumns", "getMetaData"};
							parameters = new Object[][] {null, new Object[] {fromClause}, null, null, null};
	
							Object[] results = connection.call(nameArray, actionArray, parameters);
	
							defaultQueryColumns = StringUtil.concat(",\n", CommonUtil.nvl((String[])results[3], ((MetaData)results[4]).getColumnNames()));
						}
						catch (Throwable p)
						{
							// When the from clause fails, the query columns are tried. If they
							// fail too, the writeback table columns are used, and the editor is
							// rewritten with them.
							try
							{
								// Check the query columns. If they are not correct, the columns of the writeback table are used.
								try
								{
									nameArray = new String[] {currentStorageName, currentStorageName, currentStorageName};
									actionArray = new String[] {"close", "setQueryColumns", "open"};
									parameters = new Object[][] {null, (Object[])queryColumns, null};

									connection.call(nameArray, actionArray, parameters);
								}
								catch (Throwable r)
								{
									nameArray = new String[] {currentStorageName, currentStorageName, currentStorageName};
									actionArray = new String[] {"close", "setQueryColumns", "open"};
									parameters = new Object[][] {null, fromClauseColumns, null};

									connection.call(nameArray, actionArray, parameters);
									
									defaultQueryColumns = null;
									queryColumns = fromClauseColumns;
									
									this.suppressChecks = true;
									// Checks are suppressed so that this correction does not
									// schedule another check of itself.
									storagesBook.setValue("QUERYCOLUMNS", StringUtil.concat(",\n", fromClauseColumns));
									this.suppressChecks = false;
								}
							}
							catch (Throwable t)
							{
								errorMessage = "<from clause> is not correct!";
							}
						}
					}
					
					// Check query columns.
					if (errorMessage == null && queryColumns != null)
					{
						try
						{
							nameArray = new String[] {currentStorageName, currentStorageName, currentStorageName};
							actionArray = new String[] {"close", "setQueryColumns", "open"};
							parameters = new Object[][] {null, (Object[])queryColumns, null};

							connection.call(nameArray, actionArray, parameters);
						}
						catch (Throwable p)
						{
							// Query columns can need a group by in the after-where clause, so they
							// are retried together with that clause before being rejected.
							if (afterWhereClause != null)
							{
								try
								{
									nameArray = new String[] {currentStorageName, currentStorageName};
									actionArray = new String[] {"setAfterWhereClause", "open"};
									parameters = new Object[][] {new Object[] {afterWhereClause}, null};

									connection.call(nameArray, actionArray, parameters);
								}
								catch (Throwable r)
								{
									errorMessage = "<query columns> are not correct!";
								}
							}
							else
							{
								errorMessage = "<query columns> are not correct!";
							}
						}
					}
	
					// Check additional query columns.
					if (errorMessage == null && additionalQueryColumns != null)
					{
						try
						{
							nameArray = new String[] {currentStorageName, currentStorageName, currentStorageName};
							actionArray = new String[] {"close", "setAdditionalQueryColumns", "open"};
							parameters = new Object[][] {null, (Object[])additionalQueryColumns, null};

							connection.call(nameArray, actionArray, parameters);
						}
						catch (Throwable p)
						{
							errorMessage = "<additional query columns> are not correct!";
						}
					}
	
					// Check where clause.
					if (errorMessage == null && whereClause != null)
					{
						try
						{
							clearMetaDataCache();
							
							nameArray = new String[] {currentStorageName, currentStorageName, currentStorageName};
							actionArray = new String[] {"close", "setWhereClause", "open"};
							parameters = new Object[][] {null, new Object[] {whereClause}, null};

							connection.call(nameArray, actionArray, parameters);
						}
						catch (Throwable p)
						{
							errorMessage = "<where columns> is not correct!";
						}
					}
	
					// Check before query and group by columns.
					if (errorMessage == null && (beforeQueryColumns != null || afterWhereClause != null))
					{
						try
						{
							if (beforeQueryColumns == null)
							{
								clearMetaDataCache();
							}

							nameArray = new String[] {currentStorageName, currentStorageName, currentStorageName, currentStorageName};
							actionArray = new String[] {"close", "setBeforeQueryColumns", "setAfterWhereClause", "open"};
							parameters = new Object[][] {null, new Object[] {beforeQueryColumns}, new Object[] {afterWhereClause}, null};

							connection.call(nameArray, actionArray, parameters);
						}
						catch (Throwable p)
						{
							if (afterWhereClause != null)
							{
								errorMessage = "<after where clause> is not correct!";
							}
							else
							{
								errorMessage = "<before query columns> are not correct!";
							}
						}
					}
	
					// Check order by.
					if (orderByClause != null)
					{
						// The order by is tested as part of the after-where clause, because there
						// is no separate setter in this sequence. For example, "group by a" and
						// "b" become "group by a\nORDER BY b".
						afterWhereClause = CommonUtil.nvl(afterWhereClause, "") + "\nORDER BY " + orderByClause;

						if (errorMessage == null)
						{
							try
							{
								clearMetaDataCache();
								
								nameArray = new String[] {currentStorageName, currentStorageName, currentStorageName};
								actionArray = new String[] {"close", "setAfterWhereClause", "open"};
								parameters = new Object[][] {null, new Object[] {afterWhereClause}, null};

								connection.call(nameArray, actionArray, parameters);
							}
							catch (Throwable p)
							{
								errorMessage = "<order by clause> is not correct!";
							}
						}
					}
		
					// Apply all values together to get the cause of the error.
					if (errorMessage != null)
					{
						// Applying everything at once produces the server's own error text, which
						// is added to the message.
						try
						{
							clearMetaDataCache();
							
							nameArray = new String[] {currentStorageName, currentStorageName, currentStorageName, currentStorageName, currentStorageName, currentStorageName, currentStorageName, currentStorageName, currentStorageName};
							actionArray = new String[] {"close", "setWritebackTable", "setBeforeQueryColumns", "setQueryColumns", "setAdditionalQueryColumns", "setFromClause", "setWhereClause", "setAfterWhereClause", "open"};
							parameters = new Object[][] {null, new Object[] {writebackTable}, new Object[] {beforeQueryColumns}, (Object[])queryColumns, (Object[])additionalQueryColumns, new Object[] {fromClause}, new Object[] {whereClause}, new Object[] {afterWhereClause}, null};

							connection.call(nameArray, actionArray, parameters);
						}
						catch (Throwable r)
						{
							errorMessage = translate(errorMessage) + " (" + getExceptionCauseMessage(r) + ")";
						}
					}
					
					// The default columns and clauses are updated on the UI thread before the
					// server object is restored.
					invokeAndWait(new QueryDefaultsUpdater(this, defaultQueryColumns, currentWritebackTable, (String[])queryColumns, fromClause));

					// Restore old values.
					nameArray = new String[] {currentStorageName, currentStorageName, currentStorageName, currentStorageName, currentStorageName, currentStorageName, currentStorageName, currentStorageName, currentStorageName};
					actionArray = new String[] {"close", "setWritebackTable", "setBeforeQueryColumns", "setQueryColumns", "setAdditionalQueryColumns", "setFromClause", "setWhereClause",
							                           "setAfterWhereClause", "open"};
					parameters = new Object[][] {null, new Object[] {oldValues[1]}, new Object[] {oldValues[2]}, (Object[])oldValues[3], (Object[])oldValues[4], new Object[] {oldValues[5]},
							                           new Object[] {oldValues[6]}, new Object[] {oldValues[7]}, null};
	
					connection.call(nameArray, actionArray, parameters);
				}
				catch (Throwable r)
				{
					error(r);
					// When probing itself fails, the message stored before is kept.
					errorMessage = storagesBook.getValueAsString("ERRORMESSAGE");
				}
			}
		}

		// Set error message in case of an empty storage name.
		if (currentStorageName == null)
		{
			errorMessage = "The storage name is not defined!";
		}
		else if (errorMessage == null && storagesBook.getValue("DBACCESS") == null)
		{
			errorMessage = "DBAccess is not defined!";
		}

		// Writing the error column must not start another check.
		suppressChecks = true;
		storagesBook.setValue("ERRORMESSAGE", errorMessage);
		suppressChecks = false;
		
		int row = 0;
		// The wizard shows the first error of any row, not only the selected one, so no page with
		// a broken storage can pass unnoticed.
		while (row < storagesBook.getRowCount() && errorMessage == null)
		{
			errorMessage = (String)storagesBook.getDataRow(row++).getValue("ERRORMESSAGE");
		}

		setErrorMessage(errorMessage);
		
		// Set the data source as well.
		dataSourcesBook.setSelectedRow(dataSourcesBook.searchNext(new Equals("NAME", storagesBook.getValue("DATASOURCENAME"))));
	}

	/**
	 * Sets the read-only state of the storage name, DBAccess and global columns depending on whether the
	 * selected row is inserted, and updates the error message.
	 * 
	 * @param pEvent the data book event.
	 * @throws Throwable in case of an exception.
	 */
	public void doSetReadOnly(DataBookEvent pEvent) throws Throwable
	{
		// Name, DBAccess and global scope can be edited only on new rows, because existing server
		// objects are looked up by name.
		storagesBook.getRowDefinition().getColumnDefinition("STORAGENAME").setReadOnly(!storagesBook.isInserting());
		storagesBook.getRowDefinition().getColumnDefinition("DBACCESS").setReadOnly(!storagesBook.isInserting());
		storagesBook.getRowDefinition().getColumnDefinition("GLOBAL").setReadOnly(!storagesBook.isInserting());

		// Select the data source of the storage.
		dataSourcesBook.setSelectedRow(dataSourcesBook.searchNext(new Equals("NAME", storagesBook.getValue("DATASOURCENAME"))));

		// Set error message in case of an empty storage name.
		String errorMessage;

		// A freshly inserted row has no name yet, so it starts with an error.
		if (pEvent.getChangedType() == ChangedType.AFTER_INSERTING)
		{
			errorMessage = "The storage name is not defined!";
			storagesBook.setValue("ERRORMESSAGE", errorMessage);
		}
		else
		{
			errorMessage = storagesBook.getValueAsString("ERRORMESSAGE");
		}
		
		int row = 0;
		while (row < storagesBook.getRowCount() && errorMessage == null)
		{
			errorMessage = (String)storagesBook.getDataRow(row++).getValue("ERRORMESSAGE");
		}

		setErrorMessage(errorMessage);
	}

	/**
	 * Shows the multiline text of the whole select statement of the storage.
	 * 
	 * @param evt the action event.
	 * @throws Throwable in case of an exception.
	 */
	public void doShowCompleteQuery(UIActionEvent evt) throws Throwable
	{
		StringBuffer query = new StringBuffer();

		query.append("select ");
		if (storagesBook.getValue("BEFOREQUERYCOLUMNS") != null)
		{
			query.append(storagesBook.getValue("BEFOREQUERYCOLUMNS"));
			query.append("\n       ");
		}
		
		// Without any columns, the preview shows "select *".
		if (storagesBook.getValue("QUERYCOLUMNS") == null && storagesBook.getValue("ADDITIONALQUERYCOLUMNS") == null)
		{
			query.append("*");
		}
		else
		{
			if (storagesBook.getValue("QUERYCOLUMNS") != null)
			{
				// Continued lines are indented seven spaces, so that they line up after "select ".
				query.append(((String)storagesBook.getValue("QUERYCOLUMNS")).replace("\n", "\n       "));
			}
			if (storagesBook.getValue("ADDITIONALQUERYCOLUMNS") != null)
			{
				if (storagesBook.getValue("QUERYCOLUMNS") != null)
				{
					query.append(",\n       ");
				}
				query.append(((String)storagesBook.getValue("ADDITIONALQUERYCOLUMNS")).replace("\n", "\n       "));
			}
		}
		query.append("\n  from ");
		if (storagesBook.getValue("FROMCLAUSE") != null)
		{
			query.append(((String)storagesBook.getValue("FROMCLAUSE")).replace("\n", "\n       "));
		}
		else if (storagesBook.getValue("WRITEBACKTABLE") != null)
		{
			query.append(storagesBook.getValue("WRITEBACKTABLE"));
		}
		if (storagesBook.getValue("WHERECLAUSE") != null)
		{
			query.append("\n where ");
			query.append(((String)storagesBook.getValue("WHERECLAUSE")).replace("\n", "\n       "));
		}
		if (storagesBook.getValue("AFTERWHERECLAUSE") != null)
		{
			query.append("\n       ");
			query.append(((String)storagesBook.getValue("AFTERWHERECLAUSE")).replace("\n", "\n       "));
		}
		if (storagesBook.getValue("ORDERBYCLAUSE") != null)
		{
			query.append("\norder by ");
			query.append(((String)storagesBook.getValue("ORDERBYCLAUSE")).replace("\n", "\n         "));
		}

		UITextArea queryTextArea = new UITextArea();
		queryTextArea.setBorderVisible(false);
		queryTextArea.setText(query.toString());
		queryTextArea.setBackground(new UIPanel().getBackground());
		queryTextArea.setEditable(false);
		
		Dialog dialog = new Dialog(queryTextArea);
		dialog.setButtonMode(ButtonMode.Ok);
		dialog.setPreferredSize(700, 325);
		
		getWizardManager().getVisionX().openContent(this, "SQL Query", true, dialog);
	}

	/**
	 * Shows the selected storage in the appropriate class in the Eclipse IDE.
	 * 
	 * @param evt the action event of the show source button.
	 * @throws Throwable in case of an exception.
	 */
	public void doShowStorageInEclipse(UIActionEvent evt) throws Throwable
	{
		getWizardManager().getDesigner().doSynchronizeServer();
		
		String applicationId = lifeCycleObjectsBook.getValueAsString("APPL_ID");
		String className = lifeCycleObjectsBook.getValueAsString("CLASSNAME");
		if ("Y".equals(storagesBook.getValue("GLOBAL")))
		{
			IDataRow sDataRow = lifeCycleObjectsBook.getDataRow(lifeCycleObjectsBook.searchNext(new Equals("TYPE", "S")));
			if (sDataRow != null)
			{
				className = sDataRow.getValueAsString("CLASSNAME");
			}
		}
		String methodName = "get" + StringUtil.firstCharUpper(storagesBook.getValueAsString("STORAGENAME"));
		
		if (getWizardManager().getVisionX() instanceof VisionX)
		{
			EPlugConnector ePlugConnector =  ((VisionX)getWizardManager().getVisionX()).getEPlugConnector();
			
			if (ePlugConnector != null)
			{
				ePlugConnector.select(applicationId, className, methodName);
			}
		}
	}

	/**
	 * Writes the storage changes to the server objects using the tree path finders.
	 * Afterwards the Eclipse plugin is notified about the change.
	 * 
	 * @throws Throwable if the creation, modification or deletion of a server object fails.
	 */
	public void processModifyStorages() throws Throwable
	{
		try
		{
			// Process the changes on the server side.
			storagesBook.setSelectedRow(0);
			// Every row is visited, including rows marked for deletion. The loop ends when the
			// selection moves past the last row.
			while (storagesBook.getSelectedRow() >= 0)
			{
				// Move to the proper location.
				if ("Y".equals(storagesBook.getValue("GLOBAL")))
				{
					globalTreePathFinder.selectTreePath();
				}
				else
				{
					treePathFinder.selectTreePath();
				}

				String storageName = (String)storagesBook.getValue("STORAGENAME");
				String writebackTable = (String)storagesBook.getValue("WRITEBACKTABLE");
				
				int row = serverObjectsBook.searchNext(new Equals("NAME", storageName));
				if (storagesBook.isDeleting())
				{
					if (row >= 0)
					{
						// Delete server object.
						serverObjectsBook.setSelectedRow(row);
						serverObjectsBook.delete();
						serverObjectsBook.saveSelectedRow();
					}
				}
				else if (storagesBook.isUpdating() || storagesBook.isInserting())
				{
					if (row < 0)
					{
						// Create new storage.
						serverObjectsBook.insert(false);
						// A new storage gets a DBStorage type, a generated description and an
						// initializer. Its DBAccess is set only on creation.
						serverObjectsBook.setValues(new String[] {"NAME", "TYPE", "DESCRIPTION", "INITIALIZER"},
								new Object[] {storageName, "com.obnodor.rad.persist.jdbc.DBStorage", "Gets the " + writebackTable + " database storage.\n@throws Exception if the DBStorage couldn't initialized.\n@return the " + storageName + " DBStorage.", "new DBStorage()"});
						serverObjectsBook.saveSelectedRow();

						// Set dbAccess property.
						String currentDBAccess =(String)storagesBook.getValue("DBACCESS");
						
						serverObjectPropertiesBook.insert(false);
						serverObjectPropertiesBook.setValues(new String[] {"PROPERTY_NAME", "PROPERTY_VALUE1"}, new Object[] {"dBAccess", currentDBAccess});
						serverObjectPropertiesBook.saveSelectedRow();
					}
					else
					{
						serverObjectsBook.setSelectedRow(row);
					}
					
					String writebackTableName = (String)storagesBook.getValue("WRITEBACKTABLE");
					String beforeQueryColumns = (String)storagesBook.getValue("BEFOREQUERYCOLUMNS");
					String queryColumns = (String)storagesBook.getValue("QUERYCOLUMNS");
					// Query columns that differ from the defaults only in whitespace are not
					// written. The property is then deleted by writeProperty.
					if (CommonUtil.nvl(StringUtil.removeWhitespaces(queryColumns), "").equals(CommonUtil.nvl(StringUtil.removeWhitespaces((String)storagesBook.getValue("DEFAULTQUERYCOLUMNS")), "")))
					{
						queryColumns = null;
					}
					
					String additionalQueryColumns = (String)storagesBook.getValue("ADDITIONALQUERYCOLUMNS");
					String fromClause = (String)storagesBook.getValue("FROMCLAUSE");
					if (fromClause != null)
					{
						// Line breaks and tabs are flattened to spaces before the from clause is
						// stored and compared.
						fromClause = fromClause.replace("\r\n", " ");
						fromClause = fromClause.replace("\n", " ");
						fromClause = fromClause.replace("\r", " ");
						fromClause = fromClause.replace("\t", " ");
						fromClause = fromClause.trim();
					}
					if (CommonUtil.nvl(StringUtil.removeWhitespaces(fromClause), "").equals(CommonUtil.nvl(StringUtil.removeWhitespaces((String)storagesBook.getValue("DEFAULTFROMCLAUSE")), "")))
					{
						fromClause = null;
						// When the from clause falls back to its default and no default columns
						// are known, explicit query columns are dropped as well.
						if (storagesBook.getValue("DEFAULTQUERYCOLUMNS") == null && queryColumns != null)
						{
							queryColumns = null;
						}
					}
					String whereClause = (String)storagesBook.getValue("WHERECLAUSE");
					String afterWhereClause = (String)storagesBook.getValue("AFTERWHERECLAUSE");
					String orderByClause = (String)storagesBook.getValue("ORDERBYCLAUSE");
		
					// Write the properties, null values delete them.
					writeProperty("writebackTable", writebackTableName);
					writeProperty("beforeQueryColumns", beforeQueryColumns);
					writeProperty("queryColumns", splitColumnList(queryColumns));
					writeProperty("additionalQueryColumns", splitColumnList(additionalQueryColumns));
					writeProperty("fromClause", fromClause);
					writeProperty("whereClause", whereClause);
					writeProperty("afterWhereClause", afterWhereClause);
					writeProperty("orderByClause", orderByClause);
				}
				
				storagesBook.setSelectedRow(storagesBook.getSelectedRow() + 1);
			}
			// A successful run sets a backup point in the undo manager. On any failure below,
			// restore is called with the exception.
			getWizardManager().getDesigner().getUndoRedoManager().backup(null);

			if (getWizardManager().getVisionX() instanceof VisionX)
			{
				EPlugConnector ePlugConnector =  ((VisionX)getWizardManager().getVisionX()).getEPlugConnector();
				
				if (ePlugConnector != null)
				{
					ePlugConnector.changed(getWizardManager().getDataBook("lifeCycleObjects").getValueAsString("APPL_ID"), getWizardManager().getDataBook("workScreens").getValueAsString("CLASSNAME"), true);
				}
			}

			getWizardManager().getVisionX().getCurrentApplication().doApplyExternalChanges(false);
		}
		catch (Throwable r)
		{
			getWizardManager().getDesigner().getUndoRedoManager().restore(r);
		}
	}

	/**
	 * Checks whether the passed value is an expression, i.e. a string starting with '<code>[</code>' or
	 * ending with '<code>]</code>'.
	 * 
	 * @param pObject the object to check.
	 * @return <code>true</code> if the object is an expression.
	 */
	private boolean isExpression(Object pObject)
	{
		// One bracket at either end is enough to mark an expression, so "[a" and "a]" both count.
		return ((pObject instanceof String) && (((String)pObject).startsWith("[") || ((String)pObject).endsWith("]")));
	}
	
	/**
	 * Removes a leading '<code>[</code>' and a trailing '<code>]</code>' from the given string.
	 * 
	 * @param pString the expression.
	 * @return the expression without surrounding brackets.
	 */
	private String stripBrackets(String pString)
	{
		// Get the expression without surrounding brackets.
		int startIndex = 0;
		int endIndex = pString.length();
		if (pString.startsWith("["))
		{
			startIndex++;
		}
		if (pString.endsWith("]"))
		{
			endIndex--;
		}
		
		return pString.substring(startIndex, endIndex);
	}
	
	/**
	 * Evaluates the text, if it's an expression. Otherwise just returns the passed values. 
	 *  
	 * @param pObject the object which can be an expression.
	 * @return the text evaluated or the text itself.
	 */
	private String evaluateText(Object pObject)
	{
		if (isExpression(pObject))
		{
			try
			{
				// A failed evaluation returns the bracketed text unchanged. isExpression keeps
				// seeing it as an expression, and the server check is skipped.
				return (String)javaSource.execute(stripBrackets((String)pObject));
			}
			catch (Throwable e)
			{
				return (String)pObject;
			}
		}
		else
		{
			return (String)pObject;
		}
	}
	
	/**
	 * Evaluates the columns, if they are an expression. Otherwise the passed column list is split. 
	 *  
	 * @param pObject the object which can be an expression.
	 * @return the columns evaluated or the columns themselves.
	 */
	private Object evaluateColumns(Object pObject)
	{
		if (isExpression(pObject))
		{
			try
			{
				// The expression must evaluate to a String array. Anything else throws the cast
				// error, and the raw text is returned instead.
				return (String[])javaSource.execute(stripBrackets((String)pObject));
			}
			catch (Throwable e)
			{
				return pObject;
			}
		}
		else
		{
			return splitColumnList((String)pObject);
		}
	}
	
	/**
	 * Splits the columns as read from a column list and stores it into an array of column expressions.
	 * 
	 * @param pText the list of columns as stored in the field.
	 * @return the columns as array if no expression.
	 */
	private Object splitColumnList(String pText)
	{
		if (pText == null)
		{
			return null;
		}
		else if (isExpression(pText))
		{
			return pText;
		}
		else
		{
			String text = pText.replace("\n", " ");
			ArrayList<String> list = new ArrayList<String>();
			int pos = 0;
			int start = 0;
			int brackets = 0;
			int quotes = 0;
			
			while (pos < text.length())
			{
				switch (text.charAt(pos))
				{
					// A quote toggles the in-string state. Commas inside quotes or parentheses do
					// not split. For example, "a, f(b, c), 'x,y'" gives three parts.
					case '\'':
						if (quotes == 0)
						{
							quotes++;
						}
						else
						{
							quotes--;
						}
						break;
	
					case '(':
						brackets++;
						break;
						
					case ')':
						brackets--;
						break;

					case ',':
						if (brackets <= 0 && quotes <= 0)
						{
							// A separator.
							String part = text.substring(start, pos).trim();
							// Empty parts, such as after a trailing comma, are dropped.
							if (part.length() > 0)
							{
								list.add(part);
							}
							start = pos + 1;
						}
						break;
				}
				pos++;
			}
			String part = text.substring(start).trim();
			if (part.length() > 0)
			{
				list.add(part);
			}
			
			return list.toArray(new String[list.size()]);
		}
	}
	
	/**
	 * Adds, changes or deletes the given property.
	 * 
	 * @param pName the name of the property.
	 * @param pValue the value of the property, may be possibly wrapped in  '<code>[</code>' and '<code>]</code>' to indicate that the string is an
	 *        expression, or <code>null</code> if the property is to be deleted. 
	 * @throws ModelException if manipulating the property data book failed.
	 */
	private void writeProperty(String pName, Object pValue) throws ModelException
	{
		int row = serverObjectPropertiesBook.searchNext(new Equals("PROPERTY_NAME", pName));
		// When the property is missing, this clears the selection, and the insert below adds a new
		// row.
		serverObjectPropertiesBook.setSelectedRow(row);

		if (pValue == null)
		{
			// Delete property.
			if (row >= 0)
			{
				serverObjectPropertiesBook.delete();
				serverObjectPropertiesBook.saveSelectedRow();
			}
		}
		else
		{
			// Write or modify property.
			String currentValue = null;
			// A bracketed value is stored as raw source. Other values are converted to Java source
			// text.
			if (isExpression(pValue))
			{
				currentValue = stripBrackets((String)pValue);
			}
			else
			{
				currentValue = javaSource.getValueSource(pValue);
			}
			
			
			if (row < 0)
			{
				serverObjectPropertiesBook.insert(false);
				serverObjectPropertiesBook.setValue("PROPERTY_NAME", pName);
				serverObjectPropertiesBook.setValue("PROPERTY_VALUE1", currentValue);
				serverObjectPropertiesBook.saveSelectedRow();
			}
			else if (!StringUtil.removeWhitespaces(currentValue).replace("\\'", "'").equals(StringUtil.removeWhitespaces((String)serverObjectPropertiesBook.getValue("PROPERTY_VALUE1")).replace("\\'", "'")))
			{
				// The property is different.
				serverObjectPropertiesBook.setValue("PROPERTY_VALUE1", currentValue);
				serverObjectPropertiesBook.saveSelectedRow();
			}
		}
	}
	
	/** 
	 * 
	 * Changes format of cells for storage list depending of the object states.
	 * 
	 * @param pBook data book.
	 * @param pDataPage data page.
	 * @param pDataRow data row.
	 * @param pColumnName column name.
	 * @param pY y-position.
	 * @param pX x-position
	 * 
	 * @return format for one cell.
	 * 
	 * @throws Throwable if exception occurred
	 */
	public ICellFormat doFormatCellForTable(IDataBook pBook,
			IDataPage pDataPage, IDataRow pDataRow, String pColumnName,
			int pY, int pX) throws Throwable 
	{
		IChangeableDataRow tRow = (IChangeableDataRow)pDataRow;
		// Query columns or from clause equal to the derived defaults are shown grayed, to mark
		// them as generated.
		boolean rDefaultValue = ("QUERYCOLUMNS".equals(pColumnName) && CommonUtil.equals(pDataRow.getValue("QUERYCOLUMNS"), pDataRow.getValue("DEFAULTQUERYCOLUMNS"))) ||
								("FROMCLAUSE".equals(pColumnName) && CommonUtil.equals(pDataRow.getValue("FROMCLAUSE"), pDataRow.getValue("DEFAULTFROMCLAUSE")));
		
		if (tRow.isUpdating())
		{
			if (rDefaultValue)
			{
				return EditStoragePage.readOnlyFormat;
			}
			return EditStoragePage.lightFormat;
		}
		else if (tRow.isInserting())
		{
			return EditStoragePage.insertingFormat;
		}
		else if (tRow.isDeleting())
		{
			return EditStoragePage.deletingFormat;
		}
		else
		{
			if (rDefaultValue)
			{
				return EditStoragePage.grayTextFormat;
			}
			else
			{
				return EditStoragePage.whiteFormat;
			}
		}
	}
}
