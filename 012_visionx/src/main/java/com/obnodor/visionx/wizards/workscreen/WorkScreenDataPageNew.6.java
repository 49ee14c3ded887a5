package com.obnodor.visionx.wizards.workscreen;

import com.obnodor.apps.components.NavigationTable;
import com.obnodor.apps.projx.ProjXUtil;
import com.obnodor.rad.model.mem.MemDataBook;
import com.obnodor.util.ArrayUtil;
import com.obnodor.util.type.StringUtil;
import com.obnodor.visionx.ProductFeature;
import com.obnodor.visionx.components.SimpleGroupPanel;
import java.math.BigDecimal;
import java.sql.Types;
import jvx.rad.genui.celleditor.UILinkedCellEditor;
import jvx.rad.genui.component.UIButton;
import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.component.UIToggleButton;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.control.UIEditor;
import jvx.rad.genui.layout.UIBorderLayout;
import jvx.rad.model.IChangeableDataRow;
import jvx.rad.model.IDataBook;
import jvx.rad.model.IDataRow;
import jvx.rad.model.RowDefinition;
import jvx.rad.model.condition.Equals;
import jvx.rad.model.condition.Not;
import jvx.rad.model.event.DataRowEvent;
import jvx.rad.model.reference.ColumnMapping;
import jvx.rad.model.reference.ReferenceDefinition;

public class WorkScreenDataPageNew extends AbstractWorkScreenDataPage
{

	/** The borderLayout1. */
	private UIBorderLayout borderLayout1 = new UIBorderLayout();

	/** The label1. */
	private UILabel label1 = new UILabel();

	/** The navigationTable1. */
	private NavigationTable navigationTable1 = new NavigationTable();

	/** The moreButton. */
	private UIToggleButton moreButton = new UIToggleButton();

	/** The allowChangesToggle. */
	private UIToggleButton allowChangesToggle = new UIToggleButton();

	/** The panel1. */
	private UIPanel panel1 = new UIPanel();

	/** The groupPanel2. */
	private SimpleGroupPanel groupPanel2 = new SimpleGroupPanel();

	/** The lengthCaption. */
	private UILabel lengthCaption = new UILabel();

	/** The lengthEditor. */
	private UIEditor lengthEditor = new UIEditor();

	/** The precisionCaption. */
	private UILabel precisionCaption = new UILabel();

	/** The precisionEditor. */
	private UIEditor precisionEditor = new UIEditor();

	/** The scaleEditor. */
	private UIEditor scaleEditor = new UIEditor();

	/** The labelColumnEditor. */
	private UIEditor labelColumnEditor = new UIEditor();

	/** The referenceEditor. */
	private UIEditor referenceEditor = new UIEditor();

	/** The editLabel. */
	private UILabel editLabel = new UILabel();

	/** The masterTableEditor. */
	private UIEditor masterTableEditor = new UIEditor();

	/** The createButton. */
	private UIButton createButton = new UIButton();

	/** The defineComboboxButton. */
	private UIButton defineComboboxButton = new UIButton();

	/** The insertButton. */
	private UIButton insertButton = new UIButton();

	/** The comboLabelEditor. */
	private UIEditor comboLabelEditor = new UIEditor();

	/** The databaseTable. */
	private NavigationTable databaseTable = new NavigationTable();

	/** The tableBook. */
	private IDataBook tableBook;

	/** The linkTableDataBook. */
	private MemDataBook linkTableDataBook;

	/** The columnBook. */
	MemDataBook columnBook;

	/** The columnBook2. */
	private MemDataBook columnBook2;

	/** The existingTableDataBook. */
	private MemDataBook existingTableDataBook;

	private boolean inserting = false;

	private String defaultSchema;

	/**
	 * The EditMode defines how the form behaves.
	 */
	private DataPageEditMode mode = null;

	private boolean databaseChangesAllowed = false;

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
			columnBook.setValues(DATATYPE_COLUMNS_READONLY,
					dataRowEvent.getOriginalDataRow().getValues(DATATYPE_COLUMNS_READONLY));
		}

		invokeLater(new VisibilityUpdateTask(this, isEditColumn, isEditCombobox,
				isEditTable));

		ColumnMapping mapping = (ColumnMapping)columnBook.getValue("REFERENCEDEFINITION");

		boolean noParent = BigDecimal.valueOf(0L).equals(columnBook.getValue("TABLE_SORT"));

		// Control for the table edit page
		masterTableEditor.setVisible(mode == DataPageEditMode.EDIT && isEditTable);
		masterTableEditor.setEditable(noParent);
		editLabel.setVisible(masterTableEditor.isVisible());

		// The join column mapping
		referenceEditor.setVisible(mapping != null);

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
		refDef.getReferencedDataBook().setAdditionalDataRowVisible(hasMapping);
		if (hasMapping)
		{
			refDef.getReferencedDataBook().setFilter(datatypeNameEditor.getAdditionalCondition());
			refDef.getReferencedDataBook().getAdditionalDataRow().setValues(null, refDef.getReferencedDataBook().getDataRow(1).getValues(null));
			refDef.getReferencedDataBook().getAdditionalDataRow().setValue("NAME", translate("Combobox"));
			refDef.getReferencedDataBook().getAdditionalDataRow().setValue("CELLEDITOR", null);
			refDef.getReferencedDataBook().getAdditionalDataRow().setValue("CELLEDITORNAME", translate("Combobox Editor"));
		}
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
		columnBook.getRowDefinition().getColumnDefinition("NULLABLE").setReadOnly(
				!isEditColumn || !"Y".equals(columnBook.getValue("WRITABLE")) || databaseChangesAllowed);
		columnBook.getRowDefinition().getColumnDefinition("VISIBLE").setReadOnly(
				!isEditColumn || !"Y".equals(columnBook.getValue("WRITABLE")) || databaseChangesAllowed);

		IChangeableDataRow dataRow = columnBook.getDataRow(columnBook.getSelectedRow() - 1);

		columnBook.setDeleteEnabled(
				(!isEditColumn || mapping == null || !"Y".equals(columnBook.getValue("WRITABLE"))
						|| (dataRow.isDeleting() && "COMBOBOX".equals(dataRow.getValue("DISPLAYTYPE"))))
						&& !(isEditTable && BigDecimal.valueOf(0L).equals(columnBook.getValue("TABLE_SORT")))
						&& !"Y".equals(columnBook.getValue("PRIMARYKEY")) && !databaseChangesAllowed);
		columnBook.setInsertEnabled(!databaseChangesAllowed);

		columnBook.getRowDefinition().getColumnDefinition("LABEL").getDataType().setCellEditor(null);

		// Link cell editor for the combobox column
		if (isEditCombobox)
		{
			if (dataRowEvent != null && dataRowEvent.isChangedColumnName("TABLENAME"))
			{
				IDataRow oldDataRow = (IDataRow)columnBook.getValue("ORIGINALROW");

				String tablename = (String)columnBook.getValue("TABLENAME");
				String schema = (String)columnBook.getValue("TABLESCHEMA");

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
				if (columnBook.getValue("REFERENCED_TABLENAME") == null)
				{
					columnBook.setValue("REFERENCED_TABLENAME", dataRowEvent.getOriginalDataRow().getValue("REFERENCED_TABLENAME"));
				}
				else
				{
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

			boolean lookupIsUserdefined = columnBook.getValue("TABLENAME") != null
					|| columnBook.getValue("ORIGINALROW") == null || columnBook.getValue("LABEL") == null;
			columnBook.getRowDefinition().getColumnDefinition("REFERENCED_TABLENAME").setReadOnly(lookupIsUserdefined);

			boolean editJoinColumn = lookupIsUserdefined || !columnBook.isInserting();
			columnBook2.getRowDefinition().getColumnDefinition("LABEL").setReadOnly(true);
			columnBook2.getRowDefinition().getColumnDefinition("COLUMNNAME").setReadOnly(editJoinColumn);
			columnBook2.getRowDefinition().getColumnDefinition("JOINED_COLUMNNAME").setReadOnly(true);

			loadColumnDefinitions();

			ReferenceDefinition definition = new ReferenceDefinition(
					new String[] { "LABEL", "TABLENAME", "TABLESCHEMA" }, linkTableDataBook,
					new String[] { "LABEL", "NAME", "SCHEMA" });
			UILinkedCellEditor linkCellEditor = new UILinkedCellEditor(definition);
			linkCellEditor.setValidationEnabled(!columnBook.isInserting());
			linkCellEditor.setAdditionalCondition(new Not(new Equals("TYPE", "ISTORAGE").and(new Equals("NAME",
					columnBook.getDataRow(0).getValue("STORAGENAME")))));
			columnBook.getRowDefinition().getColumnDefinition("LABEL").getDataType().setCellEditor(linkCellEditor);
			comboLabelEditor.setCellEditor(linkCellEditor);

		}
		// Link cell editor for the table column
		else if (isEditTable)
		{
			if (mode == DataPageEditMode.EXISTS && columnBook.getValue("ORIGINALROW") == null)
			{
				if (dataRowEvent != null && dataRowEvent.isChangedColumnName("TABLENAME"))
				{
					invokeLater(new LabelColumnSelectTask(this));
					reloadTableDefinition((String)columnBook.getValue("TABLESCHEMA"), (String)columnBook.getValue("TABLENAME"));
				}
				columnBook.getRowDefinition().getColumnDefinition("LABEL").getDataType().setCellEditor(
						labelColumnEditor.getCellEditor());
			}
			else
			{
				if (dataRowEvent != null)
				{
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
				labelColumnEditor.setCellEditor(linkCellEditor);
			}
		}
		// Column name, visibility and datatype of a plain column
		else if (isEditColumn)
		{
			boolean missingDatatype = columnBook.getValue("DATATYPE_DATATYPE") == null;
			String label = (String)columnBook.getValue("LABEL");
			boolean invalidDatatype = label != null && missingDatatype;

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
				if (columnBook.getValue("COLUMNNAME") != null && !databaseChangesAllowed)
				{
					columnBook.setValue("COLUMNNAME", formatSQLName((String)columnBook.getValue("COLUMNNAME"), "C",
							dataRowEvent != null && !dataRowEvent.isChangedColumnName("COLUMNNAME")
									&& !columnBook.equals(dataRowEvent.getOriginalDataRow(), new String[] { "COLUMNNAME" })));
				}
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
				groupPanel2.setVisible(false);
			}
			else
			{
				int datatypeVal = ((BigDecimal)columnBook.getValue("DATATYPE_TYPE_IDENTIFIER")).intValue();

				boolean isNumber = Types.DECIMAL == datatypeVal;

				boolean isDate = Types.TIMESTAMP == datatypeVal;

				boolean isString = Types.VARCHAR == datatypeVal;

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
				groupPanel2.setVisible(moreButton.isSelected());
				precisionCaption.setVisible(isNumber);
				precisionEditor.setVisible(isNumber);
				scaleEditor.setVisible(isNumber);
				lengthCaption.setVisible(haslength);
				lengthEditor.setVisible(haslength);
			}
		}

		validateEntries();
	}

}
