package com.obnodor.apps.components.mobile;

import com.obnodor.util.Reflective;

import java.beans.Beans;

import jvx.rad.model.ModelException;
import jvx.rad.model.ui.IDataRowControl;
import jvx.rad.ui.IImage;

/**
 * The <code>GeoLocationButton</code> represent the interactive {@link IButton button} 
 * for getting the current geo location of the mobile device (if it is supported and allowed).
 * 
 */
public class GeoLocationButton extends AbstractButton implements IDataRowControl
{
	
	// fields --------------------------------------------------------------------------------------------------------------
	
	/** The name of the bound column for longitude of the location. */
	private String sLongitudeColumnName;
	
	/** The name of the bound column for latitude of the location. */
	private String sLatitudeColumnName;
	
	/** the design time indicator. */
	protected boolean designMode = Beans.isDesignTime();

	// initialization ------------------------------------------------------------------------------------------------------
	
	/**
	 * Constructor.
	 */
	public GeoLocationButton()
	{
		// The init call here runs in addition to any call made by the super constructor chain, so
		// it may run more than once per instance.
		init();
	}
	
	/**
	 * Constructor.
	 * 
	 * @param pText the button's text.
	 */
	public GeoLocationButton(String pText)
	{
		super(pText);
		init();
	}
	
	/**
	 * Constructor.
	 * 
	 * @param pText the button's text.
	 * @param pImage the image of the button.
	 */
	public GeoLocationButton(String pText, IImage pImage)
	{
		super(pText, pImage);
		init();
	}
	
    /**
     * {@inheritDoc}
     */
    protected void updateState()
    {
    	// Both coordinate columns must be bound, because one location fills two columns.
    	setEnabledIntern(getDataRow() != null && getLongitudeColumnName() != null && getLatitudeColumnName() != null);
    }
    
    
    /**
     * Initialize swing hierarchy for mobile mode.<br/>
     * Do nothing here and use {@link #init()}.
     * @see #init()
     */
    @Override
    protected void initHierarchy()
    {
        // swing stuff is disabled on mobile
    }
	

	// interface methods ---------------------------------------------------------------------------------------------------
	
    /**
     * {@inheritDoc}
     */
    public void cancelEditing()
    {
    	//no edit mode
    }

    /**
     * {@inheritDoc}
     */
    public void saveEditing() throws ModelException
    {
    	//no edit mode
    }
	
	// overridden methods --------------------------------------------------------------------------------------------------
	
    @Override
    protected void init()
    {
    	super.init();
    	addStyleNames("mobile-geolocation");
    }
    
	/**
	 * {@inheritDoc}
	 */
	@Override
    protected String createComponentName()
    {
		String sName = super.createComponentName();
		
		if (sName != null)
		{
			if (sLongitudeColumnName != null)
			{
				// Longitude is appended before latitude, e.g. base "geo" with lon and lat gives
				// "geo_lon_lat"; a missing column is just skipped.
				sName = sName + "_" + sLongitudeColumnName;
			}
			
			if (sLatitudeColumnName != null)
			{
				sName = sName + "_" + sLatitudeColumnName;
			}
		}
		
		return sName;
    }
	
	// property accessors --------------------------------------------------------------------------------------------------
    
	/**
	 * Set the name of the latitude bound column.
	 * 
	 * @param pColumnName the name of the bound column for latitude of the location.
	 */
	public void setLatitudeColumnName(String pColumnName)
	{
		if (mobileMode)
		{
			try
			{
				// Pushed to the resource first, so a reflection failure leaves the old column
				// name.
				Reflective.call(uiResource, "setProperty", "latitudeColumnName", pColumnName, Boolean.TRUE);
			}
			catch (Throwable th)
			{
				throw new RuntimeException(th);
			}
		}
		
		sLatitudeColumnName = pColumnName;
		
		if (isNotified())
		{
			// Plain updateState here, unlike the synchronous variant used for single-column
			// buttons.
			updateState();
		}
	}
	
	/**
	 * Get the name of the bound column for latitude of the location.
	 * 
	 * @return the column name to store latitude of the location
	 */
	public String getLatitudeColumnName()
	{
		return sLatitudeColumnName;
	}
	
	/**
	 * Set the name of the longitude bound column.
	 * 
	 * @param pColumnName the name of the bound column for longitude of the location.
	 */
	public void setLongitudeColumnName(String pColumnName)
	{
		if (mobileMode)
		{
			try
			{
				Reflective.call(uiResource, "setProperty", "longitudeColumnName", pColumnName, Boolean.TRUE);
			}
			catch (Throwable th)
			{
				throw new RuntimeException(th);
			}
		}
		
		sLongitudeColumnName = pColumnName;
		
		if (isNotified())
		{
			updateState();
		}
	}
	
	/**
	 * Get the name of the bound column for longitude of the location.
	 * 
	 * @return the column name to store longitude of the location
	 */
	public String getLongitudeColumnName()
	{
		return sLongitudeColumnName;
	}

}	// GeoLocationButton
