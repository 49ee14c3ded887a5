/*
 * Creates the Swing-backed objects behind the UI interfaces: components, containers and menus are
 * built and then given this factory through init, while layouts, geometry, colors, fonts, cursors
 * and cell editors are built directly. It keeps lock-guarded tables shared by all callers:
 * free-form properties, image-name mappings in insertion order, a cache of loaded images by name,
 * and default cell editors chosen by value class. Images resolve either to font icons painted into
 * a buffer or to resources loaded by name, and both land in the same cache. Work for the event
 * dispatch thread is queued, run directly, or handed to a daemon worker thread.
 */
package com.obnodor.rad.ui.swing.impl;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.LookAndFeel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import com.obnodor.rad.ui.awt.impl.AwtColor;
import com.obnodor.rad.ui.awt.impl.AwtCursor;
import com.obnodor.rad.ui.awt.impl.AwtDimension;
import com.obnodor.rad.ui.awt.impl.AwtFont;
import com.obnodor.rad.ui.awt.impl.AwtInsets;
import com.obnodor.rad.ui.awt.impl.AwtPoint;
import com.obnodor.rad.ui.awt.impl.AwtRectangle;
import com.obnodor.rad.ui.swing.ext.JVxFontIcon;
import com.obnodor.rad.ui.swing.ext.JVxUtil;
import com.obnodor.rad.ui.swing.impl.celleditor.SwingCheckBoxCellEditor;
import com.obnodor.rad.ui.swing.impl.celleditor.SwingChoiceCellEditor;
import com.obnodor.rad.ui.swing.impl.celleditor.SwingDateCellEditor;
import com.obnodor.rad.ui.swing.impl.celleditor.SwingImageViewer;
import com.obnodor.rad.ui.swing.impl.celleditor.SwingLinkedCellEditor;
import com.obnodor.rad.ui.swing.impl.celleditor.SwingNumberCellEditor;
import com.obnodor.rad.ui.swing.impl.celleditor.SwingTextCellEditor;
import com.obnodor.rad.ui.swing.impl.component.SwingButton;
import com.obnodor.rad.ui.swing.impl.component.SwingCheckBox;
import com.obnodor.rad.ui.swing.impl.component.SwingIcon;
import com.obnodor.rad.ui.swing.impl.component.SwingLabel;
import com.obnodor.rad.ui.swing.impl.component.SwingPasswordField;
import com.obnodor.rad.ui.swing.impl.component.SwingPopupMenuButton;
import com.obnodor.rad.ui.swing.impl.component.SwingRadioButton;
import com.obnodor.rad.ui.swing.impl.component.SwingTextArea;
import com.obnodor.rad.ui.swing.impl.component.SwingTextField;
import com.obnodor.rad.ui.swing.impl.component.SwingToggleButton;
import com.obnodor.rad.ui.swing.impl.container.SwingDesktopPanel;
import com.obnodor.rad.ui.swing.impl.container.SwingFrame;
import com.obnodor.rad.ui.swing.impl.container.SwingGroupPanel;
import com.obnodor.rad.ui.swing.impl.container.SwingInternalFrame;
import com.obnodor.rad.ui.swing.impl.container.SwingPanel;
import com.obnodor.rad.ui.swing.impl.container.SwingScrollPanel;
import com.obnodor.rad.ui.swing.impl.container.SwingSplitPanel;
import com.obnodor.rad.ui.swing.impl.container.SwingTabsetPanel;
import com.obnodor.rad.ui.swing.impl.container.SwingToolBar;
import com.obnodor.rad.ui.swing.impl.container.SwingToolBarPanel;
import com.obnodor.rad.ui.swing.impl.control.SwingCellFormat;
import com.obnodor.rad.ui.swing.impl.control.SwingChart;
import com.obnodor.rad.ui.swing.impl.control.SwingEditor;
import com.obnodor.rad.ui.swing.impl.control.SwingGauge;
import com.obnodor.rad.ui.swing.impl.control.SwingMap;
import com.obnodor.rad.ui.swing.impl.control.SwingTable;
import com.obnodor.rad.ui.swing.impl.control.SwingTree;
import com.obnodor.rad.ui.swing.impl.layout.SwingBorderLayout;
import com.obnodor.rad.ui.swing.impl.layout.SwingFlowLayout;
import com.obnodor.rad.ui.swing.impl.layout.SwingFormLayout;
import com.obnodor.rad.ui.swing.impl.layout.SwingGridLayout;
import com.obnodor.rad.ui.swing.impl.menu.SwingCheckBoxMenuItem;
import com.obnodor.rad.ui.swing.impl.menu.SwingMenu;
import com.obnodor.rad.ui.swing.impl.menu.SwingMenuBar;
import com.obnodor.rad.ui.swing.impl.menu.SwingMenuItem;
import com.obnodor.rad.ui.swing.impl.menu.SwingPopupMenu;
import com.obnodor.rad.ui.swing.impl.menu.SwingSeparator;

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
import jvx.rad.ui.InvokeLaterThread;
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

/**
 * The Swing implementation of {@link IFactory}: creates the Swing resources for the UI interfaces, loads
 * images from the class path (and font icons), and runs code on the event dispatch thread.
 */
public class SwingFactory implements IFactory
{
	/** the prefix of FontAwesome image names. */
	private static final String FONTAWESOME_PREFIX = "FontAwesome.";

	/** the names of image files, which are not font icons. */
	private static final java.util.regex.Pattern IMAGE_FILE = java.util.regex.Pattern.compile("(?i).*\\.(png|gif|jpg|jpeg|bmp)$");

	/** the properties. */
	private final Map<String, Object> properties = new HashMap<String, Object>();

	/** the image mappings. */
	private final Map<String, String> imageMappings = new LinkedHashMap<String, String>();

	/** the loaded images by name. */
	private final Map<String, IImage> images = new HashMap<String, IImage>();

	/** the default cell editors by value class. */
	private final Map<Class<?>, ICellEditor> defaultCellEditors = new LinkedHashMap<Class<?>, ICellEditor>();

	/**
	 * Creates a Swing factory with the default cell editors.
	 */
	public SwingFactory()
	{
		// Insertion order matters: getDefaultCellEditor scans these keys in this order for a
		// superclass match, so Number catches every numeric wrapper, and the Object entry is kept
		// out of the scan as the final fallback.
		defaultCellEditors.put(String.class, new SwingTextCellEditor());
		defaultCellEditors.put(Number.class, new SwingNumberCellEditor());
		defaultCellEditors.put(java.util.Date.class, new SwingDateCellEditor());
		defaultCellEditors.put(Boolean.class, new SwingCheckBoxCellEditor());
		defaultCellEditors.put(byte[].class, new SwingImageViewer());
		defaultCellEditors.put(Object.class, new SwingTextCellEditor());
	}

	/**
	 * Gets the factory that Swing resources use when none was set: the shared {@link SwingFactory} instance.
	 *
	 * @return the factory
	 */
	public static IFactory getDefault()
	{
		// The globally set factory is reused only when it is a SwingFactory; otherwise
		// UIFactoryManager supplies an instance of this class.
		IFactory factory = UIFactoryManager.getFactory();

		if (factory instanceof SwingFactory)
		{
			return factory;
		}

		return UIFactoryManager.getFactoryInstance(SwingFactory.class);
	}

	/**
	 * Whether the look and feel is the macOS look and feel.
	 *
	 * @return <code>true</code> for the macOS (Aqua) look and feel
	 */
	public static boolean isMacLaF()
	{
		LookAndFeel laf = UIManager.getLookAndFeel();

		// Without a look and feel set, nothing is matched.
		if (laf == null)
		{
			return false;
		}

		String id = laf.getID();
		String name = laf.getClass().getName();

		// A match on the ID or anywhere in the class name counts, so look-and-feel classes whose
		// name contains one of these markers are treated as the macOS one too.
		return "Aqua".equals(id) || name.indexOf("Aqua") >= 0 || name.indexOf("FlatMac") >= 0;
	}

	/**
	 * Whether the operating system is macOS.
	 *
	 * @return <code>true</code> on macOS
	 */
	public static boolean isMacOS()
	{
		// A missing os.name property reads as empty and gives false; Locale.ROOT keeps the
		// lowercasing independent of the default locale.
		return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("mac");
	}

	/**
	 * Whether the look and feel paints buttons opaque.
	 *
	 * @return <code>true</code> if a new button is opaque
	 */
	public static boolean isLaFOpaque()
	{
		// A throwaway button is created only to read the current look and feel's default opacity,
		// so the answer follows look-and-feel changes.
		return new JButton().isOpaque();
	}

	/**
	 * Sets the factory of a created resource.
	 *
	 * @param <T> the type of the resource
	 * @param pComponent the resource
	 * @return the resource
	 */
	private <T extends SwingComponent<?>> T init(T pComponent)
	{
		// Every component, container and menu created below passes through here so it can refer
		// back to this factory.
		pComponent.setFactory(this);

		return pComponent;
	}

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
			// A null value removes the key, so getProperty cannot tell a null value from an absent
			// one.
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
	 * {@inheritDoc}
	 */
	public void invokeLater(Runnable pRunnable)
	{
		// a worker thread that queues its UI calls runs them when it is done with its work
		if (!InvokeLaterThread.addToInvokeLaterQueue(pRunnable))
		{
			SwingUtilities.invokeLater(pRunnable);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void invokeAndWait(Runnable pRunnable) throws Exception
	{
		// On the event dispatch thread the runnable runs inline, since
		// SwingUtilities.invokeAndWait throws an Error when called from that thread.
		if (SwingUtilities.isEventDispatchThread())
		{
			pRunnable.run();
		}
		else
		{
			try
			{
				SwingUtilities.invokeAndWait(pRunnable);
			}
			catch (InvocationTargetException ite)
			{
				// The wrapper is unpacked so callers see the exception or error thrown by the
				// runnable itself; only another kind of Throwable leaves the
				// InvocationTargetException as is.
				Throwable cause = ite.getCause();

				if (cause instanceof Exception)
				{
					throw (Exception)cause;
				}
				if (cause instanceof Error)
				{
					throw (Error)cause;
				}

				throw ite;
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public Thread invokeInThread(Runnable pRunnable)
	{
		// The worker is given this factory and is a daemon, so an unfinished worker does not keep
		// the JVM alive.
		Thread thread = new InvokeLaterThread(this, pRunnable);
		thread.setName("SwingFactory worker");
		thread.setDaemon(true);
		thread.start();

		return thread;
	}

	/**
	 * {@inheritDoc}
	 */
	public IColor createColor(int pRGBA)
	{
		return new AwtColor(pRGBA);
	}

	/**
	 * {@inheritDoc}
	 */
	public IColor getSystemColor(String pName)
	{
		if (pName == null)
		{
			return null;
		}

		// Lookup order is a UIManager key first, then a public static field of SystemColor with
		// that name, for example "window" giving SystemColor.window; a missing field or any other
		// failure gives null.
		Color color = UIManager.getColor(pName);

		if (color == null)
		{
			try
			{
				color = (Color)SystemColor.class.getField(pName).get(null);
			}
			catch (Exception ex)
			{
				color = null;
			}
		}

		// The color is copied into a plain Color with its alpha kept, so the result holds the
		// value at this moment rather than the look-and-feel or system color object.
		return color == null ? null : new AwtColor(new Color(color.getRGB(), true));
	}

	/**
	 * {@inheritDoc}
	 */
	public IFont createFont(String pName, int pStyle, int pSize)
	{
		return new AwtFont(pName, pStyle, pSize);
	}

	/**
	 * {@inheritDoc}
	 */
	public IFont getDefaultFont()
	{
		java.awt.Font font = UIManager.getFont("Label.font");

		// Falls back to plain Dialog at 12 points when the look and feel defines no label font.
		return new AwtFont(font != null ? font : new java.awt.Font(java.awt.Font.DIALOG, java.awt.Font.PLAIN, 12));
	}

	/**
	 * {@inheritDoc}
	 */
	public String[] getAvailableFontFamilyNames()
	{
		if (GraphicsEnvironment.isHeadless())
		{
			// In a headless environment only the five logical font families are reported.
			return new String[] {"Dialog", "DialogInput", "Monospaced", "Serif", "SansSerif"};
		}

		return GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
	}

	/**
	 * {@inheritDoc}
	 */
	public IDimension createDimension(int pWidth, int pHeight)
	{
		return new AwtDimension(pWidth, pHeight);
	}

	/**
	 * {@inheritDoc}
	 */
	public IPoint createPoint(int pX, int pY)
	{
		return new AwtPoint(pX, pY);
	}

	/**
	 * {@inheritDoc}
	 */
	public IRectangle createRectangle(int pX, int pY, int pWidth, int pHeight)
	{
		return new AwtRectangle(pX, pY, pWidth, pHeight);
	}

	/**
	 * {@inheritDoc}
	 */
	public IInsets createInsets(int pTop, int pLeft, int pBottom, int pRight)
	{
		return new AwtInsets(pTop, pLeft, pBottom, pRight);
	}

	/**
	 * {@inheritDoc}
	 */
	public ICursor getPredefinedCursor(int pType)
	{
		return new AwtCursor(pType);
	}

	/**
	 * {@inheritDoc}
	 */
	public ICursor getSystemCustomCursor(String pName)
	{
		try
		{
			// An exception from the lookup, for example in a headless environment, returns null
			// instead of propagating.
			return new AwtCursor(Cursor.getSystemCustomCursor(pName));
		}
		catch (Exception ex)
		{
			return null;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public IImage getImage(String pImageName)
	{
		if (pImageName == null)
		{
			return null;
		}

		synchronized (images)
		{
			// containsKey is checked rather than a null get, because a failed load is cached as
			// null and must not be retried on every call.
			if (images.containsKey(pImageName))
			{
				return images.get(pImageName);
			}
		}

		IImage image = null;

		// Names starting with FONTAWESOME_PREFIX, or plain names with no slash and no image-file
		// extension, are font icons; for example "save" is a font icon, while "save.png" and
		// "images/save" are loaded as image resources.
		if (pImageName.startsWith(FONTAWESOME_PREFIX) || (pImageName.indexOf('/') < 0 && !IMAGE_FILE.matcher(pImageName).matches()))
		{
			Icon icon = JVxFontIcon.createIcon(pImageName);

			if (icon != null)
			{
				// Each side is at least 1 pixel because BufferedImage rejects zero or negative
				// sizes; the icon is painted once into an ARGB buffer so the result is an ordinary
				// image.
				BufferedImage buffer = new BufferedImage(Math.max(1, icon.getIconWidth()), Math.max(1, icon.getIconHeight()), BufferedImage.TYPE_INT_ARGB);

				java.awt.Graphics2D g = buffer.createGraphics();

				try
				{
					icon.paintIcon(null, g, 0, 0);
				}
				finally
				{
					g.dispose();
				}

				image = new SwingImage(pImageName, buffer);
			}
		}
		else
		{
			// Image resources are loaded through JVxUtil.createIcon; a null result leaves the
			// image null.
			ImageIcon icon = JVxUtil.createIcon(pImageName);

			if (icon != null)
			{
				image = new SwingImage(pImageName, icon);
			}
		}

		synchronized (images)
		{
			// The lock is not held while loading, so another thread may load the same name before
			// this result, null included, is stored.
			images.put(pImageName, image);
		}

		return image;
	}

	/**
	 * {@inheritDoc}
	 */
	public IImage createImage(String pImageName, byte[] pData)
	{
		if (pData == null)
		{
			return getImage(pImageName);
		}

		// ImageIcon waits for the data to decode; an undecodable array leaves a negative width,
		// which returns null without touching the cache.
		Image image = Toolkit.getDefaultToolkit().createImage(pData);

		ImageIcon icon = new ImageIcon(image);

		if (icon.getIconWidth() < 0)
		{
			return null;
		}

		IImage result = new SwingImage(pImageName, icon);

		// A named image replaces any cached entry of that name, so later getImage calls return
		// these bytes; an unnamed one is not cached.
		if (pImageName != null)
		{
			synchronized (images)
			{
				images.put(pImageName, result);
			}
		}

		return result;
	}

	/**
	 * {@inheritDoc}
	 */
	public String getImageMapping(String pMappingName)
	{
		synchronized (imageMappings)
		{
			return imageMappings.get(pMappingName);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void setImageMapping(String pMappingName, String pImageName)
	{
		synchronized (imageMappings)
		{
			// A null image name removes the mapping.
			if (pImageName == null)
			{
				imageMappings.remove(pMappingName);
			}
			else
			{
				imageMappings.put(pMappingName, pImageName);
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public String[] getImageMappingNames()
	{
		synchronized (imageMappings)
		{
			// Names come back in the order the mappings were first set, as a snapshot taken under
			// the lock.
			return imageMappings.keySet().toArray(new String[imageMappings.size()]);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public IBorderLayout createBorderLayout()
	{
		return new SwingBorderLayout();
	}

	/**
	 * {@inheritDoc}
	 */
	public IFlowLayout createFlowLayout()
	{
		return new SwingFlowLayout();
	}

	/**
	 * {@inheritDoc}
	 */
	public IFormLayout createFormLayout()
	{
		return new SwingFormLayout();
	}

	/**
	 * {@inheritDoc}
	 */
	public IGridLayout createGridLayout(int pColumns, int pRows)
	{
		return new SwingGridLayout(pColumns, pRows);
	}

	/**
	 * {@inheritDoc}
	 */
	public ILabel createLabel()
	{
		return init(new SwingLabel());
	}

	/**
	 * {@inheritDoc}
	 */
	public IButton createButton()
	{
		return init(new SwingButton());
	}

	/**
	 * {@inheritDoc}
	 */
	public IToggleButton createToggleButton()
	{
		return init(new SwingToggleButton());
	}

	/**
	 * {@inheritDoc}
	 */
	public ICheckBox createCheckBox()
	{
		return init(new SwingCheckBox());
	}

	/**
	 * {@inheritDoc}
	 */
	public IRadioButton createRadioButton()
	{
		return init(new SwingRadioButton());
	}

	/**
	 * {@inheritDoc}
	 */
	public IPopupMenuButton createPopupMenuButton()
	{
		return init(new SwingPopupMenuButton());
	}

	/**
	 * {@inheritDoc}
	 */
	public ITextField createTextField()
	{
		return init(new SwingTextField());
	}

	/**
	 * {@inheritDoc}
	 */
	public IPasswordField createPasswordField()
	{
		return init(new SwingPasswordField());
	}

	/**
	 * {@inheritDoc}
	 */
	public ITextArea createTextArea()
	{
		return init(new SwingTextArea());
	}

	/**
	 * {@inheritDoc}
	 */
	public IIcon createIcon()
	{
		return init(new SwingIcon());
	}

	/**
	 * {@inheritDoc}
	 */
	public IMap createMap()
	{
		return init(new SwingMap());
	}

	/**
	 * {@inheritDoc}
	 */
	public IComponent createCustomComponent(Object pComponent)
	{
		// Containers are wrapped as SwingContainer so children can be added; any other Component
		// is wrapped as a plain component, and a non-Component argument fails with
		// ClassCastException.
		if (pComponent instanceof Container)
		{
			return init(new SwingContainer<Container>((Container)pComponent));
		}

		return init(new SwingComponent<Component>((Component)pComponent));
	}

	/**
	 * {@inheritDoc}
	 */
	public IContainer createCustomContainer(Object pContainer)
	{
		// The argument must be an AWT Container, otherwise the cast throws ClassCastException.
		return init(new SwingContainer<Container>((Container)pContainer));
	}

	/**
	 * {@inheritDoc}
	 */
	public IPanel createPanel()
	{
		return init(new SwingPanel());
	}

	/**
	 * {@inheritDoc}
	 */
	public IGroupPanel createGroupPanel()
	{
		return init(new SwingGroupPanel());
	}

	/**
	 * {@inheritDoc}
	 */
	public IScrollPanel createScrollPanel()
	{
		return init(new SwingScrollPanel());
	}

	/**
	 * {@inheritDoc}
	 */
	public ISplitPanel createSplitPanel()
	{
		return init(new SwingSplitPanel());
	}

	/**
	 * {@inheritDoc}
	 */
	public ITabsetPanel createTabsetPanel()
	{
		return init(new SwingTabsetPanel());
	}

	/**
	 * {@inheritDoc}
	 */
	public IToolBar createToolBar()
	{
		return init(new SwingToolBar());
	}

	/**
	 * {@inheritDoc}
	 */
	public IToolBarPanel createToolBarPanel()
	{
		return init(new SwingToolBarPanel());
	}

	/**
	 * {@inheritDoc}
	 */
	public IDesktopPanel createDesktopPanel()
	{
		return init(new SwingDesktopPanel());
	}

	/**
	 * {@inheritDoc}
	 */
	public IFrame createFrame()
	{
		return init(new SwingFrame());
	}

	/**
	 * {@inheritDoc}
	 */
	public IInternalFrame createInternalFrame(IDesktopPanel pDesktop)
	{
		return init(new SwingInternalFrame(pDesktop));
	}

	/**
	 * {@inheritDoc}
	 */
	public IMenuBar createMenuBar()
	{
		return init(new SwingMenuBar());
	}

	/**
	 * {@inheritDoc}
	 */
	public IMenu createMenu()
	{
		return init(new SwingMenu());
	}

	/**
	 * {@inheritDoc}
	 */
	public IMenuItem createMenuItem()
	{
		return init(SwingMenuItem.create());
	}

	/**
	 * {@inheritDoc}
	 */
	public ICheckBoxMenuItem createCheckBoxMenuItem()
	{
		return init(new SwingCheckBoxMenuItem());
	}

	/**
	 * {@inheritDoc}
	 */
	public IPopupMenu createPopupMenu()
	{
		return init(new SwingPopupMenu());
	}

	/**
	 * {@inheritDoc}
	 */
	public ISeparator createSeparator()
	{
		return init(new SwingSeparator());
	}

	/**
	 * {@inheritDoc}
	 */
	public IEditor createEditor()
	{
		return init(new SwingEditor());
	}

	/**
	 * {@inheritDoc}
	 */
	public ITable createTable()
	{
		return init(new SwingTable());
	}

	/**
	 * {@inheritDoc}
	 */
	public ITree createTree()
	{
		return init(new SwingTree());
	}

	/**
	 * {@inheritDoc}
	 */
	public IChart createChart()
	{
		return init(new SwingChart());
	}

	/**
	 * {@inheritDoc}
	 */
	public IGauge createGauge()
	{
		return init(new SwingGauge());
	}

	/**
	 * {@inheritDoc}
	 */
	public ICellFormat createCellFormat(IColor pBackground, IColor pForeground, IFont pFont, IImage pImage, int pLeftIndent)
	{
		return new SwingCellFormat(pBackground, pForeground, pFont, pImage, pLeftIndent);
	}

	/**
	 * {@inheritDoc}
	 */
	public ICheckBoxCellEditor createCheckBoxCellEditor()
	{
		// Each create call returns a new editor, unlike the shared instances in the default table.
		return new SwingCheckBoxCellEditor();
	}

	/**
	 * {@inheritDoc}
	 */
	public IChoiceCellEditor createChoiceCellEditor()
	{
		return new SwingChoiceCellEditor();
	}

	/**
	 * {@inheritDoc}
	 */
	public IDateCellEditor createDateCellEditor()
	{
		return new SwingDateCellEditor();
	}

	/**
	 * {@inheritDoc}
	 */
	public IImageViewer createImageViewer()
	{
		return new SwingImageViewer();
	}

	/**
	 * {@inheritDoc}
	 */
	public ILinkedCellEditor createLinkedCellEditor()
	{
		return new SwingLinkedCellEditor();
	}

	/**
	 * {@inheritDoc}
	 */
	public INumberCellEditor createNumberCellEditor()
	{
		return new SwingNumberCellEditor();
	}

	/**
	 * {@inheritDoc}
	 */
	public ITextCellEditor createTextCellEditor()
	{
		return new SwingTextCellEditor();
	}

	/**
	 * {@inheritDoc}
	 */
	public ICellEditor getDefaultCellEditor(Class<?> pClass)
	{
		synchronized (defaultCellEditors)
		{
			// An exact class match wins first, including a direct lookup of Object.
			ICellEditor editor = defaultCellEditors.get(pClass);

			if (editor == null && pClass != null)
			{
				for (Map.Entry<Class<?>, ICellEditor> entry : defaultCellEditors.entrySet())
				{
					// Example: Integer has no exact entry, so the scan skips String, finds Number
					// assignable and returns the number editor; Character matches nothing here and
					// falls back to the Object entry.
					if (entry.getKey() != Object.class && entry.getKey().isAssignableFrom(pClass))
					{
						return entry.getValue();
					}
				}

				// If the Object entry has been removed, the fallback is null.
				editor = defaultCellEditors.get(Object.class);
			}

			return editor;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void setDefaultCellEditor(Class<?> pClass, ICellEditor pCellEditor)
	{
		synchronized (defaultCellEditors)
		{
			// A null editor removes the entry for that class.
			if (pCellEditor == null)
			{
				defaultCellEditors.remove(pClass);
			}
			else
			{
				defaultCellEditors.put(pClass, pCellEditor);
			}
		}
	}
}
