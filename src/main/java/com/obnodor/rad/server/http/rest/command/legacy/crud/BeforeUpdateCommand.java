/*
 * Prepares a row for editing. updateUI drops pending changes in the table's book and then selects
 * the row matching the request's primary key. addResponse sends that row as a form through
 * addFormResponse.
 */
package com.obnodor.rad.server.http.rest.command.legacy.crud;

import com.obnodor.rad.server.http.rest.AbstractCommandRouter;
import com.obnodor.rad.server.http.rest.analyze.legacy.ServerUtil;
import com.obnodor.rad.server.http.rest.bean.request.ApplicationRequest;
import com.obnodor.rad.server.http.rest.bean.request.api.legacy.crud.BeforeUpdateRequest;
import com.obnodor.rad.server.http.rest.bean.response.ApplicationResponse;

import java.util.List;

import jvx.rad.model.IDataBook;
import jvx.rad.model.ModelException;
import jvx.rad.util.ExceptionHandler;

/**
 * A {@link BeforeUpdateCommand} defines the actions before an update.
 * 
 * @see AbstractCRUDCommand
 */
public class BeforeUpdateCommand extends AbstractCRUDCommand
{
    
    /**
     * Constructor.
     * 
     * @param pRouter
     *            the {@link AbstractCommandRouter}
     * @param pRequest
     *            the {@link ApplicationRequest}
     */
    public BeforeUpdateCommand(AbstractCommandRouter pRouter, ApplicationRequest pRequest)
    {
        super(pRouter, pRequest);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void updateUI() throws Throwable
    {
        BeforeUpdateRequest request = getRequest().cast(BeforeUpdateRequest.class);
        
        IDataBook book = getTable().getDataBook();
        
        // All pending changes are discarded first, so edits left from an earlier form are not
        // carried into the row about to be edited.
        book.restoreAllRows();
        
        // Selects the specified row.
        try
        {
            // A selection error is handed to ExceptionHandler.raise rather than thrown from here.
            ServerUtil.selectRow(book, request.getPrimaryKey());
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
        // The form reflects the row selected in updateUI.
        addFormResponse(pResponse);
    }
    
}
