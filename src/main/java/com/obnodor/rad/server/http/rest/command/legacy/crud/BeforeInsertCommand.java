package com.obnodor.rad.server.http.rest.command.legacy.crud;

import com.obnodor.rad.server.http.rest.AbstractCommandRouter;
import com.obnodor.rad.server.http.rest.bean.request.ApplicationRequest;
import com.obnodor.rad.server.http.rest.bean.response.ApplicationResponse;

import java.util.List;

import jvx.rad.model.IDataBook;
import jvx.rad.model.ModelException;
import jvx.rad.util.ExceptionHandler;

/**
 * A {@link BeforeInsertCommand} defines the actions before an insert.
 * 
 * @see AbstractCRUDCommand
 */
public class BeforeInsertCommand extends AbstractCRUDCommand
{
    
    /**
     * Constructor.
     * 
     * @param pRouter
     *            the {@link AbstractCommandRouter}
     * @param pRequest
     *            the {@link ApplicationRequest}
     */
    public BeforeInsertCommand(AbstractCommandRouter pRouter, ApplicationRequest pRequest)
    {
        super(pRouter, pRequest);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void updateUI() throws Throwable
    {
        IDataBook book = getTable().getDataBook();
        // Unsaved changes from an earlier request are discarded first, so the insert starts from a
        // clean state.
        book.restoreAllRows();
        
        // Insert a new data row.
        try
        {
            // The argument is false, and the new row feeds the form built in addResponse.
            book.insert(false);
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
        addFormResponse(pResponse);
    }
    
}
