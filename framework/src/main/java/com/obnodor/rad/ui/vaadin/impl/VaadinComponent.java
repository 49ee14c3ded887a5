/*
 * Adapts a Vaadin AbstractComponent to IComponent by keeping most values in fields and forwarding
 * some of them to the wrapped component. Sizes are written as pixel sizes: an explicit size wins
 * over the preferred size, and null leaves the size undefined. Style names are swapped as CSS
 * class names. Colors and fonts become CssExtensionAttribute objects on a CssExtension created on
 * first use, and each change replaces the attribute with a new object. The mouse pressed, released
 * and clicked handlers share one layout click listener, which fires all three for each click.
 */
package com.obnodor.rad.ui.vaadin.impl;

import com.obnodor.rad.ui.awt.impl.AwtDimension;
import com.obnodor.rad.ui.awt.impl.AwtPoint;
import com.obnodor.rad.ui.awt.impl.AwtRectangle;
import com.obnodor.rad.ui.vaadin.ext.ui.client.CssExtensionAttribute;
import com.obnodor.rad.ui.vaadin.ext.ui.extension.CssExtension;
import com.vaadin.event.LayoutEvents.LayoutClickEvent;
import com.vaadin.event.LayoutEvents.LayoutClickListener;
import com.vaadin.event.LayoutEvents.LayoutClickNotifier;
import com.vaadin.server.Sizeable.Unit;
import com.vaadin.ui.AbstractComponent;
import com.vaadin.ui.Component;
import com.vaadin.ui.Component.Focusable;

import jvx.rad.genui.UIFactoryManager;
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
 * The web implementation of {@link IComponent}: wraps a Vaadin component. Sizes become pixel
 * sizes, the style names become CSS class names and colors and fonts become CSS properties of the
 * component's element (through its {@link CssExtension}). Clicks on layouts are reported as mouse
 * events.
 *
 * @param <C> the type of the wrapped component
 */
public class VaadinComponent<C extends AbstractComponent> implements IComponent
{
	/** the wrapped component. */
	protected C resource;

	/** the factory. */
	private IFactory factory;

	/** the parent container. */
	private IContainer parent;

	/** the component reported as source of events. */
	private IComponent eventSource;

	/** the css extension, created on demand. */
	private CssExtension cssExtension;

	/** the css attributes of colors and fonts. */
	private CssExtensionAttribute[] fontAttributes;

	/** the background attribute. */
	private CssExtensionAttribute backgroundAttribute;

	/** the foreground attribute. */
	private CssExtensionAttribute foregroundAttribute;

	/** the background. */
	private IColor background;

	/** the foreground. */
	private IColor foreground;

	/** the font. */
	private IFont font;

	/** the cursor. */
	private ICursor cursor;

	/** the style. */
	private Style style;

	/** the tab index. */
	private Integer tabIndex;

	/** whether the component can get the focus. */
	private boolean focusable = true;

	/** the preferred size. */
	private IDimension preferredSize;

	/** the minimum size. */
	private IDimension minimumSize;

	/** the maximum size. */
	private IDimension maximumSize;

	/** the size. */
	private IDimension size;

	/** the location. */
	private IPoint location;

	/** whether the click listener is installed. */
	private boolean clickListenerInstalled;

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
	 * Creates a new component for the given Vaadin component.
	 *
	 * @param pResource the Vaadin component
	 */
	public VaadinComponent(C pResource)
	{
		// The component is not checked for null, and nearly every method dereferences it.
		resource = pResource;
	}

	/**
	 * {@inheritDoc}
	 */
	public Object getResource()
	{
		return resource;
	}

	/**
	 * Gets the css extension of the component, created on first use.
	 *
	 * @return the css extension
	 */
	public CssExtension getCssExtension()
	{
		// Created once and kept, so all later color and font changes go to the same extension
		// instead of extending the component again.
		if (cssExtension == null)
		{
			cssExtension = new CssExtension(resource);
		}

		return cssExtension;
	}

	/**
	 * {@inheritDoc}
	 */
	public IFactory getFactory()
	{
		if (factory == null)
		{
			// The fallback is not stored, so it is looked up again on every call while no factory
			// is set.
			return UIFactoryManager.getFactory();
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
		// The name is stored as the Vaadin component id; there is no separate name field.
		return resource.getId();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setName(String pName)
	{
		resource.setId(pName);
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
	 * Gets the component that is reported as source of events: the event source, or this component
	 * if no event source is set.
	 *
	 * @return the source component
	 */
	protected IComponent getEventComponent()
	{
		return eventSource == null ? this : eventSource;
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
		// Both conditions must hold, so the flag alone reports false for a component that cannot
		// take the focus.
		return focusable && resource instanceof Focusable;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setFocusable(boolean pFocusable)
	{
		focusable = pFocusable;

		// Not focusable maps to tab index -1, and focusable restores the stored index, or 0 when
		// none was set. Example: setTabIndex(5) then setFocusable(false) gives -1, and
		// setFocusable(true) gives 5 again.
		if (resource instanceof Focusable)
		{
			((Focusable)resource).setTabIndex(pFocusable ? (tabIndex == null ? 0 : tabIndex.intValue()) : -1);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void requestFocus()
	{
		if (resource instanceof Focusable)
		{
			((Focusable)resource).focus();
		}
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

		// While the component is not focusable the index is only stored, and -1 stays on the
		// component until setFocusable(true) applies it. A null index is written as 0.
		if (resource instanceof Focusable && focusable)
		{
			((Focusable)resource).setTabIndex(pTabIndex == null ? 0 : pTabIndex.intValue());
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public String getToolTipText()
	{
		return resource.getDescription();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setToolTipText(String pText)
	{
		resource.setDescription(pText);
	}

	/**
	 * {@inheritDoc}
	 */
	public IColor getBackground()
	{
		return background;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setBackground(IColor pBackground)
	{
		background = pBackground;
		// A null color gives a null CSS value, which removes the background property instead of
		// adding one.
		backgroundAttribute = updateAttribute(backgroundAttribute, "background", toCss(pBackground));
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isBackgroundSet()
	{
		return background != null;
	}

	/**
	 * {@inheritDoc}
	 */
	public IColor getForeground()
	{
		return foreground;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setForeground(IColor pForeground)
	{
		foreground = pForeground;
		// Maps to the CSS color property, which is the text color.
		foregroundAttribute = updateAttribute(foregroundAttribute, "color", toCss(pForeground));
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isForegroundSet()
	{
		return foreground != null;
	}

	/**
	 * {@inheritDoc}
	 */
	public IFont getFont()
	{
		return font;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setFont(IFont pFont)
	{
		font = pFont;

		if (fontAttributes == null)
		{
			// Created once, with one slot each for family, size, weight and style in that fixed
			// order.
			fontAttributes = new CssExtensionAttribute[4];
		}

		// Example: a bold, non-italic font of size 12 gives font-size 12px, font-weight bold and
		// font-style normal. A null font removes all four properties and leaves every slot null.
		fontAttributes[0] = updateAttribute(fontAttributes[0], "font-family", pFont == null ? null : pFont.getName());
		fontAttributes[1] = updateAttribute(fontAttributes[1], "font-size", pFont == null ? null : pFont.getSize() + "px");
		fontAttributes[2] = updateAttribute(fontAttributes[2], "font-weight", pFont == null ? null : (pFont.isBold() ? "bold" : "normal"));
		fontAttributes[3] = updateAttribute(fontAttributes[3], "font-style", pFont == null ? null : (pFont.isItalic() ? "italic" : "normal"));
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isFontSet()
	{
		return font != null;
	}

	/**
	 * {@inheritDoc}
	 */
	public ICursor getCursor()
	{
		return cursor;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setCursor(ICursor pCursor)
	{
		cursor = pCursor;
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isCursorSet()
	{
		return cursor != null;
	}

	/**
	 * {@inheritDoc}
	 */
	public IDimension getPreferredSize()
	{
		if (preferredSize != null)
		{
			return preferredSize;
		}

		// Without its own preferred size this falls back to getSize, which may read the wrapped
		// component's pixel size.
		return getSize();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setPreferredSize(IDimension pPreferredSize)
	{
		preferredSize = pPreferredSize;

		// An explicit size set through setSize takes priority, so the preferred size is only
		// applied while no such size is set.
		if (size == null)
		{
			applySize(pPreferredSize);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isPreferredSizeSet()
	{
		return preferredSize != null;
	}

	/**
	 * {@inheritDoc}
	 */
	public IDimension getMinimumSize()
	{
		// When unset, a new object is built on each call; otherwise the stored dimension itself is
		// returned.
		return minimumSize == null ? new AwtDimension(0, 0) : minimumSize;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setMinimumSize(IDimension pMinimumSize)
	{
		minimumSize = pMinimumSize;
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isMinimumSizeSet()
	{
		return minimumSize != null;
	}

	/**
	 * {@inheritDoc}
	 */
	public IDimension getMaximumSize()
	{
		// Unset means no limit, expressed as Integer.MAX_VALUE in both directions.
		return maximumSize == null ? new AwtDimension(Integer.MAX_VALUE, Integer.MAX_VALUE) : maximumSize;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setMaximumSize(IDimension pMaximumSize)
	{
		maximumSize = pMaximumSize;
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isMaximumSizeSet()
	{
		return maximumSize != null;
	}

	/**
	 * Gets the size. Pixel sizes of the component are returned as they are, other sizes (undefined or
	 * relative) count as 0.
	 *
	 * @return the size
	 */
	public IDimension getSize()
	{
		if (size != null)
		{
			// A size set through setSize is returned as stored, whatever the wrapped component now
			// holds.
			return size;
		}

		// Vaadin reports an undefined size as -1, which the >= 0 check turns into 0, and
		// percentages and other units also count as 0. Example: 120.6 pixels wide and 50 percent
		// high gives (120, 0), since the cast truncates.
		int iWidth = resource.getWidthUnits() == Unit.PIXELS && resource.getWidth() >= 0 ? (int)resource.getWidth() : 0;
		int iHeight = resource.getHeightUnits() == Unit.PIXELS && resource.getHeight() >= 0 ? (int)resource.getHeight() : 0;

		return new AwtDimension(iWidth, iHeight);
	}

	/**
	 * {@inheritDoc}
	 */
	public void setSize(IDimension pSize)
	{
		size = pSize;

		// Clearing the size falls back to the preferred size, and to an undefined size when that
		// is null as well.
		applySize(pSize == null ? preferredSize : pSize);
	}

	/**
	 * {@inheritDoc}
	 */
	public void setSize(int pWidth, int pHeight)
	{
		setSize(new AwtDimension(pWidth, pHeight));
	}

	/**
	 * {@inheritDoc}
	 */
	public IPoint getLocation()
	{
		// The location is only kept in this field, and an unset location reads as (0, 0).
		return location == null ? new AwtPoint(0, 0) : location;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setLocation(IPoint pLocation)
	{
		location = pLocation;
	}

	/**
	 * {@inheritDoc}
	 */
	public IRectangle getBounds()
	{
		IPoint pos = getLocation();
		IDimension dim = getSize();

		// The size part follows getSize, so without an explicit size it reflects the wrapped
		// component's pixel size.
		return new AwtRectangle(pos.getX(), pos.getY(), dim.getWidth(), dim.getHeight());
	}

	/**
	 * {@inheritDoc}
	 */
	public void setBounds(IRectangle pBounds)
	{
		if (pBounds == null)
		{
			// Null clears both location and size, so the size falls back to the preferred size.
			setLocation(null);
			setSize(null);
		}
		else
		{
			setLocation(new AwtPoint(pBounds.getX(), pBounds.getY()));
			setSize(pBounds.getWidth(), pBounds.getHeight());
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public IPoint getLocationRelativeTo(IComponent pComponent)
	{
		IPoint pos = getLocation();

		if (pComponent == null)
		{
			return new AwtPoint(pos.getX(), pos.getY());
		}

		IPoint posOther = pComponent.getLocation();

		// Example: this component at (50, 30) and the other at (20, 10) gives (30, 20). Both
		// locations are the stored ones, not positions in the browser.
		return new AwtPoint(pos.getX() - posOther.getX(), pos.getY() - posOther.getY());
	}

	/**
	 * {@inheritDoc}
	 */
	public void setLocationRelativeTo(IComponent pComponent, IPoint pLocation)
	{
		if (pComponent == null || pLocation == null)
		{
			setLocation(pLocation);
		}
		else
		{
			IPoint posOther = pComponent.getLocation();

			// This is the inverse of getLocationRelativeTo: the other component at (20, 10) and an
			// offset of (30, 20) store (50, 30).
			setLocation(new AwtPoint(posOther.getX() + pLocation.getX(), posOther.getY() + pLocation.getY()));
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public Style getStyle()
	{
		// When no style is set, a fresh empty Style is returned and not stored, so changes to it
		// never reach the component.
		return style == null ? new Style() : style;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setStyle(Style pStyle)
	{
		// The old names are removed first so that a name missing from the new style does not stay
		// on the component. A name present in both styles is removed and then added again.
		if (style != null)
		{
			for (String name : style.getStyleNames())
			{
				resource.removeStyleName(name);
			}
		}

		style = pStyle;

		if (pStyle != null)
		{
			for (String name : pStyle.getStyleNames())
			{
				resource.addStyleName(name);
			}
		}
	}

	/**
	 * Captures the component. The browser renders the component, so the server has no pixels: the
	 * captured image is empty (transparent) in the requested size.
	 *
	 * @param pWidth the width
	 * @param pHeight the height
	 * @return the image
	 */
	public IImage capture(int pWidth, int pHeight)
	{
		// BufferedImage rejects a width or height of zero or less, so each is raised to at least
		// 1. A TYPE_INT_ARGB image starts fully transparent.
		java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(Math.max(1, pWidth), Math.max(1, pHeight),
				java.awt.image.BufferedImage.TYPE_INT_ARGB);

		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();

		try
		{
			javax.imageio.ImageIO.write(img, "png", out);
		}
		catch (java.io.IOException ioe)
		{
			// ImageIO.write declares IOException even for an in-memory stream, so the exception is
			// rethrown unchecked.
			throw new IllegalStateException(ioe);
		}

		return new VaadinImage(null, out.toByteArray());
	}

	/**
	 * {@inheritDoc}
	 */
	public MouseHandler<IMouseClickedListener> eventMouseClicked()
	{
		if (eventMouseClicked == null)
		{
			eventMouseClicked = new MouseHandler<IMouseClickedListener>(IMouseClickedListener.class);
			// Pressed, released and clicked share one layout click listener. The install call sits
			// in each of the three getters because any of them may be requested first.
			installClickListener();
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
			installClickListener();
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
			installClickListener();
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
			// Created on first request; unlike the three button handlers, this getter installs no
			// layout click listener.
			eventMouseEntered = new MouseHandler<IMouseEnteredListener>(IMouseEnteredListener.class);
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
		}

		return eventFocusLost;
	}

	/**
	 * Sets the pixel size of the wrapped component. <code>null</code> makes the size undefined, so the
	 * browser sizes the component after its content.
	 *
	 * @param pSize the size or <code>null</code>
	 */
	protected void applySize(IDimension pSize)
	{
		if (pSize == null)
		{
			// setSizeUndefined clears both width and height, so the browser sizes the component
			// after its content.
			resource.setSizeUndefined();
		}
		else
		{
			// Width and height are taken from the dimension as whole pixels.
			resource.setWidth(pSize.getWidth(), Unit.PIXELS);
			resource.setHeight(pSize.getHeight(), Unit.PIXELS);
		}
	}

	/**
	 * Replaces a css attribute of the component's element.
	 *
	 * @param pOld the attribute set before, or <code>null</code>
	 * @param pProperty the css property
	 * @param pValue the new value, or <code>null</code> to remove the property
	 * @return the new attribute or <code>null</code>
	 */
	private CssExtensionAttribute updateAttribute(CssExtensionAttribute pOld, String pProperty, String pValue)
	{
		if (pOld != null)
		{
			// The old attribute is removed by identity, and the remove and the add each rewrite
			// the extension state.
			getCssExtension().removeAttribute(pOld);
		}

		if (pValue == null)
		{
			// Returning null clears the caller's field, so the next update has nothing to remove.
			return null;
		}

		// A new object is made on each change, so an entry already in the extension never has its
		// value altered in place.
		CssExtensionAttribute att = new CssExtensionAttribute(pProperty, pValue);
		getCssExtension().addAttribute(att);

		return att;
	}

	/**
	 * Converts a color to a css value.
	 *
	 * @param pColor the color
	 * @return e.g. <code>rgba(255,0,0,1.0)</code>, or <code>null</code> for <code>null</code>
	 */
	public static String toCss(IColor pColor)
	{
		if (pColor == null)
		{
			return null;
		}

		// Alpha is scaled from 0 to 255 down to 0.0 to 1.0. Example: red 255 with alpha 255 gives
		// rgba(255,0,0,1.0), and alpha 128 gives about 0.502.
		return "rgba(" + pColor.getRed() + "," + pColor.getGreen() + "," + pColor.getBlue() + "," + (pColor.getAlpha() / 255f) + ")";
	}

	/**
	 * Reports layout clicks as mouse pressed, released and clicked events, if the wrapped component
	 * is a layout.
	 */
	private void installClickListener()
	{
		// The flag keeps a single ClickForwarder even when all three mouse getters call this
		// method. For a component that is not a LayoutClickNotifier nothing is added and the flag
		// stays false.
		if (!clickListenerInstalled && resource instanceof LayoutClickNotifier)
		{
			clickListenerInstalled = true;

			((LayoutClickNotifier)resource).addLayoutClickListener(new ClickForwarder());
		}
	}

	/**
	 * Dispatches a layout click to the mouse handlers.
	 *
	 * @param pEvent the click event
	 */
	private void dispatchClick(LayoutClickEvent pEvent)
	{
		long lWhen = System.currentTimeMillis();
		// The bits are shift 1, ctrl 2, meta 4 and alt 8. Example: a shift-alt click gives 9.
		int iModifiers = (pEvent.isShiftKey() ? 1 : 0) | (pEvent.isCtrlKey() ? 2 : 0) | (pEvent.isMetaKey() ? 4 : 0) | (pEvent.isAltKey() ? 8 : 0);
		// A double click sends one set of events with click count 2.
		int iClickCount = pEvent.isDoubleClick() ? 2 : 1;
		// The coordinates are relative to the layout, as Vaadin reports them.
		int iX = pEvent.getRelativeX();
		int iY = pEvent.getRelativeY();

		try
		{
			// Events are sent in the order pressed, released, clicked, all with the same time.
			// Handlers never requested are null and get nothing, and this method creates none.
			if (eventMousePressed != null)
			{
				eventMousePressed.dispatchEvent(new UIMouseEvent(getEventComponent(), UIMouseEvent.MOUSE_PRESSED, lWhen, iModifiers, iX, iY, iClickCount, false));
			}

			if (eventMouseReleased != null)
			{
				eventMouseReleased.dispatchEvent(new UIMouseEvent(getEventComponent(), UIMouseEvent.MOUSE_RELEASED, lWhen, iModifiers, iX, iY, iClickCount, false));
			}

			if (eventMouseClicked != null)
			{
				eventMouseClicked.dispatchEvent(new UIMouseEvent(getEventComponent(), UIMouseEvent.MOUSE_CLICKED, lWhen, iModifiers, iX, iY, iClickCount, false));
			}
		}
		catch (Throwable th)
		{
			// Any listener failure, errors included, goes to ExceptionHandler instead of into
			// Vaadin's event handling. A failure in an earlier handler skips the later ones.
			ExceptionHandler.raise(th);
		}
	}

	/**
	 * Gets the wrapped Vaadin component of a component.
	 *
	 * @param pComponent the component
	 * @return the Vaadin component or <code>null</code> if the component wraps none
	 */
	public static Component getVaadinComponent(IComponent pComponent)
	{
		Object res = pComponent == null ? null : pComponent.getResource();

		// A null component and a resource that is not a Vaadin Component both give null.
		return res instanceof Component ? (Component)res : null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString()
	{
		return getClass().getSimpleName() + "[" + resource + "]";
	}

	//****************************************************************
	// Subclass definition
	//****************************************************************

	/**
	 * Forwards layout clicks to the mouse handlers.
	 */
	private final class ClickForwarder implements LayoutClickListener
	{
		/**
		 * {@inheritDoc}
		 */
		public void layoutClick(LayoutClickEvent pEvent)
		{
			// Delegates to the enclosing component, whose handler fields decide which events are
			// sent.
			dispatchClick(pEvent);
		}

	}	// ClickForwarder

}	// VaadinComponent
