package com.obnodor.visionx;

import com.obnodor.apps.projx.ApplicationFrame;
import com.obnodor.visionx.api.embed.IOptionButton;

import jvx.rad.application.IApplication;
import jvx.rad.ui.event.IActionListener;

/**
 * 
 * Base class for {@link jvx.rad.application.IWorkScreen} buttons. To open the work screen the 
 * {@link WorkScreenOpenListener} is used and both the class name and the work screen title 
 * have to be implemented. 
 * 
 */
public abstract class AbstractWorkScreenOptionButton extends AbstractEmbeddedButton implements IOptionButton
{
	/**
	 * Title of the frame the work screen opens in. Used by WorkScreenOpenListener.
	 */
	protected abstract String getFrameTitle();
	
	protected abstract String getWorkScreenClassName();
	

	
	@Override
	public IActionListener createActionListener()
	{
		// Returns a new listener each time. The base class caches it.
		return new WorkScreenOpenListener(this);
	}
	
	   
	@Override
	public void setApplication(IApplication pApplication)
	{
		try
		{
			VisionX vx = (VisionX)pApplication;
			
			// Loading the class here makes a missing work screen fail when the button is set up,
			// not when it is clicked.
			vx.getCurrentApplication().getApplicationClassLoader().loadClass(getWorkScreenClassName());
			
			super.setApplication(pApplication);
		}
		catch (Throwable t)
		{
			// Every failure, including the cast, is turned into an unchecked exception.
			throw new RuntimeException("Workscreen class initialization fails!", t);
		}
	}

	/**
	 * Overwrite this method to customize the frame for the worksreen.
	 * 
	 * @param pFrame the frame where the worksreen will be opened in.
	 */
	protected void configureFrame(ApplicationFrame pFrame) 
	{ 
	}


}
