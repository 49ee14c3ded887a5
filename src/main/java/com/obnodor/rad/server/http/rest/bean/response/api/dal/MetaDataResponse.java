/*
 * Collects the meta data of a data provider as keyed values: each setter hands its argument to the
 * inherited put under a fixed key, so the object is filled by independent setter calls in any
 * order. The constructor passes NAME to the superclass instead of calling setName as the sibling
 * responses do. No setter checks or converts its value, so arrays and references go on exactly as
 * the caller gives them.
 */
package com.obnodor.rad.server.http.rest.bean.response.api.dal;

import com.obnodor.rad.server.http.rest.bean.application.ui.dal.ColumnDescription;

import jvx.rad.model.reference.ReferenceDefinition;

/**
 * A <code>MetaDataResponse</code> sends the meta data of a data provider: the columns, the
 * primary key, the references and whether rows can be inserted, updated and deleted.
 */
public class MetaDataResponse extends DataAccessLayerResponse
{
	/** the bean name of this object. */
	public static final String NAME = "dal.metaData";
	
	/**
	 * Initializes a new instance of <code>MetaDataResponse</code>.
	 */
	public MetaDataResponse()
	{
		// NAME goes to the DataAccessLayerResponse constructor, while the other responses here set
		// their name through setName.
		super(NAME);
	}
	
	/**
	 * Sets the column descriptions.
	 * 
	 * @param pColumns the column descriptions
	 */
	public void setColumns(ColumnDescription[] pColumns)
	{
		// The array is passed on as is; null or empty arrays are not checked here.
		put("columns", pColumns);
	}
	
	/**
	 * Sets the primary key columns.
	 * 
	 * @param pPrimaryKeyColumns the primary key columns
	 */
	public void setPrimaryKeyColumns(String[] pPrimaryKeyColumns)
	{
		put("primaryKeyColumns", pPrimaryKeyColumns);
	}
	
	/**
	 * Sets the read-only state of the data provider.
	 * 
	 * @param pReadOnly the read-only state of the data provider
	 */
	public void setReadOnly(boolean pReadOnly)
	{
		// readOnly is a key of its own, apart from the user-level insert, update and delete flags
		// below; this class derives none of them from the others.
		put("readOnly", pReadOnly);
	}
	
	/**
	 * Sets the whether the user may insert rows.
	 * 
	 * @param pInsertEnabled the whether the user may insert rows
	 */
	public void setInsertEnabled(boolean pInsertEnabled)
	{
		put("insertEnabled", pInsertEnabled);
	}
	
	/**
	 * Sets the whether the user may update rows.
	 * 
	 * @param pUpdateEnabled the whether the user may update rows
	 */
	public void setUpdateEnabled(boolean pUpdateEnabled)
	{
		put("updateEnabled", pUpdateEnabled);
	}
	
	/**
	 * Sets the whether the user may delete rows.
	 * 
	 * @param pDeleteEnabled the whether the user may delete rows
	 */
	public void setDeleteEnabled(boolean pDeleteEnabled)
	{
		put("deleteEnabled", pDeleteEnabled);
	}
	
	/**
	 * Sets the whether the model allows inserting rows.
	 * 
	 * @param pModelInsertEnabled the whether the model allows inserting rows
	 */
	public void setModelInsertEnabled(boolean pModelInsertEnabled)
	{
		// The model flags use keys separate from insertEnabled, updateEnabled and deleteEnabled,
		// so the caller must set both sets.
		put("modelInsertEnabled", pModelInsertEnabled);
	}
	
	/**
	 * Sets the whether the model allows updating rows.
	 * 
	 * @param pModelUpdateEnabled the whether the model allows updating rows
	 */
	public void setModelUpdateEnabled(boolean pModelUpdateEnabled)
	{
		put("modelUpdateEnabled", pModelUpdateEnabled);
	}
	
	/**
	 * Sets the whether the model allows deleting rows.
	 * 
	 * @param pModelDeleteEnabled the whether the model allows deleting rows
	 */
	public void setModelDeleteEnabled(boolean pModelDeleteEnabled)
	{
		put("modelDeleteEnabled", pModelDeleteEnabled);
	}
	
	/**
	 * Sets the whether the additional row is visible.
	 * 
	 * @param pAdditionalRowVisible the whether the additional row is visible
	 */
	public void setAdditionalRowVisible(boolean pAdditionalRowVisible)
	{
		put("additionalRowVisible", pAdditionalRowVisible);
	}
	
	/**
	 * Sets the reference to the master data provider.
	 * 
	 * @param pMasterReference the reference to the master data provider
	 */
	public void setMasterReference(ReferenceDefinition pMasterReference)
	{
		// Only one master reference is stored, while detailReferences below takes an array for all
		// details.
		put("masterReference", pMasterReference);
	}
	
	/**
	 * Sets the references of the detail data providers.
	 * 
	 * @param pDetailReferences the references of the detail data providers
	 */
	public void setDetailReferences(ReferenceDefinition[] pDetailReferences)
	{
		put("detailReferences", pDetailReferences);
	}
	
	/**
	 * Sets the root reference (self joined data books).
	 * 
	 * @param pRootReference the root reference (self joined data books)
	 */
	public void setRootReference(ReferenceDefinition pRootReference)
	{
		// rootReference is a separate key from masterReference, and nothing here keeps the two
		// consistent.
		put("rootReference", pRootReference);
	}

}	// MetaDataResponse
