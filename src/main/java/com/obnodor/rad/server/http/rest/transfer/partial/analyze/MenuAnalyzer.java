package com.obnodor.rad.server.http.rest.transfer.partial.analyze;

import com.obnodor.apps.projx.Menu;
import com.obnodor.apps.projx.ProjX;
import com.obnodor.rad.server.http.rest.ApplicationResource;
import com.obnodor.rad.server.http.rest.MobileLauncher;
import com.obnodor.rad.server.http.rest.Util;
import com.obnodor.rad.server.http.rest.bean.application.ui.ListEntry;
import com.obnodor.rad.server.http.rest.bean.application.ui.MenuEntry;
import com.obnodor.rad.server.http.rest.bean.request.ApplicationRequest;
import com.obnodor.rad.server.http.rest.bean.response.ApplicationResponse;
import com.obnodor.rad.server.http.rest.bean.response.api.MenuView;
import com.obnodor.rad.server.http.rest.bean.response.api.ViewResponse;
import com.obnodor.rad.server.http.rest.transfer.base.analyze.AbstractAnalyzer;
import com.obnodor.rad.server.http.rest.util.UINavigator;
import com.obnodor.rad.ui.web.impl.WebImage;
import com.obnodor.util.ArrayUtil;
import com.obnodor.util.type.StringUtil;

import java.util.List;

import jvx.rad.application.genui.RemoteWorkScreenApplication;
import jvx.rad.genui.UIComponent;
import jvx.rad.remote.AbstractConnection;
import jvx.rad.ui.IContainer;
import jvx.rad.ui.IImage;
import jvx.rad.ui.component.IButton;
import jvx.rad.ui.menu.IMenu;
import jvx.rad.ui.menu.IMenuItem;

/**
 * The <code>MenuAnalyzer</code> searches for {@link jvx.rad.ui.menu.IMenuItem}s and tool bar buttons in the application menu.
 */
public class MenuAnalyzer extends AbstractAnalyzer
{
	
	/**
	 * Creates a new instance of <code>MenuAnalyzer</code>.
	 *
	 * @param pResource the application resource
	 * @param pRequest the application request
	 */
	protected MenuAnalyzer(ApplicationResource pResource, ApplicationRequest pRequest)
	{
		super(pResource, pRequest);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void analyze(List<ApplicationResponse> pResponse) throws Throwable
	{
		MobileLauncher launcher = getLauncher();
		
		RemoteWorkScreenApplication app = ((RemoteWorkScreenApplication)launcher.getApplication());
		AbstractConnection con = app.getConnection();
		
		// The menu is only sent while the application's connection exists and is open. Otherwise
		// this analyzer adds nothing to the response list.
		if (con != null && con.isOpen())
		{
			analyzeMenu(pResponse, app);
		}
	}

	/**
	 * Analyze menu items and send them as response.
	 * 
	 * @param pResponse the list of responses
	 * @param pApplication the application
	 */
	private void analyzeMenu(List<ApplicationResponse> pResponse,
							 RemoteWorkScreenApplication pApplication)
	{
		pResponse.add(createView(pApplication));
	}
	
	/**
	 * Creates a new view response bean for the given menu.
	 * 
	 * @param pApplication the application
	 * @return the view response
	 */
	protected ViewResponse createView(RemoteWorkScreenApplication pApplication)
	{
		MenuView view = new MenuView();
		view.setComponentId(Util.getComponentId(pApplication));
		
		MenuEntry menu;
		
		for (IMenuItem item : searchMenuItems(pApplication))
		{
			menu = new MenuEntry();
			// The id joins the action command and the component id with a colon. For example,
			// command "app.Screen" and id "M1" give "app.Screen:M1".
			menu.setComponentId(item.getActionCommand() + ":" +Util.getComponentId(item));
			menu.setGroup(getGroup(item));
			menu.setText(item.getText());
			menu.setImage(getImage(item.getImage()));
			menu.setClassName(formatClassName(item.getActionCommand()));
			menu.setNavigationName(UINavigator.toNavigationName(item.getActionCommand()));
			
			// Null means the item sets no "#flat" value, so the configured parameter below
			// decides.
			Boolean bFlat = null;
			
			// Optional properties
			if (item instanceof UIComponent)
			{
				menu.setSideBarText((String)((UIComponent)item).getObject("#sideBarText"));
				menu.setQuickBarText((String)((UIComponent)item).getObject("#quickBarText"));
				
				// An explicit "#flat" value on the item wins over the
				// "Application.Menu.groups.flat" parameter.
				bFlat = (Boolean)((UIComponent)item).getObject("#flat");
			}
			
			// Fall back to the configured flat groups or commands.
			if (bFlat == null)
			{
				// The parameter is read again for every item. An entry in the comma separated list
				// matches either the item's group or its full action command.
				List<String> liFlatGroups = StringUtil.separateList((String)pApplication.getParameter("Application.Menu.groups.flat"), ",", false);
				bFlat = liFlatGroups.contains(menu.getGroup()) || liFlatGroups.contains(item.getActionCommand());
			}
			
			menu.setFlat(bFlat);
			
			view.addEntry(menu);
		}
	
		// Tool bar entries are built after all menu entries. They carry no group, flat or side bar
		// values.
		for (IButton button : searchToolBarButtons(pApplication))
		{
			ListEntry list = new ListEntry();
			list.setComponentId(button.getActionCommand() + ":" + Util.getComponentId(button));
			list.setClassName(formatClassName(button.getActionCommand()));
			list.setText(button.getText());
			list.setImage(getImage(button.getImage()));
			list.setNavigationName(UINavigator.toNavigationName(button.getActionCommand()));
			
			view.addToolBarEntry(list);
		}
		
		return view;
	}
	
	/**
	 * Gets all valid menu items.
	 * 
	 * @param pApplication the application
	 * @return list with menu items
	 */
	protected List<IMenuItem> searchMenuItems(RemoteWorkScreenApplication pApplication)
	{
		ProjX projx = (ProjX)pApplication;
		
		Menu menu = projx.getMenu();
		
		List<IMenuItem> items = menu.getMenuItems();
		// Only items whose command holds a dot and that are UIComponents are kept. So with this
		// implementation, getGroup always reads "#group" for these items.
		List<IMenuItem> result = new ArrayUtil<IMenuItem>();
		
		IMenuItem item;
		for (int i = 0, cnt = items.size(); i < cnt; i++)
		{
			item = items.get(i);
			if (isValidScreenCommand(item.getActionCommand()) && item instanceof UIComponent)
			{
				result.add(item);
			}
		}
		
		return result;
	}
	
	/**
	 * Gets all buttons in the tool bar.
	 *
	 * @param pApplication the application
	 * @return list with tool bar buttons
	 */
	protected List<IButton> searchToolBarButtons(RemoteWorkScreenApplication pApplication)
	{
		ProjX projx = (ProjX)pApplication;
		
		Menu menu = projx.getMenu();
		
		List<IButton> liToolBar = menu.getToolBarButtons();
		// Matched quick bar buttons are removed from this list, so each one can replace at most
		// one tool bar button.
		List<IButton> liQuickBar = new ArrayUtil<IButton>(menu.getQuickBarButtons());
		
		List<IButton> result = new ArrayUtil<IButton>();

		IButton button;
		String sCommand;
		
		for (int i = 0, cnt = liToolBar.size(); i < cnt; i++)
		{
			button = liToolBar.get(i);
			sCommand = button.getActionCommand();
			if (isValidScreenCommand(sCommand))
			{
				boolean found = false;
				
				// The loop ends on the first match. The index shift caused by the removal is never
				// reached.
				for (int j = 0, cntj = liQuickBar.size(); j < cntj && !found; j++)
				{
					if (sCommand.equals(liQuickBar.get(j).getActionCommand()))
					{
						// Prefer quickbar buttons.
						result.add(liQuickBar.remove(j));
						found = true;
					}
				}
				
				// The result keeps the tool bar order. A quick bar button whose command is not on
				// the tool bar is never returned.
				if (!found)
				{
					result.add(button);
				}
			}
		}

		return result;
	}
	
	/**
	 * Is the given action command a valid screen command.
	 * 
	 * @param pActionCommand the action command
	 * @return {@code true} if the command could be opened as screen
	 */
	protected boolean isValidScreenCommand(String pActionCommand)
	{
		// A null command is rejected. "Screen" is rejected and "app.Screen" is accepted.
		return pActionCommand != null && pActionCommand.indexOf(".") >= 0;
	}
	
	/**
	 * Gets the mapping from the given image.
	 * 
	 * @param pImage the image
	 * @return the mapped image path
	 */
	protected String getImage(IImage pImage)
	{
		// A missing image yields null instead of a mapping.
		if (pImage != null)
		{
			return WebImage.getImageMapping(pImage.getImageName());
		}
		
		return null;
	}
	
	/**
	 * Gets the group name.
	 * 
	 * @param pItem the menu item
	 * @return the group name
	 */
	protected String getGroup(IMenuItem pItem)
	{
		if (pItem instanceof UIComponent)
		{
			return (String)((UIComponent)pItem).getObject("#group");
		}
		else
		{
			// Builds the path from the outermost to the innermost menu. For example, an item in
			// "File" inside "Main" gives "Main/File". The walk stops at the first parent that is
			// not an IMenu, so an item with no menu parent gives "".
			StringBuilder sb = new StringBuilder();
			
			IContainer cont = pItem.getParent();
			
			while (cont instanceof IMenu)
			{
				if (sb.length() > 0)
				{
					sb.insert(0, "/");
				}
				sb.insert(0, ((IMenu)cont).getText());
				
				cont = cont.getParent();
			}
			
			return sb.toString();
		}
	}
	
	/**
	 * Formats the class name by removing parameter names.
	 * 
	 * @param pActionCommand the action command
	 * @return the fully qualified class name
	 */
	protected String formatClassName(String pActionCommand)
	{
		String result = pActionCommand;
		
		// Commands without a dot are returned unchanged, even if they contain "?". For example,
		// "app.Screen?id=1" becomes "app.Screen".
		if (pActionCommand != null && pActionCommand.indexOf('.') >= 0)
		{
			int iPos = pActionCommand.indexOf("?");
			
			if (iPos >= 0)
			{
				result = pActionCommand.substring(0, iPos);
			}
		}
		
		return result;
	}
	
}	// MenuAnalyzer
