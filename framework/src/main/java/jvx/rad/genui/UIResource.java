/*
 * Base wrapper that holds the platform object a generic UI class delegates to, plus a lazily
 * created name-to-object map for extra data. getResource reaches one layer further to the
 * technology object when the wrapped value is itself an IResource. The static getPlatformResource
 * strips any number of generic wrappers. Subclasses read and write uiResource directly.
 */
package jvx.rad.genui;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import jvx.rad.ui.IResource;
import jvx.rad.util.IObjectStore;

/**
 * The <code>UIResource</code> is the base of all generic UI classes. It wraps the platform resource
 * that the {@link jvx.rad.ui.IFactory} created and keeps additional objects by name.
 *
 * @param <UI> the type of the wrapped resource
 */
public class UIResource<UI> implements IResource, IObjectStore
{
	/** The wrapped platform resource. */
	protected transient UI uiResource;

	/** Additional objects, stored by name. */
	private transient Map<String, Object> objects;

	/**
	 * Creates a new <code>UIResource</code> for the given platform resource.
	 *
	 * @param pResource the platform resource
	 */
	public UIResource(UI pResource)
	{
		uiResource = pResource;
	}

	/**
	 * Gets the wrapped platform resource.
	 *
	 * @return the wrapped resource
	 */
	public UI getUIResource()
	{
		return uiResource;
	}

	/**
	 * Gets the technology dependent object, e.g. the Swing component, of the wrapped resource.
	 *
	 * @return the technology dependent object
	 */
	public Object getResource()
	{
		if (uiResource instanceof IResource)
		{
			return ((IResource)uiResource).getResource();
		}

		return uiResource;
	}

	/**
	 * Stores an object under the given name. A <code>null</code> object removes the name.
	 *
	 * @param pName the name
	 * @param pObject the object or <code>null</code>
	 * @return the previous object with that name
	 */
	public Object putObject(String pName, Object pObject)
	{
		// A null object removes the name, and the map is not created just for a removal.
		if (pObject == null)
		{
			return objects == null ? null : objects.remove(pName);
		}

		if (objects == null)
		{
			objects = new LinkedHashMap<String, Object>();
		}

		// The LinkedHashMap keeps insertion order, which getObjectNames then reflects.
		return objects.put(pName, pObject);
	}

	/**
	 * Gets the object stored under the given name.
	 *
	 * @param pName the name
	 * @return the object or <code>null</code>
	 */
	public Object getObject(String pName)
	{
		return objects == null ? null : objects.get(pName);
	}

	/**
	 * Gets the names of all stored objects.
	 *
	 * @return the names
	 */
	public Set<String> getObjectNames()
	{
		if (objects == null)
		{
			// The map is created even when empty so the returned key set is a live view: later
			// putObject calls show up in it, and removing a name from the set removes its object.
			objects = new LinkedHashMap<String, Object>();
		}

		return objects.keySet();
	}

	/**
	 * Gets the platform resource of the given object, if it is a generic UI resource.
	 *
	 * @param pObject a generic UI resource or any other object
	 * @return the wrapped resource or <code>pObject</code>
	 */
	public static Object getPlatformResource(Object pObject)
	{
		Object result = pObject;

		// The loop unwraps nested wrappers down to the innermost non-UIResource value; a null
		// wrapped resource ends it with null.
		while (result instanceof UIResource)
		{
			result = ((UIResource<?>)result).getUIResource();
		}

		return result;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString()
	{
		return getClass().getSimpleName() + "[" + uiResource + "]";
	}
}
