package com.obnodor.visionx;

import com.obnodor.apps.projx.ProjX;
import com.obnodor.util.ArrayUtil;

import jvx.rad.application.ILauncher;
import jvx.rad.application.genui.UILauncher;
import jvx.rad.genui.UIComponent;
import jvx.rad.genui.container.UIToolBar;
import jvx.rad.ui.IComponent;
import jvx.rad.ui.container.IToolBar;
import jvx.rad.util.TranslationMap;

/**
 * Special implementation of the {@link UILauncher} class.
 * The {@link IToolBar} methods will be delegated to the internal {@link EmbeddedApplication}.
 */
class EmbeddedLauncher extends UILauncher
{

	/**
	 * The list of tool bars which are part of this launcher window.
	 */
	private ArrayUtil<UIComponent<?>> toolBars = new ArrayUtil<UIComponent<?>>();

	/**
	 * The embedded application this launcher window belongs to.
	 */
	final EmbeddedApplication application;

	/**
	 * Creates a new {@link UILauncher} wrapper for the embedded application.
	 * 
	 * @param application_p the embedded application
	 * @param launcher_p the launcher resource which is wrapped
	 */
	EmbeddedLauncher(EmbeddedApplication application_p, ILauncher launcher_p)
	{
		super(launcher_p);

		application = application_p;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void addToolBar(IToolBar toolbar_p)
	{
		// The application keeps the real tool bar list; this launcher only tracks the UIComponent
		// ones so it can reparent and translate them.
		application.addToolBar(toolbar_p);
		
		if (toolbar_p instanceof UIComponent<?>)
		{
			toolBars.add((UIComponent<?>)toolbar_p);
			// Parenting to this launcher lets the tool bar resolve the launcher and its
			// translation through the parent chain.
			toolbar_p.setParent(this);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void addToolBar(IToolBar toolbar_p, int position_p)
	{
		application.addToolBar(toolbar_p, position_p);

        if (toolbar_p instanceof UIComponent<?>)
        {
        	// A negative position appends, matching the append-style overload above.
        	if (position_p < 0)
        	{
        		toolBars.add((UIComponent<?>)toolbar_p);
        	}
        	else
        	{
        		toolBars.add(position_p, (UIComponent<?>)toolbar_p);
        		
        	}
        			
        	toolbar_p.setParent(this);
        }
	}

	/**
	 * {@inheritDoc}
	 */
	public IToolBar getToolBar(int position_p)
	{
		return application.getToolBar(position_p);
	}

	/**
	 * {@inheritDoc}
	 */
	public int getToolBarArea()
	{
		return application.getToolBarArea();
	}

	/**
	 * {@inheritDoc}
	 */
	public int getToolBarCount()
	{
		return application.getToolBarCount();
	}

	/**
	 * {@inheritDoc}
	 */
	public int indexOfToolBar(IToolBar toolbar_p)
	{
		return application.indexOfToolBar(toolbar_p);
	}

	/**
	 * {@inheritDoc}
	 */
	public void removeAllToolBars()
	{
		// Before removal every tracked tool bar is handed back to the application's launcher, so
		// none keeps a parent pointing at this wrapper.
		for (UIComponent<?> uiToolBar : toolBars)
		{
			((UIToolBar)uiToolBar).setParent(application.launcher);
		}
    	
		application.removeAllToolBars();
    	
    	toolBars.clear();
	}

	/**
	 * {@inheritDoc}
	 */
	public void removeToolBar(int position_p)
	{
		// The local list is read before the application removes the entry, because both lists are
		// indexed by the same position.
		UIComponent<?> uiComponent = toolBars.get(position_p);
		
		if (uiComponent != null)
		{
			uiComponent.setParent(application.launcher);
		}
		
		application.removeToolBar(position_p);
		
    	toolBars.remove(position_p);
	}

	/**
	 * {@inheritDoc}
	 */
	public void removeToolBar(IToolBar toolbar_p)
	{
		// Only tool bars that this launcher tracks get reparented; others are just forwarded to
		// the application.
		if (toolBars.contains(toolbar_p) && toolbar_p instanceof UIToolBar)
		{
			toolbar_p.setParent(application.launcher);
		}
		
		application.removeToolBar(toolbar_p);
		
    	toolBars.remove(toolbar_p);
	}

	/**
	 * {@inheritDoc}
	 */
	public void setToolBarArea(int position_p)
	{
		application.setToolBarArea(position_p);
	}

	/**
	 * {@inheritDoc}
	 */
	public void updateTranslation()
	{
		super.updateTranslation();

		// Tracked tool bars are translated explicitly after the launcher itself.
		for (UIComponent<?> uiToolBar : toolBars)
		{
			((UIToolBar)uiToolBar).updateTranslation();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void setTranslation(TranslationMap map_p)
	{
		// With automatic translation off, the map is only kept in the application so it can be
		// applied later.
		if (application.automaticTranslation)
		{
			super.setTranslation(map_p);
			
			// additionally update translation of embedded desktop  
			if (application.application instanceof ProjX projX)
			{
				projX.getDesktopPane().setTranslation(map_p);
			}

			// Clearing the saved map means a later switch to automatic translation does not
			// reapply an older map.
			application.savedTranslation = null;
		}
		else
		{
			application.savedTranslation = map_p;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void dispose()
	{
		super.dispose();
		
		// The wrapped launcher gets itself back as event source, so events no longer report this
		// wrapper.
		if (uiResource != null)
		{
			uiResource.setEventSource((IComponent)uiResource);
		}
		
		// References are dropped so a disposed wrapper holds neither the resource nor its parent
		// and children.
		uiResource = null;
		parent     = null;

		components.clear();
	}

}
