/*
 * Closes the content that a request's component id points at. updateUI looks up the id and works
 * on the component's event source. It then takes that object as the Content itself, or walks up
 * the parents to the nearest internal frame and asks the application which content is shown there.
 * Any destroy listener stored on the content is detached first. Dialogs are then cancelled and
 * closed, and other content is closed by the application. An unknown id, or content that cannot be
 * found, ends the call with an IllegalArgumentException.
 */
package com.obnodor.rad.server.http.rest.transfer.partial.command;

import com.obnodor.apps.projx.ProjX;
import com.obnodor.rad.application.Dialog;
import com.obnodor.rad.server.http.rest.AbstractCommandRouter;
import com.obnodor.rad.server.http.rest.MobileLauncher;
import com.obnodor.rad.server.http.rest.Util;
import com.obnodor.rad.server.http.rest.bean.request.ApplicationRequest;
import com.obnodor.rad.server.http.rest.bean.request.api.ComponentRequest;

import jvx.rad.application.IContent;
import jvx.rad.application.genui.Content;
import jvx.rad.application.genui.event.type.content.INotifyDestroyListener;
import jvx.rad.ui.IComponent;
import jvx.rad.ui.IContainer;
import jvx.rad.ui.container.IInternalFrame;

/**
 * Closes a specified {@link Content}.
 *
 */
public class CloseContentCommand extends AbstractScreenCommand
{

  /**
   * Constructs a new instance of {@link CloseContentCommand}.
   * 
   * @param pRouter the {@link AbstractCommandRouter} that created this command
   * @param pRequest the {@link ApplicationRequest} that triggered this command
   */
  public CloseContentCommand(AbstractCommandRouter pRouter, ApplicationRequest pRequest)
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

    if (comp instanceof IComponent)
    {
      // From here on the event source stands in for the component, so the Content check and the
      // parent walk below both use it.
      comp = ((IComponent)comp).getEventSource();
    }

    Content content = null;

    if (!(comp instanceof Content))
    {
      if (comp instanceof IComponent)
      {
        IContainer cont = ((IComponent)comp).getParent();
        // If no IInternalFrame is found, cont ends as null and content stays null, which leads to
        // the exception below.
        while (cont != null && !(cont instanceof IInternalFrame))
        {
          cont = cont.getParent();
        }

        if (cont != null)
        {
          // The application is asked with the frame's event source; a result that is not a Content
          // leaves content null.
          IContent icont = ((ProjX)launcher.getApplication()).getContent((IContainer)cont.getEventSource());
          if (icont instanceof Content)
          {
            content = (Content)icont;
          }
        }
      }
    }
    else
    {
      content = (Content)comp;
    }

    if (content == null)
    {
      throw new IllegalArgumentException("Content detection not working for id '" + request.getComponentId() + "'");
    }
    
    // A destroy listener stored under this key is removed and the key cleared before closing, so
    // closing here does not notify that listener.
    INotifyDestroyListener listener = (INotifyDestroyListener)content.getObject("#closedListener#");
    if (listener != null)
    {
      content.eventNotifyDestroy().removeListener(listener);
      content.putObject("#closedListener#", null);
    }

    // A dialog gets doCancel before doCloseDialog; any other content goes through the
    // application's close.
    if (content instanceof Dialog)
    {
      ((Dialog)content).doCancel();

      ((ProjX)launcher.getApplication()).doCloseDialog((Dialog)content);
    }
    else
    {
      ((ProjX)launcher.getApplication()).close(content);
    }
  }

}
