/*
 * Wraps the platform choice cell editor so that a column can only take values from a fixed list.
 * Each allowed value is shown to the user through the display value at the same position, and
 * every getter and setter passes straight through to the wrapped editor.
 */
package com.obnodor.rad.genui.celleditor;

import jvx.rad.genui.UIFactoryManager;
import jvx.rad.genui.celleditor.UICellEditor;
import jvx.rad.ui.celleditor.IChoiceCellEditor;

/**
 * The <code>UIEnumCellEditor</code> edits a value by choosing from a fixed list of allowed values, e.g.
 * the constants of an enum. Each allowed value has a display value (its text for the user); the
 * platform choice editor switches between the allowed values.
 */
public class UIEnumCellEditor extends UICellEditor<IChoiceCellEditor>
{
	/**
	 * Creates a new <code>UIEnumCellEditor</code>.
	 */
	public UIEnumCellEditor()
	{
		// The factory decides which platform choice editor is made; every accessor below works on
		// this resource.
		super(UIFactoryManager.getFactory().createChoiceCellEditor());
	}

	/**
	 * Creates a new <code>UIEnumCellEditor</code> with allowed values and their display values.
	 *
	 * @param pAllowedValues the allowed values
	 * @param pDisplayValues the display values, one per allowed value
	 */
	public UIEnumCellEditor(Object[] pAllowedValues, String[] pDisplayValues)
	{
		// The default constructor must run first so that uiResource exists before the setters
		// forward to it.
		this();

		// Allowed values are set before display values, so the display values are assigned to a
		// list that already exists.
		setAllowedValues(pAllowedValues);
		setDisplayValues(pDisplayValues);
	}

	/**
	 * Gets the allowed values.
	 *
	 * @return the allowed values
	 */
	public Object[] getAllowedValues()
	{
		return uiResource.getAllowedValues();
	}

	/**
	 * Sets the allowed values.
	 *
	 * @param pAllowedValues the allowed values
	 */
	public void setAllowedValues(Object[] pAllowedValues)
	{
		uiResource.setAllowedValues(pAllowedValues);
	}

	/**
	 * Gets the display values.
	 *
	 * @return the display values, one per allowed value
	 */
	public String[] getDisplayValues()
	{
		return uiResource.getDisplayValues();
	}

	/**
	 * Sets the display values.
	 *
	 * @param pDisplayValues the display values, one per allowed value
	 */
	public void setDisplayValues(String[] pDisplayValues)
	{
		uiResource.setDisplayValues(pDisplayValues);
	}
}
