package com.obnodor.visionx.server.compiler.dependency;

import com.obnodor.util.ArrayUtil;
import com.obnodor.util.type.StringUtil;

import java.util.List;

import org.objectweb.asm.Type;

/**
 * Contains information about a class. It searches for all class references in the class and its methods to build a
 * dependency tree.
 * 
 */
public class ClassInfo
{

	/** The {@link Class} name. */
	private String className;

	/** {@link List} of all {@link Type}s which are referenced in the {@link Class}. */
	protected List<String> liTypes;

	/**
	 * Creates a new {@link ClassInfo} for a given {@link Class}.
	 * 
	 * @param pClassName
	 *            The name of the class.
	 */
	public ClassInfo(String pClassName)
	{
		className = pClassName;

		// The list is created here and never reassigned in this class, so the null checks below
		// only guard subclasses that set it to null.
		liTypes = new ArrayUtil();
	}

	/**
	 * Returns the class name and all types which are used by the class.
	 * 
	 * @return as String.
	 */
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();

		sb.append(className);
		sb.append(": ");

		sb.append(StringUtil.toString(liTypes));

		return sb.toString();
	}

	/**
	 * Returns the {@link Class} name.
	 * 
	 * @return The {@link Class} name.
	 */
	public String getClassName()
	{
		return className;
	}

	/**
	 * Returns if this ClassInfo is dependent of a {@link Class} with the given name.
	 * 
	 * @param pClassName
	 *            Name of the class to check for.
	 * @return <code>true</code> if this ClassInfo is dependent of the given
	 *         &lt;packagename.classname&gt;.
	 */
	public boolean isDependentOf(String pClassName)
	{
		if (liTypes != null && pClassName != null)
		{
			// Matching is exact on dotted names such as "a.b.C"; nested classes are stored as
			// "a.b.Outer$Inner".
			return (liTypes.indexOf(pClassName) >= 0);
		}
		return false;
	}

	/**
	 * Returns if this ClassInfo is dependent of the given class.
	 * 
	 * @param pClass
	 *            The {@link Class} to test the dependency.
	 * @return <code>true</code> if this ClassInfo is dependent of the given {@link Class}.
	 */
	public boolean isDependentOf(Class<?> pClass)
	{
		if (liTypes != null && pClass != null)
		{
			// getName uses '$' for nested classes, matching the stored names.
			return (liTypes.indexOf(pClass.getName()) >= 0);
		}
		return false;
	}

	/**
	 * Returns if this ClassInfo is dependent of the {@link Object}s {@link Class}.
	 * 
	 * @param pObject
	 *            Object to get the class from and test the dependency.
	 * @return <code>true</code> if this ClassInfo is dependent of the {@link Class} of the given {@link Object}.
	 */
	public boolean isDependentOf(Object pObject)
	{
		if (liTypes != null && pObject != null)
		{
			return (liTypes.indexOf(pObject.getClass().getName()) >= 0);
		}
		return false;
	}

	/**
	 * Returns all referenced types.
	 * 
	 * @return an array of all referenced types - can be empty but not <code>null</code>.
	 */
	public String[] getReferencedTypes()
	{
		if (liTypes != null)
		{
			return liTypes.toArray(new String[liTypes.size()]);
		}
		else
		{
			return new String[0];
		}
	}

	/**
	 * Adds referenced {@link Type}s to the {@link ClassInfo}.
	 * 
	 * @param pType
	 *            The {@link Type} to add.
	 */
	void addReferencedType(Type pType)
	{
		String className = pType.getClassName();
		// Skips every name with this prefix, including java.lang.reflect and java.lang.invoke
		// types; primitives never reach the sort check since their names have no such prefix.
		if (!className.startsWith("java.lang"))
		{

			int sort = pType.getSort();
			// Only object and array types are kept; primitive and void types are dropped.
			if (sort == Type.OBJECT || sort == Type.ARRAY)
			{
				String type = pType.getClassName();
				if (sort == Type.ARRAY)
				{
					// check arrays
					type = type.replace("[]", "");
				}
				// Keeps the list duplicate-free and never lists the analyzed class as its own
				// dependency.
				if (type != null && liTypes.indexOf(type) < 0 && !this.className.equals(type))
				{
					liTypes.add(type);
				}
			}
		}
	}
}
