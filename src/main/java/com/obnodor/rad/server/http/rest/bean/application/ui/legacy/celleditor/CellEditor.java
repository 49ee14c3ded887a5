/*
 * Base bean for cell editor descriptions that records its own kind as a string. The constructor
 * stores the simple name of the runtime class, so each subclass is tagged without code of its own,
 * and isCellEditor compares against that string.
 */
package com.obnodor.rad.server.http.rest.bean.application.ui.legacy.celleditor;

import java.io.Serializable;

/**
 * The <code>CellEditor</code> is the base class of the cell editor descriptions of a legacy client.
 * The client tells the editors apart by the <code>className</code>, the simple class name of the
 * description, e.g. <code>ChoiceCellEditor</code>.
 */
public class CellEditor implements Serializable
{
	/** the kind of editor (simple class name of the description). */
	private String className;
	
	/**
	 * Initializes a new instance of <code>CellEditor</code> with the simple name of its class as
	 * kind.
	 */
	public CellEditor()
	{
		// getClass() yields the runtime subclass, so new CheckBoxCellEditor() gets
		// "CheckBoxCellEditor", not "CellEditor".
		className = getClass().getSimpleName();
	}
	
	/**
	 * Sets the kind of editor.
	 * 
	 * @param pClassName the simple class name of the description, e.g. <code>TextCellEditor</code>
	 */
	public void setClassName(String pClassName)
	{
		// Overwrites the derived kind, e.g. when the bean is filled from a client, so the kind and
		// the Java class may then differ.
		className = pClassName;
	}
	
	/**
	 * Gets the kind of editor.
	 * 
	 * @return the simple class name of the description, e.g. <code>TextCellEditor</code>
	 */
	public String getClassName()
	{
		return className;
	}
	
	/**
	 * Gets whether this description is of the given kind.
	 * 
	 * @param pClassName the simple class name, e.g. <code>ChoiceCellEditor</code>
	 * @return <code>true</code> if this editor is of the given kind
	 */
	public boolean isCellEditor(String pClassName)
	{
		// A null kind yields false, and a null argument also yields false because equals(null) is
		// false.
		return className != null && className.equals(pClassName);
	}
	
}	// CellEditor
