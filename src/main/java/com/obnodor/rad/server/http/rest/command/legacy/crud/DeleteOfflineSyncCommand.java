package com.obnodor.rad.server.http.rest.command.legacy.crud;

import com.obnodor.rad.server.http.rest.AbstractCommandRouter;
import com.obnodor.rad.server.http.rest.analyze.legacy.ServerUtil;
import com.obnodor.rad.server.http.rest.bean.request.ApplicationRequest;
import com.obnodor.rad.server.http.rest.bean.request.api.legacy.crud.OfflineSyncCRUDRequest;
import com.obnodor.rad.server.http.rest.bean.response.ApplicationResponse;
import com.obnodor.rad.server.http.rest.bean.response.api.legacy.crud.ModificationResponse;

import java.util.List;

import jvx.rad.model.IDataBook;
import jvx.rad.model.ModelException;
import jvx.rad.util.ExceptionHandler;

/**
 * The {@link DeleteOfflineSyncCommand} defines the actions of a delete in offline sync mode.
 * 
 * @see AbstractOfflineSyncCRUDCommand
 */
public class DeleteOfflineSyncCommand extends AbstractOfflineSyncCRUDCommand
{
    
    /**
     * Constructor.
     * 
     * @param pRouter
     *            the {@link AbstractCommandRouter}
     * @param pRequest
     *            the {@link ApplicationRequest}
     */
    public DeleteOfflineSyncCommand(AbstractCommandRouter pRouter, ApplicationRequest pRequest)
    {
        super(pRouter, pRequest);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void updateUI() throws Throwable
    {
        // Update and save the data book.
        super.updateUI();
        
        // The table's book, or for a work screen its data book, as the base class selects it.
        IDataBook book = getDataBook();
        OfflineSyncCRUDRequest request = getRequest().cast(OfflineSyncCRUDRequest.class);

        // Select the modified row.
        ServerUtil.selectRow(book, request.getOldCells());
        
        // Delete and save the item.
        try
        {
            book.delete();
            book.saveAllRows();
        }
        catch (ModelException me)
        {
            // Restore the old item.
            restoreSilent(book);
            ExceptionHandler.raise(me);
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void addResponse(List<ApplicationResponse> pResponse) throws Throwable
    {
        OfflineSyncCRUDRequest request = getRequest().cast(OfflineSyncCRUDRequest.class);
        
        ModificationResponse mod = new ModificationResponse();
        mod.setComponentId(request.getComponentId());
        mod.setNewCells(createCells(request.getNewCells()));
        
        pResponse.add(mod);
    }
    
}
