package com.obnodor.apps.components.mobile;

import com.obnodor.apps.components.AbstractButtonControl;
import com.obnodor.util.Reflective;

import jvx.rad.application.ILauncher;
import jvx.rad.application.genui.UILauncher;
import jvx.rad.model.IDataRow;
import jvx.rad.ui.IFactory;
import jvx.rad.ui.IImage;

/**
 * Abstract implementation for mobile and web button controls.
 */
public abstract class AbstractButton extends AbstractButtonControl
{
	
	/** indicator for mobile mode. */
	protected boolean mobileMode;
	
	/**
	 * Default ctor.
	 */
	public AbstractButton()
	{
		super();
	}

	/**
	 * Ctor. with text.
	 * @param pText text
	 */
	public AbstractButton(String pText)
	{
		super(pText);
	}
	
	/**
	 * Ctor. with text and image.
	 * @param pText text
	 * @param pImage image
	 */
	public AbstractButton(String pText, IImage pImage)
	{
		super(pText, pImage);
	}

	/**
	 * Initialize.
	 */
    @Override
	protected void init()
	{
		super.init();
		
		// Decided once per instance during init; every setter below forwards to the resource only
		// when this flag was true at that time.
		mobileMode = isMobileLauncher(getFactory());
	}
    
    /**
     * {@inheritDoc}
     */
    @Override
    public IDataRow getDataRow()
    {
    	return super.getDataRow();
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void setDataRow(IDataRow pDataRow)
    {
		if (mobileMode)
		{
			try
			{
				// On mobile the property is pushed to the resource by reflection before the local
				// value changes, so a failure leaves the old row in place.
				Reflective.call(uiResource, "setProperty", "dataRow", pDataRow, Boolean.TRUE);
			}
			catch (Throwable th)
			{
				throw new RuntimeException(th);
			}
		}
		
		super.setDataRow(pDataRow);
    }
	
	/**
	 * Gets the indicator if the factory was created with a mobile launcher.
	 * @param pFactory the factory which should be checked
	 * @return <code>true</code> if mobile, otherwise <code>false</code>
	 */
	public static boolean isMobileLauncher(IFactory pFactory)
	{
		try
		{
			// Any failure, including a factory without getLauncher or a null parameter, counts as
			// not mobile instead of propagating.
			return "MOBILE".equals(
					UILauncher.getSimpleEnvironmentName(
							((ILauncher)Reflective.call(pFactory, "getLauncher")).getParameter("Launcher.environment")));
		}
		catch (Throwable ex)
		{
			return false;
		}
	}
	
}	// AbstractButton
