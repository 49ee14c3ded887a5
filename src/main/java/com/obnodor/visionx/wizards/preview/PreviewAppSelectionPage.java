package com.obnodor.visionx.wizards.preview;

import com.obnodor.visionx.components.ApplicationSearchPanel;
import com.obnodor.visionx.wizard.Wizard;
import com.obnodor.visionx.wizard.WizardPage;
import com.obnodor.visionx.wizards.WizardUtil;

import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.control.UITable;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.model.IDataBook;
import jvx.rad.model.IDataRow;
import jvx.rad.model.ModelException;
import jvx.rad.model.event.DataBookEvent;

/**
 * Selected the application to execute.
 *
 */
public class PreviewAppSelectionPage extends WizardPage
{
    /** The table of the wizard page. */
	private UITable table = new UITable();
    /** The data book for the preview applications. */
    private IDataBook dataBook;
    /** The application search panel. */
    private ApplicationSearchPanel applicationSearchPanel;

    /**
     * Creates a new instance of <code>PreviewAppSelectionPage</code>.
     * 
     * @param wizard The parent wizard.
     * @throws Exception If the wizard page could not be created.
     */
	public PreviewAppSelectionPage(Wizard wizard) throws Exception
	{
		super(wizard);
		
		setName("Selection");
		
        // A width of 0 leaves the width to the layout; only the height is fixed.
        table.setPreferredSize(0, 230);
        
        UILabel  label      = new UILabel("Select an Application.");
        
        applicationSearchPanel = new ApplicationSearchPanel(wizard.getWizardManager().getVisionX());
        
        UIFormLayout layout = new UIFormLayout();
        
        setLayout(layout);
        
        add(label       , layout.getConstraints(0, 0, -1, 0));
        // The table stretches between the label row and the search panel in the last row.
        add(table       , layout.getConstraints(0, 1, -1, -2));
        add(applicationSearchPanel, layout.getConstraints(0, -1, -1, -1));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isFinishAllowed() throws Exception
	{
        return isForwardAllowed();
	}
	
	/**
	 * {@inheritDoc}
	 */
    @Override
    public boolean isForwardAllowed() throws Exception
    {
        // dataBook is only set in init, so calling this before init throws a NullPointerException.
        return dataBook.getSelectedRow() >= 0;
    }

    /**
     * {@inheritDoc}
     */
	@Override
	public void activatePage() throws Throwable 
	{
		super.activatePage();
        
        // A double click goes to the next page when there are several pages, and finishes the
        // wizard when this page is the only one.
        if (getWizard().getWizardPages().length > 1)
        {
        	setForwardOnDoubleClicked(table);
        }
        else
        {
        	setFinishOnDoubleClicked(table);
        }
	}
    
    /**
     * Initializes the page and his content.
     * 
     * @throws Throwable If the page could not be initialized.
     */
    public void init() throws Throwable
    {
        // Get app list as copy
        dataBook = copyDataBook(getDataBook("applications"));
        dataBook.setReadOnly(true);
        dataBook.addControl(this);
        table.setDataBook(dataBook);
        
        // Listener
        dataBook.eventAfterRowSelected().addListener(this, "doSelectApplication");
        
        // Binding
        applicationSearchPanel.setDataBook(dataBook);
        
        // Preselects an application, which fires doSelectApplication and stores the row.
        WizardUtil.selectApplication(this, dataBook);
    }
    
    /**
     * Gets the data row of the selected application.
     * 
     * @return The data row of the selected application.
     * @throws ModelException If the data book could not be accessed.
     */
    public IDataRow getSelectedApplication() throws ModelException
    {
        int nRow = dataBook.getSelectedRow();
        
        if (nRow >= 0)
        {
            return dataBook.getDataRow(nRow);
        }
        else
        {
            return null;
        }    
    }
    
    // Event-Handling --------------------------------------------------------
    
    /**
     * Selects the application for the preview.
     * 
     * @param event The selection event.
     * @throws ModelException If the data book could not be read.
     */
    public void doSelectApplication(DataBookEvent event) throws ModelException
    {
        // Stores null when the selection is cleared.
        setWizardData("APPLICATION_DATAROW", getSelectedApplication());
    }
}
