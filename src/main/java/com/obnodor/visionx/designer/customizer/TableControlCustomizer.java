package com.obnodor.visionx.designer.customizer;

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
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.ColumnView;
import jvx.rad.model.IDataBook;
import jvx.rad.model.IDataRow;
import jvx.rad.model.ModelException;
import jvx.rad.model.RowDefinition;
import jvx.rad.model.datatype.ObjectDataType;
import jvx.rad.model.reference.ReferenceDefinition;
import jvx.rad.model.ui.ITableControl;
import jvx.rad.ui.IAlignmentConstants;
import jvx.rad.ui.ILayout;

/**
 * The table control customizer allows to set the data book property.
 */
public class TableControlCustomizer extends AbstractCustomizer 
{

	// ****************************************************************************************************
	//  Data Members
	// ****************************************************************************************************
	
	/** The table with all available data books. */
	private MemDataBook tableListBook = new MemDataBook();

	/** The data row to bind to. */
	private IDataRow bindingRow;

	/** The layout that holds the table editor and the buttons. */
	private UIFormLayout layout = new UIFormLayout();

	/** The editor that contains the available tables. */
	private UIEditor bindingEditor = new UIEditor();
	
	/** The original data book. */
	private IDataBook originalDataBook = null;
	
	/** The button to reset the binding. */
	private UIButton resetButton = new UIButton();

	
	
	
	
	
	// ****************************************************************************************************
	//  Instance creation
	// ****************************************************************************************************	
	
	/**
	 * Creates the table control customizer that allows to specify the 
	 * binding.
	 * 
	 * @param wizardManager
	 *            The wizard manager to manage this customizer.
	 */
	public TableControlCustomizer(WizardManager wizardManager)
	{
		super(wizardManager);
		
		try
		{
			initBindingModel();
			
			// separator line
			UIPanel top = new UIPanel();	
			top.setBackground(UIColor.gray);
			top.setPreferredSize(1, 1);
			
			
			UILabel bindingLabel = new UILabel();
			bindingLabel.setText(" Binding ");
			bindingLabel.setFont(UIFont.getDefaultFont().deriveFont(UIFont.BOLD));
			bindingLabel.setHorizontalAlignment(IAlignmentConstants.ALIGN_CENTER);
			bindingLabel.setBackground(CustomizerFrame.CONTENT_BACKGROUND);

			
			// initializes the reset button
			resetButton.setMargins(2, 2, 1, 1);
			resetButton.setToolTipText("Reset");
			resetButton.setImage(UIImage.getImage("/com/obnodor/visionx/designer/images/reset.png"));
			resetButton.setFocusable(false);
			resetButton.setBackground(null);
			resetButton.setBorderOnMouseEntered(true);
			resetButton.eventAction().addListener(this, "doClearBinding");
			
			// bind the table editor
			bindingEditor.setDataRow(bindingRow);
			bindingEditor.setColumnName("NAME");
			
			layout.setMargins(-2, 0, 2, 0);
			layout.setAnchorConfiguration("l0=0,r0=0");
			setLayout((ILayout)layout);
			setBackground(null);
			
			// Label
			add(bindingLabel, layout.getConstraints(1, 0));
			
			add(top, layout.getVCenterConstraints(0, 0, -1, 0));

			// Editor
			add(bindingEditor, layout.getConstraints(0, 1, -2, 1));
			
			add(resetButton, layout.getVCenterConstraints(-1, 1));
		}
		catch (ModelException me)
		{
			error(me);
		}
	}


	
	
	
	// ****************************************************************************************************
	//  Overwritten methods
	// ****************************************************************************************************	

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void restoreComponent()
	{
		try
		{
			((ITableControl)getComponent()).setDataBook(originalDataBook);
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
	protected void updateCustomizer(boolean forceUpdate)
	{
		try
		{
			// Get the default component this customizer works for.
			ITableControl componentSource = (ITableControl)getComponent();

			// remove the listener for a while
			bindingRow.eventValuesChanged().removeListener(this);
			
			// clear the binding
			bindingRow.setValues(null, null);
			
			// save the original value
			originalDataBook = componentSource.getDataBook();
						
			// check the workscreen data book
			UIDesigner designer = getWizardManager().getDesigner();
			
			IDataBook workScreensDataBook = getWizardManager().getDataBook("workScreens");
			// The work screen's source is read from the current row of the "workScreens" data book
			// and used to find every data book it declares.
			SimpleJavaSource workScreenSource = (SimpleJavaSource)workScreensDataBook.getValue("INSTANCES");
			IDataBook[] existingDataBooks = designer.getAllDataBooks(workScreenSource);
			
			// reset the table list
			tableListBook.setFilter(null);
			tableListBook.setReadOnly(false);
			tableListBook.deleteAllRows();

			// put all data books to the table list
			for (int dataBookIndex = 0; dataBookIndex < existingDataBooks.length; dataBookIndex++)
			{
				IDataBook dataBook = existingDataBooks[dataBookIndex];
				
				String dataBookName = designer.getDisplayLabelForObject(dataBook);
				
				// Brackets mark the entry as a data book, for example a book shown as "orders" is
				// listed as "[orders]".
				String dataBookLabel = "[" + dataBookName + "]";
				
				tableListBook.insert(false);
				tableListBook.setValue("NAME", dataBookLabel);
				tableListBook.setValue("DATABOOK", dataBook);

				// Matched by identity, so only the very instance bound to the component is
				// preselected.
				if (dataBook == originalDataBook)
				{
					// select the currently bound data book
					bindingRow.setValues(null, tableListBook.getValues(null));
				}
			}

			// set this data book to read only
			tableListBook.setReadOnly(true);
			
			// Reattach only after the row holds the current binding, so only user choices reach
			// doSetTable.
			bindingRow.eventValuesChanged().addListener(this, "doSetTable");
		}
		catch (ModelException me)
		{
			error(me);
		}
	}
	
	
	
	// ****************************************************************************************************
	//  Initialization / Implementation
	// ****************************************************************************************************	

	/**
	 * Initializes the table list and the binding row.
	 * @throws ModelException
	 * 			if a model exception occurs 
	 */
	private void initBindingModel() throws ModelException
	{
		RowDefinition rd = new RowDefinition();
		rd.addColumnDefinition(new ColumnDefinition("NAME"));
		rd.addColumnDefinition(new ColumnDefinition("DATABOOK", new ObjectDataType()));

		// Only NAME is shown; DATABOOK travels along as a hidden value.
		rd.setColumnView(null, new ColumnView(new String[] {"NAME"}));
		
		UILinkedCellEditor ce = new UILinkedCellEditor();
		// Picking a name copies both NAME and DATABOOK from the list into the binding row, which
		// is what doSetTable reads.
		ce.setLinkReference(new ReferenceDefinition(new String[] {"NAME","DATABOOK"}, tableListBook, new String[] { "NAME", "DATABOOK"}));
			
		rd.getColumnDefinition("NAME").getDataType().setCellEditor(ce);
		
		tableListBook.setName("allTables");
		tableListBook.setRowDefinition(rd);
		tableListBook.open();
		
		// The binding row shares the list's row definition, so the linked editor applies to its
		// NAME column.
		bindingRow = tableListBook.createEmptyDataRow(null);
	}
	
	
	/**
	 * Set a table to the data book of the table component.
	 * @throws ModelException 
	 */
	public void doSetTable() throws ModelException
	{
		ITableControl componentSource = (ITableControl)getComponent();
		
		try 
		{
			// An empty binding row passes null and removes the data book.
			componentSource.setDataBook((IDataBook)bindingRow.getValue("DATABOOK"));
		}
		catch (Exception e) 
		{
			// If binding fails, the binding is cleared before the error is rethrown, so the
			// component is left unbound rather than half set.
			doClearBinding();
			throw e;
		}
		finally
		{
			// Removing and adding the notify rebuilds the component's view so it shows the new
			// data book.
			if (getComponent() instanceof UIComponent)
			{
				((UIComponent)getComponent()).removeNotify();
		
				((UIComponent)getComponent()).addNotify();
			}
			
			// update all customizer depending on the data book
			updateCustomizer(ActionCustomizer.class, false);
			// These customizers depend on the bound data book and are refreshed whether binding
			// succeeded or failed.
			updateCustomizer(TableCustomizer.class, false);
			updateCustomizer(ChartCustomizer.class, false);
			updateCustomizer(CalendarControlCustomizer.class, false);
			updateCustomizer(AssignmentCustomizer.class, false);
			
			notifyComponentChanged();
		}
	}
	
	
	/**
	 * Clears the data book of the table component.
	 * @throws ModelException 
	 */
	public void doClearBinding() throws ModelException
	{
		// Clearing the row is not trusted to fire doSetTable, so it is called directly; it always
		// passes a null data book.
		bindingRow.setValues(new String[] { "NAME", "DATABOOK" }, null);
		doSetTable();
	}
	
}	// end of class TableControlCustomizer
