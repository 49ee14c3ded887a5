package com.obnodor.visionx.wizards.workscreen;

import com.obnodor.apps.components.NavigationTable;
import com.obnodor.apps.projx.screens.DataSourceWorkScreen;
import com.obnodor.rad.model.mem.DataRow;
import com.obnodor.rad.model.mem.MemDataBook;
import com.obnodor.rad.model.remote.RemoteDataBook;
import com.obnodor.rad.model.remote.RemoteDataSource;
import com.obnodor.util.ArrayUtil;
import com.obnodor.util.log.ILogger;
import com.obnodor.util.log.LoggerFactory;
import com.obnodor.util.type.StringUtil;
import com.obnodor.visionx.EmbeddedApplication;
import com.obnodor.visionx.VisionXUtil;
import com.obnodor.visionx.designer.SimpleJavaSource;
import com.obnodor.visionx.designer.UIDesigner;
import com.obnodor.visionx.util.SharedUtil;
import com.obnodor.visionx.wizard.Wizard;
import com.obnodor.visionx.wizard.WizardPage;
import com.obnodor.visionx.wizards.WizardUtil;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jvx.rad.genui.UIColor;
import jvx.rad.genui.UIComponent;
import jvx.rad.genui.UICursor;
import jvx.rad.genui.UIDimension;
import jvx.rad.genui.UIImage;
import jvx.rad.genui.celleditor.UIChoiceCellEditor;
import jvx.rad.genui.celleditor.UILinkedCellEditor;
import jvx.rad.genui.component.UIButton;
import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.container.UIToolBar;
import jvx.rad.genui.control.UICellFormat;
import jvx.rad.genui.control.UIEditor;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.ColumnView;
import jvx.rad.model.IChangeableDataRow;
import jvx.rad.model.IDataBook;
import jvx.rad.model.IDataPage;
import jvx.rad.model.IDataRow;
import jvx.rad.model.IDataSource;
import jvx.rad.model.IRowDefinition;
import jvx.rad.model.ModelException;
import jvx.rad.model.RowDefinition;
import jvx.rad.model.SortDefinition;
import jvx.rad.model.condition.And;
import jvx.rad.model.condition.Equals;
import jvx.rad.model.condition.GreaterEquals;
import jvx.rad.model.condition.Like;
import jvx.rad.model.condition.LikeIgnoreCase;
import jvx.rad.model.condition.LikeReverseIgnoreCase;
import jvx.rad.model.datatype.BigDecimalDataType;
import jvx.rad.model.datatype.ObjectDataType;
import jvx.rad.model.event.DataBookEvent;
import jvx.rad.model.event.DataRowEvent;
import jvx.rad.model.reference.ReferenceDefinition;
import jvx.rad.model.ui.ICellEditor;
import jvx.rad.model.ui.ITableControl;
import jvx.rad.persist.ColumnMetaData;
import jvx.rad.remote.AbstractConnection;
import jvx.rad.ui.ILayout;
import jvx.rad.ui.celleditor.ILinkedCellEditor;
import jvx.rad.ui.control.ICellFormat;
import jvx.rad.ui.control.IEditor;
import jvx.rad.util.SilentAbortException;

/**
 * The wizard page to define the columns and tables of a work screen.
 */
public class WorkScreenDataPage extends WizardPage
{
	/*
	 * constants
	 */
	
	/** the logger */
	protected static ILogger logger = LoggerFactory.getInstance(WorkScreenDataPage.class);

	/** the maximum of tables in detail mode to synchronize with the database table. */
	public static final int MAX_DETAIL_TABLES = 5;
	
	/** The column's content shortstring. */
	public static final String CONTENT_TEXT_SHORT = "Text short";

	/** The column's content longstring. */
	public static final String CONTENT_TEXT_LONG = "Text long";

	/** The column's content number. */
	public static final String CONTENT_NUMBER = "Number";

	/** The column's content integer. */
	public static final String CONTENT_NUMBER_NOSCALE = "Integer";

	/** The column's content currency. */
	public static final String CONTENT_CURRENCY = "Currency";

	/** The column's content date and time. */
	public static final String CONTENT_DATE_TIME = "Date & Time";

	/** The column's content date and time short. */
	public static final String CONTENT_DATE_TIME_SHORT = "Date & Time short";

	/** The column's content date. */
	public static final String CONTENT_DATE = "Date";
	
	/** The column's content date short. */
	public static final String CONTENT_DATE_SHORT = "Date short";

	/** The column's content time. */
	public static final String CONTENT_TIME = "Time";

	/** The column's content yes/no. */
	public static final String CONTENT_YES_NO = "Yes/No";

	/** The column's content textarea. */
	public static final String CONTENT_TEXTAREA = "Textarea";

	/** The column's content Textarea big. */
	public static final String CONTENT_TEXTAREA_BIG = "Textarea big";

	/** The column's content password. */
	public static final String CONTENT_PASSWORD = "Password";

	/** The column's content image. */
	public static final String CONTENT_IMAGE = "Image";
	
	/** The column's content file. */
	public static final String CONTENT_FILE = "File";
	
	/** the input field image */
	protected static final String ICO_INPUT_FIELD = "/com/obnodor/visionx/images/wizards/workscreen/inputfield.png";

	/** the combo box image */
	protected static final String ICO_COMBOBOX = "/com/obnodor/visionx/images/wizards/workscreen/combobox.png";

	/** the list image */
	protected static final String ICO_LIST = "/com/obnodor/visionx/images/wizards/workscreen/list.png";

	/** the small text image */
	protected static final String ICO_TEXT_SHORT = "/com/obnodor/visionx/images/wizards/workscreen/text.png";

	/** the long text image */
	protected static final String ICO_TEXT_LONG = "/com/obnodor/visionx/images/wizards/workscreen/text_long.png";

	/** the number image */
	protected static final String ICO_NUMBER = "/com/obnodor/visionx/images/wizards/workscreen/number.png";

	/** the number image */
	protected static final String ICO_NUMBER_NOSCALE = "/com/obnodor/visionx/images/wizards/workscreen/number.png";

	/** the number image */
	protected static final String ICO_CURRENCY = "/com/obnodor/visionx/images/wizards/workscreen/number.png";

	/** the date image */
	protected static final String ICO_DATE = "/com/obnodor/visionx/images/wizards/workscreen/date.png";

	/** the date-time image */
	protected static final String ICO_DATE_TIME = "/com/obnodor/visionx/images/wizards/workscreen/date_time.png";

	/** the time image */
	protected static final String ICO_TIME = "/com/obnodor/visionx/images/wizards/workscreen/time.png";

	/** the boolean image */
	protected static final String ICO_YES_NO = "/com/obnodor/visionx/images/wizards/workscreen/checkbox.png";

	/** the text area image */
	protected static final String ICO_TEXTAREA = "/com/obnodor/visionx/images/wizards/workscreen/textarea.png";

	/** the text area big image */
	protected static final String ICO_TEXTAREA_BIG = "/com/obnodor/visionx/images/wizards/workscreen/textarea_big.png";

	/** the password image */
	protected static final String ICO_PASSWORD = "/com/obnodor/visionx/images/wizards/workscreen/password.png";

	/** the image image */
	protected static final String ICO_IMAGE = "/com/obnodor/visionx/images/wizards/workscreen/image.png";

	/** the file image */
	protected static final String ICO_FILE = "/com/obnodor/visionx/images/wizards/workscreen/binary.png";

    /** the convertion image */
	protected static final String ICO_COMBO_TO_INPUT = "/com/obnodor/visionx/images/wizards/workscreen/combobox_to_inputfield.png";

    /** the convertion image */
	protected static final String ICO_INPUT_TO_COMBO = "/com/obnodor/visionx/images/wizards/workscreen/inputfield_to_combobox.png";

    /** the convertion image */
	protected static final String ICO_INPUT_TO_TABLE = "/com/obnodor/visionx/images/wizards/workscreen/inputfield_to_table.png";

	/** the user defined view image */
	protected static final String ICO_USER_VIEW = "/com/obnodor/visionx/images/wizards/workscreen/userview.png";
	
	/** the project view image */
	protected static final String ICO_PROJX_VIEW = "/com/obnodor/visionx/images/wizards/workscreen/projxview.png";

	/** the user defined table image */
	protected static final String ICO_USER_TABLE = "/com/obnodor/visionx/images/wizards/workscreen/usertable.png";
	
	/** the project table image */
	protected static final String ICO_PROJX_TABLE = "/com/obnodor/visionx/images/wizards/workscreen/projxtable.png";

	/** the indent cell format */
	private static final UICellFormat indentCellFormat = new UICellFormat(UIColor.white, null, null, UIImage.getImage("/com/obnodor/visionx/images/wizards/workscreen/indent.png"));

	/** the indent readonly cell format */
	private static final UICellFormat readOnlyIndentCellFormat = new UICellFormat(UIColor.controlReadOnlyBackground, null, null, UIImage.getImage("/com/obnodor/visionx/images/wizards/workscreen/indent.png"));

	/** the readonly cell format */
	private static final UICellFormat readOnlyCellFormat = new UICellFormat(UIColor.controlReadOnlyBackground);

	/** the default cell format */
	private static final UICellFormat whiteCellFormat = new UICellFormat(UIColor.white, null, null, null);
	
	/** celleditor for the view type.  */
	private static final UIChoiceCellEditor projectViewTypeEditor = new UIChoiceCellEditor(new Object[]{"2ST", "3SV", "0T", "1V"}, new String[]{ICO_PROJX_TABLE, ICO_PROJX_VIEW, ICO_USER_TABLE, ICO_USER_VIEW});
	
	
	/**
	 * Form layout.
	 */
	private UIFormLayout formLayout = new UIFormLayout();

	/** INTROLABEL label */
	private UILabel introLabel = new UILabel();

	/** TABLENAME label */
	private UILabel tableNameLabel = new UILabel();

	/** NAME editor */
	private UIEditor tableNameEditor = new UIEditor();

	/** MASTERTABLENAME label */
	private UILabel masterTableLabel = new UILabel();

	/** MASTERTABLENAME editor */
	private UIEditor masterTableEditor = new UIEditor();

	/** the main part the columnTable */
	private NavigationTable columnTable = new NavigationTable();
	
	/** the button to change the selected row to a table */
	private UIButton addTableButton = new UIButton();

	/** the main toolbar */
	private UIToolBar mainToolBar = new UIToolBar();

	/** the button to convert an inputfield to a combobox */
	private UIButton fieldToComboButton = new UIButton();

	/** the button to convert a combobox to an inputfield */
	private UIButton comboToFieldButton = new UIButton();

	/** the button to convert an inputfield to a table */
	private UIButton fieldToTableButton = new UIButton();

	/** the convert toolbar */
	private UIToolBar convertToolBar = new UIToolBar();

	/** the DATATYPES book of the screen book */
	private MemDataBook contentTypesBook;

    /** the DICTIONARY databook */
	private IDataBook dictionaryBook;
	
	/** the WORKSCREENS databook */
	private IDataBook workScreensBook;

	/** the DATASOURCES databook */
	private IDataBook dataSourcesBook;

	/** the TABLES databook */
	private IDataBook tablesBook;

	/** the COLUMNS databook */
	private IDataBook columnsBook;

	/** the KEYS databook */
	private IDataBook keysBook;

    /** the SERVER_OBJECTS databook */
	private IDataBook serverObjectsBook;

	/** the SERVER_OBJECT_PROPERTIES databook */
	private IDataBook serverObjectPropertiesBook;

	/** the data book of the selected Table */
	private MemDataBook screenDataBook;

	/** the first row (table row) of the screenDataBook */
	private IDataRow tableRow;

	/** the MASTERDATABOOKS book of the screen book */
	private MemDataBook masterDataBook;

	/** the first row (table row) of the masterDataBook */
	private IDataRow masterTableRow;

	/** the view types book */
	private MemDataBook viewTypesBook;

	/** the DATATYPES book of the screen book */
	private MemDataBook dataTypesBook;

	/** the link tables book */
	private MemDataBook linkTablesBook;

	/** the reference definition for the data types (DATATYPES book) */
	private ReferenceDefinition contentReference;

	/** the reference definition for the link tables */
	private ReferenceDefinition linkTableReference;

    /** the data source row the link tables were loaded for */
    private IChangeableDataRow dataSourceRow;

	/** the schema name of the default schema */
	private String defaultSchema = null;

	/** defines if the database automatically set capital names */
	private boolean lowerCaseDatabase = false;

	/** the connection to visionXserver */
	private AbstractConnection connection;

    /** the flag of the focus event */
	private boolean labelSelectionPending = false;

    /** the flag if the link tables are loaded */
	private boolean linkTablesLoaded = false;

    /** the flag if the remote data books should be created */
	private boolean dontCreateRemoteDataBook = false;

	/** the current row's sort */
	private int sortCounter;

	/** the mode of the Data page */
	private DataPageMode mode;


	/**
	 * Creates the DataPage.
	 * 
	 * @param pWizard the wizard
	 * @throws Exception if the model is broken
	 */
	public WorkScreenDataPage(Wizard pWizard) throws Exception
	{
		super(pWizard);

		// initialize models
		initializeModel();

        // set title name
		setName("Data/Informations");

		// configure intro label
		introLabel.setText("Choose or add all fields that you want to manage in this application screen.");

		// configure table name label
		tableNameLabel.setText("Table name");

		// configure table name editor
		tableNameEditor.setDataRow(tableRow);
		tableNameEditor.setColumnName("LABEL");
		tableNameEditor.setMinimumSize(150, 0);

		// configure mastertable name label
		masterTableLabel.setText("Mastertable name");

		// configure mastertable name editor
		masterTableEditor.setDataRow(masterTableRow);
		masterTableEditor.setColumnName("LABEL");
		masterTableEditor.setMinimumSize(150, 0);
		masterTableLabel.setVisible(false);
		masterTableEditor.setVisible(false);

		// add data book
		columnTable.setDataBook(screenDataBook);
		columnTable.setToolBarArea(3);
		columnTable.setToolBarMovable(false);
		columnTable.setSortOrderColumnName("SORT");
		columnTable.setSortInsertAsLast(false);
		columnTable.setExportVisible(false);
		columnTable.requestFocus();
		columnTable.eventMoveUp().addListener(this, "doMoveUp");
		columnTable.eventMoveDown().addListener(this, "doMoveDown");
		columnTable.setCellFormatter(this, "doFormatCell");
		columnTable.setMinimumSize(200, 200);
		columnTable.setMaximumSize(Integer.MAX_VALUE, 200);

		configureToolBar(columnTable);

		// configure form layout
		formLayout.setHorizontalAlignment(UIFormLayout.ALIGN_LEFT);
		formLayout.setVerticalAlignment(UIFormLayout.ALIGN_TOP);

		// set layout
		setLayout((ILayout)formLayout);

		// add intro label
		add(introLabel, formLayout.getConstraints(0, 0, -1, 0));

		// add NAME label
		formLayout.setVerticalGap(12);
		add(tableNameLabel, formLayout.getConstraints(0, 1, 0, 1));

		// add NAME editor
		add(tableNameEditor, formLayout.getConstraints(1, 1, 1, 1));

		// add MASTERTABLENAME label
		add(masterTableLabel, formLayout.getConstraints(-2, 1, -2, 1));

		// add MASTERTABLENAME editor
		add(masterTableEditor, formLayout.getConstraints(-1, 1, -1, 1));

		// add screenDataBook navigation table
		formLayout.setVerticalGap(5);
		add(columnTable, formLayout.getConstraints(0, 2, -1, -1));
	}
	
	
	/**
	 * Initialize all data models.
	 * 
	 * @throws ModelException if the model is broken
	 */
	protected void initializeModel() throws ModelException
	{
		// get dictionary book
		dictionaryBook = getDataBook("dictionary");

        // get the screen's data book
		workScreensBook = getDataBook("workScreens");

        // get the connection databook
		dataSourcesBook = getDataBook("dataSources");

        // get the screen's data book
		tablesBook = getDataBook("tables");

        // get the screen's data book
		columnsBook = getDataBook("columns");

		// get the screen's data book
		keysBook = getDataBook("keys");

        // get the screen's data book
		serverObjectsBook = getDataBook("serverObjects");

        // get the screen's data book
		serverObjectPropertiesBook = getDataBook("serverObjectProperties");

		// create data type cell editor
		UIChoiceCellEditor dataTypeEditor = createContentChoiceCellEditor();

		// create image column
		ColumnDefinition dataTypeImageColumn = new ColumnDefinition("IMAGE");
		dataTypeImageColumn.getDataType().setCellEditor(dataTypeEditor);

		// copy data types
		contentTypesBook = copyDataBook(getDataBook("dataTypes"), new ColumnDefinition("NAME_LANG"), dataTypeImageColumn);
		contentTypesBook.getRowDefinition().getColumnView(null).setColumnNames(new String[] { "NAME_LANG" });
		translate(contentTypesBook, new String[] { "NAME", "NAME" }, new String[] { "NAME_LANG", "IMAGE" });
		contentTypesBook.getRowDefinition().getColumnView(null).setColumnNames(new String[] { "IMAGE", "NAME_LANG" });

		// initialize data types
		initDataTypes(contentTypesBook);

		// create view type cell editor
		UIChoiceCellEditor viewTypeEditor = createViewChoiceCellEditor();

		// create image column
		ColumnDefinition viewTypeImageColumn = new ColumnDefinition("IMAGE");
		viewTypeImageColumn.getDataType().setCellEditor(viewTypeEditor);

		// create view types definition
		RowDefinition viewTypesDefinition = new RowDefinition();
		viewTypesDefinition.addColumnDefinition(new ColumnDefinition("NAME_LANG"));
		viewTypesDefinition.addColumnDefinition(new ColumnDefinition("NAME"));
		viewTypesDefinition.addColumnDefinition(viewTypeImageColumn);

		// create view types
		viewTypesBook = new MemDataBook(viewTypesDefinition);
		viewTypesBook.setName("viewTypes");
		viewTypesBook.open();
		viewTypesBook.getRowDefinition().getColumnView(null).setColumnNames(new String[] { "IMAGE", "NAME_LANG" });

		// initialize view types
		initViewTypes(viewTypesBook);

		// create data types definition
		RowDefinition dataTypesDefinition = new RowDefinition();
		dataTypesDefinition.addColumnDefinition(new ColumnDefinition("NAME"));

		// create data types
		dataTypesBook = new MemDataBook(dataTypesDefinition);
		dataTypesBook.setName("dataTypes");
		dataTypesBook.open();

		// initialize data types
		dataTypesBook.insert(false);
		dataTypesBook.setValue("NAME", "StringDataType");
		dataTypesBook.insert(false);
		dataTypesBook.setValue("NAME", "BigDecimalDataType");
		dataTypesBook.insert(false);
		dataTypesBook.setValue("NAME", "TimestampDataType");
		dataTypesBook.insert(false);
		dataTypesBook.setValue("NAME", "BooleanDataType");
		dataTypesBook.insert(false);
		dataTypesBook.setValue("NAME", "BinaryDataType");

		// create view-as image column
		ColumnDefinition viewAsImageColumn = new ColumnDefinition("VIEW_AS_IMAGE");
		viewAsImageColumn.setLabel("");
		viewAsImageColumn.getDataType().setCellEditor(viewTypeEditor);

		// create view-as column
		ColumnDefinition viewAsColumn = new ColumnDefinition("VIEW_AS_LANG");
		viewAsColumn.setLabel("View as");
		ReferenceDefinition viewAsReference = new ReferenceDefinition(new String[] { "VIEW_AS_LANG", "VIEW_AS", "VIEW_AS_IMAGE" }, viewTypesBook, new String[] { "NAME_LANG", "NAME", "IMAGE" });
		UILinkedCellEditor viewAsCellEditor = new UILinkedCellEditor(viewAsReference);
		viewAsColumn.getDataType().setCellEditor(viewAsCellEditor);

		// create content column
		ColumnDefinition contentColumn = new ColumnDefinition("CONTENT_LANG");
		contentColumn.setLabel("Content");
		contentReference = new ReferenceDefinition(new String[] { "CONTENT_AS_IMAGE", "CONTENT_LANG", "CONTENT", "DATATYPE", "LENGTH", "PRECISION", "SCALE", "SIGNED", "DEFAULT_VALUE", "CELLEDITOR" }, contentTypesBook, new String[] { "NAME_LANG", "NAME_LANG", "NAME", "DATATYPE", "LENGTH", "PRECISION_", "SCALE", "SIGNED", "DEFAULT_VALUE", "CELLEDITOR" });
		UILinkedCellEditor contentCellEditor = new UILinkedCellEditor(contentReference);
		contentColumn.getDataType().setCellEditor(contentCellEditor);

		// create DATATYPE_IMAGE column
		ColumnDefinition contentImageColumn = new ColumnDefinition("CONTENT_AS_IMAGE");
		contentImageColumn.setLabel("");
		contentImageColumn.getDataType().setCellEditor(dataTypeEditor);

		// create data-type column
		ColumnDefinition dataTypeColumn = new ColumnDefinition("DATATYPE");
		ReferenceDefinition datatypeReference = new ReferenceDefinition(new String[] { "DATATYPE" }, dataTypesBook, new String[] { "NAME" });
		UILinkedCellEditor datatypeCellEditor = new UILinkedCellEditor(datatypeReference);
		dataTypeColumn.getDataType().setCellEditor(datatypeCellEditor);

		// create signed big number
		BigDecimalDataType bigType = new BigDecimalDataType();
		bigType.setSigned(true);

		// create nullable column
		ColumnDefinition nullableColumn = new ColumnDefinition("NULLABLE");
		nullableColumn.setLabel("Mandatory");
		UIChoiceCellEditor nullableCellEditor = createMandatoryChoiceCellEditor();
		nullableColumn.getDataType().setCellEditor(nullableCellEditor);
		
		// create signed column
		ColumnDefinition signedColumn = new ColumnDefinition("SIGNED");
		signedColumn.getDataType().setCellEditor(VisionXUtil.YESNO_EDITOR);

		// create screen book definition
		RowDefinition screenDataBookDefinition = new RowDefinition();

		// add every column
		screenDataBookDefinition.addColumnDefinition(new ColumnDefinition("LABEL"));
		screenDataBookDefinition.addColumnDefinition(viewAsImageColumn);
		screenDataBookDefinition.addColumnDefinition(viewAsColumn);
		screenDataBookDefinition.addColumnDefinition(new ColumnDefinition("VIEW_AS"));
		screenDataBookDefinition.addColumnDefinition(contentColumn);
		screenDataBookDefinition.addColumnDefinition(contentImageColumn);
		screenDataBookDefinition.addColumnDefinition(new ColumnDefinition("CONTENT"));
		screenDataBookDefinition.addColumnDefinition(dataTypeColumn);
		screenDataBookDefinition.addColumnDefinition(nullableColumn);
		screenDataBookDefinition.addColumnDefinition(new ColumnDefinition("LENGTH", new BigDecimalDataType()));
		screenDataBookDefinition.addColumnDefinition(new ColumnDefinition("PRECISION", bigType));
		screenDataBookDefinition.addColumnDefinition(new ColumnDefinition("SCALE", bigType));
		screenDataBookDefinition.addColumnDefinition(signedColumn);
		screenDataBookDefinition.addColumnDefinition(new ColumnDefinition("DEFAULT_VALUE"));
		screenDataBookDefinition.addColumnDefinition(new ColumnDefinition("CELLEDITOR"));
		screenDataBookDefinition.addColumnDefinition(new ColumnDefinition("PARENT_TABLE"));
		screenDataBookDefinition.addColumnDefinition(new ColumnDefinition("COLUMN"));
		screenDataBookDefinition.addColumnDefinition(new ColumnDefinition("INDENT", new BigDecimalDataType()));
		screenDataBookDefinition.addColumnDefinition(new ColumnDefinition("SORT", new BigDecimalDataType()));
		screenDataBookDefinition.addColumnDefinition(new ColumnDefinition("TABLE_NAME"));
		screenDataBookDefinition.addColumnDefinition(new ColumnDefinition("TABLE_SHORT_NAME"));
		screenDataBookDefinition.addColumnDefinition(new ColumnDefinition("TABLE_SCHEMA"));
		screenDataBookDefinition.addColumnDefinition(new ColumnDefinition("SERVER_OBJECT_NAME"));
		screenDataBookDefinition.addColumnDefinition(new ColumnDefinition("FROM_CLAUSE"));

		ColumnDefinition linkTableColumn = new ColumnDefinition("LINK_TABLE_LABEL");
		linkTableColumn.setLabel("Content from");
		screenDataBookDefinition.addColumnDefinition(linkTableColumn);

		screenDataBookDefinition.addColumnDefinition(new ColumnDefinition("LINK_TABLE_NAME"));
		screenDataBookDefinition.addColumnDefinition(new ColumnDefinition("LINK_TABLE_SCHEMA"));
		screenDataBookDefinition.addColumnDefinition(new ColumnDefinition("LINK_COLUMNS"));
		screenDataBookDefinition.addColumnDefinition(new ColumnDefinition("LINK_TABLE_EXISTS"));
		screenDataBookDefinition.addColumnDefinition(new ColumnDefinition("DELETED"));
		screenDataBookDefinition.addColumnDefinition(new ColumnDefinition("MANUAL"));
		screenDataBookDefinition.addColumnDefinition(new ColumnDefinition("OLD_COLUMN"));
		screenDataBookDefinition.addColumnDefinition(new ColumnDefinition("OLD_CONTENT"));
		screenDataBookDefinition.addColumnDefinition(new ColumnDefinition("OLD_NULLABLE"));
		screenDataBookDefinition.addColumnDefinition(new ColumnDefinition("OLD_VIEW_AS"));
		screenDataBookDefinition.addColumnDefinition(new ColumnDefinition("OLD_TABLE_NAME"));
		screenDataBookDefinition.addColumnDefinition(new ColumnDefinition("OLD_TABLE_SCHEMA"));
		screenDataBookDefinition.addColumnDefinition(new ColumnDefinition("OLD_LINK_TABLE_NAME"));
		screenDataBookDefinition.addColumnDefinition(new ColumnDefinition("OLD_LINK_TABLE_SCHEMA"));
		screenDataBookDefinition.addColumnDefinition(new ColumnDefinition("OLD_CELLEDITOR"));
		screenDataBookDefinition.addColumnDefinition(new ColumnDefinition("OLD_LINKCOLUMNS"));
		screenDataBookDefinition.addColumnDefinition(new ColumnDefinition("OLD_LINKCOLUMN"));
		screenDataBookDefinition.addColumnDefinition(new ColumnDefinition("OLD_LABEL"));
		screenDataBookDefinition.addColumnDefinition(new ColumnDefinition("CONNECTED_DATABOOK", new ObjectDataType()));

		// create data book for ui table
		screenDataBook = new MemDataBook(screenDataBookDefinition);
		screenDataBook.setName("data");
		screenDataBook.setSortDataRowOnSave(false);
		screenDataBook.open();
		screenDataBook.setSort(new SortDefinition(new String[] { "SORT" }));
		screenDataBook.eventAfterInserting().addListener(this, "doAfterInserting");
		screenDataBook.eventValuesChanged().addListener(this, "doValueChanged");
		screenDataBook.eventAfterColumnSelected().addListener(this, "doAfterColumnSelected");
		screenDataBook.eventAfterDeleted().addListener(this, "doAfterDeleted");
		screenDataBook.eventAfterRowSelected().addListener(this, "doAfterRowSelected");

		// set the columns to show
		screenDataBook.getRowDefinition().getColumnView(null).setColumnNames(new String[] { "LABEL", "CONTENT_AS_IMAGE", "CONTENT_LANG", "VIEW_AS_IMAGE", "VIEW_AS_LANG", "LINK_TABLE_LABEL", "NULLABLE" });

		// set column widthes
		screenDataBook.getRowDefinition().getColumnDefinition("LABEL").setWidth(130);
		screenDataBook.getRowDefinition().getColumnDefinition("CONTENT_AS_IMAGE").setWidth(30);
		screenDataBook.getRowDefinition().getColumnDefinition("CONTENT_LANG").setWidth(100);
		screenDataBook.getRowDefinition().getColumnDefinition("NULLABLE").setWidth(80);
		screenDataBook.getRowDefinition().getColumnDefinition("VIEW_AS_IMAGE").setWidth(30);
		screenDataBook.getRowDefinition().getColumnDefinition("VIEW_AS_LANG").setWidth(80);

		// create data row for the name text twin key
		IRowDefinition nameRowDefinition = screenDataBook.getRowDefinition().createRowDefinition(null);

		// add name row
		tableRow = new DataRow(nameRowDefinition);

		// create master table column
		RowDefinition masterTableDefinition = new RowDefinition();
		masterTableDefinition.addColumnDefinition(new ColumnDefinition("LABEL"));
		masterTableDefinition.addColumnDefinition(new ColumnDefinition("REFERENCEDEFINITION", new ObjectDataType()));
		masterTableDefinition.setColumnView(null, new ColumnView(new String[] { "LABEL" }));

		// create data book for ui table
		masterDataBook = new MemDataBook(masterTableDefinition);
		masterDataBook.setName("masterDataBooks");
		masterDataBook.open();

		// open cell editor
		UILinkedCellEditor masterTableCellEditor = new UILinkedCellEditor();
		masterTableCellEditor.setLinkReference(new ReferenceDefinition(new String[] { "LABEL", "REFERENCEDEFINITION" }, masterDataBook, new String[] { "LABEL", "REFERENCEDEFINITION" }));

		// add cell editor
		masterTableDefinition.getColumnDefinition("LABEL").getDataType().setCellEditor(masterTableCellEditor);

		// create data row for the name text twin key
		masterTableRow = masterDataBook.createEmptyDataRow(null);
		
		// set project connection
	    connection = getWizardManager().getVisionX().getConnection();
	}


	/**
	 * Initalize the view types.
	 * 
	 * @param pViewBook the view book
	 * @throws ModelException if adding fails
	 */
	protected void initViewTypes(MemDataBook pViewBook) throws ModelException
	{
		pViewBook.insert(false);
		pViewBook.setValues(new String[] { "NAME_LANG", "NAME", "IMAGE" }, new String[] { translate("Input field"), "Input field", translate("Input field") });
		pViewBook.insert(false);
		pViewBook.setValues(new String[] { "NAME_LANG", "NAME", "IMAGE" }, new String[] { translate("Combobox"), "Combobox", translate("Combobox") });
		pViewBook.insert(false);
		pViewBook.setValues(new String[] { "NAME_LANG", "NAME", "IMAGE" }, new String[] { translate("Table"), "Table", translate("Table") });
	}


	/**
	 * Initalize the data types.
	 * 
	 * @param pDataBook the data book
	 * @throws ModelException if adding fails
	 */
	protected void initDataTypes(MemDataBook pDataBook) throws ModelException
	{
	}


	/**
	 * Initialize data for each activation.
	 * 
	 * @throws Throwable if initializing fails
	 */
	@Override
	public void activatePage() throws Throwable
	{
		super.activatePage();

	    // get database information
		lowerCaseDatabase = (Boolean)connection.call("database", "isLowerCaseDatabase", new Object[] {dataSourcesBook.getValue("URL"), dataSourcesBook.getValue("USERNAME"), dataSourcesBook.getValue("PASSWORD")});

		// get selection
		int rowIndex = screenDataBook.getSelectedRow();

		// set all editable
		screenDataBook.setFilter(new Equals("DELETED", "N"));
		screenDataBook.setSelectedRow(rowIndex);
		screenDataBook.setReadOnly(false);
		screenDataBook.getRowDefinition().getColumnDefinition("CONTENT_AS_IMAGE").setReadOnly(false);
		screenDataBook.getRowDefinition().getColumnDefinition("CONTENT_LANG").setReadOnly(false);
		screenDataBook.getRowDefinition().getColumnDefinition("VIEW_AS_IMAGE").setReadOnly(false);
		screenDataBook.getRowDefinition().getColumnDefinition("VIEW_AS_LANG").setReadOnly(false);
		screenDataBook.getRowDefinition().getColumnDefinition("LINK_TABLE_LABEL").setReadOnly(false);
		screenDataBook.getRowDefinition().getColumnDefinition("NULLABLE").setReadOnly(false);
		columnTable.removeToolBar(convertToolBar);
		columnTable.removeToolBar(mainToolBar);
		screenDataBook.setInsertEnabled(true);

		if (getWizardData("DATABOOK") != null)
		{
            // the mode is editing a work screen
			mode = DataPageMode.EDIT;
			
			screenDataBook.setSort(null);
			
			// load existing work screen
			loadExistingScreen();
			
			columnTable.setSortOrderColumnName(null);
			columnTable.setSortOnHeaderEnabled(false);

			// check if work screen may be edited
			if ("N".equals(dataSourcesBook.getValue("SECURITYMANAGER")))
			{
				// complete screen is read-only
				screenDataBook.setReadOnly(true);
			}
			else
			{
				// add data listener
				screenDataBook.eventBeforeDeleting().addListener(this, "doBeforeDeleting");

				// add toolbar
				columnTable.addToolBar(convertToolBar);
				columnTable.addToolBar(mainToolBar);
			}
			columnTable.requestFocus();
		}
		else
		{
			columnTable.setSortOrderColumnName("SORT");
			
			// the mode is wizard work screen
			// remove data listener
			screenDataBook.eventBeforeDeleting().removeAllListeners();
			
			// get the connection name
			String url = (String)getWizardData("DATASOURCE_URL");
			String username = (String)getWizardData("DATASOURCE_USERNAME");
			String password = (String)getWizardData("DATASOURCE_PASSWORD");

			// synchronize empty one
			boolean hasChanged = false;
			if (url == null && username == null && password == null)
			{
				// set secure connection
				int secureLine = dataSourcesBook.searchNext(new Equals("SECURITYMANAGER", "Y"));
				if (secureLine >= 0 && dataSourcesBook.getSelectedRow() != secureLine)
				{
					// set as active one
					dataSourcesBook.setSelectedRow(secureLine);
					hasChanged = true;
				}
			}

			// initialize link tables
			if (!linkTablesLoaded
				&& (hasChanged
						|| (linkTablesBook == null)
						|| linkTablesBook.getRowCount() == 0
						|| dataSourceRow == null
						|| !dataSourceRow.equals(dataSourcesBook)))
			{
				// Only reinit, if already loaded...
				if (linkTablesBook != null)
				{
					// initialize wizard
					initData();
				}
				
				// load link tables
				initLinkTables();
			}

			// check if connection given
			if (url != null && username != null && password != null)
			{
				// an existing datasource
				mode = DataPageMode.EXISTS;
				
				if (!linkTablesLoaded)
				{
					initLinkTables();
				}

				// set new crosslink
				ReferenceDefinition crosslink = new ReferenceDefinition(new String[] { "LABEL", "TABLE_NAME", "TABLE_SCHEMA" }, linkTablesBook, new String[] { "LABEL", "NAME", "SCHEMA" });
				UILinkedCellEditor tableNameCellEditor = new UILinkedCellEditor(crosslink);
				tableNameCellEditor.setTableReadonly(false);
				tableNameEditor.setCellEditor(tableNameCellEditor);

				// check if link table exists
				String tableLabel = tableRow.getValueAsString("LABEL");
				if (tableLabel != null && linkTablesBook.searchNext(new Equals("LABEL", tableLabel)) < 0)
				{
					// empty values
					tableRow.setValues(new String[] { "LABEL", "TABLE_NAME", "TABLE_SCHEMA" }, new Object[] { null, null, null });
				}

				// work screen exists, table selection is enabled
				screenDataBook.setReadOnly(true);
				columnTable.setEnabled(false);
				
				columnTable.setSortOrderColumnName(null);
				columnTable.setSortOnHeaderEnabled(false);
				screenDataBook.setSort(null);

				tableNameEditor.requestFocus();
			}
			else
			{
				// a new datasource
				mode = DataPageMode.NEW;

				// columnTable means main toolbar is visible
				columnTable.addToolBar(mainToolBar);

				// table selection is enabled again
				if (tableNameEditor.getCellEditor() != null)
				{
					// no table selection -> init default
					initData();
				}

				// try to get the database's schema
				try
				{
					defaultSchema = (String)connection.call("database", "getDefaultSchema", new Object[] {dataSourcesBook.getValue("URL"), dataSourcesBook.getValue("USERNAME"), dataSourcesBook.getValue("PASSWORD")});
				}
				catch (Throwable th)
				{
					defaultSchema = null;
					debug(th);
				}

				// get original work screen name
				String tableName = workScreensBook.getValueAsString("TEXT");

				// insert default name if none set
				if (tableName == null)
				{
					IDataBook screenBook = getDataBook("dBWorkScreens");
					int selectedLine = screenBook.searchNext(new Equals(workScreensBook, "CLASSNAME"));
					if (selectedLine >= 0)
					{
						tableName = screenBook.getDataRow(selectedLine).getValueAsString("TEXT");
					}
				}

				// create next free table name
				int nameCount = countTableNameClashes(defaultSchema, VisionXUtil.formatSQLName(tableName));
				if (nameCount > 0)
				{
					tableName += nameCount;
				}

				// set default label and table name
				tableRow.setValue("LABEL", tableName);
				tableRow.setValue("TABLE_NAME", toDbCase(VisionXUtil.formatSQLName(tableName)));
				tableRow.setValue("TABLE_SCHEMA", null);

				// table selection is not possible
				tableNameEditor.setCellEditor(null);

				// set enabled again
				screenDataBook.setReadOnly(false);
				columnTable.setEnabled(true);
				columnTable.requestFocus();
			}
		}
	}


	/**
	 * Stop listening for link table updates
	 */
	@Override
	public void finishPage() throws Throwable
	{
		super.finishPage();

		linkTablesLoaded = false;
	}


	/**
	 * Stop listening for link table updates
	 */
	@Override
	public void cancelPage() throws Throwable
	{
		super.cancelPage();

		linkTablesLoaded = false;
	}


	/**
	 * Checks if forward is allowed (at least one table exited).
	 * 
	 * @return <code>true</code> if after this page another may appear (the screen is open editable).
	 * @throws Throwable if anything fails
	 */
	@Override
	public boolean isForwardAllowed() throws Throwable
	{
		if (screenDataBook.getRowCount() != 0 && screenDataBook.getDataRow(0).getValue("LABEL") != null)
		{
			return true;
		}
		return false;
	}


	/**
	 * Checks if finish is allowed (at least one table exited).
	 * 
	 * @return <code>true</code> if the finish button shall be enabled
	 * @throws Throwable if anything fails
	 */
	@Override
	public boolean isFinishAllowed() throws Throwable
	{
		return isForwardAllowed();
	}


	/**
	 * Resets the master data book and the selection.
	 * 
	 * @throws ModelException if something fails in model layer or the table does not exist
	 */
	public void initDataTable() throws ModelException
	{
		// not loaded anymore
		linkTablesLoaded = false;

		// reset properties
		screenDataBook.setReadOnly(false);
		screenDataBook.setInsertEnabled(true);

		initData();

		// set defaults (do not disturb by mastertableListener)
		tableRow.eventValuesChanged().removeListener(this);
		tableRow.setValues(new String[] {"LABEL", "TABLE_NAME", "TABLE_SCHEMA"}, new Object[] {null, null, null});
		tableRow.eventValuesChanged().addListener(this, "doMasterValueChange");

		// request focus deferred
		invokeLater(columnTable, "requestFocus");
	}


	/**
	 * Checks if the <code>detailDataBook</code> is a detail of the <code>masterDataBook</code>.
	 * It checks the detailDataBook's tree of master tables.
	 * 
	 * @param masterDataBook the master data book
	 * @param detailDataBook the detail data book to check
	 * @return <code>true</code> if it is a detail data book, <code>false</code> otherwise
	 */
	private boolean isDetailOf(IDataBook masterDataBook, IDataBook detailDataBook)
	{
    	ReferenceDefinition reference = detailDataBook.getMasterReference();
    	while (reference != null)
    	{
    		IDataBook detailDetailDataBook = reference.getReferencedDataBook();
    		if (detailDetailDataBook == masterDataBook) 
    		{
    			// found in detail tree
    			return true;
    		}
    		// handle next data book in master
    		reference = detailDetailDataBook.getMasterReference();
    	}
    	return false;
	}


	/**
	 * Load the complete structure of an existing work screen into the screen edit data book.
	 * 
	 * @throws ModelException if something fails in model layer or the table does not exist
	 */
	private void loadExistingScreen() throws ModelException
	{
		// first save user selection
		int tableIndex = tablesBook.getSelectedRow();
		sortCounter = 0;

		// reinitalize wizard
		initData();

		// get link tables
		initLinkTables();

		// restore user selection
		tablesBook.setSelectedRow(tableIndex);

		// table selection is visible, but disabled
		RemoteDataBook mainDataBook = (RemoteDataBook)getWizardData("DATABOOK");

		// read line values
		String tableSchema = tablesBook.getValueAsString("SCHEMA");
		String tableName = tablesBook.getValueAsString("NAME");

		// set values of selected table
		tableRow.eventValuesChanged().removeAllListeners();
		tableRow.setValue("LABEL", StringUtil.formatInitCap(tablesBook.getValueAsString("NAME")));
		tableRow.setValue("TABLE_SCHEMA", tableSchema);
		tableRow.setValue("TABLE_NAME", tableName);
		tableRow.eventValuesChanged().addListener(this, "doMasterValueChange");

		// initialize all edit properties
		UIDesigner designer = getWizardManager().getDesigner();
		IDataBook[] allDataBooks = designer.getAllDataBooks();
		Map<String, ReferenceDefinition> datatypeReferences = new HashMap<String, ReferenceDefinition>();
		int columnCount = mainDataBook.getRowDefinition().getColumnCount();
		for (int i = 0; i < columnCount; i++)
		{
			ICellEditor datatypeEditor = mainDataBook.getRowDefinition().getColumnDefinition(i).getDataType().getCellEditor();
			if (datatypeEditor instanceof ILinkedCellEditor)
			{
				ReferenceDefinition datatypeReference = ((ILinkedCellEditor)datatypeEditor).getLinkReference();
				String displayName = datatypeReference.getReferencedDataBook().getName();
				// Keeps only the part after the last dot so the key matches the plain data book
				// name used for the later lookup; a name such as "screen.orders" becomes "orders".
				int dotIndex = displayName.lastIndexOf('.');
				if (dotIndex >= 0)
				{
					displayName = displayName.substring(dotIndex + 1);
				}
				datatypeReferences.put(displayName, datatypeReference);
			}
		}

		// set master table
		ReferenceDefinition crosslink = mainDataBook.getMasterReference();
		masterDataBook.setFilter(null);
		masterDataBook.setReadOnly(false);
		masterDataBook.deleteAllRows();
		masterTableRow.setValues(null, null);
		for (int i = 0; i < allDataBooks.length; i++)
		{
			IDataBook dataBook = allDataBooks[i];

			// check, if it is master table
			boolean isMaster = false;
			if (crosslink != null && dataBook == crosslink.getReferencedDataBook())
			{
				// insert master table
				masterDataBook.insert(false);
				isMaster = true;
				masterDataBook.setValue("LABEL", designer.getDisplayLabelForObject(dataBook));
				masterDataBook.setValue("REFERENCEDEFINITION", crosslink);

				// set master table row values
				masterTableRow.setValues(null, masterDataBook.getValues(null));
			}

			// find multicolumns reference
			ReferenceDefinition multiReference = datatypeReferences.get(dataBook.getName());
			// A linked editor whose data book is itself a detail of the main book is not offered
			// as a master, because that would make the main book depend on its own detail.
			boolean hasDetailReference = (multiReference != null && !isDetailOf(mainDataBook, dataBook));

			// add combobox tables except in fields
			if (!isMaster && hasDetailReference)
			{
				// get normal primary key
				String[] primaryKey = dataBook.getRowDefinition().getPrimaryKeyColumnNames();
				String[] referenceColumns = null;
				if (primaryKey != null)
				{
					referenceColumns = new String[primaryKey.length];
					try
					{
						// If any primary key column is missing from the link reference, indexOf
						// gives -1, the array access throws, and the catch falls back to copying
						// the whole reference.
						for (int j = 0; j < primaryKey.length; j++)
						{
							// set primary keys to fit
							referenceColumns[j] = multiReference.getColumnNames()[ArrayUtil.indexOf(multiReference.getReferencedColumnNames(), primaryKey[j])];
						}
					}
					catch (Exception e)
					{
						// do nothing - it was just a try
						referenceColumns = null;
					}
				}

				// create fit reference
				ReferenceDefinition tableReference = new ReferenceDefinition();
				tableReference.setReferencedDataBook(dataBook);
				if (referenceColumns == null)
				{
					// copy all
					tableReference.setColumnNames(multiReference.getColumnNames());
					tableReference.setReferencedColumnNames(multiReference.getReferencedColumnNames());
				}
				else
				{
					// set primary keys
					tableReference.setColumnNames(referenceColumns);
					tableReference.setReferencedColumnNames(primaryKey);
				}
	
				// insert master table
				masterDataBook.insert(false);
				masterDataBook.setValue("LABEL", designer.getDisplayLabelForObject(dataBook));
				masterDataBook.setValue("REFERENCEDEFINITION", tableReference);
			}
		}
		masterDataBook.setReadOnly(true);
		tableNameEditor.setEnabled(false);

		// checks if master table exists
		masterTableLabel.setVisible(masterDataBook.getRowCount() > 0);
		masterTableEditor.setVisible(masterDataBook.getRowCount() > 0);

		// add all columns
		try
		{
			// remove all compare properties
			screenDataBook.eventValuesChanged().removeListener(this, "doValueChanged");
			screenDataBook.eventAfterColumnSelected().removeListener(this, "doAfterColumnSelected");
			screenDataBook.eventAfterDeleted().removeListener(this, "doAfterDeleted");
			screenDataBook.eventAfterRowSelected().removeListener(this, "doAfterRowSelected");
			
			// add colums of selected table
			addDataBookColumns(tableSchema, tableName, false, mainDataBook);

			// synchronize the rows with the main data book
			syncLinkedColumns(mainDataBook);
			
			// get all data books
			IDataBook[] detailDataBooks = mainDataBook.getDetailDataBooks();
			for (int i = 0; i < detailDataBooks.length; i++)
			{
				if (designer.doSynchronizeServerModelAndTable(detailDataBooks[i]))
				{
					addDataBookColumns(tableSchema, tableName, true, detailDataBooks[i]);
	
					// synchronize the rows with the detail data book
					syncLinkedColumns(detailDataBooks[i]);
				}
			}
		}
		finally
		{
			// add all compare properties again
			screenDataBook.eventValuesChanged().addListener(this, "doValueChanged");
			screenDataBook.eventAfterColumnSelected().addListener(this, "doAfterColumnSelected");
			screenDataBook.eventAfterDeleted().addListener(this, "doAfterDeleted");
			screenDataBook.eventAfterRowSelected().addListener(this, "doAfterRowSelected");
		}

		// load all object list
		serverObjectsBook.reload();
		serverObjectsBook.fetchAll();

		// perform a page check
		checkPageErrors();

		// select last row
		screenDataBook.setSelectedRow(screenDataBook.getRowCount() - 1);
	}


	/**
	 * Initalize the screen edit data book table with the last line. Resets the selection.
	 * 
	 * @throws ModelException if adding fails
	 */
	protected void initData() throws ModelException
	{
		// get selection
		screenDataBook.close();
		screenDataBook.open();
		screenDataBook.setInsertEnabled(true);

		// add default line
		screenDataBook.insert(false);
		screenDataBook.saveSelectedRow();
		screenDataBook.setSelectedColumn("LABEL");
	}


	/**
	 * Initalize the main data book with the tables, that are link to a combobox.
	 * 
	 * @throws ModelException if adding fails
	 */
	protected void initLinkTables() throws ModelException
	{
		// first reload all
		tablesBook.reload();
		columnsBook.reload();
		keysBook.reload();

		// but instead always load all
		tablesBook.fetchAll();

		// create view from tables
		linkTablesBook = copyDataBook(tablesBook, new ColumnDefinition("LABEL"), new ColumnDefinition("SORT"));
		linkTablesBook.getRowDefinition().getColumnView(null).setColumnNames(new String[] { "LABEL", "PROJX" });
		linkTablesBook.getRowDefinition().getColumnDefinition("PROJX").getDataType().setCellEditor(projectViewTypeEditor);
		linkTablesBook.getRowDefinition().getColumnDefinition("PROJX").setWidth(30);

		// preset label
		for (int i = 0; i < linkTablesBook.getRowCount(); i++)
		{
			linkTablesBook.setSelectedRow(i);

			String table = StringUtil.formatInitCap(linkTablesBook.getValueAsString("NAME"));
			String schema = linkTablesBook.getValueAsString("SCHEMA");

			// Tables of the default schema get sort "0" and a plain label so they come first; all
			// others get sort "1" and a "SCHEMA.Table" label.
			if ("Y".equals(linkTablesBook.getValueAsString("ISDEFAULTSCHEMA")))
			{
				defaultSchema = schema;
				linkTablesBook.setValues(new String[] {"LABEL", "SORT"}, new Object[] {table, "0"});
			}
			else
			{
				String tableName = schema+'.'+table;
				linkTablesBook.setValues(new String[] {"LABEL", "SORT"}, new Object[] {tableName, "1"});
			}
			
			// preset the projecView flag
			String isProjxTable = linkTablesBook.getValueAsString("PROJX");
			// table or view
			if ("TABLE".equals(linkTablesBook.getValueAsString("TYPE")))
			{
				// check if table is global (set primary key)
				if ("Y".equals(isProjxTable))
				{
					linkTablesBook.setValue("PROJX", "2ST");
				}
				else
				{
					linkTablesBook.setValue("PROJX", "0T");
				}
			}
			else
			{
				// it's a view
				// check if view is global
				if ("Y".equals(isProjxTable))
				{
					linkTablesBook.setValue("PROJX", "3SV");
				}
				else
				{
					linkTablesBook.setValue("PROJX", "1V");
				}
			}
		}
		linkTablesBook.setSort(new SortDefinition(new String[] { "SORT", "SCHEMA", "PROJX", "NAME" }));

		// reprogram cross link for the link tables
		linkTableReference = new ReferenceDefinition(new String[] { "LINK_TABLE_LABEL", "LINK_TABLE_NAME", "LINK_TABLE_SCHEMA", "LINK_TABLE_EXISTS" }, linkTablesBook, new String[] { "LABEL", "NAME", "SCHEMA", "TYPE" });
		UILinkedCellEditor linkTableCellEditor = new UILinkedCellEditor(linkTableReference);
		// Validation is off so the user can type a name that is not in the list; doValueChanged
		// then treats it as a new link table.
		linkTableCellEditor.setValidationEnabled(false);
		linkTableCellEditor.setTableReadonly(false);
		screenDataBook.getRowDefinition().getColumnDefinition("LINK_TABLE_LABEL").getDataType().setCellEditor(linkTableCellEditor);

		// set flag after all is done
		linkTablesLoaded = true;
		
		// The data source row is remembered so that activatePage can tell when the selected data
		// source changed and reload the link tables.
		dataSourceRow = dataSourcesBook.getDataRow(dataSourcesBook.getSelectedRow());
	}


	/**
	 * Creates all objects and models for the database and the server. In complete mode all tables are created in detailed mode.
	 * 
	 * @throws Throwable if anything fails
	 */
	public void processCreateDataObjects() throws Throwable
	{
		// reset the filter
		screenDataBook.setFilter(null);
		if (DataPageMode.EXISTS != mode)
		{
			// restore sort
			screenDataBook.setSort(new SortDefinition(new String[] { "SORT" }));
		}
		screenDataBook.setReadOnly(false);

		// get columns
		int columnCount = screenDataBook.getRowCount();
		// A book with one row only holds the empty input row unless that row already has a COLUMN,
		// so nothing is created in that case.
		if (columnCount > 1 || (columnCount == 1 && screenDataBook.getDataRow(0).getValue("COLUMN") != null))
		{
			// save all user defined rows
			screenDataBook.saveAllRows();

			// remember all objects
			serverObjectsBook.reload();
			serverObjectsBook.fetchAll();

			// but instead always load all
			tablesBook.fetchAll();

			lowerCaseDatabase = (Boolean)connection.call("database", "isLowerCaseDatabase", new Object[] {dataSourcesBook.getValue("URL"), dataSourcesBook.getValue("USERNAME"), dataSourcesBook.getValue("PASSWORD")});
			TableNames names;

			boolean isNew = true;
			if (tableRow.getValueAsString("TABLE_SCHEMA") != null)
			{
				// existing table
				isNew = false;
			}

			// get default schema if one is available		
			try
			{
				defaultSchema = (String)connection.call("database", "getDefaultSchema", 
				                                        new Object[] {dataSourcesBook.getValue("URL"), dataSourcesBook.getValue("USERNAME"), dataSourcesBook.getValue("PASSWORD")});
			}
			catch (Throwable th)
			{
				defaultSchema = null;
				debug(th);
			}

			// set default values
			String schemaName = tableRow.getValueAsString("TABLE_SCHEMA");
			if (schemaName == null)
			{
				if (defaultSchema == null)
				{
					// A new table needs a schema; without a default schema from the database there
					// is nothing to fall back on.
					throw new Exception("Default schema for this database is unknown, because the database user hasn't enough rights.");
				}
				else
				{
					schemaName = defaultSchema;
				}
			}

			String tableName = tableRow.getValueAsString("TABLE_NAME");
			if (tableName == null)
			{
				// set default name, without the work screen suffix
				tableName = VisionXUtil.formatSQLName(VisionXUtil.removeWorkScreenSuffix(workScreensBook.getValueAsString("NAME")));
			}

			// create database and server objects
			names = processCreateDataObjects(defaultSchema, schemaName, tableName, 0, 0, isNew);

			if (!dontCreateRemoteDataBook)
			{
				// create the new remote data books
				processCreateRemoteDataBooks(schemaName, names.getTableName(), names.getServerObjectName());
			}

			// set data book on the wizard
			setWizardData("SCREENDATA_DATABOOK", screenDataBook);
			setWizardData("SCREENDATA_MASTER_TABLE_SCHEMA", schemaName);
			setWizardData("SCREENDATA_MASTER_TABLE", names.getTableName());

			// set data book on the wizard
			String tableLabel = tableRow.getValueAsString("LABEL");
			if (tableLabel == null)
			{
				tableLabel = workScreensBook.getValueAsString("TEXT");
			}
			setWizardData("SCREENDATA_MASTER_TABLE_LABEL", tableLabel);
			setWizardData("SCREENDATA_MASTER_SERVER_OBJECT_NAME", names.getServerObjectName());
		}

		// remove remaining reference(s)
		linkTablesBook = null;
	}
	
	
	/**
	 * Modify all tables and objects of the existing work screen. In complete mode all tables are created in detail mode.
	 * 
	 * @throws Throwable if anything fails
	 */
	public void processModifyDataObjects() throws Throwable
	{
		EmbeddedApplication embeddedApp = getWizardManager().getVisionX().getCurrentApplication();
		if (embeddedApp != null)
		{
			embeddedApp.clearGlobalMetaData();
		}

		//create or modify Tables
		processCreateDataObjects();

		// clear cache of the designer
		connection.call("resourceAccess", "clearMetaDataCache", new Object[] {getDataBook("applications").getValueAsString("NAME")});
	}
	
	
	/**
	 * Creates all objects and models for the database and the server.
	 * 
	 * @param defaultSchema the name of the available default schema.
	 * @param schema the name of the DB-Schema the table is using.
	 * @param tableName the original name of the DB-Table.
	 * @param firstRow the row to start to work with
	 * @param indent the indent size of the <code>firstRow</code>
	 * @param newTable creating new table or not
	 * @return both table names (the normal and the short one). this is only relevant for the main table, not extra for detail tables.
	 * @throws Throwable if anything fails
	 */
	public TableNames processCreateDataObjects(String defaultSchema, String schema, String tableName, int firstRow, int indent, boolean newTable) throws Throwable
	{
		// create table and all columns
		TableNames names;
		if (newTable)
		{
			// create table
			names = createTable(schema, tableName);
		}
		else
		{
			names = new TableNames(this, tableName, shortPrefix(tableName));
			int line = tablesBook.searchNext(new Equals("SCHEMA", schema).and(new Equals("NAME", tableName)));
			tablesBook.setSelectedRow(line);
		}

		String dbTableName = names.getTableName();
		String serverNameSuffix = names.getShortName();

		// the server object name is the lower case table name
		tableName = dbTableName.toLowerCase();
		names.setTableName(tableName);

		// go fetch all aggregated positions
		for (int i = firstRow; i < screenDataBook.getRowCount(); i++)
		{
			screenDataBook.setSelectedRow(i);
			int rowIndent = ((BigDecimal)screenDataBook.getValue("INDENT")).intValue();
	
			// check if row is directly under the defined row indent
			if (rowIndent == indent)
			{
				// get current values
				String column = screenDataBook.getValueAsString("COLUMN");
				String oldColumn = screenDataBook.getValueAsString("OLD_COLUMN");
				String viewAs = screenDataBook.getValueAsString("VIEW_AS");
				String oldViewAs = screenDataBook.getValueAsString("OLD_VIEW_AS");
				String content = screenDataBook.getValueAsString("CONTENT");
				String oldContent = screenDataBook.getValueAsString("OLD_CONTENT");
				String nullable = screenDataBook.getValueAsString("NULLABLE");
				String oldNullable = screenDataBook.getValueAsString("OLD_NULLABLE");
				String toTable = screenDataBook.getValueAsString("LINK_TABLE_NAME");
				String oldToTable = screenDataBook.getValueAsString("OLD_LINK_TABLE_NAME");
				String schemaName = screenDataBook.getValueAsString("LINK_TABLE_SCHEMA");
				String oldSchemaName = screenDataBook.getValueAsString("OLD_LINK_TABLE_SCHEMA");
				String deleted = screenDataBook.getValueAsString("DELETED");

				// create or update column
				if (("Table".equals(viewAs) || (column != null && oldColumn == null)) && "N".equals(deleted) && (oldViewAs == null || viewAs.equals(oldViewAs)))
				{
					// table or column not in database, create it
					if ("Input field".equals(viewAs))
					{
						addSimpleColumn(schema, dbTableName, column);
					}
					else if ("Combobox".equals(viewAs))
					{
						addLinkedColumn(schema, dbTableName, serverNameSuffix, column, schemaName, toTable);
					}
					else if ("Table".equals(viewAs))
					{
						addDetailTable(defaultSchema, schema, dbTableName, serverNameSuffix, column, i);
					}
				}
				else if (!"Y".equals(deleted) && (oldColumn == null || oldColumn.equals(column)) && (oldViewAs == null || oldViewAs.equals(viewAs)) && (oldContent == null || oldContent.equals(content)) && (oldNullable == null || oldNullable.equals(nullable)) && (toTable == null || oldToTable == null || toTable.equals(oldToTable)) && (schemaName == null || oldSchemaName == null || schemaName.equals(oldSchemaName)))
				{
					// no change - nothing to do
					continue;
				}
				else
				{
					// Update column
					if ("Y".equals(deleted))
					{
						if ("Table".equals(oldViewAs))
						{
							// get table to delete
							String detailSchema = screenDataBook.getValueAsString("TABLE_SCHEMA");
							String detailTable = screenDataBook.getValueAsString("TABLE_NAME");
							
							// get table's row number
							int detailRow = tablesBook.searchNext(new Equals("SCHEMA", detailSchema).and(new Equals("NAME", detailTable)));
							if (detailRow >= 0)
							{
								// mark as deleted
								tablesBook.setSelectedRow(detailRow);
								tablesBook.delete(); 
								tablesBook.saveAllRows();
								
								// select the current table again
								tablesBook.setSelectedRow(tablesBook.searchNext(new Equals("SCHEMA", schema).and(new Equals("NAME", dbTableName))));
							}
						}
						else
						{
							// delete column
							int columnRow = columnsBook.searchNext(new Equals("NAME", oldColumn));
							if (columnRow >= 0)
							{
								// select column
								columnsBook.setSelectedRow(columnRow);
	
								// fetch constraint to be deleted
								int fkLine = keysBook.searchNext(new Equals("TYPE", "FK").and(new Equals("COLUMNS", oldColumn).or(new Like("COLUMNS", oldColumn+",*")).or(new Like("COLUMNS", "*,"+oldColumn)).or(new Like("COLUMNS", "*,"+oldColumn+",*"))));
								if (fkLine >= 0)
								{
									// select line
									keysBook.setSelectedRow(fkLine);
	
									// delete fk
									keysBook.delete(); 
									keysBook.saveAllRows();
								}
								// delete column
								columnsBook.delete(); 
								columnsBook.saveAllRows();
							}
						}
					}
					else
					{
						// View as
						if (!viewAs.equals(oldViewAs))
						{
							String dbUrl = dataSourcesBook.getValueAsString("URL");
							String dbUser = dataSourcesBook.getValueAsString("USERNAME");
							String dbPassword = dataSourcesBook.getValueAsString("PASSWORD");

							if ("Input field".equals(oldViewAs) && "Combobox".equals(viewAs))
							{
								// The new link column is added as nullable first, because existing
								// rows have no value yet; the mandatory flag is restored after the
								// values are copied.
								if ("N".equals(nullable))
								{
									// first set to nullable
									screenDataBook.setValue("NULLABLE", "Y");
								}
								// add link column
								addLinkedColumn(schema, dbTableName, serverNameSuffix, column, schemaName, toTable);

								String linkSchema = screenDataBook.getValueAsString("LINK_TABLE_SCHEMA");
								String linkTable = screenDataBook.getValueAsString("LINK_TABLE_NAME");
								String linkColumn = screenDataBook.getValueAsString("COLUMN");

								// copy old column values into the combobox table
								connection.call("database", "copyColumnValuesToLinkTable", new Object[] {dbUrl, dbUser, dbPassword, schema, dbTableName, oldColumn, linkSchema, linkTable, column, linkColumn});

								// check if the combobox is mandatory
								if ("N".equals(nullable))
								{
									// set new column to mandatory
									int newColumnRow = columnsBook.searchNext(new Equals("NAME", linkColumn));
									if (newColumnRow >= 0)
									{
										columnsBook.setSelectedRow(newColumnRow);
										columnsBook.setValue("NULLABLE", "N");
										columnsBook.saveSelectedRow();
									}
								}

								// delete old column
								int oldColumnRow = columnsBook.searchNext(new Equals("NAME", oldColumn));
								if (oldColumnRow >= 0)
								{
									// select line
									columnsBook.setSelectedRow(oldColumnRow);
									
									// delete selection
									columnsBook.delete(); 
									columnsBook.saveSelectedRow();
								}
							}
							else if ("Combobox".equals(oldViewAs) && "Input field".equals(viewAs))
							{
								if ("N".equals(nullable))
								{
									// first set to nullable
									screenDataBook.setValue("NULLABLE", "Y");
								}

								// add the column for the input field
								addSimpleColumn(schema, dbTableName, column);

								// link table exists
								int fkLine = keysBook.searchNext(new Equals("TYPE", "FK").and(new Like("COLUMNS", "*" + oldColumn + "*")));

								String[] referenceColumns = null;
								String[] oldReferenceColumns = null;
								if (fkLine >= 0)
								{
									keysBook.setSelectedRow(fkLine);

									// get parameter for later deletion
									referenceColumns = VisionXUtil.convertStringToColumnList(keysBook.getValueAsString("REF_COLUMNS"));
									oldReferenceColumns = VisionXUtil.convertStringToColumnList(keysBook.getValueAsString("COLUMNS"));
								}

								// copy the referenced values into the new column
								connection.call("database", "copyLinkTableValuesToRefTableColumn", new Object[] {dbUrl, dbUser, dbPassword, oldSchemaName, oldToTable, screenDataBook.getValue("OLD_LINKCOLUMNS"), referenceColumns, schema, dbTableName, column, oldReferenceColumns});

								// check if the combobox is mandatory
								if ("N".equals(nullable))
								{
									// set new column to mandatory
									int columnRow = columnsBook.searchNext(new Equals("NAME", column));
									if (columnRow >= 0)
									{
										columnsBook.setSelectedRow(columnRow);
										columnsBook.setValue("NULLABLE", "N");
										columnsBook.saveSelectedRow();
									}
								}
								
								// delete old constraint
								keysBook.delete(); 
								keysBook.saveSelectedRow();
								
								// delete old link column
								for (int j = 0; j < oldReferenceColumns.length; j++)
								{
									// delete old column
									int columnRow = columnsBook.searchNext(new Equals("NAME", oldReferenceColumns[j]));
									if (columnRow >= 0)
									{
										// select line
										columnsBook.setSelectedRow(columnRow);
										
										// delete selection
										columnsBook.delete(); 
										columnsBook.saveSelectedRow();
									}
								}
							}
							else if ("Input field".equals(oldViewAs) && "Table".equals(viewAs))
							{
								// is table
								String fkColumn = addDetailTable(defaultSchema, schema, dbTableName, serverNameSuffix, column, i);

								String toSchema = screenDataBook.getValueAsString("TABLE_SCHEMA");
								String toTable1 = screenDataBook.getValueAsString("TABLE_NAME");

								// A field converted to a table keeps the source column in
								// OLD_COLUMN; the current column is used only when there is no old
								// one.
								String whereColumn = oldColumn;
								if (whereColumn == null)
								{
									whereColumn = column;
								}

								connection.call("database", "copyColumnValuesToDetailTable", new Object[] {dbUrl, dbUser, dbPassword, schema, dbTableName, whereColumn, toSchema, toTable1, column, fkColumn});

								// delete old column
								int columnRow = columnsBook.searchNext(new Equals("NAME", whereColumn));
								if (columnRow >= 0)
								{
									// select line
									columnsBook.setSelectedRow(columnRow);
									
									// delete selection
									columnsBook.delete(); 
									columnsBook.saveSelectedRow();
								}
							}
						}
						// Renaming or datatype changed
						else if (!column.equals(oldColumn) || !content.equals(oldContent) || !nullable.equals(oldNullable))
						{
							// change column
							String label = screenDataBook.getValueAsString("LABEL");
							int changeColumn = columnsBook.searchNext(new Equals("NAME", oldColumn));
							if (changeColumn >= 0)
							{
								// select column
								columnsBook.setSelectedRow(changeColumn);

								// set mandatory
								if (!nullable.equals(oldNullable))
								{
									columnsBook.setValue("NULLABLE", screenDataBook.getValue("NULLABLE"));
									try
									{
										columnsBook.saveSelectedRow();
									}
									catch (Exception e)
									{
										debug(e);
										// Saving NOT NULL fails while rows still hold nulls; the
										// database error is replaced by a message the user can
										// read.
										throw new Exception("'"+label+"' couldn't set to mandatory, because one ore more rows are empty!");
									}
								}

								// set column rename
								if (!column.equals(oldColumn))
								{
									columnsBook.setValue("NAME", column);
									columnsBook.saveSelectedRow();
								}
								
								// set new datatype
								if (!content.equals(oldContent))
								{
									columnsBook.setValues(new String[] {"TYPE", "LENGTH", "PRECISION", "SCALE", "DEFAULT_VALUE"}, new Object[] {screenDataBook.getValue("DATATYPE"), screenDataBook.getValue("LENGTH"), screenDataBook.getValue("PRECISION"), screenDataBook.getValue("SCALE"), screenDataBook.getValue("DEFAULT_VALUE")});
									try
									{
										columnsBook.saveSelectedRow();
									}
									catch (Exception e)
									{
										debug(e);
										throw new Exception("'"+label+"' couldn't changed from '"+oldContent+"' to '"+content+"'! - Not all values can be converted to '"+content+"'.");
									}
								}
							}
						}
					}
				}
			}
			else
			{
				// see next row
				if (rowIndent < indent)
				{
					// all is done
					break;
				}
			}
		}

		// Tables in the default schema get a writeback table without a schema prefix, so the
		// server object does not depend on the schema name.
		if (defaultSchema != null && schema.equals(defaultSchema))
		{
		    ensureServerObject(tableName, null, dbTableName);
		}
		else
		{
		    ensureServerObject(tableName, schema, dbTableName);
		}
		
		return names;
	}


	/**
	 * Creates or updates the remote data books of the work screen.
	 * 
	 * @param schema the name of the DB-Schema.
	 * @param tableName the (real) name of the DB-Table.
	 * @param serverObjectName the ServerObject name
	 * @throws Throwable if anything fails
	 */
    public void processCreateRemoteDataBooks(String schema, String tableName, String serverObjectName) throws Throwable
	{
		// get designer
		UIDesigner designer = getWizardManager().getVisionX().getCurrentApplication().getDesigner();

		// get the object of work screen
		SimpleJavaSource instances = (SimpleJavaSource)workScreensBook.getValue("INSTANCES");
		DataSourceWorkScreen screen = (DataSourceWorkScreen)instances.getFieldValue("this");
		RemoteDataSource dataSource = screen.getDataSource();
		// The connection is reopened so the server sees the objects created above before the
		// remote data books are opened.
		dataSource.getConnection().reopen();

		// get existing remote data book
		RemoteDataBook mainDataBook = (RemoteDataBook)getWizardData("DATABOOK");
		if (mainDataBook == null)
		{
			// create and open data book
			mainDataBook = new RemoteDataBook();
			mainDataBook.setDataSource(dataSource);
			mainDataBook.setName(serverObjectName);
			mainDataBook.open();
			designer.createOrUpdateModel(mainDataBook);
		}
		else
		{
			// update remote data book
			reloadBookWithMaster(mainDataBook, (ReferenceDefinition)masterTableRow.getValue("REFERENCEDEFINITION"));
		}

		// get all data books
		IDataBook[] detailDataBooks = mainDataBook.getDetailDataBooks();
		for (int i = 0; i < detailDataBooks.length; i++)
		{
			// check if the detail table is deleted
			boolean existingTable = false;
			int rowCount = screenDataBook.getRowCount();
			for (int c = 0; c < rowCount; c++)
			{
				IChangeableDataRow row = screenDataBook.getDataRow(c);
				// A detail book whose table row is marked deleted is not reloaded; it is removed
				// further down.
				if ("Table".equals(row.getValue("VIEW_AS")) && "Y".equals(row.getValue("DELETED")))
				{
					if (detailDataBooks[i] == row.getValue("CONNECTED_DATABOOK"))
					{
						existingTable = true;
						break;
					}
				}
			}
			if (!existingTable)
			{
				// reload the detail data book with its master reference
				reloadBookWithMaster(detailDataBooks[i], detailDataBooks[i].getMasterReference());
			}
		}

		// get all sync columns
		String[] syncColumns = instances.getFieldNames();

		// load all object list
		serverObjectsBook.fetchAll();

		// go fetch all aggregated positions
		for (int i = 0; i < screenDataBook.getRowCount(); i++)
		{
			screenDataBook.setSelectedRow(i);

			// get current values
			String column = screenDataBook.getValueAsString("COLUMN");
			String oldColumn = screenDataBook.getValueAsString("OLD_COLUMN");
			String viewAs = screenDataBook.getValueAsString("VIEW_AS");
			String oldViewAs = screenDataBook.getValueAsString("OLD_VIEW_AS");
			String content = screenDataBook.getValueAsString("CONTENT");
			String oldContent = screenDataBook.getValueAsString("OLD_CONTENT");
			String nullable = screenDataBook.getValueAsString("NULLABLE");
			String oldNullable = screenDataBook.getValueAsString("OLD_NULLABLE");
			String toTable = screenDataBook.getValueAsString("LINK_TABLE_NAME");
			String oldToTable = screenDataBook.getValueAsString("OLD_LINK_TABLE_NAME");
			String schemaName = screenDataBook.getValueAsString("LINK_TABLE_SCHEMA");
			String oldSchemaName = screenDataBook.getValueAsString("OLD_LINK_TABLE_SCHEMA");
			String editor = screenDataBook.getValueAsString("CELLEDITOR");
			String label = screenDataBook.getValueAsString("LABEL");
			String oldLabel = screenDataBook.getValueAsString("OLD_LABEL");
			String deleted = screenDataBook.getValueAsString("DELETED");
			int indent = ((BigDecimal)screenDataBook.getValue("INDENT")).intValue();
			IDataBook dataBook = (IDataBook)screenDataBook.getValue("CONNECTED_DATABOOK");

			if ((column != null && oldColumn == null && "N".equals(deleted))
				|| ("Table".equals(viewAs) && oldViewAs != null && (!oldViewAs.equals(viewAs)
						|| screenDataBook.getValueAsString("CONNECTED_DATABOOK") == null)))
			{
				// table or column not in database, create it
				if ("Table".equals(viewAs))
				{
					// An existing detail table whose view type did not change already has its data
					// book, so nothing has to be created.
					if (screenDataBook.getValueAsString("OLD_TABLE_NAME") != null && (oldViewAs == null || oldViewAs.equals(viewAs)) && screenDataBook.getValueAsString("CONNECTED_DATABOOK") != null)
					{
						// do nothing on changes in detail tables without table type changes
						continue;
					}

					// set detail table name
					String detailTableName = screenDataBook.getValueAsString("TABLE_NAME");
					
					// get server object
					String detailServerObject = screenDataBook.getValueAsString("SERVER_OBJECT_NAME");

					// get both links
					String[] links = getFKColumns(schema, tableName, detailTableName);
					// Both sides of the foreign key are upper-cased to match the column names of
					// the remote row definition.
					String[] localLinks = VisionXUtil.convertStringToColumnList(links[0].toUpperCase());
					String[] detailLinks = VisionXUtil.convertStringToColumnList(links[1].toUpperCase());

					// create and open data book
					RemoteDataBook detailDataBook = new RemoteDataBook();
					detailDataBook.setDataSource(dataSource);
					detailDataBook.setName(detailServerObject);
					detailDataBook.setMasterReference (new ReferenceDefinition(localLinks, mainDataBook, detailLinks));
					detailDataBook.open();
					dataBook = detailDataBook;

					// check if detail table has changed
					if (oldViewAs != null && !oldViewAs.equals(viewAs))
					{
						invokeColumnUpdate(designer, instances, syncColumns, mainDataBook, oldColumn, oldLabel, null, null);
					}

					// set connected data book on all connected objects
					int currentRow = screenDataBook.getSelectedRow();
					for (int detailRowLine = i + 1; detailRowLine < screenDataBook.getRowCount(); detailRowLine++)
					{
						screenDataBook.setSelectedRow(detailRowLine);
						int detailIndent = ((BigDecimal)screenDataBook.getValue("INDENT")).intValue();

						// Rows with indent 1 that directly follow the table row are its columns;
						// the first row with another indent ends the table.
						if (detailIndent != 1)
						{
							// nothing to do
							break;
						}

						// set connected data book
						screenDataBook.setValue("CONNECTED_DATABOOK", detailDataBook);
					}
					screenDataBook.setSelectedRow(currentRow);
					screenDataBook.setValue("CONNECTED_DATABOOK", detailDataBook);
				}
				else
				{
					// set connected data book
					if (screenDataBook.getValueAsString("CONNECTED_DATABOOK") == null)
					{
						if (indent == 0)
						{
							screenDataBook.setValue("CONNECTED_DATABOOK", mainDataBook);
						}
						else
						{
							// detail table
							screenDataBook.setValue("CONNECTED_DATABOOK", screenDataBook.getDataRow(i - 1).getValue("CONNECTED_DATABOOK"));
						}

						// set sync property
						dataBook = (IDataBook)screenDataBook.getValue("CONNECTED_DATABOOK");
						try
						{
							ColumnView columnView = dataBook.getRowDefinition().getColumnView(ITableControl.class);
							if (columnView != null)
							{
								String linkedColumnName = findLinkedColumn(dataBook, column);
								if (linkedColumnName != null)
								{
									// get the linked columns in reference
									column = linkedColumnName;
								}
								
								// add new column to view
								if (columnView.getColumnNameIndex(column.toUpperCase()) < 0)
								{
									columnView.addColumnNames(new String[]{column.toUpperCase()});
								}
							}
						}
						catch (Exception e)
						{
							// column not available
						}
					}
				}
			}
			else if ("Y".equals(deleted) || (oldColumn != null && !oldColumn.equals(column))
					|| (oldLabel != null && !oldLabel.equals(label))
					|| (oldViewAs != null && !oldViewAs.equals(viewAs))
					|| (oldContent != null && (!oldContent.equals(content)))
					|| (oldNullable != null && (!oldNullable.equals(nullable)))
					|| (toTable != null && oldToTable != null && (!toTable.equals(oldToTable)))
					|| (schemaName != null && oldSchemaName != null && (!schemaName.equals(oldSchemaName))))
			{
				// update column, if available
				if ("Y".equals(deleted) || (oldViewAs != null && !oldViewAs.equals(viewAs)))
				{
					if ("Table".equals(viewAs))
					{
						if ("Y".equals(deleted))
						{
							// remove work screen element
							WizardUtil.deleteWorkScreenElements(getWizardManager(), dataBook, designer, instances);
							dataBook.close();
						}
						// else nothing to do - just synchronize
					}
					else
					{
						// delete workscreen element
						String columnName = oldColumn;
						String labelName = column;
						// For a former combobox the visible column is the linked display column
						// kept in OLD_LINKCOLUMN, not the foreign key column.
						if (oldViewAs != null && "Combobox".equals(oldViewAs))
						{
							// delete old combo box
							columnName = screenDataBook.getValueAsString("OLD_LINKCOLUMN");
						}
						else
						{
							// column name must be the set column name in the combobox
							labelName = findLinkedColumn(dataBook, column);
						}
						
						if ("Y".equals(deleted))
						{
							// mark as deleted
							labelName = null;
							label = null;
						}

						// synchronize
						invokeColumnUpdate(designer, instances, syncColumns, dataBook, columnName, oldLabel, labelName, label);
					}
				}
				else
				{
					if ((oldColumn != null && !column.equals(oldColumn)) || (oldLabel != null && !label.equals(oldLabel)))
					{
						// resync column
						if ("Combobox".equals(viewAs))
						{
							// find linked column
							String labelName = findLinkedColumn(dataBook, column);
							invokeColumnUpdate(designer, instances, syncColumns, dataBook, labelName, oldLabel, labelName, label);
						}
						else
						{
							// change column
							invokeColumnUpdate(designer, instances, syncColumns, dataBook, oldColumn, oldLabel, column, label);
						}
					}
				}
			}

			if (!"Table".equals(viewAs) && column != null && "N".equals(deleted))
			{
				// set cell editor
				if (dataBook != null && editor != null)
				{
					// get editor
					Object object = instances.execute(editor);

					// set cell editor
					if (object instanceof ICellEditor)
					{
						dataBook.getRowDefinition().getColumnDefinition(column.toUpperCase()).getDataType().setCellEditor((ICellEditor)object);
					}
				}
				// get the column to label
				String columnName = column;
				if (dataBook != null && "Combobox".equals(viewAs))
				{
					columnName = findLinkedColumn(dataBook, column);
				}

				if (columnName != null)
				{
					// set column label
					if (dataBook != null && dataBook.getRowDefinition() != null)
					{
						try
						{
							ColumnDefinition columnDefinition = dataBook.getRowDefinition().getColumnDefinition(columnName.toUpperCase());
							if (columnDefinition != null && label != null)
							{
								columnDefinition.setLabel(label);
							}
						}
						catch (ModelException me)
						{
							// column not found - label set not possible
							error(me);
						}
					}
				}
			}
		}
		
		// fix the editor columns
		fixEditorColumns(designer, instances, syncColumns, mainDataBook);

		// save changes
		designer.createOrUpdateModel(mainDataBook);

		IDataBook[] allDataBooks = mainDataBook.getDetailDataBooks();
		for (int i = 0; i < allDataBooks.length; i++)
		{
			fixEditorColumns(designer, instances, syncColumns, allDataBooks[i]);

			// save changes
			designer.createOrUpdateModel(allDataBooks[i]);
		}

		// set all remaining properties
		syncColumns = instances.getFieldNames();
		for (int i = 0; i < syncColumns.length; i++)
		{
			Object editor = instances.getFieldValue(syncColumns[i]);
			if (editor instanceof IEditor)
			{
				// column name has a hidden alias
				IEditor updater = ((IEditor)editor);
				String columnName = updater.getColumnName();
				// Setting the same name again makes the editor resolve the alias against the
				// reloaded row definition.
				updater.setColumnName(columnName);
			}
		}

		// reload all work screen titles
		designer.doReloadAllWorkScreens();
	}
	
	
	/**
	 * Fixes the columns of all content editors.
	 * 
	 * @param designer the ui designer
	 * @param sourceFile the java source of the work screen
	 * @param syncColumns the field names of the work screen
	 * @param wrongDataBook the data book to fix
	 * @throws Exception if updating the columns fails
	 */
	private void fixEditorColumns(UIDesigner designer, SimpleJavaSource sourceFile, String[] syncColumns, IDataBook wrongDataBook) throws Exception
	{
		IRowDefinition rowDefinition = wrongDataBook.getRowDefinition();
		
		try
		{
			// remove wrong columns from column view
			ColumnView columnView = rowDefinition.getColumnView(ITableControl.class);
			String[] columnNames = columnView.getColumnNames();
			for (int i = 0; i < columnNames.length; i++)
			{
				// Columns left in the table view that no longer exist in the row definition are
				// removed, because the view would otherwise refer to unknown columns.
				if (rowDefinition.getColumnDefinitionIndex(columnNames[i]) < 0)
				{
					columnView.removeColumnNames(new String[] {columnNames[i]});
				}
			}
		}
		catch (Exception e)
		{
			// column view undefined or wrong name
		}		

		for (int i = 0; i < syncColumns.length; i++)
		{
			Object content = sourceFile.getFieldValue(syncColumns[i]);
			if (content instanceof IEditor)
			{
				// get databook from editor
				IEditor editor = (IEditor) content;
				IDataRow dataRow = editor.getDataRow();
				String columnName = editor.getColumnName();
				// the editor's column is missing in its data book
				if (dataRow instanceof IDataBook 
					&& columnName != null
					&& dataRow.getRowDefinition().getColumnDefinitionIndex(columnName) < 0)
				{
					String label = ColumnMetaData.getDefaultLabel(columnName);
					invokeColumnUpdate(designer, sourceFile, syncColumns, (IDataBook)dataRow, columnName, label, null, null);
				}
			}
		}
	}


	/**
	 * Adds all columns of the table into the screen edit data book table.
	 * 
	 * @param schema the name of the PARENT_TABLE's schema
	 * @param tableName the name of the PARENT_TABLE
	 * @param detailMode <code>true</code> if the columns get inserted by an aggregated table
	 * @param springDataBook the data book to use
	 * @throws ModelException if adding fails
	 */
	private void addDataBookColumns(String schema, String tableName, boolean detailMode, IDataBook springDataBook) throws ModelException
	{
		boolean activateRow = true;

		// fetch all columns
		columnsBook.fetchAll();

		// initialize all edit properties
		for (int i = 0; i < columnsBook.getRowCount(); i++)
		{
			// set line
			columnsBook.setSelectedRow(i);

			// check if column is master table
			boolean linkTable = false;
			String columnName = columnsBook.getValueAsString("NAME");
			String label = StringUtil.formatInitCap(columnName);

			boolean identityColumn = false;
			// The key's COLUMNS value is a comma separated list; the four tests match the column
			// alone, first, last or in the middle, so "ID" does not match "PID".
			int fkLine = keysBook.searchNext(new Equals("TYPE", "FK").and(new Equals("COLUMNS", columnName).or(new Like("COLUMNS", columnName+",*")).or(new Like("COLUMNS", "*,"+columnName)).or(new Like("COLUMNS", "*,"+columnName+",*"))));
			if (fkLine >= 0)
			{
				// link table exists
				keysBook.setSelectedRow(fkLine);

				String refColumns = keysBook.getValueAsString("COLUMNS");

				// Only a key whose column list is this column alone or starts with it is treated
				// as a link; other keys leave the column as a plain field.
				if (columnName.equals(refColumns) || (refColumns.indexOf(columnName+",") >= 0))
				{
					// save old values
					String keyTable = keysBook.getValueAsString("REF_TABLE_SCHEMA");
					String keyName = keysBook.getValueAsString("REF_TABLE_NAME");

					// it's a foreign key column
					identityColumn = true;

					//resolve link table
					int newColumnLine = -1;
					int selectedRow = tablesBook.getSelectedRow();
					int tableLine = tablesBook.searchNext(new Equals("SCHEMA", keyTable).and(new Equals("NAME", keyName)));
					if (tableLine >= 0)
					{
						// select key table
						tablesBook.setSelectedRow(tableLine);
						
						String ref_columns = null;
						// This runs after the key table was selected, so the keys and columns
						// books show that table; the primary key columns are skipped when looking
						// for a display column.
						fkLine = keysBook.searchNext(new Equals("TYPE", "PK"));
						if (fkLine >= 0)
						{
							//save the primary keys
							ref_columns = keysBook.getDataRow(fkLine).getValueAsString("COLUMNS");
						}

						int backupColumn = -1;

						// select key table
						columnsBook.fetchAll();
						for (int refColumn = 0; refColumn < columnsBook.getRowCount(); refColumn++)
						{
							// select next line
							columnsBook.setSelectedRow(refColumn);
							
							// is not a primary key column
							String localColumnName = columnsBook.getValueAsString("NAME");
							// ref_columns is null when the key table has no primary key; then every
							// column is a candidate.
							if (!localColumnName.equals(ref_columns) && (ref_columns == null || ref_columns.indexOf(localColumnName+",") < 0))
							{
								if (columnsBook.getValueAsString("TYPE").equals("StringDataType"))
								{
									// is a string column
									newColumnLine = refColumn;
									break;
								}

								if (backupColumn == -1)
								{
									// use first free column for string columns
									backupColumn = refColumn;
								}
							}
						}
						if (newColumnLine == -1)
						{
							// only take a backup column
							newColumnLine = backupColumn;
						}

						// select placeholder column
						if (newColumnLine != -1 && ((springDataBook == null && !detailMode)
							|| (springDataBook != null && springDataBook.getMasterReference() == null)))
						{
							// this is not a detail table, use link table
							linkTable = true;
						}
					}

					if (linkTable)
					{
						// just set name and columns for current table
						screenDataBook.setValues(new String[] { "VIEW_AS_LANG", "VIEW_AS_IMAGE", "VIEW_AS" }, new Object[] { translate("Combobox"), translate("Combobox"), "Combobox" });
	
						// set cross table
						String fkColumn = StringUtil.formatInitCap(keyName);

						// set link table
						screenDataBook.setValues(new String[] { "LINK_TABLE_SCHEMA", "LINK_TABLE_NAME", "OLD_LINK_TABLE_SCHEMA", "OLD_LINK_TABLE_NAME" }, new Object[] { keyTable, keyName, keyTable, keyName });
						screenDataBook.setValue("LINK_TABLE_LABEL", fkColumn);

						// create default label
						String columnNames = setLinkColumns();
						if (columnNames != null)
						{
							// set to default, since link columns already exists in label
							if (StringUtil.like(fkColumn.toLowerCase(), "*"+columnNames.toLowerCase()+"*")
									|| (columnNames.length() > 0 && StringUtil.like(fkColumn.toLowerCase(), "*"+columnNames.substring(0, columnNames.length()-1).toLowerCase()+"*")))
							{
								int rowNumber = screenDataBook.searchNext(new Equals("LABEL", columnNames));

								if (rowNumber < 0)
								{
									label = columnNames;
								}
								else
								{
									int searchIndex = label.indexOf(' ');
									// On a label clash, prefixes ending at each blank are tried
									// until one is free; when none is free the full label is kept.
									while (searchIndex >= 0 && ((screenDataBook.searchNext(new Equals("LABEL", label.substring(0, searchIndex+1))) >= 0)))
									{
										// search double label
										searchIndex = label.indexOf(' ', searchIndex+1);
									}
									if (searchIndex >= 0)
									{
										label = label.substring(0, searchIndex+1);
									}
								}
							}
							else
							{
								if (screenDataBook.searchNext(new Equals("LABEL", fkColumn + ' ' + columnNames)) < 0)
								{
									label = fkColumn + ' ' + columnNames;
								}
								else
								{
									int searchIndex = label.indexOf(' ');
									while (searchIndex >= 0 && ((screenDataBook.searchNext(new Equals("LABEL", label.substring(0, searchIndex+1) + columnNames)) >= 0)))
									{
										// search double label
										searchIndex = label.indexOf(' ', searchIndex+1);
									}
									if (searchIndex < 0)
									{
										label += (" " + columnNames);
									}
									else
									{
										label = label.substring(0, searchIndex+1) + columnNames;
									}
								}
							}
						}
						screenDataBook.setValue("OLD_LINKCOLUMNS", screenDataBook.getValue("LINK_COLUMNS"));

						// set values for new link table
						if (newColumnLine != -1)
						{
							columnsBook.setSelectedRow(newColumnLine);
							applyColumnMetaData();
						}
					}
	
					// The selections were moved to the key table above and are put back so the
					// next loop pass reads the right column.
					tablesBook.setSelectedRow(selectedRow);
					columnsBook.setSelectedRow(i);
					if (linkTable)
					{
						// synchronized with link columns value
						screenDataBook.setValue("NULLABLE", columnsBook.getValue("NULLABLE"));
					}
				}
			}

			// insert line if no fk column found or a link table is used
			if ((!identityColumn && !RowDefinition.isColumnIgnored(columnName)) || (identityColumn && linkTable))
			{
				// values are set already - set current column values
				String crossSchema = tablesBook.getValueAsString("SCHEMA");
				String crossTable = tablesBook.getValueAsString("NAME");
				screenDataBook.setValues(new String[] { "LABEL", "OLD_LABEL", "TABLE_SCHEMA", "TABLE_NAME", "OLD_TABLE_SCHEMA", "OLD_TABLE_NAME", "COLUMN", "OLD_COLUMN", "MANUAL" }, new Object[] { label, label, crossSchema, crossTable, crossSchema, crossTable, columnName, columnName, "N" });
				screenDataBook.setValue("COLUMN", columnName);
				screenDataBook.setValue("OLD_COLUMN", columnName);

				if (!identityColumn)
				{
					// use meta data from database
					applyColumnMetaData();
				}
				// deletion will handle adding of a placeholder 
				screenDataBook.setValues(new String[] { "OLD_VIEW_AS", "OLD_NULLABLE" }, screenDataBook.getValues(new String[] { "VIEW_AS", "NULLABLE" }));

				// set content image/name
				if (contentTypesBook.getFilter() != null)
				{
					contentTypesBook.setFilter(null);
				}
				int line = contentTypesBook.searchNext(new Equals("NAME", screenDataBook.getValue("CONTENT_LANG")));
				if (line >= 0)
				{
					screenDataBook.setValues(contentReference.getColumnNames(), contentTypesBook.getDataRow(line).getValues(contentReference.getReferencedColumnNames()));
				}

				if (detailMode)
				{
					screenDataBook.setValue("INDENT", BigDecimal.ONE);
					screenDataBook.setValue("PARENT_TABLE", crossTable);
				}

				screenDataBook.saveSelectedRow();
				screenDataBook.setInsertEnabled(true);
				// Each saved row is followed by a fresh insert, so the book always ends with an
				// empty row.
				screenDataBook.insert(false);
				
				// In detail mode the table row is put in once, before the first column of that
				// table; activateRow stops it for the later columns.
				if (detailMode && activateRow)
				{
					// insert head row
					int currentRow = screenDataBook.getSelectedRow();
					
					// insert line no. -1
					screenDataBook.setSelectedRow(currentRow-1);
					screenDataBook.insert(true);

					// -> set to table type
					doSetToTable();

					// set table name and schema (and original ones)
					screenDataBook.setValues(new String[] { "INDENT", "TABLE_SCHEMA", "TABLE_NAME", "OLD_TABLE_SCHEMA", "OLD_TABLE_NAME", "MANUAL" }, new Object[] { BigDecimal.ZERO, crossSchema, crossTable, crossSchema, crossTable, "N" });
					screenDataBook.setValue("OLD_VIEW_AS", screenDataBook.getValue("VIEW_AS"));

					// set table label
					String viewName = StringUtil.formatInitCap(tablesBook.getValueAsString("NAME"));
					screenDataBook.setValue("LABEL", viewName);
					
					// delete fields of -1 row
					screenDataBook.setValue("CONTENT_LANG", null);
					screenDataBook.setValue("CONTENT", null);
					screenDataBook.setValue("OLD_CONTENT", null);
					screenDataBook.setValue("CONTENT_AS_IMAGE", null);

					// set old column content
					screenDataBook.saveSelectedRow();
					screenDataBook.setSelectedRow(currentRow + 1);
					
					// insert from now on per manual action
					activateRow = false;
				}
			}
		}
		screenDataBook.saveSelectedRow();
	}


	/**
	 * Apply all Metadata to the contentType of the selected column.
	 * 
	 * @throws ModelException if fetching databooks fails
	 */
	private void applyColumnMetaData() throws ModelException
	{
		// apply meta data
		screenDataBook.setValues(new String[] { "CONTENT_AS_IMAGE", "CONTENT_LANG" }, new Object[] { null, null});
		Object lengthValue = columnsBook.getValue("LENGTH");
		int columnLength = -1;
		if (lengthValue != null)
		{
			columnLength = ((BigDecimal)lengthValue).intValue();
		}
		Object precisionValue = columnsBook.getValue("PRECISION");
		int columnPrecision = -1;
		if (precisionValue != null)
		{
			columnPrecision = ((BigDecimal)precisionValue).intValue();
		}
		Object columnScaleValue = columnsBook.getValue("SCALE");
		String columnType = columnsBook.getValueAsString("TYPE");
		String columnName = columnsBook.getValueAsString("NAME");

		if (contentTypesBook.getFilter() != null)
		{
			contentTypesBook.setFilter(null);
		}
		if ("BooleanDataType".equals(columnType))
		{
			screenDataBook.setValues(new String[] { "CONTENT_AS_IMAGE", "CONTENT_LANG", "CONTENT", "OLD_CONTENT" }, 
								     new Object[] { translate(CONTENT_YES_NO), translate(CONTENT_YES_NO),
								                    CONTENT_YES_NO, CONTENT_YES_NO });
			screenDataBook.setValue("CELLEDITOR", null);
		}
		else
		{
			// get matching column type
			int foundLine = -1;

			// exact line
			if (foundLine < 0 && columnLength > 0 && !"BinaryDataType".equals(columnType))
			{
				// check for next higher range
				foundLine = -1;
				// Picks the content type with the smallest LENGTH that is still at least the
				// column length; for example a VARCHAR of 60 chooses a 100 type over a 255 type.
				int found = Integer.MAX_VALUE;
				And exact = new Equals("DATATYPE", columnType).and(new GreaterEquals("LENGTH", lengthValue));
				int nextLine = contentTypesBook.searchNext(exact, 0);
				while (nextLine >= 0)
				{
					contentTypesBook.setSelectedRow(nextLine);
					int len = ((BigDecimal)contentTypesBook.getValue("LENGTH")).intValue();
					if (len < found || foundLine == -1)
					{
						// minimize found length
						foundLine = nextLine;
						found = len;
					}
					nextLine = contentTypesBook.searchNext(exact, nextLine+1);
				}
				
				if (foundLine < 0)
				{
					// use the null - "big" range
					foundLine = contentTypesBook.searchNext(new Equals("DATATYPE", columnType).and(new Equals("LENGTH", null)), 0);
				}
			}

			if (foundLine < 0 && columnPrecision > 0)
			{
				// check for next higher range
				foundLine = -1;
				int found = Integer.MAX_VALUE;
				// Number types must match the scale exactly and give the smallest precision that
				// is at least the column's, so NUMBER(10,2) picks a (12,2) type over a (16,2)
				// type.
				And exact = new Equals("DATATYPE", columnType)
					.and(new GreaterEquals("PRECISION_", precisionValue))
					.and(new Equals("SCALE", columnScaleValue));
				int nextLine = contentTypesBook.searchNext(exact, 0);
				while (nextLine >= 0)
				{
					contentTypesBook.setSelectedRow(nextLine);
					int len = ((BigDecimal)contentTypesBook.getValue("PRECISION_")).intValue();
					if (len < found || foundLine < 0)
					{
						// minimize found length
						foundLine = nextLine;
						found = len;
					}
					nextLine = contentTypesBook.searchNext(exact, nextLine+1);
				}

				if (foundLine < 0)
				{
					// use the null - "big" range
					foundLine = contentTypesBook.searchNext(new Equals("DATATYPE", columnType).and(new Equals("PRECISION_", null)), 0);
				}
			}

			// try to search for any line
			if (foundLine < 0)
			{
				foundLine = contentTypesBook.searchNext(new Equals("DATATYPE", columnType));
			}

			if (foundLine < 0)
			{
				// real type was not available, try other solution
				foundLine = dictionaryBook.searchNext(new LikeIgnoreCase("NAME", columnName));
				if (foundLine < 0)
				{
					// try to inverse comparison
					foundLine = dictionaryBook.searchNext(new LikeReverseIgnoreCase("NAME", columnName));
				}
				if (foundLine >= 0)
				{
					if (contentTypesBook.getFilter() != null)
					{
						contentTypesBook.setFilter(null);
					}
					foundLine = contentTypesBook.searchNext(new Equals("ID", dictionaryBook.getDataRow(foundLine).getValue("DATY_ID")));
				}
			}

			if (foundLine >= 0)
			{
				IChangeableDataRow row = contentTypesBook.getDataRow(foundLine);
				String name = row.getValueAsString("NAME_LANG");
				Object cellEditor = row.getValue("CELLEDITOR");
				screenDataBook.setValues(new String[] { "CONTENT_AS_IMAGE", "CONTENT_LANG", "CONTENT", "OLD_CONTENT", "CELLEDITOR", "OLD_CELLEDITOR" }, 
									     new Object[] { name, name, row.getValue("NAME"), row.getValue("NAME"), cellEditor, cellEditor });
			}
		}
		// Database metadata is written last so it wins over the values that came from the content
		// type lookup.
		screenDataBook.setValues(new String[] { "COLUMN", "DATATYPE", "NULLABLE", "LENGTH", "PRECISION", "SCALE", "DEFAULT_VALUE" }, 
				                 columnsBook.getValues(new String[] { "NAME", "TYPE", "NULLABLE", "LENGTH", "PRECISION", "SCALE", "DEFAULT_VALUE" }));
	}


	/**
	 * Creates a column name.
	 * 
	 * @param label the label
	 * @return the column name for the table
	 * @throws ModelException if the screenDataBook can't be read
	 */
	private String createColumnName(String label) throws ModelException
	{
		// first cut spaces and !
		label = VisionXUtil.formatSQLName(label);
        int maxLength = SharedUtil.getMaxDBObjectNameLength(null);

		// now check max length and indent
		String columnName = toDbCaseOrNull(label);
		// A name is only reworked when it differs from the current COLUMN or is too long; an
		// unchanged name that fits is kept.
		if (columnName != null
			&& (!columnName.equals(screenDataBook.getValueAsString("COLUMN"))
				|| columnName.length() > maxLength))
		{
			// special case: id
			if ("ID".equals(columnName))
			{
				// rename to user id
				columnName = "ID2";
			}

			String tmpName = columnName;
			int maxChars = maxLength;
			do
			{
				// Each pass cuts one more character until the name plus its clash number fits; for
				// a limit of 30 a 30 character name with clash 2 is cut to 29 characters, then "2"
				// is appended.
				if (tmpName.length() > maxLength)
				{
					columnName = columnName.substring(0, maxChars);
					maxChars--;
				}
				int nameCount = countColumnNameClashes(columnName, (BigDecimal)screenDataBook.getValue("INDENT"));
				if (nameCount > 0)
				{
					// insert name-suffix
					tmpName =  columnName + nameCount;
				}
				else
				{
					tmpName = columnName;
				}
			} while (tmpName.length() > maxLength);
			screenDataBook.setValue("COLUMN", tmpName);
			return tmpName;
		}
		return columnName;
	}


	/**
	 * Count a column name to check.
	 * 
	 * @param columnName the column name
	 * @param pIndentValue the indent of the columns to check
	 * @return the count of all columns with the same name
	 * @throws ModelException if counting fails
	 */
	private int countColumnNameClashes(String columnName, BigDecimal pIndentValue) throws ModelException
	{
		int nameCount = 0;
		Equals columnNameCounter = new Equals("COLUMN", columnName);
		And columnNameCounterAnd = new Equals("INDENT", pIndentValue).and(columnNameCounter);
		// The search starts at row 0 each time and moves to the next suffix; a first clash jumps
		// to 2, so names go "NAME", "NAME2", "NAME3".
		int foundRow = 0;
		while (foundRow >= 0)
		{
			foundRow = screenDataBook.searchNext(columnNameCounterAnd);
			if (foundRow >= 0)
			{
				nameCount++;
				if (nameCount == 1)
				{
					// first is without appendix
					nameCount++;
				}
				columnNameCounter.setValue(columnName + nameCount);
			}
		}
		return nameCount;
	}


	/**
	 * Creates a table name for a link table and update it.
	 * 
	 * @param refTableName the name of the link table
	 * @throws ModelException if the screenDataBook can't be read
	 */
	private void applyLinkTable(String refTableName) throws ModelException
	{
		String columns = screenDataBook.getValueAsString("LINK_TABLE_NAME");
		String toSchema = screenDataBook.getValueAsString("LINK_TABLE_SCHEMA");

		// A link table is only worked out when the row has none yet; an existing name or schema is
		// never overwritten.
		if (columns == null && toSchema == null && refTableName != null)
		{
			if (linkTablesBook == null)
			{
				initLinkTables();
			}

			String tmpName = refTableName;
			int tableNameLength = SharedUtil.getMaxDBObjectNameLength(null);
			int maxChars = tableNameLength;
			do
			{
				if (tmpName.length() > tableNameLength)
				{
					refTableName = refTableName.substring(0, maxChars);
					maxChars--;
				}
				int tableID = countTableNameClashes(defaultSchema, refTableName);
				if (tableID > 0)
				{
					tmpName = refTableName + tableID;
				}
				else
				{
					tmpName = refTableName;
				}
			} while (tmpName.length() > tableNameLength);
	
			int line = findOrAddLinkTable(tmpName);
			if (line >= 0)
			{
				screenDataBook.setValues(linkTableReference.getColumnNames(), linkTablesBook.getDataRow(line).getValues(linkTableReference.getReferencedColumnNames()));
				screenDataBook.setValue("LINK_COLUMNS", toDbCaseOrNull(VisionXUtil.formatSQLName(screenDataBook.getValueAsString("COLUMN"))));
			}

			updateLinkTableExists();
		}
	}


	/**
	 * Finds and selects a line in the link table, or creates a new line.
	 * 
	 * @param tableName the table name to find or add
	 * @return the link table's row number.
	 * @throws ModelException if the linkTablesBook can't be read
	 */
	private int findOrAddLinkTable(String tableName) throws ModelException
	{
		// set link table to unfiltered
		if (linkTablesBook.getFilter() != null)
		{
			linkTablesBook.setFilter(null);
		}
		int line = linkTablesBook.searchNext(new Equals("NAME", tableName));
		if (line < 0)
		{
			// link table not available - add a new line
			String label = StringUtil.formatInitCap(tableName);
			linkTablesBook.setInsertEnabled(true);
			linkTablesBook.insert(false);
			linkTablesBook.setValue("LABEL", label);
			linkTablesBook.setValue("NAME", tableName);
			linkTablesBook.setValue("SCHEMA", defaultSchema);
			// Insert is turned off again so the user can not add rows through the link table
			// choice list.
			linkTablesBook.setInsertEnabled(false);
			return linkTablesBook.getSelectedRow();
		}

		return line;
	}


	/**
	 * Searches for the linked table in the tables and updates the LINK_TABLE_EXISTS flag.
	 * 
	 * @throws ModelException if the screenDataBook can't be read
	 */
	private void updateLinkTableExists() throws ModelException
	{
		// first check if link table already exists
		int line = tablesBook.searchNext(new Equals("NAME", screenDataBook.getValueAsString("LINK_TABLE_NAME")).and(new Equals("SCHEMA", screenDataBook.getValueAsString("LINK_TABLE_SCHEMA"))));
		if (line >= 0)
		{
			// link table exists
			screenDataBook.setValue("LINK_TABLE_EXISTS", "Y");
		}
		else
		{
			// link table is new
			screenDataBook.setValue("LINK_TABLE_EXISTS", "N");
		}
	}


	/**
	 * Handles the changing view-as properties of the work screen.
	 * 
	 * @param pDataEvent the data row event
	 * @throws ModelException if the model can't be progressed
	 */
	private void handleViewAsChange(DataRowEvent pDataEvent) throws ModelException
	{
		if ("Table".equals(screenDataBook.getValue("VIEW_AS")))
		{
			// viewAs was changed to table
			// create next line with content type
			if (((BigDecimal)pDataEvent.getChangedDataRow().getValue("INDENT")).intValue() == 1)
			{
				// view as property has changed
				// return view_as property
				if (pDataEvent.isChangedColumnName("VIEW_AS_IMAGE"))
				{
					screenDataBook.setValues(new String[] { "VIEW_AS_IMAGE", "VIEW_AS_LANG", "VIEW_AS" }, new Object[] { translate("Input field"), translate("Input field"), "Input field" });
				}
				else
				{
					IDataRow dataRow = pDataEvent.getOriginalDataRow();
					screenDataBook.setValues(new String[] { "VIEW_AS_IMAGE", "VIEW_AS_LANG", "VIEW_AS" }, new Object[] { dataRow.getValue("VIEW_AS_IMAGE"), dataRow.getValue("VIEW_AS_LANG"), dataRow.getValue("VIEW_AS") });
				}
				return;
			}
			else
			{
				// check if label is set
				String label = screenDataBook.getValueAsString("LABEL");
				if (label == null)
				{
					label = translate("Table");
					screenDataBook.setValue("LABEL", label);
					createColumnName(label);
				}
				String oldColumn = screenDataBook.getValueAsString("COLUMN");
				// insert(true) puts the new table row before the current row, which then becomes
				// the table's first column.
				screenDataBook.insert(true);
				screenDataBook.setValues(new String[] { "INDENT", "LABEL", "COLUMN", "VIEW_AS_IMAGE", "VIEW_AS_LANG", "VIEW_AS" }, new Object[] { BigDecimal.ZERO, label, oldColumn, translate("Table"), translate("Table"), 
																																						 "Table" });
				// A table row has no content, so all content reference columns are cleared.
				screenDataBook.setValues(contentReference.getColumnNames(), new Object[contentReference.getColumnNames().length]);
				screenDataBook.saveSelectedRow();

				// insert first row of table editors and set to first item
				screenDataBook.setSelectedRow(screenDataBook.getSelectedRow() + 1);
				screenDataBook.setValue("INDENT", BigDecimal.ONE);

				IDataRow dataRow = pDataEvent.getOriginalDataRow();

				// set parent
				sortCounter++;
				screenDataBook.setValues(new String[] { "VIEW_AS_IMAGE", "VIEW_AS_LANG", "VIEW_AS", "PARENT_TABLE" }, new Object[] { dataRow.getValue("VIEW_AS_IMAGE"), dataRow.getValue("VIEW_AS_LANG"), dataRow.getValue("VIEW_AS"), label });

				// Sort values only have to be fixed when an existing screen is edited; new screens
				// are sorted by the table.
				if (getWizardData("DATABOOK") != null)
				{
					correctSort();
				}
			}
		}
		else if (pDataEvent != null && "Table".equals(pDataEvent.getOriginalDataRow().getValue("VIEW_AS")))
		{
			// viewAs was changed from table - delete the table line
			screenDataBook.delete();
		}
		else if ("Combobox".equals(screenDataBook.getValue("VIEW_AS")) && screenDataBook.getValue("COLUMN") != null)
		{
			// check for link table
			applyLinkTable(toDbCase(screenDataBook.getValueAsString("COLUMN")));
		}
		else if ("Input field".equals(screenDataBook.getValue("VIEW_AS")) && screenDataBook.getValue("LINK_TABLE_NAME") != null)
		{
			// remove link table name on input fields
			screenDataBook.setValues(new String[]{"LINK_TABLE_LABEL","LINK_TABLE_NAME","LINK_TABLE_SCHEMA","LINK_TABLE_EXISTS","LINK_COLUMNS"}, new Object[]{null,null,null,null,null});
		}
		else if (screenDataBook.getValue("CONTENT_LANG") == null && screenDataBook.getValue("CONTENT") == null && screenDataBook.getValue("CONTENT_AS_IMAGE") == null)
		{
			// set default values
			doAfterInserting();
		}
		
		// the link table is not editable for input fields
		if ("Input field".equals(screenDataBook.getValue("VIEW_AS")))
		{
			screenDataBook.getRowDefinition().getColumnDefinition("LINK_TABLE_LABEL").setReadOnly(true);
		}
		else
		{
			screenDataBook.getRowDefinition().getColumnDefinition("LINK_TABLE_LABEL").setReadOnly(false);
		}

		// update page check
		checkPageErrors();
	}


	/**
	 * Corrects the sort values starting from the current row till the end.
	 * 
	 * @throws ModelException if the screenDataBook can't be read
	 */
	public void correctSort() throws ModelException
	{
		// self correction
		screenDataBook.setValue("SORT", BigDecimal.valueOf(sortCounter));
		sortCounter++;

		int savedRow = screenDataBook.getSelectedRow();

		// adjust next sorts
		for (int i = savedRow + 1; i < screenDataBook.getRowCount(); i++)
		{
			screenDataBook.setSelectedRow(i);
			// Only rows whose sort is below the running counter are raised, so a later gap is left
			// as it is.
			if (((BigDecimal)screenDataBook.getValue("SORT")).intValue() < sortCounter)
			{
				screenDataBook.setValue("SORT", BigDecimal.valueOf(sortCounter));
				sortCounter++;
			}
		}
		screenDataBook.setSelectedRow(savedRow);
	}


	/**
	 * Adds a single column.
	 * 
	 * @param schema the tables schema
	 * @param tableName the table name
	 * @param columnName the column name
	 * @throws ModelException if adding fails
	 */
    private void addSimpleColumn(String schema, String tableName, String columnName) throws ModelException
	{
		// add column
		columnsBook.insert(false);
		columnsBook.setValues(new String[] {"NAME", "TYPE", "NULLABLE", "AUTO_INCREMENT", "LENGTH", "PRECISION", "SCALE", 
				                                  "DEFAULT_VALUE"}, 
				              new Object[] {columnName, screenDataBook.getValue("DATATYPE"), screenDataBook.getValue("NULLABLE"), "N", 
				              screenDataBook.getValue("LENGTH"), screenDataBook.getValue("PRECISION"), screenDataBook.getValue("SCALE"), 
		                      screenDataBook.getValue("DEFAULT_VALUE")});
		columnsBook.saveSelectedRow();
		
		// set values
		screenDataBook.setValue("TABLE_SCHEMA", schema);
		screenDataBook.setValue("TABLE_NAME", tableName);
	}

	/**
	 * Adds a column that references a link table. The link table is created, if it doesn't exist.
	 * 
	 * @param schema the tables schema
	 * @param tableName the table name
	 * @param serverNameSuffix the short name of the table
	 * @param columnName column name
	 * @param toSchema the link tables schema
	 * @param toTable link table name
	 * @throws ModelException if adding fails
	 */
	private void addLinkedColumn(String schema, String tableName, String serverNameSuffix, String columnName, String toSchema, String toTable) throws ModelException
	{
		// remember selection
		int fromRow = tablesBook.getSelectedRow();
		int nameSuffixLength = SharedUtil.getMaxDBObjectNameLength(null);

		// search link table
		boolean newTable = false;
		int toTableRow = tablesBook.searchNext(new Equals("SCHEMA", toSchema).and(new Equals("NAME", toTable)));
		if (toTableRow < 0)
		{
			// new table, create first
			newTable = true;
		}

		TableNames toTableNames = null;
		if (newTable)
		{
			// create table
			toTableNames = createTable(toSchema, toTable);
			String toColumn = screenDataBook.getValueAsString("LINK_COLUMNS");

			// add import column
			columnsBook.insert(false);
			columnsBook.setValues(new String[] { "NAME", "TYPE", "NULLABLE", "AUTO_INCREMENT", "LENGTH", "PRECISION", "SCALE", "DEFAULT_VALUE" },
					              new Object[] { toColumn, screenDataBook.getValue("DATATYPE"), "N", "N", screenDataBook.getValue("LENGTH"), screenDataBook.getValue("PRECISION"), 
					                             screenDataBook.getValue("SCALE"), screenDataBook.getValue("DEFAULT_VALUE") });
			columnsBook.saveSelectedRow();
			String toServerShortSuffix = toTableNames.getShortName();

			// add unique constraint when not blob
			if (!"BinaryDataType".equals(screenDataBook.getValue("DATATYPE")) && 
				(!"StringDataType".equals(screenDataBook.getValue("DATATYPE")) || 
				(screenDataBook.getValue("LENGTH") != null && ((BigDecimal)screenDataBook.getValue("LENGTH")).intValue() <= 2000)))
			{
				// not a blob nor >2000
				// add unique key (not allowed on blob columns)
				keysBook.insert(false);
				keysBook.setValues(new String[] { "CONSTRAINT_NAME", "TYPE", "COLUMNS" }, new Object[] { toServerShortSuffix + toDbCaseOrNull("_UK"), "UK", toColumn });
				keysBook.saveSelectedRow();
			}
		}
		else
		{
			// set existing table
			toTableNames = new TableNames(this, toTable, shortPrefix(toTable));
			tablesBook.setSelectedRow(toTableRow);
			
			// re-search for human label if match this column
			setLinkColumns();
		}

		// select correct table line
		tablesBook.setSelectedRow(tablesBook.searchNext(new Equals("NAME", tableName).and(new Equals("SCHEMA", schema))));

		// add column
		String targetTablePK = shortPrefix(toTableNames.getTableName()) + toDbCaseOrNull("_ID");
		// if this column exists already, create it individually
		String targetColumn = targetTablePK;
		if (columnsBook.searchNext(new Equals("NAME", targetColumn)) >= 0)
		{
			// column exists - use fk column
			targetColumn = columnName+"_"+targetColumn;
			int duplicateCount = 2;
			while (columnsBook.searchNext(new Equals("NAME", targetColumn)) >= 0)
			{
				if (duplicateCount>2)
				{
					// From the third try on the last digit is removed before the new one is added;
					// this only works while the count stays one digit.
					targetColumn = targetColumn.substring(0, targetColumn.length()-1);
				}
				targetColumn = targetColumn + duplicateCount;
				duplicateCount++;
			}
		}
		if (targetColumn.length() > nameSuffixLength)
		{
			// Limit name
			targetColumn = targetColumn.substring(0, nameSuffixLength);
		}
		screenDataBook.setValue("COLUMN", targetColumn);

		columnsBook.insert(false);
		columnsBook.setValues(new String[] { "NAME", "TYPE", "NULLABLE", "AUTO_INCREMENT", "PRECISION", "SCALE" }, 
				              new Object[] { targetColumn, "BigDecimalDataType", screenDataBook.getValue("NULLABLE"), "N", 
				                             16, 0 });	
		columnsBook.saveSelectedRow();

		// add foreign key
		String constraintName = serverNameSuffix + "_" + targetColumn + "_FK";
		if (constraintName.length() > nameSuffixLength)
		{
			// The column part is cut so that prefix, underscore and "_FK" fit the limit; the 4
			// covers the "_" plus "_FK".
			constraintName = serverNameSuffix + "_" + targetColumn.substring(0, nameSuffixLength - serverNameSuffix.length() - 4) + "_FK"; 
		}

		keysBook.insert(false);
		keysBook.setValues(new String[] { "CONSTRAINT_NAME", "TYPE", "COLUMNS", "REF_TABLE_NAME", "REF_TABLE_SCHEMA", "REF_COLUMNS" }, 
				           new Object[] { constraintName, "FK", targetColumn, toTableNames.getTableName(), toSchema, toDbCaseOrNull("ID") });
		keysBook.saveSelectedRow();
		
		// set values
		screenDataBook.setValue("TABLE_SCHEMA", schema);
		screenDataBook.setValue("TABLE_NAME", tableName);
		screenDataBook.setValue("LINK_TABLE_SCHEMA", toSchema);
		screenDataBook.setValue("LINK_TABLE_NAME", toTableNames.getTableName());

		// restore selection
		tablesBook.setSelectedRow(fromRow);
	}


	/**
	 * Creates the comma separated link column name to use.
	 * 
	 * @return the label of the first string column, or <code>null</code> if there is none
	 * @throws ModelException if columnsBook can't be read
	 */
	public String setLinkColumns() throws ModelException
	{
		StringBuilder columnNames = new StringBuilder();
		String firstCharacterColumn = null;
		
		// get all columns of link table
		columnsBook.fetchAll();
		for (int i = 0; i < columnsBook.getRowCount(); i++)
		{
			// select current line
			columnsBook.setSelectedRow(i);

			// in case of auto increment, no label is generated
			if ("N".equals(columnsBook.getValueAsString("AUTO_INCREMENT")))
			{
				if (columnNames.length() > 0)
				{
					columnNames.append(", ");
				}
				columnNames.append(columnsBook.getValueAsString("NAME"));
				
				// get best link column, which is the first string column, that is not auto increment
				if (firstCharacterColumn == null && "StringDataType".equals(columnsBook.getValue("TYPE")))
				{
					firstCharacterColumn = StringUtil.formatInitCap(columnsBook.getValueAsString("NAME"));
				}
			}
		}

		screenDataBook.setValue("LINK_COLUMNS", columnNames.toString());
		return firstCharacterColumn;
	}


    /**
     * Adds the detail table and the foreign key column in the detail table.
     * 
     * @param defaultSchema the default Schema
     * @param schema the schema of the master table
     * @param tableName the name of the master table
     * @param serverNameSuffix the short name of the master table
     * @param fromCol the column in the master table, used as default detail table name
     * @param fromColumnRow the row of the table in the screen data book
     * @return the column in the detail table to reference to the master, or <code>null</code> if the detail table already exists
     * @throws Throwable if creating fails
     */
	private String addDetailTable(String defaultSchema, String schema, String tableName, String serverNameSuffix, String fromCol, int fromColumnRow) throws Throwable
	{
		String detailTable = fromCol;
		String detailSchema = schema;
		int currentRow = tablesBook.getSelectedRow();

		boolean newTable = true;
		if (screenDataBook.getValueAsString("TABLE_SCHEMA") != null && screenDataBook.getValueAsString("TABLE_NAME") != null)
		{
			// table is set
			detailSchema = screenDataBook.getValueAsString("TABLE_SCHEMA");
			detailTable = screenDataBook.getValueAsString("TABLE_NAME");
			if (tablesBook.searchNext(new Equals("SCHEMA", detailSchema).and(new Equals("NAME", detailTable))) >= 0)
			{
				// existing table
				newTable = false;
			}
		}

		// create the detail table and its columns
		TableNames names = processCreateDataObjects(defaultSchema, detailSchema, detailTable, fromColumnRow+1, 1, newTable);

		String detailServerNameSuffix = names.getShortName();

		String fkColumn = null;
		if (newTable)
		{
			// insert import column
			fkColumn = shortPrefix(tableName)+toDbCaseOrNull("_ID");
			columnsBook.insert(false);
			columnsBook.setValues(new String[] { "NAME", "TYPE", "NULLABLE", "AUTO_INCREMENT", "PRECISION", "SCALE" }, new Object[] { fkColumn, "BigDecimalDataType", screenDataBook.getValue("NULLABLE"), "N", 16, 0 });
			columnsBook.saveSelectedRow();

			// add foreign key
			keysBook.insert(false);
			keysBook.setValues(new String[] { "CONSTRAINT_NAME", "TYPE", "COLUMNS", "REF_TABLE_NAME", "REF_TABLE_SCHEMA", "REF_COLUMNS" }, new Object[] { detailServerNameSuffix + "_" + serverNameSuffix + toDbCaseOrNull("_FK"), "FK", fkColumn, tableName, schema, toDbCaseOrNull("ID") });
	        keysBook.saveSelectedRow();
		}

		// select tables
		screenDataBook.setSelectedRow(fromColumnRow);
		screenDataBook.setValue("TABLE_SCHEMA", detailSchema);
		screenDataBook.setValue("TABLE_NAME", names.getTableName());
		screenDataBook.setValue("TABLE_SHORT_NAME", detailServerNameSuffix);
		screenDataBook.setValue("SERVER_OBJECT_NAME", names.getServerObjectName());
		screenDataBook.saveSelectedRow();

		// reset main line
		tablesBook.setSelectedRow(currentRow);

		return fkColumn;
	}


	/**
	 * Reopens the data book with the given master reference.
	 * 
	 * @param dataBook the databook to crosslink
	 * @param crosslink the defined crosslink of the data book
	 * @throws ModelException if crosslinking fails
	 */
	private void reloadBookWithMaster(IDataBook dataBook, ReferenceDefinition crosslink) throws ModelException
	{
		if (dataBook.isOpen())
		{
			IDataSource dataSource = dataBook.getDataSource();
			IDataBook[] oldDataBooks = dataSource.getDataBooks();
			IRowDefinition rowDefinition = dataBook.getRowDefinition();
			Map<Class<?>, ColumnView> oldViews = new HashMap<Class<?>, ColumnView>();
			oldViews.put(null, rowDefinition.getColumnView(null));
			Class<?>[] viewClasses = rowDefinition.getColumnViewClasses();
			for (int i = 0; i < viewClasses.length; i++)
			{
				Class<?> viewClass = viewClasses[i];
				oldViews.put(viewClass, rowDefinition.getColumnView(viewClass));
			}
			
			dataBook.close();
			
		    // The sort is read after close and cleared, because an old sort column may no longer
		    // exist in the new row definition.
		    SortDefinition oldSort = dataBook.getSort();
			dataBook.setSort(null);
			
			dataBook.setRowDefinition(new RowDefinition());
			dataBook.setMasterReference(crosslink);
			dataBook.open();
			
			//load the data
			dataBook.getDataRow(0);

			//check if the old sort is still available
			if (oldSort != null)
			{
				try
				{
					//try to resort and fetch the data
					dataBook.setSort(oldSort);
					dataBook.getDataRow(0);
				}
				catch (Throwable th)
				{
					dataBook.setSort(null);
				}
			}

			// check all columns
			IRowDefinition newRowDefinition = dataBook.getRowDefinition();

			// add the old views after opening
			Set<Map.Entry<Class<?>, ColumnView>> viewSet = oldViews.entrySet();
			for (Map.Entry<Class<?>, ColumnView> entry : viewSet)
			{
				try
				{
					newRowDefinition.setColumnView(entry.getKey(), entry.getValue());
				}
				catch (Throwable th)
				{
					// column does not exist anymore - ignore it
				}
			}

			// remove all data books
			for (int i = 0; i < oldDataBooks.length; i++)
			{
				dataSource.removeDataBook(oldDataBooks[i]);
			}

			// readd all data books
			for (int i = 0; i < oldDataBooks.length; i++)
			{
				dataSource.addDataBook(oldDataBooks[i]);
			}
		}
	}


	/**
	 * Invokes an update of all synchronization columns. Is used to refresh references to all synchronization columns.
	 * 
	 * @param pDesigner the ui designer
	 * @param pFile the java source of the work screen
	 * @param pSyncColumns all columns that must be refreshed, if meta data changes
	 * @param pDataRow the data book to handle
	 * @param pOldProperty the old property
	 * @param pOldValue the old value
	 * @param pProperty the new property
	 * @param pValue the new value
	 * @return <code>true</code> if something was changed
	 * @throws Exception if invoking failed
	 */
	private boolean invokeColumnUpdate(UIDesigner pDesigner, SimpleJavaSource pFile, String[] pSyncColumns, IDataBook pDataRow, String pOldProperty, String pOldValue, String pProperty, String pValue) throws Exception
	{
		final boolean[] changed = new boolean[1];
		final ModelException[] throwable = new ModelException[1];

		// The rename changes UI components and so runs on the UI thread; results come back through
		// the one element arrays.
		UIComponent.invokeAndWait(new ColumnRenameTask(this, pProperty, pOldProperty, pSyncColumns, pFile, pDataRow, pDesigner, changed, pOldValue, pValue, throwable));

		if (throwable[0] != null)
		{
			throw throwable[0];
		}
		return changed[0];
	}


	/**
	 * Gets the column names where the foreign keys are defined.
	 * 
	 * @param refTableSchema the primary key table's schema
	 * @param refTableName the primary key table's name
	 * @param tableName the foreign key table's name
	 * @return the column names separated by a comma
	 * @throws Exception if table is not in keysBook
	 */
	public String[] getFKColumns(String refTableSchema, String refTableName, String tableName) throws Exception
	{
		// select table
		int line = tablesBook.searchNext(new Equals("NAME", tableName));
		if (line >= 0)
		{
			// line found, table exists
			tablesBook.setSelectedRow(line);
			line = keysBook.searchNext(new Equals("TYPE", "FK").and(new Equals("REF_TABLE_SCHEMA", refTableSchema)).and(new Equals("REF_TABLE_NAME", refTableName)).and(new Equals("TABLE_NAME", tableName)));
			if (line >= 0)
			{
				keysBook.setSelectedRow(line);
				return new String[] { keysBook.getValueAsString("COLUMNS"), keysBook.getValueAsString("REF_COLUMNS") };
			}
			else
			{
				throw new Exception ("The database table '"+tableName+"' has no foreign key to '"+refTableName+"'! Please choose a different database table.");
			}
		}
		else
		{
			// table does not exist
			throw new Exception("The database table '"+tableName+"' doesn't exists in database.");
		}
	}

	
	/**
	 * Ensures, that the necessary server objects are available in server objects book. If the objects are already available, nothing is created. 
	 * 
	 * @param tableKey the server object name
	 * @param schema the table's schema
	 * @param table the table's name
	 * @throws Throwable if creation or checks fail
	 */
	private void ensureServerObject(String tableKey, String schema, String table) throws Throwable
	{
		// check if the requested server object is created
		if (serverObjectsBook.searchNext(new Equals("NAME", tableKey)) < 0)
		{
			// server object not available - create it
			serverObjectsBook.insert(false);
			serverObjectsBook.setValues(new String[] { "NAME", "TYPE", "DESCRIPTION", "INITIALIZER" }, new Object[] { tableKey, "com.obnodor.rad.persist.jdbc.DBStorage", "Gets the "+table+" database storage.\n@throws Exception if the DBStorage couldn't initialized."+"\n@return the "+tableKey+" DBStorage.", "new DBStorage()" });
			serverObjectsBook.saveSelectedRow();

			// create dbaccess properties
			String dbAccessMethod = "getDBAccess()";
			if ("N".equals(dataSourcesBook.getValue("SECURITYMANAGER")))
			{
				dbAccessMethod = "getDBAccess"+StringUtil.convertToName(dataSourcesBook.getValueAsString("NAME"))+"()";
			}

			// add properties for default persistance manager
			serverObjectPropertiesBook.insert(false);
			serverObjectPropertiesBook.setValues(new String[] { "PROPERTY_NAME", "PROPERTY_VALUE1" }, new Object[] {"writebackTable", "\""+(schema != null?schema+"."+table:table)+"\""});
			serverObjectPropertiesBook.saveSelectedRow();
			serverObjectPropertiesBook.insert(false);
			serverObjectPropertiesBook.setValues(new String[] { "PROPERTY_NAME", "PROPERTY_VALUE1" }, new Object[] {"dBAccess", dbAccessMethod});
			serverObjectPropertiesBook.saveSelectedRow();
		}
	}
	

	/**
	 * Creates a table in the database.
	 * 
	 * @param schema the schema of the new table
	 * @param tableName the (flair) name of the table
	 * @return the names of the table
	 * @throws ModelException if {@link DataRow} methods fail
	 */
	private TableNames createTable(String schema, String tableName) throws ModelException
	{
 		// set name to next available
		tableName = uniqueTableName(schema, toDbCase(tableName));
		String shortPrefix = uniqueShortName(schema, tableName);

		String primaryKeyName = shortPrefix + toDbCase("_PK");

		// add table
		tablesBook.insert(false);
		tablesBook.setValues(new String[] { "SCHEMA", "NAME", "TYPE" }, new Object[] { schema, tableName, "TABLE" });
		// the table exists before its columns, which take its values over
		tablesBook.saveSelectedRow();

		// add id column
		columnsBook.insert(false);
		columnsBook.setValues(new String[] { "NAME", "TYPE", "NULLABLE", "AUTO_INCREMENT", "PRECISION", "SCALE" }, 
   				              new Object[] { toDbCaseOrNull("ID"), "BigDecimalDataType", "N", "Y", 16, 0 });	
		columnsBook.saveSelectedRow();
			
		// look for primary key
		int primaryKeyLine = keysBook.searchNext(new Equals("TYPE", "PK"));
		if (primaryKeyLine < 0)
		{
			// add primary key
			boolean jobSuccessful = false;
			try
			{
				keysBook.insert(false);
				keysBook.setValues(new String[] { "CONSTRAINT_NAME", "TYPE", "COLUMNS" }, new Object[] { primaryKeyName, "PK", toDbCaseOrNull("ID")});
				keysBook.saveSelectedRow();
				jobSuccessful = true;
			}
			catch (ModelException me)
			{
				// do nothing, try again
			}
			
			if (!jobSuccessful)
			{
				// find first free primary key
				try
				{
					// count existing primary keys
					@SuppressWarnings("unchecked")
				    List<String> primaryKeyNames = (List<String>)connection.call("database", "getPKs", new Object[] {dataSourcesBook.getValue("URL"), dataSourcesBook.getValue("USERNAME"), dataSourcesBook.getValue("PASSWORD"), schema});
					
					shortPrefix = shortPrefix(tableName);
					int clashCount = 0;
					int pkCount = primaryKeyNames.size();
					for (int i = 0; i < pkCount; i++)
					{
						if (primaryKeyNames.get(i).startsWith(shortPrefix))
						{
							// prefix already taken
							clashCount++;
							if (clashCount == 1)
							{
								// first is without appendix
								clashCount++;
							}
						}
					}
					if (clashCount > 0)
					{
						// insert name-suffix
						shortPrefix += clashCount;
					}
					primaryKeyName = shortPrefix + toDbCase("_PK");
					
					keysBook.setValues(new String[] { "CONSTRAINT_NAME", "TYPE", "COLUMNS" }, new Object[] { primaryKeyName, "PK", toDbCaseOrNull("ID")});
					keysBook.saveSelectedRow();
				}
				catch (Throwable me)
				{
					debug(me);
	
					// authentication to select a primary key is not given
					throw new ModelException(me);
				}
			}
		}

		return new TableNames(this, tableName, shortPrefix);
	}
	
	
	/**
	 * Finds the next free table name.
	 * 
	 * @param schemaName the name of the current schema
	 * @param tableName name of the inserting table
	 * @throws ModelException if {@link DataBook} methods fail
	 * @return the unique table name
	 */
	private String uniqueTableName(String schemaName, String tableName) throws ModelException
	{
        int maxNameLength = SharedUtil.getMaxDBObjectNameLength(null);
		String tmpName = toDbCase(tableName);
		int nameCount = countTableNameClashes(schemaName, tmpName);
		if (nameCount > 0)
		{
			// insert name-suffix
			tmpName += nameCount;
			if (tmpName.length() > maxNameLength)
			{
				// When the number makes the name too long, two characters are cut and the clashes
				// are counted again.
				tmpName = tmpName.substring(0, maxNameLength-2);
				nameCount = countTableNameClashes(schemaName, tmpName);
				if (nameCount > 0)
				{
					// insert name-suffix
					tmpName += nameCount;
				}
			}
		}
		return tmpName;
	}

	
	/**
	 * Finds the next free shortname.
	 * 
	 * @param schema the old table's schema 
	 * @param tableName name of the inserting table
	 * @throws ModelException if {@link DataBook} methods fail
	 * @return the unique short name
	 */
	private String uniqueShortName(String schema, String tableName) throws ModelException
	{
		// set short prefix
		String shortPrefix = shortPrefix(tableName);
		int clashCount = countLikeTables(schema, shortPrefix);
		if (clashCount > 0)
		{
			// insert name-suffix
			shortPrefix += clashCount;
		}
		return shortPrefix;
	}

	
	/**
	 * Gets the short prefix of a table name.
	 * 
	 * @param tableName name of the inserting table
	 * @return the short prefix
	 */
	private String shortPrefix(String tableName)
	{
		// get short prefix of four characters
		String shortPrefix = tableName;
		if (shortPrefix.length() >= 4)
		{
			// exact four characters
			shortPrefix = tableName.substring(0, 4);
		}
		
		// String.toLowerCase and toUpperCase return new strings; their results are not assigned
		// here, so the prefix keeps its case.
		if (lowerCaseDatabase)
			shortPrefix.toLowerCase();
		else
			shortPrefix.toUpperCase();
		
		return shortPrefix;
	}
	
	
	/**
	 * Searches for a free number at the end of the table name. The clash count is returned so that the number can be appended to the table name.  
	 * 
	 * @param schema the current's table schema
	 * @param tableName the inserted table name to search
	 * @return number of clashing table names of type <code>TABLE</code>
	 * @throws ModelException if {@link DataBook} methods fail
	 */
	private int countTableNameClashes(String schema, String tableName) throws ModelException
	{
		int nameCount = 0;
		Equals tableNameCounter = new Equals("NAME", tableName);
		And tableNameCounterAnd = new Equals("SCHEMA", schema).and(tableNameCounter).and(new Equals("TYPE", "TABLE"));
		int foundRow = 0;
		while (foundRow >= 0)
		{
			foundRow = tablesBook.searchNext(tableNameCounterAnd);
			if (foundRow >= 0)
			{
				nameCount++;
				if (nameCount == 1)
				{
					// first is without appendix
					nameCount++;
				}
				tableNameCounter.setValue(tableName + nameCount);
			}
		}
		return nameCount;
	}
	
	
	/**
	 * Counts the tables whose names start with the given name.  
	 * 
	 * @param schema the current's table schema
	 * @param pTableName the name prefix to search for
	 * @return number of clashing table names of type <code>TABLE</code>
	 * @throws ModelException if {@link DataBook} methods fail
	 */
	private int countLikeTables(String schema, String pTableName) throws ModelException
	{
		int nameCount = 0;
		int foundRow = 0;
		while (foundRow >= 0)
		{
			foundRow = tablesBook.searchNext(new Equals("SCHEMA", schema).and(new Like("NAME", pTableName+"*")).and(new Equals("TYPE", "TABLE")), foundRow);
			if (foundRow >= 0)
			{
				// The search goes on after the match, so every table whose name starts with the
				// prefix is counted; the first match counts as 2.
				foundRow++;
				nameCount++;
				if (nameCount == 1)
				{
					// first is without appendix
					nameCount++;
				}
			}
		}
		return nameCount;
	}
	

	/**
	 * Converts a String to Lowercase or Uppercase depending on the setting 
	 * 
	 * @param txt Text to switch
	 * @return converted text
	 */
	private String toDbCase(String txt)
	{
		if (txt == null)
		{
			return null;
		}
		
		if (lowerCaseDatabase)
			return txt.toLowerCase();
		else
			return txt.toUpperCase();
	}
	
	/**
	 * Converts a String to Lowercase or Uppercase depending on the setting 
	 * 
	 * @param txt Text to switch
	 * @return converted text
	 */
	private String toDbCaseOrNull(String txt)
	{
		if (txt == null)
		{
			return null;
		}
		
		if (lowerCaseDatabase)
			return txt.toLowerCase();
		else
			return txt.toUpperCase();
	}
	
	
	/**
	 * Gets the databook to edit.
	 * 
	 * @return the data book of the edited data
	 */
	protected MemDataBook getData()
	{
		return screenDataBook;
	}
	
	
	/**
	 * Sets the <code>dontCreateRemoteDataBook</code> flag.  
	 * 
	 * @param pDontCreateRemoteDataBook the dontCreateRemoteDataBook to set
	 */
	public void setDontCreateRemoteDataBook(boolean pDontCreateRemoteDataBook)
	{
		dontCreateRemoteDataBook = pDontCreateRemoteDataBook;
	}
	
	
	/**
	 * Creates the choice cell editor for the view types input field, combobox and table.
	 * 
	 * @return the choice cell editor, for example for view types
	 */
	protected UIChoiceCellEditor createViewChoiceCellEditor()
	{
		return new UIChoiceCellEditor(new Object[] { translate("Input field"), translate("Combobox"), translate("Table")}, new String[] { ICO_INPUT_FIELD, ICO_COMBOBOX, ICO_LIST });
	}
	

	/**
	 * Creates the choice cell editor for the content images string, number, 
	 * 
	 * @return the choice cell editor, for example for content according to the data books
	 */
	protected UIChoiceCellEditor createContentChoiceCellEditor()
	{
		return new UIChoiceCellEditor(new Object[] { translate(CONTENT_TEXT_SHORT), translate(CONTENT_TEXT_LONG), translate(CONTENT_NUMBER), translate(CONTENT_NUMBER_NOSCALE), translate(CONTENT_CURRENCY), translate(CONTENT_DATE_TIME), translate(CONTENT_DATE_TIME_SHORT), translate(CONTENT_DATE), translate(CONTENT_DATE_SHORT), translate(CONTENT_TIME), translate(CONTENT_YES_NO), translate(CONTENT_TEXTAREA), translate(CONTENT_TEXTAREA_BIG), translate(CONTENT_FILE), translate(CONTENT_IMAGE), translate(CONTENT_PASSWORD) }, new String[] { ICO_TEXT_SHORT, ICO_TEXT_LONG, ICO_NUMBER, ICO_NUMBER_NOSCALE, ICO_CURRENCY, ICO_DATE_TIME, ICO_DATE_TIME, ICO_DATE, ICO_DATE, ICO_TIME, ICO_YES_NO, ICO_TEXTAREA, ICO_TEXTAREA_BIG, ICO_FILE, ICO_IMAGE, ICO_PASSWORD });
	}


	/**
	 * Creates the choice cell editor for the mandatory flag.
	 * 
	 * @return the choice cell editor, for example for nullable (mandatory)
	 */
	protected UIChoiceCellEditor createMandatoryChoiceCellEditor()
	{
		return new UIChoiceCellEditor(new Object[] { "N", "Y" }, new String[] { "CHECK_YES_SMALL", "CHECK_SMALL" }, "CHECK_SMALL");
	}

	
	/**
	 * Initializes the button to be placed in the column-table.
	 * 
	 * @param button the button to configure
	 * @param iconName the name of the button's icon
	 * @param actionName the name of the action method to call
	 * @param tooltipText the tooltip text
	 */
	protected void configureButton(UIButton button, String iconName, String actionName, String tooltipText)
	{
		button.setFocusable(false);
		button.setMinimumSize(new UIDimension(0, 0));
		button.setBorderOnMouseEntered(true);
		button.setImage(UIImage.getImage(iconName));
		button.setToolTipText(tooltipText);
		button.eventAction().addListener(this, actionName);
		final int size = NavigationTable.getDefaultButtonSize();
		button.setPreferredSize(new UIDimension(size, size + 1));
	}

	
	/**
	 * Configures the toolbar of the main navigation table. 
	 * 
	 * @param columnTable the navigation table to add the view specific buttons
	 */
	protected void configureToolBar(NavigationTable columnTable)
	{
		configureButton(addTableButton, ICO_LIST, "doSetToTable", "Change input field/combobox to a table");
		mainToolBar.add(addTableButton);
		mainToolBar.setBackground(VisionXUtil.COLOR_PANELGRAY);

		columnTable.addToolBar(mainToolBar);

		// the convert toolbar
		configureButton(fieldToComboButton, ICO_INPUT_TO_COMBO, "doConvertFieldToCombox", "Convert input field to a combobox");
		configureButton(comboToFieldButton, ICO_COMBO_TO_INPUT, "doConvertComboBoxToField", "Convert combobox to an input field");
		configureButton(fieldToTableButton, ICO_INPUT_TO_TABLE, "doConvertFieldToTable", "Convert input field to a table");

		convertToolBar.add(fieldToComboButton);
		convertToolBar.add(comboToFieldButton);
		convertToolBar.add(fieldToTableButton);
		convertToolBar.setBackground(VisionXUtil.COLOR_PANELGRAY);
	}


	/**
	 * Synchronizes all rows for the linked columns
	 * 
	 * @param linkBook the connected data book
	 * @throws ModelException if the data books can't be read or changed
	 */
	private void syncLinkedColumns(IDataBook linkBook) throws ModelException
	{
		// remove listener
		SimpleJavaSource sourceFile = (SimpleJavaSource)workScreensBook.getValue("INSTANCES");
		// Deleting rows below must not open the confirmation question, so the listener is removed
		// and added again at the end.
		screenDataBook.eventBeforeDeleting().removeAllListeners();
		RowDefinition rowDefinition = (RowDefinition)linkBook.getRowDefinition();
		String[] existingColumns = null;
		try
		{
			existingColumns = rowDefinition.getDefaultColumnView().getColumnNames();
		}
		catch (IllegalStateException ise)
		{
			// no columnView available
		}

		// reset old label
		List<String> reservedNames = new ArrayUtil();
		for (int i = 0; i < screenDataBook.getRowCount(); i++)
		{
			// check all rows
			screenDataBook.setSelectedRow(i);

			String columnName = screenDataBook.getValueAsString("COLUMN");
			if (columnName != null 
				&& (screenDataBook.getValue("CONNECTED_DATABOOK") == null
					|| screenDataBook.getValue("CONNECTED_DATABOOK") == linkBook))
			{
				// reset deleting flag of the row
				boolean skipUpdate = false;

				// set column name and old column name
				columnName = columnName.toUpperCase();
				
				// check if it is a linked column
				String linkedColumn = findLinkedColumn(linkBook, columnName);
				
				if (linkedColumn != null)
				{
					columnName = linkedColumn;
					// A combobox whose display column is no longer in the table view is marked
					// deleted and skipped.
					if (existingColumns != null && ArrayUtil.indexOf(existingColumns, linkedColumn) < 0)
					{
						// combobox does not exist anymore - delete
						screenDataBook.setValue("DELETED", "Y");
						// skip the next updates
						skipUpdate = true;
					}
				}
				
				if (!skipUpdate)
				{
					int columnIndex = rowDefinition.getColumnDefinitionIndex(columnName);
					if (columnIndex >= 0)
					{
						// column exists
						ColumnDefinition column = rowDefinition.getColumnDefinition(columnIndex);
						String labelName = column.getLabel();
						if (reservedNames.contains(labelName))
						{
							// set more specific label, if it is already available
							if (screenDataBook.getValueAsString("LINK_TABLE_LABEL") == null)
							{
								labelName = StringUtil.formatInitCap(columnName);
							}
							else
							{
								// A label used twice gets the link table label in front; when that
								// is taken too, the column name is used.
								labelName = screenDataBook.getValueAsString("LINK_TABLE_LABEL")+" "+labelName;
								if (reservedNames.contains(labelName))
								{
									// label is even not free
									labelName = StringUtil.formatInitCap(columnName);
								}
							}
						}
						reservedNames.add(labelName);
	
						// set label and connected book
						screenDataBook.setValues(new String[] { "LABEL", "OLD_LABEL", "CONNECTED_DATABOOK" }, new Object[] { labelName, labelName, linkBook});
						screenDataBook.setValue("OLD_LINKCOLUMN", linkedColumn);
	
						// check if table content exists
						if (!"Table".equals(screenDataBook.getValue("VIEW_AS")))
						{
							ICellEditor editor = column.getDataType().getCellEditor();
							if (editor != null && !(editor instanceof UILinkedCellEditor))
							{
								// set correct image, content and cell editor
								String editorName = sourceFile.getPropertyValueSource(column.getDataType(), "cellEditor");
								int tmpRow = contentTypesBook.searchNext(new Like("CELLEDITOR", "*"+editorName).and(new Equals("NAME", screenDataBook.getValue("CONTENT"))));
								if (tmpRow < 0)
								{
									// search by editor only
									tmpRow = contentTypesBook.searchNext(new Like("CELLEDITOR", "*"+editorName));
								}
								if (tmpRow >= 0)
								{
									IChangeableDataRow tmpRowData = contentTypesBook.getDataRow(tmpRow);
									String language = tmpRowData.getValueAsString("NAME_LANG");
									String editorString = tmpRowData.getValueAsString("CELLEDITOR");
									screenDataBook.setValues(new String[] { "CONTENT_AS_IMAGE", "CONTENT_LANG", "CONTENT", "OLD_CONTENT", "CELLEDITOR", "OLD_CELLEDITOR" }, new Object[] { language, language, tmpRowData.getValue("NAME"), tmpRowData.getValue("NAME"), editorString, editorString });
								}
								else
								{
									// input field imported - set editor
									screenDataBook.setValues(new String[] { "CELLEDITOR", "OLD_CELLEDITOR" }, new Object[] { editorName, editorName });
								}
							}
						}
					}
					
					// getDataRow(-1) gives null for the first row, which skips this step.
					IChangeableDataRow previousRow = screenDataBook.getDataRow(i-1);
					if (previousRow != null && previousRow.getValue("CONNECTED_DATABOOK") == null)
					{
						// connect the table row
						if ("Table".equals(previousRow.getValue("VIEW_AS")))
						{
							BigDecimal indent = ((BigDecimal)screenDataBook.getValue("INDENT"));
							if (indent.intValue() == 1)
							{
								// only the first line of the detail table
								screenDataBook.setSelectedRow(i-1);
								screenDataBook.setValue("CONNECTED_DATABOOK", linkBook);
							}
						}
					}
				}
			}
		}

		// delete
		int deletedRow = 0;
		while (deletedRow >= 0)
		{
			// The search goes on from the deleted index, because the next row moves up into that
			// place.
			deletedRow = screenDataBook.searchNext(new Equals("DELETED", "Y"), deletedRow);
			if (deletedRow >= 0)
			{
				screenDataBook.setSelectedRow(deletedRow);
				screenDataBook.delete();
				screenDataBook.saveSelectedRow();
			}
		}
		
		// check for last empty
		int lastRow = screenDataBook.getSelectedRow();
		// A table row directly before the final row has no columns left and is removed.
		if (lastRow > 0)
		{
			IDataRow lastDataRow = screenDataBook.getDataRow(lastRow - 1);
			if ("Table".equals(lastDataRow.getValue("VIEW_AS")))
			{
				screenDataBook.setSelectedRow(lastRow-1);
				screenDataBook.delete();
				screenDataBook.saveSelectedRow();
			}
		}

		// go to last
		screenDataBook.setSelectedRow(screenDataBook.getRowCount()-1);
		
		// add listener again
		screenDataBook.eventBeforeDeleting().addListener(this, "doBeforeDeleting");
	}


	/**
	 * Gets the name of the column whose link cell editor uses the link reference of the given column.
	 * 
	 * @param linkDataBook the linked databook
	 * @param defaultData the column name
	 * @return the referenced column name, or <code>null</code> if none found
	 */
	String findLinkedColumn(IDataBook linkDataBook, String defaultData)
	{
		String linkUpperColumn = defaultData.toUpperCase();
		IRowDefinition rowDefinition = linkDataBook.getRowDefinition();
		
		if (rowDefinition instanceof RowDefinition)
		{
			// Detail columns are matched by link reference identity, not by name.
			ReferenceDefinition columnReference = ((RowDefinition)rowDefinition).getLinkReference(linkUpperColumn);
			// The reference has a linkcolumn - search for it
			for (int column = 0; column < rowDefinition.getColumnCount(); column++)
			{
				ICellEditor editor = rowDefinition.getColumnDefinition(column).getDataType().getCellEditor();
				if (editor instanceof UILinkedCellEditor && ((UILinkedCellEditor)editor).getLinkReference() == columnReference)
				{
					// linked column found
					return rowDefinition.getColumnDefinition(column).getName();
				}
			}
		}

		return null;
	}

	
	/**
	 * Sets the selected line editable or not.
	 * 
	 * @param editable if <code>true</code> the selected line is editable
	 * @throws ModelException if the column definitions can't be accessed
	 */
	private void setEditable(boolean editable) throws ModelException
	{
		if (editable)
		{
			// set default - all editable
			screenDataBook.getRowDefinition().getColumnDefinition("VIEW_AS_LANG").setReadOnly(false);
			screenDataBook.getRowDefinition().getColumnDefinition("VIEW_AS_IMAGE").setReadOnly(false);
			screenDataBook.getRowDefinition().getColumnDefinition("LINK_TABLE_LABEL").setReadOnly(false);
			screenDataBook.getRowDefinition().getColumnDefinition("LABEL").setReadOnly(false);

			addTableButton.setEnabled(true);	
			comboToFieldButton.setEnabled(false);
			fieldToComboButton.setEnabled(false);
			fieldToTableButton.setEnabled(false);
		}
		else
		{
			// set default - editable is set explicit
			screenDataBook.getRowDefinition().getColumnDefinition("VIEW_AS_LANG").setReadOnly(true);
			screenDataBook.getRowDefinition().getColumnDefinition("VIEW_AS_IMAGE").setReadOnly(true);
			screenDataBook.getRowDefinition().getColumnDefinition("LINK_TABLE_LABEL").setReadOnly(true);

			addTableButton.setEnabled(false);
			boolean isConvertToInputField = false;
			boolean isConvertToCombobox = false;
			boolean isConvertToTable = false;

			if (screenDataBook.getValue("OLD_COLUMN") != null && screenDataBook.getValue("VIEW_AS").equals(screenDataBook.getValue("OLD_VIEW_AS")))
			{
				// do not convert on table
				isConvertToInputField = "Input field".equals(screenDataBook.getValue("OLD_VIEW_AS"));
				BigDecimal indent = ((BigDecimal)screenDataBook.getValue("INDENT"));
				if (indent != null && indent.intValue() == 0)
				{
					// it's a table level 0 ( = main table) -> convert freely
					isConvertToTable = isConvertToInputField;
				}
				// convert to old combobox values
				isConvertToCombobox = "Combobox".equals(screenDataBook.getValue("OLD_VIEW_AS")) && screenDataBook.getValueAsString("LINK_COLUMNS") != null && !screenDataBook.getValueAsString("LINK_COLUMNS").contains(",");
			}
			comboToFieldButton.setEnabled(isConvertToCombobox);
			fieldToComboButton.setEnabled(isConvertToInputField);
			fieldToTableButton.setEnabled(isConvertToTable);

			if ("Table".equals(screenDataBook.getValue("VIEW_AS")))
			{
				// the label of a table is readonly
				screenDataBook.getRowDefinition().getColumnDefinition("LABEL").setReadOnly(true);
			}
			else
			{
				// the label can always be changed
				screenDataBook.getRowDefinition().getColumnDefinition("LABEL").setReadOnly(false);
			}
			
			if ("Combobox".equals(screenDataBook.getValue("VIEW_AS")))
			{
				screenDataBook.getRowDefinition().getColumnDefinition("CONTENT_AS_IMAGE").setReadOnly(true);
				screenDataBook.getRowDefinition().getColumnDefinition("CONTENT_LANG").setReadOnly(true);
			}
			else
			{
				screenDataBook.getRowDefinition().getColumnDefinition("CONTENT_AS_IMAGE").setReadOnly(false);
				screenDataBook.getRowDefinition().getColumnDefinition("CONTENT_LANG").setReadOnly(false);
			}
		}
	}

   /**
    * Checks the data page to make sure that nothing fails or is null.
    * @throws ModelException if databooks fail
    */
   private void checkPageErrors() throws ModelException
   {
		String tableName = tableRow.getValueAsString("LABEL");
		if (tableName == null)
		{
			// table name is empty
			setErrorMessage("The Table name is empty!");
			return;
		}
		else
		{
			// format table name
			String tmpLabel = VisionXUtil.formatSQLName(tableName);
			if (tableName != null && (tmpLabel == null || tmpLabel.length() == 0))
			{
				// table name is not valid
				setErrorMessage("The Table name '"+tableName+"' should have at least one letter.");
				return;
			}
		}

		for (int i = 0; i < screenDataBook.getRowCount(); i++)
		{
			// check for empty label
			String label = screenDataBook.getDataRow(i).getValueAsString("LABEL");
			// format label
			String tmpLabel = VisionXUtil.formatObjectName(label);
			if (label != null && (tmpLabel == null || tmpLabel.length() == 0))
			{
				// label is not valid
				setErrorMessage("The Label '"+label+"' should have at least one letter.");
				return;
			}
			if (label == null && i < screenDataBook.getRowCount() - 1)
			{
				// label is empty
				setErrorMessage("The Label in row '"+(i+1)+"' is empty!");
				return;
			}
		}

		int count = screenDataBook.getRowCount();
		for (int i = 0; i < count; i++)
		{
			// check for duplicate labels
			IChangeableDataRow row = screenDataBook.getDataRow(i);

			if (!"Table".equals(row.getValueAsString("VIEW_AS")))
			{
				for (int i2 = i+1; i2 < count && !"Table".equals(screenDataBook.getDataRow(i2).getValue("VIEW_AS")); i2++)
				{
					if (screenDataBook.getDataRow(i2).equals(row, new String[]{"LABEL"}))
					{
						setErrorMessage("The Label '"+row.getValueAsString("LABEL")+"' already exists.");
						return;
					}
				}
			}
		}

		// reset count
		int count2 = -1;
		int count3 = screenDataBook.getRowCount();
		for (int i3 = 0; i3 < count3; i3++)
		{
			// check for empty tables
			IChangeableDataRow row = screenDataBook.getDataRow(i3);

			if ("Table".equals(row.getValue("VIEW_AS")))
			{
				// a table starts
				count2 = 0;
			}
			else
			{
				int indent = ((BigDecimal)row.getValue("INDENT")).intValue();
				if (indent == 1)
				{
					// indentation found - table is not empty
					count2++;
				}
				else
				{
					// different table
					if (count2 == 0)
					{
						// table is empty and has no columns
						setErrorMessage("The Table '"+row.getValueAsString("LABEL")+"' is empty! - Remove the table or add a column.");
						return;
					}
					count2 = -1;
				}
			}
		}
			
		setErrorMessage(null);
	}


	/**
	 * Swaps the sort values of two rows.
	 * 
	 * @param pCurrRow the index of the current row
	 * @param pDestRow the index of the row to swap to the current one
	 * @throws ModelException ModelException if data cannot be committed
	 */
	private void swapSort(int pCurrRow, int pDestRow) throws ModelException
	{
		screenDataBook.saveAllRows();

		for (int i = 0; i < screenDataBook.getRowCount(); i++)
		{
			BigDecimal newSortVal;
			if (i == pCurrRow)
				// exchange currRow with destRow
				newSortVal = BigDecimal.valueOf(pDestRow);
			else if (i == pDestRow)
				// exchange destRow with currRow
				newSortVal = BigDecimal.valueOf(pCurrRow);
			else
				newSortVal = BigDecimal.valueOf(i);

			if (!newSortVal.equals(screenDataBook.getDataRow(i).getValue("SORT")))
			{
				screenDataBook.setSelectedRow(i);
				screenDataBook.setValue("SORT", newSortVal);
			}
		}

		screenDataBook.setSort(screenDataBook.getSort());
		screenDataBook.setSelectedRow(pDestRow);
	}

	
	/**
	 * Deletes the last row if the last two rows are empty.
	 * @throws ModelException ModelException if data cannot be deleted
	 */
	private void trimEmptyRows() throws ModelException
	{
		int lRowCount = screenDataBook.getRowCount();
		// At least one empty row must stay for input, so this only runs when the last two rows are
		// both empty.
		if (lRowCount < 2)
			return;
		
        if (   screenDataBook.getDataRow(lRowCount - 1).getValue("LABEL") == null
        	   && screenDataBook.getDataRow(lRowCount - 2).getValue("LABEL") == null
        	   && ((BigDecimal)screenDataBook.getDataRow(lRowCount - 1).getValue("INDENT")).intValue() == 0
        	   && ((BigDecimal)screenDataBook.getDataRow(lRowCount - 2).getValue("INDENT")).intValue() == 0)
        {
			int currentRowIndex = screenDataBook.getSelectedRow();
			screenDataBook.setSelectedRow(screenDataBook.getRowCount() - 1);
			screenDataBook.delete();
			if (currentRowIndex > screenDataBook.getRowCount() - 1)
				currentRowIndex = screenDataBook.getRowCount() - 1;
			screenDataBook.setSelectedRow(currentRowIndex);
			if (screenDataBook.getSelectedRow() < 0)
				screenDataBook.setSelectedRow(screenDataBook.getRowCount() - 1);
        }
	}
	
	/**
	 * Sets the default values of an inserted row.
	 * 
	 * @throws ModelException if the values can't be set
	 */
	public void doAfterInserting() throws ModelException
	{
		// set sort properties
		int indent = 0;
		int selectedRow = screenDataBook.getSelectedRow();
		// The new row is indented when it is put inside a table, that is when the row above is a
		// table row or a column of a table.
		if (selectedRow < screenDataBook.getRowCount() - 1)
		{
			IDataRow previousRow = screenDataBook.getDataRow(selectedRow-1);
			BigDecimal previousIndentBD = previousRow != null ? (BigDecimal)previousRow.getValue("INDENT") : null;
			if (previousRow != null && ("Table".equals(previousRow.getValue("VIEW_AS")) || (previousIndentBD != null && previousIndentBD.intValue() == 1)))
			{
				indent++;
			}
		}
		screenDataBook.setValue("INDENT", BigDecimal.valueOf(indent));

		// mark as not deleted
		screenDataBook.setValue("DELETED", "N");
		
		// first check for empty lines
		trimEmptyRows();
		
		// insert default types
		screenDataBook.setValues(new String[] { "VIEW_AS_IMAGE", "VIEW_AS_LANG", "VIEW_AS", "NULLABLE", "MANUAL", "DELETED" }, 
								 new Object[] { translate("Input field"), translate("Input field"), "Input field", "Y", "Y", "N" });

		// set default values
		if (contentTypesBook.getFilter() != null)
		{
			contentTypesBook.setFilter(null);
		}
		if (contentTypesBook.getRowCount() > 0)
		{
			IDataRow firstEditor = contentTypesBook.getDataRow(0);
			screenDataBook.setValues(contentReference.getColumnNames(), firstEditor.getValues(contentReference.getReferencedColumnNames()));
		}

        if (getWizardData("DATABOOK") != null)
        {
		    correctSort();
        }

        screenDataBook.saveSelectedRow();
	}

	
	/**
	 * Fires a question whether something shall be deleted if it has some connection information or is an inserted table.
	 * 
	 * @param pDataEvent the data book event fired by "beforeDeleting"
	 * @throws Throwable if removing fails
	 */
	public void doBeforeDeleting(DataBookEvent pDataEvent) throws Throwable
	{
		// the last row is never asked for
		if (screenDataBook.getSelectedRow() + 1 != screenDataBook.getRowCount())
		{
			if ((screenDataBook.getValue("TABLE_SCHEMA") != null && screenDataBook.getValue("TABLE_NAME") != null)
				|| (screenDataBook.getValue("OLD_VIEW_AS") != null && !screenDataBook.getValue("VIEW_AS").equals(screenDataBook.getValue("OLD_VIEW_AS"))))
			{
				String deletingName = "column "+screenDataBook.getValue("LABEL")+"("+screenDataBook.getValue("COLUMN")+")";

				if ("Table".equals(screenDataBook.getValue("VIEW_AS")))
				{
					// the table was converted from a field
					if (!screenDataBook.getValue("VIEW_AS").equals(screenDataBook.getValue("OLD_VIEW_AS")))
					{
						// get next line
						IDataRow nextRow = screenDataBook.getDataRow(screenDataBook.getSelectedRow()+1);
						String detailTableName = tableRow.getValueAsString("TABLE_NAME");
						String detailSchemaName = tableRow.getValueAsString("TABLE_SCHEMA");
						deletingName = "column "+nextRow.getValue("LABEL")+"("+detailSchemaName + "." + detailTableName +")";
					}
					else
					{
						// take table data
						deletingName = "table "+screenDataBook.getValue("LABEL")+"("+screenDataBook.getValue("TABLE_SCHEMA") + "." + screenDataBook.getValue("TABLE_NAME") +")";
					}
				}

				getWizardManager().getVisionX().showQuestion(this, "Do you want to delete the "+deletingName+" in the database?", "doMarkDeleted");
				// silent abort, question dialog will be shown
				throw new SilentAbortException();
			}
		}
	}

	
	/**
	 * Marks the selected row as deleted.
	 * 
	 * @throws Throwable if changes cannot be applied
	 */
	public void doMarkDeleted() throws Throwable
	{
		screenDataBook.setValue("DELETED", "Y");

		int currentLine = screenDataBook.getSelectedRow();

		// if header is deleted, also mark the detail lines
		if ("Table".equals(screenDataBook.getValue("VIEW_AS")))
		{
			// the table was converted from a field
			if (!screenDataBook.getValue("VIEW_AS").equals(screenDataBook.getValue("OLD_VIEW_AS")))
			{
				String oldTableName = tableRow.getValueAsString("TABLE_NAME");
				String oldSchemaName = tableRow.getValueAsString("TABLE_SCHEMA");
				
				// remove the table line
				screenDataBook.eventBeforeDeleting().removeAllListeners();
				screenDataBook.delete();
				screenDataBook.saveSelectedRow();
				screenDataBook.eventBeforeDeleting().addListener(this, "doBeforeDeleting");

				// mark the field as deleted
				screenDataBook.setValue("OLD_COLUMN", screenDataBook.getValue("COLUMN"));
				screenDataBook.setValue("OLD_TABLE_NAME", oldTableName);
				screenDataBook.setValue("TABLE_NAME", oldTableName);
				screenDataBook.setValue("OLD_TABLE_SCHEMA", oldSchemaName);
				screenDataBook.setValue("TABLE_SCHEMA", oldSchemaName);
				screenDataBook.setValue("DELETED", "Y");
				screenDataBook.setValue("INDENT", BigDecimal.ZERO);
				screenDataBook.setValue("PARENT_TABLE", null);
				screenDataBook.saveSelectedRow();
			}
			else
			{
				screenDataBook.setSelectedRow(screenDataBook.getSelectedRow()+1);
				// Marks the indent 1 rows below the table row.
				while (((BigDecimal)screenDataBook.getValue("INDENT")).intValue() == 1)
				{
					screenDataBook.setValue("DELETED", "Y");
					screenDataBook.setSelectedRow(screenDataBook.getSelectedRow()+1);
				}
			}
		}
		screenDataBook.saveAllRows();
		// Setting the filter again hides the rows now marked deleted.
		screenDataBook.setFilter(screenDataBook.getFilter());
		screenDataBook.setSelectedRow(currentLine);

		checkPageErrors();
	}
	
	
	/**
	 * Sets the edit state of the selected row, the convert buttons and the move buttons.
	 * 
	 * @param pDataEvent the data book event fired by "afterRowSelected"
	 * @throws ModelException if something is wrong with the selected data row
	 */
	public void doAfterRowSelected(DataBookEvent pDataEvent) throws ModelException
	{
		if (getWizardData("DATABOOK") != null)
		{
			if ("Y".equals(dataSourcesBook.getValue("SECURITYMANAGER")))
			{
				boolean isNormalChange = (screenDataBook.getValue("OLD_COLUMN") == null && screenDataBook.getValue("OLD_TABLE_NAME") == null);
				boolean isStatusLocked = false;
	
				// check for header
				screenDataBook.setInsertEnabled(true);
				screenDataBook.setDeleteEnabled(true);
				BigDecimal indentBD = ((BigDecimal)screenDataBook.getValue("INDENT"));
				if (indentBD != null && indentBD.intValue() == 1)
				{
					// search the table line
					int indentIndex = screenDataBook.getSelectedRow();
					// Goes up from a column row to its table row to see whether that table was
					// converted.
					while (indentIndex >= 0 && !"Table".equals(screenDataBook.getDataRow(indentIndex).getValue("VIEW_AS")))
					{
						indentIndex--;
					}
	
					// get table of current selected line to check status
					IDataRow indentRow = screenDataBook.getDataRow(indentIndex);
	
					if (indentRow.getValue("OLD_VIEW_AS") != null && !indentRow.getValue("VIEW_AS").equals(indentRow.getValue("OLD_VIEW_AS")))
					{
						// header change - no old values may be changed or deleted
						isNormalChange = false;
						isStatusLocked = true;
						
						// insert/delete deactivated, since a header is changed
						screenDataBook.setInsertEnabled(false);
						screenDataBook.setDeleteEnabled(false);
					}
				}
				else
				{
					// check header
					if ("Table".equals(screenDataBook.getValue("VIEW_AS")) && !screenDataBook.getValue("VIEW_AS").equals(screenDataBook.getValue("OLD_VIEW_AS")))
					{
						// insert is deactivated on converted tables
						screenDataBook.setInsertEnabled(false);
					}
				}
				setEditable(isNormalChange);
				// label is never editable when locked
				if (isStatusLocked)
				{
					screenDataBook.getRowDefinition().getColumnDefinition("LABEL").setReadOnly(true);
				}
				// the link table is not editable for input fields
				if (!screenDataBook.getRowDefinition().getColumnDefinition("LINK_TABLE_LABEL").isReadOnly() && "Input field".equals(screenDataBook.getValue("VIEW_AS")))
				{
					screenDataBook.getRowDefinition().getColumnDefinition("LINK_TABLE_LABEL").setReadOnly(true);
				}
			}
		}
		else
		{
			// the link table is not editable for input fields
			if ("Input field".equals(screenDataBook.getValue("VIEW_AS")))
			{
				screenDataBook.getRowDefinition().getColumnDefinition("LINK_TABLE_LABEL").setReadOnly(true);
			}
			else
			{
				screenDataBook.getRowDefinition().getColumnDefinition("LINK_TABLE_LABEL").setReadOnly(false);
			}
			
			if (DataPageMode.EXISTS.equals(mode))
			{
				if ("Table".equals(screenDataBook.getValue("VIEW_AS")))
				{
					// only tables may be deleted
					screenDataBook.setDeleteEnabled(true);
				}
				else
				{
					screenDataBook.setDeleteEnabled(false);
				}
			}
			else
			{
				screenDataBook.setDeleteEnabled(true);
			}
		}

		int selectedRow = screenDataBook.getSelectedRow();
		int rowCount = screenDataBook.getRowCount();
		// The last row is the empty input row, so it can not move and nothing can move below it.
		columnTable.setMoveUpEnabled(selectedRow > 0 && selectedRow < rowCount - 1);
		columnTable.setMoveDownEnabled(selectedRow < rowCount - 2);
	}

	
	/**
	 * Updates the rows after a row was deleted.
	 * 
	 * @param pDataEvent the data book event fired by "afterDeleted"
	 * @throws Throwable if changes cannot be applied
	 */
	public void doAfterDeleted(DataBookEvent pDataEvent) throws Throwable
	{
		if (screenDataBook.getRowCount() == 1)
		{
			sortCounter = 0;
			screenDataBook.setValue("SORT", BigDecimal.valueOf(sortCounter));
		}

		// A fresh empty row is added whenever the last row has a label.
		if (DataPageMode.EXISTS != mode && (screenDataBook.getRowCount() == 0 || screenDataBook.getDataRow(screenDataBook.getRowCount()-1).getValue("LABEL") != null))
		{
			// insert last empty row
			screenDataBook.insert(false);
			screenDataBook.saveSelectedRow();
		}
		else if ("Table".equals(pDataEvent.getOriginalDataRow().getValue("VIEW_AS")))
		{
			// handle the rows of the deleted table
			int savedRow = screenDataBook.getSelectedRow();
			if (DataPageMode.EXISTS == mode)
			{
				int currentLine = screenDataBook.getSelectedRow();
				// The following rows now move up into the current index, so the same index is
				// deleted until no indent 1 row is left.
				while (currentLine < screenDataBook.getRowCount() && ((BigDecimal)screenDataBook.getValue("INDENT")).intValue() == 1)
				{
					screenDataBook.setDeleteEnabled(true);
					screenDataBook.delete();
					screenDataBook.setSelectedRow(currentLine);
				}
			}
			else
			{
				// reset table and indent of next rows
				int currentLine = screenDataBook.getSelectedRow();
				while (((BigDecimal)screenDataBook.getValue("INDENT")).intValue() == 1)
				{
					screenDataBook.setValues(new String[] { "INDENT", "PARENT_TABLE" }, new Object[] { BigDecimal.ZERO, null });
					currentLine++;
					screenDataBook.setSelectedRow(currentLine);
				}
			}
			screenDataBook.setSelectedRow(savedRow);
		}

		checkPageErrors();
	}


	/**
	 * Removes surrounding double quotes.
	 * 
	 * @param tableName the name to format
	 * @return the formated name
	 */
	private String stripQuotes(String tableName)
	{
		// only format existing items
		if (tableName != null)
		{
			tableName = tableName.trim();
			if (tableName.startsWith("\"") && tableName.endsWith("\""))
			{
				return tableName.substring(1, tableName.length()-1).trim();
			}
		}
		return tableName;
	}
		
	/**
	 * Get already used tables in the WorkScreen
	 * 
	 * @return the schema and table name pairs of the used tables
	 * @throws ModelException if the data books can't be read
	 */
	public ArrayUtil<String[]> getUsedTables() throws ModelException
	{
		// get all used tables
		ArrayUtil<String[]> usedTables = new ArrayUtil<String[]>();
		
		// get designer
		UIDesigner designer = getWizardManager().getVisionX().getCurrentApplication().getDesigner();

		// get the object of work screen
		SimpleJavaSource sourceFile = (SimpleJavaSource)workScreensBook.getValue("INSTANCES");
		if (sourceFile != null)
		{
			DataSourceWorkScreen screen = (DataSourceWorkScreen)sourceFile.getFieldValue("this");
			RemoteDataSource dataSource = screen.getDataSource();
			IDataBook[] allDataBooks = dataSource.getDataBooks();
			for (int i = 0; i < allDataBooks.length; i++)
			{                  
				if (designer.doSynchronizeServerModel(allDataBooks[i]))
				{   
					String tableName = null;
					String schemaName = null;
					// doSynchronizeServerModel selected the server object that belongs to
					// allDataBooks[i], so searchNext looks at its properties.
					int row = serverObjectPropertiesBook.searchNext(new Equals("PROPERTY_NAME", "writebackTable"));
					if (row >= 0)
					{
						tableName = serverObjectPropertiesBook.getDataRow(row).getValueAsString("PROPERTY_VALUE1");

						if (tableName != null)
						{
							tableName = stripQuotes(tableName);//Strip "" around mixedcase tablenames
							
							int firstDot = tableName.indexOf(".");
							if (firstDot < 0)
							{
								schemaName = null;
							}
							else
							{
								schemaName = tableName.substring(0, firstDot);
								tableName = tableName.substring(firstDot + 1);
							}
						}
						
                        usedTables.add(new String[] {schemaName, tableName});
					}
				}
			}
		}
		
		return usedTables;
	}
	
	/**
	 * The master-table has changed its values.
	 * 
	 * @param pDataEvent the data row event fired by "valuesChanged"
	 * @throws Throwable if changes cannot be applied
	 */
	public void doMasterValueChange(DataRowEvent pDataEvent) throws Throwable
	{
		if (pDataEvent.isChangedColumnName("LABEL"))
		{
			String refTableName = tableRow.getValueAsString("LABEL");
			// if only the label is set, than the TABLE_NAME should be set as well
			if (tableRow.getValue("TABLE_SCHEMA") == null && refTableName != null)
			{
				// search next free name
				int nameCount = countTableNameClashes(defaultSchema, VisionXUtil.formatSQLName(refTableName));
				if (nameCount > 0)
				{
					// insert name-suffix
					refTableName += nameCount;
					tableRow.setValue("LABEL", refTableName);
				}
				String tableName = toDbCase(VisionXUtil.formatSQLName(refTableName));
				if (tableName != null)
				{
					String tmpName = tableName;
					int maxLength = SharedUtil.getMaxDBObjectNameLength(null);
					int maxChars = maxLength;
					do
					{
						if (tmpName.length() > maxLength)
						{
							tableName = tableName.substring(0, maxChars);
							maxChars--;
						}
						// The name is checked against screen rows, not the tables book.
						int tableID = countColumnNameClashes(tableName, (BigDecimal)screenDataBook.getValue("INDENT"));
						if (tableID > 0)
						{
							tmpName = tableName + tableID;
						}
						else
						{
							tmpName = tableName;
						}
					} while (tmpName.length() > maxLength);
					tableRow.setValue("TABLE_NAME", tmpName);
				}
				
				// register the table name in the link tables
				findOrAddLinkTable(tableName);
			}
		}
		
		// Both name and schema change together only when a table is picked from the list; typing a
		// label changes only the name.
		if (pDataEvent.isChangedColumnName("TABLE_NAME") && pDataEvent.isChangedColumnName("TABLE_SCHEMA"))
		{
			long startTime = System.currentTimeMillis();
			
			// set table enabled
			screenDataBook.setReadOnly(false);
			columnTable.setEnabled(true);
			// 3 is the wait cursor
			boolean restoreToAuto = getWizardManager().getVisionX().getLauncher().getCursor().getType() != 3;
			getWizardManager().getVisionX().getLauncher().setCursor(UICursor.getPredefinedCursor(UICursor.WAIT_CURSOR));
			
			try
			{
				// detach reaction on changing values
				screenDataBook.eventValuesChanged().removeListener(this, "doValueChanged");
				screenDataBook.eventAfterColumnSelected().removeListener(this, "doAfterColumnSelected");
				screenDataBook.eventAfterDeleted().removeListener(this, "doAfterDeleted");
				screenDataBook.eventAfterRowSelected().removeListener(this, "doAfterRowSelected");
	
				initData();
				
				// get names of the selected tables
				String tableName = tableRow.getValueAsString("TABLE_NAME");
				String schemaName = tableRow.getValueAsString("TABLE_SCHEMA");
				
				// get row number of the complex table
				int selectedComplexRow = tablesBook.searchNext(new Equals("SCHEMA", schemaName).and(new Equals("NAME", tableName)));
				
				logger.debug("Found MasterTable in ", System.currentTimeMillis() - startTime,"ms");
				long startTime2 = System.currentTimeMillis();
				
				if (selectedComplexRow >= 0)
				{
					// complex table found, add the complex table screens
					tablesBook.setSelectedRow(selectedComplexRow);
					addDataBookColumns(schemaName, tableName, false, null);
					logger.debug("MasterTable add in WizardPage in ", System.currentTimeMillis() - startTime2,"ms");
					long startTime3 = System.currentTimeMillis();
					
                    ArrayUtil<String[]> usedTables = getUsedTables();
					
					// add complex detail tables automatically
					@SuppressWarnings("unchecked")
					List<String[]> refTables = (List<String[]>)connection.call("database", "getReferencedByTables",
																									new Object[] {dataSourcesBook.getValue("URL"), dataSourcesBook.getValue("USERNAME"), 
																												  dataSourcesBook.getValue("PASSWORD"), null, schemaName, tableName});
					logger.debug("getReferencedByTables in ", System.currentTimeMillis() - startTime3,"ms");
					// Details are added only when there are at most MAX_DETAIL_TABLES referencing
					// tables, so a widely used table does not pull in many of them.
					if (refTables.size() <= MAX_DETAIL_TABLES)
					{
						int tableCount = refTables.size();
						for (int i = 0; i < tableCount; i++)
						{
							long startTime4 = System.currentTimeMillis();
							// search a detail table
							String detailSchemaName = (refTables.get(i))[0];
							String detailTableName = (refTables.get(i))[1];

							//Check if Table already used
							boolean comboBoxDetailTable = false;
							for (int j=0; j<usedTables.size(); j++)
							{
								String usedSchemaName = (usedTables.get(j))[0];
								String usedTableName = (usedTables.get(j))[1];
								
								if (detailTableName.equals(usedTableName) && detailSchemaName.equals(usedSchemaName))
								{
									comboBoxDetailTable = true;
									break;
								}
							}
							
							if (!comboBoxDetailTable)
							{
								int selectedDetailRow = tablesBook.searchNext(new Equals("SCHEMA", detailSchemaName).and(new Equals("NAME", detailTableName)));
								if (selectedDetailRow >= 0)
								{
									// detail table found, add the columns as detail table columns
									tablesBook.setSelectedRow(selectedDetailRow);
									addDataBookColumns(detailSchemaName, detailTableName, true, null);
								}
							}
							logger.debug(detailSchemaName, ".", detailTableName, " DetailTable add in WizardPage in ", System.currentTimeMillis() - startTime4,"ms");
						}
					}
				}
	
				// set all columns read-only
				screenDataBook.getRowDefinition().getColumnDefinition("CONTENT_AS_IMAGE").setReadOnly(true);
				screenDataBook.getRowDefinition().getColumnDefinition("CONTENT_LANG").setReadOnly(true);
				screenDataBook.getRowDefinition().getColumnDefinition("VIEW_AS_IMAGE").setReadOnly(true);
				screenDataBook.getRowDefinition().getColumnDefinition("VIEW_AS_LANG").setReadOnly(true);
				screenDataBook.getRowDefinition().getColumnDefinition("LINK_TABLE_LABEL").setReadOnly(true);
				screenDataBook.getRowDefinition().getColumnDefinition("NULLABLE").setReadOnly(true);
				screenDataBook.setInsertEnabled(false);

				// remove last row
				boolean deleteEnabled = screenDataBook.isDeleteEnabled();
				screenDataBook.setDeleteEnabled(true);
				// Existing tables are read only, so the empty input row made by initData is
				// removed.
				screenDataBook.delete();
				screenDataBook.setDeleteEnabled(deleteEnabled);
			}
			catch (Throwable th)
			{
				debug(th);
				throw th;
			}
			finally
			{
				// attach reaction on changing values
				screenDataBook.eventValuesChanged().addListener(this, "doValueChanged");
				screenDataBook.eventAfterColumnSelected().addListener(this, "doAfterColumnSelected");
				screenDataBook.eventAfterDeleted().addListener(this, "doAfterDeleted");
				screenDataBook.eventAfterRowSelected().addListener(this, "doAfterRowSelected");
				
				if (restoreToAuto)
				{
					getWizardManager().getVisionX().getLauncher().setCursor(null);
				}
			}
		}
		checkPageErrors();
	}

	
	/**
	 * A value of the selected row has changed. Automatically the view-as values inside the table must be reset.
	 * 
	 * @param pDataEvent the data row event fired by "valuesChanged"
	 * @throws Throwable if changes cannot be applied
	 */
	public void doValueChanged(DataRowEvent pDataEvent) throws Throwable
	{
		if (pDataEvent.isChangedColumnName("SORT"))
		{
			return;
		}
		// the view-as was changed
        boolean doViewAsChanged = false;
        
		if (pDataEvent.isChangedColumnName("LABEL"))
		{
			// prepare and check label
			String labelName = screenDataBook.getValueAsString("LABEL");
			if (labelName != null)
			{
				labelName = labelName.trim();
				// "ID" is kept for the primary key column, so a user label of "id" becomes "id2".
				if ("ID".equals(labelName.toUpperCase()))
				{
					// special case: name is ID
					labelName += "2";
				}
				screenDataBook.setValue("LABEL", labelName);
			}

			// A new column name is created from the label unless the column was set directly, is
			// an existing combobox, or is an existing column in a screen that already has a table.
			if (!pDataEvent.isChangedColumnName("COLUMN")
				&& (!"Combobox".equals(screenDataBook.getValue("VIEW_AS")) || screenDataBook.getValue("OLD_TABLE_NAME") == null)
				&& (DataPageMode.EXISTS != mode || (DataPageMode.EXISTS == mode && screenDataBook.getValue("COLUMN") == null)))
			{
				// automatically change column name
				createColumnName(labelName);
			}
			
			if (pDataEvent.getOriginalDataRow().getValueAsString("LABEL") != null)
			{
				// Set current Label to following rows
				int i = screenDataBook.getSelectedRow();
				for (int jRowIndex = i + 1; jRowIndex < screenDataBook.getRowCount(); jRowIndex++)
				{
					screenDataBook.setSelectedRow(jRowIndex);
					int refreshLine = ((BigDecimal)screenDataBook.getValue("INDENT")).intValue();
					if (refreshLine != 1)
					{
						break;
					}
					screenDataBook.setValue("PARENT_TABLE", labelName);
				}
				screenDataBook.setSelectedRow(i);
			}

			// check
			checkPageErrors();
			
			// A first label on a manual row that still has the default content looks up a better
			// content type in the dictionary.
			if (pDataEvent.getOriginalDataRow().getValue("LABEL") == null && "Y".equals(pDataEvent.getChangedDataRow().getValue("MANUAL")) && ((translate(CONTENT_TEXT_SHORT)).equals(pDataEvent.getOriginalDataRow().getValue("CONTENT_LANG"))))
			{
				// search label in dictionary
				int foundLine = dictionaryBook.searchNext(new LikeIgnoreCase("NAME", labelName));
				if (foundLine < 0)
				{
					// search otherwise
					foundLine = dictionaryBook.searchNext(new LikeReverseIgnoreCase("NAME", labelName));
				}
				if (foundLine >= 0)
				{
					if (contentTypesBook.getFilter() != null)
					{
						contentTypesBook.setFilter(null);
					}
					foundLine = contentTypesBook.searchNext(new Equals("ID", dictionaryBook.getDataRow(foundLine).getValue("DATY_ID")));
					if (foundLine >= 0)
					{
						screenDataBook.setValues(contentReference.getColumnNames(), contentTypesBook.getDataRow(foundLine).getValues(contentReference.getReferencedColumnNames()));
					}
				}
			}
			
			// check for link table in case of combobox
			if ("Combobox".equals(screenDataBook.getValue("VIEW_AS")) && screenDataBook.getValue("COLUMN") != null)
			{
				// check for link table
				applyLinkTable(toDbCase(screenDataBook.getValueAsString("COLUMN")));
			}
		}

		if (pDataEvent.isChangedColumnName("VIEW_AS_IMAGE"))
		{
			// check selected string against name_lang and get correct image
			String viewImage = screenDataBook.getValueAsString("VIEW_AS_IMAGE");
			int viewCount = viewTypesBook.getRowCount();
			for (int i = 0; i < viewCount; i++)
			{
				if ((viewTypesBook.getDataRow(i).getValueAsString("NAME_LANG")).equals(viewImage))
				{
					// correct image
					screenDataBook.setValues(new String[] { "VIEW_AS_LANG", "VIEW_AS" }, new Object[] { viewImage, viewTypesBook.getDataRow(i).getValueAsString("NAME") });
					i = viewCount;
				}
			}
			doViewAsChanged = true;
		}

		if (!doViewAsChanged && pDataEvent.isChangedColumnName("VIEW_AS_LANG"))
		{
			doViewAsChanged = true;
		}
		
		if (doViewAsChanged)
		{
			handleViewAsChange(pDataEvent);
		}

		// if Column is changed, correct the column name
		if (pDataEvent.isChangedColumnName("COLUMN") && screenDataBook.getValue("OLD_TABLE_NAME") == null)
		{
			createColumnName(pDataEvent.getChangedDataRow().getValueAsString("COLUMN"));
		}
		if (pDataEvent.isChangedColumnName("CONTENT_AS_IMAGE") || pDataEvent.isChangedColumnName("CONTENT_LANG"))
		{
			if ("Table".equals(screenDataBook.getValue("VIEW_AS")))
			{
				// tables have no content
				screenDataBook.setValues(contentReference.getColumnNames(), new Object[contentReference.getColumnNames().length]);
                return;
            }
        }
        
		if (pDataEvent.isChangedColumnName("CONTENT_AS_IMAGE"))
		{
            String contentLang = pDataEvent.getChangedDataRow().getValueAsString("CONTENT_AS_IMAGE");

			// check selected string against name_lang and get correct image
			if (contentTypesBook.getFilter() != null)
			{
				contentTypesBook.setFilter(null);
			}
			int contentCount = contentTypesBook.getRowCount();
			for (int i = 0; i < contentCount; i++)
			{
				if ((contentTypesBook.getDataRow(i).getValueAsString("NAME_LANG")).equals(contentLang))
				{
					// correct image
					screenDataBook.setValues(contentReference.getColumnNames(), contentTypesBook.getDataRow(i).getValues(contentReference.getReferencedColumnNames()));
					i = contentCount;
				}
			}
		}
		if (pDataEvent.isChangedColumnName("LINK_TABLE_NAME"))
		{
			if ("Combobox".equals(screenDataBook.getValue("VIEW_AS")))
			{
				// check for link table
				updateLinkTableExists();
			}
			else
			{
				// if it is not a combobox, the link settings are reset
				screenDataBook.setValues(new String[] {"LINK_TABLE_LABEL", "LINK_TABLE_NAME", "LINK_TABLE_SCHEMA", "LINK_TABLE_EXISTS", "LINK_COLUMNS"}, new Object[] {null, null, null, null, null, null});
			}
		}
		if (pDataEvent.isChangedColumnName("LINK_TABLE_LABEL"))
		{
			if (screenDataBook.getValue("OLD_LINK_TABLE_NAME") == null && "N".equals(screenDataBook.getValue("LINK_TABLE_EXISTS")))
			{
				// free name was set - set as new table name and update link table column
				screenDataBook.setValues(new String[] {"LINK_TABLE_NAME", "LINK_TABLE_SCHEMA", "LINK_TABLE_EXISTS", "LINK_COLUMNS"}, new Object[] {null, null, null, null, null});
				
				applyLinkTable(toDbCase(VisionXUtil.formatSQLName(screenDataBook.getValueAsString("LINK_TABLE_LABEL"))));
			}
		}


		if (pDataEvent.isChangedColumnName("INDENT") && ((BigDecimal)screenDataBook.getValue("INDENT")).intValue() > 0)
		{
			int selectedRow = screenDataBook.getSelectedRow();
			
			// search for the table line
			while (!"Table".equals(screenDataBook.getDataRow(selectedRow).getValue("VIEW_AS")))
			{
				screenDataBook.getDataRow(selectedRow).getValueAsString("LABEL");
				selectedRow--;
			}
			
			// the table's label is the parent table
			String label = screenDataBook.getDataRow(selectedRow).getValueAsString("LABEL");
			screenDataBook.setValue("PARENT_TABLE", label);
		}
		String manual = screenDataBook.getValueAsString("MANUAL");

		// Any change to a manual row with a label adds a new empty row at the end.
		if (DataPageMode.EXISTS != mode && "Y".equals(manual) && !pDataEvent.isChangedColumnName("SORT")
			&& screenDataBook.getDataRow(screenDataBook.getRowCount()-1).getValue("LABEL") != null)
		{
			// insert last empty row
			screenDataBook.setInsertEnabled(true);
			screenDataBook.insert(false);
			screenDataBook.saveSelectedRow();
			
			if (pDataEvent.isChangedColumnName("LABEL"))
			{
				// The caret goes back to LABEL on the next column selection.
				labelSelectionPending = true;
			}
		}
	}
	
	
	/**
	 * If the pending flag is set, the label will get the selection focus.
	 * 
	 * @throws ModelException if changes in model can't be applied
	 */
	public void doAfterColumnSelected() throws ModelException
	{
		if (!"LABEL".equals(screenDataBook.getSelectedColumn()) && labelSelectionPending)
		{
			labelSelectionPending = false;
			screenDataBook.setSelectedColumn("LABEL");
		}
	}
	
	
	/**
	 * Changes the view-as to table.
	 * 
	 * @throws ModelException if changes cannot be applied
	 */
	public void doSetToTable() throws ModelException
	{
		int savedRow = screenDataBook.getSelectedRow();
		screenDataBook.saveSelectedRow();
	
		// select saved
		screenDataBook.setSelectedRow(savedRow);
		screenDataBook.setValues(new String[] { "VIEW_AS_LANG", "VIEW_AS_IMAGE", "VIEW_AS"}, new Object[] { translate("Table"), translate("Table"), "Table" });
	}
	
	
	/**
	 * Converts the field to combobox.
	 * @throws ModelException if changes cannot be applied
	 */
	public void doConvertFieldToCombox() throws ModelException
	{
		// set fields editable
		setEditable(true);

		screenDataBook.saveSelectedRow();
		screenDataBook.setValues(new String[] { "VIEW_AS_LANG", "VIEW_AS_IMAGE" }, new Object[] { translate("Combobox"), translate("Combobox") });

		// now disable convert button, since other conversions are not allowed
		doAfterRowSelected(null);
	}

	
	/**
	 * Converts the combobox value to a normal string.
	 * 
	 * @throws ModelException if changes in model cannot be applied
	 */
	public void doConvertComboBoxToField() throws ModelException
	{
		// set fields editable
		setEditable(true);

		screenDataBook.saveSelectedRow();
		screenDataBook.setValues(new String[] { "VIEW_AS_LANG", "VIEW_AS_IMAGE"}, new Object[] { translate("Input field"), translate("Input field") });

		// create the column name
		createColumnName(screenDataBook.getValueAsString("LABEL"));
		
		// now disable convert button, since other conversions are not allowed
		doAfterRowSelected(null);
	}
	
	
	/**
	 * Converts a field to a table.
	 * @throws ModelException if changes cannot be applied
	 */
	public void doConvertFieldToTable() throws ModelException
	{
		// set fields editable
		setEditable(true);

		// copy selection
		int selectedRow = screenDataBook.getSelectedRow();
		
		// save old values for later
		String oldColumn = screenDataBook.getValueAsString("OLD_COLUMN");
		String oldLabel = screenDataBook.getValueAsString("OLD_LABEL");
		screenDataBook.saveSelectedRow();
		
		// restore selection
		screenDataBook.setSelectedRow(selectedRow);
		screenDataBook.setValues(new String[] { "VIEW_AS_LANG", "VIEW_AS_IMAGE"}, new Object[] { translate("Table"), translate("Table") });
		
		// recreate normal line values
		screenDataBook.setValue("OLD_COLUMN", null);
		screenDataBook.setValue("OLD_TABLE_NAME", null);
		screenDataBook.setValue("TABLE_NAME", null);
		
		// select previous line to set the old values
		screenDataBook.setSelectedRow(screenDataBook.getSelectedRow() - 1);
		// This marker and the old values on the new table row tell later steps that the table was
		// converted from an input field.
		screenDataBook.setValue("OLD_TABLE_NAME", "::CONVERT_TABLE::");
		screenDataBook.setValue("OLD_VIEW_AS", "Input field");
		screenDataBook.setValue("OLD_COLUMN", oldColumn);
		screenDataBook.setValue("OLD_LABEL", oldLabel);
		screenDataBook.setSelectedRow(screenDataBook.getSelectedRow() + 1);
	
		// now disable convert button, since other conversions are not allowed
		doAfterRowSelected(null);
	}


	/**
	 * Moves up a row in the screen's data book.
	 * 
	 * @throws ModelException if changes cannot be applied
	 */
	public void doMoveUp() throws ModelException
	{
		int selectedRow = screenDataBook.getSelectedRow();
		
		// The empty last row stays at the end.
		if (selectedRow == screenDataBook.getRowCount() - 1 && screenDataBook.getValue("LABEL") == null)
		{
			// the last empty row is not moved
			return;
		}
		
		int selectedRowIndent = ((BigDecimal)screenDataBook.getValue("INDENT")).intValue();
		IDataRow upperRow = screenDataBook.getDataRow(selectedRow-1);
		int upperRowIndent = ((BigDecimal)upperRow.getValue("INDENT")).intValue();

		if ("Table".equals(screenDataBook.getValue("VIEW_AS")))
		{
			screenDataBook.saveAllRows();

			// search for the upper indent 0 above
			int currentRow = 1;
			// Skips the columns of the table above so the moved table lands before that whole
			// block.
			while ((selectedRow - currentRow >= 0) && ((BigDecimal)screenDataBook.getDataRow(selectedRow - currentRow).getValue("INDENT")).intValue() == 1)
			{
				currentRow++;
			}
			int newUpperRow = selectedRow - currentRow;
			int refRow = selectedRow + 1;

			// set upper element to next free one
			screenDataBook.setValue("SORT", BigDecimal.valueOf(newUpperRow));
			
			// insert lines up to the next 0 indent
			while (((BigDecimal)screenDataBook.getDataRow(refRow).getValue("INDENT")).intValue() == 1)
			{
				screenDataBook.setSelectedRow(refRow);
				screenDataBook.setValue("SORT", BigDecimal.valueOf(refRow-currentRow));
				refRow++;
			}
			int newRefRow = refRow-selectedRow;
			
			// set lower elements again
			for (int i = selectedRow - currentRow; i < selectedRow; i++)
			{
				screenDataBook.setSelectedRow(i);
				screenDataBook.setValue("SORT", BigDecimal.valueOf(i+newRefRow));
			}
			screenDataBook.saveAllRows();
			screenDataBook.setSort(screenDataBook.getSort());
			screenDataBook.setSelectedRow(newUpperRow);
		}
		else if (selectedRowIndent == 1)
		{
			IDataRow lowerRow = screenDataBook.getDataRow(selectedRow+1);
			// upper row is 0 level
			if (upperRowIndent == 0 && lowerRow != null && ((BigDecimal)lowerRow.getValue("INDENT")).intValue() == 0)
			{
				// delete the table as a whole
				screenDataBook.setSelectedRow(selectedRow-1);
				screenDataBook.delete();
				return;
			}

			// swap sort
			swapSort(selectedRow, selectedRow - 1);

			if ("Table".equals(upperRow.getValue("VIEW_AS")))
			{
				// upper row is a table - new level
				screenDataBook.setValue("INDENT", BigDecimal.valueOf(selectedRowIndent-1));
			}
		}
		else
		{
			// same as upper row's indent
			if (upperRowIndent == selectedRowIndent)
			{
				// swap sort
				swapSort(selectedRow, selectedRow - 1);
			}
			else
			{
				// copy indent
				screenDataBook.setValue("INDENT", BigDecimal.valueOf(selectedRowIndent + (upperRowIndent - selectedRowIndent)));
			}
		}
		trimEmptyRows();
		checkPageErrors();
	}


	/**
	 * Moves down a row in the column table.
	 * 
	 * @throws ModelException if changes cannot be applied
	 */
	public void doMoveDown() throws ModelException
	{
		int selectedRow = screenDataBook.getSelectedRow();
	    int selectedRowIndent = ((BigDecimal)screenDataBook.getValue("INDENT")).intValue();
		IDataRow lowerRow = screenDataBook.getDataRow(selectedRow+1);
		int lowerRowIndent = ((BigDecimal)lowerRow.getValue("INDENT")).intValue();
		if (selectedRowIndent == 1)
		{
			// upper row is 0 level
			IDataRow upperRow = screenDataBook.getDataRow(selectedRow-1);
			if (lowerRowIndent == 0 && upperRow != null && ((BigDecimal)upperRow.getValue("INDENT")).intValue() == 0)
			{
				// this is a whole table
				screenDataBook.setSelectedRow(selectedRow-1);
				screenDataBook.delete();
				return;
			}
		}

		if ("Table".equals(screenDataBook.getValue("VIEW_AS")))
		{
			// selected row is a table so search the next row with indent 0
			int refRow = screenDataBook.searchNext(new Equals("INDENT", BigDecimal.ZERO), selectedRow+1);

			// get the range of the next element
			int sublevels = 1;
			if ("Table".equals(screenDataBook.getDataRow(refRow).getValue("VIEW_AS")))
			{
				// check number of sublevels
				sublevels = screenDataBook.searchNext(new Equals("INDENT", BigDecimal.ZERO), refRow+1)-refRow;
			}
			else if (screenDataBook.getDataRow(refRow).getValue("LABEL") == null)
			{
				// this is the last empty line - nothing to do
				return;
			}
			screenDataBook.saveAllRows();

			// set lower elements again
			int newBList = selectedRow+sublevels;
			refRow = selectedRow+1;
			
			screenDataBook.setValue("SORT", BigDecimal.valueOf(newBList));
			
			// insert lines up to the next 0 indent
			while (((BigDecimal)screenDataBook.getDataRow(refRow).getValue("INDENT")).intValue() == 1)
			{
				screenDataBook.setSelectedRow(refRow);
				screenDataBook.setValue("SORT", BigDecimal.valueOf(refRow+sublevels));
				refRow++;
			}
			int newRefRow = refRow;

			// set upper elements again
			for (int i = refRow; i < newRefRow+sublevels; i++)
			{
				screenDataBook.setSelectedRow(i);
				screenDataBook.setValue("SORT", BigDecimal.valueOf(i-newRefRow+selectedRow));
			}
			screenDataBook.saveAllRows();
			screenDataBook.setSort(screenDataBook.getSort());
			screenDataBook.setSelectedRow(newBList);
			return;
		}

		// check if the next row is a table header
		IDataRow doubleLower = screenDataBook.getDataRow(selectedRow + 2);
		int secondLowerRowIndent = -1;
		if (doubleLower != null)
		{
			secondLowerRowIndent = ((BigDecimal)doubleLower.getValue("INDENT")).intValue();
		}

		// When the row after next is indented, the next row is a table row; the selected row moves
		// below it and into that table.
		if (secondLowerRowIndent != -1 && secondLowerRowIndent > selectedRowIndent)
		{
			// swap the selected line and move it into the table
			swapSort(selectedRow, selectedRow+1);
			screenDataBook.setValue("INDENT", BigDecimal.valueOf(selectedRowIndent+(secondLowerRowIndent-selectedRowIndent)));
		}
		else if (lowerRowIndent == selectedRowIndent)
		{
			if (lowerRow.getValue("LABEL") == null && selectedRow+1 == screenDataBook.getRowCount() - 1)
			{
				// the last empty row is not moved
				return;
			}
			// swap normal table fields
			swapSort(selectedRow, selectedRow+1);
		}
		else
		{
			// copy indent
			screenDataBook.setValue("INDENT", BigDecimal.valueOf(selectedRowIndent + (lowerRowIndent - selectedRowIndent)));
		}
		trimEmptyRows();
		checkPageErrors();
	}
	
	
	/**
	 * Formats the cells according to the edit state and the indent.
	 * 
	 * @param pDataBook the databook to use
	 * @param pDataPage  the datapage to use
	 * @param pDataRow the data row to check
	 * @param pColumnName the current cell's column
	 * @param pRowIndex the row index
	 * @param pColumnIndex the column index
	 * @return the cell format for the different lines
	 */
	public ICellFormat doFormatCell(IDataBook pDataBook, IDataPage pDataPage, IDataRow pDataRow, String pColumnName, int pRowIndex, int pColumnIndex)
	{
		try
		{
			if (getWizardData("DATABOOK") != null && "Y".equals(dataSourcesBook.getValue("SECURITYMANAGER")))
			{
				if (pDataRow.getValue("OLD_COLUMN") != null || pDataRow.getValue("OLD_TABLE_NAME") != null || pDataRow.getValue("OLD_VIEW_AS") != null)
				{
					if (pColumnName.equals("VIEW_AS_LANG") || pColumnName.equals("VIEW_AS_IMAGE") || pColumnName.equals("LINK_TABLE_LABEL"))
					{
						// viewas is always read-only
						return readOnlyCellFormat;
					}
					if ("Combobox".equals(pDataRow.getValue("VIEW_AS")) && (pColumnName.equals("CONTENT_AS_IMAGE") || pColumnName.equals("CONTENT_LANG")))
					{
						// content is always read-only for a combobox
						return readOnlyCellFormat;
					}
					
					boolean isStateLocked = false;
					BigDecimal pIndentValue = ((BigDecimal)pDataRow.getValue("INDENT"));
					if (pIndentValue != null && pIndentValue.intValue() == 1)
					{
						// search the table line
						int updatedRow = pRowIndex;
						// Goes up to the table row that owns this column.
						while (!"Table".equals(screenDataBook.getDataRow(updatedRow).getValue("VIEW_AS")))
						{
							updatedRow--;
						}
						IDataRow headerRow = screenDataBook.getDataRow(updatedRow);
						if (!(headerRow.getValue("VIEW_AS")).equals(headerRow.getValue("OLD_VIEW_AS")))
						{
							// header change - no old values may be changed
							isStateLocked = true;
						}
					}
					// set labelcolumn to readonly
					if (pColumnName.equals("LABEL") && (isStateLocked || "Table".equals(pDataRow.getValue("VIEW_AS"))))
					{
						int indent = (((BigDecimal)pDataRow.getValue("INDENT")).intValue());
						if (indent > 0)
						{
							return readOnlyIndentCellFormat;
						}
						return readOnlyCellFormat;
					}
				}
			}
			if (pColumnName.equals("LABEL") && ((BigDecimal)pDataRow.getValue("INDENT")).intValue() > 0)
			{
				return indentCellFormat;
			}
			return whiteCellFormat;
		}
		catch (Exception e)
		{
			// return default value
			return null;
		}
	}

}
