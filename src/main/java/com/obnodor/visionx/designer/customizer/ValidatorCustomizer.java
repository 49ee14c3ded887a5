/*
 * Binds an IValidator to one column of a data book, plus optional additional columns of the same
 * book, and switches two of its flags. initModel builds the in-memory book "allColumns" with one
 * row per column and a detached bindingRow. The NAME editor copies the chosen book and column into
 * bindingRow, and the tag editor on ADDITIONAL_COLUMNS offers column labels of the same book.
 * updateCustomizer detaches its listeners, refills the list from every data book of the work
 * screen, preselects the current binding and rebuilds the additional labels. doSetColumn turns
 * bindingRow back into a data row, a column name and additional column names on the validator, and
 * restoreComponent puts back the values taken on the initial update and validates again.
 */
package com.obnodor.visionx.designer.customizer;

import com.obnodor.apps.components.IValidator;
import com.obnodor.apps.components.TagEditor;
import com.obnodor.apps.components.TagEditor.InputPosition;
import com.obnodor.rad.model.mem.MemDataBook;
import com.obnodor.util.type.StringUtil;
import com.obnodor.visionx.designer.SimpleJavaSource;
import com.obnodor.visionx.designer.UIDesigner;
import com.obnodor.visionx.wizard.WizardManager;

import java.util.ArrayList;
import java.util.List;

import jvx.rad.genui.UIColor;
import jvx.rad.genui.UIFont;
import jvx.rad.genui.UIImage;
import jvx.rad.genui.celleditor.UILinkedCellEditor;
import jvx.rad.genui.component.UIButton;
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
import jvx.rad.model.datatype.ObjectDataType;
import jvx.rad.model.reference.ColumnMapping;
import jvx.rad.model.reference.ReferenceDefinition;
import jvx.rad.ui.IAlignmentConstants;

/**
 * Customizer for extended UIValidator.
 */
public class ValidatorCustomizer extends AbstractCustomizer
{
	/**
	 * One row per column of every data book, and the lookup source for both linked editors; the
	 * list is rebuilt on each update and filtered by doSetColumn.
	 */
	private MemDataBook columnsDataBook = new MemDataBook();
	/**
	 * Detached row holding the current binding; a change of its values calls doSetColumn while the
	 * listener is attached.
	 */
	private IDataRow bindingRow;
	private UIFormLayout layout = new UIFormLayout();
	private UIEditor editor = new UIEditor();
	private UICheckBox autoValidateCheckBox = new UICheckBox();
	private UICheckBox hiddenUntilFirstValidateCheckBox = new UICheckBox();
	private UIButton resetButton = new UIButton();
	/**
	 * Shows the additional columns as tags over the ';'-separated labels held in
	 * ADDITIONAL_COLUMNS.
	 */
	private TagEditor tagEditor = new TagEditor();
	/**
	 * Values taken on the initial update and written back by restoreComponent.
	 */
	private IDataRow dataRow = null;
	private String columnName = null;
	private String[] additionalColumnNames = null;
	private boolean autoValidate;
	private boolean hiddenUntilFirstValidate;
	
	/**
	 * Constructor.
	 * @param pWizardManager wizard manager.
	 */
	public ValidatorCustomizer(WizardManager pWizardManager)
	{
		super(pWizardManager);
		
		try
		{
			// Must run first, because it creates bindingRow, which both editors are bound to; if
			// it throws, the rest of the setup is skipped and the error is reported.
			initModel();
			
			UIPanel panel = new UIPanel();
			panel.setBackground(UIColor.gray);
			panel.setPreferredSize(1, 1);
			
			UILabel bindingLabel = new UILabel();
			bindingLabel.setText(" Binding ");
			// bold
			bindingLabel.setFont(UIFont.getDefaultFont().deriveFont(UIFont.BOLD));
			// centered
			bindingLabel.setHorizontalAlignment(IAlignmentConstants.ALIGN_CENTER);
			bindingLabel.setBackground(CustomizerFrame.CONTENT_BACKGROUND);
			
			resetButton.setMargins(2, 2, 1, 1);
			resetButton.setToolTipText("Reset");
			resetButton.setImage(UIImage.getImage("/com/obnodor/visionx/designer/images/reset.png"));
			resetButton.setFocusable(false);
			resetButton.setBackground(null);
			resetButton.setBorderOnMouseEntered(true);
			resetButton.eventAction().addListener(this, "doClearBinding");
			
			editor.setDataRow(bindingRow);
			editor.setColumnName("NAME");
			
			tagEditor.setDataRow(bindingRow);
			tagEditor.setColumnName("ADDITIONAL_COLUMNS");
			tagEditor.setInputPosition(InputPosition.FloatRight);
			// Free text tags are switched off, so tags can only be picked from the rows offered by
			// the column's linked cell editor.
			tagEditor.setAddingNewTagEnabled(false);
			tagEditor.setPlaceholder("Add Column");
			
			autoValidateCheckBox.setText("Automatic validate");
			hiddenUntilFirstValidateCheckBox.setText("Hide until first validate");
			
			layout.setMargins(-2, 0, 0, 0);
			layout.setAnchorConfiguration("l0=0,r0=0");
			
			setLayout(layout);
			setBackground(null);
			
			add(bindingLabel, layout.getConstraints(1, 0));
			add(panel, layout.getVCenterConstraints(0, 0, -1, 0));
			// The editor ends one column before the last, which leaves the last column to the
			// reset button.
			add(editor, layout.getConstraints(0, 1, -2, 1));
			add(resetButton, layout.getVCenterConstraints(-1, 1));
			add(tagEditor, layout.getConstraints(0, 2, -1, 2));
			add(autoValidateCheckBox, layout.getConstraints(0, 3, -1, 3));
			add(hiddenUntilFirstValidateCheckBox, layout.getConstraints(0, 4, -1, 4));
		}
		catch (ModelException e)
		{
			error(e);
		}
	}
	
	@Override
	protected void restoreComponent()
	{
		try
		{
			IValidator result = (IValidator)getComponent();
			result.setDataRow(dataRow);
			result.setColumnName(columnName);
			result.setAdditionalColumnNames(additionalColumnNames);
			result.setAutoValidate(autoValidate);
			result.setHiddenUntilFirstValidate(hiddenUntilFirstValidate);
			// Validation runs only after every restored setting is in place.
			result.validate();
		}
		catch (Exception e)
		{
			error(e);
		}
	}
	
	@Override
	protected void updateCustomizer(boolean pInitial)
	{
		try
		{
			IValidator result = (IValidator)getComponent();
			
			// Listeners are removed so that setting the row and check boxes from code does not
			// call back into the validator; they are added again at the end.
			bindingRow.eventValuesChanged().removeListener(this);
			autoValidateCheckBox.eventAction().removeListener(this);
			hiddenUntilFirstValidateCheckBox.eventAction().removeListener(this);
			// Clearing the row first leaves the editor empty when the current binding is not
			// found.
			bindingRow.setValues(null, (Object[])null);
			
			if (pInitial)
			{
				dataRow = result.getDataRow();
				columnName = result.getColumnName();
				additionalColumnNames = result.getAdditionalColumnNames();
				autoValidate = result.isAutoValidate();
				hiddenUntilFirstValidate = result.isHiddenUntilFirstValidate();
			}
			
			autoValidateCheckBox.setSelected(result.isAutoValidate());
			autoValidateCheckBox.eventAction().addListener(this, "doSetAutoValidate");
			hiddenUntilFirstValidateCheckBox.setSelected(result.isHiddenUntilFirstValidate());
			hiddenUntilFirstValidateCheckBox.eventAction().addListener(this, "doSetHiddenUntilFirstValidate");
			
			UIDesigner designer = getWizardManager().getDesigner();
			SimpleJavaSource source = (SimpleJavaSource)getWizardManager().getDataBook("workScreens").getValue("INSTANCES");
			// Every data book of the current work screen source contributes its columns to the
			// list.
			IDataBook[] dataBooks = designer.getAllDataBooks(source);
			
			// The filter set by doSetColumn is removed and read-only is lifted so that
			// deleteAllRows removes every row.
			columnsDataBook.setFilter(null);
			columnsDataBook.setReadOnly(false);
			columnsDataBook.deleteAllRows();
			
			for (int i = 0; i < dataBooks.length; i++)
			{
				IDataBook dataBook = dataBooks[i];
				String name = designer.getDisplayLabelForObject(dataBook);
				
				String[] columnNames = dataBook.getRowDefinition().getColumnNames();
				
				for (int j = 0; j < columnNames.length; j++)
				{
					ColumnDefinition columnDef = dataBook.getRowDefinition().getColumnDefinition(columnNames[j]);
					// The display label of the book and the label from UIDesigner.getColumnLabel
					// are joined into "[book.label]" for the drop-down.
					String column = "[" + name + "." + UIDesigner.getColumnLabel(columnDef) + "]";
					
					columnsDataBook.insert(false);
					columnsDataBook.setValue("NAME", column);
					columnsDataBook.setValue("DATAROW", dataBook);
					columnsDataBook.setValue("COLUMNNAME", columnNames[j]);
					// COLUMN holds the trimmed label, which the additional-columns editor offers
					// and which doSetColumn searches for.
					columnsDataBook.setValue("COLUMN", columnDef.getLabel().trim());
					
					// A row is preselected only when it matches both the bound book, by identity,
					// and the column name.
					if (dataBook == result.getDataRow()
							&& columnNames[j].equals(result.getColumnName()))
					{
						bindingRow.setValues(null, columnsDataBook.getValues(null));
					}
				}
			}
			
			// Builds the ';'-joined labels of the additional columns; for example, names A and B
			// labelled "First" and "Second" give "First;Second".
			if (result.getDataRow() != null && result.getAdditionalColumnNames() != null)
			{
				StringBuilder additionalColumns = new StringBuilder();
				
				for (String colName : result.getAdditionalColumnNames())
				{
					try
					{
						// A name that is no longer in the row definition throws a ModelException
						// and is skipped.
						String columnLabel = result.getDataRow().getRowDefinition().getColumnDefinition(colName).getLabel();
						if (additionalColumns.length() > 0)
						{
							additionalColumns.append(';');
						}
						
						additionalColumns.append(columnLabel);
					}
					catch (ModelException ignored)
					{
						//Column does not exist anymore...
					}
				}
				
				// Set while the listener is detached, so it does not call doSetColumn.
				bindingRow.setValue("ADDITIONAL_COLUMNS", additionalColumns.toString());
			}
			
			columnsDataBook.setReadOnly(true);
			
			// Attached last, so only user changes reach doSetColumn.
			bindingRow.eventValuesChanged().addListener(this, "doSetColumn");
		}
		catch (ModelException e)
		{
			error(e);
		}
		
	}
	
	/**
	 * Initializes the model.
	 * @throws ModelException if an error occurs
	 */
	private void initModel() throws ModelException
	{
		RowDefinition rowDef = new RowDefinition();
		rowDef.addColumnDefinition(new ColumnDefinition("NAME"));
		rowDef.addColumnDefinition(new ColumnDefinition("DATAROW", new ObjectDataType()));
		rowDef.addColumnDefinition(new ColumnDefinition("COLUMNNAME"));
		rowDef.addColumnDefinition(new ColumnDefinition("COLUMN"));
		rowDef.addColumnDefinition(new ColumnDefinition("ADDITIONAL_COLUMNS"));
		
		// The drop-down shows only the NAME column.
		rowDef.setColumnView(null, new ColumnView(new String[] {"NAME"}));
		
		UILinkedCellEditor cellEditor = new UILinkedCellEditor();
		// List rows never set ADDITIONAL_COLUMNS, so choosing a new column copies a null there and
		// clears the additional columns.
		cellEditor.setLinkReference(new ReferenceDefinition(
				new String[] {"NAME", "DATAROW", "COLUMNNAME", "ADDITIONAL_COLUMNS"}, columnsDataBook,
				new String[] {"NAME", "DATAROW", "COLUMNNAME", "ADDITIONAL_COLUMNS"}));
		rowDef.getColumnDefinition("NAME").getDataType().setCellEditor(cellEditor);
		
		
		UILinkedCellEditor cellEditorAdditionalColumns = new UILinkedCellEditor();
		// A picked row's COLUMN label is copied into ADDITIONAL_COLUMNS, and the search mapping on
		// DATAROW limits the offered rows to those of bindingRow's data book.
		cellEditorAdditionalColumns.setLinkReference(new ReferenceDefinition(
				new String[] {"ADDITIONAL_COLUMNS"}, columnsDataBook,
				new String[] {"COLUMN"}));
		cellEditorAdditionalColumns.setSearchColumnMapping(new ColumnMapping(new String[] {"DATAROW"}));
		rowDef.getColumnDefinition("ADDITIONAL_COLUMNS").getDataType().setCellEditor(cellEditorAdditionalColumns);
		
		columnsDataBook.setName("allColumns");
		columnsDataBook.setRowDefinition(rowDef);
		columnsDataBook.open();
		
		// bindingRow shares this row definition, so its columns get the linked cell editors set
		// above.
		bindingRow = columnsDataBook.createEmptyDataRow(null);
	}
	
	/**
	 * Callback when setting a dataRow and column.
	 * @throws ModelException if an error occurs
	 */
	public void doSetColumn() throws ModelException
	{
		IValidator result = (IValidator)getComponent();
		// After a reset, both values are null and the validator is unbound.
		IDataRow dataRow = (IDataRow)bindingRow.getValue("DATAROW");
		String colName = (String)bindingRow.getValue("COLUMNNAME");
		
		result.setDataRow(dataRow);
		result.setColumnName(colName);
		
		String additionalColumnsValue = (String)bindingRow.getValue("ADDITIONAL_COLUMNS");
		
		if (additionalColumnsValue != null)
		{
			// The search below is limited to the chosen book, so a column with the same label in
			// another book cannot match; the filter stays in place until the next update clears
			// it.
			columnsDataBook.setFilter(new Equals("DATAROW",dataRow));
			
			List<String> additionalColumnNames = StringUtil.separateList(additionalColumnsValue, ";", true);
			List<String> additionalColumnArray = new ArrayList<String>();
			
			for (String columnLabel : additionalColumnNames)
			{
				// Labels with no matching row are dropped; for example, "First;Gone" keeps only
				// the column name of "First".
				int row = columnsDataBook.searchNext(new Equals("COLUMN", columnLabel));
				
				if (row >= 0)
				{
					additionalColumnArray.add((String)columnsDataBook.getDataRow(row).getValue("COLUMNNAME"));
				}
			}
			
			// An empty result is passed as null instead of an empty array.
			result.setAdditionalColumnNames(additionalColumnArray.size() == 0 ? 
					null : additionalColumnArray.toArray(new String[additionalColumnArray.size()]));
		}
		else
		{
			result.setAdditionalColumnNames(null);
		}
		
		notifyComponentChanged();
		// notify a second time, after the pending events have been processed
		invokeLater(this, "notifyComponentChanged");
	}
	
	/**
	 * Callback for auto validation selection.
	 */
	public void doSetAutoValidate()
	{
		((IValidator)getComponent()).setAutoValidate(autoValidateCheckBox.isSelected());
		
		notifyComponentChanged();
	}
	
	/**
	 * Callback for hidden until first validation selection.
	 */
	public void doSetHiddenUntilFirstValidate()
	{
		((IValidator)getComponent()).setHiddenUntilFirstValidate(hiddenUntilFirstValidateCheckBox.isSelected());
		
		notifyComponentChanged();
	}
	
	/**
	 * Callback for deleting binding information.
	 * @throws ModelException if an error occurs
	 */
	public void doClearBinding() throws ModelException
	{
		// ADDITIONAL_COLUMNS is kept, but no list row has a null DATAROW, so every label fails to
		// match and the additional column names become null.
		bindingRow.setValues(new String[] {"NAME", "DATAROW", "COLUMNNAME"}, (Object[])null);
		doSetColumn();
	}
}
