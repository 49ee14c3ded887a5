/*
 * Creates the server-side models for one session and passes every created component through init,
 * which sets this factory on it. The system colors and default cell editors are static and shared
 * by all factories, while the properties, the image cache and the queue of deferred runnables
 * belong to one factory. invokeLater only queues work, and the request thread later drains the
 * queue with performInvokeLater. invokeAndWait runs at once on the caller's thread, and
 * invokeInThread starts a daemon thread that registers this factory and is tracked by the
 * launcher.
 */
package com.obnodor.rad.ui.web.impl;

import com.obnodor.rad.ui.web.impl.celleditor.WebCheckBoxCellEditor;
import com.obnodor.rad.ui.web.impl.celleditor.WebChoiceCellEditor;
import com.obnodor.rad.ui.web.impl.celleditor.WebDateCellEditor;
import com.obnodor.rad.ui.web.impl.celleditor.WebImageViewer;
import com.obnodor.rad.ui.web.impl.celleditor.WebLinkedCellEditor;
import com.obnodor.rad.ui.web.impl.celleditor.WebNumberCellEditor;
import com.obnodor.rad.ui.web.impl.celleditor.WebTextCellEditor;
import com.obnodor.rad.ui.web.impl.component.WebButton;
import com.obnodor.rad.ui.web.impl.component.WebCheckBox;
import com.obnodor.rad.ui.web.impl.component.WebIcon;
import com.obnodor.rad.ui.web.impl.component.WebLabel;
import com.obnodor.rad.ui.web.impl.component.WebMap;
import com.obnodor.rad.ui.web.impl.component.WebPasswordField;
import com.obnodor.rad.ui.web.impl.component.WebPopupMenuButton;
import com.obnodor.rad.ui.web.impl.component.WebRadioButton;
import com.obnodor.rad.ui.web.impl.component.WebTextArea;
import com.obnodor.rad.ui.web.impl.component.WebTextField;
import com.obnodor.rad.ui.web.impl.component.WebToggleButton;
import com.obnodor.rad.ui.web.impl.container.WebDesktopPanel;
import com.obnodor.rad.ui.web.impl.container.WebFrame;
import com.obnodor.rad.ui.web.impl.container.WebGroupPanel;
import com.obnodor.rad.ui.web.impl.container.WebInternalFrame;
import com.obnodor.rad.ui.web.impl.container.WebPanel;
import com.obnodor.rad.ui.web.impl.container.WebScrollPanel;
import com.obnodor.rad.ui.web.impl.container.WebSplitPanel;
import com.obnodor.rad.ui.web.impl.container.WebTabsetPanel;
import com.obnodor.rad.ui.web.impl.container.WebToolBar;
import com.obnodor.rad.ui.web.impl.container.WebToolBarPanel;
import com.obnodor.rad.ui.web.impl.control.WebCellFormat;
import com.obnodor.rad.ui.web.impl.control.WebChart;
import com.obnodor.rad.ui.web.impl.control.WebEditor;
import com.obnodor.rad.ui.web.impl.control.WebGauge;
import com.obnodor.rad.ui.web.impl.control.WebTable;
import com.obnodor.rad.ui.web.impl.control.WebTree;
import com.obnodor.rad.ui.web.impl.layout.WebBorderLayout;
import com.obnodor.rad.ui.web.impl.layout.WebFlowLayout;
import com.obnodor.rad.ui.web.impl.layout.WebFormLayout;
import com.obnodor.rad.ui.web.impl.layout.WebGridLayout;
import com.obnodor.rad.ui.web.impl.menu.WebCheckBoxMenuItem;
import com.obnodor.rad.ui.web.impl.menu.WebMenu;
import com.obnodor.rad.ui.web.impl.menu.WebMenuBar;
import com.obnodor.rad.ui.web.impl.menu.WebMenuItem;
import com.obnodor.rad.ui.web.impl.menu.WebPopupMenu;
import com.obnodor.rad.ui.web.impl.menu.WebSeparator;

import java.awt.Color;
import java.awt.SystemColor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jvx.rad.genui.UIFactoryManager;
import jvx.rad.model.ui.ICellEditor;
import jvx.rad.ui.IColor;
import jvx.rad.ui.IComponent;
import jvx.rad.ui.IContainer;
import jvx.rad.ui.ICursor;
import jvx.rad.ui.IDimension;
import jvx.rad.ui.IFactory;
import jvx.rad.ui.IFont;
import jvx.rad.ui.IImage;
import jvx.rad.ui.IInsets;
import jvx.rad.ui.IPoint;
import jvx.rad.ui.IRectangle;
import jvx.rad.ui.celleditor.ICheckBoxCellEditor;
import jvx.rad.ui.celleditor.IChoiceCellEditor;
import jvx.rad.ui.celleditor.IDateCellEditor;
import jvx.rad.ui.celleditor.IImageViewer;
import jvx.rad.ui.celleditor.ILinkedCellEditor;
import jvx.rad.ui.celleditor.INumberCellEditor;
import jvx.rad.ui.celleditor.ITextCellEditor;
import jvx.rad.ui.component.IButton;
import jvx.rad.ui.component.ICheckBox;
import jvx.rad.ui.component.IIcon;
import jvx.rad.ui.component.ILabel;
import jvx.rad.ui.component.IMap;
import jvx.rad.ui.component.IPasswordField;
import jvx.rad.ui.component.IPopupMenuButton;
import jvx.rad.ui.component.IRadioButton;
import jvx.rad.ui.component.ITextArea;
import jvx.rad.ui.component.ITextField;
import jvx.rad.ui.component.IToggleButton;
import jvx.rad.ui.container.IDesktopPanel;
import jvx.rad.ui.container.IFrame;
import jvx.rad.ui.container.IGroupPanel;
import jvx.rad.ui.container.IInternalFrame;
import jvx.rad.ui.container.IPanel;
import jvx.rad.ui.container.IScrollPanel;
import jvx.rad.ui.container.ISplitPanel;
import jvx.rad.ui.container.ITabsetPanel;
import jvx.rad.ui.container.IToolBar;
import jvx.rad.ui.container.IToolBarPanel;
import jvx.rad.ui.control.ICellFormat;
import jvx.rad.ui.control.IChart;
import jvx.rad.ui.control.IEditor;
import jvx.rad.ui.control.IGauge;
import jvx.rad.ui.control.ITable;
import jvx.rad.ui.control.ITree;
import jvx.rad.ui.layout.IBorderLayout;
import jvx.rad.ui.layout.IFlowLayout;
import jvx.rad.ui.layout.IFormLayout;
import jvx.rad.ui.layout.IGridLayout;
import jvx.rad.ui.menu.ICheckBoxMenuItem;
import jvx.rad.ui.menu.IMenu;
import jvx.rad.ui.menu.IMenuBar;
import jvx.rad.ui.menu.IMenuItem;
import jvx.rad.ui.menu.IPopupMenu;
import jvx.rad.ui.menu.ISeparator;
import jvx.rad.util.ExceptionHandler;

/**
 * The factory of the web UI of one session: it creates the server-side models of the components
 * ({@link WebComponent}) for the {@link WebLauncher} of the session. Work that is to be done later
 * ({@link #invokeLater(Runnable)}) is queued and run by the request that handles the session
 * ({@link #performInvokeLater()}).
 */
public class WebFactory implements IFactory
{
	/** the default cell editors by type, shared by all sessions. */
	private static final Map<Class<?>, ICellEditor> DEFAULT_CELLEDITORS = new LinkedHashMap<Class<?>, ICellEditor>();
	
	/** the colors of the controls of the web UI (RGBA), by system color name. */
	private static final Map<String, Integer> SYSTEM_COLORS = new HashMap<String, Integer>();
	
	/** the launcher of the session. */
	private final WebLauncher launcher;
	
	/** the properties of the factory. */
	private final Map<String, Object> properties = new HashMap<String, Object>();
	
	/** the queued runnables. */
	private final List<Runnable> invokeLater = new ArrayList<Runnable>();
	
	/** the images by name. */
	private final Map<String, WebImage> images = new HashMap<String, WebImage>();
	
	/**
	 * The cell editors are filled in a fixed order because getCellEditor scans the LinkedHashMap
	 * in insertion order, and Object is put last as the fallback.
	 */
	static
	{
		SYSTEM_COLORS.put("IControl.background", Integer.valueOf(0xFFFFFFFF));
		SYSTEM_COLORS.put("IControl.alternateBackground", Integer.valueOf(0xF5F5F5FF));
		SYSTEM_COLORS.put("IControl.foreground", Integer.valueOf(0x000000FF));
		SYSTEM_COLORS.put("IControl.activeSelectionBackground", Integer.valueOf(0x3399FFFF));
		SYSTEM_COLORS.put("IControl.activeSelectionForeground", Integer.valueOf(0xFFFFFFFF));
		SYSTEM_COLORS.put("IControl.inactiveSelectionBackground", Integer.valueOf(0xDCDCDCFF));
		SYSTEM_COLORS.put("IControl.inactiveSelectionForeground", Integer.valueOf(0x000000FF));
		SYSTEM_COLORS.put("IControl.mandatoryBackground", Integer.valueOf(0xFFFFD2FF));
		SYSTEM_COLORS.put("IControl.readOnlyBackground", Integer.valueOf(0xEEEEEEFF));
		SYSTEM_COLORS.put("IControl.invalidEditorBackground", Integer.valueOf(0xFFC8C8FF));
		
		DEFAULT_CELLEDITORS.put(String.class, new WebTextCellEditor());
		DEFAULT_CELLEDITORS.put(Number.class, new WebNumberCellEditor());
		DEFAULT_CELLEDITORS.put(java.util.Date.class, new WebDateCellEditor());
		DEFAULT_CELLEDITORS.put(Boolean.class, new WebCheckBoxCellEditor());
		DEFAULT_CELLEDITORS.put(byte[].class, new WebImageViewer());
		DEFAULT_CELLEDITORS.put(Object.class, new WebTextCellEditor());
	}
	
	/**
	 * Creates a new instance of <code>WebFactory</code>.
	 * 
	 * @param pLauncher the launcher of the session, or <code>null</code> for a factory without session
	 */
	public WebFactory(WebLauncher pLauncher)
	{
		// With a null launcher, threads started by invokeInThread are not tracked.
		launcher = pLauncher;
	}
	
	//****************************************************************
	// Interface implementation
	//****************************************************************
	
	/**
	 * {@inheritDoc}
	 */
	public Object getProperty(String pName)
	{
		synchronized (properties)
		{
			return properties.get(pName);
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setProperty(String pName, Object pValue)
	{
		synchronized (properties)
		{
			// A null value removes the key, so getProperty returns null for it either way.
			if (pValue == null)
			{
				properties.remove(pName);
			}
			else
			{
				properties.put(pName, pValue);
			}
		}
	}
	
	/**
	 * Queues a runnable; it runs with {@link #performInvokeLater()} while the session handles a request.
	 * 
	 * @param pRunnable the runnable
	 */
	public void invokeLater(Runnable pRunnable)
	{
		// A null runnable is ignored and never queued.
		if (pRunnable != null)
		{
			synchronized (invokeLater)
			{
				invokeLater.add(pRunnable);
			}
		}
	}
	
	/**
	 * Runs the runnable at once: the web UI has no UI thread, the request thread of the session is the UI
	 * thread.
	 * 
	 * @param pRunnable the runnable
	 * @throws Exception if the runnable fails
	 */
	public void invokeAndWait(Runnable pRunnable) throws Exception
	{
		// The runnable runs on the calling thread, and its exceptions reach the caller.
		pRunnable.run();
	}
	
	/**
	 * Runs the runnable in a new thread that uses this factory. The launcher remembers the thread, so
	 * that {@link WebLauncher#cancelPendingThreads()} can stop it.
	 * 
	 * @param pRunnable the runnable
	 * @return the started thread
	 */
	public Thread invokeInThread(final Runnable pRunnable)
	{
		Thread th = new Thread(new Runnable()
		{
			public void run()
			{
				// Registering makes factory lookups on the new thread resolve to this factory. The
				// finally block unregisters it and removes the thread from the launcher even when
				// the runnable fails.
				UIFactoryManager.registerThreadFactoryInstance(WebFactory.this);
				
				try
				{
					pRunnable.run();
				}
				finally
				{
					UIFactoryManager.unregisterThreadFactoryInstance();
					
					if (launcher != null)
					{
						launcher.removeThread(Thread.currentThread());
					}
				}
			}
		}, "WebFactory-" + System.identityHashCode(this));
		
		// As a daemon, the thread does not keep the JVM alive.
		th.setDaemon(true);
		
		if (launcher != null)
		{
			// The thread is registered with the launcher before it starts, so its own removeThread
			// in the finally block cannot run before addThread.
			launcher.addThread(th);
		}
		
		th.start();
		
		return th;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public IColor createColor(int pRGBA)
	{
		return new WebColor(pRGBA);
	}
	
	/**
	 * Gets a system color: a color of the controls of the web UI (<code>IControl.background</code>, 
	 * <code>IControl.mandatoryBackground</code>, ...), or else a field of {@link SystemColor}, e.g.
	 * <code>control</code>.
	 * 
	 * @param pName the name
	 * @return the color or <code>null</code> if there is no such system color
	 */
	public IColor getSystemColor(String pName)
	{
		if (pName == null)
		{
			return null;
		}
		
		// The table of this factory is checked first, and only unknown names fall back to a public
		// static field of SystemColor.
		Integer iRGBA = SYSTEM_COLORS.get(pName);
		
		if (iRGBA != null)
		{
			return new WebColor(iRGBA.intValue(), pName);
		}
		
		try
		{
			Color color = (Color)SystemColor.class.getField(pName).get(null);
			
			int argb = color.getRGB();
			
			// AWT gives ARGB, which is rotated to RGBA: the left shift moves the color up and
			// drops the alpha, and the unsigned right shift brings the alpha to the low byte. For
			// example, 0xFF336699 becomes 0x33669900 | 0xFF = 0x336699FF.
			return new WebColor((argb << 8) | (argb >>> 24), pName);
		}
		catch (Exception ex)
		{
			// A missing field, a field that is not a Color, or any other reflection failure gives
			// null.
			return null;
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	public IFont createFont(String pName, int pStyle, int pSize)
	{
		return new WebFont(pName, pStyle, pSize);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public IFont getDefaultFont()
	{
		// Each call creates a new font object.
		return new WebFont("SansSerif", IFont.PLAIN, 12);
	}
	
	/**
	 * Gets the font families that every browser knows (the generic CSS families).
	 * 
	 * @return the font family names
	 */
	public String[] getAvailableFontFamilyNames()
	{
		return new String[] {"Dialog", "DialogInput", "Monospaced", "SansSerif", "Serif"};
	}
	
	/**
	 * {@inheritDoc}
	 */
	public IDimension createDimension(int pWidth, int pHeight)
	{
		return new WebDimension(pWidth, pHeight);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public IPoint createPoint(int pX, int pY)
	{
		return new WebPoint(pX, pY);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public IRectangle createRectangle(int pX, int pY, int pWidth, int pHeight)
	{
		return new WebRectangle(pX, pY, pWidth, pHeight);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public IInsets createInsets(int pTop, int pLeft, int pBottom, int pRight)
	{
		return new WebInsets(pTop, pLeft, pBottom, pRight);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public ICursor getPredefinedCursor(int pType)
	{
		return new WebCursor(pType);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public ICursor getSystemCustomCursor(String pName)
	{
		return new WebCursor(pName);
	}
	
	/**
	 * Gets an image by name. The image is loaded by the client; the server reads it only for its size.
	 * 
	 * @param pImageName the image name
	 * @return the image or <code>null</code> for <code>null</code>
	 */
	public IImage getImage(String pImageName)
	{
		if (pImageName == null)
		{
			return null;
		}
		
		synchronized (images)
		{
			// A name always maps to the same image instance within this factory, and no method
			// here removes entries.
			WebImage image = images.get(pImageName);
			
			if (image == null)
			{
				image = new WebImage(pImageName);
				
				images.put(pImageName, image);
			}
			
			return image;
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	public IImage createImage(String pImageName, byte[] pData)
	{
		WebImage image = new WebImage(pImageName, pData);
		
		// An image created with a name replaces any cached image of that name, and an unnamed
		// image is not cached.
		if (pImageName != null)
		{
			synchronized (images)
			{
				images.put(pImageName, image);
			}
		}
		
		return image;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public String getImageMapping(String pMappingName)
	{
		// The mappings are read and written through static methods of WebImage, not kept in this
		// factory.
		return WebImage.getImageMapping(pMappingName);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setImageMapping(String pMappingName, String pImageName)
	{
		WebImage.setImageMapping(pMappingName, pImageName);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public String[] getImageMappingNames()
	{
		return WebImage.getImageMappingNames();
	}
	
	/**
	 * {@inheritDoc}
	 */
	public IGridLayout createGridLayout(int pColumns, int pRows)
	{
		return new WebGridLayout(pColumns, pRows);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public IBorderLayout createBorderLayout()
	{
		return new WebBorderLayout();
	}
	
	/**
	 * {@inheritDoc}
	 */
	public IFlowLayout createFlowLayout()
	{
		return new WebFlowLayout();
	}
	
	/**
	 * {@inheritDoc}
	 */
	public IFormLayout createFormLayout()
	{
		return new WebFormLayout();
	}
	
	/**
	 * {@inheritDoc}
	 */
	public ILabel createLabel()
	{
		// Components go through init so they know this factory; the layouts above and the cell
		// editors below are created without it.
		return init(new WebLabel());
	}
	
	/**
	 * {@inheritDoc}
	 */
	public IButton createButton()
	{
		return init(new WebButton());
	}
	
	/**
	 * {@inheritDoc}
	 */
	public IToggleButton createToggleButton()
	{
		return init(new WebToggleButton());
	}
	
	/**
	 * {@inheritDoc}
	 */
	public ICheckBox createCheckBox()
	{
		return init(new WebCheckBox());
	}
	
	/**
	 * {@inheritDoc}
	 */
	public IRadioButton createRadioButton()
	{
		return init(new WebRadioButton());
	}
	
	/**
	 * {@inheritDoc}
	 */
	public IPopupMenuButton createPopupMenuButton()
	{
		return init(new WebPopupMenuButton());
	}
	
	/**
	 * {@inheritDoc}
	 */
	public ITextField createTextField()
	{
		return init(new WebTextField());
	}
	
	/**
	 * {@inheritDoc}
	 */
	public IPasswordField createPasswordField()
	{
		return init(new WebPasswordField());
	}
	
	/**
	 * {@inheritDoc}
	 */
	public ITextArea createTextArea()
	{
		return init(new WebTextArea());
	}
	
	/**
	 * {@inheritDoc}
	 */
	public IIcon createIcon()
	{
		return init(new WebIcon());
	}
	
	/**
	 * {@inheritDoc}
	 */
	public IMap createMap()
	{
		return init(new WebMap());
	}
	
	/**
	 * {@inheritDoc}
	 */
	public IPanel createPanel()
	{
		return init(new WebPanel());
	}
	
	/**
	 * {@inheritDoc}
	 */
	public IGroupPanel createGroupPanel()
	{
		return init(new WebGroupPanel());
	}
	
	/**
	 * {@inheritDoc}
	 */
	public IScrollPanel createScrollPanel()
	{
		return init(new WebScrollPanel());
	}
	
	/**
	 * {@inheritDoc}
	 */
	public ISplitPanel createSplitPanel()
	{
		return init(new WebSplitPanel());
	}
	
	/**
	 * {@inheritDoc}
	 */
	public ITabsetPanel createTabsetPanel()
	{
		return init(new WebTabsetPanel());
	}
	
	/**
	 * {@inheritDoc}
	 */
	public IToolBar createToolBar()
	{
		return init(new WebToolBar());
	}
	
	/**
	 * {@inheritDoc}
	 */
	public IToolBarPanel createToolBarPanel()
	{
		return init(new WebToolBarPanel());
	}
	
	/**
	 * {@inheritDoc}
	 */
	public IDesktopPanel createDesktopPanel()
	{
		return init(new WebDesktopPanel());
	}
	
	/**
	 * {@inheritDoc}
	 */
	public IFrame createFrame()
	{
		return init(new WebFrame());
	}
	
	/**
	 * {@inheritDoc}
	 */
	public IMenuBar createMenuBar()
	{
		return init(new WebMenuBar());
	}
	
	/**
	 * {@inheritDoc}
	 */
	public IMenu createMenu()
	{
		return init(new WebMenu());
	}
	
	/**
	 * {@inheritDoc}
	 */
	public IMenuItem createMenuItem()
	{
		return init(new WebMenuItem());
	}
	
	/**
	 * {@inheritDoc}
	 */
	public ICheckBoxMenuItem createCheckBoxMenuItem()
	{
		return init(new WebCheckBoxMenuItem());
	}
	
	/**
	 * {@inheritDoc}
	 */
	public IPopupMenu createPopupMenu()
	{
		return init(new WebPopupMenu());
	}
	
	/**
	 * {@inheritDoc}
	 */
	public ISeparator createSeparator()
	{
		return init(new WebSeparator());
	}
	
	/**
	 * {@inheritDoc}
	 */
	public IEditor createEditor()
	{
		return init(new WebEditor());
	}
	
	/**
	 * {@inheritDoc}
	 */
	public ITable createTable()
	{
		return init(new WebTable());
	}
	
	/**
	 * {@inheritDoc}
	 */
	public ITree createTree()
	{
		return init(new WebTree());
	}
	
	/**
	 * {@inheritDoc}
	 */
	public IChart createChart()
	{
		return init(new WebChart());
	}
	
	/**
	 * {@inheritDoc}
	 */
	public IGauge createGauge()
	{
		return init(new WebGauge());
	}
	
	/**
	 * {@inheritDoc}
	 */
	public ICheckBoxCellEditor createCheckBoxCellEditor()
	{
		// Each call returns a new editor, unlike getDefaultCellEditor, which returns the shared
		// instances from the static map.
		return new WebCheckBoxCellEditor();
	}
	
	/**
	 * {@inheritDoc}
	 */
	public IChoiceCellEditor createChoiceCellEditor()
	{
		return new WebChoiceCellEditor();
	}
	
	/**
	 * {@inheritDoc}
	 */
	public IDateCellEditor createDateCellEditor()
	{
		return new WebDateCellEditor();
	}
	
	/**
	 * {@inheritDoc}
	 */
	public IImageViewer createImageViewer()
	{
		return new WebImageViewer();
	}
	
	/**
	 * {@inheritDoc}
	 */
	public ILinkedCellEditor createLinkedCellEditor()
	{
		return new WebLinkedCellEditor();
	}
	
	/**
	 * {@inheritDoc}
	 */
	public INumberCellEditor createNumberCellEditor()
	{
		return new WebNumberCellEditor();
	}
	
	/**
	 * {@inheritDoc}
	 */
	public ITextCellEditor createTextCellEditor()
	{
		return new WebTextCellEditor();
	}
	
	/**
	 * Gets a component for an object of another UI: a web component as it is, any other object wrapped
	 * in a web component of class <code>CustomComponent</code>.
	 * 
	 * @param pComponent the component
	 * @return the web component
	 */
	public IComponent createCustomComponent(Object pComponent)
	{
		// An object that is already a web component is returned unchanged and is not passed to
		// init again.
		if (pComponent instanceof WebComponent)
		{
			return (WebComponent)pComponent;
		}
		
		WebComponent comp = init(new WebComponent());
		comp.setProperty(IWebFieldConstants.CLASSNAME, "CustomComponent");
		// The foreign object is stored with putObject under this key and is kept as it is.
		comp.putObject("customComponent", pComponent);
		
		return comp;
	}
	
	/**
	 * Gets a container for an object of another UI: a web container as it is, any other object wrapped
	 * in a web container of class <code>CustomContainer</code>.
	 * 
	 * @param pContainer the container
	 * @return the web container
	 */
	public IContainer createCustomContainer(Object pContainer)
	{
		if (pContainer instanceof WebContainer)
		{
			return (WebContainer)pContainer;
		}
		
		WebContainer cont = init(new WebContainer());
		cont.setProperty(IWebFieldConstants.CLASSNAME, "CustomContainer");
		cont.putObject("customContainer", pContainer);
		
		return cont;
	}
	
	/**
	 * Creates an internal frame for a desktop.
	 * 
	 * @param pDesktop the desktop or <code>null</code>
	 * @return the internal frame
	 */
	public IInternalFrame createInternalFrame(IDesktopPanel pDesktop)
	{
		WebInternalFrame frame = init(new WebInternalFrame());
		
		if (pDesktop != null)
		{
			// The desktop is stored only when one is given.
			frame.putObject("desktop", pDesktop);
		}
		
		return frame;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public ICellFormat createCellFormat(IColor pBackground, IColor pForeground, IFont pFont, IImage pImage, int pLeftIndent)
	{
		return new WebCellFormat(pBackground, pForeground, pFont, pImage, null, pLeftIndent);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public ICellEditor getDefaultCellEditor(Class<?> pClass)
	{
		// The static lookup is used so that the super type and Object fallbacks apply here too.
		return getCellEditor(pClass);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setDefaultCellEditor(Class<?> pClass, ICellEditor pCellEditor)
	{
		// The map is static, so a change affects every factory and session. Removing the Object
		// entry leaves types without a match with no editor.
		synchronized (DEFAULT_CELLEDITORS)
		{
			if (pCellEditor == null)
			{
				DEFAULT_CELLEDITORS.remove(pClass);
			}
			else
			{
				DEFAULT_CELLEDITORS.put(pClass, pCellEditor);
			}
		}
	}
	
	//****************************************************************
	// User-defined methods
	//****************************************************************
	
	/**
	 * Gets the default cell editor of the web UI for a type: the editor of the type, else of a super type,
	 * else the editor for all objects.
	 * 
	 * @param pClass the type
	 * @return the cell editor
	 */
	public static ICellEditor getCellEditor(Class<?> pClass)
	{
		synchronized (DEFAULT_CELLEDITORS)
		{
			// The lookup tries the exact type first, then the first super type in insertion order,
			// then Object. Integer matches no key exactly, so it gets the Number editor, and
			// java.sql.Timestamp gets the Date editor. A null type and a primitive such as
			// int.class match no entry and get the Object editor.
			ICellEditor editor = DEFAULT_CELLEDITORS.get(pClass);
			
			if (editor == null && pClass != null)
			{
				for (Map.Entry<Class<?>, ICellEditor> entry : DEFAULT_CELLEDITORS.entrySet())
				{
					// Object is skipped in the scan because it matches every type. A type added
					// later by setDefaultCellEditor comes after Object in the map and would
					// otherwise never be reached.
					if (entry.getKey() != Object.class && entry.getKey().isAssignableFrom(pClass))
					{
						return entry.getValue();
					}
				}
			}
			
			if (editor == null)
			{
				editor = DEFAULT_CELLEDITORS.get(Object.class);
			}
			
			return editor;
		}
	}
	
	/**
	 * Gets the launcher of the session.
	 * 
	 * @return the launcher or <code>null</code> for a factory without session
	 */
	public WebLauncher getLauncher()
	{
		return launcher;
	}
	
	/**
	 * Runs the queued runnables, also those that they queue. Exceptions go to the exception handler.
	 */
	public void performInvokeLater()
	{
		List<Runnable> liRun;
		
		// The loop takes a snapshot of the queue and clears it under the lock, then runs the
		// snapshot outside the lock so other threads can keep queueing. It returns only after a
		// round that starts with an empty queue, so runnables queued by runnables also run.
		while (true)
		{
			synchronized (invokeLater)
			{
				if (invokeLater.isEmpty())
				{
					return;
				}
				
				liRun = new ArrayList<Runnable>(invokeLater);
				
				invokeLater.clear();
			}
			
			for (Runnable run : liRun)
			{
				try
				{
					run.run();
				}
				catch (Throwable th)
				{
					// A failing runnable is reported and the remaining runnables still run.
					ExceptionHandler.raise(th);
				}
			}
		}
	}
	
	/**
	 * Gets whether runnables are queued.
	 * 
	 * @return <code>true</code> if {@link #performInvokeLater()} has work
	 */
	public boolean hasInvokeLaterEntries()
	{
		synchronized (invokeLater)
		{
			return !invokeLater.isEmpty();
		}
	}
	
	/**
	 * Sets this factory and its launcher at a new component.
	 * 
	 * @param <C> the component type
	 * @param pComponent the component
	 * @return the component
	 */
	protected <C extends WebComponent> C init(C pComponent)
	{
		// The factory is set before the component is returned, so the caller always gets a
		// component that is already bound to this factory.
		pComponent.setFactory(this);
		
		return pComponent;
	}
	
}	// WebFactory
