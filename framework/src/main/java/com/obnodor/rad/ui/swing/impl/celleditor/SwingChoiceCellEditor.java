/*
 * Edits a column by cycling through a fixed list of allowed values, showing each one as an image
 * or, where no image resolves, as text. The editor keeps parallel arrays of allowed values, image
 * names and display values, matched by index and stored as copies. Each handler remembers the
 * shown value, and a click steps to the next allowed value and completes the edit at once. Image
 * names are first looked up in the factory's image mapping.
 */
package com.obnodor.rad.ui.swing.impl.celleditor;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

import com.obnodor.rad.ui.swing.ext.JVxUtil;
import com.obnodor.rad.ui.swing.impl.SwingFactory;
import com.obnodor.rad.ui.swing.impl.SwingUtil;

import jvx.rad.model.IDataRow;
import jvx.rad.model.ui.ICellEditorHandler;
import jvx.rad.model.ui.ICellEditorListener;
import jvx.rad.ui.celleditor.IChoiceCellEditor;

/**
 * The Swing implementation of {@link IChoiceCellEditor}: shows the image of the current value, or its display
 * value where it has no image, and switches to the next allowed value on a click.
 */
public class SwingChoiceCellEditor extends AbstractSwingCellEditor implements IChoiceCellEditor
{
	/** the allowed values. */
	private Object[] allowedValues = new Object[0];

	/** the image names of the allowed values. */
	private String[] imageNames = new String[0];

	/** the image name for values that are not allowed. */
	private String defaultImageName;

	/** the display values of the allowed values. */
	private String[] displayValues = new String[0];

	/**
	 * Creates a choice editor.
	 */
	public SwingChoiceCellEditor()
	{
	}

	/**
	 * {@inheritDoc}
	 */
	public Object[] getAllowedValues()
	{
		return allowedValues.clone();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setAllowedValues(Object[] pAllowedValues)
	{
		allowedValues = pAllowedValues == null ? new Object[0] : pAllowedValues.clone();
	}

	/**
	 * {@inheritDoc}
	 */
	public String[] getImageNames()
	{
		return imageNames.clone();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setImageNames(String[] pImageNames)
	{
		imageNames = pImageNames == null ? new String[0] : pImageNames.clone();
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

	/**
	 * {@inheritDoc}
	 */
	public String[] getDisplayValues()
	{
		return displayValues.clone();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setDisplayValues(String[] pDisplayValues)
	{
		displayValues = pDisplayValues == null ? new String[0] : pDisplayValues.clone();
	}

	/**
	 * Gets the index of a value in the allowed values.
	 *
	 * @param pValue the value
	 * @return the index or -1
	 */
	int indexOf(Object pValue)
	{
		for (int i = 0; i < allowedValues.length; i++)
		{
			// null matches only a null entry and other values match by equals, so when values
			// repeat the first equal entry wins.
			if (pValue == null ? allowedValues[i] == null : pValue.equals(allowedValues[i]))
			{
				return i;
			}
		}

		return -1;
	}

	/**
	 * Gets the icon of a value: its image, or the image that the image name is mapped to (as
	 * <code>CHECK_YES_SMALL</code>).
	 *
	 * @param pValue the value
	 * @return the icon or <code>null</code>
	 */
	Icon iconOf(Object pValue)
	{
		int index = indexOf(pValue);

		// Image names pair with allowed values by index; a value that is not allowed, or whose
		// index lies past the end of a shorter image array, uses the default image name.
		String name = index >= 0 && index < imageNames.length ? imageNames[index] : defaultImageName;

		String mapped = name == null ? null : SwingFactory.getDefault().getImageMapping(name);

		// A name with a mapping loads the mapped image, otherwise the name itself is loaded; no
		// name at all gives no icon.
		return name == null ? null : JVxUtil.getIcon(mapped != null ? mapped : name);
	}

	/**
	 * Gets the text of a value: its display value, or the value itself where it has none.
	 *
	 * @param pValue the value
	 * @return the text or <code>null</code>
	 */
	String textOf(Object pValue)
	{
		int index = indexOf(pValue);

		// For allowed values [Y, N] and display values [Yes], N has index 1, past the single
		// display value, so its text is String.valueOf(N); a null value with no display entry
		// shows no text.
		return index >= 0 && index < displayValues.length ? displayValues[index] : pValue == null ? null : String.valueOf(pValue);
	}

	/**
	 * {@inheritDoc}
	 */
	public ICellEditorHandler createCellEditorHandler(ICellEditorListener pCellEditorListener, IDataRow pDataRow, String pColumnName)
	{
		return new AbstractCellEditorHandler<JLabel>(this, pCellEditorListener, pDataRow, pColumnName)
		{
			/** the shown value. */
			private Object value;

			{
				JLabel label = new JLabel();
				// Unlike the other editors, the label is centered when no alignment is set.
				label.setHorizontalAlignment(getHorizontalAlignment() == ALIGN_DEFAULT ? SwingConstants.CENTER
																					   : SwingUtil.toSwingHorizontal(getHorizontalAlignment()));
				label.addMouseListener(new MouseAdapter()
				{
					@Override
					public void mousePressed(MouseEvent pEvent)
					{
						// A disabled label, as notifyRepaint sets for a read-only column, or an
						// empty list of allowed values ignores clicks.
						if (label.isEnabled() && allowedValues.length > 0)
						{
							// indexOf gives -1 for a value not in the list, so the step starts
							// again at index 0; with three values, index 2 wraps to (2 + 1) % 3 =
							// 0.
							int index = (indexOf(value) + 1) % allowedValues.length;

							// changed sets editing before complete runs, since saveEditing writes
							// nothing unless editing is set.
							changed();
							showValue(allowedValues[index]);
							complete(ICellEditorListener.ENTER_KEY);
						}
					}
				});

				install(label, label);
			}

			/**
			 * Shows a value.
			 *
			 * @param pValue the value
			 */
			private void showValue(Object pValue)
			{
				value = pValue;
				component.setIcon(iconOf(pValue));
				// The text is cleared whenever an icon is shown, so the label shows either the
				// image or the text, never both.
				component.setText(component.getIcon() == null ? textOf(pValue) : null);
			}

			@Override
			protected Object getComponentValue()
			{
				return value;
			}

			@Override
			protected void setComponentValue(Object pValue)
			{
				showValue(pValue);
			}
		};
	}
}
