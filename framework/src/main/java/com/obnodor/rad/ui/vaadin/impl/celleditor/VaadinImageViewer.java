/*
 * Shows a cell's byte array as an image in a field the user cannot edit, and falls back to a named
 * default image when the cell holds no bytes. The base cell editor builds the field with
 * createField and moves values between row and field through toFieldValue and toRowValue. Here
 * those conversions pass byte arrays through unchanged and turn any other value into null. The
 * field keeps the last bytes itself, so getValue returns exactly what doSetValue received. The
 * default image name is read on each doSetValue, so a new name only shows after the next value is
 * set.
 */
package com.obnodor.rad.ui.vaadin.impl.celleditor;

import com.obnodor.rad.ui.vaadin.impl.VaadinImage;
import com.vaadin.data.HasValue;
import com.vaadin.server.Resource;
import com.vaadin.ui.Component;
import com.vaadin.ui.CustomField;
import com.vaadin.ui.Image;

import jvx.rad.model.datatype.IDataType;
import jvx.rad.ui.celleditor.IImageViewer;

/**
 * The Vaadin implementation of {@link IImageViewer}: shows the image data of a cell in a Vaadin
 * {@link Image}, or the default image when the cell is empty. The image is only shown.
 */
public class VaadinImageViewer extends AbstractVaadinCellEditor<byte[]> implements IImageViewer
{
	/** the default image name. */
	private String defaultImageName;

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected HasValue<byte[]> createField()
	{
		// Each call returns a new field with its own Image, so fields never share a displayed
		// source.
		return new ImageField();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected byte[] toFieldValue(IDataType pDataType, Object pValue)
	{
		// A value of any other type, such as a String, becomes null and so shows the default
		// image.
		return pValue instanceof byte[] ? (byte[])pValue : null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Object toRowValue(IDataType pDataType, byte[] pValue)
	{
		// The same array goes back to the row, with no copy and no type check.
		return pValue;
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

	//****************************************************************
	// Subclass definition
	//****************************************************************

	/**
	 * A field that shows image data.
	 */
	private final class ImageField extends CustomField<byte[]>
	{
		/** the image. */
		private final Image image = new Image();

		/** the data. */
		private byte[] data;

		/**
		 * {@inheritDoc}
		 */
		@Override
		protected Component initContent()
		{
			// The same Image instance is the whole content, so doSetValue can change its source
			// whether or not the content is attached yet.
			return image;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public byte[] getValue()
		{
			return data;
		}

		/**
		 * Shows the image of the data, or the default image without data.
		 *
		 * @param pValue the image data
		 */
		@Override
		protected void doSetValue(byte[] pValue)
		{
			// The bytes are stored before the source changes, so getValue always reports the data
			// behind the shown image.
			data = pValue;

			if (pValue != null)
			{
				// A new image resource is built from the bytes on every call, always under the
				// name "image".
				image.setSource((Resource)VaadinImage.getImage("image", pValue).getResource());
			}
			else
			{
				// Without a default image name the source becomes null and the field shows no
				// image.
				image.setSource(defaultImageName == null ? null : VaadinImage.createResource(defaultImageName));
			}
		}

	}	// ImageField

}	// VaadinImageViewer
