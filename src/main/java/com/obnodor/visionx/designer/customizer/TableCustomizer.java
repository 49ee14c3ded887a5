/*
 * Provides a designer panel that edits a table component's column order, visibility and labels,
 * along with its header, gridline, sizing, record-modification and navigation-table options, and
 * can put the saved state back. updateCustomizer fills an in-memory picker databook (SHOW, COLUMN,
 * COLUMNNAME) from the table's row definition and may snapshot the table's flags and labels first.
 * Edits in the picker reach the table through databook event listeners, which write labels and a
 * column view back to the row definition and notify the designer. restoreComponent reapplies the
 * snapshot. finishCustomizing commits pending edits and copies changed labels to matching labels
 * and editors among the screen's instances.
 */
package com.obnodor.visionx.designer.customizer;

import com.obnodor.apps.components.NavigationTable;
import com.obnodor.apps.components.layout.AdvancedFormLayout;
import com.obnodor.apps.util.DataBookUtil;
import com.obnodor.rad.model.mem.MemDataBook;
import com.obnodor.visionx.ProductFeature;
import com.obnodor.visionx.VisionXUtil;
import com.obnodor.visionx.designer.SimpleJavaSource;
import com.obnodor.visionx.designer.customizer.component.ExportColumnPicker;
import com.obnodor.visionx.wizard.WizardManager;

import java.beans.Beans;
import java.util.Arrays;
import java.util.HashMap;

import jvx.rad.genui.UIColor;
import jvx.rad.genui.UIFontAwesome;
import jvx.rad.genui.UIImage;
import jvx.rad.genui.component.UIButton;
import jvx.rad.genui.component.UICheckBox;
import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.control.UICellFormat;
import jvx.rad.genui.control.UITable;
import jvx.rad.genui.layout.UIFlowLayout;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.ColumnView;
import jvx.rad.model.IDataBook;
import jvx.rad.model.IDataPage;
import jvx.rad.model.IDataRow;
import jvx.rad.model.IRowDefinition;
import jvx.rad.model.ModelException;
import jvx.rad.model.RowDefinition;
import jvx.rad.model.datatype.StringDataType;
import jvx.rad.model.event.DataBookEvent;
import jvx.rad.model.ui.ITableControl;
import jvx.rad.ui.IComponent;
import jvx.rad.ui.IContainer;
import jvx.rad.ui.component.ILabel;
import jvx.rad.ui.control.ICellFormat;
import jvx.rad.ui.control.ICellFormatter;
import jvx.rad.ui.control.ICellToolTip;
import jvx.rad.ui.control.IEditor;
import jvx.rad.ui.control.ITable;
import jvx.rad.ui.event.UIActionEvent;
import jvx.rad.util.ITranslator;

/**
 * Acts as both cell formatter and tool tip provider for its own picker table, so the customizer
 * can judge each picker row against the customized table's row definition.
 */
public class TableCustomizer extends AbstractCustomizer implements ICellFormatter, ICellToolTip
{

	/**
	 * Returned by getCellFormat for picker rows whose column name is not found in the customized
	 * table's row definition, so those rows are drawn with the invalid-editor background.
	 */
	public static final UICellFormat INVALID_EDITOR_CELL = new UICellFormat(UIColor.invalidEditorBackground);
	
	/**
	 * The picker databook has one row per offered column: SHOW holds "Y" or "N", COLUMN holds the
	 * label and COLUMNNAME the key; row order is the column order written back to the table.
	 * initColumnBook replaces this initial instance before the picker table is bound to it.
	 */
	private MemDataBook columnBook = new MemDataBook();
	private UIFormLayout mainLayout = new UIFormLayout();
	private UITable columnTable = new UITable();
	private UICheckBox autoSizeBox = new UICheckBox();
	private UICheckBox showExportBox = new UICheckBox();
	private UICheckBox showHeaderBox = new UICheckBox();
	private UICheckBox showGridlinesBox = new UICheckBox();
	private UICheckBox recordButtonsBox = new UICheckBox();
	private UICheckBox toggleColumnsBox = new UICheckBox();
	private UICheckBox enableSearchBox = new UICheckBox();
	private UICheckBox allowInsertBox = new UICheckBox();
	private UICheckBox allowUpdateBox = new UICheckBox();
	private UICheckBox allowDeleteBox = new UICheckBox();
	private UIButton moveUpButton = new UIButton();
	private UIButton moveDownButton = new UIButton();
	private UIButton moveTopButton = new UIButton();
	private UIButton moveBottomButton = new UIButton();
	private UIButton editNameButton = new UIButton();
	private UIButton restoreNameButton = new UIButton();
	private UIButton resetColumnsButton = new UIButton();
	private UIButton resetWidthsButton = new UIButton();
	private UIButton exportConfigButton = new UIButton();
	
	/**
	 * Stays null until the export dialog is first opened; restoreComponent cancels it and
	 * finishCustomizing confirms it, in each case only while isNotified reports true.
	 */
	private ExportColumnPicker exportColumnPicker;
	
	// customized table's databook
	private IDataBook customizedDataBook = null;
	
	// runtime labels
	private HashMap<String, String> originalLabels = new HashMap<String, String>();
	/**
	 * Column view the table showed when the snapshot was taken; restoreLabels writes it back, and
	 * it is null when the table had no row definition.
	 */
	private ColumnView originalColumnView = null;
	
    // state saving 
    private boolean savedAutoResize;    
    /**
     * These flags are filled only when updateCustomizer runs with pSaveState true; the
     * navigation-table fields are read only when the component is a NavigationTable and otherwise
     * keep their previous values.
     */
    private boolean savedHeaderVisible;
    private boolean savedHorizontalLines;
    private boolean savedVerticalLines;
    private boolean savedInsertEnabled;
    private boolean savedUpdateEnabled;
    private boolean savedDeleteEnabled;
    private boolean savedExportVisible;
    private boolean savedToolBarVisible;
    private boolean savedSearchVisible;
    private boolean savedExportAllColumnNames;
    private boolean savedExportAllVisibleColumnNames;
    private String[] savedExportColumnNames;
    private String[] savedForbiddenExportColumnNames;
    private boolean savedExportLabels;
	
	public TableCustomizer(WizardManager pWizardManager)
	{
		// Must run before the picker table is bound to the databook, because it replaces the
		// columnBook field with the opened, event-wired instance.
		super(pWizardManager);
		
		try
		{
			initColumnBook();
			
			autoSizeBox.setText("Auto Size");
			autoSizeBox.setMargins(0, 1, 0, 0);
			autoSizeBox.setFocusable(false);
			showHeaderBox.setText("Show Header");
			showHeaderBox.setMargins(0, 1, 0, 0);
			showHeaderBox.setFocusable(false);
			showExportBox.setText("Show Export Button");
			showExportBox.setMargins(0, 1, 0, 0);
			showExportBox.setFocusable(false);
			showGridlinesBox.setText("Show Gridlines");
			showGridlinesBox.setMargins(0, 1, 0, 0);
			showGridlinesBox.setFocusable(false);
			recordButtonsBox.setText("Record Buttons");
			recordButtonsBox.setMargins(0, 1, 0, 0);
			recordButtonsBox.setFocusable(false);
			enableSearchBox.setText("Enable Search");
			enableSearchBox.setMargins(0, 1, 0, 0);
			enableSearchBox.setFocusable(false);
			allowInsertBox.setText("New");
			allowInsertBox.setMargins(0, 1, 0, 0);
			allowInsertBox.setFocusable(false);
			allowUpdateBox.setText("Update");
			allowUpdateBox.setMargins(0, 1, 0, 0);
			allowUpdateBox.setFocusable(false);
			allowDeleteBox.setText("Delete");
			allowDeleteBox.setMargins(0, 1, 0, 0);
			allowDeleteBox.setFocusable(false);
			
			// The three modification checkboxes sit in one flow panel under this caption, so they
			// take a single row of the main form layout.
			UILabel modifyLabel = new UILabel("Allow data modification:");
			UIFlowLayout modifyLayout = new UIFlowLayout();
			modifyLayout.setMargins(0, 0, 0, 0);
			modifyLayout.setHorizontalGap(10);
			UIPanel modifyPanel = new UIPanel(modifyLayout);
			modifyPanel.setBackground(null);
			modifyPanel.add(allowInsertBox);
			modifyPanel.add(allowUpdateBox);
			modifyPanel.add(allowDeleteBox);
			
			// Header and vertical lines are hidden because the picker shows only a checkbox column
			// and a label column; the height cap stops long column lists from pushing the other
			// controls away.
			columnTable.setDataBook(columnBook);
			columnTable.setTableHeaderVisible(false);
			columnTable.setShowVerticalLines(false);
			columnTable.setMaximumSize(Integer.MAX_VALUE, 180);
			// The picker table asks this customizer for cell formats and tool tips, which both
			// look up the row's COLUMNNAME in the customized table's row definition.
			columnTable.setCellFormatter(this);
			columnTable.setCellToolTip(this);
			
			moveUpButton.setImage(UIImage.getImage("/com/obnodor/visionx/designer/images/customizer/move_up.png"));
			moveUpButton.setToolTipText("Move Up");
			moveUpButton.setMargins(0, 0, 0, 0);
			moveUpButton.setBackground(null);
			moveUpButton.setFocusable(false);
			moveUpButton.setBorderOnMouseEntered(true);
			moveUpButton.eventAction().addListener(this, "doMoveUp");
			// The picker table is set as event source, so the move handlers read
			// pEvent.getSource() as a UITable and take the databook from it; the edit and restore
			// buttons set no source because their handlers use columnBook or columnTable directly.
			moveUpButton.setEventSource(columnTable);
			
			moveDownButton.setImage(UIImage.getImage("/com/obnodor/visionx/designer/images/customizer/move_down.png"));
			moveDownButton.setToolTipText("Move Down");
			moveDownButton.setMargins(0, 0, 0, 0);
			moveDownButton.setBackground(null);
			moveDownButton.setFocusable(false);
			moveDownButton.setBorderOnMouseEntered(true);
			moveDownButton.eventAction().addListener(this, "doMoveDown");	
			moveDownButton.setEventSource(columnTable);
			
			moveTopButton.setImage(UIImage.getImage("/com/obnodor/visionx/designer/images/customizer/move_top.png"));
			moveTopButton.setToolTipText("Move To Top");
			moveTopButton.setMargins(0, 0, 0, 0);
			moveTopButton.setBackground(null);
			moveTopButton.setFocusable(false);
			moveTopButton.setBorderOnMouseEntered(true);
			moveTopButton.eventAction().addListener(this, "doMoveTop");
			moveTopButton.setEventSource(columnTable);
			
			moveBottomButton.setImage(UIImage.getImage("/com/obnodor/visionx/designer/images/customizer/move_bottom.png"));
			moveBottomButton.setToolTipText("Move To Bottom");
			moveBottomButton.setMargins(0, 0, 0, 0);
			moveBottomButton.setBackground(null);
			moveBottomButton.setFocusable(false);
			moveBottomButton.setBorderOnMouseEntered(true);
			moveBottomButton.eventAction().addListener(this, "doMoveBottom");
			moveBottomButton.setEventSource(columnTable);
			
			editNameButton.setImage(UIImage.getImage("/com/obnodor/visionx/designer/images/customizer/edit.png"));
			editNameButton.setToolTipText("Edit Column Name");
			editNameButton.setMargins(0, 0, 0, 0);
			editNameButton.setBackground(null);
			editNameButton.setFocusable(false);
			editNameButton.setBorderOnMouseEntered(true);
			// editNameButton and restoreNameButton get their enabled state from doEnableButtons
			// whenever the selected row or a value changes.
			editNameButton.eventAction().addListener(this, "doStartEditingColumn");
			
			restoreNameButton.setImage(UIImage.getImage("/com/obnodor/visionx/designer/images/customizer/pencil_cancel.png"));
			restoreNameButton.setToolTipText("Restore Column Name");
			restoreNameButton.setMargins(0, 0, 0, 0);
			restoreNameButton.setBackground(null);
			restoreNameButton.setFocusable(false);
			restoreNameButton.setBorderOnMouseEntered(true);
			restoreNameButton.eventAction().addListener(this, "doRestoreColumn");
			
			toggleColumnsBox.setToolTipText("Toggle Column Visiblity");
			toggleColumnsBox.setMargins(0, 2, 3, 0);
			// The toggle listener is registered once here, unlike the option checkboxes, whose
			// listeners updateCustomizer removes and adds again on each refresh.
			toggleColumnsBox.eventAction().addListener(this, "doToggleColumnSelection");
			toggleColumnsBox.setFocusable(false);
			
			exportConfigButton.setToolTipText("Configure Export Columns");
			exportConfigButton.setImage(UIFontAwesome.getImage("FontAwesome.gear", UIColor.darkGray));
			exportConfigButton.setMargins(1, 1, 1, 1);
			exportConfigButton.setBackground(null);
			exportConfigButton.setFocusable(false);
			exportConfigButton.setBorderOnMouseEntered(true);
			// This listener is removed and registered again by updateCustomizer, which also hides
			// the button for tables that are not navigation tables.
			exportConfigButton.eventAction().addListener(this, "doShowExportColumnDialog");
			
			resetColumnsButton.setImage(UIImage.getImage("/com/obnodor/visionx/designer/images/reset_red.png"));
			resetColumnsButton.setToolTipText("Reset Columns");
			resetColumnsButton.setMargins(1, 1, 1, 1);
			resetColumnsButton.setBackground(null);
			resetColumnsButton.setFocusable(false);
			resetColumnsButton.setBorderOnMouseEntered(true);
			resetColumnsButton.eventAction().addListener(this, "doResetColumns");
			
			resetWidthsButton.setText("Reset Widths");
			resetWidthsButton.setImage(UIImage.getImage("/com/obnodor/visionx/designer/images/reset.png"));
			resetWidthsButton.setImageTextGap(10);
			resetWidthsButton.setMargins(2, 2, 2, 2);
			resetWidthsButton.setBackground(null);
			resetWidthsButton.setFocusable(false);
			resetWidthsButton.setBorderOnMouseEntered(true);
			resetWidthsButton.eventAction().addListener(this, "doResetColumnWidths");
			
			// Move panel with table and columns
			
			UIFormLayout layout = new UIFormLayout();
			layout.setMargins(0, 0, 0, 0);
			layout.setVerticalGap(0);
			layout.setHorizontalGap(2);
			UIPanel itemPanel = new UIPanel(layout);
			itemPanel.setBackground(null);
			itemPanel.add(toggleColumnsBox, layout.getConstraints(0, 0));
			itemPanel.add(editNameButton, layout.getConstraints(0, 1));
			itemPanel.add(restoreNameButton, layout.getConstraints(0, 2));
			// The picker table spans from the second layout column to the next-to-last one and
			// down the full height, leaving the first column for the toggle, edit and restore
			// controls and the last column for the move and reset buttons.
			itemPanel.add(columnTable, layout.getConstraints(1, 0, -2, -1));
			itemPanel.add(moveTopButton, layout.getConstraints(-1, 0));
			itemPanel.add(moveUpButton, layout.getConstraints(-1, 1));
			itemPanel.add(moveDownButton, layout.getConstraints(-1, 2));
			itemPanel.add(moveBottomButton, layout.getConstraints(-1, 3));
			itemPanel.add(resetColumnsButton, layout.getConstraints(-1, 4));
			
			// Main layout
			
			mainLayout.setMargins(0, 0, 0, 0);
			mainLayout.setHorizontalGap(0);
			// The customizer panel itself is the container, so all option rows go into mainLayout
			// stacked in rows zero to eight, with the reset-widths button added last.
			this.setLayout(mainLayout);
			this.setBackground(null);
			
			this.add(showHeaderBox, mainLayout.getConstraints(0, 0, -1, 0));
			
			this.add(showExportBox, mainLayout.getConstraints(0, 1, -2, 1));
			// The gear button shares the row of the export checkbox and is centred vertically
			// beside it.
			this.add(exportConfigButton, mainLayout.getVCenterConstraints(-1, 1, -1, 1));
			
			this.add(showGridlinesBox, mainLayout.getConstraints(0, 2, -1, 2));
			this.add(autoSizeBox, mainLayout.getConstraints(0, 3, -1, 3));
			this.add(recordButtonsBox, mainLayout.getConstraints(0, 4, -1, 4));
			this.add(enableSearchBox, mainLayout.getConstraints(0, 5, -1, 5));
			
			mainLayout.setVerticalGap(3);
			this.add(modifyLabel, mainLayout.getConstraints(0, 6, -1, 6));
			this.add(modifyPanel, mainLayout.getConstraints(0, 7, -1, 7));
			
			mainLayout.setVerticalGap(7);
			// The column panel fills the remaining height between the option rows and the
			// reset-widths button.
			this.add(itemPanel, mainLayout.getConstraints(0, 8, -1, -2));
			
			this.add(resetWidthsButton, mainLayout.getConstraints(0, -1));
		}
		catch (ModelException me)
		{
			// A model error while building the picker is reported through error, and the remaining
			// controls of the constructor are not set up.
			this.error(me);
		}
	}
	
	@Override
	protected void restoreComponent() 
	{
		// Discards an uncommitted cell edit first, so it cannot be stored into the table after the
		// saved state has been put back.
		columnBook.cancelEditingControls();
		
		if (exportColumnPicker != null)
		{
			if (exportColumnPicker.isNotified())
			{
				exportColumnPicker.doCancel();
			}
		}
		
		// The table flags are restored first; the databook flags only when the table has a
		// databook, and the export, toolbar and search flags only for a NavigationTable.
		ITable table = (ITable)getComponent();
		IDataBook databook = table.getDataBook();
		
		table.setAutoResize(savedAutoResize);
		table.setTableHeaderVisible(savedHeaderVisible);
		table.setShowHorizontalLines(savedHorizontalLines);
		table.setShowVerticalLines(savedVerticalLines);
		
		if (databook != null)
		{
			databook.setInsertEnabled(savedInsertEnabled);
			databook.setUpdateEnabled(savedUpdateEnabled);
			databook.setDeleteEnabled(savedDeleteEnabled);
		}
		
		if (table instanceof NavigationTable)
		{
			((NavigationTable)table).setExportVisible(savedExportVisible);
			((NavigationTable)table).setToolBarVisible(savedToolBarVisible);
			((NavigationTable)table).setSearchVisible(savedSearchVisible);
			((NavigationTable)table).setExportAllColumnNames(savedExportAllColumnNames);
			((NavigationTable)table).setExportAllVisibleColumnNames(savedExportAllVisibleColumnNames);
			((NavigationTable)table).setExportColumnNames(savedExportColumnNames);
			((NavigationTable)table).setForbiddenExportColumnNames(savedForbiddenExportColumnNames);
			((NavigationTable)table).setExportLabels(savedExportLabels);
		}
		
		// Runs last, so the column view and labels saved for the customized databook replace
		// whatever the picker wrote.
		restoreLabels();
	}
	
	/**
	 * Writes the saved column view back and sets each column's label from originalLabels; a column
	 * with no entry in the map receives a null label. A model error ends the loop silently,
	 * leaving the remaining labels unchanged.
	 */
	protected void restoreLabels() 
	{
		try
		{
			if (customizedDataBook != null)
			{
				RowDefinition rowDefinition = (RowDefinition)customizedDataBook.getRowDefinition();
				
				// The cast assumes the customized databook's row definition is a RowDefinition,
				// the same cast updateCustomizer uses.
				rowDefinition.setColumnView(ITableControl.class, originalColumnView);
				
				String[] columnNames = rowDefinition.getColumnNames();
				String label;
				ColumnDefinition columnDefinition;
				
				for (String columnName : columnNames)
				{
					columnDefinition = rowDefinition.getColumnDefinition(columnName);
					label = originalLabels.get(columnName);
					
					columnDefinition.setLabel(label);
				}
			}
		}
		catch (ModelException me)
		{
			// ignore
		}
	}
	
	/**
	 * Rebuilds the picker and the checkbox states from the current component. With pSaveState true
	 * it also snapshots every flag, the databook, the column view and all labels; with false it
	 * only picks up a new databook when the table's databook has changed.
	 */
	@Override
	protected void updateCustomizer(boolean pSaveState)
	{
		ITable table = (ITable)getComponent();
		
		try 
		{
			// Dispatch is paused so that refilling the picker does not run doSetColumnView or
			// doEnableButtons, which would write partial column views back to the table.
			columnBook.eventValuesChanged().setDispatchEventsEnabled(false);
			columnBook.eventAfterRowSelected().setDispatchEventsEnabled(false);
			// Removing the listeners keeps the setSelected calls below from running the handlers,
			// and stops repeated refreshes from registering the same handler twice.
			autoSizeBox.eventAction().removeListener(this);
			showHeaderBox.eventAction().removeListener(this);
			showExportBox.eventAction().removeListener(this);
			exportConfigButton.eventAction().removeListener(this);
			showGridlinesBox.eventAction().removeListener(this);
			recordButtonsBox.eventAction().removeListener(this);
			enableSearchBox.eventAction().removeListener(this);
			allowInsertBox.eventAction().removeListener(this);
			allowUpdateBox.eventAction().removeListener(this);
			allowDeleteBox.eventAction().removeListener(this);
			
			IDataBook dataBook = table.getDataBook();
			RowDefinition rowDefinition = dataBook == null ? null : (RowDefinition)dataBook.getRowDefinition();
			
			// Lists the currently visible columns in view order with SHOW set to "Y" and returns
			// that view, which is needed below to decide which columns are hidden.
			ColumnView originalView = fillColumnBook(rowDefinition);
			
			if (pSaveState)
			{
		        savedAutoResize = table.isAutoResize();
		        savedHeaderVisible = table.isTableHeaderVisible();
		        savedHorizontalLines = table.isShowHorizontalLines();
		        savedVerticalLines = table.isShowVerticalLines();
		        savedInsertEnabled = dataBook != null && dataBook.isInsertEnabled();
		        savedUpdateEnabled = dataBook != null && dataBook.isUpdateEnabled();
		        savedDeleteEnabled = dataBook != null && dataBook.isDeleteEnabled();
		        
		        if (table instanceof NavigationTable)
		        {
			        savedExportVisible = ((NavigationTable)table).isExportVisible();
			        savedToolBarVisible = ((NavigationTable)table).isToolBarVisible();
			        savedSearchVisible = ((NavigationTable)table).isSearchVisible();
			        savedExportColumnNames = ((NavigationTable)table).getExportColumnNames();
			        savedExportAllColumnNames = ((NavigationTable)table).isExportAllColumnNames();
			        savedExportAllVisibleColumnNames = ((NavigationTable)table).isExportAllVisibleColumnNames();
			        savedForbiddenExportColumnNames = ((NavigationTable)table).getForbiddenExportColumnNames();
			        savedExportLabels = ((NavigationTable)table).isExportLabels();
		        }
		        
		        // The snapshot keeps the databook and the view it had before customizing, so
		        // restoreLabels later targets this databook even if the table's databook changes.
		        customizedDataBook = dataBook;
		        originalColumnView = originalView;
		        
		        // save labels
		        
		        originalLabels.clear();
		        
		        if (rowDefinition != null)
		        {
					String[] columnNames = rowDefinition.getColumnNames();
					for (String columnName : columnNames)
					{
						originalLabels.put(columnName, rowDefinition.getColumnDefinition(columnName).getLabel());
					}
		        }
			}
			else if (customizedDataBook != dataBook)
			{
				restoreLabels();
				
				customizedDataBook = dataBook;
				originalColumnView = originalView;
		        
		        if (rowDefinition != null)
		        {
					String[] columnNames = rowDefinition.getColumnNames();
					for (String columnName : columnNames)
					{
						originalLabels.put(columnName, rowDefinition.getColumnDefinition(columnName).getLabel());
					}
		        }
			}
			
			if (rowDefinition != null)
			{
				String[] columnNames = null;
				
				// Without the Development or OracleForms feature only the columns of the default
				// column view are offered; otherwise every column of the row definition can be
				// added.
				if (!getWizardManager().getVisionX().getLicenseInformation().hasFeature(ProductFeature.Development) &&
					!getWizardManager().getVisionX().getLicenseInformation().hasFeature(ProductFeature.OracleForms))
				{
					columnNames = rowDefinition.getDefaultColumnView().getColumnNames();
				}
				else
				{
					columnNames = rowDefinition.getColumnNames();
				}
				
				ColumnDefinition columnDefinition;
				
				columnBook.setInsertEnabled(true);
				boolean allVisible = true;
				boolean isVisible = false;
				
				try
				{
					for (int i = 0; i < columnNames.length; i++)
					{
			        	columnDefinition = rowDefinition.getColumnDefinition(columnNames[i]);
			        	
						// add hidden columns, visible ones are already listed
			        	if (originalView.getColumnNameIndex(columnNames[i]) < 0)
			        	{
			        		allVisible = false;
			        		columnBook.insert(false);
			        		columnBook.setValue("COLUMNNAME", columnDefinition.getName());
			        		columnBook.setValue("COLUMN", columnDefinition.getLabel());
			        		columnBook.setValue("SHOW", "N");
			        	}
			        	else
			        	{
			        		isVisible = true;
			        	}
					}
							
					// The toggle is checked only when at least one column is visible and none is
					// hidden: with three columns all in the view it is checked, with two of three
					// it is not, and with no columns at all it stays unchecked.
					toggleColumnsBox.setSelected(isVisible && allVisible);
				}
				finally
				{
					// Insert is switched off again even on failure, so the user cannot add rows
					// through the picker table.
					columnBook.setInsertEnabled(false);
				}
				
				// labels are translated like in the customized table
				((StringDataType)columnBook.getRowDefinition().getColumnDefinition("COLUMN").getDataType()).setTranslator((ITranslator)table);
			}
			
			// Re-enabling dispatch before selecting row zero lets the row-selected event reach
			// doEnableButtons, which sets the button states for the refilled list.
			columnBook.eventValuesChanged().setDispatchEventsEnabled(true);
			columnBook.eventAfterRowSelected().setDispatchEventsEnabled(true);
			columnBook.setSelectedColumn("COLUMN");
			columnBook.setSelectedRow(0);
			
			// Checkbox states are set while their listeners are detached, then the handlers are
			// attached again below.
			autoSizeBox.setSelected(table.isAutoResize());
			showHeaderBox.setSelected(table.isTableHeaderVisible());
			// One checkbox stands for both directions, so it shows as checked when either
			// horizontal or vertical lines are on.
			showGridlinesBox.setSelected(table.isShowHorizontalLines() || table.isShowVerticalLines());
			// Without a databook the modification boxes are disabled and unchecked, which keeps
			// doInsert, doUpdate and doDelete from being triggered with no databook.
			allowInsertBox.setEnabled(dataBook != null);
			allowUpdateBox.setEnabled(dataBook != null);
			allowDeleteBox.setEnabled(dataBook != null);
			allowInsertBox.setSelected(dataBook != null && dataBook.isInsertEnabled());
			allowUpdateBox.setSelected(dataBook != null && dataBook.isUpdateEnabled());
			allowDeleteBox.setSelected(dataBook != null && dataBook.isDeleteEnabled());
			
			autoSizeBox.eventAction().addListener(this, "doAutoResize");
			showHeaderBox.eventAction().addListener(this, "doTableHeader");
			showGridlinesBox.eventAction().addListener(this, "doShowGridlines");	
			allowInsertBox.eventAction().addListener(this, "doInsert");
			allowUpdateBox.eventAction().addListener(this, "doUpdate");
			allowDeleteBox.eventAction().addListener(this, "doDelete");
			
			// do navigation table specific stuff
			if (table instanceof NavigationTable)
			{
				showExportBox.setSelected(((NavigationTable)table).isExportVisible());
				recordButtonsBox.setSelected(((NavigationTable)table).isToolBarVisible());
				enableSearchBox.setSelected(((NavigationTable)table).isSearchVisible());
				
				showExportBox.eventAction().addListener(this, "doShowExport");
				recordButtonsBox.eventAction().addListener(this, "doShowNavigation");
				enableSearchBox.eventAction().addListener(this, "doShowSearch");
				exportConfigButton.eventAction().addListener(this, "doShowExportColumnDialog");
				
				showExportBox.setVisible(true);
				recordButtonsBox.setVisible(true);
				enableSearchBox.setVisible(true);
				exportConfigButton.setVisible(true);
			}
			else
			{
				showExportBox.setVisible(false);
				recordButtonsBox.setVisible(false);
				enableSearchBox.setVisible(false);
				exportConfigButton.setVisible(false);
			}
		}
		catch (ModelException me) 
		{
			this.error(me);
		}
	}
	
	@Override
	public void finishCustomizing()
	{
			// The screen's instances come from the INSTANCES value of the wizard's workScreens
			// databook.
			ITable table = (ITable)getComponent();
			IDataBook eventsBook = getWizardManager().getDataBook("workScreens");
			
			try
			{
				// Committing the open cell edit fires values changed, so doSetColumnView writes
				// that last label before the comparison below.
				columnBook.saveEditingControls();
				
				if (exportColumnPicker != null)
				{
					if (exportColumnPicker.isNotified())
					{
						exportColumnPicker.doOk();
					}
				}
				
				// change labels in instances, if they exist and the column label was changed
				SimpleJavaSource source = (SimpleJavaSource)eventsBook.getValue("INSTANCES");

				// Each picker row whose label now differs from the label saved at snapshot time is
				// searched for among the screen's instance fields, so other components on the
				// screen show the same new text.
				int columnCount = columnBook.getRowCount();
				
				IDataRow row;
				String columnName;
				Object fieldValue;
				String label;
				String[] fieldIdentifiers;
				String newLabel;
				
				for (int i = 0; i < columnCount; i++)
				{
					row = columnBook.getDataRow(i);
					columnName = row.getValueAsString("COLUMNNAME");
					newLabel = row.getValueAsString("COLUMN");
					label = originalLabels.get(columnName);
					
					// The reference check catches identical strings and two nulls, the null check
					// skips rows without a label, and equals catches equal text held in different
					// objects.
					if (newLabel != label && newLabel != null && !newLabel.equals(label))
					{
						fieldIdentifiers = source.getFieldNames();
						
						for (String fil : fieldIdentifiers)
						{
							fieldValue = source.getFieldValue(fil);
							
							if (fieldValue instanceof ILabel)
							{
								ILabel fieldLabel = (ILabel)fieldValue;
								
								IContainer parent;
								
								parent = fieldLabel.getParent();
								
								if (parent != null)
								{
									// A label is replaced only when it still shows the original
									// column label and the component directly after it in its
									// parent is an editor bound to the same databook and column.
									if (label.equals(fieldLabel.getText()))
									{
										int index = parent.indexOf((IComponent)fieldLabel);
										
										// The upper bound makes sure a following sibling exists
										// before getComponent is called with index + 1.
										if (index >= 0 && index < parent.getComponentCount() - 1)
										{
											// next component should be a editor
											IComponent editor = parent.getComponent(index + 1);
											
											if (editor instanceof IEditor)
											{
												IEditor cellEditor = (IEditor)editor;
												
												// The editor's data row must be the very same
												// databook object as the customized table's, not
												// just an equal one.
												if (table.getDataBook() == cellEditor.getDataRow())
												{
													if (columnName.equals(cellEditor.getColumnName()))
													{
														// also check editor for dataBook and columnName
														
														// change label
														fieldLabel.setText(newLabel);
														// Each changed label is saved to the designer on its
														// own, without a backup.
														getWizardManager().getDesigner().saveComponentChangesWithoutBackup(fieldLabel);
													}
												}
											}
										}
									}
								}
							}
							else if (fieldValue instanceof IEditor)
							{
								IEditor fieldEditor = (IEditor)fieldValue;

								IContainer parent = fieldEditor.getParent();
								//  label is part of layout
								if (parent != null)
								{
									// For an editor inside an AdvancedFormLayout, its label text
									// is only touched when getLabelText returns null; in that case
									// it is set to null again for the matching databook and
									// column.
									if (parent.getLayout() instanceof AdvancedFormLayout)
									{
										if (((AdvancedFormLayout)parent.getLayout()).getLabelText(fieldEditor) == null)
										{
											if (table.getDataBook() == fieldEditor.getDataRow())
											{
												if (columnName.equals(fieldEditor.getColumnName()))
												{
													// also check editor for dataBook and columnName
													// only set the value, if it was empty
													((AdvancedFormLayout)parent.getLayout()).setLabelText(fieldEditor, null);
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
			catch (ModelException me)
			{
				this.error(me);
			}
			
			// Runs after the label propagation and also after a reported model error.
			super.finishCustomizing();
	}
	
	/**
	 * Returns or creates a format for the supplied cell.
	 * 
	 * @param pDataBook the databook.
	 * @param pDataPage the datapage.
	 * @param pDataRow the datarow.
	 * @param pStrColumnName the columnname.
	 * @param pIRow the index of row.
	 * @param pIColumn the index of column.
	 * 
	 * @return the cellFormat or null.
	 */
	public ICellFormat getCellFormat(IDataBook pDataBook, IDataPage pDataPage, IDataRow pDataRow,
			String pStrColumnName, int pIRow, int pIColumn)
	{
		// Looks up the picker row's COLUMNNAME in the customized table's row definition: an index
		// of zero or more gives the default format, a negative index gives INVALID_EDITOR_CELL,
		// and any exception, for example when the table has no databook, gives null.
		try
		{
			ITable table = (ITable)getComponent();
			IDataBook dataBook = table.getDataBook();
			IRowDefinition rowDefinition = dataBook.getRowDefinition();
			String columnName = (String)pDataRow.getValue("COLUMNNAME");
			int index = rowDefinition.getColumnDefinitionIndex(columnName);
			
			if (index >= 0)
			{
				// no returned format -> default format
				return null;
			}
			
			return INVALID_EDITOR_CELL;
		}
		catch (Exception ex)
		{
			return null;
		}
	}
	
	/**
	 * Returns the tool tip text for the given databook/row/column:
	 * the default label and the name of the column.
	 * 
	 * @param pDataBook the databook.
	 * @param pDataPage the datapage.
	 * @param pDataRow the datarow.
	 * @param pStrColumnName the columnname.
	 * @param pIRow the index of row.
	 * @param pIColumn the index of column.
	 * 
	 * @return the toolTipText for this cell.
	 */
	public String getToolTipText(IDataBook pDataBook, IDataPage pDataPage, IDataRow pDataRow,
		String pStrColumnName, int pIRow, int pIColumn)
	{
		// Builds the default label followed by the name in parentheses, so a column named
		// CUSTOMER_NAME with default label "Customer Name" shows "Customer Name (CUSTOMER_NAME)";
		// any failure in the lookup returns null, so no tool tip appears.
		try
		{
			ITable table = (ITable)getComponent();
			IDataBook dataBook = table.getDataBook();
			IRowDefinition rowDefinition = dataBook.getRowDefinition();
			String columnName = (String)pDataRow.getValue("COLUMNNAME");
			ColumnDefinition columnDefinition = rowDefinition.getColumnDefinition(columnName);
			
			return columnDefinition.getDefaultLabel() + " (" + columnDefinition.getName() + ")";
		}
		catch (Exception ex)
		{
			return null;
		}
	}
	
	/**
	 * Called to initialize the internal column picker databook.
	 * @throws ModelException if the initialization could not be performed.
	 */
	private void initColumnBook() throws ModelException
	{		
		// Values changed notifies doSetColumnView before doEnableButtons, so the button states are
		// computed after the label and view have been written to the table.
		columnBook = createColumnBook("columns");
		
		columnBook.eventAfterRowSelected().addListener(this, "doEnableButtons");
		columnBook.eventAfterColumnSelected().addListener(this, "doSelectColumn");
		columnBook.eventValuesChanged().addListener(this, "doSetColumnView");
		columnBook.eventValuesChanged().addListener(this, "doEnableButtons");
	}
	
	/**
	 * Creates the column databook.
	 * 
	 * @param bookName the name of the databook.
	 * @return the opened databook.
	 * @throws ModelException if the databook could not be created.
	 */
	private MemDataBook createColumnBook(String bookName) throws ModelException
	{
		// COLUMNNAME is the primary key but is removed from the default column view, so the picker
		// table shows only the 25-pixel SHOW checkbox and the 210-pixel COLUMN label.
		RowDefinition rowDefinition = new RowDefinition();

		rowDefinition.addColumnDefinition(new ColumnDefinition("SHOW"));
		rowDefinition.addColumnDefinition(new ColumnDefinition("COLUMN", new StringDataType()));
		rowDefinition.addColumnDefinition(new ColumnDefinition("COLUMNNAME"));
		rowDefinition.setPrimaryKeyColumnNames(new String[] { "COLUMNNAME" });
		rowDefinition.getColumnView(null).removeColumnNames(new String[] { "COLUMNNAME" });
		rowDefinition.getColumnDefinition("SHOW").setWidth(25);
		// SHOW uses the yes/no editor; the rest of the class reads and writes its values as "Y"
		// and "N".
		rowDefinition.getColumnDefinition("SHOW").getDataType().setCellEditor(VisionXUtil.YESNO_EDITOR);
		rowDefinition.getColumnDefinition("COLUMN").setWidth(210);
		
		MemDataBook dataBook = new MemDataBook(rowDefinition);
		dataBook.setName(bookName);
		// The databook is opened here so that rows can be inserted into it right away.
		dataBook.open();
		
		return dataBook;
	}
	
	/**
	 * Writes the sequence of visible columns to the runtime configuration.
	 * 
	 * @param pDataBook the internally used columnBook or another eventSource.
	 */
	private void applyColumnView(IDataBook pDataBook) throws ModelException
	{
		IRowDefinition rowDefinition = ((ITable)getComponent()).getDataBook().getRowDefinition();
		
		ColumnView newColumnView = new ColumnView();
		
		int rowCount = pDataBook.getRowCount();
		
		IDataRow selectedRow;
		
		for (int i = 0; i < rowCount; i++)
		{
			selectedRow = pDataBook.getDataRow(i);
			if ("Y".equals(selectedRow.getValue("SHOW")))
			{
				newColumnView.addColumnNames((String)selectedRow.getValue("COLUMNNAME"));
			}
		}
		
		if (rowDefinition instanceof RowDefinition && 
			Arrays.equals(newColumnView.getColumnNames(), ((RowDefinition)rowDefinition).getDefaultColumnView().getColumnNames()))
		{
			newColumnView = null;
		}
		
		// The view is only written for the picker databook; the move handlers pass the databook of
		// the event-source table, which is columnBook.
		if (pDataBook == columnBook)
		{
			rowDefinition.setColumnView(ITableControl.class, newColumnView);
		}
	}

	/**
	 * Fills the column picker databook with all fields.
	 * @throws ModelException if an error occurs during filling the databook.
	 * 
	 * @param pRowDefinition the rowDefinition from the current databook in the table control.
	 */
	private ColumnView fillColumnBook(IRowDefinition pRowDefinition) throws ModelException
	{
		// Insert and delete are switched on only for the refill and switched off again in the
		// finally block.
		columnBook.setInsertEnabled(true);
		columnBook.setDeleteEnabled(true);
		
		try
		{
			columnBook.deleteAllRows();
	
			ColumnView columnView = null;
			
			if (pRowDefinition != null)
			{
				columnView = pRowDefinition.getColumnView(ITableControl.class);
				String[] columns = columnView.getColumnNames();
				ColumnDefinition columnDefinition;
				
				for (int i = 0; i < columns.length; i++)
				{
					columnBook.insert(false);
					
					try
			        {
			        	// A name in the view that the row definition cannot resolve gets the name
			        	// itself as its label; getCellFormat later marks such rows as invalid.
			        	columnDefinition = pRowDefinition.getColumnDefinition(columns[i]);
			        	
						columnBook.setValue("COLUMNNAME", columnDefinition.getName());
						columnBook.setValue("COLUMN", columnDefinition.getLabel());
			        }
			        catch (Exception ex)
			        {
			        	// cannot do anything, name and label is the same!
			            columnBook.setValue("COLUMNNAME", columns[i]);
			            columnBook.setValue("COLUMN", columns[i]);
			        }
					
					columnBook.setValue("SHOW", "Y");
				}
			}
			
			return columnView;
		}
		finally
		{
			columnBook.setInsertEnabled(false);
			columnBook.setDeleteEnabled(false);
		}
	}
	
	/**
	 * Writes the label of the selected column and the sequence of visible columns to the runtime configuration.
	 * 
	 * @throws ModelException if an error occurs.
	 */
	public void doSetColumnView() throws ModelException
	{
		IRowDefinition rowDefinition = ((ITable)getComponent()).getDataBook().getRowDefinition();
		String columnName = (String)columnBook.getValue("COLUMNNAME");
		String label = (String)columnBook.getValue("COLUMN");
		
		if (label == null)
		{
			// null labels not allowed!
			label = "";
		}
		
		try
        {
        	// If the column cannot be found or the label is refused, the picker cell falls back to
        	// the column name.
        	rowDefinition.getColumnDefinition(columnName).setLabel(label);
        }
        catch (Exception ex)
        {
        	// reset to column name
        	columnBook.setValue("COLUMN", columnName);
        }
		
		applyColumnView(columnBook);
		
		// Every change is reported to the designer so the edited component is marked as changed.
		notifyComponentChanged();
	}
	
	/**
	 * Keeps the label column selected.
	 * 
	 * @param pEvent the event.
	 * @throws ModelException if the databook has no columnname.
	 */
	public void doSelectColumn(DataBookEvent pEvent) throws ModelException
	{
		// Keeps COLUMN as the selected column after any column change, so the edit button and
		// startEditing always act on the label cell.
		IDataBook dataBook = pEvent.getChangedDataBook();
		
		dataBook.setSelectedColumn("COLUMN");
	}
	
	/**
	 * Sets the table to fit its content.
	 * @throws ModelException if the autoResize property could not be set. 
	 */
	public void doAutoResize() throws ModelException 
	{
		((ITable)getComponent()).setAutoResize(autoSizeBox.isSelected());
		
		// Each option handler writes the checkbox state straight to the live component and then
		// notifies the designer.
		notifyComponentChanged();
	}
	
	/**
	 * Displays the table's horizontal header.
	 * @throws ModelException  if the tableHeaderVisible property could not be set.
	 */
	public void doTableHeader() throws ModelException 
	{
		((ITable)getComponent()).setTableHeaderVisible(showHeaderBox.isSelected());
		
		notifyComponentChanged();
	}
	
	/**
	 * Shows/hides the export button in the navigation panel (only for navigation tables).
	 */
	public void doShowExport() throws ModelException
	{		
		((NavigationTable)getComponent()).setExportVisible(showExportBox.isSelected());
		
		// Registered only when the component is a NavigationTable, which the cast relies on.
		notifyComponentChanged();
	}
	
	/**
	 * Displays the export column settings dialog (only for navigation tables).
	 * 
	 * @throws Throwable if the dialog could not be opened.
	 */
	public void doShowExportColumnDialog() throws Throwable
	{		
		// Design-time mode is switched off while the picker dialog is built and switched back in
		// the finally block, even if construction fails.
		boolean beansSetting = Beans.isDesignTime();
		
		try
		{
			Beans.setDesignTime(false);
			
			// A new picker is created on every call and replaces any earlier one held in
			// exportColumnPicker.
			exportColumnPicker = new ExportColumnPicker(this);
			
			exportColumnPicker.eventOk().addListener(this, "doSetExportSettings");
		}
		finally
		{
			Beans.setDesignTime(beansSetting);
		}
		
		// The dialog is opened with the VisionX instance supplied by the wizard manager.
		exportColumnPicker.open(getWizardManager().getVisionX());
	}
	
	/**
	 * Called when user presses OK button in export dialog.
	 * Checks if properties are changed and notifies  component.
	 */
	public void doSetExportSettings()
	{
		// Compares the table's export settings with the snapshot taken by updateCustomizer, not
		// with the previous dialog result, and notifies the designer only when at least one of
		// them differs.
		NavigationTable table = (NavigationTable)getComponent();
		
		// check changes, Arrays.equals also checks if Array == null!
		
		if (!Arrays.equals(table.getExportColumnNames(), savedExportColumnNames) ||
			!Arrays.equals(table.getForbiddenExportColumnNames(), savedForbiddenExportColumnNames) ||
			savedExportLabels != table.isExportLabels() ||
			savedExportAllColumnNames != table.isExportAllColumnNames() || 
			savedExportAllVisibleColumnNames != table.isExportAllVisibleColumnNames())
		{
			notifyComponentChanged();
		}
	}
	
	/**
	 * Shows the horizontal and vertical gridlines.
	 * @throws ModelException if the table property could not be set.
	 */
	public void doShowGridlines() throws ModelException
	{
		// Both line directions follow the single gridline checkbox.
		ITable table = (ITable)getComponent();
		
		table.setShowVerticalLines(showGridlinesBox.isSelected());
		table.setShowHorizontalLines(showGridlinesBox.isSelected());
		
		notifyComponentChanged();
	}
	
	/**
	 * Enables or disables inserting in the table's databook.
	 * @throws ModelException if the databook property could not be set.
	 */
	public void doInsert() throws ModelException
	{
		((ITable)getComponent()).getDataBook().setInsertEnabled(allowInsertBox.isSelected());
		
		// The box is disabled when the table has no databook, so this handler only fires from the
		// checkbox when one exists; the same holds for doUpdate and doDelete.
		notifyComponentChanged();
	}
	
	/**
	 * Enables or disables updating in the table's databook.
	 * @throws ModelException if the databook property could not be set.
	 */
	public void doUpdate() throws ModelException
	{
		((ITable)getComponent()).getDataBook().setUpdateEnabled(allowUpdateBox.isSelected());
		
		notifyComponentChanged();
	}
	
	/**
	 * Enables or disables deleting in the table's databook.
	 * @throws ModelException if the databook property could not be set.
	 */
	public void doDelete() throws ModelException
	{
		((ITable)getComponent()).getDataBook().setDeleteEnabled(allowDeleteBox.isSelected());
		
		notifyComponentChanged();
	}
	
	/**
	 * Display the record buttons as horizontal toolbar (only for navigation tables).
	 * 
	 * @throws ModelException if the nagivationtable toolbar property could not be set.
	 */
	public void doShowNavigation() throws ModelException
	{
		((NavigationTable)getComponent()).setToolBarVisible(recordButtonsBox.isSelected());
		
		// Like doShowExport, this handler and doShowSearch are wired only for NavigationTable
		// components.
		notifyComponentChanged();
	}
	
	/**
	 * Display the search button and the input (only for navigation tables).
	 * 
	 * @throws ModelException if the nagivationtable search property could not be set.
	 */
	public void doShowSearch() throws ModelException
	{
		((NavigationTable)getComponent()).setSearchVisible(enableSearchBox.isSelected());
		
		notifyComponentChanged();
	}
	
	/**
	 * Moves the selected row to the top and selects it.
	 * 
	 * @param pEvent the event.
	 * @throws ModelException
	 */
	public void doMoveTop(UIActionEvent pEvent) throws ModelException  
	{
		// Moves a row by copying its values, deleting it, selecting the target row, inserting a
		// new row, restoring the values and saving it; insert(true) puts the new row before the
		// selected one, so the row ends up at index zero.
		IDataBook dataBook = ((UITable)pEvent.getSource()).getDataBook();
		
		// Values-changed dispatch is paused so setValues does not run doSetColumnView;
		// applyColumnView is called once the move is done instead.
		dataBook.eventValuesChanged().setDispatchEventsEnabled(false);
		dataBook.setDeleteEnabled(true);
		dataBook.setInsertEnabled(true);
		
		try
		{
			Object[] data = dataBook.getValues(null);
			dataBook.delete();
			dataBook.setSelectedRow(0);
			dataBook.insert(true);
			dataBook.setValues(null, data);
			dataBook.saveSelectedRow();
			applyColumnView(dataBook);
		}
		finally
		{
			dataBook.eventValuesChanged().setDispatchEventsEnabled(true);
			dataBook.setDeleteEnabled(false);
			dataBook.setInsertEnabled(false);
		}
		
		// notify changes to designer
		notifyComponentChanged();
	}
	
	/**
	 * Moves the selected row one up.
	 * 
	 * @param pEvent the event.
	 * @throws ModelException
	 */
	public void doMoveUp(UIActionEvent pEvent) throws ModelException
	{
		// With row 3 selected: delete, select row 2, insert before it, so the copied values land
		// at index 2 and the old row 2 moves to 3.
		IDataBook dataBook = ((UITable)pEvent.getSource()).getDataBook();
		
		dataBook.eventValuesChanged().setDispatchEventsEnabled(false);
		dataBook.setDeleteEnabled(true);
		dataBook.setInsertEnabled(true);
		
		try
		{
			int selectedRow = dataBook.getSelectedRow();
			Object[] data = dataBook.getValues(null);
			dataBook.delete();
			dataBook.setSelectedRow(selectedRow - 1);
			dataBook.insert(true);
			dataBook.setValues(null, data);
			dataBook.saveSelectedRow();
			applyColumnView(dataBook);
		}
		finally
		{
			dataBook.eventValuesChanged().setDispatchEventsEnabled(true);
			dataBook.setDeleteEnabled(false);
			dataBook.setInsertEnabled(false);
		}
		
		// notify changes to designer
		notifyComponentChanged();
	}
	
	/**
	 * Moves the selected row one down.
	 * 
	 * @param pEvent the event.
	 * @throws ModelException
	 */
	public void doMoveDown(UIActionEvent pEvent) throws ModelException
	{
		// With row 2 selected: after the delete, row 2 holds the former row 3, and insert(false)
		// adds the copy after it at index 3.
		IDataBook dataBook = ((UITable)pEvent.getSource()).getDataBook();
		
		dataBook.eventValuesChanged().setDispatchEventsEnabled(false);
		dataBook.setDeleteEnabled(true);
		dataBook.setInsertEnabled(true);

		try
		{
			int selectedRow = dataBook.getSelectedRow();
			Object[] data = dataBook.getValues(null);
			dataBook.delete();
			dataBook.setSelectedRow(selectedRow);
			dataBook.insert(false);
			dataBook.setValues(null, data);
			dataBook.saveSelectedRow();
			applyColumnView(dataBook);
		}
		finally
		{
			dataBook.eventValuesChanged().setDispatchEventsEnabled(true);
			dataBook.setDeleteEnabled(false);
			dataBook.setInsertEnabled(false);
		}
		
		// notify changes to designer
		notifyComponentChanged();
	}
	
	/**
	 * Moves the selected row to the bottom and selects it.
	 * 
	 * @param pEvent the event.
	 * @throws ModelException
	 */
	public void doMoveBottom(UIActionEvent pEvent) throws ModelException
	{
		// After the delete the last remaining row is selected and the copy is inserted after it,
		// so it becomes the new last row.
		IDataBook dataBook = ((UITable)pEvent.getSource()).getDataBook();
		
		dataBook.eventValuesChanged().setDispatchEventsEnabled(false);
		dataBook.setDeleteEnabled(true);
		dataBook.setInsertEnabled(true);

		try
		{
			Object[] data = dataBook.getValues(null);
			dataBook.delete();
			// getRowCount is read after the delete, so it already counts the removed row out.
			dataBook.setSelectedRow(dataBook.getRowCount() - 1);
			dataBook.insert(false);
			dataBook.setValues(null, data);
			dataBook.saveSelectedRow();
			applyColumnView(dataBook);
		}
		finally
		{
			dataBook.eventValuesChanged().setDispatchEventsEnabled(true);
			dataBook.setDeleteEnabled(false);
			dataBook.setInsertEnabled(false);
		}
		
		// notify changes to designer
		notifyComponentChanged();
	}
	
	/**
	 * Called when pressing the edit button.
	 */
	public void doStartEditingColumn()
	{
		// Starts the cell editor in the picker on the selected cell, which doSelectColumn keeps on
		// COLUMN.
		columnTable.startEditing();
	}
	
	/**
	 * Called when pressing the restore button.
	 * Restores the default label of the selected column.
	 * @throws ModelException 
	 */
	public void doRestoreColumn() throws ModelException
	{
		// Clears the explicit label, reads back the label the definition now reports and puts it
		// into the picker; that setValue fires values changed, so doSetColumnView also runs with
		// the read-back text.
		IRowDefinition rowDefinition = ((ITable)getComponent()).getDataBook().getRowDefinition();
		String columnName = (String)columnBook.getValue("COLUMNNAME");
		
		try
        {
        	rowDefinition.getColumnDefinition(columnName).setLabel(null);
        	String label = rowDefinition.getColumnDefinition(columnName).getLabel();
        	columnBook.setValue("COLUMN", label);
        }
        catch (Exception ex)
        {
        	// cannot do anything, name and label is the same!
        	columnBook.setValue("COLUMN", columnName);
        }
		
		applyColumnView(columnBook);
		
		// notify changes to designer
		notifyComponentChanged();
	}
	
	/**
	 * Called when the user hits the reset Columns button.
	 * Delets the columnview from the runtime rowdefinition of the current component.
	 */
	public void doResetColumns() throws ModelException 
	{
		ITable table = (ITable)getComponent();
		IDataBook dataBook = table.getDataBook();
		IRowDefinition dataBookRowDefinition = dataBook.getRowDefinition();
		
		// Removing the table-specific view makes updateCustomizer rebuild the picker from the row
		// definition; with pSaveState false and the same databook the snapshot stays untouched.
		dataBookRowDefinition.setColumnView(ITableControl.class, null);
		
		updateCustomizer(false);
		
		// notify changes to designer
		notifyComponentChanged();
	}
	
	/**
	 * Called when the user hits the show/hide all columns checkbox box.
	 * Toggles all SHOW flags in the column picker of this customizer.
	 * 
	 * @throws ModelException 
	 */
	public void doToggleColumnSelection() throws ModelException
	{
		// Each setValue on SHOW fires values changed, so doSetColumnView rebuilds and writes the
		// column view once per row; the selection is saved and restored around the loop.
		DataBookUtil.storeSelection(columnBook);
		
		try
		{
			int rowCount = columnBook.getRowCount();
			
			for (int i = 0; i < rowCount; i++)
			{
				columnBook.setSelectedRow(i);

				columnBook.setValue("SHOW", (toggleColumnsBox.isSelected()?"Y":"N"));
			}
		}
		finally
		{
			DataBookUtil.restoreSelection(columnBook);
		}
	}
	
	/**
	 * Enables or disables the move and edit buttons
	 */
	public void doEnableButtons() throws ModelException
	{
		// A selected row of -1 means no selection and disables every button.
		int selectedRow = columnBook.getSelectedRow();
		
		boolean selected = selectedRow >= 0;
		boolean isLabelChanged = false;
		try
		{
			IRowDefinition rowDefinition = ((ITable)getComponent()).getDataBook().getRowDefinition();
			String columnName = (String)columnBook.getValue("COLUMNNAME");
			String newLabel = (String)columnBook.getValue("COLUMN");

			// Compares the picker label with the column's default label; if the lookup fails, for
			// example for an unknown column, isLabelChanged stays false and restore stays
			// disabled.
			isLabelChanged = !rowDefinition.getColumnDefinition(columnName).getDefaultLabel().equals(newLabel);
        }
        catch (Exception ex)
        {
        	// do nothing
        }
		
		// With five rows and row 0 selected, up and top are off while down and bottom are on; with
		// row 4 selected it is the other way round.
		moveUpButton.setEnabled(selected && selectedRow > 0);
		moveDownButton.setEnabled(selected && selectedRow < columnBook.getRowCount() - 1);
		moveTopButton.setEnabled(moveUpButton.isEnabled());
		moveBottomButton.setEnabled(moveDownButton.isEnabled());
		editNameButton.setEnabled(selected && "COLUMN".equals(columnBook.getSelectedColumn()));
		restoreNameButton.setEnabled(selected && "COLUMN".equals(columnBook.getSelectedColumn()) && isLabelChanged);
	}
	
	/**
	 * Resets the preferred and actual column widthds.
	 * @throws ModelException  
	 */
	public void resetColumnWidths() throws ModelException 
	{
		// Sets width zero on every column of the row definition, hidden ones included. It is
		// public because invokeLater calls it by name.
		ITable table = (ITable)getComponent();
		IDataBook dataBook = table.getDataBook();
		IRowDefinition dataBookRowDefinition = dataBook.getRowDefinition();

		String[] columns = dataBookRowDefinition.getColumnNames();
		
		for (int i = 0; i < columns.length; i++)
		{
			dataBookRowDefinition.getColumnDefinition(columns[i]).setWidth(0);
		}
	}
	
	/**
	 * Resets the preferred column widths of all columns.
	 * @throws ModelException 
	 */
	public void doResetColumnWidths() throws ModelException 
	{
		ITable table = (ITable)getComponent();
		
		// Widths are reset, a repaint is requested, and the reset is queued again through
		// invokeLater so that it runs once more on a later pass.
		resetColumnWidths();
		
		table.notifyRepaint();  
		
		invokeLater(this, "resetColumnWidths");
		
		// notify changes to designer
		notifyComponentChanged();
		
		// Tells the designer to write width data for the component.
		getWizardManager().getDesigner().setWriteWidthData(true);
	}
	
}	// TableCustomizer
