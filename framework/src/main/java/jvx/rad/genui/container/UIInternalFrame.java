package jvx.rad.genui.container;

import jvx.rad.genui.UIContainer;
import jvx.rad.genui.UIFactoryManager;
import jvx.rad.genui.layout.UIBorderLayout;
import jvx.rad.ui.IComponent;
import jvx.rad.ui.IImage;
import jvx.rad.ui.container.IDesktopPanel;
import jvx.rad.ui.container.IInternalFrame;
import jvx.rad.ui.event.WindowHandler;
import jvx.rad.ui.event.type.window.IWindowActivatedListener;
import jvx.rad.ui.event.type.window.IWindowClosedListener;
import jvx.rad.ui.event.type.window.IWindowClosingListener;
import jvx.rad.ui.event.type.window.IWindowDeactivatedListener;
import jvx.rad.ui.event.type.window.IWindowDeiconifiedListener;
import jvx.rad.ui.event.type.window.IWindowIconifiedListener;
import jvx.rad.ui.event.type.window.IWindowOpenedListener;

/**
 * The <code>UIInternalFrame</code> is a generic frame inside a desktop. The frame becomes part of the
 * desktop and is notified when it is packed or shown; it leaves the desktop when it is disposed. The
 * title is shown translated.
 */
public class UIInternalFrame extends UIContainer<IInternalFrame> implements IInternalFrame
{
	/** The desktop of the frame. */
	private transient IDesktopPanel desktop;

	/** The untranslated title. */
	private String title;

	/**
	 * Creates a new <code>UIInternalFrame</code> for a desktop.
	 *
	 * @param pDesktop the desktop
	 */
	public UIInternalFrame(IDesktopPanel pDesktop)
	{
		super(UIFactoryManager.getFactory().createInternalFrame((IDesktopPanel)toPlatform(pDesktop)));

		desktop = pDesktop;

		// the content fills the frame, as a window's content does
		setLayout(new UIBorderLayout());
	}

	/**
	 * Adds the frame to its desktop and notifies it, if not done yet.
	 */
	private void addToDesktop()
	{
		if (desktop != null && getParent() == null && !isDisposed())
		{
			desktop.add(this);
		}

		if (!isNotified())
		{
			beforeAddNotify(desktop);
			addNotify();
		}
	}

	/**
	 * Lays out the frame with the preferred sizes. The frame is added to its desktop first.
	 */
	public void pack()
	{
		addToDesktop();

		uiResource.pack();
	}

	/**
	 * Shows or hides the frame. The frame is added to its desktop before it is shown.
	 *
	 * @param pVisible <code>true</code> to show
	 */
	@Override
	public void setVisible(boolean pVisible)
	{
		if (pVisible)
		{
			addToDesktop();
		}

		super.setVisible(pVisible);
	}

	/**
	 * Disposes the frame and removes it from its desktop.
	 */
	public void dispose()
	{
		if (isNotified())
		{
			removeNotify();
		}

		uiResource.dispose();

		if (getParent() != null)
		{
			getParent().remove(this);
		}
	}

	/**
	 * Centers the frame relative to a component.
	 *
	 * @param pComponent the component
	 */
	public void centerRelativeTo(IComponent pComponent)
	{
		uiResource.centerRelativeTo(toPlatform(pComponent));
	}

	/**
	 * {@inheritDoc}
	 */
	public String getTitle()
	{
		return title;
	}

	/**
	 * Sets the title. It is shown translated.
	 *
	 * @param pTitle the untranslated title
	 */
	public void setTitle(String pTitle)
	{
		title = pTitle;

		uiResource.setTitle(translate(pTitle));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void updateTranslation()
	{
		super.updateTranslation();

		uiResource.setTitle(translate(title));
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isClosable()
	{
		return uiResource.isClosable();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setClosable(boolean pClosable)
	{
		uiResource.setClosable(pClosable);
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isIconifiable()
	{
		return uiResource.isIconifiable();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setIconifiable(boolean pIconifiable)
	{
		uiResource.setIconifiable(pIconifiable);
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isMaximizable()
	{
		return uiResource.isMaximizable();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setMaximizable(boolean pMaximizable)
	{
		uiResource.setMaximizable(pMaximizable);
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isModal()
	{
		return uiResource.isModal();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setModal(boolean pModal)
	{
		uiResource.setModal(pModal);
	}

	/**
	 * {@inheritDoc}
	 */
	public void close()
	{
		uiResource.close();
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isClosed()
	{
		return uiResource.isClosed();
	}

	/**
	 * {@inheritDoc}
	 */
	public IImage getIconImage()
	{
		return uiResource.getIconImage();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setIconImage(IImage pImage)
	{
		uiResource.setIconImage(pImage);
	}

	/**
	 * {@inheritDoc}
	 */
	public int getState()
	{
		return uiResource.getState();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setState(int pState)
	{
		uiResource.setState(pState);
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isResizable()
	{
		return uiResource.isResizable();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setResizable(boolean pResizable)
	{
		uiResource.setResizable(pResizable);
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isActive()
	{
		return uiResource.isActive();
	}

	/**
	 * {@inheritDoc}
	 */
	public void toFront()
	{
		uiResource.toFront();
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isDisposed()
	{
		return uiResource.isDisposed();
	}

	/**
	 * {@inheritDoc}
	 */
	public WindowHandler<IWindowOpenedListener> eventWindowOpened()
	{
		return uiResource.eventWindowOpened();
	}

	/**
	 * {@inheritDoc}
	 */
	public WindowHandler<IWindowClosingListener> eventWindowClosing()
	{
		return uiResource.eventWindowClosing();
	}

	/**
	 * {@inheritDoc}
	 */
	public WindowHandler<IWindowClosedListener> eventWindowClosed()
	{
		return uiResource.eventWindowClosed();
	}

	/**
	 * {@inheritDoc}
	 */
	public WindowHandler<IWindowIconifiedListener> eventWindowIconified()
	{
		return uiResource.eventWindowIconified();
	}

	/**
	 * {@inheritDoc}
	 */
	public WindowHandler<IWindowDeiconifiedListener> eventWindowDeiconified()
	{
		return uiResource.eventWindowDeiconified();
	}

	/**
	 * {@inheritDoc}
	 */
	public WindowHandler<IWindowActivatedListener> eventWindowActivated()
	{
		return uiResource.eventWindowActivated();
	}

	/**
	 * {@inheritDoc}
	 */
	public WindowHandler<IWindowDeactivatedListener> eventWindowDeactivated()
	{
		return uiResource.eventWindowDeactivated();
	}
}
