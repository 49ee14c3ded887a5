/*
 * Generic choice cell editor that delegates all properties to a factory-created platform editor,
 * together with a static, synchronized registry of default choice editors shared by all callers.
 * UICellEditor.getCellEditor consults the registry through getDefaultChoiceCellEditor, which
 * returns the first registered editor whose allowed values equal a column's. When several
 * registered editors have equal values, registration order decides.
 */
package jvx.rad.genui.celleditor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jvx.rad.genui.UIFactoryManager;
import jvx.rad.ui.celleditor.IChoiceCellEditor;

/**
 * The <code>UIChoiceCellEditor</code> edits a value by choosing from allowed values, each shown as image; a click shows the next value.
 */
public class UIChoiceCellEditor extends UICellEditor<IChoiceCellEditor> implements IChoiceCellEditor
{
	/** The registered default choice cell editors. */
	private static final List<IChoiceCellEditor> DEFAULT_CHOICE_CELL_EDITORS = new ArrayList<IChoiceCellEditor>();

	/**
	 * Creates a new <code>UIChoiceCellEditor</code>.
	 */
	public UIChoiceCellEditor()
	{
		super(UIFactoryManager.getFactory().createChoiceCellEditor());
	}

	/**
	 * Creates a new <code>UIChoiceCellEditor</code> with allowed values and their images.
	 *
	 * @param pAllowedValues the allowed values
	 * @param pImageNames the image names, one per value
	 */
	public UIChoiceCellEditor(Object[] pAllowedValues, String[] pImageNames)
	{
		// The images pair with the allowed values by index, so both arrays should list entries in
		// the same order.
		this();

		setAllowedValues(pAllowedValues);
		setImageNames(pImageNames);
	}

	/**
	 * Creates a new <code>UIChoiceCellEditor</code> with allowed values, their images and the image for
	 * other values.
	 *
	 * @param pAllowedValues the allowed values
	 * @param pImageNames the image names, one per value
	 * @param pDefaultImageName the image of values that are not allowed
	 */
	public UIChoiceCellEditor(Object[] pAllowedValues, String[] pImageNames, String pDefaultImageName)
	{
		// The default image applies to values that are not among the allowed ones.
		this(pAllowedValues, pImageNames);

		setDefaultImageName(pDefaultImageName);
	}

	/**
	 * Registers a choice cell editor as a default, e.g. to offer it in the designer.
	 *
	 * @param pCellEditor the cell editor
	 */
	public static void addDefaultChoiceCellEditor(IChoiceCellEditor pCellEditor)
	{
		synchronized (DEFAULT_CHOICE_CELL_EDITORS)
		{
			// Duplicates are detected with equals and ignored, so registering the same editor
			// twice keeps a single entry at its first position.
			if (!DEFAULT_CHOICE_CELL_EDITORS.contains(pCellEditor))
			{
				DEFAULT_CHOICE_CELL_EDITORS.add(pCellEditor);
			}
		}
	}

	/**
	 * Gets the registered default choice cell editors.
	 *
	 * @return the cell editors
	 */
	public static IChoiceCellEditor[] getDefaultChoiceCellEditors()
	{
		synchronized (DEFAULT_CHOICE_CELL_EDITORS)
		{
			// Returns a snapshot, so getDefaultChoiceCellEditor iterates without holding the lock
			// and is not affected by concurrent registration.
			return DEFAULT_CHOICE_CELL_EDITORS.toArray(new IChoiceCellEditor[DEFAULT_CHOICE_CELL_EDITORS.size()]);
		}
	}

	/**
	 * Gets the registered default choice cell editor whose allowed values equal the given ones.
	 *
	 * @param pAllowedValues the allowed values, e.g. of a column
	 * @return the cell editor or <code>null</code>
	 */
	public static IChoiceCellEditor getDefaultChoiceCellEditor(Object[] pAllowedValues)
	{
		for (IChoiceCellEditor editor : getDefaultChoiceCellEditors())
		{
			// Arrays.equals compares element by element and order matters: {"Y","N"} does not
			// match {"N","Y"}, while two null arrays do match.
			if (Arrays.equals(editor.getAllowedValues(), pAllowedValues))
			{
				return editor;
			}
		}

		// null lets the caller fall back to the factory default.
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	public Object[] getAllowedValues()
	{
		return uiResource.getAllowedValues();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setAllowedValues(Object[] pAllowedValues)
	{
		uiResource.setAllowedValues(pAllowedValues);
	}

	/**
	 * {@inheritDoc}
	 */
	public String[] getImageNames()
	{
		return uiResource.getImageNames();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setImageNames(String[] pImageNames)
	{
		uiResource.setImageNames(pImageNames);
	}

	/**
	 * {@inheritDoc}
	 */
	public String[] getDisplayValues()
	{
		return uiResource.getDisplayValues();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setDisplayValues(String[] pDisplayValues)
	{
		uiResource.setDisplayValues(pDisplayValues);
	}

	/**
	 * {@inheritDoc}
	 */
	public String getDefaultImageName()
	{
		return uiResource.getDefaultImageName();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setDefaultImageName(String pDefaultImageName)
	{
		uiResource.setDefaultImageName(pDefaultImageName);
	}

	/**
	 * {@inheritDoc}
	 */
	public int getHorizontalAlignment()
	{
		return uiResource.getHorizontalAlignment();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setHorizontalAlignment(int pHorizontalAlignment)
	{
		uiResource.setHorizontalAlignment(pHorizontalAlignment);
	}

	/**
	 * {@inheritDoc}
	 */
	public int getVerticalAlignment()
	{
		return uiResource.getVerticalAlignment();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setVerticalAlignment(int pVerticalAlignment)
	{
		uiResource.setVerticalAlignment(pVerticalAlignment);
	}
}
