/*
 * Closes the window or frame named by a request's component id, and throws an
 * IllegalArgumentException if the id matches nothing. For windows, the event source is used, and
 * any closed listener stored on it is removed and its key cleared first. Internal frames are then
 * closed and other frames disposed; an object of neither type is left as it is.
 */
package com.obnodor.rad.server.http.rest.transfer.partial.command;

import com.obnodor.rad.server.http.rest.AbstractCommandRouter;
import com.obnodor.rad.server.http.rest.MobileLauncher;
import com.obnodor.rad.server.http.rest.Util;
import com.obnodor.rad.server.http.rest.bean.request.ApplicationRequest;
import com.obnodor.rad.server.http.rest.bean.request.api.ComponentRequest;

import jvx.rad.genui.UIComponent;
import jvx.rad.ui.IComponent;
import jvx.rad.ui.container.IFrame;
import jvx.rad.ui.container.IInternalFrame;
import jvx.rad.ui.container.IWindow;
import jvx.rad.ui.event.type.window.IWindowClosedListener;

/**
 * Closes a specified frame.
 *
 */
public class CloseFrameCommand extends AbstractScreenCommand
{

  /**
   * Constructs a new instance of {@link CloseFrameCommand}.
   * 
   * @param pRouter the {@link AbstractCommandRouter} that created this command
   * @param pRequest the {@link ApplicationRequest} that triggered this command
   */
  public CloseFrameCommand(AbstractCommandRouter pRouter, ApplicationRequest pRequest)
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

    ComponentRequest request = getRequest().cast(ComponentRequest.class);

    Object comp = Util.getComponentById(launcher, request);

    if (comp == null)
    {
      throw new IllegalArgumentException("Component with id '" + request.getComponentId() + "' was not found!");
    }

    // Only windows get the switch to the event source and the listener cleanup; other objects keep
    // the reference that was looked up.
    if (comp instanceof IWindow)
    {
      if (comp instanceof IComponent)
      {
        comp = ((IComponent)comp).getEventSource();
      }

      if (comp instanceof UIComponent)
      {
        // The listener is removed before closing, so this close does not notify it.
        IWindowClosedListener listener = (IWindowClosedListener)((UIComponent)comp).getObject("#closedListener#");
        if (listener != null)
        {
          ((IWindow)comp).eventWindowClosed().removeListener(listener);
          ((UIComponent)comp).putObject("#closedListener#", null);
        }
      }
    }

    // The internal-frame branch comes first, so an object matching both types is closed, not
    // disposed.
    if (comp instanceof IInternalFrame)
    {
      ((IInternalFrame)comp).close();
    }
    else if (comp instanceof IFrame)
    {
      ((IFrame)comp).dispose();
    }
  }

}
