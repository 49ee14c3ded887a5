/*
 * Static helpers that walk up a component's parent chain to find the work screen application,
 * launcher, work screen or connectable it belongs to. Each walk checks its cases in a fixed order,
 * stops at the first parent that matches and returns null when the chain ends. The class also
 * searches a component tree depth-first for a table, collects the shown columns of a data book and
 * converts values. YESNO_EDITOR is built once when the class loads, so it stays null if no UI
 * factory was set by then.
 */
package com.obnodor.rad.application;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import jvx.rad.application.IApplication;
import jvx.rad.application.IConnectable;
import jvx.rad.application.ILauncher;
import jvx.rad.application.IWorkScreen;
import jvx.rad.application.IWorkScreenApplication;
import jvx.rad.genui.UIFactoryManager;
import jvx.rad.genui.UIImage;
import jvx.rad.genui.celleditor.UIChoiceCellEditor;
import jvx.rad.model.ColumnView;
import jvx.rad.model.IDataBook;
import jvx.rad.model.IRowDefinition;
import jvx.rad.model.ui.ITableControl;
import jvx.rad.ui.IAlignmentConstants;
import jvx.rad.ui.IComponent;
import jvx.rad.ui.IContainer;
import jvx.rad.ui.IImage;
import jvx.rad.ui.control.ITable;

/**
 * The <code>ApplicationUtil</code> finds the application, launcher, work screen and connection of
 * a component through its parents, and converts values that screens need.
 */
public class ApplicationUtil
{
	/** The editor for "Y"/"N" columns; <code>null</code> if the class was loaded without UI factory. */
	public static final UIChoiceCellEditor YESNO_EDITOR = createYesNoEditor();

	/**
	 * Creates a new <code>ApplicationUtil</code>; subclasses add their own utilities.
	 */
	protected ApplicationUtil()
	{
	}

	/**
	 * Creates the editor for "Y"/"N" columns, with check box images.
	 *
	 * @return the editor or <code>null</code> if there is no UI factory
	 */
	private static UIChoiceCellEditor createYesNoEditor()
	{
		// Building the editor needs a UI factory; without one the field is simply null instead of
		// class loading failing.
		if (UIFactoryManager.getFactory() == null)
		{
			return null;
		}

		return new UIChoiceCellEditor(new Object[] {"Y", "N"}, new String[] {"CHECK_YES_SMALL", "CHECK_SMALL"}, "CHECK_SMALL");
	}

	/**
	 * Gets the work screen application of a component: the application of its work screen or the
	 * application it is placed in.
	 *
	 * @param pComponent the component
	 * @return the application or <code>null</code>
	 */
	public static IWorkScreenApplication getApplication(IComponent pComponent)
	{
		IComponent comp = pComponent;

		while (comp != null)
		{
			// The component itself is checked first, so an application passed in is returned as it
			// is.
			if (comp instanceof IWorkScreenApplication)
			{
				return (IWorkScreenApplication)comp;
			}
			else if (comp instanceof IWorkScreen && ((IWorkScreen)comp).getApplication() != null)
			{
				return ((IWorkScreen)comp).getApplication();
			}
			else if (comp instanceof ILauncher)
			{
				IApplication app = ((ILauncher)comp).getApplication();

				// A launcher ends the walk. Its application is returned only when it is a work
				// screen application; otherwise the result is null.
				return app instanceof IWorkScreenApplication ? (IWorkScreenApplication)app : null;
			}

			comp = comp.getParent();
		}

		return null;
	}

	/**
	 * Gets the launcher of a component.
	 *
	 * @param pComponent the component
	 * @return the launcher or <code>null</code>
	 */
	public static ILauncher getLauncher(IComponent pComponent)
	{
		IComponent comp = pComponent;

		while (comp != null)
		{
			if (comp instanceof ILauncher)
			{
				return (ILauncher)comp;
			}
			else if (comp instanceof IApplication && ((IApplication)comp).getLauncher() != null)
			{
				return ((IApplication)comp).getLauncher();
			}
			else if (comp instanceof IWorkScreen && ((IWorkScreen)comp).getApplication() != null)
			{
				return ((IWorkScreen)comp).getApplication().getLauncher();
			}

			comp = comp.getParent();
		}

		return null;
	}

	/**
	 * Gets the work screen of a component: the component itself or its next parent that is a work screen.
	 *
	 * @param pComponent the component
	 * @return the work screen or <code>null</code>
	 */
	public static IWorkScreen getWorkScreen(IComponent pComponent)
	{
		IComponent comp = pComponent;

		while (comp != null)
		{
			if (comp instanceof IWorkScreen)
			{
				return (IWorkScreen)comp;
			}

			comp = comp.getParent();
		}

		return null;
	}

	/**
	 * Gets the object with the connection of a component: its next connectable parent (e.g. a
	 * remote work screen) or the application.
	 *
	 * @param pComponent the component
	 * @return the connectable or <code>null</code>
	 */
	public static IConnectable getConnectable(IComponent pComponent)
	{
		IComponent comp = pComponent;

		while (comp != null)
		{
			if (comp instanceof IConnectable)
			{
				return (IConnectable)comp;
			}
			else if (comp instanceof IWorkScreen && ((IWorkScreen)comp).getApplication() instanceof IConnectable)
			{
				return (IConnectable)((IWorkScreen)comp).getApplication();
			}

			comp = comp.getParent();
		}

		return null;
	}

	/**
	 * Gets the first table in a component and its sub containers.
	 *
	 * @param pComponent the component
	 * @return the table or <code>null</code>
	 */
	public static ITable getFirstTable(IComponent pComponent)
	{
		// Depth-first in child order: the component itself is checked first, then each child's
		// whole subtree before the next child.
		if (pComponent instanceof ITable)
		{
			return (ITable)pComponent;
		}
		else if (pComponent instanceof IContainer)
		{
			IContainer container = (IContainer)pComponent;

			for (int i = 0, count = container.getComponentCount(); i < count; i++)
			{
				ITable table = getFirstTable(container.getComponent(i));

				if (table != null)
				{
					return table;
				}
			}
		}

		return null;
	}

	/**
	 * Gets the columns of a data book that controls show: the columns of all column views of its
	 * row definition, or of the table view if no view is set.
	 *
	 * @param pDataBook the data book
	 * @return the column names in order
	 */
	public static String[] getAllVisibleColumns(IDataBook pDataBook)
	{
		IRowDefinition rowDef = pDataBook.getRowDefinition();

		// A LinkedHashSet keeps the order in which names are first seen and drops repeats, so
		// views with A,B and B,C give A,B,C.
		Set<String> columns = new LinkedHashSet<String>();

		Class<?>[] classes = rowDef.getColumnViewClasses();

		if (classes != null)
		{
			for (Class<?> clazz : classes)
			{
				ColumnView view = rowDef.getColumnView(clazz);

				if (view != null)
				{
					for (String name : view.getColumnNames())
					{
						columns.add(name);
					}
				}
			}
		}

		// The table control view is used only when no column view gave a name, which includes a
		// row definition with no view classes.
		if (columns.isEmpty())
		{
			ColumnView view = rowDef.getColumnView(ITableControl.class);

			if (view != null)
			{
				for (String name : view.getColumnNames())
				{
					columns.add(name);
				}
			}
		}

		return columns.toArray(new String[columns.size()]);
	}

	/**
	 * Gets the data of an image as PNG.
	 *
	 * @param pImage the image
	 * @return the data or <code>null</code> if there is no image
	 * @throws IOException if the image can not be written
	 */
	public static byte[] getImageData(UIImage pImage) throws IOException
	{
		if (pImage == null)
		{
			return null;
		}

		// The PNG bytes are collected in memory and returned as one array.
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		pImage.saveAs(out, IImage.ImageType.PNG);

		return out.toByteArray();
	}

	/**
	 * Converts an alignment name (<code>Left</code>, <code>Top</code>, <code>Center</code>,
	 * <code>Right</code>, <code>Bottom</code>, <code>Stretch</code>) or number to the alignment constant.
	 *
	 * @param pAlignment the alignment
	 * @return the alignment constant, {@link IAlignmentConstants#ALIGN_DEFAULT} if unknown
	 */
	public static int convertAlignment(String pAlignment)
	{
		if (pAlignment == null)
		{
			return IAlignmentConstants.ALIGN_DEFAULT;
		}

		// Names are matched without regard to case or surrounding spaces.
		String value = pAlignment.trim().toUpperCase(Locale.ROOT);

		switch (value)
		{
			case "LEFT":
			// Top maps to the same constant as Left, and Bottom to the same constant as Right.
			case "TOP":
				return IAlignmentConstants.ALIGN_LEFT;
			case "CENTER":
				return IAlignmentConstants.ALIGN_CENTER;
			case "RIGHT":
			case "BOTTOM":
				return IAlignmentConstants.ALIGN_RIGHT;
			case "STRETCH":
				return IAlignmentConstants.ALIGN_STRETCH;
			default:
				try
				{
					// Any other text is tried as a number: " 3 " gives 3, while "middle" falls
					// through to ALIGN_DEFAULT.
					return Integer.parseInt(value);
				}
				catch (NumberFormatException nfe)
				{
					return IAlignmentConstants.ALIGN_DEFAULT;
				}
		}
	}
}
