/*
 * Wraps a platform internal frame that belongs to a desktop and manages its membership there: pack
 * and setVisible(true) add it to the desktop and notify it when needed, and dispose takes it out
 * again. Menu bar and tool bars go to the platform frame as platform objects but remain generic
 * children whose parent is this frame. adopt and release keep their parent link and notification
 * in step with the frame, and addNotify catches up on bars set before the frame was notified. An
 * activation listener keeps the desktop's child order with the active frame first.
 */
package jvx.rad.genui.container;

import java.util.ArrayList;
import java.util.List;

import jvx.rad.genui.UIComponent;
import jvx.rad.genui.UIContainer;
import jvx.rad.genui.UIFactoryManager;
import jvx.rad.genui.layout.UIBorderLayout;
import jvx.rad.ui.IComponent;
import jvx.rad.ui.IImage;
import jvx.rad.ui.container.IDesktopPanel;
import jvx.rad.ui.container.IInternalFrame;
import jvx.rad.ui.container.IToolBar;
import jvx.rad.ui.event.WindowHandler;
import jvx.rad.ui.event.type.window.IWindowActivatedListener;
import jvx.rad.ui.event.type.window.IWindowClosedListener;
import jvx.rad.ui.event.type.window.IWindowClosingListener;
import jvx.rad.ui.event.type.window.IWindowDeactivatedListener;
import jvx.rad.ui.event.type.window.IWindowDeiconifiedListener;
import jvx.rad.ui.event.type.window.IWindowIconifiedListener;
import jvx.rad.ui.event.type.window.IWindowOpenedListener;
import jvx.rad.ui.menu.IMenuBar;

/**
 * The <code>UIInternalFrame</code> is a generic frame inside a desktop. The frame becomes part of the
 * desktop and is notified when it is packed or shown; it leaves the desktop when it is disposed. The
 * title is shown translated. The menu bar and the tool bars are shown by the platform frame.
 */
public class UIInternalFrame extends UIContainer<IInternalFrame> implements IInternalFrame
{
	/** The desktop of the frame. */
	private transient IDesktopPanel desktop;

	/** The untranslated title. */
	private String title;

	/** The menu bar. */
	private transient IMenuBar menuBar;

	/** The tool bars. */
	private transient List<IToolBar> toolBars = new ArrayList<IToolBar>();

	/**
	 * Creates a new <code>UIInternalFrame</code> for a desktop.
	 *
	 * @param pDesktop the desktop
	 */
	public UIInternalFrame(IDesktopPanel pDesktop)
	{
		// The platform frame is created for the desktop's platform resource, while the generic
		// desktop is kept for addToDesktop.
		super(UIFactoryManager.getFactory().createInternalFrame((IDesktopPanel)toPlatform(pDesktop)));

		desktop = pDesktop;

		// the content fills the frame, as a window's content does
		setLayout(new UIBorderLayout());

		// the active frame is the front frame, the first frame of its desktop
		uiResource.eventWindowActivated().addListener(pEvent ->
		{
			// Only a UIDesktopPanel parent is reordered; a frame with no parent, or with another
			// kind of parent, leaves the order alone.
			if (getParent() instanceof UIDesktopPanel)
			{
				((UIDesktopPanel)getParent()).moveToFront(this);
			}
		});
	}

	/**
	 * Adds the frame to its desktop and notifies it, if not done yet.
	 */
	private void addToDesktop()
	{
		// A frame that is already inside a container, or one that was disposed, is not added
		// again, so calling pack and then setVisible(true) adds it only once.
		if (desktop != null && getParent() == null && !isDisposed())
		{
			desktop.add(this);
		}

		// Checked after the add, so the frame notifies itself only when adding did not already do
		// so, for example when desktop is null; beforeAddNotify receives the desktop as the
		// parent-to-be.
		if (!isNotified())
		{
			beforeAddNotify(desktop);
			addNotify();
		}
	}

	/**
	 * Adds a generic child (menu bar or tool bar) that is not placed in the platform container.
	 *
	 * @param pComponent the component
	 */
	private void adopt(IComponent pComponent)
	{
		// instanceof is false for null, so a missing bar is ignored; a non-generic bar is only
		// handed to the platform and gets no parent.
		if (pComponent instanceof UIComponent)
		{
			UIComponent<?> comp = (UIComponent<?>)pComponent;

			// The parent is set directly instead of through add, so the bar is not also placed in
			// the platform container's children.
			comp.setParent(this);

			// A bar set before the frame is notified waits; the overridden addNotify adopts it
			// again later.
			if (isNotified() && !comp.isNotified())
			{
				comp.beforeAddNotify(this);
				comp.addNotify();
			}
		}
	}

	/**
	 * Releases a generic child (menu bar or tool bar) that is not placed in the platform container.
	 *
	 * @param pComponent the component
	 */
	private void release(IComponent pComponent)
	{
		if (pComponent instanceof UIComponent)
		{
			UIComponent<?> comp = (UIComponent<?>)pComponent;

			if (comp.isNotified())
			{
				comp.removeNotify();
			}

			// The parent is cleared only while it still points here, so a bar that has meanwhile
			// been given to another frame keeps its new parent.
			if (comp.getParent() == this)
			{
				comp.setParent(null);
			}
		}
	}

	/**
	 * Notifies the frame, its menu bar and its tool bars.
	 */
	@Override
	public void addNotify()
	{
		// adopt notifies bars only while the frame counts as notified, so the bars are adopted
		// after super.addNotify.
		super.addNotify();

		adopt(menuBar);

		for (IToolBar toolBar : toolBars)
		{
			adopt(toolBar);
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
		// Children are told of their removal before the platform frame is disposed, and only then
		// is the frame taken out of its parent.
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
		// The untranslated title is kept so that getTitle returns it and updateTranslation can
		// translate it again.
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

	/**
	 * {@inheritDoc}
	 */
	public IMenuBar getMenuBar()
	{
		return menuBar;
	}

	/**
	 * Sets the generic menu bar; the platform frame shows its platform menu bar.
	 *
	 * @param pMenuBar the menu bar or <code>null</code>
	 */
	public void setMenuBar(IMenuBar pMenuBar)
	{
		// The old bar is released only when another one replaces it. Setting the same bar again
		// just adopts it again, and null releases the old bar and leaves none.
		if (menuBar != null && menuBar != pMenuBar)
		{
			release(menuBar);
		}

		menuBar = pMenuBar;

		uiResource.setMenuBar((IMenuBar)toPlatform(pMenuBar));

		adopt(pMenuBar);
	}

	/**
	 * {@inheritDoc}
	 */
	public void addToolBar(IToolBar pToolBar)
	{
		addToolBar(pToolBar, -1);
	}

	/**
	 * {@inheritDoc}
	 */
	public void addToolBar(IToolBar pToolBar, int pIndex)
	{
		// Removing first turns re-adding a present bar into a move, so it is never listed twice;
		// e.g. [A, B] with addToolBar(A, 1) gives [B, A].
		toolBars.remove(pToolBar);

		// Negative or too-large indexes append: with two bars, both 5 and -1 become 2.
		int index = pIndex < 0 || pIndex > toolBars.size() ? toolBars.size() : pIndex;

		toolBars.add(index, pToolBar);

		// The platform frame receives -1 when the caller asked to append and the clamped index
		// otherwise, so the 5 from the example arrives as 2.
		uiResource.addToolBar((IToolBar)toPlatform(pToolBar), pIndex < 0 ? -1 : index);

		adopt(pToolBar);
	}

	/**
	 * {@inheritDoc}
	 */
	public void removeToolBar(int pIndex)
	{
		// List.remove throws IndexOutOfBoundsException for an index outside 0 to count - 1, before
		// the platform frame is touched.
		IToolBar toolBar = toolBars.remove(pIndex);

		uiResource.removeToolBar((IToolBar)toPlatform(toolBar));

		release(toolBar);
	}

	/**
	 * {@inheritDoc}
	 */
	public void removeToolBar(IToolBar pToolBar)
	{
		int index = toolBars.indexOf(pToolBar);

		if (index >= 0)
		{
			removeToolBar(index);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void removeAllToolBars()
	{
		// Counting down from the last index keeps every remaining index valid while the list
		// shrinks.
		for (int i = toolBars.size() - 1; i >= 0; i--)
		{
			removeToolBar(i);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public int getToolBarCount()
	{
		return toolBars.size();
	}

	/**
	 * {@inheritDoc}
	 */
	public IToolBar getToolBar(int pIndex)
	{
		return toolBars.get(pIndex);
	}

	/**
	 * {@inheritDoc}
	 */
	public int indexOfToolBar(IToolBar pToolBar)
	{
		return toolBars.indexOf(pToolBar);
	}
}
