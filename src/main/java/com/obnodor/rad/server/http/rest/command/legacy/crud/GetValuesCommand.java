/*
 * Reads chosen column values of one record. updateUI looks up the table by component id and
 * selects the row matching the request's primary key. addResponse looks the table up again and
 * returns the converted values of the requested columns from the book's selected row. The two
 * methods share no field; the only link between them is the book's row selection. It extends
 * AbstractCommand directly, so no restore or save logic is involved.
 */
package com.obnodor.rad.server.http.rest.command.legacy.crud;

import com.obnodor.rad.server.http.rest.AbstractCommandRouter;
import com.obnodor.rad.server.http.rest.Util;
import com.obnodor.rad.server.http.rest.analyze.legacy.ServerUtil;
import com.obnodor.rad.server.http.rest.bean.request.ApplicationRequest;
import com.obnodor.rad.server.http.rest.bean.request.api.legacy.crud.GetValuesRequest;
import com.obnodor.rad.server.http.rest.bean.response.ApplicationResponse;
import com.obnodor.rad.server.http.rest.bean.response.api.legacy.crud.GetValuesResponse;
import com.obnodor.rad.server.http.rest.transfer.base.command.AbstractCommand;
import com.obnodor.util.ArrayUtil;

import java.util.List;

import jvx.rad.model.IDataBook;
import jvx.rad.model.ModelException;
import jvx.rad.ui.control.ITable;
import jvx.rad.util.ExceptionHandler;

/**
 * A {@link GetValuesCommand} reads the values of a record, which are specified. 
 */
public class GetValuesCommand extends AbstractCommand
{

    /**
     * Constructor.
     * 
     * @param pRouter
     *            the {@link AbstractCommandRouter}
     * @param pRequest
     *            the {@link ApplicationRequest}
     */
    public GetValuesCommand(AbstractCommandRouter pRouter, ApplicationRequest pRequest)
    {
        super(pRouter, pRequest);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updateUI() throws ModelException
    {
        GetValuesRequest request = getRequest().cast(GetValuesRequest.class);
        // The lookup result is cast to ITable; a null result passes the cast and is caught by the
        // check below.
        ITable table = (ITable)Util.getComponentById(getLauncher(), request);
        
        if (table == null)
        {
            // A missing table aborts the command with the requested id in the message.
            throw new IllegalArgumentException("Table with component id '" + request.getComponentId() + "' was not found!");
        }
        
        IDataBook book = table.getDataBook();
        
        try
        {
            // Select the specified row at the server.
            ServerUtil.selectRow(book, request.getPrimaryKey());
        }
        catch (ModelException me)
        {
            // A selection error is handed to ExceptionHandler.raise instead of being thrown from
            // here.
            ExceptionHandler.raise(me);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addResponse(List<ApplicationResponse> pResponse) throws Exception
    {
        GetValuesRequest request = getRequest().cast(GetValuesRequest.class);
        
        // The table is resolved again here rather than kept from updateUI.
        IDataBook book = ((ITable)Util.getComponentById(getLauncher(), request)).getDataBook();
        
        // A null column list produces an empty values list.
        List<String> liColumnNames = request.getColumnNames();
        
        List<Object> liValues = new ArrayUtil<Object>();
        
        if (liColumnNames != null)
        {
	        for (int i = 0; i < liColumnNames.size(); i++)
	        {
	            // The values keep the order of the requested names, each passed through
	            // ServerUtil.convertValue; names [A, B] give [value of A, value of B].
	            liValues.add(ServerUtil.convertValue(book.getValue(liColumnNames.get(i))));
	        }
        }
	        
        GetValuesResponse gvrValues = new GetValuesResponse();
        gvrValues.setValues(liValues);
        
        // A response is added even when it holds no values.
        pResponse.add(gvrValues);
    }
    
}
