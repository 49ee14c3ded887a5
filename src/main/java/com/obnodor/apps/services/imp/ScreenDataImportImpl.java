/*
 * SOAP endpoint that performs one screen-driven import per call. It validates the request, starts
 * the named application through ApplicationHandler and logs in. It then opens the screen, calls
 * the screen's import action with the uploaded file, and then its save action. Every failure,
 * including errors the application records without throwing, ends as messages in the response with
 * status 1. Once started, the application is always destroyed.
 */
package com.obnodor.apps.services.imp;

import com.obnodor.apps.services.AbstractService;
import com.obnodor.apps.services.MultiMessageException;
import com.obnodor.apps.services.app.ApplicationHandler;
import com.obnodor.rad.server.http.HttpContext;
import com.obnodor.util.type.StringUtil;

import javax.annotation.Resource;
import javax.jws.WebService;
import javax.xml.ws.WebServiceContext;
import javax.xml.ws.handler.MessageContext;
import javax.xml.ws.soap.MTOM;

import jvx.rad.application.IWorkScreen;

/**
 * The implementation of the {@link ScreenDataImport} interface.
 * <ol>
 *    <li>There will be an user login.</li>
 *    <li>The screen will be opened an the work screen class will be returned.</li>
 *    <li>The import method of the work screen class will be called (with a file)</li>
 *    <li>Finally the save/apply/post method will be called.</li>
 * </ol> 
 */
@MTOM
@WebService(name = "DataImport", serviceName = "DataImportService", portName = "DataImportPort", 
            endpointInterface = "com.obnodor.apps.services.imp.ScreenDataImport", 
            targetNamespace = "http://visionx.obnodor.com/services/wsdImport/1.0")
public class ScreenDataImportImpl extends AbstractService implements ScreenDataImport
{

    //****************************************************************************************************
    //Members
    //****************************************************************************************************

    /** the web service context. */
    @Resource(name = "wsContext")
    WebServiceContext wsCtxt;
    
    //****************************************************************************************************
    //Public methods
    //****************************************************************************************************
    
    /**
     * {@inheritDoc}
     */
    public DataImportResponse doImport(DataImportRequest pRequest)
    {
        // Wraps the servlet request and response of the current call; it is released in the outer
        // finally whatever the outcome.
        HttpContext context = new HttpContext(wsCtxt.getMessageContext().get(MessageContext.SERVLET_REQUEST), 
                                              wsCtxt.getMessageContext().get(MessageContext.SERVLET_RESPONSE));
       
        try 
        {
            // Draws a fresh trace id for each call, so all log lines of one import share one
            // prefix.
            initLogging();
            
            DataImportResponse response = new DataImportResponse(); 
            
            // Collects every problem with the request before anything starts; an application is
            // started only when the response is still valid after all checks.
            validateRequest(pRequest, response);
            
            if (response.isValid())
            {
                try 
                {
                    // If the application cannot be started, the outer catch reports it, and no
                    // destroy is needed because no handler exists.
                    ApplicationHandler handler = new ApplicationHandler(this, pRequest.getApplicationName());
                    
                    try 
                    {
                        // A rejected login skips the screen steps without throwing; the reason is
                        // picked up by checkError in the finally block.
                        if (handler.login(pRequest.getUserName(), pRequest.getPassword()))
                        {
                            IWorkScreen ws = handler.openScreen(pRequest.getScreenName());
                            
                            // The import runs before the save on the same screen instance.
                            handler.callImport(ws, pRequest.getImportAction(), pRequest.getFileName(), pRequest.getDataHandler().getInputStream());
                            handler.callSave(ws, pRequest.getSaveAction());
                        }
                    } 
                    catch (Throwable th)
                    {
                        // Logged with the trace id before being turned into response messages.
                        error(th);
                        
                        handleException(response, th);
                    }
                    finally 
                    {
                        try 
                        {
                            // Runs on success and failure alike, so an error recorded inside the
                            // application adds its message even when no exception reached this
                            // method. Its exceptions go into the response but are not logged.
                            handler.checkError();
                        }
                        catch (Throwable th1)
                        {
                            handleException(response, th1);
                        }
                        finally 
                        {
                            // Destroys the application even when checkError throws.
                            handler.destroy();
                        }
                    }    
                }
                catch (Throwable th)
                {
                    error(th);
                    
                    // The response gets only this generic message; the cause is recorded only in
                    // the log.
                    response.addMessage("Can't start application '" + pRequest.getApplicationName() + "'!");
                    // Status 1 marks a failed import and is set on every failure path.
                    response.setStatus(1);
                }
            }
            
            return response;
        } 
        finally
        {
            context.release();
        }
    } //doImport

    //****************************************************************************************************
    //Private methods
    //****************************************************************************************************

    /**
     * Validates the given request.
     * 
     * @param pRequest the request to validate
     * @param pResponse the response to set statuses
     */
    private void validateRequest(DataImportRequest pRequest, DataImportResponse pResponse)
    {
        // The checks are independent, so a request missing both userName and fileName gets two
        // messages, and the status is set to 1 each time.
        if (StringUtil.isEmpty(pRequest.getApplicationName()))
        {
            pResponse.addMessage("Property 'applicationName' can't be empty!");
            pResponse.setStatus(1);
        }
        
        if (StringUtil.isEmpty(pRequest.getUserName()))
        {
            pResponse.addMessage("Property 'userName' can't be empty!");
            pResponse.setStatus(1);
        }
        
        if (StringUtil.isEmpty(pRequest.getPassword()))
        {
            pResponse.addMessage("Property 'password' can't be empty!");
            pResponse.setStatus(1);
        }
        
        if (StringUtil.isEmpty(pRequest.getScreenName()))
        {
            pResponse.addMessage("Property 'screenName' can't be empty!");
            pResponse.setStatus(1);
        }
        
        if (StringUtil.isEmpty(pRequest.getImportAction()))
        {
            pResponse.addMessage("Property 'importAction' can't be empty!");
            pResponse.setStatus(1);
        }
        
        if (StringUtil.isEmpty(pRequest.getSaveAction()))
        {
            pResponse.addMessage("Property 'saveAction' can't be empty!");
            pResponse.setStatus(1);
        }
        
        if (StringUtil.isEmpty(pRequest.getFileName()))
        {
            pResponse.addMessage("Property 'fileName' can't be empty!");
            pResponse.setStatus(1);
        }
        
        // The file content is the only property checked for null rather than emptiness.
        if (pRequest.getDataHandler() == null)
        {
            pResponse.addMessage("Property 'dataHandler' can't be empty!");
            pResponse.setStatus(1);
        }
    } //validateRequest
    
    /**
     * Handles an exception.
     * 
     * @param pResponse the response
     * @param pThrowable the exception
     */
    private void handleException(DataImportResponse pResponse, Throwable pThrowable)
    {
        //check for multi messages
        if (pThrowable instanceof MultiMessageException)
        {
            // Each collected message becomes its own response entry; the exception's own detail
            // message is not used.
            for (String sMessage : ((MultiMessageException)pThrowable).getMessages())
            {
                pResponse.addMessage(sMessage);
            }
        }
        else 
        {
            String sMessage = pThrowable.getMessage();
            
            if (!StringUtil.isEmpty(sMessage))
            {
                if (pThrowable instanceof NoSuchMethodException)
                {
                    // Prefixes reflective lookup failures, giving for example "Method was not
                    // found: " followed by the exception message.
                    pResponse.addMessage("Method was not found: " + sMessage);
                }
                else
                {
                    pResponse.addMessage(pThrowable.getMessage());
                }
            }
            else
            {
                // Without a message, the simple class name is used with a trailing "Exception"
                // removed. For example, NullPointerException (20 chars) is cut at 11 to
                // "NullPointer".
                String sClassName = pThrowable.getClass().getSimpleName();
                
                if (sClassName.endsWith("Exception"))
                {
                    sClassName = sClassName.substring(0, sClassName.length() - 9);
                }
                
                pResponse.addMessage(sClassName);
            }
        }
        
        // Every handled exception marks the response as failed, even when no message was added.
        pResponse.setStatus(1);
    } //handleException
    
} //ScreenDataImportImpl
