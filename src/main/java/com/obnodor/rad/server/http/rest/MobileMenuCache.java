package com.obnodor.rad.server.http.rest;

import com.obnodor.rad.server.http.rest.event.MenuCacheHandler;
import com.obnodor.rad.server.http.rest.event.type.IPreviewScreenChangedListener;
import com.obnodor.util.log.LoggerFactory;
import com.obnodor.util.type.StringUtil;

import java.util.HashMap;
import java.util.Hashtable;

/**
 * A simple Cache which caches any information regarding menu items and where they are currently located.
 *
 */
public final class MobileMenuCache
{

    /** the current preview screens. */
    private static HashMap<String, String> hmpPreviewScreens;
    
    /** the preview screen change listener cache. */
    private static Hashtable<String, MenuCacheHandler<IPreviewScreenChangedListener>> htPreviewScreenEventCache = new Hashtable<String, MenuCacheHandler<IPreviewScreenChangedListener>>();
    
	/**
	 * Forbidden instantiation.
	 */
	private MobileMenuCache()
	{	
	}
	
    /**
     * Sets the current screen by the given screen name to the specified mobile menu item.
     * 
     * @param pMenuItem the mobile menu item
     * @param pScreen the ID of the Screen
     * @return the replaced old screen if one was replaced
     */
    public static String setCurrentScreen(String pMenuItem, String pScreen)
    {
    	// An empty or null menu item is ignored, with no change and no event.
    	if (StringUtil.isEmpty(pMenuItem))
		{
			return null;
		}
    
        String sOldScreen;
        
        String sNewScreen = null;
    
        synchronized (MobileMenuCache.class)
        {
            // The map is created lazily on the first write, so readers must handle the null case, as
            // getCurrentScreen does.
            if (hmpPreviewScreens == null)
            {
                hmpPreviewScreens = new HashMap<String, String>();
            }
        
            // An empty screen clears the entry instead of storing it. Listeners then receive null as
            // the new screen.
            if (StringUtil.isEmpty(pScreen))
            {
                sOldScreen = hmpPreviewScreens.remove(pMenuItem);
            }
            else
            {
                sNewScreen = pScreen;
                sOldScreen = hmpPreviewScreens.put(pMenuItem, pScreen);
            }
        }
        
        // Events are dispatched only to handlers that already exist for this menu item. Setting a
        // screen never creates one.
        MenuCacheHandler<IPreviewScreenChangedListener> ehEventHandler = htPreviewScreenEventCache.get(pMenuItem);

        if (ehEventHandler != null)
        {
        	// A failing listener is logged and does not stop the cache update or change the
        	// returned old screen.
        	try
			{
        		ehEventHandler.dispatchEvent(new Object[] { sNewScreen });
			}
			catch (Throwable ea)
			{
				LoggerFactory.getInstance(MobileMenuCache.class).error(ea);
			}
        }
        
        return sOldScreen;
    }
    
    /**
     * Gets the current screen by the given screen name.
     * 
     * @param pMenuItem the mobile menu item
     * @return the current screen or <code>null</code> if no previous screen was found
     */
    public static String getCurrentScreen(String pMenuItem)
    {
    	if (hmpPreviewScreens == null || StringUtil.isEmpty(pMenuItem))
		{
			return null;
		}
    	
        return hmpPreviewScreens.get(pMenuItem);
    }
    
    /**
     * Gets the eventhandler for the given id. If none was found, creates one.
     * 
     * @param pMenuItem the ID
     * 
     * @return the {@link MenuCacheHandler}
     */
    public static MenuCacheHandler<IPreviewScreenChangedListener> eventPreviewScreenChanged(String pMenuItem)
    {
    	 // The get-then-put sequence is not atomic, so two concurrent callers may each create a
    	 // handler, and only the second one stays registered.
    	 MenuCacheHandler<IPreviewScreenChangedListener> ehEventHandler = htPreviewScreenEventCache.get(pMenuItem);
    	
    	 if (ehEventHandler == null)
    	 {
    		 ehEventHandler = new MenuCacheHandler<IPreviewScreenChangedListener>(IPreviewScreenChangedListener.class);
    		 htPreviewScreenEventCache.put(pMenuItem, ehEventHandler);
    	 }
    	
    	 return ehEventHandler;
    }
}
