/*
 * Shows a column value as a combo box choice among allowedValues. Values pass between row and
 * field with no conversion by the data type. Each item's icon and caption are taken from
 * imageNames and displayValues at the item's index in allowedValues. The three arrays are parallel
 * but may differ in length: a missing entry falls back to defaultImageName or to String.valueOf of
 * the item.
 */
package com.obnodor.rad.ui.vaadin.impl.celleditor;

import java.util.Arrays;

import com.obnodor.rad.ui.vaadin.impl.VaadinImage;
import com.vaadin.data.HasValue;
import com.vaadin.ui.ComboBox;

import jvx.rad.model.datatype.IDataType;
import jvx.rad.ui.celleditor.IChoiceCellEditor;

/**
 * The Vaadin implementation of {@link IChoiceCellEditor}: a combo box of the allowed values, each shown with
 * its image.
 */
public class VaadinChoiceCellEditor extends AbstractVaadinCellEditor<Object> implements IChoiceCellEditor
{
	/** the allowed values. */
	private Object[] allowedValues = new Object[0];

	/** the image names of the values. */
	private String[] imageNames = new String[0];

	/** the default image name. */
	private String defaultImageName;

	/** the display values of the values. */
	private String[] displayValues = new String[0];

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected HasValue<Object> createField()
	{
		ComboBox<Object> box = new ComboBox<Object>();
		// The items come from the array present at creation. setAllowedValues afterwards replaces
		// the editor's array but not the items of boxes already made, while the generators below
		// read the new array.
		box.setItems(Arrays.asList(allowedValues));
		box.setItemIconGenerator(pItem ->
		{
			// The index lookup uses equals on the current allowedValues, and an item not found
			// gives -1. For example, with allowedValues {A, B, C} and imageNames {a, b}, C has no
			// entry and gets defaultImageName.
			int iIndex = Arrays.asList(allowedValues).indexOf(pItem);

			String sImage = iIndex >= 0 && iIndex < imageNames.length ? imageNames[iIndex] : defaultImageName;

			// When there is no image name at all, including a null defaultImageName, the item
			// shows no icon.
			return sImage == null ? null : VaadinImage.createResource(sImage);
		});
		box.setItemCaptionGenerator(pItem ->
		{
			int iIndex = Arrays.asList(allowedValues).indexOf(pItem);

			// With allowedValues {A, B} and displayValues {"First"}, A shows "First" and B shows
			// its own String.valueOf text.
			return iIndex >= 0 && iIndex < displayValues.length ? displayValues[iIndex] : String.valueOf(pItem);
		});

		return box;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Object toFieldValue(IDataType pDataType, Object pValue)
	{
		return pValue;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Object toRowValue(IDataType pDataType, Object pValue)
	{
		return pValue;
	}

	/**
	 * {@inheritDoc}
	 */
	public Object[] getAllowedValues()
	{
		return allowedValues;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setAllowedValues(Object[] pAllowedValues)
	{
		// null is stored as an empty array so that the index lookups in createField never meet a
		// null array.
		allowedValues = pAllowedValues == null ? new Object[0] : pAllowedValues;
	}

	/**
	 * {@inheritDoc}
	 */
	public String[] getImageNames()
	{
		return imageNames;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setImageNames(String[] pImageNames)
	{
		// null becomes an empty array, so every item falls back to defaultImageName.
		imageNames = pImageNames == null ? new String[0] : pImageNames;
	}

	/**
	 * {@inheritDoc}
	 */
	public String[] getDisplayValues()
	{
		return displayValues;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setDisplayValues(String[] pDisplayValues)
	{
		// null becomes an empty array, so every item shows its String.valueOf text.
		displayValues = pDisplayValues == null ? new String[0] : pDisplayValues;
	}

	/**
	 * {@inheritDoc}
	 */
	public String getDefaultImageName()
	{
		return defaultImageName;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setDefaultImageName(String pDefaultImageName)
	{
		defaultImageName = pDefaultImageName;
	}

}	// VaadinChoiceCellEditor
