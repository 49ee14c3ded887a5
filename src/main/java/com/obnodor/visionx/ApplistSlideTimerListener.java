package com.obnodor.visionx;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;

import jvx.rad.genui.UIFactoryManager;
import jvx.rad.genui.UIInsets;

/**
 * Slides the application grid panel into view.
 * 
 * @see ActionListener
 */
class ApplistSlideTimerListener implements ActionListener
{
	
	/**
	 * Placeholder for the {@link VisionX} to manipulate.
	 */
	final VisionX visionX;
	
	/**
	 * Creates a new instance of <code>ApplistSlideTimerListener</code>.
	 *  
	 * @param visionX the {@link VisionX} to manipulate.
	 */
	ApplistSlideTimerListener(VisionX visionX)
	{
		this.visionX = visionX;
	}

	/**
	 * Calculates the left grid margin from the remaining scroll distance, which shrinks by 15% on each tick,
	 * and stops the timer when the target is reached.
	 * 
	 * @param e {@inheritDoc}
	 */
	@Override
	public void actionPerformed(ActionEvent e)
	{
		if (visionX.scrollDistance > 0)
		{
			// Each tick keeps 85% of what is left. Starting at 100, that gives 85, then 72.25, and
			// so on. The int conversion pulls it down to 0 over time.
			visionX.scrollDistance *= 0.85;
		}
		
		int x;
		
		if (visionX.scrollFrom > visionX.scrollTo)
		{
			// The travelled part (total minus remaining) is applied in the direction from
			// scrollFrom towards scrollTo.
			x = visionX.scrollFrom - (visionX.scrollTotal - visionX.scrollDistance); 
		}
		else
		{
			x = visionX.scrollFrom + (visionX.scrollTotal - visionX.scrollDistance);
		}

		// Timer events run outside a thread that has the UI factory registered. The factory is
		// registered just for this call, and only when one is missing.
		boolean registrationRequired = UIFactoryManager.getFactory() == null;
		
		if (registrationRequired)
		{
			UIFactoryManager.registerThreadFactoryInstance(visionX.getFactory());
		}
		
		try
		{
			visionX.appGridPanel.getLayout().setMargins(new UIInsets(0, x, 0, 0));
			
			if (visionX.isDesktopEnvironment())
			{
				((JPanel)visionX.appGridPanel.getResource()).doLayout();
			}
			
			// The timer stops only on an exact match, which is reached once the remaining distance
			// becomes 0.
			if (x == visionX.scrollTo)
			{
				visionX.scrollTimer.stop();
			}
		}
		finally
		{
			if (registrationRequired)
			{
				UIFactoryManager.unregisterThreadFactoryInstance();
			}			
		}
	}

}
