/*
 * Lets the user narrow and order the columns an editors generator offers, shown in a read-only
 * table that can be filtered by text and sorted. init loads one row per available column from the
 * EditorsGenerator stored under the wizard data key EDITORS_GENERATOR, and restores its saved
 * filter, sort and show-hidden flag. process writes these back, together with the column names in
 * table order when a sort or a real filter is active. The sort choice box and the table's header
 * sort are kept in step by doSortChanged and doSortOptionChanged, and each mutes the other's event
 * so they cannot loop.
 */
package com.obnodor.visionx.wizards.designer;

import com.obnodor.apps.components.FilterEditor;
import com.obnodor.rad.model.mem.MemDataBook;
import com.obnodor.util.ArrayUtil;
import com.obnodor.util.type.CommonUtil;
import com.obnodor.visionx.ProductFeature;
import com.obnodor.visionx.beans.LicenseInfo;
import com.obnodor.visionx.designer.UIDesigner;
import com.obnodor.visionx.designer.generator.EditorsGenerator;
import com.obnodor.visionx.wizard.Wizard;
import com.obnodor.visionx.wizard.WizardPage;

import java.awt.Font;
import java.util.Arrays;
import java.util.List;

import jvx.rad.genui.UIFont;
import jvx.rad.genui.UIImage;
import jvx.rad.genui.celleditor.UIChoiceCellEditor;
import jvx.rad.genui.celleditor.UILinkedCellEditor;
import jvx.rad.genui.component.UIButton;
import jvx.rad.genui.component.UICheckBox;
import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.component.UIToggleButton;
import jvx.rad.genui.control.UIEditor;
import jvx.rad.genui.control.UITable;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.ColumnView;
import jvx.rad.model.IDataBook;
import jvx.rad.model.IDataBook.SelectionMode;
import jvx.rad.model.IDataRow;
import jvx.rad.model.IRowDefinition;
import jvx.rad.model.ModelException;
import jvx.rad.model.SortDefinition;
import jvx.rad.model.condition.Equals;
import jvx.rad.model.condition.ICondition;
import jvx.rad.model.datatype.ObjectDataType;
import jvx.rad.model.datatype.StringDataType;
import jvx.rad.model.reference.ReferenceDefinition;
import jvx.rad.model.ui.ITableControl;

public class FilterEditorsDataControlPage extends WizardPage
{
	/** the databook which contains the available columns. */
	private MemDataBook columnDataBook = new MemDataBook();
	/** the databook which contains the sort options. */
	private MemDataBook sortDataBook = new MemDataBook();
	/** the datarow which contains the selected sort option. */
	private IDataRow sortDataRow;

	/** the checkbox to show hidden editors. */
	private UICheckBox showHiddenBox = new UICheckBox();
	/** the table for the columns. */
	private UITable columnTable = new UITable();
	/** the editor for the sort option. */
	private UIEditor sortEditor = new UIEditor();
	/** the filter editor for the columns. */
	private FilterEditor filterEditor = new FilterEditor();
	/** the button to reset the filter. */
	private UIButton resetButton = new UIButton();
	/** the button to switch the developer view. */
	private UIToggleButton developerViewButton = new UIToggleButton();
	
	public  FilterEditorsDataControlPage(Wizard pWizard) throws Exception
	{
		super(pWizard);

		setName("Filter");

		//-------------------------------------------------------------------------------------------------------
		// Create a cell editor to give an overview of the data type
		//-------------------------------------------------------------------------------------------------------
		UIChoiceCellEditor editor = new UIChoiceCellEditor();
		// The allowed values match the simple class names that init writes into TYPE, so each data
		// type row gets the image at the same array position.
		editor.setAllowedValues(new Object[] { "BigDecimalDataType", "StringDataType",
				"TimestampDataType", "BinaryDataType", "BooleanDataType" }); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		editor.setImageNames(new String[] { "/com/obnodor/visionx/images/wizards/workscreen/number.png",  //$NON-NLS-1$
				"/com/obnodor/visionx/images/wizards/workscreen/text.png",  //$NON-NLS-1$
				"/com/obnodor/visionx/images/wizards/workscreen/date.png",  //$NON-NLS-1$
				"/com/obnodor/visionx/images/wizards/workscreen/binary.png",  //$NON-NLS-1$
				"/com/obnodor/visionx/images/wizards/workscreen/checkbox.png" }); //$NON-NLS-1$

		//-------------------------------------------------------------------------------------------------------
		// Define the databook for the column table
		//-------------------------------------------------------------------------------------------------------
		columnDataBook.getRowDefinition().addColumnDefinition(new ColumnDefinition("TYPE")); //$NON-NLS-1$
		// EDITOR holds the display label, COLUMN the technical column name, and HIDDEN holds "Y"
		// or "N" for the generator's hidden columns.
		columnDataBook.getRowDefinition().addColumnDefinition(new ColumnDefinition("EDITOR")); //$NON-NLS-1$
		columnDataBook.getRowDefinition().addColumnDefinition(new ColumnDefinition("COLUMN")); //$NON-NLS-1$
		columnDataBook.getRowDefinition().addColumnDefinition(new ColumnDefinition("HIDDEN")); //$NON-NLS-1$
		columnDataBook.getRowDefinition().getColumnDefinition("TYPE").setWidth(50); //$NON-NLS-1$
		columnDataBook.getRowDefinition().getColumnDefinition("TYPE").getDataType().setCellEditor(editor); //$NON-NLS-1$
		columnDataBook.getRowDefinition().getColumnDefinition("TYPE").setSortable(true); //$NON-NLS-1$
		columnDataBook.getRowDefinition().getColumnDefinition("EDITOR").setWidth(500); //$NON-NLS-1$
		columnDataBook.getRowDefinition().getColumnDefinition("EDITOR").setSortable(true); //$NON-NLS-1$
		columnDataBook.getRowDefinition().getColumnDefinition("COLUMN").setWidth(247); //$NON-NLS-1$
		columnDataBook.getRowDefinition().getColumnDefinition("COLUMN").setSortable(true); //$NON-NLS-1$
		// The table shows only TYPE and EDITOR; COLUMN and HIDDEN stay in the data so that
		// filtering and process can use them.
		columnDataBook.getRowDefinition().setColumnView(ITableControl.class,
				new ColumnView(new String[] { "TYPE", "EDITOR" })); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		columnDataBook.setName("columns"); //$NON-NLS-1$
		// No row starts out selected, which fits a table used only for viewing.
		columnDataBook.setSelectionMode(SelectionMode.DESELECTED);
		columnDataBook.open();
		// Fires when the user sorts by clicking a table header, so the sort choice box can follow.
		columnDataBook.eventAfterSortChanged().addListener(this, "doSortChanged"); //$NON-NLS-1$
		
		//-------------------------------------------------------------------------------------------------------
		// Define the databook for the sort options
		//-------------------------------------------------------------------------------------------------------
		UILinkedCellEditor cellEditor = new UILinkedCellEditor();
		// Picking an entry in the SORT editor copies both the label and the SortDefinition from
		// the chosen option row into the row being edited.
		cellEditor.setLinkReference(new ReferenceDefinition(new String[] { "SORT", "SORT_INTERN" }, sortDataBook, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				new String[] { "SORT", "SORT_INTERN" })); //$NON-NLS-1$ //$NON-NLS-2$
		sortDataBook.getRowDefinition().addColumnDefinition(new ColumnDefinition("SORT", new StringDataType())); //$NON-NLS-1$
		// SORT_INTERN holds the SortDefinition itself, or null for the unsorted "Default" option.
		sortDataBook.getRowDefinition().addColumnDefinition(new ColumnDefinition("SORT_INTERN", new ObjectDataType())); //$NON-NLS-1$
		sortDataBook.getRowDefinition().getColumnDefinition("SORT").getDataType().setCellEditor(cellEditor); //$NON-NLS-1$
		((StringDataType)sortDataBook.getRowDefinition().getColumnDefinition("SORT").getDataType()).setTranslator(this); //$NON-NLS-1$
		sortDataBook.setName("sortOptions"); //$NON-NLS-1$
		sortDataBook.open();
		// Three options: "Default" with no sort, "Editor" sorting by EDITOR, and "Type" sorting by
		// TYPE and then EDITOR.
		sortDataBook.insert(false); sortDataBook.setValues(IRowDefinition.ALL_COLUMNS, new Object[] { "Default", null }); //$NON-NLS-1$
		sortDataBook.insert(false); sortDataBook.setValues(IRowDefinition.ALL_COLUMNS, new Object[] { "Editor",  //$NON-NLS-1$
				new SortDefinition(new String[] { "EDITOR" }) }); //$NON-NLS-1$
		sortDataBook.insert(false); sortDataBook.setValues(IRowDefinition.ALL_COLUMNS, new Object[] { "Type",  //$NON-NLS-1$
			new SortDefinition(new String[] { "TYPE", "EDITOR" }) }); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		sortDataBook.setSelectedRow(0);
		// A detached row holds the current choice, so changing it never moves the selection of the
		// option book; doSortChanged relies on that to scan every option.
		sortDataRow = sortDataBook.createDataRow(IRowDefinition.ALL_COLUMNS);
		sortDataRow.eventValuesChanged().addListener(this, "doSortOptionChanged"); //$NON-NLS-1$
		
		//-------------------------------------------------------------------------------------------------------
		// The table is read-only and shows no selection.
		//-------------------------------------------------------------------------------------------------------
		columnTable.setDataBook(columnDataBook);
		columnTable.setEditable(false);
		columnTable.setShowSelection(false);
		
		//-------------------------------------------------------------------------------------------------------
		// The FilterEditor is needed to edit the filter of the columns.
		//-------------------------------------------------------------------------------------------------------
		filterEditor.setDataRow(columnDataBook);
		// The full-text filter matches both the label and the column name, even while COLUMN is
		// not shown.
		filterEditor.setFullTextFilterColumnNames(new String[] { "EDITOR", "COLUMN" }); //$NON-NLS-1$ //$NON-NLS-2$
		// With immediate saving, each change to the filter text, including doReset, is applied to
		// the table right away.
		filterEditor.setSavingImmediate(true);
		sortEditor.setDataRow(sortDataRow);
		sortEditor.setColumnName("SORT"); //$NON-NLS-1$

		resetButton.setImage(UIImage.getImage("REMOVE_SMALL")); //$NON-NLS-1$
		resetButton.setBorderOnMouseEntered(true);
		resetButton.setFocusable(false);
		resetButton.eventAction().addListener(this, "doReset"); //$NON-NLS-1$
		resetButton.setMargins(2, 2, 2, 2);
		
		UILabel label = new UILabel("Change the list of unused editors."); //$NON-NLS-1$
		
		developerViewButton.setText("More..."); //$NON-NLS-1$
		developerViewButton.setFont(UIFont.getDefaultFont().deriveFont(Font.BOLD));
		developerViewButton.setFocusable(false);
		developerViewButton.setBorderOnMouseEntered(true);
		developerViewButton.eventAction().addListener(this, "doDeveloperView"); //$NON-NLS-1$
		
		showHiddenBox.setText("Show hidden editors"); //$NON-NLS-1$
		showHiddenBox.eventAction().addListener(this, "doShowHidden"); //$NON-NLS-1$
		
		//-------------------------------------------------------------------------------------------------------
		// Customize the layout
		//-------------------------------------------------------------------------------------------------------
		UIFormLayout layout = new UIFormLayout();
		// Anchor settings that size the reset-button column on the filter row.
		layout.setAnchorConfiguration("r-4=-3,r-3=-25"); //$NON-NLS-1$
		setLayout(layout);
		setMinimumSize(400, 50);
		
		add(label, layout.getConstraints(0, 0, -1, 0));
		
		layout.setVerticalGap(13);
		int index = 1;
		
		LicenseInfo licenseInfo = getWizardManager().getVisionX().getLicenseInformation();
		
		// The toggle shares row 0 with the header label, aligned to the right edge.
		add(developerViewButton, layout.getRightAlignedConstraints(-1, 0));
		
		// The hidden check box is added only when the license has neither Development nor
		// OracleForms. Its state is still restored in init, so hidden editors stay filtered out
		// unless the saved flag was set.
		if ((!licenseInfo.hasFeature(ProductFeature.Development)) && (!licenseInfo.hasFeature(ProductFeature.OracleForms)))
		{
			add(showHiddenBox, layout.getConstraints(0, index, -1, index));
			// Moves the filter row down one row only when the check box took row 1.
			index++;
		}
		
		add(new UILabel("Show columns"), layout.getConstraints(0, index)); //$NON-NLS-1$
		// The filter editor stretches between the label column and the reset, "Sort" label and
		// sort editor columns on its right.
		add(filterEditor, layout.getConstraints(1, index, -4, index));
		add(resetButton, layout.getVCenterConstraints(-3, index));
		add(new UILabel("Sort"), layout.getVCenterConstraints(-2, index));  //$NON-NLS-1$
		add(sortEditor, layout.getVCenterConstraints(-1, index));
		index++;
		layout.setVerticalGap(5);
		// The table fills everything from the filter row to the bottom-right corner.
		add(columnTable, layout.getConstraints(0, index, -1, -1));
		
	}
	
	/******************************************************************************************************
	 * Shared methods
	 ******************************************************************************************************/
	
	/* (non-Javadoc)
	 * @see com.obnodor.visionx.wizard.WizardPage#init()
	 */
	public void init() throws Exception
	{
		// Closing and reopening with no filter, then clearing read-only, prepares the book to
		// receive this run's column rows.
		columnDataBook.close();
		columnDataBook.setFilter(null);
		columnDataBook.open();
		columnDataBook.setReadOnly(false);
		EditorsGenerator generator = (EditorsGenerator)getWizardData("EDITORS_GENERATOR"); //$NON-NLS-1$
		
		List lstHiddenColumns = generator.getHiddenColumnNames();
		IRowDefinition rowDefinition = generator.getDataBook().getRowDefinition();
		
		// For a column of type StringDataType that is not hidden, the row becomes TYPE
		// "StringDataType", its label, its name, and HIDDEN "N".
		for (String sCurrentColumnName : generator.getAvailableColumnNames())
		{
			columnDataBook.insert(false);
			columnDataBook.setValues(new String[] { "TYPE", "EDITOR", "COLUMN", "HIDDEN" },  //$NON-NLS-1$ //$NON-NLS-2$  //$NON-NLS-3$  //$NON-NLS-4$
					new String[] {
					rowDefinition.getColumnDefinition(sCurrentColumnName).getDataType().getClass().getSimpleName(),
					UIDesigner.getColumnLabel(rowDefinition.getColumnDefinition(sCurrentColumnName)),
					sCurrentColumnName,
					lstHiddenColumns.contains(sCurrentColumnName) ? "Y" : "N" }); //$NON-NLS-1$ //$NON-NLS-2$
		}
		
		// The rows are stored before the book goes back to read-only, and no row is left selected.
		columnDataBook.saveAllRows();
		columnDataBook.setSelectedRow(-1);
		columnDataBook.setReadOnly(true);
		// Restoring the generator's sort also fires the sort-changed event, so the sort choice box
		// shows the matching option or "Custom".
		columnDataBook.setSort(generator.getSort());
		showHiddenBox.setSelected(generator.isShowHidden());
		// A null saved filter becomes "*", the value doReset also uses.
		filterEditor.setValue(CommonUtil.nvl(generator.getFilter(), "*")); //$NON-NLS-1$
		// Applies the HIDDEN condition together with the restored filter text.
		doShowHidden();
	}
	
	/**
	 * Callback method when the sort of the column-databook was changed.
	 * 
	 * @throws Throwable if the callback failed
	 */
	public void doSortChanged() throws Throwable
	{
		// The filter is cleared so the loop sees all three options.
		sortDataBook.setFilter(null);
		// Without muting, setting the row would call doSortOptionChanged and push a sort back into
		// the column book.
		sortDataRow.eventValuesChanged().setDispatchEventsEnabled(false);
		// "Custom" stays only if no option matches, for example a sort on COLUMN alone.
		sortDataRow.setValues(IRowDefinition.ALL_COLUMNS, new Object[] { "Custom" }); //$NON-NLS-1$
		for (int row = 0, rowCount = sortDataBook.getRowCount(); row < rowCount; row++)
		{
			IDataRow currentSortDataRow = sortDataBook.getDataRow(row);
			SortDefinition currentSortDefinition = (SortDefinition)currentSortDataRow.getValue("SORT_INTERN"); //$NON-NLS-1$
			// Options match when both sorts are null, or when their column arrays and their
			// ascending flags are element-wise equal. Sorting the header by EDITOR ascending
			// therefore matches "Editor", while the same column descending would stay "Custom" if
			// the option's flags differ.
			if ((columnDataBook.getSort() == null && currentSortDefinition == null) ||
					(columnDataBook.getSort() != null && currentSortDefinition != null &&
					Arrays.equals(columnDataBook.getSort().getColumns(), currentSortDefinition.getColumns()) &&
					Arrays.equals(columnDataBook.getSort().isAscending(), currentSortDefinition.isAscending())))
			{
				sortDataRow.setValues(IRowDefinition.ALL_COLUMNS, currentSortDataRow.getValues(IRowDefinition.ALL_COLUMNS));
			}
		}
		sortDataRow.eventValuesChanged().setDispatchEventsEnabled(true);
	}
	
	/**
	 * Callback method when the sort-option has changed.
	 * 
	 * @throws Throwable if the process failed
	 */
	public void doSortOptionChanged() throws Throwable
	{
		// Muted so that setting the sort here does not run doSortChanged on the same change.
		columnDataBook.eventAfterSortChanged().setDispatchEventsEnabled(false);
		columnDataBook.setSort((SortDefinition)sortDataRow.getValue("SORT_INTERN")); //$NON-NLS-1$
		columnDataBook.eventAfterSortChanged().setDispatchEventsEnabled(true);
	}
	
	/* (non-Javadoc)
	 * @see com.obnodor.visionx.wizard.WizardPage#process()
	 */
	public void process() throws ModelException
	{
		EditorsGenerator generator = (EditorsGenerator)getWizardData("EDITORS_GENERATOR"); //$NON-NLS-1$
		ICondition filter = columnDataBook.getFilter();
		SortDefinition sort = columnDataBook.getSort();
		generator.setShowHidden(showHiddenBox.isSelected());
		generator.setFilter((String)filterEditor.getValue());
		generator.setSort(sort);
		// With no sort and no effective filter (none, null text or "*"), the visible names are set
		// to null instead of to a full list.
		if (sort == null && (filter == null || filterEditor.getValue() == null || "*".equals(filterEditor.getValue()))) //$NON-NLS-1$
		{
			generator.setVisibleColumnNames(null);
		}
		else
		{
			// Gathers COLUMN from the rows the book now holds, which follow the current filter and
			// sort, so the list keeps the on-screen order.
			List lstVisibleColumns = new ArrayUtil();
			for (int row = 0, rowCount = columnDataBook.getRowCount(); row < rowCount; row++)
			{
				IDataRow currentRow = columnDataBook.getDataRow(row);
				lstVisibleColumns.add(currentRow.getValueAsString("COLUMN")); //$NON-NLS-1$
			}
			generator.setVisibleColumnNames(lstVisibleColumns);
		}
	}
	
	/**
	 * Callback method when the "doShowHidden"-checkbox is selected.
	 * 
	 * @throws ModelException if applying the filter failed
	 */
	public void doShowHidden() throws ModelException
	{
		// When the box is checked, no extra condition applies; otherwise only rows with HIDDEN "N"
		// pass, combined with the text filter.
		if (showHiddenBox.isSelected())
		{
			filterEditor.setAdditionalCondition(null);
		}
		else
		{
			filterEditor.setAdditionalCondition(new Equals("HIDDEN", "N")); //$NON-NLS-1$ //$NON-NLS-2$
		}
		// Re-runs the filter on the column book, because changing the additional condition alone
		// does not refilter it here.
		FilterEditor.applyFilter((IDataBook)filterEditor.getDataRow());
	}
	
	/**
	 * Callback method when switching the developer view.
	 * 
	 * @throws ModelException if applying the filter failed
	 */
	public void doDeveloperView() throws ModelException
	{
		if (developerViewButton.isSelected())
		{
			developerViewButton.setText("Less..."); //$NON-NLS-1$
			// In developer view EDITOR shrinks from 500 to 247 and COLUMN (width 247) is shown.
			// With TYPE at 50, the total goes from 550 to 544.
			columnDataBook.getRowDefinition().getColumnDefinition("EDITOR").setWidth(247); //$NON-NLS-1$
			columnDataBook.getRowDefinition().setColumnView(ITableControl.class,
					new ColumnView(new String[] { "TYPE", "EDITOR", "COLUMN" })); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		}
		else
		{
			developerViewButton.setText("More..."); //$NON-NLS-1$
			columnDataBook.getRowDefinition().getColumnDefinition("EDITOR").setWidth(500); //$NON-NLS-1$
			columnDataBook.getRowDefinition().setColumnView(ITableControl.class,
					new ColumnView(new String[] { "TYPE", "EDITOR" })); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		
		// Re-applies the filter after the column view changes, keeping the rows shown in line with
		// the current conditions.
		FilterEditor.applyFilter((IDataBook)filterEditor.getDataRow());
	}
	
	/**
	 * Callback method when the "reset"-button is pressed.
	 * 
	 * @throws ModelException if setting the filter failed
	 */
	public void doReset() throws ModelException
	{
		// "*" is the value treated as no filter in init and process.
		filterEditor.setValue("*"); //$NON-NLS-1$
	}
}
