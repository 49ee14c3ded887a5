/*
 * Wraps a JDesktopPane so that internal frames are added in their own layer with their own bounds.
 * The pane paints its background unless the color is fully transparent.
 */
package com.obnodor.rad.ui.swing.impl.container;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;
import javax.swing.JLayeredPane;

import com.obnodor.rad.ui.swing.impl.SwingContainer;

import jvx.rad.ui.IColor;
import jvx.rad.ui.container.IDesktopPanel;

/**
 * The Swing implementation of {@link IDesktopPanel}, backed by a {@link JDesktopPane} that holds internal
 * frames.
 */
public class SwingDesktopPanel extends SwingContainer<JDesktopPane> implements IDesktopPanel
{
	/**
	 * Creates a desktop panel.
	 */
	public SwingDesktopPanel()
	{
		super(new JDesktopPane());
	}

	/**
	 * Adds the resource at the index in its layer. The desktop orders its children by layer (a modal
	 * internal frame and its blocker sit in a higher layer) and takes the index as the position in the
	 * component's layer: 0 is the front, an index past the layer's end is its end.
	 *
	 * @param pComponent the AWT component
	 * @param pConstraints the AWT constraints
	 * @param pIndex the index in the component list
	 */
	@Override
	protected void addToContent(Component pComponent, Object pConstraints, int pIndex)
	{
		// a frame that is shown again is still a child: the desktop would count it twice
		if (pComponent.getParent() == resource)
		{
			resource.remove(pComponent);
		}

		Object constraints = pConstraints;

		// an internal frame keeps its layer and its own bounds: the desktop's layout places only the
		// other components (e.g. a background)
		if (pComponent instanceof JInternalFrame)
		{
			// A layered pane reads an Integer constraint as the layer, so passing the frame's
			// current layer keeps it where it was.
			constraints = Integer.valueOf(JLayeredPane.getLayer((JComponent)pComponent));
		}

		resource.add(pComponent, constraints, pIndex);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setBackground(IColor pBackground)
	{
		super.setBackground(pBackground);

		// The color resource is cast to an AWT Color; a null IColor yields no color.
		Color color = pBackground == null ? null : (Color)pBackground.getResource();

		// The pane is opaque for no color or any alpha above 0, e.g. alpha 128; only alpha 0 makes
		// it transparent, unlike the label, which needs full alpha.
		resource.setOpaque(color == null || color.getAlpha() > 0);
	}
}
