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
import com.obnodor.util.type.StringUtil;

import java.util.Map;

import jvx.rad.application.IWorkScreen;
import jvx.rad.util.ExceptionHandler;
import jvx.rad.util.SilentAbortException;

/**
 * The {@link OpenScreenV3Command} is a Message v3 support implementation of the {@link OpenScreenCommand}.
 */
public class OpenScreenV3Command extends AbstractActionCommand
{

    /**
     * Whether the opened screen should be closed automatically when another screen is opened.
     */
    private boolean bAutoClose = false;
    
    /**
     * Should the force mode be used.
     */
    private boolean bForceMode = false;
    
    /**
     * Should the modal workscreens be closed.
     */
    private boolean bIgnoreModal = false;
    
    /**
     * <code>true</code> if the client application supports message v3.
     */
    private boolean bMessageSupport = Boolean.TRUE.equals(getClientProperties().getProperty("messageSupport"));

    /**
     * Creates a new instance of this class with the given {@link AbstractCommandRouter} and
     * {@link ApplicationRequest}.
     * 
     * @param pRouter the {@link AbstractCommandRouter}
     * @param pRequest the {@link ApplicationRequest}
     */
    public OpenScreenV3Command(AbstractCommandRouter pRouter, ApplicationRequest pRequest)
    {
        super(pRouter, pRequest);
    }
    
    /**
     * Initializes the parameter necessary for this command.
     * 
     * @throws Throwable if the initialization fails.
     */
    @Override
    public void init() throws Throwable 
    {
        super.init();
    
        bAutoClose = !((OpenScreenRequest)getRequest().cast(OpenScreenRequest.class)).isManualClose();
        // Clients with message support get the non forced close, so the user can be asked about
        // unsaved data.
        bForceMode = !bMessageSupport;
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
        
        OpenScreenRequest request = (OpenScreenRequest)getRequest().cast(OpenScreenRequest.class);
        
        Map<String, Object> mpParam = request.getParameter();
        String sClassName = request.getClassName();
        
        // A prefix without a dot, for example "Button", is no screen class. Setting it to null
        // skips closing and direct opening.
        if (StringUtil.isEmpty(sClassName))
        {
            // Without a class name, use the prefix of the component id.
            sClassName = Util.getPrefix(request.getComponentId());
            
            // A prefix without a dot is no class name, so no screen will be closed.
            if (sClassName != null && sClassName.indexOf(".") < 0)
            {
                sClassName = null;
            }
        }
        else
        {
            String sPrefix = Util.getPrefix(sClassName);

            // Only a prefix with a dot is used as class name.
            if (sPrefix != null && sPrefix.indexOf(".") >= 0)
            {
                sClassName = sPrefix;
            }
        }
        
        closeScreen(sClassName);
        
        try
        {
            // While this command is running, other workscreens are closed automatically before a workscreen opens.
            app.eventPreOpenedWorkScreen().addListener(OpenScreenV3Command.this, "doPreOpened");

            if (!StringUtil.isEmpty(sClassName))
            {
                try 
                {
                    app.openWorkScreen(sClassName, mpParam);
                }
                catch (Throwable pThrowable)
                {
                    ExceptionHandler.raise(pThrowable);
                }
            }
            else
            {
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
                    
                    // An internal listener is used here, while OpenScreenCommand adds a normal
                    // one.
                    app.eventBeforeOpenWorkScreen().addInternalListener(listener);
                }
                
                try
                {
                    super.updateUI();
                }
                finally
                {
                    if (listener != null)
                    {
                        app.eventBeforeOpenWorkScreen().removeInternalListener(listener);
                    }
                }
            }
        }
        finally 
        {
            app.eventPreOpenedWorkScreen().removeListener(OpenScreenV3Command.this, "doPreOpened");
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void addScreen(WorkScreenEvent pEvent) 
    {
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
     * @return <code>true</code> if the screen Workscreen can be closed without beeing saved.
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
     * @return <code>true</code> if the modal WorkScreens should be ignored.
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
                // These are read through the getters, so subclasses that set the modes in their
                // constructor take effect.
                boolean bForce = isForceMode();
                boolean bIgnore = isIgnoreModal();
                
                for (int i = 0; i < wosc.length; i++)
                {
                    if (bIgnore || (!wosc[i].isModal() && !app.getWorkScreenManager().isModal(app.getContainer(wosc[i]))))
                    {
                        try
                        {
                            app.close(wosc[i], bForce);
                        }
                        catch (SilentAbortException sae)
                        {
                            // Aborts are passed on, other errors force the close.
                            throw sae;
                        }
                        catch (Throwable th)
                        {
                            // If a close fails with any error other than an abort, the screen is
                            // closed again in force mode, so it is never left open. This can lose
                            // unsaved data.
                            app.close(wosc[i], true);
                        }
                        
                        // This is reached only when the screen was closed, because an abort exits
                        // the method.
                        launcher.removeReferences(wosc[i]);
                    }
                }
            }
        }
    }
    
    /**
     * Called if the workscreen is about to be opened. Closes all other opened, non modal
     * {@link IWorkScreen}s which are marked for auto close.
     * 
     * @param pScreen the {@link ProjX.PreOpenedWorkScreen} object which has been created, called before opening a workscreen.
     */
    public void doPreOpened(ProjX.PreOpenedWorkScreen pScreen)
    {
        // a modal screen doesn't close the other opened screens
        if (!pScreen.isDestroyed() && !pScreen.isModal())
        {
            MobileLauncher launcher = getLauncher();
            ProjX projx = (ProjX)launcher.getApplication();
    
            IWorkScreen[] woscOpen  = projx.getWorkScreens();
    
            boolean bForce = isForceMode();
            
            for (int i = 0; i < woscOpen.length; i++)
            {
                WebComponent comp = Util.getComponent(woscOpen[i]);
                
                // The flag is written in addScreen. Screens without it are closed.
                if ((Boolean)comp.getProperty("mobile.autoclose", Boolean.TRUE))
                {
                    if (!woscOpen[i].isModal() &&
                            !projx.getWorkScreenManager().isModal(projx.getContainer(woscOpen[i])))
                    {
                        try
                        {
                            projx.close(woscOpen[i], bForce);
                        }
                        catch (SilentAbortException sae)
                        {
                            // Aborts are passed on, other errors force the close.
                            throw sae;
                        }
                        catch (Throwable th)
                        {
                            projx.close(woscOpen[i], true);
                        }
                        
                        launcher.removeReferences(woscOpen[i]);
                    }
                }
            }
        }
    }
}
