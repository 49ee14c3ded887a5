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

/**
 * The <code>ListReportPage</code> is the page of the wizard in which the 
 * user can select the table that shall be visible inside the report.
 * 
 */
public class ListReportPage extends WizardPage 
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
	 * The group panel for options.
	 */
	private UIGroupPanel optionsPanel;
	
	/**
	 * Creates a new instance of <code>ListReportPage</code>. 
	 * 
	 * @param wizardManager The wizard form.
	 * 
	 * @throws Exception Any exception if initialization fails.
	 */
	public ListReportPage(Wizard wizardManager) throws Exception
	{
		super(wizardManager);

		setName("Select Data");
		
		tableBooks = new MemDataBook();
		tableBooks.setName("books");
		
		IRowDefinition rowDef = tableBooks.getRowDefinition();
		rowDef.addColumnDefinition(new ColumnDefinition("TABLE"));
		rowDef.addColumnDefinition(new ColumnDefinition("HAS_MASTER"));
		rowDef.addColumnDefinition(new ColumnDefinition("FILTER_MASTER"));
		rowDef.addColumnDefinition(new ColumnDefinition("DATABOOK", new ObjectDataType()));

		// "Y" marks a databook with a master reference and shows the detail table icon, "N" shows
		// the plain table icon; the same values are written by init.
		UIChoiceCellEditor tableIconEditor = new UIChoiceCellEditor(
				new String[] {"Y", "N"},
				new String[] {"/com/obnodor/visionx/designer/images/table_detail.png", "/com/obnodor/visionx/designer/images/table.png"});
		
		rowDef.getColumnDefinition("FILTER_MASTER").getDataType().setCellEditor(ProjXUtil.YESNO_EDITOR);		
		rowDef.getColumnDefinition("HAS_MASTER").getDataType().setCellEditor(tableIconEditor);
		
		rowDef.getColumnDefinition("HAS_MASTER").setLabel("");
		rowDef.getColumnDefinition("TABLE").setWidth(350);
		
		// Only the type icon and the table name are shown in the grid; FILTER_MASTER is edited
		// through the options panel, and DATABOOK holds the designer's databook object behind each
		// row.
		rowDef.getColumnView(null).setColumnNames(new String[] {"HAS_MASTER", "TABLE"});
		
		tableBooks.open();		
		// Registering the page as a control of the databook lets it react to changes of the table
		// data.
		tableBooks.addControl(this);
		
		tableView = new UITable();
		tableView.setDataBook(tableBooks);
		
		// A double click on a row moves the wizard forward, which isForwardAllowed only permits
		// while a row is selected.
		setForwardOnDoubleClicked(tableView);
					
		UILabel lblTable = new UILabel("Select one of the following tables.");
		UIEditor filterEditor = new UIEditor(tableBooks, "FILTER_MASTER");
		
		UIFormLayout formFilterLayout = new UIFormLayout();
		optionsPanel = new UIGroupPanel("Options");
		optionsPanel.setBackground(null);
		optionsPanel.setLayout(formFilterLayout);
		optionsPanel.add(filterEditor);
		optionsPanel.add(new UILabel("Show records only for selected master"));
		
		UIFormLayout formLayout = new UIFormLayout();
		setLayout(formLayout);
		
		// The column -1 on the right edge stretches each component across the page; the table
		// takes rows 1 to -2 so it grows, while the options panel keeps the last row.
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
		// Refreshes the enabled state of the options and the wizard data, since the selection may
		// have changed while another page was shown.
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
	 * @throws ModelException If any error occurs during initialization.
	 */
	public void init() throws ModelException
	{
		UIDesigner designer = getWizardManager().getDesigner();
		IDataBook[] allDataBooks = designer.getAllDataBooks();
	
		// The selection listener is removed while the rows are rebuilt so inserts and the
		// selection reset do not fire doTableChanged for every row.
		tableBooks.eventAfterRowSelected().removeListener(this);
		
		tableBooks.close();
		tableBooks.open();
		
		// TABLE and HAS_MASTER are read only for the user, so they are opened briefly to allow
		// setValues and closed again after saving.
		tableBooks.getRowDefinition().getColumnDefinition("HAS_MASTER").setReadOnly(false);
		tableBooks.getRowDefinition().getColumnDefinition("TABLE").setReadOnly(false);
		
		String filterMaster;
		
		for (int i = 0; i < allDataBooks.length; i++)
		{
			tableBooks.insert(false);
			
			if (allDataBooks[i].getMasterReference() != null)
			{
				filterMaster = "Y";
			}
			else
			{
				filterMaster = "N";
			}
			
			// FILTER_MASTER always starts as "N", so a previous choice is not carried over when
			// the page is initialized again.
			tableBooks.setValues(
					new String[] {"TABLE", "HAS_MASTER", "FILTER_MASTER", "DATABOOK"}, 
					new Object[] {designer.getDisplayLabelForObject(allDataBooks[i]), filterMaster, "N", allDataBooks[i]});
		}

		tableBooks.saveAllRows();
		
		tableBooks.getRowDefinition().getColumnDefinition("HAS_MASTER").setReadOnly(true);
		tableBooks.getRowDefinition().getColumnDefinition("TABLE").setReadOnly(true);
		
		// A single table is selected automatically so the user can go forward at once; with none
		// or several, the selection is cleared and forward stays disabled.
		if (tableBooks.getRowCount() == 1)
		{
			tableBooks.setSelectedRow(0);
		}
		else
		{
			tableBooks.setSelectedRow(-1);
		}

		tableBooks.eventAfterRowSelected().addListener(this, "doTableChanged");
		
		// Called directly because setSelectedRow ran before the listener was added again.
		doTableChanged();
	}
	
	/**
	 * Gets the databook for the selected table.
	 * 
	 * @return The databook for the selected table.
	 * 
	 * @throws ModelException If any error occurs during access to the table databook.
	 */
	public IDataBook getSelectedDataBook() throws ModelException
	{
		// Returns null when no row is selected.
		return (IDataBook)tableBooks.getValue("DATABOOK");
	}
	
	/**
	 * Determines if the filter master option is selected.
	 * 
	 * @return True if the option is selected, false otherwise.
	 * 
	 * @throws ModelException If any error occurs during access to the table databook.
	 */
	public boolean isFilterMaster() throws ModelException
	{
		return "Y".equals(tableBooks.getValueAsString("FILTER_MASTER"));
	}
	
	/**
	 * Called after the user selected another table.
	 * 
	 * @throws ModelException If any error occurs.
	 */
	public void doTableChanged() throws ModelException
	{
		// The filter option only makes sense for a databook with a master, so the editor and its
		// label are disabled otherwise, including when nothing is selected.
		boolean enabled = "Y".equals(tableBooks.getValue("HAS_MASTER"));

		int chlds = optionsPanel.getComponentCount();
		for (int i = 0; i < chlds; i++)
		{
			optionsPanel.getComponent(i).setEnabled(enabled);
		}
				
		if (tableBooks.getSelectedRow() >= 0)
		{
			// The report is built from a one element array of the selected databook; null tells
			// the wizard that nothing is chosen.
			setWizardData("REPORT_DATABOOKS", new IDataBook[] {(IDataBook)tableBooks.getValue("DATABOOK")});
		}
		else
		{
			setWizardData("REPORT_DATABOOKS", null);
		} 
	}
}
