/*
 * Adds to a column mapping the data book that the referenced names belong to, plus a connected
 * flag that locks that book. An owner calls setConnected while it uses the reference and
 * setUnconnected afterwards; between the two calls, setReferencedDataBook only accepts the book
 * already set. Both fields are transient, so a deserialized reference has no data book and is
 * unconnected.
 */
package jvx.rad.model.reference;

import jvx.rad.model.IDataBook;

/**
 * A reference from columns of a row to columns of a referenced data book: the master reference of a detail book, or
 * the link of a column to a lookup book.
 */
public class ReferenceDefinition extends ColumnMapping
{
	/** the referenced data book. */
	private transient IDataBook referencedDataBook;

	/** whether the reference is connected, i.e. in use by an open data book. */
	private transient boolean connected;

	/**
	 * Creates an empty reference.
	 */
	public ReferenceDefinition()
	{
		super();
	}

	/**
	 * Creates a reference.
	 * 
	 * @param pColumnNames the local column names
	 * @param pReferencedDataBook the referenced data book
	 * @param pReferencedColumnNames the referenced column names
	 */
	public ReferenceDefinition(String[] pColumnNames, IDataBook pReferencedDataBook, String[] pReferencedColumnNames)
	{
		super(pColumnNames, pReferencedColumnNames);
		
		referencedDataBook = pReferencedDataBook;
	}

	/**
	 * Gets the referenced data book.
	 * 
	 * @return the data book
	 */
	public IDataBook getReferencedDataBook()
	{
		return referencedDataBook;
	}

	/**
	 * Sets the referenced data book.
	 * 
	 * @param pReferencedDataBook the data book
	 */
	public void setReferencedDataBook(IDataBook pReferencedDataBook)
	{
		// Setting the same book again is allowed while connected. Only a different book, or null
		// while a book is set, throws.
		if (connected && pReferencedDataBook != referencedDataBook)
		{
			throw new IllegalStateException("The referenced DataBook of a connected reference can't be changed!");
		}
		
		referencedDataBook = pReferencedDataBook;
	}

	/**
	 * Marks the reference as connected: an open data book uses it, and the referenced data book can't be changed
	 * until the reference is unconnected.
	 */
	public void setConnected()
	{
		connected = true;
	}

	/**
	 * Marks the reference as unconnected: the referenced data book may be changed again.
	 */
	public void setUnconnected()
	{
		connected = false;
	}

	/**
	 * Gets whether the reference is connected, i.e. in use by an open data book.
	 * 
	 * @return <code>true</code> if connected
	 */
	public boolean isConnected()
	{
		return connected;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean equals(Object pObject)
	{
		// The class check in the base equals makes the cast safe. The books are compared by
		// identity, so two references to equal but distinct books are not equal.
		return super.equals(pObject) && ((ReferenceDefinition)pObject).referencedDataBook == referencedDataBook;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int hashCode()
	{
		// identityHashCode matches the identity comparison in equals; a missing book adds 0.
		return super.hashCode() * 31 + (referencedDataBook == null ? 0 : System.identityHashCode(referencedDataBook));
	}

}	// ReferenceDefinition
