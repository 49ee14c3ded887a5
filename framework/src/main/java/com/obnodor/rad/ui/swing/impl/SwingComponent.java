/*
 * Wraps an AWT or Swing component behind the toolkit-neutral IComponent interface, forwarding
 * property calls to the wrapped resource and converting colors, fonts, cursors, sizes and points
 * between their AWT and interface forms. Event handlers are created lazily: the first call to an
 * event accessor creates its handler and installs one shared AWT listener per event family, and
 * every AWT callback converts the event and passes it through dispatch. The events report
 * getSourceForEvents() as their source and take coordinates relative to the resource, even when
 * getEventComponent() returns another component. capture renders the component, laying it out
 * first if needed, into an ARGB image that it scales to the requested size.
 */
package com.obnodor.rad.ui.swing.impl;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.SecondaryLoop;
import java.awt.Toolkit;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import com.obnodor.rad.ui.awt.impl.AwtColor;
import com.obnodor.rad.ui.awt.impl.AwtCursor;
import com.obnodor.rad.ui.awt.impl.AwtDimension;
import com.obnodor.rad.ui.awt.impl.AwtFont;
import com.obnodor.rad.ui.awt.impl.AwtPoint;
import com.obnodor.rad.ui.awt.impl.AwtRectangle;

import jvx.rad.ui.IColor;
import jvx.rad.ui.IComponent;
import jvx.rad.ui.IContainer;
import jvx.rad.ui.ICursor;
import jvx.rad.ui.IDimension;
import jvx.rad.ui.IFactory;
import jvx.rad.ui.IFont;
import jvx.rad.ui.IImage;
import jvx.rad.ui.IPoint;
import jvx.rad.ui.IRectangle;
import jvx.rad.ui.Style;
import jvx.rad.ui.event.ComponentHandler;
import jvx.rad.ui.event.FocusHandler;
import jvx.rad.ui.event.KeyHandler;
import jvx.rad.ui.event.MouseHandler;
import jvx.rad.ui.event.UIComponentEvent;
import jvx.rad.ui.event.UIFocusEvent;
import jvx.rad.ui.event.UIKeyEvent;
import jvx.rad.ui.event.UIMouseEvent;
import jvx.rad.ui.event.type.component.IComponentMovedListener;
import jvx.rad.ui.event.type.component.IComponentResizedListener;
import jvx.rad.ui.event.type.focus.IFocusGainedListener;
import jvx.rad.ui.event.type.focus.IFocusLostListener;
import jvx.rad.ui.event.type.key.IKeyPressedListener;
import jvx.rad.ui.event.type.key.IKeyReleasedListener;
import jvx.rad.ui.event.type.key.IKeyTypedListener;
import jvx.rad.ui.event.type.mouse.IMouseClickedListener;
import jvx.rad.ui.event.type.mouse.IMouseEnteredListener;
import jvx.rad.ui.event.type.mouse.IMouseExitedListener;
import jvx.rad.ui.event.type.mouse.IMousePressedListener;
import jvx.rad.ui.event.type.mouse.IMouseReleasedListener;
import jvx.rad.util.ExceptionHandler;

/**
 * The Swing implementation of {@link IComponent}: wraps an AWT/Swing component and forwards its mouse,
 * key, component and focus events to the event handlers. The component is itself the mouse listener
 * that it installs on its event component, so that a caller can move it to another component (e.g. a
 * glass pane that covers the component).
 *
 * @param <C> the type of the wrapped component
 */
public class SwingComponent<C extends Component> extends SwingResource<C> implements IComponent, MouseListener
{
	/** the client property that holds the tab index. */
	public static final String PROPERTY_TAB_INDEX = "tabIndex";

	/** the client property that holds the style. */
	public static final String PROPERTY_STYLE = "style";

	/** the client property that holds the wrapping resource. */
	public static final String PROPERTY_RESOURCE = "jvx.rad.ui.resource";

	/** the factory. */
	private IFactory factory;

	/** the parent container. */
	private IContainer parent;

	/** the component reported as source of events. */
	private IComponent eventSource;

	/** the tab index. */
	private Integer tabIndex;

	/** the style. */
	private Style style;

	/** the mouse listener, installed on demand. */
	private MouseListener mouseListener;

	/** the key listener, installed on demand. */
	private KeyListener keyListener;

	/** the component listener, installed on demand. */
	private ComponentAdapter componentListener;

	/** the focus listener, installed on demand. */
	private FocusListener focusListener;

	/** the mouse clicked handler. */
	private MouseHandler<IMouseClickedListener> eventMouseClicked;

	/** the mouse pressed handler. */
	private MouseHandler<IMousePressedListener> eventMousePressed;

	/** the mouse released handler. */
	private MouseHandler<IMouseReleasedListener> eventMouseReleased;

	/** the mouse entered handler. */
	private MouseHandler<IMouseEnteredListener> eventMouseEntered;

	/** the mouse exited handler. */
	private MouseHandler<IMouseExitedListener> eventMouseExited;

	/** the key pressed handler. */
	private KeyHandler<IKeyPressedListener> eventKeyPressed;

	/** the key released handler. */
	private KeyHandler<IKeyReleasedListener> eventKeyReleased;

	/** the key typed handler. */
	private KeyHandler<IKeyTypedListener> eventKeyTyped;

	/** the component moved handler. */
	private ComponentHandler<IComponentMovedListener> eventComponentMoved;

	/** the component resized handler. */
	private ComponentHandler<IComponentResizedListener> eventComponentResized;

	/** the focus gained handler. */
	private FocusHandler<IFocusGainedListener> eventFocusGained;

	/** the focus lost handler. */
	private FocusHandler<IFocusLostListener> eventFocusLost;

	/**
	 * Creates a component for a Swing component.
	 *
	 * @param pComponent the Swing component
	 */
	public SwingComponent(C pComponent)
	{
		// The wrapped component becomes the shared resource field that every forwarding method
		// below reads.
		super(pComponent);

		// The back-reference lets code that only holds the JComponent find its wrapper through
		// getClientProperty; plain AWT components have no client properties, so they get no
		// back-reference.
		if (pComponent instanceof JComponent)
		{
			((JComponent)pComponent).putClientProperty(PROPERTY_RESOURCE, this);
		}
	}

	//****************************************************************
	// Interface implementation
	//****************************************************************

	/**
	 * {@inheritDoc}
	 */
	public IFactory getFactory()
	{
		// Falls back to the default factory lazily, so setFactory(null) makes the next call return
		// the default factory again.
		if (factory == null)
		{
			factory = SwingFactory.getDefault();
		}

		return factory;
	}

	/**
	 * Sets the factory that created this component.
	 *
	 * @param pFactory the factory
	 */
	public void setFactory(IFactory pFactory)
	{
		factory = pFactory;
	}

	/**
	 * {@inheritDoc}
	 */
	public String getName()
	{
		return resource.getName();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setName(String pName)
	{
		resource.setName(pName);
	}

	/**
	 * {@inheritDoc}
	 */
	public IContainer getParent()
	{
		return parent;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setParent(IContainer pParent)
	{
		parent = pParent;
	}

	/**
	 * {@inheritDoc}
	 */
	public IComponent getEventSource()
	{
		return eventSource;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setEventSource(IComponent pEventSource)
	{
		eventSource = pEventSource;
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isVisible()
	{
		return resource.isVisible();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setVisible(boolean pVisible)
	{
		resource.setVisible(pVisible);
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isEnabled()
	{
		return resource.isEnabled();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setEnabled(boolean pEnabled)
	{
		resource.setEnabled(pEnabled);
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isFocusable()
	{
		return resource.isFocusable();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setFocusable(boolean pFocusable)
	{
		resource.setFocusable(pFocusable);
	}

	/**
	 * {@inheritDoc}
	 */
	public void requestFocus()
	{
		resource.requestFocus();
	}

	/**
	 * {@inheritDoc}
	 */
	public Integer getTabIndex()
	{
		return tabIndex;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setTabIndex(Integer pTabIndex)
	{
		tabIndex = pTabIndex;

		// The field is always set, so getTabIndex works for any component; only a JComponent also
		// exposes the index as a client property to code that reads the Swing component.
		if (resource instanceof JComponent)
		{
			((JComponent)resource).putClientProperty(PROPERTY_TAB_INDEX, pTabIndex);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public String getToolTipText()
	{
		// Plain AWT components have no tooltip, so the getter returns null and the setter below
		// ignores the text.
		return resource instanceof JComponent ? ((JComponent)resource).getToolTipText() : null;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setToolTipText(String pText)
	{
		if (resource instanceof JComponent)
		{
			((JComponent)resource).setToolTipText(pText);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public IColor getBackground()
	{
		Color color = resource.getBackground();

		// Each call wraps the current AWT color in a new AwtColor, so two calls return different
		// objects for the same color.
		return color == null ? null : new AwtColor(color);
	}

	/**
	 * {@inheritDoc}
	 */
	public void setBackground(IColor pBackground)
	{
		// The interface color must carry an AWT Color as its resource, or the cast throws
		// ClassCastException; null passes through to the component.
		resource.setBackground(pBackground == null ? null : (Color)pBackground.getResource());
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isBackgroundSet()
	{
		return resource.isBackgroundSet();
	}

	/**
	 * {@inheritDoc}
	 */
	public IColor getForeground()
	{
		Color color = resource.getForeground();

		return color == null ? null : new AwtColor(color);
	}

	/**
	 * {@inheritDoc}
	 */
	public void setForeground(IColor pForeground)
	{
		resource.setForeground(pForeground == null ? null : (Color)pForeground.getResource());
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isForegroundSet()
	{
		return resource.isForegroundSet();
	}

	/**
	 * {@inheritDoc}
	 */
	public IFont getFont()
	{
		Font font = resource.getFont();

		return font == null ? null : new AwtFont(font);
	}

	/**
	 * {@inheritDoc}
	 */
	public void setFont(IFont pFont)
	{
		// As with the colors, a non-null font must carry an AWT Font as its resource.
		resource.setFont(pFont == null ? null : (Font)pFont.getResource());
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isFontSet()
	{
		return resource.isFontSet();
	}

	/**
	 * {@inheritDoc}
	 */
	public ICursor getCursor()
	{
		Cursor cursor = resource.getCursor();

		return cursor == null ? null : new AwtCursor(cursor);
	}

	/**
	 * {@inheritDoc}
	 */
	public void setCursor(ICursor pCursor)
	{
		resource.setCursor(pCursor == null ? null : (Cursor)pCursor.getResource());
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isCursorSet()
	{
		return resource.isCursorSet();
	}

	/**
	 * {@inheritDoc}
	 */
	public IDimension getPreferredSize()
	{
		return toDimension(resource.getPreferredSize());
	}

	/**
	 * {@inheritDoc}
	 */
	public void setPreferredSize(IDimension pPreferredSize)
	{
		// The revalidate call after each size hint makes the layout pick up the new preferred,
		// minimum or maximum size; setSize and setBounds skip it because they place the component
		// directly.
		resource.setPreferredSize(fromDimension(pPreferredSize));
		revalidate();
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isPreferredSizeSet()
	{
		return resource.isPreferredSizeSet();
	}

	/**
	 * {@inheritDoc}
	 */
	public IDimension getMinimumSize()
	{
		return toDimension(resource.getMinimumSize());
	}

	/**
	 * {@inheritDoc}
	 */
	public void setMinimumSize(IDimension pMinimumSize)
	{
		resource.setMinimumSize(fromDimension(pMinimumSize));
		revalidate();
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isMinimumSizeSet()
	{
		return resource.isMinimumSizeSet();
	}

	/**
	 * {@inheritDoc}
	 */
	public IDimension getMaximumSize()
	{
		return toDimension(resource.getMaximumSize());
	}

	/**
	 * {@inheritDoc}
	 */
	public void setMaximumSize(IDimension pMaximumSize)
	{
		resource.setMaximumSize(fromDimension(pMaximumSize));
		revalidate();
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isMaximumSizeSet()
	{
		return resource.isMaximumSizeSet();
	}

	/**
	 * {@inheritDoc}
	 */
	public IDimension getSize()
	{
		return toDimension(resource.getSize());
	}

	/**
	 * {@inheritDoc}
	 */
	public void setSize(IDimension pSize)
	{
		// A null size is ignored rather than forwarded.
		if (pSize != null)
		{
			resource.setSize(pSize.getWidth(), pSize.getHeight());
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void setSize(int pWidth, int pHeight)
	{
		resource.setSize(pWidth, pHeight);
	}

	/**
	 * {@inheritDoc}
	 */
	public IPoint getLocation()
	{
		return new AwtPoint(resource.getLocation());
	}

	/**
	 * {@inheritDoc}
	 */
	public void setLocation(IPoint pLocation)
	{
		if (pLocation != null)
		{
			resource.setLocation(pLocation.getX(), pLocation.getY());
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public IRectangle getBounds()
	{
		return new AwtRectangle(resource.getBounds());
	}

	/**
	 * {@inheritDoc}
	 */
	public void setBounds(IRectangle pBounds)
	{
		if (pBounds != null)
		{
			resource.setBounds(pBounds.getX(), pBounds.getY(), pBounds.getWidth(), pBounds.getHeight());
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public IPoint getLocationRelativeTo(IComponent pComponent)
	{
		// The component's location is held in its parent's coordinates, so it is converted from
		// the parent into pComponent's coordinates; for example, a component at (5,5) in a parent
		// whose origin lies at (100,50) inside pComponent gives (105,55).
		Component other = pComponent == null ? null : (Component)pComponent.getResource();

		Point location = SwingUtilities.convertPoint(resource.getParent(), resource.getLocation(), other);

		return new AwtPoint(location);
	}

	/**
	 * {@inheritDoc}
	 */
	public void setLocationRelativeTo(IComponent pComponent, IPoint pLocation)
	{
		Component other = pComponent == null ? null : (Component)pComponent.getResource();

		// A null location counts as (0,0) in pComponent's coordinates.
		Point location = new Point(pLocation == null ? 0 : pLocation.getX(), pLocation == null ? 0 : pLocation.getY());

		// Without a reference component the point is used unchanged, as a location in the parent's
		// coordinates.
		if (other != null)
		{
			// A component with no parent, such as a window, is placed in screen coordinates, so
			// the point is converted from pComponent to the screen; otherwise it is converted into
			// the parent's coordinates, where setLocation expects it.
			if (resource.getParent() == null)
			{
				SwingUtilities.convertPointToScreen(location, other);
			}
			else
			{
				location = SwingUtilities.convertPoint(other, location, resource.getParent());
			}
		}

		resource.setLocation(location);
	}

	/**
	 * {@inheritDoc}
	 */
	public Style getStyle()
	{
		return style;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setStyle(Style pStyle)
	{
		style = pStyle;

		if (resource instanceof JComponent)
		{
			((JComponent)resource).putClientProperty(PROPERTY_STYLE, pStyle);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public IImage capture(int pWidth, int pHeight)
	{
		// The secondary loop pumps the event queue while it blocks, and the exit request goes to
		// the end of the queue, so every event already queued runs before the capture continues;
		// off the dispatch thread this step is skipped.
		if (EventQueue.isDispatchThread())
		{
			// the components show the changes of the current UI event (e.g. a table its columns and rows) in
			// the events that they queued
			SecondaryLoop loop = Toolkit.getDefaultToolkit().getSystemEventQueue().createSecondaryLoop();
			
			EventQueue.invokeLater(loop::exit);
			loop.enter();
		}
		
		// Width and height are clamped to at least 1 because a BufferedImage cannot be created
		// with a zero or negative size.
		int width = Math.max(1, resource.getWidth());
		int height = Math.max(1, resource.getHeight());

		// A component that was never sized, for example one not yet shown, is sized to its
		// preferred size (clamped to at least 1x1) and laid out, so a 0x0 component with a
		// preferred size of 120x30 is captured at 120x30.
		if (resource.getWidth() <= 0 || resource.getHeight() <= 0)
		{
			Dimension pref = resource.getPreferredSize();

			width = Math.max(1, pref.width);
			height = Math.max(1, pref.height);

			resource.setSize(width, height);

			if (resource instanceof Container)
			{
				layoutTree((Container)resource);
			}
		}
		else if (resource instanceof Container && !resource.isValid())
		{
			// a component that was shown or resized in the same UI event is not laid out yet
			resource.validate();
			
			// If validate left the container invalid, the tree is laid out directly so the
			// children have bounds before printing.
			if (!resource.isValid())
			{
				layoutTree((Container)resource);
			}
		}

		// A new ARGB image starts fully transparent, so areas the component does not paint stay
		// transparent in the capture.
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);

		Graphics2D g = image.createGraphics();

		try
		{
			// printAll paints the component and all its children into the image, and the graphics
			// is disposed even if painting throws.
			resource.printAll(g);
		}
		finally
		{
			g.dispose();
		}

		// A width or height of zero or less keeps the natural size on that axis; for a 200x100
		// component, capture(50, 0) gives a 50x100 image, scaled with bilinear interpolation.
		int targetWidth = pWidth <= 0 ? width : pWidth;
		int targetHeight = pHeight <= 0 ? height : pHeight;

		if (targetWidth != width || targetHeight != height)
		{
			BufferedImage scaled = new BufferedImage(targetWidth, targetHeight, BufferedImage.TYPE_INT_ARGB);

			Graphics2D gs = scaled.createGraphics();

			try
			{
				gs.setRenderingHint(java.awt.RenderingHints.KEY_INTERPOLATION, java.awt.RenderingHints.VALUE_INTERPOLATION_BILINEAR);
				gs.drawImage(image, 0, 0, targetWidth, targetHeight, null);
			}
			finally
			{
				gs.dispose();
			}

			image = scaled;
		}

		return new SwingImage(null, image);
	}

	/**
	 * Lays out a container and its children.
	 *
	 * @param pContainer the container
	 */
	private static void layoutTree(Container pContainer)
	{
		// The layout runs top-down: the parent sets its children's bounds first, and only then
		// does each child container lay out its own children with those bounds.
		pContainer.doLayout();

		for (Component child : pContainer.getComponents())
		{
			if (child instanceof Container)
			{
				layoutTree((Container)child);
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public MouseHandler<IMouseClickedListener> eventMouseClicked()
	{
		// The handler and the listener are created on first access only; all five mouse accessors
		// share the single listener that installMouseListener adds once, and the other families
		// follow the same pattern.
		if (eventMouseClicked == null)
		{
			eventMouseClicked = new MouseHandler<IMouseClickedListener>(IMouseClickedListener.class);
			installMouseListener();
		}

		return eventMouseClicked;
	}

	/**
	 * {@inheritDoc}
	 */
	public MouseHandler<IMousePressedListener> eventMousePressed()
	{
		if (eventMousePressed == null)
		{
			eventMousePressed = new MouseHandler<IMousePressedListener>(IMousePressedListener.class);
			installMouseListener();
		}

		return eventMousePressed;
	}

	/**
	 * {@inheritDoc}
	 */
	public MouseHandler<IMouseReleasedListener> eventMouseReleased()
	{
		if (eventMouseReleased == null)
		{
			eventMouseReleased = new MouseHandler<IMouseReleasedListener>(IMouseReleasedListener.class);
			installMouseListener();
		}

		return eventMouseReleased;
	}

	/**
	 * {@inheritDoc}
	 */
	public MouseHandler<IMouseEnteredListener> eventMouseEntered()
	{
		if (eventMouseEntered == null)
		{
			eventMouseEntered = new MouseHandler<IMouseEnteredListener>(IMouseEnteredListener.class);
			installMouseListener();
		}

		return eventMouseEntered;
	}

	/**
	 * {@inheritDoc}
	 */
	public MouseHandler<IMouseExitedListener> eventMouseExited()
	{
		if (eventMouseExited == null)
		{
			eventMouseExited = new MouseHandler<IMouseExitedListener>(IMouseExitedListener.class);
			installMouseListener();
		}

		return eventMouseExited;
	}

	/**
	 * {@inheritDoc}
	 */
	public KeyHandler<IKeyPressedListener> eventKeyPressed()
	{
		if (eventKeyPressed == null)
		{
			eventKeyPressed = new KeyHandler<IKeyPressedListener>(IKeyPressedListener.class);
			installKeyListener();
		}

		return eventKeyPressed;
	}

	/**
	 * {@inheritDoc}
	 */
	public KeyHandler<IKeyReleasedListener> eventKeyReleased()
	{
		if (eventKeyReleased == null)
		{
			eventKeyReleased = new KeyHandler<IKeyReleasedListener>(IKeyReleasedListener.class);
			installKeyListener();
		}

		return eventKeyReleased;
	}

	/**
	 * {@inheritDoc}
	 */
	public KeyHandler<IKeyTypedListener> eventKeyTyped()
	{
		if (eventKeyTyped == null)
		{
			eventKeyTyped = new KeyHandler<IKeyTypedListener>(IKeyTypedListener.class);
			installKeyListener();
		}

		return eventKeyTyped;
	}

	/**
	 * {@inheritDoc}
	 */
	public ComponentHandler<IComponentMovedListener> eventComponentMoved()
	{
		if (eventComponentMoved == null)
		{
			eventComponentMoved = new ComponentHandler<IComponentMovedListener>(IComponentMovedListener.class);
			installComponentListener();
		}

		return eventComponentMoved;
	}

	/**
	 * {@inheritDoc}
	 */
	public ComponentHandler<IComponentResizedListener> eventComponentResized()
	{
		if (eventComponentResized == null)
		{
			eventComponentResized = new ComponentHandler<IComponentResizedListener>(IComponentResizedListener.class);
			installComponentListener();
		}

		return eventComponentResized;
	}

	/**
	 * {@inheritDoc}
	 */
	public FocusHandler<IFocusGainedListener> eventFocusGained()
	{
		if (eventFocusGained == null)
		{
			eventFocusGained = new FocusHandler<IFocusGainedListener>(IFocusGainedListener.class);
			installFocusListener();
		}

		return eventFocusGained;
	}

	/**
	 * {@inheritDoc}
	 */
	public FocusHandler<IFocusLostListener> eventFocusLost()
	{
		if (eventFocusLost == null)
		{
			eventFocusLost = new FocusHandler<IFocusLostListener>(IFocusLostListener.class);
			installFocusListener();
		}

		return eventFocusLost;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString()
	{
		// Gives the simple class name followed by the wrapped component's own toString in
		// brackets.
		return getClass().getSimpleName() + "[" + resource + "]";
	}

	//****************************************************************
	// User-defined methods
	//****************************************************************

	/**
	 * Gets the component that the events report as their source: the event source if set, this otherwise.
	 *
	 * @return the source for events
	 */
	protected IComponent getSourceForEvents()
	{
		// A wrapper that sets itself as event source makes listeners see the wrapper rather than
		// this component.
		return eventSource != null ? eventSource : this;
	}

	/**
	 * Gets the Swing component that receives the mouse and key events; by default the resource.
	 *
	 * @return the component
	 */
	protected Component getEventComponent()
	{
		// Subclasses may return another component, for example one that covers the resource; the
		// mouse, key and focus listeners are added to it only once, on the first handler access,
		// so an override must return the right component before then. The component listener
		// always goes on the resource.
		return resource;
	}

	/**
	 * Revalidates and repaints the component after a size change.
	 */
	protected void revalidate()
	{
		// A JComponent's revalidate queues a layout pass up to its validate root; a plain AWT
		// component is only marked invalid and waits for the next validate.
		if (resource instanceof JComponent)
		{
			((JComponent)resource).revalidate();
		}
		else
		{
			resource.invalidate();
		}

		resource.repaint();
	}

	/**
	 * Dispatches an event to a handler; exceptions of the listeners go to the exception handler.
	 *
	 * @param pHandler the handler or <code>null</code>
	 * @param pEvent the event
	 */
	protected static void dispatch(jvx.rad.util.RuntimeEventHandler<?> pHandler, Object pEvent)
	{
		// The shared listeners call this for every event type of their family, so a handler that
		// was never created (null) or has no listeners is skipped. The event argument is still
		// built by the caller before this check.
		if (pHandler != null && pHandler.getListenerCount() > 0)
		{
			try
			{
				pHandler.dispatchEvent(pEvent);
			}
			catch (Throwable th)
			{
				// Listener failures, Errors included, go to the exception handler instead of
				// propagating into the AWT event dispatch.
				ExceptionHandler.raise(th);
			}
		}
	}

	/**
	 * Creates a mouse event for this component.
	 *
	 * @param pEvent the AWT event
	 * @param pId the id
	 * @return the event
	 */
	@SuppressWarnings("deprecation")
	private UIMouseEvent toMouseEvent(MouseEvent pEvent, int pId)
	{
		// The point is converted from the component that fired the event into the resource's
		// coordinates, so events arriving through another event component still report positions
		// relative to this component; a click at (30,40) on a cover whose origin lies at (-10,-10)
		// relative to the resource becomes (40,50).
		Point point = SwingUtilities.convertPoint(pEvent.getComponent(), pEvent.getPoint(), resource);

		// The deprecated getModifiers supplies the old-style modifier mask that the UI event
		// takes.
		return new UIMouseEvent(getSourceForEvents(), pId, pEvent.getWhen(), pEvent.getModifiers(), point.x, point.y,
								pEvent.getClickCount(), pEvent.isPopupTrigger());
	}

	/**
	 * Creates a key event for this component.
	 *
	 * @param pEvent the AWT event
	 * @param pId the id
	 * @return the event
	 */
	@SuppressWarnings("deprecation")
	private UIKeyEvent toKeyEvent(KeyEvent pEvent, int pId)
	{
		// Key events carry the timestamp, modifiers, key code and key character of the AWT event
		// unchanged, with the source resolved through getSourceForEvents.
		return new UIKeyEvent(getSourceForEvents(), pId, pEvent.getWhen(), pEvent.getModifiers(), pEvent.getKeyCode(), pEvent.getKeyChar());
	}

	/**
	 * Installs the mouse listener once.
	 */
	private void installMouseListener()
	{
		// This object itself is the mouse listener; the field only records that it was added, so
		// repeated calls never add it twice.
		if (mouseListener == null)
		{
			mouseListener = this;

			getEventComponent().addMouseListener(mouseListener);
		}
	}

	/**
	 * Dispatches a mouse click to the mouse clicked listeners.
	 *
	 * @param pEvent the AWT event
	 */
	public void mouseClicked(MouseEvent pEvent)
	{
		dispatch(eventMouseClicked, toMouseEvent(pEvent, UIMouseEvent.MOUSE_CLICKED));
	}

	/**
	 * Dispatches a mouse press to the mouse pressed listeners.
	 *
	 * @param pEvent the AWT event
	 */
	public void mousePressed(MouseEvent pEvent)
	{
		dispatch(eventMousePressed, toMouseEvent(pEvent, UIMouseEvent.MOUSE_PRESSED));
	}

	/**
	 * Dispatches a mouse release to the mouse released listeners.
	 *
	 * @param pEvent the AWT event
	 */
	public void mouseReleased(MouseEvent pEvent)
	{
		dispatch(eventMouseReleased, toMouseEvent(pEvent, UIMouseEvent.MOUSE_RELEASED));
	}

	/**
	 * Dispatches a mouse enter to the mouse entered listeners.
	 *
	 * @param pEvent the AWT event
	 */
	public void mouseEntered(MouseEvent pEvent)
	{
		dispatch(eventMouseEntered, toMouseEvent(pEvent, UIMouseEvent.MOUSE_ENTERED));
	}

	/**
	 * Dispatches a mouse exit to the mouse exited listeners.
	 *
	 * @param pEvent the AWT event
	 */
	public void mouseExited(MouseEvent pEvent)
	{
		dispatch(eventMouseExited, toMouseEvent(pEvent, UIMouseEvent.MOUSE_EXITED));
	}

	/**
	 * Installs the key listener once.
	 */
	private void installKeyListener()
	{
		if (keyListener == null)
		{
			// One key listener serves all three key handlers; dispatch skips those not yet
			// created.
			keyListener = new KeyListener()
			{
				public void keyTyped(KeyEvent pEvent)
				{
					dispatch(eventKeyTyped, toKeyEvent(pEvent, UIKeyEvent.KEY_TYPED));
				}

				public void keyPressed(KeyEvent pEvent)
				{
					dispatch(eventKeyPressed, toKeyEvent(pEvent, UIKeyEvent.KEY_PRESSED));
				}

				public void keyReleased(KeyEvent pEvent)
				{
					dispatch(eventKeyReleased, toKeyEvent(pEvent, UIKeyEvent.KEY_RELEASED));
				}
			};

			getEventComponent().addKeyListener(keyListener);
		}
	}

	/**
	 * Installs the component listener once.
	 */
	private void installComponentListener()
	{
		if (componentListener == null)
		{
			// Moves and resizes are always observed on the resource, not on the event component;
			// the UI event gets the current time, because the AWT component event is not used.
			componentListener = new ComponentAdapter()
			{
				@Override
				public void componentMoved(ComponentEvent pEvent)
				{
					dispatch(eventComponentMoved, new UIComponentEvent(getSourceForEvents(), UIComponentEvent.COMPONENT_MOVED,
																	   System.currentTimeMillis(), 0));
				}

				@Override
				public void componentResized(ComponentEvent pEvent)
				{
					dispatch(eventComponentResized, new UIComponentEvent(getSourceForEvents(), UIComponentEvent.COMPONENT_RESIZED,
																		 System.currentTimeMillis(), 0));
				}
			};

			// ComponentAdapter supplies empty shown and hidden callbacks, so only moves and
			// resizes are forwarded.
			resource.addComponentListener(componentListener);
		}
	}

	/**
	 * Installs the focus listener once.
	 */
	private void installFocusListener()
	{
		if (focusListener == null)
		{
			// One focus listener serves both focus handlers, and like the component events they
			// are stamped with the current time.
			focusListener = new FocusListener()
			{
				public void focusGained(FocusEvent pEvent)
				{
					dispatch(eventFocusGained, new UIFocusEvent(getSourceForEvents(), UIFocusEvent.FOCUS_GAINED, System.currentTimeMillis(), 0));
				}

				public void focusLost(FocusEvent pEvent)
				{
					dispatch(eventFocusLost, new UIFocusEvent(getSourceForEvents(), UIFocusEvent.FOCUS_LOST, System.currentTimeMillis(), 0));
				}
			};

			getEventComponent().addFocusListener(focusListener);
		}
	}

	/**
	 * Gets the modifiers of an AWT input event in the form of the UI events.
	 *
	 * @param pEvent the event
	 * @return the modifiers
	 */
	@SuppressWarnings("deprecation")
	protected static int getModifiers(InputEvent pEvent)
	{
		// Returns the deprecated modifier mask, the same form that toMouseEvent and toKeyEvent
		// pass to the UI events.
		return pEvent.getModifiers();
	}

	/**
	 * Converts an AWT dimension.
	 *
	 * @param pDimension the AWT dimension
	 * @return the dimension or <code>null</code>
	 */
	protected static IDimension toDimension(Dimension pDimension)
	{
		// The AWT dimension is copied, so the wrapper never shares the instance that the component
		// returned; null stays null.
		return pDimension == null ? null : new AwtDimension(new Dimension(pDimension));
	}

	/**
	 * Converts a dimension to AWT.
	 *
	 * @param pDimension the dimension
	 * @return the AWT dimension or <code>null</code>
	 */
	protected static Dimension fromDimension(IDimension pDimension)
	{
		// A null dimension becomes null, which clears the corresponding size hint on the
		// component.
		return pDimension == null ? null : new Dimension(pDimension.getWidth(), pDimension.getHeight());
	}

	/**
	 * Converts an AWT rectangle.
	 *
	 * @param pRectangle the AWT rectangle
	 * @return the rectangle or <code>null</code>
	 */
	protected static IRectangle toRectangle(Rectangle pRectangle)
	{
		// As with toDimension, the rectangle is copied before it is wrapped.
		return pRectangle == null ? null : new AwtRectangle(new Rectangle(pRectangle));
	}

	/**
	 * Paints a see-through background of a component that is not opaque over what lies behind it.
	 *
	 * @param pComponent the component
	 * @param pGraphics the graphics of its paintComponent
	 */
	protected static void paintSeeThroughBackground(JComponent pComponent, Graphics pGraphics)
	{
		// Only an explicitly set, partly transparent background is filled, so for example an alpha
		// of 128 blends half over what lies behind; an unset or fully opaque background paints
		// nothing here.
		if (pComponent.isBackgroundSet() && pComponent.getBackground().getAlpha() < 255)
		{
			pGraphics.setColor(pComponent.getBackground());
			// The fill covers the whole component area in its own coordinates, from (0,0) to its
			// width and height.
			pGraphics.fillRect(0, 0, pComponent.getWidth(), pComponent.getHeight());
		}
	}
}
