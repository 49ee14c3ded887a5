/*
 * Presents an internal frame as a Vaadin panel captioned with its title, holding a vertical stack
 * of menu bar area, tool bar area and content. The frame starts hidden. setVisible dispatches the
 * opened event once, and activated or deactivated on every call. setState keeps the size from
 * before maximizing and marks iconified frames with a CSS class. dispose removes the frame from
 * its parent between the closing and closed events. Window events go through lazily created
 * handlers and dispatchWindowEvent.
 */
package com.obnodor.rad.ui.vaadin.impl.container;

import java.util.ArrayList;
import java.util.List;

import com.obnodor.rad.ui.vaadin.impl.VaadinContainer;
import com.vaadin.server.Resource;
import com.vaadin.server.Sizeable.Unit;
import com.vaadin.ui.AbstractComponent;
import com.vaadin.ui.Component;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.Panel;
import com.vaadin.ui.VerticalLayout;

import jvx.rad.ui.IComponent;
import jvx.rad.ui.IImage;
import jvx.rad.ui.container.IDesktopPanel;
import jvx.rad.ui.container.IInternalFrame;
import jvx.rad.ui.container.IToolBar;
import jvx.rad.ui.event.UIWindowEvent;
import jvx.rad.ui.event.WindowHandler;
import jvx.rad.ui.event.type.window.IWindowOpenedListener;
import jvx.rad.ui.event.type.window.IWindowClosingListener;
import jvx.rad.ui.event.type.window.IWindowClosedListener;
import jvx.rad.ui.event.type.window.IWindowIconifiedListener;
import jvx.rad.ui.event.type.window.IWindowDeiconifiedListener;
import jvx.rad.ui.event.type.window.IWindowActivatedListener;
import jvx.rad.ui.event.type.window.IWindowDeactivatedListener;
import jvx.rad.ui.menu.IMenuBar;

/**
 * The Vaadin implementation of {@link IInternalFrame}: a Vaadin {@link Panel} on the desktop, with the
 * title as caption. It is hidden until it is shown; a modal frame has the CSS class
 * <code>jvxmodal</code>. Disposing removes it from its desktop. The menu bar and the tool bars lie above the content.
 */
public class VaadinInternalWindow extends VaadinContainer<Panel> implements IInternalFrame
{
	/** the desktop. */
	private final IDesktopPanel desktop;

	/** the tool bars. */
	private final List<IToolBar> toolBars = new ArrayList<IToolBar>();

	/** the area of the menu bar. */
	private final CssLayout menuBarArea = new CssLayout();

	/** the area of the tool bars. */
	private final CssLayout toolBarArea = new CssLayout();

	/** the content. */
	private final CssLayout content = new CssLayout();

	/** the menu bar. */
	private IMenuBar menuBar;

	/** the icon image. */
	private IImage iconImage;

	/** the state. */
	private int state = NORMAL;

	/** the width before maximizing. */
	private float normalWidth = -1;

	/** the width unit before maximizing. */
	private Unit normalWidthUnit = Unit.PIXELS;

	/** the height before maximizing. */
	private float normalHeight = -1;

	/** the height unit before maximizing. */
	private Unit normalHeightUnit = Unit.PIXELS;

	/** whether the frame is resizable. */
	private boolean resizable = true;

	/** whether the frame is closable. */
	private boolean closable = true;

	/** whether the frame is iconifiable. */
	private boolean iconifiable = true;

	/** whether the frame is maximizable. */
	private boolean maximizable = true;

	/** whether the frame is modal. */
	private boolean modal;

	/** whether the frame was opened. */
	private boolean opened;

	/** whether the frame is disposed. */
	private boolean disposed;

	/** the window opened handler. */
	private WindowHandler<IWindowOpenedListener> eventWindowOpened;

	/** the window closing handler. */
	private WindowHandler<IWindowClosingListener> eventWindowClosing;

	/** the window closed handler. */
	private WindowHandler<IWindowClosedListener> eventWindowClosed;

	/** the window iconified handler. */
	private WindowHandler<IWindowIconifiedListener> eventWindowIconified;

	/** the window deiconified handler. */
	private WindowHandler<IWindowDeiconifiedListener> eventWindowDeiconified;

	/** the window activated handler. */
	private WindowHandler<IWindowActivatedListener> eventWindowActivated;

	/** the window deactivated handler. */
	private WindowHandler<IWindowDeactivatedListener> eventWindowDeactivated;

	/**
	 * Creates a new internal frame for a desktop.
	 *
	 * @param pDesktop the desktop
	 */
	public VaadinInternalWindow(IDesktopPanel pDesktop)
	{
		// The protected constructor runs first and hides the panel; the layout is built only here,
		// so subclasses using the protected constructor supply their own.
		this(new Panel(), pDesktop);

		// The order places the menu bar area on top, then the tool bars, then the content.
		VerticalLayout root = new VerticalLayout(menuBarArea, toolBarArea, content);
		root.setMargin(false);
		root.setSpacing(false);
		root.setSizeFull();
		// The content takes the height left over by the two bar areas.
		root.setExpandRatio(content, 1f);

		menuBarArea.setWidth("100%");
		toolBarArea.setWidth("100%");
		content.setSizeFull();

		resource.setContent(root);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected AbstractComponent getContentContainer()
	{
		// Components added to the frame go into this content layout, below the bars.
		return content;
	}

	/**
	 * Creates a new internal frame with a panel of its own, a window for a frame.
	 *
	 * @param pPanel the panel
	 * @param pDesktop the desktop, <code>null</code> for a frame
	 */
	protected VaadinInternalWindow(Panel pPanel, IDesktopPanel pDesktop)
	{
		super(pPanel);

		// Stored only for getDesktop; the frame is not added to it here.
		desktop = pDesktop;

		resource.addStyleName("jvxinternalframe");
		// Hidden until setVisible(true), so nothing shows before the frame is opened.
		resource.setVisible(false);
	}

	/**
	 * Gets the desktop of the frame.
	 *
	 * @return the desktop
	 */
	public IDesktopPanel getDesktop()
	{
		return desktop;
	}

	/**
	 * Shows or hides the frame; the first time it is shown, the opened event is dispatched.
	 *
	 * @param pVisible <code>true</code> to show the frame
	 */
	@Override
	public void setVisible(boolean pVisible)
	{
		// Visibility changes first, so listeners of the events below see the new state.
		super.setVisible(pVisible);

		// The opened flag is never reset, so showing the frame again after hiding it sends no
		// second opened event.
		if (pVisible && !opened)
		{
			opened = true;

			dispatchWindowEvent(eventWindowOpened, UIWindowEvent.WINDOW_OPENED);
		}

		// Sent on every call, even if the visibility did not change: true gives activated, false
		// gives deactivated.
		dispatchWindowEvent(pVisible ? eventWindowActivated : eventWindowDeactivated, pVisible ? UIWindowEvent.WINDOW_ACTIVATED : UIWindowEvent.WINDOW_DEACTIVATED);
	}

	/**
	 * {@inheritDoc}
	 */
	public String getTitle()
	{
		return resource.getCaption();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setTitle(String pTitle)
	{
		resource.setCaption(pTitle);
	}

	/**
	 * {@inheritDoc}
	 */
	public IImage getIconImage()
	{
		return iconImage;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setIconImage(IImage pImage)
	{
		iconImage = pImage;

		// Only a Vaadin Resource becomes the panel icon; other or null images clear it while the
		// field keeps pImage.
		resource.setIcon(pImage == null || !(pImage.getResource() instanceof Resource) ? null : (Resource)pImage.getResource());
	}

	/**
	 * {@inheritDoc}
	 */
	public int getState()
	{
		return state;
	}

	/**
	 * Sets the state: a maximized frame fills the desktop, an iconified one shows only its caption.
	 *
	 * @param pState the state
	 */
	public void setState(int pState)
	{
		// The old state decides which transitions happen below, so it is read before the field is
		// overwritten.
		int iOld = state;

		state = pState;

		if ((pState & MAXIMIZED_BOTH) == MAXIMIZED_BOTH)
		{
			// The size is saved only when entering the maximized state, so maximizing twice does
			// not overwrite it with the full size. For example, 400 by 300 pixels is saved, the
			// panel fills its parent, and leaving the state restores 400 by 300.
			if ((iOld & MAXIMIZED_BOTH) != MAXIMIZED_BOTH)
			{
				normalWidth = resource.getWidth();
				normalWidthUnit = resource.getWidthUnits();
				normalHeight = resource.getHeight();
				normalHeightUnit = resource.getHeightUnits();
			}
			
			resource.setSizeFull();
		}
		else if ((iOld & MAXIMIZED_BOTH) == MAXIMIZED_BOTH)
		{
			// Reached only after an earlier change into the maximized state, so the saved values
			// were set by the branch above.
			resource.setWidth(normalWidth, normalWidthUnit);
			resource.setHeight(normalHeight, normalHeightUnit);
		}

		// The test is an exact match with ICONIFIED, unlike the bit test used for maximizing.
		if (pState == ICONIFIED)
		{
			resource.addStyleName("jvxiconified");
		}
		else
		{
			resource.removeStyleName("jvxiconified");
		}

		// Events fire only on a change into or out of the iconified state, so setting the same
		// state again is silent.
		if (iOld != ICONIFIED && pState == ICONIFIED)
		{
			dispatchWindowEvent(eventWindowIconified, UIWindowEvent.WINDOW_ICONIFIED);
		}
		else if (iOld == ICONIFIED && pState != ICONIFIED)
		{
			dispatchWindowEvent(eventWindowDeiconified, UIWindowEvent.WINDOW_DEICONIFIED);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isResizable()
	{
		return resizable;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setResizable(boolean pResizable)
	{
		resizable = pResizable;
	}

	/**
	 * Lays out the frame with the preferred sizes of its content: the size is left to the browser.
	 */
	public void pack()
	{
		// A maximized frame keeps its full size; otherwise the size is left undefined, so the
		// browser sizes it from its content.
		if ((state & MAXIMIZED_BOTH) != MAXIMIZED_BOTH)
		{
			resource.setSizeUndefined();
		}
	}

	/**
	 * Centers the frame: the CSS class <code>jvxcentered</code> centers it in its desktop.
	 *
	 * @param pComponent the component to center on
	 */
	public void centerRelativeTo(IComponent pComponent)
	{
		// The argument is ignored; centering is left to the theme through the class, which stays
		// set afterwards.
		resource.addStyleName("jvxcentered");
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isActive()
	{
		// All three must hold: not disposed, visible, and attached.
		return !disposed && resource.isVisible() && resource.isAttached();
	}

	/**
	 * Brings the frame to the front: it becomes the last component of its desktop.
	 */
	public void toFront()
	{
		// Nothing is done when the frame has no parent or is already its last child; otherwise add
		// is called again to make it the last child.
		if (getParent() != null && getParent().indexOf(this) < getParent().getComponentCount() - 1)
		{
			getParent().add(this);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void dispose()
	{
		if (disposed)
		{
			return;
		}

		// Set before any event goes out, so a listener or the frame's window close listener
		// calling dispose again returns at once.
		disposed = true;

		// Listeners are told before the removal, and the code below runs whatever they do; a
		// listener failure is caught in dispatchWindowEvent.
		dispatchWindowEvent(eventWindowClosing, UIWindowEvent.WINDOW_CLOSING);

		if (getParent() != null)
		{
			getParent().remove(this);
		}

		// Closed follows the removal, so its listeners see the frame detached.
		dispatchWindowEvent(eventWindowClosed, UIWindowEvent.WINDOW_CLOSED);
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isDisposed()
	{
		return disposed;
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isClosable()
	{
		return closable;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setClosable(boolean pClosable)
	{
		closable = pClosable;
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isIconifiable()
	{
		return iconifiable;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setIconifiable(boolean pIconifiable)
	{
		iconifiable = pIconifiable;
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isMaximizable()
	{
		return maximizable;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setMaximizable(boolean pMaximizable)
	{
		maximizable = pMaximizable;
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isModal()
	{
		return modal;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setModal(boolean pModal)
	{
		modal = pModal;

		if (pModal)
		{
			// The jvxmodal class is the only mark of modality this class puts on the panel.
			resource.addStyleName("jvxmodal");
		}
		else
		{
			resource.removeStyleName("jvxmodal");
		}
	}

	/**
	 * Closes the frame: the closing listeners are told and the frame is disposed.
	 */
	public void close()
	{
		// Identical to dispose, so closing listeners are told and the frame is removed.
		dispose();
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isClosed()
	{
		// Closed and disposed are the same flag.
		return disposed;
	}

	/**
	 * Dispatches a window event.
	 *
	 * @param pHandler the handler or <code>null</code>
	 * @param pId the event id
	 */
	private void dispatchWindowEvent(WindowHandler<?> pHandler, int pId)
	{
		// A null handler means no listener was requested through the matching eventWindow method,
		// so no handler is created just to send an event.
		if (pHandler != null)
		{
			try
			{
				pHandler.dispatchEvent(new UIWindowEvent(getEventComponent(), pId, System.currentTimeMillis(), 0));
			}
			catch (Throwable th)
			{
				// The failure goes to the framework exception handler rather than directly out of
				// this method.
				jvx.rad.util.ExceptionHandler.raise(th);
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public WindowHandler<IWindowOpenedListener> eventWindowOpened()
	{
		// Each handler is created on first request and reused, so listeners added through separate
		// calls share it.
		if (eventWindowOpened == null)
		{
			eventWindowOpened = new WindowHandler<IWindowOpenedListener>(IWindowOpenedListener.class);
		}

		return eventWindowOpened;
	}

	/**
	 * {@inheritDoc}
	 */
	public WindowHandler<IWindowClosingListener> eventWindowClosing()
	{
		if (eventWindowClosing == null)
		{
			eventWindowClosing = new WindowHandler<IWindowClosingListener>(IWindowClosingListener.class);
		}

		return eventWindowClosing;
	}

	/**
	 * {@inheritDoc}
	 */
	public WindowHandler<IWindowClosedListener> eventWindowClosed()
	{
		if (eventWindowClosed == null)
		{
			eventWindowClosed = new WindowHandler<IWindowClosedListener>(IWindowClosedListener.class);
		}

		return eventWindowClosed;
	}

	/**
	 * {@inheritDoc}
	 */
	public WindowHandler<IWindowIconifiedListener> eventWindowIconified()
	{
		if (eventWindowIconified == null)
		{
			eventWindowIconified = new WindowHandler<IWindowIconifiedListener>(IWindowIconifiedListener.class);
		}

		return eventWindowIconified;
	}

	/**
	 * {@inheritDoc}
	 */
	public WindowHandler<IWindowDeiconifiedListener> eventWindowDeiconified()
	{
		if (eventWindowDeiconified == null)
		{
			eventWindowDeiconified = new WindowHandler<IWindowDeiconifiedListener>(IWindowDeiconifiedListener.class);
		}

		return eventWindowDeiconified;
	}

	/**
	 * {@inheritDoc}
	 */
	public WindowHandler<IWindowActivatedListener> eventWindowActivated()
	{
		if (eventWindowActivated == null)
		{
			eventWindowActivated = new WindowHandler<IWindowActivatedListener>(IWindowActivatedListener.class);
		}

		return eventWindowActivated;
	}

	/**
	 * {@inheritDoc}
	 */
	public WindowHandler<IWindowDeactivatedListener> eventWindowDeactivated()
	{
		if (eventWindowDeactivated == null)
		{
			eventWindowDeactivated = new WindowHandler<IWindowDeactivatedListener>(IWindowDeactivatedListener.class);
		}

		return eventWindowDeactivated;
	}

	/**
	 * {@inheritDoc}
	 */
	public IMenuBar getMenuBar()
	{
		return menuBar;
	}

	/**
	 * Sets the menu bar: it is shown above the tool bars and the content.
	 *
	 * @param pMenuBar the menu bar or <code>null</code>
	 */
	public void setMenuBar(IMenuBar pMenuBar)
	{
		menuBar = pMenuBar;

		// The area is emptied first, so it holds at most one menu bar; a bar without a Vaadin
		// component leaves it empty.
		menuBarArea.removeAllComponents();

		Component comp = getVaadinComponent(pMenuBar);

		if (comp != null)
		{
			menuBarArea.addComponent(comp);
		}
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
		// Out-of-range indexes append; for example, with three bars, -1 or 7 both become 3. The
		// list and the area stay in the same order.
		int iIndex = pIndex < 0 || pIndex > toolBars.size() ? toolBars.size() : pIndex;

		toolBars.add(iIndex, pToolBar);
		toolBarArea.addComponent(getVaadinComponent(pToolBar), iIndex);
	}

	/**
	 * {@inheritDoc}
	 */
	public void removeToolBar(int pIndex)
	{
		// An invalid index makes the list removal throw before the area is touched, so both stay
		// in step.
		toolBarArea.removeComponent(getVaadinComponent(toolBars.remove(pIndex)));
	}

	/**
	 * {@inheritDoc}
	 */
	public void removeToolBar(IToolBar pToolBar)
	{
		// A tool bar that was never added is ignored.
		int iIndex = toolBars.indexOf(pToolBar);

		if (iIndex >= 0)
		{
			removeToolBar(iIndex);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void removeAllToolBars()
	{
		// Counting down keeps the indices of the bars still to remove valid.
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

}	// VaadinInternalWindow
