/*
 * Adapts a JVxBorderLayout to the border layout interface. It turns the layout's constraints into
 * strings and converts between the platform insets and AWT insets.
 */
package com.obnodor.rad.ui.swing.impl.layout;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;

import com.obnodor.rad.ui.swing.ext.layout.JVxBorderLayout;
import com.obnodor.rad.ui.swing.impl.SwingResource;
import com.obnodor.rad.ui.swing.impl.SwingUtil;

import jvx.rad.ui.IComponent;
import jvx.rad.ui.IInsets;
import jvx.rad.ui.layout.IBorderLayout;

/**
 * The Swing implementation of {@link IBorderLayout}, backed by a {@link JVxBorderLayout}.
 */
public class SwingBorderLayout extends SwingResource<JVxBorderLayout> implements IBorderLayout
{
	/**
	 * Creates a border layout.
	 */
	public SwingBorderLayout()
	{
		super(new JVxBorderLayout());
	}

	/**
	 * {@inheritDoc}
	 */
	public String getConstraints(IComponent pComponent)
	{
		Object cons = resource.getConstraints((Component)pComponent.getResource());

		// A component without constraints gives null rather than the text "null".
		return cons == null ? null : String.valueOf(cons);
	}

	/**
	 * {@inheritDoc}
	 */
	public void setConstraints(IComponent pComponent, String pConstraints)
	{
		Component comp = (Component)pComponent.getResource();
		Container parent = comp.getParent();

		// The component is removed before it is added again, so it holds only the new position; a
		// null constraint places it in the center.
		resource.removeLayoutComponent(comp);
		resource.addLayoutComponent(comp, pConstraints == null ? BorderLayout.CENTER : pConstraints);

		if (parent != null)
		{
			// Invalidating and then validating the parent lays it out immediately with the new
			// position.
			parent.invalidate();
			parent.validate();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public IInsets getMargins()
	{
		return SwingUtil.fromInsets(resource.getMargins());
	}

	/**
	 * {@inheritDoc}
	 */
	public void setMargins(IInsets pMargins)
	{
		resource.setMargins(SwingUtil.toInsets(pMargins));
	}

	/**
	 * {@inheritDoc}
	 */
	public int getHorizontalGap()
	{
		return resource.getHgap();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setHorizontalGap(int pHorizontalGap)
	{
		resource.setHgap(pHorizontalGap);
	}

	/**
	 * {@inheritDoc}
	 */
	public int getVerticalGap()
	{
		return resource.getVgap();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setVerticalGap(int pVerticalGap)
	{
		resource.setVgap(pVerticalGap);
	}
}
