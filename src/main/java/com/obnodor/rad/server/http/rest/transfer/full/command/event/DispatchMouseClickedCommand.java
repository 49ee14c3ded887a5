package com.obnodor.rad.server.http.rest.transfer.full.command.event;

import com.obnodor.rad.server.http.rest.AbstractCommandRouter;
import com.obnodor.rad.server.http.rest.Util;
import com.obnodor.rad.server.http.rest.bean.request.ApplicationRequest;
import com.obnodor.rad.server.http.rest.bean.request.api.MouseRequest;
import com.obnodor.rad.server.http.rest.transfer.base.command.AbstractCommand;
import com.obnodor.rad.ui.web.impl.WebComponent;

import jvx.rad.ui.IComponent;

/**
 * The <code>DispatchMouseClickedCommand</code> notifies a component about a mouse click. The client renders the whole UI (full transfer), so the
 * command only dispatches the event and the changes of the UI are sent afterwards.
 */
public class DispatchMouseClickedCommand extends AbstractCommand
{
	/**
	 * Creates a new instance of <code>DispatchMouseClickedCommand</code>.
	 * 
	 * @param pRouter the responsible router
	 * @param pRequest the request
	 */
	public DispatchMouseClickedCommand(AbstractCommandRouter pRouter, ApplicationRequest pRequest)
	{
		super(pRouter, pRequest);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void updateUI() throws Throwable
	{
		MouseRequest request = getRequest().cast(MouseRequest.class);
		
		IComponent comp = Util.getComponentById(getLauncher(), request.getComponentId(), true);
		
		if (comp == null)
		{
			throw new IllegalArgumentException("Component with id '" + request.getComponentId() + "' was not found!");
		}
		
		if (!(comp instanceof WebComponent))
		{
			throw new IllegalArgumentException("Unsupported component " + comp.getClass().getName());
		}
		
		((WebComponent)comp).mouseClicked(getButton(request), request.getX(), request.getY(), request.getClickCount());
	}
	
	/**
	 * Gets the mouse button mask for the button of a mouse request.
	 * 
	 * @param pRequest the mouse request
	 * @return the button mask: <code>16</code> (left, also if not set), <code>4</code> (right) or
	 *         <code>8</code> (middle)
	 */
	static int getButton(MouseRequest pRequest)
	{
		MouseRequest.MouseButton button = pRequest.getButton();
		
		if (button == MouseRequest.MouseButton.Right)
		{
			return 4;
		}
		else if (button == MouseRequest.MouseButton.Middle)
		{
			return 8;
		}
		
		return 16;
	}
	
}	// DispatchMouseClickedCommand
