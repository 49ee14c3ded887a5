/*
 * Shows work screens inside a Vaadin portlet UI, either as internal frames or as one panel with a
 * navigation bar, depending on the window mode read from the application setup. The first screen
 * passed to createContainer becomes the root screen. In "window" mode, every later screen goes to
 * a frame manager that is created on first need. In the other modes, each created panel container
 * is recorded, in order, in a navigation list. Activating a panel container replaces the whole UI
 * content with the panel built by createScreenPanel, and destroying a container removes its entry
 * and may reopen the screen before it.
 */
package com.obnodor.apps.vaadin.portlet;

import com.obnodor.apps.projx.InternalFrameWorkScreenManager;
import com.obnodor.apps.projx.ProjX;
import com.obnodor.apps.vaadin.PanelWorkScreenManager;
import com.obnodor.rad.ui.vaadin.ext.ui.SimplePanel;
import com.obnodor.util.ArrayUtil;
import com.vaadin.ui.Component;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;

import java.util.List;

import jvx.rad.application.IContent;
import jvx.rad.application.IWorkScreen;
import jvx.rad.application.IWorkScreenApplication;
import jvx.rad.genui.UIDimension;
import jvx.rad.genui.component.UIButton;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.ui.IContainer;
import jvx.rad.ui.component.IButton;
import jvx.rad.ui.container.IInternalFrame;
import jvx.rad.ui.event.UIActionEvent;

public class PortletWorkScreenManager extends PanelWorkScreenManager
{
	/** the workscreen handled by the panel. */ 
	private IWorkScreen workscreen;
	
	/** if screenmode is window maybe child workscreens must handled */
	private InternalFrameWorkScreenManager frameManager;
	
	/** the navigation list */
	private List<Navigator> liNavigation = new ArrayUtil();
	
	/** automatic close */
	private boolean bAutomaticClose = false;
	
	/**
	 * Sets the title of specified container.
	 *
	 * @param pContainer The container.
	 * @param pTitle The title.
	 */
	public void setTitle(IContainer pContainer, String pTitle) 
	{
		// Internal frames hold their own title; a panel container shows its title on its
		// navigation button instead.
		if (pContainer instanceof IInternalFrame)
		{
			((IInternalFrame)pContainer).setTitle(pTitle);
		}
		else
		{
			IButton but = getNavigationButton(pContainer);
			
			// With no button, because the container is untracked or no navigation bar was built
			// yet, the title is silently dropped.
			if (but != null)
			{
				but.setText(pTitle);
			}
		}
	}
	
	/**
	 * Creates a container for the given workscreen.
	 *
	 * @param pScreen Work screen to show.
	 * @param pModality The modality.
	 * @return The container.
	 */
	@Override
	public IContainer createContainer(IWorkScreen pScreen, IWorkScreenApplication.Modality pModality)
	{
		// bInit records whether this call made pScreen the root, so that a failure below can undo
		// it.
		boolean bInit = workscreen == null;
		
		if (bInit)
		{
			this.workscreen = pScreen;
		}
		
		try
		{
			ProjX projx = getApplication();
			String sMode = PortletApplicationSetup.getWindowMode(projx);
			boolean bWindowMode = "window".equals(sMode);
			
			// In window mode only the root screen gets a panel; every other screen opens as an
			// internal frame.
			if (bWindowMode && pScreen != workscreen)
			{
				// The frame manager must be initialised with the application before its first
				// createContainer call.
				if (frameManager == null)
				{
					frameManager = new InternalFrameWorkScreenManager();
					frameManager.init(projx);
				}
				
				return (IInternalFrame)frameManager.createContainer(pScreen, pModality);
			}
			
			Navigator navi;
			
			// The entry is added with a null container and filled in only after
			// super.createContainer returns.
			if (!bWindowMode)
			{
				navi = new Navigator(null, pScreen);
				liNavigation.add(navi);
			}
			else
			{
				navi = null;
			}
			
			try
			{
				IContainer cont = super.createContainer(pScreen, pModality);
				
				if (navi != null)
				{
					navi.container = cont;
				}
				
				return cont;
			}
			catch (RuntimeException re)
			{
				// This drops the entry again, so a failed creation leaves the navigation list as
				// it was before the call.
				liNavigation.remove(navi);
				throw re;	
			}
		} 
		catch (RuntimeException re)
		{
			if (bInit)
			{
				// if the container creation fails, reset this field to NULL
				workscreen = null;
			}
			
			throw re;
		}
	}

	/**
	 * Activates the given container.
	 * 
	 * @param pContainer the container to be activated.
	 */
	@Override
	public void activate(IContainer pContainer) 
	{
		super.activate(pContainer);
		
		// Other containers go the panel way; for these, the first child must be a UIPanel that
		// wraps a SimplePanel.
		if (pContainer instanceof IInternalFrame && frameManager != null)
		{
			frameManager.activate(pContainer);
		}
		else
		{
			ProjX projx = getApplication();
			UI ui = (UI)projx.getLauncher().getResource();
			UIPanel panel = (UIPanel)pContainer.getComponent(0);
			ui.setContent(createScreenPanel((SimplePanel)panel.getResource(), PortletApplicationSetup.isLivePreview(projx), PortletApplicationSetup.getWindowMode(projx)));
		}
	}
	
	/**
	 * Destroys a container which was created earlier.
	 * 
	 * @param pContainer the container previously been created by the <code>createContainer</code> method.
	 */
	@Override
	public void destroyContainer(IContainer pContainer)
	{
		if (pContainer instanceof IInternalFrame)
		{
			if (frameManager != null)
			{
				frameManager.destroyContainer(pContainer);
			}
			else
			{
				((IInternalFrame)pContainer).dispose();
			}
		}
		else
		{
			// Identity search for the container's entry; iPos stays -1 when the container is not
			// tracked.
			int iPos = -1;
			int cnt = liNavigation.size();
			
			for (int i=0; i<cnt && iPos == -1; i++)
			{
				if (liNavigation.get(i).container == pContainer)
				{
					iPos = i; 
				}
			}
			
			// Example: with entries A, B, C, destroying C's container gives iPos 2. C is removed
			// and, unless automatic close is on, B's class is opened again.
			if (iPos > 0)
			{
				Navigator navi = liNavigation.get(iPos - 1);
				liNavigation.remove(iPos);
				
				if (!bAutomaticClose)
				{
					try
					{
						getApplication().openWorkScreen(navi.screen.getClass().getName());
					}
					catch (Throwable th)
					{
						getApplication().handleException(th);
					}
				}
			}
			else
			{
				// Only with automatic close is the first entry removed and the UI emptied; in
				// every case here the root is reset, so the next created screen becomes the new
				// root.
				if (iPos == 0 && bAutomaticClose)
				{
					liNavigation.remove(iPos);
					UI ui = (UI)getApplication().getLauncher().getResource();
					ui.setContent(null);
					
				}
				workscreen = null;
			}
		}
	}
	
	/**
	 * Gets the title of specified container.
	 *
	 * @param pContainer The container.
	 * @return The title.
	 */
	@Override
	public String getTitle(IContainer pContainer) 
	{
		if (pContainer instanceof IInternalFrame)
		{
			return ((IInternalFrame)pContainer).getTitle();
		}
		else
		{
			IButton but = getNavigationButton(pContainer);
			
			if (but != null)
			{
				return but.getText();
			}
		}
		
		// Reached for panel containers without a navigation button.
		return super.getTitle(pContainer);
	}
	
	/**
	 * Destroys this workscreen manager.
	 */
	@Override
	public void destroy() 
	{
		super.destroy();
		
		workscreen = null;
		liNavigation.clear();
	}
	
	/**
	 * Configures a container which is shown by this workscreen manager.
	 * 
	 * @param pProjX the application.
	 * @param pContainer the container to display.
	 * @param pContent the data from container.
	 */	
	@Override
	public void doConfigureContainer(ProjX pProjX, IContainer pContainer, IContent pContent) 
	{
		// Work screens in internal frames use their preferred size, or 660 by 510 if none is set,
		// and are centred on the desktop pane.
		if (pContent instanceof IWorkScreen && pContainer instanceof IInternalFrame)
		{
			if (!pContent.isPreferredSizeSet())
			{
				pContainer.setPreferredSize(new UIDimension(660, 510));
			}
			else
			{
				pContainer.setPreferredSize(pContent.getPreferredSize());
			}
			
			((IInternalFrame)pContainer).centerRelativeTo(pProjX.getDesktopPane());
		}
		else
		{
			super.doConfigureContainer(pProjX, pContainer, pContent);
		}
	}
	
	/**
	 * Returns the bare panel when live preview is off and the mode is window or embedded_nomenu.
	 * In all other cases it stacks optional toolbars above the panel in a vertical layout, and the
	 * panel takes the remaining space.
	 */
	private Component createScreenPanel(SimplePanel pPanel, boolean pLivePreview, String pWindowMode)
	{
		if (!pLivePreview && ("window".equals(pWindowMode) || "embedded_nomenu".equals(pWindowMode)))
		{
			return pPanel;
		}
		else
		{
			VerticalLayout vlayout = new VerticalLayout();   // main layout vertical
			vlayout.setMargin(false);
			vlayout.setSpacing(false);
			vlayout.setStyleName("workscreenoptions");
			
			UIButton butReload = null;
			
			if (pLivePreview)  // create top toolbar
			{
				CssLayout csslayout = new CssLayout();  // toolbar
				csslayout.setStyleName("livepreview-options");
				
				// The toolbar gets the style firstoption when the mode is neither window nor
				// embedded_nomenu, and lastoption otherwise.
				if (!"window".equals(pWindowMode) && !"embedded_nomenu".equals(pWindowMode))
				{
					csslayout.addStyleName("firstoption");
				}
				else
				{
					csslayout.addStyleName("lastoption");
				}
				
				butReload = new UIButton();
				butReload.setText("Reload");
				// The reload action calls doLiveReload on the launcher object registered as
				// "setup".
				butReload.eventAction().addListener(getApplication().getLauncher().getObject("setup"), "doLiveReload");
				butReload.setTranslation(getApplication().getLauncher().getTranslation());
				
				csslayout.addComponent((Component)butReload.getResource());
				
				vlayout.addComponent(csslayout);
			}
			
			if ("embedded".equals(pWindowMode))
			{
				CssLayout cssWorkScreenNavigation = new CssLayout();  // toolbar
				cssWorkScreenNavigation.setStyleName("workscreen-navigation");
				cssWorkScreenNavigation.addStyleName("lastoption");
				
				Label lblNav = new Label("|");
				lblNav.setStyleName("navigation-start");
				lblNav.setSizeUndefined();
				
				cssWorkScreenNavigation.addComponent(lblNav);
				
				Label lblSeparator;
				UIButton button;
				
				ProjX projx = getApplication();
				
				// Each button's action command is the screen's class name, which
				// doOpenEmbeddedWorkScreen opens. The button is stored in its entry so that
				// setTitle and getTitle can reach it.
				for (Navigator navi : liNavigation)
				{
					button = new UIButton();
					button.setText(projx.getTitle(navi.screen));
					button.setActionCommand(navi.screen.getClass().getName());
					button.eventAction().addListener(this, "doOpenEmbeddedWorkScreen");
					button.setTranslation(projx.getLauncher().getTranslation());
					button.setFocusable(false);
					
					navi.button = button;
					
					cssWorkScreenNavigation.addComponent((Component)button.getResource());
					
					button.addNotify();
					
					lblSeparator = new Label(" | ");
					lblSeparator.setStyleName("navigation-separator");
					lblSeparator.setSizeUndefined();
					
					cssWorkScreenNavigation.addComponent(lblSeparator);
				}
				
				vlayout.addComponent(cssWorkScreenNavigation);
				
				// With only the root screen open, the bar is built but hidden.
				cssWorkScreenNavigation.setVisible(liNavigation.size() > 1);
			}
			
			vlayout.addComponent(pPanel); // add the contents
			vlayout.setExpandRatio(pPanel, 1.0f);
			
			if (butReload != null)
			{
				butReload.addNotify();
			}
			
			return vlayout;
		}
	}
	
	/**
	 * Handles clicks on navigation buttons; exceptions from opening the screen propagate to the
	 * caller.
	 */
	public void doOpenEmbeddedWorkScreen(UIActionEvent pEvent) throws Throwable
	{
		String sClass = pEvent.getActionCommand();
		
		getApplication().openWorkScreen(sClass);
	}

	/**
	 * When true, closing a later screen does not reopen the one before it, and closing the first
	 * entry clears the UI content.
	 */
	void setAutomaticClose(boolean pAutoClose)
	{
		bAutomaticClose = pAutoClose;
	}
	
	/**
	 * Finds the entry whose container is identical to pContainer and returns its button, which
	 * stays null until an embedded navigation bar has been built.
	 */
	protected IButton getNavigationButton(IContainer pContainer)
	{
		int iPos = -1;
		int cnt = liNavigation.size();
		
		for (int i=0; i<cnt && iPos == -1; i++)
		{
			if (liNavigation.get(i).container == pContainer)
			{
				iPos = i; 
			}
		}
		
		if (iPos >= 0)
		{
			Navigator navi = liNavigation.get(iPos);
			
			return navi.button;
		}
		
		return null;
	}
	
	
	/**
	 * One navigation entry: its container, which is null until creation succeeds, its work screen,
	 * and its bar button.
	 */
	private static final class Navigator
	{
		private IContainer container;
		private IWorkScreen screen;
		private IButton button;
		
		private Navigator(IContainer pContainer, IWorkScreen pScreen)
		{
			container = pContainer;
			screen = pScreen;
		}
		
	}
	
}
