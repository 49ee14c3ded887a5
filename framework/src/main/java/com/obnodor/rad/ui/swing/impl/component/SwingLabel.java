package com.obnodor.rad.ui.swing.impl.component;

import javax.swing.JLabel;

import com.obnodor.rad.ui.swing.impl.SwingComponent;
import com.obnodor.rad.ui.swing.impl.SwingUtil;

import jvx.rad.ui.component.ILabel;

/**
 * The Swing implementation of {@link ILabel}, backed by a {@link JLabel}.
 */
public class SwingLabel extends SwingComponent<JLabel> implements ILabel
{
	/**
	 * Creates an empty label.
	 */
	public SwingLabel()
	{
		this(null);
	}

	/**
	 * Creates a label with a text.
	 *
	 * @param pText the text
	 */
	public SwingLabel(String pText)
	{
		super(new JLabel(pText));
	}

	/**
	 * {@inheritDoc}
	 */
	public String getText()
	{
		return resource.getText();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setText(String pText)
	{
		resource.setText(pText);
	}

	/**
	 * {@inheritDoc}
	 */
	public int getHorizontalAlignment()
	{
		return SwingUtil.fromSwingHorizontal(resource.getHorizontalAlignment());
	}

	/**
	 * {@inheritDoc}
	 */
	public void setHorizontalAlignment(int pHorizontalAlignment)
	{
		resource.setHorizontalAlignment(SwingUtil.toSwingHorizontal(pHorizontalAlignment));
	}

	/**
	 * {@inheritDoc}
	 */
	public int getVerticalAlignment()
	{
		return SwingUtil.fromSwingVertical(resource.getVerticalAlignment());
	}

	/**
	 * {@inheritDoc}
	 */
	public void setVerticalAlignment(int pVerticalAlignment)
	{
		resource.setVerticalAlignment(SwingUtil.toSwingVertical(pVerticalAlignment));
	}
}
