/*
 * Answers a client request for changes without touching the UI. addResponse uses application state
 * to choose which analyzers fill the response, then appends the base class output last.
 */
package com.obnodor.rad.server.http.rest.transfer.partial.command;

import com.obnodor.apps.projx.ProjX;
import com.obnodor.rad.server.http.rest.AbstractCommandRouter;
import com.obnodor.rad.server.http.rest.bean.request.ApplicationRequest;
import com.obnodor.rad.server.http.rest.bean.response.ApplicationResponse;
import com.obnodor.rad.server.http.rest.transfer.partial.analyze.ApplicationSettingsAnalyzer;
import com.obnodor.rad.server.http.rest.transfer.partial.analyze.IPartialAnalyzerFactory;
import com.obnodor.rad.server.http.rest.transfer.partial.analyze.LoginAnalyzer;

import java.util.List;

import jvx.rad.genui.UIResource;

/**
 * Returns changes after a UI action.
 *
 */
public class GetChangesCommand extends AbstractScreenCommand 
{
  /**
   * Constructs a new instance of {@link GetChangesCommand}.
   * 
   * @param pRouter the {@link AbstractCommandRouter} that created this command
   * @param pRequest the {@link ApplicationRequest} that triggered this command
   */
  public GetChangesCommand(AbstractCommandRouter pRouter, ApplicationRequest pRequest)
  {
    super(pRouter, pRequest);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void updateUI()
  {
    //nothing to do
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public void addResponse(List<ApplicationResponse> pResponse) throws Throwable
  {
    // When the application holds a true flag under this key, the full post-login response is
    // built, the same one LoginCommand adds after its login.
    if (Boolean.TRUE.equals(((UIResource)getLauncher().getApplication()).getObject("#login#response")))
    {
      LoginCommand.addResponse(this, pResponse);  
    }
    else
    {
      ProjX projx = (ProjX)getLauncher().getApplication();
      // While not connected, only login and application-setting data are added. When connected and
      // without the flag, only the base response follows.
      if (!projx.isConnected())
      {
        AbstractCommandRouter router = getCommandRouter();
        ApplicationRequest request = getRequest();
  
        IPartialAnalyzerFactory factory = getAnalyzerFactory();
  
        LoginAnalyzer login = factory.createLoginAnalyzer(router, request);
        
        login.analyze(pResponse);
        
        ApplicationSettingsAnalyzer sett = factory.createApplicationSettingsAnalyzer(router, request);
        
        sett.analyze(pResponse);
      }
    }
    
    // The base output goes after the analyzers here, while LoginCommand and LogoutCommand add it
    // first.
    super.addResponse(pResponse);
  }
}
