package com.obnodor.rad.server.http.rest.bean.response.api;

import java.util.List;
import java.util.Map;

import jvx.rad.application.IContent;

/**
 * A <code>ContentView</code> holds the changes which will be done on an {@link IContent}.
 */
public class ContentView extends ViewResponse
{
	/** the name of this object. */
	public static final String NAME = "content";
	
	/** The changed components. */
	private List<Map<String, Object>> changes;

	/** The content. */
	private IContent content;
	
	/**
	 * Initializes a new instance of <code>ContentView</code>.
	 */
	public ContentView()
	{
		// Fixed bean name "content".
		setName(NAME);
	}
	
	/**
	 * Sets all components of the content which are changed.
	 * 
	 * @param pComponents the components of the content which have changes
	 */
	public void setChangedComponents(List<Map<String, Object>> pComponents)
	{ 
		// The list is kept in a field as well as put on the bean, so the getter can return the
		// very list passed in.
		changes = pComponents;
		
		put("changedComponents", pComponents);
	}
	
	/**
	 * Gets all changed components of the content.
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
		// true means the client only applies changes; false means it must create the missing gui
		// components.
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
	 * Sets the content.
	 * 
	 * @param pContent the content
	 */
	public void setContent(IContent pContent)
	{
		// The content is only held in a field and never put on the bean, so it is not among the
		// transported entries.
		content = pContent;
	}
	
	/**
	 * Gets the content.
	 * 
	 * @return the content
	 */
	public IContent getContent()
	{
		return content;
	}

}
