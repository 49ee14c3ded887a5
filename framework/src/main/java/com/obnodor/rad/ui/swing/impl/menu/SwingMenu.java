/*
 * Wraps a JMenu as a container whose children go into the menu's popup, not the menu component
 * itself, through addToContent and removeFromContent. Swing action events of the menu are turned
 * into UIActionEvents and sent to the action handler, which is created lazily. The accelerator is
 * only stored, and its key code is used as the menu's mnemonic. The image is kept next to the icon
 * converted from it.
 */
package com.obnodor.rad.ui.swing.impl.menu;

import java.awt.Component;

import javax.swing.JMenu;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;

import com.obnodor.rad.ui.swing.impl.SwingContainer;
import com.obnodor.rad.ui.swing.impl.SwingUtil;

import jvx.rad.ui.IImage;
import jvx.rad.ui.event.ActionHandler;
import jvx.rad.ui.event.Key;
import jvx.rad.ui.event.UIActionEvent;
import jvx.rad.ui.menu.IMenu;

/**
 * The Swing implementation of {@link IMenu}, backed by a {@link JMenu}; separators become menu separators.
 */
public class SwingMenu extends SwingContainer<JMenu> implements IMenu
{
	/** the action handler. */
	private ActionHandler eventAction;

	/** the accelerator. */
	private Key accelerator;

	/** the image. */
	private IImage image;

	/**
	 * Creates a menu.
	 */
	@SuppressWarnings("deprecation")
	public SwingMenu()
	{
		super(new JMenu());

		// The listener reads eventAction when the event fires, so a handler created later by
		// eventAction() still receives events. The event's source is getSourceForEvents(), not the
		// Swing menu.
		resource.addActionListener(pEvent -> dispatch(eventAction, new UIActionEvent(getSourceForEvents(), UIActionEvent.ACTION_PERFORMED,
																			  pEvent.getWhen(), pEvent.getModifiers(), pEvent.getActionCommand())));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void addToContent(Component pComponent, Object pConstraints, int pIndex)
	{
		JPopupMenu popup = resource.getPopupMenu();

		// A plain JSeparator gets its preferred size reset to null, so its own UI computes the
		// size again; popup separators are left alone.
		if (pComponent instanceof JSeparator && !(pComponent instanceof JPopupMenu.Separator))
		{
			pComponent.setPreferredSize(null);
		}

		// An index at or past the end becomes -1, which appends.
		popup.add(pComponent, pIndex >= popup.getComponentCount() ? -1 : pIndex);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void removeFromContent(Component pComponent)
	{
		resource.getPopupMenu().remove(pComponent);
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
		// a menu opens by its mnemonic; the accelerator is only remembered
		accelerator = pKey;

		// A null key or key code 0 leaves the mnemonic as it was, while the stored accelerator is
		// still replaced.
		if (pKey != null && pKey.getKeyCode() != 0)
		{
			resource.setMnemonic(pKey.getKeyCode());
		}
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
		// The interface image is kept so getImage returns the same object, while Swing gets the
		// icon converted from it.
		image = pImage;
		resource.setIcon(SwingUtil.toIcon(pImage));
	}
}
