package com.obnodor.visionx.wizards.report;

import com.obnodor.apps.projx.ProjX;
import com.obnodor.rad.model.mem.MemDataBook;
import com.obnodor.rad.model.remote.RemoteDataBook;
import com.obnodor.rad.ui.swing.impl.SwingFactory;
import com.obnodor.visionx.wizard.Wizard;
import com.obnodor.visionx.wizard.WizardPage;

import jvx.rad.application.IApplication;
import jvx.rad.application.IWorkScreen;
import jvx.rad.genui.UIDimension;
import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.control.UITable;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.IChangeableDataRow;
import jvx.rad.model.IDataBook;
import jvx.rad.model.IDataRow;
import jvx.rad.model.RowDefinition;
import jvx.rad.model.SortDefinition;
import jvx.rad.model.condition.Equals;
import jvx.rad.model.datatype.StringDataType;
import jvx.rad.ui.container.IInternalFrame;

/**
 * {@link WorkScreenSelectionPage} is a page of the report wizard.
 * Here the user selects a workscreen, to which a report action should be added.
 */
public class WorkScreenSelectionPage extends WizardPage
{

	// ---------------------------------------------------------
	// Members
	// ---------------------------------------------------------
	
	/** The in-memory book with the selectable workscreens */
	private MemDataBook screenBook;
	
	/** The table to show the list of workscreens */
	private UITable screenTable = new UITable(); 
	
	
	// ---------------------------------------------------------
	// Initialization
	// ---------------------------------------------------------
	
	/**
	 * Creates a new instances of {@link WorkScreenSelectionPage}.
	 * 
	 * @param pWizard the parent {@link Wizard}
	 * @throws Exception if initialization fails
	 */
	public WorkScreenSelectionPage(Wizard pWizard) throws Exception
	{
		super(pWizard);
		
		setName("Select Screen");
		
		RowDefinition rowDef = new RowDefinition(); 
		
		rowDef.addColumnDefinition(new ColumnDefinition("TITLE", new StringDataType()));
		rowDef.addColumnDefinition(new ColumnDefinition("TEXT", new StringDataType()));
		rowDef.addColumnDefinition(new ColumnDefinition("CLASSNAME", new StringDataType()));

		// Only the title column is shown in the table; TEXT and CLASSNAME stay hidden but are kept
		// for the lookup in finishPage.
		rowDef.getColumnView(null).setColumnNames(new String[] {"TITLE"});
		rowDef.getColumnDefinition("TITLE").setLabel("Screenname");

		// Define in-memory table model
		screenBook = new MemDataBook(rowDef);
		screenBook.setName("screens");
		screenBook.open();		
		// The page is registered as control of the book, so selection changes reach the wizard and
		// the forward and finish state is checked again.
		screenBook.addControl(this);

		// label to describe the table
		UILabel hintLabel = new UILabel("Select the application screen where you want to integrate a report.");
		UILabel secondHintLabel = new UILabel("(The screen is opened automatically after selection)");
		
		// go forward on double click
		setForwardOnDoubleClicked(screenTable);

		UIFormLayout formLayout = new UIFormLayout();
		
		setLayout(formLayout);

		// add labels with hints what to do
		add(hintLabel, formLayout.getConstraints(0, 0, -1, 0));
		
		// The gap is set to zero only while the second hint line is added, so both hints sit close
		// together; the gap is then set back to 8 for the table.
		formLayout.setVerticalGap(0);
		
		add(secondHintLabel, formLayout.getConstraints(0, 1, -1, 1));
		
		formLayout.setVerticalGap(8);
		
		// The negative end row stretches the table down to the bottom edge of the page.
		add(screenTable, formLayout.getConstraints(0, 2, -1, -2));
		
		screenTable.setDataBook(screenBook);
		
		// adopt page size because this screen has a lengthy hint
		if (SwingFactory.isMacLaF())
		{
			setPreferredSize(new UIDimension(540, 290));
		}
		else
		{
			setPreferredSize(new UIDimension(420, 290));
		}
	}
	
	// ---------------------------------------------------------
	// Implementation
	// ---------------------------------------------------------
	
	/** {@inheritDoc} */
	@Override
	public boolean isForwardAllowed() throws Throwable
	{
		// Forward is only possible once a row is selected; a negative index means nothing is
		// selected.
		return screenBook.getSelectedRow() >= 0;
	}

	/** {@inheritDoc} */
	@Override
	public boolean isFinishAllowed() throws Throwable
	{
		// Finishing needs the same condition as going forward: a selected screen.
		return isForwardAllowed();
	}
	
	/** {@inheritDoc} */
	@Override
	public void finishPage() throws Throwable
	{
		IDataBook workscreens = getDataBook("workScreens");
		
		// The selected screen is looked up by class name in the wizard's workScreens book, because
		// the rows of this page are only copies.
		int index = workscreens.searchNext(new Equals("CLASSNAME", 
				screenBook.getValue("CLASSNAME")));
		
		if (index >= 0)
		{
			workscreens.setSelectedRow(index);
			
			//Set the wizard data
			super.finishPage();
		}
		else
		{
			// An unknown class name aborts the finish instead of leaving another workscreen
			// selected.
			throw new RuntimeException("No work-screen selected!");
		}
	}
	
	/**
	 * Fills the list of selectable workscreens and selects the currently opened one.
	 * 
	 * @throws Exception if loading the workscreens fails
	 */
	public void init() throws Exception
	{
		// The book is made writable first, because the previous run of init left it read-only and
		// the rows could not be rebuilt otherwise.
		screenBook.setReadOnly(false);
		
		//Reset the in memory table
		screenBook.close();
		// Closing and reopening drops all rows from the previous run, so screens are never listed
		// twice.
		screenBook.open();
		
		//Gets the data sources
		IDataBook dataSources = getDataBook("dataSources");
		
		//Gets the loaded application
		IApplication application = getWizardManager().getVisionX().getCurrentApplication().getApplication();
		
		String className = null;
		
		//Gets a current opened workScreen
		if (application instanceof ProjX)
		{
			for (IWorkScreen workScreen : ((ProjX)application).getWorkScreens())
			{
				IInternalFrame container = (IInternalFrame)((ProjX)application).getContainer(workScreen);
				
				// When several frames report active, the last one in the loop wins; className
				// stays null when none is active.
				if (container != null && container.isActive())
				{
					className = ((ProjX)application).getClassName(workScreen);
				}
			}
		}
		
		//Gets the data-source of the security manager
		int index = dataSources.searchNext(new Equals("SECURITYMANAGER", "Y"));
		
		// Without a security manager data source the list stays empty and forward stays disabled.
		if (index >= 0)
		{
			//Gets the work-screens from the security manager
			RemoteDataBook dbWorkScreens = (RemoteDataBook)getDataBook("dBWorkScreens");
			
			//Gets the workscreens from the loaded application
			IDataBook workScreens = getDataBook("workScreens");
			
			//Select the data-source of the security manager
			dataSources.setSelectedRow(index);

			// The current sort settings are kept, because the shared book is only sorted by TEXT
			// for this fill and is restored in the finally block.
			boolean blMemSort = dbWorkScreens.isMemSort(); 
			
			//Backup the old sort
			SortDefinition sort = dbWorkScreens.getSort();
			
			// The finally block restores the sort even if fetching or inserting fails.
			try
			{
				//Set the sort and specify that this sort should be done only in the memory
				dbWorkScreens.setMemSort(true);
				dbWorkScreens.setSort(new SortDefinition(new String[] {"TEXT"}));

				//Fetch all datarows
				dbWorkScreens.fetchAll();
				workScreens.fetchAll();
				
				// The row count is read after fetchAll, so every screen from the security manager
				// is visited.
				int size = dbWorkScreens.getRowCount();
				
				//Iterate throw the table and insert all possible entries into the mem table
				for (int row = 0; row < size; row++)
				{
					IDataRow rowData = dbWorkScreens.getDataRow(row);
					
					String key = rowData.getValueAsString("CLASSNAME");
					
					index = workScreens.searchNext(new Equals("CLASSNAME", key));
					
					// Only screens that exist both in the security manager and in the loaded
					// application are listed.
					if (index >= 0)
					{
						IChangeableDataRow workScreen = workScreens.getDataRow(index);
						
						screenBook.insert(false);
						screenBook.setValues(new String[] {"TITLE", "TEXT", "CLASSNAME"}, 
							                 new String[] {rowData.getValueAsString("TEXT"),
							                               workScreen.getValueAsString("DESCRIPTION"),
							                               workScreen.getValueAsString("CLASSNAME")});
					}
				}

				//Save the in memory table
				screenBook.saveAllRows();

				//Select the current opened work-screen
				screenBook.setSelectedRow(screenBook.searchNext(new Equals("CLASSNAME", className)));
				
				// The list is locked so the user can only pick a row, not edit it.
				screenBook.setReadOnly(true);
			}
			finally
			{
				//Reset the sort
				dbWorkScreens.setSort(sort);
				
				//Reset mem sort flag
				dbWorkScreens.setMemSort(blMemSort);
			}
		}
	}

}
