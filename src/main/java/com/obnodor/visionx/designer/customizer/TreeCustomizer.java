package com.obnodor.visionx.designer.customizer;

import com.obnodor.rad.model.mem.MemDataBook;
import com.obnodor.util.ArrayUtil;
import com.obnodor.visionx.VisionXUtil;
import com.obnodor.visionx.designer.SimpleJavaSource;
import com.obnodor.visionx.designer.UIDesigner;
import com.obnodor.visionx.wizard.WizardManager;

import java.util.ArrayList;
import java.util.List;

import jvx.rad.genui.UIColor;
import jvx.rad.genui.UIComponent;
import jvx.rad.genui.UIFont;
import jvx.rad.genui.UIImage;
import jvx.rad.genui.celleditor.UILinkedCellEditor;
import jvx.rad.genui.component.UIButton;
import jvx.rad.genui.component.UICheckBox;
import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.control.UICellFormat;
import jvx.rad.genui.control.UITable;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.ColumnView;
import jvx.rad.model.IDataBook;
import jvx.rad.model.IDataRow;
import jvx.rad.model.IRowDefinition;
import jvx.rad.model.ModelException;
import jvx.rad.model.RowDefinition;
import jvx.rad.model.datatype.ObjectDataType;
import jvx.rad.model.reference.ColumnMapping;
import jvx.rad.model.reference.ReferenceDefinition;
import jvx.rad.model.ui.ITreeControl;
import jvx.rad.ui.IAlignmentConstants;
import jvx.rad.ui.ILayout;
import jvx.rad.ui.control.ITree;

/**
 * The <code>TreeCustomizer</code> can handle all column mapping stuff for
 * <code>ITree</code>.
 * 
 */
public class TreeCustomizer extends AbstractCustomizer
{
	/** the &lt;invalid editor&gt; cell format. */
	public final static UICellFormat INVALID_EDITOR_CELL = new UICellFormat(UIColor.invalidEditorBackground);
	
	/** the table of all available data books. */
	private MemDataBook dataBookTable;
	
	/** the table with all available columns per databook. */
	private MemDataBook columnTable;
	
	/** the layout. */
	private UIFormLayout layout;

	/** the table. */
	private UITable table;
	
	/** the detectEndNodeBox. */
	private UICheckBox detectEndNodeBox;
	
	/** the button to sort up. */
	private UIButton moveUpButton;
	
	/** the button to sort down. */
	private UIButton moveDownButton;

	/** the component data books. */
	private IDataBook[] boundDataBooks;
	
	/**
	 * Creates a new <code>TreeCustomizer</code>.
	 * 
	 * @param pWizardManager the wizard manager
	 */
	public TreeCustomizer(WizardManager pWizardManager)
	{
		super(pWizardManager);
		
		// Every widget and table is created before initModel, which registers listeners on
		// dataBookTable and builds a cell editor from columnTable.
		this.dataBookTable = new MemDataBook();
		this.columnTable = new MemDataBook();
		this.layout = new UIFormLayout();
		this.table = new UITable();
		this.detectEndNodeBox = new UICheckBox();
		this.moveUpButton = new UIButton();
		this.moveDownButton = new UIButton();
		this.boundDataBooks = null;
		
		try
		{
			initModel();
			
			detectEndNodeBox.setText("Detect Endnode");
			detectEndNodeBox.setMargins(0, 1, 0 ,0);
			detectEndNodeBox.setFocusable(false);
	
			table.setDataBook(dataBookTable);
			table.setTableHeaderVisible(false);
			table.setShowVerticalLines(false);
			table.setMaximumSize(Integer.MAX_VALUE, 262);
			
			moveUpButton.setImage(UIImage.getImage("MOVE_UP_SMALL"));
			moveUpButton.setMargins(0, 0, 0, 0);
			moveUpButton.setBackground(null);
			moveUpButton.setFocusable(false);
			moveUpButton.setBorderOnMouseEntered(true);
			moveUpButton.eventAction().addListener(this, "doMoveUp");

			moveDownButton.setImage(UIImage.getImage("MOVE_DOWN_SMALL"));
			moveDownButton.setMargins(0, 0, 0, 0);
			moveDownButton.setBackground(null);
			moveDownButton.setFocusable(false);
			moveDownButton.setBorderOnMouseEntered(true);
			moveDownButton.eventAction().addListener(this, "doMoveDown");

			UIPanel borderLine = new UIPanel();
			borderLine.setBackground(UIColor.gray);
			borderLine.setPreferredSize(1,1);
		
			UILabel headline = new UILabel();
			headline.setText(" Binding ");
			headline.setFont(UIFont.getDefaultFont().deriveFont(UIFont.BOLD));
			headline.setHorizontalAlignment(IAlignmentConstants.ALIGN_CENTER);
			headline.setBackground(CustomizerFrame.CONTENT_BACKGROUND);

			layout.setMargins(  0, 0, 0, 0);
			// Anchors l0, r0 and t3 are pinned to zero so the table and buttons sit flush with the
			// panel edges and the second button directly under the first.
			layout.setAnchorConfiguration("l0=0,r0=0,t3=0");
			
			setLayout((ILayout)layout);
			setBackground(null);
	
			add(detectEndNodeBox, layout.getConstraints(0, 0, -1, 0));
			add(headline, layout.getConstraints(1, 1));
			// The one-pixel gray panel spans the whole first row behind the headline, so " Binding
			// " appears to cut a horizontal rule.
			add(borderLine, layout.getVCenterConstraints(0, 1, -1, 1));
			// The table fills columns 0 up to -2 from row 2 to the bottom, leaving the last column
			// free for the two move buttons.
			add(table, layout.getConstraints(0, 2, -2, -1));
			add(moveUpButton, layout.getConstraints(-1, 2));
			add(moveDownButton, layout.getConstraints(-1, 3));
		}
		catch (ModelException e)
		{
			// A failure here leaves the panel without its layout; the error is only reported,
			// never rethrown.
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
			((ITree)getComponent()).setDataBooks(boundDataBooks);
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
		ITree tree = (ITree)getComponent();
				
		if (pRestored)
		{
			try
			{
				// Listeners are removed before the table is rebuilt, so deleting and inserting
				// rows does not write a half-built list back into the tree.
				dataBookTable.eventAfterRowSelected().removeListener(this, "doInformActionCustomizer");
				dataBookTable.eventValuesChanged().removeListener(this);
				// Insert and delete are switched off again at the end, so they must be switched on
				// here or deleteAllRows and insert would be refused.
				dataBookTable.setInsertEnabled(true);
				dataBookTable.setDeleteEnabled(true);
				
				dataBookTable.deleteAllRows();

				// The filter set by the linked cell editor's search mapping is cleared, otherwise
				// deleteAllRows would only remove the visible subset.
				columnTable.setFilter(null);
				columnTable.setReadOnly(false);
				columnTable.deleteAllRows();

				detectEndNodeBox.eventAction().removeListener(this);
				
				UIDesigner designer = getWizardManager().getDesigner();
				SimpleJavaSource workScreens = (SimpleJavaSource)getWizardManager().getDataBook("workScreens").getValue("INSTANCES");
				IDataBook[] allBooks = designer.getAllDataBooks(workScreens);
				
				// The tree's current books are kept for restoreComponent, which puts exactly this
				// array back on cancel.
				boundDataBooks = tree.getDataBooks(); 
				
				if (boundDataBooks != null)
				{
					//remove bound databooks from all books
					for (IDataBook book: boundDataBooks)
					{
						// Bound books are removed and then prepended, so they head the list in
						// their tree order, and no book is listed twice.
						allBooks = ArrayUtil.removeReference(allBooks, book);
					}
										
					//append bound data books to all books
					allBooks = ArrayUtil.addAll(boundDataBooks, allBooks);
				}
				
				int selectedBookRow = -1;
				for (int i = 0; i < allBooks.length; i++)
				{
					IDataBook dataBook = allBooks[i];
					
					// Closed books are skipped, so the row index and the allBooks index can
					// differ.
					if (dataBook.isOpen())
					{
						String sFieldName = workScreens.getFieldName(dataBook);
						String sTableName = designer.getDisplayLabelForObject(dataBook);
						
						dataBookTable.insert(false);
						// SHOW is "Y" only for books already bound to the tree; this stays "N"
						// when boundDataBooks is null.
						if (ArrayUtil.containsReference(boundDataBooks, dataBook))
						{
							dataBookTable.setValue("SHOW", "Y");
						}
						else
						{
							dataBookTable.setValue("SHOW", "N");
						}
						
						dataBookTable.setValue("FIELDNAME", sFieldName);
						dataBookTable.setValue("TABLENAME", sTableName);
						dataBookTable.setValue("DATABOOK", dataBook);
							
						//add editable column names of this data book
						IRowDefinition rowDefinition = dataBook.getRowDefinition();				
						String[] columnNames = designer.getEditorColumnNames(rowDefinition);
						
						// Each column row carries the book's FIELDNAME, which the linked editor
						// uses as its search mapping so the dropdown offers only this book's
						// columns.
						for (int c = 0; c < columnNames.length; c++)
						{
							columnTable.insert(false);						
							columnTable.setValue("FIELDNAME", sFieldName);
							columnTable.setValue("COLUMN", "[" + UIDesigner.getColumnLabel(rowDefinition.getColumnDefinition(columnNames[c])) + "]");
							columnTable.setValue("COLUMNNAME", columnNames[c]);
							columnTable.saveSelectedRow();
						}
						
						ColumnView columnView = rowDefinition.getColumnView(ITree.class);
						
						// Only the first column of the ITree view is shown as the active display
						// column; a book with an empty view leaves COLUMN and COLUMNNAME null.
						if (columnView.getColumnCount() > 0) //set active column
						{
							String sColumnName = columnView.getColumnName(0);
							
							dataBookTable.setValue("COLUMN", "[" + UIDesigner.getColumnLabel(rowDefinition.getColumnDefinition(sColumnName)) + "]");
							dataBookTable.setValue("COLUMNNAME", sColumnName);
						}
						
						dataBookTable.saveSelectedRow();
						
						// The active book is compared by reference; if it is not listed,
						// selectedBookRow stays -1 and nothing is selected.
						if (dataBook == tree.getActiveDataBook())
						{
							selectedBookRow = dataBookTable.getSelectedRow();
						}
					}
				}
				
				dataBookTable.setSelectedRow(selectedBookRow);
				
				detectEndNodeBox.setSelected(tree.isDetectEndNode());
								
				// Listeners are added only after every row is inserted and saved, so the rebuild
				// itself fires no doSetTreeView.
				dataBookTable.eventValuesChanged().addListener(this, "doSetTreeView");
				dataBookTable.eventAfterRowSelected().addListener(this, "doInformActionCustomizer");				
				detectEndNodeBox.eventAction().addListener(this, "doDetectEndNode");
				
				dataBookTable.setInsertEnabled(false);
				dataBookTable.setDeleteEnabled(false);
			}
			catch (ModelException e)
			{
				error(e);
			}
		}
	}
	
	/**
	 * Initializes the dataBookTable and columnTable.
	 * 
	 * @throws ModelException if the setup fails
	 */
	private void initModel() throws ModelException
	{
		RowDefinition rowDefinition = new RowDefinition();
		rowDefinition.addColumnDefinition(new ColumnDefinition("SHOW"));
		rowDefinition.addColumnDefinition(new ColumnDefinition("FIELDNAME"));
		rowDefinition.addColumnDefinition(new ColumnDefinition("TABLENAME"));
		rowDefinition.addColumnDefinition(new ColumnDefinition("COLUMN"));
		rowDefinition.addColumnDefinition(new ColumnDefinition("COLUMNNAME"));
		rowDefinition.addColumnDefinition(new ColumnDefinition("DATABOOK", new ObjectDataType()));	
		
		rowDefinition.getColumnDefinition("SHOW").setWidth(25);
		rowDefinition.getColumnDefinition("SHOW").getDataType().setCellEditor(VisionXUtil.YESNO_EDITOR);
		rowDefinition.getColumnDefinition("TABLENAME").setReadOnly(true);
		rowDefinition.getColumnDefinition("TABLENAME").setWidth(105);
		rowDefinition.getColumnDefinition("COLUMN").setWidth(105);
		// Only SHOW, TABLENAME and COLUMN are shown; FIELDNAME, COLUMNNAME and DATABOOK stay
		// hidden carrying data.
		rowDefinition.setColumnView(null, new ColumnView(new String[] { "SHOW", "TABLENAME", "COLUMN" }));
		
		dataBookTable.setName("dataBooks");
		dataBookTable.setRowDefinition(rowDefinition);
		dataBookTable.open();
						
		dataBookTable.eventAfterRowSelected().addListener(this, "doEnableSort");
		dataBookTable.eventAfterColumnSelected().addListener(this, "doSelectColumn");
		
		//as dataBookTable, but with the possibility to view the data books column names
		columnTable.setName("dataBookColumns");
		// columnTable reuses the FIELDNAME, COLUMN and COLUMNNAME definitions, so the linked
		// reference copies COLUMN and COLUMNNAME between tables with matching types.
		columnTable.setRowDefinition(rowDefinition.createRowDefinition(new String[]{"FIELDNAME", "COLUMN", "COLUMNNAME"}));
		columnTable.open();
		columnTable.getRowDefinition().setColumnView(null, new ColumnView(new String[]{"COLUMN"}));

		UILinkedCellEditor linkedCellEditor = new UILinkedCellEditor();
		linkedCellEditor.setLinkReference(new ReferenceDefinition(new String[]{"COLUMN", "COLUMNNAME"}, columnTable, new String[]{"COLUMN", "COLUMNNAME"}));
		// Filtering by FIELDNAME limits the choices to the columns of the book in the edited row.
		linkedCellEditor.setSearchColumnMapping(new ColumnMapping(new String[]{"FIELDNAME"}));
		
		dataBookTable.getRowDefinition().getColumnDefinition("COLUMN").getDataType().setCellEditor(linkedCellEditor);
	}

	/**
	 * Applies the {@link #dataBookTable}'s data books to the component.
	 * 
	 * @throws ModelException if getting the data failed
	 */
	private void applyDataBooks() throws ModelException
	{
		ITree tree = (ITree)getComponent();

		List<IDataBook> books = new ArrayList<IDataBook>();
		
		for (int i = 0; i < dataBookTable.getRowCount(); i++)
		{
			IDataRow dataRow = dataBookTable.getDataRow(i);
		
			// Rows keep table order, so the tree levels follow the row order the move buttons
			// change; unchecked books are left out.
			if ("Y".equals(dataRow.getValue("SHOW")))
			{
				IDataBook dataBook = (IDataBook)dataRow.getValue("DATABOOK");
				
				books.add(dataBook);

				String columnName = dataRow.getValueAsString("COLUMNNAME");
				
				//set active columnname for this data book
				dataBook.getRowDefinition().setColumnView(ITreeControl.class, new ColumnView(new String[] {columnName}));
			}
		}
		
		// An empty selection sets an empty array, not null.
		tree.setDataBooks(books.toArray(new IDataBook[books.size()]));
	}
	
	/**
	 * Sets the tree view: applies the data books, informs the action customizer and
	 * updates the name and title customizers.
	 * 
	 * @throws ModelException if setting the data failed
	 */
	public void doSetTreeView() throws ModelException
	{
		applyDataBooks();
		doInformActionCustomizer();
		
		// removeNotify, clearing the name and addNotify again make the component get a new name
		// from its new books before the name customizer updates.
		if (getComponent() instanceof UIComponent)
		{
			((UIComponent)getComponent()).removeNotify();
			((UIComponent)getComponent()).setName(null);
			((UIComponent)getComponent()).addNotify();
		}
		
		updateCustomizer(NameCustomizer.class, false);
		notifyComponentChanged();
		updateCustomizer(CustomizerTitleCustomizer.class, false);
	}
	
	/**
	 * Informs the action customizer, if available, to update itself.
	 * 
	 * @throws ModelException if setting the data failed
	 */
	public void doInformActionCustomizer() throws ModelException
	{
		ActionCustomizer actionCustomizer = (ActionCustomizer)getCustomizer(ActionCustomizer.class);
		
		if (actionCustomizer != null)
		{
			actionCustomizer.updateCustomizer(false);
			notifyComponentChanged();
		}
	}
	
	/**
	 * Selects the table name as active column if no column or the check box column was selected.
	 * 
	 * @throws ModelException if selecting the column failed
	 */
	public void doSelectColumn() throws ModelException
	{
		// Clicks on the SHOW checkbox or no column move focus to TABLENAME, so only COLUMN stays
		// editable through cell selection.
		if (dataBookTable.getSelectedColumn() == null || "SHOW".equals(dataBookTable.getSelectedColumn())) 
		{
			dataBookTable.setSelectedColumn("TABLENAME");
		}
	}
	
	/**
	 * Gets the currently selected data book if the data book was made visible.
	 * 
	 * @return the selected data book (if visible) or <code>null</code> if nothing was selected
	 */
	public IDataBook getActiveDataBook()
	{
		try
		{
			// Returns null when there is no selected row as well as when the book is unchecked.
			if (!"Y".equals(dataBookTable.getValue("SHOW")))
			{
				return null;
			}
			else
			{
				return (IDataBook)dataBookTable.getValue("DATABOOK");
			}
		}
		catch (ModelException e)
		{
			return null;
		}
	}
	
	/**
	 * Moves the data book up for one level.
	 * 
	 * @throws ModelException if moving the data book failed
	 */
	public void doMoveUp() throws ModelException
	{
		// The move is a delete and reinsert; without removing the listener each step would call
		// doSetTreeView on half-moved data.
		dataBookTable.eventValuesChanged().removeListener(this);
		dataBookTable.setInsertEnabled(true);
		dataBookTable.setDeleteEnabled(true);
		
		int selRow = dataBookTable.getSelectedRow();
		// The values are read before the delete, because the row and its values are gone after it.
		Object[] values = dataBookTable.getValues(null);
		
		dataBookTable.delete();
		// After deleting row n, selecting n-1 and inserting before it puts the row one place
		// higher, e.g. row 2 becomes row 1.
		dataBookTable.setSelectedRow(selRow - 1);
		// Insert and delete are enabled only for this move and switched off again after it, so
		// users cannot add or remove rows.
		dataBookTable.insert(true);
		dataBookTable.setValues(null, values);
		dataBookTable.saveSelectedRow();

		applyDataBooks();
		dataBookTable.setInsertEnabled(false);
		dataBookTable.setDeleteEnabled(false);
		dataBookTable.eventValuesChanged().addListener(this, "doSetTreeView");
		
		notifyComponentChanged();
	}
	
	/**
	 * Moves the data book down for one level.
	 * 
	 * @throws ModelException if moving the data book failed
	 */
	public void doMoveDown() throws ModelException
	{
		dataBookTable.eventValuesChanged().removeListener(this);
		dataBookTable.setInsertEnabled(true);
		dataBookTable.setDeleteEnabled(true);
		
		// Selecting the same index after the delete lands on the former next row; inserting after
		// it moves the row down one, e.g. row 1 becomes row 2.
		int selRow = dataBookTable.getSelectedRow();
		Object[] values = dataBookTable.getValues(null);
		
		dataBookTable.delete();
		dataBookTable.setSelectedRow(selRow);
		dataBookTable.insert(false);
		dataBookTable.setValues(null, values);
		dataBookTable.saveSelectedRow();

		applyDataBooks();
		dataBookTable.setInsertEnabled(false);
		dataBookTable.setDeleteEnabled(false);
		dataBookTable.eventValuesChanged().addListener(this, "doSetTreeView");
		
		notifyComponentChanged();
	}

	/**
	 * Enables or disables the buttons.
	 * 
	 * @throws ModelException if setting the data failed
	 */
	public void doEnableSort() throws ModelException
	{
		// The up button is enabled only below the first row and the down button only above the
		// last; with no selection (-1) only down is enabled.
		moveUpButton.setEnabled(dataBookTable.getSelectedRow() > 0);
		moveDownButton.setEnabled(dataBookTable.getSelectedRow() < dataBookTable.getRowCount() -1);
	}
	
	/**
	 * Sets the detect end node flag of the tree.
	 * 
	 * @throws ModelException if the detection failed
	 */
	public void doDetectEndNode() throws ModelException
	{
		((ITree)getComponent()).setDetectEndNode(detectEndNodeBox.isSelected());
		notifyComponentChanged();
	}
}
