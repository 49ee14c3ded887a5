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
		referencedDataBook = pReferencedDataBook;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean equals(Object pObject)
	{
		return super.equals(pObject) && ((ReferenceDefinition)pObject).referencedDataBook == referencedDataBook;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int hashCode()
	{
		return super.hashCode() * 31 + (referencedDataBook == null ? 0 : System.identityHashCode(referencedDataBook));
	}

}	// ReferenceDefinition
