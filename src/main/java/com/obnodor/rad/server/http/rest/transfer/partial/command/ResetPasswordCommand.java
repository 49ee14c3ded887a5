/*
 * Handles a lost-password request by driving the application's own login UI. updateUI logs out,
 * calls doLostPassword, types the request's identifier into the login panel's user name field and
 * fires the OK button's action, as a user would. addResponse adds the parent's responses first,
 * then the login analyzer's output, so the client receives the resulting login state.
 */
package com.obnodor.rad.server.http.rest.transfer.partial.command;

import com.obnodor.apps.projx.ILogin;
import com.obnodor.apps.projx.ProjX;
import com.obnodor.rad.server.http.rest.AbstractCommandRouter;
import com.obnodor.rad.server.http.rest.MobileLauncher;
import com.obnodor.rad.server.http.rest.bean.request.ApplicationRequest;
import com.obnodor.rad.server.http.rest.bean.request.api.ResetPasswordRequest;
import com.obnodor.rad.server.http.rest.bean.response.ApplicationResponse;
import com.obnodor.rad.server.http.rest.transfer.partial.analyze.IPartialAnalyzerFactory;
import com.obnodor.rad.server.http.rest.transfer.partial.analyze.LoginAnalyzer;

import java.util.List;

import jvx.rad.genui.container.UIPanel;
import jvx.rad.ui.IContainer;
import jvx.rad.ui.component.IButton;
import jvx.rad.ui.component.ITextField;

/**
 * {@link ResetPasswordCommand} will receive the lost password request from the client and forward it to the projx application.
 */
public class ResetPasswordCommand extends AbstractPartialCommand
{

    /**
     * Creates a new instance of this class with the given CommandRouter and
     * {@link ApplicationRequest}.
     * 
     * @param pRouter the {@link AbstractCommandRouter}
     * @param pRequest the {@link ApplicationRequest}
     */
    public ResetPasswordCommand(AbstractCommandRouter pRouter, ApplicationRequest pRequest)
    {
        super(pRouter, pRequest);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void updateUI() throws Throwable 
    {
        MobileLauncher launcher = getLauncher();
        ProjX projx             = (ProjX)launcher.getApplication();
        
        projx.logoutImmediate();
        projx.doLostPassword(null);
        
        ResetPasswordRequest request = (ResetPasswordRequest)getRequest().cast(ResetPasswordRequest.class);

        // The login is read only after logoutImmediate and doLostPassword have run, so its panel
        // and fields are those present after both calls.
        ILogin login         = ((ProjX)launcher.getApplication()).getLogin();
        // The cast assumes the login is a UIPanel; any other ILogin implementation fails here with
        // a ClassCastException.
        IContainer panel     = (IContainer)((UIPanel)login).getResource();
        // Components are found by name, so the login panel must provide a text field named
        // UserName and a button named OK.
        ITextField tfUserName = (ITextField)launcher.getComponentByName(panel, "UserName");
        tfUserName.setText(request.getIdentifier());
        
        IButton butOK = (IButton)launcher.getComponentByName(panel, "OK");
        
        // Runs the button's action on the server, so lost-password handling proceeds without a
        // client click.
        AbstractActionCommand.callAction(butOK);
    }
    
    /**
     * Analyze the sent response.
     */
    @Override
    public void addResponse(List<ApplicationResponse> pResponse) throws Throwable
    {
        super.addResponse(pResponse);
        
        AbstractCommandRouter router       = getCommandRouter();
        ApplicationRequest request         = getRequest();
        IPartialAnalyzerFactory factory    = getAnalyzerFactory();
        LoginAnalyzer login                = factory.createLoginAnalyzer(router, request);
                
        // The analyzer appends its entries after those added by the parent to the same list.
        login.analyze(pResponse);
    }

}
