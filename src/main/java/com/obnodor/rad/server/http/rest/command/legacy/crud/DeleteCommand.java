package com.obnodor.rad.server.http.rest.command.legacy.crud;

import com.obnodor.rad.server.http.rest.AbstractCommandRouter;
import com.obnodor.rad.server.http.rest.analyze.legacy.ServerUtil;
import com.obnodor.rad.server.http.rest.bean.request.ApplicationRequest;
import com.obnodor.rad.server.http.rest.bean.request.api.legacy.crud.CRUDRequest;
import com.obnodor.rad.server.http.rest.bean.response.ApplicationResponse;
import com.obnodor.rad.server.http.rest.bean.response.api.legacy.crud.ModificationResponse;

import java.util.List;

import jvx.rad.model.IDataBook;
import jvx.rad.model.ModelException;
import jvx.rad.util.ExceptionHandler;

/**
 * A {@link DeleteCommand} defines the actions of a delete.
 * 
 * @see AbstractCRUDCommand
 */
public class DeleteCommand extends AbstractCRUDCommand
{

    /**
     * Constructor.
     * 
     * @param pRouter
     *            the {@link AbstractCommandRouter}
     * @param pRequest
     *            the {@link ApplicationRequest}
     */
    public DeleteCommand(AbstractCommandRouter pRouter, ApplicationRequest pRequest)
    {
        super(pRouter, pRequest);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void updateUI() throws Throwable
    {
        CRUDRequest request = getRequest().cast(CRUDRequest.class);
        
        // The table's book, or for a work screen its data book, as the base class selects it.
        IDataBook book = getDataBook();

        book.restoreAllRows();
        
        // Selects the specified row, deletes it and saves.
        try
        {
            // The row is matched using both old and new cells. A failure in select, delete or save
            // is raised again, with no restore.
            ServerUtil.selectRow(book, request.getOldCells(), request.getNewCells());
            book.delete();
            book.saveAllRows();
        }
        catch (ModelException me)
        {
            ExceptionHandler.raise(me);
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void addResponse(List<ApplicationResponse> pResponse) throws Throwable
    {
        CRUDRequest request = getRequest().cast(CRUDRequest.class);

        ModificationResponse mod = new ModificationResponse();
        mod.setComponentId(request.getComponentId());
        // The response cells are read from the book after the delete, following the current
        // selection.
        mod.setNewCells(createCells(request.getNewCells()));

        pResponse.add(mod);
    }
    
}
