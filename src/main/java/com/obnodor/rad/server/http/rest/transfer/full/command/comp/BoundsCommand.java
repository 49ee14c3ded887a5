/*
 * Applies the position and size a client reports for one component to the server-side component,
 * so the server layout works with the real client geometry. The request is cast to BoundsRequest,
 * the component is looked up by its id in the launcher's UI, and its bounds are replaced with a
 * rectangle made by the launcher's factory from the reported x, y, width and height.
 */
package com.obnodor.rad.server.http.rest.transfer.full.command.comp;

import com.obnodor.rad.server.http.rest.AbstractCommandRouter;
import com.obnodor.rad.server.http.rest.MobileLauncher;
import com.obnodor.rad.server.http.rest.Util;
import com.obnodor.rad.server.http.rest.bean.request.ApplicationRequest;
import com.obnodor.rad.server.http.rest.bean.request.api.comp.BoundsRequest;
import com.obnodor.rad.server.http.rest.transfer.base.command.AbstractCommand;

import jvx.rad.ui.IComponent;

/**
 * The <code>BoundsCommand</code> sets the bounds of a component to the bounds the client reports
 * (e.g. after the client laid out or resized it), so the server side layout knows the real size.
 */
public class BoundsCommand extends AbstractCommand
{
	/**
	 * Creates a new instance of <code>BoundsCommand</code>.
	 * 
	 * @param pRouter the responsible router
	 * @param pRequest the request
	 */
	public BoundsCommand(AbstractCommandRouter pRouter, ApplicationRequest pRequest)
	{
		super(pRouter, pRequest);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void updateUI() throws Throwable
	{
		BoundsRequest request = getRequest().cast(BoundsRequest.class);
		
		MobileLauncher launcher = getLauncher();
		
		IComponent comp = Util.getComponentById(launcher, request.getComponentId(), true);
		
		// Unlike the focus commands, a bounds report for an unknown component id is treated as an
		// error, not ignored.
		if (comp == null)
		{
			throw new IllegalArgumentException("Component with id '" + request.getComponentId() + "' was not found!");
		}
		
		// The rectangle comes from the launcher's factory rather than being built directly, so it
		// matches the UI implementation the launcher uses.
		comp.setBounds(launcher.getFactory().createRectangle(request.getX(), request.getY(), request.getWidth(), request.getHeight()));
	}
	
}	// BoundsCommand
