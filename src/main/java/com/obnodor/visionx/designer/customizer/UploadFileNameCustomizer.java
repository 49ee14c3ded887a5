/*
 * Binds the file-name target of an upload editor control to a string column of any data book in
 * the work screen. updateCustomizer fills columnBook with one row per string column and copies the
 * currently bound entry into bindingRow. nameEditor edits bindingRow's NAME through a linked cell
 * editor over columnBook, and each value change runs doSetColumn, which writes the chosen data
 * book and column name to the control. restoreComponent writes back the row and column captured by
 * the last updateCustomizer call.
 */
package com.obnodor.visionx.designer.customizer;

import com.obnodor.apps.components.IUploadEditorControl;
import com.obnodor.rad.model.mem.MemDataBook;
import com.obnodor.visionx.designer.SimpleJavaSource;
import com.obnodor.visionx.designer.UIDesigner;
import com.obnodor.visionx.wizard.WizardManager;

import jvx.rad.genui.UIImage;
import jvx.rad.genui.celleditor.UILinkedCellEditor;
import jvx.rad.genui.component.UIButton;
import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.control.UIEditor;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.ColumnView;
import jvx.rad.model.IDataBook;
import jvx.rad.model.IDataRow;
import jvx.rad.model.IRowDefinition;
import jvx.rad.model.ModelException;
import jvx.rad.model.RowDefinition;
import jvx.rad.model.datatype.ObjectDataType;
import jvx.rad.model.datatype.StringDataType;
import jvx.rad.model.reference.ReferenceDefinition;
import jvx.rad.ui.ILayout;

/**
 * The <code>UploadFileNameCustomizer</code> is able to edit 
 * properties of <code>IUploadEditorControl</code> objects.
 */
public class UploadFileNameCustomizer extends AbstractCustomizer
{
	/** data book for columns. The columns are written in the format [table.columnName]. */
	private MemDataBook columnBook;
	
	/** the binding row. */
	private IDataRow bindingRow;

	/** the layout. */
	private UIFormLayout layout;
	
	/** the name editor. */
	private UIEditor nameEditor;
	
	/** the name label. */
	private UILabel nameLabel;
	
	/** the reset button. */
	private UIButton resetButton;

	/** the bound data row. */
	private IDataRow boundRow;
	
	/** the bound column name. */
	private String boundColumnName;
	
	/**
	 * Creates a new <code>UploadFileNameCustomizer</code>.
	 * 
	 * @param pWizardManager the wizard manager
	 */
	public UploadFileNameCustomizer(WizardManager pWizardManager)
	{
		super(pWizardManager);
		
		this.columnBook = new MemDataBook();
		this.layout = new UIFormLayout();
		this.nameEditor = new UIEditor();
		this.nameLabel = new UILabel();
		this.resetButton = new UIButton();
		this.boundRow = null;
		this.boundColumnName = null;
				
		try
		{
			// initModel creates bindingRow, so it has to run before nameEditor is bound to it; if
			// it throws, the rest of this block is skipped.
			initModel();
			
			nameLabel.setText("Name");
			nameLabel.setPreferredSize(40, 0);
		
			resetButton.setMargins(2, 2, 1, 1);
			resetButton.setToolTipText("Reset");
			resetButton.setImage(UIImage.getImage("/com/obnodor/visionx/designer/images/reset.png"));
			resetButton.setFocusable(false);
			resetButton.setBackground(null);
			resetButton.setBorderOnMouseEntered(true);
			resetButton.eventAction().addListener(this, "doClearBinding");

			// The NAME column of bindingRow carries the linked cell editor set up in initModel, so
			// this editor offers the entries of columnBook.
			nameEditor.setDataRow(bindingRow);
			nameEditor.setColumnName("NAME");
		
			layout.setMargins(0, 0, 2, 0);
			
			setLayout((ILayout)layout);
			setBackground(null);
			
			add(nameLabel, layout.getConstraints(0, 0));
			add(nameEditor, layout.getConstraints(1, 0, -2, 0));
			add(resetButton, layout.getVCenterConstraints(-1, 0));
		}
		catch (ModelException e)
		{
			error(e);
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
			IUploadEditorControl uploadEditor = (IUploadEditorControl)getComponent();
			
			// boundRow and boundColumnName hold what the control had at the last updateCustomizer
			// call, so this undoes changes made through doSetColumn since then.
			uploadEditor.setFileNameDataRow(boundRow);
			uploadEditor.setFileNameColumnName(boundColumnName);
		}
		catch (Exception e)
		{
			error(e);
		}
	}

	/** 
	 * {@inheritDoc}  
	 */
	@Override
	protected void updateCustomizer(boolean pRestored)
	{
		try
		{
			IUploadEditorControl uploadEditor = (IUploadEditorControl)getComponent();
			
			// The listener is removed first so that clearing and refilling bindingRow below does
			// not call doSetColumn and overwrite the control's binding; it is added again at the
			// end.
			bindingRow.eventValuesChanged().removeListener(this);
			// Clears every column, so bindingRow stays empty when no listed column matches the
			// current binding.
			bindingRow.setValues(null, null);
						
			boundRow = uploadEditor.getFileNameDataRow();
			boundColumnName = uploadEditor.getFileNameColumnName();
			
			UIDesigner designer = getWizardManager().getDesigner();
			SimpleJavaSource workScreens = (SimpleJavaSource)getWizardManager().getDataBook("workScreens").getValue("INSTANCES");
			IDataBook[] allBooks = designer.getAllDataBooks(workScreens);
						
			// The filter and read-only state are lifted so that deleteAllRows and the inserts
			// below are allowed.
			columnBook.setFilter(null);
			columnBook.setReadOnly(false);
			columnBook.deleteAllRows();

			//add all columns of type VARCHAR (type identifier 12)
			for (int i = 0; i < allBooks.length; i++)
			{
				IDataBook dataBook = allBooks[i];
					
				String sTableName = designer.getDisplayLabelForObject(dataBook);
								
				IRowDefinition rowDefinition = dataBook.getRowDefinition();				
				String[] columnNames = rowDefinition.getColumnNames();
							
				for (int c = 0; c < columnNames.length; c++)
				{
					ColumnDefinition columnDefinition = dataBook.getRowDefinition().getColumnDefinition(columnNames[c]);

					// Columns whose data type is not the string type are not listed.
					if (columnDefinition.getDataType().getTypeIdentifier() != StringDataType.TYPE_IDENTIFIER)
					{
						continue;
					}
						
					// For a table labelled Orders and a column labelled File this gives
					// [Orders.File].
					String sName = "[" + sTableName + "." + UIDesigner.getColumnLabel(columnDefinition) + "]";	

					columnBook.insert(false);						
					columnBook.setValue("NAME", sName);
					columnBook.setValue("DATAROW", dataBook);
					columnBook.setValue("COLUMNNAME", columnNames[c]);
					
					// Reference comparison of the data book with the control's file-name row; on a
					// match the whole columnBook row is copied so the editor shows the current
					// binding.
					if (dataBook == boundRow && columnNames[c].equals(boundColumnName))
					{
						bindingRow.setValues(null, columnBook.getValues(null));
					}
				}
			}
			
			// columnBook stays read-only until the next updateCustomizer call lifts it again.
			columnBook.setReadOnly(true);

			// From here on, picking an entry in nameEditor or calling doClearBinding reaches
			// doSetColumn.
			bindingRow.eventValuesChanged().addListener(this, "doSetColumn");			
		}
		catch (ModelException e)
		{
			error(e);
		}		
	}

	/**
	 * Initializes the <code>columnBook</code> of <code>UploadFileNameCustomizer</code>. 
	 * 
	 * @throws ModelException if setting the model failed
	 */
	private void initModel() throws ModelException
	{
		RowDefinition rowDefinition = new RowDefinition();
		rowDefinition.addColumnDefinition(new ColumnDefinition("NAME"));
		rowDefinition.addColumnDefinition(new ColumnDefinition("DATAROW", new ObjectDataType()));
		rowDefinition.addColumnDefinition(new ColumnDefinition("COLUMNNAME"));
		rowDefinition.setColumnView(null, new ColumnView(new String[] { "NAME" }));
		
		UILinkedCellEditor linkedCellEditor = new UILinkedCellEditor();
		// The reference copies NAME, DATAROW and COLUMNNAME from the picked columnBook row into
		// the edited row, so choosing a displayed name also sets the data book and column name.
		linkedCellEditor.setLinkReference(new ReferenceDefinition(new String[]{"NAME", "DATAROW", "COLUMNNAME"}, columnBook, new String[]{"NAME", "DATAROW", "COLUMNNAME"}));

		rowDefinition.getColumnDefinition("NAME").getDataType().setCellEditor(linkedCellEditor);
		
		columnBook.setName("allColumns");
		columnBook.setRowDefinition(rowDefinition);
		columnBook.open();
		
		// bindingRow shares columnBook's row definition, and with it the linked cell editor on
		// NAME, but is not one of columnBook's rows.
		bindingRow = columnBook.createEmptyDataRow(null);
	}
	
	/**
	 * Sets the column for the binding row.
	 * 
	 * @throws ModelException if setting the data failed
	 */
	public void doSetColumn() throws ModelException
	{
		IUploadEditorControl uploadEditor = (IUploadEditorControl)getComponent();
		
		// DATAROW holds the data book stored by updateCustomizer; after doClearBinding it is null,
		// which unbinds the control.
		IDataRow dataRow = (IDataRow)bindingRow.getValue("DATAROW");
		String sColumnName = (String)bindingRow.getValue("COLUMNNAME");

		uploadEditor.setFileNameDataRow(dataRow);
		uploadEditor.setFileNameColumnName(sColumnName);
		
		notifyComponentChanged();
	}
	
	/**
	 * Clears the binding for the component.
	 * 
	 * @throws ModelException if clearing the binding failed
	 */
	public void doClearBinding() throws ModelException
	{
		// All three columns are set to null, and the following doSetColumn call writes the null
		// row and column name to the control.
		bindingRow.setValues(new String[]{"NAME", "DATAROW", "COLUMNNAME"}, null);
		doSetColumn();
	}
}
