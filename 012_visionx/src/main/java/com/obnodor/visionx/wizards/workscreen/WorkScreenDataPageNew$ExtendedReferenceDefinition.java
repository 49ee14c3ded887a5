package com.obnodor.visionx.wizards.workscreen;

import java.util.HashMap;
import java.util.Map;

import jvx.rad.model.reference.StorageReferenceDefinition;

/**
 * The subclass of {@link StorageReferenceDefinition} extends the latter by 
 * a mapping of deleted columns.
 * 
 * @see StorageReferenceDefinition
 */
public class WorkScreenDataPageNew$ExtendedReferenceDefinition extends StorageReferenceDefinition
{
    /** The mapping of deleted columns. */
    private Map<String, String> deletedColumnMappings = new HashMap<String, String>();

    /**
     * Creates a new instance.
     */
    public WorkScreenDataPageNew$ExtendedReferenceDefinition()
    {
        super();
    }
    
    /**
     * Creates a new instance from an existing reference definition.
     * @param referenceDefinition an existing reference definition.
     */
    public WorkScreenDataPageNew$ExtendedReferenceDefinition(StorageReferenceDefinition referenceDefinition)
    {
        // Copies only the column names and the referenced storage; deleted column mappings start
        // out empty.
        super(referenceDefinition.getColumnNames(), referenceDefinition.getReferencedStorage(), referenceDefinition.getReferencedColumnNames());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object other)
    {
        // Any StorageReferenceDefinition is wrapped so the comparison runs through super.equals
        // between objects of the same class; the deleted column mappings are not compared.
        if (other instanceof StorageReferenceDefinition)
        {
            return super.equals(new WorkScreenDataPageNew$ExtendedReferenceDefinition((StorageReferenceDefinition)other));
        }
        else
        {
            return false;
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode()
    {
        // Kept consistent with equals: based only on the inherited state, not on the mappings.
        return super.hashCode();
    }

    /** @return the mapping of deleted columns. */
    public Map<String,String> getDeletedColumnMappings()
    {
        // Returns the live map, so callers may change it in place.
        return deletedColumnMappings;
    }
}
