package com.obnodor.rad.server.http.rest.transfer.partial.command;

import com.obnodor.apps.projx.ProjX;
import com.obnodor.rad.server.http.rest.AbstractCommandRouter;
import com.obnodor.rad.server.http.rest.MobileLauncher;
import com.obnodor.rad.server.http.rest.bean.request.ApplicationRequest;
import com.obnodor.rad.server.http.rest.bean.request.api.NavigationRequest;
import com.obnodor.rad.server.http.rest.util.UINavigator;

/**
 * The {@link NavigationCommand} closes a shown error and navigates back.
 *
 */
public class NavigationCommand extends AbstractScreenCommand
{
  
  /**
   * Constructs a new instance of {@link NavigationCommand}.
   * 
   * @param pRouter the {@link AbstractCommandRouter} that created this command
   * @param pRequest the {@link ApplicationRequest} that triggered this command
   */
  public NavigationCommand(AbstractCommandRouter pRouter, ApplicationRequest pRequest)
  {
    super(pRouter, pRequest);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void updateUI()
  {
    MobileLauncher launcher = getLauncher();
    
    NavigationRequest request = getRequest().cast(NavigationRequest.class);
    
    // Only Back navigation is handled; other directions do nothing.
    if (request.getDirection() == NavigationRequest.NavigationDirection.Back)
    {
      //error is shown in any case
      ProjX projx = (ProjX)launcher.getApplication();
      com.obnodor.rad.application.Error error = projx.getError();
      // A shown error is closed along with all messages, so the navigation back is not blocked.
      if (error != null)
      {
        projx.close(error);
        projx.doCloseAllMessages();
      }
      
      UINavigator nav = launcher.getNavigator(request.getComponentId());
      // Components without a navigator are skipped.
      if (nav != null)
      {
        nav.back();
      }
    }
  }
}
