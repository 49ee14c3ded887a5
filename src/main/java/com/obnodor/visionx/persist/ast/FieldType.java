package com.obnodor.visionx.persist.ast;

/**
 * Data holder class to store information about a field type.
 */
public class FieldType
{
	
	//****************************************************************
	// Class/Instance members
	//****************************************************************
	
	/** The Java class representing the field. */
	private Class<?> javaClass;
	/** The name of the field type. */
	private String fieldTypeName;
	
	//****************************************************************
	// Initialization
	//****************************************************************
	
	/**
	 * Create a new field type holder.
	 * @param pJavaClass the Java class which holds the field
	 * @param pFieldTypeName the field type name
	 */
	public FieldType(Class<?> pJavaClass, String pFieldTypeName)
	{
		super();
		
		// Both values are required, so getJavaClass and getFieldType never return null.
		if (pJavaClass == null)
		{
			throw new IllegalArgumentException("pJavaClass is not allowed to be null!");
		}
		
		if (pFieldTypeName == null)
		{
			throw new IllegalArgumentException("pFieldTypeName is not allowed to be null!");
		}
		
		this.javaClass = pJavaClass;
		this.fieldTypeName = pFieldTypeName;
	}
	
	//****************************************************************
	// Public methods
	//****************************************************************
	
	/**
	 * Get the field type name.
	 * @return the field type name
	 */
	public String getFieldType()
	{
		return this.fieldTypeName;
	}
	
	/**
	 * Get the Java class.
	 * @return the Java class
	 */
	public Class<?> getJavaClass()
	{
		return this.javaClass;
	}
	
}   // FieldType
