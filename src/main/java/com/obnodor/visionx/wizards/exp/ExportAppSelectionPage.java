package com.obnodor.visionx.wizards.exp;

import com.obnodor.rad.model.mem.MemDataBook;
import com.obnodor.visionx.AbstractVisionX;
import com.obnodor.visionx.components.ApplicationSearchPanel;
import com.obnodor.visionx.wizard.Wizard;
import com.obnodor.visionx.wizard.WizardPage;
import com.obnodor.visionx.wizards.WizardUtil;

import java.math.BigDecimal;

import jvx.rad.genui.celleditor.UILinkedCellEditor;
import jvx.rad.genui.component.UICheckBox;
import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.control.UIEditor;
import jvx.rad.genui.control.UITable;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.io.IFileHandle;
import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.IDataBook;
import jvx.rad.model.IDataRow;
import jvx.rad.model.ModelException;
import jvx.rad.model.condition.Equals;
import jvx.rad.model.datatype.BigDecimalDataType;
import jvx.rad.model.event.DataRowEvent;
import jvx.rad.model.reference.ReferenceDefinition;

public class ExportAppSelectionPage extends WizardPage
{
	/** the complete export type. */
	private final static BigDecimal TYPE_COMPLETE = BigDecimal.valueOf(0);
	/** the update export type. */
	private final static BigDecimal TYPE_UPDATE = BigDecimal.valueOf(1);
	/** the database export type. */
	private final static BigDecimal TYPE_DATABASE = BigDecimal.valueOf(2);
	
	/** the formlayout.*/
	private UIFormLayout layout = new UIFormLayout();
	
	/** the exporttype label.*/
	private UILabel exportTypeLabel = new UILabel();
	/** the application label.*/
	private UILabel applicationLabel = new UILabel();
	
	/** the editor for the exporttype.*/
	private UIEditor typeEditor = new UIEditor();
	/** the table for the applications.*/
	private UITable applicationTable = new UITable();
	
	/** the databook which contains the export types.*/
	private MemDataBook typeDataBook;
	/** the datarow which contains the selected exporttype.*/
	private IDataRow typeDataRow;
	
	/** the databook which contains all applications.*/
	private IDataBook applicationDataBook;
	
	/** the checkbox to choose if the database objects should be exported.*/
	private UICheckBox exportDbObjectsBox = new UICheckBox();
	/** the checkbox to choose if the database records should be exported.*/
	private UICheckBox exportDbRecordsBox = new UICheckBox();
	
	/** the cell editor for the export type.*/
	private UILinkedCellEditor typeCellEditor;
	
	/** the application search panel.*/
	private ApplicationSearchPanel applicationSearchPanel;
	
	/**
	 * Create a new Export-Application-Selection page.
	 * 
	 * @param pWizard the wizard which is owner for this page
	 * @throws Exception if the initialization of the page failed
	 */
	public ExportAppSelectionPage(Wizard pWizard) throws Exception
	{
		super(pWizard);
		
		setName("Configure Export");
		
		typeDataBook = new MemDataBook();
		typeDataBook.setName("type");
		typeDataBook.getRowDefinition().addColumnDefinition(new ColumnDefinition("ID", new BigDecimalDataType()));
		typeDataBook.getRowDefinition().addColumnDefinition(new ColumnDefinition("TYPE"));
		
		typeDataBook.open();
		
		typeDataBook.insert(false);
		typeDataBook.setValues(new String[]{"ID", "TYPE"}, new Object[]{TYPE_COMPLETE, translate("Complete")});
		typeDataBook.insert(false);
		typeDataBook.setValues(new String[]{"ID", "TYPE"}, new Object[]{TYPE_UPDATE, translate("Update")});
		typeDataBook.insert(false);
		typeDataBook.setValues(new String[]{"ID", "TYPE"}, new Object[]{TYPE_DATABASE, translate("Database")});
		
		typeDataBook.saveAllRows();
		
		typeCellEditor = new UILinkedCellEditor();
		typeCellEditor.setLinkReference(new ReferenceDefinition(new String[] {"ID", "TYPE"}, typeDataBook,
				new String[] {"ID", "TYPE"}));
		typeDataBook.getRowDefinition().getColumnDefinition("TYPE").getDataType().setCellEditor(typeCellEditor);
		
		// A detached empty row holds the chosen type. Its ID is read by isFinishAllowed and
		// process.
		typeDataRow = typeDataBook.createEmptyDataRow(null);
		typeDataRow.addControl(this);

		typeDataRow.eventValuesChanged().addListener(this, "doExportTypeChanged");

		applicationTable.setPreferredSize(0, 190);
		
		setFinishOnDoubleClicked(applicationTable);
		
		exportTypeLabel.setText("Export Type");

		applicationLabel.setText("Select an Application.");
		
		typeEditor.setDataRow(typeDataRow);
		typeEditor.setColumnName("TYPE");
		typeEditor.setMinimumSize(100, Integer.MIN_VALUE);

		exportDbObjectsBox.setText("Export Database Objects");
		exportDbObjectsBox.eventAction().addListener(this, "doExportDbSelected");
		
		exportDbRecordsBox.setText("Export Database Records");
		
		applicationSearchPanel = new ApplicationSearchPanel(pWizard.getWizardManager().getVisionX());
		
		setLayout(layout);
		
		add(exportTypeLabel, layout.getConstraints(0, 0));
		add(typeEditor, layout.getConstraints(1, 0));

		layout.setVerticalGap(15);
		add(applicationLabel, layout.getConstraints(0, 1, -1, 1));
		layout.setVerticalGap(2);
		add(applicationTable, layout.getConstraints(0, 2, -1, -4));
		add(applicationSearchPanel, layout.getConstraints(0, -3, -1, -3));
		// These anchors set the gaps above the two checkboxes at the bottom of the grid.
		layout.setAnchorConfiguration("b-3=-7, b-2=-2");
		add(exportDbObjectsBox, layout.getConstraints(0, -2, -1, -2));
		add(exportDbRecordsBox, layout.getConstraints(0, -1, -1, -1));
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isFinishAllowed() throws Exception
	{
		// Finish needs an application list, a selected application and a chosen export type.
		return (applicationDataBook != null && applicationDataBook.getSelectedRow() >= 0 && typeDataRow.getValue("ID") != null);
	}
	
	/** 
	 * {@inheritDoc}
	 */
	public void init() throws Throwable
	{
		// The earlier copy is detached and closed before a new copy is made on each init, so old
		// copies do not stay attached to this page.
		if (applicationDataBook != null)
		{
			applicationDataBook.removeControl(this);
			applicationDataBook.close();
		}
		
		applicationDataBook = copyDataBook(getDataBook("applications"));
		// Only applications whose LOCKED value is "N" can be exported.
		applicationDataBook.setFilter(new Equals("LOCKED", "N"));
		applicationDataBook.setReadOnly(true);
		applicationDataBook.addControl(this);
		applicationTable.setDataBook(applicationDataBook);
		
		exportDbObjectsBox.setEnabled(true);
		exportDbRecordsBox.setEnabled(true);
		// Both checkboxes go back to enabled and checked on every init, before the default type is
		// set below.
		exportDbObjectsBox.setSelected(true);
		exportDbRecordsBox.setSelected(true);

		typeDataBook.setFilter(null);
		// TYPE_UPDATE.intValue() is used as a row index. This works because the rows were inserted
		// in ID order 0, 1, 2, so "Update" is the default on every init.
		typeDataRow.setValues(new String[] {"ID", "TYPE"}, typeDataBook.getDataRow(TYPE_UPDATE.intValue()).
				getValues(new String[] {"ID", "TYPE"}));
		
		applicationSearchPanel.setDataBook(applicationDataBook);
		
		WizardUtil.selectApplication(this, applicationDataBook);
	}

	/** 
	 * {@inheritDoc}
	 */
	public void process() throws Throwable
	{
		AbstractVisionX visionX = getWizardManager().getVisionX();
		BigDecimal exportType = (BigDecimal) typeDataRow.getValue("ID");

		// The database export type always exports objects. Records are exported only when the
		// records box is both enabled and checked, so a disabled but checked box counts as false.
		IFileHandle fileHandle = (IFileHandle) visionX.getConnection().call("repository", "exportArchive",
				new Object[] {applicationDataBook.getValueAsString("ID"), exportType,
						Boolean.valueOf(TYPE_DATABASE.equals(exportType) || exportDbObjectsBox.isSelected()),
						Boolean.valueOf(exportDbRecordsBox.isEnabled() && exportDbRecordsBox.isSelected())});

		visionX.getLauncher().saveFileHandle(fileHandle);
	}

	/**
	 * Callback method when the value in the exporttype has changed.
	 * 
	 * @param pEvent the rowevent
	 * @throws ModelException if the process failed
	 */
	public void doExportTypeChanged(DataRowEvent pEvent) throws ModelException
	{
		BigDecimal exportType = (BigDecimal) pEvent.getChangedDataRow().getValue("ID");

		// The objects choice is disabled for the database type, which always includes objects.
		// Records can be chosen only when objects are included.
		exportDbObjectsBox.setEnabled(!TYPE_DATABASE.equals(exportType));
		exportDbRecordsBox.setEnabled(TYPE_DATABASE.equals(exportType) || exportDbObjectsBox.isSelected());
	}
	
	/**
	 * Callback method when the checkbox for exporting the database
	 * objects is changed.
	 */
	public void doExportDbSelected()
	{
		// This does not look at the export type, so with the database type selected the records
		// box follows the objects checkbox, even though that box is disabled.
		exportDbRecordsBox.setEnabled(exportDbObjectsBox.isSelected());
	}
}
