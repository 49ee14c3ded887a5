package com.obnodor.rad.server.http.rest.command.legacy.crud;

import com.obnodor.apps.projx.ProjX;
import com.obnodor.apps.projx.screens.DataSourceWorkScreen;
import com.obnodor.rad.server.http.rest.AbstractCommandRouter;
import com.obnodor.rad.server.http.rest.MobileLauncher;
import com.obnodor.rad.server.http.rest.Util;
import com.obnodor.rad.server.http.rest.analyze.legacy.ServerUtil;
import com.obnodor.rad.server.http.rest.bean.request.ApplicationRequest;
import com.obnodor.rad.server.http.rest.bean.request.api.legacy.crud.OfflineSyncCRUDRequest;

import jvx.rad.application.IWorkScreen;
import jvx.rad.model.IDataBook;
import jvx.rad.ui.control.ITable;

/**
 * The {@link AbstractOfflineSyncCRUDCommand} extends the {@link AbstractCRUDCommand} by methods for
 * offline sync requests.
 * 
 * @see AbstractCRUDCommand
 */
public abstract class AbstractOfflineSyncCRUDCommand extends AbstractCRUDCommand
{
    
    /**
     * Constructor.
     * 
     * @param pRouter
     *            the {@link AbstractCommandRouter}
     * @param pRequest
     *            the {@link ApplicationRequest}
     */
    public AbstractOfflineSyncCRUDCommand(AbstractCommandRouter pRouter, ApplicationRequest pRequest)
    {
        super(pRouter, pRequest);
    }
    
    /**
     * Update the UI at the Server.
     * 
     * @throws Throwable
     *             If an error occurs.
     */
    @Override
    public void updateUI() throws Throwable
    {
     // Open the right work screen.
        OfflineSyncCRUDRequest request = getRequest().cast(OfflineSyncCRUDRequest.class);
        // The screen must be open before setSelectedRows looks up its table or data book.
        openWorkScreen(request);
        
        // Save the data book and select the modified rows.
        setSelectedRows(request);
    }
    
    /**
     * Opens the right work screen.
     * 
     * @param pRequest
     *            The request with informations to the work screen.
     * @throws Throwable
     *             If an error occurs while opening a work screen.
     */
    protected void openWorkScreen(OfflineSyncCRUDRequest pRequest) throws Throwable
    {
        MobileLauncher launcher = getLauncher();
        
        ProjX app = (ProjX)launcher.getApplication();
        IWorkScreen[] wosc = app.getWorkScreens();
        
        String sScreenClass = Util.getPrefix(pRequest.getScreenComponentId());

        // Open messages are closed before screens change so none stays tied to a closed screen.
        app.doCloseAllMessages();
        
        boolean bFound = false;
        // Every screen whose class name differs from the requested prefix is closed, so at most
        // the requested screen type stays open.
        for (int i = 0; i < wosc.length; i++)
        {
            // Close other work screens.
            if (!wosc[i].getClass().getName().equals(sScreenClass))
            {
                app.close(wosc[i], true);
            }
            else
            {
                bFound = true;
            }
        }
        
        // launcher.updateUI() is called right after opening so the new screen's components exist
        // before the row lookup.
        if (!bFound)
        {
            // Open a new work screen.
            app.openWorkScreen(sScreenClass);
            //call updateUI here to reach opening the current Screen for sure.
            launcher.updateUI();
        }
    }

    /**
     * Saves the {@link IDataBook} of the requested component and selects the modified rows.
     * 
     * @param pRequest
     *            The request with informations to the table and to the modified objects.
     * @throws Exception
     *             If an error occurs while selecting a modified row.
     */
    protected void setSelectedRows(OfflineSyncCRUDRequest pRequest) throws Exception
    {
    	IDataBook book = null;
    	ITable table = getTable();
    	
    	// This uses the same fallback as getDataBook: the table's book if there is a table,
    	// otherwise the first non-"subStorages" book of the matching DataSourceWorkScreen.
    	if(table != null)
    	{
    		book = table.getDataBook();
    	}
    	else
    	{
        	IWorkScreen workscreen = null;
        	IWorkScreen[] wosc = ((ProjX)getLauncher().getApplication()).getWorkScreens();
            for (IWorkScreen iWorkScreen : wosc)
            {
                if (Util.getComponentId(iWorkScreen).equals(pRequest.getComponentId())){
                    workscreen = iWorkScreen;
                }
            }
            if (workscreen instanceof DataSourceWorkScreen)
            {
                DataSourceWorkScreen dswosc = (DataSourceWorkScreen)workscreen; 
                IDataBook[] books = dswosc.getDataSource().getDataBooks();
                for (IDataBook dataBook : books)
                {
                    if (!dataBook.getName().contains("subStorages"))
                    {
                        book = dataBook;
                        break;
                    }
                }
            }    		
    	}
    	
    	if (book != null)
        {
	        // Pending changes are saved before the rows are selected by their primary keys and old
	        // cells. If no book is found, nothing is saved or selected.
	        book.saveAllRows();
	        
	        // Select the modified row.
	        ServerUtil.selectRows(getLauncher(), pRequest.getPrimaryKeys(), book, pRequest.getOldCells());
        }
    }
    
}
