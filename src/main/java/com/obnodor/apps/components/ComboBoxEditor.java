/*
 * Edits a linked column through the UIEditor base and can place an edit button to its right that
 * opens a configured work screen modally. The constructor wraps the editor's own resource and the
 * button in a margin-free form layout panel, which becomes the shown component. A button click
 * runs doEdit, which walks up the parents to the enclosing IWorkScreen, collects the current row's
 * link values into a parameter map and calls openWorkScreen on that screen's application by
 * reflection. A static default decides the button's initial visibility for editors created
 * afterwards.
 */
package com.obnodor.apps.components;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import jvx.rad.application.IWorkScreen;
import jvx.rad.application.IWorkScreenApplication;
import jvx.rad.genui.UIImage;
import jvx.rad.genui.component.UIButton;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.control.UIEditor;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.model.IDataRow;
import jvx.rad.model.reference.ReferenceDefinition;
import jvx.rad.ui.IComponent;
import jvx.rad.ui.IImage;
import jvx.rad.ui.celleditor.ILinkedCellEditor;
import jvx.rad.util.ExceptionHandler;

/**
 * A <code>ComboBoxEditor</code> edits a linked column with a combo box. An optional edit button
 * opens the work screen (by class name) that maintains the linked data, with the values of the
 * selected link as parameters.
 */
public class ComboBoxEditor extends UIEditor
{
	/** Whether new combo box editors show the edit button. */
	private static boolean defaultEditButtonVisible = false;

	/** The panel with the editor and the edit button. */
	private transient UIPanel panMain;

	/** The edit button. */
	private transient UIButton butEdit = new UIButton();

	/** The image of the edit button. */
	private transient IImage editImage;

	/** The class name of the work screen that edits the linked data. */
	private String editorClassName;

	/**
	 * Creates a new instance of <code>ComboBoxEditor</code>.
	 */
	public ComboBoxEditor()
	{
		super();

		butEdit.setImage(UIImage.getImage("EDIT_SMALL"));
		butEdit.setToolTipText("Edit");
		butEdit.setFocusable(false);
		// The static default is read only here, so changing it later does not affect editors that
		// already exist.
		butEdit.setVisible(defaultEditButtonVisible);
		// The listener is registered by method name, so doEdit must stay public with no
		// parameters.
		butEdit.eventAction().addListener(this, "doEdit");

		UIFormLayout layout = new UIFormLayout();
		layout.setMargins(0, 0, 0, 0);

		panMain = new UIPanel(layout);
		// The editor's own resource spans from the first column to the column before the button,
		// so the editor takes the free width and the button keeps its size at the right edge.
		panMain.getUIResource().add(uiResource, layout.getUIResource().getConstraints(0, 0, -2, 0));
		panMain.add(butEdit, layout.getConstraints(-1, 0));

		setUIComponent(panMain);
	}

	/**
	 * Sets whether new combo box editors show the edit button.
	 *
	 * @param pVisible <code>true</code> to show the edit button
	 */
	public static void setDefaultEditButtonVisible(boolean pVisible)
	{
		defaultEditButtonVisible = pVisible;
	}

	/**
	 * Gets whether new combo box editors show the edit button.
	 *
	 * @return <code>true</code> if the edit button is shown
	 */
	public static boolean isDefaultEditButtonVisible()
	{
		return defaultEditButtonVisible;
	}

	/**
	 * Sets whether the edit button is shown.
	 *
	 * @param pVisible <code>true</code> to show the edit button
	 */
	public void setEditButtonVisible(boolean pVisible)
	{
		butEdit.setVisible(pVisible);
	}

	/**
	 * Gets whether the edit button is shown.
	 *
	 * @return <code>true</code> if the edit button is shown
	 */
	public boolean isEditButtonVisible()
	{
		return butEdit.isVisible();
	}

	/**
	 * Sets the image of the edit button.
	 *
	 * @param pImage the image, <code>null</code> for the default image
	 */
	public void setEditImage(IImage pImage)
	{
		editImage = pImage;

		butEdit.setImage(pImage == null ? UIImage.getImage("EDIT_SMALL") : pImage);
	}

	/**
	 * Gets the image of the edit button that was set.
	 *
	 * @return the image or <code>null</code> for the default image
	 */
	public IImage getEditImage()
	{
		return editImage;
	}

	/**
	 * Sets the class name of the work screen that edits the linked data.
	 *
	 * @param pClassName the class name
	 */
	public void setEditorClassName(String pClassName)
	{
		editorClassName = pClassName;
	}

	/**
	 * Gets the class name of the work screen that edits the linked data.
	 *
	 * @return the class name
	 */
	public String getEditorClassName()
	{
		return editorClassName;
	}

	/**
	 * Opens the editor work screen through the application of the parent work screen. The linked
	 * values of the current row are passed as parameters, by referenced column name.
	 */
	public void doEdit()
	{
		// Without a class name there is nothing to open, and clicking does nothing.
		if (editorClassName == null)
		{
			return;
		}

		try
		{
			IComponent comp = getParent();

			// Walks up the parent chain to the nearest work screen; an editor not placed inside
			// one finds nothing and the click is ignored.
			while (comp != null && !(comp instanceof IWorkScreen))
			{
				comp = comp.getParent();
			}

			if (comp == null)
			{
				return;
			}

			IWorkScreenApplication application = ((IWorkScreen)comp).getApplication();

			Map<String, Object> parameter = new HashMap<String, Object>();

			IDataRow row = getDataRow();

			// Parameters are only filled when the current cell editor is linked; otherwise the
			// screen opens with an empty map.
			if (row != null && getColumnName() != null && getCurrentCellEditor() instanceof ILinkedCellEditor)
			{
				ReferenceDefinition ref = ((ILinkedCellEditor)getCurrentCellEditor()).getLinkReference();

				if (ref != null)
				{
					String[] columns = ref.getColumnNames();
					String[] referenced = ref.getReferencedColumnNames();

					for (int i = 0; i < columns.length; i++)
					{
						// Each local link column's value is stored under the matching referenced
						// column name, e.g. local CUST_ID referencing ID gives the entry ID with
						// the row's CUST_ID value. The referenced names array must be at least as
						// long as the column names array.
						parameter.put(referenced[i], row.getValue(columns[i]));
					}
				}
			}

			// The method is looked up at run time, so an application class without a public
			// openWorkScreen(String, Modality, Map) makes getMethod throw, and that error is
			// passed on below.
			Method method = application.getClass().getMethod("openWorkScreen", String.class, IWorkScreenApplication.Modality.class, Map.class);
			method.invoke(application, editorClassName, IWorkScreenApplication.Modality.Modal, parameter);
		}
		catch (Throwable th)
		{
			// Any failure, including one thrown inside the opened screen and wrapped by invoke,
			// goes to the central exception handler instead of reaching the button event.
			ExceptionHandler.raise(th);
		}
	}
}
