/*
 * Shows a column as an image that the user cannot change: byte arrays are decoded as image data,
 * strings are loaded as image names, and anything that yields no image falls back to the default
 * image name. The handler never calls changed, so it never starts an edit, and getComponentValue
 * returns the row value exactly as it was given.
 */
package com.obnodor.rad.ui.swing.impl.celleditor;

import java.awt.Image;
import java.awt.Toolkit;

import javax.swing.ImageIcon;

import com.obnodor.rad.ui.swing.ext.JVxIcon;
import com.obnodor.rad.ui.swing.ext.JVxUtil;

import jvx.rad.model.IDataRow;
import jvx.rad.model.ui.ICellEditorHandler;
import jvx.rad.model.ui.ICellEditorListener;
import jvx.rad.ui.celleditor.IImageViewer;

/**
 * The Swing implementation of {@link IImageViewer}: shows the image that a column holds (image data or an
 * image name), or the default image if the column is empty. It does not change the value.
 */
public class SwingImageViewer extends AbstractSwingCellEditor implements IImageViewer
{
	/** the image name for an empty value. */
	private String defaultImageName;

	/**
	 * Creates an image viewer.
	 */
	public SwingImageViewer()
	{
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
	 * Gets the image of a value.
	 *
	 * @param pValue the value: image data or an image name
	 * @return the image or <code>null</code>
	 */
	Image imageOf(Object pValue)
	{
		if (pValue instanceof byte[] && ((byte[])pValue).length > 0)
		{
			// Decoding goes through the AWT toolkit, and ImageIcon waits for the image to load;
			// bytes that are not an image give a width of zero or less and fall through to the
			// default.
			ImageIcon icon = new ImageIcon(Toolkit.getDefaultToolkit().createImage((byte[])pValue));

			if (icon.getIconWidth() > 0)
			{
				return icon.getImage();
			}
		}
		else if (pValue instanceof String)
		{
			Image image = JVxUtil.getImage((String)pValue);

			if (image != null)
			{
				return image;
			}
		}

		// An empty byte array, a name that loads nothing, null and every other type all end here.
		return defaultImageName == null ? null : JVxUtil.getImage(defaultImageName);
	}

	/**
	 * {@inheritDoc}
	 */
	public ICellEditorHandler createCellEditorHandler(ICellEditorListener pCellEditorListener, IDataRow pDataRow, String pColumnName)
	{
		return new AbstractCellEditorHandler<JVxIcon>(this, pCellEditorListener, pDataRow, pColumnName)
		{
			/** the shown value. */
			private Object value;

			{
				JVxIcon icon = new JVxIcon();

				install(icon, icon);
			}

			@Override
			protected Object getComponentValue()
			{
				return value;
			}

			@Override
			protected void setComponentValue(Object pValue)
			{
				value = pValue;
				component.setImage(imageOf(pValue));
			}

			// Left empty so the component is not disabled for read-only columns, since the viewer
			// has no editing to switch.
			@Override
			protected void setComponentEditable(boolean pEditable)
			{
				// the viewer shows the image only
			}
		};
	}
}
