/*
 * Receives feedback sent by a client and passes it to the FeedbackConnector found as the
 * application's 'mobileFeedback' dynamic content, if there is one. All the work happens in init,
 * which dispatches on the request name. updateUI does nothing, and because isUpdateUI returns
 * false, the base class does not update the user activity time for this command.
 */
package com.obnodor.rad.server.http.rest.transfer.base.command;

import com.obnodor.apps.projx.ProjX;
import com.obnodor.rad.server.http.rest.AbstractCommandRouter;
import com.obnodor.rad.server.http.rest.bean.request.ApplicationRequest;
import com.obnodor.rad.server.http.rest.bean.request.NamedRequest;
import com.obnodor.rad.server.http.rest.bean.request.api.ErrorFeedbackRequest;
import com.obnodor.rad.server.http.rest.bean.request.api.UserFeedbackRequest;
import com.obnodor.rad.server.http.rest.object.FeedbackConnector;

import java.util.Map;

/**
 * The Class FeedbackCommand.
 */
public class FeedbackCommand extends AbstractCommand
{

    /**
     * @see com.obnodor.rad.server.http.rest.transfer.base.command.AbstractCommand#AbstractCommand(com.obnodor.rad.server.http.rest.AbstractCommandRouter,
     *      com.obnodor.rad.server.http.rest.bean.request.ApplicationRequest)
     */
    public FeedbackCommand(AbstractCommandRouter pRouter, ApplicationRequest pRequest)
    {
        super(pRouter, pRequest);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updateUI() throws Throwable
    {
        //Do nothing
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isUpdateUI()
    {
        return false;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void init() throws Throwable
    {
        super.init();
        
        NamedRequest nr = (NamedRequest)getRequest().cast(NamedRequest.class);
        
        if (nr.isRequest("feedback.user"))
        {
            handle((UserFeedbackRequest)nr.cast(UserFeedbackRequest.class)); 
        }
        else if (nr.isRequest("feedback.error"))
        {
            handle((ErrorFeedbackRequest)nr.cast(ErrorFeedbackRequest.class));
        }
        else
        {
            // Any other request name fails the command.
            throw new UnsupportedOperationException("Unknown name '" + nr.getName() + "'!");
        }
    }
    
    /**
     * Handles a user feedback.
     * 
     * @param pRequest the request
     */
    protected void handle(UserFeedbackRequest pRequest)
    {
        // The text is logged at info level even when no connector is configured.
        info(pRequest.getText());

        ProjX projx = (ProjX)getLauncher().getApplication();
        FeedbackConnector fbc = (FeedbackConnector)projx.getDynamicContent("mobileFeedback");
        
        if (fbc != null)
        {
            fbc.user(projx.getUserName(), pRequest.getText(), pRequest.getImage());
        }
    }
    
    /**
     * Handles an error feedback.
     * 
     * @param pRequest the request
     */
    protected void handle(ErrorFeedbackRequest pRequest)
    {
        StringBuilder sb = new StringBuilder();
        
        for (Map.Entry<String, Object> entry : pRequest.entrySet())
        {
            String sKey = entry.getKey();
            
            // Every request entry except 'name' and 'clientId' becomes a 'key = value' line,
            // separated by newlines: entries message=x and code=5 give 'message = x' and 'code =
            // 5' on two lines, in entrySet order.
            if (!"name".equals(sKey) && !"clientId".equals(sKey))
            {
                if (sb.length() > 0)
                {
                    sb.append("\n");
                }
                
                sb.append(sKey);
                sb.append(" = ");
                sb.append(entry.getValue());
            }
        }
        
        ProjX projx = (ProjX)getLauncher().getApplication();
        
        // The text is logged as an error whether or not a connector exists to forward it to.
        error(sb);

        FeedbackConnector fbc = (FeedbackConnector)projx.getDynamicContent("mobileFeedback");
        if (fbc != null)
        {
            fbc.systemError(projx.getUserName(), sb.toString());
        }
    }

}   // FeedbackCommand
