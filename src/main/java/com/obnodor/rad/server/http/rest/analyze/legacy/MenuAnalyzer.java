package com.obnodor.rad.server.http.rest.analyze.legacy;

import com.obnodor.rad.server.http.rest.ApplicationResource;
import com.obnodor.rad.server.http.rest.Util;
import com.obnodor.rad.server.http.rest.bean.application.ui.legacy.Action;
import com.obnodor.rad.server.http.rest.bean.application.ui.legacy.MenuDataItem;
import com.obnodor.rad.server.http.rest.bean.request.ApplicationRequest;
import com.obnodor.rad.server.http.rest.bean.response.api.ViewResponse;
import com.obnodor.rad.server.http.rest.bean.response.api.legacy.MenuView;

import java.util.List;

import jvx.rad.application.genui.RemoteWorkScreenApplication;
import jvx.rad.ui.menu.IMenuItem;

/**
 * The <code>MenuAnalyzer</code> creates menu information resident in {@link IMenuItem} objects.
 *
 */
public class MenuAnalyzer extends com.obnodor.rad.server.http.rest.transfer.partial.analyze.MenuAnalyzer
{
    /**
     * Creates a new instance of <code>MenuAnalyzer</code> for retrieving menu structures from 
     * {@link IMenuItem} objects.
     * <p>
     * For each found menu item, its group, action and {@link IMenuItem#getImage() image} are evaluated, a menu data item 
     * is constructed and added to the menu view.
     * </p>
     *
     * @param pResource the application resource
     * @param pRequest the application request
     */
	public MenuAnalyzer(ApplicationResource pResource, ApplicationRequest pRequest)
	{
		super(pResource, pRequest);
	}
	
    /**
     * {@inheritDoc}
     */
	@Override
    protected ViewResponse createView(RemoteWorkScreenApplication pApplication)
	{
        MenuView view = new MenuView();        
        // The view takes the menu bar's component id, so client actions on the menu can be routed
        // back to the launcher's menu bar.
        view.setComponentId(Util.getComponentId(pApplication.getLauncher().getMenuBar()));
        
        List<IMenuItem> liItems = searchMenuItems(pApplication);
        
        // create menu data items
        MenuDataItem dataItem;
        
        for (IMenuItem item : liItems)
        {
			dataItem = new MenuDataItem();
			dataItem.setGroup(getGroup(item));
            // The action id joins the action command and the component id with a colon, e.g.
            // command "open" and id "M1" give "open:M1"; the id keeps items with the same command
            // apart.
            dataItem.setAction(new Action(item.getActionCommand() + ":" + Util.getComponentId(item), item.getText()));
            dataItem.setImage(getImage(item.getImage()));
			
		    view.addItem(dataItem);
        }
		
        return view;
	}
}
