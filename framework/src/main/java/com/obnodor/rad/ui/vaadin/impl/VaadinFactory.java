/*
 * Creates the Vaadin-backed implementation of each UI interface. Plain value types reuse the AWT
 * classes, insets use a Vaadin class, and cell formats reuse the Swing class. Each factory holds
 * its own properties, image mappings and default cell editors; every map is guarded by
 * synchronizing on the map itself, because worker threads may reach the factory. The UI that is
 * current at construction is stored, so invokeLater and invokeAndWait can send code from any
 * thread through UI.access. UIRunnable wraps that code with the notifyBeforeUI and notifyAfterUI
 * calls of a VaadinUI.
 */
package com.obnodor.rad.ui.vaadin.impl;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import com.obnodor.rad.ui.awt.impl.AwtColor;
import com.obnodor.rad.ui.awt.impl.AwtCursor;
import com.obnodor.rad.ui.awt.impl.AwtDimension;
import com.obnodor.rad.ui.awt.impl.AwtFont;
import com.obnodor.rad.ui.awt.impl.AwtPoint;
import com.obnodor.rad.ui.awt.impl.AwtRectangle;
import com.obnodor.rad.ui.swing.impl.control.SwingCellFormat;
import com.obnodor.rad.ui.vaadin.impl.celleditor.VaadinCheckBoxCellEditor;
import com.obnodor.rad.ui.vaadin.impl.celleditor.VaadinChoiceCellEditor;
import com.obnodor.rad.ui.vaadin.impl.celleditor.VaadinDateCellEditor;
import com.obnodor.rad.ui.vaadin.impl.celleditor.VaadinImageViewer;
import com.obnodor.rad.ui.vaadin.impl.celleditor.VaadinLinkedCellEditor;
import com.obnodor.rad.ui.vaadin.impl.celleditor.VaadinNumberCellEditor;
import com.obnodor.rad.ui.vaadin.impl.celleditor.VaadinTextCellEditor;
import com.obnodor.rad.ui.vaadin.impl.component.VaadinButton;
import com.obnodor.rad.ui.vaadin.impl.component.VaadinCheckBox;
import com.obnodor.rad.ui.vaadin.impl.component.VaadinIcon;
import com.obnodor.rad.ui.vaadin.impl.component.VaadinLabel;
import com.obnodor.rad.ui.vaadin.impl.component.VaadinPasswordField;
import com.obnodor.rad.ui.vaadin.impl.component.VaadinPopupMenuButton;
import com.obnodor.rad.ui.vaadin.impl.component.VaadinRadioButton;
import com.obnodor.rad.ui.vaadin.impl.component.VaadinTextArea;
import com.obnodor.rad.ui.vaadin.impl.component.VaadinTextField;
import com.obnodor.rad.ui.vaadin.impl.component.VaadinToggleButton;
import com.obnodor.rad.ui.vaadin.impl.container.VaadinDesktopPanel;
import com.obnodor.rad.ui.vaadin.impl.container.VaadinFrame;
import com.obnodor.rad.ui.vaadin.impl.container.VaadinGroupPanel;
import com.obnodor.rad.ui.vaadin.impl.container.VaadinInternalWindow;
import com.obnodor.rad.ui.vaadin.impl.container.VaadinPanel;
import com.obnodor.rad.ui.vaadin.impl.container.VaadinScrollPanel;
import com.obnodor.rad.ui.vaadin.impl.container.VaadinSplitPanel;
import com.obnodor.rad.ui.vaadin.impl.container.VaadinTabsetPanel;
import com.obnodor.rad.ui.vaadin.impl.container.VaadinToolBar;
import com.obnodor.rad.ui.vaadin.impl.container.VaadinToolBarPanel;
import com.obnodor.rad.ui.vaadin.impl.control.VaadinChart;
import com.obnodor.rad.ui.vaadin.impl.control.VaadinEditor;
import com.obnodor.rad.ui.vaadin.impl.control.VaadinGauge;
import com.obnodor.rad.ui.vaadin.impl.control.VaadinMap;
import com.obnodor.rad.ui.vaadin.impl.control.VaadinTable;
import com.obnodor.rad.ui.vaadin.impl.control.VaadinTree;
import com.obnodor.rad.ui.vaadin.impl.layout.VaadinBorderLayout;
import com.obnodor.rad.ui.vaadin.impl.layout.VaadinFlowLayout;
import com.obnodor.rad.ui.vaadin.impl.layout.VaadinFormLayout;
import com.obnodor.rad.ui.vaadin.impl.layout.VaadinGridLayout;
import com.obnodor.rad.ui.vaadin.impl.menu.VaadinCheckBoxMenuItem;
import com.obnodor.rad.ui.vaadin.impl.menu.VaadinMenu;
import com.obnodor.rad.ui.vaadin.impl.menu.VaadinMenuBar;
import com.obnodor.rad.ui.vaadin.impl.menu.VaadinMenuItem;
import com.obnodor.rad.ui.vaadin.impl.menu.VaadinPopupMenu;
import com.obnodor.rad.ui.vaadin.impl.menu.VaadinSeparator;
import com.vaadin.ui.AbstractComponent;
import com.vaadin.ui.UI;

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

/**
 * The Vaadin implementation of {@link IFactory}: creates Vaadin 8 components for the UI interfaces. Each
 * web UI ({@link VaadinUI}) has its own factory, named by the parameter <code>Launcher.uifactory</code> and
 * created while the UI is initialized. Code runs later through {@link UI#access(Runnable)} of that UI, with
 * this factory registered for the running thread, also when a thread of its own asks for it.
 */
public class VaadinFactory implements IFactory
{
	/** the UI that created the factory, or <code>null</code> outside a UI. */
	private final UI ui = UI.getCurrent();

	/** the properties. */
	private final Map<String, Object> properties = new HashMap<String, Object>();

	/** the image mappings. */
	private final Map<String, String> imageMappings = new LinkedHashMap<String, String>();

	/** the default cell editors by value class. */
	private final Map<Class<?>, ICellEditor> defaultCellEditors = new LinkedHashMap<Class<?>, ICellEditor>();

	/**
	 * Creates a Vaadin factory with the default cell editors.
	 */
	public VaadinFactory()
	{
		// This is a LinkedHashMap, so insertion order is the search order of the subclass fallback
		// in getDefaultCellEditor. Replacing an editor for an existing key keeps its position; a
		// new class is appended after Object, which the fallback loop skips, so the new class is
		// still considered.
		defaultCellEditors.put(String.class, new VaadinTextCellEditor());
		defaultCellEditors.put(Number.class, new VaadinNumberCellEditor());
		defaultCellEditors.put(java.util.Date.class, new VaadinDateCellEditor());
		defaultCellEditors.put(Boolean.class, new VaadinCheckBoxCellEditor());
		// Raw byte arrays are shown with the image viewer.
		defaultCellEditors.put(byte[].class, new VaadinImageViewer());
		// The Object entry is the last-resort editor used when no other key matches.
		defaultCellEditors.put(Object.class, new VaadinTextCellEditor());
	}

	/**
	 * {@inheritDoc}
	 */
	public Object getProperty(String pName)
	{
		synchronized (properties)
		{
			// Reads under the same lock as setProperty, so a read never overlaps a write from
			// another thread.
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
			// A null value removes the key, so getProperty returns null both for a removed
			// property and for one never set.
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
	 * Gets the UI that runs code: the UI of the factory, or the current one.
	 *
	 * @return the UI or <code>null</code> outside a UI
	 */
	private UI getUI()
	{
		// UI.getCurrent is bound to the thread, so it is null on worker threads; the stored UI
		// lets those threads still reach the right UI. The current UI is used only when the
		// factory was built outside a UI.
		return ui != null ? ui : UI.getCurrent();
	}

	/**
	 * Runs the code with the session lock of the UI and this factory registered: after the current
	 * request, or at once if no request holds the lock. Outside a UI it runs at once.
	 *
	 * @param pRunnable the code
	 */
	public void invokeLater(Runnable pRunnable)
	{
		UI current = getUI();

		// Without a UI or a session there is no lock to take, so the code runs at once on the
		// calling thread.
		if (current == null || current.getSession() == null)
		{
			pRunnable.run();
		}
		else
		{
			// The returned Future is discarded, so a failure in the code never reaches the caller
			// of invokeLater.
			current.access(new UIRunnable(current, pRunnable));
		}
	}

	/**
	 * Runs the code with the session lock of the UI and this factory registered, and waits until it ran.
	 * A thread that holds the lock, or runs outside a UI, runs it at once.
	 *
	 * @param pRunnable the code
	 * @throws Exception if the code fails
	 */
	public void invokeAndWait(Runnable pRunnable) throws Exception
	{
		UI current = getUI();

		// A thread that holds the session lock must not wait for access: the queued task would run
		// only after that thread releases the lock, so get() would never return.
		if (current == null || current.getSession() == null || current.getSession().hasLock())
		{
			pRunnable.run();
		}
		else
		{
			// get() blocks until the code has run and rethrows a failure as ExecutionException,
			// which is why the method declares Exception. In the direct branch above, a
			// RuntimeException propagates unwrapped.
			current.access(new UIRunnable(current, pRunnable)).get();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public Thread invokeInThread(Runnable pRunnable)
	{
		// The worker is a daemon thread, so it does not keep the JVM alive. It runs without the
		// session lock; code there that touches components has to go through invokeLater or
		// invokeAndWait, which still find the stored UI.
		Thread thread = new Thread(pRunnable, "VaadinFactory worker");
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
	 * Gets a system color: the colors of the Valo theme by their Swing names, <code>null</code> for an
	 * unknown name.
	 *
	 * @param pName the color name
	 * @return the color or <code>null</code>
	 */
	public IColor getSystemColor(String pName)
	{
		if (pName == null)
		{
			return null;
		}

		// Matching is a case-insensitive substring test, checked in order. Any name with
		// "selection" or "focus" gets 0xFFFFFFFF if it also has "foreground", else 0x197DE1FF.
		// "textBackground" gets the background value because background is tested before text.
		String sName = pName.toLowerCase();

		if (sName.contains("selection") || sName.contains("focus"))
		{
			return new AwtColor(sName.contains("foreground") ? 0xFFFFFFFF : 0x197DE1FF);
		}
		else if (sName.contains("background"))
		{
			return new AwtColor(0xFAFAFAFF);
		}
		else if (sName.contains("foreground") || sName.contains("text"))
		{
			return new AwtColor(0x474747FF);
		}

		// Any other name, such as "border", has no colour here.
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	public IFont createFont(String pName, int pStyle, int pSize)
	{
		return new AwtFont(pName, pStyle, pSize);
	}

	/**
	 * Gets the default font of the Valo theme.
	 *
	 * @return the font
	 */
	public IFont getDefaultFont()
	{
		return new AwtFont("Open Sans", IFont.PLAIN, 16);
	}

	/**
	 * Gets the font families every browser knows: the generic CSS families.
	 *
	 * @return the family names
	 */
	public String[] getAvailableFontFamilyNames()
	{
		return new String[] {"Open Sans", "serif", "sans-serif", "monospace", "cursive", "fantasy"};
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
		return new VaadinInsets(pTop, pLeft, pBottom, pRight);
	}

	/**
	 * {@inheritDoc}
	 */
	public ICursor getPredefinedCursor(int pType)
	{
		return new AwtCursor(pType);
	}

	/**
	 * Gets a custom cursor: browsers know only the predefined ones, so it is the default cursor.
	 *
	 * @param pName the cursor name
	 * @return the default cursor
	 */
	public ICursor getSystemCustomCursor(String pName)
	{
		// The name is ignored; every custom cursor is the default one.
		return new AwtCursor(ICursor.DEFAULT_CURSOR);
	}

	/**
	 * {@inheritDoc}
	 */
	public IImage getImage(String pImageName)
	{
		// A new VaadinImage is built on every call, with no cache in this factory. The result is
		// null when neither a class path image nor a font icon matches the name.
		return VaadinImage.getImage(pImageName);
	}

	/**
	 * {@inheritDoc}
	 */
	public IImage createImage(String pImageName, byte[] pData)
	{
		return VaadinImage.getImage(pImageName, pData);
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
			// Returns a snapshot in insertion order, taken under the lock; later changes to the
			// mappings do not affect the array.
			return imageMappings.keySet().toArray(new String[imageMappings.size()]);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public IBorderLayout createBorderLayout()
	{
		return new VaadinBorderLayout();
	}

	/**
	 * {@inheritDoc}
	 */
	public IFlowLayout createFlowLayout()
	{
		return new VaadinFlowLayout();
	}

	/**
	 * {@inheritDoc}
	 */
	public IFormLayout createFormLayout()
	{
		return new VaadinFormLayout();
	}

	/**
	 * {@inheritDoc}
	 */
	public IGridLayout createGridLayout(int pColumns, int pRows)
	{
		return new VaadinGridLayout(pColumns, pRows);
	}

	/**
	 * {@inheritDoc}
	 */
	public ILabel createLabel()
	{
		return new VaadinLabel();
	}

	/**
	 * {@inheritDoc}
	 */
	public IButton createButton()
	{
		return new VaadinButton();
	}

	/**
	 * {@inheritDoc}
	 */
	public IToggleButton createToggleButton()
	{
		return new VaadinToggleButton();
	}

	/**
	 * {@inheritDoc}
	 */
	public ICheckBox createCheckBox()
	{
		return new VaadinCheckBox();
	}

	/**
	 * {@inheritDoc}
	 */
	public IRadioButton createRadioButton()
	{
		return new VaadinRadioButton();
	}

	/**
	 * {@inheritDoc}
	 */
	public IPopupMenuButton createPopupMenuButton()
	{
		return new VaadinPopupMenuButton();
	}

	/**
	 * {@inheritDoc}
	 */
	public ITextField createTextField()
	{
		return new VaadinTextField();
	}

	/**
	 * {@inheritDoc}
	 */
	public IPasswordField createPasswordField()
	{
		return new VaadinPasswordField();
	}

	/**
	 * {@inheritDoc}
	 */
	public ITextArea createTextArea()
	{
		return new VaadinTextArea();
	}

	/**
	 * {@inheritDoc}
	 */
	public IIcon createIcon()
	{
		return new VaadinIcon();
	}

	/**
	 * {@inheritDoc}
	 */
	public IMap createMap()
	{
		return new VaadinMap();
	}

	/**
	 * Wraps a Vaadin component.
	 *
	 * @param pComponent the Vaadin component
	 * @return the wrapping component
	 */
	public IComponent createCustomComponent(Object pComponent)
	{
		// The argument is cast unchecked: anything that is not an AbstractComponent throws
		// ClassCastException.
		return new VaadinComponent<AbstractComponent>((AbstractComponent)pComponent);
	}

	/**
	 * Wraps a Vaadin component container.
	 *
	 * @param pContainer the Vaadin container
	 * @return the wrapping container
	 */
	public IContainer createCustomContainer(Object pContainer)
	{
		// The given component becomes the content container, so children are added to it directly
		// until a VaadinLayout is set.
		return new VaadinContainer<AbstractComponent>((AbstractComponent)pContainer);
	}

	/**
	 * {@inheritDoc}
	 */
	public IPanel createPanel()
	{
		return new VaadinPanel();
	}

	/**
	 * {@inheritDoc}
	 */
	public IGroupPanel createGroupPanel()
	{
		return new VaadinGroupPanel();
	}

	/**
	 * {@inheritDoc}
	 */
	public IScrollPanel createScrollPanel()
	{
		return new VaadinScrollPanel();
	}

	/**
	 * {@inheritDoc}
	 */
	public ISplitPanel createSplitPanel()
	{
		return new VaadinSplitPanel();
	}

	/**
	 * {@inheritDoc}
	 */
	public ITabsetPanel createTabsetPanel()
	{
		return new VaadinTabsetPanel();
	}

	/**
	 * {@inheritDoc}
	 */
	public IToolBar createToolBar()
	{
		return new VaadinToolBar();
	}

	/**
	 * {@inheritDoc}
	 */
	public IToolBarPanel createToolBarPanel()
	{
		return new VaadinToolBarPanel();
	}

	/**
	 * {@inheritDoc}
	 */
	public IDesktopPanel createDesktopPanel()
	{
		return new VaadinDesktopPanel();
	}

	/**
	 * Creates a frame: a window inside the browser window, which is the launcher.
	 *
	 * @return the frame
	 */
	public IFrame createFrame()
	{
		return new VaadinFrame();
	}

	/**
	 * {@inheritDoc}
	 */
	public IInternalFrame createInternalFrame(IDesktopPanel pDesktop)
	{
		return new VaadinInternalWindow(pDesktop);
	}

	/**
	 * {@inheritDoc}
	 */
	public IMenuBar createMenuBar()
	{
		return new VaadinMenuBar();
	}

	/**
	 * {@inheritDoc}
	 */
	public IMenu createMenu()
	{
		return new VaadinMenu();
	}

	/**
	 * {@inheritDoc}
	 */
	public IMenuItem createMenuItem()
	{
		return new VaadinMenuItem();
	}

	/**
	 * {@inheritDoc}
	 */
	public ICheckBoxMenuItem createCheckBoxMenuItem()
	{
		return new VaadinCheckBoxMenuItem();
	}

	/**
	 * {@inheritDoc}
	 */
	public IPopupMenu createPopupMenu()
	{
		return new VaadinPopupMenu();
	}

	/**
	 * {@inheritDoc}
	 */
	public ISeparator createSeparator()
	{
		return new VaadinSeparator();
	}

	/**
	 * {@inheritDoc}
	 */
	public IEditor createEditor()
	{
		return new VaadinEditor();
	}

	/**
	 * {@inheritDoc}
	 */
	public ITable createTable()
	{
		VaadinTable table = new VaadinTable();
		// Of all the components created here, only the table is handed this factory before it is
		// returned.
		table.setFactory(this);

		return table;
	}

	/**
	 * {@inheritDoc}
	 */
	public ITree createTree()
	{
		return new VaadinTree();
	}

	/**
	 * {@inheritDoc}
	 */
	public IChart createChart()
	{
		return new VaadinChart();
	}

	/**
	 * {@inheritDoc}
	 */
	public IGauge createGauge()
	{
		return new VaadinGauge();
	}

	/**
	 * {@inheritDoc}
	 */
	public ICellFormat createCellFormat(IColor pBackground, IColor pForeground, IFont pFont, IImage pImage, int pLeftIndent)
	{
		// Cell formats use the Swing implementation with the given values.
		return new SwingCellFormat(pBackground, pForeground, pFont, pImage, pLeftIndent);
	}

	/**
	 * {@inheritDoc}
	 */
	public ICheckBoxCellEditor createCheckBoxCellEditor()
	{
		return new VaadinCheckBoxCellEditor();
	}

	/**
	 * {@inheritDoc}
	 */
	public IChoiceCellEditor createChoiceCellEditor()
	{
		return new VaadinChoiceCellEditor();
	}

	/**
	 * {@inheritDoc}
	 */
	public IDateCellEditor createDateCellEditor()
	{
		return new VaadinDateCellEditor();
	}

	/**
	 * {@inheritDoc}
	 */
	public IImageViewer createImageViewer()
	{
		return new VaadinImageViewer();
	}

	/**
	 * {@inheritDoc}
	 */
	public ILinkedCellEditor createLinkedCellEditor()
	{
		return new VaadinLinkedCellEditor();
	}

	/**
	 * {@inheritDoc}
	 */
	public INumberCellEditor createNumberCellEditor()
	{
		return new VaadinNumberCellEditor();
	}

	/**
	 * {@inheritDoc}
	 */
	public ITextCellEditor createTextCellEditor()
	{
		return new VaadinTextCellEditor();
	}

	/**
	 * {@inheritDoc}
	 */
	public ICellEditor getDefaultCellEditor(Class<?> pClass)
	{
		synchronized (defaultCellEditors)
		{
			// An exact class match wins first, e.g. String or Boolean.
			ICellEditor editor = defaultCellEditors.get(pClass);

			// A null class skips the fallback and gets only what is stored under a null key.
			if (editor == null && pClass != null)
			{
				for (Map.Entry<Class<?>, ICellEditor> entry : defaultCellEditors.entrySet())
				{
					// The first assignable key in insertion order wins. Integer misses String and
					// matches Number, so it gets the number editor; java.sql.Timestamp gets the
					// date editor.
					if (entry.getKey() != Object.class && entry.getKey().isAssignableFrom(pClass))
					{
						return entry.getValue();
					}
				}

				// No key matched, so the Object editor is used; this is null if the Object entry
				// was removed.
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
			if (pCellEditor == null)
			{
				// Removing the Object entry leaves unmatched classes with no default editor.
				defaultCellEditors.remove(pClass);
			}
			else
			{
				defaultCellEditors.put(pClass, pCellEditor);
			}
		}
	}

	//****************************************************************
	// Subclass definition
	//****************************************************************

	/**
	 * Runs code with the factory of a UI registered for the running thread.
	 */
	private static final class UIRunnable implements Runnable
	{
		/** the UI. */
		private final UI ui;

		/** the code. */
		private final Runnable runnable;

		/**
		 * Creates a runnable for a UI.
		 *
		 * @param pUI the UI
		 * @param pRunnable the code
		 */
		private UIRunnable(UI pUI, Runnable pRunnable)
		{
			ui = pUI;
			runnable = pRunnable;
		}

		/**
		 * {@inheritDoc}
		 */
		public void run()
		{
			// Only a VaadinUI is notified; for any other UI the code just runs.
			if (ui instanceof VaadinUI)
			{
				((VaadinUI)ui).notifyBeforeUI();
			}

			try
			{
				runnable.run();
			}
			finally
			{
				// The finally block keeps the notifications paired even when the code throws.
				if (ui instanceof VaadinUI)
				{
					((VaadinUI)ui).notifyAfterUI();
				}
			}
		}

	}	// UIRunnable

}	// VaadinFactory
