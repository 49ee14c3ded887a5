/*
 * Turns the application's visible error into response entries. If any error text or exception
 * indicates an expired session, the whole response list is replaced by a single SessionExpired.
 * Otherwise, existing silent-abort ErrorViews are removed and one ErrorView is appended with the
 * translated message and, optionally, details. A visible error without throwables yields a generic
 * invalid-state view. Unless message support is enabled, the error is closed once it has been
 * reported.
 */
package com.obnodor.rad.server.http.rest.transfer.partial.analyze;

import com.obnodor.apps.projx.ProjX;
import com.obnodor.rad.server.http.rest.ApplicationResource;
import com.obnodor.rad.server.http.rest.MobileLauncher;
import com.obnodor.rad.server.http.rest.Util;
import com.obnodor.rad.server.http.rest.bean.application.ui.ErrorRecord;
import com.obnodor.rad.server.http.rest.bean.request.ApplicationRequest;
import com.obnodor.rad.server.http.rest.bean.response.ApplicationResponse;
import com.obnodor.rad.server.http.rest.bean.response.api.message.ErrorView;
import com.obnodor.rad.server.http.rest.bean.response.api.message.SessionExpired;
import com.obnodor.rad.server.http.rest.transfer.base.analyze.AbstractAnalyzer;
import com.obnodor.rad.server.security.AbstractSecurityManager;
import com.obnodor.util.ArrayUtil;
import com.obnodor.util.type.ExceptionUtil;
import com.obnodor.util.type.StringUtil;

import java.util.List;

import jvx.rad.remote.SessionExpiredException;

/**
 * The <code>ErrorAnalyzer</code> creates an {@link com.obnodor.rad.application.Error} response.
 * 
 *
 */
public class ErrorAnalyzer extends AbstractAnalyzer
{
	/** is full support of messages configured. */
	private boolean bFullSupport;
	
	/**
	 * Constructor for the management object of error.
	 * 
	 * @param pResource current application resource 
	 * @param pRequest current request data
	 */
	protected ErrorAnalyzer(ApplicationResource pResource, ApplicationRequest pRequest)
	{
		super(pResource, pRequest);
		
		// Read once at construction, so the flag holds for every analyze call on this instance.
		bFullSupport = getClientProperties().isPropertyEnabled("messageSupport");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void analyze(List<ApplicationResponse> pResponse) throws Throwable
	{
        MobileLauncher launcher = getLauncher();
        ProjX projx = (ProjX)launcher.getApplication();
        com.obnodor.rad.application.Error error = projx.getError();
        Throwable[] th;
        String sMessage;
        String[] sMessages;
        ErrorView eview;
        ApplicationResponse resp;
        List<ErrorRecord> liExceptions; 
        boolean bError;
        
        // Nothing is added when there is no error or it is not visible.
        if (error != null && error.isVisible())
        {
        	th = error.getErrors();
            
        	if (th.length > 0)
        	{
	        	sMessage = error.getMessage();
	        	sMessages = error.getMessages();
	        	
	        	// One record per throwable, paired with the message at the same index, so
	        	// sMessages must hold at least as many entries as th.
	        	liExceptions = new ArrayUtil<ErrorRecord>();
	        	
	        	// Lower-casing first makes the match case-insensitive for the overall message.
	        	bError = StringUtil.like(sMessage.toLowerCase(), "session expired '*'");
	        	
	        	for (int i = 0; i < th.length; i++)
	        	{
					liExceptions.add(new ErrorRecord(sMessages[i], th[i]));

					// Once expiry is detected the checks stop, but the loop still finishes
					// building the records.
					if (!bError && 
						(th[i] instanceof SessionExpiredException || 
	        			 th[i].getMessage() != null && StringUtil.like(th[i].getMessage().toLowerCase(), "session expired '*'")))
		        	{
	        			bError = true;
		        	}
	        	}
	        	
	        	if (bError)
	        	{
	        		// Earlier responses are discarded so the client receives only the expiry
	        		// notice.
	        		pResponse.clear();
	        		pResponse.add(new SessionExpired());
	        	}
	        	else
	        	{
		        	// Iterating backwards keeps the indexes valid while silent-abort views are
		        	// removed.
		        	for (int i = pResponse.size() - 1; i >= 0; i--)
		        	{
		        		resp = pResponse.get(i);
		        		
		        		if (resp instanceof ErrorView)
		        		{
		        			if (((ErrorView)resp).isSilentAbort())
		        			{
		        				pResponse.remove(i);
		        			}
		        		}
		        	}
		        	
		        	eview = new ErrorView(error.translate(sMessage));
	    			eview.setComponentId(Util.getComponentId(error));
		        	
			        if (error.isDetailsVisible())
			        {
			        	// Details are built from the first throwable only, while every throwable
			        	// goes into the exception list.
			        	eview.setDetails(ExceptionUtil.dump(AbstractSecurityManager.prepareException(th[0], true), false));
			        	eview.setExceptions(liExceptions);
			        }
			        
			        pResponse.add(eview);
	        	}
        	}
        	else
        	{
        		pResponse.add(new ErrorView("Invalid application state!"));
        	}
        	
        	// This runs after either branch, including the session-expired case.
        	if (!bFullSupport)
        	{
        		//close error if no full message support
        		projx.close(error);
        	}
        }
    }
}
