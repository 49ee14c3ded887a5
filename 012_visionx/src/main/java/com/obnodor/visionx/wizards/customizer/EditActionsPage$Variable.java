package com.obnodor.visionx.wizards.customizer;

import java.util.Objects;

/**
 * A variable representation class for all available variables that can
 * be used inside actions.
 */
public class EditActionsPage$Variable
{
	// class members ---------------------------------------------------------
	
	/** the class of the variable. */
	private Class<?> type;
	
	/** the name of the variable. */
	private String name;
	
	/** the page that owns the variable. */
	final EditActionsPage page;
	
	
	// methods ---------------------------------------------------------------
	
	/**
	 * Constructs a new variable.
	 * 
	 * @param page the page that owns the variable.
	 * @param type the class of the variable.
	 * @param name the name of the variable.
	 */
	public EditActionsPage$Variable(EditActionsPage page, Class<?> type, String name)
	{
		this.page = page;
		this.type = type;
		this.name = name;
	}

	/**
	 * Retrieves the type of the variable.
	 * 
	 * @return the type.
	 */
	public Class<?> getType()
	{
		return type;
	}

	/**
	 * Retrieves the name of the variable.
	 * 
	 * @return the name.
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * Checks whether this object is equal to the given object.
	 * The names are compared.
	 * 
	 * @param o the object, which has to be compared with this
	 *            object
	 * @return <code>true</code> - both are equal
	 *         <br>
	 *         <code>false</code> - both is not equal
	 */
	@Override
	public boolean equals(Object o)
	{
		// Equality uses only the name, so two variables with the same name but different classes
		// are equal.
		if (o instanceof EditActionsPage$Variable)
		{
			EditActionsPage$Variable v = (EditActionsPage$Variable) o;
			return Objects.equals(name, v.name);
		}
	
		return false;
	}
	
	/**
	 * Retrieves the value of the hashcode.
	 * 
	 * @return the value of hashcode.
	 */
	@Override
	public int hashCode()
	{
		// The hash comes from the name alone, matching equals; a null name is allowed.
		return Objects.hashCode(name);
	}
	
	/**
	 * Retrieves a string representation of the variable containing the type and name.
	 * 
	 * @return the string representation to describe the variable uniquely.
	 */
	@Override
	public String toString()
	{
		// A null type gives only the name, for example "name"; otherwise "java.lang.String name".
		return (type == null ? "" : type.getName() + " ") + name;
	}
}
