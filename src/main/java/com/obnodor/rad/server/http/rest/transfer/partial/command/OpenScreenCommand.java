package com.obnodor.rad.server.http.rest.transfer.partial.command;

import com.obnodor.apps.projx.ProjX;
import com.obnodor.apps.projx.event.type.app.IBeforeOpenWorkScreenListener;
import com.obnodor.apps.projx.event.type.app.WorkScreenEvent;
import com.obnodor.rad.server.http.rest.AbstractCommandRouter;
import com.obnodor.rad.server.http.rest.MobileLauncher;
import com.obnodor.rad.server.http.rest.Util;
import com.obnodor.rad.server.http.rest.bean.request.ApplicationRequest;
import com.obnodor.rad.server.http.rest.bean.request.api.OpenScreenRequest;
import com.obnodor.rad.ui.web.impl.WebComponent;
import com.obnodor.util.ArrayUtil;
import com.obnodor.util.type.StringUtil;

import java.util.List;
import java.util.Map;

import jvx.rad.application.IWorkScreen;
import jvx.rad.util.ExceptionHandler;

/**
 * This command will open a WorkScreen and handle them correctly for mobile client.
 * 
 * Example of possible WorkScreen change:
 * 
 * WOSC1 -> WOSC2
 * 
 * WOSC1 -> WOSC3 (WOSC2 changes)
 * 
 * WOSC1 -> WOSC1
 * 
 * WOSC1 -> none. 
 */
public class OpenScreenCommand extends AbstractActionCommand
{

	/**
	 * Whether the opened screen should be closed automatically when another screen is opened.
	 */
	private boolean bAutoClose = false;
	
	/**
	 * Should the force mode be used.
	 */
	private boolean bForceMode = true;
	
	/**
	 * Should the modal workscreens be closed.
	 */
	private boolean bIgnoreModal = false;
	
	/**
	 * Creates a new instance of this class with the given CommandRouter and
	 * {@link ApplicationRequest}.
	 * 
	 * @param pRouter the {@link AbstractCommandRouter}
	 * @param pRequest the {@link ApplicationRequest}
	 */
	public OpenScreenCommand(AbstractCommandRouter pRouter, ApplicationRequest pRequest)
	{
		super(pRouter, pRequest);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void init() throws Throwable 
	{
		super.init();
	
		bAutoClose = !((OpenScreenRequest)getRequest().cast(OpenScreenRequest.class)).isManualClose();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
    public void updateUI() throws Throwable 
	{
		MobileLauncher launcher = getLauncher();

		ProjX app = (ProjX)launcher.getApplication();
		
		if (!app.isConnected())
		{
			// Nothing to open if the application is not connected.
			return;
		}
		
		// Stays null if anything before the snapshot fails, and then the finally block closes
		// nothing.
		IWorkScreen[] woscBefore = null;
		
		try
		{
			OpenScreenRequest request = (OpenScreenRequest)getRequest().cast(OpenScreenRequest.class);
			Map<String, Object> mpParam = request.getParameter();
			String sClassName = request.getClassName();
			
            boolean bHasClass = !StringUtil.isEmpty(sClassName);
            
            // Close already opened screens with the requested class name or, without a class name,
            // with the prefix of the component id.
			closeScreen(bHasClass ? sClassName : Util.getPrefix(request.getComponentId()));			
			
			// This snapshot is taken before opening. The finally block compares it with the
			// screens opened by this command to decide which older screens to auto close.
			woscBefore = app.getWorkScreens();
            
            if (bHasClass)
            {
                try 
                {
                    String sPrefix = Util.getPrefix(sClassName);
                    
                    // A class name that carries a prefix is cut to that prefix, and otherwise the
                    // full name is used.
                    app.openWorkScreen(sPrefix != null ? sPrefix : sClassName, mpParam);
                }
                catch (Throwable pThrowable)
                {
                    ExceptionHandler.raise(pThrowable);
                }
			}
			else
			{
                // Without a class name the screen is opened by the component's action. The request
                // parameters reach that screen only through this listener.
                IBeforeOpenWorkScreenListener listener = null;
                
                if (mpParam != null)
                {
                    listener = new IBeforeOpenWorkScreenListener()
                    {
                        public void beforeOpenWorkScreen(WorkScreenEvent pEvent) throws Throwable
                        {
                            pEvent.getParameter().putAll(mpParam);
                        }
                    };
                    
                    app.eventBeforeOpenWorkScreen().addListener(listener);
                }
                
                try
                {
                    super.updateUI();
                }
                finally
                {
                    if (listener != null)
                    {
                        app.eventBeforeOpenWorkScreen().removeListener(listener);
                    }
                }
			}
		}
		finally
		{
		    // This block runs even when opening failed, so older screens may be auto closed in
		    // that case as well.
		    List<IWorkScreen> woscOpened = getOpenedWorkScreens();
		    
            boolean bModal = false;
            
            if (woscOpened != null)
            {
                int cnt = woscOpened.size();

                for (int i = 0; i < cnt && !bModal; i++)
                {
                    IWorkScreen wosc = woscOpened.get(i);
                    // Scanning stops at the first modal screen. Screens opened before it are still
                    // taken out of woscBefore.
                    bModal = wosc.isModal() || app.getWorkScreenManager().isModal(app.getContainer(wosc));
                    
                    if (!bModal && woscBefore != null)
                    {
                        // A screen opened by this command is never closed as an old screen.
                        woscBefore = ArrayUtil.remove(woscBefore, wosc);
                    }
                }
            }
            
			// A modal screen keeps the old screens open behind it.
			if (woscBefore != null && !bModal)
			{
				for (int i = 0; i < woscBefore.length; i++)
				{
					WebComponent comp = Util.getComponent(woscBefore[i]);
					
					// The flag is written in addScreen. Screens without the flag default to being
					// auto closed.
					if ((Boolean)comp.getProperty("mobile.autoclose", Boolean.TRUE))
					{
						app.close(woscBefore[i], bForceMode);
						
						launcher.removeReferences(woscBefore[i]);
					}
				}
			}
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void addScreen(WorkScreenEvent pEvent) 
	{
		// The screen is marked before the base class registers it, so a later open command can
		// read the flag.
		Util.getComponent(pEvent.getWorkScreen()).setProperty("mobile.autoclose", bAutoClose);
		
		super.addScreen(pEvent);
	}

	/**
	 * Set if the screen Workscreen can be closed without beeing saved.
     * 
     * @param pForceMode <code>true</code> if the WorkScreen should be force closed. You might be aware that this could result in loss of data.
	 */
	protected void setForceMode(boolean pForceMode)
	{
		bForceMode = pForceMode;
	}
	
    /**
     * Returns if the screen Workscreen can be closed without beeing saved.
     * 
     * @return Returns if the screen Workscreen can be closed without beeing saved.
     */
	protected boolean isForceMode()
	{
		return bForceMode;
	}
	
    /**
     * Sets if the modal WorkScreens should be ignored.
     * 
     * @param pIgnoreModal <code>true</code> to ignore modality.
     */
	protected void setIgnoreModal(boolean pIgnoreModal)
	{
		bIgnoreModal = pIgnoreModal;
	}
	
    /**
     * Returns if the modal WorkScreens should be ignored.
     * 
     * @return the ignore modality
     */
	protected boolean isIgnoreModal()
	{
		return bIgnoreModal;
	}
	
	/**
	 * Closes the WorkScreen with the given ClassName.
	 * 
	 * @param pClassName classname of the WorkScreen which should be closed.
	 */
	protected void closeScreen(String pClassName)
	{
	    if (pClassName != null)
	    {
			MobileLauncher launcher = getLauncher();
			ProjX app = (ProjX)launcher.getApplication();
			
			IWorkScreen[] wosc = app.getOpenWorkScreens(pClassName);
			
			if (wosc != null)
			{
				for (int i = 0; i < wosc.length; i++)
				{
					// Modal screens, or screens inside a modal container, are kept unless
					// bIgnoreModal is set.
					if (bIgnoreModal || (!wosc[i].isModal() && !app.getWorkScreenManager().isModal(app.getContainer(wosc[i]))))
					{
						app.close(wosc[i], bForceMode);
						
						launcher.removeReferences(wosc[i]);
					}
				}
			}
		}
	}
	
}
