/*
 * Lists every databook the designer knows in an in-memory table. The chosen one is published as a
 * one-element array under the REPORT_DATABOOKS wizard data, or null when nothing is selected. init
 * rebuilds the rows and auto-selects the only row when exactly one databook exists. Each later row
 * selection and each activation republishes the choice through doTableChanged. Forward and finish
 * are allowed only while a row is selected, and a double click in the table moves forward.
 */
package com.obnodor.visionx.wizards.report;

import com.obnodor.rad.model.mem.MemDataBook;
import com.obnodor.visionx.designer.UIDesigner;
import com.obnodor.visionx.wizard.Wizard;
import com.obnodor.visionx.wizard.WizardPage;

import jvx.rad.genui.celleditor.UIChoiceCellEditor;
import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.control.UITable;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.IDataBook;
import jvx.rad.model.IRowDefinition;
import jvx.rad.model.ModelException;
import jvx.rad.model.datatype.ObjectDataType;

/**
 * Page for selecting one databook as the base model for a report.
 */
public class FormReportPage extends WizardPage
{

	//**************************************************************************
	// Pobject
	//**************************************************************************

	/**
	 * the databook used for displaying all available databooks.
	 */
	private MemDataBook tableBooks = new MemDataBook();

	/**
	 * the table for displaying all available databooks.
	 */
	private UITable tableView = new UITable();

	//**************************************************************************
	// Constructor
	//**************************************************************************

	public FormReportPage(Wizard pWizard) throws Exception
	{
		super(pWizard);
		setName("Select Data");

		tableBooks.setName("books");

		// Only HAS_MASTER and TABLE are shown; DATABOOK holds the databook object itself and stays
		// hidden.
		IRowDefinition rd = tableBooks.getRowDefinition();
		rd.addColumnDefinition(new ColumnDefinition("TABLE"));
		rd.addColumnDefinition(new ColumnDefinition("HAS_MASTER"));
		rd.addColumnDefinition(new ColumnDefinition("DATABOOK", new ObjectDataType()));
		rd.getColumnView(null).setColumnNames(new String[] {"HAS_MASTER", "TABLE"});

		// The choice editor shows HAS_MASTER as an icon: the detail-table image for "Y" and the
		// plain table image for "N".
		UIChoiceCellEditor cc = new UIChoiceCellEditor(new String[]{"Y", "N"}, 
				new String[] {	"/com/obnodor/visionx/designer/images/table_detail.png", 
				"/com/obnodor/visionx/designer/images/table.png"});

		rd.getColumnDefinition("HAS_MASTER").getDataType().setCellEditor(cc);
		rd.getColumnDefinition("HAS_MASTER").setLabel("");

		rd.getColumnDefinition("TABLE").setWidth(350);

		tableBooks.open();
		tableBooks.addControl(this);
		tableView.setDataBook(tableBooks);
		setForwardOnDoubleClicked(tableView);

		//layout
		UILabel label = new UILabel("Select one of the following tables.");

		UIFormLayout mainLayout = new UIFormLayout();
		setLayout(mainLayout);

		add(label, mainLayout.getConstraints(0, 0, -1, 0));
		mainLayout.setVerticalGap(10);
		add(tableView, mainLayout.getConstraints(0, 1, -1, -1));
	}

	//**************************************************************************
	// Methods
	//**************************************************************************

	@Override
	public void activatePage() throws Throwable 
	{
		super.activatePage();

		doTableChanged();
	}

	@Override
	public boolean isForwardAllowed() throws ModelException
	{
		// A value of -1 means no row is selected, which is the state after init whenever there are
		// zero or several databooks.
		return tableBooks.getSelectedRow() >= 0;
	}

	@Override
	public boolean isFinishAllowed() throws ModelException
	{
		return isForwardAllowed();
	}

	public void init() throws ModelException
	{
		UIDesigner designer = getWizardManager().getDesigner();
		IDataBook[] dataBooks = designer.getAllDataBooks();

		// Removing the listener first keeps repeated init calls from registering doTableChanged
		// more than once, and stops it firing for each inserted row.
		tableBooks.eventAfterRowSelected().removeListener(this);

		tableBooks.close();
		tableBooks.open();

		// Columns are writable only while the rows are filled, then set back to read-only so the
		// user cannot edit them in the table.
		tableBooks.getRowDefinition().getColumnDefinition("HAS_MASTER").setReadOnly(false);
		tableBooks.getRowDefinition().getColumnDefinition("TABLE").setReadOnly(false);

		for (int i = 0; i < dataBooks.length; i++)
		{
			tableBooks.insert(false);
			// Y marks a databook that has a master reference.
			String hasMaster = dataBooks[i].getMasterReference() != null ? "Y" : "N";

			tableBooks.setValues(new String[] {"TABLE", "HAS_MASTER", "DATABOOK"}, 
					new Object[] {designer.getDisplayLabelForObject(dataBooks[i]), hasMaster, dataBooks[i]});
		}

		tableBooks.saveAllRows();

		tableBooks.getRowDefinition().getColumnDefinition("HAS_MASTER").setReadOnly(true);
		tableBooks.getRowDefinition().getColumnDefinition("TABLE").setReadOnly(true);

		// With exactly one databook it is preselected, so the user can go forward at once.
		if (tableBooks.getRowCount() == 1)
			tableBooks.setSelectedRow(0);
		else
			tableBooks.setSelectedRow(-1);

		tableBooks.eventAfterRowSelected().addListener(this, "doTableChanged");

		// Called directly because the listener was not attached while the selection was set above.
		doTableChanged();
	}

	public IDataBook getSelectedDataBook() throws ModelException
	{
		return (IDataBook) tableBooks.getValue("DATABOOK");
	}

	public void doTableChanged() throws ModelException
	{
		if (tableBooks.getSelectedRow() >= 0)
			setWizardData("REPORT_DATABOOKS", new IDataBook[] {(IDataBook) tableBooks.getValue("DATABOOK")});
		else
			setWizardData("REPORT_DATABOOKS", null);
	}

}
