/*
 * Binds an editor control to a column chosen from any data book of the current work screen. A
 * private MemDataBook named "allColumns" lists one row per eligible column, holding a display
 * name, the data book and the column name. A linked cell editor on its NAME column lets
 * bindingEditor copy a choice into columnRow. updateCustomizer rebuilds that list on every call,
 * filters it by control kind and preselects the current binding, then registers doSetColumn on
 * columnRow value changes. doSetColumn applies the chosen book and column to the component and
 * refreshes related customizers. The binding present on the initial update is kept for
 * restoreComponent, and the reset button clears the binding through doSetColumn.
 */
package com.obnodor.visionx.designer.customizer;

import com.obnodor.apps.components.FilterEditor;
import com.obnodor.apps.components.IUploadEditorControl;
import com.obnodor.apps.components.IValidator;
import com.obnodor.apps.components.RadioButtonGroupEditor;
import com.obnodor.apps.components.SelectionButton;
import com.obnodor.apps.components.TagEditor;
import com.obnodor.apps.components.layout.AdvancedFormLayout;
import com.obnodor.apps.components.map.LocationMap;
import com.obnodor.apps.components.mobile.SignaturePad;
import com.obnodor.rad.model.mem.MemDataBook;
import com.obnodor.visionx.designer.SimpleJavaSource;
import com.obnodor.visionx.designer.UIDesigner;
import com.obnodor.visionx.wizard.WizardManager;

import jvx.rad.genui.UIColor;
import jvx.rad.genui.UIComponent;
import jvx.rad.genui.UIFont;
import jvx.rad.genui.UIImage;
import jvx.rad.genui.celleditor.UILinkedCellEditor;
import jvx.rad.genui.component.UIButton;
import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.control.UIEditor;
import jvx.rad.genui.control.UIGauge;
import jvx.rad.genui.layout.UIBorderLayout;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.ColumnView;
import jvx.rad.model.IDataBook;
import jvx.rad.model.IDataRow;
import jvx.rad.model.ModelException;
import jvx.rad.model.RowDefinition;
import jvx.rad.model.datatype.BinaryDataType;
import jvx.rad.model.datatype.ObjectDataType;
import jvx.rad.model.datatype.StringDataType;
import jvx.rad.model.reference.ReferenceDefinition;
import jvx.rad.model.ui.IEditorControl;
import jvx.rad.ui.IAlignmentConstants;
import jvx.rad.ui.celleditor.ILinkedCellEditor;

/**
 * The <code>EditorCustomizer</code> allows to bind an editor control to a
 * data book column.
 * 
 */
public class EditorCustomizer extends AbstractCustomizer
{
	
	/**
	 * The data book holding all columns of all data books.
	 */
	private MemDataBook columnBook;
	
	/**
	 * The row used for the link editor.
	 */
	private IDataRow columnRow;
	
	/**
	 * The formLayout.
	 */
	private UIFormLayout formLayout;
	
	/**
	 * The file label, only visible for upload editors.
	 */
	private UILabel fileLabel;
	
	/**
	 * The UIEditor to edit the binding;
	 */
	private UIEditor bindingEditor;
	
	/**
	 * The title label of the binding section.
	 */
	private UILabel bindingLabel;
	
	/**
	 * The reset button.
	 */
	private UIButton resetButton;
	
	/**
	 * The original row to be restored on restoreComponent.
	 */
	private IDataRow originalRow;
	
	/**
	 * The original column name to be restored on restoreComponent.
	 */
	private String originalColumn;
	
	/**
	 * Creates a new instance of <code>EditorCustomizer</code>.
	 * 
	 * @param pWizardManager the wizard manager
	 */
	public EditorCustomizer(WizardManager pWizardManager)
	{
		super(pWizardManager);
		
		// columnBook must exist before initColumnBook, because the link reference built there
		// points at it.
		columnBook = new MemDataBook();
		formLayout = new UIFormLayout();
		
		fileLabel = new UILabel();
		bindingEditor = new UIEditor();
		bindingLabel = new UILabel();
		resetButton = new UIButton();
		
		originalRow = null;
		originalColumn = null;
		
		try
		{
			// initColumnBook also creates columnRow, which bindingEditor is bound to further down,
			// so it has to run first.
			initColumnBook();
			
			UIPanel pnlLine = new UIPanel();
			pnlLine.setBackground(UIColor.gray);
			pnlLine.setPreferredSize(1, 1);
			
			bindingLabel.setText(" Binding ");
			// bold
			bindingLabel.setFont(UIFont.getDefaultFont().deriveFont(UIFont.BOLD));
			// centered
			bindingLabel.setHorizontalAlignment(IAlignmentConstants.ALIGN_CENTER);
			// The title shares row 0 with the one-pixel gray line and takes the content background
			// color, which sets it apart from the line.
			bindingLabel.setBackground(CustomizerFrame.CONTENT_BACKGROUND);
			
			resetButton.setMargins(2, 2, 1, 1);
			resetButton.setToolTipText("Reset");
			resetButton.setImage(UIImage.getImage("/com/obnodor/visionx/designer/images/reset.png"));
			resetButton.setFocusable(false);
			resetButton.setBackground(null);
			resetButton.setBorderOnMouseEntered(true);
			resetButton.eventAction().addListener(this, "doClearBinding");
			
			fileLabel.setText("File");
			fileLabel.setPreferredSize(40, 0);
			
			bindingEditor.setDataRow(columnRow);
			bindingEditor.setColumnName("NAME");
			
			UIPanel header = new UIPanel();
			header.setLayout(new UIBorderLayout(5, 0));
			header.setBackground(null);
			header.add(fileLabel, "West");
			header.add(bindingEditor, "Center");
			
			formLayout.setMargins(-2, 0, 2, 0);
			formLayout.setAnchorConfiguration("l0=0,r0=0");
			setLayout(formLayout);
			setBackground(null);

			add(bindingLabel, formLayout.getConstraints(1, 0));
			add(pnlLine, formLayout.getVCenterConstraints(0, 0, -1, 0));
			add(header, formLayout.getConstraints(0, 1, -2, 1));
			// The reset button calls doClearBinding, which empties columnRow and unbinds the
			// component.
			add(resetButton, formLayout.getVCenterConstraints(-1, 1));
		}
		catch (ModelException ex)
		{
			// If the column book could not be built, the error is reported and the customizer is
			// left only partly laid out.
			error(new Object[] {ex});
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void restoreComponent()
	{
		try
		{
			IEditorControl linkedComponent = (IEditorControl)this.getComponent();
			// This puts back the row and column captured on the initial updateCustomizer call,
			// both of which may be null if the editor was unbound then.
			linkedComponent.setDataRow(originalRow);
			linkedComponent.setColumnName(originalColumn);
		}
		catch (Exception e)
		{
			error(new Object[] {e});
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void updateCustomizer(boolean pIsInitial)
	{
		try
		{
			IEditorControl linkedComponent = (IEditorControl)getComponent();

			// These control kinds choose columns in their own way; the RuntimeException isn't
			// caught by the ModelException handler below, so it reaches the caller.
			if (linkedComponent instanceof FilterEditor || linkedComponent instanceof RadioButtonGroupEditor || linkedComponent instanceof IValidator)
			{
				throw new RuntimeException(linkedComponent.getClass().getSimpleName() + " has a special column selection!");
			}
			
			if (linkedComponent instanceof SignaturePad || linkedComponent instanceof IUploadEditorControl)
			{
				bindingLabel.setText(" Data binding ");
			}
			else
			{
				bindingLabel.setText(" Binding ");
			}
			
			// The listener is removed before columnRow is cleared and refilled, so these
			// programmatic changes don't call doSetColumn and rebind the component; it is added
			// back at the end.
			columnRow.eventValuesChanged().removeListener(this);
			columnRow.setValues(null, null);
			
			// The original binding is captured only on the initial update, so
			// restoreComponent returns to the binding present when editing started.
			IDataRow currentRow = linkedComponent.getDataRow();
			String currentColumn = linkedComponent.getColumnName();
			
			if (pIsInitial)
			{
				originalRow = currentRow;
				originalColumn = currentColumn;
			}
			
			UIDesigner designer = getWizardManager().getDesigner();
			// Every data book of the work screen instance is scanned, and each of their columns
			// becomes a candidate entry.
			IDataBook[] dataBooks = designer.getAllDataBooks(
				(SimpleJavaSource)getWizardManager().getDataBook("workScreens")
					.getValue("INSTANCES"));
			
			// The filter and read-only flag are lifted so the old entries can be deleted and new
			// ones inserted; the book is made read-only again after filling.
			columnBook.setFilter(null);
			columnBook.setReadOnly(false);
			
			columnBook.deleteAllRows();
			
			for (int i = 0; i < dataBooks.length; i++)
			{
				IDataBook dataBook = dataBooks[i];
				String dataBookName = designer.getDisplayLabelForObject(dataBook);

				String[] sColumnNames = dataBook.getRowDefinition().getColumnNames();
				
				for (int j = 0; j < sColumnNames.length; j++)
				{
					
					ColumnDefinition colDef = dataBook.getRowDefinition().getColumnDefinition(sColumnNames[j]);
					
					// Control kinds not listed below accept every column.
					boolean bEdit = true;
					
					if (linkedComponent instanceof SelectionButton)
					{
						// Selection buttons accept only columns whose data type carries a linked
						// cell editor.
						bEdit = (colDef.getDataType().getCellEditor() instanceof ILinkedCellEditor); 
					}
					else  if (linkedComponent instanceof SignaturePad || linkedComponent instanceof IUploadEditorControl)
					{
						// binary columns only
						bEdit = (colDef.getDataType().getTypeIdentifier() == BinaryDataType.TYPE_IDENTIFIER);
					}
					else  if (linkedComponent instanceof UIGauge)
					{
						// Gauges take any column whose value class is a Number subtype, such as
						// Integer or BigDecimal.
						bEdit = Number.class.isAssignableFrom(colDef.getDataType().getTypeClass());
					}
					else  if (linkedComponent instanceof TagEditor)
					{
						// string columns only
						bEdit = (colDef.getDataType().getTypeIdentifier() == StringDataType.TYPE_IDENTIFIER);
					}
					else  if (linkedComponent instanceof LocationMap)
					{
						// Location maps take only string columns declared with a size of at least
						// 39.
						bEdit = colDef.getDataType() instanceof StringDataType &&
							((StringDataType)colDef.getDataType()).getSize() >= 39; 
					}
					
					if (bEdit)
					{
						// For example, a data book labelled "orders" with a column labelled "Id"
						// gives "[orders.Id]".
						String value = "[" + dataBookName + "." + UIDesigner.getColumnLabel(colDef) + "]";
						
						// Each insert adds a new row, which the three setValue calls below then
						// fill.
						columnBook.insert(false);
						columnBook.setValue("NAME", value);
						columnBook.setValue("DATAROW", dataBook);
						columnBook.setValue("COLUMNNAME", sColumnNames[j]);
						
						// The data book itself is compared by identity with the component's bound
						// row; when it matches, the current entry is copied into columnRow, so the
						// editor shows the existing binding.
						if (dataBook == currentRow && sColumnNames[j].equals(currentColumn))
						{
							columnRow.setValues(null, columnBook.getValues(null));
						}
					}
				}
			}
			
			// The "File" label is shown only for upload editors.
			fileLabel.setVisible(linkedComponent instanceof IUploadEditorControl);
			
			columnBook.setReadOnly(true);
			// From this point on, a user's choice in bindingEditor calls doSetColumn.
			columnRow.eventValuesChanged().addListener(this, "doSetColumn");
		}
		catch (ModelException ex)
		{
			error(new Object[] {ex});
		}
	}
	
	/**
	 * Inits the column book.
	 * 
	 * @throws ModelException if the model fails
	 */
	private void initColumnBook() throws ModelException
	{
		// DATAROW uses an object data type, so it can hold the data book reference itself.
		RowDefinition rd = new RowDefinition();
		
		rd.addColumnDefinition(new ColumnDefinition("NAME"));
		rd.addColumnDefinition(new ColumnDefinition("DATAROW", new ObjectDataType()));
		rd.addColumnDefinition(new ColumnDefinition("COLUMNNAME"));

		// Only NAME is shown in the link editor's choice list.
		rd.setColumnView(null, new ColumnView(new String[] {"NAME"}));

		UILinkedCellEditor linkEditor = new UILinkedCellEditor();
		// All three columns are mapped to the same names, so picking an entry also copies the data
		// book and column name into columnRow, not just the display text.
		linkEditor.setLinkReference(new ReferenceDefinition(new String[] {"NAME", "DATAROW", "COLUMNNAME"}, 
			columnBook, new String[] {"NAME", "DATAROW", "COLUMNNAME"}));
		
		rd.getColumnDefinition("NAME").getDataType().setCellEditor(linkEditor);
		
		columnBook.setName("allColumns");
		columnBook.setRowDefinition(rd);	
		columnBook.open();
		
		// columnRow has the book's row definition but is not a row of the book; it only holds the
		// current choice.
		columnRow = columnBook.createEmptyDataRow(null);
	}

	/**
	 * Listener method for the linked editor.
	 * 
	 * @throws ModelException if the model fails
	 */
	public void doSetColumn() throws ModelException
	{
		IEditorControl linkedComponent = (IEditorControl)getComponent();
		
		// After a clear, both values are null, which unbinds the component.
		IDataRow dataRow = (IDataRow)columnRow.getValue("DATAROW");
		String columnName = (String)columnRow.getValue("COLUMNNAME");
		
		linkedComponent.setDataRow(dataRow);
		linkedComponent.setColumnName(columnName);
		
		if (getComponent() instanceof UIComponent)
		{
			UIComponent uiComponent = (UIComponent)getComponent();
			// The component's name is cleared while it is detached by removeNotify, and then it is
			// reattached with addNotify.
			uiComponent.removeNotify();
			uiComponent.setName(null);
			uiComponent.addNotify();
		}
		
		// The label is refreshed only when the component has a parent that uses an
		// AdvancedFormLayout.
		if (getComponent().getParent() != null && getComponent().getParent().getLayout() instanceof AdvancedFormLayout)
		{
			AdvancedFormLayout formLayout = (AdvancedFormLayout)getComponent().getParent().getLayout();
			// refresh label
			formLayout.setLabelText(getComponent(), formLayout.getLabelText(getComponent()));
		}
		
		// Name and action customizers depend on the binding, so they are refreshed without a new
		// initial capture.
		updateCustomizer(NameCustomizer.class, false);

		updateCustomizer(ActionCustomizer.class, false);
		
		notifyComponentChanged();
		
		// The title customizer is updated after listeners have been notified of the change.
		updateCustomizer(CustomizerTitleCustomizer.class, false);
	}
	
	/**
	 * Clears the binding.
	 * 
	 * @throws ModelException if the model fails
	 */
	public void doClearBinding() throws ModelException
	{
		// Passing null values sets all three columns to null.
		columnRow.setValues(new String[] {"NAME", "DATAROW", "COLUMNNAME"}, null);
		
		// The explicit call applies the cleared binding to the component and refreshes the
		// dependent customizers.
		doSetColumn();
	}
	
}
