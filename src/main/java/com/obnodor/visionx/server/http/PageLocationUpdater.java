/*
 * Reloads the preview page so a logged-in session can be restored afterwards. When the application
 * is connected, it stores the user name, a fixed password slot and, for a ProjX application, the
 * open work-screen class names in VaadinPreviewUI.argumentCache. These use the three-slot layout
 * that AutoLoginListener reads. The returned reference is put into the URL as a refid parameter,
 * replacing any earlier refid, and the browser is sent to that URL. Without a known location the
 * page is just reloaded.
 */
package com.obnodor.visionx.server.http;

import com.obnodor.apps.projx.ProjX;
import com.obnodor.util.log.LoggerFactory;
import com.obnodor.util.type.StringUtil;

import java.net.URI;

import jvx.rad.application.IApplication;
import jvx.rad.application.IConnectable;
import jvx.rad.application.IWorkScreen;

/**
 * This {@link Runnable} reloads the page with an updated url.
 */
class PageLocationUpdater implements Runnable
{
    /** current preview UI instance */
    private final VaadinPreviewUI previewUi;

    /**
     * @param previewUi the current preview UI instance
     */
    PageLocationUpdater(VaadinPreviewUI previewUi)
    {
        this.previewUi = previewUi;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void run()
    {
        try
        {
            IApplication app = previewUi.getApplication();
            Object[] appargs = null;
            
            if (app instanceof IConnectable)
            {
                IConnectable connectable = (IConnectable)app;
                
                if (connectable.isConnected())
                {
                    // Slot 2 stays null when the application is not a ProjX.
                    appargs = new Object[3];
                    appargs[0] = connectable.getConnection().getUserName();
                    appargs[1] = "VisionX";
                    
                    if (app instanceof ProjX)
                    {                    
                        StringBuilder sbWS = new StringBuilder();
                    
                        for (IWorkScreen ws : ((ProjX)app).getWorkScreens())
                        {
                            if (sbWS.length() > 0)
                            {
                                sbWS.append(";");
                            }
                            
                            // Class names are joined with ";", e.g. two screens give "a.B;c.D".
                            sbWS.append(ws.getClass().getName());
                        }
                        
                        appargs[2] = sbWS.toString();
                    }
                }
            }
                
            Object reference = null;
            
            if (appargs != null)
            {
                // The cache returns the key that is later written into the URL; 20000L is the
                // limit passed along with the entry.
                reference = VaadinPreviewUI.argumentCache.put(appargs, 20000L);
            }
                
            
            URI uri = previewUi.getPage().getLocation();
            
            if (uri != null)
            {
                StringBuilder urlbuffer = new StringBuilder();
                
                int port = uri.getPort();
                String sPort;
                
                // Default and unset ports are left out, e.g. port 443 gives "" and 8080 gives
                // ":8080".
                if (port <= 0 || port == 80 || port == 443)
                {
                    sPort = "";
                }
                else
                {
                    sPort = ":" + port;
                }
    
                urlbuffer.append(uri.getScheme());
                urlbuffer.append("://");
                urlbuffer.append(uri.getHost());
                urlbuffer.append(sPort);
                urlbuffer.append(uri.getPath());
                
                String query = uri.getQuery();
                
                if (query == null)
                {
                    query = "";
                }
                
                if (!StringUtil.isEmpty(query))
                {
                    // Removes an earlier refid, which ends at the ':' written below. For
                    // "a=1&refid=42:&b=2", idx is 4, the text before it is "a=1" and the text
                    // after the colon at 12 is "&b=2", so the result is "a=1&b=2".
                    int idx = query.indexOf("refid=");
                    
                    if (idx > 0)
                    {
                        query = query.substring(0, idx - 1) + query.substring(query.indexOf(":", idx + 6) + 1);
                    }
                }
                
                // An empty query becomes "&refid=7:" for reference 7, because "" does not end with
                // "&".
                if (reference != null)
                {
                    if (!query.endsWith("&"))
                    {
                        query += "&";
                    }
                    
                    query += "refid=" + reference + ":";
                }
                
                // "?" is appended even when the query is empty.
                urlbuffer.append("?");
                urlbuffer.append(query);
                
                if (!StringUtil.isEmpty(uri.getFragment()))
                {
                    urlbuffer.append("#");
                    urlbuffer.append(uri.getFragment());
                }
                                
                previewUi.getPage().setLocation(urlbuffer.toString());
            }
            else
            {
                previewUi.getPage().reload();
            }
        }
        catch (Exception e)
        {
            // Failures are only logged with the VaadinPreviewUI logger; the page is left as it is.
            LoggerFactory.getInstance(VaadinPreviewUI.class).error(e);
        }
    }
}
