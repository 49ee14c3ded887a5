/*
 * Gives the data types their shared state and defaults: a cell editor, a renderer and a size limit
 * per instance, plus static maps of default editors and renderers keyed by value class. Instance
 * lookups fall back to the map entry for getTypeClass(), so defaults registered later through the
 * static setters reach types that already exist. Both maps are guarded by the DataType class lock,
 * which the static synchronized setters and the getters' synchronized blocks share. Subclasses
 * supply convertToTypeClass, and this class uses it for the checked conversion and for comparing.
 */
package jvx.rad.model.datatype;

import java.util.HashMap;
import java.util.Map;

import jvx.rad.model.ModelException;
import jvx.rad.model.ui.ICellEditor;

/**
 * The base of the data types: keeps the cell editor and renderer, the size, and the default editors and renderers per
 * value class.
 */
public abstract class DataType implements IDataType
{
	/** the default cell editors per value class. */
	private static final Map<Class<?>, ICellEditor> DEFAULT_CELLEDITORS = new HashMap<Class<?>, ICellEditor>();
	
	/** the default cell renderers per value class. */
	private static final Map<Class<?>, Object> DEFAULT_CELLRENDERERS = new HashMap<Class<?>, Object>();
	
	/** the cell editor. */
	private ICellEditor cellEditor;
	
	/** the cell renderer. */
	private Object cellRenderer;
	
	/** the maximum size of a value. */
	private int size = Integer.MAX_VALUE;

	/**
	 * Sets the default cell editor of a value class (the UI registers its editors here).
	 * 
	 * @param pTypeClass the value class
	 * @param pCellEditor the cell editor, <code>null</code> to remove
	 */
	public static synchronized void setDefaultCellEditor(Class<?> pTypeClass, ICellEditor pCellEditor)
	{
		// Passing null removes the entry, so getDefaultCellEditor returns null again for that
		// class.
		if (pCellEditor == null)
		{
			DEFAULT_CELLEDITORS.remove(pTypeClass);
		}
		else
		{
			DEFAULT_CELLEDITORS.put(pTypeClass, pCellEditor);
		}
	}

	/**
	 * Sets the default cell renderer of a value class (the UI registers its renderers here).
	 * 
	 * @param pTypeClass the value class
	 * @param pCellRenderer the cell renderer, <code>null</code> to remove
	 */
	public static synchronized void setDefaultCellRenderer(Class<?> pTypeClass, Object pCellRenderer)
	{
		if (pCellRenderer == null)
		{
			DEFAULT_CELLRENDERERS.remove(pTypeClass);
		}
		else
		{
			DEFAULT_CELLRENDERERS.put(pTypeClass, pCellRenderer);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public ICellEditor getCellEditor()
	{
		// A null editor is kept as "no choice", which lets the default apply again.
		return cellEditor != null ? cellEditor : getDefaultCellEditor();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setCellEditor(ICellEditor pCellEditor)
	{
		cellEditor = pCellEditor;
	}

	/**
	 * {@inheritDoc}
	 */
	public ICellEditor getDefaultCellEditor()
	{
		synchronized (DataType.class)
		{
			// The key must be the exact value class, so a default registered for Number does not
			// serve Long.
			return DEFAULT_CELLEDITORS.get(getTypeClass());
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public Object getCellRenderer()
	{
		return cellRenderer != null ? cellRenderer : getDefaultCellRenderer();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setCellRenderer(Object pCellRenderer)
	{
		cellRenderer = pCellRenderer;
	}

	/**
	 * {@inheritDoc}
	 */
	public Object getDefaultCellRenderer()
	{
		synchronized (DataType.class)
		{
			return DEFAULT_CELLRENDERERS.get(getTypeClass());
		}
	}

	/**
	 * Gets the maximum size of a value.
	 * 
	 * @return the size
	 */
	public int getSize()
	{
		return size;
	}

	/**
	 * Sets the maximum size of a value.
	 * 
	 * @param pSize the size
	 */
	public void setSize(int pSize)
	{
		// No bound is checked: with a size of 0, BinaryDataType and StringDataType refuse every
		// value that is not empty.
		size = pSize;
	}

	/**
	 * {@inheritDoc}
	 */
	public Object convertAndCheckToTypeClass(Object pObject) throws ModelException
	{
		// The subclass conversion runs first, and the check then catches results of another class,
		// such as a file handle kept by BinaryDataType, which is not a byte[].
		Object oValue = convertToTypeClass(pObject);
		
		Class<?> clsType = getTypeClass();
		
		// Null results, and types whose value class is null, pass without a check.
		if (oValue != null && clsType != null && !clsType.isInstance(oValue))
		{
			throw new ModelException("Value of class " + oValue.getClass().getName() + " is not of the type class " + clsType.getName());
		}
		
		return oValue;
	}

	/**
	 * {@inheritDoc}
	 */
	public String convertToString(Object pObject)
	{
		return pObject == null ? null : pObject.toString();
	}

	/**
	 * {@inheritDoc}
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public int compareTo(Object pObject1, Object pObject2)
	{
		// Identical references, two nulls included, are equal, and otherwise null sorts before any
		// value.
		if (pObject1 == pObject2)
		{
			return 0;
		}
		if (pObject1 == null)
		{
			return -1;
		}
		if (pObject2 == null)
		{
			return 1;
		}
		
		Object o1 = pObject1;
		Object o2 = pObject2;
		
		try
		{
			// Converting lets different forms compare by meaning: under LongDataType "10" and 9
			// become 10L and 9L and give a positive result, while as texts "10" would sort first.
			// A failure leaves the failing value, and any not yet converted, as it was given.
			o1 = convertToTypeClass(pObject1);
			o2 = convertToTypeClass(pObject2);
		}
		catch (ModelException me)
		{
			// compare the values as they are
		}
		
		// compareTo of Comparable is used only when o2 is an instance of o1's class; all other
		// pairs compare by their String.valueOf texts.
		if (o1 instanceof Comparable && o1.getClass().isInstance(o2))
		{
			return ((Comparable)o1).compareTo(o2);
		}
		
		return String.valueOf(o1).compareTo(String.valueOf(o2));
	}

	/**
	 * Throws the exception for a value that can not be converted.
	 * 
	 * @param pObject the value
	 * @param pCause the cause, or <code>null</code>
	 * @return never returns
	 * @throws ModelException always
	 */
	protected ModelException conversionFailed(Object pObject, Throwable pCause) throws ModelException
	{
		// pObject must not be null here, since its class is read; the subclasses handle null
		// before calling this. The return type lets callers write "return conversionFailed(...)"
		// in branches that must end.
		throw new ModelException("Conversion of '" + pObject + "' (" + pObject.getClass().getName() + ") to " 
				                 + getTypeClass().getName() + " failed!", pCause);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public DataType clone()
	{
		try
		{
			// Object.clone copies the fields shallowly, so the copy shares the cell editor and
			// renderer objects with the original.
			return (DataType)super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString()
	{
		return getClass().getSimpleName();
	}

}	// DataType
