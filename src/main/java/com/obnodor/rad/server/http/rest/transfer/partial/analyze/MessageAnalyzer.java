package com.obnodor.rad.server.http.rest.transfer.partial.analyze;

import com.obnodor.apps.projx.ProjX;
import com.obnodor.rad.application.Message;
import com.obnodor.rad.server.http.rest.ApplicationResource;
import com.obnodor.rad.server.http.rest.MobileLauncher;
import com.obnodor.rad.server.http.rest.Util;
import com.obnodor.rad.server.http.rest.bean.request.ApplicationRequest;
import com.obnodor.rad.server.http.rest.bean.response.ApplicationResponse;
import com.obnodor.rad.server.http.rest.bean.response.api.CloseFrameResponse;
import com.obnodor.rad.server.http.rest.bean.response.api.message.ErrorView;
import com.obnodor.rad.server.http.rest.bean.response.api.message.InformationView;
import com.obnodor.rad.server.http.rest.bean.response.api.message.MessageDialog;
import com.obnodor.rad.server.http.rest.transfer.base.analyze.AbstractAnalyzer;

import java.util.List;

import jvx.rad.genui.component.UIButton;
import jvx.rad.model.IDataRow;
import jvx.rad.ui.IContainer;
import jvx.rad.ui.component.IButton;
import jvx.rad.ui.control.IEditor;
import jvx.rad.ui.event.UIWindowEvent;
import jvx.rad.ui.event.type.window.IWindowClosedListener;

/**
 * The <code>MessageAnalyzer</code> analyzes if the current application has messages which should be shown on devices. If the client
 * has no full message support, only <em>simple</em> messages are sent and all messages will be closed. Otherwise the message dialogs
 * will be created and sent as response.
 */
public class MessageAnalyzer extends AbstractAnalyzer
{ 
    
    /** flag if the client supports message dialogs. */
    private boolean bFullSupport;
	

	/**
	 * Creates a new instance of <code>MessageAnalyzer</code>.
	 *
	 * @param pResource the application resource
	 * @param pRequest the application request
	 */
    protected MessageAnalyzer(ApplicationResource pResource, ApplicationRequest pRequest)
    {
        super(pResource, pRequest);
        
        // Read once per analyzer instance. analyze does not check the client property again.
        bFullSupport = getClientProperties().isPropertyEnabled("messageSupport");
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void analyze(List<ApplicationResponse> pResponse)
    {
        if (bFullSupport)
        {
            analyzeMessages(pResponse);
        }
        else
        {
            analyzeSimpleMessages(pResponse);
        }
    }
    
    /**
     * Analyzes all messages and sends them as response.
     * 
     * @param pResponse the list of responses
     */
    private void analyzeMessages(List<ApplicationResponse> pResponse)
    {
        MobileLauncher launcher = getLauncher();
        ProjX projx = (ProjX)launcher.getApplication();
        
        List<Message> liMessages = projx.getMessages();
        
        // A null message list produces no responses.
        if (liMessages != null)
        {
            Message msg;
    
            for (int i = 0, cnt = liMessages.size(); i < cnt; i++)
            {
                msg = liMessages.get(i);
                
                MessageDialog mdg = new MessageDialog();
                mdg.setComponentId(Util.getComponentId(msg));
                mdg.setTitle(msg.translate(msg.getTitle()));
                mdg.setMessage(msg.translate(msg.getText()));
                mdg.setClosable(msg.isClosable());
                mdg.setResizable(msg.isResizable());
                mdg.setIconType(msg.getIconType());
                mdg.setButtonType(msg.getButtonType());
                
                if (msg.getDataRow() != null)
                {
                	// The input editor is looked up by the name "input" inside the message
                	// resource, so the resource must be an IContainer.
                	IEditor edit = (IEditor)launcher.getComponentByName((IContainer)msg.getResource(), "input");
                	
                	// Input fields are sent only when the editor is visible and bound to a data
                	// row. Otherwise the dialog is sent without input.
                	if (edit != null && edit.isVisible())
                	{
	                	IDataRow row = edit.getDataRow();
	                	
	                	if (row != null)
	                	{
		                	mdg.setInputLabel(msg.getInputLabel());
		                	mdg.setDataProvider(launcher.getDataRowName(row));
							mdg.setColumnName(edit.getColumnName());
	                	}
                	}
                }
                
                // The stored marker stops a second listener from being registered when the same
                // open message is analyzed again.
                if (msg.getObject("#closedListener#") == null)
                {
                    //put a listener to get notified when the dialog is closed
                    CloseListener listener = new CloseListener(launcher);
                    msg.eventWindowClosed().addListener(listener);
                    
	                msg.putObject("#closedListener#", listener);
                }
                
                // A button that is missing, hidden or has no action listener leaves its id and
                // text unset in the dialog.
                UIButton but = msg.getOKButton();
                if (isActionSet(but))
                {
                    mdg.setOkComponentId(Util.getComponentId(but));
                    mdg.setOkText(but.translate(but.getText()));
                }
                
                but = msg.getNotOKButton();
                if (isActionSet(but))
                {
                    mdg.setNotOkComponentId(Util.getComponentId(but));
                    mdg.setNotOkText(but.translate(but.getText()));
                }
                
                but = msg.getCancelButton();
                if (isActionSet(but))
                {
                    mdg.setCancelComponentId(Util.getComponentId(but));
                    mdg.setCancelText(but.translate(but.getText()));
                }
                
                pResponse.add(mdg);
            }
        }
    }
    
    /**
     * Analyzes all messages and sends them as response, if they are simple messages.
     * 
     * @param pResponse the list of responses
     */
    private void analyzeSimpleMessages(List<ApplicationResponse> pResponse)
    {
        MobileLauncher launcher = getLauncher();
        ProjX projx = (ProjX)launcher.getApplication();
        
        List<Message> liMessages = projx.getMessages();
        
        if (liMessages != null)
        {
            Message msg;
    
            for (int i = 0, cnt = liMessages.size(); i < cnt; i++)
            {
                msg = liMessages.get(i);
                
                // information or error icon, each with the plain button type
                if (msg.getIconType() == 0 && msg.getButtonType() == 6)
                {
                    InformationView iview = new InformationView();
                    iview.setMessage(msg.translate(msg.getText()));
                    
                    pResponse.add(iview);
                }
                else if (msg.getIconType() == 2 && msg.getButtonType() == 6)
                {
                    ErrorView eview = new ErrorView();
                    eview.setMessage(msg.translate(msg.getText()));
                    
                    pResponse.add(eview);
                }
            }
        }

        // This runs even when the list is null. It closes every message, including those not sent
        // because their icon and button types did not match.
        projx.doCloseAllMessages();
    }
    
    /**
     * Does the given button is visibly and has an action set?.
     * 
     * @param pButton the button
     * @return <code>true</code> if the button is set otherwise <code>false</code>
     */
    private boolean isActionSet(IButton pButton)
    {
        // A button counts only if it is visible and at least one action listener is registered.
        return pButton != null && pButton.isVisible() && pButton.eventAction().getListenerCount() > 0;
    }

    /**
     * <code>CloseListener</code> tells the client that the message dialog has been closed.
     */
    private static final class CloseListener implements IWindowClosedListener
    {
        /**
         * the mobile launcher
         */
        private MobileLauncher launcher;
        
        /**
         * Creates a new instance of <code>CloseListener</code>.
         *
         * @param pLauncher the mobile launcher
         */
        private CloseListener(MobileLauncher pLauncher)
        {
            launcher = pLauncher;
        }
        
        /**
         * {@inheritDoc}
         */
        public void windowClosed(UIWindowEvent pEvent) throws Throwable
        {
            // The id comes from the closed window, so the client can match it to the dialog sent
            // earlier.
            CloseFrameResponse cfr = new CloseFrameResponse();
            cfr.setComponentId(Util.getComponentId(pEvent.getSource()));
            
            launcher.addResponse(cfr);
        }
    }
}
