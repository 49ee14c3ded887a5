package com.obnodor.visionx.wizards.report;

import com.obnodor.apps.components.NavigationTable;
import com.obnodor.apps.projx.ProjXUtil;
import com.obnodor.rad.model.mem.MemDataBook;
import com.obnodor.util.ArrayUtil;
import com.obnodor.visionx.designer.UIDesigner;
import com.obnodor.visionx.wizard.Wizard;
import com.obnodor.visionx.wizard.WizardPage;

import java.util.List;

import jvx.rad.genui.UIImage;
import jvx.rad.genui.component.UIButton;
import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.IDataBook;
import jvx.rad.model.IDataRow;
import jvx.rad.model.ModelException;
import jvx.rad.model.RowDefinition;
import jvx.rad.model.datatype.BigDecimalDataType;
import jvx.rad.model.datatype.ObjectDataType;
import jvx.rad.ui.layout.IFormLayout;

/**
 * Page for selecting the detail tables that should be displayed in the report.
 */
public class FormDetailTablesPage extends WizardPage
{

	//**************************************************************************
	// Pobject
	//**************************************************************************

	/**
	 * the IDataBooks used for displaying all detail databooks.
	 */
	private MemDataBook tableBooks = new MemDataBook();

	/**
	 * the navigation table for displaying all detail tables.
	 */
	private NavigationTable navigationTable = new NavigationTable();

	//buttons

	private UIButton selectAllButton = new UIButton("All");

	/**
	 * Clears every SELECT checkbox.
	 */
	private UIButton selectNoneButton = new UIButton("None");

	//**************************************************************************
	// Constructor
	//**************************************************************************

	public FormDetailTablesPage(Wizard pWizard) throws Exception
	{
		super(pWizard);
		setName("Select Details");

		selectAllButton.setBackground(null);
		selectAllButton.setMargins(3, 8, 3, 8);
		selectAllButton.setImage(UIImage.getImage("CHECK_YES_SMALL"));
		selectAllButton.eventAction().addListener(this, "doSelectAll");

		selectNoneButton.setBackground(null);
		selectNoneButton.setMargins(3, 8, 3, 8);
		selectNoneButton.setImage(UIImage.getImage("CHECK_SMALL"));
		selectNoneButton.eventAction().addListener(this, "doSelectNone");

		RowDefinition rd = new RowDefinition();
		rd.addColumnDefinition(new ColumnDefinition("SELECT"));
		rd.addColumnDefinition(new ColumnDefinition("TABLE"));
		rd.addColumnDefinition(new ColumnDefinition("SORT", new BigDecimalDataType()));
		rd.addColumnDefinition(new ColumnDefinition("DATABOOK", new ObjectDataType()));

		rd.getColumnDefinition("SELECT").getDataType().setCellEditor(ProjXUtil.YESNO_EDITOR);

		rd.getColumnDefinition("TABLE").setWidth(310);
		rd.getColumnDefinition("TABLE").setReadOnly(true);

		rd.getColumnView(null).setColumnNames(new String[] {"SELECT", "TABLE"});
		tableBooks.setRowDefinition(rd);
		tableBooks.setName("books");
		tableBooks.open();
		// Changing a SELECT value updates REPORT_DETAILDATABOOKS through doSelectionChanged.
		tableBooks.addControl(this);
		tableBooks.eventValuesChanged().addListener(this, "doSelectionChanged");

		navigationTable.setDataBook(tableBooks);
		navigationTable.setSortOrderColumnName("SORT");
		// Toolbar 2 is removed before toolbar 0 so that index 2 still refers to the intended
		// toolbar.
		navigationTable.removeToolBar(2);
		navigationTable.removeToolBar(0);

		//layout

		UILabel label = new UILabel("Select detail tables and set display order.");

		UIFormLayout mainLayout = new UIFormLayout();
		setLayout(mainLayout);

		add(label, mainLayout.getConstraints(0, 0, -1, 0));
		mainLayout.setVerticalGap(10);
		add(navigationTable, mainLayout.getConstraints(0, 1, -1, -2));

		add(selectAllButton, mainLayout.getLeftAlignedConstraints(0, -1));
		IFormLayout.IConstraints ic = mainLayout.getConstraints(selectAllButton);
		add(selectNoneButton, mainLayout.getConstraints(ic.getTopAnchor(), mainLayout.createAnchor(ic.getRightAnchor(), 10), ic.getBottomAnchor(), null));
	}

	//**************************************************************************
	// Methods
	//**************************************************************************

	public void init() throws ModelException
	{
		// Rebuilds the table whenever a previous page changes REPORT_DATABOOKS.
		getWizardManager().eventWizardData("REPORT_DATABOOKS").addListener(this, "updateTables");

		updateTables();
	}

	/**
	 * Event handler method, executed when the datsbooks used for the report have changed.
	 * 
	 * @param evIndicator event indicator.
	 * @param oldValue the old value
	 * @param newValue the new value
	 * @throws ModelException if any model exception occurs.
	 */
	public void updateTables(String evIndicator, Object oldValue, Object newValue) throws ModelException
	{
		//update only if the new mineDataBooks are different from the old ones.
		if (newValue == null || oldValue == null)
			updateTables();
		else
		{
			// Arrays are compared element by element by identity; a rebuild happens only when the
			// length or any databook differs.
			IDataBook[] oldDbs = (IDataBook[]) oldValue;
			IDataBook[] newDbs = (IDataBook[]) newValue;

			if (oldDbs.length != newDbs.length)
				updateTables();
			else
			{
				for (int i = 0; i < oldDbs.length; i++)
					if (oldDbs[i] != newDbs[i])
					{
						updateTables();
						return;
					}
			}
		}
	}

	/**
	 * Updates the table page.
	 * 
	 * @throws ModelException if any model exception occurs
	 */
	public void updateTables() throws ModelException
	{
		//retrieves the UIDesigner for accessing the displaylabels of the tables
		UIDesigner designer = getWizardManager().getDesigner();

		IDataBook[] mineDataBooks = (IDataBook[]) getWizardData("REPORT_DATABOOKS");

		// Value events are muted during the rebuild so inserting rows does not rewrite the
		// selection in the wizard data.
		tableBooks.eventValuesChanged().setDispatchEventsEnabled(false);

		try
		{

			// Closing and reopening the memory book drops all previous rows.
			tableBooks.close();
			tableBooks.open();

			if (mineDataBooks != null)
			{
				//gets all detail tables of the first mine databook. because the previous wizardpage allows only one table, the first i sthe correct one.
				IDataBook[] dataBooks = mineDataBooks[0].getDetailDataBooks();

				tableBooks.eventAfterRowSelected().setDispatchEventsEnabled(false);
				try
				{
					for (int i = 0; i < dataBooks.length; i++)
					{
						tableBooks.insert(false);
						tableBooks.setValues(new String[] {"TABLE", "SORT", "DATABOOK"}, 
								new Object[] {designer.getDisplayLabelForObject(dataBooks[i]), i, dataBooks[i]});
					}
					tableBooks.saveAllRows();

					// A single row is selected automatically; otherwise no row is selected.
					if (tableBooks.getRowCount() == 1)
						tableBooks.setSelectedRow(0);
					else
						tableBooks.setSelectedRow(-1);
				}
				finally
				{
					tableBooks.eventAfterRowSelected().setDispatchEventsEnabled(true);
				}
			}
		}
		finally
		{
			tableBooks.eventValuesChanged().setDispatchEventsEnabled(true);
		}

		doSelectionChanged();
	}

	/**
	 * Checks if no tables are available.
	 * 
	 * @return true if no tables are available, false otherwise.
	 * @throws ModelException if any model exception occurs
	 */
	public boolean isEmpty() throws ModelException
	{
		return tableBooks.getRowCount() == 0;
	}

	/**
	 * Return a list with all databooks that have been selected.
	 * 
	 * @return a list with all databooks that have been selected.
	 * @throws ModelException if any model exception occurs.
	 */
	public List<IDataBook> getSelectedBooks() throws ModelException
	{	
		// Returns null, not an empty list, when there are no detail tables; an empty list means
		// tables exist but none is selected.
		if (tableBooks.getRowCount() == 0)
			return null;

		List<IDataBook> bookList = new ArrayUtil();

		IDataRow selectedRow;

		for (int i = 0, count = tableBooks.getRowCount(); i < count; i++)
		{
			selectedRow = tableBooks.getDataRow(i);
			if ("Y".equals(selectedRow.getValueAsString("SELECT")))
				// add a detail datbook that is selected.
				bookList.add((IDataBook) selectedRow.getValue("DATABOOK"));
		}
		return bookList;
	}

	/**
	 * selects all rows in the table.
	 * 
	 * @throws ModelException if any model exception occurs.
	 */
	public void doSelectAll() throws ModelException
	{
		//remember the current selected row for selecting it again at the end of this method.
		int previouslySelectedRow = tableBooks.getSelectedRow();

		try
		{
			// SELECT is set through setValue on the selected row, so each row has to be selected
			// before it is changed.
			for (int i = 0, count = tableBooks.getRowCount(); i < count; i++)
			{
				//select row i
				tableBooks.setSelectedRow(i);
				//set the SELECT column to Y (makes sure the associated detailtable is selected).
				tableBooks.setValue("SELECT", "Y");
			}
		}
		finally
		{
			//select the row that has been selected previously.
			tableBooks.setSelectedRow(previouslySelectedRow);
		}
	}

	/**
	 * deselcts all rows in the table.
	 * 
	 * @throws ModelException if any model exception occurs.
	 */
	public void doSelectNone() throws ModelException
	{
		//remember the current selected row for selecting it again at the end of this method.
		int previouslySelectedRow = tableBooks.getSelectedRow();

		try
		{
			for (int i = 0, count = tableBooks.getRowCount(); i < count; i++)
			{
				//select row i, this (temporarly) deselects the current selected row
				tableBooks.setSelectedRow(i);
				//set the SELECT column to N (makes sure the associated detailtable is deselected).
				tableBooks.setValue("SELECT", "N");
			}
		}
		finally
		{
			//select the row that has been selected previously.
			tableBooks.setSelectedRow(previouslySelectedRow);
		}
	}

	/**
	 * Event handler method, executed when the values of a row in the table have changed.
	 * 
	 * @throws ModelException if any model exception occurs.
	 */
	public void doSelectionChanged() throws ModelException
	{
		IDataRow selectedRow;

		List<IDataBook> bookList = new ArrayUtil();

		//check all rows for removing or adding them to a list
		for (int i = 0, count = tableBooks.getRowCount(); i < count; i++)
		{
			selectedRow = tableBooks.getDataRow(i);
			if ("Y".equals(selectedRow.getValueAsString("SELECT")))
				// add a detail datbook that is selected.
				bookList.add((IDataBook) selectedRow.getValue("DATABOOK"));
		}

		// An empty selection is stored as null, never as an empty array.
		if (bookList.isEmpty())
			//store a null value in the wizard data, if no table has been selected.
			setWizardData("REPORT_DETAILDATABOOKS", null);
		else
			//store an array with all selected databooks in the wizard data.
			setWizardData("REPORT_DETAILDATABOOKS", bookList.toArray(new IDataBook[bookList.size()]));
	}
}
