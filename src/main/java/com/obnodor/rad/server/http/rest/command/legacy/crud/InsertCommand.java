/*
 * Saves a new record. updateUI writes the request's new cells into the book found by getDataBook
 * and saves it, without restoring when the save fails. addResponse returns cells built by
 * createCells from the row selected after the save.
 */
package com.obnodor.rad.server.http.rest.command.legacy.crud;

import com.obnodor.rad.server.http.rest.AbstractCommandRouter;
import com.obnodor.rad.server.http.rest.bean.request.ApplicationRequest;
import com.obnodor.rad.server.http.rest.bean.request.api.legacy.crud.CRUDRequest;
import com.obnodor.rad.server.http.rest.bean.response.ApplicationResponse;
import com.obnodor.rad.server.http.rest.bean.response.api.legacy.crud.ModificationResponse;

import java.util.List;

/**
 * An {@link InsertCommand} defines the actions during insert.
 * 
 * @see AbstractCRUDCommand
 */
public class InsertCommand extends AbstractCRUDCommand
{
    
    /**
     * Constructor.
     * 
     * @param pRouter
     *            the {@link AbstractCommandRouter}
     * @param pRequest
     *            the {@link ApplicationRequest}
     */
    public InsertCommand(AbstractCommandRouter pRouter, ApplicationRequest pRequest)
    {
        super(pRouter, pRequest);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void updateUI() throws Throwable
    {
        // setValues is called with restore disabled, so a failed save leaves the entered values in
        // the book while the exception still propagates.
        CRUDRequest request = getRequest().cast(CRUDRequest.class);
        
		// Change the data book and save it.
		setValues(request.getNewCells(), false);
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
        // The cells cover the primary key, master reference and mobile view columns, plus the
        // request's own columns, all read from the selected row.
        mod.setNewCells(createCells(request.getNewCells()));
        
        pResponse.add(mod);
    }
    
}
