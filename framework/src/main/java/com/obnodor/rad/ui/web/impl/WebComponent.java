package com.obnodor.rad.ui.web.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import jvx.rad.genui.UIFactoryManager;
import jvx.rad.model.IDataRow;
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
import jvx.rad.util.RuntimeEventHandler;

/**
 * The server-side model of a component of the web UI. A web component holds its properties by name and
 * remembers which properties were changed since the client got them last ({@link #isChanged(String)}); the
 * {@link WebLauncher} collects these changes and sends them to the client. Events of the client
 * (focus, mouse) are handed to {@link #focusGained()}, {@link #mouseClicked(int, int, int, int)} etc.,
 * which fire the UI events of the component.
 * <p>
 * Every component has a unique id ({@link #propertyName()}), by which the client addresses it.
 */
public class WebComponent extends WebResource implements IComponent, IWebFieldConstants
{
	/** the counter for the component ids. */
	private static final AtomicLong ID_COUNTER = new AtomicLong();
	
	/** the mouse button that the client sends for the right button. */
	private static final int POPUP_BUTTON = 4;
	
	/** the properties. */
	private final Map<String, Object> properties = new LinkedHashMap<String, Object>();
	
	/** the names of the changed properties. */
	private final Set<String> changedProperties = new LinkedHashSet<String>();
	
	/** objects of the server side, not sent to the client. */
	private Map<String, Object> objects;
	
	/** the factory that created this component. */
	private WebFactory factory;
	
	/** the unique id. */
	private final String id;
	
	/** the parent. */
	private IContainer parent;
	
	/** the component that is the source of events. */
	private IComponent eventSource;
	
	/** whether the client does not know this component yet. */
	private boolean newComponent = true;
	
	/** the counter of focus requests. */
	private int focusRequests;
	
	/** the mouse clicked event. */
	private MouseHandler<IMouseClickedListener> eventMouseClicked;
	
	/** the mouse pressed event. */
	private MouseHandler<IMousePressedListener> eventMousePressed;
	
	/** the mouse released event. */
	private MouseHandler<IMouseReleasedListener> eventMouseReleased;
	
	/** the mouse entered event. */
	private MouseHandler<IMouseEnteredListener> eventMouseEntered;
	
	/** the mouse exited event. */
	private MouseHandler<IMouseExitedListener> eventMouseExited;
	
	/** the key pressed event. */
	private KeyHandler<IKeyPressedListener> eventKeyPressed;
	
	/** the key released event. */
	private KeyHandler<IKeyReleasedListener> eventKeyReleased;
	
	/** the key typed event. */
	private KeyHandler<IKeyTypedListener> eventKeyTyped;
	
	/** the component moved event. */
	private ComponentHandler<IComponentMovedListener> eventComponentMoved;
	
	/** the component resized event. */
	private ComponentHandler<IComponentResizedListener> eventComponentResized;
	
	/** the focus gained event. */
	private FocusHandler<IFocusGainedListener> eventFocusGained;
	
	/** the focus lost event. */
	private FocusHandler<IFocusLostListener> eventFocusLost;
	
	/**
	 * Creates a new instance of <code>WebComponent</code>. The factory is the web factory of the current
	 * thread, if there is one.
	 */
	public WebComponent()
	{
		IFactory fac = UIFactoryManager.getFactory();
		
		if (fac instanceof WebFactory)
		{
			factory = (WebFactory)fac;
		}
		
		String sClassName = getClass().getSimpleName();
		
		if (sClassName.startsWith("Web") && sClassName.length() > 3)
		{
			sClassName = sClassName.substring(3);
		}
		else if (sClassName.length() == 0)
		{
			sClassName = "Component";
		}
		
		id = sClassName + "_" + ID_COUNTER.incrementAndGet();
		
		setProperty(CLASSNAME, sClassName);
		setProperty(VISIBLE, Boolean.TRUE);
		setProperty(ENABLED, Boolean.TRUE);
	}
	
	//****************************************************************
	// Interface implementation
	//****************************************************************
	
	/**
	 * {@inheritDoc}
	 */
	public WebFactory getFactory()
	{
		return factory;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public String getName()
	{
		return (String)getProperty(NAME, null);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setName(String pName)
	{
		setProperty(NAME, pName);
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
		if (pParent == null)
		{
			parent = null;
			
			setProperty(PARENT, null);
		}
		else
		{
			if (pParent.indexOf(this) < 0 && (eventSource == null || pParent.indexOf(eventSource) < 0))
			{
				throw new IllegalArgumentException("Set parent only from the parent container!");
			}
			
			parent = pParent;
			
			WebResource res = getWebResource(pParent);
			
			setProperty(PARENT, res instanceof WebComponent ? ((WebComponent)res).propertyName() : null);
		}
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
		return getBoolean(VISIBLE, true);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setVisible(boolean pVisible)
	{
		setProperty(VISIBLE, Boolean.valueOf(pVisible));
	}
	
	/**
	 * {@inheritDoc}
	 */
	public boolean isEnabled()
	{
		return getBoolean(ENABLED, true);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setEnabled(boolean pEnabled)
	{
		setProperty(ENABLED, Boolean.valueOf(pEnabled));
	}
	
	/**
	 * {@inheritDoc}
	 */
	public boolean isFocusable()
	{
		return getBoolean("focusable", true);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setFocusable(boolean pFocusable)
	{
		setProperty("focusable", Boolean.valueOf(pFocusable));
	}
	
	/**
	 * Asks the client to focus this component: the property <code>requestFocus</code> changes with every
	 * request.
	 */
	public void requestFocus()
	{
		focusRequests++;
		
		setProperty("requestFocus", Integer.valueOf(focusRequests));
	}
	
	/**
	 * {@inheritDoc}
	 */
	public Integer getTabIndex()
	{
		return (Integer)getProperty("tabIndex", null);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setTabIndex(Integer pTabIndex)
	{
		setProperty("tabIndex", pTabIndex);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public String getToolTipText()
	{
		return (String)getProperty("toolTipText", null);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setToolTipText(String pText)
	{
		setProperty("toolTipText", pText);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public IColor getBackground()
	{
		return (IColor)getProperty("background", null);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setBackground(IColor pBackground)
	{
		setProperty("background", pBackground);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public boolean isBackgroundSet()
	{
		return getProperty("background", null) != null;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public IColor getForeground()
	{
		return (IColor)getProperty("foreground", null);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setForeground(IColor pForeground)
	{
		setProperty("foreground", pForeground);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public boolean isForegroundSet()
	{
		return getProperty("foreground", null) != null;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public IFont getFont()
	{
		return (IFont)getProperty("font", null);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setFont(IFont pFont)
	{
		setProperty("font", pFont);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public boolean isFontSet()
	{
		return getProperty("font", null) != null;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public ICursor getCursor()
	{
		return (ICursor)getProperty("cursor", null);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setCursor(ICursor pCursor)
	{
		setProperty("cursor", pCursor);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public boolean isCursorSet()
	{
		return getProperty("cursor", null) != null;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public IDimension getPreferredSize()
	{
		return (IDimension)getProperty("preferredSize", null);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setPreferredSize(IDimension pSize)
	{
		setProperty("preferredSize", copy(pSize));
	}
	
	/**
	 * {@inheritDoc}
	 */
	public boolean isPreferredSizeSet()
	{
		return getProperty("preferredSize", null) != null;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public IDimension getMinimumSize()
	{
		return (IDimension)getProperty("minimumSize", null);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setMinimumSize(IDimension pSize)
	{
		setProperty("minimumSize", copy(pSize));
	}
	
	/**
	 * {@inheritDoc}
	 */
	public boolean isMinimumSizeSet()
	{
		return getProperty("minimumSize", null) != null;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public IDimension getMaximumSize()
	{
		return (IDimension)getProperty("maximumSize", null);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setMaximumSize(IDimension pSize)
	{
		setProperty("maximumSize", copy(pSize));
	}
	
	/**
	 * {@inheritDoc}
	 */
	public boolean isMaximumSizeSet()
	{
		return getProperty("maximumSize", null) != null;
	}
	
	/**
	 * Gets the size: the size that the client reported or that was set, else the preferred size, else 0,0.
	 * 
	 * @return the size
	 */
	public IDimension getSize()
	{
		IDimension dim = (IDimension)getProperty("size", null);
		
		if (dim == null)
		{
			dim = getPreferredSize();
		}
		
		if (dim == null)
		{
			return new WebDimension(0, 0);
		}
		
		return new WebDimension(dim.getWidth(), dim.getHeight());
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setSize(IDimension pSize)
	{
		IDimension dimOld = (IDimension)getProperty("size", null);
		
		setProperty("size", copy(pSize));
		
		if (!Objects.equals(dimOld, getProperty("size", null)))
		{
			dispatch(eventComponentResized, new UIComponentEvent(getSourceForEvents(), UIComponentEvent.COMPONENT_RESIZED, System.currentTimeMillis(), 0));
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setSize(int pWidth, int pHeight)
	{
		setSize(new WebDimension(pWidth, pHeight));
	}
	
	/**
	 * {@inheritDoc}
	 */
	public IPoint getLocation()
	{
		IPoint point = (IPoint)getProperty("location", null);
		
		return point == null ? new WebPoint(0, 0) : new WebPoint(point.getX(), point.getY());
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setLocation(IPoint pLocation)
	{
		IPoint ptOld = (IPoint)getProperty("location", null);
		
		setProperty("location", pLocation == null ? null : new WebPoint(pLocation.getX(), pLocation.getY()));
		
		if (!Objects.equals(ptOld, getProperty("location", null)))
		{
			dispatch(eventComponentMoved, new UIComponentEvent(getSourceForEvents(), UIComponentEvent.COMPONENT_MOVED, System.currentTimeMillis(), 0));
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	public IRectangle getBounds()
	{
		IPoint point = getLocation();
		IDimension dim = getSize();
		
		return new WebRectangle(point.getX(), point.getY(), dim.getWidth(), dim.getHeight());
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setBounds(IRectangle pBounds)
	{
		if (pBounds == null)
		{
			setLocation(null);
			setSize(null);
		}
		else
		{
			setLocation(new WebPoint(pBounds.getX(), pBounds.getY()));
			setSize(new WebDimension(pBounds.getWidth(), pBounds.getHeight()));
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	public IPoint getLocationRelativeTo(IComponent pComponent)
	{
		IPoint ptThis = getAbsoluteLocation(this);
		
		if (pComponent == null)
		{
			return ptThis;
		}
		
		IPoint ptOther = getAbsoluteLocation(pComponent);
		
		return new WebPoint(ptThis.getX() - ptOther.getX(), ptThis.getY() - ptOther.getY());
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setLocationRelativeTo(IComponent pComponent, IPoint pLocation)
	{
		int x = pLocation.getX();
		int y = pLocation.getY();
		
		if (pComponent != null)
		{
			IPoint ptOther = getAbsoluteLocation(pComponent);
			
			x += ptOther.getX();
			y += ptOther.getY();
		}
		
		if (parent != null)
		{
			IPoint ptParent = getAbsoluteLocation(parent);
			
			x -= ptParent.getX();
			y -= ptParent.getY();
		}
		
		setLocation(new WebPoint(x, y));
	}
	
	/**
	 * {@inheritDoc}
	 */
	public Style getStyle()
	{
		Style style = (Style)getProperty("style", null);
		
		return style == null ? new Style() : style;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setStyle(Style pStyle)
	{
		setProperty("style", pStyle);
	}
	
	/**
	 * Gets no image: the web UI renders on the client, so the server has no picture of a component.
	 * 
	 * @param pWidth the width
	 * @param pHeight the height
	 * @return <code>null</code>, the server can not capture the client
	 */
	public IImage capture(int pWidth, int pHeight)
	{
		return null;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public MouseHandler<IMouseClickedListener> eventMouseClicked()
	{
		if (eventMouseClicked == null)
		{
			eventMouseClicked = new MouseHandler<IMouseClickedListener>(IMouseClickedListener.class);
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
	 * {@inheritDoc}
	 */
	@Override
	public String getAsString()
	{
		return id;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString()
	{
		return getClass().getSimpleName() + "[" + id + (getName() != null ? ", " + getName() : "") + "]";
	}
	
	//****************************************************************
	// User-defined methods
	//****************************************************************
	
	/**
	 * Gets the unique id of this component, by which the client addresses it.
	 * 
	 * @return the id
	 */
	public String propertyName()
	{
		return id;
	}
	
	/**
	 * Sets a property. A value that differs from the current value marks the property as changed.
	 * 
	 * @param pName the property name
	 * @param pValue the value, <code>null</code> to clear the property
	 */
	public void setProperty(String pName, Object pValue)
	{
		synchronized (properties)
		{
			boolean bKnown = properties.containsKey(pName);
			Object oOld = properties.get(pName);
			
			if (!bKnown || !equalValues(oOld, pValue))
			{
				properties.put(pName, pValue);
				
				// a property that was never set and is cleared is no change
				if (bKnown || pValue != null)
				{
					changedProperties.add(pName);
				}
			}
		}
	}
	
	/**
	 * Sets a property. With <code>pForce</code>, the property is sent to the client even if the value did
	 * not change.
	 * 
	 * @param pName the property name
	 * @param pValue the value, <code>null</code> to clear the property
	 * @param pForce <code>true</code> to mark the property as changed in any case
	 */
	public void setProperty(String pName, Object pValue, boolean pForce)
	{
		synchronized (properties)
		{
			setProperty(pName, pValue);
			
			if (pForce)
			{
				changedProperties.add(pName);
			}
		}
	}
	
	/**
	 * Gets a property.
	 * 
	 * @param pName the property name
	 * @param pDefault the value if the property is not set
	 * @return the value or <code>pDefault</code> if the property is not set (or <code>null</code>)
	 */
	public Object getProperty(String pName, Object pDefault)
	{
		synchronized (properties)
		{
			Object oValue = properties.get(pName);
			
			return oValue == null ? pDefault : oValue;
		}
	}
	
	/**
	 * Gets whether a property was changed since the client got it last.
	 * 
	 * @param pName the property name
	 * @return <code>true</code> if the property was changed
	 */
	public boolean isChanged(String pName)
	{
		synchronized (properties)
		{
			return changedProperties.contains(pName);
		}
	}
	
	/**
	 * Gets whether any property was changed since the client got the component last, or the client does
	 * not know the component yet.
	 * 
	 * @return <code>true</code> if there are changes
	 */
	public boolean isChanged()
	{
		synchronized (properties)
		{
			return newComponent || !changedProperties.isEmpty();
		}
	}
	
	/**
	 * Gets whether the client does not know this component yet.
	 * 
	 * @return <code>true</code> if all properties have to be sent
	 */
	public boolean isNewComponent()
	{
		return newComponent;
	}
	
	/**
	 * Marks that the client does not know this component (any more), e.g. after it was removed from its
	 * parent or after a restart of the client. The next changes contain all properties.
	 */
	public void markNew()
	{
		synchronized (properties)
		{
			newComponent = true;
		}
	}
	
	/**
	 * Gets the changes for the client: all properties of a new component, the changed properties otherwise,
	 * always with the id. The values are in client form: resources as strings, components as ids.
	 * 
	 * @return the changes or <code>null</code> if nothing was changed
	 */
	public Map<String, Object> getChanges()
	{
		synchronized (properties)
		{
			if (!newComponent && changedProperties.isEmpty())
			{
				return null;
			}
			
			Map<String, Object> mpChanges = new LinkedHashMap<String, Object>();
			
			mpChanges.put(ID, id);
			
			if (newComponent)
			{
				for (Map.Entry<String, Object> entry : properties.entrySet())
				{
					if (entry.getValue() != null)
					{
						mpChanges.put(entry.getKey(), toClientValue(entry.getValue()));
					}
				}
			}
			else
			{
				for (String sName : changedProperties)
				{
					mpChanges.put(sName, toClientValue(properties.get(sName)));
				}
			}
			
			return mpChanges;
		}
	}
	
	/**
	 * Forgets the changes: the client knows the current state of this component.
	 */
	public void clearChanges()
	{
		synchronized (properties)
		{
			changedProperties.clear();
			
			newComponent = false;
		}
	}
	
	/**
	 * Gets the names of all set properties.
	 * 
	 * @return the property names
	 */
	public Set<String> getPropertyNames()
	{
		synchronized (properties)
		{
			return new LinkedHashSet<String>(properties.keySet());
		}
	}
	
	/**
	 * Puts an object of the server side (not sent to the client).
	 * 
	 * @param pName the name
	 * @param pObject the object, <code>null</code> to remove it
	 * @return the previous object
	 */
	public Object putObject(String pName, Object pObject)
	{
		synchronized (properties)
		{
			if (pObject == null)
			{
				return objects == null ? null : objects.remove(pName);
			}
			
			if (objects == null)
			{
				objects = new HashMap<String, Object>();
			}
			
			return objects.put(pName, pObject);
		}
	}
	
	/**
	 * Gets an object of the server side.
	 * 
	 * @param pName the name
	 * @return the object or <code>null</code>
	 */
	public Object getObject(String pName)
	{
		synchronized (properties)
		{
			return objects == null ? null : objects.get(pName);
		}
	}
	
	/**
	 * Gets the components that belong to this component without being children, e.g. a menu bar or
	 * popup menu. They are sent to the client like children.
	 * 
	 * @return the additional components, never <code>null</code>
	 */
	public List<WebComponent> getAdditionalComponents()
	{
		return Collections.emptyList();
	}
	
	/**
	 * Gets the launcher of the session of this component.
	 * 
	 * @return the launcher or <code>null</code> if the component was not created for a session
	 */
	public WebLauncher getLauncher()
	{
		if (factory != null && factory.getLauncher() != null)
		{
			return factory.getLauncher();
		}
		
		return WebLauncher.getCurrentLauncher();
	}
	
	/**
	 * Sets the factory of this component.
	 * 
	 * @param pFactory the factory
	 */
	protected void setFactory(WebFactory pFactory)
	{
		factory = pFactory;
	}
	
	/**
	 * The client reports that this component got the focus: fires the focus gained event.
	 */
	public void focusGained()
	{
		WebLauncher launcher = getLauncher();
		
		if (launcher != null)
		{
			launcher.setFocusOwner(this);
		}
		
		dispatch(eventFocusGained, new UIFocusEvent(getSourceForEvents(), UIFocusEvent.FOCUS_GAINED, System.currentTimeMillis(), 0));
	}
	
	/**
	 * The client reports that this component lost the focus: fires the focus lost event.
	 */
	public void focusLost()
	{
		WebLauncher launcher = getLauncher();
		
		if (launcher != null && launcher.getFocusOwner() == this)
		{
			launcher.setFocusOwner(null);
		}
		
		dispatch(eventFocusLost, new UIFocusEvent(getSourceForEvents(), UIFocusEvent.FOCUS_LOST, System.currentTimeMillis(), 0));
	}
	
	/**
	 * The client reports a mouse click: fires the mouse clicked event.
	 * 
	 * @param pButton the button mask (16 left, 8 middle, 4 right)
	 * @param pX the x coordinate in the component
	 * @param pY the y coordinate in the component
	 * @param pClickCount the number of clicks
	 */
	public void mouseClicked(int pButton, int pX, int pY, int pClickCount)
	{
		dispatch(eventMouseClicked, new UIMouseEvent(getSourceForEvents(), UIMouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), pButton, pX, pY, pClickCount, false));
	}
	
	/**
	 * The client reports a pressed mouse button: fires the mouse pressed event. The right button is the
	 * popup trigger.
	 * 
	 * @param pButton the button mask (16 left, 8 middle, 4 right)
	 * @param pX the x coordinate in the component
	 * @param pY the y coordinate in the component
	 * @param pClickCount the number of clicks
	 */
	public void mousePressed(int pButton, int pX, int pY, int pClickCount)
	{
		dispatch(eventMousePressed, new UIMouseEvent(getSourceForEvents(), UIMouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), pButton, pX, pY, pClickCount, pButton == POPUP_BUTTON));
	}
	
	/**
	 * The client reports a released mouse button: fires the mouse released event. The right button is the
	 * popup trigger.
	 * 
	 * @param pButton the button mask (16 left, 8 middle, 4 right)
	 * @param pX the x coordinate in the component
	 * @param pY the y coordinate in the component
	 * @param pClickCount the number of clicks
	 */
	public void mouseReleased(int pButton, int pX, int pY, int pClickCount)
	{
		dispatch(eventMouseReleased, new UIMouseEvent(getSourceForEvents(), UIMouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), pButton, pX, pY, pClickCount, pButton == POPUP_BUTTON));
	}
	
	/**
	 * Gets the component that the events report as their source: the event source if set, this otherwise.
	 * 
	 * @return the source for events
	 */
	protected IComponent getSourceForEvents()
	{
		return eventSource != null ? eventSource : this;
	}
	
	/**
	 * Gets a boolean property.
	 * 
	 * @param pName the property name
	 * @param pDefault the value if the property is not set
	 * @return the value
	 */
	protected boolean getBoolean(String pName, boolean pDefault)
	{
		Object oValue = getProperty(pName, null);
		
		return oValue instanceof Boolean ? ((Boolean)oValue).booleanValue() : pDefault;
	}
	
	/**
	 * Gets an int property.
	 * 
	 * @param pName the property name
	 * @param pDefault the value if the property is not set
	 * @return the value
	 */
	protected int getInt(String pName, int pDefault)
	{
		Object oValue = getProperty(pName, null);
		
		return oValue instanceof Number ? ((Number)oValue).intValue() : pDefault;
	}
	
	/**
	 * Dispatches an event to a handler; exceptions of the listeners go to the exception handler.
	 * 
	 * @param pHandler the handler or <code>null</code>
	 * @param pEvent the event
	 */
	protected static void dispatch(RuntimeEventHandler<?> pHandler, Object pEvent)
	{
		if (pHandler != null && pHandler.getListenerCount() > 0)
		{
			try
			{
				pHandler.dispatchEvent(pEvent);
			}
			catch (Throwable th)
			{
				ExceptionHandler.raise(th);
			}
		}
	}
	
	/**
	 * Gets the web component of a component (the component itself or the resource of a wrapper).
	 * 
	 * @param pComponent the component
	 * @return the web component or <code>null</code>
	 */
	public static WebComponent getWebComponent(Object pComponent)
	{
		WebResource res = getWebResource(pComponent);
		
		return res instanceof WebComponent ? (WebComponent)res : null;
	}
	
	/**
	 * Gets the location of a component relative to its top level container.
	 * 
	 * @param pComponent the component
	 * @return the location
	 */
	private static IPoint getAbsoluteLocation(IComponent pComponent)
	{
		int x = 0;
		int y = 0;
		
		for (IComponent comp = pComponent; comp != null; comp = comp.getParent())
		{
			IPoint point = comp.getLocation();
			
			if (point != null)
			{
				x += point.getX();
				y += point.getY();
			}
		}
		
		return new WebPoint(x, y);
	}
	
	/**
	 * Copies a dimension so that later changes of the caller's object do not change the property.
	 * 
	 * @param pSize the dimension
	 * @return the copy or <code>null</code>
	 */
	private static IDimension copy(IDimension pSize)
	{
		return pSize == null ? null : new WebDimension(pSize.getWidth(), pSize.getHeight());
	}
	
	/**
	 * Compares two property values; arrays by content.
	 * 
	 * @param pOld the old value
	 * @param pNew the new value
	 * @return <code>true</code> if the values are equal
	 */
	private static boolean equalValues(Object pOld, Object pNew)
	{
		if (pOld instanceof Object[] && pNew instanceof Object[])
		{
			return java.util.Arrays.deepEquals((Object[])pOld, (Object[])pNew);
		}
		
		if (pOld instanceof WebComponent || pNew instanceof WebComponent || pOld instanceof IDataRow || pNew instanceof IDataRow)
		{
			return pOld == pNew;
		}
		
		if (pOld instanceof WebResource && pNew instanceof WebResource)
		{
			return pOld.getClass() == pNew.getClass() && Objects.equals(((WebResource)pOld).getAsString(), ((WebResource)pNew).getAsString());
		}
		
		return Objects.equals(pOld, pNew);
	}
	
	/**
	 * Converts a property value to the form that is sent to the client: components as ids, resources as
	 * strings, styles as names, lists element by element. Data rows stay as they are; the serializer of
	 * the client protocol sends them by name.
	 * 
	 * @param pValue the value
	 * @return the client value
	 */
	protected static Object toClientValue(Object pValue)
	{
		if (pValue == null)
		{
			return null;
		}
		
		if (pValue instanceof IComponent)
		{
			WebComponent comp = getWebComponent(pValue);
			
			return comp != null ? comp.propertyName() : null;
		}
		
		if (pValue instanceof Style)
		{
			return String.join(" ", ((Style)pValue).getStyleNames());
		}
		
		if (pValue instanceof WebResource || pValue instanceof jvx.rad.ui.IResource)
		{
			WebResource res = getWebResource(pValue);
			
			if (res != null)
			{
				return res.getAsString();
			}
		}
		
		if (pValue instanceof List<?>)
		{
			List<Object> liValues = new ArrayList<Object>();
			
			for (Object obj : (List<?>)pValue)
			{
				liValues.add(toClientValue(obj));
			}
			
			return liValues;
		}
		
		return pValue;
	}
	
}	// WebComponent
