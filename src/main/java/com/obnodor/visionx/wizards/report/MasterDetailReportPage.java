package com.obnodor.visionx.wizards.report;

import com.obnodor.apps.projx.ProjXUtil;
import com.obnodor.rad.model.mem.MemDataBook;
import com.obnodor.visionx.designer.UIDesigner;
import com.obnodor.visionx.wizard.Wizard;
import com.obnodor.visionx.wizard.WizardPage;

import jvx.rad.genui.celleditor.UIChoiceCellEditor;
import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.container.UIGroupPanel;
import jvx.rad.genui.control.UIEditor;
import jvx.rad.genui.control.UITable;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.IDataBook;
import jvx.rad.model.IRowDefinition;
import jvx.rad.model.ModelException;
import jvx.rad.model.datatype.ObjectDataType;
import jvx.rad.model.event.DataRowEvent;
import jvx.rad.model.reference.ReferenceDefinition;

/**
 * The <code>MasterDetailReportPage</code> is the page of the wizard in which the user can
 * select the detail and master table that shall be visible inside the report. Also they can
 * select to filter the master by its master and can perform the same for the detail.
 * 
 */
public class MasterDetailReportPage extends WizardPage 
{

	/**
	 * The list of available tables.
	 */
	private MemDataBook tableBooks;
	
	/**
	 * The table view at the top.
	 */
	private UITable tableView;
	
	/**
	 * The label for the detail filter option.
	 */
	private UILabel detailFilterLabel;
	
	/**
	 * The label for the master filter option.
	 */
	private UILabel masterFilterLabel;

	/**
	 * The group panel for options.
	 */
	private UIGroupPanel optionsPanel;
	
	/**
	 * Creates a new instance of <code>MasterDetailReportPage</code>. 
	 * 
	 * @param wizardManager	The wizard form.
	 * 
	 * @throws Exception If any error occurs during initialization.
	 */
	public MasterDetailReportPage(Wizard wizardManager) throws Exception
	{
		super(wizardManager);

		setName("Select Data");
		
		tableBooks = new MemDataBook();
		tableBooks.setName("books");
		
		IRowDefinition rowDef = tableBooks.getRowDefinition();
		rowDef.addColumnDefinition(new ColumnDefinition("DETAIL_TABLE"));
		rowDef.addColumnDefinition(new ColumnDefinition("HAS_MASTER"));
		rowDef.addColumnDefinition(new ColumnDefinition("FILTER_MASTER"));
		rowDef.addColumnDefinition(new ColumnDefinition("MASTER_TABLE"));
		rowDef.addColumnDefinition(new ColumnDefinition("MASTER_HAS_MASTER"));
		rowDef.addColumnDefinition(new ColumnDefinition("FILTER_MASTER_MASTER"));
		rowDef.addColumnDefinition(new ColumnDefinition("DATABOOK", new ObjectDataType()));
		rowDef.addColumnDefinition(new ColumnDefinition("MASTER_DATABOOK", new ObjectDataType()));
		
		UIChoiceCellEditor tableIconEditor = new UIChoiceCellEditor(
				new String[] {"Y", "N"},
				new String[] {"/com/obnodor/visionx/designer/images/table_detail.png", "/com/obnodor/visionx/designer/images/table.png"});
		
		rowDef.getColumnDefinition("FILTER_MASTER").getDataType().setCellEditor(ProjXUtil.YESNO_EDITOR);
		rowDef.getColumnDefinition("FILTER_MASTER_MASTER").getDataType().setCellEditor(ProjXUtil.YESNO_EDITOR);
		rowDef.getColumnDefinition("HAS_MASTER").getDataType().setCellEditor(tableIconEditor);
		rowDef.getColumnDefinition("MASTER_HAS_MASTER").getDataType().setCellEditor(tableIconEditor);
		
		rowDef.getColumnDefinition("HAS_MASTER").setLabel("");
		rowDef.getColumnDefinition("MASTER_HAS_MASTER").setLabel("");
		rowDef.getColumnDefinition("DETAIL_TABLE").setWidth(180);
		rowDef.getColumnDefinition("MASTER_TABLE").setWidth(170);
		
		// The grid shows the master type icon, the master and the detail name; HAS_MASTER is
		// always "Y" here and so is not shown.
		rowDef.getColumnView(null).setColumnNames(new String[] {"MASTER_HAS_MASTER", "MASTER_TABLE", "DETAIL_TABLE"});
		
		// Added before open so every value change on any row runs the mutual exclusion in
		// doValueChanged.
		tableBooks.eventValuesChanged().addListener(this, "doValueChanged");
		tableBooks.open();
		tableBooks.addControl(this);
		
		tableView = new UITable();
		tableView.setDataBook(tableBooks);
		
		setForwardOnDoubleClicked(tableView);
		
		UILabel lblTable = new UILabel("Select one of the following detail tables.");
		detailFilterLabel = new UILabel("Show detail records only for selected master");
		masterFilterLabel = new UILabel("Show master records only for its selected master");
		UIEditor detailFilterEditor = new UIEditor(tableBooks, "FILTER_MASTER_MASTER");
		UIEditor masterFilterEditor = new UIEditor(tableBooks, "FILTER_MASTER");

		UIFormLayout formFilterLayout = new UIFormLayout();
		optionsPanel = new UIGroupPanel("Options");
		optionsPanel.setBackground(null);
		optionsPanel.setLayout(formFilterLayout);
		// Editors and labels alternate in the panel; the editor bound to FILTER_MASTER sits beside
		// the detail filter label and the FILTER_MASTER_MASTER editor beside the master filter
		// label, matching what each column filters.
		optionsPanel.add(masterFilterEditor);
		optionsPanel.add(detailFilterLabel);
		optionsPanel.add(detailFilterEditor);
		optionsPanel.add(masterFilterLabel);

		UIFormLayout formLayout = new UIFormLayout();
		setLayout(formLayout);
		add(lblTable, 	 	formLayout.getConstraints(0, 0, -1, 0));

		formLayout.setVerticalGap(10);
		add(tableView, 	 	formLayout.getConstraints(0, 1, -1, -2));

		formLayout.setVerticalGap(8);
		add(optionsPanel, 	formLayout.getConstraints(0, -1, -1, -1));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void activatePage() throws Throwable
	{
		super.activatePage();
		doTableChanged();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isForwardAllowed() throws ModelException
	{
		return tableBooks.getSelectedRow() >= 0; 
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isFinishAllowed() throws ModelException
	{
		return isForwardAllowed();
	}
	
	/**
	 * Initializes this page and reads all datbooks of the form and adds them as table names
	 * to a listwidget. Also the report form specific data that is dependent on the opened
	 * form is reloaded here.
	 * 
	 * @throws ModelException If any model error occurs during initialization.
	 */
	public void init() throws ModelException
	{
		UIDesigner designer = getWizardManager().getDesigner();
		IDataBook[] allDataBooks = designer.getAllDataBooks();
	
		// The selection listener is removed during the rebuild so the inserts and the selection
		// reset do not trigger doTableChanged for every row.
		tableBooks.eventAfterRowSelected().removeListener(this);
		
		tableBooks.close();
		tableBooks.open();

		// The display columns are read only for the user and are opened only for filling the rows
		// here.
		tableBooks.getRowDefinition().getColumnDefinition("HAS_MASTER").setReadOnly(false);
		tableBooks.getRowDefinition().getColumnDefinition("MASTER_HAS_MASTER").setReadOnly(false);
		tableBooks.getRowDefinition().getColumnDefinition("DETAIL_TABLE").setReadOnly(false);
		tableBooks.getRowDefinition().getColumnDefinition("MASTER_TABLE").setReadOnly(false);
		tableBooks.getRowDefinition().getColumnDefinition("FILTER_MASTER_MASTER").setReadOnly(false);
		
		ReferenceDefinition masterRefDef;
		IDataBook masterDataBook;
		
		for (int i = 0; i < allDataBooks.length; i++)
		{
			masterRefDef = allDataBooks[i].getMasterReference();
			
			// Only databooks with a master reference give a row, so a form without master detail
			// links leaves the list empty and forward disabled.
			if (masterRefDef != null)
			{
				masterDataBook = masterRefDef.getReferencedDataBook();
				
				tableBooks.insert(false);
				
				// FILTER_MASTER is not set here and starts as null, which isFilterMaster treats as
				// not selected; FILTER_MASTER_MASTER starts as "N".
				tableBooks.setValues(
						new String[] {"DETAIL_TABLE", "HAS_MASTER", "MASTER_TABLE", "MASTER_HAS_MASTER", "FILTER_MASTER_MASTER", "DATABOOK", "MASTER_DATABOOK"},
						new Object[] {
							designer.getDisplayLabelForObject(allDataBooks[i]),
							"Y",
							designer.getDisplayLabelForObject(masterDataBook),
							(masterDataBook.getMasterReference() != null ? "Y" : "N"),
							"N", 
							allDataBooks[i], 
							masterDataBook});
			}
		}
		
		tableBooks.saveAllRows();
	
		tableBooks.getRowDefinition().getColumnDefinition("HAS_MASTER").setReadOnly(true);
		tableBooks.getRowDefinition().getColumnDefinition("MASTER_HAS_MASTER").setReadOnly(true);
		tableBooks.getRowDefinition().getColumnDefinition("DETAIL_TABLE").setReadOnly(true);
		tableBooks.getRowDefinition().getColumnDefinition("MASTER_TABLE").setReadOnly(true);
		
		// A single pair is selected automatically; otherwise the user must pick one before going
		// forward.
		if (tableBooks.getRowCount() == 1)
		{
			tableBooks.setSelectedRow(0);
		}
		else
		{
			tableBooks.setSelectedRow(-1);
		}

		tableBooks.eventAfterRowSelected().addListener(this, "doTableChanged");
		
		// Called directly because the selection was set while the listener was removed.
		doTableChanged();
	}
	
	/**
	 * Gets the databook for the selected master table.
	 * 
	 * @return The databook for the selected master table.
	 * 
	 * @throws ModelException If any model error occurs during access to the master table databook.
	 */
	public IDataBook getSelectedMasterDataBook() throws ModelException
	{
		return (IDataBook)tableBooks.getValue("MASTER_DATABOOK");
	}
	
	/**
	 * Gets the databook for the selected detail table.
	 * 
	 * @return The databook for the selected detail table.
	 * 
	 * @throws ModelException If any model error occurs during access to the detail table databook.
	 */
	public IDataBook getSelectedDetailDataBook() throws ModelException
	{
		return (IDataBook)tableBooks.getValue("DATABOOK");
	}
	
	/**
	 * Called after the user selected another table. Updates the filter options and the
	 * selected report databooks.
	 * 
	 * @throws ModelException If any model error occurs.
	 */
	public void doTableChanged() throws ModelException
	{
		boolean enabled = "Y".equals(tableBooks.getValue("MASTER_HAS_MASTER"));
	
		// Filtering the master by its own master needs a master of the master, so that option is
		// locked when MASTER_HAS_MASTER is not "Y".
		tableBooks.getRowDefinition().getColumnDefinition("FILTER_MASTER_MASTER").setReadOnly(!enabled);
		masterFilterLabel.setEnabled(enabled);
		// Filtering the detail by its master is possible for every row, so this label only depends
		// on whether anything is selected.
		detailFilterLabel.setEnabled(tableBooks.getSelectedRow() >= 0);
		
		if (tableBooks.getSelectedRow() >= 0)
		{
			// The master comes first and the detail second; the report generation reads the array
			// in this order.
			setWizardData("REPORT_DATABOOKS", new IDataBook[] {(IDataBook)tableBooks.getValue("MASTER_DATABOOK"), (IDataBook)tableBooks.getValue("DATABOOK")});
		}
		else
		{
			setWizardData("REPORT_DATABOOKS", null);
		} 
	}

	/**
	 * Called after a value of the table databook changed.
	 * 
	 * @param changedEvent The DataRowEvent that holds information about the event.
	 * 
	 * @throws ModelException If any model error occurs.
	 */
	public void doValueChanged(DataRowEvent changedEvent) throws ModelException
	{
		// The two filter options exclude each other: turning one on sets the other to "N". Turning
		// one off leaves the other unchanged, and the "N" written here does not switch anything
		// back on.
		if (changedEvent.isChangedColumnName("FILTER_MASTER"))
		{
			if ("Y".equals(changedEvent.getChangedDataRow().getValue("FILTER_MASTER")))
			{
				changedEvent.getChangedDataRow().setValue("FILTER_MASTER_MASTER", "N");
			}
		}
		else if (changedEvent.isChangedColumnName("FILTER_MASTER_MASTER"))
		{
			if ("Y".equals(changedEvent.getChangedDataRow().getValue("FILTER_MASTER_MASTER")))
			{
				changedEvent.getChangedDataRow().setValue("FILTER_MASTER", "N");
			}
		}
	}

	/**
	 * Determines if the filter master option is selected.
	 * 
	 * @return True if the option is selected, false otherwise.
	 * 
	 * @throws ModelException If any model error occurs.
	 */
	public boolean isFilterMaster() throws ModelException
	{
		return "Y".equals(tableBooks.getValueAsString("FILTER_MASTER"));
	}
	
	/**
	 * Determines if the filter master master option is selected.
	 * 
	 * @return True if the option is selected, false otherwise.
	 * 
	 * @throws ModelException If any model error occurs.
	 */
	public boolean isFilterMasterMaster() throws ModelException
	{
		return "Y".equals(tableBooks.getValueAsString("FILTER_MASTER_MASTER"));
	}
}
