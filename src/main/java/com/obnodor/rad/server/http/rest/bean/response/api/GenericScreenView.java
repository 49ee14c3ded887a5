package com.obnodor.rad.server.http.rest.bean.response.api;

import java.util.List;
import java.util.Map;

import jvx.rad.application.IWorkScreen;

/**
 * A <code>GenericScreenView</code> holds all data which belongs to an {@link IWorkScreen}.
 */
public class GenericScreenView extends ScreenView
{
	/** the name of this object. */
	public static final String NAME = "screen.generic";
	
	/** The changed components. */
	private List<Map<String, Object>> changes;
	
	/** The workscreen. */
	private IWorkScreen workscreen;
	
	/**
	 * Initializes a new instance of <code>GenericScreenView</code>.
	 */
	public GenericScreenView()
	{
		// Bean name "screen.generic" includes a dot, separating it from other screen views.
		setName(NAME);
	}

	/**
	 * Sets all components into the workscreen which are changed.
	 * 
	 * @param pComponents the components of the workscreen which have changes
	 */
	public void setChangedComponents(List<Map<String, Object>> pComponents)
	{ 
		// The list is kept in a field as well as put on the bean, so the getter can return the
		// very list passed in.
		changes = pComponents;
		
		put("changedComponents", pComponents);
	}
	
	/**
	 * Gets all components from workscreen.
	 * 
	 * @return the components which are changed
	 */
	public List<Map<String, Object>> getChangedComponents()
	{
		// The field takes priority. Without a setter call on this instance, the value is read from
		// the "changedComponents" entry.
		if (changes != null)
		{
			return changes;
		}
		
		return (List<Map<String, Object>>)get(Map.class, "changedComponents");
	}

	/**
	 * Sets that the gui components are already created.
	 * 
	 * @param pUpdate <code>true</code> if there are no gui components to create<br>
	 *                <code>false</code> if flex need to create gui components
	 */
	public void setUpdate(boolean pUpdate)
	{
		// true means the gui components already exist and only changes apply; false means the
		// client must create them.
		put("update", pUpdate);
	}
	
	/**
	 * Gets if the gui components are created.
	 * 
	 * @return <code>true</code> if there are no gui components to create<br>
	 *         <code>false</code> if flex need to create missing gui components
	 */
	public boolean isUpdate()
	{
		return getBoolean("update");
	}
	

	/**
	 * Sets the workscreen.
	 * 
	 * @param pWorkScreen the workscreen
	 */
	public void setWorkScreen(IWorkScreen pWorkScreen)
	{
		// The workscreen is only held in a field and never put on the bean, so it is not among the
		// transported entries.
		workscreen = pWorkScreen;
	}
		
	/**
	 * Gets the workscreen.
	 * 
	 * @return the workscreen
	 */
	public IWorkScreen getWorkScreen()
	{
		return workscreen;
	}
	
	/**
	 * Sets that the screen which will be changed is the home screen of the application.
	 * 
	 * @param pHome <code>true</code> homescreen will be changed<br>
	 *              <code>false</code> any other screen will be changed
	 */
	public void setHomeScreen(boolean pHome)
	{
		// The key is "home" and not "homeScreen". It marks that the changed screen is the
		// application's home screen.
		put("home", pHome);
	}
	
	/**
	 * Gets if the home screen will be changed.
	 * 
	 * @return <code>true</code> if home screen will be changed<br> 
	 * 		   <code>false</code> if another screen will be changed
	 */
	public boolean isHomeScreen()
	{
		return getBoolean("home");
	}
}
