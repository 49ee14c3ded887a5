package com.obnodor.visionx.wizards.workscreen;

import com.obnodor.apps.components.NavigationTable;
import com.obnodor.rad.model.mem.MemDataBook;
import com.obnodor.rad.model.remote.RemoteDataBook;
import com.obnodor.visionx.VisionXUtil;
import com.obnodor.visionx.components.SimpleGroupPanel;
import com.obnodor.visionx.designer.UIDesigner;
import com.obnodor.visionx.wizard.Wizard;
import java.math.BigDecimal;
import jvx.rad.genui.UIDimension;
import jvx.rad.genui.UIImage;
import jvx.rad.genui.celleditor.UIChoiceCellEditor;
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
import jvx.rad.model.ColumnView;
import jvx.rad.model.IDataBook;
import jvx.rad.model.TreePathFinder;
import jvx.rad.model.condition.ICondition;
import jvx.rad.remote.AbstractConnection;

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
	
	/** The group panel2. */
	private SimpleGroupPanel groupPanel2 = new SimpleGroupPanel();
	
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
	private MemDataBook tableBook;
	
	/** The resource book. */
	private MemDataBook resourceBook;
	
	/** The combobox book. */
	private MemDataBook comboBoxBook;
	
	/** The column book. */
	MemDataBook columnBook;
	
	/** The combobox info book. */
	private MemDataBook columnBook2;
	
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
		
		// The data books bound further down, such as columnBook, columnBook2 and
		// existingTableDataBook, have no field initializer. This call must therefore run before
		// any setDataBook or setDataRow below, or those components would be bound to null.
		initializeModel();
		
		setName("Data/Informations");

		moreButton.setText("More...");
		moreButton.setFont(DEFAULT_FONT_BOLD);
		moreButton.setFocusable(false);
		moreButton.setBorderOnMouseEntered(true);
		// Listeners are registered by method name and resolved at runtime, so renaming
		// doDeveloperView breaks the button without a compile error. The same applies to every
		// string-named handler and cell formatter in this constructor.
		moreButton.eventAction().addListener(this, "doDeveloperView");
		
		allowChangesToggle.setText("Database changes");
		allowChangesToggle.setImage(UIImage.getImage("/com/obnodor/visionx/images/wizards/workscreen/lock.png"));
		// A null background is passed so that the toggle does not set a background colour of its
		// own.
		allowChangesToggle.setBackground(null);
		allowChangesToggle.eventAction().addListener(this, "doAllowDatabaseChanges");
		allowChangesToggle.setMargins(2,5,2,5);
		allowChangesToggle.setImageTextGap(9);
		allowChangesToggle.setFocusable(false);
		allowChangesToggle.setForeground(VisionXUtil.COLOR_INFOBLUE);
		
		// This table edits columnBook, and every detail editor below binds to the same book.
		// Moving the selection here therefore changes what all the detail groups show.
		navigationTable.setDataBook(columnBook);
		navigationTable.setToolBarArea(0);
		navigationTable.setToolBarMovable(false);
		navigationTable.setRowHeight(22);
		// The height of the column table is kept between 280 and 350 pixels. The width is
		// unbounded.
		navigationTable.setMinimumSize(0, 280);
		navigationTable.setMaximumSize(Integer.MAX_VALUE, 350);
		navigationTable.setSortOnHeaderEnabled(false);
		navigationTable.setRestoreVisible(true);
		navigationTable.setExportVisible(false);
		// The table cells are formatted by doFormatCellForTable, which is looked up by name in the
		// same way as the listeners.
		navigationTable.setCellFormatter(this,"doFormatCellForTable");
		
		navigationTable.eventMouseClicked().addListener(this, "doMouseClicked");
		
		panel.setLayout(formLayout);
		// The label spans from column 0 to the second-to-last column. The last column, -1, is left
		// free for moreButton on the same row.
		panel.add(label, formLayout.getConstraints(0, 0, -2, 0));
		panel.add(moreButton,formLayout.getConstraints(-1, 0));
        
		bottomLayout.setMargins(0, 10, 10, 10);
		centerPanel.setLayout(bottomLayout);
		// The constraints run to -1,-1, so the table stretches to the right and bottom edges
		// inside the 10-pixel margins.
		centerPanel.add(navigationTable, bottomLayout.getConstraints(0, 0, -1, -1));
		
		labelCaption.setText("Label");
		labelEditor.setDataRow(columnBook);
		labelEditor.setColumnName("LABEL");
		
		columnNameCaption.setText("Columnname");
		columnNameEditor.setDataRow(columnBook);
		columnNameEditor.setColumnName("COLUMNNAME");
		
		datatypeCaption.setText("Datatype");
		datatypeImageEditor.setDataRow(columnBook);
		datatypeImageEditor.setColumnName("DATATYPE_IMAGE");
		// The datatype image is display only, and the datatype itself is edited through
		// columnEditor on the same row.
		datatypeImageEditor.setEnabled(false);
		
		columnEditor.setDataRow(columnBook);
		columnEditor.setColumnName("DATATYPE_NAME");
		// This editor uses its own formatter, doFormatCell, which is separate from the one used by
		// the table.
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
		// Precision and scale both use a narrow 40-pixel maximum width because they share one row.
		precisionEditor.setMaximumSize(40, Integer.MAX_VALUE);
		
		scaleEditor.setDataRow(columnBook);
		scaleEditor.setColumnName("DATATYPE_SCALE");
		scaleEditor.setMaximumSize(40, Integer.MAX_VALUE);
		
		celleditorCaption.setText("Celleditor");
		celleditorEditor.setDataRow(columnBook);
		celleditorEditor.setColumnName("DATATYPE_CELLEDITORNAME");		
		// The cell editor name is display only and cannot be edited from this page.
		celleditorEditor.setEnabled(false);
		celleditorEditor.setMaximumSize(80, Integer.MAX_VALUE);
		
		mandatoryCaption.setText("Mandatory");
		nullableEditor.setDataRow(columnBook);
		nullableEditor.setColumnName("NULLABLE");		
		
		filterLabel.setText("Visible");
		filterEditor.setDataRow(columnBook);
		filterEditor.setColumnName("VISIBLE");
		
		createButton.setText("Make Combobox");
		createButton.setImage(UIImage.getImage("/com/obnodor/visionx/images/wizards/workscreen/inputfield_to_combobox.png"));
		createButton.setMinimumSize(new UIDimension(0, 0));
		createButton.setMargins(0, 5, 0, 5);
		createButton.setHorizontalAlignment(0);
		createButton.eventAction().addListener(this, "doConvertToCombobox");
		createButton.setFocusable(false);
		
		defineComboboxButton.setText("Define Combobox");
		defineComboboxButton.setImage(UIImage.getImage("/com/obnodor/visionx/images/wizards/workscreen/inputfield_to_combobox.png"));
		defineComboboxButton.setMinimumSize(new UIDimension(0, 0));
		defineComboboxButton.setMargins(0, 5, 0, 5);
		defineComboboxButton.setHorizontalAlignment(0);
		defineComboboxButton.eventAction().addListener(this, "doUserDefinedCombobox");
		defineComboboxButton.setFocusable(false);
		
		insertButton.setText("Make Subtable");
		insertButton.setImage(UIImage.getImage("/com/obnodor/visionx/images/wizards/workscreen/inputfield_to_table.png"));
		insertButton.setMinimumSize(new UIDimension(0, 0));
		insertButton.setMargins(0, 5, 0, 5);
		insertButton.setHorizontalAlignment(0);
		insertButton.eventAction().addListener(this, "doConvertToTable");
		insertButton.setFocusable(false);
		
		actionToolBar.add(createButton);
		actionToolBar.add(defineComboboxButton);
		actionToolBar.add(insertButton);
		
		// The combobox and subtable actions appear in the navigation table's own tool bar rather
		// than in a separate panel.
		navigationTable.addToolBar(actionToolBar);
		
		datatypeDetailsLayout.setMargins(0, 0, 0, 0);
		
		groupPanel2.setMinimumSize(0, 0);
		groupPanel2.setText("Datatype Details");
		groupPanel2.setLayout(datatypeDetailsLayout);
		groupPanel2.add(typeCaption, datatypeDetailsLayout.getConstraints(0, 0));
		groupPanel2.add(typeEditor, datatypeDetailsLayout.getConstraints(1, 0, -1, 0));
		
		groupPanel2.add(lengthCaption, datatypeDetailsLayout.getConstraints(0, 1));
		groupPanel2.add(lengthEditor, datatypeDetailsLayout.getConstraints(1, 1, -1, 1));
		
		groupPanel2.add(precisionCaption, datatypeDetailsLayout.getConstraints(0, 2));
		// Precision stops at the second-to-last column so that scaleEditor fits into the last
		// column of the same row.
		groupPanel2.add(precisionEditor, datatypeDetailsLayout.getConstraints(1, 2, -2, 2));
		groupPanel2.add(scaleEditor, datatypeDetailsLayout.getConstraints(-1, 2));
		
		groupPanel2.add(celleditorCaption, datatypeDetailsLayout.getConstraints(0, 3));
		groupPanel2.add(celleditorEditor, datatypeDetailsLayout.getConstraints(1, 3, -1, 3));
		
		// The same anchor configuration string is used for the column, combobox and table detail
		// groups. Because those groups are stacked in one cell, this keeps their edges aligned
		// when one replaces another. Change all three together.
		columnDetailsLayout.setAnchorConfiguration("l0=5,r0=20,l1=-15,t0=-21,b0=20,t1=10");
		
		groupPanel.setMinimumSize(0, 0);
		// The leading spaces in the title leave room for the icon that is placed in cell 0,0 of
		// the same group.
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
		groupPanel.add(groupPanel2, columnDetailsLayout.getConstraints(1, 4, -1, 4));
		groupPanel.add(mandatoryCaption, columnDetailsLayout.getConstraints(1, 5));
		groupPanel.add(nullableEditor, columnDetailsLayout.getConstraints(2, 5));
		groupPanel.add(filterLabel, columnDetailsLayout.getConstraints(1, 6));
		groupPanel.add(filterEditor, columnDetailsLayout.getConstraints(2, 6));
		
		comboTableCaption.setText("Table");
		// The combobox group's table label and the table group's table label both edit LABEL of
		// columnBook, just like labelEditor does.
		comboLabelEditor.setDataRow(columnBook);
		comboLabelEditor.setColumnName("LABEL");
		
		referencedTableCaption.setText("Tablename");
		referencedTableEditor.setDataRow(columnBook);
		referencedTableEditor.setColumnName("REFERENCED_TABLENAME");
		
		// joinsTable and filterDependencyTable share columnBook2, so both tabs show the same rows.
		// The filter tab differs only by its column view.
		joinsTable.setDataBook(columnBook2);
		joinsTable.setMaximumSize(Integer.MAX_VALUE, 300);
		joinsTable.setToolBarVisible(false);
		joinsTable.setSortOnHeaderEnabled(false);
		joinsTable.setShowSelection(false);
		joinsTable.setShowFocusRect(false);
		// Both combobox info tables use the same formatter, doComboBoxInfoFormatCell.
		joinsTable.setCellFormatter(this,"doComboBoxInfoFormatCell");
		
		filterDependencyTable.setDataBook(columnBook2);
		// Only these two columns are shown in the filter dependency tab.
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
		
		// The tabset spans to -1,-1 and so takes all the remaining space at the bottom right of
		// the combobox group.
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
		masterTableEditor.setColumnName("MASTER_LABEL");
		
		referenceEditor.setHorizontalAlignment(0);
		referenceEditor.setDataRow(columnBook);
		referenceEditor.setColumnName("DELETECASCADE");
		
		insertEnabledEditor.setDataRow(columnBook);
		insertEnabledEditor.setColumnName("INSERTENABLED");
		
		updateEnabledEditor.setDataRow(columnBook);
		updateEnabledEditor.setColumnName("UPDATEENABLED");
		
		deleteEnabledEditor.setDataRow(columnBook);
		deleteEnabledEditor.setColumnName("DELETEENABLED");
		
		readOnlyEditor.setHorizontalAlignment(0);
		readOnlyEditor.setDataRow(columnBook);
		readOnlyEditor.setColumnName("READONLY");
		
		flagsLayout.setMargins(0, 0, 0, 0);
		flagsPanel.setLayout(flagsLayout);
		
		flagsPanel.add(insertEnabledEditor, flagsLayout.getConstraints(0, 0));
		flagsPanel.add(updateEnabledEditor, flagsLayout.getConstraints(1, 0));
		flagsPanel.add(deleteEnabledEditor, flagsLayout.getConstraints(2, 0));
		
		// Read only sits on the second row and spans columns 0 to 2, under the three insert,
		// update and delete flags.
		flagsPanel.add(readOnlyEditor, flagsLayout.getConstraints(0, 1, 2, 1));
		
		// This grid only displays existingTableDataBook, with its tool bar, header sorting and
		// selection highlight turned off.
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
		// The short tablename editor has no end column, unlike the rows above and below it, so it
		// does not stretch to the right edge.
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
		// The existing-table grid fills the rest of the table group down to the bottom-right
		// corner.
		tableDetailsGroup.add(databaseTable, tableDetailsLayout.getConstraints(1, 6, -1, -1));
		
		// The top margin of 18 pixels leaves space above the stacked detail groups.
		eastLayout.setMargins(18, 0, 6, 5);
		
		// the three detail groups share the same cell
		detailPanel.setPreferredSize(350, 350);
		detailPanel.setLayout(eastLayout);
		// All three groups get the same constraints, so they occupy the same area of detailPanel.
		// tableDetailsGroup is added last.
		detailPanel.add(groupPanel, eastLayout.getConstraints(0, 0, -1, -1));
		detailPanel.add(comboDetailsGroup, eastLayout.getConstraints(0, 0, -1, -1));
		detailPanel.add(tableDetailsGroup, eastLayout.getConstraints(0, 0, -1, -1));

		setLayout(borderLayout);
		add(panel, "North");
		add(centerPanel, "Center");
		// North holds the caption and the More button, Center holds the column table, and East
		// holds the detail groups.
		add(detailPanel, "East");
	}
}
