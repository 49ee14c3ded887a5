/*
 * Logs the user out at once and reports the resulting state. updateUI calls the application's
 * immediate logout. addResponse appends the base output, then login and application-setting data,
 * the same pair that GetChangesCommand sends while not connected, without the language, menu or
 * work screen analysis that a login adds.
 */
package com.obnodor.rad.server.http.rest.transfer.partial.command;

import com.obnodor.apps.projx.ProjX;
import com.obnodor.rad.server.http.rest.AbstractCommandRouter;
import com.obnodor.rad.server.http.rest.MobileLauncher;
import com.obnodor.rad.server.http.rest.bean.request.ApplicationRequest;
import com.obnodor.rad.server.http.rest.bean.response.ApplicationResponse;
import com.obnodor.rad.server.http.rest.transfer.partial.analyze.ApplicationSettingsAnalyzer;
import com.obnodor.rad.server.http.rest.transfer.partial.analyze.IPartialAnalyzerFactory;
import com.obnodor.rad.server.http.rest.transfer.partial.analyze.LoginAnalyzer;

import java.util.List;

/**
 * The {@link LogoutCommand} triggers logout.
 *
 */
public class LogoutCommand extends AbstractPartialCommand
{
  /**
   * Constructs a new instance of {@link LogoutCommand}.
   * 
   * @param pRouter the {@link AbstractCommandRouter} that created this command
   * @param pRequest the {@link ApplicationRequest} that triggered this command
   */
  public LogoutCommand(AbstractCommandRouter pRouter, ApplicationRequest pRequest)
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

    ((ProjX)launcher.getApplication()).logoutImmediate();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void addResponse(List<ApplicationResponse> pResponse) throws Throwable
  {
    // The base response is added before the analyzers, as in LoginCommand.
    super.addResponse(pResponse);
    
    AbstractCommandRouter router = getCommandRouter();
    ApplicationRequest request = getRequest();

    IPartialAnalyzerFactory factory = getAnalyzerFactory();
    
    //other stuff
    LoginAnalyzer login = factory.createLoginAnalyzer(router, request);

    // Login data go first and the application settings after them, both into the same list.
    login.analyze(pResponse);
    
    ApplicationSettingsAnalyzer sett = factory.createApplicationSettingsAnalyzer(router, request);
    
    sett.analyze(pResponse);
  }
}
