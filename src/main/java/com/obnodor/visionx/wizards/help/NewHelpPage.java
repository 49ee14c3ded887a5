/*
 * Lets the user pick application screens and builds online help entries with screenshots for them.
 * The constructor creates an in-memory screen book and shows it in a table with All and None
 * buttons. init fills that book from the work screens of the data source marked as security
 * manager, with every row preselected. process first deletes each help row whose TYPE is "W", then
 * renders an image for each selected screen, inserts a help row for it, and finally asks the
 * server to delete the help search index.
 */
package com.obnodor.visionx.wizards.help;

import com.obnodor.rad.model.mem.MemDataBook;
import com.obnodor.rad.model.remote.RemoteDataBook;
import com.obnodor.visionx.EmbeddedApplication;
import com.obnodor.visionx.VisionXUtil;
import com.obnodor.visionx.wizard.Wizard;
import com.obnodor.visionx.wizard.WizardPage;

import jvx.rad.application.IApplication;
import jvx.rad.genui.UIImage;
import jvx.rad.genui.component.UIButton;
import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.control.UITable;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.IChangeableDataRow;
import jvx.rad.model.IDataBook;
import jvx.rad.model.IDataRow;
import jvx.rad.model.ModelException;
import jvx.rad.model.RowDefinition;
import jvx.rad.model.SortDefinition;
import jvx.rad.model.condition.Equals;
import jvx.rad.model.datatype.StringDataType;
import jvx.rad.ui.layout.IFormLayout;

/**
 * Screen select page in the new help generator wizard.  
 */
public class NewHelpPage extends WizardPage 
{
	/**
	 * Table bound to screenBook at the end of the constructor; it is the only editor for the
	 * selection.
	 */
	private UITable screenTable;
	
	/**
	 * One row per offered screen; SELECT holds "Y" or "N", and the hidden columns carry the data
	 * that process copies into each new help row.
	 */
	private MemDataBook screenBook;
	
    //****************************************************************
    // Subclass definition
    //****************************************************************	
	
	/**
	 * Creates a new instance of <code>NewHelpPage</code>.
	 * 
	 * @param pWizard the wizard user interface
	 * @throws Exception if the page could not be created
	 */
	public NewHelpPage(Wizard pWizard) throws Exception
	{
		super(pWizard);
		
		this.screenTable = new UITable();
		
		setName("Select Screens");
		
		//create screen select book
		RowDefinition rowDef = new RowDefinition();
		rowDef.addColumnDefinition(new ColumnDefinition("SELECT", new StringDataType()));
		rowDef.addColumnDefinition(new ColumnDefinition("GROUP", new StringDataType()));
		rowDef.addColumnDefinition(new ColumnDefinition("TITLE", new StringDataType()));
		rowDef.addColumnDefinition(new ColumnDefinition("TEXT", new StringDataType()));		
		rowDef.addColumnDefinition(new ColumnDefinition("SCREENNAME", new StringDataType()));
		rowDef.addColumnDefinition(new ColumnDefinition("CLASSNAME", new StringDataType()));

		// Only SELECT, TITLE and GROUP are shown, in that order; TEXT, SCREENNAME and CLASSNAME
		// stay hidden but are still read by process.
		rowDef.getColumnView(null).setColumnNames(new String[] {"SELECT", "TITLE", "GROUP"});
		// The Y/N choice editor keeps SELECT at "Y" or "N"; isFinishAllowed and process test for
		// "Y" exactly, so any other value counts as not selected.
		rowDef.getColumnDefinition("SELECT").getDataType().setCellEditor(VisionXUtil.createYNChoiceCellEditor());
		rowDef.getColumnDefinition("SELECT").setWidth(80);
		rowDef.getColumnDefinition("TITLE").setWidth(375);
		rowDef.getColumnDefinition("GROUP").setWidth(150);
		// TITLE and GROUP come from the work screens and are locked, leaving SELECT as the only
		// editable column.
		rowDef.getColumnDefinition("TITLE").setReadOnly(true);
		rowDef.getColumnDefinition("GROUP").setReadOnly(true);
		
		this.screenBook = new MemDataBook(rowDef);
		this.screenBook.setName("screens");
        // The book is opened here so the table can bind to it; init closes and reopens it to
        // refill it.
        this.screenBook.open();
        this.screenBook.addControl(this);
        
        UIFormLayout layout = new UIFormLayout();
		setLayout(layout);
		
		UIButton selectAllButton = new UIButton("All");
		selectAllButton.setBackground(null);
		selectAllButton.setMargins(3, 8, 3, 8);
		selectAllButton.setImage(UIImage.getImage("CHECK_YES_SMALL"));
		// The listener is bound by method name, so renaming doSelectAll or doSelectNone breaks the
		// button without a compile error.
		selectAllButton.eventAction().addListener(this, "doSelectAll");

		UIButton selectNoneButton = new UIButton("None");
		selectNoneButton.setBackground(null);
		selectNoneButton.setMargins(3, 8, 3, 8);
		selectNoneButton.setImage(UIImage.getImage("CHECK_SMALL"));
		selectNoneButton.eventAction().addListener(this, "doSelectNone");

		add(new UILabel("Select one or more application screens."), layout.getConstraints(0, 0, -1, 0));
        layout.setVerticalGap(8);
		// The table fills every column and runs from row 1 down to the row above the button row,
		// which the All button takes as row -1.
		add(this.screenTable, layout.getConstraints(0, 1, -1, -2));

		add(selectAllButton, layout.getLeftAlignedConstraints(0, -1));
		IFormLayout.IConstraints selectAllConstraints = layout.getConstraints(selectAllButton);
		// None shares the top and bottom anchors of All and starts 10 pixels right of its right
		// edge; the null right anchor leaves it at its preferred width.
		add(selectNoneButton, layout.getConstraints(
                selectAllConstraints.getTopAnchor(), 
                layout.createAnchor(selectAllConstraints.getRightAnchor(), 10),
                selectAllConstraints.getBottomAnchor(), 
                null
            ));

		this.screenTable.setPreferredSize(200, 150);
		this.screenTable.setDataBook(this.screenBook);
	}

    //****************************************************************
	// Wizard interface implementation
    //****************************************************************
	
	@Override
	public boolean isFinishAllowed()  throws Exception
	{
		int iRows = this.screenBook.getRowCount();
		
		for (int i=0; i<iRows; i++)
		{
			IDataRow dataRow = this.screenBook.getDataRow(i);
			
			// Returns on the first selected row; an empty book, or one with no "Y", blocks
			// finishing.
			if ("Y".equals(dataRow.getValueAsString("SELECT")))
			{
				return true;
			}
		}

		return false;
	}
	
	public void init() throws Exception
	{
		// Closing and reopening starts from an empty book, so running init again does not append
		// the same screens twice.
		this.screenBook.close();
		this.screenBook.open();
		
		int iAppRow;
		
		IDataBook applicationBook = getDataBook("dataSources");
		
		// Screens are listed only for a data source whose SECURITYMANAGER is "Y"; if none matches,
		// searchNext gives a negative index and the book stays empty, so finishing is not allowed.
		iAppRow = applicationBook.searchNext(new Equals("SECURITYMANAGER", "Y"));
        
		if (iAppRow >= 0)
		{
			RemoteDataBook dbWorkScreens = (RemoteDataBook)getDataBook("dBWorkScreens");
			IDataBook workScreens = getDataBook("workScreens");

			applicationBook.setSelectedRow(iAppRow);
			
			workScreens.fetchAll();
			
			// The shared book's filter, sort mode and sort are saved here and restored in the
			// finally block, whatever happens in between.
			boolean memFilter = dbWorkScreens.isMemFilter();
	        boolean memSort   = dbWorkScreens.isMemSort();
	        SortDefinition sort = dbWorkScreens.getSort();
	        
	        try
	        {
	            dbWorkScreens.setMemFilter(true);
	            dbWorkScreens.setMemSort(true);
	            // Sorting in memory by TEXT puts the screens in title order, since TITLE is filled
	            // from this TEXT column.
	            dbWorkScreens.setSort(new SortDefinition(new String[] {"TEXT"}));
		        
				dbWorkScreens.fetchAll();
	            
		        int iRows = dbWorkScreens.getRowCount();

		        for (int i=0; i<iRows; i++)
		        {
		        	IDataRow dbWorkScreens_dataRow = dbWorkScreens.getDataRow(i);
					String className = dbWorkScreens_dataRow.getValueAsString("CLASSNAME");
					
					// A screen with no workScreens row of the same CLASSNAME is skipped and is not
					// offered.
					int iScreenRow = workScreens.searchNext(new Equals("CLASSNAME", className));

					if (iScreenRow >= 0)
					{
						IChangeableDataRow workScreens_dataRow = workScreens.getDataRow(iScreenRow);
						boolean newRow = false;
						
                        this.screenBook.insert(newRow);
						// Every row starts with SELECT "Y"; GROUP comes from MENU_STRUCTURE, TITLE
						// from TEXT and TEXT from the work screen DESCRIPTION.
						this.screenBook.setValues(
								new String[] {"SELECT", "GROUP", "TITLE", "TEXT", "SCREENNAME", "CLASSNAME"}, 
								new String[] {"Y", 
                                              dbWorkScreens_dataRow.getValueAsString("MENU_STRUCTURE"), 
                                              dbWorkScreens_dataRow.getValueAsString("TEXT"), 
                                              workScreens_dataRow.getValueAsString("DESCRIPTION"), 
                                              workScreens_dataRow.getValueAsString("NAME"), 
                                              workScreens_dataRow.getValueAsString("CLASSNAME")});
					}
				}
	        }
	        finally
	        {
	            dbWorkScreens.setSort(sort);
	            dbWorkScreens.setMemSort(memSort);
	            dbWorkScreens.setMemFilter(memFilter);
	        }
	        
	        // Stores the inserted rows in the memory book before the first row is selected.
	        this.screenBook.saveAllRows();
	        this.screenBook.setSelectedRow(0);
		}
	}
	
	public void process() throws Throwable
	{
	    EmbeddedApplication app = getWizardManager().getVisionX().getCurrentApplication();
	    // Design mode is hidden while images are rendered and shown again in the finally block
	    // only if it was visible at the start.
	    boolean designModeVisible = app.isDesignModeVisible();
	    
	    if (designModeVisible)
	    {
	        app.setDesignModeVisible(false);
	    }
	    
		try
		{
            IDataBook helpBook = getDataBook("help");
			// Reload and fetchAll make getRowCount cover every help row before the delete loop
			// runs.
			helpBook.reload();
	        helpBook.fetchAll();
			
            int iRows = helpBook.getRowCount();
	
            for (int i=iRows-1; i>=0; i--)
            {
                // The index moves backward, so deleting a row does not shift the indexes of the
                // rows still to be checked. Keep this in mind before changing the loop.
                helpBook.setSelectedRow(i);
                if ("W".equals(helpBook.getValueAsString("TYPE")))
                {
                    helpBook.delete();
                }
            }
            // The deletions are saved before any new help row is inserted.
            helpBook.saveAllRows();
            
    		IApplication application = getWizardManager().getVisionX().getCurrentApplication().getApplication();
    	    
	        iRows = this.screenBook.getRowCount();
	
	        for (int i=0; i<iRows; i++)
	        {
	        	IDataRow dataRow = this.screenBook.getDataRow(i);
				
	        	if ("Y".equals(dataRow.getValueAsString("SELECT")))
				{
					String className = dataRow.getValueAsString("CLASSNAME");

					try
					{
			            //add the new help entry
						VisionXUtil.ImageInfo imageInfo = VisionXUtil.createWorkScreenImage(application, className, 1024, 768, 640, 480, false);
						
						helpBook.insert(false);
                        // A negative width or height is stored as null, so a width of -1 leaves
                        // IMAGE_WIDTH empty instead of holding -1.
                        helpBook.setValues(
                                new String[] {"GROUP", "SCREENNAME", "CLASSNAME", "TITLE", "TEXT", "IMAGE", "IMAGE_WIDTH", "IMAGE_HEIGHT"}, 
                                new Object[] {
                                        dataRow.getValue("GROUP"),
                                        dataRow.getValue("SCREENNAME"),
                                        dataRow.getValue("CLASSNAME"),
                                        dataRow.getValue("TITLE"), 
                                        dataRow.getValue("TEXT"), 
                                        imageInfo.data,
                                        imageInfo.width >= 0 ? imageInfo.width : null, 
                                        imageInfo.height >= 0 ? imageInfo.height : null
                                    }
                            );
				    }
				    //report errors during image creation and go on with the next screen
					catch (Throwable th)
					{
					    // When createWorkScreenImage throws, insert has not run yet, so that
					    // screen gets no help row and the loop goes on with the next one.
					    error(th);
					}
				}
			}
		
            // All new rows are saved together after the loop.
            helpBook.saveAllRows();
        }
	    finally
	    {
	        if (designModeVisible)
	        {
	            app.setDesignModeVisible(true);
	            // Brings the designer back to the front once design mode is visible again.
	            app.getDesigner().checkToFront();
	        }
	    }
        
		try
		{
			// Runs after help is saved and the design mode is restored, and only if neither step
			// threw; the index of the application named in the selected "applications" row is
			// deleted, and any error is reported rather than thrown.
			getWizardManager().getVisionX().getConnection().call("resourceAccess", "deleteHelpSearchIndex", new Object[] {getDataBook("applications").getValueAsString("NAME")});
		}
		catch (Throwable th)
		{
		    error(th);
		}			
	}
	
    //****************************************************************
	// Event handling
    //****************************************************************
	
	public void doSelectAll() throws ModelException
	{
		// The selected row is saved and restored in finally, so the cursor returns to it even when
		// setValue fails partway through.
		int iPointPos = this.screenBook.getSelectedRow();
		
		try
		{
			int iRows = this.screenBook.getRowCount();
			
			for (int i=0; i<iRows; i++)
			{
				this.screenBook.setSelectedRow(i);
				this.screenBook.setValue("SELECT", "Y");
			}			
		}
		finally
		{
			this.screenBook.setSelectedRow(iPointPos);
		}
	}

	public void doSelectNone() throws ModelException
	{
		// Same steps as doSelectAll, but writes "N" to every row.
		int iPointPos = this.screenBook.getSelectedRow();
		
		try
		{
			int iRows = this.screenBook.getRowCount();
			
			for (int i=0; i<iRows; i++)
			{
				this.screenBook.setSelectedRow(i);
				this.screenBook.setValue("SELECT", "N");
			}			
		}
		finally
		{
			this.screenBook.setSelectedRow(iPointPos);
		}
	}
}
