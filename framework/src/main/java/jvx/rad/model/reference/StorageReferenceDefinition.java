/*
 * Names the referenced storage by a string instead of a data book, for descriptions built before
 * any data book exists. The constructor leaves the inherited data book null. equals, hashCode and
 * toString extend the column comparison with the storage name.
 */
package jvx.rad.model.reference;

/**
 * A reference from columns of a storage to columns of another storage, named by the storage name (used in meta data,
 * where no data book exists yet).
 */
public class StorageReferenceDefinition extends ReferenceDefinition
{
	/** the referenced storage name. */
	private String referencedStorage;

	/**
	 * Creates an empty reference.
	 */
	public StorageReferenceDefinition()
	{
		super();
	}

	/**
	 * Creates a reference.
	 * 
	 * @param pColumnNames the local column names
	 * @param pReferencedStorage the referenced storage name
	 * @param pReferencedColumnNames the referenced column names
	 */
	public StorageReferenceDefinition(String[] pColumnNames, String pReferencedStorage, String[] pReferencedColumnNames)
	{
		// There is no data book yet, so the inherited book stays null until setReferencedDataBook
		// is called.
		super(pColumnNames, null, pReferencedColumnNames);
		
		referencedStorage = pReferencedStorage;
	}

	/**
	 * Gets the referenced storage name.
	 * 
	 * @return the storage name
	 */
	public String getReferencedStorage()
	{
		return referencedStorage;
	}

	/**
	 * Sets the referenced storage name.
	 * 
	 * @param pReferencedStorage the storage name
	 */
	public void setReferencedStorage(String pReferencedStorage)
	{
		referencedStorage = pReferencedStorage;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean equals(Object pObject)
	{
		if (!super.equals(pObject))
		{
			return false;
		}
		
		String sOther = ((StorageReferenceDefinition)pObject).referencedStorage;
		
		// Null-safe: two null storage names are equal. The inherited check has already compared
		// the columns and the identity of the data book.
		return referencedStorage == null ? sOther == null : referencedStorage.equals(sOther);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int hashCode()
	{
		return super.hashCode() * 31 + (referencedStorage == null ? 0 : referencedStorage.hashCode());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString()
	{
		// Appends the storage name to the column pairs, e.g. [ID] -> [ID] @ PERSONS.
		return super.toString() + " @ " + referencedStorage;
	}

}	// StorageReferenceDefinition
