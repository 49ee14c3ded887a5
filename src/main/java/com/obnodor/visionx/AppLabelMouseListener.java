/*
 * Reacts to mouse events on the application labels of a VisionX instance. Hovering switches a
 * label's color between COLOR_APP_OVER and COLOR_APP and the cursor between hand and default. A
 * click takes the label's component name and runs a delete, update or start for that application
 * on VisionX. The delete toggle wins over everything else, and a name ending in "(OLD)" chooses
 * update over start.
 */
package com.obnodor.visionx;

import jvx.rad.genui.UICursor;
import jvx.rad.ui.IComponent;
import jvx.rad.ui.component.ILabel;
import jvx.rad.ui.event.IMouseListener;
import jvx.rad.ui.event.UIMouseEvent;
import jvx.rad.util.ExceptionHandler;

/**
 * The {@link AppLabelMouseListener} is used to handle mouse events for application labels.
 */
class AppLabelMouseListener implements IMouseListener
{
	/**
	 * The parent VisionX instance.
	 */
	private final VisionX app;

	/**
	 * Creates a new {@link AppLabelMouseListener} instance.
	 * 
	 * @param pApp the VisionX instance
	 */
	AppLabelMouseListener(VisionX pApp)
	{
		app = pApp;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void mouseReleased(UIMouseEvent e)
	{
		// nothing to do.
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void mousePressed(UIMouseEvent e)
	{
		// nothing to do.
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void mouseExited(UIMouseEvent e)
	{
		IComponent source = e.getSource();
		
		if (source instanceof ILabel)
		{
			source.setForeground(VisionX.COLOR_APP);
		}
		
		// The cursor is reset for any source component, not only for labels.
		source.setCursor(UICursor.getPredefinedCursor(UICursor.DEFAULT_CURSOR));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void mouseEntered(UIMouseEvent e)
	{
		IComponent lblSource = e.getSource();
		if (lblSource instanceof ILabel)
		{
			((ILabel)lblSource).setForeground(VisionX.COLOR_APP_OVER);
		}

		lblSource.setCursor(UICursor.getPredefinedCursor(UICursor.HAND_CURSOR));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void mouseClicked(UIMouseEvent e)
	{
		IComponent lblSource = e.getSource();
		
		if (lblSource instanceof ILabel)
		{
			String solutionName = e.getSource().getName();
	
			if (solutionName != null)
			{
				// The launcher shows a wait cursor during the action, and the finally block
				// restores it even when the action throws. Errors are shown through
				// ExceptionHandler and not rethrown.
				app.getLauncher().setCursor(UICursor.getPredefinedCursor(UICursor.WAIT_CURSOR));
		
				try
				{
					boolean doUpdate = false;
					String solName = solutionName;
					
					// Example: a label named "Shop(OLD)" becomes "Shop" and is updated; if the
					// delete toggle is selected, it is deleted instead. replace removes every
					// "(OLD)" in the name, not just the last one.
					if (solName.endsWith("(OLD)"))
					{
						doUpdate = true;
						solName = solName.replace("(OLD)", "");
					}
					
					if (app.deleteToggle.isSelected())
					{
						app.deleteApplication(solName);
					}
					else if (doUpdate)
					{
						app.updateApplication(solName);
					}
					else
					{
						app.startApplication(solName);
					}
					
					lblSource.setForeground(VisionX.COLOR_APP);
				}
				catch (Throwable th)
				{
					ExceptionHandler.show(th);
				}
				finally
				{
					app.getLauncher().setCursor(UICursor.getPredefinedCursor(UICursor.DEFAULT_CURSOR));
				}
			}
		}
	}
}	// AppLabelMouseListener
