/*
 * When an application is deleted, derives the server root URL from
 * PreviewResourcePhaseController.baseUrl and sends a deleteApplication command with the
 * application name and that URL. The response bytes are pushed to every push handler of each web
 * launcher in the shared webLaunchers map. The whole loop holds the lock on that map, which
 * PreviewListener also takes when it removes entries. A failing handler is logged at debug level
 * and the remaining handlers still receive the data. A failure for a whole launcher is logged as
 * an error, and the loop moves on.
 */
package com.obnodor.visionx.server.http.rest;

import com.obnodor.rad.ui.web.impl.IPushHandler;
import com.obnodor.rad.ui.web.impl.WebLauncher;
import com.obnodor.util.log.ILogger;
import com.obnodor.util.log.ILogger.LogLevel;
import com.obnodor.util.log.LoggerFactory;
import com.obnodor.visionx.server.event.type.IDeletedListener;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Notifies all attached web launchers about deleted applications.
 *
 */
class DeletedApplicationListener implements IDeletedListener
{
    
    @Override
    public void deleted(String appName) throws Throwable
    {
        //build the server url (up to the first slash after the host) from the base url
        
        String url = null;
        
        int pos = PreviewResourcePhaseController.baseUrl.indexOf("//");
        
        // A base URL without "//", or one that starts with it, leaves url null.
        if (pos > 0)
        {
            pos = PreviewResourcePhaseController.baseUrl.indexOf("/", pos + 2);
            
            if (pos > 0)
            {
                url = PreviewResourcePhaseController.baseUrl.substring(0, pos + 1);
            }
        }
        
        if (url == null)
        {
            // Without a scheme and a following path separator, no launcher is notified.
            return;
        }
        
        // Locking the map keeps this iteration consistent with PreviewListener.afterDestroy, which
        // removes entries under the same lock.
        synchronized (PreviewResourcePhaseController.webLaunchers)
        {
            //send deleted notification to every attached browser
            for (Iterator<? extends Map.Entry<?, ?>> iter = PreviewResourcePhaseController.webLaunchers.entrySet().iterator(); iter.hasNext();)
            {
                Map.Entry<?, ?> entry = iter.next();
                final WebLauncher webLauncher = (WebLauncher)entry.getValue();
                
                if (webLauncher != null)
                {
                    try
                    {
                        Map<String, Object> parameters = new HashMap<String, Object>();
                        parameters.put("appName", appName);
                        parameters.put("url", url);
                        
                        // The command is sent once per launcher, each time with the same
                        // parameters.
                        byte[] bResponse = PreviewResourcePhaseController.sendCommand("dyn:deleteApplication", parameters);
                        
                        ILogger logger = LoggerFactory.getInstance(PreviewResourcePhaseController.class);
                        
                        if (logger.isEnabled(LogLevel.DEBUG))
                        {
                            logger.debug(new String(bResponse));
                        }
                        
                        // One stream serves all handlers: reset rewinds it to position 0, because
                        // no mark is set, so each handler reads the whole response.
                        ByteArrayInputStream in = new ByteArrayInputStream(bResponse);
                        
                        IPushHandler[] pushHandlers = webLauncher.getPushHandlers();
                        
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
                                    // Only debug-logged, so a failing handler does not stop the
                                    // remaining ones.
                                    logger.debug("Delete application notification failed!", pExcp);
                                }
                            }
                        }
                    }
                    catch (Exception pExcp)
                    {
                        // Any failure while sending or pushing for this launcher is logged, and
                        // iteration continues with the next entry.
                        LoggerFactory.getInstance(PreviewResourcePhaseController.class).error(pExcp);
                    }
                }
            }
        }
    }
}
