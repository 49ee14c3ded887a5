package com.obnodor.rad.server.http.rest.transfer.partial.command;

import com.obnodor.apps.projx.ProjX;
import com.obnodor.apps.projx.event.type.app.WorkScreenEvent;
import com.obnodor.rad.server.http.rest.AbstractCommandRouter;
import com.obnodor.rad.server.http.rest.MobileLauncher;
import com.obnodor.rad.server.http.rest.Util;
import com.obnodor.rad.server.http.rest.bean.request.ApplicationRequest;
import com.obnodor.rad.server.http.rest.bean.request.api.ComponentRequest;
import com.obnodor.rad.server.http.rest.bean.request.api.ScreenRequest;

import jvx.rad.application.IWorkScreen;
import jvx.rad.util.SilentAbortException;

/**
 * The {@link CloseScreenCommand} closes down a specified screen.
 *
 */
public class CloseScreenCommand extends AbstractScreenCommand
{

  /** true if the client signaled message support, otherwise false */
  private boolean bMessageSupport;
  
  /**
   * Constructs a new instance of {@link CloseScreenCommand}.
   * 
   * @param pRouter the {@link AbstractCommandRouter} that created this command
   * @param pRequest the {@link ApplicationRequest} that triggered this command
   */
  public CloseScreenCommand(AbstractCommandRouter pRouter, ApplicationRequest pRequest)
  {
    super(pRouter, pRequest);
    
    // Only an exact Boolean TRUE turns message support on; a missing value or a string turns it
    // off.
    bMessageSupport = Boolean.TRUE.equals(getClientProperties().getProperty("messageSupport"));
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void updateUI() throws Throwable
  {
    MobileLauncher launcher = getLauncher();

    ProjX app = (ProjX)launcher.getApplication();

    ScreenRequest request = getRequest().cast(ScreenRequest.class);

    // Request parameters are applied before the close, so the screen can see them while closing.
    setParameter(request);
    
    IWorkScreen wosc = Util.getWorkScreenById(launcher, request, true);
    
    if (wosc == null)
    {
      throw new IllegalArgumentException("Screen with id '" + request.getComponentId() + "' was not found!");
    }

    try
    {
      //without message support, close without callback
      app.close(wosc, !bMessageSupport);
    }
    catch (SilentAbortException sae)
    {
      //close aborted
      throw sae;
    }
    catch (Throwable th)
    {
      //close again without callback
      app.close(wosc, true);
    }
    
    // Runs only when the screen is closed, so no stale ids stay in the launcher.
    launcher.removeReferences(wosc);
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public void removeScreen(WorkScreenEvent pEvent)
  {
    ComponentRequest request = getRequest().cast(ComponentRequest.class);
    
    // The screen closed by this command is not reported as removed; all other screens are.
    if (!Util.getComponentId(request.getComponentId()).equals(Util.getWorkScreenId(pEvent.getWorkScreen())))
    {
      super.removeScreen(pEvent);
    }
  }

}
