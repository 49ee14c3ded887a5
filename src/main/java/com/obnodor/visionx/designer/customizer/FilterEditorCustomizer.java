/*
 * Edits a FilterEditor's search settings in the designer. initDataBooks fills a fixed list of nine
 * search-type labels, creates a column list, and creates a standalone filterRow whose SEARCH_TYPE
 * and NAME columns are combo boxes linked to those lists. updateCustomizer rebuilds the column
 * list from the filter's data book, with an "[All Columns]" entry first. It then preselects the
 * current column and type, sets the checkboxes, optionally backs up the settings, and attaches
 * listeners last. doSetSearch turns the row position of the chosen search type into the filter
 * type (position minus one), and each checkbox handler copies its flag to the component.
 * restoreComponent writes the backed-up settings back.
 */
package com.obnodor.visionx.designer.customizer;

import com.obnodor.apps.components.FilterEditor;
import com.obnodor.rad.model.mem.DataRow;
import com.obnodor.rad.model.mem.MemDataBook;
import com.obnodor.rad.model.remote.RemoteDataBook;
import com.obnodor.visionx.designer.UIDesigner;
import com.obnodor.visionx.wizard.WizardManager;

import jvx.rad.genui.UIColor;
import jvx.rad.genui.UIComponent;
import jvx.rad.genui.UIFont;
import jvx.rad.genui.celleditor.UILinkedCellEditor;
import jvx.rad.genui.component.UICheckBox;
import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.control.UIEditor;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.ColumnView;
import jvx.rad.model.IDataBook;
import jvx.rad.model.IDataRow;
import jvx.rad.model.ModelException;
import jvx.rad.model.RowDefinition;
import jvx.rad.model.condition.Equals;
import jvx.rad.model.event.DataRowEvent;
import jvx.rad.model.reference.ReferenceDefinition;
import jvx.rad.ui.IAlignmentConstants;
import jvx.rad.ui.event.UIActionEvent;

public class FilterEditorCustomizer extends AbstractCustomizer {

	/** all supported search types */
	private MemDataBook searchTypeBook = new MemDataBook();
	
	/** all column names*/
	private MemDataBook columnNameBook = new MemDataBook();
	
	/** defines the filter properties */
	private IDataRow filterRow;
	
	/** layout of this customizer */
	private UIFormLayout layout = new UIFormLayout();
	
	/** GUI for search type */
	private UIEditor searchTypeEditor = new UIEditor();
	
	/** GUI for column name */
	private UIEditor columnEditor = new UIEditor();
	
	/** checkbox, if or-null condition shall be added */
	private UICheckBox includeNullCheckBox = new UICheckBox();
	/** checkbox, if null shall be searched */
	private UICheckBox searchNullCheckBox = new UICheckBox();
	/** checkbox, if search is mandatory */
	private UICheckBox mandatoryCheckBox = new UICheckBox();
	/** checkbox, if any search value is mandatory || only for remote data books*/
	private UICheckBox anyMandatoryCheckBox = new UICheckBox();
	/** checkbox, if master MemDataBooks shall be filtered as well || only for mem data books*/
	private UICheckBox filterMasterCheckBox = new UICheckBox();
	
	//restore support
	/** backup */
	private boolean includeOrNull;
	/** backup */
	private boolean searchForNull;
	/** backup */
	private boolean searchMandatory;
	/** backup */
	private boolean anySearchMandatory;
	/** backup */
	private boolean filterMasterDataBooks;
	/** backup */
	private String columnName;
	/** backup */
	private int filterType;
	
	/**
	 * Create the filter editor customizer.
	 */
	public FilterEditorCustomizer (WizardManager wizardManager) {
		super(wizardManager);
		
		try {
			// Creates filterRow, which the editors below are bound to, so it must come first.
			initDataBooks();
			
			searchTypeEditor.setDataRow(filterRow);
			searchTypeEditor.setColumnName("SEARCH_TYPE");
			searchTypeEditor.setMaximumSize(100, Integer.MAX_VALUE);
			
			columnEditor.setDataRow(filterRow);
			columnEditor.setColumnName("NAME");
			columnEditor.setMaximumSize(100, Integer.MAX_VALUE);
			
			// Focus is turned off for the checkboxes; clicks still reach the action handlers
			// attached in updateCustomizer.
			includeNullCheckBox.setText("Allow results with empty values");
			includeNullCheckBox.setMargins(0, 1, 0, 0);
			includeNullCheckBox.setFocusable(false);
			searchNullCheckBox.setText("Search explicitly for empty values");
			searchNullCheckBox.setMargins(0, 1, 0, 0);
			searchNullCheckBox.setFocusable(false);
			mandatoryCheckBox.setText("Show records only, if search value exists");
			mandatoryCheckBox.setMargins(0, 1, 0, 0);
			mandatoryCheckBox.setFocusable(false);
			anyMandatoryCheckBox.setText("Show records only, if any search value exists");
			anyMandatoryCheckBox.setMargins(0, 1, 0, 0);
			anyMandatoryCheckBox.setFocusable(false);
			filterMasterCheckBox.setText("Filter master tables");
			filterMasterCheckBox.setMargins(0, 1, 0, 0);
			filterMasterCheckBox.setFocusable(false);
			
			UIPanel pnlHorizontalLine = new UIPanel();
			pnlHorizontalLine.setBackground(UIColor.gray);
			pnlHorizontalLine.setPreferredSize(1,1);
			
			UILabel lblTitle = new UILabel();
			lblTitle.setText(" Search ");
			lblTitle.setFont(UIFont.getDefaultFont().deriveFont(UIFont.BOLD));
			lblTitle.setHorizontalAlignment(IAlignmentConstants.ALIGN_CENTER);
			lblTitle.setBackground(CustomizerFrame.CONTENT_BACKGROUND);
			
			layout.setMargins(-2, 0, 0, 0);
			layout.setVerticalGap(2);
			// Rows 0 to 7 hold the title, the two selectors and the five checkboxes, each
			// stretched across all columns.
			layout.setAnchorConfiguration("l0=0,r0=0,t3=7");
			this.setLayout(layout);
			this.setBackground(null);
			
			this.add(lblTitle, layout.getConstraints(1, 0));
			this.add(pnlHorizontalLine, layout.getVCenterConstraints(0, 0, -1, 0));
			this.add(searchTypeEditor, layout.getConstraints(0, 1, -1, 1));
			this.add(columnEditor, layout.getConstraints(0, 2, -1, 2));
			this.add(includeNullCheckBox, layout.getConstraints(0, 3, -1, 3));
			this.add(searchNullCheckBox, layout.getConstraints(0, 4, -1, 4));
			this.add(mandatoryCheckBox, layout.getConstraints(0, 5, -1, 5));
			this.add(anyMandatoryCheckBox, layout.getConstraints(0, 6, -1, 6));
			this.add(filterMasterCheckBox, layout.getConstraints(0, 7, -1, 7));
		}
		catch(ModelException ex) {
			error(ex);
			// The error is reported and also printed, leaving the panel partly built.
			ex.printStackTrace();
		}
	}
	
	/*
	 * @see com.obnodor.visionx.designer.customizer.AbstractCustomizer#restoreComponent()
	 */
	@Override
	protected void restoreComponent() {
		try {
			// The values come from the last updateCustomizer call made with saveValues true;
			// before any such call, the fields hold Java defaults.
			FilterEditor fltFilterEditor = (FilterEditor)getComponent();
			fltFilterEditor.setIncludeOrNullCondition(includeOrNull);
			fltFilterEditor.setSearchForNull(searchForNull);
			fltFilterEditor.setSearchMandatory(searchMandatory);
			fltFilterEditor.setColumnName(columnName);
			fltFilterEditor.setFilterType(filterType);
			
			// The two data-book-level flags are restored only when the bound row is of the type
			// whose static setter takes it.
			if (fltFilterEditor.getDataRow() instanceof RemoteDataBook) {
				FilterEditor.setAnySearchMandatory((RemoteDataBook)fltFilterEditor.getDataRow(), anySearchMandatory);
			}
			if (fltFilterEditor.getDataRow() instanceof MemDataBook) {
				FilterEditor.setFilterMasterDataBooks((MemDataBook)fltFilterEditor.getDataRow(), filterMasterDataBooks);
			}
		}
		catch(RuntimeException ex) {
			// Only runtime exceptions are caught here.
			error(ex);
		}
	}
	
	/*
	 * @see com.obnodor.visionx.designer.customizer.AbstractCustomizer#updateCustomizer(boolean)
	 */
	@Override
	protected void updateCustomizer(boolean saveValues) {
		try {
			FilterEditor fltFilterEditor = (FilterEditor)getComponent();
			
			//detach listeners while editing the delegation mem books
			filterRow.eventValuesChanged().removeListener(this);
			
			// Detaching the handlers keeps the setSelected and setValue calls below from running
			// and writing back into the component.
			includeNullCheckBox.eventAction().removeListener(this);
			searchNullCheckBox.eventAction().removeListener(this);
			mandatoryCheckBox.eventAction().removeListener(this);
			anyMandatoryCheckBox.eventAction().removeListener(this);
			filterMasterCheckBox.eventAction().removeListener(this);
			
			UIDesigner designer = getWizardManager().getDesigner();
			
			// The component's data row must be an IDataBook, because its row definition provides
			// the column list.
			IDataBook boundDataBook = (IDataBook)fltFilterEditor.getDataRow();
			String displayName = designer.getDisplayLabelForObject(boundDataBook);
			RowDefinition columns = (RowDefinition)boundDataBook.getRowDefinition();
			String[] columnNames = columns.getColumnNames();
			
			//update list model
			columnNameBook.setFilter(null);
			columnNameBook.setReadOnly(false);

			columnNameBook.deleteAllRows();
			
			//insert entry for all columns
			columnNameBook.insert(false);
			// The first entry has no COLUMNNAME, so choosing it means searching across all
			// columns.
			columnNameBook.setValue("NAME", translate("[All Columns]"));
			columnNameBook.saveSelectedRow();
			
			// With no column set on the component, "[All Columns]" (still the selected row) and
			// full-text search (type row 0) are preselected.
			if (fltFilterEditor.getColumnName() == null) {
				filterRow.setValue("SEARCH_TYPE", searchTypeBook.getDataRow(0).getValue("SEARCH_TYPE"));
				filterRow.setValues(new String[] {"NAME", "COLUMNNAME"}, columnNameBook.getValues(new String[] {"NAME", "COLUMNNAME"}));
			}
			
			for (int iColIndex = 0; iColIndex < columnNames.length; iColIndex++) {
				columnNameBook.insert(false);
				columnNameBook.setValue("NAME", "[" + displayName + "." + UIDesigner.getColumnLabel(columns.getColumnDefinition(columnNames[iColIndex])) + "]");
				columnNameBook.setValue("COLUMNNAME", columnNames[iColIndex]);
				columnNameBook.saveSelectedRow();

				// Row position is the filter type plus one, because row 0 is full text. For
				// example, filter type 2 selects row 3, "Less".
				if (columnNames[iColIndex].equals(fltFilterEditor.getColumnName())) {
					filterRow.setValues(new String[] {"NAME", "COLUMNNAME"}, columnNameBook.getValues(new String[] {"NAME", "COLUMNNAME"}));
					filterRow.setValue("SEARCH_TYPE", searchTypeBook.getDataRow(fltFilterEditor.getFilterType() + 1).getValue("SEARCH_TYPE"));
				}
			}
			
			
			//disable search type selection, if no column is selected
			filterRow.getRowDefinition().getColumnDefinition("SEARCH_TYPE").setReadOnly(filterRow.getValue("COLUMNNAME") == null);
			
			includeNullCheckBox.setSelected(fltFilterEditor.isIncludeOrNullCondition());
			searchNullCheckBox.setSelected(fltFilterEditor.isSearchForNull());
			mandatoryCheckBox.setSelected(fltFilterEditor.isSearchMandatory());
			
			// Any-search-mandatory applies only to remote books, and master filtering only to mem
			// books; for other books the checkbox is hidden and unchecked, so its backup becomes
			// false.
			if (boundDataBook instanceof RemoteDataBook) {
				anyMandatoryCheckBox.setSelected(FilterEditor.isAnySearchMandatory((RemoteDataBook)boundDataBook));
				anyMandatoryCheckBox.setVisible(true);
			}
			else {
				anyMandatoryCheckBox.setSelected(false);
				anyMandatoryCheckBox.setVisible(false);
			}
			
			if (boundDataBook instanceof MemDataBook) {
				filterMasterCheckBox.setSelected(FilterEditor.isFilterMasterDataBooks((MemDataBook)boundDataBook));
				filterMasterCheckBox.setVisible(true);
			}
			else {
				filterMasterCheckBox.setSelected(false);
				filterMasterCheckBox.setVisible(false);
			}
			
			// The two data-book flags are backed up from the checkboxes just set, which already
			// reflect the bound book's type.
			if (saveValues) {
				includeOrNull = fltFilterEditor.isIncludeOrNullCondition();
				searchForNull = fltFilterEditor.isSearchForNull();
				searchMandatory = fltFilterEditor.isSearchMandatory();
				columnName = fltFilterEditor.getColumnName();
				filterType = fltFilterEditor.getFilterType();
				anySearchMandatory = anyMandatoryCheckBox.isSelected();
				filterMasterDataBooks = filterMasterCheckBox.isSelected();
			}
			
			//attach listeners AFTER SETTING VALUES
			filterRow.eventValuesChanged().addListener(this, "doSetSearch");
			
			// Handlers are attached after all values are set and are found by method name, so
			// renaming a handler means changing its string here.
			includeNullCheckBox.eventAction().addListener(this, "doSetOrNull");
			searchNullCheckBox.eventAction().addListener(this, "doSetSearchForNull");
			mandatoryCheckBox.eventAction().addListener(this, "doSetSearchMandatory");
			anyMandatoryCheckBox.eventAction().addListener(this, "doSetAnySearchMandatory");
			filterMasterCheckBox.eventAction().addListener(this, "doSetFilterMasterDataBooks");
		}
		catch(ModelException ex) {
			// After a model error the handlers stay detached until a later refresh succeeds.
			error(ex);
		}
	}

	/**
	 * Create the delegation data books.
	 */
	private void initDataBooks() throws ModelException {
		// One definition serves three roles: the two lists get sub-definitions of it, and
		// filterRow uses it whole.
		RowDefinition rowDefinitionCtrl = new RowDefinition();
		rowDefinitionCtrl.addColumnDefinition(new ColumnDefinition("SEARCH_TYPE"));
        rowDefinitionCtrl.addColumnDefinition(new ColumnDefinition("NAME"));
        rowDefinitionCtrl.addColumnDefinition(new ColumnDefinition("COLUMNNAME"));

        //init search type selection box
        searchTypeBook.setName("mdbSearchTypes");
        searchTypeBook.setRowDefinition(rowDefinitionCtrl.createRowDefinition(new String[] {"SEARCH_TYPE"}));

        searchTypeBook.open();
        
        //init column selection box
        columnNameBook.setName("columnNames");
        columnNameBook.setRowDefinition(rowDefinitionCtrl.createRowDefinition(new String[] {"NAME", "COLUMNNAME"}));

        columnNameBook.open();
        // Only NAME is shown in the dropdown; COLUMNNAME is carried along hidden.
        columnNameBook.getRowDefinition().setColumnView(null, new ColumnView(new String[] {"NAME"}));
        
        //attach control editor to data book to handle selection
        UILinkedCellEditor filterTypeComboBoxEditor = new UILinkedCellEditor();
        // SEARCH_TYPE holds translated label text, so the filter type is derived from row
        // position, not from the text.
        filterTypeComboBoxEditor.setLinkReference(new ReferenceDefinition(new String[] {"SEARCH_TYPE"}, searchTypeBook , new String[] {"SEARCH_TYPE"}));
        rowDefinitionCtrl.getColumnDefinition("SEARCH_TYPE").getDataType().setCellEditor(filterTypeComboBoxEditor);

        UILinkedCellEditor columnComboBoxEditor = new UILinkedCellEditor();
        columnComboBoxEditor.setLinkReference(new ReferenceDefinition(new String[] {"NAME", "COLUMNNAME"}, columnNameBook , new String[] {"NAME", "COLUMNNAME"}));
        rowDefinitionCtrl.getColumnDefinition("NAME").getDataType().setCellEditor(columnComboBoxEditor);
        
        //insert filter types
        searchTypeBook.insert(false);
		// The insert order fixes the filter types: row 0 is full text, "Like" at row 1 is type 0,
		// and "Starts with" at row 8 is type 7. Reordering these rows changes every stored type.
		searchTypeBook.setValue("SEARCH_TYPE", translate("Full text search"));
		searchTypeBook.insert(false);
		searchTypeBook.setValue("SEARCH_TYPE", translate("Like"));
		searchTypeBook.insert(false);
		searchTypeBook.setValue("SEARCH_TYPE", translate("Equals"));
		searchTypeBook.insert(false);
		searchTypeBook.setValue("SEARCH_TYPE", translate("Less"));
		searchTypeBook.insert(false);
		searchTypeBook.setValue("SEARCH_TYPE", translate("Less equals"));
		searchTypeBook.insert(false);
		searchTypeBook.setValue("SEARCH_TYPE", translate("Greater"));
		searchTypeBook.insert(false);
		searchTypeBook.setValue("SEARCH_TYPE", translate("Greater equals"));
		searchTypeBook.insert(false);
		searchTypeBook.setValue("SEARCH_TYPE", translate("Contains"));
		searchTypeBook.insert(false);
		searchTypeBook.setValue("SEARCH_TYPE", translate("Starts with"));
		// Committing the rows makes them the fixed content of the list; it is never rebuilt
		// afterwards.
		searchTypeBook.saveAllRows();
        
        filterRow = new DataRow(rowDefinitionCtrl);
	}
	
	/**
	 * Change the filter setting to comply with the filter row.
	 * 
	 * @throws ModelException if any error occurs.
	 */
	public void doSetSearch(DataRowEvent drwDataRowEvent) throws ModelException {
		// Clearing the filters makes getDataRow(0) and getDataRow(1) refer to the first rows of
		// the full lists.
		columnNameBook.setFilter(null);
		searchTypeBook.setFilter(null);

		if (drwDataRowEvent.isChangedColumnName("SEARCH_TYPE")) {
			// Choosing full text resets the column to the "[All Columns]" entry, row 0 of the
			// column list.
			if (searchTypeBook.getDataRow(0).getValue("SEARCH_TYPE").equals(filterRow.getValue("SEARCH_TYPE"))) {
				filterRow.setValues(new String[] {"NAME", "COLUMNNAME"}, columnNameBook.getDataRow(0).getValues(new String[] {"NAME", "COLUMNNAME"}));
			}
		}
		else {
			// Here the column changed; "[All Columns]" has no COLUMNNAME, so full text is forced.
			if (filterRow.getValue("COLUMNNAME") == null) {
				filterRow.setValue("SEARCH_TYPE", searchTypeBook.getDataRow(0).getValue("SEARCH_TYPE"));
			}
			else {
				// A result of 0 or below covers both full text (row 0) and a type that cannot be
				// found.
				if (searchTypeBook.searchNext(new Equals(filterRow, "SEARCH_TYPE")) <= 0) {
					filterRow.setValue("SEARCH_TYPE", searchTypeBook.getDataRow(1).getValue("SEARCH_TYPE"));//don't select full text search for a single column
				}
			}
		}

		//disable search type selection, if no column is selected
		filterRow.getRowDefinition().getColumnDefinition("SEARCH_TYPE").setReadOnly(filterRow.getValue("COLUMNNAME") == null);

		FilterEditor fltFilterEditor = (FilterEditor)getComponent();
		// A null COLUMNNAME leaves the component without a column, meaning all columns.
		fltFilterEditor.setColumnName(filterRow.getValueAsString("COLUMNNAME"));
		// Row position minus one, floored at 0: "Equals" at row 2 gives 1, and full text at row 0
		// gives max(0, -1) = 0.
		fltFilterEditor.setFilterType(Math.max(0, searchTypeBook.searchNext(new Equals(filterRow, "SEARCH_TYPE")) - 1));
		
		//recreate the component name
		if (getComponent() instanceof UIComponent) {
			((UIComponent)getComponent()).removeNotify();//-> reset auto name
			((UIComponent)getComponent()).setName(null);
			((UIComponent)getComponent()).addNotify();//-> create auto name
		}
		
		//update customizer title with new ComponentName
		updateCustomizer(NameCustomizer.class, false);
		
		// The name customizer is refreshed before notifying, and the title customizer after, so
		// the title shows the regenerated name.
		notifyComponentChanged();
		
		updateCustomizer(CustomizerTitleCustomizer.class, false);
	}
	
	/**
	 * Set the OR NULL flag for the filter.
	 */
	public void doSetOrNull(UIActionEvent event) throws ModelException {
		((FilterEditor)getComponent()).setIncludeOrNullCondition(includeNullCheckBox.isSelected());
		
		// Each checkbox handler copies the checkbox state directly to the component and notifies
		// the designer.
		notifyComponentChanged();
	}
	
	/**
	 * Set the SEARCH NULL flag for the filter.
	 */
	public void doSetSearchForNull(UIActionEvent event) throws ModelException {
		((FilterEditor)getComponent()).setSearchForNull(searchNullCheckBox.isSelected());
		
		notifyComponentChanged();
	}
	
	/**
	 * Set the filter to mandatory.
	 */
	public void doSetSearchMandatory(UIActionEvent event) throws ModelException {
		((FilterEditor)getComponent()).setSearchMandatory(mandatoryCheckBox.isSelected());
		
		notifyComponentChanged();
	}
	
	/**
	 * Set, if any search value is mandatory for the bound remote data book.
	 */
	public void doSetAnySearchMandatory(UIActionEvent event) throws ModelException {
		// The cast relies on this checkbox being visible only when the bound book is a
		// RemoteDataBook.
		FilterEditor.setAnySearchMandatory((RemoteDataBook)((FilterEditor)getComponent()).getDataRow(), anyMandatoryCheckBox.isSelected());
		
		notifyComponentChanged();
	}

	/**
	 * Set the flag, that master MemDataBooks shall be filtered as well.
	 */
	public void doSetFilterMasterDataBooks(UIActionEvent event) throws ModelException {
		// Likewise, this checkbox is visible only for a bound MemDataBook.
		FilterEditor.setFilterMasterDataBooks((MemDataBook)((FilterEditor)getComponent()).getDataRow(), filterMasterCheckBox.isSelected());
		
		notifyComponentChanged();
	}
}
