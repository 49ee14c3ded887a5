package com.obnodor.apps.components.mobile;

import com.obnodor.util.Reflective;

import jvx.rad.model.ModelException;
import jvx.rad.model.ui.IEditorControl;
import jvx.rad.ui.IImage;

/**
 * Abstract implementation for mobile and web button controls with {@link IEditorControl support}. 
 */
public abstract class AbstractEditorControlButton extends AbstractButton implements IEditorControl
{
	
	/** the column name. */
	private transient String sColumnName;
	
	/**
	 * Default ctor.
	 */
	public AbstractEditorControlButton()
	{
		super();
	}
	
	/**
	 * Ctor. with text.
	 * @param pText text
	 */
	public AbstractEditorControlButton(String pText)
	{
		super(pText);
	}
	
	/**
	 * Ctor. with text and image.
	 * @param pText text
	 * @param pImage image
	 */
	public AbstractEditorControlButton(String pText, IImage pImage)
	{
		super(pText, pImage);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected String createComponentName()
	{
		String sName = super.createComponentName();
		
		if (sName != null && sColumnName != null)
		{
			// The column joins the name only when both parts exist, so a button with no column
			// keeps its base name.
			sName = sName + "_" + sColumnName;
		}
		
		return sName;
	}
	
    /**
     * {@inheritDoc}
     */
    public String getColumnName()
    {
    	return sColumnName;
    }
    
    /**
     * {@inheritDoc}
     */
    public void setColumnName(String pColumnName)
    {
		if (mobileMode)
		{
			try
			{
				// The resource is updated before the field, so a reflection failure aborts the
				// change and the field keeps its old value.
				Reflective.call(uiResource, "setProperty", "columnName", pColumnName, Boolean.TRUE);
			}
			catch (Throwable th)
			{
				throw new RuntimeException(th);
			}
		}
		
    	sColumnName = pColumnName;
    	
    	// Before notification there is nothing to refresh; updateState runs later once the
    	// component is shown.
    	if (isNotified())
    	{
    		updateStateSync();
    	}
    }
    
    /**
     * {@inheritDoc}
     */
    public void cancelEditing()
    {
    }

    /**
     * {@inheritDoc}
     */
    public void saveEditing() throws ModelException
    {
    }

}	// AbstractEditorControlButton
