package com.obnodor.rad.server.http.rest.transfer.partial.command;

import com.obnodor.apps.projx.ILogin;
import com.obnodor.apps.projx.ProjX;
import com.obnodor.rad.server.http.rest.AbstractCommandRouter;
import com.obnodor.rad.server.http.rest.MobileLauncher;
import com.obnodor.rad.server.http.rest.bean.request.ApplicationRequest;
import com.obnodor.rad.server.http.rest.bean.response.ApplicationResponse;
import com.obnodor.rad.server.http.rest.transfer.partial.analyze.IPartialAnalyzerFactory;
import com.obnodor.rad.server.http.rest.transfer.partial.analyze.LoginAnalyzer;

import java.util.List;

import jvx.rad.genui.container.UIPanel;
import jvx.rad.ui.IContainer;
import jvx.rad.ui.component.IButton;

/**
 * The {@link CancelLoginCommand} triggers cancellation of the login.
 *
 */
public class CancelLoginCommand extends AbstractPartialCommand
{

  /**
   * Constructs a new instance of {@link CancelLoginCommand}.
   * 
   * @param pRouter the {@link AbstractCommandRouter} that created this command
   * @param pRequest the {@link ApplicationRequest} that triggered this command
   */
  public CancelLoginCommand(AbstractCommandRouter pRouter, ApplicationRequest pRequest)
  {
    super(pRouter, pRequest);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void updateUI() throws Throwable
  {
    // The login dialog is driven through its old UI by pressing its Cancel button, so the same
    // action handlers run as for a user click.
    MobileLauncher launcher = getLauncher();

    //detect newly opened login dialog
    ProjX projx = (ProjX)launcher.getApplication();
    // Only a disconnected application can show a login dialog; when connected, nothing is
    // cancelled.
    if (!projx.isConnected())
    {
      ILogin login = ((ProjX)launcher.getApplication()).getLogin();
      if (login.isVisible())
      {
        //close login dialog
        IContainer panel = (IContainer)((UIPanel)login).getResource();
        // Looks the button up by name inside the login panel; a renamed button breaks this lookup.
        IButton butCancel = (IButton)launcher.getComponentByName(panel, "Cancel");
        AbstractActionCommand.callAction(butCancel);
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void addResponse(List<ApplicationResponse> pResponse) throws Throwable
  {
    // The base response is added first, so the login state follows it in the list.
    super.addResponse(pResponse);

    MobileLauncher launcher = getLauncher();

    //detect newly opened login dialog
    ProjX projx = (ProjX)launcher.getApplication();
    if (!projx.isConnected())
    {
      // If the login is still visible after cancelling, its state is sent again so the client can
      // show it.
      ILogin login = ((ProjX)launcher.getApplication()).getLogin();
      if (login.isVisible())
      {
        AbstractCommandRouter router = getCommandRouter();
        ApplicationRequest request = getRequest();

        IPartialAnalyzerFactory factory = getAnalyzerFactory();

        LoginAnalyzer logan = factory.createLoginAnalyzer(router, request);

        logan.analyze(pResponse);
      }
    }
  }

}
