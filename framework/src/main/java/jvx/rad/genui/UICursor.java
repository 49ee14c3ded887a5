/*
 * Hands out cached generic cursors, one instance per predefined type and one per custom name. The
 * factory creates the platform cursor: by name for a custom cursor, by type otherwise. Both caches
 * are static and filled under the class lock, so all threads share the same instances.
 */
package jvx.rad.genui;

import java.util.HashMap;
import java.util.Map;

import jvx.rad.ui.ICursor;
import jvx.rad.ui.IFactory;

/**
 * The <code>UICursor</code> is a generic mouse cursor: a predefined cursor type or a named system
 * cursor. Cursors are cached, so the same instance is returned for the same type or name.
 */
public class UICursor extends AbstractUIFactoryResource<ICursor> implements ICursor
{
	/** The cache of predefined cursors. */
	private static final Map<Integer, UICursor> PREDEFINED = new HashMap<Integer, UICursor>();

	/** The cache of system custom cursors. */
	private static final Map<String, UICursor> CUSTOM = new HashMap<String, UICursor>();

	/** The cursor type. */
	private final int type;

	/** The cursor name of a system custom cursor, or <code>null</code>. */
	private final String name;

	/**
	 * Creates a new <code>UICursor</code>.
	 *
	 * @param pType the cursor type
	 * @param pName the name of a system custom cursor or <code>null</code>
	 */
	protected UICursor(int pType, String pName)
	{
		type = pType;
		name = pName;
	}

	/**
	 * Gets a predefined cursor.
	 *
	 * @param pType the cursor type, e.g. {@link ICursor#WAIT_CURSOR}
	 * @return the cursor
	 */
	public static synchronized UICursor getPredefinedCursor(int pType)
	{
		Integer key = Integer.valueOf(pType);

		UICursor cursor = PREDEFINED.get(key);

		if (cursor == null)
		{
			// The cursor is created on the first request; later calls with the same type return
			// this instance.
			cursor = new UICursor(pType, null);

			PREDEFINED.put(key, cursor);
		}

		return cursor;
	}

	/**
	 * Gets a cursor that the platform knows by name.
	 *
	 * @param pName the cursor name
	 * @return the cursor
	 */
	public static synchronized UICursor getSystemCustomCursor(String pName)
	{
		UICursor cursor = CUSTOM.get(pName);

		if (cursor == null)
		{
			// A named cursor always has the type CUSTOM_CURSOR; the name alone decides which
			// instance is returned.
			cursor = new UICursor(CUSTOM_CURSOR, pName);

			CUSTOM.put(pName, cursor);
		}

		return cursor;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected ICursor createUIResource(IFactory pFactory)
	{
		// The name wins over the type, so a custom cursor is never created as a predefined one.
		if (name != null)
		{
			return pFactory.getSystemCustomCursor(name);
		}

		return pFactory.getPredefinedCursor(type);
	}

	/**
	 * {@inheritDoc}
	 */
	public int getType()
	{
		return type;
	}

	/**
	 * {@inheritDoc}
	 */
	public String getName()
	{
		if (name != null)
		{
			return name;
		}

		// A predefined cursor has no name of its own. It takes the platform cursor's name, or null
		// while getUIResource gives none.
		ICursor resource = getUIResource();

		return resource == null ? null : resource.getName();
	}
}
