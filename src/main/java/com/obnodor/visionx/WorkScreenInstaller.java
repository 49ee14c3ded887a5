/*
 * Gives subclasses SQL helpers that register a work screen class in WORKSCREENS, grant it to a
 * role, and remove it again. The shorter addWorkScreen overloads fill in defaults: the sidebar
 * text comes from the text, the sidebar image from the image, the web sidebar image is null, and
 * mobile is enabled.
 */
package com.obnodor.visionx;

import com.obnodor.util.ArrayUtil;
import com.obnodor.visionx.api.IContext;
import com.obnodor.visionx.api.IDBConnector;

import java.sql.Timestamp;
import java.util.List;

/**
 * Abstract install and uninstall operations for WorkScreens
 */
abstract class WorkScreenInstaller
{
	
	protected void addWorkScreen(IContext context, String classname, String structure, String text, String image) throws Exception
	{
		addWorkScreen(context, classname, structure, text, text, image, image, null, true);
	}
	
	protected void addWorkScreen(IContext context, String classname, String structure, String text, String sidebarText, String image) throws Exception
	{
		addWorkScreen(context, classname, structure, text, sidebarText, image, image, null, true);
	}
		
	protected void addWorkScreen(IContext context, String classname, String structure, String text, String sidebarText, String image, String sidebarImage, String webSidebarImage) throws Exception
	{
		addWorkScreen(context, classname, structure, text, sidebarText, image, sidebarImage, webSidebarImage, true);
	}
		
	protected void addWorkScreen(IContext context, String classname, String structure, String text, String sidebarText, String image, String sidebarImage, String webSidebarImage, boolean mobileEnabled) throws Exception
	{
		IDBConnector c = context.getDBConnection();
		// A row is only inserted when no work screen with this class name exists. Otherwise the
		// existing ID is reused and only the role grant is checked.
		Object id = c.executeSqlFirst("select ID from WORKSCREENS where CLASSNAME = ?", classname);
		if (id == null)
		{
			// The next sequence is one above the current maximum, or 0 for an empty table. For
			// example, a maximum of 4 gives 5.
			Object sequence = c.executeSqlFirst("select case when max(SEQUENCE) is null then 0 else max(SEQUENCE)+1 end from WORKSCREENS");
			ArrayUtil params = new ArrayUtil();
			params.add(text);
			params.add(sidebarText);
			params.add(classname);
			params.add(structure);
			params.add(image);
			params.add(sidebarImage);
			params.add(webSidebarImage);
			params.add(sequence);
			StringBuilder sbu = new StringBuilder();
			StringBuilder sbv = new StringBuilder();
			// Only when mobile is disabled are the ENV_MOBILE column and its "N" parameter
			// appended. Otherwise that column gets no value from this insert.
			if (!mobileEnabled)
			{
				sbu.append(", ENV_MOBILE");
				sbv.append(", ?");
				params.add("N");
			}
			c.executeSqlAll("insert into WORKSCREENS(TEXT, SIDEBAR_TEXT, CLASSNAME, MENU_STRUCTURE, IMAGE, SIDEBAR_IMAGE, WEB_SIDEBAR_IMAGE, SEQUENCE"+sbu+") VALUES(?, ?, ?, ?, ?, ?, ?, ?"+sbv+")", params.toArray(new Object[params.size()]));	
			// The new ID is not returned by the insert, so it is read back by text and class name.
			id = c.executeSqlFirst("select ID from WORKSCREENS where TEXT = ? and CLASSNAME = ?", text, classname);
		}
		// The grant goes to the role named "Administrator" or, if there is none, to the role with
		// the lowest ID.
		Object userId = c.executeSqlFirst("select ID from ROLES where NAME = ?", "Administrator");
		if (userId == null)
		{
			userId = c.executeSqlFirst("select min(r.ID) from ROLES r");
		}
		// The link row is inserted only if it is missing, so repeated calls create no duplicate
		// grants. It is stamped with "VISIONX" and the current time.
		if (c.executeSqlFirst("select ID from ROLE_WOSC where ROLE_ID = ? and WOSC_ID = ?", userId, id) == null)
		{
			Timestamp now = new Timestamp(System.currentTimeMillis());
			c.executeSqlAll("insert into ROLE_WOSC (ROLE_ID, WOSC_ID, CREATED_BY, CREATED_ON, CHANGED_BY, CHANGED_ON) VALUES (?, ?, ?, ?, ?, ?)", userId, id, "VISIONX", now, "VISIONX", now);
		}
	}
	
	protected void removeWorkScreen(IContext context, String classname) throws Exception
	{
		IDBConnector c = context.getDBConnection();
		// The role links are deleted for each matching ID before the work screen rows themselves.
		List list = c.executeSqlAll("select ID from WORKSCREENS where CLASSNAME = ?", classname);
		if (list != null)
		{
			for (Object row : list)
			{
				c.executeSqlAll("delete from ROLE_WOSC where WOSC_ID = ?", row);
			}
			c.executeSqlAll("delete from WORKSCREENS where CLASSNAME = ?", classname);
		}
	}
}
