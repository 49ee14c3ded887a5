/*
 * Stores the text, image, action command and accelerator of a clickable component as named
 * properties, and owns the action handler that listeners register with. A click reported by the
 * client enters through click, which checks the component's state, or through clickIgnoreState,
 * which does not. Both end in one dispatch of a UIActionEvent, whose command is the action command
 * or, without one, the text.
 */
package com.obnodor.rad.ui.web.impl.component;

import com.obnodor.rad.ui.web.impl.WebComponent;

import jvx.rad.ui.IImage;
import jvx.rad.ui.component.IActionComponent;
import jvx.rad.ui.event.ActionHandler;
import jvx.rad.ui.event.Key;
import jvx.rad.ui.event.UIActionEvent;

/**
 * The base of the web components that fire an action when the client clicks them: buttons and menu items.
 * The client reports the click, and {@link #click()} fires the action event.
 */
public abstract class AbstractWebActionComponent extends WebComponent implements IActionComponent
{
	/** the action event. */
	private ActionHandler eventAction;
	
	//****************************************************************
	// Interface implementation
	//****************************************************************
	
	/**
	 * {@inheritDoc}
	 */
	public String getText()
	{
		return (String)getProperty("text", null);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setText(String pText)
	{
		setProperty("text", pText);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public IImage getImage()
	{
		return (IImage)getProperty("image", null);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public String getActionCommand()
	{
		return (String)getProperty("actionCommand", null);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setActionCommand(String pActionCommand)
	{
		setProperty("actionCommand", pActionCommand);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public Key getAccelerator()
	{
		return (Key)getProperty("accelerator", null);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setAccelerator(Key pAccelerator)
	{
		setProperty("accelerator", pAccelerator);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public ActionHandler eventAction()
	{
		// The handler is created on the first call and then reused, so all listeners added through
		// eventAction() share one handler. Until that first call the field is null, and
		// clickIgnoreState passes it to dispatch as it is.
		if (eventAction == null)
		{
			eventAction = new ActionHandler();
		}
		
		return eventAction;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setImage(IImage pImage)
	{
		setProperty("image", pImage);
	}
	
	//****************************************************************
	// User-defined methods
	//****************************************************************
	
	/**
	 * The client clicked the component: fires the action event if the component is enabled and visible.
	 */
	public void click()
	{
		// A click on a disabled or hidden component is ignored, so no event is fired.
		if (isEnabled() && isVisible())
		{
			clickIgnoreState();
		}
	}
	
	/**
	 * Fires the action event, whatever state the component has (e.g. after the client changed the
	 * selection of a toggle component).
	 */
	public void clickIgnoreState()
	{
		// Without an action command the text becomes the command: a button with text "Save" and no
		// command fires "Save". If both are null, the command is null.
		String sCommand = getActionCommand();
		
		if (sCommand == null)
		{
			sCommand = getText();
		}
		
		// The event gets the current time as its time stamp and getSourceForEvents() as its
		// source, rather than this object directly.
		dispatch(eventAction, new UIActionEvent(getSourceForEvents(), UIActionEvent.ACTION_PERFORMED, System.currentTimeMillis(), 0, sCommand));
	}
	
}	// AbstractWebActionComponent
