/*
 * Lets a designer user map each calendar property (identifier, title, location, description, begin
 * date, end date, all-day, category) to a column of the data book bound to a CalendarControl. A
 * one-row DataRow holds the chosen column names, and each UIEditor edits one of its columns
 * through a linked cell editor that picks from an in-memory book listing the bound book's columns.
 * updateCustomizer refills that list and loads the control's current settings into the row with
 * events muted. Any later edit of the row calls doSetCalendarProperties, which writes all eight
 * values back to the control. restoreComponent puts back the names captured when the customizer
 * was first initialized.
 */
package com.obnodor.visionx.designer.customizer;

import com.obnodor.apps.components.calendar.CalendarControl;
import com.obnodor.rad.model.mem.DataRow;
import com.obnodor.rad.model.mem.MemDataBook;
import com.obnodor.visionx.designer.UIDesigner;
import com.obnodor.visionx.wizard.WizardManager;

import jvx.rad.genui.celleditor.UILinkedCellEditor;
import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.control.UIEditor;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.ColumnView;
import jvx.rad.model.IDataBook;
import jvx.rad.model.ModelException;
import jvx.rad.model.RowDefinition;
import jvx.rad.model.condition.Equals;
import jvx.rad.model.reference.ReferenceDefinition;

/**
 * The <code>CalendarControlCustomizer</code> is used to customize the calendar control.
 * 
 */
public class CalendarControlCustomizer extends AbstractCustomizer
{
	/** the mapping row. */
	private DataRow mappingRow = new DataRow();
	
	/** the book containing the column names. */
	private MemDataBook columnNameBook = new MemDataBook();
	
	/** the layout. */
	private UIFormLayout columnLayout = new UIFormLayout();
	
	/** the identifier editor. */
	private UIEditor identifierEditor = new UIEditor();
	
	/** the title editor. */
	private UIEditor titleEditor = new UIEditor();
	
	/** the location editor. */
	private UIEditor locationEditor = new UIEditor();
	
	/** the description editor. */
	private UIEditor descriptionEditor = new UIEditor();
	
	/** the begin date editor. */
	private UIEditor beginDateEditor = new UIEditor();
	
	/** the end date editor. */
	private UIEditor endDateEditor = new UIEditor();
	
	/** the all day editor. */
	private UIEditor allDayEditor = new UIEditor();
	
	/** the category editor. */
	private UIEditor categoryEditor = new UIEditor();
	
	/** the current bound data book. */
	private IDataBook boundDataBook = null;
	
	/** the name of the identifier column. */
	private String identifierColumnName;
	
	/** the name of the title column. */
	private String titleColumnName = null;
	
	/** the name of the location column. */
	private String locationColumnName = null;
	
	/** the name of the description column. */
	private String descriptionColumnName = null;
	
	/** the name of the begin date column. */
	private String beginDateColumnName = null;
	
	/** the name of the end date column. */
	private String endDateColumnName = null;
	
	/** the name of the all day column. */
	private String allDayColumnName = null;
	
	/** the name of the category column. */
	private String categoryColumnName = null;
	
	/**
	 * Creates a new instance of <code>CalendarControlCustomizer</code>.
	 *
	 * @param pManager the wizard manager
	 */
	public CalendarControlCustomizer(WizardManager pManager) 
	{
		super(pManager);
		
		try
		{
			// Defines the columns of mappingRow and columnNameBook and attaches the linked cell
			// editors, so it runs before the editors below are bound to those column names.
			initColumns();
			
			identifierEditor.setDataRow(mappingRow);
			identifierEditor.setColumnName("IDENTIFIERCOLUMN");
			identifierEditor.setMaximumSize(73, Integer.MAX_VALUE);
			
			titleEditor.setDataRow(mappingRow);
			titleEditor.setColumnName("TITLECOLUMN");
			titleEditor.setMaximumSize(73, Integer.MAX_VALUE);
			
			locationEditor.setDataRow(mappingRow);
			locationEditor.setColumnName("LOCATIONCOLUMN");
			locationEditor.setMaximumSize(73, Integer.MAX_VALUE);
			
			descriptionEditor.setDataRow(mappingRow);
			descriptionEditor.setColumnName("DESCRIPTIONCOLUMN");
			descriptionEditor.setMaximumSize(73, Integer.MAX_VALUE);
			
			beginDateEditor.setDataRow(mappingRow);
			beginDateEditor.setColumnName("BEGINDATECOLUMN");
			beginDateEditor.setMaximumSize(73, Integer.MAX_VALUE);
			
			endDateEditor.setDataRow(mappingRow);
			endDateEditor.setColumnName("ENDDATECOLUMN");
			endDateEditor.setMaximumSize(73, Integer.MAX_VALUE);
			
			allDayEditor.setDataRow(mappingRow);
			allDayEditor.setColumnName("ALLDAYCOLUMN");
			allDayEditor.setMaximumSize(73, Integer.MAX_VALUE);
			
			categoryEditor.setDataRow(mappingRow);
			categoryEditor.setColumnName("CATEGORYCOLUMN");
			categoryEditor.setMaximumSize(73, Integer.MAX_VALUE);
			
			UIFormLayout lColumnLayout = new UIFormLayout();
			lColumnLayout.setMargins(0, 0, 0, 0);
			lColumnLayout.setVerticalGap(0);
			lColumnLayout.setHorizontalGap(2);
			
			columnLayout.setMargins(0, 0, 0, 0);
			setLayout(columnLayout);
			
			setBackground(null);
			
			// One row per mapped property, rows 0 to 7: the label takes column 0 and the editor is
			// placed from column 1 to -1 on the same row.
			add(new UILabel("Unique Identifier"), columnLayout.getConstraints(0, 0));
			add(identifierEditor, columnLayout.getConstraints(1, 0, -1, 0));
			
			add(new UILabel("Title"), columnLayout.getConstraints(0, 1));
			add(titleEditor, columnLayout.getConstraints(1, 1, -1, 1));
			
			add(new UILabel("Location"), columnLayout.getConstraints(0, 2));
			add(locationEditor, columnLayout.getConstraints(1, 2, -1, 2));
			
			add(new UILabel("Description"), columnLayout.getConstraints(0, 3));
			add(descriptionEditor, columnLayout.getConstraints(1, 3, -1, 3));
			
			add(new UILabel("Begin Date"), columnLayout.getConstraints(0, 4));
			add(beginDateEditor, columnLayout.getConstraints(1, 4, -1, 4));
			
			add(new UILabel("End Date"), columnLayout.getConstraints(0, 5));
			add(endDateEditor, columnLayout.getConstraints(1, 5, -1, 5));
			
			add(new UILabel("All-Day"), columnLayout.getConstraints(0, 6));
			add(allDayEditor, columnLayout.getConstraints(1, 6, -1, 6));
			
			add(new UILabel("Category"), columnLayout.getConstraints(0, 7));
			add(categoryEditor, columnLayout.getConstraints(1, 7, -1, 7));
		}
		catch (ModelException e)
		{
			// A ModelException during setup is passed to error, and the steps after the failing
			// one are not run.
			error(e);
		}
	}
	
	/**
	 * Initializes the column names.
	 * 
	 * @throws ModelException if creation of book fields fails
	 */
	private void initColumns() throws ModelException
	{
		// Serves as the pick list: one row per column of the bound book, with COLUMN as the
		// display label, COLUMNNAME as the real column name and DATATYPE as the simple class name
		// of its type.
		columnNameBook.setName("columnNames");
		columnNameBook.getRowDefinition().addColumnDefinition(new ColumnDefinition("COLUMN"));
		columnNameBook.getRowDefinition().addColumnDefinition(new ColumnDefinition("COLUMNNAME"));
		columnNameBook.getRowDefinition().addColumnDefinition(new ColumnDefinition("DATATYPE"));
		columnNameBook.open();

		// Limits the columns shown in the pick list to the label.
		columnNameBook.getRowDefinition().setColumnView(null, new ColumnView(new String[]{"COLUMN"}));


		// One column per calendar property; its value is the chosen column name of the bound book,
		// or null when nothing is mapped.
		mappingRow.getRowDefinition().addColumnDefinition(new ColumnDefinition("IDENTIFIERCOLUMN"));
		mappingRow.getRowDefinition().addColumnDefinition(new ColumnDefinition("TITLECOLUMN"));
		mappingRow.getRowDefinition().addColumnDefinition(new ColumnDefinition("LOCATIONCOLUMN"));
		mappingRow.getRowDefinition().addColumnDefinition(new ColumnDefinition("DESCRIPTIONCOLUMN"));
		mappingRow.getRowDefinition().addColumnDefinition(new ColumnDefinition("BEGINDATECOLUMN"));
		mappingRow.getRowDefinition().addColumnDefinition(new ColumnDefinition("ENDDATECOLUMN"));
		mappingRow.getRowDefinition().addColumnDefinition(new ColumnDefinition("ALLDAYCOLUMN"));
		mappingRow.getRowDefinition().addColumnDefinition(new ColumnDefinition("CATEGORYCOLUMN"));


		// Offers every listed column with no type filter; the referenced COLUMNNAME value is what
		// lands in the mapping row, while the COLUMN label is what is displayed.
		UILinkedCellEditor anyColumnEditor = new UILinkedCellEditor();
		anyColumnEditor.setLinkReference(new ReferenceDefinition(null, columnNameBook, new String[]{"COLUMNNAME"}));
		anyColumnEditor.setDisplayReferencedColumnName("COLUMN");

		UILinkedCellEditor stringColumnEditor = new UILinkedCellEditor();
		stringColumnEditor.setLinkReference(new ReferenceDefinition(null, columnNameBook, new String[]{"COLUMNNAME"}));
		stringColumnEditor.setDisplayReferencedColumnName("COLUMN");
		// Keeps only rows whose DATATYPE is exactly "String", i.e. columns whose data type's type
		// class has the simple name String.
		stringColumnEditor.setAdditionalCondition(new Equals("DATATYPE", "String")); 

		UILinkedCellEditor timestampColumnEditor = new UILinkedCellEditor();
		timestampColumnEditor.setLinkReference(new ReferenceDefinition(null, columnNameBook, new String[]{"COLUMNNAME"}));
		timestampColumnEditor.setDisplayReferencedColumnName("COLUMN");
		// Keeps only columns whose type class simple name is "Timestamp", as for
		// java.sql.Timestamp.
		timestampColumnEditor.setAdditionalCondition(new Equals("DATATYPE", "Timestamp")); 


		// Only the identifier accepts any type; all-day and category share the String filter, so
		// only String columns are offered for them, and begin and end date only offer Timestamp
		// columns.
		mappingRow.getRowDefinition().getColumnDefinition("IDENTIFIERCOLUMN").getDataType().setCellEditor(anyColumnEditor);;
		mappingRow.getRowDefinition().getColumnDefinition("TITLECOLUMN").getDataType().setCellEditor(stringColumnEditor);;
		mappingRow.getRowDefinition().getColumnDefinition("LOCATIONCOLUMN").getDataType().setCellEditor(stringColumnEditor);;
		mappingRow.getRowDefinition().getColumnDefinition("DESCRIPTIONCOLUMN").getDataType().setCellEditor(stringColumnEditor);;
		mappingRow.getRowDefinition().getColumnDefinition("BEGINDATECOLUMN").getDataType().setCellEditor(timestampColumnEditor);;
		mappingRow.getRowDefinition().getColumnDefinition("ENDDATECOLUMN").getDataType().setCellEditor(timestampColumnEditor);;
		mappingRow.getRowDefinition().getColumnDefinition("ALLDAYCOLUMN").getDataType().setCellEditor(stringColumnEditor);;
		mappingRow.getRowDefinition().getColumnDefinition("CATEGORYCOLUMN").getDataType().setCellEditor(stringColumnEditor);;


		// The listener method is named by string, so renaming doSetCalendarProperties breaks this
		// binding without a compile error.
		mappingRow.eventValuesChanged().addListener(this, "doSetCalendarProperties");
	}
	
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void restoreComponent()
	{
		// Writes back the column names captured on the initializing call of updateCustomizer,
		// undoing edits made through the mapping row; the data book itself is not touched here.
		CalendarControl calendarControl = (CalendarControl)getComponent();
		
		calendarControl.setIdentifierColumn(identifierColumnName);
		calendarControl.setTitleColumn(titleColumnName);
		calendarControl.setLocationColumn(locationColumnName);
		calendarControl.setDescriptionColumn(descriptionColumnName);
		calendarControl.setBeginDateColumn(beginDateColumnName);
		calendarControl.setEndDateColumn(endDateColumnName);
		calendarControl.setAllDayColumn(allDayColumnName);
		calendarControl.setCategoryColumn(categoryColumnName);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void updateCustomizer(boolean pInitializingCustomizer) 
	{ 
		CalendarControl calendarControl = (CalendarControl)getComponent();
		
		try
		{
			// With dispatch off, the setValue calls below do not trigger doSetCalendarProperties,
			// so loading the row does not write back to the control.
			mappingRow.eventValuesChanged().setDispatchEventsEnabled(false);
			
			IDataBook book = calendarControl.getDataBook();
			// A control with no data book gives a null row definition, which leads to an empty
			// column list below.
			RowDefinition bookRowDef = book == null ? null : (RowDefinition)book.getRowDefinition();
			
			if (pInitializingCustomizer)
			{
				// Snapshot used by restoreComponent and as the reference for detecting a later
				// book change.
				boundDataBook = calendarControl.getDataBook();
				identifierColumnName = calendarControl.getIdentifierColumn();
				titleColumnName = calendarControl.getTitleColumn();
				locationColumnName = calendarControl.getLocationColumn();
				descriptionColumnName = calendarControl.getDescriptionColumn();
				beginDateColumnName = calendarControl.getBeginDateColumn();
				endDateColumnName = calendarControl.getEndDateColumn();
				allDayColumnName = calendarControl.getAllDayColumn();
				categoryColumnName = calendarControl.getCategoryColumn();
			}
			else if (boundDataBook != book)
			{
				// the data book changed: clear the column mapping first
				mappingRow.setValues(null, null);
				// Events are muted, so the cleared values are pushed to the control explicitly
				// rather than by the listener.
				doSetCalendarProperties();
				calendarControl.setDataBook(book);
				
				// Remembered so the next call does not clear the mapping again for the same book.
				boundDataBook = book;
			}
			
			String[] columnNames;
				
			if (bookRowDef ==  null)
			{
				// With an empty array the loop never runs, so the null bookRowDef is never
				// dereferenced.
				columnNames = new String[] {};
			}
			else
			{
				columnNames = bookRowDef.getColumnNames();
			}
			
			// The pick list is read-only except while it is rebuilt; the finally block restores
			// that even when the rebuild fails.
			columnNameBook.setReadOnly(false);
			try
			{
				// Clearing the filter first lets deleteAllRows work on the whole row set before it
				// is rebuilt.
				columnNameBook.setFilter(null);
				columnNameBook.deleteAllRows();
				for (String columnName : columnNames)
				{
					ColumnDefinition coldef = bookRowDef.getColumnDefinition(columnName);
					
					// Inserts after the current row and makes the new row current, so the three
					// setValue calls fill that row.
					columnNameBook.insert(false);
					columnNameBook.setValue("COLUMN", UIDesigner.getColumnLabel(coldef));
					columnNameBook.setValue("COLUMNNAME", columnName);
					// For example, a column with type class java.math.BigDecimal gets
					// "BigDecimal", matches neither filter and appears only in the identifier
					// list.
					columnNameBook.setValue("DATATYPE", coldef.getDataType().getTypeClass().getSimpleName());
				}
			}
			finally
			{
				columnNameBook.setReadOnly(true);
			}
			
			// Read back from the control after any clearing above, so the editors show what the
			// control actually holds.
			mappingRow.setValue("IDENTIFIERCOLUMN", calendarControl.getIdentifierColumn());
			mappingRow.setValue("TITLECOLUMN", calendarControl.getTitleColumn());
			mappingRow.setValue("LOCATIONCOLUMN", calendarControl.getLocationColumn());
			mappingRow.setValue("DESCRIPTIONCOLUMN", calendarControl.getDescriptionColumn());
			mappingRow.setValue("BEGINDATECOLUMN", calendarControl.getBeginDateColumn());
			mappingRow.setValue("ENDDATECOLUMN", calendarControl.getEndDateColumn());
			mappingRow.setValue("ALLDAYCOLUMN", calendarControl.getAllDayColumn());
			mappingRow.setValue("CATEGORYCOLUMN", calendarControl.getCategoryColumn());
			
			// Turned back on only after all eight values are set, so user edits from here on reach
			// doSetCalendarProperties.
			mappingRow.eventValuesChanged().setDispatchEventsEnabled(true);
		}
		catch (Throwable th)
		{
			error(th);
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void finishCustomizing()
	{
		super.finishCustomizing();
	}
	
	/**
	 * Sets the calendar properties.
	 * 
	 * @throws ModelException if a model exception occurs
	 */
	public void doSetCalendarProperties() throws ModelException
	{
		// Copies all eight mapping values on every change, not only the one that changed, so the
		// control always matches the whole row.
		CalendarControl calendarControl = (CalendarControl)getComponent();
		
		calendarControl.setIdentifierColumn(mappingRow.getValueAsString("IDENTIFIERCOLUMN"));
		calendarControl.setTitleColumn(mappingRow.getValueAsString("TITLECOLUMN"));
		calendarControl.setLocationColumn(mappingRow.getValueAsString("LOCATIONCOLUMN"));
		calendarControl.setDescriptionColumn(mappingRow.getValueAsString("DESCRIPTIONCOLUMN"));
		calendarControl.setBeginDateColumn(mappingRow.getValueAsString("BEGINDATECOLUMN"));
		calendarControl.setEndDateColumn(mappingRow.getValueAsString("ENDDATECOLUMN"));
		calendarControl.setAllDayColumn(mappingRow.getValueAsString("ALLDAYCOLUMN"));
		calendarControl.setCategoryColumn(mappingRow.getValueAsString("CATEGORYCOLUMN"));
		
		// Tells the designer the component changed after the new column names are set.
		notifyComponentChanged();
	}
}
