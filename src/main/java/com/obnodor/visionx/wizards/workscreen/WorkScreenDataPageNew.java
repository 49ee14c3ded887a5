/*
 * Backs a wizard page where the tables, columns and comboboxes of a work screen are edited as a
 * flat tree in the in-memory columnBook. A TABLE row is followed by the COLUMN and COMBOBOX rows
 * that share its TABLE_SORT, and a combobox row is followed by key columns that share its
 * REFERENCEDEFINITION object. initDataTableIntern chooses EDIT, EXISTS or NEW mode from the wizard
 * data and fills the tree. The columnBook listeners and the conversion actions then edit it; each
 * bulk change detaches the listeners and afterwards restores the filter and the selection.
 * validateEntries gates forward and finish, and processModifyDataObjects writes tables, keys,
 * storages and remote data books.
 */
package com.obnodor.visionx.wizards.workscreen;

import com.obnodor.apps.components.NavigationTable;
import com.obnodor.apps.projx.ProjX;
import com.obnodor.apps.projx.ProjXUtil;
import com.obnodor.apps.projx.screens.DataSourceWorkScreen;
import com.obnodor.apps.util.DataBookUtil;
import com.obnodor.rad.model.mem.ChangeableDataRow;
import com.obnodor.rad.model.mem.MemDataBook;
import com.obnodor.rad.model.remote.RemoteDataBook;
import com.obnodor.rad.model.remote.RemoteDataSource;
import com.obnodor.rad.ui.swing.ext.JVxTable;
import com.obnodor.util.ArrayUtil;
import com.obnodor.util.type.BeanUtil;
import com.obnodor.util.type.CommonUtil;
import com.obnodor.util.type.StringUtil;
import com.obnodor.visionx.AbstractVisionX;
import com.obnodor.visionx.EmbeddedApplication;
import com.obnodor.visionx.ProductFeature;
import com.obnodor.visionx.VisionXUtil;
import com.obnodor.visionx.components.SimpleGroupPanel;
import com.obnodor.visionx.designer.SimpleJavaSource;
import com.obnodor.visionx.designer.UIDesigner;
import com.obnodor.visionx.util.SharedUtil;
import com.obnodor.visionx.wizard.Wizard;
import java.awt.AWTEvent;
import java.awt.EventQueue;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import jvx.rad.genui.UIColor;
import jvx.rad.genui.UIDimension;
import jvx.rad.genui.UIFont;
import jvx.rad.genui.UIImage;
import jvx.rad.genui.celleditor.UICheckBoxCellEditor;
import jvx.rad.genui.celleditor.UIChoiceCellEditor;
import jvx.rad.genui.celleditor.UILinkedCellEditor;
import jvx.rad.genui.component.UIButton;
import jvx.rad.genui.component.UIIcon;
import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.component.UIToggleButton;
import jvx.rad.genui.container.UIGroupPanel;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.container.UITabsetPanel;
import jvx.rad.genui.container.UIToolBar;
import jvx.rad.genui.control.UIEditor;
import jvx.rad.genui.layout.UIBorderLayout;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.ColumnView;
import jvx.rad.model.IChangeableDataRow;
import jvx.rad.model.IDataBook.WriteBackIsolationLevel;
import jvx.rad.model.IDataBook;
import jvx.rad.model.IDataPage;
import jvx.rad.model.IDataRow;
import jvx.rad.model.IRowDefinition;
import jvx.rad.model.ModelException;
import jvx.rad.model.RowDefinition;
import jvx.rad.model.SortDefinition;
import jvx.rad.model.TreePathFinder;
import jvx.rad.model.condition.Equals;
import jvx.rad.model.condition.ICondition;
import jvx.rad.model.condition.Like;
import jvx.rad.model.condition.LikeIgnoreCase;
import jvx.rad.model.condition.LikeReverseIgnoreCase;
import jvx.rad.model.condition.Not;
import jvx.rad.model.datatype.BigDecimalDataType;
import jvx.rad.model.datatype.ObjectDataType;
import jvx.rad.model.datatype.StringDataType;
import jvx.rad.model.event.DataBookEvent;
import jvx.rad.model.event.DataRowEvent;
import jvx.rad.model.reference.ColumnMapping;
import jvx.rad.model.reference.ReferenceDefinition;
import jvx.rad.model.reference.StorageReferenceDefinition;
import jvx.rad.model.ui.ICellEditor;
import jvx.rad.model.ui.ITableControl;
import jvx.rad.persist.ColumnMetaData;
import jvx.rad.persist.MetaData;
import jvx.rad.remote.AbstractConnection;
import jvx.rad.remote.SubConnection;
import jvx.rad.ui.IComponent;
import jvx.rad.ui.IContainer;
import jvx.rad.ui.celleditor.ILinkedCellEditor;
import jvx.rad.ui.component.ILabel;
import jvx.rad.ui.control.ICellFormat;
import jvx.rad.ui.control.IEditor;
import jvx.rad.ui.event.UIMouseEvent;
import jvx.rad.util.ExceptionHandler;
import jvx.rad.util.SilentAbortException;

/**
 * columnBook holds three kinds of rows, told apart by DISPLAYTYPE: TABLE, COLUMN and COMBOBOX. The
 * fields below are the widgets bound to it, the helper books that feed its linked cell editors,
 * and flags such as mode, inserting and databaseChangesAllowed. The listener methods read those
 * flags to tell the page's own edits from the user's, and to decide which parts of a row may be
 * changed.
 */
public class WorkScreenDataPageNew extends AbstractWorkScreenDataPage
{
	/** Choice editor that shows an image for each table type. */
	private static final UIChoiceCellEditor tableTypeEditor = new UIChoiceCellEditor(new Object[] {"2ST", "3SV", "0T", "1V", "4??"}, new String[] { 
		       "/com/obnodor/visionx/images/wizards/workscreen/projxtable.png",
		       "/com/obnodor/visionx/images/wizards/workscreen/projxview.png",
		       "/com/obnodor/visionx/images/wizards/workscreen/usertable.png",
		       "/com/obnodor/visionx/images/wizards/workscreen/userview.png",
		       "/com/obnodor/visionx/images/wizards/workscreen/storage.png" });
	
	/** The BorderLayout. */
	private UIBorderLayout borderLayout = new UIBorderLayout();
	
	/** The Image-Label. */
	private UILabel label = new UILabel();
	
	/** The navigation table. */
	private NavigationTable navigationTable = new NavigationTable();
	
	/** The more button. */
	private UIToggleButton moreButton = new UIToggleButton();
	
	/** The allow changes toggle. */
	private UIToggleButton allowChangesToggle = new UIToggleButton();
	
	/** The detail label. */
	private UILabel detailLabel = new UILabel();
	
	/** The form layout. */
	private UIFormLayout formLayout = new UIFormLayout();
	
	/** The panel. */
	private UIPanel panel = new UIPanel();
	
	/** The bottom layout. */
	private UIFormLayout bottomLayout = new UIFormLayout();
	
	/** The center panel. */
	private UIPanel centerPanel = new UIPanel();
	
	/** The east layout. */
	private UIFormLayout eastLayout = new UIFormLayout();
	
	/** The detail panel. */
	private UIPanel detailPanel = new UIPanel();
	
	/** The column details layout. */
	private UIFormLayout columnDetailsLayout = new UIFormLayout();
	
	/** The group panel. */
	UIGroupPanel groupPanel = new UIGroupPanel();
	
	/** The combo details layout. */
	private UIFormLayout comboDetailsLayout = new UIFormLayout();
	
	/** The combo details group. */
	UIGroupPanel comboDetailsGroup = new UIGroupPanel();
	
	/** The datatype details layout. */
	private UIFormLayout datatypeDetailsLayout = new UIFormLayout();
	
	/** The datatype details panel. */
	private SimpleGroupPanel datatypeDetailsPanel = new SimpleGroupPanel();
	
	/** The table details layout. */
	private UIFormLayout tableDetailsLayout = new UIFormLayout();
	
	/** The table details group. */
	UIGroupPanel tableDetailsGroup = new UIGroupPanel();
	
	/** The database details layout. */
	private UIFormLayout databaseDetailsLayout = new UIFormLayout();
	
	/** The database details panel. */
	private SimpleGroupPanel databaseDetailsPanel = new SimpleGroupPanel();
	
	/** The label caption. */
	private UILabel labelCaption = new UILabel();
	
	/** The label editor. */
	private UIEditor labelEditor = new UIEditor();
	
	/** The column name caption. */
	private UILabel columnNameCaption = new UILabel();
	
	/** The column name editor. */
	private UIEditor columnNameEditor = new UIEditor();
	
	/** The datatype caption. */
	private UILabel datatypeCaption = new UILabel();
	
	/** The datatype image editor. */
	private UIEditor datatypeImageEditor = new UIEditor();
	
	/** The column editor. */
	private UIEditor columnEditor = new UIEditor();
	
	/** The type caption. */
	private UILabel typeCaption = new UILabel();
	
	/** The type editor. */
	private UIEditor typeEditor = new UIEditor();
	
	/** The length caption. */
	private UILabel lengthCaption = new UILabel();
	
	/** The length editor. */
	private UIEditor lengthEditor = new UIEditor();
	
	/** The precision caption. */
	private UILabel precisionCaption = new UILabel();
	
	/** The precision editor. */
	private UIEditor precisionEditor = new UIEditor();
	
	/** The scale editor. */
	private UIEditor scaleEditor = new UIEditor();
	
	/** The celleditor caption. */
	private UILabel celleditorCaption = new UILabel();
	
	/** The celleditor editor. */
	private UIEditor celleditorEditor = new UIEditor();
	
	/** The mandatory caption. */
	private UILabel mandatoryCaption = new UILabel();
	
	/** The nullable editor. */
	private UIEditor nullableEditor = new UIEditor();
	
	/** The visible caption. */
	private UILabel filterLabel = new UILabel();
	
	/** The visible editor. */
	private UIEditor filterEditor = new UIEditor();
	
	/** The table caption. */
	private UILabel tableCaption = new UILabel();
	
	/** The table label editor. */
	private UIEditor editor = new UIEditor();
	
	/** The delete cascade editor. */
	private UIEditor referenceEditor = new UIEditor();
	
	/** The schema caption. */
	private UILabel schemaCaption = new UILabel();
	
	/** The schema editor. */
	private UIEditor schemaEditor = new UIEditor();
	
	/** The tablename caption. */
	private UILabel tablenameCaption = new UILabel();
	
	/** The tablename editor. */
	private UIEditor tablenameEditor = new UIEditor();
	
	/** The short tablename caption. */
	private UILabel joinLabel = new UILabel();
	
	/** The short tablename editor. */
	private UIEditor joinEditor = new UIEditor();
	
	/** The master table caption. */
	private UILabel editLabel = new UILabel();
	
	/** The master table editor. */
	private UIEditor masterTableEditor = new UIEditor();
	
	/** The make combobox button. */
	private UIButton createButton = new UIButton();
	
	/** The define combobox button. */
	private UIButton defineComboboxButton = new UIButton();
	
	/** The make subtable button. */
	private UIButton insertButton = new UIButton();
	
	/** The action tool bar. */
	private UIToolBar actionToolBar = new UIToolBar();
	
	/** The flags layout. */
	private UIFormLayout flagsLayout = new UIFormLayout();
	
	/** The flags panel. */
	private UIPanel flagsPanel = new UIPanel();
	
	/** The insert enabled editor. */
	private UIEditor insertEnabledEditor = new UIEditor();
	
	/** The update enabled editor. */
	private UIEditor updateEnabledEditor = new UIEditor();
	
	/** The delete enabled editor. */
	private UIEditor deleteEnabledEditor = new UIEditor();
	
	/** The read only editor. */
	private UIEditor readOnlyEditor = new UIEditor();
	
	/** The combo table caption. */
	private UILabel comboTableCaption = new UILabel();
	
	/** The combo label editor. */
	private UIEditor comboLabelEditor = new UIEditor();
	
	/** The referenced table caption. */
	private UILabel referencedTableCaption = new UILabel();
	
	/** The referenced table editor. */
	private UIEditor referencedTableEditor = new UIEditor();
	
	/** The joins table. */
	private NavigationTable joinsTable = new NavigationTable();
	
	/** The filter dependency table. */
	private NavigationTable filterDependencyTable = new NavigationTable();
	
	/** The details tabset. */
	private UITabsetPanel detailsTabset = new UITabsetPanel();
	
	/** The database table. */
	private NavigationTable databaseTable = new NavigationTable();

	/** The tables book. */
	private IDataBook tablesBook;
	
	/** The columns book. */
	private IDataBook columnsBook;
	
	/** The datatypes book. */
	private IDataBook dataTypesBook;
	
	/** The cell editors book. */
	private IDataBook cellEditorsBook;
	
	/** The references book. */
	private IDataBook referencesBook;
	
	/** The master book. */
	private IDataBook masterBook;
	
	/** The detail book. */
	private IDataBook detailBook;
	
	/** The table book. */
	private IDataBook tableBook;
	
	/** The resource book. */
	private MemDataBook resourceBook;
	
	/** The combobox book. */
	private MemDataBook comboBoxBook;
	
	/** The column book. */
	MemDataBook columnBook;
	
	/** The combobox info book. */
	private MemDataBook comboBoxInfoBook;
	
	/** The existing table book. */
	private MemDataBook existingTableDataBook;
	
	/** The selected id. */
	private BigDecimal selectedId;
	
	/** The condition. */
	private ICondition condition;
	
	/** The tree path finder. */
	private TreePathFinder treePathFinder;
	
	/** Whether an update is in progress. */
	private boolean updating = false;
	
	/** The designer. */
	private UIDesigner designer;
	
	/** Whether the developer view is shown. */
	private boolean developerView;
	
	/** The screen class name. */
	private String screenClassName;
	
	/** The connection. */
	private AbstractConnection connection;
	
	/** The meta data connection. */
	private AbstractConnection metaDataConnection;
	
	/** Whether database changes are allowed. */
	private boolean databaseChangesAllowed = false;
	
	/** The data handler. */
	private WorkScreenDataHandler dataHandler = null;
	
	/** Whether events are ignored. */
	private boolean ignoreEvents = false;
	
	/** Whether the model has changed. */
	private boolean modelChanged = false;
	
	/** Whether the page is initialized. */
	private boolean initialized = false;
	
	/** The remote data book. */
	private RemoteDataBook remoteDataBook = null;
	
	/** The schema name. */
	private String schemaName = null;
	
	/** The table name. */
	private String tableName = null;
	
	/** The catalog name. */
	private String catalogName = null;
	
	/** The column name. */
	private String columnName = null;
	
	/** The label name. */
	private String labelName = null;

	/**
	 * Creates a new work screen data page.
	 * 
	 * @param pWizard the wizard
	 * @throws Exception
	 *             if any error occurs
	 */
	public WorkScreenDataPageNew(Wizard pWizard) throws Exception
	{
		super(pWizard);
		
		// The data books bound further down, such as columnBook, comboBoxInfoBook and
		// existingTableDataBook, have no field initializer. This call must therefore run before
		// any setDataBook or setDataRow below, or those components would be bound to null.
		initializeModel();
		
		setName("Data/Informations");

		moreButton.setText("More...");
		moreButton.setFont(DEFAULT_FONT_BOLD);
		moreButton.setFocusable(false);
		moreButton.setBorderOnMouseEntered(true);
		// doDeveloperView reads moreButton.isSelected to switch column views, row filters, margins
		// and the detail panels, so the selected state of this toggle is the state of the
		// developer view. While the toggle is selected its text reads Less... instead of More....
		moreButton.eventAction().addListener(this, "doDeveloperView");
		
		allowChangesToggle.setText("Database changes");
		allowChangesToggle.setImage(UIImage.getImage("/com/obnodor/visionx/images/wizards/workscreen/lock.png"));
		allowChangesToggle.setBackground(null);
		// doAllowDatabaseChanges sets databaseChangesAllowed to the inverse of this toggle's
		// selected state. It then switches the lock image and font, the enabled state of
		// moreButton and the data type filter. Selecting the toggle also forces the developer view
		// on.
		allowChangesToggle.eventAction().addListener(this, "doAllowDatabaseChanges");
		allowChangesToggle.setMargins(2,5,2,5);
		allowChangesToggle.setImageTextGap(9);
		allowChangesToggle.setFocusable(false);
		allowChangesToggle.setForeground(VisionXUtil.COLOR_INFOBLUE);
		
		// The navigation table shows columnBook directly. The filter set in doDeveloperView hides
		// rows whose EXPANDED is H, and outside developer view it also hides developer columns, so
		// the rows the user sees can be fewer than the rows the code walks.
		navigationTable.setDataBook(columnBook);
		navigationTable.setToolBarArea(0);
		navigationTable.setToolBarMovable(false);
		navigationTable.setRowHeight(22);
		navigationTable.setMinimumSize(0, 280);
		navigationTable.setMaximumSize(Integer.MAX_VALUE, 350);
		navigationTable.setSortOnHeaderEnabled(false);
		navigationTable.setRestoreVisible(true);
		navigationTable.setExportVisible(false);
		// doFormatCellForTable chooses the tree icons and indents for each row from DISPLAYTYPE,
		// EXPANDED, the parity of TABLE_SORT and whether the row is inserting, deleting or
		// updating.
		navigationTable.setCellFormatter(this,"doFormatCellForTable");
		
		// doMouseClicked toggles a table node only when the click falls within the first 20 pixels
		// of the LABEL cell of a selected TABLE row. Clicks anywhere else only select the row.
		navigationTable.eventMouseClicked().addListener(this, "doMouseClicked");
		
		panel.setLayout(formLayout);
		panel.add(label, formLayout.getConstraints(0, 0, -2, 0));
		panel.add(moreButton,formLayout.getConstraints(-1, 0));
        
		bottomLayout.setMargins(0, 10, 10, 10);
		centerPanel.setLayout(bottomLayout);
		centerPanel.add(navigationTable, bottomLayout.getConstraints(0, 0, -1, -1));
		
		labelCaption.setText("Label");
		// Every editor below is bound to columnBook, so it shows and edits whatever tree row is
		// selected. doSetVisible switches the read-only flags of the underlying column definitions
		// each time the selection or a value changes.
		labelEditor.setDataRow(columnBook);
		labelEditor.setColumnName("LABEL");
		
		columnNameCaption.setText("Columnname");
		columnNameEditor.setDataRow(columnBook);
		columnNameEditor.setColumnName("COLUMNNAME");
		
		datatypeCaption.setText("Datatype");
		datatypeImageEditor.setDataRow(columnBook);
		// The image is display only; DATATYPE_IMAGE is written from the matching data type row in
		// doSetVisible when the type of an edited column is resolved.
		datatypeImageEditor.setColumnName("DATATYPE_IMAGE");
		datatypeImageEditor.setEnabled(false);
		
		columnEditor.setDataRow(columnBook);
		columnEditor.setColumnName("DATATYPE_NAME");
		columnEditor.setCellFormatter(this,"doFormatCell");
		
		typeCaption.setText("Type");
		typeEditor.setDataRow(columnBook);
		typeEditor.setColumnName("DATATYPE_DATATYPENAME");
		typeEditor.setMaximumSize(80, Integer.MAX_VALUE);
		
		lengthCaption.setText("Length");
		lengthEditor.setDataRow(columnBook);
		lengthEditor.setColumnName("DATATYPE_LENGTH");
		
		precisionCaption.setText("Precision/Scale");
		precisionEditor.setDataRow(columnBook);
		precisionEditor.setColumnName("DATATYPE_PRECISION_");
		precisionEditor.setMaximumSize(40, Integer.MAX_VALUE);
		
		scaleEditor.setDataRow(columnBook);
		scaleEditor.setColumnName("DATATYPE_SCALE");
		scaleEditor.setMaximumSize(40, Integer.MAX_VALUE);
		
		celleditorCaption.setText("Celleditor");
		celleditorEditor.setDataRow(columnBook);
		celleditorEditor.setColumnName("DATATYPE_CELLEDITORNAME");		
		// The cell editor name follows the picked data type (DATATYPE_NAME) and is never typed
		// here; doSetVisible derives the display name from it when no data type row matches.
		celleditorEditor.setEnabled(false);
		celleditorEditor.setMaximumSize(80, Integer.MAX_VALUE);
		
		mandatoryCaption.setText("Mandatory");
		nullableEditor.setDataRow(columnBook);
		nullableEditor.setColumnName("NULLABLE");		
		
		filterLabel.setText("Visible");
		filterEditor.setDataRow(columnBook);
		filterEditor.setColumnName("VISIBLE");
		
		// doSetVisible shows this button only for an inserted COLUMN row that has no reference
		// mapping and is not a primary key column. doConvertToCombobox then builds a lookup table
		// and foreign key columns for it.
		createButton.setText("Make Combobox");
		createButton.setImage(UIImage.getImage("/com/obnodor/visionx/images/wizards/workscreen/inputfield_to_combobox.png"));
		createButton.setMinimumSize(new UIDimension(0, 0));
		createButton.setMargins(0, 5, 0, 5);
		createButton.setHorizontalAlignment(UIButton.ALIGN_LEFT);
		createButton.eventAction().addListener(this, "doConvertToCombobox");
		createButton.setFocusable(false);
		
		// doSetVisible shows this button only for existing, unmapped COLUMN rows in developer
		// view, that is rows neither inserted nor deleting. For primary key columns it also needs
		// a licensed product feature. doUserDefinedCombobox then keeps the column and joins it to
		// a referenced table.
		defineComboboxButton.setText("Define Combobox");
		defineComboboxButton.setImage(UIImage.getImage("/com/obnodor/visionx/images/wizards/workscreen/inputfield_to_combobox.png"));
		defineComboboxButton.setMinimumSize(new UIDimension(0, 0));
		defineComboboxButton.setMargins(0, 5, 0, 5);
		defineComboboxButton.setHorizontalAlignment(UIButton.ALIGN_LEFT);
		defineComboboxButton.eventAction().addListener(this, "doUserDefinedCombobox");
		defineComboboxButton.setFocusable(false);
		
		// doSetVisible shows this button only for an inserted, unmapped, non-key column of the
		// main table (TABLE_SORT 0). doConvertToTable turns that row into a sub table with its own
		// TABLE_SORT.
		insertButton.setText("Make Subtable");
		insertButton.setImage(UIImage.getImage("/com/obnodor/visionx/images/wizards/workscreen/inputfield_to_table.png"));
		insertButton.setMinimumSize(new UIDimension(0, 0));
		insertButton.setMargins(0, 5, 0, 5);
		insertButton.setHorizontalAlignment(UIButton.ALIGN_LEFT);
		insertButton.eventAction().addListener(this, "doConvertToTable");
		insertButton.setFocusable(false);
		
		actionToolBar.add(createButton);
		actionToolBar.add(defineComboboxButton);
		actionToolBar.add(insertButton);
		
		navigationTable.addToolBar(actionToolBar);
		
		datatypeDetailsLayout.setMargins(0, 0, 0, 0);
		
		datatypeDetailsPanel.setMinimumSize(0, 0);
		datatypeDetailsPanel.setText("Datatype Details");
		datatypeDetailsPanel.setLayout(datatypeDetailsLayout);
		datatypeDetailsPanel.add(typeCaption, datatypeDetailsLayout.getConstraints(0, 0));
		datatypeDetailsPanel.add(typeEditor, datatypeDetailsLayout.getConstraints(1, 0, -1, 0));
		
		datatypeDetailsPanel.add(lengthCaption, datatypeDetailsLayout.getConstraints(0, 1));
		datatypeDetailsPanel.add(lengthEditor, datatypeDetailsLayout.getConstraints(1, 1, -1, 1));
		
		datatypeDetailsPanel.add(precisionCaption, datatypeDetailsLayout.getConstraints(0, 2));
		datatypeDetailsPanel.add(precisionEditor, datatypeDetailsLayout.getConstraints(1, 2, -2, 2));
		datatypeDetailsPanel.add(scaleEditor, datatypeDetailsLayout.getConstraints(-1, 2));
		
		datatypeDetailsPanel.add(celleditorCaption, datatypeDetailsLayout.getConstraints(0, 3));
		datatypeDetailsPanel.add(celleditorEditor, datatypeDetailsLayout.getConstraints(1, 3, -1, 3));
		
		columnDetailsLayout.setAnchorConfiguration("l0=5,r0=20,l1=-15,t0=-21,b0=20,t1=10");
		
		groupPanel.setMinimumSize(0, 0);
		groupPanel.setText("       Column Details");
		groupPanel.setLayout(columnDetailsLayout);
		groupPanel.add(new UIIcon("/com/obnodor/visionx/images/wizards/workscreen/inputfield.png"), columnDetailsLayout.getConstraints(0, 0));
		groupPanel.add(labelCaption, columnDetailsLayout.getConstraints(1, 1));
		groupPanel.add(labelEditor, columnDetailsLayout.getConstraints(3, 1, -1, 1));
		groupPanel.add(columnNameCaption, columnDetailsLayout.getConstraints(1, 2));
		groupPanel.add(columnNameEditor, columnDetailsLayout.getConstraints(3, 2, -1, 2));
		groupPanel.add(datatypeCaption, columnDetailsLayout.getConstraints(1, 3));
		groupPanel.add(datatypeImageEditor, columnDetailsLayout.getConstraints(2, 3));
		groupPanel.add(columnEditor, columnDetailsLayout.getConstraints(3, 3, -1, 3));
		groupPanel.add(datatypeDetailsPanel, columnDetailsLayout.getConstraints(1, 4, -1, 4));
		groupPanel.add(mandatoryCaption, columnDetailsLayout.getConstraints(1, 5));
		groupPanel.add(nullableEditor, columnDetailsLayout.getConstraints(2, 5));
		groupPanel.add(filterLabel, columnDetailsLayout.getConstraints(1, 6));
		groupPanel.add(filterEditor, columnDetailsLayout.getConstraints(2, 6));
		
		comboTableCaption.setText("Table");
		comboLabelEditor.setDataRow(columnBook);
		comboLabelEditor.setColumnName("LABEL");
		
		referencedTableCaption.setText("Tablename");
		referencedTableEditor.setDataRow(columnBook);
		// REFERENCED_TABLENAME is written by the combobox conversions. It takes the form
		// schema.table outside the default schema, the plain name inside it, or a bracketed getter
		// expression for server storages.
		referencedTableEditor.setColumnName("REFERENCED_TABLENAME");
		
		// joinsTable and filterDependencyTable share comboBoxInfoBook, so both tabs show the same rows.
		// The filter tab differs only by its column view.
		joinsTable.setDataBook(comboBoxInfoBook);
		joinsTable.setMaximumSize(Integer.MAX_VALUE, 300);
		joinsTable.setToolBarVisible(false);
		joinsTable.setSortOnHeaderEnabled(false);
		joinsTable.setShowSelection(false);
		joinsTable.setShowFocusRect(false);
		// Both tables format cells through doComboBoxInfoFormatCell. Edits to JOIN or
		// SEARCH_COLUMNNAME reach doChangeComboBoxColumns through the values-changed listener that
		// loadColumnDefinitions adds to comboBoxInfoBook after each refill.
		joinsTable.setCellFormatter(this,"doComboBoxInfoFormatCell");
		
		filterDependencyTable.setDataBook(comboBoxInfoBook);
		// SEARCH_COLUMNNAME carries a linked editor over referencedColumnDataBook. A filter column
		// can therefore only be picked among the local table's columns, and only among those whose
		// DATATYPE equals the DATATYPE of the referenced column.
		filterDependencyTable.setColumnView(new ColumnView(new String[] {"COLUMNNAME","SEARCH_COLUMNNAME"}));
		filterDependencyTable.setMaximumSize(Integer.MAX_VALUE, 300);
		filterDependencyTable.setToolBarVisible(false);
		filterDependencyTable.setSortOnHeaderEnabled(false);
		filterDependencyTable.setShowSelection(false);
		filterDependencyTable.setShowFocusRect(false);
		filterDependencyTable.setCellFormatter(this,"doComboBoxInfoFormatCell");
		
		detailsTabset.add(joinsTable, "Joins");
		detailsTabset.add(filterDependencyTable, "Filter dependency");
		
		comboDetailsLayout.setAnchorConfiguration("l0=5,r0=20,l1=-15,t0=-21,b0=20,t1=10");
		
		comboDetailsGroup.setText("       Combobox Details");
		comboDetailsGroup.setLayout(comboDetailsLayout);
		comboDetailsGroup.add(new UIIcon("/com/obnodor/visionx/images/wizards/workscreen/combobox.png"), comboDetailsLayout.getConstraints(0, 0));
		comboDetailsGroup.add(comboTableCaption, comboDetailsLayout.getConstraints(1, 1));
		comboDetailsGroup.add(comboLabelEditor, comboDetailsLayout.getConstraints(2, 1, -1, 1));
		
		comboDetailsGroup.add(referencedTableCaption, comboDetailsLayout.getConstraints(1, 2));
		comboDetailsGroup.add(referencedTableEditor, comboDetailsLayout.getConstraints(2, 2, -1, 2));
		
		comboDetailsGroup.add(detailsTabset, comboDetailsLayout.getConstraints(1, 3, -1, -1));
		
		tableCaption.setText("Table");
		editor.setDataRow(columnBook);
		editor.setColumnName("LABEL");
		
		schemaCaption.setText("Schema");
		schemaEditor.setDataRow(columnBook);
		schemaEditor.setColumnName("TABLESCHEMA");
		
		tablenameCaption.setText("Tablename");
		tablenameEditor.setDataRow(columnBook);
		tablenameEditor.setColumnName("TABLENAME");
		
		joinLabel.setText("Short Tablename");
		joinEditor.setDataRow(columnBook);
		joinEditor.setColumnName("TABLESHORTNAME");
		
		editLabel.setText("Master Table");
		masterTableEditor.setDataRow(columnBook);
		// MASTER_LABEL carries the linked editor over masterTableBook. Choosing an entry copies
		// both the entry's label and its ReferenceDefinition object into the selected row in one
		// step. doSetVisible shows this editor only for TABLE rows in EDIT mode.
		masterTableEditor.setColumnName("MASTER_LABEL");
		
		referenceEditor.setHorizontalAlignment(UIEditor.ALIGN_LEFT);
		referenceEditor.setDataRow(columnBook);
		// DELETECASCADE is shown only while the selected row carries a REFERENCEDEFINITION; for
		// tables from existing books it is filled from isDeleteCascade in addTableEntries.
		referenceEditor.setColumnName("DELETECASCADE");
		
		insertEnabledEditor.setDataRow(columnBook);
		insertEnabledEditor.setColumnName("INSERTENABLED");
		
		updateEnabledEditor.setDataRow(columnBook);
		updateEnabledEditor.setColumnName("UPDATEENABLED");
		
		deleteEnabledEditor.setDataRow(columnBook);
		deleteEnabledEditor.setColumnName("DELETEENABLED");
		
		readOnlyEditor.setHorizontalAlignment(UIEditor.ALIGN_LEFT);
		readOnlyEditor.setDataRow(columnBook);
		// Insert, update and delete flags and read-only come from the existing book in
		// addTableEntries, or default to Y, Y, Y and N. createOrUpdateRemoteDataBook writes them
		// back to the remote book.
		readOnlyEditor.setColumnName("READONLY");
		
		flagsLayout.setMargins(0, 0, 0, 0);
		flagsPanel.setLayout(flagsLayout);
		
		flagsPanel.add(insertEnabledEditor, flagsLayout.getConstraints(0, 0));
		flagsPanel.add(updateEnabledEditor, flagsLayout.getConstraints(1, 0));
		flagsPanel.add(deleteEnabledEditor, flagsLayout.getConstraints(2, 0));
		
		flagsPanel.add(readOnlyEditor, flagsLayout.getConstraints(0, 1, 2, 1));
		
		// databaseTable lists the tables that reference the selected database table, as filled by
		// loadSubTables. Ticking JOIN calls doChangeSubTables, which adds or removes that table as
		// a sub table. doSetVisible shows the list only for the main table in EXISTS mode and only
		// when it has a first row.
		databaseTable.setDataBook(existingTableDataBook);
		databaseTable.setMaximumSize(Integer.MAX_VALUE, 300);
		databaseTable.setToolBarVisible(false);
		databaseTable.setSortOnHeaderEnabled(false);
		databaseTable.setShowSelection(false);
		databaseTable.setShowFocusRect(false);
		
		databaseDetailsLayout.setMargins(0, 0, 0, 0);
		
		databaseDetailsPanel.setText("Database Details");
		databaseDetailsPanel.setLayout(databaseDetailsLayout);
		databaseDetailsPanel.add(tablenameCaption, databaseDetailsLayout.getConstraints(0, 0));
		databaseDetailsPanel.add(tablenameEditor, databaseDetailsLayout.getConstraints(1, 0, -1, 0));
		
		databaseDetailsPanel.add(joinLabel, databaseDetailsLayout.getConstraints(0, 1));
		databaseDetailsPanel.add(joinEditor, databaseDetailsLayout.getConstraints(1, 1));
		
		databaseDetailsPanel.add(schemaCaption, databaseDetailsLayout.getConstraints(0, 2));
		databaseDetailsPanel.add(schemaEditor, databaseDetailsLayout.getConstraints(1, 2, -1, 2));
		
		tableDetailsLayout.setAnchorConfiguration("l0=5,r0=20,l1=-15,t0=-21,b0=20,t1=10");
		tableDetailsGroup.setText("       Table Details");
		tableDetailsGroup.setLayout(tableDetailsLayout);
		tableDetailsGroup.add(new UIIcon("/com/obnodor/visionx/images/wizards/workscreen/list.png"), tableDetailsLayout.getConstraints(0, 0));
		
		tableDetailsGroup.add(tableCaption, tableDetailsLayout.getConstraints(1, 1));
		tableDetailsGroup.add(editor, tableDetailsLayout.getConstraints(2, 1, -1, 1));

		tableDetailsGroup.add(databaseDetailsPanel, tableDetailsLayout.getConstraints(1, 2, -1, 2));

		tableDetailsGroup.add(new UILabel("Modification"), tableDetailsLayout.getConstraints(1, 3));
		tableDetailsGroup.add(flagsPanel, tableDetailsLayout.getConstraints(2, 3, -1, 3));
		
		tableDetailsGroup.add(editLabel, tableDetailsLayout.getConstraints(1, 4));
		tableDetailsGroup.add(masterTableEditor, tableDetailsLayout.getConstraints(2, 4, -1, 4));
		tableDetailsGroup.add(referenceEditor, tableDetailsLayout.getConstraints(2, 5, -1, 5));
		tableDetailsGroup.add(databaseTable, tableDetailsLayout.getConstraints(1, 6, -1, -1));
		
		eastLayout.setMargins(18, 0, 6, 5);
		
		// the three detail groups share the same cell
		detailPanel.setPreferredSize(350, 350);
		detailPanel.setLayout(eastLayout);
		// All three groups share one cell, so which one is seen depends on the visibility set for
		// the selected row type. doSetVisible queues a VisibilityUpdateTask with the flags for
		// column, combobox and table rows.
		detailPanel.add(groupPanel, eastLayout.getConstraints(0, 0, -1, -1));
		detailPanel.add(comboDetailsGroup, eastLayout.getConstraints(0, 0, -1, -1));
		detailPanel.add(tableDetailsGroup, eastLayout.getConstraints(0, 0, -1, -1));

		setLayout(borderLayout);
		add(panel, "North");
		add(centerPanel, "Center");
		add(detailPanel, "East");
	}
	
	
	
	// Internal DataBooks
	private IDataBook applicationBook;
	/**
	 * These books are looked up by name in initializeModel. databaseColumnsBook and constraintBook
	 * are edited in createOrUpdateDataObjects to change the real table structure. storageBook and
	 * propertyBook hold server storages and their properties, such as writebackTable and
	 * createAutomaticLinkReference.
	 */
	private IDataBook databaseColumnsBook;
	private IDataBook constraintBook;
	private IDataBook storageBook;
	private IDataBook dataSourceBook;
	private IDataBook propertyBook;
	
	
	// Work Screen DataBooks
	private MemDataBook masterTableBook;
	/**
	 * referencedColumnDataBook is refilled by loadColumnDefinitions with the COLUMN rows of the
	 * table that owns the selected combobox. It is read only between refills and feeds the
	 * SEARCH_COLUMNNAME linked editor.
	 */
	private MemDataBook referencedColumnDataBook;
	
	
	// Other information
	private String				defaultSchema;
	
	/** AbstractConnection used for writeback information */
	private AbstractConnection screenConnection;
	/** EditMode of this data page */
	private DataPageEditMode mode = null;
	/** Indicates if the legend should be hidden */
	private boolean hideAlwaysLegend = false;
	/** Datasource url, username and password used in previous initialization */
	private String dataSourceUrl = null;
	private String dataSourceUsername = null;
	private String dataSourcePassword = null;
	
	/** Screen text used in previous table name initialization */
	private String screenText = null;
	/** Storage name used in previous table name initialization */
	private String storageName = null;
	
	/**
	 * Creates all DataBooks used by this page.
	 */
	protected void initializeModel() throws ModelException
	{
		// The superclass resolves these books by name. tableBook rows carry SCHEMA, NAME and TYPE,
		// and are searched throughout to decide whether a table already exists. dataSourceBook and
		// storageBook are walked in initLinkTables, and applicationBook supplies URL, USERNAME,
		// PASSWORD and SECURITYMANAGER for the server calls.
		applicationBook		= getDataBook("dataSources");
		tableBook			= getDataBook("tables");
		databaseColumnsBook			= getDataBook("columns");
		constraintBook		= getDataBook("keys");
		dataSourceBook		= getDataBook("lifeCycleObjects");
		storageBook			= getDataBook("serverObjects");
		propertyBook		= getDataBook("serverObjectProperties");
		
		
		// General DataTypes =======================================================================
		
		StringDataType yesNoDataType = new StringDataType();
		// In the yes/no choice, Y shows the checked image and N the unchecked one. It is used for
		// VISIBLE, WRITABLE, DEVELOPER, PRIMARYKEY and for the JOIN of the sub table list.
		yesNoDataType.setCellEditor(new UIChoiceCellEditor(new Object[] {"Y", "N"}, new String[] {"CHECK_YES_SMALL", "CHECK_SMALL"}, null));
		
		StringDataType mandatoryDataType = new StringDataType();
		// The order is swapped against yesNoDataType, so NULLABLE N shows the checked image. That
		// is why the column is labelled Mandatory: a checked box means the column does not allow
		// NULL.
		mandatoryDataType.setCellEditor(new UIChoiceCellEditor(new Object[] {"N", "Y"}, new String[] {"CHECK_YES_SMALL", "CHECK_SMALL"}, null));
		
		StringDataType joinDataType = new StringDataType();
		// JOIN takes Y, N or L. L is written for key columns of the referenced table in
		// loadColumnDefinitions and doChangeComboBoxColumns, and it gets a link image of its own.
		joinDataType.setCellEditor(new UIChoiceCellEditor(new Object[] {"Y", "N", "Y", "L", "N"}, new String[] {"CHECK_YES_SMALL", "CHECK_SMALL", null, "FontAwesome.link", null}, null));
		
		StringDataType booleanDataType = new StringDataType();
		// These checkbox columns store Y and N, the same values the code compares against when it
		// copies flags to and from remote data books.
		booleanDataType.setCellEditor(new UICheckBoxCellEditor("Y", "N"));
		
		
		// master table books
		RowDefinition masterTableDefinition = new RowDefinition();
		
		masterTableDefinition.addColumnDefinition(new ColumnDefinition("LABEL"));
		masterTableDefinition.addColumnDefinition(new ColumnDefinition("HTMLLABEL"));
		masterTableDefinition.addColumnDefinition(new ColumnDefinition("REFERENCEDEFINITION", new ObjectDataType()));
		// masterTableBook holds one row per candidate master reference built by
		// fillReferenceDefinitions. HTMLLABEL is the only visible column, LABEL is the plain text
		// copied into MASTER_LABEL, and REFERENCEDEFINITION keeps the object itself.
		masterTableDefinition.setColumnView(null, new ColumnView(new String[] {"HTMLLABEL"}));
		
		masterTableBook = new MemDataBook(masterTableDefinition);
		masterTableBook.setName("masterTableInformation");
		masterTableBook.open();
		
		UILinkedCellEditor linkedCellEditor = new UILinkedCellEditor();
		// With two column pairs in the link, picking a master writes MASTER_LABEL and
		// REFERENCEDEFINITION of the columnBook row together. createOrUpdateDataObjects later
		// reads that object as the detail book's master reference.
		linkedCellEditor.setLinkReference(new ReferenceDefinition(new String[] {"MASTER_LABEL", "REFERENCEDEFINITION"}, 
				masterTableBook, 
				new String[] {"LABEL", "REFERENCEDEFINITION"}));
		
		StringDataType masterLabelDataType = new StringDataType();
		masterLabelDataType.setCellEditor(linkedCellEditor);
		
		
		// search column filter
		RowDefinition searchColumnMappingDefinition = new RowDefinition();
		searchColumnMappingDefinition.addColumnDefinition(new ColumnDefinition("COLUMNNAME"));
		searchColumnMappingDefinition.addColumnDefinition(new ColumnDefinition("DATATYPE", new BigDecimalDataType()));
		searchColumnMappingDefinition.setColumnView(null, new ColumnView(new String[] {"COLUMNNAME"}));
		
		// The book opens empty; loadColumnDefinitions fills it each time a combobox row is
		// selected and locks it again afterwards.
		referencedColumnDataBook = new MemDataBook(searchColumnMappingDefinition);
		referencedColumnDataBook.setName("searchColumnMapping");
		referencedColumnDataBook.open();
		
		linkedCellEditor = new UILinkedCellEditor();
		// The search column mapping on DATATYPE limits the offered local columns to those whose
		// DATATYPE matches the DATATYPE of the edited comboBoxInfoBook row. A filter dependency
		// can therefore only join columns of equal type.
		linkedCellEditor.setSearchColumnMapping(new ColumnMapping(new String[] {"DATATYPE"}));
		linkedCellEditor.setLinkReference(new ReferenceDefinition(new String[] {"SEARCH_COLUMNNAME"}, 
				referencedColumnDataBook, 
				new String[] {"COLUMNNAME"}));
		
		
		// ComboBox
		RowDefinition comboBoxDefinition = new RowDefinition();
		
		comboBoxDefinition.addColumnDefinition(new ColumnDefinition("LABEL"));
		comboBoxDefinition.addColumnDefinition(new ColumnDefinition("COLUMNNAME"));
		// DATATYPE and JOINED_DATATYPE hold java.sql.Types codes as BigDecimal. They are taken
		// from the referenced column's metadata and from the local column it is joined to.
		comboBoxDefinition.addColumnDefinition(new ColumnDefinition("DATATYPE", new BigDecimalDataType()));
		comboBoxDefinition.addColumnDefinition(new ColumnDefinition("JOINED_COLUMNNAME"));
		comboBoxDefinition.addColumnDefinition(new ColumnDefinition("JOINED_DATATYPE", new BigDecimalDataType()));
		comboBoxDefinition.addColumnDefinition(new ColumnDefinition("JOIN", joinDataType));
		comboBoxDefinition.addColumnDefinition(new ColumnDefinition("SEARCH_COLUMNNAME", new StringDataType(linkedCellEditor)));
		comboBoxDefinition.addColumnDefinition(new ColumnDefinition("DEVELOPER"));
		comboBoxDefinition.addColumnDefinition(new ColumnDefinition("PRIMARYKEY"));
		// COLUMN_SORT keeps the metadata order. doChangeComboBoxColumns relies on row i of this
		// book being column i of REFERENCED_METADATA when it moves the key.
		comboBoxDefinition.addColumnDefinition(new ColumnDefinition("COLUMN_SORT", new BigDecimalDataType()));
		comboBoxDefinition.setColumnView(ITableControl.class, new ColumnView(new String[] {"COLUMNNAME", "JOIN", "JOINED_COLUMNNAME"}));
		
		comboBoxDefinition.getColumnDefinition("LABEL").setWidth(100);
		comboBoxDefinition.getColumnDefinition("COLUMNNAME").setWidth(100);
		comboBoxDefinition.getColumnDefinition("JOINED_COLUMNNAME").setWidth(100);
		comboBoxDefinition.getColumnDefinition("SEARCH_COLUMNNAME").setLabel("Filter with Columnname");
		comboBoxDefinition.getColumnDefinition("JOIN").setWidth(15);
		
		// comboBoxInfoBook lists the columns of the table that the selected combobox refers to.
		// loadColumnDefinitions refills it on every doSetVisible for a combobox row, so edits made
		// here are immediately reflected into columnBook by doChangeComboBoxColumns.
		comboBoxInfoBook = new MemDataBook();
		comboBoxInfoBook.setName("comboBoxInformation");
		comboBoxInfoBook.setRowDefinition(comboBoxDefinition);
		// With DATASOURCE write-back isolation, a changed row keeps its change state when another
		// row is selected. Edits therefore stay pending until saveAllRows or saveSelectedRow, and
		// code can later inspect isInserting or isUpdating of rows that are not selected.
		comboBoxInfoBook.setWritebackIsolationLevel(WriteBackIsolationLevel.DATASOURCE);
		comboBoxInfoBook.open();
		
		
		// tab table
		RowDefinition tableDefinition = new RowDefinition();
		
		tableDefinition.addColumnDefinition(new ColumnDefinition("LABEL"));
		tableDefinition.addColumnDefinition(new ColumnDefinition("TABLESCHEMA"));
		tableDefinition.addColumnDefinition(new ColumnDefinition("TABLENAME"));
		tableDefinition.addColumnDefinition(new ColumnDefinition("JOIN", yesNoDataType));
		tableDefinition.setColumnView(ITableControl.class, new ColumnView(new String[] {"LABEL", "TABLENAME", "JOIN"}));
		
		// LABEL and TABLENAME come from the database through loadSubTables and are read only.
		// JOIN, shown as Use, is the only column the user changes.
		tableDefinition.getColumnDefinition("LABEL").setLabel("Subtable");
		tableDefinition.getColumnDefinition("LABEL").setReadOnly(true);
		tableDefinition.getColumnDefinition("TABLENAME").setReadOnly(true);
		tableDefinition.getColumnDefinition("JOIN").setLabel("Use");
		
		tableDefinition.getColumnDefinition("LABEL").setWidth(100);
		tableDefinition.getColumnDefinition("TABLENAME").setWidth(100);
		tableDefinition.getColumnDefinition("JOIN").setWidth(25);
		
		// existingTableDataBook is filled by loadSubTables. updateJoinFlags keeps its JOIN flags
		// in line with the sub tables present in columnBook.
		existingTableDataBook = new MemDataBook();
		existingTableDataBook.setName("subTableInformation");
		existingTableDataBook.setRowDefinition(tableDefinition);
		existingTableDataBook.setWritebackIsolationLevel(WriteBackIsolationLevel.DATASOURCE);
		existingTableDataBook.open();
			
		
		
		// tab column definition
		RowDefinition columnInforationDefinition = new RowDefinition();
		columnInforationDefinition.addColumnDefinition(new ColumnDefinition("LABEL"));
		columnInforationDefinition.addColumnDefinition(new ColumnDefinition("COLUMNNAME"));
		// addDataTypeColumnDefinitions from the superclass adds the DATATYPE_* columns, such as
		// DATATYPE_NAME, DATATYPE_TYPE_IDENTIFIER, DATATYPE_LENGTH and DATATYPE_CELLEDITOR, which
		// this class reads and writes throughout.
		addDataTypeColumnDefinitions(columnInforationDefinition);
		columnInforationDefinition.addColumnDefinition(new ColumnDefinition("NULLABLE", mandatoryDataType));
		columnInforationDefinition.getColumnDefinition("NULLABLE").setLabel("Mandatory");
		// HASNULLVALUES caches per column whether the database table already holds NULLs.
		// validateEntries therefore opens a temporary remote book for a column only once.
		columnInforationDefinition.addColumnDefinition(new ColumnDefinition("HASNULLVALUES"));
		columnInforationDefinition.addColumnDefinition(new ColumnDefinition("VISIBLE", yesNoDataType));
		columnInforationDefinition.addColumnDefinition(new ColumnDefinition("WRITABLE", yesNoDataType));
		// DEVELOPER marks columns whose names RowDefinition.isColumnIgnored reports. Outside
		// developer view they are filtered out of both columnBook and comboBoxInfoBook.
		columnInforationDefinition.addColumnDefinition(new ColumnDefinition("DEVELOPER", yesNoDataType));
		columnInforationDefinition.addColumnDefinition(new ColumnDefinition("PRIMARYKEY", yesNoDataType));
		columnInforationDefinition.addColumnDefinition(new ColumnDefinition("TABLESCHEMA"));
		columnInforationDefinition.addColumnDefinition(new ColumnDefinition("TABLENAME"));
		columnInforationDefinition.addColumnDefinition(new ColumnDefinition("TABLESHORTNAME"));
		columnInforationDefinition.addColumnDefinition(new ColumnDefinition("STORAGENAME"));
		// DATABOOK holds the remote data book of a TABLE row built from an existing book in EDIT
		// mode. It stays null for tables built on this page, which several branches use to tell
		// the two apart.
		columnInforationDefinition.addColumnDefinition(new ColumnDefinition("DATABOOK", new ObjectDataType()));
		columnInforationDefinition.addColumnDefinition(new ColumnDefinition("DELETECASCADE", booleanDataType));
		columnInforationDefinition.getColumnDefinition("DELETECASCADE").setLabel("Delete Cascade");
		columnInforationDefinition.addColumnDefinition(new ColumnDefinition("INSERTENABLED", booleanDataType));
		columnInforationDefinition.getColumnDefinition("INSERTENABLED").setLabel("New");
		columnInforationDefinition.addColumnDefinition(new ColumnDefinition("UPDATEENABLED", booleanDataType));
		columnInforationDefinition.getColumnDefinition("UPDATEENABLED").setLabel("Update");
		columnInforationDefinition.addColumnDefinition(new ColumnDefinition("DELETEENABLED", booleanDataType));
		columnInforationDefinition.getColumnDefinition("DELETEENABLED").setLabel("Delete");
		columnInforationDefinition.addColumnDefinition(new ColumnDefinition("READONLY", booleanDataType));
		columnInforationDefinition.getColumnDefinition("READONLY").setLabel("Read-only");
		
		columnInforationDefinition.addColumnDefinition(new ColumnDefinition("MASTER_LABEL", masterLabelDataType));
		// REFERENCEDEFINITION is shared by identity between a combobox row and its key column
		// rows. Groups are walked by comparing this object with ==, not with equals, so each group
		// needs its own instance.
		columnInforationDefinition.addColumnDefinition(new ColumnDefinition("REFERENCEDEFINITION", new ObjectDataType()));
		columnInforationDefinition.addColumnDefinition(new ColumnDefinition("REFERENCED_COLUMNNAME", new ObjectDataType()));
		columnInforationDefinition.addColumnDefinition(new ColumnDefinition("REFERENCED_METADATA", new ObjectDataType()));
		columnInforationDefinition.addColumnDefinition(new ColumnDefinition("REFERENCED_TABLENAME"));
		columnInforationDefinition.addColumnDefinition(new ColumnDefinition("SEARCHCOLUMNMAPPING", new ObjectDataType()));
		
		// ORIGINALROW stores a snapshot of a row taken before it was converted into a combobox or
		// a table. doCheckComboBoxColumns uses it to undo the conversion, and doSetVisible uses
		// its presence to tell converted rows from loaded ones.
		columnInforationDefinition.addColumnDefinition(new ColumnDefinition("ORIGINALROW", new ObjectDataType()));
		
		// DISPLAYTYPE is TABLE, COLUMN or COMBOBOX. EXPANDED is Y for a shown row, N for a
		// collapsed table row, and H for a child row hidden by a collapsed table.
		columnInforationDefinition.addColumnDefinition(new ColumnDefinition("DISPLAYTYPE"));
		columnInforationDefinition.addColumnDefinition(new ColumnDefinition("EXPANDED"));
		columnInforationDefinition.addColumnDefinition(new ColumnDefinition("TABLE_SORT", new BigDecimalDataType()));
		columnInforationDefinition.addColumnDefinition(new ColumnDefinition("COLUMN_SORT", new BigDecimalDataType()));
		columnInforationDefinition.setColumnView(ITableControl.class, new ColumnView(new String[] {"LABEL", "DATATYPE_NAME", "NULLABLE"}));
		// Each row's key is its type plus table sort and column sort. A table row takes
		// COLUMN_SORT -1 and its columns take 0, 1, 2 and so on, as set by nextColumnSort and
		// addTableEntries.
		columnInforationDefinition.setPrimaryKeyColumnNames(new String[] {"DISPLAYTYPE", "TABLE_SORT", "COLUMN_SORT"});
		
		
		
		// columnBook is the tree of all rows. It has no sort (initDataTableIntern clears it), so
		// the row order is the insertion order. Code that walks the rows of one table relies on
		// those rows being contiguous.
		columnBook = new MemDataBook();
		columnBook.setName("columnInformation");
		columnBook.setRowDefinition(columnInforationDefinition);
		columnBook.setWritebackIsolationLevel(WriteBackIsolationLevel.DATASOURCE);
		columnBook.open();
		
		columnInforationDefinition.getColumnDefinition("LABEL").setWidth(150);
		columnInforationDefinition.getColumnDefinition("COLUMNNAME").setWidth(140);
		columnInforationDefinition.getColumnDefinition("DATATYPE_NAME").setWidth(135);
		columnInforationDefinition.getColumnDefinition("NULLABLE").setWidth(60);
		columnInforationDefinition.getColumnDefinition("VISIBLE").setWidth(60);
		
		
		
	}

	@Override
	protected void initDataTypes() throws ModelException
	{
		super.initDataTypes();
		
		// Update editor
		if (columnEditor != null)
		{
			// Assigning the current column name again re-binds the editor to the data type of
			// DATATYPE_NAME as it now stands. columnEditor is null only if this runs before this
			// class's field initializers, as from a superclass constructor.
			columnEditor.setColumnName(columnEditor.getColumnName());
		}
		
	}
	
	@Override
	public void activatePage() throws Throwable
	{
		super.activatePage();
		
		setOptionPanelFullWidth(true);
		
		UIPanel optionPanel = getOptionPanel();
		// The option panel is visible only when the database-changes toggle is, which
		// doAllowDatabaseChanges decides from mode, changesAllowed and whether the main table
		// exists.
		optionPanel.setVisible(allowChangesToggle.isVisible());
		
		UIFormLayout formLayout = (UIFormLayout)optionPanel.getLayout();
		
		//calculate minimum width for the toggle button
		int labelWidth = optionPanel.getParent().getComponent(0).getBounds().getWidth() 
						+ optionPanel.getParent().getComponent(1).getBounds().getWidth()
						+ 5;
		
		// The minimum width is the sum of the widths of the first two components in the option
		// panel's parent plus 5 pixels, so the toggle lines up with them. For example, 120 + 80 +
		// 5 gives 205.
		allowChangesToggle.setMinimumSize(labelWidth, 0);
		optionPanel.add(allowChangesToggle, formLayout.getConstraints(0, 0, 0, -1));
		optionPanel.add(detailLabel, formLayout.getConstraints(1, 0, -1, -1));
		
		// The tree is rebuilt when the wizard's data book differs by identity from the remembered
		// one, or when the data source URL, user or password differ from the values stored by the
		// last initDataTableIntern.
		if (remoteDataBook != getWizardData("DATABOOK")
				|| !CommonUtil.equals(dataSourceUrl, getWizardData("DATASOURCE_URL"))
				|| !CommonUtil.equals(dataSourceUsername, getWizardData("DATASOURCE_USERNAME"))
				|| !CommonUtil.equals(dataSourcePassword, getWizardData("DATASOURCE_PASSWORD")))
		{
			initDataTableIntern();
		}
		else if (mode == DataPageEditMode.NEW
				&& CommonUtil.equals(storageName, columnBook.getDataRow(0).getValue("STORAGENAME"))
				&& !CommonUtil.equals(screenText, rdbWorkScreens.getValueAsString("TEXT")))
		{
			// Otherwise, in NEW mode, if the user has not renamed the storage and the screen title
			// has changed, only the new table's name is derived again. The selection is saved here
			// and restored after row 0 has been edited.
			int selectedRow = columnBook.getSelectedRow();
			
			screenText = rdbWorkScreens.getValueAsString("TEXT");
			String tableName = screenText;
			
			if (tableName == null)
			{
				// Without a title on the screen row, the title is read from the dBWorkScreens row
				// whose CLASSNAME equals the CLASSNAME of rdbWorkScreens.
				IDataBook screenBook = getDataBook("dBWorkScreens");
				tableName = screenBook.getDataRow(screenBook.searchNext(new Equals(rdbWorkScreens, "CLASSNAME"))).getValueAsString("TEXT");
			}
			
			tableName = StringUtil.convertToMemberName(tableName);
			// The member name is turned into a table identifier by formatSQLName with T and then
			// set to the database's case by formatIdentifier.
			String fullTableName = formatSQLName(tableName, "T");
			fullTableName = formatIdentifier(fullTableName);
			String schemaName = defaultSchema;
			
			int counter = 1;
			// The candidate is checked against tableBook in the default schema, so a new table
			// never takes the name of an existing table there.
			int tableRow = tableBook.searchNext(new Equals("SCHEMA", schemaName).and(new Equals("NAME", fullTableName)));
			
			// the counter is appended to the previous name as long as the table exists
			while (tableRow >= 0)
			{
				counter++;
				tableName = tableName + counter;
				fullTableName = formatSQLName(tableName, "T");
				fullTableName = formatIdentifier(fullTableName);
				schemaName = defaultSchema;
				
				tableRow = tableBook.searchNext(new Equals("SCHEMA", schemaName).and(new Equals("NAME", fullTableName)));
			}
			
			// Row 0 is the main TABLE row. storageName is updated together with STORAGENAME, so on
			// the next activation the storage still counts as untouched and can be renamed again.
			columnBook.setSelectedRow(0);
			columnBook.setValue("LABEL", StringUtil.formatInitCap(StringUtil.convertMemberNameToText(tableName)));
			columnBook.setValue("STORAGENAME", tableName);
			storageName = tableName;
			
			columnBook.setSelectedRow(selectedRow);
		}
		
		
		// The legend is shown only outside developer view and only while hideAlwaysLegend is
		// false.
		getWizardFrame().setLegendVisible(!moreButton.isSelected() && !hideAlwaysLegend);
		
		if (mode == DataPageEditMode.EXISTS)
		{
			label.setText("Choose an existing table you want to manage in this work-screen.");
			
			// Queued with invokeLater, so editing starts after the page has been laid out and
			// shown.
			invokeLater(navigationTable, "startEditing");
		}
		else
		{
			label.setText("Choose or add all fields you want to manage in this work-screen.");
			
			if (mode == DataPageEditMode.NEW)
			{
				invokeLater(navigationTable, "startEditing");
			}
			else
			{
				invokeLater(navigationTable, "requestFocus");
			}
		}
	}
	
	@Override
	public boolean isForwardAllowed() throws Throwable 
	{
		// validateEntries leaves an error message, or null, after every check. Forward and finish
		// are therefore allowed only while the last validation passed.
		return getErrorMessage() == null;
	}
	
	@Override
	public boolean isFinishAllowed() throws Throwable 
	{
		// Finishing follows the same rule as moving forward: no pending error message.
		return isForwardAllowed();
	}
	
	@Override
	public void finishPage() throws Throwable 
	{
		// Values still held in open cell editors are pushed into the rows before the superclass
		// finishes the page, so the last edit is not lost.
		columnBook.saveEditingControls();
		comboBoxInfoBook.saveEditingControls();
		
		super.finishPage();
		
		getWizardFrame().setLegendVisible(true);
	}
	
	@Override
	public void cancelPage() throws Throwable 
	{
		// Open cell editors are discarded, so no half-typed value lands in the books when the page
		// is cancelled.
		columnBook.cancelEditingControls();
		comboBoxInfoBook.cancelEditingControls();
		
		super.cancelPage();
		
		getWizardFrame().setLegendVisible(true);
	}
	
	private void detachListeners()
	{
		// Must mirror attachListeners. Every bulk change in this class calls it first, so its own
		// inserts, deletes and value changes do not reach doSetVisible, doSelectRowBeforeInsert,
		// doSetDefaultValues or doCheckComboBoxColumns.
		columnBook.removeDetailDataBook(comboBoxInfoBook);
		columnBook.removeDetailDataBook(existingTableDataBook);
		columnBook.eventValuesChanged().removeListener(this);
		columnBook.eventAfterRowSelected().removeListener(this);
		columnBook.eventBeforeInserting().removeListener(this);
		columnBook.eventAfterInserting().removeListener(this);
		columnBook.eventBeforeRestore().removeListener(this);
		columnBook.eventBeforeDeleting().removeListener(this);
		// doSetVisible narrows insert and delete per selected row. All three permissions are
		// reopened here, so the page's own bulk edits are not blocked by a state set for a single
		// row.
		columnBook.setUpdateEnabled(true);
		columnBook.setDeleteEnabled(true);
		columnBook.setInsertEnabled(true);
	}
	
	private void attachListeners()
	{
		// Value changes and row selection both re-run doSetVisible. Inserting runs
		// doSelectRowBeforeInsert first and then doSetDefaultValues, while restore and delete are
		// vetted by doCheckComboBoxColumns.
		columnBook.eventValuesChanged().addListener(this, "doSetVisible");
		columnBook.eventAfterRowSelected().addListener(this, "doSetVisible");
		columnBook.eventBeforeInserting().addListener(this, "doSelectRowBeforeInsert");
		columnBook.eventAfterInserting().addListener(this, "doSetDefaultValues");
		columnBook.eventBeforeRestore().addListener(this, "doCheckComboBoxColumns");
		columnBook.eventBeforeDeleting().addListener(this, "doCheckComboBoxColumns");
		// The helper books are added back as detail books of columnBook after the listeners, in
		// the reverse order of detachListeners.
		columnBook.addDetailDataBook(comboBoxInfoBook);
		columnBook.addDetailDataBook(existingTableDataBook);
	}
	
	/**
	 * Converts a data row of the columnBook to a ColumnMetaData bean.
	 * 
	 * @param dataRow with column data
	 * @return ColumnMetaData with column information
	 * @throws ModelException if a value of the row can't be read
	 */
	private ColumnMetaData toColumnMetaData(IDataRow dataRow) throws ModelException
	{
		// Precondition: DATATYPE_TYPE_IDENTIFIER must be set. doConvertToTable and
		// doConvertToCombobox call doSetDataType first whenever it is null.
		ColumnMetaData columnMetaData = new ColumnMetaData();
		
		columnMetaData.setName((String)dataRow.getValue("COLUMNNAME"));
		columnMetaData.setLabel((String)dataRow.getValue("LABEL"));
		columnMetaData.setTypeIdentifier(((BigDecimal)dataRow.getValue("DATATYPE_TYPE_IDENTIFIER")).intValue());
		columnMetaData.setNullable("Y".equals(dataRow.getValue("NULLABLE")));

		if (dataRow.getValue("DATATYPE_LENGTH") != null)
		{
			// DATATYPE_LENGTH and DATATYPE_PRECISION_ both go to the precision. If both are set,
			// PRECISION_ wins because it is written second; for example, length 50 and precision
			// 16 give precision 16.
			columnMetaData.setPrecision(((BigDecimal)dataRow.getValue("DATATYPE_LENGTH")).intValue());
		}
		if (dataRow.getValue("DATATYPE_PRECISION_") != null)
		{
			columnMetaData.setPrecision(((BigDecimal)dataRow.getValue("DATATYPE_PRECISION_")).intValue());
		}
		if (dataRow.getValue("DATATYPE_SCALE") != null)
		{
			columnMetaData.setScale(((BigDecimal)dataRow.getValue("DATATYPE_SCALE")).intValue());
		}
		
		// Signed and nullable are true only for the value Y; any other value, null included, gives
		// false.
		columnMetaData.setSigned("Y".equals(dataRow.getValue("DATATYPE_SIGNED")));
		columnMetaData.setDefaultValue(dataRow.getValue("DATATYPE_DEFAULT_VALUE"));

		return columnMetaData;
	}
	
	/**
	 * Retrieves the writeback table from the RemoteDataBook specified by dataBookName and returns it
	 * as a tuple where the first value is the schema or null if none is specified and the second value the table name.
	 * 
	 * @param dataBookName name of the RemoteDataBook the writeback table should be retrieved from
	 * @return String array containing the schema and table name (first value is the schema), or null if
	 *         the RemoteDataBook doesn't provide a "getWritebackTable" method
	 * @throws Throwable if the call to "getWritebackTable" fails
	 */
	private String[] splitWritebackTable(String dataBookName) throws Throwable
	{
		//check if RemoteDataBook has a "getWritebackTable" method and use it to get the exact writeback table if it exists
		ArrayUtil writebackTableParts;
		try
		{
			// The server result is split at dots, and double quotes and backticks are stripped.
			// For example, "APP"."ORDERS" gives schema APP and table ORDERS. One part yields a
			// null schema, no part leaves both null, and parts after the second are ignored.
			writebackTableParts = StringUtil.separateList((String)screenConnection.call(dataBookName, "getWritebackTable"), ".", true);
		}
		catch (NoSuchMethodException e)
		{
			//ignore error for not existing "getWritebackTable" method 
			debug(e);
			
			// A null return tells addTableEntries to add no rows for this book.
			return null;
		}
		
		String schema = null;
		String table = null;
		
		// Two or more parts mean schema and table; a single part is the table in whatever schema
		// the server uses.
		if (writebackTableParts.size() > 1)
		{
			schema = StringUtil.removeQuotes(StringUtil.removeQuotes((String)writebackTableParts.get(0), "\""), "`");
			table = StringUtil.removeQuotes(StringUtil.removeQuotes((String)writebackTableParts.get(1), "\""), "`");
		}
		else if (writebackTableParts.size() == 1)
		{
			table = StringUtil.removeQuotes(StringUtil.removeQuotes((String)writebackTableParts.get(0), "\""), "`");
		}
			
		return new String[] {schema, table};
	}

	
	/** The link table. */
	private MemDataBook          linkTableDataBook;

	/**
	 * Fills available reference definitions of the root table into the combo box to select the master combo reference definition.
	 */
	private void fillReferenceDefinitions(MetaData storageMetaData, IDataBook slaveDataBook) throws Throwable
	{
		// Candidates come from every data book the designer knows. slaveDataBook is the book whose
		// master reference is being offered, and storageMetaData describes its columns.
		IDataBook[] dataBooks = designer.getAllDataBooks();

		// These available column names are the basis for available references between root and sub tables.
		String[] columnNames = new String[0];
		
		// All outer reference definitions of the found sub tables.
        Map<String, List<StorageReferenceDefinition>> subReferenceDefinitionsMap = new HashMap<String, List<StorageReferenceDefinition>>();
		
        // Pass 1 over the slave's metadata collects its writable columns and groups its link
        // references by referenced storage. Only the part after the last dot of the storage name
        // is kept, so app.customer becomes customer.
        int columnCount = storageMetaData.getColumnMetaDataCount();
        for (int i = 0; i < columnCount; i++)
        {
        	ColumnMetaData column = storageMetaData.getColumnMetaData(i);
        
        	if (column.isWritable())
        	{
        		columnNames = ArrayUtil.add(columnNames, column.getName());
        	}
        
	        StorageReferenceDefinition referenceDefinition = column.getLinkReference();
        	if (referenceDefinition != null)
	        {
	        	String referencedStorageName = referenceDefinition.getReferencedStorage();
	        	
	        	int dotIndex = referencedStorageName.lastIndexOf('.');
	        	if (dotIndex >= 0)
	        	{
	        		// Remove the schema from the storage name.
	        		referencedStorageName = referencedStorageName.substring(dotIndex + 1);
	        	}
	        	
	        	List<StorageReferenceDefinition> referenceDefinitions = subReferenceDefinitionsMap.get(referencedStorageName);
	        	if (referenceDefinitions == null)
	        	{
	        		referenceDefinitions = new ArrayList<StorageReferenceDefinition>();
	        		subReferenceDefinitionsMap.put(referencedStorageName, referenceDefinitions);
	        	}
	        	// contains uses equals, so a link reached through several columns is stored only
	        	// once.
	        	if (!referenceDefinitions.contains(referenceDefinition))
	        	{
	        		referenceDefinitions.add(referenceDefinition);
	        	}
	        }
        }

        // All existing reference definitions of the found sub tables.
        Map<String, List<ReferenceDefinition>> subDatabooksReferenceDefinitionsMap = new HashMap<String, List<ReferenceDefinition>>();
        
        // Find all sub tables by reference definitions.
        for (int i = 0; i < dataBooks.length; i++)
        {
        	// Pass 2 finds books whose linked cell editors point at the slave by name, that is,
        	// books that use the slave as a lookup. Their link references are grouped by that
        	// book's name; the slave itself is skipped.
        	IDataBook dataBook = dataBooks[i];
        	int validColumns = dataBook.getRowDefinition().getColumnCount();
        	for (int col = 0; col < validColumns; col++)
    		{
    			ICellEditor cellEditor = dataBook.getRowDefinition().getColumnDefinition(col).getDataType().getCellEditor();
    			if (cellEditor instanceof ILinkedCellEditor)
    			{
    				ILinkedCellEditor linkEditor = (ILinkedCellEditor)cellEditor;
    				
    				ReferenceDefinition referenceDefinition = linkEditor.getLinkReference();
    				
    				String referencedDataBookName = referenceDefinition.getReferencedDataBook().getName();
    	        	
    	        	int dotIndex = referencedDataBookName.lastIndexOf('.');
    	        	if (dotIndex >= 0)
    	        	{
    	        		// Remove the schema from the storage name.
    	        		referencedDataBookName = referencedDataBookName.substring(dotIndex + 1);
    	        	}
    	        	
    				// Both names are compared after the part before the last dot has been removed,
    				// so a schema or prefix in the referenced book name does not stop a match.
    				if (referencedDataBookName.equals(slaveDataBook.getName()))
					{
    					if (dataBook != slaveDataBook)
    					{
    						List<ReferenceDefinition> referenceDefinitions = subDatabooksReferenceDefinitionsMap.get(dataBook.getName());
    	    	        	if (referenceDefinitions == null)
    	    	        	{
    	    	        		referenceDefinitions = new ArrayList<ReferenceDefinition>();
    	    	        		subDatabooksReferenceDefinitionsMap.put(dataBook.getName(), referenceDefinitions);
    	    	        	}
    	    	        	if (!referenceDefinitions.contains(referenceDefinition))
    	    	        	{
    	    	        		referenceDefinitions.add(referenceDefinition);
    	    	        	}
    					}
					}
    			}
    		}
        }
        
    	// The slave's current master reference is what the fill tries to find again among the
    	// candidates.
    	ReferenceDefinition selectedReferenceDefinition = null;
    	if (slaveDataBook != null)
    	{
    		selectedReferenceDefinition = slaveDataBook.getMasterReference();
    	}
    	
    	// The candidate list is rebuilt from scratch. The book is writable only during the fill
    	// and is made read only again at the end.
    	masterTableBook.setFilter(null);
    	masterTableBook.setReadOnly(false);
    	masterTableBook.deleteAllRows();
    	// The row's master is cleared first and is set again only if the current master reference
    	// turns up among the candidates.
    	columnBook.setValues(new String[] {"MASTER_LABEL","REFERENCEDEFINITION"}, null);
        
    	boolean reset = false;
        
        // Fill the combo box with the sub tables and reference definitions.
        for (int i = 0; i < dataBooks.length; i++)
        {
        	IDataBook dataBook = dataBooks[i];
        	{
        		String storageName = dataBook.getName();
        		
        		// Links are keyed by storage name, so the book's name is tried as it is and then
        		// converted to a member name.
        		List<StorageReferenceDefinition> storageReferenceDefinitions = subReferenceDefinitionsMap.get(storageName);
        		if (storageReferenceDefinitions == null)
        		{
        			storageReferenceDefinitions = subReferenceDefinitionsMap.get(StringUtil.convertToMemberName(storageName));
        		}
        		// Books for which isRecursive reports true for the pair are not offered as
        		// masters.
        		if (storageReferenceDefinitions != null && !isRecursive(slaveDataBook, dataBook))
        		{
        			int   count = storageReferenceDefinitions.size();
        			for (int r = 0; r < count; r++)
        			{
        				StorageReferenceDefinition storageReferenceDefinition = storageReferenceDefinitions.get(r);
                		
                		// Only writable local columns can join. For example, a link on CUSTOMER_ID
                		// and CREATED_BY where CREATED_BY is not writable joins on CUSTOMER_ID
                		// alone, mapped to its referenced column.
                		String[] joinedColumnNames = ArrayUtil.intersect(storageReferenceDefinition.getColumnNames(), columnNames);
                		String[] joinedReferencedColumnNames = null;

        	        	if (joinedColumnNames != null && joinedColumnNames.length > 0)
        	        	{
        	        		joinedReferencedColumnNames = new String[joinedColumnNames.length];
        	        		
        	        		try
	                		{
            	        		for (int tableColumnIndex = 0; tableColumnIndex < joinedReferencedColumnNames.length; tableColumnIndex++)
            	        		{
            	        			// Map the column name from the source table to the column name of the sub table.
            	        			joinedReferencedColumnNames[tableColumnIndex] = storageReferenceDefinition.getReferencedColumnName(joinedColumnNames[tableColumnIndex]);
            	        		}
	                		}
	                		catch (Exception e)
	                		{
	                			// Invalid reference definition.
	                			joinedColumnNames = null;
	                		}
        	        	}
                		
        	        	// Add a reference definition from the table to the sub table.
        	        	ReferenceDefinition referenceDefinition = new ReferenceDefinition();
        	        	referenceDefinition.setReferencedDataBook(dataBook);
        	        	// If no writable column joins, or if mapping a column failed, the link's
        	        	// full column lists are used instead of the intersection.
        	        	if (joinedReferencedColumnNames == null)
        	        	{
	        	        	referenceDefinition.setColumnNames(storageReferenceDefinition.getColumnNames());
	        	        	referenceDefinition.setReferencedColumnNames(storageReferenceDefinition.getReferencedColumnNames());
        	        	}
        	        	else
        	        	{
	        	        	referenceDefinition.setColumnNames(joinedColumnNames);
	        	        	referenceDefinition.setReferencedColumnNames(joinedReferencedColumnNames);
        	        	}
        	        	
        	        	String label     = designer.getDisplayLabelForObject(dataBook) + " (" + StringUtil.formatInitCap(StringUtil.toString(joinedColumnNames)) + " \u21e8 " + StringUtil.formatInitCap(StringUtil.toString(joinedReferencedColumnNames) + ")");
        	        	String htmlLabel = "<html><span>" + designer.getDisplayLabelForObject(dataBook) + "</span> <span style=\"color:gray;\">(" + StringUtil.formatInitCap(StringUtil.toString(joinedColumnNames)) + " \u21e8 " + StringUtil.formatInitCap(StringUtil.toString(joinedReferencedColumnNames)) + ")</span></html>";
                		
            			// insert(false) adds each row after the current one, so candidates appear
            			// in the order in which they were found.
            			masterTableBook.insert(false);
            			masterTableBook.setValue("LABEL", label);
            			masterTableBook.setValue("HTMLLABEL", htmlLabel);
            			masterTableBook.setValue("REFERENCEDEFINITION", referenceDefinition);
            			
            	    	// Finding the current master marks it with reset. While the slave is open,
            	    	// the candidate's label and definition are also copied into the selected
            	    	// columnBook row.
            	    	if (referenceDefinition.equals(selectedReferenceDefinition))
            	    	{
            	    		reset = true;
            	    		if (slaveDataBook.isOpen())
            	    		{
            	    			columnBook.setValues(new String[] {"MASTER_LABEL","REFERENCEDEFINITION"}, masterTableBook.getValues(new String[] {"LABEL","REFERENCEDEFINITION"}));
            	    		}
            	    	}
        			}
        		}
        	}
        	
        	{
        		// Additionally try to load the primary key columns.
        		List<ReferenceDefinition> existingReferenceDefinitions = subDatabooksReferenceDefinitionsMap.get(dataBook.getName());
        		if (existingReferenceDefinitions != null && !isRecursive(slaveDataBook, dataBook))
        		{
        			int   count = existingReferenceDefinitions.size();
        			for (int r = 0; r < count; r++)
        			{
        				ReferenceDefinition existingReferenceDefinition = existingReferenceDefinitions.get(r);

        				// Second kind: a book that uses the slave as a lookup. When its link
        				// covers all of the slave's primary key columns, each key column is mapped
        				// to that book's local column. For example, key ID linked from a book's
        				// CUSTOMER_ID gives ID against CUSTOMER_ID.
        				String[] prim = storageMetaData.getPrimaryKeyColumnNames();
                		
                		String[] joinedColumnNames = null;

        	        	if (prim != null && prim.length > 0)
        	        	{
        	        		if (ArrayUtil.containsAll(existingReferenceDefinition.getReferencedColumnNames(), prim))
		        			{
        	        			joinedColumnNames = new String[prim.length];

        	        			try
		        				{
            	        			for (int primaryKeyColumnIndex = 0; primaryKeyColumnIndex < prim.length; primaryKeyColumnIndex++)
		        					{
		        						joinedColumnNames[primaryKeyColumnIndex] = existingReferenceDefinition.getColumnName(prim[primaryKeyColumnIndex]);
		        					}
		        				}
		        				catch (Exception e)
		        				{
		        					// Invalid reference definition.
		        					joinedColumnNames = null;
		        				}
		        			}
        	        	}
        	        	
        	        	ReferenceDefinition referenceDefinition = new ReferenceDefinition();
        	        	referenceDefinition.setReferencedDataBook(dataBook);
        	        	// Without a usable key mapping, the existing link is reversed: its local
        	        	// and referenced columns swap roles.
        	        	if (joinedColumnNames == null)
        	        	{
	        	        	referenceDefinition.setReferencedColumnNames(existingReferenceDefinition.getColumnNames());
	        	        	referenceDefinition.setColumnNames(existingReferenceDefinition.getReferencedColumnNames());
        	        	}
        	        	else
        	        	{
	        	        	referenceDefinition.setReferencedColumnNames(joinedColumnNames);
	        	        	referenceDefinition.setColumnNames(prim);
        	        	}
        	        	
        	        	String label     = designer.getDisplayLabelForObject(dataBook) + " (" + StringUtil.formatInitCap(StringUtil.toString(prim)) + " \u21e6 " + StringUtil.formatInitCap(StringUtil.toString(joinedColumnNames)) + ")";
        	        	String htmlLabel = "<html><span>" + designer.getDisplayLabelForObject(dataBook) + "</span> <span style=\"color:gray;\">(" + StringUtil.formatInitCap(StringUtil.toString(prim)) + " \u21e6 " + StringUtil.formatInitCap(StringUtil.toString(joinedColumnNames)) + ")</span></html>";
                		
            			masterTableBook.insert(false);
            			masterTableBook.setValue("LABEL", label);
            			masterTableBook.setValue("HTMLLABEL", htmlLabel);
            			masterTableBook.setValue("REFERENCEDEFINITION", referenceDefinition);

            	    	if (referenceDefinition.equals(selectedReferenceDefinition))
            	    	{
            	    		reset = true;
            	    		if (slaveDataBook.isOpen())
            	    		{
            	    			columnBook.setValues(new String[] {"MASTER_LABEL","REFERENCEDEFINITION"}, masterTableBook.getValues(new String[] {"LABEL","REFERENCEDEFINITION"}));
            	    		}
            	    	}
        			}
        		}
        	}
        }
        
        // Check for reference definitions that are not reflected in the tableBook.
        if (selectedReferenceDefinition != null && !reset)
        {
			// A current master that matches no candidate is still offered. insert(true) puts it
			// before the first row, and the arrow is chosen by whether its local columns contain
			// all of the slave's primary key columns.
			masterTableBook.setSelectedRow(0);
        	
        	IDataBook referencedDataBook = selectedReferenceDefinition.getReferencedDataBook();
        	String[] referenceMemberNames = selectedReferenceDefinition.getColumnNames();
        	String[] referencedMemberNames = selectedReferenceDefinition.getReferencedColumnNames();

        	String[] prim = slaveDataBook.getRowDefinition().getPrimaryKeyColumnNames();
        	
        	String joinType = null;
        	if (ArrayUtil.containsAll(selectedReferenceDefinition.getColumnNames(), prim))
			{
            	joinType = " \u21e6 ";
			}
        	else
        	{
        		joinType = " \u21e8 ";
        	}
        	
        	String label     = designer.getDisplayLabelForObject(referencedDataBook) + " " + StringUtil.formatInitCap(StringUtil.toString(referenceMemberNames)) + joinType + StringUtil.formatInitCap(StringUtil.toString(referencedMemberNames));
        	String htmlLabel = "<html><span>" + designer.getDisplayLabelForObject(referencedDataBook) + "</span> <span style=\"color:gray;\">" + StringUtil.formatInitCap(StringUtil.toString(referenceMemberNames)) + joinType + StringUtil.formatInitCap(StringUtil.toString(referencedMemberNames)) + "</span></html>";
        
			masterTableBook.insert(true);
			masterTableBook.setValue("LABEL", label);
			masterTableBook.setValue("HTMLLABEL", htmlLabel);
			masterTableBook.setValue("REFERENCEDEFINITION", selectedReferenceDefinition);
			
			if (slaveDataBook.isOpen())
    		{
    			columnBook.setValues(new String[] {"MASTER_LABEL","REFERENCEDEFINITION"}, masterTableBook.getValues(new String[] {"LABEL","REFERENCEDEFINITION"}));
    		}
		}
		
		// The rows are saved so they count as stored entries. The book is then locked, so
		// MASTER_LABEL can change only through selection in the linked editor.
		masterTableBook.saveAllRows();
		
		masterTableBook.setReadOnly(true);
	}

	/**
	 * Loads the column information into the navigation table and prepares the converted values of the column books.
	 * 
	 * @throws Throwable if the values cannot be loaded or converted
	 */
	private void loadColumnDefinitions() throws Throwable
	{
		// Always switch to the column selection tab set.
		detailsTabset.setSelectedIndex(0);
		
		// The listener is removed during the refill, otherwise every inserted value would run
		// doChangeComboBoxColumns. It is added again as the last step.
		comboBoxInfoBook.eventValuesChanged().removeListener(this);
		// Insert and delete are enabled only for the refill. Afterwards the user can edit JOIN and
		// SEARCH_COLUMNNAME but cannot add or drop rows.
		comboBoxInfoBook.setInsertEnabled(true);
		comboBoxInfoBook.setDeleteEnabled(true);

		comboBoxInfoBook.setFilter(null);
		comboBoxInfoBook.deleteAllRows();
		
		// Clear the current column list.
		referencedColumnDataBook.setReadOnly(false);
		referencedColumnDataBook.setFilter(null);
		referencedColumnDataBook.deleteAllRows();
		
		// The selected columnBook row is the combobox. Its REFERENCEDEFINITION maps local columns
		// to columns of REFERENCED_METADATA, and SEARCHCOLUMNMAPPING holds the saved filter
		// dependencies.
		ColumnMapping columnMapping = (ColumnMapping)columnBook.getValue("REFERENCEDEFINITION");

		ColumnMapping searchColumnMapping = (ColumnMapping)columnBook.getValue("SEARCHCOLUMNMAPPING");

		MetaData metaData = (MetaData)columnBook.getValue("REFERENCED_METADATA");
        // Without REFERENCED_METADATA, as for a combobox whose referenced table has not been named
        // yet, both lists stay empty after the saves below.
        if (metaData != null)
        {
            Object tableSort        = columnBook.getValue("TABLE_SORT");
    
            // The TABLE row with the same TABLE_SORT identifies the owning table and, for existing
            // screens, its remote data book in DATABOOK.
            int     sourceTableRowIndex = columnBook.searchNext(new Equals("DISPLAYTYPE", "TABLE").and(new Equals("TABLE_SORT", tableSort)));
            
            IDataBook     sourceDataBook   = null;
            if (sourceTableRowIndex >= 0)
            {
            	sourceDataBook = (IDataBook)columnBook.getDataRow(sourceTableRowIndex).getValue("DATABOOK");
            }
            
            // searchColumnMap goes from a referenced column to the local column that filters it.
            // It is taken from the row's own mapping or, failing that, from the search mappings of
            // linked cell editors on the source book's joined columns.
            Map<String,String> searchColumnMap = new HashMap<String,String>();

            if (searchColumnMapping != null)
            {
            	for (String searchColumn : searchColumnMapping.getReferencedColumnNames())
            	{
            		searchColumnMap.put(searchColumn, searchColumnMapping.getColumnName(searchColumn));
            	}
            }
            else if (sourceDataBook != null)
            {
	            for (String columnName : columnMapping.getColumnNames())
	            {
	            	if (sourceDataBook.getRowDefinition().containsColumnName(columnName))
	            	{
		            	ICellEditor cellEditor = sourceDataBook.getRowDefinition().getColumnDefinition(columnName).getDataType().getCellEditor();
		            	if (cellEditor instanceof ILinkedCellEditor)
		            	{
		            		searchColumnMapping = ((ILinkedCellEditor)cellEditor).getSearchColumnMapping();
		            		if (searchColumnMapping != null)
		            		{
		            			for (String searchColumn : searchColumnMapping.getReferencedColumnNames())
		                    	{
		                    		searchColumnMap.put(searchColumn, searchColumnMapping.getColumnName(searchColumn));
		                    	}
		            		}
		            	}
		            }
	            }
            }
            
            ColumnMetaData[]  columns      = metaData.getColumnMetaData();
            
            // Add the columns of the referenced table with their join state.
            int position = 0;
            for (int i = 0; i < columns.length; i++)
            {
                ColumnMetaData column = columns[i];
                
                // If the mapped referenced columns do not cover the metadata primary key, the key
                // is reset to the first mapped referenced column. For example, mapping to CODE on
                // a table keyed by ID makes CODE the key. After the first iteration the check
                // holds and nothing changes.
                if (!ArrayUtil.containsAll(columnMapping.getReferencedColumnNames(), metaData.getPrimaryKeyColumnNames()))
        		{
            		// The primary key is not valid for this reference definition!
        			metaData.setPrimaryKeyColumnNames(new String[] {columnMapping.getReferencedColumnNames()[0]});
        		}
                
                String name          = column.getName();
                String label         = column.getLabel();
                int    dataTypeID    = column.getDataType().getTypeIdentifier();
                // Names that RowDefinition ignores become developer rows and are hidden unless
                // moreButton is selected.
                String developerOnly = RowDefinition.isColumnIgnored(name) ? "Y" : "N";
                String primaryKeyString  = ArrayUtil.contains(metaData.getPrimaryKeyColumnNames(), name) ? "Y" : "N";
                // JOIN is N for unmapped columns, Y for mapped ones, and L for a mapped column
                // that is also the key.
                String mappedName = (ArrayUtil.contains(columnMapping.getReferencedColumnNames(), name) ? (("Y".equals(primaryKeyString))?"L":"Y") : "N");
                
                String joinedColumnName = null;
                BigDecimal joinedDataType = null;
                if (!"N".equals(mappedName))
                {
                	joinedColumnName = columnMapping.getColumnName(name);
                
	                if (joinedColumnName != null)
	                {
		                // The joined local column is looked up within the same table, so its type
		                // can be carried into JOINED_DATATYPE.
		                int joinedColumnRowIndex = columnBook.searchNext(new Equals("COLUMNNAME", joinedColumnName).and(new Equals("TABLE_SORT", tableSort)));
		                
		                if (joinedColumnRowIndex >= 0)
		                {
		                    joinedDataType = (BigDecimal)columnBook.getDataRow(joinedColumnRowIndex).getValue("DATATYPE_TYPE_IDENTIFIER");
		                }
	                }
                }
                
                comboBoxInfoBook.insert(false);
                comboBoxInfoBook.setValue("LABEL", label);
                comboBoxInfoBook.setValue("COLUMNNAME", name);
                comboBoxInfoBook.setValue("JOINED_COLUMNNAME", joinedColumnName);
                comboBoxInfoBook.setValue("JOIN", mappedName);
                comboBoxInfoBook.setValue("DEVELOPER", developerOnly);
                comboBoxInfoBook.setValue("PRIMARYKEY", primaryKeyString);
                // position counts the metadata columns, so row i of comboBoxInfoBook stays
                // metadata column i.
                comboBoxInfoBook.setValue("COLUMN_SORT", BigDecimal.valueOf(position));
                comboBoxInfoBook.setValue("DATATYPE", BigDecimal.valueOf(dataTypeID));
                comboBoxInfoBook.setValue("JOINED_DATATYPE", joinedDataType);
                comboBoxInfoBook.setValue("SEARCH_COLUMNNAME", searchColumnMap.get(name));
                position++;
            }
            
            // The walk starts at the table's first COLUMN row and stops at the first row of
            // another TABLE_SORT, which relies on a table's rows being contiguous. Combobox header
            // rows are skipped; their key columns are offered.
            int     columnRowIndex = columnBook.searchNext(new Equals("DISPLAYTYPE", "COLUMN").and(new Equals("TABLE_SORT", tableSort)));
            IChangeableDataRow dataRow = columnBook.getDataRow(columnRowIndex);
            
            // Collect the existing columns of the same table.
            while (dataRow != null && CommonUtil.equals(tableSort, dataRow.getValue("TABLE_SORT")))
            {
                if ("COLUMN".equals(dataRow.getValue("DISPLAYTYPE")))
                {
                	referencedColumnDataBook.insert(false);
                	referencedColumnDataBook.setValue("COLUMNNAME", dataRow.getValue("COLUMNNAME"));
                	referencedColumnDataBook.setValue("DATATYPE", dataRow.getValue("DATATYPE_TYPE_IDENTIFIER"));
                }
                
                columnRowIndex++;
                dataRow = columnBook.getDataRow(columnRowIndex);
            }
        }

        // Update the filtered columns instance.
        referencedColumnDataBook.saveAllRows();
        // Saved and locked again, so the SEARCH_COLUMNNAME editor only reads from it.
        referencedColumnDataBook.setReadOnly(true);
		
		comboBoxInfoBook.saveAllRows();
		comboBoxInfoBook.setInsertEnabled(false);
		comboBoxInfoBook.setDeleteEnabled(false);
		
        // Apply the DEVELOPER filter.
		if (moreButton.isSelected())
        {
			comboBoxInfoBook.setFilter(null);
        }
        else
        {
			comboBoxInfoBook.setFilter(new Equals("DEVELOPER", "N"));
        }
        
		// Added last, so only user edits made after the refill reach doChangeComboBoxColumns.
		comboBoxInfoBook.eventValuesChanged().addListener(this, "doChangeComboBoxColumns");
	}

	/**
	 * Loads the existing sub tables into the navigation table.
	 * 
	 * @throws Throwable if any problem occurs
	 */
	private void loadSubTables(String tableSchema, String tableName) throws Throwable
	{
		// The listener is off during the refill, so the inserted JOIN values do not run
		// doChangeSubTables.
		existingTableDataBook.eventValuesChanged().removeListener(this);

		existingTableDataBook.setFilter(null);
		existingTableDataBook.setInsertEnabled(true);
		existingTableDataBook.setDeleteEnabled(true);
		// Called with a null table name, as in EXISTS mode before a table is chosen, the list is
		// just emptied.
		existingTableDataBook.deleteAllRows();
		
		if (tableName != null)
		{
			if (tableSchema == null)
			{
				// Take the default schema name if no other is set.
				tableSchema = defaultSchema;
			}

			// Each entry of the server result is a schema and table pair for a table that
			// references this one. Every such table starts unjoined (JOIN N).
			List<String[]> referencedByTables = (List<String[]>)connection.call("database", "getReferencedByTables", new Object[] {applicationBook.getValue("URL"), applicationBook.getValue("USERNAME"), applicationBook.getValue("PASSWORD"), null, tableSchema, tableName});
			
			if (referencedByTables != null)
			{
				// Add each referencing table with its schema.
				for (int j = 0; j < referencedByTables.size(); j++)
				{
					String[] tableAndColumn = referencedByTables.get(j);
			
					existingTableDataBook.insert(false);
					existingTableDataBook.setValue("LABEL", StringUtil.formatInitCap(tableAndColumn[1]));
					existingTableDataBook.setValue("TABLESCHEMA", tableAndColumn[0]);
					existingTableDataBook.setValue("TABLENAME", tableAndColumn[1]);
					existingTableDataBook.setValue("JOIN", "N");
				}

				existingTableDataBook.setSelectedRow(0);
			}
		}
		
		existingTableDataBook.saveAllRows();
		// From here on rows can be neither added nor removed; only JOIN can be toggled.
		existingTableDataBook.setInsertEnabled(false);
		existingTableDataBook.setDeleteEnabled(false);
		
		existingTableDataBook.eventValuesChanged().addListener(this, "doChangeSubTables");
	}
	
	/**
	 * Updates the "JOIN" flags according to the entries in the column instance.
	 * 
	 * @throws ModelException if an add or remove operation fails
	 */
	private void updateJoinFlags() throws ModelException
	{
		// Runs without doChangeSubTables, so setting JOIN here only mirrors columnBook and never
		// adds or removes a sub table.
		existingTableDataBook.eventValuesChanged().removeListener(this);
		int selectedRow = existingTableDataBook.getSelectedRow();

		int rowCount = existingTableDataBook.getRowCount();
		for (int i = 0; i < rowCount; i++)
		{
			existingTableDataBook.setSelectedRow(i);
	        // The search starts at row 1, skipping the main table row. JOIN becomes Y when a TABLE
	        // row with this table name and schema exists in the tree, and N otherwise.
	        int   rowIndex = columnBook.searchNext(new Equals("DISPLAYTYPE", "TABLE").and(
            						new Equals("TABLENAME", existingTableDataBook.getValue("TABLENAME"))).and(
            						new Equals("TABLESCHEMA", existingTableDataBook.getValue("TABLESCHEMA"))), 1);
	    	existingTableDataBook.setValue("JOIN", (rowIndex < 0 ? "N" : "Y"));
		}
		
		existingTableDataBook.setSelectedRow(selectedRow);
		existingTableDataBook.eventValuesChanged().addListener(this, "doChangeSubTables");
	}

	/**
	 * Creates the book of the tables, views and server storages that can be linked.
	 * 
	 * @throws ModelException if the book cannot be filled
	 */
	protected void initLinkTables() throws ModelException
	{
		// Copies the list view with all available tables on the server.
		linkTableDataBook = copyDataBook(tableBook, new ColumnDefinition("LABEL"), new ColumnDefinition("SORT"));
		// copyDataBook from the superclass gives a book with tableBook's columns plus LABEL and
		// SORT. Only LABEL and the PROJX type image are shown in pick lists.
		linkTableDataBook.getRowDefinition().getColumnView(null).setColumnNames(new String[] {"LABEL", "PROJX"});
		linkTableDataBook.getRowDefinition().getColumnDefinition("PROJX").getDataType().setCellEditor(tableTypeEditor);
		linkTableDataBook.getRowDefinition().getColumnDefinition("PROJX").setWidth(30);
		
		for (int i = 0; i < linkTableDataBook.getRowCount(); i++)
		{
			linkTableDataBook.setSelectedRow(i);

			// Creates a nice label with a schema if not the default one is used.
			String tableName = StringUtil.formatInitCap(StringUtil.convertMemberNameToText(StringUtil.convertToMemberName(StringUtil.formatInitCap(linkTableDataBook.getValueAsString("NAME")))));
			String tableSchema = linkTableDataBook.getValueAsString("SCHEMA");
			String isDefaultSchema = linkTableDataBook.getValueAsString("ISDEFAULTSCHEMA");

			// Creates the label of the table.
			String label, sort;
			// Tables in the default schema are labelled by name alone, others as schema.name. SORT
			// puts default-schema tables first (0), then the others (1), and storages get 3 below.
			if ("Y".equals(isDefaultSchema))
			{
				if (tableSchema == null)
				{
					label = tableName;
					sort  = "1";
				}
				else
				{
					// Side effect: a default-schema row that carries a schema name overwrites
					// defaultSchema, which later name checks use.
					defaultSchema = tableSchema;
					label = tableName;
					sort  = "0";
				}
			}
			else
			{
				// In case of a non default schema.
				label = tableSchema + "." + tableName;
				sort  = "1";
			}

			// Adds the label and the sort attribute which indicates a default schema to get a real sort.
			linkTableDataBook.setValues(new String[] {"LABEL","SORT"}, new Object[] {label, sort});
			
			// Maps the type and the project flag to the value of the type column.
			String projx = linkTableDataBook.getValueAsString("PROJX");
			// TYPE and the PROJX flag become choice codes of tableTypeEditor: TABLE with Y gives
			// 2ST, TABLE without Y gives 0T, and any other type gives 3SV or 1V.
			if ("TABLE".equals(linkTableDataBook.getValueAsString("TYPE")))
			{
				if ("Y".equals(projx))
				{
					linkTableDataBook.setValue("PROJX", "2ST");
				}
				else
				{
					linkTableDataBook.setValue("PROJX", "0T");
				}
			}
			else
			{
				// Views.
				if ("Y".equals(projx))
				{
					linkTableDataBook.setValue("PROJX", "3SV");
				}
				else
				{
					linkTableDataBook.setValue("PROJX", "1V");
				}
			}
		}

		// Remembers the current tree path of the data sources.
		TreePathFinder finder = new TreePathFinder(dataSourceBook);
		
		// The row of TYPE S is selected before storageBook is walked, and the tree path remembered
		// above is restored afterwards.
		dataSourceBook.setSelectedRow(dataSourceBook.searchNext(new Equals("TYPE", "S")));
		
		// Adds the server storages.
		storageBook.setSelectedRow(0);
		// The loop ends when selecting past the last row leaves the selection negative. Only
		// server objects of a DBStorage class are added.
		while (storageBook.getSelectedRow() >= 0)
		{
			if (designer.isServerClassInstanceOfDBStorage(storageBook.getValueAsString("TYPE")))
			{
				linkTableDataBook.insert(false);
				linkTableDataBook.setValues(new String[] {"APPL_ID", "CONN_ID", "SCHEMA", "NAME", "TYPE", "COMMENT"}, storageBook.getValues(new String[] {"APPL_ID", "CLASSNAME", "TYPE", "NAME", "FIELD_TYPE", "DESCRIPTION"}));
				// Storage rows are labelled by their name, sorted last with SORT 3, and get code
				// 4?? for the storage image.
				linkTableDataBook.setValues(new String[] {"SORT", "LABEL", "PROJX"}, new Object[] {"3", storageBook.getValue("NAME"), "4??"});
			}
			storageBook.setSelectedRow(storageBook.getSelectedRow() + 1);
		}

		// Restores the remembered tree path.
		finder.selectTreePath();
		
		// Sorting by SORT, SCHEMA, PROJX and NAME lists default-schema tables first, then other
		// schemas, then storages.
		linkTableDataBook.setSort(new SortDefinition(new String[] {"SORT","SCHEMA","PROJX","NAME"}));
	}

	
	/**
	 * Set from the server in initDataTableIntern; formatIdentifier reads it to choose lower or
	 * upper case.
	 */
	private boolean lowerCaseDatabase;
	/**
	 * Set per mode in initDataTableIntern: false when the application's SECURITYMANAGER is N or,
	 * in EDIT mode, when the book has no plain writeback table. doAllowDatabaseChanges reads it.
	 */
	private boolean changesAllowed = false;
	
	protected void initLinkTableStorages() throws ModelException
	{
		// Insert any link tables.
		storageBook.setSelectedRow(0);
		while (storageBook.getSelectedRow() >= 0)
		{
			// Unlike initLinkTables, sub storages are listed as well while a remote data book is
			// being edited.
			if (designer.isServerClassInstanceOfDBStorage(storageBook.getValueAsString("TYPE"))
	         || remoteDataBook != null && designer.isServerClassInstanceOfISubStorage(storageBook.getValueAsString("TYPE")))
			{
				linkTableDataBook.insert(false);
				linkTableDataBook.setValues(
						new String[] { "APPL_ID", "CONN_ID", "SCHEMA", "NAME", "TYPE", "COMMENT" },
						storageBook.getValues(new String[] { "APPL_ID", "CLASSNAME", "TYPE", "NAME", "FIELD_TYPE", "DESCRIPTION" }));
				linkTableDataBook.setValues(
						new String[] { "SORT", "LABEL", "PROJX" },
						new Object[] {"3", storageBook.getValue("NAME"), "4??" });
			}
			storageBook.setSelectedRow(storageBook.getSelectedRow() + 1);
		}
	}
	


	public void initDataTable() throws Throwable
	{
		// The structure books are reloaded and data types rebuilt before the tree is refilled, so
		// the tree reflects database changes just made.
		tableBook.reload();
		databaseColumnsBook.reload();
		constraintBook.reload();
		getDataBook("dataTypes").reload();
		initDataTypes();
		initDataTableIntern();
	}

	protected void initDataTableIntern() throws Throwable
	{
		// Determine whether this is the first data page.
		if (getWizard().indexOfPage(this) != 0)
		{
			// It is not, so hide the additional components.
			moreButton.setSelected(false);
			// Pages after the first start without developer view and with the legend shown.
			getWizardFrame().setLegendVisible(true);
		}

		// Get the connections.
		connection = (AbstractConnection)getWizardManager().getVisionX().getConnection();
		// screenConnection reaches the work screen's own server objects, while connection is the
		// designer's and serves the database and tables calls.
		screenConnection = (AbstractConnection)rdbWorkScreens.getValue("CONNECTION");
		// Get the ui designer.
		designer = getWizardManager().getDesigner();
		
		// These values are kept so activatePage can tell whether the wizard data changed and the
		// tree must be rebuilt.
		remoteDataBook = (RemoteDataBook)getWizardData("DATABOOK");
		dataSourceUrl = (String)getWizardData("DATASOURCE_URL");
		dataSourceUsername = (String)getWizardData("DATASOURCE_USERNAME");
		dataSourcePassword = (String)getWizardData("DATASOURCE_PASSWORD");
		
		if (remoteDataBook != null)
		{
			// The designer's model is synchronised with the existing book before its metadata is
			// read.
			designer.doSynchronizeServerModel(remoteDataBook);
		}
		else if (dataSourceUrl == null && dataSourceUsername == null && dataSourcePassword == null)
		{
			// Select the first applicaton that has an active security manager.
			int searchNext = applicationBook.searchNext(new Equals("SECURITYMANAGER", "Y"));
			// Without a book or data source, the first application with a security manager is
			// selected. The database calls below use the selected application's URL, user and
			// password.
			if (searchNext >= 0)
			{
				if (applicationBook.getSelectedRow() != searchNext)
				{
					applicationBook.setSelectedRow(searchNext);
				}
			}
		}
		
		// Check whether the database is lowercase.
		lowerCaseDatabase = ((Boolean)connection.call("database", "isLowerCaseDatabase", new Object[] {
				applicationBook.getValue("URL"),
				applicationBook.getValue("USERNAME"),
				applicationBook.getValue("PASSWORD")
			})).booleanValue();
		
		try
		{
			// Get the default schema.
			defaultSchema = (String)connection.call("database", "getDefaultSchema", new Object[] {
					applicationBook.getValue("URL"),
					applicationBook.getValue("USERNAME"),
					applicationBook.getValue("PASSWORD")
				});
		}
		catch (Throwable t)
		{
			// A failed default schema lookup is only logged and leaves defaultSchema null.
			defaultSchema = null;
			debug(t);
		}
		
		// Detach the listeners.
		detachListeners();
		
		// Clear the column descriptor table.
		columnBook.setFilter(null);
		// Deleting and saving together removes every row without leaving pending deletes. The sort
		// is cleared so rows keep insertion order.
		columnBook.deleteAllRows();
		columnBook.saveAllRows();
		columnBook.setSort(null);
		
		// Clear the label cell editor.
		columnBook.getRowDefinition().getColumnDefinition("LABEL").getDataType().setCellEditor(null);
		// The LABEL data type and the table label editor both lose their linked editor; each mode
		// branch below installs what it needs.
		editor.setCellEditor(null);

		// Prepare all screen data.
		this.screenText = rdbWorkScreens.getValueAsString("TEXT");
		initLinkTables();
		// Server storages are added to the pick list only when the work screen already exists.
		if (!rdbWorkScreens.isInserting())
		{
			initLinkTableStorages();
		}
		detailLabel.setText("");
		
		// Determine whether this is an existing or new table.
		if (remoteDataBook == null)
		{
			// Check whether at least data source related variables are present.
			if (dataSourceUrl != null && dataSourceUsername != null && dataSourcePassword != null)
			{
				// This is an existing table.
				mode = DataPageEditMode.EXISTS;
				// EXISTS mode: changes are possible only when the application's SECURITYMANAGER is
				// not N, and the toggle starts unselected.
				changesAllowed = !"N".equals(applicationBook.getValue("SECURITYMANAGER"));
				allowChangesToggle.setSelected(false);
				
				if (!changesAllowed)
				{
					detailLabel.setText("Only tables of main database connection may be changed.");
				}
				
				// Create a reference definition.
				ReferenceDefinition definition = new ReferenceDefinition(
						new String[] {"LABEL", "TABLENAME", "TABLESCHEMA"},
						linkTableDataBook,
						new String[] {"LABEL", "NAME", "SCHEMA"});
				
				// Assign the cell editor to the column definition.
				UILinkedCellEditor editor = new UILinkedCellEditor(definition);
				// The LABEL editor picks a table from linkTableDataBook and copies its label, name
				// and schema into the TABLE row. doSetVisible reacts to the new TABLENAME by
				// reloading the tree.
				columnBook.getRowDefinition().getColumnDefinition("LABEL").getDataType().setCellEditor(editor);
				this.editor.setCellEditor(editor);
				
				// Insert a dummy column descriptor.
				columnBook.insert(false);

				// A placeholder TABLE row with TABLE_SORT 0 and COLUMN_SORT -1 stands for the
				// table still to be chosen.
				columnBook.setValue("DISPLAYTYPE", "TABLE");
				columnBook.setValue("DELETECASCADE", "N");
				columnBook.setValue("EXPANDED", "Y");
				columnBook.setValue("DEVELOPER", "N");
				columnBook.setValue("WRITABLE", "N");
				columnBook.setValue("DATABOOK", (String)null);
				columnBook.setValue("INSERTENABLED", "Y");
				columnBook.setValue("UPDATEENABLED", "Y");
				columnBook.setValue("DELETEENABLED", "Y");
				columnBook.setValue("READONLY", "N");
				columnBook.setValue("TABLE_SORT", BigDecimal.valueOf(0));
				columnBook.setValue("COLUMN_SORT", BigDecimal.valueOf(-1));
				columnBook.saveAllRows();

				// Load the sub tables.
				loadSubTables(null, null);
			}
			// This is a new main database table.
			else
			{
				// NEW mode: the table name is derived from the screen title and the tree gets a
				// table row and an ID key column.
				mode = DataPageEditMode.NEW;
				
				// Determine whether there is a screen text (file title) defined.
				String string = screenText;
				if (string == null)
				{
					IDataBook dbWorkScreensBook = getDataBook("dBWorkScreens");
					string = dbWorkScreensBook.getDataRow(dbWorkScreensBook.searchNext(new Equals(rdbWorkScreens, "CLASSNAME"))).getValueAsString("TEXT");
				}
				
				// Call utility method to add a table definition.
				addTableDefinition(StringUtil.convertToMemberName(string));
			}
		}
		else
		{
			// This is an existing server data book.
			mode = DataPageEditMode.EDIT;
			// EDIT mode applies the same security manager check as EXISTS.
			changesAllowed = !"N".equals(applicationBook.getValue("SECURITYMANAGER"));
			allowChangesToggle.setSelected(false);

			if (!changesAllowed)
			{
				detailLabel.setText("Only tables of main database connection may be changed.");
			}
			
			// Get the name of the server data book.
			String databookName = remoteDataBook.getName();
			
			// Fetch all required information from the server data book.
			Object[] result = screenConnection.call(
					new String[] {databookName, databookName, databookName, databookName, databookName, databookName},
					new String[] {"getMetaData", "getWritebackTable", "close", "getQueryColumns", "getFromClause", "open"});
			
			// Determine the QueryColumns define in it and the From Clause.
			String table = (String)result[1];
			
			// The six calls run in one round trip and their results come back by position: 0
			// metadata, 1 writeback table, 3 query columns, 4 from clause.
			String[] referencedTables = (String[])result[3];
			String fromClause = (String)result[4];
			
			// Check whether changes to this table are generally allowed.
			if (changesAllowed)
			{
				// Structure changes also need a plain writeback table; any custom query columns or
				// from clause rule them out, and detailLabel says why.
				changesAllowed = table != null && referencedTables == null && fromClause == null;
				
				// If a detailed message is required..
				if (table == null)
				{
					detailLabel.setText("There is no table defined, that can be changed.");
				}
				else if (referencedTables != null)
				{
					detailLabel.setText("Table cannot be changed, due to custom query columns.");
				}
				else if (fromClause != null)
				{
					detailLabel.setText("Table cannot be changed, due to custom from clause.");
				}
			}
			
			// Determine the part values.
			Object part = result[0];
			
			// addTableEntries reads the metadata from the map under the null key. Index 0 makes
			// this the main table.
			Map oacParts = new HashMap();
			oacParts.put(null, part);
			addTableEntries(databookName, oacParts, 0, remoteDataBook, null, null, true);
			
			if (remoteDataBook != null)
			{
				// Get the assigned detail data books.
				IDataBook[] detailDataBooks = remoteDataBook.getDetailDataBooks();
				for (int a = 0; a < detailDataBooks.length; a++)
				{
					RemoteDataBook detailDataBook = (RemoteDataBook)detailDataBooks[a];
					
					if (detailDataBook != null)
					{
						String databookName2 = detailDataBook.getName();
						Object part2 = screenConnection.call(databookName2, "getMetaData");
					
						// Add the entries of the detail data book.
						oacParts.put(null, part2);
						// Detail books get TABLE_SORT a+1 in the order returned, and start
						// collapsed because pExpanded is false.
						addTableEntries(databookName2, oacParts, a+1, detailDataBook, null, null, false);
					}
				}
			}
			// Save all work book rows.
			columnBook.saveAllRows();
		}
		
		// Attach again the listeners.
		attachListeners();
		
		// Check the view settings
		doDeveloperView();
		
		// Remember the storage name.
		storageName = (String)columnBook.getDataRow(0).getValue("STORAGENAME");
		
		// Update the reference definition with an additional condition that assures
		// proper data type selection.
		UILinkedCellEditor cellEditor = (UILinkedCellEditor)columnBook.getRowDefinition().getColumnDefinition("DATATYPE_NAME").getDataType().getCellEditor();
		// As in doAllowDatabaseChanges, when databaseChangesAllowed is true the data type list is
		// limited to entries whose DATATYPE equals the row's DATATYPE_DATATYPE.
		if (databaseChangesAllowed)
		{
			cellEditor.setAdditionalCondition(new Equals(columnBook, "DATATYPE_DATATYPE", "DATATYPE"));
		}
		else
		{
			cellEditor.setAdditionalCondition(null);
		}

		
		// Set the selected row at the last accessed column.
		int row = 0;
		// In EDIT mode the wizard's last COLUMNNAME selects its row; otherwise row 0, the main
		// table, is selected.
		if (mode == DataPageEditMode.EDIT && getWizardData("COLUMNNAME") != null)
		{
			int searchNext = columnBook.searchNext(new Equals("COLUMNNAME", getWizardData("COLUMNNAME")));
			if (searchNext >= 0)
			{
				row = searchNext;
			}
		}
		columnBook.setSelectedRow(row);
		
		// Check whether this is an existing or new table.
		if (mode == DataPageEditMode.EXISTS)
		{
			String title = (String)getWizardData("SCREEN_TITLE");
			if (StringUtil.isEmpty(title))
			{
				title = (String)getWizardData("SCREEN_NAME");
			}
			
			// EXISTS mode: the listeners are attached again, so setting TABLENAME below reaches
			// doSetVisible, which reloads the tree for the table named in the wizard data.
			String tablename = (String)getWizardData("SCREEN_TABLENAME");
			
			// Set the table name of the dummy column.
			columnBook.setValue("TABLENAME", tablename);
			// If defined and existing, set a new table name.
			if (title != null)
			{
				// Update the dummy column.
				columnBook.setValue("LABEL", title);
			}
		}
		// Handle the configuration of newly created client screens.
		else if (mode == DataPageEditMode.NEW)
		{
			// Insert the first regular cell.
			columnBook.insert(false);
			
			// Acquire the table configuration.
			Object config = getWizardData("SCREEN_TABLECONFIGURATION");
			// The configuration may arrive as an array or as a List. Each entry is a name, an
			// optional type and an optional nullable text.
			Object[] configs = null;
			if (config instanceof Object[])
			{
				configs = (Object[])config;
			}
			else if (config instanceof List)
			{
				configs = ((List<?>)config).toArray();
			}
			
			// Check whether any configuration is present.
			if (configs != null)
			{
				// Fetch the prompt and SQL type of all fields.
				for (Object obj : configs)
				{
					String[] array = null;
					if (obj instanceof String[])
					{
						array = (String[])obj;
					}
					else if (obj instanceof List)
					{
						array = ((List<?>)obj).toArray(new String[((List<?>)obj).size()]);
					}
					else
					{
						continue;
					}
					
					String name = array[0];
					String typeName = array.length > 1 ? array[1] : null;
					// Nullable defaults to y. A value of n, or one containing both not and null
					// such as NOT NULL, makes the column mandatory (N).
					String nullable = array.length > 2 && !StringUtil.isEmpty(array[2])
							? array[2].toLowerCase()
							: "y";
							
					// Do not add the primary key defined.
					if (!"primarykey".equalsIgnoreCase(typeName))
					{
						// Set the pseudo field to the name.
						mode = null;
						// mode is nulled while LABEL is set, so doSetVisible does not run its
						// NEW-only follow-up for this internal edit; finally restores NEW.
						try
						{
							columnBook.setValue("LABEL", name);
						}
						finally
						{
							mode = DataPageEditMode.NEW;
						}
						
						// Assign the nullable flag.
						columnBook.setValue("NULLABLE", nullable.equals("n") || (nullable.contains("not") && nullable.contains("null")) ? "N" : "Y");
						
						// Now, check whether a combo box VALUEDEFINITION was passed.
						if ("combobox".equalsIgnoreCase(typeName))
						{
							// Set by conversion of 'name' to combo box.
							doConvertToCombobox();
							
							// Select the column containing the combo box definitions.
							columnBook.setSelectedRow(columnBook.getRowCount() - 1);
						}
						else if (!StringUtil.isEmpty(typeName))
						{
							// A type name that cannot be translated or set is skipped, and the
							// column keeps its default data type.
							try
							{
								// Select the data type type.
								DataBookUtil.setValue(columnBook, "DATATYPE_NAME", translate(typeName));
							}
							catch (Exception e)
							{
								// Ignored, in case the data type is not translate-able.
							}
						}
						
						// Insert a new row, if there was data.
						if (columnBook.getValue("LABEL") != null)
						{
							// A new row follows only if this one received a label. After a
							// combobox conversion the last row is the empty row that the
							// conversion already added, so no second one is made.
							columnBook.insert(false);
						}
					}
				}
			}
		}
		else if (mode == DataPageEditMode.EDIT)
		{
			Object config = getWizardData("SCREEN_TABLECONFIGURATION");
			Object[] configs = null;
			if (config instanceof Object[])
			{
				configs = (Object[])config;
			}
			else if (config instanceof List)
			{
				configs = ((List<?>)config).toArray();
			}
			
			// Check whether any configuration is present.
			if (configs != null)
			{
				// EDIT with a configuration: selecting the toggle makes databaseChangesAllowed
				// false before the columns are matched.
				allowChangesToggle.setSelected(true);
				doAllowDatabaseChanges();
				
				// The map's keys are lower-case names; it is used below to find rows that the
				// configuration no longer lists.
				Map<String, String[]> map = new HashMap<String, String[]>();
				
				// Fetch the prompt and SQL type of all fields.
				for (Object obj : configs)
				{
					String[] array = null;
					if (obj instanceof String[])
					{
						array = (String[])obj;
					}
					else if (obj instanceof List)
					{
						array = ((List<?>)obj).toArray(new String[((List<?>)obj).size()]);
					}
					else
					{
						continue;
					}
					
					String name = array[0];
					String typeName = array.length > 1 ? array[1] : null;
					String nullable = array.length > 2 && !StringUtil.isEmpty(array[2])
							? array[2].toLowerCase()
							: "y";
					
					// Do not add the primary key defined.
					if (!"primarykey".equalsIgnoreCase(typeName))
					{
						// Add the array to the map.
						map.put(name.toLowerCase(), array);
						
						String notNull = nullable.equals("n") || (nullable.contains("not") && nullable.contains("null")) ? "N" : "Y";
							
						// LikeIgnoreCase matches the label regardless of case; an unmatched name
						// becomes a new row.
						int searchNext = columnBook.searchNext(new LikeIgnoreCase("LABEL", name));
						if (searchNext >= 0)
						{
							columnBook.setSelectedRow(searchNext);
						}
						else
						{
							columnBook.insert(false);
							columnBook.setValue("LABEL", name);
						}
						
						// Now, check whether a combo box VALUEDEFINITION was passed.
						if ("combobox".equalsIgnoreCase(typeName))
						{
							// An existing plain column that should become a combobox is deleted
							// and re-added, so doConvertToCombobox works on an inserted row.
							if (searchNext < 0)
							{
								// Set by conversion of 'name' to combo box.
								doConvertToCombobox();
							}
							// Replace cell editor and value definitions.
							else if (!"COMBOBOX".equals(columnBook.getValue("DISPLAYTYPE")))
							{
								// Delete the existing cell.
								columnBook.delete();
								// Add new cell.
								columnBook.insert(false);
								// Set the label.
								columnBook.setValue("LABEL", name);
								// Make it a combo box.
								doConvertToCombobox();
							}
						}
						// Handle non-combo box data types.
						else if (!StringUtil.isEmpty(typeName))
						{
							try
							{
								// Select the data type type.
								DataBookUtil.setValue(columnBook, "DATATYPE_NAME", translate(typeName));
							}
							catch (Exception e)
							{
								// Ignored, in case the data type is not translate-able.
							}

						}
					}
				}
				
				// Check for columns that might have been deleted.
				int rowCount = columnBook.getRowCount();
				// Main table rows (TABLE_SORT 0) that are not developer columns are removed when
				// their label is absent from the configuration, if they are comboboxes or unmapped
				// plain columns. For a combobox the row after it is deleted as well.
				for (int a = 0; a < rowCount; a++)
				{
					columnBook.setSelectedRow(a);
					
					String label = (String)columnBook.getValue("LABEL");
					String developer = (String)columnBook.getValue("DEVELOPER");
					String displayType = (String)columnBook.getValue("DISPLAYTYPE");
					BigDecimal tableIndex = (BigDecimal)columnBook.getValue("TABLE_SORT");
					Object referenceDefinition = columnBook.getValue("REFERENCEDEFINITION");
					
					boolean isCombobox = "COMBOBOX".equals(displayType);
					
					if (label != null
						&& !map.containsKey(label.toLowerCase())
						&& "N".equals(developer)
						&& BigDecimal.ZERO.equals(tableIndex)
						&& ("COMBOBOX".equals(displayType)
						 || "COLUMN".equals(displayType) && referenceDefinition == null))
					{
						// Delete the cell.
						System.out.println("DELETING COLUMN: " + label);
						columnBook.delete();
						
						// If data is for combo box, also delete next column.
						if (isCombobox)
						{
							// Select next column.
							columnBook.setSelectedRow(++a);
							// Delete it also.
							columnBook.delete();
						}
					}
				}
			}
		}
	}


	
	private void addTableDefinition(String data_schema) throws Throwable
	{
		// Derive a name from the file title.
		String type = data_schema;
		// The label is derived from the member name; the table name is derived from the label and
		// set as an identifier in the database's case.
		String label = StringUtil.formatInitCap(StringUtil.convertMemberNameToText(type));
		
		// Convert to the table name.
		String tablename = formatIdentifier(formatSQLName(label, "T"));
		String schemaname = defaultSchema;
		
		// Check whether the name is unique.
		int searchNext = tableBook.searchNext(new Equals("SCHEMA", schemaname).and(new Equals("NAME", tablename)));
		int ct = 1;

		// While the name exists in the default schema, a counter is appended to the original name:
		// base2, then base3, and so on.
		while (searchNext >= 0)
		{
			// Derive a new name with a counter.
			type = data_schema + (++ct);
			label = StringUtil.formatInitCap(StringUtil.convertMemberNameToText(type));
			tablename = formatIdentifier(formatSQLName(type, "T"));
			schemaname = defaultSchema;
			
			// Test again.
			searchNext = tableBook.searchNext(new Equals("SCHEMA", schemaname).and(new Equals("NAME", tablename)));
		}

		// Insert a new regular cell.
		columnBook.insert(false);
		// This becomes row 0, the main TABLE row, with TABLE_SORT 0 and COLUMN_SORT -1.
		columnBook.setValue("LABEL", label);
		columnBook.setValue("DISPLAYTYPE", "TABLE");
		columnBook.setValue("DELETECASCADE", "N");
		columnBook.setValue("EXPANDED", "Y");
		columnBook.setValue("DEVELOPER", "N");
		columnBook.setValue("WRITABLE", "N");
		columnBook.setValues(new String[] {"TABLESCHEMA", "TABLENAME"}, new Object[] {schemaname, tablename});
		columnBook.setValue("STORAGENAME", type);
		columnBook.setValue("DATABOOK", (String)null);
		columnBook.setValue("INSERTENABLED", "Y");
		columnBook.setValue("UPDATEENABLED", "Y");
		columnBook.setValue("DELETEENABLED", "Y");
		columnBook.setValue("READONLY", "N");
		columnBook.setValue("TABLE_SORT", BigDecimal.valueOf(0));
		columnBook.setValue("COLUMN_SORT", BigDecimal.valueOf(-1));

		// Create a new regular cell.
		columnBook.insert(false);
		// Insert a new primary key cell.
		columnBook.setValue("LABEL", "Id");
		// The second row is the ID primary key column: mandatory, hidden and a developer column.
		columnBook.setValue("COLUMNNAME", "ID");
		columnBook.setValue("DISPLAYTYPE", "COLUMN");
		columnBook.setValue("NULLABLE", "N");
		columnBook.setValue("VISIBLE", "N");
		columnBook.setValue("EXPANDED", "Y");
		columnBook.setValue("DEVELOPER", "Y");
		columnBook.setValue("WRITABLE", "Y");
		columnBook.setValue("PRIMARYKEY", "Y");
		columnBook.setValue("TABLE_SORT", BigDecimal.valueOf(0));

		// Find the corresponding data type.
		ColumnMetaData columnMetaData = new ColumnMetaData("ID", 3);
		// Type code 3 is java.sql.Types.DECIMAL; with precision 16 and scale 0 it matches the ID
		// column that doConvertToCombobox builds.
		columnMetaData.setPrecision(16);
		columnMetaData.setScale(0);
		// searchDataType from the superclass returns the data type row whose values are copied
		// into DATATYPE_COLUMNS.
		IDataRow findDataType = searchDataType(columnMetaData, null);
		columnBook.setValues(DATATYPE_COLUMNS, findDataType.getValues(REFERENCED_DATATYPE_COLUMNS));
		columnBook.setValues(new String[] {"MASTER_LABEL", "REFERENCEDEFINITION"}, null);
		columnBook.setValue("COLUMN_SORT", BigDecimal.valueOf(0));
	}
	

	private void reloadTableDefinition(String tablescheme, String tablename) throws Throwable
	{
		// Detach any listeners.
		detachListeners();

		// Clear the column descriptor table.
		columnBook.setFilter(null);
		// The tree is emptied without pending deletes, and the sort is cleared so rows keep
		// insertion order.
		columnBook.deleteAllRows();
		columnBook.saveAllRows();
		columnBook.setSort(null);
		
		// Determine whether no existing table was selected.
		if (tablescheme == null && tablename == null)
		{
			// Insert a dummy column descriptor.
			columnBook.insert(false);

			// With neither schema nor name, no table is chosen and only the placeholder TABLE row
			// is kept.
			columnBook.setValue("DISPLAYTYPE", "TABLE");
			columnBook.setValue("DELETECASCADE", "N");
			columnBook.setValue("EXPANDED", "Y");
			columnBook.setValue("DEVELOPER", "N");
			columnBook.setValue("WRITABLE", "N");
			columnBook.setValue("DATABOOK", (String)null);
			columnBook.setValue("INSERTENABLED", "Y");
			columnBook.setValue("UPDATEENABLED", "Y");
			columnBook.setValue("DELETEENABLED", "Y");
			columnBook.setValue("READONLY", "N");
			columnBook.setValue("TABLE_SORT", BigDecimal.valueOf(0));
			columnBook.setValue("COLUMN_SORT", BigDecimal.valueOf(-1));
		}
		// A client storage type was selected.
		else if (designer.isServerClassInstanceOfDBStorage(tablescheme))
		{
			// Here the schema holds the class of a server storage and the name is that storage;
			// its metadata is fetched from the screen connection.
			String databookName = tablename;
			
			// Fetch all required information from the server data book.
			Object part = screenConnection.call(databookName, "getMetaData");
			// Determine the part values.
			Map oacParts = new HashMap();
			oacParts.put(null, part);
			int row = 0;
			addTableEntries(tablename, oacParts, row, null, null, null, true);
		}
		// Handle an existing main database table.
		else
		{
			try
			{
				// Fetch the meta data of the assigned table.
				Map oacParts = (Map)connection.call("tables", "getMetaData", new Object[] {
						applicationBook.getValue("APPL_ID"),
						applicationBook.getValue("NAME"),
						tablescheme,
						tablename,
						Boolean.TRUE
					});

				// Derive a name from the table name.
				String type = StringUtil.convertToMemberName(StringUtil.formatInitCap(tablename));
				
				// For existing work screens the storage name is made unique against the designer's
				// data books, such as orders, orders2, orders3.
				if (!rdbWorkScreens.isInserting())
				{
					// Check whether a data book has already this name.
					List<String> allServerDataBooks = BeanUtil.toList(designer.getAllDataBooks(), "name");
					
					int ct = 1;
					String baseName = type;
					
					while (allServerDataBooks.contains(type))
					{
						ct++;
						type = baseName + ct;
					}
				}

				// Add the entries.
				addTableEntries(type, oacParts, 0, null, tablescheme, tablename, true);
			}
			catch (Throwable eInvocation)
			{
				// On failure the tree is reset to the placeholder row through this same method,
				// and then the error is shown.
				reloadTableDefinition(null, null);
				ExceptionHandler.show(eInvocation);
			}
		}
		
		// Save all work book rows.
		columnBook.saveAllRows();

		// Load the sub tables.
		loadSubTables(tablescheme, tablename);

		// Attach any listeners.
		attachListeners();

		// Check the view settings
		doDeveloperView();

		// Select the description row.
		columnBook.setSelectedRow(0);
	}

  
  /** <code>true</code> if the  <code>WorkScreenDataPage</code> is inserting<code>AutoWorkScreen</code>*/
  private boolean inserting = false;
  
  /** show a column visible in combo- and celleditors */
  private boolean showVisibleFlagForEditors = false;
  
  // ----------------------------------------------------------------------------------------------
  // Initialization
  // ----------------------------------------------------------------------------------------------
  
  /**
   * Add the row-definition for the table node.
   * @param pStorageName the storage name
   * @param pStorages map with all storages
   * @param pIndex the index of the table
   * @param pBook the book
   * @param pSchema the table-schema
   * @param pTable the table
   * @param pExpanded <code>true</code> if the node is expanded
   * @throws Throwable if an error occurred
   */
  private void addTableEntries(String pStorageName, Map<String, Object> pStorages, int pIndex, IDataBook pBook, String pSchema, String pTable, boolean pExpanded) throws Throwable
  {
    // For an existing book, the writeback table from the server replaces schema and table. Without
    // that server method nothing is added for the book.
    if (pBook != null)
    {
      String[] nameParts = splitWritebackTable(pStorageName);
      
      if (nameParts == null)
      {
        return;
      }
      
      pSchema = nameParts[0];
      pTable = nameParts[1];
    }
    
    columnBook.insert(false);
    // A storage without a table is labelled by its raw name; otherwise the name is turned into
    // readable text in initial capitals.
    columnBook.setValue("LABEL", 
        pTable == null ? 
            pStorageName : 
            StringUtil.formatInitCap(StringUtil.convertMemberNameToText(pStorageName)));
    columnBook.setValue("DISPLAYTYPE", "TABLE");
    columnBook.setValue("DELETECASCADE", "N");
    // Only detail tables added with pExpanded false start collapsed; their child rows get EXPANDED
    // H below.
    columnBook.setValue("EXPANDED", pIndex != 0 && !pExpanded ? "N" : "Y");
    columnBook.setValue("DEVELOPER", "N");
    columnBook.setValue("WRITABLE", "N");
    columnBook.setValue("TABLESCHEMA", pSchema);
    columnBook.setValue("TABLENAME", pTable);
    columnBook.setValue("STORAGENAME", pStorageName);
    columnBook.setValue("DATABOOK", pBook);
    
    if (pBook == null)
    {
      columnBook.setValue("INSERTENABLED", "Y");
      columnBook.setValue("UPDATEENABLED", "Y");
      columnBook.setValue("DELETEENABLED", "Y");
      columnBook.setValue("READONLY", "N");
    }
    else
    {
      // Flags of an existing book are copied, so createOrUpdateRemoteDataBook writes them back
      // unchanged unless the user edits them.
      columnBook.setValue("INSERTENABLED", pBook.isInsertEnabled() ? "Y" : "N");
      columnBook.setValue("UPDATEENABLED", pBook.isUpdateEnabled() ? "Y" : "N");
      columnBook.setValue("DELETEENABLED", pBook.isDeleteEnabled() ? "Y" : "N");
      columnBook.setValue("READONLY", pBook.isReadOnly() ? "Y" : "N");
    }
    columnBook.setValue("TABLE_SORT", BigDecimal.valueOf(pIndex));
    columnBook.setValue("COLUMN_SORT", BigDecimal.valueOf(-1));
    
    MetaData metaData = (MetaData) pStorages.get(null);
    ColumnMetaData[] columnMetaData = metaData.getColumnMetaData();
    
    if (pBook != null)
    {
      columnBook.setValue("DELETECASCADE", pBook.isDeleteCascade() ? "Y" : "N");      
      
      // Master references are offered only for existing books.
      fillReferenceDefinitions(metaData, pBook);
    }
    
    int index = 0;

    IRowDefinition rowDefinitionOfSelection = null;
    if (pBook != null)
    {
      rowDefinitionOfSelection = pBook.getRowDefinition();
    }
    
    String visible = "Y";
    
    if (pIndex != 0 && !pExpanded)
    {
      visible = "H";
    }
    
    boolean lastTableMember = false;
    String tablename; 
    String referencedTable;

    // tablename is the main table's schema.name with the default schema prefix dropped; for
    // example, APP.ORDERS becomes ORDERS when APP is the default. It detects links pointing back
    // to the main table.
    tablename = columnBook.getDataRow(0).getValueAsString("TABLESCHEMA") + "." + columnBook.getDataRow(0).getValueAsString("TABLENAME");
    
    if (tablename != null && tablename.startsWith(defaultSchema + "."))
    {
      tablename = tablename.substring(defaultSchema.length() + 1);
    }

    for (int i = 0; i < columnMetaData.length; i++)
    {
      String columnName = columnMetaData[i].getName();
      // An existing book's own column labels win over the metadata labels.
      String label = rowDefinitionOfSelection != null ? 
          rowDefinitionOfSelection.getColumnDefinition(columnName).getLabel() : 
          columnMetaData[i].getLabel();
      String nullable = columnMetaData[i].isNullable() ? "Y" : "N";
          
      String developer = RowDefinition.isColumnIgnored(columnName) 
        ? "Y" 
        : "N";
          
      String visibleColumn;
      
      if (rowDefinitionOfSelection != null)
      {
        // With a book, a column is visible when it appears in the book's table column view.
        visibleColumn = rowDefinitionOfSelection.getColumnView(ITableControl.class).getColumnNameIndex(columnName) >= 0 ? "Y" : "N";
      }
      else
      {
        // Without a book, developer columns and binary columns start hidden.
        visibleColumn = "N".equals(developer) && columnMetaData[i].getTypeIdentifier() != Types.BINARY ? "Y" : "N";
      }
      
      String writable = columnMetaData[i].isWritable() ? "Y" : "N";
      String pkey = ArrayUtil.contains(metaData.getPrimaryKeyColumnNames(), columnName) ? "Y" : "N";
      
      StorageReferenceDefinition referencedDefinition = columnMetaData[i].getLinkReference(); 
      
      if (referencedDefinition != null)
      {
        int row;
        // Columns sharing a link reference are grouped under one COMBOBOX row, which this search
        // finds by equals within the current table.
        row = columnBook.searchNext(new Equals("TABLE_SORT", BigDecimal.valueOf(pIndex)).and(
                new Equals("REFERENCEDEFINITION", referencedDefinition)));
        
        if (row < 0)
        {
          // Wrapping in ExtendedReferenceDefinition adds the map of deleted columns and an equals
          // that matches plain StorageReferenceDefinitions with the same values.
          referencedDefinition = new ExtendedReferenceDefinition(referencedDefinition);

          columnBook.insert(false);
          
          String storageName = referencedDefinition.getReferencedStorage();
          // The caption is the part after .subStorages.; for example, orders.subStorages.customer
          // gives customer, shown as readable text in initial capitals.
          int dotIndex = storageName.indexOf(".subStorages.");
          String caption;
          
          if (dotIndex < 0)
          {
            caption = storageName;
          }
          else
          {
            caption = storageName.substring(dotIndex + ".subStorages.".length());
          }
          
          columnBook.setValue("LABEL", StringUtil.formatInitCap(
              StringUtil.convertMemberNameToText(caption)));
          columnBook.setValue("DISPLAYTYPE", "COMBOBOX");
          columnBook.setValue("EXPANDED", visible);
          columnBook.setValue("DEVELOPER", "N");
          columnBook.setValue("WRITABLE", "N");
          columnBook.setValue("REFERENCEDEFINITION", referencedDefinition);
          columnBook.setValue("TABLE_SORT", BigDecimal.valueOf(pIndex));
          columnBook.setValue("COLUMN_SORT", BigDecimal.valueOf(index));
          
          // Metadata returned by a tables getMetaData call can carry referenced storages and their
          // writeback tables under extra keys; otherwise both are fetched from the server.
          MetaData referencedMetaData = (MetaData) pStorages.get(storageName);
          
          referencedTable = (String) pStorages.get(storageName + ".writebackTable");
          
          if (referencedMetaData == null)
          {
            // The server name of the referenced storage is the owning storage name followed by the
            // referenced storage name.
            String referencedStorage = pStorageName + storageName;
            try
            {
              Object[] result = screenConnection.call(
                  new String[]{referencedStorage, referencedStorage}, 
                  new String[]{"getMetaData", "getWritebackTable"});
              
              referencedMetaData = (MetaData) result[0];
              referencedTable = (String) result[1];
            }
            catch (NoSuchMethodException exc)
            {
              debug(exc);
              
              referencedMetaData = (MetaData) screenConnection.call(referencedStorage, "getMetaData");
            }
            
            // For a storage the screen defines itself, createAutomaticLinkReference properties are
            // matched by their evaluated column names. A target that is not a quoted string but a
            // comma-separated term is shown as [term]; for example, getX(), ... gives [getX()].
            storageBook.setSelectedRow(storageBook.searchNext(new Equals("NAME", pStorageName)));
            
            if (storageBook.getSelectedRow() >= 0)
            {
              SimpleJavaSource source = (SimpleJavaSource) rdbWorkScreens.getValue("INSTANCES");
              
              propertyBook.fetchAll();
              IDataRow selectedRow;
              int propRowCount = propertyBook.getRowCount();
              for (int j = 0; j < propRowCount; j++)
              {
                selectedRow = propertyBook.getDataRow(j);
                if ("createAutomaticLinkReference".equals(selectedRow.getValue("PROPERTY_NAME")))
                {
                  if (Arrays.equals((String[]) source.execute((String) selectedRow.getValue("PROPERTY_VALUE1")), referencedDefinition.getColumnNames()))
                  {
                    String referencedTableName = (String) selectedRow.getValue("PROPERTY_VALUE2");
                    if (!referencedTableName.startsWith("\""))
                    {
                      int index2 = referencedTableName.indexOf(",");
                      if (index2 >= 0)
                      {
                        //Reference is a term, and therefore not a table reference (yet)
                        referencedTable = "[" + referencedTableName.substring(0, index2) + "]";
                      }
                    }
                  }
                }
              }
            }
          }
          
          if (referencedTable != null && referencedTable.startsWith(defaultSchema + "."))
          {
            referencedTable = referencedTable.substring(defaultSchema.length() + 1);
          }            
          
          // A link back to the main table marks its columns as not visible below.
          lastTableMember = CommonUtil.equals(tablename, referencedTable);
          
          columnBook.setValue("REFERENCED_METADATA", referencedMetaData);
          columnBook.setValue("REFERENCED_TABLENAME", referencedTable);
          
          index++;
        }
        else
        {
          // For an existing group, the selection moves to the row of this column or to the group's
          // last row, so insert(false) places the new column row after it.
          columnBook.setSelectedRow(row);
          referencedDefinition = (StorageReferenceDefinition) columnBook.getValue("REFERENCEDEFINITION");
          
          IDataRow nextDataRow = columnBook.getDataRow(columnBook.getSelectedRow() + 1);
          
          while (nextDataRow != null &&
                 referencedDefinition == nextDataRow.getValue("REFERENCEDEFINITION") &&
                 !columnMetaData[i].getName().equals(columnBook.getValue("COLUMNNAME")))
          {
            columnBook.setSelectedRow(columnBook.getSelectedRow() + 1);
            nextDataRow = columnBook.getDataRow(columnBook.getSelectedRow() + 1);
          }
        }
      }

      if ("Y".equals(visibleColumn) && referencedDefinition != null && lastTableMember)
      {
        visibleColumn = "N";
      }

      // insert(false) adds after the selected row, which after the steps above is the end of this
      // table's rows built so far.
      columnBook.insert(false);
      columnBook.setValue("LABEL", label);
      columnBook.setValue("COLUMNNAME", columnName);
      columnBook.setValue("DISPLAYTYPE", "COLUMN");
      columnBook.setValue("NULLABLE", nullable);
      columnBook.setValue("VISIBLE", visibleColumn);
      columnBook.setValue("EXPANDED", visible);
      columnBook.setValue("DEVELOPER", developer);
      columnBook.setValue("WRITABLE", writable);
      columnBook.setValue("PRIMARYKEY", pkey);
      columnBook.setValue("TABLE_SORT", BigDecimal.valueOf(pIndex));
      
      //fill the data type
      IDataRow dataRow;
      // With a book, the column's current cell editor also steers which data type row is chosen.
      if (rowDefinitionOfSelection == null)
      {
        dataRow = searchDataType(columnMetaData[i], null);
      }
      else
      {
        dataRow = searchDataType(columnMetaData[i], 
            rowDefinitionOfSelection.getColumnDefinition(columnName).getDataType().getCellEditor(), false, true);
      }
      columnBook.setValues(DATATYPE_COLUMNS, dataRow.getValues(REFERENCED_DATATYPE_COLUMNS));

      columnBook.setValue("REFERENCEDEFINITION", referencedDefinition);
      
      if (referencedDefinition != null)
      {
        columnBook.setValue("REFERENCED_COLUMNNAME", referencedDefinition.getReferencedColumnName(columnName));
      }
      
      columnBook.setValue("COLUMN_SORT", BigDecimal.valueOf(index));
      // Selecting the last row makes the next insert(false) append, which keeps this table's rows
      // together.
      columnBook.setSelectedRow(columnBook.getRowCount() - 1);
      
      index++;
    }     
  }

  /**
   * {@inheritDoc}
   */
  public ICellFormat doFormatCellForTable(IDataBook pBook, IDataPage pPage, IDataRow pRow, String pColumnName,
      int pSelectedRow, int pSelectedColumn) throws Throwable
  {
    if (pBook == this.columnBook)
    {
      int index = 0;

      // index runs from 0 to 11. It is 0 for the main table, and 1 or 2 alternately for sub tables
      // (2 - sort % 2), plus 3 when inserting, 6 when deleting or 9 when updating. For example,
      // sub table 3 with an update gives 1 + 9 = 10.
      if (pRow.getRowDefinition().getColumnDefinitionIndex("TABLE_SORT") >= 0)
      {
        BigDecimal value = (BigDecimal) pRow.getValue("TABLE_SORT");
        if (value != null)
        {
          index = value.intValue();
          if (index > 0)
          {
            index = 2 - (index % 2);
          }
          if (pRow instanceof IChangeableDataRow)
          {
            if (((IChangeableDataRow) pRow).isInserting())
            {
              index += 3;
            }
            else if (((IChangeableDataRow) pRow).isDeleting())
            {
              index += 6;
            }
            else if (((IChangeableDataRow) pRow).isUpdating())
            {
              index += 9;
            }
          }
        }
      }
      if ("COMBOBOX".equals(pRow.getValue("DISPLAYTYPE")))
      {
        if ("LABEL".equals(pColumnName))
        {
          return CELL_COMBOBOX[index];
        }
      }
      else if ("TABLE".equals(pRow.getValue("DISPLAYTYPE")))
      {
        if ("LABEL".equals(pColumnName))
        {
          if ("Y".equals(pRow.getValueAsString("EXPANDED")))
          {
            return CELL_TABLE_OPEN[index];
          }
          else
          {
            return CELL_TABLE_CLOSE[index];
          }
        }
      }
      else if ("LABEL".equals(pColumnName))
      {
        // A column row in a combobox group gets the middle indent when the next row shares its
        // REFERENCEDEFINITION object, and the end indent otherwise. pSelectedRow is used as the
        // index of the row being formatted.
        Object value = pRow.getValue("REFERENCEDEFINITION");
        if (value != null)
        {
          IDataRow nextRow = pBook.getDataRow(pSelectedRow + 1);
          
          if (nextRow != null && value == nextRow.getValue("REFERENCEDEFINITION"))
          {
            return CELL_INDENT_COMBOBOX_MID[index];
          }
          
          return CELL_INDENT_COMBOBOX_END[index];
        }

        return CELL_INDENT[index];
      }
      else if ("DATATYPE_NAME".equals(pColumnName))
      {
        if (pRow.getValue("DATATYPE_IMAGE") != null)
        {
          // Data type cells use the image formats registered under DATATYPE_IMAGE, in the same
          // change-state variant as the rest of the row.
          ICellFormat[] images = this.dataTypeImages.get(pRow.getValue("DATATYPE_IMAGE"));
          if (images != null)
          {
            return images[index];
          }
        }
      }

      return CELL[index];
    }
    else
    {
      // Other books show the IMAGE format in their NAME column, using the variant at index 0.
      if ("NAME".equals(pColumnName))
      {
        ICellFormat[] images = this.dataTypeImages.get(pRow.getValue("IMAGE"));
        if (images != null)
        {
          return images[0];
        }
      }
    }

    return null;
  }

  /**
   * {@inheritDoc}
   */
  public void doMouseClicked(UIMouseEvent pEvent) throws Throwable
  {
    if ("TABLE".equals(this.columnBook.getValue("DISPLAYTYPE"))
        && "LABEL".equals(this.columnBook.getSelectedColumn()))
    {
      // The rectangle of the selected LABEL cell is narrowed to its first 20 pixels. The position
      // of the current AWT mouse event must fall inside it for the node to toggle.
      Rectangle rect = ((JVxTable) navigationTable.getUIResource().getResource()).getJTable().getCellRect(
          this.columnBook.getSelectedRow(),
          navigationTable.getColumnView().getColumnNameIndex("LABEL"), false);
      rect.width = 20;

      AWTEvent event = EventQueue.getCurrentEvent();
      if (event instanceof MouseEvent)
      {
        MouseEvent mouseEvent = (MouseEvent) event;
        if (rect.contains(mouseEvent.getX(), mouseEvent.getY()))
        {
          toggleExpanded();
        }
      }
    }
  }

  /**
   * Expand or collapse the selected table node.
   * @throws ModelException if a non-tree-table-related model exception occurred
   */
  private void toggleExpanded() throws ModelException
  {
    // Listeners are off, so the EXPANDED writes do not run doSetVisible.
    detachListeners();
    TreePathFinder finder = new TreePathFinder(columnBook);

    // Remove the filter temporary
    ICondition filter = columnBook.getFilter();
    if (filter != null)
    {
      columnBook.setFilter(null);
    }

    // The path is taken under the filter and selected again without it, so the same row is
    // selected in the unfiltered book.
    finder.selectTreePath();
    
    String parentVisibility;
    String childVisibility;
    // Collapsing sets the table row to N and its children to H, which the filter hides; expanding
    // sets both to Y.
    if ("Y".equals(this.columnBook.getValueAsString("EXPANDED")))
    {
      parentVisibility = "N";
      childVisibility = "H";
    }
    else
    {
      parentVisibility = "Y";
      childVisibility = "Y";
    }
    
    boolean updateEnabled = this.columnBook.isUpdateEnabled();
    // setValueStateless changes EXPANDED without marking the row as updated. Update is enabled for
    // these writes and the previous setting is restored afterwards.
    columnBook.setUpdateEnabled(true);

    DataBookUtil.setValueStateless(columnBook, "EXPANDED", parentVisibility);
    
    Object table_sort = columnBook.getValue("TABLE_SORT");
    columnBook.setSelectedRow(columnBook.getSelectedRow() + 1);
    
    // The walk ends at the first row of another table, or when the selection runs past the end; it
    // relies on the table's rows being contiguous.
    while (table_sort.equals(columnBook.getValue("TABLE_SORT")))
    {
      DataBookUtil.setValueStateless(columnBook, "EXPANDED", childVisibility);
      columnBook.setSelectedRow(columnBook.getSelectedRow() + 1);
    }

    columnBook.setUpdateEnabled(updateEnabled);
    
    attachListeners();
    
    // Restore the filter and the selection
    columnBook.setFilter(filter);
    finder.selectTreePath();
  }
  
  // ----------------------------------------------------------------------------------------------
  // Listening on changes and other events
  // ----------------------------------------------------------------------------------------------

  /**
   * {@inheritDoc}
   */
  public void doDeveloperView() throws Throwable
  {
    // The tree path is taken before the column views and filters change, and is selected again
    // afterwards.
    TreePathFinder finder = new TreePathFinder(columnBook);

    if (moreButton.isSelected())
    {
      moreButton.setText("Less...");
      formLayout.setMargins(10, 5, 10, 10);
      bottomLayout.setMargins(0, 5, 5, 5);

      getWizardFrame().setLegendVisible(false);

      // The VISIBLE column is offered only when showVisibleFlagForEditors is set and the mode is
      // EXISTS or NEW.
      if (showVisibleFlagForEditors && (mode == DataPageEditMode.EXISTS || mode == DataPageEditMode.NEW))
      {
        this.columnBook.getRowDefinition().setColumnView(ITableControl.class, new ColumnView(new String[]
          {"LABEL", "COLUMNNAME", "DATATYPE_NAME", "NULLABLE", "VISIBLE"}));
      }
      else
      {
        this.columnBook.getRowDefinition().setColumnView(ITableControl.class, new ColumnView(new String[]
          {"LABEL", "COLUMNNAME", "DATATYPE_NAME", "NULLABLE"}));
      }
      this.comboBoxInfoBook.getRowDefinition().setColumnView(ITableControl.class, new ColumnView(new String[]
        {"COLUMNNAME", "JOIN", "JOINED_COLUMNNAME" }));
      
      this.existingTableDataBook.getRowDefinition()
          .setColumnView(ITableControl.class, 
              new ColumnView(new String[]{"LABEL", "TABLENAME", "JOIN"}));
     
      // Developer view hides only collapsed children. The normal view below also hides developer
      // columns in columnBook and comboBoxInfoBook.
      this.columnBook.setFilter(new Not(new Equals("EXPANDED", "H")));
      this.comboBoxInfoBook.setFilter(null);
    }
    else
    {
      formLayout.setMargins(10, 10, 10, 10);
      bottomLayout.setMargins(0, 10, 10, 10);

      moreButton.setText("More...");
      
      getWizardFrame().setLegendVisible(!this.hideAlwaysLegend);

      if (showVisibleFlagForEditors && (mode == DataPageEditMode.EXISTS || mode == DataPageEditMode.NEW))
      {
        this.columnBook.getRowDefinition().setColumnView(ITableControl.class, new ColumnView(new String[]
          {"LABEL", "DATATYPE_NAME", "NULLABLE", "VISIBLE"}));
      }
      else
      {
        this.columnBook.getRowDefinition().setColumnView(ITableControl.class, new ColumnView(new String[]
          {"LABEL", "DATATYPE_NAME", "NULLABLE"}));
      }
      this.comboBoxInfoBook.getRowDefinition().setColumnView(ITableControl.class, new ColumnView(new String[]
        {"LABEL", "JOIN" }));
      this.existingTableDataBook.getRowDefinition().setColumnView(ITableControl.class, new ColumnView(new String[]{"LABEL", "JOIN"}));
      
      this.columnBook.setFilter(new Not(new Equals("EXPANDED", "H")).and(new Equals("DEVELOPER", "N")));
      this.comboBoxInfoBook.setFilter(new Equals("DEVELOPER", "N"));
    }

    finder.selectTreePath();
    if (this.columnBook.getSelectedRow() < 0)
    { // TreePathFinder may have messed with it 
      this.columnBook.setSelectedRow(0);
    }

    detailPanel.setVisible(moreButton.isSelected());
    datatypeDetailsPanel.setVisible(moreButton.isSelected());
    databaseDetailsPanel.setVisible(moreButton.isSelected());
    // The short name and visibility editors stay hidden in both views.
    joinLabel.setVisible(false);
    joinEditor.setVisible(false);
    filterLabel.setVisible(false);
    filterEditor.setVisible(false);
    
    // doAllowDatabaseChanges may select moreButton and call this method again; it then returns
    // before its own remaining steps.
    doAllowDatabaseChanges();
    
    notifyRepaint();
  }
  
  /**
   * {@inheritDoc}
   */
  public void doAllowDatabaseChanges() throws Throwable
  {
    int selectedRow;
    boolean tableExists = false;
    // Row 0 is the main table. Its schema (or the default schema) and name are looked up in
    // tableBook with the name matched ignoring case, and only a TYPE of TABLE counts as existing.
    IDataRow selectedDataRow = this.columnBook.getDataRow(0);
    
    if (selectedDataRow != null)
    {
      String database_schema = selectedDataRow.getValueAsString("TABLESCHEMA");     
      if (database_schema == null)
      {
        database_schema = this.defaultSchema;
      }
      Object database_table = selectedDataRow.getValue("TABLENAME");      
      selectedRow = this.tableBook.searchNext(
          new Equals("SCHEMA", database_schema)
            .and(new LikeIgnoreCase("NAME", database_table)));
      
      tableExists = selectedRow >= 0 && "TABLE".equals(this.tableBook.getDataRow(selectedRow).getValue("TYPE"));
    }

    // The toggle appears only outside NEW mode, when changesAllowed is true, and for an existing
    // table.
    allowChangesToggle.setVisible(mode != DataPageEditMode.NEW && this.changesAllowed
        && tableExists);

    getOptionPanel().setVisible(allowChangesToggle.isVisible());
    
    if (allowChangesToggle.isVisible())
    {
      // With the toggle not selected, databaseChangesAllowed is true, the lock image shows and
      // moreButton is enabled. Pending columnBook changes bring up a notice.
      databaseChangesAllowed = !allowChangesToggle.isSelected();

      // moreButton is only enabled while the toggle is not selected
      moreButton.setEnabled(databaseChangesAllowed);
      
      if (databaseChangesAllowed)
      {
        allowChangesToggle.setImage(UIImage.getImage("/com/obnodor/visionx/images/wizards/workscreen/lock.png"));
        allowChangesToggle.setFont(UIFont.getDefaultFont());
        if (this.columnBook.hasChanges())
        {
          // Changes have been made but will not be applied
          getWizardManager().getVisionX().showInformation(this, "Database changes will not be applied, if this button is not active!");
        }
      }
      else
      {
        allowChangesToggle.setImage(UIImage.getImage("/com/obnodor/visionx/images/wizards/workscreen/unlock.png"));
        allowChangesToggle.setFont(DEFAULT_FONT_BOLD);
        // the extended layout has to be shown while the toggle is selected
        if (!moreButton.isSelected())
        {
          // Selecting the toggle forces developer view. doDeveloperView calls back into this
          // method, so this call stops here.
          moreButton.setSelected(true);
          doDeveloperView();
          return;
        }        
      }
    }
    else
    {
      // the more button is always enabled without the toggle
      moreButton.setEnabled(true);
      // Without the toggle, NEW mode gives false and the other modes give true.
      databaseChangesAllowed = mode != DataPageEditMode.NEW;
    }
    
    moreButton.setForeground(moreButton.isEnabled() ? UIColor.black : UIColor.gray);
    
    this.detailLabel.setVisible(moreButton.isSelected());

    UILinkedCellEditor linkedCellEditor = (UILinkedCellEditor)this.columnBook.getRowDefinition().getColumnDefinition("DATATYPE_NAME").getDataType().getCellEditor();
    
    // filter the datatype-name if we have changes allowed    
    if (databaseChangesAllowed)
    {
      // Then the data type list is limited to entries whose DATATYPE equals the row's
      // DATATYPE_DATATYPE, so only types of the same database type can be chosen.
      linkedCellEditor.setAdditionalCondition(
            new Equals(this.columnBook, "DATATYPE_DATATYPE", "DATATYPE"));
    }
    else
    {
      linkedCellEditor.setAdditionalCondition(null); 
    }
    
    this.doSetVisible();
    
    notifyRepaint();
  }
    
  /**
   * {@inheritDoc}
   */
  public void doSetVisible() throws Throwable
  {
    // inserting marks the page's own inserts; row events they cause do not re-run the visibility
    // logic.
    if (!inserting)
    {
      doSetVisible(null);
    }
  }


	/** The borderLayout1. */
	private UIBorderLayout borderLayout1 = new UIBorderLayout();

	/** The label1. */
	private UILabel label1 = new UILabel();

	/** The navigationTable1. */
	private NavigationTable navigationTable1 = new NavigationTable();

	/** The panel1. */
	private UIPanel panel1 = new UIPanel();

	/**
	 * Sets the visibility of toggle button and group panel.
	 * 
	 * @param dataRowEvent the data row event, or <code>null</code>
	 * @throws Throwable if any error occurs.
	 */
	public void doSetVisible(DataRowEvent dataRowEvent) throws Throwable
	{
		boolean isEditColumn = "COLUMN".equals(columnBook.getValue("DISPLAYTYPE"));
		boolean isEditCombobox = "COMBOBOX".equals(columnBook.getValue("DISPLAYTYPE"));
		boolean isEditTable = "TABLE".equals(columnBook.getValue("DISPLAYTYPE"));

		if (dataRowEvent != null && databaseChangesAllowed)
		{
			// When databaseChangesAllowed is true, the values listed in DATATYPE_COLUMNS_READONLY
			// are put back from the row as it was before this change, so choosing a new data type
			// keeps them.
			columnBook.setValues(DATATYPE_COLUMNS_READONLY,
					dataRowEvent.getOriginalDataRow().getValues(DATATYPE_COLUMNS_READONLY));
		}

		// The panel switching runs later on the UI queue, with the row type flags taken now.
		invokeLater(new VisibilityUpdateTask(this, isEditColumn, isEditCombobox,
				isEditTable));

		ColumnMapping mapping = (ColumnMapping)columnBook.getValue("REFERENCEDEFINITION");

		// noParent is true for rows of the main table (TABLE_SORT 0).
		boolean noParent = BigDecimal.valueOf(0L).equals(columnBook.getValue("TABLE_SORT"));

		// Control for the table edit page
		masterTableEditor.setVisible(mode == DataPageEditMode.EDIT && isEditTable);
		// The master editor is shown for TABLE rows in EDIT mode, and is editable only when the
		// row's TABLE_SORT is 0.
		masterTableEditor.setEditable(noParent);
		editLabel.setVisible(masterTableEditor.isVisible());

		// The join column mapping
		referenceEditor.setVisible(mapping != null);

		// The list of referencing tables only makes sense for the main table of a chosen existing
		// table that has references.
		databaseTable.setVisible(noParent && mode == DataPageEditMode.EXISTS
				&& existingTableDataBook.getDataRow(0) != null);

		createButton.setVisible(mapping == null && "N".equals(columnBook.getValue("PRIMARYKEY"))
				&& columnBook.isInserting() && isEditColumn);

		// Button to convert a column to a combobox
		defineComboboxButton.setVisible(mapping == null && ("N".equals(columnBook.getValue("PRIMARYKEY"))||
				getWizardManager().getVisionX().getLicenseInformation().hasFeature(ProductFeature.OracleForms))
				&& !columnBook.isInserting() && !columnBook.isDeleting() && moreButton.isSelected()
				&& isEditColumn);
		// Inserting new rows
		insertButton.setVisible(mapping == null && "N".equals(columnBook.getValue("PRIMARYKEY"))
				&& columnBook.isInserting() && BigDecimal.valueOf(0L).equals(columnBook.getValue("TABLE_SORT"))
				&& isEditColumn);

		// No editing of the tables
		columnBook.getRowDefinition().getColumnDefinition("TABLESCHEMA").setReadOnly(true);
		// TABLESCHEMA is never editable and TABLENAME only in NEW mode. These flags sit on the
		// shared row definition, so they affect every row and are recomputed on each call.
		columnBook.getRowDefinition().getColumnDefinition("TABLENAME").setReadOnly(mode != DataPageEditMode.NEW);

		// Editing the label
		columnBook.getRowDefinition().getColumnDefinition("LABEL").setReadOnly(
				(!isEditColumn && !columnBook.isInserting() && columnBook.getValue("DATABOOK") != null)
						|| (isEditCombobox && !moreButton.isSelected() && !columnBook.isInserting()));

		// Editing is allowed only if the column is writable
		boolean writable = "Y".equals(columnBook.getValue("WRITABLE"));

		boolean hasMapping = mapping != null;
		
		UILinkedCellEditor datatypeNameEditor = (UILinkedCellEditor)columnBook.getRowDefinition().getColumnDefinition("DATATYPE_NAME").getDataType().getCellEditor();
		ReferenceDefinition refDef = datatypeNameEditor.getLinkReference();
		// With a mapping, the data type list gets an additional row copied from its row 1 and
		// renamed Combobox, so a mapped column can show that type; the list is filtered by the
		// editor's additional condition.
		refDef.getReferencedDataBook().setAdditionalDataRowVisible(hasMapping);
		if (hasMapping)
		{
			refDef.getReferencedDataBook().setFilter(datatypeNameEditor.getAdditionalCondition());
			refDef.getReferencedDataBook().getAdditionalDataRow().setValues(null, refDef.getReferencedDataBook().getDataRow(1).getValues(null));
			refDef.getReferencedDataBook().getAdditionalDataRow().setValue("NAME", translate("Combobox"));
			refDef.getReferencedDataBook().getAdditionalDataRow().setValue("CELLEDITOR", null);
			refDef.getReferencedDataBook().getAdditionalDataRow().setValue("CELLEDITORNAME", translate("Combobox Editor"));
		}
		// Column names are locked for non-column rows, and for writable columns when
		// databaseChangesAllowed is true. Data type details are also locked for mapped columns.
		columnBook.getRowDefinition().getColumnDefinition("COLUMNNAME").setReadOnly(
				!isEditColumn || (databaseChangesAllowed && writable));
		columnBook.getRowDefinition().getColumnDefinition("DATATYPE_NAME").setReadOnly(
				!isEditColumn);
		columnBook.getRowDefinition().getColumnDefinition("DATATYPE_DATATYPENAME").setReadOnly(
				!isEditColumn || hasMapping || databaseChangesAllowed);
		columnBook.getRowDefinition().getColumnDefinition("DATATYPE_LENGTH").setReadOnly(
				!isEditColumn || hasMapping || databaseChangesAllowed);
		columnBook.getRowDefinition().getColumnDefinition("DATATYPE_PRECISION_").setReadOnly(
				!isEditColumn || hasMapping || databaseChangesAllowed);
		columnBook.getRowDefinition().getColumnDefinition("DATATYPE_SCALE").setReadOnly(
				!isEditColumn || hasMapping || databaseChangesAllowed);
		// Mandatory and visible can change only on writable plain columns and only while
		// databaseChangesAllowed is false.
		columnBook.getRowDefinition().getColumnDefinition("NULLABLE").setReadOnly(
				!isEditColumn || !"Y".equals(columnBook.getValue("WRITABLE")) || databaseChangesAllowed);
		columnBook.getRowDefinition().getColumnDefinition("VISIBLE").setReadOnly(
				!isEditColumn || !"Y".equals(columnBook.getValue("WRITABLE")) || databaseChangesAllowed);

		// previous is the row above. A mapped writable column may be deleted only together with
		// its combobox, that is, when that row is a deleting COMBOBOX.
		IChangeableDataRow dataRow = columnBook.getDataRow(columnBook.getSelectedRow() - 1);

		// Delete is also refused for the main TABLE row, for primary key columns and whenever
		// databaseChangesAllowed is true.
		columnBook.setDeleteEnabled(
				(!isEditColumn || mapping == null || !"Y".equals(columnBook.getValue("WRITABLE"))
						|| (dataRow.isDeleting() && "COMBOBOX".equals(dataRow.getValue("DISPLAYTYPE"))))
						&& !(isEditTable && BigDecimal.valueOf(0L).equals(columnBook.getValue("TABLE_SORT")))
						&& !"Y".equals(columnBook.getValue("PRIMARYKEY")) && !databaseChangesAllowed);
		// New rows can be added only while databaseChangesAllowed is false.
		columnBook.setInsertEnabled(!databaseChangesAllowed);

		// The LABEL linked editor is cleared and then re-installed below only for combobox and
		// table rows, so plain columns take free text.
		columnBook.getRowDefinition().getColumnDefinition("LABEL").getDataType().setCellEditor(null);

		// Link cell editor for the combobox column
		if (isEditCombobox)
		{
			// The LABEL editor wrote TABLENAME. The row is restored and then rebuilt for the
			// chosen table, through doConvertToCombobox for an inserted row or
			// doUserDefinedCombobox for an existing one.
			if (dataRowEvent != null && dataRowEvent.isChangedColumnName("TABLENAME"))
			{
				IDataRow oldDataRow = (IDataRow)columnBook.getValue("ORIGINALROW");

				String tablename = (String)columnBook.getValue("TABLENAME");
				String schema = (String)columnBook.getValue("TABLESCHEMA");

				String label = (String)columnBook.getValue("LABEL");
				try
				{
					// inserting is set around restoreSelectedRow, so doCheckComboBoxColumns, which
					// the restore triggers, treats the restore as the page's own step.
					inserting = true;
					columnBook.restoreSelectedRow();
					inserting = false;
				}
				catch (Exception e)
				{
					inserting = false;
				}

				if (columnBook.isInserting())
				{
					if (tablename != null)
					{
						columnBook.setValue("LABEL", label);
						columnBook.setValue("REFERENCED_TABLENAME", schema + "." + tablename);
						columnBook.setValue("ORIGINALROW", oldDataRow);
					}
					else if (label != null)
					{
						columnBook.setValue("LABEL", label);
						columnBook.setValue("COLUMNNAME", formatSQLName(label, "C"));
					}
					doConvertToCombobox();
				}
				else
				{
					if (tablename != null)
					{
						columnBook.setValue("LABEL", StringUtil.formatInitCap(tablename));
						columnBook.setValue("REFERENCED_TABLENAME", schema + "." + tablename);
					}
					columnBook.setValue("ORIGINALROW", oldDataRow);
					doUserDefinedCombobox();
				}
			}
			else if (dataRowEvent != null && dataRowEvent.isChangedColumnName("REFERENCED_TABLENAME"))
			{
				// A cleared REFERENCED_TABLENAME falls back to its previous value.
				if (columnBook.getValue("REFERENCED_TABLENAME") == null)
				{
					columnBook.setValue("REFERENCED_TABLENAME", dataRowEvent.getOriginalDataRow().getValue("REFERENCED_TABLENAME"));
				}
				else
				{
					// A typed name is split at its last dot; for example, SALES.CUSTOMER gives
					// schema SALES, and otherwise the default schema is used. Unknown tables
					// become new table names, while known ones rebuild the combobox.
					String table = formatIdentifier((String)columnBook.getValue("REFERENCED_TABLENAME"));
					String tableSchema = defaultSchema;

					int idx = table.lastIndexOf(".");
					if (idx >= 0)
					{
						tableSchema = table.substring(0, idx);
						table = table.substring(idx + 1);
					}
					if (tableBook.searchNext(new Equals("SCHEMA", tableSchema).and(new Equals("NAME", table))) < 0)
					{
						columnBook.setValue("LABEL", StringUtil.formatInitCap(table));
						columnBook.setValue("REFERENCED_TABLENAME", table);
					}
					else
					{
						IDataRow oldDataRow = (IDataRow)columnBook.getValue("ORIGINALROW");
						try
						{
							columnBook.restoreSelectedRow();
						}
						catch (Exception e)
						{
						}

						columnBook.setValue("LABEL", StringUtil.formatInitCap(table));
						columnBook.setValue("REFERENCED_TABLENAME", tableSchema + "." + table);
						columnBook.setValue("ORIGINALROW", oldDataRow);

						if (columnBook.isInserting())
						{
							doConvertToCombobox();
						}
						else
						{
							doUserDefinedCombobox();
						}
					}
				}
			}

			// The referenced name may be typed only for a combobox made from a column (ORIGINALROW
			// set) that has a label and no picked TABLENAME.
			boolean lookupIsUserdefined = columnBook.getValue("TABLENAME") != null
					|| columnBook.getValue("ORIGINALROW") == null || columnBook.getValue("LABEL") == null;
			columnBook.getRowDefinition().getColumnDefinition("REFERENCED_TABLENAME").setReadOnly(lookupIsUserdefined);

			// Referenced column names in the join list are editable only for an inserted combobox
			// whose referenced name can be typed.
			boolean editJoinColumn = lookupIsUserdefined || !columnBook.isInserting();
			comboBoxInfoBook.getRowDefinition().getColumnDefinition("LABEL").setReadOnly(true);
			comboBoxInfoBook.getRowDefinition().getColumnDefinition("COLUMNNAME").setReadOnly(editJoinColumn);
			comboBoxInfoBook.getRowDefinition().getColumnDefinition("JOINED_COLUMNNAME").setReadOnly(true);

			// The join and filter lists are refilled for the selected combobox on every call.
			loadColumnDefinitions();

			ReferenceDefinition definition = new ReferenceDefinition(
					new String[] { "LABEL", "TABLENAME", "TABLESCHEMA" }, linkTableDataBook,
					new String[] { "LABEL", "NAME", "SCHEMA" });
			UILinkedCellEditor linkCellEditor = new UILinkedCellEditor(definition);
			// Free text is accepted while the row is inserting, so new tables can be named. The
			// pick list leaves out the ISTORAGE entry named like this screen's own storage.
			linkCellEditor.setValidationEnabled(!columnBook.isInserting());
			linkCellEditor.setAdditionalCondition(new Not(new Equals("TYPE", "ISTORAGE").and(new Equals("NAME",
					columnBook.getDataRow(0).getValue("STORAGENAME")))));
			columnBook.getRowDefinition().getColumnDefinition("LABEL").getDataType().setCellEditor(linkCellEditor);
			comboLabelEditor.setCellEditor(linkCellEditor);

		}
		// Link cell editor for the table column
		else if (isEditTable)
		{
			// Main table in EXISTS mode (no ORIGINALROW): a new TABLENAME reloads the whole tree
			// for that table, after queuing LabelColumnSelectTask.
			if (mode == DataPageEditMode.EXISTS && columnBook.getValue("ORIGINALROW") == null)
			{
				if (dataRowEvent != null && dataRowEvent.isChangedColumnName("TABLENAME"))
				{
					invokeLater(new LabelColumnSelectTask(this));
					reloadTableDefinition((String)columnBook.getValue("TABLESCHEMA"), (String)columnBook.getValue("TABLENAME"));
				}
				columnBook.getRowDefinition().getColumnDefinition("LABEL").getDataType().setCellEditor(
						editor.getCellEditor());
			}
			else
			{
				if (dataRowEvent != null)
				{
					// Otherwise a cleared label falls back to its previous value.
					String label = (String)columnBook.getValue("LABEL");

					if (label == null)
					{
						label = (String)dataRowEvent.getOriginalDataRow().getValue("LABEL");
						columnBook.setValue("LABEL", label);
					}

					if (label != null && (columnBook.getValue("TABLENAME") == null || (
							columnBook.getValue("DATABOOK") == null
									&& dataRowEvent != null && dataRowEvent.isChangedColumnName("LABEL"))))
					{
						// TABLENAME and STORAGENAME are derived from the label when missing or,
						// for tables without a book, whenever the label changes.
						columnBook.setValue("TABLENAME", formatIdentifier(formatSQLName(label, "T")));
					}

					if (label != null && (columnBook.getValue("STORAGENAME") == null || (
							columnBook.getValue("DATABOOK") == null
									&& dataRowEvent != null && dataRowEvent.isChangedColumnName("LABEL"))))
					{
						columnBook.setValue("STORAGENAME", StringUtil.convertToMemberName(label));
					}

					if (columnBook.getValue("TABLENAME") != null
							&& (columnBook.isUpdating() || columnBook.isInserting()))
					{
						columnBook.setValue("TABLENAME",
								formatIdentifier((String)columnBook.getValue("TABLENAME")));
					}
				}
			}

			// For a table made from a column, choosing another table through TABLENAME restores
			// the row and converts it again.
			if (columnBook.getValue("ORIGINALROW") != null)
			{
				if (dataRowEvent != null && dataRowEvent.isChangedColumnName("TABLENAME"))
				{
					IDataRow oldDataRow = (IDataRow)columnBook.getValue("ORIGINALROW");

					String tablename = formatIdentifier((String)columnBook.getValue("TABLENAME"));
					String schema = formatIdentifier((String)columnBook.getValue("TABLESCHEMA"));
					String label = (String)columnBook.getValue("LABEL");
					try
					{
						inserting = true;
						columnBook.restoreSelectedRow();
						inserting = false;
					}
					catch (Exception e)
					{
						inserting = false;
					}

					if (tablename != null)
					{
						columnBook.setValue("LABEL", StringUtil.formatInitCap(tablename));
						columnBook.setValue("TABLESCHEMA", schema);
						columnBook.setValue("TABLENAME", tablename);
						columnBook.setValue("ORIGINALROW", oldDataRow);
					}
					else if (label != null)
					{
						columnBook.setValue("LABEL", label);
						columnBook.setValue("COLUMNNAME", formatSQLName(label, "C"));
					}
					doConvertToTable();
				}

				ReferenceDefinition definition = new ReferenceDefinition(
						new String[] { "LABEL", "TABLENAME", "TABLESCHEMA" }, linkTableDataBook,
						new String[] { "LABEL", "NAME", "SCHEMA" });
				UILinkedCellEditor linkCellEditor = new UILinkedCellEditor(definition);
				linkCellEditor.setValidationEnabled(false);
				columnBook.getRowDefinition().getColumnDefinition("LABEL").getDataType().setCellEditor(linkCellEditor);
				editor.setCellEditor(linkCellEditor);
			}
		}
		// Column name, visibility and datatype of a plain column
		else if (isEditColumn)
		{
			// Plain column: a label without DATATYPE_DATATYPE counts as an invalid type and gets a
			// guessed data type below.
			boolean missingDatatype = columnBook.getValue("DATATYPE_DATATYPE") == null;
			String label = (String)columnBook.getValue("LABEL");
			boolean invalidDatatype = label != null && missingDatatype;

			// COLUMNNAME follows the label when it is missing, or while the label of an unmapped
			// inserted row changes. VISIBLE is N for names that RowDefinition ignores.
			if (label != null
					&& (columnBook.getValue("COLUMNNAME") == null || (columnBook.isInserting() && !hasMapping
							&& dataRowEvent != null && dataRowEvent.isChangedColumnName("LABEL"))))
			{
				String columnname = formatSQLName(label, "C");
				columnBook.setValue("COLUMNNAME", columnname);
				columnBook.setValue("VISIBLE", RowDefinition.isColumnIgnored(columnname) ? "N" : "Y");
			}
			else if (label == null && columnBook.getValue("COLUMNNAME") != null && dataRowEvent != null
					&& dataRowEvent.isChangedColumnName("LABEL"))
			{
				columnBook.setValue("LABEL", dataRowEvent.getOriginalDataRow().getValue("LABEL"));
			}
			else if (columnBook.getValue("COLUMNNAME") != null && dataRowEvent != null
					&& dataRowEvent.isChangedColumnName("COLUMNNAME"))
			{
				columnBook.setValue("VISIBLE",
						RowDefinition.isColumnIgnored((String)columnBook.getValue("COLUMNNAME")) ? "N" : "Y");
			}

			if (columnBook.isUpdating() || columnBook.isInserting())
			{
				// While databaseChangesAllowed is false, the name is normalised by the
				// three-argument formatSQLName. Its flag is true when another value changed while
				// COLUMNNAME already differs from its original.
				if (columnBook.getValue("COLUMNNAME") != null && !databaseChangesAllowed)
				{
					columnBook.setValue("COLUMNNAME", formatSQLName((String)columnBook.getValue("COLUMNNAME"), "C",
							dataRowEvent != null && !dataRowEvent.isChangedColumnName("COLUMNNAME")
									&& !columnBook.equals(dataRowEvent.getOriginalDataRow(), new String[] { "COLUMNNAME" })));
				}
				// A primary key cannot become nullable: a change to Y is reverted, and an update
				// that is back to the original is restored.
				if ("Y".equals(columnBook.getValue("PRIMARYKEY")) && "Y".equals(columnBook.getValue("NULLABLE")))
				{
					if (!databaseChangesAllowed && dataRowEvent != null && dataRowEvent.isChangedColumnName("NULLABLE")
							&& "N".equals(columnBook.getOriginalDataRow().getValue("NULLABLE")))
					{
						columnBook.setValue("NULLABLE", "N");
					}
					if (columnBook.isUpdating() && columnBook.equals(columnBook.getOriginalDataRow()))
					{
						columnBook.restoreSelectedRow();
					}
				}
			}

			// A renamed key column of a combobox is renamed in the mapping too, at the same
			// position.
			if (dataRowEvent != null && mapping != null && !columnBook.equals(dataRowEvent.getOriginalDataRow(), new String[] { "COLUMNNAME" }))
			{
				String[] columnNames = mapping.getColumnNames();
				int idx = ArrayUtil.indexOf(columnNames,
						dataRowEvent.getOriginalDataRow().getValue("COLUMNNAME"));
				if (idx >= 0)
				{
					columnNames[idx] = (String)columnBook.getValue("COLUMNNAME");
				}
			}

			// A guessed type comes from doSetDataType; in NEW mode a doNew call on
			// navigationTable1 is queued after an event.
			if (invalidDatatype)
			{
				doSetDataType();

				if (mode == DataPageEditMode.NEW && dataRowEvent != null)
				{
					invokeLater(navigationTable1, "doNew");
				}
			}
			else if (missingDatatype)
			{
				datatypeDetailsPanel.setVisible(false);
			}
			else
			{
				int datatypeVal = ((BigDecimal)columnBook.getValue("DATATYPE_TYPE_IDENTIFIER")).intValue();

				boolean isNumber = Types.DECIMAL == datatypeVal;

				boolean isDate = Types.TIMESTAMP == datatypeVal;

				boolean isString = Types.VARCHAR == datatypeVal;

				// Precision, scale and signed apply only to DECIMAL, and length only to VARCHAR
				// and BINARY. Other values are cleared on an edited row.
				boolean haslength = isString || Types.BINARY == datatypeVal;

				if (!invalidDatatype && (columnBook.isUpdating() || columnBook.isInserting()))
				{
					if (!isNumber)
					{
						columnBook.setValue("DATATYPE_PRECISION_", null);
						columnBook.setValue("DATATYPE_SCALE", null);
						columnBook.setValue("DATATYPE_SIGNED", null);
					}
					if (!haslength)
					{
						columnBook.setValue("DATATYPE_LENGTH", null);
					}

					if (rdbDatatypes.getFilter() != null)
					{
						rdbDatatypes.setFilter(null);
					}

					// The edited type is matched against the data type rows on all of these
					// attributes. Any filter is removed first so every row is searched.
					int idx = rdbDatatypes.searchNext(new Equals("DATATYPE",
							columnBook.getValue("DATATYPE_DATATYPE"))
									.and(new Equals("LENGTH", columnBook.getValue("DATATYPE_LENGTH")))
									.and(new Equals("PRECISION_", columnBook.getValue("DATATYPE_PRECISION_")))
									.and(new Equals("SCALE", columnBook.getValue("DATATYPE_SCALE")))
									.and(new Equals("SIGNED", columnBook.getValue("DATATYPE_SIGNED")))
									.and(new Equals("DEFAULT_VALUE", columnBook.getValue("DATATYPE_DEFAULT_VALUE")))
									.and(new Equals("CELLEDITOR", columnBook.getValue("DATATYPE_CELLEDITOR"))));

					if (idx < 0)
					{
						// With no match, the name comes from the cell editor name without the word
						// Editor (for example, Text Editor gives Text), or is Combobox or User
						// defined when there is no cell editor.
						String datatypeName;

						if (columnBook.getValue("DATATYPE_CELLEDITOR") == null)
						{
							if (mapping != null)
							{
								datatypeName = translate("Combobox Editor");
							}
							else
							{
								datatypeName = translate("User defined");
							}
						}
						else
						{
							datatypeName = (translate((String)columnBook.getValue("DATATYPE_CELLEDITORNAME")));
						}

						if (datatypeName != null)
						{
							datatypeName = translate(datatypeName.replace(" Editor", "").replace(
									" " + translate("Editor"), ""));
						}

						columnBook.setValue("DATATYPE_ID", null);
						columnBook.setValue("DATATYPE_NAME", datatypeName);
					}
					else
					{
						IDataRow row = rdbDatatypes.getDataRow(idx);

						// A match sets ID, name and image unless the combobox editor is set. A
						// mapped column without an editor gets a text, number or date editor by
						// type.
						if (!translate("Combobox Editor").equals(columnBook.getValue("DATATYPE_CELLEDITORNAME")))
						{
							columnBook.setValue("DATATYPE_ID", row.getValue("ID"));
							columnBook.setValue("DATATYPE_NAME", row.getValue("NAME"));
							columnBook.setValue("DATATYPE_IMAGE", row.getValue("IMAGE"));

							if (mapping != null && columnBook.getValue("DATATYPE_CELLEDITOR") == null)
							{
								if (isString)
								{
									columnBook.setValue("DATATYPE_CELLEDITOR", ProjXUtil.class.getName() + ".TEXT_EDITOR");
									columnBook.setValue("DATATYPE_NAME", translate("Text"));
									columnBook.setValue("DATATYPE_CELLEDITORNAME", translate("Text Editor"));
								}
								else if (isNumber)
								{
									columnBook.setValue("DATATYPE_CELLEDITOR", ProjXUtil.class.getName() + ".NUMBER_EDITOR");
									columnBook.setValue("DATATYPE_NAME", translate("Number"));
									columnBook.setValue("DATATYPE_CELLEDITORNAME", translate("Number Editor"));
								}
								else if (isDate)
								{
									columnBook.setValue("DATATYPE_CELLEDITOR", ProjXUtil.class.getName() + ".DATE_EDITOR");
									columnBook.setValue("DATATYPE_NAME", translate("Date"));
									columnBook.setValue("DATATYPE_CELLEDITORNAME", translate("Date Editor"));
								}
							}
						}
					}
				}
				// The details, and the length or precision fields, show only in developer view and
				// only for types that use them.
				datatypeDetailsPanel.setVisible(moreButton.isSelected());
				precisionCaption.setVisible(isNumber);
				precisionEditor.setVisible(isNumber);
				scaleEditor.setVisible(isNumber);
				lengthCaption.setVisible(haslength);
				lengthEditor.setVisible(haslength);
			}
		}

		// Every call ends with validation, so the page's error message follows each edit.
		validateEntries();
	}

    
    /**
     * Set by doSelectRowBeforeInsert, read by doSetDefaultValues for the new row and by
     * doChangeSubTables to find where the main table ends.
     */
    private BigDecimal tableSort;

    /**
     * Adds or restores the sub table rows depending on the JOIN flag of the existing table.
     * 
     * @throws Throwable if an error occurs
     */
    public void doChangeSubTables() throws Throwable
    {
        if ("Y".equals(existingTableDataBook.getValue("JOIN")))
        {
            detachListeners();

            // JOIN Y: a row is inserted after the main table's last row. That is the row before
            // the first row of TABLE_SORT tableSort+1, or else the last row; for example, a next
            // table starting at row 6 puts the new row after row 5.
            int selectedRow = columnBook.searchNext(new Equals("TABLE_SORT", 
                    BigDecimal.valueOf((tableSort == null ? 0 : tableSort.intValue()) + 1)));

            if (selectedRow < 0)
            {
                selectedRow = columnBook.getRowCount() - 1;
            }
            else 
            {
                selectedRow--;
            }

            columnBook.setSelectedRow(selectedRow);
            columnBook.insert(false);

            columnBook.setValue("DISPLAYTYPE", "COLUMN");
            columnBook.setValue("NULLABLE", "Y");
            columnBook.setValue("VISIBLE", "N");
            columnBook.setValue("EXPANDED", "Y");
            columnBook.setValue("DEVELOPER", "N");
            columnBook.setValue("WRITABLE", "Y");
            columnBook.setValue("PRIMARYKEY", "N");
            // The new row starts as a main table column whose sort follows the last column.
            columnBook.setValue("TABLE_SORT", BigDecimal.valueOf(0));
            columnBook.setValue("COLUMN_SORT", 
                    nextColumnSort(BigDecimal.valueOf(0)));
            try
            {
                // The first doConvertToTable turns the empty row into a TABLE row without starting
                // label editing. The second, after label, schema and name are copied, loads that
                // table's columns.
                inserting = true;
                doConvertToTable();
            }
            finally 
            {
                inserting = false;
            }
            // doConvertToTable attaches listeners at its end, so they are detached again before
            // the values are copied.
            detachListeners();

            columnBook.setValues(new String[] {"LABEL", "TABLESCHEMA", "TABLENAME"}, 
                    existingTableDataBook.getValues(new String[] {"LABEL", "TABLESCHEMA", "TABLENAME"}));
            doConvertToTable();

            columnBook.setSelectedRow(0);
        }
        else 
        {
            // JOIN N: the sub table's TABLE row, searched from row 1, is restored. The restore
            // reaches doCheckComboBoxColumns, which removes that table's rows and ends with
            // SilentAbortException, caught here.
            int selectedRow = columnBook.searchNext(new Equals("DISPLAYTYPE", "TABLE")
                    .and(new Equals("TABLENAME", existingTableDataBook.getValue("TABLENAME")))
                    .and(new Equals("TABLESCHEMA", existingTableDataBook.getValue("TABLESCHEMA"))), 
                    1);
            if (selectedRow >= 0)
            {
                columnBook.setSelectedRow(selectedRow);
                try
                {
                    columnBook.restoreSelectedRow();
                }
                catch (Exception e) 
                {
                    // don't mind, nothing to restore...
                }
                columnBook.setSelectedRow(0);
            }
        }
    }

    /**
     * Updates the search column mapping or the joined columns of the combobox when a row of comboBoxInfoBook has changed.
     * 
     * @param pEvent - the event
     * @throws Throwable if an error occurs
     */
    public void doChangeComboBoxColumns(DataRowEvent pEvent) throws Throwable
    {
        if (pEvent.isChangedColumnName("SEARCH_COLUMNNAME"))
        {
            // A changed filter column rebuilds SEARCHCOLUMNMAPPING from all rows that have one.
            // Local filter columns become the column names and referenced columns the referenced
            // names; for example, COUNTRY is filtered by local COUNTRY_ID.
            ArrayList<String> columnNames = new ArrayList<String>();
            ArrayList<String> searchColumnNames = new ArrayList<String>();

            for (int i = 0; i < comboBoxInfoBook.getRowCount(); i++)
            {
                IDataRow row = comboBoxInfoBook.getDataRow(i);
                String searchColumnName = row.getValueAsString("SEARCH_COLUMNNAME");

                if (searchColumnName != null)
                {
                    columnNames.add(row.getValueAsString("COLUMNNAME"));
                    searchColumnNames.add(searchColumnName);
                }
            }

            int length = columnNames.size();
            // Listeners are off, so setting the mapping does not re-run doSetVisible.
            detachListeners();
            columnBook.setValue("SEARCHCOLUMNMAPPING", 
                    new ColumnMapping(searchColumnNames.toArray(new String[length]), 
                            columnNames.toArray(new String[length])));
            attachListeners();

            return;
        }

        ColumnMapping columnMapping = (ColumnMapping) columnBook.getValue("REFERENCEDEFINITION");
        MetaData metaData = (MetaData) columnBook.getValue("REFERENCED_METADATA");
        String[] columnNames = columnMapping.getColumnNames();
        String[] referencedColumnNames = columnMapping.getReferencedColumnNames();
        String defaultText;
        String label;

        // Without a referenced key column no join can be made, so JOIN is forced back to N.
        if (columnMapping.getReferencedColumnNames().length == 0 
                || columnMapping.getReferencedColumnNames()[0] == null)
        {
            comboBoxInfoBook.setValue("JOIN", "N");
            return;
        }
        // The key row cannot be unjoined and keeps L, except on an updated combobox. There the key
        // moves to the next unjoined column of the original column's type.
        if ("Y".equals(comboBoxInfoBook.getValue("PRIMARYKEY")))
        {
            if (columnBook.isInserting())
            {
                comboBoxInfoBook.setValue("JOIN", "L");
                return;
            }

            if (columnBook.isUpdating())
            {
                IDataRow originalRow = (IDataRow) columnBook.getValue("ORIGINALROW");
                BigDecimal types_type_identifier = (BigDecimal) originalRow.getValue("DATATYPE_TYPE_IDENTIFIER");
                int index = metaData.getColumnMetaDataIndex((String) comboBoxInfoBook.getValue("COLUMNNAME"));
                int primaryKeyIndex = -1;

                // The scan is circular and starts just after the current column, so the nearest
                // following candidate wins. For example, with 5 columns and index 3, indexes 4, 0,
                // 1, 2 and 3 are checked in that order. The metadata index is also used as the row
                // index in comboBoxInfoBook, which requires the two to be in the same order.
                for (int i = 0; primaryKeyIndex < 0 && i < metaData.getColumnMetaDataCount(); i++)
                {
                    int i1 = (index + i + 1) % metaData.getColumnMetaDataCount();
                    ColumnMetaData metaData1 = metaData.getColumnMetaData(i1);

                    if (types_type_identifier != null && types_type_identifier.intValue() == metaData1.getTypeIdentifier())
                    {
                        IDataRow row2 = comboBoxInfoBook.getDataRow(i1);
                        if ("N".equals(row2.getValue("JOIN")))
                        {
                            primaryKeyIndex = i1;
                        }
                    }
                }

                if (primaryKeyIndex < 0)
                {
                    comboBoxInfoBook.setValue("JOIN", "L");
                    return;
                }

                // The key moves: the old row loses its join, and the new one becomes the key with
                // L, joined to the original local column. The mapping's first referenced column
                // and the metadata key follow.
                comboBoxInfoBook.setValue("PRIMARYKEY", "N");
                comboBoxInfoBook.setValue("JOINED_COLUMNNAME", null);
                comboBoxInfoBook.setValue("JOINED_DATATYPE", null);
                comboBoxInfoBook.setSelectedRow(primaryKeyIndex);
                comboBoxInfoBook.setValue("PRIMARYKEY", "Y");
                comboBoxInfoBook.setValue("JOIN", "L");
                comboBoxInfoBook.setValue("JOINED_COLUMNNAME", originalRow.getValue("COLUMNNAME"));
                comboBoxInfoBook.setValue("JOINED_DATATYPE", types_type_identifier);
                referencedColumnNames[0] = (String) comboBoxInfoBook.getValue("COLUMNNAME");
                metaData.setPrimaryKeyColumnNames(new String[] { referencedColumnNames[0] });

                return;
            }

            comboBoxInfoBook.setValue("JOIN", "L");
            return;
        }

        detachListeners();

        // defaultText is the prefix for new local columns, taken from the first local column:
        // CUST_ID against ID gives CUST_, ID against ID gives ID_, CUST_NAME gives CUST_, and
        // CUSTOMER gives CUSTOMER_.
        String firstColumnName = columnNames[0];
        // maxLength is half the database name limit plus 5, so 30 gives 20. A longer prefix is cut
        // to maxLength - 1 characters plus _.
        int maxLength = SharedUtil.getMaxDBObjectNameLength(null) / 2 + 5;

        if (firstColumnName.endsWith(referencedColumnNames[0]))
        {
            if (firstColumnName.equals(referencedColumnNames[0]))
            {
                defaultText = firstColumnName + '_';
            }
            else
            {
                defaultText = firstColumnName.substring(0, firstColumnName.length() - referencedColumnNames[0].length());
            }
            if (defaultText.length() > maxLength)
            {
                defaultText = defaultText.substring(0, maxLength - 1) + '_';
            }
        }
        else
        {
            int index = firstColumnName.indexOf('_');
            if (index < 0)
            {
                defaultText = firstColumnName + '_';
            }
            else
            {
                defaultText = firstColumnName.substring(0, index + 1);
            }
            if (defaultText.length() > maxLength)
            {
                defaultText = defaultText.substring(0, maxLength - 1) + '_';
            }
        }

        // The local name is taken from the row's previous JOINED_COLUMNNAME, then from the
        // deleted-mapping list, and only then built anew.
        IChangeableDataRow changedDataRow = (IChangeableDataRow) pEvent.getChangedDataRow();
        String referencedColumnName = (String) changedDataRow.getValue("COLUMNNAME");

        // we check, whether the column was a deleted column mapping before
        String columnName = (String) changedDataRow.getOriginalDataRow().getValue("JOINED_COLUMNNAME");

        // The deleted-mapping list maps a local name to its referenced column; the first entry for
        // this referenced column is reused.
        if (columnName == null)
        {
            for (Map.Entry<String, String> deletedItem :
                    ((ExtendedReferenceDefinition) columnMapping).getDeletedColumnMappings().entrySet())
            {
                if (referencedColumnName.equals(deletedItem.getValue()))
                {
                    columnName = deletedItem.getKey();

                    break;
                }
            }
        }

        // in case the column was not deleted before, we build it new
        if (columnName == null)
        {
            // A new name is the prefix plus the referenced column, formatted as a column name.
            columnName = formatSQLName(defaultText + referencedColumnName, "C");

            // A clash replaces the last characters by a counter from 2: CUST_NAME becomes
            // CUST_NAM2, then CUST_NAM3, and from 10 on two characters are replaced.
            for (int counter = 1; 
                    ArrayUtil.contains(columnNames, columnName) 
                    || ((ExtendedReferenceDefinition) columnMapping).getDeletedColumnMappings().containsKey(columnName);)
            {
                counter++;
                String suffix = String.valueOf(counter);
                columnName = columnName.substring(0, columnName.length() - suffix.length()) + suffix;
            }
        }

        // index is the referenced column's position in the mapping; column2Name is its current
        // local column, or the new name.
        int index = ArrayUtil.indexOf(referencedColumnNames, referencedColumnName);
        String column2Name;

        if (index < 0)
        {
            column2Name = columnName;
        }
        else
        {
            column2Name = columnNames[index];
        }
        // A typed referenced name is upper-cased and also renames the column in
        // REFERENCED_METADATA.
        String leftName = (String) comboBoxInfoBook.getValue("COLUMNNAME");

        if (leftName == null)
        {
            leftName = referencedColumnName;
        }
        else
        {
            leftName = leftName.toUpperCase();
        }
        comboBoxInfoBook.setValue("COLUMNNAME", leftName);

        // The metadata column is renamed in place, so later lookups by the new name, such as
        // below, find it.
        ColumnMetaData leftMetaData = metaData.getColumnMetaData(referencedColumnName);
        leftMetaData.setName(leftName);
        leftMetaData.setLabel(ColumnMetaData.getDefaultLabel(leftName));

        // Only a new local column takes its name from a renamed referenced column.
        boolean changeColumn = columnName.equals(column2Name);

        boolean changeColumnName = changeColumn && !leftName.equals(referencedColumnName);
        String localColumnName;

        if (changeColumnName)
        {
            localColumnName = formatSQLName(defaultText + leftName, "C");
        }
        else
        {
            localColumnName = column2Name;
        }

        // change the LABEL
        if (referencedColumnName.equals(leftName))
        {
            label = (String) comboBoxInfoBook.getValue("LABEL");
        }
        else
        {
            label = ColumnMetaData.getDefaultLabel(leftName);
            comboBoxInfoBook.setValue("LABEL", label);
        }

        // JOIN decides below whether the pair is removed (N) or added or kept (Y or L).
        String join = (String) comboBoxInfoBook.getValue("JOIN");

        // now we remove the filter of the columnBook and search for the right position
        TreePathFinder finder = new TreePathFinder(columnBook);
        // The combobox row is the selection. The filter is lifted so the group's rows can be
        // walked by index.
        ICondition filter = columnBook.getFilter();

        if (filter != null)
        {
            columnBook.setFilter(null);
        }
        finder.selectTreePath();

        // The walk moves through the group until the local column is found or the group ends.
        IDataRow nextDataRow = columnBook.getDataRow(columnBook.getSelectedRow() + 1);

        while (nextDataRow != null && columnMapping == nextDataRow.getValue("REFERENCEDEFINITION") 
                && !column2Name.equals(columnBook.getValue("COLUMNNAME")))
        {
            columnBook.setSelectedRow(columnBook.getSelectedRow() + 1);
            nextDataRow = columnBook.getDataRow(columnBook.getSelectedRow() + 1);
        }
        // isSameColumn tells whether the local column already exists in the tree.
        boolean isSameColumn = column2Name.equals(columnBook.getValue("COLUMNNAME"));
        String isNullable = (String) columnBook.getValue("NULLABLE");
        String isDeveloper = RowDefinition.isColumnIgnored(localColumnName) ? "Y" : "N";
        boolean update = columnBook.isUpdateEnabled();
        columnBook.setUpdateEnabled(true);

        // JOIN N removes the pair from the mapping and deletes the local column. For an existing
        // row, the pair is kept in the deleted-mapping list for reuse.
        if ("N".equals(join))
        {
            columnMapping.setColumnNames(ArrayUtil.remove(columnNames, column2Name));
            columnMapping.setReferencedColumnNames(ArrayUtil.remove(referencedColumnNames, referencedColumnName));

            if (isSameColumn)
            {
                boolean updating = columnBook.isUpdating();
                boolean newRow = !columnBook.isInserting();

                boolean isDeleteEnabled = columnBook.isDeleteEnabled();

                columnBook.setDeleteEnabled(true);
                columnBook.delete();
                columnBook.setDeleteEnabled(isDeleteEnabled);

                // newRow is true for a row that is not inserting; only such rows get their pair
                // remembered.
                if (newRow)
                {
                    ((ExtendedReferenceDefinition) columnMapping).getDeletedColumnMappings().put(
                            (String) columnBook.getValue("COLUMNNAME"),
                            (String) comboBoxInfoBook.getValue("COLUMNNAME"));
                }

                if (updating)
                {
                    comboBoxInfoBook.setValue("JOINED_COLUMNNAME", columnBook.getValue("COLUMNNAME"));
                    comboBoxInfoBook.saveSelectedRow();
                }
            }

            comboBoxInfoBook.setValue("JOINED_COLUMNNAME", null);
            comboBoxInfoBook.setValue("JOINED_DATATYPE", null);
        }
        else
        {
            // JOIN Y or L: the local column takes the data type found for the referenced column
            // and is added to, or replaced in, the mapping.
            ColumnMetaData metaData2 = metaData.getColumnMetaData(leftName);
            IDataRow dataType = searchDataType(metaData2, new UILinkedCellEditor());
            comboBoxInfoBook.setValue("JOINED_COLUMNNAME", localColumnName);
            comboBoxInfoBook.setValue("JOINED_DATATYPE", dataType.getValue("TYPE_IDENTIFIER"));
            ((ExtendedReferenceDefinition) columnMapping).getDeletedColumnMappings().remove(localColumnName);

            if (index < 0)
            {
                columnMapping.setColumnNames(ArrayUtil.add(columnNames, localColumnName));
                columnMapping.setReferencedColumnNames(ArrayUtil.add(referencedColumnNames, leftName));
            }
            else
            {
                columnNames[index] = localColumnName;
                referencedColumnNames[index] = leftName;
            }
            // An existing local column is restored if it is deleting, and renamed if needed.
            if (isSameColumn)
            {
                if (columnBook.isDeleting())
                {
                    columnBook.restoreSelectedRow();
                }
                if (changeColumnName)
                {
                    columnBook.setValue("COLUMNNAME", localColumnName);
                }
            }
            else
            {
                // Otherwise a new column row is inserted after the group. Its values are copied
                // from the row at the group's end and then overwritten.
                IDataRow emptyRow = columnBook.createDataRow(null);
                boolean oldb = columnBook.isInsertEnabled();
                columnBook.setInsertEnabled(true);
                columnBook.insert(false);
                columnBook.setInsertEnabled(oldb);
                columnBook.setValues(null, emptyRow.getValues(null));
                columnBook.setValue("LABEL", label);
                columnBook.setValue("COLUMNNAME", localColumnName);
                columnBook.setValue("DISPLAYTYPE", "COLUMN");
                columnBook.setValue("NULLABLE", isNullable);
                columnBook.setValue("VISIBLE", "N");
                columnBook.setValue("DEVELOPER", isDeveloper);
                columnBook.setValue("WRITABLE", "N");
                // VISIBLE ends up Y only for main table columns; the earlier N is overwritten.
                columnBook.setValue("VISIBLE", BigDecimal.ZERO.equals(emptyRow.getValue("TABLE_SORT")) ? "Y" : "N");
                columnBook.setValue("COLUMN_SORT", nextColumnSort((BigDecimal) emptyRow.getValue("TABLE_SORT")));
                columnBook.setValues(DATATYPE_COLUMNS, dataType.getValues(REFERENCED_DATATYPE_COLUMNS));
            }
        }
        // Update permission, filter and selection return to their previous state.
        columnBook.setUpdateEnabled(update);
        if (filter != null)
        {
            columnBook.setFilter(filter);
        }

        finder.selectTreePath();
        attachListeners();
    }

    /**
     * Gets called when a combobox need to be checked.
     * 
     * @param pEvent - event
     * @throws ModelException if an error occurs
     */
    public void doCheckComboBoxColumns(DataBookEvent pEvent) throws ModelException
    {
        // Runs before restore and before deleting. Throwing SilentAbortException cancels the
        // operation without a message.
        ColumnMapping referenceDefinition = 
                (ColumnMapping) this.columnBook.getValue("REFERENCEDEFINITION");
        BigDecimal tableSort = (BigDecimal) this.columnBook.getValue("TABLE_SORT");
        boolean isColumn = "COLUMN".equals(this.columnBook.getValue("DISPLAYTYPE"));
        boolean isTable = "TABLE".equals(this.columnBook.getValue("DISPLAYTYPE"));
        IDataRow originalRow = (IDataRow) this.columnBook.getValue("ORIGINALROW");

        // NEW mode: an unlabeled column is not removed. Label editing starts instead, except
        // during the page's own inserts.
        if (this.mode == DataPageEditMode.NEW && this.columnBook.getValue("LABEL") == null && isColumn)
        {
            // a new column without label: start editing the LABEL column

            if (!inserting)
            {
                this.columnBook.setSelectedColumn("LABEL");
                invokeLater(this.navigationTable, "startEditing");
            }

            throw new SilentAbortException();
        }

        // Deleting, or restoring an inserted row, is refused for the main table row and for
        // unmapped primary key columns.
        if ((pEvent.getChangedType() == DataBookEvent.ChangedType.BEFORE_DELETING 
                || this.columnBook.isInserting())
                    && ((isTable && BigDecimal.valueOf(0).equals(tableSort)) 
                            || ("Y".equals(columnBook.getValue("PRIMARYKEY")) 
                                    && columnBook.getValue("REFERENCEDEFINITION") == null)))
        {
            // the main table and primary key columns without reference are neither deleted nor inserted

            throw new SilentAbortException();
        }

        // A converted row (ORIGINALROW set) is reverted by hand here, and the operation itself is
        // cancelled at the end.
        if (originalRow != null)
        {
            this.detachListeners();

            if (isTable)
            {
                TreePathFinder finder = new TreePathFinder(this.columnBook);
                ICondition filter = this.columnBook.getFilter();

                if (filter != null)
                {
                    this.columnBook.setFilter(null);
                }
                finder.selectTreePath();

                int selectedRow = this.columnBook.getSelectedRow();

                // Every row of that table goes: inserted ones are restored, stored ones deleted
                // and saved. The selection stays on the same index while the following rows move
                // up.
                while (tableSort.equals(this.columnBook.getValue("TABLE_SORT")))
                {
                    if (this.columnBook.isInserting())
                    {
                        this.columnBook.restoreSelectedRow();
                    }
                    else
                    {
                        this.columnBook.delete();
                        this.columnBook.saveSelectedRow();
                    }
                    this.columnBook.setSelectedRow(selectedRow);
                }

                // The original row goes back after the last row of its former table, the row
                // before TABLE_SORT + 1.
                selectedRow = this.columnBook.searchNext(new Equals(
                        "TABLE_SORT", 
                        BigDecimal.valueOf(((BigDecimal) originalRow.getValue("TABLE_SORT")).intValue() + 1)));

                if (selectedRow < 0)
                {
                    selectedRow = this.columnBook.getRowCount() - 1;
                }
                else
                {
                    selectedRow--;
                }

                this.columnBook.setSelectedRow(selectedRow);

                // If that row is the empty row, the original goes in before it.
                if (this.columnBook.getValue("LABEL") == null)
                {
                    this.columnBook.setSelectedRow(selectedRow - 1);
                }

                // The original is put back only if it has a label or during an internal insert, so
                // an empty snapshot just disappears.
                if (originalRow.getValue("LABEL") != null || inserting)
                {
                    this.columnBook.insert(false);
                    this.columnBook.setValues(null, originalRow.getValues(null));
                }

                finder = new TreePathFinder(this.columnBook);
                this.attachListeners();

                if (filter != null)
                {
                    this.columnBook.setFilter(filter);
                }
                finder.selectTreePath();

                if (this.columnBook.getSelectedRow() < 0)
                {
                    this.columnBook.setSelectedRow(this.columnBook.getRowCount() - 1);
                }

                // The JOIN flags of the sub table list are recomputed.
                this.updateJoinFlags();
            }
            else
            {
                // A combobox redefined by doUserDefinedCombobox holds a list of its former rows in
                // the snapshot's ORIGINALROW.
                boolean multiple = originalRow.getValue("ORIGINALROW") instanceof ArrayList;

                if (!multiple)
                {
                    // A single snapshot is copied back, and saved when it equals the stored state
                    // again.
                    this.columnBook.setValues(null, originalRow.getValues(null));

                    if (this.columnBook.equals(this.columnBook.getOriginalDataRow()))
                    {
                        this.columnBook.saveSelectedRow();
                    }
                }

                TreePathFinder finder = new TreePathFinder(this.columnBook);
                ICondition filter = this.columnBook.getFilter();

                if (filter != null)
                {
                    this.columnBook.setFilter(null);
                }
                finder.selectTreePath();

                int selectedRow = this.columnBook.getSelectedRow();

                // An unlabeled row is removed; otherwise the walk begins after it.
                if (this.columnBook.getValue("LABEL") == null && !inserting)
                {
                    if (this.columnBook.isInserting())
                    {
                        this.columnBook.restoreSelectedRow();
                    }
                    else
                    {
                        this.columnBook.delete();
                        this.columnBook.saveSelectedRow();
                    }
                }
                else 
                {
                    selectedRow++;
                }

                this.columnBook.setSelectedRow(selectedRow);

                // The walk removes the group's inserted rows and the stored row with the original
                // column name, and skips the other stored rows.
                while ((this.columnBook.getSelectedRow() >= 0) 
                        && (this.columnBook.getValue("REFERENCEDEFINITION") == referenceDefinition))
                {
                    if (this.columnBook.isInserting())
                    {
                        this.columnBook.restoreSelectedRow();
                    }
                    else
                    {
                        if (originalRow.getValue("COLUMNNAME") != null 
                                && originalRow.getValue("COLUMNNAME").equals(this.columnBook.getValue("COLUMNNAME")))
                        {
                            this.columnBook.delete();
                            this.columnBook.saveSelectedRow();
                        }
                        else 
                        {
                            selectedRow++;
                        }
                    }

                    this.columnBook.setSelectedRow(selectedRow);
                }

                // For a list, the first entry overwrites the current row and the rest are inserted
                // again with their change state. Updated rows are saved with their original values
                // first, deleted rows are saved and then deleted, and unchanged rows are saved.
                if (multiple)
                {
                    ArrayList originalRows = (ArrayList) originalRow.getValue("ORIGINALROW");

                    finder.selectTreePath();
                    this.columnBook.setValues(null, ((IDataRow) originalRows.get(0)).getValues(null));
                    this.columnBook.saveSelectedRow();

                    int length = originalRows.size();

                    for (int i = 1; i < length; i++)
                    {
                        ChangeableDataRow restoredRow = (ChangeableDataRow) originalRows.get(i);

                        this.columnBook.insert(false);

                        if (restoredRow.isUpdating())
                        {
                            this.columnBook.setValues(null, restoredRow.getOriginalDataRow().getValues(null));
                            this.columnBook.saveSelectedRow();
                        }
                        this.columnBook.setValues(null, restoredRow.getValues(null));
                        if (restoredRow.isDeleting())
                        {
                            this.columnBook.saveSelectedRow();
                            this.columnBook.delete();
                        }
                        else if (!restoredRow.isInserting() && !restoredRow.isUpdating())
                        {
                            this.columnBook.saveSelectedRow();
                        }
                    }
                }

                this.attachListeners();

                if (filter != null)
                {
                    this.columnBook.setFilter(filter);
                }
                finder.selectTreePath();

                if (this.columnBook.getSelectedRow() < 0)
                {
                    this.columnBook.setSelectedRow(this.columnBook.getRowCount() - 1);
                }
            }

            // NEW mode keeps an empty row ready at the end. Failures are ignored, such as the
            // abort from doSelectRowBeforeInsert when an empty row already waits.
            if (this.mode == DataPageEditMode.NEW && !this.inserting)
            {
                try
                {
                    this.inserting = true;
                    this.columnBook.insert(false);
                    this.inserting = false;
                }
                catch (Exception e)
                {
                    this.inserting = false;
                }
            }

            // The manual revert replaces the restore or delete that raised this event.
            throw new SilentAbortException();
        }

        // Plain mapped column: restoring a deleted one adds it back to the mapping.
        if (referenceDefinition != null && isColumn)
        {
            String[] columnNames = referenceDefinition.getColumnNames();
            String[] referencedColumnNames = referenceDefinition.getReferencedColumnNames();
            String columnName = (String) this.columnBook.getValue("COLUMNNAME");

            // The referenced name comes from REFERENCED_COLUMNNAME, stored when the column was
            // built.
            if (this.columnBook.isDeleting()
                    && pEvent.getChangedType() == DataBookEvent.ChangedType.BEFORE_RESTORE)
            {
                String referencedColumnName = (String) this.columnBook.getValue("REFERENCED_COLUMNNAME");
    
                referenceDefinition.setColumnNames(ArrayUtil.add(columnNames, columnName));
                referenceDefinition.setReferencedColumnNames(ArrayUtil.add(referencedColumnNames, referencedColumnName));
            }
            else if ((this.columnBook.isInserting()
                    && pEvent.getChangedType() == DataBookEvent.ChangedType.BEFORE_RESTORE) 
                    || (!this.columnBook.isDeleting() 
                            && pEvent.getChangedType() == DataBookEvent.ChangedType.BEFORE_DELETING))
            {
                IChangeableDataRow previous = this.columnBook.getDataRow(this.columnBook.getSelectedRow() - 1);

                // A writable mapped column can go only together with its combobox, that is, when
                // the row above is a deleting COMBOBOX; otherwise it is dropped from the mapping.
                if ("Y".equals(this.columnBook.getValue("WRITABLE")) && 
                        (!previous.isDeleting() || !"COMBOBOX".equals(previous.getValue("DISPLAYTYPE"))))
                {
                    throw new SilentAbortException();
                }

                int index = ArrayUtil.indexOf(columnNames, columnName);
    
                referenceDefinition.setColumnNames(ArrayUtil.remove(columnNames, index));
                referenceDefinition.setReferencedColumnNames(ArrayUtil.remove(referencedColumnNames, index));
            }
            else if (this.columnBook.isUpdating()
                    && pEvent.getChangedType() == DataBookEvent.ChangedType.BEFORE_RESTORE)
            {
                // Reverting an update renames the mapping entry back to the original column name.
                int index = ArrayUtil.indexOf(columnNames, (String) this.columnBook.getValue("COLUMNNAME"));

                if (index >= 0)
                {
                    columnNames[index] = (String) this.columnBook.getOriginalDataRow().getValue("COLUMNNAME");
                }
            }
        }
    }


    /**
     * Converts the currently selected column to a combobox.
     * 
     * @throws Throwable if conversion fails 
     */
    public void doConvertToCombobox() throws Throwable
    {
        // Editors are flushed and listeners detached, so the conversion's own edits do not trigger
        // the listener methods.
        columnBook.saveEditingControls();
        detachListeners();
        
        TreePathFinder finder = new TreePathFinder(columnBook);
        ICondition oldFilter = columnBook.getFilter();
        
        if (oldFilter != null)
        {
            columnBook.setFilter(null);
        }        
        
        finder.selectTreePath();

        // The first conversion stores a snapshot of the plain column in ORIGINALROW, after
        // COLUMNNAME and the data type are filled in, so the conversion can be undone.
        IDataRow row = (IDataRow)columnBook.getValue("ORIGINALROW");
        
        if (row == null || row.getValue("LABEL") == null)
        {
            if (columnBook.getValue("LABEL") != null && columnBook.getValue("COLUMNNAME") == null)
            {
                columnBook.setValue("COLUMNNAME", formatSQLName((String)columnBook.getValue("LABEL"), "C"));
            }

            if (columnBook.getValue("DATATYPE_TYPE_IDENTIFIER") == null)
            {
                doSetDataType();
            }

            row = columnBook.createDataRow(null);
            
            columnBook.setValue("ORIGINALROW", row);
        }

        // The row becomes the combobox header, and column-specific values are cleared.
        columnBook.setValue("DISPLAYTYPE", "COMBOBOX");
        columnBook.setValue("DEVELOPER", "N");
        columnBook.setValue("WRITABLE", "N");
        columnBook.setValue("REFERENCEDEFINITION", null);
        columnBook.setValue("COLUMNNAME", null);
        columnBook.setValue("DATATYPE_NAME", null);
        columnBook.setValue("NULLABLE", null);
        columnBook.setValue("VISIBLE", null);

        TreePathFinder finder2 = new TreePathFinder(columnBook);

        BigDecimal tableSort = (BigDecimal)row.getValue("TABLE_SORT");
        
        String label = (String)columnBook.getValue("LABEL");
        
        // Without a label the user names the referenced table first. An empty definition is stored
        // and label editing starts.
        if (label == null)
        {
            columnBook.setSelectedColumn("LABEL");
            columnBook.setValue("REFERENCEDEFINITION", new ExtendedReferenceDefinition());                
            invokeLater(navigationTable, "startEditing");
        }
        else
        {
            // The referenced table comes from REFERENCED_TABLENAME split at its last dot, or is
            // derived from the label in the default schema.
            String tableName = (String)columnBook.getValue("REFERENCED_TABLENAME"),
            		tableSchema = null;

            if (tableName == null)
            {
                tableName = formatSQLName(label, "T");
                tableSchema = defaultSchema;
            }
            else
            {
                int p = tableName.lastIndexOf(".");

                if (p >= 0)
                {
                    tableSchema = tableName.substring(0, p);
                    tableName = tableName.substring(p + 1);
                }
                else
                {
                    tableSchema = defaultSchema;
                }
            }
            
            MetaData table = new MetaData();

            // A schema that holds a DBStorage class means a server storage, whose metadata comes
            // from the screen connection.
            if (designer.isServerClassInstanceOfDBStorage(tableSchema))
            {
            	table = (MetaData)screenConnection.call(tableName, "getMetaData");
            }
            else
            {
                tableSchema = formatIdentifier(tableSchema);
                tableName = formatIdentifier(tableName);
                
                // A table not yet in the database gets metadata for a new lookup table: ID
                // DECIMAL(16,0) as an auto-increment key, plus the converted column as a mandatory
                // representation column.
                if (tableBook.searchNext(new Equals("SCHEMA", tableSchema).and(new Equals("NAME", tableName))) < 0)
                {
                    ColumnMetaData idColumn = new ColumnMetaData("ID", Types.DECIMAL);

                    idColumn.setPrecision(16);
                    idColumn.setScale(0);
                    idColumn.setNullable(false);
                    idColumn.setAutoIncrement(true);
                    
                    // A self-reference to the main table gets only the ID column and no
                    // representation column.
                    if (tableName.equals(formatIdentifier((String)columnBook.getDataRow(0).getValue("TABLENAME"))))
                    {
                        table.addColumnMetaData(idColumn);
                        table.setPrimaryKeyColumnNames(new String[] {"ID"});
                        table.setRepresentationColumnNames(new String[0]);
                    }
                    else
                    {
                        ColumnMetaData valueColumn = toColumnMetaData(row);
                        
                        valueColumn.setNullable(false);
        
                        table.addColumnMetaData(idColumn);
                        table.addColumnMetaData(valueColumn);
        
                        // Make ID column the primary key.
                        table.setPrimaryKeyColumnNames(new String[] {"ID"});
                        table.setRepresentationColumnNames(new String[] {valueColumn.getName()});
                    }

                    tableSchema = defaultSchema;
                }
                else
                {
                    // An existing table's metadata comes from the server, and its name and schema
                    // are stored in the row.
                    columnBook.setValue("TABLENAME", tableName);
                    columnBook.setValue("TABLESCHEMA", tableSchema);
                    
                	Map<String, ?> map = (Map<String, ?>)connection.call("tables", "getMetaData", new Object[] {applicationBook.getValue("APPL_ID"),
                                                                                                                applicationBook.getValue("NAME"),
                                                                                                                tableSchema,
                                                                                                                tableName,
                                                                                                                Boolean.FALSE});
                    
                    table = (MetaData)map.get(null);
                }
            }
            
            // Local names are the table short name, _ and the referenced column, such as CUST_ID
            // and CUST_NAME. If any of them exists in this table, CUST2_, CUST3_ and so on are
            // tried.
            String prefix = getTableShortName(tableName.toUpperCase()) + "_";
            
            // The joined columns are the key columns followed by the representation columns that
            // are not keys.
            String[] columnNames = ArrayUtil.addAll(table.getPrimaryKeyColumnNames(), 
                                                              ArrayUtil.removeAll(table.getRepresentationColumnNames(), 
                                                                                            table.getPrimaryKeyColumnNames()));
            String[] formatNames = new String[columnNames.length];

            boolean found = false;
            
            for (int i = 0; !found && i < formatNames.length; i++)
            {
            	formatNames[i] = formatSQLName(prefix + columnNames[i], "C");
            	
                found = columnBook.searchNext(new Equals("TABLE_SORT", tableSort).and(new Equals("COLUMNNAME", formatNames[i]))) >= 0;
            }
        
            // Each retry rebuilds all formatted names with the numbered prefix until none clashes.
            for (int i = 2; found; i++)
            {            
                prefix = getTableShortName(tableName.toUpperCase()) + i + "_";
                found = false;
            
                for (int j = 0; !found && j < formatNames.length; j++)
                {
                	formatNames[j] = formatSQLName(prefix + columnNames[j], "C");
            	
                    found = columnBook.searchNext(new Equals("TABLE_SORT", tableSort).and(new Equals("COLUMNNAME", formatNames[j]))) >= 0;
                }
            }

            
            // The definition maps the formatted local names to the referenced columns by position.
            ExtendedReferenceDefinition definition = new ExtendedReferenceDefinition();
            
            definition.setColumnNames(formatNames);
            definition.setReferencedColumnNames(columnNames);
            
            // REFERENCED_TABLENAME is stored as [getName()] for storages, schema.table outside the
            // default schema, and the plain name otherwise.
            if (designer.isServerClassInstanceOfDBStorage(tableSchema))
            {
            	tableName = "[" + StringUtil.formatMethodName("get", tableName) + "()]";
            }
            else if (!CommonUtil.equals(defaultSchema, tableSchema))
            {
            	tableName = tableSchema + "." + tableName;
            }
            
            columnBook.setValue("REFERENCEDEFINITION", definition);
            columnBook.setValue("REFERENCED_METADATA", table);
            columnBook.setValue("REFERENCED_TABLENAME", tableName);        

            // One COLUMN row per joined column follows the header.
            for (int i = 0; i < columnNames.length; i++)
            {
                ColumnMetaData target = table.getColumnMetaData(columnNames[i]);
                
                String columnName = formatNames[i];
                
                // Key columns are writable, ignored names become developer columns with
                // initial-capital labels, and binary columns are hidden.
                String ignored = RowDefinition.isColumnIgnored(columnName) ? "Y" : "N",
                       label2 = RowDefinition.isColumnIgnored(columnName) ? StringUtil.formatInitCap(columnName) : target.getLabel(),
                       visible = "N".equals(ignored) && target.getTypeIdentifier() != Types.BINARY ? "Y" : "N",
                       writable = ArrayUtil.contains(table.getPrimaryKeyColumnNames(), columnNames[i]) ? "Y" : "N";
                
                columnBook.insert(false);
                columnBook.setValue("LABEL", label2);
                columnBook.setValue("COLUMNNAME", columnName);
                columnBook.setValue("DISPLAYTYPE", "COLUMN");
                columnBook.setValue("NULLABLE", row.getValue("NULLABLE"));
                columnBook.setValue("VISIBLE", visible);

                columnBook.setValue("EXPANDED", "Y");
                columnBook.setValue("DEVELOPER", ignored);
                columnBook.setValue("WRITABLE", writable);
                columnBook.setValue("PRIMARYKEY", "N");
                columnBook.setValue("TABLE_SORT", tableSort);
                
                IDataRow dataType = searchDataType(target, new UILinkedCellEditor());                    
                columnBook.setValues(DATATYPE_COLUMNS, dataType.getValues(REFERENCED_DATATYPE_COLUMNS));

                columnBook.setValue("REFERENCEDEFINITION", definition);
                
                if (definition != null)
                {
                    columnBook.setValue("REFERENCED_COLUMNNAME", definition.getReferencedColumnName(columnName));
                }
                
                // nextColumnSort appends each new column after the last column of this table.
                columnBook.setValue("COLUMN_SORT", nextColumnSort(tableSort));
            }
        }
        
        attachListeners();
        
        // In NEW mode an empty row is added. The inserting flag marks it as the page's own insert,
        // and a failure is ignored.
        if (mode == DataPageEditMode.NEW && !inserting)
        {
            try
            {
                inserting = true;
                columnBook.insert(false);
                inserting = false;
            }
            catch (Exception e)
            {
                inserting = false;
            }
        }
        
        if (oldFilter != null)
        {
            columnBook.setFilter(oldFilter);
        }
        
        // The selection returns to the converted row.
        finder2.selectTreePath();
    }
    
    /**
     * Converts the currently selected column to a user defined combobox.
     * 
     * @throws Throwable if conversion fails 
     */
    public void doUserDefinedCombobox() throws Throwable
    {
        columnBook.saveEditingControls();
        
        detachListeners();
        
        TreePathFinder finder1 = new TreePathFinder(columnBook);
        ICondition filter = columnBook.getFilter();
        
        if (filter != null)
        {
        	columnBook.setFilter(null);
        }        
        
        finder1.selectTreePath();

        IDataRow row = (IDataRow)columnBook.getValue("ORIGINALROW");
        
        // Unlike doConvertToCombobox, the local column is kept and joined to one referenced column
        // of the same type.
        boolean isColumnCombobox = "COMBOBOX".equals(columnBook.getValue("DISPLAYTYPE"));
        
        if (isColumnCombobox)
        {
            // Redefining an existing combobox: its original row and group rows are kept in a list
            // and the group rows are deleted. Stored deletions are saved so the rows leave the
            // book.
            StorageReferenceDefinition definition = 
                (StorageReferenceDefinition)columnBook.getValue("REFERENCEDEFINITION");
            
            ArrayList<IDataRow> rows = new ArrayList<IDataRow>();
            rows.add(columnBook.getOriginalDataRow());

            int selectedRow = columnBook.getSelectedRow();
            columnBook.setSelectedRow(selectedRow + 1);
            
            while (columnBook.getValue("REFERENCEDEFINITION") == definition)
            {
                rows.add(columnBook.getDataRow(columnBook.getSelectedRow()));
                columnBook.delete();
                if (columnBook.isDeleting())
                {
                	columnBook.saveSelectedRow();
                }
                columnBook.setSelectedRow(selectedRow + 1);
            }
            
            columnBook.setSelectedRow(selectedRow);
            
            // The list goes into the ORIGINALROW of a new snapshot built from the first group row;
            // doCheckComboBoxColumns uses it to restore them all.
            if (row == null)
            {
                row = rows.get(1).createDataRow(null);
                row.setValue("ORIGINALROW", rows);
                columnBook.setValue("ORIGINALROW", row);
            }
        }
        else if (row == null)
        {
            // A plain column keeps its snapshot, and label and name are cleared so the user enters
            // the referenced table.
            row = columnBook.createDataRow(null);
            columnBook.setValue("ORIGINALROW", row);
            columnBook.setValue("LABEL", null);
            columnBook.setValue("COLUMNNAME", null);
        }

        // The row becomes the header. Its own column values are moved to the column row inserted
        // below.
        columnBook.setValue("DISPLAYTYPE", "COMBOBOX");
        columnBook.setValue("DEVELOPER", "N");
        columnBook.setValue("WRITABLE", "N");
        columnBook.setValue("REFERENCEDEFINITION", null);
        columnBook.setValue("COLUMNNAME", null);
        columnBook.setValue("DATATYPE_NAME", null);
        columnBook.setValue("NULLABLE", null);
        columnBook.setValue("PRIMARYKEY", "N");

        TreePathFinder finder2 = new TreePathFinder(columnBook);

        BigDecimal tableSort = (BigDecimal)row.getValue("TABLE_SORT");
        
        String label = (String)columnBook.getValue("LABEL");
        
        ExtendedReferenceDefinition definition = new ExtendedReferenceDefinition();
        
        // Each call creates a fresh definition object; the header and the column inserted below
        // share it by identity.
        columnBook.setValue("REFERENCEDEFINITION", definition);

        // Without a label, label editing starts and only the local column is known.
        if (label == null)
        {
            columnBook.setSelectedColumn("LABEL");
            invokeLater(navigationTable, "startEditing");
            
            definition.setColumnNames(new String[] {(String)row.getValue("COLUMNNAME")});
        }
        else
        {
            String tableName = (String)columnBook.getValue("REFERENCED_TABLENAME"),
            		tableSchema = null;

            if (tableName == null)
            {
                tableName = formatSQLName(label, "T");
                tableSchema = defaultSchema;
            }
            else
            {
                int p = tableName.lastIndexOf(".");
                
                if (p >= 0)
                {
                    tableSchema = tableName.substring(0, p);
                    tableName = tableName.substring(p + 1);
                }
                else
                {
                    tableSchema = defaultSchema;
                }
            }
        
            MetaData table = new MetaData();

            if (designer.isServerClassInstanceOfISubStorage(tableSchema))
            {
            	table = (MetaData)screenConnection.call(tableName, "getMetaData");
            }
            else
            {
                tableSchema = formatIdentifier(tableSchema);
                tableName = formatIdentifier(tableName);
                
                if (tableBook.searchNext(new Equals("SCHEMA", tableSchema).and(new Equals("NAME", tableName))) >= 0)
                {
                    columnBook.setValue("TABLENAME", tableName);
                    columnBook.setValue("TABLESCHEMA", tableSchema);
                    
                	Map<String, ?> map = (Map<String, ?>)connection.call("tables", "getMetaData", new Object[] {applicationBook.getValue("APPL_ID"),
                                                                                                                applicationBook.getValue("NAME"),
                                                                                                                tableSchema,
                                                                                                                tableName,
                                                                                                                Boolean.FALSE});
                    
                    table = (MetaData)map.get(null);
                }
            }
        
            BigDecimal type = (BigDecimal)row.getValue("DATATYPE_TYPE_IDENTIFIER");
            
            String primaryKey = null, representation = null, any = null;
            
            for (int i = 0; primaryKey == null && i < table.getColumnMetaDataCount(); i++)
            {
                ColumnMetaData column = table.getColumnMetaData(i);
                
                if (type != null && type.intValue() == column.getTypeIdentifier())
                {
                    String columnName = column.getName();
                    
                    if (ArrayUtil.contains(table.getPrimaryKeyColumnNames(), columnName))
                    {
                        primaryKey = columnName;
                    }
                    else if (representation == null && ArrayUtil.contains(table.getRepresentationColumnNames(), columnName))
                    {
                        representation = columnName;
                    }
                    else if (any == null)
                    {
                        any = columnName;
                    }
                }
            }
        
            if (primaryKey == null)
            {
                if (representation == null)
                {
                    primaryKey = any;
                }
                else
                {
                    primaryKey = representation;
                }
            }

            if (primaryKey != null)
            {
                table.setPrimaryKeyColumnNames(new String[] {primaryKey});
            }
            
            definition.setColumnNames(new String[] {(String)row.getValue("COLUMNNAME")});
            definition.setReferencedColumnNames(new String[] {primaryKey});
            
            if (designer.isServerClassInstanceOfISubStorage(tableSchema))
            {
            	tableName = "[" + StringUtil.formatMethodName("get", tableName) + "()]";
            }
            else if (!CommonUtil.equals(defaultSchema, tableSchema))
            {
            	tableName = tableSchema + "." + tableName;
            }
            
            columnBook.setValue("REFERENCED_METADATA", table);
            columnBook.setValue("REFERENCED_TABLENAME", tableName);        
        }

        boolean isColumnModified;
        
        if (isColumnCombobox)
        {
            ArrayList<?> rows = (ArrayList<?>)row.getValue("ORIGINALROW");
            isColumnModified = ((ChangeableDataRow)rows.get(1)).isUpdating();
        }
        else
        {
            isColumnModified = !(columnBook.getOriginalDataRow().equals(row));
        }

        columnBook.insert(false);
        columnBook.setValues(null, row.getValues(null));
        
        columnBook.setValue("DATATYPE_NAME", translate("Combobox"));
        columnBook.setValue("DATATYPE_CELLEDITOR", null);
        columnBook.setValue("DATATYPE_CELLEDITORNAME", translate("Combobox Editor"));
        
        columnBook.setValue("EXPANDED", "Y");
        columnBook.setValue("REFERENCEDEFINITION", definition);
        columnBook.setValue("COLUMN_SORT", nextColumnSort(tableSort));
        
        columnBook.saveSelectedRow();
        
        if (isColumnModified)
        {
        	columnBook.update();
        }
        
        attachListeners();

        if (mode == DataPageEditMode.NEW && !inserting)
        {
            try
            {
                inserting = true;
                columnBook.insert(false);
                inserting = false;
            }
            catch (Exception e)
            {
                inserting = false;
            }
        }
        
        if (filter != null)
        {
            columnBook.setFilter(filter);
        }
        
        finder2.selectTreePath();
    }


	/** current Filter. */
	private ICondition filterCondition;

	/** Finder for the treeview entries. */
	private TreePathFinder treeFinder;

	/**
	 * Convert a row to a table entry. Start a search for a matching table. In case of
	 * a match, import the returned table and search for a match column. Propose the column as
	 * master reference for the newly created table. User can override the placeholder for the master reference.
	 * 
	 * @throws Throwable in case of an error
	 */
	public void doConvertToTable() throws Throwable
	{
		// save editing controls
		columnBook.saveEditingControls();
		
		// save inserting row
		if (mode == DataPageEditMode.NEW)
		{
			if (!inserting)
			{
				try
				{
					inserting = true;
					columnBook.insert(false);
					inserting = false;
				}
				catch (Exception e)
				{
					inserting = false;
				}
			}
		}
		
		detachListeners();
		
		// remember tree finder
		TreePathFinder nodeFinder = new TreePathFinder(columnBook);
		
		ICondition condition = columnBook.getFilter();
		
		if (condition != null)
		{
			columnBook.setFilter(null);
		}
		
		// ensure not to use a tree operation on the locked current row
		nodeFinder.selectTreePath();
		
		IDataRow row = (IDataRow)columnBook.getValue("ORIGINALROW");

		IDataRow metaDataRow;
		
		if (row == null)
		{
			if (columnBook.getValue("DATATYPE_TYPE_IDENTIFIER") == null)
			{
				doSetDataType();
			}
			row = columnBook.createDataRow(null);
			columnBook.setValue("ORIGINALROW", row);
			metaDataRow = row;
		}
		else
		{
			if (columnBook.getValue("LABEL") != null && columnBook.getValue("COLUMNNAME") == null)
			{
				columnBook.setValue("COLUMNNAME", formatSQLName((String)columnBook.getValue("LABEL"), "C"));
			}
			
			if (columnBook.getValue("DATATYPE_TYPE_IDENTIFIER") == null)
			{
				doSetDataType();
			}
			metaDataRow = columnBook.createDataRow(null);
		}
		
		BigDecimal sort;
		
		if ("TABLE".equals(columnBook.getValue("DISPLAYTYPE")))
		{
			sort = (BigDecimal)columnBook.getValue("TABLE_SORT");
		}
		else
		{
			sort = nextTableSort();
		}

		columnBook.setValue("DISPLAYTYPE", "TABLE");
		columnBook.setValue("TABLE_SORT", sort);
		columnBook.setValue("COLUMN_SORT", BigDecimal.valueOf(-1));
		columnBook.setValue("DEVELOPER", "N");
		columnBook.setValue("WRITABLE", "N");
		columnBook.setValues(new String[] {"MASTER_LABEL", "REFERENCEDEFINITION"}, null);
		
		// reset column name and data type name
		columnBook.setValue("COLUMNNAME", null);
		columnBook.setValue("DATATYPE_NAME", null);

		TreePathFinder nodeFinder2 = new TreePathFinder(columnBook);
		
		String label = (String)columnBook.getValue("LABEL");
		
		if (label == null)
		{
			if (!inserting)
			{
				columnBook.setSelectedColumn("LABEL");
				invokeLater(navigationTable, "startEditing");
			}
		}
		else
		{
			String tableName = (String)columnBook.getValue("TABLENAME");
			String schema = (String)columnBook.getValue("TABLESCHEMA");
			
			if (tableName == null)
			{
				tableName = formatIdentifier(formatSQLName(label, "T"));
			}

			if (schema == null)
			{
				schema = defaultSchema;
			}

			if (columnBook.isInserting())
			{
				columnBook.restoreSelectedRow();
			}
			else
			{
				columnBook.delete();
				columnBook.saveSelectedRow();			
			}
			
			int searchNext = tableBook.searchNext(new Equals("SCHEMA", schema).and(new Equals("NAME", formatIdentifier(tableName))));
			
			Map<String, Object> result;
			
			if (searchNext < 0)
			{
				// table does not exist yet: build meta data with an ID column and the label column
				ColumnMetaData idColumn = new ColumnMetaData("ID", 3);
				idColumn.setPrecision(16);
				idColumn.setScale(0);
				idColumn.setNullable(false);
				idColumn.setAutoIncrement(true);
				idColumn.setWritable(true);
				
				ColumnMetaData col = toColumnMetaData(metaDataRow);
				col.setNullable(false);
				col.setWritable(true);
				MetaData md = new MetaData();
				md.addColumnMetaData(idColumn);
				md.addColumnMetaData(col);
				md.setPrimaryKeyColumnNames(new String[] {"ID"});
				md.setRepresentationColumnNames(new String[] {col.getName()});
				
				result = new HashMap<String, Object>();
				result.put(null, md);
				
				schema = defaultSchema;
			}
			else
			{
				result = (Map<String, Object>)connection.call("tables", "getMetaData", new Object[] {
					applicationBook.getValue("APPL_ID"), applicationBook.getValue("NAME"),                   
					schema, tableName, Boolean.TRUE
				});
			}
			
			String originName = StringUtil.convertToMemberName(label);

			columnBook.setSelectedRow(columnBook.getRowCount() - 1);
			addTableEntries(originName, result, sort.intValue(), null, schema, tableName, true);
			nodeFinder2.selectTreePath();
			columnBook.setValue("ORIGINALROW", row);
			ColumnMapping referenceDefinition = null;
			String referencedTable;

			referencedTable= (String)columnBook.getDataRow(0).getValue("TABLENAME");
			
			if (!defaultSchema.equals(columnBook.getDataRow(0).getValue("TABLESCHEMA")))
			{
				referencedTable= columnBook.getDataRow(0).getValue("TABLESCHEMA") + "." + referencedTable;
			}

			if (searchNext >= 0)
			{
				columnBook.setSelectedRow(columnBook.getSelectedRow() + 1);

				while (columnBook.getSelectedRow() >= 0)
				{
					columnBook.saveSelectedRow();
					
					if (referenceDefinition == null && referencedTable.equals(columnBook.getValue("REFERENCED_TABLENAME")))
					{
						referenceDefinition = (ColumnMapping)columnBook.getValue("REFERENCEDEFINITION");
					}

					columnBook.setSelectedRow(columnBook.getSelectedRow() + 1);
				}
			}
			
			if (referenceDefinition == null)
			{
				columnBook.setSelectedRow(columnBook.getRowCount() - 1);
				columnBook.insert(false);
				columnBook.setValue("LABEL", columnBook.getDataRow(0).getValue("LABEL"));
				columnBook.setValue("DISPLAYTYPE", "COLUMN");
				columnBook.setValue("NULLABLE", "Y");
				columnBook.setValue("VISIBLE", "N");
				columnBook.setValue("EXPANDED", "Y");
				columnBook.setValue("DEVELOPER", "N");
				columnBook.setValue("WRITABLE", "Y");
				columnBook.setValue("PRIMARYKEY", "N");
				
				columnBook.setValue("TABLE_SORT", sort);
				columnBook.setValue("COLUMN_SORT", nextColumnSort(sort));
				columnBook.setValue("REFERENCED_TABLENAME", columnBook.getDataRow(0).getValue("TABLENAME"));
									
				doSetVisible();
				doConvertToCombobox();
				
				detachListeners();				
				referenceDefinition = (ColumnMapping)columnBook.getValue("REFERENCEDEFINITION");
			}

			nodeFinder2.selectTreePath();
			
			IDataBook book = (IDataBook)columnBook.getDataRow(0).getValue("DATABOOK");
			String tableLabel;
			
			if (book == null)
			{
				tableLabel = (String)columnBook.getDataRow(0).getValue("LABEL");
			}
			else
			{
				tableLabel = StringUtil.formatInitCap(StringUtil.convertMemberNameToText(book.getName().replace(".subStorages.", " - ")));
			}
			
			String masterColumnLabel = tableLabel + " (" + 
				StringUtil.formatInitCap(StringUtil.toString(referenceDefinition.getReferencedColumnNames())) + " \u21e6 " + 
				StringUtil.formatInitCap(StringUtil.toString(referenceDefinition.getColumnNames())) + ")";
			
			
			columnBook.setValues(
				new String[] {"MASTER_LABEL", "REFERENCEDEFINITION"}, 
				new Object[] {
					masterColumnLabel,
					new ReferenceDefinition(
						referenceDefinition.getColumnNames(),
						book,
						referenceDefinition.getReferencedColumnNames())});
		}
		
		attachListeners();

		if (condition != null)
		{
			columnBook.setFilter(condition);
		}
		
		// ensure not to use a tree operation on the locked current row
		nodeFinder2.selectTreePath();
		
		updateJoinFlags();
	}
	
	/**
	 * Sets data type.
	 * 
	 * @throws Throwable in case of an error
	 */
	public void doSetDataType() throws Throwable
	{
		String label = (String)columnBook.getValue("LABEL");

		int searchNext = rdbDictionary.searchNext(new LikeIgnoreCase("NAME", label));
		
		if (searchNext < 0)
		{
			searchNext = rdbDictionary.searchNext(new LikeReverseIgnoreCase("NAME", label));
		}
		
		// just ensure to have no filter for a check
		if (rdbDatatypes.getFilter() != null)
		{
			rdbDatatypes.setFilter(null);
		}

		rdbDatatypes.setSelectedRow(-1);
		
		if (searchNext >= 0)
		{
			rdbDatatypes.setSelectedRow(rdbDatatypes.searchNext(new Equals("ID", rdbDictionary.getDataRow(searchNext).getValue("DATY_ID"))));
		}
		
		if (rdbDatatypes.getSelectedRow() < 0)
		{
			rdbDatatypes.setSelectedRow(0);
		}
		
		columnBook.setValues(DATATYPE_COLUMNS, rdbDatatypes.getValues(REFERENCED_DATATYPE_COLUMNS));
	}
	
	/**
	 * Select the row before inserting a new 
	 * Tree-Entry. If a row is already selected, select it.
	 * 
	 * @throws Throwable in case of an error
	 */
	public void doSelectRowBeforeInsert() throws Throwable
	{
		tableSort = (BigDecimal)columnBook.getValue("TABLE_SORT");

		if (tableSort == null)
		{
			tableSort = BigDecimal.valueOf(0);
		}
		
		filterCondition = columnBook.getFilter();
		treeFinder= new TreePathFinder(columnBook);
		
		int searchNext = columnBook.searchNext(new Equals("TABLE_SORT", tableSort));
		
		if (searchNext > 0)
		{
			columnBook.setSelectedRow(searchNext);
			
			// force selected table to be expanded to have a tree finder request
			if ("N".equals(columnBook.getValue("EXPANDED")))
			{
				toggleExpanded();
			}
		}
		
		if (filterCondition != null)
		{
			columnBook.setFilter(null);
			treeFinder.selectTreePath();
		}
		
		searchNext = columnBook.searchNext(new Equals("TABLE_SORT", BigDecimal.valueOf(tableSort.intValue() + 1)));
		
		if (searchNext < 0)
		{
			searchNext = columnBook.getRowCount() - 1;
		}
		else
		{
			searchNext--;
		}
		
		columnBook.setSelectedRow(searchNext);
		
		if (columnBook.getValue("LABEL") == null)
		{
			if (filterCondition != null)
			{
				if (!inserting)
				{
					treeFinder= new TreePathFinder(columnBook);
				}
				
				columnBook.setFilter(filterCondition);
				treeFinder.selectTreePath();
				
				if (!inserting && isActivated())
				{
					invokeLater(navigationTable, "startEditing");
				}
			}
			
			throw new SilentAbortException();
		}		
	}
	
	/**
	 * Calculate next level 1 sort order.
	 * 
	 * @return sort
	 * @throws ModelException in case of an error
	 */
	private BigDecimal nextTableSort() throws ModelException
	{
		BigDecimal sort = null;
		IDataRow row;
		
		for (int i = 0, cnt = columnBook.getRowCount(); i < cnt; i++)
		{
			row = columnBook.getDataRow(i);
			
			if ("TABLE".equals(row.getValue("DISPLAYTYPE")))
			{
				BigDecimal rowSort = (BigDecimal)row.getValue("TABLE_SORT");
				
				if (sort == null || rowSort != null && rowSort.compareTo(sort) > 0)
				{
					sort = rowSort;
				}
			}
		}
		
		return BigDecimal.valueOf(sort.intValue() + 1);
	}
	
	/**
	 * Calculate next level 2 sort order.
	 * 
	 * @param tableSort table sort
	 * @return sort
	 * @throws ModelException in case of an error
	 */
	private BigDecimal nextColumnSort(BigDecimal tableSort) throws ModelException
	{
		BigDecimal sort = null;
		IDataRow row;
		
		for (int i = 0, cnt = columnBook.getRowCount(); i < cnt; i++)
		{
			row = columnBook.getDataRow(i);
			
			if (tableSort.equals(row.getValue("TABLE_SORT")))
			{
				BigDecimal rowSort = (BigDecimal)row.getValue("COLUMN_SORT");
				
				if (sort == null || rowSort != null && rowSort.compareTo(sort) > 0)
				{
					sort = rowSort;
				}
			}
		}
		
		return BigDecimal.valueOf(sort.intValue() + 1);
	}
	
	/**
	 * Sets default values.
	 * 
	 * @throws Throwable in case of an error
	 */
	public void doSetDefaultValues() throws Throwable
	{
		columnBook.setValue("DISPLAYTYPE", "COLUMN");
		columnBook.setValue("NULLABLE", "Y");
		columnBook.setValue("VISIBLE", "Y");
		columnBook.setValue("EXPANDED", "Y");
		columnBook.setValue("DEVELOPER", "N");
		columnBook.setValue("WRITABLE", "Y");
		columnBook.setValue("PRIMARYKEY", "N");
		
		columnBook.setValue("TABLE_SORT", tableSort);
		columnBook.setValue("COLUMN_SORT", nextColumnSort(tableSort));

		if (!inserting)
		{
			treeFinder= new TreePathFinder(columnBook);
		}

		if (filterCondition != null)
		{
			columnBook.setFilter(filterCondition);
		}
		
		treeFinder.selectTreePath();

		if (!inserting && isActivated())
		{
			invokeLater(navigationTable, "startEditing");
		}
	}

	/**
	 * Validate input.
	 * 
	 * @throws Throwable in case of an error
	 */
	private void validateEntries() throws Throwable
	{
		columnBook.eventValuesChanged().setDispatchEventsEnabled(false);
		columnBook.eventAfterRowSelected().setDispatchEventsEnabled(false);
		
		TreePathFinder nodeFinder = new TreePathFinder(columnBook);
		
		ICondition condition = columnBook.getFilter();
		
		if (condition != null)
		{
			columnBook.setFilter(null);
		}
		
		try
		{
			Set<String> tables = new HashSet<String>();
			Map<String, String> columns = new HashMap<String, String>();
			IChangeableDataRow row;
			String type;
			boolean exists = false;
			String tableName, storageName, schemaName, label = null;
			String referencedTableName;
			ColumnMapping referenceDefinition;
			BigDecimal tableSort;
			IDataBook book = null;
			String name;
			Object nullValues;
			
			for (int i = 0, cnt = columnBook.getRowCount(); i < cnt; i++)
			{
				row = columnBook.getDataRow(i);
				type = (String)row.getValue("DISPLAYTYPE");
				
				if ("TABLE".equals(type))
				{
					columns.clear();
					
					tableName = (String)row.getValue("TABLENAME");
					storageName = (String)row.getValue("STORAGENAME");
					schemaName = (String)row.getValue("TABLESCHEMA");
					book = (IDataBook)row.getValue("DATABOOK");
					label = (String)row.getValue("LABEL");
					
					if (StringUtil.isEmpty(tableName) && StringUtil.isEmpty(storageName))
					{
						setErrorMessage("The Table name is empty.");
						
						return;
					}
					
					// New?
					if (mode == DataPageEditMode.NEW)
					{
						if (schemaName == null)
						{
							schemaName = defaultSchema;
						}
						
						if (tableName != null)
						{
							if (tables.contains(tableName))
							{
								setErrorMessage("Table '" + label + "' is already used.");
								
								return;
							}
							
							tables.add(tableName);
							
							tableSort = (BigDecimal)row.getValue("TABLE_SORT");
							
							if (BigDecimal.valueOf(0).equals(tableSort))
							{
								if (tableBook.searchNext(new Equals("SCHEMA", schemaName).and(new LikeIgnoreCase("NAME", tableName))) >= 0)
								{
									setErrorMessage("Table '" + label + "' exists already.");
									
									return;
								}
							}
						}
					}
				}
				else if ("COLUMN".equals(type))
				{
					name = (String)row.getValue("COLUMNNAME");
					
					if (columns.put(name, name) != null)
					{
						setErrorMessage("The Column '" + name + "' in Table '" + label + "' exists already.");
						
						return;
					}
					
					if (BigDecimal.valueOf(0).equals(row.getValue("TABLE_SORT")))
					{
						if ("N".equals(row.getValue("DEVELOPER")) && row.getValue("LABEL") != null)
						{
							exists = true;
						}
					}
				
					if (book != null && row.isUpdating())
					{
						if (!row.equals(row.getOriginalDataRow(), new String[] {"NULLABLE"}))
						{
							nullValues = row.getValue("HASNULLVALUES");
							
							if (nullValues == null)
							{
								if ("Y".equals(row.getOriginalDataRow().getValue("NULLABLE")))
								{
									RemoteDataBook bkTemp = new RemoteDataBook();
									
									try
									{
										bkTemp.setDataSource(book.getDataSource());
										bkTemp.setName(book.getName());
										bkTemp.setFilter(new Equals(name, null));
										bkTemp.open();
										
										nullValues = (bkTemp.getDataRow(0) == null ? "N" : "Y");
									}
									catch (Exception ex)
									{
										// ignore exception
										nullValues = "N";
									}
									finally
									{
										CommonUtil.close(bkTemp);
									}
								}
								else
								{
									nullValues = "N";
								}

								columnBook.setSelectedRow(i);
								
								columnBook.setValue("HASNULLVALUES", nullValues);
							}
							
							if ("N".equals(row.getValue("NULLABLE")) && "Y".equals(nullValues))
							{
								setErrorMessage("The Column '" + name + "' in Table '" + label + "' contains NULL values and cannot be mandatory.");
								
								return;
							}
						}
					}
				}
				else if ("COMBOBOX".equals(type))
				{
					referencedTableName = (String)row.getValue("REFERENCED_TABLENAME");
					referenceDefinition = (ColumnMapping)row.getValue("REFERENCEDEFINITION");
					
					if (referencedTableName == null)
					{
						setErrorMessage("A referenced table has to be selected for the combobox.");
						
						return;
					}
					
					if (referenceDefinition == null || 
						referenceDefinition.getReferencedColumnNames().length == 0 ||
						referenceDefinition.getReferencedColumnNames()[0] == null)
					{
						setErrorMessage("A matching referenced column does not exist!");
						
						return;
					}
				}
			}
			
			if (!exists && mode == DataPageEditMode.NEW)
			{
				setErrorMessage("The table should have at least one column!");
				
				return;
			}
			
			setErrorMessage(null);
		}
		finally
		{
			if (condition != null)
			{
				columnBook.setFilter(condition);
			}
			
			nodeFinder.selectTreePath();
			
			columnBook.eventValuesChanged().setDispatchEventsEnabled(true);
			columnBook.eventAfterRowSelected().setDispatchEventsEnabled(true);
		}
	}
	
	/**
	 * Format identifier.
	 * 
	 * @param identifier identifier to format
	 * @return formatted identifier
	 */
	private String formatIdentifier(String identifier)
	{
		if (identifier == null)
		{
			return null;
		}
		
		if (identifier.contains("`"))
		{
			return identifier;
		}
		
		// identifier is case insensitive
		if (lowerCaseDatabase)
		{
			return identifier.toLowerCase();
		}
		return identifier.toUpperCase();
	}
	
	/**
	 * Discard all empty columns.
	 * 
	 * @throws ModelException in case of an error
	 */
	private void discardEmptyColumns() throws ModelException
	{
		detachListeners();
		
		columnBook.setFilter(null);
		
		for (int i = columnBook.getRowCount() - 1; i >= 0; i--)
		{
			columnBook.setSelectedRow(i);
			
			if (columnBook.isInserting())
			{
				if ("COLUMN".equals(columnBook.getValue("DISPLAYTYPE")) && columnBook.getValue("LABEL") == null)
				{
					columnBook.restoreSelectedRow();
				}
			}
		}
	}

	/** the main panel. */
	private UIPanel mainPanel = new UIPanel();

	/**
	 * Create the links and the corresponding storage and property (createAutomaticLinkReference).
	 * 
	 * @param pStorageName the name of the storage
	 * @param pSchemaName the name of the schema
	 * @param pTableName the name of the table
	 * @throws Throwable if something or anything goes wrong.
	 */
	private void updateStorageAndLinks(String pStorageName, String pSchemaName, String pTableName) throws Throwable
	{
		// delete old links and insert new (rebuild)
		columnBook.setSelectedRow(0); 					// avoid BookRowSelectedEvent for cell

		int iRow = storageBook.searchNext(new Equals("NAME", pStorageName));

		if (iRow < 0)
		{
			storageBook.insert(false);

			storageBook.setValues(new String[] { "NAME",

					"TYPE",

					"DESCRIPTION",

					"INITIALIZER" },

					new Object[] { pStorageName,

							"com.obnodor.rad.persist.jdbc.DBStorage",

							"Gets the " + pTableName + " database storage.\n" + "@throws Exception if the DBStorage couldn't initialized.\n" + "@return the " + pStorageName + " DBStorage.",

							"new DBStorage()" });

			storageBook.saveSelectedRow();

			String sgetDBAccess = "getDBAccess()";

			if ("N".equals(applicationBook.getValue("SECURITYMANAGER")))
			{
				sgetDBAccess = "getDBAccess" + StringUtil.convertToName(applicationBook.getValueAsString("NAME")) + "()";
			}

			propertyBook.insert(false);

			String sWritebackTable = pTableName;

			if (pSchemaName != null && !pSchemaName.equals(defaultSchema))
			{
				sWritebackTable = pSchemaName + "." + sWritebackTable;
			}
			else
			{
				pSchemaName = null;
			}

			propertyBook.setValues(new String[] { "PROPERTY_NAME", "PROPERTY_VALUE1" }, new Object[] { "writebackTable", "\"" + sWritebackTable + "\"" });
			propertyBook.saveSelectedRow();

			propertyBook.insert(false);
			propertyBook.setValues(new String[] { "PROPERTY_NAME", "PROPERTY_VALUE1" }, new Object[] { "dBAccess", sgetDBAccess });
			propertyBook.saveSelectedRow();

		}
		else
		{
			storageBook.setSelectedRow(iRow);

			if (pSchemaName != null)
			{
				if (pSchemaName.equals(defaultSchema))
				{
					pSchemaName = null;
				}
			}
		}

		// ------------------------------
		// remove invalid link references
		// ------------------------------
		List<StorageReferenceDefinition> listRefDefs = new ArrayList<StorageReferenceDefinition>();

		if (StringUtil.isEmpty(pTableName) == false)
		{
			// retrieve the meta data for current project-table
			Map table2MetaData = (Map) connection.call("tables", "getMetaData", 
					new Object[] { applicationBook.getValue("APPL_ID"), 
					               applicationBook.getValue("NAME"), 
					               pSchemaName, 
					               pTableName, null });

			ColumnMetaData[] columnMetaDatas = ((MetaData) table2MetaData.get(null)).getColumnMetaData();
			ColumnMetaData columnMetaData;
			StorageReferenceDefinition refDef;
			for (int i = 0; i < columnMetaDatas.length; i++)
			{
				columnMetaData = columnMetaDatas[i];
				if (columnMetaData.getLinkReference() != null && listRefDefs.contains(columnMetaData.getLinkReference()) == false)
				{
					listRefDefs.add(columnMetaData.getLinkReference());
				}
			}

			int size = listRefDefs.size();
			for (int i = 0; i < size; i++)
			{
				refDef = listRefDefs.get(i);

				String[] localColumnNames = refDef.getColumnNames();
				String[] columnNames = refDef.getReferencedColumnNames();

				MetaData ms = (MetaData) table2MetaData.get(refDef.getReferencedStorage());
				String s = (String) table2MetaData.get(refDef.getReferencedStorage() + ".writebackTable");
				if (s != null && s.startsWith(defaultSchema + "."))
				{
					s = s.substring(defaultSchema.length() + 1);
				}

				ColumnMetaData[] cmds = ms.getColumnMetaData();
				for (int j = 0; j < cmds.length; j++)
				{
					if (cmds[j].isWritable() == false)
					{
						int idx = ArrayUtil.indexOf(columnNames, cmds[j].getName());
						if (idx >= 0)
						{
							localColumnNames = ArrayUtil.remove(localColumnNames, idx);
							columnNames = ArrayUtil.remove(columnNames, idx);
						}
					}
				}

				refDef.setColumnNames(localColumnNames);
				refDef.setReferencedColumnNames(columnNames);

				refDef.setReferencedStorage(s);
			}
		}

		// ----------------------------------
		// create links where necessary
		// ----------------------------------
		List<String> listTarget = new ArrayList<String>();
		List<String> listSource = new ArrayList<String>();

		SimpleJavaSource src = new SimpleJavaSource();

		int iRowcount = columnBook.getRowCount();

		for (int l = 1; l < iRowcount; l++) // skip first row to avoid BookRowSelectedEvent
		{
			columnBook.setSelectedRow(l);

			if ("COMBOBOX".equals(columnBook.getValue("DISPLAYTYPE")))
			{
				if (columnBook.isDeleting() == false)
				{
					boolean linkExists = false;

					StorageReferenceDefinition srefdef = (StorageReferenceDefinition) columnBook.getValue("REFERENCEDEFINITION");
					String refTable = columnBook.getValueAsString("REFERENCED_TABLENAME");
					if (refTable.startsWith("[") == false && refTable.contains("`") == false)
					{
						refTable = refTable.toUpperCase();
					}

					MetaData md = (MetaData) columnBook.getValue("REFERENCED_METADATA");

					String[] currentRefDefCols = srefdef.getColumnNames();
					String[] currentRefDefColRefs = srefdef.getReferencedColumnNames();

					StorageReferenceDefinition refdef = null;

					if (md.getRepresentationColumnNames() != null && md.getRepresentationColumnNames().length == 0)
					{
						linkExists = true;
					}

					int j = 0;
					int size = listRefDefs.size();
					while (!linkExists && j < size)
					{
						refdef = listRefDefs.get(j);

						linkExists = ArrayUtil.containsAll(refdef.getColumnNames(), currentRefDefCols)
								&& ArrayUtil.containsAll(currentRefDefCols, refdef.getColumnNames())
								&& ArrayUtil.containsAll(refdef.getReferencedColumnNames(), currentRefDefColRefs)
								&& ArrayUtil.containsAll(currentRefDefColRefs, refdef.getReferencedColumnNames())
								&& refTable.equalsIgnoreCase(refdef.getReferencedStorage());

						j++;
					}

					if (linkExists == false)
					{
						// link doesn't exist, so create it
						String sTable;
						if (refTable.startsWith("["))
						{
							sTable = refTable.substring(1);
							if (sTable.endsWith("]"))
							{
								sTable = sTable.substring(0, sTable.length() - 1);
							}
						}
						else
						{
							sTable = src.getValueSource(refTable);
						}

						listSource.add(src.getValueSource(currentRefDefCols));
						listTarget.add(sTable + ", " + src.getValueSource(currentRefDefColRefs));

						debug(src.getValueSource(currentRefDefCols) + " | " + src.getValueSource(refTable) + ", " + src.getValueSource(currentRefDefColRefs));
					}
				}
			}
		}

		propertyBook.fetchAll();

		String sourcevalue;

		for (int l = propertyBook.getRowCount() - 1; l >= 0; l--)
		{
			propertyBook.setSelectedRow(l);

			if ("createAutomaticLinkReference".equals(propertyBook.getValue("PROPERTY_NAME")))
			{
				sourcevalue = (String) propertyBook.getValue("PROPERTY_VALUE1");

				int index = VisionXUtil.indexOfIgnoreWhiteSpace(listSource, sourcevalue);
				if (index >= 0)
				{
					// only change the targets
					propertyBook.setValue("PROPERTY_VALUE2", listTarget.get(index));
					debug("update before: " + propertyBook.createDataRow(null));
					propertyBook.saveSelectedRow();
					debug("update after: " + propertyBook.createDataRow(null));

					listSource.remove(index);
					listTarget.remove(index);
				}
				else
				{
					// delete the references which doesn't exists
					IDataRow dr = propertyBook.createDataRow(null);
					debug("delete before: " + dr);
					propertyBook.delete();
					propertyBook.saveSelectedRow();
					debug("delete after: " + dr);
				}
			}
		}

		int size = listSource.size();
		for (int i = 0; i < size; i++)
		{
			propertyBook.insert(false);
			propertyBook.setValue("PROPERTY_NAME", "createAutomaticLinkReference");
			propertyBook.setValue("PROPERTY_VALUE1", listSource.get(i));
			propertyBook.setValue("PROPERTY_VALUE2", listTarget.get(i));
			debug("insert: " + propertyBook.createDataRow(null));
			propertyBook.saveSelectedRow();
			debug("insert2: " + propertyBook.createDataRow(null));
		}
	}

	/**
	 * Creates a {@link SubConnection} from the connection of the current ProjX application.
	 * 
	 * @param pConnectionId the connection id
	 * @return the new SubConnection
	 * @throws Throwable if anything goes wrong.
	 */
	public SubConnection createSubConnection(String pConnectionId) throws Throwable
	{
		AbstractVisionX visionX = getWizardManager().getVisionX();

		SubConnection subconn = ((ProjX) visionX.getCurrentApplication().getApplication()).getConnection()
				.createSubConnection(pConnectionId);

		visionX.setAdditionalDefaultConnectionProperties(subconn);

		subconn.open();

		return subconn;
	}

	/**
	 * Create or update the model for the new remote databook.
	 * 
	 * @param pID the id of the databook
	 * @param pDatabook the old databook
	 * @param pReference the master reference
	 * @param pDeletecascade indicates if deleting rows in the master detail relation deletes the detail rows
	 * @param pInsert indicates if inserting rows is allowed
	 * @param pUpdate indicates if editing rows is allowed
	 * @param pDelete indicates if deleting rows is allowed
	 * @param pReadonly indicates if the databook is read only
	 * @param pHMColumnInDatabook the map of column names for labels and values
	 * @return the RemoteDataBook
	 * @throws Throwable if something or anything goes wrong
	 */
	public RemoteDataBook createOrUpdateRemoteDataBook(String pID, RemoteDataBook pDatabook, ReferenceDefinition pReference, boolean pDeletecascade, boolean pInsert, boolean pUpdate, boolean pDelete, boolean pReadonly, Map<String, String> pHMColumnInDatabook) throws Throwable
	{
		SimpleJavaSource instances = (SimpleJavaSource) rdbWorkScreens.getValue("INSTANCES");

		DataSourceWorkScreen ws = null;
		if (instances == null)
		{
			// the screen is not opened -> create it

			boolean designTime = Beans.isDesignTime();

			try
			{
				Beans.setDesignTime(true);

				SubConnection subconn = createSubConnection(dataSourceBook.getValueAsString("CLASSNAME"));

				ws = (DataSourceWorkScreen) designer.loadWorkScreen(null, rdbWorkScreens.getValueAsString("CLASSNAME"), subconn, null);

				instances = (SimpleJavaSource) rdbWorkScreens.getValue("INSTANCES");
			}
			finally
			{
				Beans.setDesignTime(designTime);
			}
		}
		else
		{
			// instances are available
			ws = (DataSourceWorkScreen) instances.getFieldValue("this");

			screenConnection.reopen();
		}

		RemoteDataSource ds = ws.getDataSource();

		screenConnection = ds.getConnection();

		if (pDatabook == null)
		{
			pDatabook = new RemoteDataBook();
			pDatabook.setDataSource(ds);
			pDatabook.setName(pID);
			pDatabook.open();

			checkAndCorrectMasterReference(pDatabook, pReference);
		}
		else
		{
			reloadRemoteDataBook(pDatabook, pReference, pHMColumnInDatabook);
		}

		// First, set all the attributes.
		IChangeableDataRow dataRow;
		int rows = columnBook.getRowCount();
		for (int l = 1; l < rows; l++)
		{
			dataRow = columnBook.getDataRow(l);

			// only columns which are part of the databook
			if ("COLUMN".equals(dataRow.getValue("DISPLAYTYPE")) && pDatabook.getRowDefinition().getColumnDefinitionIndex((String) dataRow.getValue("COLUMNNAME")) >= 0)
			{
				String sColumnname = (String) dataRow.getValue("COLUMNNAME");
				String sColumnnameOld = dataRow.getOriginalDataRow() == null ? sColumnname : (String) dataRow.getOriginalDataRow().getValue("COLUMNNAME");

				String sLabel = (String) dataRow.getValue("LABEL");
				sLabel = CommonUtil.nvl(sLabel, "");

				String sLabelOld = dataRow.getOriginalDataRow() == null ? "" : (String) dataRow.getOriginalDataRow().getValue("LABEL");
				sLabelOld = CommonUtil.nvl(sLabelOld, "");

				// only if changes in label: try to replace the label
				if (sLabel.equals(sLabelOld) == false)
				{
					// set new label
					pDatabook.getRowDefinition().getColumnDefinition(sColumnname).setLabel(sLabel);

					String sfields[] = instances.getFieldNames();

					for (int i = 0; i < sfields.length; i++)
					{
						Object field = instances.getFieldValue(sfields[i]);

						if (field instanceof ILabel)
						{
							ILabel label = (ILabel) field;
							IContainer panel = label.getParent();
							if (panel != null && sLabelOld.equals(label.getText()))
							{
								int n = panel.indexOf(label);
								if (n >= 0 && n < panel.getComponentCount() - 1)
								{
									IComponent field2 = panel.getComponent(n + 1);

									if (field2 instanceof IEditor)
									{
										IEditor editor = (IEditor) field2;

										if (pDatabook == editor.getDataRow() && sColumnnameOld.equals(editor.getColumnName()))
										{
											label.setText(sLabel);
											designer.saveComponentChangesWithoutBackup(label);
										}
									}
								}
							}
						}
					}
				}

				if (dataRow.getValue("DATATYPE_CELLEDITOR") != null)
				{
					try
					{
						Object oCellEditor = instances.execute((String) dataRow.getValue("DATATYPE_CELLEDITOR"));
						if (oCellEditor instanceof ICellEditor)
						{
							pDatabook.getRowDefinition().getColumnDefinition(sColumnname).getDataType().setCellEditor((ICellEditor) oCellEditor);
						}
					}
					catch (Exception e)
					{
						debug("CellEditor source could not be created!", e);
					}
				}
				else
				{
					// No cell editor source means any previous cell editor is removed, a link's editor also from the
					// columns that the storage joins for the link (they share it)
					ICellEditor cellEditor = pDatabook.getRowDefinition().getColumnDefinition(sColumnname).getDataType().getCellEditor();
					
					for (ColumnDefinition column : pDatabook.getRowDefinition().getColumnDefinitions())
					{
						if (cellEditor instanceof ILinkedCellEditor && column.getDataType().getCellEditor() == cellEditor)
						{
							column.getDataType().setCellEditor(null);
						}
					}
					
					pDatabook.getRowDefinition().getColumnDefinition(sColumnname).getDataType().setCellEditor(null);
				}
			}
		}

		// Set the search column mapping of the linked cell editors of all combobox columns.

		int rowcount = columnBook.getRowCount();
		for (int i = 1; i < rowcount; i++)
		{
			dataRow = columnBook.getDataRow(i);
			if ("COMBOBOX".equals(dataRow.getValue("DISPLAYTYPE")))
			{
				ColumnMapping searchColumnMapping = (ColumnMapping) dataRow.getValue("SEARCHCOLUMNMAPPING");
				if (searchColumnMapping != null)
				{
					if (searchColumnMapping.getColumnNames().length == 0)
					{
						searchColumnMapping = null; // an empty search column mapping will "clear" the search
						// -> search the whole (detail) databook again
					}

					// set the referenced columnmapping for all related columns
					ColumnMapping referenceDefinition = (ColumnMapping) dataRow.getValue("REFERENCEDEFINITION");
					String references[] = referenceDefinition.getColumnNames();
					ICellEditor cellEditor;
					for (String sReferenceColumnname : references)
					{
						if (RowDefinition.isColumnIgnored(sReferenceColumnname) == false)
						{
							cellEditor = pDatabook.getRowDefinition().getColumnDefinition(sReferenceColumnname).getDataType().getCellEditor();
							if (cellEditor instanceof ILinkedCellEditor)
							{
								((ILinkedCellEditor) cellEditor).setSearchColumnMapping(searchColumnMapping);
							}
						}
					}
				}
			}
		}

		pDatabook.setDeleteCascade(pDeletecascade);

		pDatabook.setInsertEnabled(pInsert);

		pDatabook.setUpdateEnabled(pUpdate);

		pDatabook.setDeleteEnabled(pDelete);

		pDatabook.setReadOnly(pReadonly);

		// cleanup
		cleanupEditors(pDatabook, pHMColumnInDatabook, instances, designer);

		designer.createOrUpdateModel(pDatabook);

		return pDatabook;
	}

	
	public void createOrUpdateDataObjects() throws Throwable
	{
		RemoteDataBook first;
		RemoteDataBook dataBook;
		ArrayList calls;
		int size;
		
		String storageName;
		String tableName;
		String schemaName;
		String columnName;
		
		boolean deleteCascade;
		boolean doInsert;
		boolean doUpdate;
		boolean doDelete;
		boolean readonly;
		
		Map<String, String[]> mapColumn2Editor;

		Map<String, String> oldFieldNames2NewFieldNames;
		
		ReferenceDefinition referenceDefinition;
		
		int rows;
		int i;
		
		mapColumn2Editor = new HashMap< >();
		setWizardData("SCREENDATA_UI_PROPERTIES", mapColumn2Editor);
		
		columnBook.saveEditingControls();
		discardEmptyColumns();
		
		first = null;
		
		schemaName = null;
		
		final int maxColumnLength = SharedUtil.getMaxDBObjectNameLength(null);
		
		final ArrayList<BigDecimal> tmpTableSorts = new ArrayList< >();
		calls = tmpTableSorts;
		columnBook.setFilter(null);
								
		size = columnBook.getRowCount();
		for (i = 0; i < size; i++)
		{
			if (!calls.contains(columnBook.getDataRow(i).getValue("TABLE_SORT")))
			{
				calls.add((BigDecimal)columnBook.getDataRow(i).getValue("TABLE_SORT"));
			}
		}
		
		for (final BigDecimal tableSort : tmpTableSorts)
		{
			try
			{
				screenConnection.callAction("doRollback");				
			}
			catch (final Throwable th)
			{
			}
			
			columnBook.setFilter(new Equals("TABLE_SORT", tableSort));
			columnBook.setSelectedRow(0);
			
			dataBook = (RemoteDataBook)columnBook.getValue("DATABOOK");
			deleteCascade = "Y".equals(columnBook.getValue("DELETECASCADE"));
			doInsert = "Y".equals(columnBook.getValue("INSERTENABLED"));
			doUpdate = "Y".equals(columnBook.getValue("UPDATEENABLED"));
			doDelete = "Y".equals(columnBook.getValue("DELETEENABLED"));
			readonly = "Y".equals(columnBook.getValue("READONLY"));       
			
			referenceDefinition = (ReferenceDefinition)columnBook.getValue("REFERENCEDEFINITION");
					
			if (tableSort.intValue() > 0 && columnBook.isDeleting())
			{
				referenceDefinition = null;
			}       

			storageName = (String)columnBook.getValue("STORAGENAME");
			        
			schemaName = (String)columnBook.getValue("TABLESCHEMA");
			if (schemaName == null)
			{
				schemaName = defaultSchema;
			}
			
			oldFieldNames2NewFieldNames = new HashMap< >();
			
			tableName = (String)columnBook.getValue("TABLENAME");
			
			if (tableName != null)
			{
				if (tableName.indexOf(' ') < 0 && tableName.indexOf('(') < 0 && tableName.indexOf(')') < 0)
				{
					String shortTableName = getTableShortName(tableName);
					
					tableBook.setSelectedRow(tableBook.searchNext(new Equals("SCHEMA", schemaName).and(new Equals("NAME", tableName))));
					if (tableBook.getSelectedRow() < 0)
					{
						tableBook.setSelectedRow(tableBook.searchNext(new Equals("SCHEMA", schemaName).and(new LikeIgnoreCase("NAME", tableName))));
					}					
				
					if (tableBook.getSelectedRow() < 0)
					{
						tableName = formatIdentifier(tableName);
						
						tableBook.insert(false);
						tableBook.setValues(new String[] {"SCHEMA", "NAME", "TYPE"}, new Object[]{schemaName, tableName, "TABLE"});
						debug("Create table " + tableBook.createDataRow(null));
						tableBook.saveSelectedRow();
					}
					
					final List<String> visibleColumns = new ArrayList< >();
					rows = columnBook.getRowCount();
					for (i = 1; i < rows; i++)
					{
						columnBook.setSelectedRow(i);
						columnName = (String)columnBook.getValue("COLUMNNAME");
						
						if ("COLUMN".equals(columnBook.getValue("DISPLAYTYPE")) && "Y".equals(columnBook.getValue("VISIBLE")) && !columnBook.isDeleting())
						{                           
							visibleColumns.add(columnName);
						}    
						
						if("COLUMN".equals(columnBook.getValue("DISPLAYTYPE")) && !databaseChangesAllowed)
						{
							if (columnBook.isUpdating())
							{
								if (!columnName.equals(columnBook.getOriginalDataRow().getValue("COLUMNNAME")))
								{
									oldFieldNames2NewFieldNames.put((String)columnBook.getOriginalDataRow().getValue("COLUMNNAME"), columnName);
								}
							}
							
							if("Y".equals(columnBook.getValue("WRITABLE")))
							{         
								if (columnBook.isUpdating())
								{
									columnName = columnBook.getOriginalDataRow().getValueAsString("COLUMNNAME");
									
									int index = databaseColumnsBook.searchNext(new Equals("NAME", formatIdentifier(columnName)));
									if (index < 0)
									{
										columnName = columnName.toLowerCase();
										
										for (int j = 0, jsize = databaseColumnsBook.getRowCount(); j < jsize && index < 0; j++)
										{
											if (columnName.equals(StringUtil.removeQuotes(databaseColumnsBook.getDataRow(j).getValueAsString("NAME"), "`").toLowerCase()))
											{
												index = j;
											}
										}
									}
									
									if (index >= 0)
									{
										databaseColumnsBook.setSelectedRow(index);
										
										if (!columnBook.equals(columnBook.getOriginalDataRow(), new String[]{"COLUMNNAME"}))
										{
											databaseColumnsBook.setValue("NAME", formatIdentifier((String)columnBook.getValue("COLUMNNAME")));
										
											debug("Change column name " + databaseColumnsBook.createDataRow(null));
											databaseColumnsBook.saveSelectedRow();
										}
										
										if (!columnBook.equals(columnBook.getOriginalDataRow(), new String[]{"NULLABLE"}))
										{
											databaseColumnsBook.setValue("NULLABLE", columnBook.getValue("NULLABLE"));
										
											debug("Change nullable " + databaseColumnsBook.createDataRow(null));
											databaseColumnsBook.saveSelectedRow();
										}
										
										if (!columnBook.equals(columnBook.getOriginalDataRow(), new String[]{"DATATYPE_DATATYPE", "DATATYPE_LENGTH", "DATATYPE_PRECISION_", "DATATYPE_SCALE", "DATATYPE_DEFAULT_VALUE"}))
										{
											databaseColumnsBook.setValues(new String[] 
											    {"TYPE", "LENGTH", "PRECISION", "SCALE", "DEFAULT_VALUE"}, new Object[]
											    {columnBook.getValue("DATATYPE_DATATYPE"), 
		                                        columnBook.getValue("DATATYPE_LENGTH"),
		                                        columnBook.getValue("DATATYPE_PRECISION_"),
		                                        columnBook.getValue("DATATYPE_SCALE"),
		                                        columnBook.getValue("DATATYPE_DEFAULT_VALUE")});                                        
												
											debug("Change data type " + databaseColumnsBook.createDataRow(null));
											databaseColumnsBook.saveSelectedRow();
										}
									}
								} else if (columnBook.isInserting())
								{
									databaseColumnsBook.insert(false);
									databaseColumnsBook.setValues(new String[]               
									    {"NAME", "TYPE", "NULLABLE", "AUTO_INCREMENT", "LENGTH", "PRECISION", "SCALE", "DEFAULT_VALUE"}, new Object[]
									    {columnName,
                                        columnBook.getValue("DATATYPE_DATATYPE"), 
                                        columnBook.getValue("NULLABLE"),
                                        columnBook.getValue("PRIMARYKEY"),
                                        columnBook.getValue("DATATYPE_LENGTH"),
                                        columnBook.getValue("DATATYPE_PRECISION_"),
                                        columnBook.getValue("DATATYPE_SCALE"),
                                        columnBook.getValue("DATATYPE_DEFAULT_VALUE")});                                        
											
									debug("Add column " + databaseColumnsBook.createDataRow(null));
									databaseColumnsBook.saveSelectedRow();
									
									if ("Y".equals(columnBook.getValue("PRIMARYKEY")))
									{
										String primaryKeyName = formatIdentifier(shortTableName + "_PK");
										int index = constraintBook.searchNext(new Equals("TYPE", "PK"));
										if (index < 0)
										{
											try
											{
												constraintBook.insert(false);
												constraintBook.setValues(new String[] {"CONSTRAINT_NAME", "TYPE", "COLUMNS"}, new Object[]{primaryKeyName, "PK", columnName});
												constraintBook.saveSelectedRow();
											} catch (ModelException me)
											{
												try
												{
													@SuppressWarnings("unchecked")
													List<String> pks = (List< String>)connection.call("database", "getPKs", new Object[] {applicationBook.getValue("URL"),
															                                                                               applicationBook.getValue("USERNAME"),
															                                                                               applicationBook.getValue("PASSWORD"),
															                                                                               schemaName});
													int version = 2;
													
													primaryKeyName = formatIdentifier(shortTableName + version + "_PK");
													while(pks.contains(primaryKeyName))
													{
														version++;
														primaryKeyName = formatIdentifier(shortTableName + version + "_PK");
													}
													constraintBook.setValues(new String[] {"CONSTRAINT_NAME", "TYPE", "COLUMNS"}, new Object[]{primaryKeyName, "PK", columnName});
													constraintBook.saveSelectedRow();
												} catch (Throwable th2)
												{
													debug(new Object[]{th2});
													throw new ModelException(th2);
												}
											}
										} else
										{
											constraintBook.setSelectedRow(index);
										}
										
										debug("Add primary key " + constraintBook.createDataRow(null));
									}
								} else if (columnBook.isDeleting())
								{
									int index = databaseColumnsBook.searchNext(new Equals("NAME", formatIdentifier((String)columnBook.getOriginalDataRow().getValue("COLUMNNAME"))));
									if (index >= 0)
									{
										databaseColumnsBook.setSelectedRow(index);
										debug("Delete column " + databaseColumnsBook.createDataRow(null));
										
										String fkColumn = databaseColumnsBook.getValueAsString("NAME");
										ICondition fkCondition = new Equals("TYPE", "FK").and(new Equals("COLUMNS", fkColumn).or(new Like("COLUMNS", fkColumn + ",*")).or(new Like("COLUMNS", "*," + fkColumn)).or(new Like("COLUMNS", "*," + fkColumn + ",*")));
										index = constraintBook.searchNext(fkCondition);
										while (index >= 0)
										{
											constraintBook.setSelectedRow(index);
											debug("Delete foreign key " + constraintBook.createDataRow(null));
											
											constraintBook.delete();
											constraintBook.saveSelectedRow();
											
											index = constraintBook.searchNext(fkCondition);
										}
										
										databaseColumnsBook.delete();
										databaseColumnsBook.saveSelectedRow();
									} else
									{
										debug("Delete failed " + databaseColumnsBook);
									}
								}
							}
						}
					}
					
					rows = columnBook.getRowCount();
					for (i = 1; i < rows; i++)
					{
						columnBook.setSelectedRow(i);
						
						if("COMBOBOX".equals(columnBook.getValue("DISPLAYTYPE")) && !databaseChangesAllowed)
						{
							if (columnBook.isDeleting())
							{
								String referencedTable = (String)columnBook.getValue("REFERENCED_TABLENAME");
								
								int j = referencedTable.lastIndexOf(".");
								
								String rSchema;
								String rTable;
								
								if (j < 0)
								{
									rSchema = defaultSchema;
									rTable = formatIdentifier(referencedTable);
								} else
								{
									rSchema = referencedTable.substring(0, j);
									rTable = formatIdentifier(referencedTable.substring(j + 1));
								}
																
								int rowIndex = -1;
								int lastMaxColumnMatch = 0;
								
								constraintBook.fetchAll();
								j = constraintBook.getRowCount() - 1;
								while (j >= 0 && rowIndex < 0)
								{
									IDataRow row = constraintBook.getDataRow(j);
									
									if (row.getValue("TYPE").equals("FK"))
									{
										if (row.getValue("REF_TABLE_SCHEMA").equals(rSchema) && row.getValue("REF_TABLE_NAME").equals(rTable))
										{
											String[] fkColumns = row.getValueAsString("COLUMNS").toUpperCase().split(",");
											String[] fkReferenceColumns = row.getValueAsString("REF_COLUMNS").toUpperCase().split(",");
											
											ColumnMapping columnMapping = (ColumnMapping)columnBook.getValue("REFERENCEDEFINITION");
											if (ArrayUtil.containsAll(columnMapping.getColumnNames(), fkColumns) && 
											    ArrayUtil.containsAll(columnMapping.getReferencedColumnNames(), fkReferenceColumns))
											{
												if (fkColumns.length > lastMaxColumnMatch)
												{
													lastMaxColumnMatch = fkColumns.length;
													rowIndex = j;
												}
											}
										}
									}
									
									j--;
								}
								
								if (rowIndex >= 0)
								{
									constraintBook.setSelectedRow(rowIndex);
									
									constraintBook.delete();
									
									debug("delete foreign key " + constraintBook.createDataRow(null));
									constraintBook.saveSelectedRow();
								}
							} else if (columnBook.isInserting() && columnBook.getValue("ORIGINALROW") != null)
							{
								final StorageReferenceDefinition refDef = (StorageReferenceDefinition)columnBook.getValue("REFERENCEDEFINITION");
								final MetaData refMetaData = (MetaData)columnBook.getValue("REFERENCED_METADATA");
								
								final String[] pkColumns = refMetaData.getPrimaryKeyColumnNames();									
								
								if (ArrayUtil.containsAll(refDef.getReferencedColumnNames(), pkColumns))
								{
									final String[] columns = new String[pkColumns.length];
									
									for (int j = 0; j < columns.length; j++)
									{
										columns[j] = formatIdentifier(refDef.getColumnName(pkColumns[j]));
									}
									
									String referencedTable = (String)columnBook.getValue("REFERENCED_TABLENAME");
									
									if (!referencedTable.startsWith("[") && !referencedTable.endsWith("]"))
									{
										int j = referencedTable.lastIndexOf(".");
										
										String rSchema;
										String rTable;
										
										if (j < 0)
										{
											rSchema = defaultSchema;
											rTable = formatIdentifier(referencedTable);
										} else
										{
											rSchema = referencedTable.substring(0, j);
											rTable = formatIdentifier(referencedTable.substring(j + 1));
										}
										
										int index = tableBook.searchNext(new Equals("SCHEMA", rSchema).and(new Equals("NAME", rTable)));
										if (index < 0)
										{
											final TreePathFinder tpf = new TreePathFinder(tableBook);
											
											debug("before " + tableBook.createDataRow(null));
											
											tableBook.insert(false);
											tableBook.setValues(new String[] {"SCHEMA", "NAME", "TYPE"}, new Object[]{rSchema, rTable, "TABLE"});
											debug("Create referenced table " + tableBook.createDataRow(null));
											tableBook.saveSelectedRow();	      
	
											final String referencedShortTableName = getTableShortName(rTable);
											
											final ColumnMetaData[] columnMetaData = refMetaData.getColumnMetaData();
											for (j = 0; j < columnMetaData.length; j++)
											{
												final ColumnMetaData columnMetaDataItem = columnMetaData[j];
												
												final IDataRow row = searchDataType(columnMetaDataItem, null);
												
												databaseColumnsBook.insert(false);
												
												databaseColumnsBook.setValues(new String[]
													{"NAME", "TYPE", "NULLABLE", "AUTO_INCREMENT", "LENGTH", "PRECISION", "SCALE", "DEFAULT_VALUE"},
													new Object[]
													{columnMetaDataItem.getName(),
													 row.getValue("DATATYPE"),
													 columnMetaDataItem.isNullable() ? "Y" : "N",
													 columnMetaDataItem.isAutoIncrement() ? "Y" : "N",
													 row.getValue("LENGTH"),
													 row.getValue("PRECISION_"),
													 row.getValue("SCALE"),
													 row.getValue("DEFAULT_VALUE")
													});
													 
												debug("Add referenced column " + databaseColumnsBook.createDataRow(null));
												databaseColumnsBook.saveSelectedRow();
											}			
											
											String columnNames = Arrays.toString(refMetaData.getPrimaryKeyColumnNames());
											columnNames = columnNames.substring(1, columnNames.length() - 1).replace(", ", ",");
											
											String primaryKeyName = formatIdentifier(referencedShortTableName + "_PK");
											if (constraintBook.searchNext(new Equals("TYPE", "PK")) < 0)
											{
												try
												{
													constraintBook.insert(false);
													constraintBook.setValues(new String[] {"CONSTRAINT_NAME", "TYPE", "COLUMNS"}, new Object[]{primaryKeyName, "PK", columnNames});
													constraintBook.saveSelectedRow();
												} catch (ModelException me)
												{
													try
													{
														@SuppressWarnings("unchecked")
													    List<String> pks = (List< String>)connection.call("database", "getPKs", new Object[] {applicationBook.getValue("URL"),
																		                                                                       applicationBook.getValue("USERNAME"),
																		                                                                       applicationBook.getValue("PASSWORD"),
																		                                                                       schemaName});
														int version = 2;
														
														primaryKeyName = formatIdentifier(referencedShortTableName + version + "_PK");
														while(pks.contains(primaryKeyName))
														{
															version++;
															primaryKeyName = formatIdentifier(referencedShortTableName + version + "_PK");
														}
														constraintBook.setValues(new String[] {"CONSTRAINT_NAME", "TYPE", "COLUMNS"}, new Object[]{primaryKeyName, "PK", columnNames});
														constraintBook.saveSelectedRow();
													} catch (Throwable th2)
													{
														debug(new Object[]{th2});
														throw new ModelException(th2);
													}
												}
											} else
											{
												constraintBook.setSelectedRow(index);
											}
											
											debug("Add referenced primary key " + constraintBook.createDataRow(null));
											
											String representationNames = Arrays.toString(refMetaData.getRepresentationColumnNames());
											representationNames = representationNames.substring(1, representationNames.length() - 1).replace(", ", ",");
											
											boolean saved = false;
											Throwable saveThrowable = null;
											
											for (j = 0; !saved && j < 20; j++)
											{
												try
												{
													String cName = primaryKeyName.substring(0, primaryKeyName.length() - 3) + (j == 0 ? "" : ("" + (j + 1))) + formatIdentifier("_UK");
													
													constraintBook.insert(false);
													constraintBook.setValues(new String[] {"CONSTRAINT_NAME", "TYPE", "COLUMNS"}, new Object[]{cName, "UK", representationNames});
													constraintBook.saveSelectedRow();
													
													saveThrowable = null;
													saved = true;
												} catch (Throwable th)
												{
													constraintBook.restoreSelectedRow();
													
													saveThrowable = th;
												}
											}
											
											if (saveThrowable != null)
											{
												debug(new Object[]{saveThrowable});
												debug("Unique Key could not be created!");
											}
	
											tpf.selectTreePath();
	
											debug("after " + tableBook.createDataRow(null));
										}
										
										String columnNames = Arrays.toString(columns);
										columnNames = columnNames.substring(1, columnNames.length() - 1).replace(", ", ",");
										
										String referencedColumns = Arrays.toString(pkColumns);
										referencedColumns = referencedColumns.substring(1, referencedColumns.length() - 1).replace(", ", ",");
										
										boolean saved = false;
										Throwable saveThrowable = null;
										
										for (j = 0; !saved && j < 20; j++)
										{
											try
											{
												String cName = shortTableName + (j == 0 ? "" : ("" + (j + 1))) + "_" + columnNames.replace("_ID", "").replace(",", "") + "_FK";
												
												if (cName.length() > maxColumnLength) 
												{
													cName = cName.substring(0, maxColumnLength - 3) + "_FK";
												}
												
												constraintBook.insert(false);
												constraintBook.setValues(new String[] {"CONSTRAINT_NAME", "TYPE", "COLUMNS", "REF_TABLE_NAME", "REF_TABLE_SCHEMA", "REF_COLUMNS"}, new Object[]{cName, "FK", columnNames, rTable, rSchema, referencedColumns});
												debug("create foreign key " + constraintBook.createDataRow(null));
												constraintBook.saveSelectedRow();
												
												saveThrowable = null;
												saved = true;
											} catch (Throwable th)
											{
												constraintBook.restoreSelectedRow();
												
												saveThrowable = th;
											}
										}
										
										if (saveThrowable != null)
										{
											debug(new Object[]{saveThrowable});
										}
									}
								}
							}
						}
					}
					
					final String[] visibleColumnNames = visibleColumns.toArray(new String[visibleColumns.size()]);
					mapColumn2Editor.put(storageName + ".editors", visibleColumnNames);
					mapColumn2Editor.put(storageName + ".visible", visibleColumnNames);
					
					if (!tableName.contains("`"))
					{
						tableName = tableName.toUpperCase();
					}
				}
			
				updateStorageAndLinks(storageName, schemaName, tableName);
			}
			
			// detail books without an explicit master reference the book of the first table
			if (referenceDefinition != null && referenceDefinition.getReferencedDataBook() == null)
			{
				referenceDefinition.setReferencedDataBook(first);
			}
						
			final RemoteDataBook oldRemoteDatabook = createOrUpdateRemoteDataBook(storageName, dataBook, referenceDefinition, deleteCascade, doInsert, doUpdate, doDelete, readonly, oldFieldNames2NewFieldNames);		
			if (tableSort.intValue() == 0)
			{
				first = oldRemoteDatabook;
			}
		}
	}
	
	public void processModifyDataObjects() throws Throwable
	{
		EmbeddedApplication currentApplication = getWizardManager().getVisionX().getCurrentApplication();
		if (currentApplication != null) 
		{
			currentApplication.clearGlobalMetaData();
		}
			
		connection.call("resourceAccess", "clearMetaDataCache", new Object[] {currentApplication.getApplicationName()});
			
		createOrUpdateDataObjects();
		
		connection.call("resourceAccess", "clearMetaDataCacheAndReopenScreen", new Object[] {currentApplication.getApplicationName(), rdbWorkScreens.getValueAsString("CLASSNAME")});
		
		designer.doReloadAllWorkScreens();
	}
	
	public boolean isShowVisibleFlagForEditors()
	{
		return showVisibleFlagForEditors;
	}

	public void setShowVisibleFlagForEditors(boolean showVisibleFlagForEditors)
	{
		this.showVisibleFlagForEditors = showVisibleFlagForEditors;
	}
  
	public boolean isHideAlwaysLegend()
	{
		return hideAlwaysLegend;
	}

	public void setHideAlwaysLegend(boolean hideAlwaysLegend)
	{
		this.hideAlwaysLegend = hideAlwaysLegend;
	}    
	
	/**
	 * @see com.obnodor.visionx.wizards.workscreen.AbstractWorkScreenDataPage#getDataBook()
	 */
	public IDataBook getDataBook()
	{
		return columnBook;
	}

	/**
	 * The subclass of {@link StorageReferenceDefinition} extends the latter by 
	 * a mapping of deleted columns.
	 * 
	 * @see StorageReferenceDefinition
	 */
	public static class ExtendedReferenceDefinition extends StorageReferenceDefinition
	{
	    /** The mapping of deleted columns. */
	    private Map<String, String> deletedColumnMappings = new HashMap<String, String>();

	    /**
	     * Creates a new instance.
	     */
	    public ExtendedReferenceDefinition()
	    {
	        super();
	    }
    
	    /**
	     * Creates a new instance from an existing reference definition.
	     * @param referenceDefinition an existing reference definition.
	     */
	    public ExtendedReferenceDefinition(StorageReferenceDefinition referenceDefinition)
	    {
	        super(referenceDefinition.getColumnNames(), referenceDefinition.getReferencedStorage(), referenceDefinition.getReferencedColumnNames());
	    }

	    /**
	     * {@inheritDoc}
	     */
	    @Override
	    public boolean equals(Object other)
	    {
	        if (other instanceof StorageReferenceDefinition)
	        {
	            return super.equals(new ExtendedReferenceDefinition((StorageReferenceDefinition)other));
	        }
	        else
	        {
	            return false;
	        }
	    }
    
	    /**
	     * {@inheritDoc}
	     */
	    @Override
	    public int hashCode()
	    {
	        return super.hashCode();
	    }

	    /** @return the mapping of deleted columns. */
	    public Map<String,String> getDeletedColumnMappings()
	    {
	        return deletedColumnMappings;
	    }
	}

}
