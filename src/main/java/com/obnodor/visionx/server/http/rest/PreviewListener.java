/*
 * Keeps the clients of one mobile launcher in step with the designer preview. attachListeners
 * creates an instance and registers it for the application's build events, the preview-screen
 * changes of its name and the ProjX after-destroy event. It also stores the instance in the
 * launcher under "#preview_buildListener#". built asks for a reopen command when a successfully
 * compiled class has open work screens, and previewScreenChanged asks for a preview command. Both
 * push the response bytes to all push handlers of the launcher. afterDestroy undoes every
 * registration, clears the stored object and removes the client id from the shared webLaunchers
 * map under its lock.
 */
package com.obnodor.visionx.server.http.rest;

import com.obnodor.apps.projx.ProjX;
import com.obnodor.apps.projx.event.type.app.IAfterDestroyProjXListener;
import com.obnodor.rad.server.http.rest.MobileLauncher;
import com.obnodor.rad.server.http.rest.MobileMenuCache;
import com.obnodor.rad.server.http.rest.event.type.IPreviewScreenChangedListener;
import com.obnodor.rad.ui.web.impl.IPushHandler;
import com.obnodor.util.log.ILogger;
import com.obnodor.util.log.ILogger.LogLevel;
import com.obnodor.util.log.LoggerFactory;
import com.obnodor.visionx.server.AppManager;
import com.obnodor.visionx.server.compiler.jdt.CompiledClass;
import com.obnodor.visionx.server.event.type.IBuiltListener;
import com.obnodor.visionx.server.object.ResourceAccess;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;

import jvx.rad.application.IWorkScreen;

/**
 * Special listener for the preview stuff
 *
 */
final class PreviewListener implements IAfterDestroyProjXListener, IPreviewScreenChangedListener, IBuiltListener
{

    /**
     * The launcher whose application, startup request and push handlers every callback uses; it is
     * set once in the constructor.
     */
    private MobileLauncher mobileLauncher;

    /**
     * Private, so instances exist only through attachListeners, which also registers them.
     */
    private PreviewListener(MobileLauncher mobileLauncher)
    {
        this.mobileLauncher = mobileLauncher;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void built(CompiledClass pCompiledClass, Boolean pError) throws Throwable
    {
        // Failed builds trigger nothing; pError is unboxed here, so it must not be null.
        if (pError)
        {
            return;
        }

        // If the application has the reopen ignore option set, a build pushes nothing to the
        // clients.
        if (ResourceAccess.isIgnoreOption(mobileLauncher.getStartupRequest().getApplicationName(), "IGNORE_OPTION_REOPEN"))
        {
            return;
        }

        ProjX application = (ProjX)mobileLauncher.getApplication();

        String className = pCompiledClass.getClassName();

        // Only a class that currently has open work screens leads to a reopen command.
        IWorkScreen[] previewScreens = application.getOpenWorkScreens(className);

        if (previewScreens != null && previewScreens.length > 0)
        {
            Map<String, Object> parameters = new HashMap<String, Object>();
            parameters.put("className", className);
            // Unlike in previewScreenChanged, an exception from this send is not caught here and
            // reaches the caller of built.
            byte[] bResponse = PreviewResourcePhaseController.sendCommand("api/reopenScreen", parameters);

            ILogger logger = LoggerFactory.getInstance(PreviewResourcePhaseController.class);

            if (logger.isEnabled(LogLevel.DEBUG))
            {
                logger.debug(new String(bResponse));
            }

            // One stream is shared by all handlers. It is rewound before each handler, so every
            // handler reads all bytes.
            ByteArrayInputStream in = new ByteArrayInputStream(bResponse);

            IPushHandler[] pushHandlers = mobileLauncher.getPushHandlers();

            if (pushHandlers != null)
            {
                for (int i = 0; i < pushHandlers.length; i++)
                {
                    try
                    {
                        in.reset();
                        pushHandlers[i].push(in);
                    }
                    catch (Throwable pExcp)
                    {
                        // A failing handler is only debug-logged, so the remaining handlers are
                        // still served.
                        logger.debug("Reopening screen", className, " failed!", pExcp);
                    }
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void previewScreenChanged(String className)
    {
        Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("className", className);

        ILogger logger = LoggerFactory.getInstance(PreviewResourcePhaseController.class);

        try
        {
            // Any exception from sending is caught below and logged as an error, so the event
            // source never sees it.
            byte[] bResponse = PreviewResourcePhaseController.sendCommand("dyn:previewScreen", parameters);

            if (logger.isEnabled(LogLevel.DEBUG))
            {
                logger.debug(new String(bResponse));
            }

            // As in built, the stream is rewound before each handler so that every handler gets
            // the full response.
            ByteArrayInputStream in = new ByteArrayInputStream(bResponse);

            IPushHandler[] pushHandlers = mobileLauncher.getPushHandlers();

            if (pushHandlers != null)
            {
                for (int i = 0; i < pushHandlers.length; i++)
                {
                    try
                    {
                        in.reset();
                        pushHandlers[i].push(in);
                    }
                    catch (Throwable pExcp)
                    {
                        logger.debug("Previewing screen", className, " failed!", pExcp);
                    }
                }
            }
        }
        catch (Exception pExcp)
        {
            logger.error("Sending preview screen to client failed!", pExcp);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void afterDestroy(ProjX pApplication) throws Throwable
    {
        // Clears the reference that attachListeners stored under the same key.
        mobileLauncher.putObject("#preview_buildListener#", null);

        pApplication.eventAfterDestroy().removeListener(this);

        // Removal uses the application name from the startup request, the same key attachListeners
        // registered with.
        MobileMenuCache.eventPreviewScreenChanged(mobileLauncher.getStartupRequest().getApplicationName()).removeListener(this);

        synchronized (PreviewResourcePhaseController.webLaunchers)
        {
            // The map is keyed by client id and is changed under the same lock that
            // DeletedApplicationListener holds while iterating.
            PreviewResourcePhaseController.webLaunchers.remove(mobileLauncher.getStartupRequest().getClientId());
        }

        AppManager.getInstance(mobileLauncher.getStartupRequest().getApplicationName()).eventBuilt().removeListener(this);
    }


    /**
     * Attaches the PreviewListener
     *
     * @param mobileLauncher the mobileLauncher
     */
    static void attachListeners(final MobileLauncher mobileLauncher)
    {
        // The name is read once and serves as the key for both the AppManager and MobileMenuCache
        // registrations, which afterDestroy must match.
        final String applicationName = mobileLauncher.getStartupRequest().getApplicationName();

        PreviewListener listener = new PreviewListener(mobileLauncher);

        AppManager.getInstance(applicationName).eventBuilt().addListener(listener);
        MobileMenuCache.eventPreviewScreenChanged(applicationName).addListener(listener);
        ((ProjX)mobileLauncher.getApplication()).eventAfterDestroy().addListener(listener);

        // Stored under the key that afterDestroy sets back to null.
        mobileLauncher.putObject("#preview_buildListener#", listener);
    }

}
