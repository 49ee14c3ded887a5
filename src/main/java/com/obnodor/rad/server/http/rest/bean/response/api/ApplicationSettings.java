package com.obnodor.rad.server.http.rest.bean.response.api;

import java.util.List;
import java.util.Map;

/**
 * The global settings of an application.
 */
public class ApplicationSettings extends NamedResponse
{
	/** the bean name of this object. */
	public static final String NAME = "applicationSettings";

	/** The desktop elements object. */
	private List<Map<String, Object>> desktop;
	
	/**
	 * Initializes a new instance of {@code ApplicationSettings}.
	 */
	public ApplicationSettings()
	{
		setName(NAME);
	}
	
	/**
	 * Sets whether the save button is visible.
	 *
	 * @param pVisible <code>true</code> to show the save button, <code>false</code> otherwise
	 */
	public void setSaveVisible(boolean pVisible)
	{
		// Button flags use short keys without the "Visible" suffix: "save", "reload", "rollback",
		// "changePassword", "menuBar", "toolBar", "home", "logout" and "userSettings".
		put("save", pVisible);
	}
	
	/**
	 * Checks whether the save button is visible.
	 *
	 * @return <code>true</code> to show the save button, <code>false</code> otherwise
	 */
	public boolean isSaveVisible()
	{
		return getBoolean("save");
	}

	/**
	 * Sets whether the reload button is visible.
	 *
	 * @param pVisible <code>true</code> to show the reload button, <code>false</code> otherwise
	 */
	public void setReloadVisible(boolean pVisible)
	{
		put("reload", pVisible);
	}
	
	/**
	 * Checks whether the reload button is visible.
	 *
	 * @return <code>true</code> to show the reload button, <code>false</code> otherwise
	 */
	public boolean isReloadVisible()
	{
		return getBoolean("reload");
	}

	/**
	 * Sets whether the rollback button is visible.
	 *
	 * @param pVisible <code>true</code> to show the rollback button, <code>false</code> otherwise
	 */
	public void setRollbackVisible(boolean pVisible)
	{
		put("rollback", pVisible);
	}
	
	/**
	 * Checks whether the rollback button is visible.
	 *
	 * @return <code>true</code> to show the rollback button, <code>false</code> otherwise
	 */
	public boolean isRollbackVisible()
	{
		return getBoolean("rollback");
	}

	/**
	 * Sets whether the changePassword button is visible.
	 *
	 * @param pVisible <code>true</code> to show the changePassword button, <code>false</code> otherwise
	 */
	public void setChangePasswordVisible(boolean pVisible)
	{
		put("changePassword", pVisible);
	}
	
	/**
	 * Checks whether the changePassword button is visible.
	 *
	 * @return <code>true</code> to show changePassword button, <code>false</code> otherwise
	 */
	public boolean isChangePasswordVisible()
	{
		return getBoolean("changePassword");
	}

	/**
	 * Sets whether the menu bar is visible.
	 *
	 * @param pVisible <code>true</code> to show the menu bar, <code>false</code> otherwise
	 */
	public void setMenuBarVisible(boolean pVisible)
	{
		put("menuBar", pVisible);
	}
	
	/**
	 * Checks whether the menu bar is visible.
	 *
	 * @return <code>true</code> to show the menu bar, <code>false</code> otherwise
	 */
	public boolean isMenuBarVisible()
	{
		return getBoolean("menuBar");
	}

	/**
	 * Sets whether the tool bar is visible.
	 *
	 * @param pVisible <code>true</code> to show the tool bar, <code>false</code> otherwise
	 */
	public void setToolBarVisible(boolean pVisible)
	{
		put("toolBar", pVisible);
	}
	
	/**
	 * Checks whether the tool bar is visible.
	 *
	 * @return <code>true</code> to show the tool bar, <code>false</code> otherwise
	 */
	public boolean isToolBarVisible()
	{
		return getBoolean("toolBar");
	}
	
	/**
	 * Sets the desktop pane elements.
	 * 
	 * @param pComponents the desktop pane elements (containing name, text, enabled and actionCommand)
	 */
	public void setDesktop(List<Map<String, Object>> pComponents)
	{
		// The list is kept in a field as well as put on the bean. getDesktop can then hand back
		// the very list passed in here.
		desktop = pComponents;
		
		put("desktop", pComponents);
	}
	
	/**
	 * Gets the desktop pane elements.
	 * 
	 * @return the desktop components, a list of at least name and text property
	 */
	public List<Map<String, Object>> getDesktop()
	{
		// The field takes priority. If setDesktop was never called on this instance, the value is
		// read from the "desktop" entry instead.
		if (desktop != null)
		{
			return desktop;
		}

		// Each element is a map with at least name and text, per the method doc.
		return (List<Map<String, Object>>)get(Map.class, "desktop");
	}

	/**
	 * Sets whether the home button is visible.
	 *
	 * @param pVisible <code>true</code> to show home button, <code>false</code> otherwise
	 */
	public void setHomeVisible(boolean pVisible)
	{
		put("home", pVisible);
	}
	
	/**
	 * Checks whether the home button is visible.
	 *
	 * @return <code>true</code> to show home button, <code>false</code> otherwise
	 */
	public boolean isHomeVisible()
	{
		return getBoolean("home");
	}

	/**
	 * Sets whether the logout button is visible.
	 *
	 * @param pVisible <code>true</code> to show logout button, <code>false</code> otherwise
	 */
	public void setLogoutVisible(boolean pVisible)
	{
		put("logout", pVisible);
	}
	
	/**
	 * Checks whether the logout button is visible.
	 *
	 * @return <code>true</code> to show logout button, <code>false</code> otherwise
	 */
	public boolean isLogoutVisible()
	{
		return getBoolean("logout");
	}

	/**
	 * Sets whether the user settings button is visible.
	 *
	 * @param pVisible <code>true</code> to show user settings button, <code>false</code> otherwise
	 */
	public void setUserSettingsVisible(boolean pVisible)
	{
		put("userSettings", pVisible);
	}
	
	/**
	 * Checks whether the user settings button is visible.
	 *
	 * @return <code>true</code> to show user settings button, <code>false</code> otherwise
	 */
	public boolean isUserSettingsVisible()
	{
		return getBoolean("userSettings");
	}
	
	/**
	 * Sets the color scheme.
	 *
	 * @param pColors the colors
	 */
	public void setColors(Map<String, String> pColors)
	{
		// The color map is stored under "colors" as given. Its keys are not validated.
		put("colors", pColors);
	}
	
	/**
	 * Gets the color scheme.
	 *
	 * @return the colors
	 */
	public Map<String, String> getColors()
	{
		return (Map<String, String>)get(String.class, "colors");
	}
	
}
