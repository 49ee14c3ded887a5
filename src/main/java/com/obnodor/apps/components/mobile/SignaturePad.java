package com.obnodor.apps.components.mobile;

import com.obnodor.apps.components.AbstractButtonControl;
import com.obnodor.util.Reflective;
import com.obnodor.util.log.LoggerFactory;
import com.obnodor.util.type.StringUtil;

import java.beans.Beans;

import jvx.rad.genui.UIComponent;
import jvx.rad.genui.UIFactoryManager;
import jvx.rad.genui.UIImage;
import jvx.rad.genui.component.UIIcon;
import jvx.rad.model.IDataBook;
import jvx.rad.model.IDataRow;
import jvx.rad.model.ModelException;
import jvx.rad.model.datatype.BinaryDataType;
import jvx.rad.model.ui.IEditorControl;
import jvx.rad.ui.IComponent;

/**
 * The <code>SignaturePad</code> is a GUI element showing a signature pad on mobile devices.
 * The retrieved signature is stored on a given <code>IDataRow</code> and column.
 * On other devices, the stored signature is shown as image.
 */
public class SignaturePad extends UIComponent implements IEditorControl
{
    //**********************************************************************************
    //* members
    //**********************************************************************************	

    /** the default image icon. */
    private static final UIImage IMG_SIGNATURE = UIImage.getImage("/com/obnodor/apps/components/images/signature.png");

    /** the data row where to find the model and column. */
    protected IDataRow dataRow;

    /** the column name for the data to store and retrieve an image. */
    private String sColumnName;

    /** the flag for first notify. */
    private boolean bFirstNotifyRepaintCall = true;

    /** the enabled flag. */
    private boolean bEnabled = true;

    /** forced enabled flag to disable the component. */
    private boolean bEnabledIntern = true;
    
    /** indicates that editing is locked, when the signature is not displayed completely. */
    private boolean bEditLock = true;
    
    /** indicates that data saving is disabled (e.g. on startEdit). */
    private boolean bSaveLock = false;

    /** the design time indicator. */
	protected boolean designMode = Beans.isDesignTime();
	
	/** indicates that running on mobile device. */
	protected boolean mobileMode;

    //**********************************************************************************
    //* ctor and helper methods
    //**********************************************************************************	
	
    /**
     * Creates a new instance of <code>SignaturePad</code>.
     */
    public SignaturePad()
    {
        // The resource type is fixed here from the global factory: a custom component on mobile,
        // an icon elsewhere; updateState casts on this basis.
        super(createResource());

        // init necessary stuff for mobile
        init();
    }

    /**
     * Creates the resource of the SignaturePad: a custom component on mobile, otherwise an icon with the default image.
     * 
     * @return the private resource.
     */
    private static IComponent createResource()
    {
        if (AbstractButton.isMobileLauncher(UIFactoryManager.getFactory()))
        {
            return UIFactoryManager.getFactory().createCustomComponent(null);
        }
        else
        {
        	UIIcon ico = new UIIcon();
        	
        	// 1 = centered
        	ico.setImage(IMG_SIGNATURE.getUIResource());
        	// Alignment value 1 centers the image on both axes.
        	ico.setVerticalAlignment(1);
        	ico.setHorizontalAlignment(1);
        	ico.setPreserveAspectRatio(true);
        	
            return ico;
        }
    }
    
    /**
     * Sets class infos depending on what has been done.
     */
    protected void init()
    {
    	// Recomputed from this component's factory; it must agree with createResource, or the icon
    	// cast in updateState fails.
    	mobileMode = AbstractButton.isMobileLauncher(getFactory());
    	
    	// field name derived from the class name
		putObject("fieldName", StringUtil.firstCharLower(getClass().getSimpleName()));
        
    	addStyleNames("mobile-signature"); //$NON-NLS-1$
    }

    /**
     * The <code>notifyRepaint</code> is called after the GUI has become available and is used to notify the component itself.
     */
    @Override
	public void notifyRepaint()
    {
        if (bFirstNotifyRepaintCall)
        {
            if (isNotified())
            {
                // The flag stays false until the queued update finishes, so repeated repaints
                // queue at most one updateState.
                bFirstNotifyRepaintCall = false;

                invokeLater(new Runnable()
                {
                    public void run()
                    {
                        try
                        {
                            updateState();
                        }
                        finally
                        {
                            // Reset in finally so a failing update does not block later repaint
                            // notifications.
                            bFirstNotifyRepaintCall = true;
                        }
                    }
                });
            }
        }
    }

    //**********************************************************************************
    //* public API methods
    //**********************************************************************************	

    /**
     * {@inheritDoc}
     */
    public IDataRow getDataRow()
    {
        return dataRow;
    }

    /**
     * {@inheritDoc}
     */
    public void setDataRow(IDataRow pDataRow)
    {
    	try
    	{
	        // Detach from the previous row first so it no longer notifies this control.
	        if (dataRow != null)
	        {
	            dataRow.removeControl(this);
	        }
	        
	        if (mobileMode)
			{
				try
				{
					Reflective.call(uiResource, "setProperty", "dataRow", pDataRow, Boolean.TRUE);
				}
				catch (Throwable th)
				{
					throw new RuntimeException(th);
				}
			}
	
	        dataRow = pDataRow;
	
	        // Before notification the row is only stored; addNotify registers the control later.
	        if (dataRow != null && isNotified())
	        {
	            dataRow.addControl(this);
	            updateState();
	        }
    	}
    	catch (Exception e)
    	{
    		// Any failure here is only logged at debug level, so setDataRow never throws to the
    		// caller.
    		LoggerFactory.getInstance(getClass()).debug(e);
    	}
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
				Reflective.call(uiResource, "setProperty", "columnName", pColumnName, Boolean.TRUE);
			}
			catch (Throwable th)
			{
				throw new RuntimeException(th);
			}
		}
        
        this.sColumnName = pColumnName;

        if (isNotified())
        {
            updateState();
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

    //**********************************************************************************
    //* public overridden methods
    //**********************************************************************************	

    /**
     * Gets the enabled flag.
     * 
     * @return true if enabled otherwise false.
     */
    @Override
    public boolean isEnabled()
    {
        return bEnabled;
    }

    /**
     * Sets the enabled flag. This also checks the column and the data row assignment. If one of the two is null, the enabled flag can't be set
     * on true value!
     * 
     * @param pEnabled the value of the enabled flag.
     */
    @Override
    public void setEnabled(boolean pEnabled)
    {
        bEnabled = pEnabled;

        // The visible state is the AND of the user flag and the internal binding flag, so enabling
        // cannot override a missing binding.
        super.setEnabled(bEnabled && bEnabledIntern);
    }

    /**
     * Creates name for this component.
     * 
     * @return the name for this instance.
     */
    @Override
    protected String createComponentName()
    {
        IDataRow row = getDataRow();

        if (row != null)
        {
        	String name;
            // Data books add their name, e.g. prefix "signaturePad", book "orders", column "sig"
            // gives "signaturePad_orders_sig", made unique if taken.
            if (row instanceof IDataBook)
            {
                name = createComponentNamePrefix() + "_" + ((IDataBook)row).getName();
            }
            else
            {
            	name = createComponentNamePrefix();
            }
            if (sColumnName != null)
            {
                name += "_" + sColumnName;
            }
            name = incrementNameIfExists(name, getExistingNames(), false);
            
            return name;
        }

        return createComponentNamePrefix();
    }

    /**
     * Adds this SignaturePad as a Listener to any IDataRow.
     */
    @Override
    public void addNotify()
    {
        super.addNotify();

        // At design time an unbound pad borrows the nearest data book so it shows something in the
        // editor.
        if (designMode && dataRow == null)
        {
            dataRow = findDataRow();
        }

        if (dataRow != null)
        {
            dataRow.addControl(this);
            updateState();
        }
    }
    
    /**
     * Finds the nearest data row/book trough the component hierachie.
     * 
     * @return the found data row/book
     */
    protected IDataRow findDataRow()
    {
    	return AbstractButtonControl.findNearestDataBook(this);
    }

    //**********************************************************************************
    //* non-public & protected api methods
    //**********************************************************************************	

    /**
     * Gets flag for enabled state internal.
     * 
     * @return true if enabled internal, otherwise false.
     * @see #setEnabled
     */
    protected boolean isEnabledIntern()
    {
        return bEnabledIntern;
    }

    /**
     * Set the flag for enabled state internal.
     * 
     * @param pEnabled true if enabled internal, otherwise false.
     * @see #setEnabled
     */
    protected void setEnabledIntern(boolean pEnabled)
    {
        bEnabledIntern = pEnabled;

        super.setEnabled(bEnabled && bEnabledIntern);
    }

    /**
     * Updates the state.
     */
    protected void updateState()
    {
        // The selected row is read only for its side effects; an exception means no row is
        // selected and is ignored.
        if (dataRow instanceof IDataBook)
        {
            try
            {
                ((IDataBook)dataRow).getSelectedRow();
            }
            catch (Exception e)
            {
                // ok -> no selected row
            }
        }

        boolean bValid = dataRow != null && sColumnName != null;

        setEnabledIntern(bValid);

        Object res = getUIResource();

        if (!mobileMode)
    	{
        	// Off mobile the resource is always the UIIcon built in createResource.
        	UIIcon icon = (UIIcon)res;
        	
	        if (bValid)
	        {
	            try
	            {
	                Object oValue = dataRow.getValue(sColumnName);
	
	                // A null value clears the image, while a missing binding shows the placeholder
	                // image instead.
	                if (oValue == null)
	                {
	                    icon.setImage(null);
	                }
	                else
	                {
	                    icon.setImage(new UIImage(BinaryDataType.getContent(oValue)));
	                }
	            }
	            catch (Exception e)
	            {
	                throw new RuntimeException(e);
	            }
	        }
	        else
	        {
	            icon.setImage(IMG_SIGNATURE.getUIResource());
	        }
    	}
    }
    
    /**
     * Sets the use of the editing lock on screen.
     * @param pEditLock activates the lock screen
     */
    public void setEditLock(boolean pEditLock)
    {
    	if (mobileMode)
		{
			try
			{
				// Unlike the row and column properties, the lock flags are forwarded without the
				// extra TRUE argument.
				Reflective.call(uiResource, "setProperty", "editLock", pEditLock);
			}
			catch (Throwable th)
			{
				throw new RuntimeException(th);
			}
		}
    	
    	bEditLock = pEditLock;
    }
    
    /**
     * Is the editing lock active?
     * @return editing lock flag
     */
    public boolean isEditLock()
    {
    	return bEditLock;
    }
    
    /**
     * Sets the save lock on the signature pad.
     * @param pSaveLock the flag for save lock
     */
    public void setSaveLock(boolean pSaveLock)
    {
    	if (mobileMode)
		{
			try
			{
				Reflective.call(uiResource, "setProperty", "saveLock", pSaveLock);
			}
			catch (Throwable th)
			{
				throw new RuntimeException(th);
			}
		}
    	
    	this.bSaveLock = pSaveLock;
    }

    /**
     * Is saving of the data locked?
     * @return saving the data is locked
     */
    public boolean isSaveLock()
    {
    	return bSaveLock;
    }
}	// SignaturePad
