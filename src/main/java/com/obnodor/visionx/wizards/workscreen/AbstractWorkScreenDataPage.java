package com.obnodor.visionx.wizards.workscreen;

import com.obnodor.apps.projx.ProjXUtil;
import com.obnodor.rad.model.mem.MemDataBook;
import com.obnodor.util.ArrayUtil;
import com.obnodor.util.type.StringUtil;
import com.obnodor.visionx.VisionXUtil;
import com.obnodor.visionx.designer.SimpleJavaSource;
import com.obnodor.visionx.designer.UIDesigner;
import com.obnodor.visionx.util.SharedUtil;
import com.obnodor.visionx.wizard.Wizard;
import com.obnodor.visionx.wizard.WizardPage;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

import jvx.rad.genui.UIColor;
import jvx.rad.genui.UIFont;
import jvx.rad.genui.UIImage;
import jvx.rad.genui.celleditor.UIChoiceCellEditor;
import jvx.rad.genui.celleditor.UIDateCellEditor;
import jvx.rad.genui.celleditor.UILinkedCellEditor;
import jvx.rad.genui.celleditor.UINumberCellEditor;
import jvx.rad.genui.control.UICellFormat;
import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.ColumnView;
import jvx.rad.model.IDataBook;
import jvx.rad.model.IDataPage;
import jvx.rad.model.IDataRow;
import jvx.rad.model.IRowDefinition;
import jvx.rad.model.ModelException;
import jvx.rad.model.RowDefinition;
import jvx.rad.model.SortDefinition;
import jvx.rad.model.condition.Equals;
import jvx.rad.model.condition.GreaterEquals;
import jvx.rad.model.condition.ICondition;
import jvx.rad.model.condition.LikeIgnoreCase;
import jvx.rad.model.condition.LikeReverseIgnoreCase;
import jvx.rad.model.datatype.BigDecimalDataType;
import jvx.rad.model.datatype.BinaryDataType;
import jvx.rad.model.datatype.BooleanDataType;
import jvx.rad.model.datatype.StringDataType;
import jvx.rad.model.datatype.TimestampDataType;
import jvx.rad.model.reference.ReferenceDefinition;
import jvx.rad.model.ui.ICellEditor;
import jvx.rad.model.ui.ITableControl;
import jvx.rad.persist.ColumnMetaData;
import jvx.rad.ui.IFont;
import jvx.rad.ui.IImage;
import jvx.rad.ui.celleditor.IComboCellEditor;
import jvx.rad.ui.celleditor.IDateCellEditor;
import jvx.rad.ui.celleditor.ILinkedCellEditor;
import jvx.rad.ui.celleditor.INumberCellEditor;
import jvx.rad.ui.control.ICellFormat;
import jvx.rad.ui.control.IEditor;

/**
 * Superclass for all WorkScreen wizard pages that need access to database. Contains
 * several utility methods.
 *
 */
public class AbstractWorkScreenDataPage extends WizardPage {
	/** Standard icon for a text entry */
	public static final String ICO_TEXT = "/com/obnodor/visionx/images/wizards/workscreen/text.png";
	/** Standard icon for a number entry */
	public static final String ICO_NUMBER = "/com/obnodor/visionx/images/wizards/workscreen/number.png";
	/** Standard icon for a date entry */
	public static final String ICO_DATE = "/com/obnodor/visionx/images/wizards/workscreen/date.png";
	/** Standard icon for a binary entry */
	public static final String ICO_BINARY = "/com/obnodor/visionx/images/wizards/workscreen/binary.png";
	/** Standard icon for a boolean entry */
	public static final String ICO_CHECKBOX = "/com/obnodor/visionx/images/wizards/workscreen/checkbox.png";
	/** Standard icon for an editor entry */
	public static final String ICO_INPUTFIELD = "/com/obnodor/visionx/images/wizards/workscreen/inputfield.png";
	/** Standard icon for a combobox entry */
	public static final String ICO_COMBOBOX = "/com/obnodor/visionx/images/wizards/workscreen/combobox.png";
	/** Icon for an indented combobox entry (not the first and not the last) */
	public static final String ICO_COMBOBOX_MID = "/com/obnodor/visionx/images/wizards/workscreen/combobox_mid.png";
	/** Icon for an indented combobox entry (the last) */
	public static final String ICO_COMBOBOX_END = "/com/obnodor/visionx/images/wizards/workscreen/combobox_end.png";
	/** Standard icon for a table entry */
	public static final String ICO_LIST = "/com/obnodor/visionx/images/wizards/workscreen/list.png";
	/** Standard icon for an opened table bracket */
	public static final String ICO_LIST_OPEN = "/com/obnodor/visionx/images/wizards/workscreen/list_open.png";
	/** Standard icon for a closed table bracket */
	public static final String ICO_LIST_CLOSE = "/com/obnodor/visionx/images/wizards/workscreen/list_close.png";
	/** Standard icon for an editor entry followed by a combobox */
	public static final String ICO_INPUT_TO_COMBO = "/com/obnodor/visionx/images/wizards/workscreen/inputfield_to_combobox.png";
	/** Standard icon for an editor entry followed by a table */
	public static final String ICO_INPUT_TO_TABLE = "/com/obnodor/visionx/images/wizards/workscreen/inputfield_to_table.png";
	/** Standard icon for a user (query) view */
	public static final String ICO_USER_VIEW = "/com/obnodor/visionx/images/wizards/workscreen/userview.png";
	/** Standard icon for a ProjX view */
	public static final String ICO_PROJX_VIEW = "/com/obnodor/visionx/images/wizards/workscreen/projxview.png";
	/** Standard icon for a user table */
	public static final String ICO_USER_TABLE = "/com/obnodor/visionx/images/wizards/workscreen/usertable.png";
	/** Standard icon for a ProjX table */
	public static final String ICO_PROJX_TABLE = "/com/obnodor/visionx/images/wizards/workscreen/projxtable.png";
	/** Standard icon for a storage artifact */
	public static final String ICO_STORAGE = "/com/obnodor/visionx/images/wizards/workscreen/storage.png";
	/** Standard icon for locked input fields */
	public static final String ICO_LOCK = "/com/obnodor/visionx/images/wizards/workscreen/lock.png";
	/** Standard icon for unlocked/editable input fields */
	public static final String ICO_UNLOCK = "/com/obnodor/visionx/images/wizards/workscreen/unlock.png";

	/** The default font with bold style */
	public static final IFont DEFAULT_FONT_BOLD = UIFont.getDefaultFont().deriveFont(IFont.BOLD);
	/** The default font with bold and italic style */
	public static final IFont DEFAULT_FONT_ITALIC = UIFont.getDefaultFont().deriveFont(IFont.BOLD | IFont.ITALIC);
	/** The default font with bold style and size 13 */
	public static final IFont DEFAULT_FONT13_BOLD = UIFont.getDefaultFont().deriveFont(IFont.BOLD, 13);
	/** The standard colors of a combobox bracket */
	public static final UIColor[] DEFAULT_COLORS = new UIColor[] {UIColor.white, new UIColor(16053492), UIColor.white, new UIColor(12052479), new UIColor(11724287), new UIColor(12052479), new UIColor(16099753), new UIColor(16220545), new UIColor(16099753), new UIColor(16119502), new UIColor(15922601), new UIColor(16119502)};
	/** The standard indent of a combobox bracket */
	public static final int[] DEFAULT_INDENTS = new int[] {0, 19, 19, 0, 19, 19, 0, 19, 19, 0, 19, 19};

	/** The standard cell format for a normal row */
	public static final UICellFormat[] CELL = createCellFormats(new UICellFormat(null, null, null, null), null, false);
	/** The standard cell format for a combobox row */
	public static final UICellFormat[] CELL_COMBOBOX = createCellFormats(new UICellFormat(null, null, DEFAULT_FONT_ITALIC, UIImage.getImage(ICO_COMBOBOX)), null, true);
	/** The standard cell format for an indented (not first or last) combobox row */
	public static final UICellFormat[] CELL_INDENT_COMBOBOX_MID = createCellFormats(new UICellFormat(null, null, null, UIImage.getImage(ICO_COMBOBOX_MID)), null, true);
	/** The standard cell format for an indented (last) combobox row */
	public static final UICellFormat[] CELL_INDENT_COMBOBOX_END = createCellFormats(new UICellFormat(null, null, null, UIImage.getImage(ICO_COMBOBOX_END)), null, true);
	/** The standard cell format for an indented (not first and not last) line */
	public static final UICellFormat[] CELL_INDENT = createCellFormats(new UICellFormat(null, null, null, UIImage.getImage(ICO_INPUTFIELD)), null, true);
	/** The standard cell format for an opened table bracket */
	public static final UICellFormat[] CELL_TABLE_OPEN = createCellFormats(new UICellFormat(null, null, DEFAULT_FONT13_BOLD, UIImage.getImage(ICO_LIST_OPEN)), UIImage.getImage(ICO_LIST), false);
	/** The standard cell format for an closed table bracket */
	public static final UICellFormat[] CELL_TABLE_CLOSE = createCellFormats(new UICellFormat(null, null, DEFAULT_FONT13_BOLD, UIImage.getImage(ICO_LIST_CLOSE)), UIImage.getImage(ICO_LIST), false);

	/** The standard data types (from DIC) that should be readonly for the user */
	public static final String[] DATATYPE_COLUMNS_READONLY = {"DATATYPE_DATATYPE", "DATATYPE_DATATYPENAME", "DATATYPE_TYPE_IDENTIFIER", "DATATYPE_CLASS", "DATATYPE_LENGTH", "DATATYPE_PRECISION_", "DATATYPE_SCALE", "DATATYPE_SIGNED", "DATATYPE_DEFAULT_VALUE"};
	/** The DIC data type columns. */
	public static final String[] DATATYPE_COLUMNS = {"DATATYPE_ID", "DATATYPE_NAME", "DATATYPE_DATATYPE", "DATATYPE_DATATYPENAME", "DATATYPE_TYPE_IDENTIFIER", "DATATYPE_CLASS", "DATATYPE_LENGTH", "DATATYPE_PRECISION_", "DATATYPE_SCALE", "DATATYPE_SIGNED", "DATATYPE_DEFAULT_VALUE", "DATATYPE_CELLEDITOR", "DATATYPE_CELLEDITORNAME", "DATATYPE_IMAGE"};
	/** The DIC data type columns referenced. */
	public static final String[] REFERENCED_DATATYPE_COLUMNS = {"ID", "NAME", "DATATYPE", "DATATYPENAME", "TYPE_IDENTIFIER", "CLASS", "LENGTH", "PRECISION_", "SCALE", "SIGNED", "DEFAULT_VALUE", "CELLEDITOR", "CELLEDITORNAME", "IMAGE"};
	/** Standard JVx data types columns. */
	public static final String[] JVXDATATYPE_COLUMNS = {"DATATYPE_DATATYPE", "DATATYPE_DATATYPENAME", "DATATYPE_TYPE_IDENTIFIER", "DATATYPE_CLASS", "DATATYPE_IMAGE", "DATATYPE_CELLEDITOR", "DATATYPE_CELLEDITORNAME"};
	/** Standard JVx data types columns referenced. */
	public static final String[] REFERENCED_JVXDATATYPE_COLUMNS = {"DATATYPE", "DATATYPENAME", "TYPE_IDENTIFIER", "CLASS", "IMAGE", "CELLEDITOR", "CELLEDITORNAME"};

	/** The cell formats for every datatype icon */
	protected HashMap<String, ICellFormat[]> dataTypeImages = new HashMap<String, ICellFormat[]>();

	/** The cell formats for every datatype icon mapped by its type identifier */
	private HashMap<BigDecimal, ICellFormat> cellFormatsByType = new HashMap<BigDecimal, ICellFormat>();
	
	/** The DIC model */
	protected IDataBook rdbDictionary;
	/** The DIC WorkScreen model */
	protected IDataBook rdbWorkScreens;
	/** The known JVx data types */
	protected MemDataBook dbJVxDataTypes;
	/** The known DIC data types */
	protected IDataBook rdbDatatypes;

	/** The cell editor for the data type name column in the DIC or workscreen model. */
	protected UILinkedCellEditor dataTypeLinkedCellEditor = new UILinkedCellEditor();
	/** The cell editor for the image name column in the DIC data types model */
	protected UIChoiceCellEditor imageDataTypeCellEditor = new UIChoiceCellEditor();

	/** The cell editor for the JVx data type name column */
	protected UILinkedCellEditor jvxDataTypeLinkedCellEditor = new UILinkedCellEditor();

	/** The data type for the JVx data type name column */
	protected StringDataType jvxDataTypeNameDataType = new StringDataType();
	/** The data type name column in the DIC or workscreen model */
	protected StringDataType dataTypeNameDataType = new StringDataType();
	/** The image name column in the DIC data types model */
	protected StringDataType imageDataType = new StringDataType();

	/**
	 * Creates a new instance of this class.
	 * 
	 * @param pWizard
	 *            the wizard this page belongs to
	 * @throws Exception
	 *             if a general error occurs
	 */
	public AbstractWorkScreenDataPage(Wizard pWizard) throws Exception {
		super(pWizard);

		initializeModelBase();
	}

	/**
	 * Initializes the DIC, workscreen and JVx datatypes models.
	 * @throws ModelException if a general error occurs
	 */
	protected void initializeModelBase() throws ModelException {
		RowDefinition rdDataType;

		rdbDictionary = getDataBook("dictionary");
		rdbWorkScreens = getDataBook("workScreens");
		
		// Known JVx data types.
		rdDataType = new RowDefinition();
		rdDataType.addColumnDefinition(new ColumnDefinition("DATATYPE"));
		rdDataType.addColumnDefinition(new ColumnDefinition("DATATYPENAME"));
		rdDataType.addColumnDefinition(new ColumnDefinition("TYPE_IDENTIFIER", new BigDecimalDataType()));
		rdDataType.addColumnDefinition(new ColumnDefinition("CLASS"));
		rdDataType.addColumnDefinition(new ColumnDefinition("IMAGE"));
		rdDataType.addColumnDefinition(new ColumnDefinition("CELLEDITOR"));
		rdDataType.addColumnDefinition(new ColumnDefinition("CELLEDITORNAME"));
		rdDataType.setColumnView(ITableControl.class, new ColumnView(new String[] {"DATATYPENAME"}));

		dbJVxDataTypes = new MemDataBook(rdDataType);
		dbJVxDataTypes.setName("dataTypes");
		dbJVxDataTypes.open();

		// Rows are inserted in a fixed order; the column order in setValues must follow the row
		// definition above.
		dbJVxDataTypes.insert(false);
		dbJVxDataTypes.setValues(null, new Object[] {"StringDataType", translate("Text"), BigDecimal.valueOf(Types.VARCHAR), StringDataType.class.getName(), ICO_TEXT, null, translate("Default Editor")});
		dbJVxDataTypes.insert(false);
		dbJVxDataTypes.setValues(null, new Object[] {"BigDecimalDataType", translate("Number"), BigDecimal.valueOf(Types.DECIMAL), BigDecimalDataType.class.getName(), ICO_NUMBER, null, translate("Default Editor")});
		dbJVxDataTypes.insert(false);
		dbJVxDataTypes.setValues(null, new Object[] {"TimestampDataType", translate("Date/Time"), BigDecimal.valueOf(Types.TIMESTAMP), TimestampDataType.class.getName(), ICO_DATE, null, translate("Default Editor")});
		dbJVxDataTypes.insert(false);
		dbJVxDataTypes.setValues(null, new Object[] {"BinaryDataType", translate("Binary"), BigDecimal.valueOf(Types.BINARY), BinaryDataType.class.getName(), ICO_BINARY, null, translate("Default Editor")});
		dbJVxDataTypes.insert(false);
		dbJVxDataTypes.setValues(null, new Object[] {"BooleanDataType", translate("Boolean"), BigDecimal.valueOf(Types.BOOLEAN), BooleanDataType.class.getName(), ICO_CHECKBOX, null, translate("Default Editor")});

		// Saving makes the memory rows permanent so later searches and links work on them.
		dbJVxDataTypes.saveAllRows();

		// Picking a JVx type copies all matching columns; both column arrays must keep the same
		// order and length.
		jvxDataTypeLinkedCellEditor.setLinkReference(new ReferenceDefinition(JVXDATATYPE_COLUMNS, dbJVxDataTypes, REFERENCED_JVXDATATYPE_COLUMNS));
		jvxDataTypeNameDataType.setCellEditor(jvxDataTypeLinkedCellEditor);
		
		// Create mapping between type identifiers and cellformats.
		cellFormatsByType.put(BigDecimal.valueOf(Types.VARCHAR), new UICellFormat(null, null, null, UIImage.getImage(ICO_TEXT)));
		cellFormatsByType.put(BigDecimal.valueOf(Types.DECIMAL), new UICellFormat(null, null, null, UIImage.getImage(ICO_NUMBER)));
		cellFormatsByType.put(BigDecimal.valueOf(Types.TIMESTAMP), new UICellFormat(null, null, null, UIImage.getImage(ICO_DATE)));
		cellFormatsByType.put(BigDecimal.valueOf(Types.BINARY), new UICellFormat(null, null, null, UIImage.getImage(ICO_BINARY)));
		cellFormatsByType.put(BigDecimal.valueOf(Types.BOOLEAN), new UICellFormat(null, null, null, UIImage.getImage(ICO_CHECKBOX)));

		// Needs dbJVxDataTypes filled first, because DIC types take names and identifiers from it.
		initDataTypes();
		
		imageDataType.setCellEditor(imageDataTypeCellEditor);
		dataTypeNameDataType.setCellEditor(dataTypeLinkedCellEditor);
	}

	/**
	 * Initializes the data types from DIC
	 * @throws ModelException if a general error occurs
	 */
	protected void initDataTypes() throws ModelException {
		String image;
		String cellEditor;
		String cellEditorName;
		int row;
		int count;
		int nRow;
		ArrayUtil imageList;
		String[] imageArray;

		// Known DIC data types.
		rdbDatatypes = copyDataBook(getDataBook("dataTypes"), new ColumnDefinition("DATATYPENAME"), new ColumnDefinition("TYPE_IDENTIFIER"), new ColumnDefinition("CLASS"), new ColumnDefinition("CELLEDITORNAME"));
		translate(rdbDatatypes, new String[] {"NAME"}, new String[] {"NAME"});
		rdbDatatypes.setSort(new SortDefinition(new String[] {"SORT"}));
		rdbDatatypes.getRowDefinition().setColumnView(ITableControl.class, new ColumnView(new String[] {"NAME"}));

		imageList = new ArrayUtil();
		count = rdbDatatypes.getRowCount();
		for (row=0; row<count; row++)
		{
			rdbDatatypes.setSelectedRow(row);

			image      = rdbDatatypes.getValueAsString("IMAGE");
			cellEditor = rdbDatatypes.getValueAsString("CELLEDITOR");
			if (cellEditor != null)
			{
				// CELLEDITOR holds Java source; a factory call like "x.getPasswordCellEditor()" is
				// reduced to the text before "(", with "get" turned into "Custom" and "Cell" into
				// a space.
				nRow = cellEditor.indexOf('(');
				if (nRow >= 0)
				{
					cellEditor = cellEditor.substring(0, nRow).replace("get", "Custom").replace("Cell", " ");
				}
				nRow = cellEditor.lastIndexOf('.');
				if (nRow >= 0)
				{
					cellEditor = cellEditor.substring(nRow+1);
				}

				cellEditorName = translate(StringUtil.formatInitCap(cellEditor));
			}
			else
			{
				cellEditorName = translate("Default Editor");
			}
			rdbDatatypes.setValue("CELLEDITORNAME", cellEditorName);

			// Entries with a known JVx data type take their display name, type identifier and
			// class from the JVx list, so both lists agree.
			nRow = dbJVxDataTypes.searchNext(new Equals("DATATYPE", rdbDatatypes.getValue("DATATYPE")));
			if (nRow >= 0)
			{
				rdbDatatypes.setValues(new String[] {"DATATYPENAME", "TYPE_IDENTIFIER", "CLASS"}, dbJVxDataTypes.getDataRow(nRow).getValues(new String[] {"DATATYPENAME", "TYPE_IDENTIFIER", "CLASS"}));
			}

			// One cell format set per image, used by doFormatCell; duplicate images simply replace
			// the earlier entry but are added to the list again.
			dataTypeImages.put(image, createCellFormats(new UICellFormat(null, null, null, UIImage.getImage(image)), null, false));
			imageList.add(image);
		}
		// Values set in the loop are stored so later searches and links see them.
		rdbDatatypes.saveAllRows();

		imageArray = (String[])imageList.toArray(new String[imageList.size()]);
		imageDataTypeCellEditor.setAllowedValues(imageArray);
		imageDataTypeCellEditor.setImageNames(imageArray);
		
		// Set last, after the data types book is filled, so the link reads the final rows.
		dataTypeLinkedCellEditor.setLinkReference(new ReferenceDefinition(DATATYPE_COLUMNS, rdbDatatypes, REFERENCED_DATATYPE_COLUMNS));
	}

	/**
	 * Adds all data type columns to the given RowDefinition.
	 * 
	 * @param pRowDefinition the RowDefinition
	 * @throws ModelException if a general error occurs
	 */
	protected void addDataTypeColumnDefinitions(IRowDefinition pRowDefinition) throws ModelException {
		pRowDefinition.addColumnDefinition(new ColumnDefinition("DATATYPE_ID"));
		pRowDefinition.addColumnDefinition(new ColumnDefinition("DATATYPE_NAME", dataTypeNameDataType));
		pRowDefinition.addColumnDefinition(new ColumnDefinition("DATATYPE_DATATYPE"));
		pRowDefinition.addColumnDefinition(new ColumnDefinition("DATATYPE_DATATYPENAME", jvxDataTypeNameDataType));
		pRowDefinition.addColumnDefinition(new ColumnDefinition("DATATYPE_TYPE_IDENTIFIER", new BigDecimalDataType()));
		pRowDefinition.addColumnDefinition(new ColumnDefinition("DATATYPE_CLASS"));
		pRowDefinition.addColumnDefinition(new ColumnDefinition("DATATYPE_LENGTH", new BigDecimalDataType()));
		pRowDefinition.addColumnDefinition(new ColumnDefinition("DATATYPE_PRECISION_", new BigDecimalDataType()));
		pRowDefinition.addColumnDefinition(new ColumnDefinition("DATATYPE_SCALE", new BigDecimalDataType()));
		pRowDefinition.addColumnDefinition(new ColumnDefinition("DATATYPE_SIGNED"));
		pRowDefinition.addColumnDefinition(new ColumnDefinition("DATATYPE_DEFAULT_VALUE"));
		pRowDefinition.addColumnDefinition(new ColumnDefinition("DATATYPE_CELLEDITOR"));
		pRowDefinition.addColumnDefinition(new ColumnDefinition("DATATYPE_CELLEDITORNAME"));
		pRowDefinition.addColumnDefinition(new ColumnDefinition("DATATYPE_IMAGE", imageDataType));
	}

	/**
	 * Creates a cell format arrays for the given standard cell format and image. Indentation can be respected.
	 *  
	 * @param front the standard cell format
	 * @param forcedImage the image which is forced for every third cell, starting with the first
	 * @param indent <code>true</code> to respect indentation, <code>false</code> otherwise
	 * @return the cell format array
	 */
	protected static UICellFormat[] createCellFormats(UICellFormat front, IImage forcedImage, boolean indent) {
		UICellFormat[] cellFormats;
		UICellFormat cellFormat;
		IImage forcedFormatImage;
		int row;
		
		// Result length follows DEFAULT_COLORS; DEFAULT_INDENTS must have at least as many
		// entries.
		cellFormats = new UICellFormat[DEFAULT_COLORS.length];

		for (row = 0; row < cellFormats.length; row++) {
			// Every third cell, starting with the first, gets the forced image, matching the
			// groups of three in DEFAULT_COLORS and DEFAULT_INDENTS. Example: cells 0, 3, 6, 9
			// show the list icon.
			forcedFormatImage = forcedImage != null && row % 3 == 0 ? forcedImage : front.getImage();  
			cellFormat = new UICellFormat(DEFAULT_COLORS[row], front.getForeground(), front.getFont(), forcedFormatImage, indent ? DEFAULT_INDENTS[row] : 0);
			cellFormats[row] = cellFormat;
		}

		return cellFormats;
	}

	/**
	 * Searches for the datatype that fits submitted DIC column and selected cell editor.
	 * @param dictionaryColumn the DIC column
	 * @param isInputFieldSelected the selected cell editor
	 * @return the data type
	 * @throws ModelException if a general error occurs
	 */
	public final IDataRow searchDataType(ColumnMetaData dictionaryColumn, ICellEditor isInputFieldSelected) throws ModelException {
		return searchDataType(dictionaryColumn, isInputFieldSelected, false);
	}

	/**
	 * Searches for the datatype that fits submitted DIC column and selected cell editor.
	 * @param dictionaryColumn the DIC column
	 * @param isInputFieldSelected the selected cell editor
	 * @param pSimilar if <code>true</code> search for similar data types
	 * @return the data type
	 * @throws ModelException if a general error occurs
	 */
	public final IDataRow searchDataType(ColumnMetaData dictionaryColumn, ICellEditor isInputFieldSelected, boolean pSimilar) throws ModelException {
		return searchDataType(dictionaryColumn, isInputFieldSelected, pSimilar, false);
	}

	/**
	 * Searches for the datatype that fits submitted DIC column and selected cell editor.
	 * @param dictionaryColumn the DIC column
	 * @param isInputFieldSelected the selected cell editor
	 * @param pSimilar if <code>true</code> search for similar data types
	 * @param pDoNotRecognizeCellEditors do not recognize any cell editor that could be set
	 * @return the data type
	 * @throws ModelException if a general error occurs
	 */
	public final IDataRow searchDataType(ColumnMetaData dictionaryColumn, ICellEditor isInputFieldSelected, boolean pSimilar, boolean pDoNotRecognizeCellEditors) throws ModelException {
		BigDecimal block;
		BigDecimal frac;
		BigDecimal scale;
		String signed;
		IDataRow dataType;
		int row;
		IDataRow createDataType;
		String dataTypeName;
		String cellEditor;
		String cellEditorName;
		Object image = null;
		String imageName;
		SimpleJavaSource source;

		// Only VARCHAR (12) and BINARY (-2) columns carry a length; VARCHAR longer than 4000 and
		// every BINARY column get a null LENGTH, so they match data types without a length limit.
		// Example: VARCHAR(255) gives block 255, VARCHAR(8000) gives null.
		if (12 == dictionaryColumn.getTypeIdentifier() || -2 == dictionaryColumn.getTypeIdentifier())
		{
			block = dictionaryColumn.getPrecision() > 0 ? ((12 == dictionaryColumn.getTypeIdentifier() && dictionaryColumn.getPrecision() > 4000) || -2 == dictionaryColumn.getTypeIdentifier() ? null : BigDecimal.valueOf(dictionaryColumn.getPrecision())) : null;
			frac  = scale = null;
			signed = null;
		}
		else if (3 == dictionaryColumn.getTypeIdentifier())
		{
			block  = null;
			// DECIMAL (3) takes precision and scale only inside 1..38 and 0..38; anything outside
			// becomes null so it matches an unrestricted number type. Example: DECIMAL(10,2) gives
			// frac 10, scale 2, signed "Y" or "N".
			frac   = dictionaryColumn.getPrecision() > 0 && dictionaryColumn.getPrecision() <= 38 ? BigDecimal.valueOf(dictionaryColumn.getPrecision()) : null;
			scale  = dictionaryColumn.getScale() >= 0 && dictionaryColumn.getScale() <= 38 ? BigDecimal.valueOf(dictionaryColumn.getScale()) : null;
			signed = dictionaryColumn.isSigned() ? "Y" : "N";
		}
		else
		{
			block = frac = scale = null; 
			signed = null;
		}

		// Searches below run over all rows, so any filter left by the UI is removed first;
		// otherwise searchNext could miss the matching row.
		if (dbJVxDataTypes.getFilter() != null)
		{
			dbJVxDataTypes.setFilter(null);
		}

		source = (SimpleJavaSource)rdbWorkScreens.getValue("INSTANCES");

		// Assumes the column's type identifier is one of the five JVx types inserted in
		// initializeModelBase; for any other type row is negative and getDataRow is called with
		// that index.
		row = dbJVxDataTypes.searchNext(new Equals("TYPE_IDENTIFIER", BigDecimal.valueOf(dictionaryColumn.getTypeIdentifier())));
		dataType = dbJVxDataTypes.getDataRow(row);
		
		// With no cell editor chosen, a password editor is suggested only when a dictionary entry
		// with that data type has a name matching the column label, and the column is longer than
		// 2 characters.
		if (isInputFieldSelected == null && !pDoNotRecognizeCellEditors)
		{
			int dictionaryRow = -1;

			row = rdbDatatypes.searchNext(new Equals("DATATYPE", dataType.getValue("DATATYPE")).and(new LikeIgnoreCase("CELLEDITOR", "*password*")));
			if (row >= 0 && dictionaryColumn.getPrecision() > 2)
			{
				dictionaryRow = rdbDictionary.searchNext(new Equals("DATY_ID", rdbDatatypes.getDataRow(row).getValue("ID")).and(new LikeIgnoreCase("NAME", dictionaryColumn.getLabel())));
				if (dictionaryRow < 0)
				{
					// Second try with the reverse like, so the label may match the stored pattern
					// in either direction.
					dictionaryRow = rdbDictionary.searchNext(new Equals("DATY_ID", rdbDatatypes.getDataRow(row).getValue("ID")).and(new LikeReverseIgnoreCase("NAME", dictionaryColumn.getLabel())));
				}
			}

			if (dictionaryRow >= 0)
			{
				cellEditor     = rdbDatatypes.getDataRow(row).getValueAsString("CELLEDITOR");
				cellEditorName = rdbDatatypes.getDataRow(row).getValueAsString("CELLEDITORNAME");
				image          = rdbDatatypes.getDataRow(row).getValueAsString("IMAGE");
			}
			else
			{	
				cellEditor = cellEditorName = null;
			}
		}
		else if (source != null)
		{
			// A named constant wins over a field name; a field that only forwards the column's own
			// data type editor counts as no editor, so the default type can be used.
			cellEditor = source.findConstantDefinition(isInputFieldSelected, true);
			if (cellEditor == null)
			{
				cellEditor = source.getFieldName(isInputFieldSelected);
				if (cellEditor != null && cellEditor.contains(".getDataType().getCellEditor()"))
				{
					cellEditor = null;
				}
			}
			// Date and number editors are often created inline; their source expression is used,
			// with short class names made fully qualified so the value equals the CELLEDITOR text
			// stored in the data types.
			if (cellEditor == null && ((isInputFieldSelected instanceof IDateCellEditor) || (isInputFieldSelected instanceof INumberCellEditor)))
			{
				try
				{
					cellEditor = source.getValueSource(isInputFieldSelected);
					cellEditor = cellEditor.replace("ProjXUtil", ProjXUtil.class.getName());
					cellEditor = cellEditor.replace("UIDateCellEditor", UIDateCellEditor.class.getName());
					cellEditor = cellEditor.replace("UINumberCellEditor", UINumberCellEditor.class.getName());
				}
				catch (Throwable th)
				{
					debug("No source for CellEditor!", th);
				}
			}

			cellEditorName = cellEditor;
			if (cellEditorName != null)
			{
				// Same name derivation as in initDataTypes, so names found here equal those stored
				// there. Example: "ProjXUtil.getPasswordCellEditor()" becomes "CustomPassword
				// Editor" before init-capping.
				int nIndex = cellEditorName.indexOf('(');
				if (nIndex >= 0)
				{
					cellEditorName = cellEditorName.substring(0, nIndex).replace("get", "Custom").replace("Cell", " ");
				}
				nIndex = cellEditorName.lastIndexOf('.');
				if (nIndex >= 0)
				{
					cellEditorName = cellEditorName.substring(nIndex+1);
				}
				// A leftover ")" means the expression was not a plain factory call; no readable
				// name can be made, so the editor is dropped.
				if (cellEditorName.contains(")"))
				{
					cellEditor = cellEditorName = null;
				}
				else
				{
					cellEditorName = translate(StringUtil.formatInitCap(cellEditorName));
				}
			}
		}
		else
		{
			cellEditor = cellEditorName = null;
		}

		// Without editor source, the editor type or allowed values still set the shown name; a
		// column with allowed values is shown as a checkbox.
		if (cellEditor == null)
		{
			if (isInputFieldSelected instanceof IComboCellEditor)
			{
				cellEditorName = translate("Combobox Editor");
			}
			else if (dictionaryColumn.getAllowedValues() != null)
			{
				cellEditorName = translate("Checkbox Editor");
				image = ICO_CHECKBOX;
			}
		}
		
		if (rdbDatatypes.getFilter() != null)
		{
			rdbDatatypes.setFilter(null);
		}

		// Exact match first: same JVx type, length, precision, scale and editor source. Only when
		// no editor name is known at all is the editor ignored on a second try.
		row = rdbDatatypes.searchNext(new Equals("DATATYPE", dataType.getValue("DATATYPE")).and(new Equals("LENGTH", block)).and(new Equals("PRECISION_", frac)).and(new Equals("SCALE", scale)).and(new Equals("CELLEDITOR", cellEditor)));
		if (row < 0 && cellEditorName == null && !pDoNotRecognizeCellEditors)
		{
			row = rdbDatatypes.searchNext(new Equals("DATATYPE", dataType.getValue("DATATYPE")).and(new Equals("LENGTH", block)).and(new Equals("PRECISION_", frac)).and(new Equals("SCALE", scale)));
		}
		// A custom editor must never resolve to a data type without an editor, or the editor would
		// be lost.
		if (cellEditor != null && row >= 0 && rdbDatatypes.getDataRow(row).getValue("CELLEDITOR") == null)
		{
			row = -1;
		}

		if (row < 0)
		{
			ICondition condition;

			imageName = null;
			
			// Similar search accepts a type with at least the needed length, or at least the
			// needed precision and scale, then any type with the same editor.
			if (pSimilar)
			{
				if (block != null)
				{
					condition = new GreaterEquals("LENGTH", block);
				}
				else if (frac != null)
				{
					// Assumes scale is set whenever frac is; a null scale turns this into a null
					// comparison.
					condition = new GreaterEquals("PRECISION_", frac).and(new GreaterEquals("SCALE", scale));
				}
				else
				{
					condition = new Equals("LENGTH", null).and(new Equals("PRECISION_", null)).and(new Equals("SCALE", null));
				}
				row = rdbDatatypes.searchNext(new Equals("DATATYPE", dataType.getValue("DATATYPE")).and(condition).and(new Equals("CELLEDITOR", cellEditor)));
				if (row < 0)
				{
					row = rdbDatatypes.searchNext(new Equals("DATATYPE", dataType.getValue("DATATYPE")).and(new Equals("CELLEDITOR", cellEditor)));
				}

				if (row >= 0)
				{
					imageName = rdbDatatypes.getDataRow(row).getValueAsString("NAME");
				}
			}
			
			// The display name of a new type comes from the editor name without its "Editor" word,
			// in English and translated form. Example: "Password Editor" gives "Password".
			if (imageName == null)
			{
				if (cellEditorName == null)
				{
					cellEditorName = translate("Default Editor");
					imageName = translate("User defined");
				}
				else
				{
					imageName = translate(cellEditorName.replace(" Editor", "").replace(" " + translate("Editor"), ""));
				}
			}
			
			if (image == null)
			{
				image = dataType.getValue("IMAGE");
			}

			// No matching type exists, so a new unsaved row is returned with a null ID; the caller
			// decides whether to store it.
			createDataType = rdbDatatypes.createEmptyDataRow(null);
			createDataType.setValues(REFERENCED_DATATYPE_COLUMNS, new Object[] {null, imageName, dataType.getValue("DATATYPE"), dataType.getValue("DATATYPENAME"), dataType.getValue("TYPE_IDENTIFIER"), dataType.getValue("CLASS"), block, frac, scale, signed, dictionaryColumn.getDefaultValue(), cellEditor, cellEditorName, image});
			return createDataType;
		}

		createDataType = rdbDatatypes.getDataRow(row);
		// A found type shown with an editor name but no editor source gets its name and editor
		// columns rewritten in the shared data types book.
		if (cellEditor == null && cellEditorName != null)
		{
			dataTypeName = translate(cellEditorName.replace(" Editor", "").replace(" " + translate("Editor"), ""));
			createDataType.setValue("NAME", dataTypeName);
			createDataType.setValue("CELLEDITOR", cellEditor);
			createDataType.setValue("CELLEDITORNAME", cellEditorName);
		}

		return createDataType;
	}

	/**
	 * Generates a shortname from the given name.
	 * @param name the name
	 * @return the shortname
	 */
	public final String getTableShortName(String name) {
		int dot;
		String shortname;
		
		// Takes the part after the last dot and keeps at most four characters. Example:
		// "schema.CUSTOMERS" gives "CUST".
		dot = name.lastIndexOf('.');
		shortname = dot < 0 ? name : name.substring(dot+1);
		if (shortname.length() > 4)
		{
			shortname = shortname.substring(0, 4);
		}

		return shortname;
	}	

	/**
	 * Checks if the given master relation would create cycles in the tree.
	 * @param checkBook the DataBook to be attached to
	 * @param addBook the added DataBook
	 * @return <code>true</code> if there is a cycle, <code>false</code> otherwise
	 */
	public final boolean isRecursive(IDataBook checkBook, IDataBook addBook) {
		IDataBook dataBook;
		ReferenceDefinition refDef;
		
		// Walks the master chain of addBook upward; reaching checkBook means attaching would make
		// a cycle.
		refDef = addBook.getMasterReference();
		while (refDef != null)
		{
			dataBook = refDef.getReferencedDataBook();
			if (dataBook == checkBook)
			{
				return true;
			}
			// The chain came back to addBook itself, so the loop stops instead of running forever.
			if (dataBook == addBook)
			{
				break;
			}
			refDef = dataBook.getMasterReference();
		}

		return false;
	}

	/**
	 * Custom cell format for the lookup and import tables
	 * 
	 * @param dataBook the lookup or import DataBook (DIC tables)
	 * @param page the DataPage
	 * @param dataRow the DataRow
	 * @param columnName the column to be formatted
	 * @param row the DataRow index
	 * @param column the column index
	 * @return the CellFormat
	 * @throws Throwable if an error occurs
	 */
	public final ICellFormat doFormatCell(IDataBook dataBook, IDataPage page, IDataRow dataRow, String columnName, int row, int column) throws Throwable {
		ICellFormat[] image;
		
		if ("NAME".equals(columnName))
		{
			// Only the first of the formats is used, the one with the white background and no
			// indent.
			image = dataTypeImages.get(dataRow.getValue("IMAGE"));
			if (image != null)
			{
				return image[0];
			}
		}
		else if ("DATATYPE_NAME".equals(columnName) && dataRow.getValue("DATATYPE_IMAGE") != null)
		{
			image = dataTypeImages.get(dataRow.getValue("DATATYPE_IMAGE"));
			if (image != null)
			{
				return image[0];
			}
		}
		
		return null;
	}

	/**
	 * Custom cell format for the combobox info table
	 * 
	 * @param dataBook the comboboxInfo DataBook
	 * @param page the DataPage
	 * @param dataRow the DataRow
	 * @param columnName the column to be formatted
	 * @param row the DataRow index
	 * @param column the column index
	 * @return the CellFormat
	 * @throws Throwable if an error occurs
	 */
	public final ICellFormat doComboBoxInfoFormatCell(IDataBook dataBook, IDataPage page, IDataRow dataRow, String columnName, int row, int column) throws Throwable {	
		if ("COLUMNNAME".equals(columnName))
		{
			// The key is the JDBC type identifier as BigDecimal; unknown types return null, the
			// default format.
			return cellFormatsByType.get(dataRow.getValue("DATATYPE"));
		}
		else if ("JOINED_COLUMNNAME".equals(columnName))
		{
			return cellFormatsByType.get(dataRow.getValue("JOINED_DATATYPE"));
		}
		
		return null;
	}

	/**
	 * Formats the SQL name.
	 * 
	 * @param originalName the name
	 * @param prefix the prefix that is inserted if the name could not be formatted
	 * @return the formatted SQL name
	 */
	public final String formatSQLName(String originalName, String prefix) {
		return formatSQLName(originalName, prefix, true);
	}

	/**
	 * Formats the SQL name, cut to the maximum database object name length.
	 * 
	 * @param originalName the name
	 * @param prefix the prefix that is inserted if the name could not be formatted
	 * @param rightTrim the option passed to {@link VisionXUtil#formatSQLName(String, boolean, boolean)}
	 * @return the formatted SQL name
	 */
	public final String formatSQLName(String originalName, String prefix, boolean rightTrim) {
		String sqlName;

		sqlName = VisionXUtil.formatSQLName(originalName, true, rightTrim);
		// A name that can't be formatted is retried with the prefix, as in a name starting with a
		// digit.
		if (sqlName == null || "".equals(sqlName))
		{
			// fall back to the prefixed name
			sqlName = VisionXUtil.formatSQLName(prefix + originalName);
		}
		// The result is cut to the database's maximum object name length.
		if (sqlName.length() > SharedUtil.getMaxDBObjectNameLength(null))
		{
			return sqlName.substring(0, SharedUtil.getMaxDBObjectNameLength(null));
		}

		return sqlName;
	}

	/**
	 * Corrects the master reference if necessary (for user views and tables).
	 * 
	 * @param dataBook the databook
	 * @param masterReference the master reference of the given databook
	 * @throws ModelException if a general error occurs
	 */
	public static void checkAndCorrectMasterReference(IDataBook dataBook, ReferenceDefinition masterReference) throws ModelException {
		IRowDefinition rdMaster;
		IDataBook masterBook;
		ReferenceDefinition refDef;
		ReferenceDefinition parentReference;
		ICellEditor parentCellEditor;
		String[] references;
		String[] masterRefs;
		String[] intersection;
		String column;
		String masterCol;
		String masterRef;
		int parentIndex;
		
		if (masterReference != null)
		{
			// Only master reference columns that also exist in the detail book are kept.
			intersection = ArrayUtil.intersect(masterReference.getColumnNames(), dataBook.getRowDefinition().getColumnNames());
	
			if (intersection.length > 0)
			{
				parentReference = null;
				for (String columnName : intersection)
				{
					if (dataBook.getRowDefinition().getColumnDefinitionIndex(columnName) >= 0)
					{
						parentCellEditor = dataBook.getRowDefinition().getColumnDefinition(columnName).getDataType().getCellEditor();
						// A column with a linked editor whose link covers all shared columns gives
						// its link reference priority, so the referenced column names come from
						// it.
						if (parentCellEditor instanceof ILinkedCellEditor)
						{
							refDef = ((ILinkedCellEditor)parentCellEditor).getLinkReference();
							
							if (ArrayUtil.containsAll(refDef.getColumnNames(), intersection))
							{
								for (String masterRefColumn : intersection)
								{
									if (!masterReference.getReferencedColumnName(masterRefColumn).equals(refDef.getReferencedColumnName(masterRefColumn)))
									{
									}
								}
								// Use the link reference of the parent column instead.
								parentReference = ((ILinkedCellEditor)parentCellEditor).getLinkReference();
								break;
							}
						}
					}
				}
				
				if (parentReference != null)
				{
					// The intersection is recomputed with the parent reference's columns.
					intersection = ArrayUtil.intersect(parentReference.getColumnNames(), dataBook.getRowDefinition().getColumnNames());
				}
				else
				{
					parentReference = masterReference;
				}

				// Remove columns whose referenced column doesn't exist in the master book.
				for (String columnName : intersection)
				{
					masterCol = parentReference.getReferencedColumnName(columnName);
					masterBook = masterReference.getReferencedDataBook();
					rdMaster = masterBook.getRowDefinition();
					parentIndex = rdMaster.getColumnDefinitionIndex(masterCol);
					if (parentIndex < 0)
					{
						intersection = ArrayUtil.remove(intersection, columnName);
					}
				}
			
				references  = new String[intersection.length];
				masterRefs  = new String[intersection.length];
				for (int row=0; row<intersection.length; row++)
				{
					column    = intersection[row];
					masterRef = parentReference.getReferencedColumnName(column);
					references[row] = column;
					masterRefs[row] = masterRef;
				}

				// If every column was dropped, the reference has empty column arrays.
				masterReference = new ReferenceDefinition(references, masterReference.getReferencedDataBook(), masterRefs);
			}

			// The book must be closed to change its master reference.
			dataBook.close();
			
			dataBook.setMasterReference(masterReference);
			try
			{
				dataBook.open();
			}
			catch (Exception th)
			{
				dataBook.setMasterReference(null);
				dataBook.open();
			}
		}
	}

	/**
	 * Reloads the given remote databook according to the submitted reference.
	 * 
	 * @param dataBook the remote DataBook
	 * @param dbRef the master reference
	 * @param refColMapping a referenced columns mapping
	 * @throws Exception if a general error occurs
	 */
	public static void reloadRemoteDataBook(IDataBook dataBook, ReferenceDefinition dbRef, Map<String, String> refColMapping) throws Exception {
		ModelException[] error;

		// A one-element array lets the reloader run on the UI thread hand back its error; it is
		// rethrown here.
		error = new ModelException[1];
		invokeAndWait(new DataBookReloader(dataBook, dbRef, refColMapping, error));
		if (error[0] != null)
		{
			throw error[0];
		}
	}

	/**
	 * Cleans up old or renamed references in the controls for a remote DataBook.
	 * 
	 * @param dataBook the remote DataBook
	 * @param refColMapping a referenced columns mapping
	 * @param instanceDef the instances source
	 * @param designer the UIDesigner to use
	 * @throws ModelException if a general error occurs
	 */
	public static void cleanupEditors(IDataBook dataBook, Map<String, String> refColMapping, SimpleJavaSource instanceDef, UIDesigner designer) throws ModelException {
		Object field;
		String fieldNames[];
		IEditor editor;
		String referencedColumn;

		fieldNames = instanceDef.getFieldNames();
		
		// Editors bound to this book are moved to the renamed column, or removed if their column
		// no longer exists; each change is saved through the designer.
		for (int i=0; i<fieldNames.length; i++)
		{
			field = instanceDef.getFieldValue(fieldNames[i]);
			if (field instanceof IEditor)
			{
				editor = (IEditor)field;
				if (dataBook == editor.getDataRow())
				{
					referencedColumn = editor.getColumnName(); 
					// The rename map is checked first, so a renamed column is moved rather than
					// removed.
					if (refColMapping != null && refColMapping.get(referencedColumn) != null)
					{
						editor.setColumnName(refColMapping.get(referencedColumn));
						designer.saveComponentChangesWithoutBackup(editor);
					}
					else if (referencedColumn != null && editor.getParent() != null && dataBook.getRowDefinition().getColumnDefinitionIndex(referencedColumn) < 0)
					{
						editor.getParent().remove(editor);
						designer.saveComponentChangesWithoutBackup(editor);
					}
				}
			}
		}
	}
}
