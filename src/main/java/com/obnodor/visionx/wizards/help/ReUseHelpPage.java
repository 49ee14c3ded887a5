/*
 * Lets the user choose screens whose help images are created or replaced, and shows which screens
 * already have a help entry. The constructor builds an in-memory screen book with SELECT and
 * AVAILABLE columns and shows it in a table with All and None buttons. init loads the help book
 * and lists the security manager's work screens, taking texts from an existing help row when one
 * matches by CLASSNAME and preselecting only screens with no entry. process deletes the help
 * entries of selected screens that have one, inserts a new entry with a fresh image for each
 * selected screen, and then asks the server to delete the help search index. Unselected screens
 * keep their help entries untouched.
 */
package com.obnodor.visionx.wizards.help;

import com.obnodor.rad.model.mem.MemDataBook;
import com.obnodor.rad.model.remote.RemoteDataBook;
import com.obnodor.visionx.AbstractVisionX;
import com.obnodor.visionx.EmbeddedApplication;
import com.obnodor.visionx.VisionXUtil;
import com.obnodor.visionx.wizard.Wizard;
import com.obnodor.visionx.wizard.WizardManager;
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
 * Screen select page for the reuse help image wizard.
 */
public class ReUseHelpPage extends WizardPage 
{
	/**
	 * Table bound to screenBook at the end of the constructor.
	 */
	private UITable screenTable;
	
	/**
	 * One row per offered screen; AVAILABLE records whether a help entry existed when init ran,
	 * SELECT whether to regenerate it.
	 */
	private MemDataBook screenBook;
	
    //****************************************************************
    // Subclass definition
    //****************************************************************	

	/**
	 * Creates a new instance of <code>ReUseHelpPage</code>.
	 * 
	 * @param pWizard the wizard user interface
	 * @throws Exception if the page could not be created
	 */
	public ReUseHelpPage(Wizard pWizard) throws Exception
	{
		super(pWizard);
		
		this.screenTable = new UITable();

		setName("Select Screens");
		
		//create screen select book
		RowDefinition rowDef = new RowDefinition();
		rowDef.addColumnDefinition(new ColumnDefinition("SELECT", new StringDataType()));
		rowDef.addColumnDefinition(new ColumnDefinition("AVAILABLE", new StringDataType()));
		rowDef.addColumnDefinition(new ColumnDefinition("GROUP", new StringDataType()));
		rowDef.addColumnDefinition(new ColumnDefinition("TITLE", new StringDataType()));
		rowDef.addColumnDefinition(new ColumnDefinition("TEXT", new StringDataType()));		
		rowDef.addColumnDefinition(new ColumnDefinition("SCREENNAME", new StringDataType()));
		rowDef.addColumnDefinition(new ColumnDefinition("CLASSNAME", new StringDataType()));

		// SELECT, AVAILABLE, TITLE and GROUP are shown; TEXT, SCREENNAME and CLASSNAME are hidden
		// and are read by process.
		rowDef.getColumnView(null).setColumnNames(new String[] {"SELECT", "AVAILABLE", "TITLE", "GROUP"});
		rowDef.getColumnDefinition("SELECT").getDataType().setCellEditor(VisionXUtil.createYNChoiceCellEditor());
		// AVAILABLE uses the same Y/N editor for display only, since it is made read-only below;
		// SELECT stays the only editable column.
		rowDef.getColumnDefinition("AVAILABLE").getDataType().setCellEditor(VisionXUtil.createYNChoiceCellEditor());
		rowDef.getColumnDefinition("SELECT").setWidth(80);
		rowDef.getColumnDefinition("AVAILABLE").setWidth(80);
		rowDef.getColumnDefinition("TITLE").setWidth(330);
		rowDef.getColumnDefinition("GROUP").setWidth(140);
		rowDef.getColumnDefinition("AVAILABLE").setReadOnly(true);
		rowDef.getColumnDefinition("TITLE").setReadOnly(true);
		rowDef.getColumnDefinition("GROUP").setReadOnly(true);
		
		this.screenBook = new MemDataBook(rowDef);
		this.screenBook.setName("screens");
        this.screenBook.open();
        // Registers the page as a control of the screen book.
        this.screenBook.addControl(this);

        UIFormLayout layout = new UIFormLayout();
		setLayout(layout);
		
		UIButton selectAllButton = new UIButton("All");
		selectAllButton.setBackground(null);
		selectAllButton.setMargins(3, 8, 3, 8);
		selectAllButton.setImage(UIImage.getImage("CHECK_YES_SMALL"));
		// Bound by method name, so renaming doSelectAll or doSelectNone breaks the button without
		// a compile error.
		selectAllButton.eventAction().addListener(this, "doSelectAll");

		UIButton selectNoneButton = new UIButton("None");
		selectNoneButton.setBackground(null);
		selectNoneButton.setMargins(3, 8, 3, 8);
		selectNoneButton.setImage(UIImage.getImage("CHECK_SMALL"));
		selectNoneButton.eventAction().addListener(this, "doSelectNone");

		add(new UILabel("Select one or more application screens."), layout.getConstraints(0, 0, -1, 0));
        layout.setVerticalGap(8);
		// The table spans from row 1 down to the row above the buttons, which sit in row -1.
		add(this.screenTable, layout.getConstraints(0, 1, -1, -2));

		add(selectAllButton, layout.getLeftAlignedConstraints(0, -1));
		
		IFormLayout.IConstraints selectAllConstraints = layout.getConstraints(selectAllButton);
		
		// None keeps the vertical anchors of All and starts 10 pixels to its right, at its
		// preferred width.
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
	public boolean isFinishAllowed() throws Exception
	{
		int iRows = this.screenBook.getRowCount();
		
		for (int i=0; i<iRows; i++)
		{
			IDataRow dataRow = this.screenBook.getDataRow(i);
			
			// Finishing needs at least one row with SELECT "Y"; AVAILABLE alone does not count.
			if ("Y".equals(dataRow.getValueAsString("SELECT")))
			{
				return true;
			}
		}

		return false;
	}
	
	public void init() throws Exception
	{
		// Reopening empties the book so that a repeated init does not duplicate rows.
		this.screenBook.close();
		this.screenBook.open();
		
		// Reused for three searches: first the data source row, then the workScreens row, then the
		// help row.
		int iScreenPos;
				
		IDataBook helpBook = getDataBook("help");
        IDataBook applicationBook = getDataBook("dataSources");
        
        //load help
        helpBook.reload();
        // The help book is reloaded and fully fetched before the data source check, so searchNext
        // sees every entry and process can later work on these rows.
        helpBook.fetchAll();

        //get security manager.
        iScreenPos = applicationBook.searchNext(new Equals("SECURITYMANAGER", "Y"));
        
		// With no data source marked SECURITYMANAGER "Y", no rows are added and finishing stays
		// blocked.
		if (iScreenPos >= 0)
		{
			RemoteDataBook dbWorkScreens = (RemoteDataBook)getDataBook("dBWorkScreens");
			IDataBook workScreens = getDataBook("workScreens");

			// The found data source row is selected before either screen book is fetched.
			applicationBook.setSelectedRow(iScreenPos); 
			
			dbWorkScreens.fetchAll();

			workScreens.fetchAll();
			
			IDataRow dbWorkScreens_dataRow;
			IChangeableDataRow workScreens_dataRow;
			
			// Filter, sort mode and sort of the shared book are saved and restored in the finally
			// block.
			boolean memFilter = dbWorkScreens.isMemFilter();
	        boolean memSort   = dbWorkScreens.isMemSort();
	        SortDefinition sort = dbWorkScreens.getSort();
	        
	        try
	        {
	            dbWorkScreens.setMemFilter(true);
	            dbWorkScreens.setMemSort(true);
	            // Rows are then read in TEXT order, so the table lists screens by title.
	            dbWorkScreens.setSort(new SortDefinition(new String[] {"TEXT"}));
	            
		        int iRows = dbWorkScreens.getRowCount();

		        //iterate over screens from the dbWorkScreens and select screens from workScreens
		        for (int i=0; i<iRows; i++)
		        {
		        	dbWorkScreens_dataRow = dbWorkScreens.getDataRow(i);
					String className = dbWorkScreens_dataRow.getValueAsString("CLASSNAME");
					String sAvailable;
					String sSelect;
					String sGroup;
					String sTitle;
					String sText;
					String sScreenName;

					// The same CLASSNAME condition is used for both workScreens and the help book,
					// so help entries are matched to screens by class name alone.
					Equals equals = new Equals("CLASSNAME", className);
					
					iScreenPos = workScreens.searchNext(equals);
					// A screen with no matching workScreens row is not offered.
					if (iScreenPos >= 0)
					{
						workScreens_dataRow = workScreens.getDataRow(iScreenPos);

						//check if we have an entry in the online help for this className
						iScreenPos = helpBook.searchNext(equals);
						if (iScreenPos >= 0)
						{
						    //image already available
						    sAvailable = "Y";
						    sSelect    = "N";

						    //get all screen informations from the help
						    IDataRow helpRow = helpBook.getDataRow(iScreenPos);
						    // Texts come from the existing help entry because process copies these
						    // columns into the new entry; this way texts edited in the help carry
						    // over when only the image is renewed.
						    sGroup = helpRow.getValueAsString("GROUP");
						    sScreenName = helpRow.getValueAsString("SCREENNAME");
						    sTitle = helpRow.getValueAsString("TITLE");
						    sText  = helpRow.getValueAsString("TEXT");
						}
						else
						{
						    //image isn't available
						    sAvailable = "N";
						    // Example: a screen without a help entry gets AVAILABLE "N" and SELECT
						    // "Y", while one with an entry gets "Y" and "N", so by default only
						    // missing images are generated.
						    sSelect    = "Y";

						    //take all needed informations from the selected workScreens
						    sGroup = dbWorkScreens_dataRow.getValueAsString("MENU_STRUCTURE");
						    sScreenName = workScreens_dataRow.getValueAsString("NAME");
						    sTitle = dbWorkScreens_dataRow.getValueAsString("TEXT");
						    sText = workScreens_dataRow.getValueAsString("DESCRIPTION");
						}

						//add row
						boolean newRow = false;
						this.screenBook.insert(newRow);
						// CLASSNAME is taken from the workScreens row found by the same class
						// name.
						this.screenBook.setValues(
								new String[] {"SELECT", "AVAILABLE", "GROUP", "TITLE", "TEXT", "SCREENNAME", "CLASSNAME"}, 
	                            new String[] {sSelect, 
                                          sAvailable, 
										  sGroup,
										  sTitle,
										  sText,
										  sScreenName,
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
	        
	        this.screenBook.saveAllRows();
	        this.screenBook.setSelectedRow(0);
		}
	}
	
	public void process() throws Throwable
	{
	    WizardManager wizardManager = getWizardManager();
	    
	    AbstractVisionX visionX = wizardManager.getVisionX();
	    EmbeddedApplication app = visionX.getCurrentApplication();

	    boolean designModeVisible = app.isDesignModeVisible();
	    
	    if (designModeVisible)
	    {
	        app.setDesignModeVisible(false);
	    }
	    
	    try
	    {
	        // The help rows loaded in init are used as they are; process does not reload them.
	        IDataBook helpBook = getDataBook("help");
	        
            int iRows = this.screenBook.getRowCount();

            //iterate over all rows in the screen book
            for (int i=0; i<iRows; i++)
            {
                // Only rows both selected and available lose their old entry; a selected row that
                // is not available just gets a new entry.
                IDataRow dataRow = this.screenBook.getDataRow(i);

                //if the screen is selected and already has a help entry
                if ("Y".equals(dataRow.getValueAsString("SELECT")) &&
                    "Y".equals(dataRow.getValueAsString("AVAILABLE")))
                {
                    //delete entry in the online help
                    int iScreenPos = helpBook.searchNext(new Equals("CLASSNAME", dataRow.getValueAsString("CLASSNAME")));
                    
                    // If the entry is gone since init, nothing is deleted and a new entry is still
                    // inserted below.
                    if (iScreenPos >= 0)
                    {
                        helpBook.setSelectedRow(iScreenPos);
                        helpBook.delete();
                    }
                }
            }
            
            // Saves the deletions before any new row is inserted.
            helpBook.saveAllRows();

    		IApplication application = visionX.getCurrentApplication().getApplication();
    	    
	        iRows = this.screenBook.getRowCount();

	        //iterate over all rows in the screen book
	        for (int i=0; i<iRows; i++)
	        {
	        	IDataRow dataRow = this.screenBook.getDataRow(i);
				
                //if the screen selected to generate
	        	if ("Y".equals(dataRow.getValueAsString("SELECT")))
				{
					String className = dataRow.getValueAsString("CLASSNAME");

					try
					{
                        //add new image (replacing the old one)
						VisionXUtil.ImageInfo imageInfo = VisionXUtil.createWorkScreenImage(application, className, 1024, 768, 640, 480, false);
						
						helpBook.insert(false);
						// A negative image width or height is stored as null instead of the
						// number.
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
									});
				    } 
				    //report errors while creating the image and go on with the next screen
					catch (Throwable th)
					{
					    // If image creation throws, insert has not run yet, so no new row is added
					    // for that screen and the loop goes on.
					    error(th);
					}
				}
			}
            
            // All new entries are saved together after the loop.
            helpBook.saveAllRows();
        }
	    finally
	    {
	        if (designModeVisible)
	        {
	            app.setDesignModeVisible(true);
	            // Design mode is shown again only if it was visible before, and the designer is
	            // brought back to the front.
	            app.getDesigner().checkToFront();
	        }
	    }
        
		try
		{
			// Runs only if the help update and the restore did not throw; the name comes from the
			// selected "applications" row, and errors are reported instead of thrown.
			visionX.getConnection().call("resourceAccess", "deleteHelpSearchIndex", new Object[] {(String)wizardManager.getDataBook("applications").getValue("NAME")});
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
		// Saves the cursor and restores it in finally, even if setValue fails partway through.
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
		// Same as doSelectAll but sets "N"; AVAILABLE is left unchanged.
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
