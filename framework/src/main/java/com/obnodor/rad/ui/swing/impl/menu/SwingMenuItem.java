/*
 * Generic wrapper for any JMenuItem subclass, so check box items share its text, action command,
 * accelerator, icon and action event handling. Clicks become UIActionEvents from
 * getSourceForEvents() and are dispatched to a handler that is created on the first call to
 * eventAction. create() builds a plain item.
 */
package com.obnodor.rad.ui.swing.impl.menu;

import javax.swing.JMenuItem;

import com.obnodor.rad.ui.swing.impl.SwingComponent;
import com.obnodor.rad.ui.swing.impl.SwingUtil;

import jvx.rad.ui.IImage;
import jvx.rad.ui.event.ActionHandler;
import jvx.rad.ui.event.Key;
import jvx.rad.ui.event.UIActionEvent;
import jvx.rad.ui.menu.IMenuItem;

/**
 * The Swing implementation of {@link IMenuItem}, backed by a {@link JMenuItem}.
 *
 * @param <C> the type of the Swing menu item
 */
public class SwingMenuItem<C extends JMenuItem> extends SwingComponent<C> implements IMenuItem
{
	/** the action handler. */
	private ActionHandler eventAction;

	/** the accelerator. */
	private Key accelerator;

	/** the image. */
	private IImage image;

	/**
	 * Creates a menu item.
	 *
	 * @param pItem the Swing menu item
	 */
	@SuppressWarnings("deprecation")
	public SwingMenuItem(C pItem)
	{
		super(pItem);

		// The listener reads eventAction when the event fires, so a handler created after
		// construction still receives clicks; the when, modifiers and command values are copied
		// from the Swing event.
		pItem.addActionListener(pEvent -> dispatch(eventAction, new UIActionEvent(getSourceForEvents(), UIActionEvent.ACTION_PERFORMED,
																		   pEvent.getWhen(), pEvent.getModifiers(), pEvent.getActionCommand())));
	}

	/**
	 * Creates a menu item as a {@link JMenuItem}.
	 *
	 * @return the menu item
	 */
	public static SwingMenuItem<JMenuItem> create()
	{
		return new SwingMenuItem<JMenuItem>(new JMenuItem());
	}

	/**
	 * {@inheritDoc}
	 */
	public String getText()
	{
		return resource.getText();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setText(String pText)
	{
		resource.setText(pText);
	}

	/**
	 * {@inheritDoc}
	 */
	public String getActionCommand()
	{
		return resource.getActionCommand();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setActionCommand(String pActionCommand)
	{
		resource.setActionCommand(pActionCommand);
	}

	/**
	 * {@inheritDoc}
	 */
	public Key getAccelerator()
	{
		return accelerator;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setAccelerator(Key pKey)
	{
		accelerator = pKey;
		// The key is kept in its interface form for getAccelerator, and Swing gets the KeyStroke
		// that SwingUtil converts it to.
		resource.setAccelerator(SwingUtil.toKeyStroke(pKey));
	}

	/**
	 * {@inheritDoc}
	 */
	public ActionHandler eventAction()
	{
		if (eventAction == null)
		{
			// The handler is created on the first request and reused afterwards.
			eventAction = new ActionHandler();
		}

		return eventAction;
	}

	/**
	 * {@inheritDoc}
	 */
	public IImage getImage()
	{
		return image;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setImage(IImage pImage)
	{
		// The interface image is kept for getImage, and the Swing item gets the icon converted
		// from it.
		image = pImage;
		resource.setIcon(SwingUtil.toIcon(pImage));
	}
}
