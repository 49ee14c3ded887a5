/*
 * Represents a menu as a Vaadin button that holds its caption and icon, while its child items
 * never enter the button. Adding or removing a child, and each change of text, image, enabled or
 * visible state, only rebuilds the menu bar above it, which reads the children through the
 * container methods. Action command, accelerator and action handler are only stored here.
 */
package com.obnodor.rad.ui.vaadin.impl.menu;

import com.obnodor.rad.ui.vaadin.impl.VaadinContainer;
import com.vaadin.server.Resource;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;

import jvx.rad.ui.IImage;
import jvx.rad.ui.event.ActionHandler;
import jvx.rad.ui.event.Key;
import jvx.rad.ui.menu.IMenu;

/**
 * The Vaadin implementation of {@link IMenu}: a container of menu items, which its menu bar shows as menu
 * item with sub items. A change of the menu or its items updates the menu bar.
 */
public class VaadinMenu extends VaadinContainer<Button> implements IMenu
{
	/** the action handler. */
	private ActionHandler eventAction;

	/** the image. */
	private IImage image;

	/** the action command. */
	private String actionCommand;

	/** the accelerator. */
	private Key accelerator;

	/**
	 * Creates a new menu.
	 */
	public VaadinMenu()
	{
		super(new Button());

		resource.addStyleName("jvxmenu");
	}

	/**
	 * Updates the menu bar instead of adding the Vaadin component.
	 *
	 * @param pComponent the Vaadin component
	 * @param pIndex the index
	 */
	@Override
	protected void addVaadinComponent(Component pComponent, int pIndex)
	{
		// The child's Vaadin component is not added to the button; the menu bar reads the child
		// when it rebuilds its items.
		VaadinMenuBar.update(this);
	}

	/**
	 * Updates the menu bar instead of removing the Vaadin component.
	 *
	 * @param pComponent the Vaadin component
	 */
	@Override
	protected void removeVaadinComponent(Component pComponent)
	{
		VaadinMenuBar.update(this);
	}

	/**
	 * {@inheritDoc}
	 */
	public String getText()
	{
		// The text lives only in the button caption, which addItem reads back through getText.
		return resource.getCaption();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setText(String pText)
	{
		resource.setCaption(pText);

		VaadinMenuBar.update(this);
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
		image = pImage;

		// Only an image whose resource is a Vaadin Resource becomes the icon; a null image or any
		// other resource clears it.
		resource.setIcon(pImage == null || !(pImage.getResource() instanceof Resource) ? null : (Resource)pImage.getResource());

		VaadinMenuBar.update(this);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setEnabled(boolean pEnabled)
	{
		super.setEnabled(pEnabled);

		VaadinMenuBar.update(this);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setVisible(boolean pVisible)
	{
		super.setVisible(pVisible);

		VaadinMenuBar.update(this);
	}

	/**
	 * {@inheritDoc}
	 */
	public String getActionCommand()
	{
		return actionCommand;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setActionCommand(String pActionCommand)
	{
		actionCommand = pActionCommand;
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
	}

	/**
	 * {@inheritDoc}
	 */
	public ActionHandler eventAction()
	{
		// The handler is created on first use, so the field stays null until someone asks for it.
		if (eventAction == null)
		{
			eventAction = new ActionHandler();
		}

		return eventAction;
	}

}	// VaadinMenu
