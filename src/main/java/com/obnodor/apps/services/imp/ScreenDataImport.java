package com.obnodor.apps.services.imp;

import javax.jws.WebParam;
import javax.jws.WebService;

/**
 * The <code>ScreenDataImport</code> interface defines the signature for a data import operation.
 * A <code>ProjX</code> application will be started and a screen will be opened.
 * <ol>
 *    <li>There will be an user login.</li>
 *    <li>The screen will be opened an the work screen class will be returned.</li>
 *    <li>The import method of the work screen class will be called (with a file)</li>
 *    <li>Finally the save/apply/post method will be called.</li>
 * </ol> 
 */
@WebService
public interface ScreenDataImport
{

    //****************************************************************************************************
    //Public methods
    //****************************************************************************************************
    
    /**
     * Performs an import handling.
     * 
     * @param pRequest the request
     * @return the response
     */
    public DataImportResponse doImport(@WebParam(name = "request") DataImportRequest pRequest);
    
} //ScreenDataImport
