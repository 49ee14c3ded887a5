/*
 * Lets the designer choose which data book column and which editor an EditorLabel is bound to. The
 * constructor builds two in-memory lists, one of columns and one of editors, each with a single
 * standalone selection row shown as a combo box. updateCustomizer refills both lists from the work
 * screen, preselects the label's current binding, and only then attaches the value listeners.
 * Those listeners call doSetColumn and doSetEditor, which push the selection into the label.
 * restoreComponent writes back the binding captured at the last refresh.
 */
package com.obnodor.visionx.designer.customizer;

import com.obnodor.apps.components.EditorLabel;
import com.obnodor.rad.model.mem.MemDataBook;
import com.obnodor.visionx.designer.SimpleJavaSource;
import com.obnodor.visionx.designer.UIDesigner;
import com.obnodor.visionx.wizard.WizardManager;

import jvx.rad.genui.UIColor;
import jvx.rad.genui.UIFont;
import jvx.rad.genui.UIImage;
import jvx.rad.genui.celleditor.UILinkedCellEditor;
import jvx.rad.genui.component.UIButton;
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
import jvx.rad.model.datatype.ObjectDataType;
import jvx.rad.model.reference.ReferenceDefinition;
import jvx.rad.ui.IAlignmentConstants;
import jvx.rad.ui.control.IEditor;

public class EditorLabelCustomizer extends AbstractCustomizer {

	/** all data columns */
	private MemDataBook columnBook = new MemDataBook();
	/** defines the current binding */
	private IDataRow columnRow;
	
	/** all editors */
	private MemDataBook editorBook = new MemDataBook();
	/** the selected editor */
	private IDataRow editorRow;
	
	/** layout of this customizer */
	private UIFormLayout layout = new UIFormLayout();
	/** GUI for column selection */
	private UIEditor columnEditor = new UIEditor();
	/** GUI for editor selection */
	private UIEditor editorEditor = new UIEditor();
	/** button for clear binding */
	private UIButton resetButton = new UIButton();
	
	//binding backup for restoring
	/** the last selected data row */
	private IDataRow boundDataRow = null;
	/** the last selected column name */
	private String boundColumnName = null;
	/** the last selected editor */
	private IEditor boundEditor = null;
	
	/**
	 * Create the editor label customizer.
	 */
	public EditorLabelCustomizer (WizardManager wizardManager) {
		super(wizardManager);
		
		try {
			// Must run before the setDataRow calls below, because it creates columnRow and
			// editorRow; otherwise both editors would be bound to null.
			initDataBooks();
			
			UIPanel pnlHorizontalLine = new UIPanel();
			pnlHorizontalLine.setBackground(UIColor.gray);
			// A 1x1 preferred size turns the gray panel into a thin rule; it spans row 0 behind
			// the title, so the title appears to sit on the line.
			pnlHorizontalLine.setPreferredSize(1,1);
			
			UILabel lblTitle = new UILabel();
			lblTitle.setText(" Binding ");
			lblTitle.setFont(UIFont.getDefaultFont().deriveFont(UIFont.BOLD));
			lblTitle.setHorizontalAlignment(IAlignmentConstants.ALIGN_CENTER);
			lblTitle.setBackground(CustomizerFrame.CONTENT_BACKGROUND);
			
			resetButton.setMargins(2, 2, 1, 1);
			resetButton.setToolTipText("Reset");
			resetButton.setImage(UIImage.getImage("/com/obnodor/visionx/designer/images/reset.png"));
			resetButton.setFocusable(false);
			resetButton.setBackground(null);
			resetButton.setBorderOnMouseEntered(true);
			// The handler is found by this method-name string, so renaming doClearBinding requires
			// changing the string too.
			resetButton.eventAction().addListener(this, "doClearBinding");
			
			columnEditor.setDataRow(columnRow);
			// NAME is the column that carries the linked cell editor set up in initDataBooks, so
			// both editors appear as choice lists of labels.
			columnEditor.setColumnName("NAME");
			editorEditor.setDataRow(editorRow);
			editorEditor.setColumnName("NAME");
			
			layout.setMargins(-2, 0, 0, 0);
			layout.setAnchorConfiguration("l0=0,r0=0");
			this.setLayout(layout);
			this.setBackground(null);
			
			this.add(lblTitle, layout.getConstraints(1, 0));
			this.add(pnlHorizontalLine, layout.getVCenterConstraints(0, 0, -1, 0));
			// The column selector stops one column short of the end, leaving the last cell of row
			// 1 for the reset button; the editor selector on row 2 spans the full width.
			this.add(columnEditor, layout.getConstraints(0, 1, -2, 1));
			this.add(resetButton, layout.getVCenterConstraints(-1, 1));
			this.add(editorEditor, layout.getConstraints(0, 2, -1, 2));
		}
		catch(ModelException ex) {
			// A model error is only reported, so the panel may be left partly built.
			error(ex);
		}
	}
	
	/*
	 * @see com.obnodor.visionx.designer.customizer.AbstractCustomizer#restoreComponent()
	 */
	@Override
	protected void restoreComponent() {
		try {
			// Reapplies the three values saved by the most recent updateCustomizer, undoing any
			// changes made through the selectors or the reset button.
			EditorLabel lblEditorLabel = (EditorLabel)getComponent();
			lblEditorLabel.setDataRow(boundDataRow);
			lblEditorLabel.setColumnName(boundColumnName);
			lblEditorLabel.setEditor(boundEditor);
		}
		catch(Exception ex) {
			error(ex);
		}
	}
	
	/*
	 * @see com.obnodor.visionx.designer.customizer.AbstractCustomizer#updateCustomizer(boolean)
	 */
	@Override
	protected void updateCustomizer(boolean saveValues) {
		try {
			EditorLabel lblEditorLabel = (EditorLabel)getComponent();
			
			//detach listeners and clear values while editing the delegation mem books
			columnRow.eventValuesChanged().removeListener(this);
			// Clearing the selection rows ensures that, if the current binding is not found in the
			// rebuilt lists, the selectors stay empty instead of showing a stale choice.
			columnRow.setValues(null, null);
			editorRow.eventValuesChanged().removeListener(this);
			editorRow.setValues(null, null);
			
			//backup current binding
			this.boundDataRow = lblEditorLabel.getDataRow();
			// This backup is taken on every refresh, whatever saveValues says.
			boundColumnName = lblEditorLabel.getColumnName();
			boundEditor = lblEditorLabel.getEditor();
			
			UIDesigner designer = getWizardManager().getDesigner();
			
			SimpleJavaSource workScreen = designer.getWorkScreenInstances();
			
			IDataBook[] dataBooks = designer.getAllDataBooks(workScreen);
			
			//update list model
			columnBook.setFilter(null);
			// The filter is cleared and writing is allowed so that deleteAllRows and the inserts
			// reach every row; the book is locked again once it is filled.
			columnBook.setReadOnly(false);

			columnBook.deleteAllRows();
			
			for (int iIndex = 0; iIndex < dataBooks.length; iIndex++) {
				IDataBook dbk = dataBooks[iIndex];
				
				String displayName = designer.getDisplayLabelForObject(dbk);
				String[] columnNames = dbk.getRowDefinition().getColumnNames();
				
				for (int iColIndex = 0; iColIndex < columnNames.length; iColIndex++) {
					ColumnDefinition columnDefinition = dbk.getRowDefinition().getColumnDefinition(columnNames[iColIndex]);
					// For example, a book displayed as Orders with a column labelled Id yields
					// "[Orders.Id]".
					String columnLabel = "[" + displayName + "." + UIDesigner.getColumnLabel(columnDefinition) + "]";
					
					// The inserted row becomes the selected row, so the setValue calls below fill
					// that row.
					columnBook.insert(false);
					columnBook.setValue("NAME", columnLabel);
					columnBook.setValue("DATAROW", dbk);
					columnBook.setValue("COLUMNNAME", columnNames[iColIndex]);
					
					// The data book is matched by identity and the column by name; on a match, all
					// values of the just-filled row are copied into columnRow, which preselects
					// it. An unbound label matches nothing.
					if (dbk == boundDataRow && columnNames[iColIndex].equals(boundColumnName)) {
						columnRow.setValues(null, columnBook.getValues(null));
					}
				}
			}
			columnBook.setReadOnly(true);
			
			editorBook.setFilter(null);
			editorBook.setReadOnly(false);
			
			editorBook.deleteAllRows();
			
			// Only work-screen fields whose value is an IEditor are offered, and the bound one is
			// recognised by identity.
			for (String fieldName : workScreen.getFieldNames()) {
				Object field = workScreen.getFieldValue(fieldName);
				
				if (field instanceof IEditor) {
					IEditor editor = (IEditor)field;
					String name = designer.getFullDisplayLabelForField(fieldName);
					
					editorBook.insert(false);
					editorBook.setValue("NAME", name);
					editorBook.setValue("EDITOR", editor);
					
					if (editor == boundEditor) {
						editorRow.setValues(null, editorBook.getValues(null));
					}
				}
			}
			editorBook.setReadOnly(true);

			// Listeners return only after preselection, so the setValues calls above do not rebind
			// the label. If a ModelException occurs earlier, the listeners stay detached until a
			// later refresh succeeds.
			columnRow.eventValuesChanged().addListener(this, "doSetColumn");
			editorRow.eventValuesChanged().addListener(this, "doSetEditor");
		}
		catch(ModelException ex) {
			error(ex);
		}
	}

	/**
	 * Create the delegation data books.
	 */
	private void initDataBooks() throws ModelException {
		//column selection
        RowDefinition rowDefinitionGridCtrl = new RowDefinition();
        rowDefinitionGridCtrl.addColumnDefinition(new ColumnDefinition("NAME"));
        rowDefinitionGridCtrl.addColumnDefinition(new ColumnDefinition("DATAROW", new ObjectDataType()));
        rowDefinitionGridCtrl.addColumnDefinition(new ColumnDefinition("COLUMNNAME"));
        // The view shows only NAME, while DATAROW and COLUMNNAME travel along hidden.
        rowDefinitionGridCtrl.setColumnView(null, new ColumnView(new String[] {"NAME"}));

        UILinkedCellEditor columnNameComboBoxEditor = new UILinkedCellEditor();
        // Choosing a label copies NAME, DATAROW and COLUMNNAME from columnBook into columnRow,
        // which fires doSetColumn.
        columnNameComboBoxEditor.setLinkReference(new ReferenceDefinition(new String[] {"NAME", "DATAROW", "COLUMNNAME"}, columnBook , new String[] {"NAME", "DATAROW", "COLUMNNAME"}));
        rowDefinitionGridCtrl.getColumnDefinition("NAME").getDataType().setCellEditor(columnNameComboBoxEditor);

        columnBook.setName("allColumns");
        columnBook.setRowDefinition(rowDefinitionGridCtrl);

        columnBook.open();
        
        // A standalone row with the book's definition, so changing the selection never moves or
        // edits the list itself.
        columnRow = columnBook.createEmptyDataRow(null);
        
        //editor selection
        RowDefinition rowDefinitionCtrl = new RowDefinition();
        rowDefinitionCtrl.addColumnDefinition(new ColumnDefinition("NAME"));
        rowDefinitionCtrl.addColumnDefinition(new ColumnDefinition("EDITOR", new ObjectDataType()));
        rowDefinitionCtrl.setColumnView(null, new ColumnView(new String[] {"NAME"}));

        UILinkedCellEditor editorComboBoxEditor = new UILinkedCellEditor();
        // Picking an entry copies both its label and its IEditor into editorRow, which fires
        // doSetEditor.
        editorComboBoxEditor.setLinkReference(new ReferenceDefinition(new String[] {"NAME", "EDITOR"}, editorBook , new String[] {"NAME", "EDITOR"}));
        rowDefinitionCtrl.getColumnDefinition("NAME").getDataType().setCellEditor(editorComboBoxEditor);

        editorBook.setName("allColumns");
        editorBook.setRowDefinition(rowDefinitionCtrl);

        editorBook.open();
        
        editorRow = editorBook.createEmptyDataRow(null);
	}
	
	/**
	 * Set the column, that shall appear in the editor label.
	 * 
	 * @throws ModelException if any error occurs.
	 */
	public void doSetColumn() throws ModelException {
		EditorLabel lblEditorLabel = (EditorLabel)getComponent();
		// After doClearBinding both values are null, which leaves the label unbound.
		IDataRow boundRow = (IDataRow)columnRow.getValue("DATAROW");
		String columnName = (String)columnRow.getValue("COLUMNNAME");
		
		//set binding
		lblEditorLabel.setDataRow(boundRow);
		lblEditorLabel.setColumnName(columnName);
		
		notifyComponentChanged();
	}
	
	/**
	 * Set the editor of the editor label.
	 * 
	 * @throws ModelException if any error occurs.
	 */
	public void doSetEditor() throws ModelException {
		((EditorLabel)getComponent()).setEditor((IEditor)editorRow.getValue("EDITOR"));
		notifyComponentChanged();
	}
	
	/**
	 * Clear the binding.
	 */
	public void doClearBinding() throws ModelException {
		// Nulling all three columns empties the selector; doSetColumn then passes the null row and
		// column name to the label.
		columnRow.setValues(new String[] {"NAME" , "DATAROW", "COLUMNNAME"}, null);
		doSetColumn();
	}
}
