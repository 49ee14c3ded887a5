/*
 * Lets the user pick which modules are installed with a new application and turns the picks into
 * install tasks. A data book over the server's module list gets an extra SELECT column, is
 * filtered by the wizard's APPLICATION_TEMPLATE value and is sorted by PRIORITY, SORT and NAME. A
 * component table shows a check box and a name for each row. PRIORITY sets the rules: -1 and above
 * are user choices, lower values are forced on, and exactly -2 is read-only. init and the
 * template-change listener reload the book, apply these defaults and take the page out of the
 * wizard when no choice is left; process adds one Task per selected row.
 */
package com.obnodor.visionx.wizards.app;

import com.obnodor.apps.components.ComponentTable;
import com.obnodor.apps.components.LabelControl;
import com.obnodor.apps.projx.ProjXUtil;
import com.obnodor.rad.model.remote.RemoteDataBook;
import com.obnodor.rad.model.remote.RemoteDataSource;
import com.obnodor.util.ArrayUtil;
import com.obnodor.visionx.components.task.Task;
import com.obnodor.visionx.util.SharedUtil;
import com.obnodor.visionx.wizard.Wizard;
import com.obnodor.visionx.wizard.WizardPage;

import jvx.rad.genui.UIImage;
import jvx.rad.genui.component.UIButton;
import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.control.UIEditor;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.IDataBook;
import jvx.rad.model.IDataPage;
import jvx.rad.model.IDataRow;
import jvx.rad.model.ModelException;
import jvx.rad.model.SortDefinition;
import jvx.rad.model.condition.Equals;
import jvx.rad.model.condition.GreaterEquals;
import jvx.rad.model.condition.ICondition;
import jvx.rad.model.condition.Or;
import jvx.rad.model.datatype.BooleanDataType;
import jvx.rad.model.datatype.StringDataType;
import jvx.rad.ui.layout.IFormLayout.IConstraints;

public class ModuleSelectionPage extends WizardPage
{

	private UIFormLayout layout = new UIFormLayout();

	private UILabel descriptionLabel = new UILabel();

	/**
	 * Shared by all handlers, which walk its rows by index; setSelectedRow moves its current row
	 * as they go.
	 */
	private RemoteDataBook moduleBook;

	/**
	 * The index the page had before updatePageVisibility removed it, so it can be put back there;
	 * -1 until the first removal.
	 */
	private int pageIndex = -1;


	public ModuleSelectionPage(Wizard wizard) throws Exception
	{
		super(wizard);

		RemoteDataSource dataSource = new RemoteDataSource();
		dataSource.setConnection(wizard.getWizardManager().getVisionX().getConnection());
		dataSource.open();

		moduleBook = new RemoteDataBook();
		moduleBook.setDataSource(dataSource);
		moduleBook.setName("moduleManager.availableModules");

		// Added on the client to hold each module's check box value.
		moduleBook.getRowDefinition().addColumnDefinition(new ColumnDefinition("SELECT", new BooleanDataType(ProjXUtil.TRUEFALSE_CHECKBOX)));

		// Filter and sort are applied by the client over the fetched rows.
		moduleBook.setMemFilter(true);
		moduleBook.setMemSort(true);
		moduleBook.setSort(new SortDefinition(new String[] { "PRIORITY", "SORT", "NAME" }));
		moduleBook.open();

		moduleBook.getRowDefinition().getColumnDefinition("SELECT").setLabel("");
		moduleBook.setReadOnlyChecker(this, "doUpdateReadOnly");

		((StringDataType)moduleBook.getRowDefinition().getColumnDefinition("NAME").getDataType()).setTranslator(this);


		setName("Choose modules");

		descriptionLabel.setText("Please choose the modules to be installed automatically.");

		layout.setHorizontalAlignment(UIFormLayout.ALIGN_LEFT);
		layout.setVerticalAlignment(UIFormLayout.ALIGN_TOP);

		UIEditor navigationTreeEditor = new UIEditor(moduleBook, "SELECT");
		navigationTreeEditor.setHorizontalAlignment(UIEditor.ALIGN_LEFT);

		LabelControl moduleNameLabel = new LabelControl(moduleBook, "NAME");
		moduleNameLabel.setShowDisabledText(true);

		UIFormLayout uiFormLayout = new UIFormLayout();
		uiFormLayout.setMargins(0, 0, 0, 0);

		ComponentTable table = new ComponentTable();
		table.setDataBook(moduleBook);
		table.setLayout(uiFormLayout);

		table.add(navigationTreeEditor, uiFormLayout.getConstraints(0, 0));
		table.add(moduleNameLabel, uiFormLayout.getConstraints(1, 0, -1, 0));

		//select all/none buttons
		UIButton requireAllButton = new UIButton("All");
		requireAllButton.setBackground(null);
		requireAllButton.setMargins(3, 8, 3, 8);
		requireAllButton.setImage(UIImage.getImage("CHECK_YES_SMALL"));
		requireAllButton.eventAction().addListener(this, "doSelectAll");

		UIButton requireNoneButton = new UIButton("A: None");
		requireNoneButton.setBackground(null);
		requireNoneButton.setMargins(3, 8, 3, 8);
		requireNoneButton.setImage(UIImage.getImage("CHECK_SMALL"));
		requireNoneButton.eventAction().addListener(this, "doSelectNone");

		layout.setAnchorConfiguration("t1=15");

		setLayout(layout);
		add(descriptionLabel, layout.getConstraints(0, 0, -1, 0));
		add(table, layout.getConstraints(0, 1, -1, -2));
		add(requireAllButton, layout.getConstraints(0, -1));
		IConstraints shownConstr = layout.getConstraints(requireAllButton);
		// The None button shares the All button's top and bottom anchors and starts 10 units to
		// its right, leaving its right edge free.
		add(requireNoneButton, layout.getConstraints(
				shownConstr.getTopAnchor(),
				layout.createAnchor(shownConstr.getRightAnchor(), 10),
				shownConstr.getBottomAnchor(), null));
	}

	public void init() throws Exception
	{
		// Later template changes go through doTemplateChanged, which keeps the user's picks
		// instead of resetting them as this method does.
		getWizardManager().eventWizardData("APPLICATION_TEMPLATE").addListener(this, "doTemplateChanged");

		moduleBook.setFilter(createTemplateFilter((String)getWizardData("APPLICATION_TEMPLATE")));
		moduleBook.reload();

		//outside the ide, preselect all modules
		Boolean selected = SharedUtil.isIDEMode() ? Boolean.FALSE : Boolean.TRUE;

		for (int row = 0; row < moduleBook.getRowCount(); row++)
		{
			moduleBook.setSelectedRow(row);

			// Priority -1 and above gets the mode default; anything lower is forced on, e.g. a -2
			// row is selected even in IDE mode.
			if (((Long)moduleBook.getValue("PRIORITY")).intValue() >= -1)
			{
				moduleBook.setValue("SELECT", selected);
			}
			else
			{
				moduleBook.setValue("SELECT", Boolean.TRUE);
			}
		}

		// Saves the SELECT values of all rows in one step after the loop.
		moduleBook.saveAllRows();

		updatePageVisibility();
	}

	/**
	 * Checks if the row is read-only, which is the case for modules with priority -2.
	 *
	 * @param pDataBook DataBook
	 * @param pDataPage DataPage
	 * @param pDataRow DataRow
	 * @param pColumnName String
	 * @param rowIndex int
	 * @param columnIndex int
	 * @return boolean
	 * @throws Throwable Exception
	 */
	public boolean doUpdateReadOnly(IDataBook pDataBook, IDataPage pDataPage, IDataRow pDataRow, String pColumnName,
			int rowIndex, int columnIndex) throws Throwable
	{
		// Only exactly -2 is read-only; a -3 row is forced on by init but stays editable.
		return Long.valueOf(-2L).equals(pDataRow.getValue("PRIORITY"));
	}

	/**
	 * Example: with 3 of 3 rows ticked, every row of the new template is ticked; with 1 of 3
	 * ticked, only rows with that MOD_ID plus -2 rows are ticked. An empty list also counts as all
	 * selected, since 0 equals 0.
	 */
	public void doTemplateChanged(String pPropName, Object pOldValue, Object pNewValue) throws Exception
	{
		//backup current values
		ArrayUtil<String> selectedModules = new ArrayUtil<String>();

		for (int row = 0, rowCount = moduleBook.getRowCount(); row < rowCount; row++)
		{
			IDataRow dr = moduleBook.getDataRow(row);

			if (Boolean.TRUE.equals(dr.getValue("SELECT")))
			{
				selectedModules.add(dr.getValueAsString("MOD_ID"));
			}
		}

		//all were selected
		boolean allSelected = moduleBook.getRowCount() == selectedModules.size();

		moduleBook.setFilter(createTemplateFilter((String)pNewValue));
		moduleBook.reload();

		for (int row = 0; row < moduleBook.getRowCount(); row++)
		{
			moduleBook.setSelectedRow(row);

			if (allSelected || Long.valueOf(-2L).equals(moduleBook.getValue("PRIORITY")) || selectedModules.contains(moduleBook.getValue("MOD_ID")))
			{
				moduleBook.setValue("SELECT", Boolean.TRUE);
			}
			else
			{
				moduleBook.setValue("SELECT", Boolean.FALSE);
			}
		}

		moduleBook.saveAllRows();

		updatePageVisibility();
	}

	public void doSelectAll() throws ModelException
	{
		for (int row = 0, rowCount = moduleBook.getRowCount(); row < rowCount; row++)
		{
			moduleBook.setSelectedRow(row);
			moduleBook.setValue("SELECT", Boolean.TRUE);
		}

		moduleBook.saveAllRows();
	}

	/**
	 * Rows below -1 keep their selection, so forced modules stay ticked.
	 */
	public void doSelectNone() throws ModelException
	{
		for (int row = 0, rowCount = moduleBook.getRowCount(); row < rowCount; row++)
		{
			moduleBook.setSelectedRow(row);

			if (((Long)moduleBook.getValue("PRIORITY")).intValue() >= -1)
			{
				moduleBook.setValue("SELECT", Boolean.FALSE);
			}
		}

		moduleBook.saveAllRows();
	}

	/**
	 * Modules without a template always appear; e.g. for template crm the filter is TEMPLATE null
	 * or TEMPLATE crm, and for a null template only template-free modules remain.
	 */
	private ICondition createTemplateFilter(String pTemplate)
	{
		ICondition filter = new Or(new ICondition[] {new Equals("TEMPLATE", null)});

		if (pTemplate != null)
		{
			filter = filter.or(new Equals("TEMPLATE", pTemplate));
		}

		return filter;
	}

	private void updatePageVisibility() throws Exception
	{
		// Only rows from -1 upwards are user choices; if none are left the page is removed, and it
		// is added back at its old index once a template change brings such rows back.
		int moduleRow = moduleBook.searchNext(new GreaterEquals("PRIORITY", Long.valueOf(-1L)), 0);
		if (moduleRow < 0)
		{
			pageIndex = getWizard().indexOfPage(this);
			getWizard().removeWizardPage(this);
		}
		else
		{
			getWizard().addWizardPage(pageIndex, this);
		}
	}

	/**
	 * Walks the rows in sort order, so tasks are added by PRIORITY, SORT and NAME; each Task wraps
	 * a ModuleInstaller given the row's PACKAGE value.
	 */
	public void process() throws Exception
	{
		for (int row = 0, rowCount = moduleBook.getRowCount(); row < rowCount; row++)
		{
			IDataRow dataRow = moduleBook.getDataRow(row);

			if (Boolean.TRUE.equals(dataRow.getValue("SELECT")))
			{
				Object pkg = dataRow.getValue("PACKAGE");

				addTask(new Task(
						"Install " + dataRow.getValueAsString("NAME") + " module",
						new ModuleInstaller(this, pkg)));
			}
		}
	}

}
