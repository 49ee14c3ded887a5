package jvx.rad.ui;

import jvx.rad.ui.event.ComponentHandler;
import jvx.rad.ui.event.FocusHandler;
import jvx.rad.ui.event.KeyHandler;
import jvx.rad.ui.event.MouseHandler;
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

/**
 * The <code>IComponent</code> is the platform independent definition of a component: its name, parent, visibility, colors, font, cursor, sizes, bounds, style and events.
 */
public interface IComponent extends IResource
{
	/**
	 * Gets the factory that created this component.
	 * 
	 * @return the factory that created this component
	 */
	public IFactory getFactory();

	/**
	 * Gets the name of the component.
	 * 
	 * @return the name of the component
	 */
	public String getName();

	/**
	 * Sets the name of the component.
	 * 
	 * @param pName the name
	 */
	public void setName(String pName);

	/**
	 * Gets the container that holds this component.
	 * 
	 * @return the container that holds this component
	 */
	public IContainer getParent();

	/**
	 * Sets the container that holds this component. It is called by the container when the component is added or removed; it does not add the component.
	 * 
	 * @param pParent the parent
	 */
	public void setParent(IContainer pParent);

	/**
	 * Gets the component that is the source of the events of this component (the component itself, or the component that wraps it).
	 * 
	 * @return the component that is the source of the events of this component (the component itself, or the component that wraps it)
	 */
	public IComponent getEventSource();

	/**
	 * Sets the component that is the source of the events of this component.
	 * 
	 * @param pEventSource the event source
	 */
	public void setEventSource(IComponent pEventSource);

	/**
	 * Tells whether the component is visible.
	 * 
	 * @return whether the component is visible
	 */
	public boolean isVisible();

	/**
	 * Sets whether the component is visible.
	 * 
	 * @param pVisible the visible
	 */
	public void setVisible(boolean pVisible);

	/**
	 * Tells whether the component is enabled.
	 * 
	 * @return whether the component is enabled
	 */
	public boolean isEnabled();

	/**
	 * Sets whether the component is enabled.
	 * 
	 * @param pEnabled the enabled
	 */
	public void setEnabled(boolean pEnabled);

	/**
	 * Tells whether the component can get the focus.
	 * 
	 * @return whether the component can get the focus
	 */
	public boolean isFocusable();

	/**
	 * Sets whether the component can get the focus.
	 * 
	 * @param pFocusable the focusable
	 */
	public void setFocusable(boolean pFocusable);

	/**
	 * Asks for the focus for this component.
	 */
	public void requestFocus();

	/**
	 * Gets the position of the component in the focus order.
	 * 
	 * @return the position of the component in the focus order
	 */
	public Integer getTabIndex();

	/**
	 * Sets the position of the component in the focus order (<code>null</code> for the default order).
	 * 
	 * @param pTabIndex the tab index
	 */
	public void setTabIndex(Integer pTabIndex);

	/**
	 * Gets the tooltip text.
	 * 
	 * @return the tooltip text
	 */
	public String getToolTipText();

	/**
	 * Sets the tooltip text.
	 * 
	 * @param pText the text
	 */
	public void setToolTipText(String pText);

	/**
	 * Gets the background color.
	 * 
	 * @return the background color
	 */
	public IColor getBackground();

	/**
	 * Sets the background color (<code>null</code> for the default).
	 * 
	 * @param pBackground the background
	 */
	public void setBackground(IColor pBackground);

	/**
	 * Tells whether a background color was set.
	 * 
	 * @return whether a background color was set
	 */
	public boolean isBackgroundSet();

	/**
	 * Gets the foreground color.
	 * 
	 * @return the foreground color
	 */
	public IColor getForeground();

	/**
	 * Sets the foreground color (<code>null</code> for the default).
	 * 
	 * @param pForeground the foreground
	 */
	public void setForeground(IColor pForeground);

	/**
	 * Tells whether a foreground color was set.
	 * 
	 * @return whether a foreground color was set
	 */
	public boolean isForegroundSet();

	/**
	 * Gets the font.
	 * 
	 * @return the font
	 */
	public IFont getFont();

	/**
	 * Sets the font (<code>null</code> for the default).
	 * 
	 * @param pFont the font
	 */
	public void setFont(IFont pFont);

	/**
	 * Tells whether a font was set.
	 * 
	 * @return whether a font was set
	 */
	public boolean isFontSet();

	/**
	 * Gets the mouse cursor.
	 * 
	 * @return the mouse cursor
	 */
	public ICursor getCursor();

	/**
	 * Sets the mouse cursor (<code>null</code> for the default).
	 * 
	 * @param pCursor the cursor
	 */
	public void setCursor(ICursor pCursor);

	/**
	 * Tells whether a cursor was set.
	 * 
	 * @return whether a cursor was set
	 */
	public boolean isCursorSet();

	/**
	 * Gets the preferred size.
	 * 
	 * @return the preferred size
	 */
	public IDimension getPreferredSize();

	/**
	 * Sets the preferred size (<code>null</code> for the calculated size).
	 * 
	 * @param pPreferredSize the preferred size
	 */
	public void setPreferredSize(IDimension pPreferredSize);

	/**
	 * Tells whether a preferred size was set.
	 * 
	 * @return whether a preferred size was set
	 */
	public boolean isPreferredSizeSet();

	/**
	 * Gets the minimum size.
	 * 
	 * @return the minimum size
	 */
	public IDimension getMinimumSize();

	/**
	 * Sets the minimum size (<code>null</code> for the calculated size).
	 * 
	 * @param pMinimumSize the minimum size
	 */
	public void setMinimumSize(IDimension pMinimumSize);

	/**
	 * Tells whether a minimum size was set.
	 * 
	 * @return whether a minimum size was set
	 */
	public boolean isMinimumSizeSet();

	/**
	 * Gets the maximum size.
	 * 
	 * @return the maximum size
	 */
	public IDimension getMaximumSize();

	/**
	 * Sets the maximum size (<code>null</code> for the calculated size).
	 * 
	 * @param pMaximumSize the maximum size
	 */
	public void setMaximumSize(IDimension pMaximumSize);

	/**
	 * Tells whether a maximum size was set.
	 * 
	 * @return whether a maximum size was set
	 */
	public boolean isMaximumSizeSet();

	/**
	 * Gets the current size.
	 * 
	 * @return the current size
	 */
	public IDimension getSize();

	/**
	 * Sets the current size.
	 * 
	 * @param pSize the size
	 */
	public void setSize(IDimension pSize);

	/**
	 * Sets the current size.
	 * 
	 * @param pWidth the width
	 * @param pHeight the height
	 */
	public void setSize(int pWidth, int pHeight);

	/**
	 * Gets the location, relative to the parent.
	 * 
	 * @return the location, relative to the parent
	 */
	public IPoint getLocation();

	/**
	 * Sets the location, relative to the parent.
	 * 
	 * @param pLocation the location
	 */
	public void setLocation(IPoint pLocation);

	/**
	 * Gets the bounds (location and size), relative to the parent.
	 * 
	 * @return the bounds (location and size), relative to the parent
	 */
	public IRectangle getBounds();

	/**
	 * Sets the bounds (location and size), relative to the parent.
	 * 
	 * @param pBounds the bounds
	 */
	public void setBounds(IRectangle pBounds);

	/**
	 * Gets the location of this component relative to the given component.
	 * 
	 * @param pComponent the component
	 * @return the location of this component relative to the given component
	 */
	public IPoint getLocationRelativeTo(IComponent pComponent);

	/**
	 * Sets the location of this component so that it is at the given location relative to the given component.
	 * 
	 * @param pComponent the component
	 * @param pLocation the location
	 */
	public void setLocationRelativeTo(IComponent pComponent, IPoint pLocation);

	/**
	 * Gets the style (the style names) of the component.
	 * 
	 * @return the style (the style names) of the component
	 */
	public Style getStyle();

	/**
	 * Sets the style (the style names) of the component.
	 * 
	 * @param pStyle the style
	 */
	public void setStyle(Style pStyle);

	/**
	 * Creates an image of the component, scaled to the given size.
	 * 
	 * @param pWidth the width
	 * @param pHeight the height
	 * @return an image of the component, scaled to the given size
	 */
	public IImage capture(int pWidth, int pHeight);

	/**
	 * Gets the handler of mouse clicks.
	 * 
	 * @return the handler of mouse clicks
	 */
	public MouseHandler<IMouseClickedListener> eventMouseClicked();

	/**
	 * Gets the handler of pressed mouse buttons.
	 * 
	 * @return the handler of pressed mouse buttons
	 */
	public MouseHandler<IMousePressedListener> eventMousePressed();

	/**
	 * Gets the handler of released mouse buttons.
	 * 
	 * @return the handler of released mouse buttons
	 */
	public MouseHandler<IMouseReleasedListener> eventMouseReleased();

	/**
	 * Gets the handler of the mouse entering the component.
	 * 
	 * @return the handler of the mouse entering the component
	 */
	public MouseHandler<IMouseEnteredListener> eventMouseEntered();

	/**
	 * Gets the handler of the mouse leaving the component.
	 * 
	 * @return the handler of the mouse leaving the component
	 */
	public MouseHandler<IMouseExitedListener> eventMouseExited();

	/**
	 * Gets the handler of pressed keys.
	 * 
	 * @return the handler of pressed keys
	 */
	public KeyHandler<IKeyPressedListener> eventKeyPressed();

	/**
	 * Gets the handler of released keys.
	 * 
	 * @return the handler of released keys
	 */
	public KeyHandler<IKeyReleasedListener> eventKeyReleased();

	/**
	 * Gets the handler of typed keys.
	 * 
	 * @return the handler of typed keys
	 */
	public KeyHandler<IKeyTypedListener> eventKeyTyped();

	/**
	 * Gets the handler of component moves.
	 * 
	 * @return the handler of component moves
	 */
	public ComponentHandler<IComponentMovedListener> eventComponentMoved();

	/**
	 * Gets the handler of component resizes.
	 * 
	 * @return the handler of component resizes
	 */
	public ComponentHandler<IComponentResizedListener> eventComponentResized();

	/**
	 * Gets the handler of gained focus.
	 * 
	 * @return the handler of gained focus
	 */
	public FocusHandler<IFocusGainedListener> eventFocusGained();

	/**
	 * Gets the handler of lost focus.
	 * 
	 * @return the handler of lost focus
	 */
	public FocusHandler<IFocusLostListener> eventFocusLost();
}
