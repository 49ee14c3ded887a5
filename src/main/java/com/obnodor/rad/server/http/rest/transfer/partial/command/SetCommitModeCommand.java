package com.obnodor.rad.server.http.rest.transfer.partial.command;

import com.obnodor.apps.projx.ProjX;
import com.obnodor.rad.server.http.rest.AbstractCommandRouter;
import com.obnodor.rad.server.http.rest.MobileLauncher;
import com.obnodor.rad.server.http.rest.bean.request.ApplicationRequest;
import com.obnodor.rad.server.http.rest.bean.request.api.CommitModeRequest;

/**
 * The {@link SetCommitModeCommand} handles the mobile change of the auto commit mode
 * of the application.
 */
public class SetCommitModeCommand extends AbstractPartialCommand
{

    /**
     * Creates a new instance of this class with the given CommandRouter and
     * {@link ApplicationRequest}.
     * 
     * @param pRouter the {@link AbstractCommandRouter}
     * @param pRequest the {@link ApplicationRequest}
     */
    public SetCommitModeCommand(AbstractCommandRouter pRouter, ApplicationRequest pRequest)
    {
        super(pRouter, pRequest);
    }
    
  /**
   * {@inheritDoc}
   */
  @Override
  public void updateUI() throws Throwable
  {
      // Any mode other than Automatic switches auto commit off.
      CommitModeRequest request = (CommitModeRequest)getRequest().cast(CommitModeRequest.class);
      
      MobileLauncher launcher = getLauncher();
      
      ((ProjX)launcher.getApplication()).setAutoCommit(request.getMode() == CommitModeRequest.CommitMode.Automatic);
  }

}
