package com.obnodor.rad.server.http.rest.transfer.partial.command.event;

import com.obnodor.rad.server.http.rest.AbstractCommandRouter;
import com.obnodor.rad.server.http.rest.bean.request.ApplicationRequest;
import com.obnodor.rad.server.http.rest.bean.request.api.MouseRequest;

/**
 * The base class for all {@link AbstractCommandRouter} mouse commands (clicked, pressed, released).
 *
 * @see MouseClickedCommand
 * @see MousePressedCommand
 * @see MouseReleasedCommand
 */
public abstract class AbstractMouseCommand extends AbstractEventCommand
{
	/**
	 * Constructor.
	 * 
	 * @param pRouter {@link AbstractCommandRouter} used to process the request (can be null).
	 * @param pRequest The original request.
	 */
	public AbstractMouseCommand(AbstractCommandRouter pRouter, ApplicationRequest pRequest)
	{
		super(pRouter, pRequest);
	}

	/**
	 * Gets the current pressed mouse button.
	 * 
	 * @param pRequest The {@link MouseRequest} event parameters from the client.
	 * @return The mouse button mask.
	 */
	protected int getButton(MouseRequest pRequest)
	{
		// Maps the client button to a mask value: Right gives 4, Middle gives 8, and Left or any
		// other value falls back to 16.
		switch (pRequest.getButton())
		{
			case Right :
				return 4;
				
			case Middle :
				return 8;

			case Left :
			default :
				return 16;
		}				
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isComponentRequired()
	{
		// Mouse commands require the component by default; subclasses may override this, as the
		// released command does.
		return true;
	}
}	// AbstractMouseCommand
