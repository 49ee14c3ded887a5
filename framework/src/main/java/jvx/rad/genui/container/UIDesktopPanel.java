/*
 * Creates a platform desktop through the current factory; moveToFront lets its internal frames
 * reorder the generic child list so that the active frame sits at index 0.
 */
package jvx.rad.genui.container;

import jvx.rad.genui.UIContainer;
import jvx.rad.genui.UIFactoryManager;
import jvx.rad.ui.container.IDesktopPanel;

/**
 * The <code>UIDesktopPanel</code> is a generic desktop that holds internal frames.
 */
public class UIDesktopPanel extends UIContainer<IDesktopPanel> implements IDesktopPanel
{
	/**
	 * Creates a new <code>UIDesktopPanel</code>.
	 */
	public UIDesktopPanel()
	{
		super(UIFactoryManager.getFactory().createDesktopPanel());
	}

	/**
	 * Moves a frame of the desktop to the first place, the place of the front frame.
	 *
	 * @param pFrame the frame
	 */
	void moveToFront(UIInternalFrame pFrame)
	{
		// List.remove returns false when the frame is not a child, so a foreign frame is never
		// inserted; otherwise it moves, e.g. [A, B, C] with C gives [C, A, B].
		if (components.remove(pFrame))
		{
			components.add(0, pFrame);
		}
	}
}
